/*
 * Shows one playlist of audio tracks in a scrolling list, with play, pause, previous, next,
 * shuffle, repeat and seek controls, and a long-press menu for track info, sharing, downloads and
 * setting a track as a ringtone, notification or alarm sound. Playback runs in a bound
 * AudioService and downloads in a bound AudioCacheService. The playlist comes from a separate
 * playlist manager service, which loads or expands it and reports back through local broadcasts.
 * onStart binds both services and registers the receivers, and onStop unbinds and unregisters
 * them, so the service references and cached views are only dependable between those two calls.
 * The playlist, service references, status text and pending permission request are fields that the
 * receivers, service callbacks and click handlers all read and write on the main thread.
 */
package com.jalrora.eminemluckyyou;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as the adapter's listener for row taps
 * and row context menus, so the adapter passes row positions back into playIndex and
 * onCreateItemContextMenu.
 */
public class Audio417964 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Background pass over the playlist that brings each tracked item's cache record in line with
     * the current cache settings and playback state. It returns a Boolean telling whether any
     * record changed, and onPostExecute uses it to redraw the list. The activity field must be set
     * before execute; the cache connection callback does this. Without a bound cache service, or
     * before a playlist exists, the pass changes nothing and returns false.
     */
    final class CacheSyncTask extends AsyncTask {

        //                      Overrides
        // ------------------------------------------------------------

        @Override
        protected final Object doInBackground(Object[] params) {
            // This local is only used to check for null; the loops below read activity.playlist
            // again.
            Playlist currentPlaylist = activity.playlist;
            boolean downloadsChanged = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Both settings are read once per run, so every item is judged against the same
                // pair of values even if the user changes them while the pass runs.
                boolean keepDownloaded = CacheSettings.keepDownloaded();
                boolean autoDownload = CacheSettings.autoDownload();
                if (activity.audioService != null) {
                    // The service's current item only counts when the service is playing this same
                    // list; otherwise the empty item is used, and itemIsCurrent is only consulted
                    // together with isThisPlaylist anyway.
                    boolean isThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem itemPlaying = isThisPlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    // The count is taken once, so the loop covers the list as it was sized when
                    // the pass started.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {

                        // Check for cancellation request.
                        if (isCancelled()) {
                            break;
                        }

                        // Get item.
                        AudioItem item = activity.playlist.getItem(i);
                        // Null entries are skipped rather than treated as errors, so a sparse list
                        // does not stop the pass.
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        // Computed before the tracked check because the playing-state block at the
                        // end of the loop also needs it for items the cache does not track.
                        boolean itemIsCurrent = item.isSame(itemPlaying);
                        // Items the cache does not track skip the flag and state reconciliation
                        // and only reach the playing-state block below.
                        if (activity.cacheService.isTracked(uri)) {

                            // Get cache info.
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // A flag survives only while keepDownloaded is on and the file still
                            // exists on disk. For example, with keepDownloaded off, every flagged
                            // item is unflagged here, and with it on, a flagged item whose file
                            // was deleted is also unflagged.
                            if (cacheItem.flagged) {

                                // Should item still be flagged?
                                if (!(keepDownloaded && activity.isCachedFilePresent(cacheItem.filePath))) {

                                    // Unflag item.
                                    activity.cacheService.setItemFlag(uri, false);
                                    downloadsChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                // Flag item?
                                if (keepDownloaded && activity.isCachedFilePresent(cacheItem.filePath)) {
                                    // A downloaded but unflagged item is flagged when it should be
                                    // kept, otherwise its state falls back to NONE;
                                    // downloadsChanged is set in both branches.
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                downloadsChanged = true;
                            }
                            // The state is read from the CacheItem fetched before the updates
                            // above, so the checks below work on the state the record had at the
                            // start of this step.
                            CacheItem.CacheState state = cacheItem.state;

                            // Resume queued downloads when auto-download is on.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                // Only downloadable, non-live sources are re-queued; a live stream
                                // in QUEUED state is left queued.
                                if (item.isDownloadable() && !item.source.isLive()) {
                                    activity.cacheService.queueDownload(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING record for anything other than the
                                // service's current item of this list is out of date, so it is
                                // marked STOPPED.
                                if (!isThisPlaylist || !itemIsCurrent) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    downloadsChanged = true;
                                }
                            }
                        }

                        // Ensure playing items are reflected in cache.
                        if (isThisPlaylist) {
                            // The current item's cache state follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and unchanged in any
                            // other player state.
                            if (itemIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    downloadsChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    downloadsChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service there is no playback state to mirror, so this
                    // loop only does the flag reconciliation of the branch above.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {

                        // Check for cancellation request.
                        if (isCancelled()) {
                            break;
                        }

                        // Get item.
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.cacheService.isTracked(uri)) {

                            // Should item still be flagged?
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // A flagged item that should stay flagged continues straight away, so
                            // it does not set downloadsChanged.
                            if (cacheItem.flagged) {
                                if (keepDownloaded && activity.isCachedFilePresent(cacheItem.filePath)) {
                                    continue;
                                }

                                // Unflag item.
                                activity.cacheService.setItemFlag(uri, false);
                            } else {
                                // Items that are not flagged are only of interest once their state
                                // is DOWNLOADED; anything else is left alone.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                // Flag item?
                                if (keepDownloaded && activity.isCachedFilePresent(cacheItem.filePath)) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            // Reached after unflagging, flagging or resetting to NONE, so any
                            // change of record marks the pass as having changed something.
                            downloadsChanged = true;
                        }
                    }
                }
            }
            // Boxed so the untyped AsyncTask can hand the result to onPostExecute, which casts it
            // back.
            return new Boolean(downloadsChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean downloadsChanged = (Boolean) result;
            // The task does not record which rows changed, so a positive result redraws every row;
            // a cancelled run or a missing list view leaves the rows alone.
            if (!isCancelled() && downloadsChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapterBase = activity.recyclerView.getAdapter();
                if (adapterBase != null) {
                    adapterBase.notifyDataSetChanged();
                }
            }
        }

        //                      Members
        // ------------------------------------------------------------

        Audio417964 activity;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        //                      Overrides
        // ------------------------------------------------------------

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playback service's local broadcasts (state, position, now-playing text, track
     * change and error) that onStart registers it for, and keeps the controls, title and row
     * highlighting in step with the service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        //						Overrides
        // ------------------------------------------------------------

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Make sure event is for this playlist.
            if (!isPlayingThisPlaylist()) {
                // Events are dropped unless the service is playing this activity's list, so
                // playback started from another screen does not change these controls.
                return;
            }

            // Handle event.
            if ("com.jalrora.eminemluckyyou.broadcast.STATE_CHANGED".equals(action)) {
                // The state arrives as the name of an AudioService.PlayerState constant and is
                // turned back into the enum below.
                String stateText = intent.getStringExtra("com.jalrora.eminemluckyyou.extra.STATE");
                intent.getIntExtra("com.jalrora.eminemluckyyou.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the name is missing or not a constant, so the sender must
                // always put a valid state name in this extra.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateText);
                switch (state) {
                    // Paused shows the play button and starts the blink timer, which toggles the
                    // current-time label until showNoTrackLabel stops it.
                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    // While a track is preparing, the title is taken from the service, the pause
                    // button is shown and the seek bar and time label are reset to zero until
                    // Playing arrives.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseVisibility(true);
                        showNoTrackLabel();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;

                    // refreshPlaybackUi sets the seek bar's range and position from the service
                    // and restarts the once-per-second progress polling.
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseVisibility(true);
                        showNoTrackLabel();
                    }
                    break;

                    case Stopped: {
                        // The seek bar reference is cleared in onStop, so it may need to be found
                        // again here before it can be reset.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        showNoTrackLabel();

                        // If there's really no track queued, indicate that.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;

                    default:
                        break;
                }

                // Show current item as current in playlist.
                RecyclerView.Adapter adapterBase = recyclerView.getAdapter();
                // Redrawing every row lets the adapter move the current-track highlight after any
                // state change.
                if (adapterBase != null) {
                    adapterBase.notifyDataSetChanged();
                }
            } else if ("com.jalrora.eminemluckyyou.broadcast.POSITION_CHANGED".equals(action)) {

                // Update seek bar position.
                if (seekBar != null) {
                    // Positions use the same units as the seek bar maximum, which
                    // refreshPlaybackUi sets from the service's duration, so the value can be set
                    // directly.
                    int position = intent.getIntExtra("com.jalrora.eminemluckyyou.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));

                }
            } else if ("com.jalrora.eminemluckyyou.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // This local shadows the statusText field, which is why the field is reached
                // through Audio417964.this below.
                String statusText =
                        intent.getStringExtra("com.jalrora.eminemluckyyou.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no-track label. When the service is stopped
                // and the title is not already that label, the incoming text is replaced by an
                // empty string, so a stopped player shows no stale track name.
                if (statusText == null || statusText.length() == 0) {
                    statusText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                            if (Audio417964.this.statusText != null) {
                                if (!Audio417964.this.statusText.equals(getString(R.string.no_track))) {
                                    statusText = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(statusText);
            } else if ("com.jalrora.eminemluckyyou.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.jalrora.eminemluckyyou.broadcast.ERROR".equals(action)) {
                // Error messages are shown in the title line; a missing message leaves the title
                // as it was.
                String status = intent.getStringExtra("com.jalrora.eminemluckyyou.extra.ERROR_MESSAGE");
                if (status != null) {
                    setTrackTitle(status);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        //						Overrides
        // ------------------------------------------------------------

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jalrora.eminemluckyyou.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.jalrora.eminemluckyyou.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager's results. A loaded or expanded list replaces this screen's
     * playlist and is handed to the service, a failed load falls back to expanding from resources,
     * and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jalrora.eminemluckyyou.Audio417964.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced. It is false when there is no
                // service, or when the service has a list that does not match the old one. It
                // stays true when the service has no list at all, because the second test is then
                // false.
                boolean wasPlaying = true;
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist)) {
                    wasPlaying = false;
                }
                // The saved modes override whatever modes the loaded list carries, so the user's
                // last choice wins across reloads.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // The manager passes the list through a static holder rather than in the
                // broadcast, so it is read from there.
                Playlist audioList = Audio417964_PlaylistManager.getCurrentPlaylist();
                if (audioList != null) {
                    playlist = audioList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs before the view refresh so the current index carried over from the
                    // service is in place when the rows are drawn.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    // After a load the list is written back through the manager, using the same
                    // file name the load used.
                    savePlaylist();
                    // When the service was on the old list, or on no list, it is given the new
                    // object and told to start from position 0, so it keeps playing from the
                    // loaded copy.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // After a load, the seek bar, times and title are brought up to date from the
                    // service, and a paused player restarts the blinking time label.
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }

                }
            } else if ("com.jalrora.eminemluckyyou.Audio417964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to building the list from the resource arrays, which
                // ends in a PLAYLIST_EXPANDED or ERROR broadcast.
                expandPlaylist();
            } else if ("com.jalrora.eminemluckyyou.Audio417964.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same handover as the loaded branch, without saving here, because the expand
                // request already asks the manager to save after expanding.
                boolean wasPlaying = true;
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist)) {
                    wasPlaying = false;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist audioList = Audio417964_PlaylistManager.getCurrentPlaylist();
                if (audioList != null) {
                    playlist = audioList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs even when the manager holds no list, so the refresh spinner always stops
                // once expansion has been reported.
                stopRefreshAnimation();
            } else if ("com.jalrora.eminemluckyyou.Audio417964.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.jalrora.eminemluckyyou.Audio417964.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds the name of a PlaylistStatus constant; a missing extra
                // leaves everything unchanged.
                String status = intent.getStringExtra("com.jalrora.eminemluckyyou.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        // Expansion is what starts the refresh animation, so only an expansion
                        // error needs to stop it; load and save errors change nothing here.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    //						Methods
    // ------------------------------------------------------------

    /**
     * Returns the event name for this activity type.
     *
     * @return Event name.
     */
    static private String getEventAction() {
        // Yields "audio_event" for this activity type.
        return "Audio".toLowerCase() + "_event";
    }

    //                      Members
    // ------------------------------------------------------------

    /**
     * Id of the default station, used when describing what is shared.
     */
    int defaultStationId = -1;

    /**
     * Indicates whether current instance is retained.
     */
    private boolean retainedInstance;

    /**
     * True when the refresh animation should be shown; set when animation is asked for before the
     * refresh menu item exists, so onCreateOptionsMenu can start it later.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether the refresh menu item is kept; onCreateOptionsMenu removes the item when
     * this is false.
     */
    private boolean refreshNeeded;
    /**
     * Null until the options menu is built, and set back to null when the refresh item is removed.
     */
    private MenuItem refreshItem;

    /**
     * Indicates whether share button is visible.
     */
    private boolean shareVisible = true;

    /**
     * Set in onCreate and used without null checks by several handlers, so they assume onCreate
     * has run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Result of Playlist.isUpToDate in onCreate. When true, the list is loaded from the manager's
     * file, saved in onStop and reloaded in onRestart; when false, it is built straight from the
     * resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * Shared by all instances; isParentReachable passes it this activity and "material".
     */
    static private AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Tracks whether we're currently showing the track info dialog.
     */
    boolean showingTrackInfo;

    /**
     * Scroll position for track info view.
     */
    int trackInfoScrollY;

    /**
     * Title of current track.
     */
    String trackInfoTitle;

    /**
     * Name of album for current track.
     */
    String trackInfoAlbum;

    /**
     * Name of artist for current track.
     */
    String trackInfoArtist;

    /**
     * Year of current track.
     */
    String trackInfoYear;

    /**
     * Shoutcast information for current track.
     */
    String trackInfoShoutcast;

    /**
     * Description of current track.
     */
    String trackInfoDescription;

    /**
     * Used to hold track item while we wait for the info task or dialog to complete.
     */
    AudioItem pendingItem;

    /**
     * Task used to retrieve track information.
     */
    LoadTask infoTask;

    /**
     * Last page known to return an invalid response.
     */
    volatile String lastBadPage;

    /**
     * Index of pending ringtone type, if any, while requesting WRITE_EXTERNAL_STORAGE permission.
     */
    private int pendingRingtoneType = -1;

    /**
     * Index of pending track, if any, while requesting WRITE_EXTERNAL_STORAGE permission.
     */
    private int pendingTrackIndex = -1;

    /**
     * Type of player for service to use.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The list this screen shows. It is replaced when the manager reports a load or expansion, and
     * when the player connects with a matching list it is replaced by the service's own instance
     * so both share one current index.
     */
    private Playlist playlist;
    /**
     * Null until the cache connection connects, so menu actions fall back to sending intents to
     * AudioCacheService when it is null.
     */
    private AudioCacheService cacheService;
    private AudioCacheController cacheConnector;
    /**
     * One toast is reused, so each new message replaces the previous one instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Kept until applyThemeColors picks a color from the toolbar theme or the swatch.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    private int toolbarColor;

    /**
     * serviceBound is true while connected; serviceBinding is set as soon as a bind is requested,
     * so onStart does not bind twice while a connection is pending. onStop unbinds when either
     * flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean serviceBinding = false;
    private AudioService audioService;
    /**
     * Asks the next connection or list refresh to start the first track; onCreate clears it.
     */
    private boolean playFirstOnConnect;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none; it is
     * cleared once acted on so it plays only once.
     */
    private int autoPlayTrack = -1;

    /**
     * These four flags decide which long-press entries are added and whether their actions run.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;

    /**
     * Mirrors the title view's text. It is compared with the no-track label to decide whether a
     * title may be overwritten, and it is saved in instance state.
     */
    private String statusText;
    private View trackInfoView;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    /**
     * Local broadcast manager used to register and unregister the three receivers in onStart and
     * onStop.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private CacheSyncTask cacheSyncTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Visibility for the blink timer's next tick, flipped on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, the main thread, so posted runnables may
     * safely touch dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Each tick shows or hides the current-time label, making it blink while playback is paused.
     * It is started when the player reports Paused and stopped by showNoTrackLabel.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(
                                blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );

    /**
     * Player binding callbacks. On connect the UI is synced, the service and this screen settle on
     * one playlist, and any pending auto-play is started.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(
                ComponentName className, IBinder service) {

            // Update our status.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // serviceBinding is left set here; onStop clears both flags together.
            serviceBound = true;

            // Make sure seek bar has current duration and position.
            Audio417964.this.refreshPlaybackUi();

            // Reconnecting to a paused player of this list restarts the blinking time label.
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            // A service with no list, or an empty one, is given this screen's list. A service
            // already holding a matching list is kept, and this screen and its adapter switch to
            // the service's instance so both use one current index. A service playing a different
            // list is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setPlayOnStart(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setPlayOnStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Handle auto-play.
                if (autoPlayTrack >= 0) {
                    // A specific track from the launching intent takes precedence over playing the
                    // first track; both requests are cleared so they run once.
                    playIndex(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playIndex(0);
                    playFirstOnConnect = false;
                }
            }
            // The icons follow the saved modes, not the service's, so they match what the menus
            // show.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Cache binding callbacks. On connect, the cache data files are chosen, then a fresh sync pass
     * starts so list rows reflect the current download state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(
                ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Both cache data files are set up before the sync task starts reading cache records.
            cacheService.selectItem("audio_cache.dat");
            cacheService.preloadItem(
                    "Audio417964_cache.dat");
            // A new task is created on each connect, since an AsyncTask can run only once; the
            // field lets onStop cancel it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio417964.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clearing cacheBound lets the next onStart bind again.
            cacheBound = false;
            cacheConnector = null;
        }
    };

    /**
     * Polls the service once a second and moves the seek bar and current-time label. It
     * reschedules itself only while the service is playing, so pausing or stopping ends the loop
     * without an explicit cancel.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            // A position of -1 shows "0:00" as the time text.
            int progress = audioService.getPosition();
            if (progress != -1) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormat.format(progress));
            } else {
                seekBar.setProgress(progress);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Row taps with a negative position are ignored; valid ones start that track through
     * playIndex.
     */
    @Override
    public final void onItemPlayed(int position) {
        if (position >= 0) {
            playIndex(position);
            getEventAction();
            getActivityTitleForAnalytics();
        }
    }


    /**
     * Creates a "listening to" label for specified track.
     *
     * @param item Track to describe.
     * @return StatusText message.
     */
    private String describeItem(AudioItem item) {
        // Builds a text such as title (artist, album, year) with missing parts left out, appends
        // the URI for streams, and uses the URI alone when there is no title. For example, title
        // "Song", artist "A", no album and year "2001" gives "Song (A, 2001)". A null item gives
        // an empty name. The result is wrapped in the listening_to string.
        String trackName = "";
        if (item != null) {
            trackName = item.title;
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part is only added when at least one of artist, album or year
                // is present, so a bare title gets no empty brackets.
                if (hasArtist || hasAlbum || hasYear) {
                    trackName += " (";
                    if (hasArtist) {
                        trackName += artist;
                        if (hasAlbum) {
                            trackName += (", " + album);
                        }
                        if (hasYear) {
                            trackName += (", " + year);
                        }
                    } else if (hasAlbum) {
                        trackName += album;
                        if (hasYear) {
                            trackName += (", " + year);
                        }
                    } else if (hasYear) {
                        trackName += year;
                    }
                    trackName += ")";
                }
                // For streams the URI is added after a space so the shared text says where to
                // listen.
                if (item.isStream()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += item.uri;
                }
            } else {
                // Without a title, the URI stands in as the name, and an empty or null URI leaves
                // the name empty.
                if (item.uri != null && item.uri.length() > 0) {
                    trackName = item.uri;
                } else {
                    trackName = "";
                }
            }
        }
        return getString(R.string.listening_to, trackName);
    }

    /**
     * Ensures WRITE_EXTERNAL_STORAGE is held before setting a track as a sound. Type 1 is
     * ringtone, 2 notification and 3 alarm, and the type doubles as the permission request code,
     * so onRequestPermissionsResult can tell which sound to set. The type and position are stored
     * before asking and cleared once handled or refused.
     */
    private void setRingtoneWithPermission(int type, int position) {
        // Save item index for callback if needed.
        pendingRingtoneType = type;
        pendingTrackIndex = position;
        // Without permission, a rationale dialog is shown first when the system says one is due,
        // and otherwise the permission is requested directly, using the type as the request code.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Check whether we should show permission rationale.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Accepting requests the permission with the stored type as
                                    // request code; declining or any other button clears the
                                    // pending request.
                                    case DialogInterface.BUTTON_POSITIVE:

                                        // Request WRITE_EXTERNAL_STORAGE permission.
                                        ActivityCompat.requestPermissions(Audio417964.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Clear pending index.
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {

                                // Clear pending index.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {

                // Request WRITE_EXTERNAL_STORAGE permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {

            // Permission has already been granted.
            switch (type) {
                // With permission already held, the sound is set immediately and the pending
                // request is cleared.
                case 1:
                    setItemAsSound(position,
                            RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setItemAsSound(position,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setItemAsSound(position,
                            RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clear pending index.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved list file, treating a file older than maxAge
     * milliseconds as not loadable. The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.jalrora.eminemluckyyou.Audio417964.PlaylistManager.action.LOAD",
                null, this, Audio417964_PlaylistManager.class);
        intent.putExtra("com.jalrora.eminemluckyyou.PlaylistManager.extra.FILENAME",
                "Audio417964_playlist.json");
        intent.putExtra("com.jalrora.eminemluckyyou.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the track info fields for specified track.
     *
     * @param item     Track to describe.
     * @param metadata Metadata for stream.
     */
    void showTrackInfo(
            AudioItem item,
            ShoutcastMetadata metadata) {

        // Format Shoutcast info.
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            // The metadata is compared by reference against what ShoutcastMetadata.empty()
            // returns; for any other metadata the stream title and listener statistics are added
            // to the dialog text.
            String line = System.getProperty("line.separator");
            trackInfoTitle = item.title;
            if (metadata.getStreamTitle().length() > 0) {
                // The stream title follows a blank line. For example, item title "Radio" and
                // stream title "Song" give "Radio", two line separators, then "Song".
                trackInfoTitle = item.title +
                        line + line + metadata.getStreamTitle();
            }
            // A nonzero online value selects the online status text; the listener counts and
            // bitrate follow, one per line.
            trackInfoShoutcast = metadata.online != 0 ?
                    getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline);
            trackInfoShoutcast += line;
            trackInfoShoutcast +=
                    getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.totalListeners);
            trackInfoShoutcast += line;
            trackInfoShoutcast +=
                    getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners);
            trackInfoShoutcast += line;
            trackInfoShoutcast +=
                    getString(R.string.metadata_max_listeners,
                            metadata.maxListeners);
            trackInfoShoutcast += line;
            trackInfoShoutcast +=
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            // Without metadata the title is the item's own title and the Shoutcast section is
            // empty, so the dialog hides it.
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always blanked here, so the dialog hides those rows for
        // tracks described this way.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }


    /**
     * Shows the track info dialog for specified track.
     *
     * @param item     Item for which track information is desired.
     * @param metadata Metadata for stream.
     */
    void showDialogForItem(
            final AudioItem item,
            final ShoutcastMetadata metadata) {
        // The pending item and task references are dropped right away, so a cancel of the progress
        // dialog after this point does nothing.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            // The dialog swap runs through the handler on the main thread, where dialogs may be
            // shown.
            handler.post(
                    new Runnable() {
                        @Override
                        public final void run() {
                            // The progress dialog is removed before the info dialog is shown, so
                            // the two never appear together.
                            removeDialog(3);
                            showTrackInfo(item, metadata);
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                            isNotLastBadPage(item.uri);
                        }
                    }
            );
        }
    }

    /**
     * Applies the service's playlist state to a newly loaded playlist and
     * hands that playlist to the service.
     *
     * @param audioList Newly loaded playlist.
     */
    private void syncServicePlaylist(Playlist audioList) {
        // Passes a newly loaded list to the service while keeping its place. If the service holds
        // a different list object that matches the new one, the current index carries over: the
        // service list's own index is used when it still points at the service's current item,
        // otherwise the item is looked up in the new list, first as an item and then by URI. The
        // player state is copied over and the service then gets the new list.
        if (audioService != null && audioList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Prepares Playlist for the comparison calls that follow.
                Playlist.prepareComparison();
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.matches(audioList)) {
                        // When the service is playing a list that does not match the new one,
                        // nothing is handed over, so that other playback is not disturbed.
                        return;
                    }
                    // Example: if the service list's index 4 still holds the service's current
                    // item, 4 is used; if not, the current item is searched for in the new list,
                    // and -1 means it was not found.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(index),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = audioList.indexOf(item);
                            if (index == -1) {
                                index = audioList.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one past the end of the new list, leaves its current
                    // index unchanged.
                    if (audioList.isValidIndex(index)) {
                        audioList.setCurrentIndex(index);
                    }
                }
                // Reached whenever the service has a list, including when it already holds this
                // screen's list object.
                audioList.playerState = audioService.getPlayerState();
            }
            // Also reached when the service had no list, so the service always ends up holding the
            // new list.
            audioService.setPlaylist(audioList);
            audioService.startPosition = 0;
        }
    }

    /**
     * Sets the shuffle mode for the list.
     *
     * @param shuffleMode Shuffle mode to set.
     * @param msg         Message to broadcast, if any.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {

        // Set playlist shuffle mode and shuffle track order.
        if (playlist != null) {
            // Switching to SHUFFLE reorders this screen's list; switching back to SEQUENTIAL only
            // changes the mode field here.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // If audio service is running, apply mode to the list it's playing.
        Playlist servicePlaylist = null;
        // With no service, only this screen's list and the stored setting change.
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // The service's list is shuffled on its own only when its content differs from
                    // this screen's list; when the content is the same it is left as it is.
                    if (!servicePlaylist.isSameContent(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        // The whole list is redrawn below because shuffling can move every row.
        updateShuffleIcon(shuffleMode);

        // Show the rows in the new order.
        RecyclerView.Adapter adapterBase = recyclerView.getAdapter();
        if (adapterBase != null) {
            adapterBase.notifyDataSetChanged();
        }

        // Save shuffle mode setting for next session.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under "PLAYLIST_MODE", the key getSavedShuffleMode reads back.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Show feedback if caller provided a message.
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Tints the shuffle button: accent color when shuffling, icon color with the plain shuffle
     * drawable otherwise.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator =
                findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int tintColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = iconColor;
                    break;
                // The SHUFFLE case keeps whatever drawable the button already shows and only
                // changes the tint.
                case SHUFFLE:
                    tintColor = accentColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = iconColor;
                    break;
            }
            // Applied after the switch, so the tint chosen in the switch decides the final color.
            shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shows the repeat-one drawable for ONE_TRACK and the plain repeat drawable otherwise, tinted
     * with the accent color when any repeat is on and with the icon color when it is off.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int tintColor;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = iconColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    tintColor = accentColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = iconColor;
                    break;
            }
            // This filter is applied last, so it decides the final tint for every mode.
            repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode for the list.
     *
     * @param repeatMode Repeat mode to set.
     * @param msg        Message to broadcast, if any.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {

        // Set playlist repeat mode.
        if (audioService != null) {
            // The service is updated first so the track now playing follows the new mode; the mode
            // is also set on this screen's list.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        // Save repeat mode setting for next session.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under "REPEAT_MODE", the key getSavedRepeatMode reads back.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Show feedback if caller provided a message.
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Shows a dialog whose OK and Cancel buttons share one click listener, which tells them apart
     * by the button constant it receives; dismissing the dialog calls the cancel listener instead.
     */
    private void showPermissionRationale(String msg,
                                         DialogInterface.OnClickListener clickListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseVisibility(boolean isPlaying) {
        // The pause button appears only while the service is playing this screen's list; otherwise
        // play is shown, so exactly one of the two is visible.
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null page as well as for the page last recorded as bad.
     */
    private boolean isNotLastBadPage(String page) {
        return page != null && !page.equals(lastBadPage);
    }

    /**
     * Indicates whether the cached file at the given path exists.
     *
     * @param path Cached file path.
     * @return true if the file exists.
     */
    private boolean isCachedFilePresent(String path) {
        // False when the cache service is not bound or the path is empty; otherwise the service
        // resolves the stored path to a file and its existence is checked on disk.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Requests WRITE_SETTINGS permission from the user.
     *
     * @param type     Sound type.
     * @param position Item position.
     */
    private void requestWriteSettingsPermission(
            int type,
            int position) {

        // Save parms.
        pendingRingtoneType = type;
        // The type and position are kept so onActivityResult can resume the request once the
        // settings screen returns.
        pendingTrackIndex = position;

        // Warn user we need this permission.
        showPermissionRationale(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:

                                // Create intent to bring up settings controls for this app only.
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens the system's write-settings screen for this package only;
                                // the result comes back to onActivityResult with request code 50.
                                intent.setData(Uri.parse("package:com.jalrora.eminemluckyyou"));

                                // Start system to get result.
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Clear pending index.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {

                        // Clear pending index.
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Empty or null messages are ignored, and the toast is created once with empty text and then
     * reused.
     */
    private void showToast(String msg) {
        if (msg == null || msg.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

    /**
     * Applies accent color to various interface elements.
     *
     * @param swatch Swatch, if any, to use.
     */
    private void applyThemeColors(int swatch) {
        // A swatch of -1 means the accent comes from the toolbar theme; if the theme attribute is
        // missing, accentColor keeps its previous value.
        if (swatch == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                swatch = ThemeUtils.getAccentColor(ThemeUtils.obtainStyle(this, toolbarTheme));
                accentColor = swatch;
            }
        } else {
            accentColor = swatch;
        }

        // By default, use passed swatch for icons.
        iconColor = accentColor;

        // But override it with theme color.
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        // The icon color starts as the accent and is replaced by the theme's icon color when a
        // toolbar theme exists; it is used for the shuffle and repeat indicators only.
        if (toolbarTheme != 0) {
            iconColor = ThemeUtils.getIconColor(ThemeUtils.obtainStyle(this, toolbarTheme), accentColor);
        }

        // Play, pause, previous and next, the title and both time labels take the accent color.
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView statusTextView =
                findViewById(R.id.track_title);
        if (statusTextView != null) {
            statusTextView.setTextColor(accentColor);
        }
        TextView currentTimeView =
                findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }

        ImageView previousView = findViewById(R.id.prev);
        if (previousView != null) {
            previousView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator =
                findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator =
                findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(accentColor);
        }
    }

    /**
     * Sets the item at the given position as a ringtone, notification or alarm sound.
     *
     * @param position     Position of item in adapter.
     * @param ringtoneType Type of sound to set.
     */
    private void setItemAsSound(
            int position,
            int ringtoneType) {

        // Have external storage?
        if (!Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState())) {
            // Checks run in this order: external storage mounted, item found, item not a live
            // stream, and, for ringtones only, a telephony radio present. The first failure shows
            // a long toast and stops.
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Get playlist.
        if (playlist != null) {
            // Do we have a selected item?
            AudioItem item = null;
            // An out-of-range position gives a null item and the could-not-get-item toast.
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                // Have an online stream?
                if (item.source.isLive()) {
                    // An online stream can't be set as a sound.
                    Toast.makeText(this, getString(
                            R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                } else {
                    // Not a live stream.
                    // Check phone connection.
                    if (!hasTelephony()
                            && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Only ringtones need telephony; notification and alarm sounds can be set
                        // on devices without a phone radio.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // All is well. Ask the service to set it.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The service receives the item, the playlist folder used to locate asset
                    // files, and the RingtoneManager type.
                    intent.putExtra(
                            "com.jalrora.eminemluckyyou.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra(
                            "com.jalrora.eminemluckyyou.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.jalrora.eminemluckyyou.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up the first time and then reused.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Makes the given index current and asks the service to play it. The item comes from the
     * adapter, so an index the adapter cannot resolve stops here after the playlist index has
     * already been moved. With no service connected, only the playlist's current index changes.
     */
    private void playIndex(int index) {
        // Get selected item.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        // recyclerView is used without a null check, so this relies on onCreate having set it.
        final PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item == null) {
            return;
        }

        // Set new playlist on service
        // and issue PLAY intent.
        if (audioService != null) {
            // The service gets this screen's list before the play intent, so TRACK_INDEX refers to
            // this list.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setPlayOnStart(false);

            // Dispatch a play intent.
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            // The index is passed in the intent; the service starts the track when it handles the
            // play action.
            intent.putExtra("com.jalrora.eminemluckyyou.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes the next setTrackTitle look the view up again.
            trackTitleView = null;
            // When the connection was lost but the service reference remains, the play intent is
            // also used to bind again; otherwise the controls are refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * The view is looked up the first time and then reused until it is found again.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, so callers pass only the three RingtoneManager constants.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);

    }

    /**
     * Keeps statusText equal to the shown title, since other code compares statusText with the
     * no-track label to decide whether the title may be replaced.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the four resource arrays, seeded with a
     * list built from the saved modes. The manager is also asked to save the result to the list
     * file, and reports with PLAYLIST_EXPANDED or ERROR. The refresh animation runs until one of
     * those broadcasts arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.jalrora.eminemluckyyou.Audio417964.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audio417964_PlaylistManager.class);

        // Get current settings.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same storage key as the resource-built list in onCreate, so both paths refer to the same
        // stored list.
        expander.storageKey = "Audio417964/playlist_851138_679314_417964";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        // The saved modes are given to the expander so the rebuilt list starts with the user's
        // last choices.
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerName = getClass().getName();

        // Hand the playlist built from these settings to the playlist manager.
        Audio417964_PlaylistManager.setCurrentPlaylist(expander.build());

        // Pass resources holding playlist info.
        intent.putExtra("com.jalrora.eminemluckyyou.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio417964_track_files);
        // The manager reads file names, titles, descriptions and track types from these arrays.
        intent.putExtra("com.jalrora.eminemluckyyou.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio417964_track_titles);
        intent.putExtra("com.jalrora.eminemluckyyou.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio417964_track_descriptions);
        intent.putExtra("com.jalrora.eminemluckyyou.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio417964_track_types);

        // Pass file name to create.
        intent.putExtra("com.jalrora.eminemluckyyou.PlaylistManager.extra.FILENAME",
                "Audio417964_playlist.json");
        // The manager saves after expanding, which is why the PLAYLIST_EXPANDED handler does not
        // save again.
        intent.putExtra("com.jalrora.eminemluckyyou.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The request is sent before the animation starts; if the menu is not built yet, the
        // animation is only remembered for later.
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Puts the current playlist into the list view, creating the adapter on first use. It restores
     * the scroll position saved by savePlaylistState and then acts on any pending auto-play
     * request.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and afterwards only given the new list, so the row click and
        // context menu listeners stay attached.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this,
                            playlist, R.layout.audio_list_row_audio417964));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)
                    recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = 0;
            // Reads the first fully visible row saved under "listIndex" by savePlaylistState, with
            // 0 when nothing was saved.
            listIndex = prefs.getInt("listIndex", listIndex);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play only runs once the service is connected; otherwise the request waits for
        // onServiceConnected.
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean matches = playlist.matches(audioService.getPlaylist());
                    // A request is acted on only while the service is preparing, or is paused on a
                    // different list. For example, with autoPlayTrack 3 and the service paused on
                    // another screen's list, track 3 of this list starts.
                    if (audioService.isPreparing() || (audioService.isPaused() && !matches)) {
                        playIndex(autoPlayTrack);
                    }
                    // The requested track index is cleared whether or not it was played, so it
                    // never fires twice.
                    autoPlayTrack = -1;
                } else if (playFirstOnConnect) {
                    boolean matches = playlist.matches(audioService.getPlaylist());
                    if (audioService.isPreparing() || (audioService.isPaused() && !matches)) {
                        playIndex(0);
                    }
                } else {
                    // With nothing pending there is nothing more to do, and playFirstOnConnect is
                    // left as it is.
                    return;
                }
                playFirstOnConnect = false;
            }
        }
    }

    /**
     * Both shuffle and repeat modes live in this named file, while getPreferences used for scroll
     * position is private to this activity class.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.jalrora.eminemluckyyou.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the saved repeat mode, with OFF as the stored default. Enum.valueOf throws if the
     * stored name is not a RepeatMode constant. The fallback to the playlist's or service's mode
     * is only reached when no preferences object is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (repeatMode == null) {
            // Repeat mode was not persisted - default to playlist mode (if available).
            // If playlist isn't available yet, default to service mode (if available).
            // If service isn't available yet either, just set to off.
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Works like getSavedRepeatMode, with SEQUENTIAL as the stored default and the "PLAYLIST_MODE"
     * key.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (shuffleMode == null) {

            // Shuffle mode was not persisted - default to playlist mode (if available).
            // If playlist isn't available yet, default to service mode (if available).
            // If service isn't available yet either, just set to sequential.
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row so refreshPlaylistView can scroll back to it, plus the
     * list's player state and current index. Nothing is saved before layoutManager exists.
     */
    private void savePlaylistState() {

        // Persist list view position.
        if (layoutManager != null) {
            int position =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list, so 0 is stored instead.
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }

            }
        }
    }

    /**
     * Indicates whether the audio service is playing this activity's playlist.
     *
     * @return true if the service's playlist matches this one.
     */
    private boolean isPlayingThisPlaylist() {
        // False when the service is not connected or no list exists yet; otherwise the service's
        // list must match this one.
        return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before API 23 the settings permission is granted at install time, so this only asks the
        // system from Marshmallow on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Indicates whether a telephony radio is available.
     *
     * @return true if ringtones can be set.
     */
    private boolean hasTelephony() {
        TelephonyManager phoneManager
                = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having telephony, so only a definite
        // PHONE_TYPE_NONE blocks ringtones.
        return (phoneManager == null)
                || (phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh action view when the menu item exists. Otherwise it only sets
     * refreshSpinning, so that onCreateOptionsMenu starts the animation once the item is found.
     * For example, a call in onCreate leaves refreshSpinning true, and the later menu build calls
     * this again, expands the item and clears the flag.
     */
    private void startRefreshAnimation() {
        boolean needSpin = true;
        if (refreshItem != null) {
            refreshItem.expandActionView();
            needSpin = false;
        }
        refreshSpinning = needSpin;
    }

    /**
     * Collapses the refresh action view if the menu item exists and clears the pending request
     * either way.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.collapseActionView();
        }
        refreshSpinning = false;
    }

    private void refreshPlaybackUi() {

        // Sync up seek bar.
        seekBar = findViewById(R.id.seekbar);
        // The seek bar is looked up again on every call, since onStop clears the reference.
        // Nothing is updated while the layout has no seek bar.
        if (seekBar != null) {

            // When the service is playing this list, the seek bar is enabled and filled from it;
            // otherwise every control is reset to the no-track state.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The maximum is the track duration, so the positions from the service and
                    // from POSITION_CHANGED broadcasts can be set directly as progress.
                    seekBar.setMax(audioService.getDuration());
                    // The service title only replaces the shown title when none is shown or it is
                    // the no-track label, so text from NOW_PLAYING_TEXT_CHANGED is kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }
                    // A position or duration of -1 shows "0:00" in the matching label.
                    int progress = audioService.getPosition();
                    String currentTime = "0:00";
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        currentTime = TimeFormat.format(progress);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(currentTime);
                    int duration = audioService.getDuration();
                    String totalTime = "0:00";
                    if (duration != -1) {
                        totalTime = TimeFormat.format(duration);
                    }
                    setTotalTimeText(totalTime);
                    // Polling starts only while playing; progressUpdater then keeps rescheduling
                    // itself each second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every refresh.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(
                                    SeekBar bar, int progress, boolean fromUser) {
                                // Only user drags seek; progress set by the code itself does not
                                // call back into the service. A drag while the service is on
                                // another list only updates the time label.
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isPlayingThisPlaylist()) {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTimeText(TimeFormat.format(progress));
                                    }
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar bar) {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar bar) {
                            }
                        });
                // With a track loaded the buttons follow the service; without one the bar is
                // enabled but left at zero.
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                // The disabled bar keeps users from seeking on another screen's playback.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showNoTrackLabel();
                // All rows are redrawn so no row stays marked as the current track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to write the current list to the same file the load and expand
     * requests use.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.jalrora.eminemluckyyou.Audio417964.PlaylistManager.action.SAVE", null,
                this, Audio417964_PlaylistManager.class);
        intent.putExtra("com.jalrora.eminemluckyyou.PlaylistManager.extra.FILENAME",
                "Audio417964_playlist.json");
        // The list is passed through the manager's static holder and must be set before the
        // service starts, because the intent carries only the file name.
        Audio417964_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void showNoTrackLabel() {
        // Does nothing until the time label has been looked up, which happens on the first
        // setCurrentTimeText call.
        if (blinkTimer == null || currentTimeView == null) {
            return;
        }
        // Stopping the timer alone could leave the label hidden mid-blink, so it is also forced
        // visible.
        blinkTimer.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Runs the long-press menu actions. The item id carries the row position and the group id
     * picks the action, the same numbering onCreateItemContextMenu uses. Groups 1 to 3 set sounds,
     * 4 shares, 6 shows track info, 11 to 13 start, queue or cancel downloads, 14 and 15 play, 16
     * pauses, 17 stops, 18 rewinds to zero and 19 deletes the download.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        // An item id of -1 carries no row position, so the item is passed to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        // Unknown groups fall through to the superclass and return its result; every handled group
        // returns true.
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    // WRITE_SETTINGS is settled first; once granted, setRingtoneWithPermission
                    // goes on to check storage permission.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4: {
                Intent intent = null;
                AudioItem item = null;
                // Nothing happens when sharing is not allowed, and nothing is shared when no item
                // or no list is found.
                if (shareAllowed) {
                    if (playlist != null) {
                        item = playlist.getItem(position);
                        if (item != null) {
                            String trackName = describeItem(item);

                            // If stream title is empty, use app name. We need something.
                            if (trackName.length() == 0) {
                                // Falls back to the default station's name when the description
                                // turns out empty.
                                trackName = getString(R.string.listening_to,
                                        StationInfo.getStationName(this, defaultStationId));
                            }
                            // A plain-text ACTION_SEND lets the user pick any app that accepts
                            // shared text.
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackName);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            }
            break;
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        // The item is stored before showing the progress dialog because
                        // onPrepareDialog reads pendingItem to start the info fetch.
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        // Download-and-play only applies to downloadable, non-live items; other
                        // items are silently ignored.
                        if (item.isDownloadable()) {
                            if (!item.source.isLive()) {
                                // After the download, a pending intent tells AudioService to play
                                // this row of this list. It carries the track index, list id,
                                // manager action prefix, the title when present, and a pending
                                // reload of the saved list file.
                                int successNotifyId = IdGenerator.next();
                                Playlist audioList = playlist;
                                String podcastTitle = item.title;
                                Intent successNotifyIntent = new Intent(
                                        "com.jalrora.eminemluckyyou.audio.action.PLAY",
                                        null, this, AudioService.class);
                                successNotifyIntent.putExtra(
                                        "com.jalrora.eminemluckyyou.extra.TRACK_INDEX", position);
                                successNotifyIntent.putExtra(
                                        "com.jalrora.eminemluckyyou.extra.PLAYER_TYPE", 0);
                                if (audioList != null) {
                                    successNotifyIntent.putExtra(
                                            "com.jalrora.eminemluckyyou.extra.PLAYLIST_ID",
                                            audioList.id);
                                }
                                successNotifyIntent.putExtra(
                                        "com.jalrora.eminemluckyyou.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio417964_PlaylistManager.getActionPrefix());
                                if (podcastTitle != null && !podcastTitle.isEmpty()) {
                                    successNotifyIntent.putExtra("com.jalrora.eminemluckyyou.extra.TITLE",
                                            podcastTitle);
                                }
                                Intent reloadIntent = Audio417964_PlaylistManager.createLoadIntent(
                                        this,
                                        "Audio417964_playlist.json");
                                // Each PendingIntent gets a new request code from IdGenerator, so
                                // intents that compare equal are not merged into one
                                // PendingIntent.
                                successNotifyIntent.putExtra(
                                        "com.jalrora.eminemluckyyou.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(),
                                                reloadIntent, 0));
                                PendingIntent pendingIntent = PendingIntent.getService(this,
                                        successNotifyId, successNotifyIntent, 0);
                                if (pendingIntent != null) {
                                    // A bound cache service downloads directly; otherwise a
                                    // DOWNLOAD intent with AUTOPLAY true starts the cache service
                                    // with the same play intent.
                                    if (cacheService != null) {
                                        cacheService.downloadItem(item.uri, false, true,
                                                pendingIntent);
                                    } else {
                                        Intent intent = new Intent(
                                                "com.jalrora.eminemluckyyou.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.jalrora.eminemluckyyou.extra.FROM_URI", item.uri);
                                        intent.putExtra("com.jalrora.eminemluckyyou.extra.AUTOPLAY", true);
                                        intent.putExtra("com.jalrora.eminemluckyyou.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                        startService(intent);
                                    }
                                    getEventAction();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (item.isDownloadable()) {
                            if (!item.source.isLive()) {
                                // Queuing sends AUTOPLAY false on the intent path, so the track
                                // does not start when the download finishes.
                                if (cacheService != null) {
                                    cacheService.queueDownload(item.uri);
                                } else {
                                    Intent intent = new Intent(
                                            "com.jalrora.eminemluckyyou.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.jalrora.eminemluckyyou.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.jalrora.eminemluckyyou.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        // Cancelling needs a bound cache service; without one this does nothing.
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Both play groups start the tapped row; the analytics calls after the block run for
            // both.
            case 14:
            case 15: {
                playIndex(position);
            }
            getEventAction();
            getActivityTitleForAnalytics();
            break;
            case 16:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());
                        // Pause, stop and rewind only act on the row that is current in the list
                        // the service is playing.
                        boolean isPlaying = isThisPlaylist && playlist.isCurrent(position);
                        if (isPlaying) {
                            audioService.startPosition = 0;
                            audioService.setPlayOnStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            case 17:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());
                        boolean isPlaying = isThisPlaylist && playlist.isCurrent(position);
                        if (isPlaying) {
                            audioService.startPosition = 0;
                            audioService.setPlayOnStart(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            case 18:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());
                        boolean didMark = false;
                        boolean isPlaying = isThisPlaylist && playlist.isCurrent(position);
                        if (isPlaying) {
                            audioService.startPosition = 0;
                            audioService.setPlayOnStart(false);
                            // For the playing row the player seeks to zero and its saved cache
                            // progress is reset. Any other row only has its saved progress reset,
                            // which needs the cache service.
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            didMark = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                                didMark = true;
                            }
                        }
                        // Rows are redrawn only when some progress was actually reset, so progress
                        // indicators update.
                        if (didMark) {
                            RecyclerView.Adapter adapterBase =
                                    recyclerView.getAdapter();
                            if (adapterBase != null) {
                                adapterBase.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        // A bound cache service deletes directly; otherwise a DELETE intent starts
                        // the cache service with the item's URI.
                        if (cacheService != null) {
                            cacheService.deleteItem(item.uri);
                        } else {
                            Intent intent = new Intent("com.jalrora.eminemluckyyou.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.jalrora.eminemluckyyou.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    //                      PlaylistAdapter.ContextMenuListener Implementation
    // ------------------------------------------------------------

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        // An invalid position leaves the menu empty. A missing item gets a generic header and no
        // track-info entry, though the sound and share entries are still added.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a telephony radio, matching the check setItemAsSound
            // makes before setting a ringtone.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio417964_activity_title);
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the permission is now held and a request is still pending, it is retried through
     * setRingtoneWithPermission, which may still ask for storage permission. If not, the pending
     * request is cleared.
     */
    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data) {
        switch (requestCode) {

            // If we just returned from WRITE_SETTINGS permission activity...
            case 50:

                // Were we granted necessary permission?
                if (canWriteSettings()) {

                    // Yes. Are we holding a pending request from before the permission cycle?
                    if (pendingRingtoneType != -1 &&
                            pendingTrackIndex != -1) {

                        // Yes. Try again.
                        setRingtoneWithPermission(
                                pendingRingtoneType, pendingTrackIndex);
                    }
                } else {

                    // We weren't granted necessary permission. Clear pending index
                    // so we don't later try to process the request.
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport button clicks. Play, pause and stop are sent to the service as intents. Previous
     * and next go to the service only while it plays this list; otherwise they just move this
     * list's current index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the service this screen's list first, so the TRACK_INDEX below,
                    // the current index or 0 without a list, refers to this list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.jalrora.eminemluckyyou.extra.TRACK_INDEX",
                            (playlist != null) ?
                                    playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.jalrora.eminemluckyyou.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventAction();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Without playback of this list, previous and next only move the highlighted
                    // row; nothing starts playing.
                    playlist.playPrevious();
                    RecyclerView.Adapter adapterBase =
                            recyclerView.getAdapter();
                    if (adapterBase != null) {
                        adapterBase.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapterBase =
                            recyclerView.getAdapter();
                    if (adapterBase != null) {
                        adapterBase.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {

                // If playlist is in sequential mode, switch to shuffle mode.
                // Otherwise, switch to sequential mode.
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // The toggle reads the saved mode rather than the list's field, so it stays in
                    // step with the icon and the options menu.
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast naming the new mode.
                Playlist.RepeatMode mode = getSavedRepeatMode();

                // If playlist is in no-repeat mode, switch to repeat-one mode.
                // If playlist is in repeat-one mode, switch to repeat-all mode.
                // If playlist is in repeat-all mode, switch to no-repeat mode.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Builds the options menu. The share action is pinned to the toolbar when shareVisible is set
     * and removed otherwise. The refresh item is kept only when refreshNeeded is set, and a
     * pending refresh animation is started once that item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            // refreshItem is captured here so the start and stop animation calls can reach it
            // later.
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            // With no refresh item, refreshItem is set to null so the animation calls only update
            // the flag.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Order matters. Controls are inflated and wired before the list view is set up, and saved
     * state is restored before the playlist is loaded, since the restored track-info state sets
     * the load's maximum age. Color is applied last, once all the views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set title and subtitle.
        setToolbarTitle(R.string.Audio417964_activity_title);

        // Inflate music controls.
        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        // The music controls come from a ViewStub; NO_ID keeps the inflated layout's own ids, and
        // the stub is hidden if inflation returns nothing.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Set up support icon-based button click handlers.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator =
                findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator =
                findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Get podcast list view set up.
        recyclerView = findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when the adapter's rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The default station id is looked up once; the share actions use it for their fallback
        // text.
        if (defaultStationId == -1) {
            defaultStationId = StationInfo.getDefaultStationId(this);
        }
        // These keys must match the literals written in onSaveInstanceState, or restored values
        // come back null or false.
        final String INSTANCE_TRACK_TITLE = "TrackInfoTitle";
        final String INSTANCE_TRACK_ALBUM = "TrackInfoAlbum";
        final String INSTANCE_TRACK_ARTIST = "TrackInfoArtist";
        final String INSTANCE_TRACK_YEAR = "TrackInfoYear";
        final String INSTANCE_TRACK_SHOUTCAST = "TrackInfoShoutcast";
        final String INSTANCE_TRACK_DESCRIPTION = "TrackInfoDescription";
        final String INSTANCE_START_PROGRESS_WHEN_READY =
                "StartProgressWhenActionReady";
        final String INSTANCE_NEED_REFRESH_ACTION =
                "NeedRefreshAction";
        final String INSTANCE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
        final String INSTANCE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
        final String INSTANCE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
        final String INSTANCE_LAST_BAD_PAGE = "LastBad7Html";
        final String INSTANCE_GETTING_TRACK_INFO = "GettingTrackInfo";
        final String INSTANCE_STATUS_TEXT = "StatusText";
        // True when the info dialog was showing or a fetch was pending, so the playlist load below
        // uses a maximum age of 0 instead of one day.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(INSTANCE_SHOWING_TRACK_INFO);
            restoringTrackInfo = showingTrackInfo;
            lastBadPage = savedInstanceState.getString(INSTANCE_LAST_BAD_PAGE);
            pendingItem =
                    savedInstanceState.getParcelable(INSTANCE_GETTING_TRACK_INFO);
            // A pending item that survived means an info fetch was under way, which also counts as
            // restoring track info.
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(INSTANCE_TRACK_TITLE);
            trackInfoAlbum = savedInstanceState.getString(INSTANCE_TRACK_ALBUM);
            trackInfoArtist = savedInstanceState.getString(INSTANCE_TRACK_ARTIST);
            trackInfoYear = savedInstanceState.getString(INSTANCE_TRACK_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(
                    INSTANCE_TRACK_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(
                    INSTANCE_TRACK_DESCRIPTION);
            trackInfoScrollY =
                    savedInstanceState.getInt(INSTANCE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(INSTANCE_STATUS_TEXT);
            // A saved title is put back in the view at once, before the services reconnect.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning =
                    savedInstanceState.getBoolean(INSTANCE_START_PROGRESS_WHEN_READY);
            refreshNeeded = savedInstanceState.getBoolean(INSTANCE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(INSTANCE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A track index from the launching intent is played once the service connects or the
            // list is refreshed; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnConnect = false;

        // When the manager is not already loading, the list is either loaded from its file or
        // built from resources now. When it is loading, only the flags are restored, and the
        // manager's broadcast brings the list later.
        if (!Audio417964_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isUpToDate(this,
                    R.array.Audio417964_track_types, R.array.Audio417964_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 86400000 milliseconds is 24 hours, so a saved list up to a day old can be used.
                // While track info is being shown or restored, 0 is passed instead.
                long maxAge = !showingTrackInfo && !restoringTrackInfo ?
                        86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // The resource-built list uses the same storage key and the saved modes, and is
                // shown at once without waiting for the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio417964/playlist_851138_679314_417964";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio417964_track_files,
                        R.array.Audio417964_track_titles,
                        R.array.Audio417964_track_descriptions,
                        R.array.Audio417964_track_types);
                resourceExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceExpander.shuffleMode = getSavedShuffleMode();
                resourceExpander.repeatMode = getSavedRepeatMode();
                resourceExpander.ownerName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isUpToDate(this,
                        R.array.Audio417964_track_types, R.array.Audio417964_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion already in progress restarts the spinner so it stays visible across
            // recreation.
            if (Audio417964_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Allow user to adjust media volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show ads.
        AdManager.show(this,
                findViewById(R.id.contentAdLayout));

        // Remember current display rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is read from the default display only when one is returned.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Set up accent color.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs. Id 2 is the track info dialog, whose inflated view is kept
     * in trackInfoView so other methods can fill it and read its scroll position. Id 3 is the
     * progress dialog shown while info is fetched. The activity reuses each dialog until
     * removeDialog discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                AlertDialog.Builder alertBuilder =
                        new AlertDialog.Builder(this);
                // Closing the info dialog with OK or by cancelling clears showingTrackInfo, so it
                // is not reopened after recreation.
                alertBuilder.setCancelable(true);
                alertBuilder.setView(trackInfoView);
                alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                });
                alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                });
                dialog = alertBuilder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                // Cancelling the progress dialog stops the fetch and discards the
                                // dialog so the next showDialog(3) builds it anew; after
                                // showDialogForItem has cleared infoTask, cancelling does nothing.
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.show(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * A running info fetch is cancelled and the service reference dropped so nothing tries to
     * update this activity after it is gone.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu actions. Repeat modes only apply when a list exists. The shuffle items leave
     * handled false, so the superclass also sees them after the mode changes. Anything not handled
     * here goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share: {

                // Try to get text for what's currently playing.
                String trackName = "";
                // Share text prefers the service's title unless it is the no-track label, adds the
                // URI for streams, falls back to describing this list's current item, and finally
                // falls back to the default station's name.
                if (audioService != null && audioService.hasTrack()) {
                    String streamTitle = audioService.getTitle();
                    if (streamTitle != null && streamTitle.length() > 0) {
                        if (!streamTitle.equals(getString(R.string.no_track))) {
                            trackName = getString(
                                    R.string.listening_to, streamTitle);
                        }
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isStream()) {
                        if (trackName.length() > 0) {
                            trackName += " ";
                        }
                        trackName += item.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        trackName = describeItem(playlist.getCurrentItem());
                    }
                }

                // If stream title is empty, use app name. We need something.
                if (trackName.length() == 0) {
                    trackName = getString(R.string.listening_to,
                            StationInfo.getStationName(this, defaultStationId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackName);
                startActivity(intent);
                handled = true;
            }
            break;
            case R.id.refresh:
            {
                // The scroll position is saved before rebuilding, so refreshPlaylistView can
                // return to it when the expanded list arrives.
                savePlaylistState();
                expandPlaylist();
                getEventAction();
                getActivityTitleForAnalytics();
            }
            handled = true;
            break;
            // Stop is always reported as handled, even with no service connected.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Saving the list view position here means it survives even when the activity is then stopped
     * or destroyed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        // Reset here and set again in onRetainCustomNonConfigurationInstance, so it is true only
        // across a configuration change.
        retainedInstance = false;
    }

    /**
     * Blanks the six track info fields.
     */
    void clearTrackInfo() {
        // Leaves all six track info fields as empty strings rather than null.
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = "";
        trackInfoYear = trackInfoShoutcast = trackInfoDescription = "";
    }

    /**
     * Removes dialog 2 so that the next showDialog(2) builds it anew.
     */
    void dismissTrackInfoDialog() {
        // A removed dialog is rebuilt by onCreateDialog on the next showDialog(2).
        removeDialog(2);
    }

    /**
     * Fills the dialog 2 views from the track info fields.
     */
    void refreshTrackInfoViews() {
                // Fills the info dialog from the six track info fields, showing each row with its
                // heading and line only when its text is non-empty. Nothing happens unless the
                // dialog is marked as showing and its view has been inflated.
                if (showingTrackInfo && trackInfoView != null) {

                    // Set display text.
                    TextView titleView =
                            trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty title shows the no-title text instead of a blank line.
                        String trackTitle =
                                trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                        trackInfoTitle : getString(R.string.track_has_no_title);
                        titleView.setText(trackTitle);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView =
                            trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (artistView != null) artistView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView =
                            trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (albumView != null) albumView.setVisibility(View.GONE);
                    }


                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView =
                            trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (yearView != null) yearView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView =
                            trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView =
                            trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The saved scroll offset is applied in a posted runnable, after
                                // layout, since the text has no height to scroll through until
                                // then.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (descriptionView != null) descriptionView.setVisibility(View.GONE);
                    }
                }
    }

    /**
     * Runs every time a managed dialog is shown. For id 2 it fills the info views. For id 3 it
     * starts fetching info for pendingItem: live sources use a metadata task unless their URI is
     * the last bad page, asset files are opened from the APK, and other sources use an HTTP task.
     * Results come back through the callbacks, which end in showDialogForItem or a fallback.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                refreshTrackInfoViews();
                break;

            case 3: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        // Go get a new page.
                        if (isNotLastBadPage(item.uri)) {
                            // pendingItem stays set while the task runs, so it is saved in
                            // instance state and the fetch can be restarted after recreation.
                            pendingItem = item;
                            MetadataResultCallback callback =
                                    new MetadataResultCallback(this, item);
                            MetadataTask task = new MetadataTask(callback);
                            infoTask = task;
                            task.execute(item.uri);
                        } else {
                            // A URI already known to give a bad page is not fetched again; the
                            // dialog is shown at once with empty metadata.
                            showDialogForItem(item, ShoutcastMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoHttpCallback callback = new TrackInfoHttpCallback(this, item);
                        // Asset items are opened through an AssetFileDescriptor and read by
                        // AssetLoadTask; other non-live items are fetched over HTTP.
                        if (item.isAsset()) {
                            AssetLoadTask task = new AssetLoadTask(callback);
                            infoTask = task;
                            AssetFileDescriptor fileDescriptor = null;
                            try {
                                String uri = item.uri;
                                // A restored dialog can prepare before the list arrives.
                                String folder = (playlist != null) ? playlist.folder : null;
                                // A non-empty folder is put in front of the item's URI. For
                                // example, folder "tracks" and URI "a.mp3" open "tracks/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                fileDescriptor = getAssets().openFd(uri);
                                task.execute(fileDescriptor);
                            } catch (IOException e) {
                                // If the asset cannot be opened, the fetch state is cleared and a
                                // fallback runnable is posted with the item.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoFallbackRunnable(this, item));
                                }
                            }
                        } else {
                            HttpInfoTask task = new HttpInfoTask(callback);
                            infoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        // With no pending item, for example a progress dialog restored without
                        // one, a runnable is posted to deal with it on the main thread.
                        handler.post(new NoPendingItemRunnable(this));
                    }
                }
            }
            break;

            default:
                break;
        }
    }

    /**
     * Checks the submenu items that match the saved shuffle and repeat modes, so the menu shows
     * the same state as the indicator icons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Shuffle mode menu item.
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                int itemId = getSavedShuffleMode()
                        == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkItem = subMenu.findItem(itemId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        // Repeat mode menu item.
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // Starts at the off item, so a mode not handled by the switch still checks one
                // item.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem checkItem = subMenu.findItem(itemId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type set by setRingtoneWithPermission: 1 ringtone, 2
     * notification, 3 alarm. An empty result array counts as not granted. The pending request is
     * cleared afterwards in every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {

        // Get index of selected track.
        int index = pendingTrackIndex;
        switch (requestCode) {
            case 1:

                // Was permission granted?
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted; set the sound.
                    setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:

                // Was permission granted?
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted; set the sound.
                    setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:

                // Was permission granted?
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted; set the sound.
                    setItemAsSound(index, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
                break;
        }

        // Clear pending index.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For file-backed lists, returning to the activity re-syncs with the manager: a list the
     * manager last expanded is expanded again, and a saved one is reloaded if under a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio417964_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state and refresh flags under the same keys onCreate reads. The pending
     * item is saved only when present, so its absence restores as null.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save info about any async operation we need to persist.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadPage);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {

            // Get current scroll position.
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // The scroll offset is read from the live view only while the info dialog is
                    // showing; otherwise the last stored value is kept.
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service unless it is bound or binding, binds the cache service unless it is
     * bound, and registers the three local receivers. It then syncs the controls, which show the
     * no-track state until the player connects.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // If service hasn't been bound and it's not in the process of binding, do it now.
        if (!serviceBound && !serviceBinding) {
            // The binding flag is set before bindService so a second onStart before the connection
            // arrives does not bind again.
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.jalrora.eminemluckyyou.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.jalrora.eminemluckyyou.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound holds the result of bindService, so a failed bind is tried again on the
            // next start.
            cacheBound = bindService(new Intent("com.jalrora.eminemluckyyou.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen for audio service events.
        if (audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(
                    "com.jalrora.eminemluckyyou.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.jalrora.eminemluckyyou.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.jalrora.eminemluckyyou.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.jalrora.eminemluckyyou.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.jalrora.eminemluckyyou.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter; incoming broadcasts must match one of the
            // listed actions to be delivered.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        // Listen for ringtone events.
        if (ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(
                    "com.jalrora.eminemluckyyou.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.jalrora.eminemluckyyou.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        // Listen for playlist events.
        if (playlistReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(
                    "com.jalrora.eminemluckyyou.Audio417964.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.jalrora.eminemluckyyou.Audio417964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.jalrora.eminemluckyyou.Audio417964.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.jalrora.eminemluckyyou.Audio417964.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.jalrora.eminemluckyyou.Audio417964.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Sync up seek bar.
        refreshPlaybackUi();
    }

    /**
     * Saves a file-backed list unless a save is already running, cancels the cache sync, unbinds
     * both services and unregisters the receivers. The cached title view and seek bar are dropped
     * so they are looked up again on the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio417964_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind still in progress, and both flags are cleared so onStart
        // binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // These views are looked up again by setTrackTitle and refreshPlaybackUi.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarTitle, int toolbarAccent) {
        // A toolbar color of -1 leaves the music controls' background unchanged; the accent is
        // always re-applied, and -1 there means the accent comes from the theme.
        if (toolbarTitle != -1) {
            toolbarColor = toolbarTitle;
            LinearLayout musicControls =
                    findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(toolbarAccent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The audio_main layout must contain the views onCreate looks up, including the music controls
     * stub and the recycler, which is used without a null check.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
