/*
 * Drives the playlist screen's Track info action end to end. Each test launches the activity
 * through TestHost, often swaps in a one-item playlist, opens the first row's context menu and
 * waits for the info dialog to check its text views. Tags come from ShadowMediaMetadataRetriever,
 * keyed by data source. Live-stream status comes from a loopback HttpServer that serves statusPage
 * at /7.html and counts the requests. Several tests recreate the activity mid-request to check
 * that the progress dialog, the pending toast and the info dialog carry over.
 */
package com.jalrora.eminemluckyyou;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Has none of the comma fields a status page carries, so the activity treats it as unreadable
     * and records the stream in lastBadPage.
     */
    private static final String BAD_PAGE = "<html><body>no status here</body></html>";

    private HttpServer server;
    /**
     * Incremented on the server's thread. The bad-page test expects exactly one fetch across two
     * requests.
     */
    private final AtomicInteger statusFetches = new AtomicInteger();
    /**
     * Volatile because tests write it on the test thread while the server thread reads it.
     */
    private volatile String statusPage;
    private String stream;

    @Before
    public void setUp() throws Exception {
        // The current playlist is static and would otherwise carry a list from an earlier test
        // into this launch.
        Audio417964_PlaylistManager.setCurrentPlaylist(null);
        // Port 0 lets the system choose a free port, which is read back below to build stream.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is served. Live items point at /stream on the same host, and the parsed
        // status the tests assert shows that the activity reads status from this path.
        server.createContext("/7.html", exchange -> {
            statusFetches.incrementAndGet();
            byte[] body = statusPage.getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void bundledAssetShowsProgressThenItsTags() {
        // Every source opened by file descriptor gets the key "asset", so the tags below apply to
        // whichever bundled asset the first row plays.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset",
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sine Band");
        ShadowMediaMetadataRetriever.addMetadata("asset",
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        // Launched without a one-item list, so the first row comes from the bundled playlist. Its
        // title and description come from there, not from the tags.
        Audio417964 activity = TestHost.launch(null).get();

        selectTrackInfo(activity);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog must show before the read finishes and be gone once the info dialog
        // appears.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        Dialog info = awaitInfoDialog();
        assertFalse(progress.isShowing());
        assertEquals("Low Tone", text(info, R.id.title_text));
        assertEquals("Sine Band", text(info, R.id.artist_text));
        assertEquals("Tones", text(info, R.id.album_text));
        assertEquals("A short low tone", text(info, R.id.description_text));
        // With no year tag the heading is hidden along with the text, and a non-live item hides
        // the status text.
        assertEquals(View.GONE, info.findViewById(R.id.year_heading).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void httpFileShowsTagsReadFromItsUrl() {
        String url = stream + ".mp3";
        // For an http item the tags are keyed by the URL string itself.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        selectTrackInfo(launchWith(url, "http").get());
        Dialog info = awaitInfoDialog();
        assertEquals("1999", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void liveStreamShowsItsStatusPage() {
        // Fields are read in order: 3 current listeners, 1 for online, 9 peak, 100 max, 2 unique
        // and 128 kbps. Everything after the sixth comma, "Band - Song, live", is the song and is
        // appended to the title after a blank line.
        statusPage = "<html><body>3,1,9,100,2,128,Band - Song, live</body></html>";
        Audio417964 activity = launchWith(stream, "live").get();
        selectTrackInfo(activity);
        Dialog info = awaitInfoDialog();
        assertEquals("Radio\n\nBand - Song, live", text(info, R.id.title_text));
        assertEquals("Online\nListeners: 3 (2 unique)\nPeak listeners: 9\nMax listeners: 100\n"
                + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));

        info.dismiss();
        // Status 0 reads as Offline, and the empty song after the sixth comma leaves the title as
        // just the playlist's "Radio".
        statusPage = "<html><body>0,0,9,100,0,0,</body></html>";
        selectTrackInfo(activity);
        info = awaitInfoDialog();
        assertEquals("Radio", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Offline\nListeners: 0 (0 unique)"));
    }

    @Test
    public void badStatusPageIsRememberedAndNotFetchedAgain() {
        statusPage = BAD_PAGE;
        Audio417964 activity = launchWith(stream, "live").get();
        selectTrackInfo(activity);
        Dialog info = awaitInfoDialog();
        // The stream URL is remembered as bad, and the dialog falls back to the playlist's title
        // and description.
        assertEquals(stream, activity.lastBadPage);
        assertEquals("Radio", text(info, R.id.title_text));
        assertEquals("On air", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        info.dismiss();
        selectTrackInfo(activity);
        assertTrue(awaitInfoDialog().isShowing());
        // The second request reused the remembered verdict, so the counter still reads 1.
        assertEquals(1, statusFetches.get());
    }

    @Test
    public void assetThatCannotBeOpenedShowsTitleAndDescription() {
        // missing.wav is not among the assets, so no tags are read and only the playlist's fields
        // show.
        selectTrackInfo(launchWith("missing.wav", "asset").get());
        Dialog info = awaitInfoDialog();
        assertEquals("Radio", text(info, R.id.title_text));
        assertEquals("On air", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void progressDialogRecreatedWithoutPendingItemToasts() {
        statusPage = BAD_PAGE;
        ActivityController<Audio417964> controller = launchWith(stream, "live");
        selectTrackInfo(controller.get());
        awaitInfoDialog().dismiss();
        // A known bad page clears the pending item at once and posts the dialog.
        selectTrackInfo(controller.get());
        // recreate() runs before any pump, so the posted dialog is rebuilt in the new activity
        // with no pending item, and that case ends in the toast below.
        controller.recreate();
        TestHost.pump();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void assetProgressDialogRecreatedBeforeTheListArrives() {
        // recreate() follows the selection with no pump between, so the asset read is still in
        // flight when the new activity starts. The info dialog must still arrive with the playlist
        // title.
        ActivityController<Audio417964> controller = launchWith("tone1.wav", "asset");
        selectTrackInfo(controller.get());
        controller.recreate();
        assertEquals("Radio", text(awaitInfoDialog(), R.id.title_text));
    }

    @Test
    public void infoDialogAndTextsSurviveRecreation() {
        String url = stream + ".mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ActivityController<Audio417964> controller = launchWith(url, "http");
        selectTrackInfo(controller.get());
        Dialog before = awaitInfoDialog();
        controller.recreate();
        TestHost.pump();
        Dialog after = ShadowDialog.getLatestDialog();
        // A new dialog instance must be showing, rebuilt with the same texts rather than carried
        // over.
        assertTrue(after != before && after.isShowing());
        assertEquals("Radio", text(after, R.id.title_text));
        assertEquals("Band", text(after, R.id.artist_text));
        assertEquals("On air", text(after, R.id.description_text));
    }

    /** Launches the screen and hands it a one-item list, as the playlist manager would. */
    private static ActivityController<Audio417964> launchWith(String uri, String type) {
        ActivityController<Audio417964> controller = TestHost.launch(null);
        // The four arrays run in parallel per item: uri, title, description and type. One entry
        // each gives a single row.
        Audio417964_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("test", "Test")
                .expand(new String[]{uri}, new String[]{"Radio"}, new String[]{"On air"},
                        new String[]{type}).build());
        // The stubbed LocalBroadcastManager posts delivery to the main looper, so the pump below
        // is what hands the list to the activity.
        LocalBroadcastManager.getInstance(controller.get()).sendBroadcast(new Intent(
                "com.jalrora.eminemluckyyou.Audio417964.PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
        TestHost.pump();
        return controller;
    }

    /** Opens the first row's context menu and chooses "Track info". */
    private static void selectTrackInfo(Audio417964 activity) {
        // The RecyclerView's first child is the vertical LinearLayout that holds one child per
        // row.
        ViewGroup rows = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        rows.getChildAt(0).createContextMenu(menu);
        // Track info must be the first item, and this assertion catches a change in menu order.
        MenuItem item = menu.getItem(0);
        assertEquals("Track info", item.getTitle().toString());
        activity.onContextItemSelected(item);
    }

    private static Dialog awaitInfoDialog() {
        // Requiring title_text tells the info dialog apart from the progress dialog, which lacks
        // that view. The wait lasts up to 5 seconds.
        assertTrue(TestHost.pumpUntil(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null, 5000));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
