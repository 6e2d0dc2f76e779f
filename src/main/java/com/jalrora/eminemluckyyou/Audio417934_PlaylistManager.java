package com.jalrora.eminemluckyyou;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on a worker thread. Status is persisted to shared
 * preferences so other components can read it through getStatus.
 */
public class Audio417934_PlaylistManager extends IntentService
{
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  private volatile Playlist.PlaylistExpander playlistExpander = null;
  private volatile Playlist.PlaylistLoader playlistLoader = null;

  private volatile boolean cancelled = false;
  private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
  /**
   * Static, so it is shared across service instances. It is set by the loaded and expanded
   * broadcasts and read by EXPAND and SAVE.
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
    this.localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str = paramIntent.getAction();
      if ("com.jalrora.eminemluckyyou.Audio417934.PlaylistManager.action.LOAD".equals(str))
      {
        setStatus(PlaylistStatus.LOADING);
        String FILENAME = paramIntent.getStringExtra("com.jalrora.eminemluckyyou.PlaylistManager.extra.FILENAME");
        // The default age limit is 24 hours (86,400,000 ms). A value of 0 or less turns off the
        // staleness check.
        long MAX_AGE_MILLISECS = paramIntent.getLongExtra("com.jalrora.eminemluckyyou.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60 * 60 * 1000);

        if ((FILENAME == null) || ("".equals(FILENAME)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(FILENAME, null);
          return;
        }

        Playlist localPlaylist = loadPlaylist(FILENAME, MAX_AGE_MILLISECS);
        // Checked after loading so that a CANCEL arriving mid-load yields CANCELLED_LOADING
        // instead of a loaded broadcast.
        if ((this.cancelled) || (((this.playlistLoader != null) && (this.playlistLoader.isCancelled()))) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(FILENAME, null);
          return;
        }

        // A null playlist covers stale, not found and failed loads. The NOT_LOADED broadcast
        // carries the status so receivers can tell these apart.
        if (localPlaylist != null)
          broadcastLoaded(FILENAME, localPlaylist);
        else
          broadcastNotLoaded(FILENAME);
      }
      else if ("com.jalrora.eminemluckyyou.Audio417934.PlaylistManager.action.EXPAND".equals(str))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // EXPAND always works on the last loaded playlist, never on one passed in the intent.
        Playlist localPlaylist = lastPlaylist;
        if (localPlaylist != null)
        {
          String PLAYLIST_ID = localPlaylist.id;
          // Each array id defaults to 0, so callers must supply all four for getStringArray to
          // resolve.
          int FILES_RES_ID = paramIntent.getIntExtra("com.jalrora.eminemluckyyou.PlaylistManager.extra.FILES_RES_ID", 0);
          int TITLES_RES_ID = paramIntent.getIntExtra("com.jalrora.eminemluckyyou.PlaylistManager.extra.TITLES_RES_ID", 0);
          int DESCRIPTIONS_RES_ID = paramIntent.getIntExtra("com.jalrora.eminemluckyyou.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int TRACK_TYPES_RES_ID = paramIntent.getIntExtra("com.jalrora.eminemluckyyou.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String FILENAME = paramIntent.getStringExtra("com.jalrora.eminemluckyyou.PlaylistManager.extra.FILENAME");
          // An empty filename turns off saving. A null filename does not, and savePlaylist then
          // reports ERROR_SAVING.
          boolean SAVE_AFTER_EXPANDING = (!"".equals(FILENAME)) && (paramIntent.getBooleanExtra("com.jalrora.eminemluckyyou.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
          Playlist complexPlaylist = null;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localPlaylist.id);
            return;
          }
          else if (localPlaylist != null)
          {
            Resources r = getResources();
            if (r != null)
            {
              this.playlistExpander = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.name);
              if (this.playlistExpander != null)
              {
                String[] files = r.getStringArray(FILES_RES_ID);
                String[] titles = r.getStringArray(TITLES_RES_ID);
                String[] descriptions = r.getStringArray(DESCRIPTIONS_RES_ID);
                String[] trackTypes = r.getStringArray(TRACK_TYPES_RES_ID);
                Playlist.PlaylistExpander expander = this.playlistExpander;
                expander.artist = localPlaylist.artist;
                expander.album = localPlaylist.album;
                expander.description = localPlaylist.description;
                expander.artwork = localPlaylist.artwork;
                complexPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Checked after expand so that a cancel during expansion suppresses the EXPANDED
          // broadcast.
          if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, PLAYLIST_ID);
            return;
          }
          if (complexPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);

            AudioService.onPlaylistExpanded(complexPlaylist);

            // This replaces lastPlaylist with the expanded playlist before it is saved.
            broadcastExpanded(complexPlaylist);

            if (SAVE_AFTER_EXPANDING)
              savePlaylist(complexPlaylist, FILENAME);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, PLAYLIST_ID);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }

      }
      else if ("com.jalrora.eminemluckyyou.Audio417934.PlaylistManager.action.SAVE".equals(str))
      {
        setStatus(PlaylistStatus.SAVING);
        Playlist localPlaylist = lastPlaylist;
        String FILENAME = paramIntent.getStringExtra("com.jalrora.eminemluckyyou.PlaylistManager.extra.FILENAME");
        // Saves whatever lastPlaylist holds. savePlaylist reports an error for a null playlist or
        // an empty name.
        savePlaylist(localPlaylist, FILENAME);
      }
      else if ("com.jalrora.eminemluckyyou.Audio417934.PlaylistManager.action.CANCEL".equals(str))
      {
        // Cancelling is handled in onStartCommand
      }

    }
  }

  /**
   * CANCEL is handled here on the main thread. onHandleIntent runs intents serially, so a queued
   * CANCEL would only run after the work it is meant to stop.
   */
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if ((paramIntent != null) &&
      ("com.jalrora.eminemluckyyou.Audio417934.PlaylistManager.action.CANCEL").equals(paramIntent.getAction()))
    {
      this.cancelled = true;
      if (this.playlistLoader != null)
        this.playlistLoader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;

      if (this.playlistExpander != null)
        this.playlistExpander.cancel();
      stopSelf();
    }

    // The intent is still passed on, so CANCEL also reaches onHandleIntent, where it does nothing.
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }

  @Override
  public void onDestroy()
  {
    // The loader is left running while saving so that a pending save can finish.
    if ((this.status != PlaylistStatus.SAVING) &&
      (this.playlistLoader != null) && ((
      (this.playlistLoader.isRunning()) || (this.playlistLoader.isPending()))))
      this.playlistLoader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;

    if ((this.playlistExpander != null) &&
      ((this.playlistExpander.isRunning()) || (this.playlistExpander.isPending())))
      this.playlistExpander.cancel();

    super.onDestroy();
  }

  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    Playlist localObject = null;
    this.playlistLoader = new Playlist.PlaylistLoader();
    if (this.playlistLoader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        long startTime = System.currentTimeMillis();
        this.playlistLoader.open(this, paramString);
        if ((!this.playlistLoader.isCancelled()) && (!this.playlistLoader.isFailed()))
        {
          // A timestamp in the future (negative age) also counts as stale. Example: max 86,400,000
          // and age 90,000,000 give STALE.
          long l2 = startTime - this.playlistLoader.timestamp;
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          Playlist localPlaylist = this.playlistLoader.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);

          AudioService.onPlaylistLoaded(localPlaylist);

          localObject = localPlaylist;
        }
        else if (this.playlistLoader.isFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        return localObject;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      // Both failure paths set their status here and return null.
      setStatus(errorStatus);
    }
    return localObject;
  }

  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    boolean bool = false;
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistLoader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.playlistLoader == null)
      {
        return;
      }

      try
      {
        this.playlistLoader.write(this, paramString);
       setStatus(PlaylistStatus.SAVED);
       broadcastSaved(paramString);
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        bool = true;
      }
    }
    else
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      bool = true;
    }
    // Only failures broadcast an error, because the success path has already sent SAVED.
    if (bool) broadcastError(paramString);
  }

  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.jalrora.eminemluckyyou.Audio417934.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        // commit() writes synchronously, so a status read right after through getStatus sees this
        // value.
        localEditor.commit();
      }
    }
  }

  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;

    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.jalrora.eminemluckyyou.Audio417934.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return localPlaylistStatus;
  }

  private void broadcastLoaded(String paramString, Playlist paramPlaylist)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.jalrora.eminemluckyyou.Audio417934.PlaylistManager.broadcast.PLAYLIST_LOADED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    // Set before sending so receivers that call getLastPlaylist see this playlist.
    lastPlaylist = paramPlaylist;

    localIntent.putExtra("com.jalrora.eminemluckyyou.PlaylistManager.extra.FILENAME", paramString);

    localIntent.putExtra("com.jalrora.eminemluckyyou.PlaylistManager.extra.PLAYLIST_ID", paramPlaylist.id);
    this.localBroadcastManager.sendBroadcast(localIntent);
  }

  private void broadcastNotLoaded(String paramString) {
    Intent localIntent = new Intent();
    localIntent.setAction("com.jalrora.eminemluckyyou.Audio417934.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.jalrora.eminemluckyyou.PlaylistManager.extra.STATUS", this.status.name());

    localIntent.putExtra("com.jalrora.eminemluckyyou.PlaylistManager.extra.FILENAME", paramString);
    this.localBroadcastManager.sendBroadcast(localIntent);
  }

  private void broadcastExpanded(Playlist paramPlaylist)
  {
    if (paramPlaylist != null)
    {
      Intent localIntent = new Intent();
      localIntent.setAction("com.jalrora.eminemluckyyou.Audio417934.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      localIntent.addCategory("android.intent.category.DEFAULT");
      lastPlaylist = paramPlaylist;

      localIntent.putExtra("com.jalrora.eminemluckyyou.PlaylistManager.extra.PLAYLIST_ID", paramPlaylist.id);
      this.localBroadcastManager.sendBroadcast(localIntent);
    }
  }

  private void broadcastSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.jalrora.eminemluckyyou.Audio417934.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.jalrora.eminemluckyyou.PlaylistManager.extra.FILENAME", paramString);
    this.localBroadcastManager.sendBroadcast(localIntent);
  }

  private void broadcastError(String paramString)
  {
    broadcastError(paramString, null);
  }

  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.jalrora.eminemluckyyou.Audio417934.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.jalrora.eminemluckyyou.PlaylistManager.extra.STATUS", this.status.name());

    if (paramString1 != null)
      localIntent.putExtra("com.jalrora.eminemluckyyou.PlaylistManager.extra.FILENAME", paramString1);
    if (paramString2 != null)
      localIntent.putExtra("com.jalrora.eminemluckyyou.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    this.localBroadcastManager.sendBroadcast(localIntent);
  }

  public static String getActionPrefix()
  {
    return "com.jalrora.eminemluckyyou.Audio417934.PlaylistManager.";
  }

  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (
      (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING));
  }

  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (
      (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING));
  }

  static Playlist getLastPlaylist()
  {
    return lastPlaylist;
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  static void setLastPlaylist(Playlist paramPlaylist)
  {
    lastPlaylist = paramPlaylist;
  }

  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.jalrora.eminemluckyyou.Audio417934.PlaylistManager.action.LOAD", null, paramContext, Audio417934_PlaylistManager.class);

    localIntent.putExtra("com.jalrora.eminemluckyyou.PlaylistManager.extra.FILENAME", paramString);

    // A max age of 0 skips the staleness check, so an old file still loads.
    localIntent.putExtra("com.jalrora.eminemluckyyou.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

    return localIntent;
  }
}
