/*
 * A background service that loads, expands and saves a playlist, handling one request at a time on
 * its worker thread and reporting each outcome as a local broadcast. LOAD reads a file through a
 * PlaylistLoader and keeps the result in the static lastPlaylist. EXPAND builds a fuller playlist
 * from four string-array resources on top of lastPlaylist, and SAVE writes lastPlaylist out. Each
 * step records a PlaylistStatus both in a field and in shared preferences, which the static
 * helpers read. CANCEL is acted on in onStartCommand, so EXPAND and SAVE only work after a LOAD or
 * setLastPlaylist has supplied a playlist.
 */
package com.jalrora.eminemluckyyou;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio417934_PlaylistManager extends IntentService
{
  /**
   * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Both are volatile because onStartCommand reads them on the main thread to cancel work that
   * onHandleIntent is running on the worker thread.
   */
  private volatile Playlist.PlaylistExpander playlistExpander = null;
  private volatile Playlist.PlaylistLoader playlistLoader = null;

  /**
   * No shown code resets this flag, so once a CANCEL arrives it also affects every later request
   * handled by this service instance.
   */
  private volatile boolean cancelled = false;
  private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
  /**
   * Static so the playlist outlives the service instance between requests; it is set by
   * broadcastLoaded, broadcastExpanded and setLastPlaylist.
   */
  private static Playlist lastPlaylist = null;

  public Audio417934_PlaylistManager()
  {
    super("Audio417934_PlaylistManager");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Obtained here because onCreate runs before any onHandleIntent call, and every broadcast
    // method depends on it.
    this.localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.jalrora.eminemluckyyou.Audio417934.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.jalrora.eminemluckyyou.PlaylistManager.extra.FILENAME");
        // Defaults to 24 hours, which is 86,400,000 ms; createLoadIntent passes 0, which turns off
        // the age check in loadPlaylist.
        long maxAge = intent.getLongExtra("com.jalrora.eminemluckyyou.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60 * 60 * 1000);

        // An empty but non-null filename is still attached to the error broadcast, while a null
        // one is left out.
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        Playlist playlist = loadPlaylist(filename, maxAge);
        // The flag or the loader can be marked cancelled while the file is being read; an expander
        // left over from an earlier EXPAND is checked as well.
        if ((this.cancelled) || (((this.playlistLoader != null) && (this.playlistLoader.isCancelled()))) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }

        // A null result covers stale, missing, failed and cancelled loads; loadPlaylist has
        // already set the matching status, which broadcastNotLoaded includes.
        if (playlist != null)
          broadcastLoaded(filename, playlist);
        else
          broadcastNotLoaded(filename);
      }
      else if ("com.jalrora.eminemluckyyou.Audio417934.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = lastPlaylist;
        if (playlist != null)
        {
          String playlistId = playlist.id;
          // Each resource ID defaults to 0 when its extra is absent.
          int filesResId = intent.getIntExtra("com.jalrora.eminemluckyyou.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.jalrora.eminemluckyyou.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.jalrora.eminemluckyyou.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.jalrora.eminemluckyyou.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.jalrora.eminemluckyyou.PlaylistManager.extra.FILENAME");
          // A null filename passes this test; savePlaylist later rejects it with ERROR_SAVING and
          // an error broadcast.
          boolean saveAfterExpand = (!"".equals(filename)) && (intent.getBooleanExtra("com.jalrora.eminemluckyyou.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
          Playlist expanded = null;
          // Checked before any work so a CANCEL received earlier stops expansion at once.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else if (playlist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // Storing the new expander in the field lets onStartCommand and onDestroy cancel
              // this particular run.
              this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
              if (this.playlistExpander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander expander = this.playlistExpander;
                // Playlist-level metadata is copied across so the expanded playlist keeps the
                // loaded one's artist, album, description and artwork.
                expander.artist = playlist.artist;
                expander.album = playlist.album;
                expander.description = playlist.description;
                expander.artwork = playlist.artwork;
                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A CANCEL that arrives during expand() is seen here, and the result is then discarded
          // even if it was built.
          if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expanded != null)
          {
            setStatus(PlaylistStatus.EXPANDED);

            // AudioService is told first, then listeners; saving comes last, so the status moves
            // on from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
            AudioService.onPlaylistExpanded(expanded);

            broadcastExpanded(expanded);

            if (saveAfterExpand)
              savePlaylist(expanded, filename);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }

      }
      else if ("com.jalrora.eminemluckyyou.Audio417934.PlaylistManager.action.SAVE".equals(action))
      {
        // Saves whatever lastPlaylist holds; when it is null, savePlaylist reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        Playlist playlist = lastPlaylist;
        String filename = intent.getStringExtra("com.jalrora.eminemluckyyou.PlaylistManager.extra.FILENAME");
        savePlaylist(playlist, filename);
      }
      else if ("com.jalrora.eminemluckyyou.Audio417934.PlaylistManager.action.CANCEL".equals(action))
      {
        // Cancelling is handled in onStartCommand
      }

    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread as each intent arrives. Handling CANCEL here lets it
    // reach a load or expand that is already running instead of waiting in the queue behind it.
    if ((intent != null) &&
      ("com.jalrora.eminemluckyyou.Audio417934.PlaylistManager.action.CANCEL").equals(intent.getAction()))
    {
      this.cancelled = true;
      if (this.playlistLoader != null)
        this.playlistLoader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;

      if (this.playlistExpander != null)
        this.playlistExpander.cancel();
      stopSelf();
    }

    // The CANCEL intent is still queued by the superclass, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy()
  {
    // While saving, the loader is not cancelled, so destroying the service does not interrupt a
    // write in progress.
    if ((this.status != PlaylistStatus.SAVING) &&
      (this.playlistLoader != null) && ((
      (this.playlistLoader.isRunning()) || (this.playlistLoader.isPending()))))
      this.playlistLoader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;

    if ((this.playlistExpander != null) &&
      ((this.playlistExpander.isRunning()) || (this.playlistExpander.isPending())))
      this.playlistExpander.cancel();

    super.onDestroy();
  }

  private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
  {
    Playlist playlist = null;
    // Replacing the field lets a CANCEL mark this loader as cancelled.
    this.playlistLoader = new Playlist.PlaylistLoader();
    if (this.playlistLoader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // The time is taken before opening so the age is measured from when loading began.
        long now = System.currentTimeMillis();
        this.playlistLoader.open(this, filename);
        if ((!this.playlistLoader.isCancelled()) && (!this.playlistLoader.isFailed()))
        {
          long age = now - this.playlistLoader.timestamp;
          // A max age of 0 or less skips the check. A timestamp in the future gives a negative age
          // and also counts as stale. Example: with the default 86,400,000 ms, a file stamped 25
          // hours ago has an age of 90,000,000 ms, so the method sets STALE and returns null.
          if ((maxAgeMillisecs > 0L) && ((age < 0L) || (age > maxAgeMillisecs)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = this.playlistLoader.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);

          AudioService.onPlaylistLoaded(playlist);
        }
        else if (this.playlistLoader.isFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        // If the loader was cancelled without failing, the status stays LOADING and null is
        // returned; onHandleIntent then reports the cancellation.
        return playlist;
      }
      catch (FileNotFoundException fnfex)
      {
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      // Reached only through one of the catch blocks.
      setStatus(errorStatus);
    }
    return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    boolean failed = false;
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      // The loader wraps the playlist to be written, and the SAVING status set above keeps
      // onDestroy from cancelling it.
      this.playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (this.playlistLoader == null)
      {
        return;
      }

      try
      {
        this.playlistLoader.write(this, filename);
       setStatus(PlaylistStatus.SAVED);
       broadcastSaved(filename);
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        failed = true;
      }
    }
    else
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      failed = true;
    }
    // The error broadcast carries ERROR_SAVING and the filename, even when that filename is null
    // or empty.
    if (failed) broadcastError(filename);
  }

  /**
   * The status is written to shared preferences so that other components and later service
   * instances can read it through getStatus. commit() is synchronous, so a reader sees the new
   * value as soon as this returns.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences("com.jalrora.eminemluckyyou.Audio417934.PlaylistManager", MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Reads the same preference file and key that setStatus writes; before the first setStatus
    // call this returns UNKNOWN.
    SharedPreferences prefs = context.getSharedPreferences("com.jalrora.eminemluckyyou.Audio417934.PlaylistManager", MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS")))
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  private void broadcastLoaded(String filename, Playlist playlist)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.jalrora.eminemluckyyou.Audio417934.PlaylistManager.broadcast.PLAYLIST_LOADED");
    broadcastIntent.addCategory("android.intent.category.DEFAULT");
    // lastPlaylist is set before sending, so receivers can fetch the playlist through
    // getLastPlaylist when they handle the broadcast.
    lastPlaylist = playlist;

    broadcastIntent.putExtra("com.jalrora.eminemluckyyou.PlaylistManager.extra.FILENAME", filename);

    broadcastIntent.putExtra("com.jalrora.eminemluckyyou.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
    this.localBroadcastManager.sendBroadcast(broadcastIntent);
  }

  private void broadcastNotLoaded(String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.jalrora.eminemluckyyou.Audio417934.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    broadcastIntent.addCategory("android.intent.category.DEFAULT");
    // Carries the status that loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING, so
    // receivers can tell why nothing was loaded.
    broadcastIntent.putExtra("com.jalrora.eminemluckyyou.PlaylistManager.extra.STATUS", this.status.name());

    broadcastIntent.putExtra("com.jalrora.eminemluckyyou.PlaylistManager.extra.FILENAME", filename);
    this.localBroadcastManager.sendBroadcast(broadcastIntent);
  }

  private void broadcastExpanded(Playlist playlist)
  {
    if (playlist != null)
    {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("com.jalrora.eminemluckyyou.Audio417934.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      broadcastIntent.addCategory("android.intent.category.DEFAULT");
      lastPlaylist = playlist;

      broadcastIntent.putExtra("com.jalrora.eminemluckyyou.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
      this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }
  }

  private void broadcastSaved(String filename)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.jalrora.eminemluckyyou.Audio417934.PlaylistManager.broadcast.PLAYLIST_SAVED");
    broadcastIntent.addCategory("android.intent.category.DEFAULT");
    broadcastIntent.putExtra("com.jalrora.eminemluckyyou.PlaylistManager.extra.FILENAME", filename);
    this.localBroadcastManager.sendBroadcast(broadcastIntent);
  }

  private void broadcastError(String filename)
  {
    broadcastError(filename, null);
  }

  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.jalrora.eminemluckyyou.Audio417934.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory("android.intent.category.DEFAULT");
    // Receivers learn which step failed or was cancelled only from this status name, because all
    // failures share one action.
    broadcastIntent.putExtra("com.jalrora.eminemluckyyou.PlaylistManager.extra.STATUS", this.status.name());

    if (filename != null)
      broadcastIntent.putExtra("com.jalrora.eminemluckyyou.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      broadcastIntent.putExtra("com.jalrora.eminemluckyyou.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.localBroadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Every action and broadcast string used by this service begins with this prefix.
   */
  public static String getActionPrefix()
  {
    return "com.jalrora.eminemluckyyou.Audio417934.PlaylistManager.";
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (
      (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (
      (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  static Playlist getLastPlaylist()
  {
    return lastPlaylist;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static void setLastPlaylist(Playlist playlist)
  {
    lastPlaylist = playlist;
  }

  static Intent createLoadIntent(Context context, String filename)
  {
    // A max age of 0 makes LOAD accept the file however old its timestamp is.
    Intent loadIntent = new Intent("com.jalrora.eminemluckyyou.Audio417934.PlaylistManager.action.LOAD", null, context, Audio417934_PlaylistManager.class);

    loadIntent.putExtra("com.jalrora.eminemluckyyou.PlaylistManager.extra.FILENAME", filename);

    loadIntent.putExtra("com.jalrora.eminemluckyyou.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

    return loadIntent;
  }
}
