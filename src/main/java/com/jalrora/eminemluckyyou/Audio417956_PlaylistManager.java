/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome through local broadcasts and through a status string persisted in
 * private SharedPreferences. onHandleIntent dispatches on the action: LOAD goes through
 * loadPlaylist, EXPAND builds a new playlist from the static currentPlaylist plus string-array
 * resources and may chain into savePlaylist, and SAVE writes currentPlaylist. Outcomes set the
 * status before broadcasting, because broadcastError reads the status field. CANCEL is intercepted
 * in onStartCommand on the main thread, which flags the in-flight loader or expander that
 * onHandleIntent checks once its work returns.
 */
package com.jalrora.eminemluckyyou;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles queued intents one at a time on a single worker thread, so the fields written there are
 * raced only by onStartCommand and onDestroy on the main thread.
 */
public class Audio417956_PlaylistManager extends IntentService
{
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread; it
     * mirrors the persisted STATUS value that broadcastError sends.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the last loaded or expanded playlist outlives this service instance and is the
     * template EXPAND reads and the source SAVE writes.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Holds whichever loader ran last, for reading or writing, so the main thread can mark it
     * cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent in onStartCommand and checked on the LOAD and EXPAND paths.
     */
    private volatile boolean cancelled;
    /**
     * Obtained in onCreate; every broadcast goes through it, so results stay inside the app.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * The name passed to the superclass labels the worker thread.
     */
    public Audio417956_PlaylistManager()
    {
        super("Audio417956_PlaylistManager");
    }
    
    /**
     * Builds a LOAD request with a maximum age of 0, which skips the age check in loadPlaylist, so
     * a saved playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.janedoe.eminemluckyyou.Audio417956.PlaylistManager.action.LOAD", null, context, Audio417956_PlaylistManager.class);
        
        intent.putExtra("com.janedoe.eminemluckyyou.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.janedoe.eminemluckyyou.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns null when the playlist is stale, missing or unreadable. It also returns null when
     * the header read is cancelled, and then no status is set, so it stays LOADING; a failed read
     * sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        // Stored in the field rather than a local so onStartCommand and onDestroy can cancel this
        // read from the main thread.
        loader = new Playlist.PlaylistLoader();
        
        if (loader != null)
        {
            try
            {
                // Captured before open so the age is measured from the request time, not from
                // after the header was read.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                
                if (!loader.isCancelled() && !loader.isFailed())
                {
                    // Example: with a maximum age of 86,400,000 ms, a playlist stamped 90,000,000
                    // ms before now is STALE and null is returned; a timestamp later than now
                    // gives a negative age and is STALE too.
                    long age = now - loader.timestamp;
                    
                    // A positive maximum age rejects playlists saved too long ago
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // This notification happens here, before onHandleIntent's cancellation
                        // check, so a load later reported as CANCELLED_LOADING may already have
                        // been passed on.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }
    
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        // Falls back to UNKNOWN when no status has been persisted yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.janedoe.eminemluckyyou.Audio417956.PlaylistManager", MODE_PRIVATE);
        
        if (prefs != null && prefs.contains("STATUS"))
        {
            // The stored text must match a PlaylistStatus constant, since valueOf throws
            // IllegalArgumentException otherwise; setStatus writes only name() values.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
    
    public static String getActionPrefix()
    {
        // Common start of the action and broadcast names this service uses, so callers can build
        // or filter them; the extra keys use a different prefix.
        return "com.janedoe.eminemluckyyou.Audio417956.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
        // Replaces the shared playlist directly, with no status change or broadcast.
        currentPlaylist = playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename)
    {
        // Stays false on a null or empty argument and on a write failure, so each of those ends
        // below with ERROR_SAVING and an error broadcast.
        boolean saved = false;
        
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means a later CANCEL marks this writer cancelled, while
            // onDestroy leaves it alone as long as the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            
            if (loader != null)
            {
                try
                {
                    loader.write(this, filename);
                    
                    saved = true;  
                    // SAVED is persisted before the broadcast so receivers reading the status see
                    // the final value.
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction("com.janedoe.eminemluckyyou.Audio417956.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.janedoe.eminemluckyyou.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intent);
                }
                catch (IOException e) 
                {
                    e.printStackTrace();
                }
            }
        }
        
        if (!saved)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    private void setStatus(PlaylistStatus status)
    {
        // The field is updated first because broadcastError copies it into its intent.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.janedoe.eminemluckyyou.Audio417956.PlaylistManager", MODE_PRIVATE);
        
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a static getStatus call from another component
                // sees the new value once this returns.
                editor.commit();
            }
        }
    }
    
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.janedoe.eminemluckyyou.Audio417956.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the field, so callers set the failure status with setStatus before calling this.
        intent.putExtra("com.janedoe.eminemluckyyou.PlaylistManager.extra.STATUS", status.name());
        
        if (filename != null)
        {
            intent.putExtra("com.janedoe.eminemluckyyou.PlaylistManager.extra.FILENAME", filename);
        }
        
        if (playlistId != null)
        {
            intent.putExtra("com.janedoe.eminemluckyyou.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        
        broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
        // These checks read the persisted value, so they work without a service instance and
        // report the last status written even after the service stopped.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before onHandleIntent runs, as every result path broadcasts through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        // A save in progress is not cancelled here so the file write can finish; loads and
        // expansions are.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isPending() || loader.isRunning()))
            {
                loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
            }
        }
        
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        
        super.onDestroy();    
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            
            if ("com.janedoe.eminemluckyyou.Audio417956.PlaylistManager.action.LOAD".equals(action))
            {
                // Persisted before validation so static callers see LOADING for the whole request.
                setStatus(PlaylistStatus.LOADING);
                
                String filename = intent.getStringExtra("com.janedoe.eminemluckyyou.PlaylistManager.extra.FILENAME");
                // Defaults to 86,400,000 ms, which is 24 hours, when the extra is absent;
                // createLoadIntent always supplies 0.
                long maxAgeMillis = intent.getLongExtra("com.janedoe.eminemluckyyou.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // CANCEL only sets flags from the main thread, so they are checked once the read
                // returns; a cancelled load reports CANCELLED_LOADING even when a playlist was
                // read.
                if (cancelled || loader != null && loader.isCancelled() 
                        || expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.janedoe.eminemluckyyou.Audio417956.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Publishing the playlist before the broadcast lets receivers fetch it
                        // through getCurrentPlaylist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.janedoe.eminemluckyyou.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.janedoe.eminemluckyyou.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.janedoe.eminemluckyyou.Audio417956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell why nothing loaded.
                    broadcastIntent.putExtra("com.janedoe.eminemluckyyou.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.janedoe.eminemluckyyou.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if ("com.janedoe.eminemluckyyou.Audio417956.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                
                // Snapshot of the shared playlist; its id, name and metadata seed the expander.
                final Playlist playlistTemplate = currentPlaylist;
                final String playlistTemplateId = playlistTemplate != null ? playlistTemplate.id : null;
                
                if (playlistTemplate == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                
                // Each id must name a string-array resource; the four arrays are passed to expand
                // together.
                int filesResourceId = intent.getIntExtra("com.janedoe.eminemluckyyou.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResourceId = intent.getIntExtra("com.janedoe.eminemluckyyou.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResourceId = intent.getIntExtra("com.janedoe.eminemluckyyou.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResourceId = intent.getIntExtra("com.janedoe.eminemluckyyou.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.janedoe.eminemluckyyou.PlaylistManager.extra.FILENAME");
                // An empty filename disables saving; a null filename leaves the choice to the
                // extra, and if saving is requested savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpand = "".equals(filename) ? false :
                    intent.getBooleanExtra("com.janedoe.eminemluckyyou.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist playlist = null;
                Resources resources;
                
                // A CANCEL that arrived before this request started stops it before any resources
                // are read.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistTemplate.id);
                    return;
                }
                else if (playlistTemplate != null)
                {
                    resources = getResources();
                    
                    if (resources != null)
                    {
                        expander = new Playlist.PlaylistExpander(playlistTemplate.id, playlistTemplate.name);
                        
                        if (expander != null)
                        {
                            String[] files = resources.getStringArray(filesResourceId);
                            String[] titles = resources.getStringArray(titlesResourceId);
                            String[] descriptions = resources.getStringArray(descriptionsResourceId);
                            String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                    
                            // Only these four fields plus the template's id and name are carried
                            // into the expander.
                            expander.artist = playlistTemplate.artist;
                            expander.artwork = playlistTemplate.artwork;
                            expander.description = playlistTemplate.description;
                            expander.album = playlistTemplate.album;
                            
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                
                // Checked after expand returns because onStartCommand can cancel the expander
                // while it runs on this thread.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistTemplateId);
                    return;
                }
                
                if (playlist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    
                    if (playlist != null)
                    {    
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.janedoe.eminemluckyyou.Audio417956.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the template, so a following SAVE or
                        // EXPAND works on it.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.janedoe.eminemluckyyou.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    
                    if (saveAfterExpand)
                    {
                        // Runs after the EXPANDED broadcast and moves the status on to SAVED or
                        // ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistTemplateId);
                }
            }
            else if ("com.janedoe.eminemluckyyou.Audio417956.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current when this intent reaches the worker, which
                // may be one an earlier EXPAND just produced.
                Playlist savedPlaylist = currentPlaylist;
                String filename = intent.getStringExtra("com.janedoe.eminemluckyyou.PlaylistManager.extra.FILENAME");

                savePlaylist(savedPlaylist, filename);
            }
            else if ("com.janedoe.eminemluckyyou.Audio417956.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            // Runs on the main thread as soon as the intent is delivered, ahead of the queue, so
            // it can reach a load or expansion already running in onHandleIntent.
            if ("com.janedoe.eminemluckyyou.Audio417956.PlaylistManager.action.CANCEL".equals(intent.getAction()))
            {
                cancelled = true;
                if (loader != null)
                    loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
                
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf(); 
            }
        }
        // The superclass still queues the CANCEL intent, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
