/*
 * Plays one Playlist's items through a single MediaPlayer that is rebuilt for every track, and
 * announces state changes, track changes, now-playing text, seeks and errors as local broadcasts.
 * Start intents drive the transport. A PLAY for a list the service does not hold stores a pending
 * id and index and sends the list's load PendingIntent. The list then comes back through
 * onPlaylistLoaded or onPlaylistExpanded, is posted to the main thread through the static
 * instance, and only then starts playing. startItem sets the data source and calls prepareAsync;
 * onPrepared seeks and starts; onCompletion asks the list to advance or else stops. Callbacks from
 * a player that has since been replaced are ignored by comparing them with the player field.
 */
package com.jalrora.eminemluckyyou;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the list it is handed through MediaPlayer: a bundled asset, a local file or a streamed
 * HTTP URL. Bound by Audio417964 for its getters and started with the PLAY, PAUSE, STOP, PREV and
 * NEXT actions; reports through LocalBroadcastManager. Positions and durations are in ms.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped also follows a failure, and Preparing lasts from prepareAsync until onPrepared;
     * every change is broadcast by setState under the constant's name().
     */
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    /**
     * Every action, broadcast and extra string is one of these prefixes plus a suffix, such as
     * ACTION_PREFIX + "PLAY", so senders and receivers must build exactly the same strings.
     */
    private static final String ACTION_PREFIX = "com.jalrora.eminemluckyyou.audio.action.";
    private static final String BROADCAST_PREFIX = "com.jalrora.eminemluckyyou.broadcast.";
    private static final String EXTRA_PREFIX = "com.jalrora.eminemluckyyou.extra.";

    /**
     * The running instance, told about lists the playlist managers produce.
     */
    private static AudioService instance;

    /**
     * Position in ms the next track starts at; consumed when it is prepared.
     */
    int startPosition;

    /**
     * Read only by setPlaylist, so it decides whether a newly handed list starts playing at once.
     */
    private boolean playOnStart;
    /**
     * notifyPlaylist posts to this handler from worker threads, and onDestroy clears it, so a list
     * posted late never reaches a destroyed service.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    /**
     * Set by startItem from the uri's scheme and never cleared, which is why isStreaming also
     * requires a current item.
     */
    private boolean streaming;
    private PlayerState state = PlayerState.Stopped;

    /**
     * Id of a list a PLAY intent asked for, and the index to play once it is loaded.
     */
    private String pendingPlaylistId;
    /**
     * Has meaning only while pendingPlaylistId is non-null; onPlaylistReady plays it once the
     * matching list arrives.
     */
    private int pendingTrackIndex;

    //						Statics
    // ------------------------------------------------------------

    public static void onPlaylistLoaded(Playlist playlist) {
        // Either entry point may be called while no service exists, and the list is then dropped.
        notifyPlaylist(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        notifyPlaylist(playlist);
    }

    /**
     * The managers call from their worker threads, so the list is handed on on the main thread.
     */
    private static void notifyPlaylist(final Playlist playlist) {
        // The field is read once so that the null check and the posted Runnable use the same
        // instance even if onDestroy clears the field in between.
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.onPlaylistReady(playlist);
                }
            });
        }
    }

    //						Overrides
    // ------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();
        // Whichever instance was created last receives the lists.
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Drops any onPlaylistReady that is still queued.
        handler.removeCallbacksAndMessages(null);
        // The field is cleared only if it still points here, so a newer instance stays registered.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder around this instance.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action matches no branch and changes nothing.
        String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            onPlayIntent(intent);
        } else if (getPauseAction().equals(action)) {
            // PAUSE acts only while Playing; a PAUSE during Preparing changes nothing, and
            // onPrepared then starts playback anyway.
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            // With index 0 and no ALL_TRACKS repeat, playPrevious stays at 0 and returns true, so
            // the first item restarts from the beginning on a new player.
            if (playlist != null && playlist.playPrevious()) {
                startItem(playlist.getCurrentItem());
            }
        } else if (getNextAction().equals(action)) {
            // A MANUAL advance ignores ONE_TRACK. Past the last item without ALL_TRACKS it returns
            // false, and the current track goes on playing.
            if (playlist != null && playlist.advance(Playlist.AdvanceType.MANUAL)) {
                startItem(playlist.getCurrentItem());
            }
        }
        // After the process is killed, the service is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Guards against a player that startItem or releasePlayer has already replaced.
        if (mp != player) {
            return;
        }
        // For example, startPosition 30000 seeks to 30 s before starting; it is reset to 0 so that
        // the next track begins at its start.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        mp.start();
        setState(PlayerState.Playing);
    }

    /**
     * At the end of a track the list moves on by its repeat mode; when it does not, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // Under ONE_TRACK, AUTOMATIC returns true and leaves the index alone, so the same item
        // restarts on a fresh player.
        if (playlist != null && playlist.advance(Playlist.AdvanceType.AUTOMATIC)) {
            startItem(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // An error from a player that has already been replaced is swallowed without stopping the
        // current one.
        if (mp == player) {
            fail();
        }
        // Returning true marks the error as handled, so MediaPlayer does not follow it with
        // onCompletion.
        return true;
    }

    //						Methods
    // ------------------------------------------------------------

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPrevAction() {
        return ACTION_PREFIX + "PREV";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands a list to the service. What plays keeps playing; with play-on-start set, the list's
     * current item starts.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // An index of -1 means the list has no items. Without play-on-start only the field
        // changes, and currentItem keeps pointing at the old list's item.
        if (playOnStart && playlist != null && playlist.getCurrentIndex() != -1) {
            startItem(playlist.getCurrentItem());
        }
    }

    public void setPlayOnStart(boolean playOnStart) {
        this.playOnStart = playOnStart;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public String getTitle() {
        // With no track, the no_track resource text is returned instead of null.
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        // A null or empty title falls back to the item's uri.
        if (currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        return currentItem.uri;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isPreparing() {
        return state == PlayerState.Preparing;
    }

    /**
     * True while the current source is an HTTP URL.
     */
    public boolean isStreaming() {
        return currentItem != null && streaming;
    }

    /**
     * @return Position in ms, or -1 while none is known.
     */
    public int getPosition() {
        // The position comes from the player only in Playing or Paused; Preparing and Stopped give
        // -1.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * @return Duration in ms, or -1 while none is known (also for a live stream).
     */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        // A seek outside Playing or Paused is dropped without a broadcast; startPosition is the
        // way to choose where the next track begins.
        if (isPrepared()) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no list held, OFF is reported and setRepeatMode does nothing.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // With no list held, SEQUENTIAL is reported.
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * A PLAY intent for another list, carrying the PendingIntent that loads it, sends that intent
     * and plays the index once the list arrives through onPlaylistLoaded.
     */
    private void onPlayIntent(Intent intent) {
        // A PLAY intent without TRACK_INDEX plays index 0.
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", 0);
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
        // A load happens only when both the id and the PendingIntent are present and the id
        // differs from the held list's id; otherwise the index is played in the list already held.
        // If the intent was cancelled, the pending request is cleared and nothing plays.
        if (playlistId != null && loadIntent != null
                && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                pendingPlaylistId = null;
            }
            return;
        }
        play(index);
    }

    private void onPlaylistReady(Playlist loaded) {
        // A list that was not requested, whose id differs, or that is empty is ignored, and any
        // pending request stays in place.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id) && loaded.size() > 0) {
            pendingPlaylistId = null;
            playlist = loaded;
            play(pendingTrackIndex);
        }
    }

    /**
     * A paused current item resumes; one already preparing or playing goes on; any other starts.
     */
    private void play(int index) {
        // An invalid index, or having no list, leaves both the index and playback as they were.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // The index is set even when the item turns out to be the one already loaded.
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // When the item is the one already loaded, the player is reused: Paused resumes, while
        // Preparing and Playing are left alone.
        if (item.isSame(currentItem)) {
            if (state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
            }
            return;
        }
        startItem(item);
    }

    private void startItem(AudioItem item) {
        // The old player is released before the new one exists, so at most one MediaPlayer is ever
        // held.
        releasePlayer();
        currentItem = item;
        streaming = item.uri.startsWith("http://") || item.uri.startsWith("https://");
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // The asset path joins the list's folder and the uri, for example "audio/t.mp3"
                // with the default folder. The descriptor is closed once the player has taken it.
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
                try {
                    player.setDataSource(afd);
                } finally {
                    afd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
        } catch (IOException | RuntimeException e) {
            fail();
            return;
        }
        // Preparing, TRACK_CHANGED and the now-playing title are all sent before prepareAsync, so
        // receivers see the new track before onPrepared or onError can follow.
        setState(PlayerState.Preparing);
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        sendNowPlayingText(getTitle());
        player.prepareAsync();
    }

    private void stop() {
        releasePlayer();
        // Clearing the item makes hasTrack false and getTitle return the no_track text, and the
        // now-playing text is emptied.
        currentItem = null;
        setState(PlayerState.Stopped);
        sendNowPlayingText("");
    }

    /**
     * The ERROR broadcast follows the Stopped state, so its message stays as the shown title.
     */
    private void fail() {
        // The message is built before currentItem is cleared; after that, getTitle would give the
        // no_track text.
        String message = getString(R.string.unable_to_play, getTitle());
        releasePlayer();
        currentItem = null;
        setState(PlayerState.Stopped);
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private boolean isPrepared() {
        // Preparing is excluded because the player has no valid position or duration until
        // onPrepared.
        return player != null && (state == PlayerState.Playing || state == PlayerState.Paused);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Nulling the field makes isPrepared false and makes late callbacks from the released
            // player fail the identity check.
            player = null;
        }
    }

    private void setState(PlayerState state) {
        this.state = state;
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", state.name());
        broadcast(intent);
    }

    private void sendNowPlayingText(String text) {
        Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", text);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // A receiver's IntentFilter must list the DEFAULT category, because an intent matches only
        // filters that contain all of its categories.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
