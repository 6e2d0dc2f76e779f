package com.jalrora.eminemluckyyou;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.jalrora.eminemluckyyou.Playlist.PlaylistExpander;
import com.jalrora.eminemluckyyou.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService that loads, expands and saves playlists on a worker thread rather than the main thread.
 */
public class Audio417964_PlaylistManager extends IntentService {

  /**
   * Every action and broadcast shares this prefix. Receivers build broadcast actions from
   * getActionPrefix, for example the prefix plus "broadcast.PLAYLIST_LOADED".
   */
  private static final String ACTION_PREFIX = "com.jalrora.eminemluckyyou.Audio417964.PlaylistManager.";

  private static final String EXTRA_PREFIX = "com.jalrora.eminemluckyyou.PlaylistManager.extra.";

  private static final String ACTION_PLAYLIST_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_PLAYLIST_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_PLAYLIST_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_PLAYLIST_CANCEL = ACTION_PREFIX + "action.CANCEL";

  private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

  /**
   * Key of the status in the shared preferences.
   */
  private static final String PREF_STATUS = "STATUS";

  /**
   * Indicates whether the task was cancelled.
   */
  private volatile boolean cancelled;

  /**
   * This is an {@link Audio417964_PlaylistManager} specific reference to the {@link PlaylistLoader} instance that is
   * currently running (if any).
   */
  private volatile PlaylistLoader loader;

  /**
   * This is an {@link Audio417964_PlaylistManager} specific reference to the {@link PlaylistExpander} instance that is
   * currently running (if any).
   */
  private volatile PlaylistExpander expander;

  /**
   * The singleton {@link Playlist} object that is shared with other objects in the application.
   */
  private static Playlist currentPlaylist;

  /**
   * The local broadcast manager so that broadcasts can be posted back to other areas of the application.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * Stores the <code>PlaylistManager</code>'s current status.
   */
  private volatile PlaylistStatus status;

  /**
   * Name of the shared preferences file that holds the status.
   */
  private static final String PREFS_NAME = "com.jalrora.eminemluckyyou.Audio417964.PlaylistManager";

  /**
   * Creates an <code>Audio417964_PlaylistManager</code> instance.
   */
  public Audio417964_PlaylistManager() {
    // The name is given to the IntentService worker thread.
    super("Audio417964_PlaylistManager");
    // The field starts as UNKNOWN so that broadcastError has a name to send before any setStatus
    // call.
    status = PlaylistStatus.UNKNOWN;
  }

  /**
   * Creates an intent that can perform a load of the <code>filename</code> with no max. age (always reload).
   * @param context an Android application <code>Context</code>
   * @param filename the name of the playlist file to load
   * @return an <code>Intent</code> instance
   */
  static Intent createLoadIntent(final Context context, final String filename) {
    Intent loadIntent = new Intent(ACTION_PLAYLIST_LOAD, null, context, Audio417964_PlaylistManager.class);
    loadIntent.putExtra(EXTRA_FILENAME, filename);
    // 0 disables the age check in loadPlaylist, so this intent always reads the file.
    loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return loadIntent;
  }

  /**
   * Loads the playlist file, checking its age first.
   * @param filename the playlist filename
   * @param maxAgeMillisecs the maximum age in milliseconds of the stored playlist. If the amount of time between
   *        when the file was stored and now exceeds this threshold, then the playlist is not read. If <em>zero</em>
   *        or less is specified for this value, the age is not checked.
   * @return the <code>Playlist</code> instance or <code>null</code> if it is stale or something went wrong
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
    Playlist playlist = null;
    // The field holds the running loader so that onStartCommand and onDestroy can cancel it from
    // another thread.
    loader = new PlaylistLoader();
    if (loader != null) {
      try {
        // The time is taken before opening, so the time spent opening the file is not counted in
        // the age.
        long now = System.currentTimeMillis();
        loader.open(this, filename);
        // A cancelled open sets no status here, so the status stays LOADING and null is returned.
        if (!(loader.isCancelled() || loader.isFailed())) {
          long age = now - loader.timestamp;
          // Zero or a negative max age skips the age check; otherwise a timestamp in the future
          // (negative age) or an age past the limit counts as stale. For example, with a max age
          // of 86400000 and a file stored 90000000 ms ago, the age exceeds the limit, the status
          // becomes STALE and null is returned.
          if (!((maxAgeMillisecs > 0L) && ((age < 0L) || (age > maxAgeMillisecs)))) {
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
          else
            setStatus(PlaylistStatus.STALE);
        }
        else if (loader.isFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
      }
      catch (FileNotFoundException fnfex) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Gets the <code>status</code> of any recent playlist processing.
   * @param context an application object {@link Context}
   * @return the current status
   */
  static PlaylistStatus getStatus(final ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    // When no status has been written, UNKNOWN is returned. The stored value must be a
    // PlaylistStatus name, as setStatus writes it; valueOf throws for any other string.
    if ((prefs != null) && prefs.contains(PREF_STATUS))
      status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  /**
   * Gets the broadcast intent action prefix string. The client must add the specific action of its interest to the
   * prefix.
   * @return an intent action prefix string
   */
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  /**
   * Sets the application's singleton playlist object.
   * @param playlist the <code>Playlist</code> instance
   */
  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Saves the <code>playlist</code> to the <code>filename</code>.
   * @param playlist a valid <code>Playlist</code> instance
   * @param filename the name of the file to save
   */
  private void savePlaylist(final Playlist playlist, final String filename) {
    // Null or empty input reports ERROR_SAVING. broadcastError leaves out the filename extra when
    // it is null.
    if ((playlist == null) || (filename == null) || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else {
      setStatus(PlaylistStatus.SAVING);
      // The writer is held in the loader field, so onDestroy's SAVING check also covers it.
      loader = new PlaylistLoader(playlist);
      try {
        if (loader != null) {
          loader.write(this, filename);
          setStatus(PlaylistStatus.SAVED);
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
      }
      catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  /**
   * Sets the <code>status</code> of things. The status is stored in the shared preferences, where
   * {@link #getStatus(ContextWrapper)} reads it.
   * @param status the current <code>status</code> of the <code>PlaylistManager</code>'s activities
   */
  private void setStatus(final PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_STATUS, status.name());
        // commit writes synchronously on the calling thread, so the status is stored before any
        // broadcast that follows.
        editor.commit();
      }
    }
  }

  /**
   * Broadcasts an error condition.
   * @param filename an optional filename
   * @param playlistId an optional playlist id
   */
  private void broadcastError(final String filename, final String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // This reads the status field, so callers must call setStatus before broadcasting.
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Gets the application's singleton {@link Playlist} instance.
   * @return the current <code>Playlist</code> instance
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Gets whether the <code>status</code> indicates the <code>Playlist</code> is <em>currently</em> being expanded.
   * @param context an Android application <code>Context</code>
   * @return {@code true} if a playlist is currently being expanded; {@code false} if not
   */
  static boolean isExpanding(final ContextWrapper context) {
    // The status is read from the shared preferences, not from a service instance, so any
    // component can call this.
    return (getStatus(context) == PlaylistStatus.EXPANDING);
  }

  /**
   * Gets whether the <code>status</code> indicates the <code>Playlist</code> is <em>currently</em> being loaded or
   * expanded.
   * @param context an Android application <code>Context</code>
   * @return {@code true} if a playlist is currently being loaded or expanded; {@code false} if not
   */
  static boolean isLoading(final ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    // EXPANDING counts as loading here and as saving in isSaving.
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  /**
   * Gets whether the <code>status</code> indicates the <code>Playlist</code> is <em>currently</em> being saved or
   * expanded.
   * @param context an Android application <code>Context</code>
   * @return {@code true} if a playlist is currently being saved or expanded; {@code false} if not
   */
  static boolean isSaving(final ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // the loader is not cancelled while it is saving
    if (!(status == PlaylistStatus.SAVING)) {
      if ((loader != null) && (loader.isPending() || loader.isRunning()))
        loader.mode = PlaylistLoader.LoadMode.CANCELLED;
    }
    if ((expander != null) && (expander.isPending() || expander.isRunning()))
      expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_PLAYLIST_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // defaults to one day
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if ((filename != null) && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // Cancellation is checked before the result, so a cancelled load reports
          // CANCELLED_LOADING even if a playlist was read.
          if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null) {
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          }
          else {
            // no playlist was loaded, so a not loaded status is broadcast
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // This carries the status left by loadPlaylist: STALE, NOT_FOUND, ERROR_LOADING, or
            // LOADING when the loader was cancelled or failed without an exception.
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // A local copy is taken, so a reassignment of the shared playlist during expansion does
        // not change the one being expanded.
        Playlist playlist = currentPlaylist;
        if (playlist != null) {
          String playlistId = playlist.id;
          // All four resource ids must be supplied. 0 is not a valid resource id, and
          // getStringArray throws Resources.NotFoundException for it.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename turns saving off. A null filename passes this check, and
          // savePlaylist then reports ERROR_SAVING.
          boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          Playlist expanded = null;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
              expander = new PlaylistExpander(playlist.id, playlist.name);
              if (expander != null) {
                String [] files = resources.getStringArray(filesResId);
                String [] titles = resources.getStringArray(titlesResId);
                String [] descriptions = resources.getStringArray(descriptionsResId);
                String [] trackTypes = resources.getStringArray(trackTypesResId);
                expander.description = playlist.description;
                expander.artist = playlist.artist;
                expander.album = playlist.album;
                expander.artwork = playlist.artwork;
                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Cancellation is checked after expanding, so a cancel that arrives during expand() wins
          // over the result.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expanded != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expanded);
            if (expanded != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The shared playlist is replaced before the broadcast is posted.
              currentPlaylist = expanded;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            // The expanded playlist is saved, not the original one.
            if (saveAfterExpand)
              savePlaylist(expanded, filename);
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_PLAYLIST_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_PLAYLIST_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // cancels ongoing load and expand tasks
    if ((intent != null) && ACTION_PLAYLIST_CANCEL.equals(intent.getAction())) {
      // IntentService queues intents and runs them one at a time on its worker thread, so a cancel
      // handled in onHandleIntent would only run after the current work. Here it runs on the main
      // thread, and the volatile fields let the worker see the change.
      cancelled = true;
      if (loader != null)
        loader.mode = PlaylistLoader.LoadMode.CANCELLED;
      if (expander != null)
        expander.cancel();
      stopSelf();
    }
    // The cancel intent is still queued; onHandleIntent ignores it when it arrives.
    return super.onStartCommand(intent, flags, startId);
  }

}
