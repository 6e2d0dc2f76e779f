/*
 * Drives playback through the launched Audio417964 screen with TestHost's bound AudioService,
 * using ShadowMediaPlayer to give every data source a set duration and preparation delay. Helpers
 * tap rows and buttons and then pump, advance the main looper clock for timed behavior, and read
 * text and visibility back. Assertions check both the service state and what the screen shows.
 * Each test starts with the static current playlist cleared.
 */
package com.jalrora.eminemluckyyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/**
 * Playback from the launched screen with the real AudioService bound. The bundled list holds
 * Low Tone, Middle Tone and High Tone.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private Audio417964 activity;

    @Before
    public void reset() {
        // The current playlist is static and would otherwise carry over between tests.
        Audio417964_PlaylistManager.setCurrentPlaylist(null);
    }

    private void launch(Intent intent, int durationMs, int prepareMs) {
        activity = TestHost.launch(intent).get();
        // The provider is installed after launch, so it covers the data sources set by the taps
        // that follow.
        media(durationMs, prepareMs);
    }

    private static void media(int durationMs, int prepareMs) {
        // Every data source reports the same duration and preparation delay, both in milliseconds.
        ShadowMediaPlayer.setMediaInfoProvider(
                ds -> new ShadowMediaPlayer.MediaInfo(durationMs, prepareMs));
    }

    private static void idle(long ms) {
        // Moving the looper clock runs every delayed post that falls due within ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        TestHost.pump();
    }

    private View row(int position) {
        ViewGroup recycler = activity.findViewById(R.id.recycler);
        // Rows sit one level down: the recycler's first child is a group that holds them, indexed
        // by position.
        return ((ViewGroup) recycler.getChildAt(0)).getChildAt(position);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        TestHost.pump();
    }

    private void tap(int position) {
        row(position).performClick();
        TestHost.pump();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static Playlist otherList() {
        // Two asset tracks, titled A and B, in a playlist whose id is other.
        return new Playlist.PlaylistExpander("other", "Other").expand(
                new String[] {"tone1.wav", "tone2.wav"}, new String[] {"A", "B"},
                new String[] {"", ""}, new String[] {"asset", "asset"}).build();
    }

    private AudioService service() {
        return TestHost.audioService();
    }

    @Test
    public void tappingRowPlaysItAndCountsTime() {
        launch(null, 83000, 0);
        tap(1);
        assertTrue(service().isPlaying());
        assertEquals("Middle Tone", text(R.id.track_title));
        assertEquals(83000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));
        assertTrue(row(1).isActivated());
        // 83000 ms is 83 s, shown as 1:23, and after 2100 ms of play the position shows 0:02.
        idle(2100);
        assertEquals("0:02", text(R.id.time_current));
        assertEquals("1:23", text(R.id.time_total));
    }

    @Test
    public void pauseBlinksTimeAndPlayResumes() {
        launch(null, 83000, 0);
        tap(0);
        idle(3000);
        click(R.id.pause);
        assertTrue(service().isPaused());
        assertTrue(visible(R.id.play));
        // While paused, the time field blinks: it is hidden 600 ms after pausing and visible again
        // 500 ms later.
        idle(600);
        assertFalse(visible(R.id.time_current));
        idle(500);
        assertTrue(visible(R.id.time_current));
        int position = service().getPosition();
        click(R.id.play);
        assertTrue(service().isPlaying());
        assertEquals("Low Tone", service().getTitle());
        // Resuming keeps the position reached before the pause instead of restarting the track.
        assertTrue(service().getPosition() >= position);
        assertTrue(visible(R.id.pause));
        idle(1000);
        assertTrue(visible(R.id.time_current));
    }

    @Test
    public void nextAndPrevMoveThePlayingTrack() {
        launch(null, 83000, 0);
        tap(0);
        click(R.id.next);
        assertEquals("Middle Tone", service().getTitle());
        assertTrue(service().isPlaying());
        assertEquals("Middle Tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Low Tone", service().getTitle());
        assertTrue(row(0).isActivated());
    }

    @Test
    public void withServiceOnAnotherListNextOnlyMovesTheRow() {
        launch(null, 83000, 0);
        // With the service on otherList, next and prev only move the activated row and start
        // nothing.
        service().setPlaylist(otherList());
        click(R.id.next);
        assertTrue(row(1).isActivated());
        click(R.id.prev);
        assertTrue(row(0).isActivated());
        assertFalse(service().hasTrack());
    }

    @Test
    public void draggingSeekBarSeeks() {
        launch(null, 83000, 0);
        tap(0);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the listener with fromUser true, as a drag would, and 30000 ms reads as 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        TestHost.pump();
        assertTrue(service().getPosition() >= 30000);
        assertEquals(30000, seekBar.getProgress());
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void failingSourceShowsErrorAsTitle() {
        launch(null, 83000, 0);
        // With no MediaInfo for the source, playing High Tone fails, and the error text takes the
        // title's place.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> null);
        tap(2);
        assertEquals("Unable to play High Tone", text(R.id.track_title));
        assertEquals(AudioService.PlayerState.Stopped, service().getPlayerState());
        assertTrue(visible(R.id.play));
    }

    @Test
    public void stopItemStopsPlayback() {
        launch(null, 83000, 0);
        tap(0);
        // Stopping leaves no track, so the title falls back to the no_track string and the time
        // resets to 0:00.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
        TestHost.pump();
        assertEquals(AudioService.PlayerState.Stopped, service().getPlayerState());
        assertFalse(service().hasTrack());
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(visible(R.id.play));
    }

    /**
     * The list arrives from the playlist manager after the service connects; the extra then
     * plays when the service is paused on another list.
     */
    @Test
    public void autoPlayTrackExtraPlaysThatRow() {
        launch(null, 83000, 0);
        // The service is left paused on another list, so the new screen's AutoPlayTrack extra has
        // to switch lists and then play.
        tap(0);
        click(R.id.pause);
        service().setPlaylist(otherList());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Audio417964.class)
                .putExtra("AutoPlayTrack", 2);
        // A second screen instance is built with the extra, and activity is repointed so the
        // helpers read that instance.
        activity = Robolectric.buildActivity(Audio417964.class, intent).setup().get();
        TestHost.pump();
        assertTrue(service().isPlaying());
        assertEquals("High Tone", text(R.id.track_title));
        assertTrue(row(2).isActivated());
    }

    @Test
    public void trackEndFollowsRepeatMode() {
        // A 1000 ms track and 1500 ms of idle time guarantee that the track ends within each wait.
        launch(null, 1000, 0);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        tap(0);
        idle(1500);
        // ONE_TRACK: the same track starts again.
        assertTrue(service().isPlaying());
        assertEquals("Low Tone", service().getTitle());
        assertTrue(service().getPosition() < 1000);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
        // High Tone is index 2, the last of the three bundled rows.
        tap(2);
        idle(1500);
        // OFF: playback stops after the last track.
        assertEquals(AudioService.PlayerState.Stopped, service().getPlayerState());
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void unknownPositionAndDurationWhilePreparing() {
        // A 5000 ms preparation delay holds the player in preparing, where position and duration
        // read -1 and the screen shows 0:00.
        launch(null, 83000, 5000);
        tap(0);
        assertTrue(service().isPreparing());
        assertEquals(-1, service().getPosition());
        assertEquals(-1, service().getDuration());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        idle(5100);
        assertTrue(service().isPlaying());
        assertEquals("1:23", text(R.id.time_total));
    }

    @Test
    public void playForAnotherListLoadsItThenPlays() {
        launch(null, 83000, 0);
        Application app = RuntimeEnvironment.getApplication();
        Intent load = new Intent("load", null, app, Audio417964_PlaylistManager.class);
        // The play request names track 1 of list other and carries a PendingIntent for the
        // playlist manager's load intent.
        Intent play = new Intent(service().getPlayAction(), null, app, AudioService.class)
                .putExtra("com.jalrora.eminemluckyyou.extra.TRACK_INDEX", 1)
                .putExtra("com.jalrora.eminemluckyyou.extra.PLAYLIST_ID", "other")
                .putExtra("com.jalrora.eminemluckyyou.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        service().onStartCommand(play, 0, 1);
        // The service sends the load PendingIntent instead of playing, which shows up as a started
        // service whose action is load.
        Intent sent = shadowOf(app).getNextStartedService();
        assertNotNull(sent);
        assertEquals("load", sent.getAction());
        assertFalse(service().hasTrack());
        Playlist other = otherList();
        // Delivering the loaded list resumes the pending play, and index 1 of otherList is B.
        AudioService.onPlaylistLoaded(other);
        TestHost.pump();
        assertTrue(service().isPlaying());
        assertEquals("B", service().getTitle());
        assertTrue(other.matches(service().getPlaylist()));
    }
}
