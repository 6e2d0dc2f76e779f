/*
 * Drives the three playlist manager services under Robolectric and checks the local broadcasts
 * they send back, in order. setUp clears each manager's static list and registers one receiver for
 * every broadcast of all three prefixes, collecting intents into got as they arrive. run() empties
 * got, starts a single service instance with a batch of intents, then drains the worker loopers
 * and the main looper, so every broadcast has been delivered before the asserts. action() builds a
 * start intent carrying the file name and four resource-array ids, and assertGot compares got with
 * "ACTION STATUS" strings. Tests that check the player's reaction call playerWaitingForList before
 * running a manager.
 */
package com.jalrora.eminemluckyyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The three playlist managers' jobs, each started with an Intent and answered by broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Each manager's names are its prefix plus "action." or "broadcast." and a name. The three
     * prefixes differ, so a broadcast shows which manager answered.
     */
    private static final String P64 = "com.jalrora.eminemluckyyou.Audio417964.PlaylistManager.";
    private static final String P34 = "com.jalrora.eminemluckyyou.Audio417934.PlaylistManager.";
    private static final String P56 = "com.janedoe.eminemluckyyou.Audio417956.PlaylistManager.";
    /**
     * The 417964 and 417934 managers read their extras under X, and the 417956 manager reads them
     * under X56. action() and assertGot must be given the matching one.
     */
    private static final String X = "com.jalrora.eminemluckyyou.PlaylistManager.extra.";
    private static final String X56 = "com.janedoe.eminemluckyyou.PlaylistManager.extra.";
    private static final String FILE = "Audio417964_playlist.json";
    /**
     * One day in milliseconds, used as MAX_AGE_MILLISECS. The stale case back-dates the saved
     * timestamp by two days, so the file is one day past this limit.
     */
    private static final long DAY = 86400000L;

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver on the main looper and cleared at the start of run(), so the asserts
     * only see broadcasts from the latest run.
     */
    private final List<Intent> got = new ArrayList<>();

    @Before
    public void setUp() {
        // The managers keep their list in static state that outlives a test. Clearing it stops a
        // list left by an earlier test from changing what a load, save or expand does.
        Audio417964_PlaylistManager.setCurrentPlaylist(null);
        Audio417934_PlaylistManager.setLastPlaylist(null);
        Audio417956_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String prefix : new String[] {P64, P34, P56}) {
            // Five broadcast names for each of the three prefixes gives 15 actions on one filter,
            // so a single receiver hears every manager.
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + b);
            }
        }
        // A filter must hold every category a broadcast carries for it to match. The default
        // category is added so broadcasts that carry it are still received.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
    }

    /**
     * A list with an id, a name and list-level metadata but no tracks. The expand tests check that
     * this metadata ends up on each expanded item, for example artist "Ann" on item 1.
     */
    private static Playlist template() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list-1", "Tones");
        expander.artist = "Ann";
        expander.album = "Demo";
        expander.artwork = "art.png";
        expander.description = "Three tones";
        return expander.build();
    }

    /**
     * SAVE_AFTER_EXPANDING set to true is why an EXPAND run answers with both PLAYLIST_EXPANDED
     * and PLAYLIST_SAVED.
     */
    private Intent action(Class<?> cls, String prefix, String action, String extra) {
        Intent intent = new Intent(prefix + "action." + action, null, app, cls);
        intent.putExtra(extra + "FILENAME", FILE);
        intent.putExtra(extra + "FILES_RES_ID", R.array.Audio417964_track_files);
        intent.putExtra(extra + "TITLES_RES_ID", R.array.Audio417964_track_titles);
        intent.putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio417964_track_descriptions);
        intent.putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio417964_track_types);
        intent.putExtra(extra + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /** Starts one service instance with the intents, then runs its worker and the main looper. */
    private void run(Class<? extends android.app.Service> cls, Intent... intents) {
        got.clear();
        // The service is created once with the first intent. Every intent, the first one included,
        // then reaches this same instance as its own start command.
        ServiceController<? extends android.app.Service> service = Robolectric.buildService(cls, intents[0]).create();
        // Background loopers run on their own threads: hold the worker until every intent is queued.
        List<Looper> workers = new ArrayList<>(ShadowLooper.getAllLoopers());
        // The main looper is left out here because it is idled on its own at the end, after the
        // workers have posted their broadcasts.
        workers.remove(Looper.getMainLooper());
        for (Looper looper : workers) {
            shadowOf(looper).pause();
        }
        for (int i = 0; i < intents.length; i++) {
            // Start ids count up from 1, so each queued command has a distinct id, as the platform
            // would give it.
            service.withIntent(intents[i]).startCommand(0, i + 1);
        }
        for (Looper looper : workers) {
            // Unpausing and then idling runs the queued commands in the order they were started.
            shadowOf(looper).unPause();
            shadowOf(looper).idle();
        }
        // LocalBroadcastManager hands broadcasts to receivers through a main-thread handler. Until
        // the main looper idles, got stays empty even after the worker has sent them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A player that asked for list-1 to be loaded so that it can play its first track. */
    private AudioService playerWaitingForList() {
        // Every data source is reported as 1000 ms long with no preparation delay, so the player
        // can prepare without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        // The player is asked to play track 0 of list-1 and is given a PendingIntent that targets
        // the 417964 manager. The tests then expect its title to be the first track's once a
        // manager has expanded the list.
        player.onStartCommand(new Intent(player.getPlayAction(), null, app, AudioService.class)
                .putExtra("com.jalrora.eminemluckyyou.extra.TRACK_INDEX", 0)
                .putExtra("com.jalrora.eminemluckyyou.extra.PLAYLIST_ID", "list-1")
                .putExtra("com.jalrora.eminemluckyyou.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
                        app, 1, new Intent("load", null, app, Audio417964_PlaylistManager.class),
                        PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        return player;
    }

    private void assertGot(String prefix, String... broadcastAndStatus) {
        // The count is checked first, so a missing or extra broadcast fails before any entry is
        // compared. "PLAYLIST_NOT_LOADED NOT_FOUND" splits into an action and a status, while a
        // one-word entry checks only the action.
        assertEquals(broadcastAndStatus.length, got.size());
        for (int i = 0; i < got.size(); i++) {
            String[] expected = broadcastAndStatus[i].split(" ");
            assertEquals(prefix + "broadcast." + expected[0], got.get(i).getAction());
            if (expected.length > 1) {
                // Compares by reference, which works because callers always pass the P56 constant
                // itself.
                String extra = prefix == P56 ? X56 : X;
                assertEquals(expected[1], got.get(i).getStringExtra(extra + "STATUS"));
            }
        }
    }

    /**
     * Overwrites the private file the managers save to and load from, so a test can plant a
     * back-dated or unparseable list.
     */
    private void writeFile(String text) throws Exception {
        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void expandBuildsSavesAndLoadBringsTheListBack() {
        Audio417964_PlaylistManager.setCurrentPlaylist(template());
        AudioService player = playerWaitingForList();
        run(Audio417964_PlaylistManager.class, action(Audio417964_PlaylistManager.class, P64, "EXPAND", X));
        assertGot(P64, "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        // The player is handed the expanded list and plays from it.
        assertEquals("Low Tone", player.getTitle());
        // The expanded broadcast names the list it expanded.
        assertEquals("list-1", got.get(0).getStringExtra(X + "PLAYLIST_ID"));
        Playlist expanded = Audio417964_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        assertEquals("Middle Tone", expanded.getItem(1).title);
        assertEquals("Ann", expanded.getItem(1).artist);
        // The manager also reports the last outcome as a status that can be queried, here SAVED
        // after the automatic save.
        assertEquals(PlaylistStatus.SAVED, Audio417964_PlaylistManager.getStatus((android.content.ContextWrapper) app));

        // Clearing the in-memory list makes the next LOAD read the file rather than reuse the list
        // already held.
        Audio417964_PlaylistManager.setCurrentPlaylist(null);
        Intent load = action(Audio417964_PlaylistManager.class, P64, "LOAD", X).putExtra(X + "MAX_AGE_MILLISECS", DAY);
        run(Audio417964_PlaylistManager.class, load);
        assertGot(P64, "PLAYLIST_LOADED");
        assertEquals("list-1", got.get(0).getStringExtra(X + "PLAYLIST_ID"));
        Playlist loaded = Audio417964_PlaylistManager.getCurrentPlaylist();
        // isSameAs also compares the current index (see PlaylistTest), so the reload keeps the
        // position as well as the items and metadata.
        assertTrue(loaded.isSameAs(expanded));
        assertEquals("Tones", loaded.name);
        assertEquals("art.png", loaded.artwork);
        assertEquals("A short high tone", loaded.getItem(2).description);
    }

    @Test
    public void loadReportsMissingStaleAndBrokenFilesAndMaxAgeZeroAlwaysLoads() throws Exception {
        // Nothing has saved the file in this test, so the first load is expected to report
        // NOT_FOUND.
        Intent load = action(Audio417964_PlaylistManager.class, P64, "LOAD", X).putExtra(X + "MAX_AGE_MILLISECS", DAY);
        run(Audio417964_PlaylistManager.class, load);
        assertGot(P64, "PLAYLIST_NOT_LOADED NOT_FOUND");

        Audio417964_PlaylistManager.setCurrentPlaylist(template());
        run(Audio417964_PlaylistManager.class, action(Audio417964_PlaylistManager.class, P64, "SAVE", X));
        assertGot(P64, "PLAYLIST_SAVED");
        JSONObject saved = new JSONObject(new String(
                Files.readAllBytes(app.getFileStreamPath(FILE).toPath()), StandardCharsets.UTF_8));
        // The timestamp is set to now minus two days. Against a one-day MAX_AGE, the load below
        // reports STALE.
        writeFile(saved.put("timestamp", System.currentTimeMillis() - 2 * DAY).toString());
        run(Audio417964_PlaylistManager.class, load);
        assertGot(P64, "PLAYLIST_NOT_LOADED STALE");
        Audio417964_PlaylistManager.setCurrentPlaylist(null);
        // This intent carries no MAX_AGE_MILLISECS extra. Per the test name, an age of zero skips
        // the age check, so the same two-day-old file now loads.
        run(Audio417964_PlaylistManager.class, Audio417964_PlaylistManager.createLoadIntent(app, FILE));
        assertGot(P64, "PLAYLIST_LOADED");
        assertEquals("list-1", Audio417964_PlaylistManager.getCurrentPlaylist().id);

        // A file that is no saved list fails the open without an exception.
        writeFile("not a playlist");
        run(Audio417964_PlaylistManager.class, load);
        // The unreadable file ends as ERROR_LOADING on the not-loaded broadcast rather than as a
        // crash of the service.
        assertGot(P64, "PLAYLIST_NOT_LOADED ERROR_LOADING");
    }

    @Test
    public void saveWithoutListOrFileNameIsAnError() {
        // There is no current list to save, so the save fails with ERROR_SAVING.
        run(Audio417964_PlaylistManager.class, action(Audio417964_PlaylistManager.class, P64, "SAVE", X));
        assertGot(P64, "ERROR ERROR_SAVING");
        Audio417964_PlaylistManager.setCurrentPlaylist(template());
        // The bare intent has no FILENAME extra. Even with a list present the save fails, and the
        // error broadcast carries no file name.
        run(Audio417964_PlaylistManager.class, new Intent(P64 + "action.SAVE", null, app, Audio417964_PlaylistManager.class));
        assertGot(P64, "ERROR ERROR_SAVING");
        assertNull(got.get(0).getStringExtra(X + "FILENAME"));
    }

    @Test
    public void cancelEndsQueuedLoadAndExpand() {
        Audio417964_PlaylistManager.setCurrentPlaylist(template());
        // Because run() holds the worker until all three commands are queued, CANCEL arrives while
        // LOAD and EXPAND are still waiting. The test expects each of them to end with its own
        // cancelled status, in queue order.
        run(Audio417964_PlaylistManager.class,
                Audio417964_PlaylistManager.createLoadIntent(app, FILE),
                action(Audio417964_PlaylistManager.class, P64, "EXPAND", X),
                new Intent(P64 + "action.CANCEL", null, app, Audio417964_PlaylistManager.class));
        assertEquals("CANCELLED_LOADING", got.get(0).getStringExtra(X + "STATUS"));
        assertEquals("CANCELLED_EXPANDING", got.get(1).getStringExtra(X + "STATUS"));
        assertEquals("list-1", got.get(1).getStringExtra(X + "PLAYLIST_ID"));
    }

    @Test
    public void manager417934ExpandsSavesAndLoadsWithItsOwnActions() throws Exception {
        // This manager keeps its list under the names setLastPlaylist and getLastPlaylist but
        // shares the X extras prefix, so the same action() call works with P34.
        Audio417934_PlaylistManager.setLastPlaylist(template());
        AudioService player = playerWaitingForList();
        run(Audio417934_PlaylistManager.class, action(Audio417934_PlaylistManager.class, P34, "EXPAND", X));
        assertGot(P34, "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertEquals("Low Tone", player.getTitle());
        Playlist expanded = Audio417934_PlaylistManager.getLastPlaylist();
        assertEquals("Demo", expanded.album);
        Audio417934_PlaylistManager.setLastPlaylist(null);
        run(Audio417934_PlaylistManager.class, Audio417934_PlaylistManager.createLoadIntent(app, FILE));
        assertGot(P34, "PLAYLIST_LOADED");
        assertTrue(Audio417934_PlaylistManager.getLastPlaylist().isSameAs(expanded));
        assertEquals("Tones", Audio417934_PlaylistManager.getLastPlaylist().name);
        // After a good save and load, a broken file still has to give ERROR_LOADING from this
        // manager.
        writeFile("not a playlist");
        run(Audio417934_PlaylistManager.class, Audio417934_PlaylistManager.createLoadIntent(app, FILE));
        assertGot(P34, "PLAYLIST_NOT_LOADED ERROR_LOADING");
    }

    @Test
    public void manager417956ExpandsSavesAndLoadsWithItsOwnActions() {
        Audio417956_PlaylistManager.setCurrentPlaylist(template());
        AudioService player = playerWaitingForList();
        // This manager reads its extras under X56, so the action must be built with that prefix or
        // it would find no file name or resource ids.
        run(Audio417956_PlaylistManager.class, action(Audio417956_PlaylistManager.class, P56, "EXPAND", X56));
        assertGot(P56, "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertEquals("Low Tone", player.getTitle());
        Playlist expanded = Audio417956_PlaylistManager.getCurrentPlaylist();
        assertEquals("art.png", expanded.artwork);
        Audio417956_PlaylistManager.setCurrentPlaylist(null);
        run(Audio417956_PlaylistManager.class, Audio417956_PlaylistManager.createLoadIntent(app, FILE));
        assertGot(P56, "PLAYLIST_LOADED");
        assertTrue(Audio417956_PlaylistManager.getCurrentPlaylist().isSameAs(expanded));
    }
}
