/*
 * Exercises AudioCacheService by calling onStartCommand with action intents and calling its bound
 * methods directly, against an in-process HttpServer on a free local port. setUp points
 * java.io.tmpdir at the app cache directory, clears the static cache map registry for both cache
 * files, and records every local broadcast in received. Tests then wait on those broadcasts
 * through waitFor. The slow.mp3 path stalls after 100 bytes on the release latch, which lets tests
 * act while a download is in flight, and tearDown opens the latch so no handler stays blocked.
 */
package com.jalrora.eminemluckyyou;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.jalrora.eminemluckyyou.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The audio cache through AudioCacheService's intents and bound calls, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    private static final String P = "com.jalrora.eminemluckyyou.";
    /**
     * All zero bytes; tests check only its length and that the saved file matches it exactly.
     */
    private static final byte[] SONG = new byte[40000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    /**
     * Opened once per test, by the test itself or by tearDown, and slow.mp3 waits on it for at
     * most 10 s.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Saved before setUp overrides the property, so that tearDown can restore it.
     */
    private final String tmpDir = System.getProperty("java.io.tmpdir");
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // As ActivityThread does on a device: java.io.tmpdir is the app's cache directory.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // The registry is static, so without this a map left by an earlier test would be picked
        // up.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Audio417964_cache.dat", null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool thread per exchange keeps a stalled slow.mp3 response from blocking other
        // requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // page.mp3 answers with an HTML content type and missing.mp3 with a 404, which gives
            // the two refused downloads.
            boolean page = path.equals("/page.mp3");
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            if (path.equals("/missing.mp3")) {
                // A length of -1 sends the headers with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // Both the normal path and the slow path declare the full 40000 bytes before writing.
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.equals("/slow.mp3")) {
                    out.write(SONG, 0, 100);
                    out.flush();
                    release.await(10, TimeUnit.SECONDS);
                    out.write(SONG, 100, SONG.length - 100);
                } else {
                    out.write(SONG);
                }
            } catch (InterruptedException | java.io.IOException e) {
                // The client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ERROR", "DELETED", "LOADED",
                "SAVED", "ALREADY_IN_CACHE", "STATUS_CHANGE"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        // An IntentFilter matches only when every category of an intent is in the filter, so this
        // admits broadcasts sent with CATEGORY_DEFAULT as well as those sent with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // LocalBroadcastManager posts deliveries to the main looper, so received grows
                // only on the main thread while that looper runs.
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Counting down first frees any slow.mp3 handler that a test left waiting.
        release.countDown();
        server.stop(0);
        System.setProperty("java.io.tmpdir", tmpDir);
    }

    private static AudioCacheService newService() {
        return Robolectric.buildService(AudioCacheService.class).create().get();
    }

    /**
     * Builds an AudioCache.action intent carrying FROM_URI; AUTOPLAY and AUTOPLAY_INTENT are added
     * only when a PendingIntent is given.
     */
    private static void send(AudioCacheService service, String action, String uri, PendingIntent autoplay) {
        Intent intent = new Intent(P + "AudioCache.action." + action);
        intent.putExtra(P + "extra.FROM_URI", uri);
        if (autoplay != null) {
            intent.putExtra(P + "extra.AUTOPLAY", true);
            intent.putExtra(P + "extra.AUTOPLAY_INTENT", autoplay);
        }
        service.onStartCommand(intent, 0, 1);
    }

    private Intent last(String action) {
        // Scans all of received and keeps the latest match by action suffix, so "PROGRESS" finds
        // the FileDownloader broadcast and "broadcast.DOWNLOADED" finds the AudioCache one.
        // Returns null when nothing matches.
        Intent found = null;
        for (Intent intent : received) {
            if (intent.getAction().endsWith(action)) {
                found = intent;
            }
        }
        return found;
    }

    private boolean has(String action) {
        return last(action) != null;
    }

    private static void waitFor(BooleanSupplier condition) {
        // Fails the test with "timed out" when the condition is still false after 10000 ms.
        assertTrue("timed out", TestHost.pumpUntil(condition, 10000));
    }

    /** Downloads uri into service's current cache file and waits until the map is saved. */
    private void download(AudioCacheService service, String uri) {
        // Clearing first keeps a SAVED or DOWNLOADED from an earlier download from ending the wait
        // early.
        received.clear();
        send(service, "DOWNLOAD", uri, null);
        waitFor(() -> has("broadcast.DOWNLOADED") && has("AudioCache.broadcast.SAVED"));
    }

    /**
     * After SAVED, several things must hold. The file sits in cache/audio with SONG's bytes, and
     * the item is cached in DOWNLOADED state. The last PROGRESS reports 40000 of 40000, and the
     * map is written to audio_cache.dat in the files directory. The autoplay PendingIntent is the
     * first broadcast sent. The service ran in the foreground under audio_download_notification
     * and then left it.
     */
    @Test
    public void downloadLandsInCacheIsSavedAutoplaysAndLeavesForeground() throws Exception {
        AudioCacheService service = newService();
        service.selectItem("audio_cache.dat");
        TestHost.pump();
        String uri = base + "/song.mp3";
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        send(service, "DOWNLOAD", uri, autoplay);
        waitFor(() -> has("AudioCache.broadcast.SAVED"));

        File file = new File(service.getFilePath(uri));
        assertEquals(new File(app.getCacheDir(), "audio").getPath(), file.getParent());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertTrue(service.isCached(uri));
        assertEquals(CacheState.DOWNLOADED, service.getItem(uri).state);
        assertTrue(has("AudioCache.broadcast.DOWNLOADING"));
        assertEquals(file.getPath(), last("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        Intent progress = last("PROGRESS");
        assertEquals(SONG.length, progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(SONG.length, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedTypeAndMissingFileAreErrorsAndKeepNothing() {
        AudioCacheService service = newService();
        // Each URI is tried with received cleared, so an ERROR from the first cannot satisfy the
        // second wait.
        for (String name : new String[] {"/page.mp3", "/missing.mp3"}) {
            String uri = base + name;
            received.clear();
            send(service, "DOWNLOAD", uri, null);
            waitFor(() -> has("AudioCache.broadcast.ERROR"));
            assertEquals(CacheState.ERROR, service.getItem(uri).state);
            assertFalse(service.isCached(uri));
            assertFalse(new File(service.getFilePath(uri)).exists());
            assertFalse(has("broadcast.DOWNLOADED"));
            assertTrue(shadowOf(service).isForegroundStopped());
        }
    }

    @Test
    public void alreadyCachedItemLeavesNoDownloadNotification() {
        AudioCacheService service = newService();
        service.selectItem("audio_cache.dat");
        String uri = base + "/song.mp3";
        // The first download ends with the item cached, so the repeated DOWNLOAD only answers
        // ALREADY_IN_CACHE and the state reads READY.
        download(service, uri);
        received.clear();
        send(service, "DOWNLOAD", uri, null);
        TestHost.pump();
        assertTrue(has("ALREADY_IN_CACHE"));
        assertEquals(CacheState.READY, service.getItem(uri).state);
        // Nothing is downloading, so the service must not be back in the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelledDownloadKeepsNothing() {
        AudioCacheService service = newService();
        String uri = base + "/slow.mp3";
        send(service, "DOWNLOAD", uri, null);
        waitFor(() -> has("AudioCache.broadcast.DOWNLOADING"));
        // The cancel comes while slow.mp3 is held after its first 100 bytes, and the latch is
        // released only afterwards, so the transfer cannot finish before the cancel.
        service.cancelDownload(uri);
        TestHost.pump();
        release.countDown();
        waitFor(() -> service.getItem(uri).state == CacheState.CANCELLED);
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertFalse(service.isCached(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesFileAndUncaches() {
        AudioCacheService service = newService();
        service.selectItem("audio_cache.dat");
        String uri = base + "/song.mp3";
        download(service, uri);
        File file = new File(service.getFilePath(uri));
        send(service, "DELETE", uri, null);
        waitFor(() -> has("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        // DELETED reports the same path that the download wrote.
        assertEquals(file.getPath(), last("DELETED").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void savedMapIsLoadedByNextInstanceAndScreenFileIsMerged() {
        // Both URIs fetch /song.mp3 because the server looks only at the path; the query strings
        // just make two distinct cache keys.
        String screenUri = base + "/song.mp3?screen";
        String sharedUri = base + "/song.mp3?shared";
        AudioCacheService first = newService();
        first.selectItem("Audio417964_cache.dat");
        download(first, screenUri);
        first.selectItem("audio_cache.dat");
        download(first, sharedUri);
        // By this point, first has recorded screenUri under Audio417964_cache.dat and sharedUri
        // under audio_cache.dat.
        first.onDestroy();
        TestHost.pump();
        // A new process: nothing is left in the registry.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Audio417964_cache.dat", null);

        AudioCacheService next = newService();
        next.selectItem("audio_cache.dat");
        waitFor(() -> has("AudioCache.broadcast.LOADED"));
        assertTrue(next.isCached(sharedUri));
        assertFalse(next.isCached(screenUri));
        // Preloading the screen's file merges its entries into the selected map and, as the wait
        // below shows, removes that file.
        next.preloadItem("Audio417964_cache.dat");
        waitFor(() -> !app.getFileStreamPath("Audio417964_cache.dat").exists());
        assertTrue(next.isCached(sharedUri));
        assertTrue(next.isCached(screenUri));
        assertTrue(new File(next.getFilePath(screenUri)).exists());
    }

    @Test
    public void itemsTrackedBeforeTheFirstFileIsSelectedAreKept() {
        AudioCacheService service = newService();
        String uri = base + "/song.mp3";
        // No cache file is selected yet when this download starts and finishes.
        send(service, "DOWNLOAD", uri, null);
        waitFor(() -> has("broadcast.DOWNLOADED"));
        service.selectItem("audio_cache.dat");
        TestHost.pump();
        assertTrue(service.isCached(uri));
    }

    @Test
    public void downloadEndingAfterFileSwitchIsRecordedInItsOwnFile() {
        AudioCacheService service = newService();
        service.selectItem("Audio417964_cache.dat");
        String uri = base + "/slow.mp3";
        send(service, "DOWNLOAD", uri, null);
        waitFor(() -> has("AudioCache.broadcast.DOWNLOADING"));
        // The file is switched mid-transfer, and the finished download must be recorded in
        // Audio417964_cache.dat, where it started, not in the newly selected audio_cache.dat.
        service.selectItem("audio_cache.dat");
        TestHost.pump();
        release.countDown();
        waitFor(() -> has("AudioCache.broadcast.DOWNLOADED"));
        assertFalse(service.isCached(uri));
        assertTrue(shadowOf(service).isForegroundStopped());

        // Clearing that file's registry entry makes next load it from disk, which proves the entry
        // was saved there.
        AudioCacheService.putCacheMap("Audio417964_cache.dat", null);
        AudioCacheService next = newService();
        next.selectItem("Audio417964_cache.dat");
        waitFor(() -> has("AudioCache.broadcast.LOADED"));
        assertTrue(next.isCached(uri));
        assertTrue(new File(next.getFilePath(uri)).exists());
    }

    @Test
    public void syncTaskUnflagsEntryWhoseFileIsGone() throws Exception {
        // The map a previous service instance left in the registry for the shared cache file.
        AudioCacheMap map = new AudioCacheMap(null);
        // tone2.wav points at a file that exists and tone1.wav at gone.wav, which is never
        // created; both start flagged as cached and DOWNLOADED.
        File kept = new File(map.getDirectory(), "kept.wav");
        kept.getParentFile().mkdirs();
        kept.createNewFile();
        for (String uri : new String[] {"tone1.wav", "tone2.wav"}) {
            map.setFileName(uri, uri.equals("tone1.wav") ? "gone.wav" : kept.getName());
            map.setCached(uri, true);
            map.setState(uri, CacheState.DOWNLOADED);
        }
        AudioCacheService.putCacheMap("audio_cache.dat", map);
        ActivityController<Audio417964> screen = TestHost.launch(null);
        // The first connect comes before the list is loaded; the next start syncs it.
        screen.stop();
        screen.start();
        AudioCacheService service = TestHost.cacheService();
        // The sync clears only the entry whose file is missing.
        waitFor(() -> !service.isCached("tone1.wav"));
        assertTrue(service.isCached("tone2.wav"));
    }
}
