/*
 * Keeps a map of audio items for the current cache file, keyed by the URI each item is downloaded
 * from, and starts the download, loader, saver and updater services through intents. Their local
 * broadcasts come back to four inner receivers, which update item states, a set of pending
 * download URIs, an active download count and the foreground progress notification, then
 * rebroadcast results to other components. Maps are shared through a static registry keyed by
 * cache file name, so a map can outlive this service instance and be found again by key. Item
 * changes stamp lastChangeTime, and saves compare it with lastSaveTime to decide whether a save is
 * needed. onCreate must run first, because every broadcast helper uses the broadcast manager set
 * there.
 */
package com.jalrora.eminemluckyyou;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.jalrora.eminemluckyyou.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Our audio cache service.
 */
public class AudioCacheService extends Service implements AudioCacheController {
    /** Static so we don't lose track of the maps. */
    private static Map< String, AudioCacheMap > cacheMaps;
    /** The current map name. */
    private String currentFile = "";
    /** The file we need to load next. */
    private String pendingFile = "";
    /** The file we're currently loading. */
    private String loadingFile;
    /** The file we're currently saving. */
    private String savingFile;
    /** The timestamp of the last save we did. */
    private long lastSaveTime;
    /** When the running save started. */
    private long savingTime;
    /** The timestamp of the last change. */
    private long lastChangeTime;
    /** Listens for broadcasts about our downloads. */
    private FileDownloaderReceiver downloaderReceiver;
    /** Listens for broadcasts about our cache save operations. */
    private AudioCacheSaverReceiver saverReceiver;
    /** Listens for broadcasts about our cache load operations. */
    private AudioCacheLoaderReceiver loaderReceiver;
    /** Listens for broadcasts about our updater operations. */
    private AudioCacheUpdaterReceiver updaterReceiver;
    /** Our broadcast manager. */
    LocalBroadcastManager
            broadcastManager;
    /** Our notification manager. */
    private NotificationManager notificationManager;
    /** Our download notification builder. */
    private NotificationCompat.Builder notificationBuilder;
    /** Our number of active downloads. */
    private int activeDownloads;
    /** The set of files we are currently downloading. */
    private Set< String > pendingDownloads;
    /** Listener for external consumers. */
    private StatusListener listener;

    /**
     * Registers a map under a key in the static registry, or removes the key when the map is null;
     * a null or empty key does nothing. The registry is a ConcurrentHashMap, which rejects null
     * values, so the null case must go through remove. The saver intent carries only the key, so
     * startSaver registers the map here just before starting the saver.
     */
    public static void putCacheMap( final String key, final AudioCacheMap map ) {
        if (key != null && key.length() > 0) {
            // The registry is created on first use, so getCacheMap must tolerate it still being
            // null.
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap< >();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put( key, map );
                } else {
                    cacheMaps.remove( key );
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, when nothing has been registered yet, or when the key
     * is absent. setCurrentFile takes null to mean the file still has to be loaded.
     */
    public static AudioCacheMap getCacheMap( final String key ) {
        if (key != null && key.length() > 0 && cacheMaps != null) {
            return cacheMaps.get( key );
        }
        return null;
    }

    /**
     * Records in private preferences, under "notfound_" plus the file name, that a cache file is
     * known to be missing; preloadItem reads the same key and skips such files. The flag is only
     * ever written as true, and nothing here clears it.
     */
    private static void markFileNotFound( final Context context, final String key ) {
        if (key != null && key.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences( "AudioCacheService", Context.MODE_PRIVATE );
            if (sp != null) {
                SharedPreferences.Editor ed = sp.edit();
                if (ed != null) {
                    ed.putBoolean( "notfound_" + key, true );
                    // apply writes to disk in the background, but the in-memory value is visible
                    // at once to the getBoolean call in preloadItem.
                    ed.apply();
                }
            }
        }
    }

    /** Our map listener so we can send broadcasts for deleted files. */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        /**
         * Called by the cache map when the file of an entry has been deleted.
         *
         * @param fromUri     The original URL that was downloaded from
         * @param filePath    The path of the deleted file
         * @param successful  True if the delete was successful
         */
        @Override
        public final void onEntryDeleted( final String fromUri, final String filePath, final boolean successful ) {
            // Only the broadcast is sent here; unlike the callback in deleteItem, the entry's
            // cached flag and state are left as the map set them.
            if (successful) {
                broadcastDeleted( fromUri, filePath );
            } else {
                // The failure is reported as an ERROR broadcast whose FILE extra carries the
                // source URI and whose message names the path.
                broadcastError( fromUri, getString( R.string.unable_to_delete_file, filePath ) );
            }
        }
    };

    /** The map of the current file name. */
    AudioCacheMap cacheMap = new AudioCacheMap( mapListener );

    /** Our status change listener to broadcast these. */
    private StatusListener itemListener = new StatusListener() {
        /**
         * Called when an item status changes.
         *
         * @param fileName  The filename of the item
         * @param cs        its new status
         */
        @Override
        public final void onStatusChanged( final String fileName, final CacheState cs ) {
            // This stamp is what makes hasUnsavedChanges true, so every item state change marks
            // the map dirty. For example, if the last save covered time 1000 and a change arrives
            // at 1500, then 1500 > 1000 and the next saveIfChanged starts a saver.
            lastChangeTime = System.currentTimeMillis();
            Intent broadcast = new Intent();
            broadcast.setAction( "com.jalrora.eminemluckyyou.AudioCache.broadcast.STATUS_CHANGE" );
            broadcast.addCategory( "android.intent.category.DEFAULT" );
            // The state travels as the enum constant's name, so receivers can turn it back with
            // CacheState.valueOf.
            broadcast.putExtra( "com.jalrora.eminemluckyyou.extra.STATUS", cs.name() );
            broadcast.putExtra( "com.jalrora.eminemluckyyou.extra.FILE", fileName );
            broadcastManager.sendBroadcast( broadcast );
            // The external listener, when set, is told after the local broadcast has been sent, on
            // the same thread.
            if (listener != null) {
                listener.onStatusChanged( fileName, cs );
            }
        }
    };

    /**
     * Called to save the map if it has any unsaved changes.
     */
    private void saveIfChanged() {
        // Skips the saver when nothing changed since the last confirmed save; onDestroy and the
        // points where the download count reaches zero rely on this.
        if (hasUnsavedChanges()) {
            startSaver( currentFile, cacheMap );
        }
    }

    /**
     * Called to start the saver if it's not already running.
     *
     * @param key      The map key
     * @param saveMap  The map to save
     */
    private void startSaver( final String key, final AudioCacheMap saveMap ) {
        // If we are already saving for this key, skip
        if (key != null && key.length() > 0 && saveMap != null && !key.equals(savingFile)) {
            // The guard drops, rather than queues, a second request for a key that is already
            // being saved. Changes made meanwhile are not lost: the SAVED handler sets
            // lastSaveTime to savingTime, so they still count as unsaved.
            Intent saver = new Intent( this, AudioCacheSaver.class );
            // The map is registered under the key before the saver starts, because the intent
            // passes only the file name.
            putCacheMap( key, saveMap );
            saver.putExtra( "com.jalrora.eminemluckyyou.extra.FILENAME", key );
            savingFile = key;
            // Taken at the start rather than at the end, so any change stamped while the saver
            // runs stays newer than lastSaveTime.
            savingTime = System.currentTimeMillis();
            // On Android 8 and later, a service started this way has to call startForeground
            // within a short time, a rule that the started saver must meet.
            ContextCompat.startForegroundService(this, saver);
        }
    }

    /**
     * Called to start the loader if it's not already running.
     *
     * @param key  The map key
     */
    final void startLoader( final String key ) {
        // If we are already loading this key, skip
        if (key != null && key.length() > 0 && !key.equals(loadingFile)) {
            // The loadingFile guard keeps one load per key; it is cleared only by the loader
            // receiver on cancel, error, not found, or a LOADED for the current file.
            Intent loader = new Intent(this, AudioCacheLoader.class);
            loader.putExtra( "com.jalrora.eminemluckyyou.extra.FILENAME", key );
            loadingFile = key;
            // The loader is started as an ordinary service, unlike the saver and the updater.
            startService( loader );
            if (key.equals( pendingFile )) {
                // A load started for the pending file satisfies it, so pendingFile is emptied to
                // stop the saver receiver from loading it a second time.
                pendingFile = "";
            }
        }
    }

    /**
     * Called to set the current cache map file.
     *
     * @param fileName    Name of the new current cache
     * @param mergeItems  True to merge the current map's items into an already loaded map
     */
    private void setCurrentFile( final String fileName, final boolean mergeItems ) {
        // Check for our active map and see if we have there already
        AudioCacheMap activeLoaded = getCacheMap( fileName );
        // With no map registered yet, a new map (holding the current items when mergeItems is set)
        // is registered and made current at once, so item calls made during the load land in it.
        if (activeLoaded == null) {
            // We don't, create a new one and load it
            AudioCacheMap previousMap = cacheMap;
            // The new map starts without a status listener, so the next line attaches it;
            // otherwise item changes would neither broadcast nor mark the map dirty.
            cacheMap = new AudioCacheMap( mapListener );
            cacheMap.statusListener = itemListener;
            // With mergeItems false, the previous map is simply dropped from this field;
            // selectItem has already registered it under its old key, so it can be found again.
            if (mergeItems && previousMap != null) {
                cacheMap.mergeFrom( previousMap );
            }
            // When the loader later reports LOADED for this file, setCurrentFile runs again with
            // mergeItems true and reaches the other branch through this registration. If a
            // different map object is registered by then, the current map's items are merged into
            // that one.
            putCacheMap( fileName, cacheMap );
            startLoader( fileName );
        } else {
            // We do, make sure it has our listeners and use it
            activeLoaded.mapListener = mapListener;
            activeLoaded.statusListener = itemListener;
            if (mergeItems) {
                // Copy in the active cache items from the current map
                if (cacheMap != null && activeLoaded != cacheMap) {
                    activeLoaded.mergeFrom( cacheMap );
                }
            }
            cacheMap = activeLoaded;
        }
        // currentFile changes only after cacheMap is in place, so the two always describe the same
        // cache file.
        currentFile = fileName;
    }

    /**
     * Called to see if there are any unsaved changes.
     *
     * @return  True if there are, else false
     */
    private boolean hasUnsavedChanges() {
        // Both stamps start at zero, so a fresh service reports no unsaved changes until some item
        // changes. Example: change at 1200 and save started at 1000 gives true; a save started at
        // 1300 and confirmed gives false.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Called to get or create our notification builder.
     *
     * @return android.support.v4.app.NotificationCompat.Builder
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and kept; later calls to setContentText and setProgress change this same
        // builder, so the next build reflects the latest progress. Its channel id matches the
        // channel created in onCreate.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder( getApplicationContext(), "audio_cache")
                .setContentTitle( getString( R.string.status_downloading ) )
                .setCategory( NotificationCompat.CATEGORY_SERVICE )
                .setSmallIcon( android.R.drawable.stat_sys_download )
                .setTicker( "" )
                .setOnlyAlertOnce( true )
                .setOngoing( true )
                .setShowWhen( false );
        }
        // Callers share this one builder, so text or progress set by one caller carries over into
        // the next build unless it is set again.
        return notificationBuilder;
    }

    /**
     * Called to save the cache to the given file.
     *
     * @param fileName         The file to save
     */
    private void saveCache( final String fileName ) {
        // Always save, even if we probably haven't changed it, for whoever
        // is calling this.
        startSaver( fileName, cacheMap );
    }

    /**
     * Called to track a URI that is being downloaded.
     *
     * @param fromUri  The URI downloaded from
     */
    private void addPendingDownload( final String fromUri ) {
        // The set is created on first use; the receivers set it back to null once it empties,
        // which is why isPendingDownload checks for null. Adding a URI that is already present
        // changes nothing.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add( fromUri );
    }

    /**
     * Broadcast a general error.
     */
    final void broadcastLoadError() {
        // An ERROR broadcast with an empty FILE and no message; it reports load and save failures,
        // and download failures that came without a message.
        Intent broadcast = new Intent();
        broadcast.setAction( "com.jalrora.eminemluckyyou.AudioCache.broadcast.ERROR" );
        broadcast.addCategory( "android.intent.category.DEFAULT" );
        broadcast.putExtra( "com.jalrora.eminemluckyyou.extra.FILE", "" );
        broadcastManager.sendBroadcast( broadcast );
    }

    /**
     * Broadcast that a file has been downloaded.
     *
     * @param fromUri        The original URL that was downloaded from
     * @param fileName       The filename of the downloaded item
     */
    final void broadcastDownloaded( final String fromUri, final String fileName ) {
        Intent broadcast = new Intent();
        broadcast.setAction( "com.jalrora.eminemluckyyou.AudioCache.broadcast.DOWNLOADED" );
        broadcast.addCategory( "android.intent.category.DEFAULT" );
        // DOWNLOADED, DELETED and ALREADY_IN_CACHE all use the same FROM_URI and TO_PATH extras,
        // so a receiver can read them the same way.
        broadcast.putExtra( "com.jalrora.eminemluckyyou.extra.FROM_URI", fromUri );
        broadcast.putExtra( "com.jalrora.eminemluckyyou.extra.TO_PATH", fileName );
        broadcastManager.sendBroadcast( broadcast );
    }

    /**
     * Broadcast that a file has been deleted.
     *
     * @param fromUri        The original URL that was downloaded from
     * @param fileName       The filename of the downloaded item
     */
    final void broadcastDeleted( final String fromUri, final String fileName ) {
        Intent broadcast = new Intent();
        broadcast.setAction( "com.jalrora.eminemluckyyou.AudioCache.broadcast.DELETED" );
        // The DEFAULT category is added to every broadcast, matching the category the filters in
        // onCreate require.
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra( "com.jalrora.eminemluckyyou.extra.FROM_URI", fromUri );
        broadcast.putExtra( "com.jalrora.eminemluckyyou.extra.TO_PATH", fileName );
        broadcastManager.sendBroadcast( broadcast );
    }

    /**
     * Broadcast that we've finished loading the cache.
     *
     * @param fileName      The file that we've loaded
     */
    final void broadcastLoaded( final String fileName ) {
        Intent broadcast = new Intent();
        broadcast.setAction( "com.jalrora.eminemluckyyou.AudioCache.broadcast.LOADED" );
        broadcast.addCategory( "android.intent.category.DEFAULT" );
        // FILENAME here is the cache file's name, not an item path.
        broadcast.putExtra( "com.jalrora.eminemluckyyou.extra.FILENAME", fileName );
        broadcastManager.sendBroadcast( broadcast );
    }

    /**
     * Broadcast that loading or saving a cache file has been cancelled.
     *
     * @param fileName      The cache file concerned
     */
    final void broadcastCancelled( final String fileName ) {
        Intent broadcast = new Intent();
        broadcast.setAction( "com.jalrora.eminemluckyyou.AudioCache.broadcast.CANCELLED" );
        broadcast.addCategory( "android.intent.category.DEFAULT" );
        // Sent for both load and save cancellations, which carry the same extra.
        broadcast.putExtra( "com.jalrora.eminemluckyyou.extra.FILENAME", fileName );
        broadcastManager.sendBroadcast( broadcast );
    }

    /**
     * Broadcast that we've encountered an error.
     *
     * @param fromUri       The original URI for the item
     * @param errorMessage  The message describing the error
     */
    final void broadcastError( final String fromUri, final String errorMessage ) {
        Intent broadcast = new Intent();
        broadcast.setAction( "com.jalrora.eminemluckyyou.AudioCache.broadcast.ERROR" );
        broadcast.addCategory( "android.intent.category.DEFAULT" );
        // Unlike load errors, this names the item: FILE holds the source URI rather than a file
        // path.
        broadcast.putExtra( "com.jalrora.eminemluckyyou.extra.ERROR_MESSAGE", errorMessage );
        broadcast.putExtra( "com.jalrora.eminemluckyyou.extra.FILE", fromUri );
        broadcastManager.sendBroadcast( broadcast );
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built around this instance, which gives bound clients
        // direct access to the public item methods.
        return new ServiceBinder< AudioCacheService >(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first; every broadcast helper and receiver registration below uses this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService( Context.NOTIFICATION_SERVICE );
        // Notification channels exist only on Android 8 and later; on older versions
        // NotificationCompat ignores the channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString( R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW );
            // Low importance, hidden on the lock screen, and with no badge, lights or vibration,
            // so progress updates stay quiet.
            notificationChannel.setLockscreenVisibility( Notification.VISIBILITY_SECRET );
            notificationChannel.setShowBadge( false );
            notificationChannel.enableLights( false );
            notificationChannel.enableVibration( false );
            notificationManager.createNotificationChannel( notificationChannel );
        }
        // The field initializer has already created a map, so it is replaced only if it is null or
        // the shared EMPTY map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap( mapListener );
        }
        // The initializer's map is built without a status listener; without this line, changes to
        // items in it would never broadcast or stamp lastChangeTime.
        cacheMap.statusListener = itemListener;
        // Create the download receiver
        if (downloaderReceiver == null) {
            // The downloader's five result broadcasts all go to one receiver, which tells them
            // apart by action.
            IntentFilter intentFilter = new IntentFilter( "com.jalrora.eminemluckyyou.FileDownloader.broadcast.DOWNLOADED" );
            intentFilter.addAction( "com.jalrora.eminemluckyyou.FileDownloader.broadcast.DOWNLOADING" );
            intentFilter.addAction( "com.jalrora.eminemluckyyou.FileDownloader.broadcast.PROGRESS" );
            intentFilter.addAction( "com.jalrora.eminemluckyyou.FileDownloader.broadcast.CANCELLED" );
            intentFilter.addAction( "com.jalrora.eminemluckyyou.FileDownloader.broadcast.ERROR" );
            intentFilter.addCategory( "android.intent.category.DEFAULT" );
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver( downloaderReceiver, intentFilter );
            }
        }
        // Create the save receiver
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter( "com.jalrora.eminemluckyyou.AudioCacheSaver.broadcast.SAVED" );
            intentFilter.addAction( "com.jalrora.eminemluckyyou.AudioCacheSaver.broadcast.CANCELLED" );
            intentFilter.addAction( "com.jalrora.eminemluckyyou.AudioCacheSaver.broadcast.ERROR" );
            intentFilter.addCategory( "android.intent.category.DEFAULT" );
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver( saverReceiver, intentFilter );
                // The field starts as null; resetting it to an empty string gives startSaver a
                // defined value to compare keys against.
                savingFile = "";
            }
        }
        // Create the load receiver
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.jalrora.eminemluckyyou.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction( "com.jalrora.eminemluckyyou.AudioCacheLoader.broadcast.FILE_NOT_FOUND" );
            intentFilter.addAction( "com.jalrora.eminemluckyyou.AudioCacheLoader.broadcast.CANCELLED" );
            intentFilter.addAction( "com.jalrora.eminemluckyyou.AudioCacheLoader.broadcast.ERROR" );
            intentFilter.addCategory( "android.intent.category.DEFAULT" );
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver( loaderReceiver, intentFilter );
                // Cleared for the same reason, so startLoader compares keys against an empty
                // string.
                loadingFile = "";
            }
        }
        // Create the updater receiver
        if (updaterReceiver == null) {
            // The updater reports on downloads that were forwarded because they belonged to a
            // cache file other than the current one.
            IntentFilter intentFilter = new IntentFilter( "com.jalrora.eminemluckyyou.AudioCacheUpdater.broadcast.SAVED" );
            intentFilter.addAction( "com.jalrora.eminemluckyyou.AudioCacheUpdater.broadcast.CANCELLED" );
            intentFilter.addAction( "com.jalrora.eminemluckyyou.AudioCacheUpdater.broadcast.ERROR" );
            intentFilter.addCategory( "android.intent.category.DEFAULT" );
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver( updaterReceiver, intentFilter );
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no result broadcast can reach a service whose map
        // is being torn down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver( downloaderReceiver );
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver( saverReceiver );
            saverReceiver = null;
            // Clearing savingFile here means the saveIfChanged call below is not skipped, even if
            // an earlier save for the same key is still running.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver( loaderReceiver );
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver( updaterReceiver );
            updaterReceiver = null;
        }
        // This must run before cacheMap is cleared, because it passes the current map to the
        // saver.
        saveIfChanged();
        if (cacheMap != null) {
            // The map may stay in the static registry after this instance is gone, so its
            // callbacks into this service are removed.
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }
        // After this, the item accessors fall back to their empty results, and download and delete
        // requests return false.
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Only the base class behaviour runs; no maps are released.
        super.onLowMemory();
    }

    @Override
    public int onStartCommand( final Intent intent, final int flags, final int startId ) {
        // Dispatches on the action string; each branch reads its own extras.
        final String action = intent.getAction();
        if (action.equals( "com.jalrora.eminemluckyyou.AudioCache.action.START" )) {
            // Starting the service is all this action does
        } else if (action.equals( "com.jalrora.eminemluckyyou.AudioCache.action.SAVE_CACHE" )) {
            String fileName = intent.getStringExtra( "com.jalrora.eminemluckyyou.extra.FILENAME" );
            // A missing or empty FILENAME falls back to the current file. If both are empty,
            // fileName stays null or empty, and startSaver ignores it.
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
                fileName = currentFile;
            }
            boolean onlyChanged = intent.getBooleanExtra( "com.jalrora.eminemluckyyou.extra.ONLY_IF_CHANGED", false );
            // Without ONLY_IF_CHANGED every request saves. With it, a save happens only when the
            // map is dirty; for example, lastChangeTime 900 and lastSaveTime 1000 means no save.
            if (!onlyChanged || hasUnsavedChanges()) {
                saveCache( fileName );
            }
        } else if (action.equals( "com.jalrora.eminemluckyyou.AudioCache.action.LOAD_CACHE" )) {
            String fileName = intent.getStringExtra( "com.jalrora.eminemluckyyou.extra.FILENAME" );
            if ((fileName == null || fileName.length() == 0) &&
                    currentFile != null && currentFile.length() > 0) {
                fileName = currentFile;
            }
            // startLoader ignores an empty name and a name that is already loading.
            startLoader( fileName );
        } else if (action.equals( "com.jalrora.eminemluckyyou.AudioCache.action.SET_ITEM" )) {
            // Not handled by this service
        } else if (action.equals( "com.jalrora.eminemluckyyou.AudioCache.action.DOWNLOAD" )) {
            String fromUri = intent.getStringExtra( "com.jalrora.eminemluckyyou.extra.FROM_URI" );
            boolean shouldOverwrite = intent.getBooleanExtra( "com.jalrora.eminemluckyyou.extra.OVERWRITE", false );
            boolean autoplay = intent.getBooleanExtra( "com.jalrora.eminemluckyyou.extra.AUTOPLAY", false );
            PendingIntent autoplayIntent = intent.getParcelableExtra( "com.jalrora.eminemluckyyou.extra.AUTOPLAY_INTENT" );
            // The boolean result is not used here. When the cache is unavailable, no broadcast is
            // sent for this request.
            downloadItem( fromUri, shouldOverwrite, autoplay, autoplayIntent );
        } else if (action.equals( "com.jalrora.eminemluckyyou.AudioCache.action.DELETE" )) {
            String fromUri = intent.getStringExtra( "com.jalrora.eminemluckyyou.extra.FROM_URI" );
            // The result is likewise not used; the outcome is reported only through the DELETED or
            // ERROR broadcasts sent later.
            deleteItem( fromUri );
        }
        // START_NOT_STICKY tells the system not to recreate the service after it is killed unless
        // new start requests are waiting.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }

    /**
     * These item accessors delegate to the current map. Each one does nothing, or returns an empty
     * item, false or an empty string, once onDestroy has cleared it.
     */
    public final void setItemFlag( String fromUri, boolean newFlag ) {
        if (cacheMap != null) {
            cacheMap.setCached( fromUri, newFlag );
        }
    }

    public final void setItemProgress( String fromUri, int newProgress ) {
        if (cacheMap != null) {
            cacheMap.setProgress( fromUri, newProgress );
        }
    }

    public final void setItemState( String fromUri, CacheState newState ) {
        if (cacheMap != null) {
            cacheMap.setState( fromUri, newState );
        }
    }

    public final CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem( fromUri );
        }
        return CacheItem.empty();
    }

    public final boolean isTracked(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isTracked( fromUri );
        }
        return false;
    }

    public final boolean isCached(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isCached( fromUri );
        }
        return false;
    }

    public final String getFilePath( String fromUri ) {
        if (cacheMap != null) {
            return cacheMap.getFilePath( fromUri );
        }
        return "";
    }

    /**
     * Switches the current cache file. For example, with "a" current and "b" selected, the map of
     * "a" is registered and saved, and then "b" is taken from the registry or loaded into a new
     * empty map. If no file is current yet, the unnamed map's items are merged into the map for
     * the chosen name, so items added before any selection are kept.
     */
    public final void selectItem(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                // Nothing to do if already current
                if (fileName.equals( currentFile )) {
                    return;
                }
                // Without a current file, just take over the map
                if (currentFile == null || currentFile.length() <= 0) {
                    setCurrentFile( fileName, true );
                    return;
                }
                // Save the current map before switching
                putCacheMap( currentFile, cacheMap );
                // saveCache saves even if nothing has changed, so switching always writes the map
                // being left.
                saveCache( currentFile );
            }
            // Reached also when cacheMap is null, for example after onDestroy; the new map is then
            // built without merging.
            setCurrentFile( fileName, false );
        }
    }

    /**
     * Called to check to see if a download is pending for the given file.
     *
     * @param fromUri  The URI that may be being downloaded
     * @return          True if so
     */
    final boolean isPendingDownload( final String fromUri ) {
        // Both null checks are needed: the set is null whenever nothing is pending, and ArraySet
        // lookups are only meaningful for a real URI.
        return pendingDownloads != null &&
                fromUri != null && pendingDownloads.contains( fromUri );
    }

    /**
     * A plain download request, with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean queueDownload( String fromUri ) {
        return downloadItem( fromUri,
                false,
                false,
                null);
    }

    /**
     * Returns true if the URI is already pending, is already cached with its file on disk, or has
     * just been handed to the downloader. Returns false when there is no map, the URI is null or
     * empty, or the cache is unavailable. A cached entry whose file has gone missing is downloaded
     * again.
     */
    public final boolean downloadItem(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // If already pending, nothing to do
        if (isPendingDownload(fromUri)) {
            return true;
        }
        // The notification is built before the checks but is used only when a download actually
        // starts.
        Notification downloadNotification = getNotificationBuilder()
                .setContentText( "" )
                .build();

        // Do we have a cache map?
        if (cacheMap != null) {
            // And is this a valid fromUri entry?
            if (fromUri != null && fromUri.length() > 0) {
                // And is this item already in the cache?
                if (!overwrite && cacheMap.isCached( fromUri )) {
                    // Yes, see if the file actually exists
                    String filePath = cacheMap.getFilePath( fromUri );
                    // The map may still say cached after the file was removed outside the app, so
                    // the file's existence is checked as well.
                    File file = new File(filePath);
                    if (file.exists()) {
                        // It does, so the item is ready
                        cacheMap.setState( fromUri, CacheState.READY );
                        Intent broadcast = new Intent();
                        broadcast.setAction( "com.jalrora.eminemluckyyou.AudioCache.broadcast.ALREADY_IN_CACHE" );
                        broadcast.addCategory( "android.intent.category.DEFAULT" );
                        broadcast.putExtra( "com.jalrora.eminemluckyyou.extra.FROM_URI", fromUri );
                        broadcast.putExtra( "com.jalrora.eminemluckyyou.extra.TO_PATH", filePath );
                        // Already-cached items are reported with ALREADY_IN_CACHE instead of
                        // DOWNLOADED, and nothing is counted or added to the pending set.
                        broadcastManager.sendBroadcast( broadcast );
                        return true;
                    }
                }
                // And are we allowed to use the cache? If not, fail for the caller to handle
                if (CacheSettings.isCacheAvailable()) {
                    // QUEUED is set before the downloader starts, so cancelDownload accepts the
                    // item straight away.
                    cacheMap.setState( fromUri, CacheState.QUEUED );
                    // The mkdirs result is not used; if the directory already exists, the call
                    // changes nothing.
                    new File( cacheMap.getDirectory() ).mkdirs();
                    String newFileName = cacheMap.createFileName( fromUri );
                    // A fresh file name is stored even when overwriting, and TO_PATH below reads
                    // it back through getFilePath, so this must come before the intent is built.
                    cacheMap.setFileName( fromUri, newFileName );

                    Intent service = new Intent(this, FileDownloader.class);
                    service.putExtra( "com.jalrora.eminemluckyyou.extra.FROM_URI", fromUri );
                    service.putExtra( "com.jalrora.eminemluckyyou.extra.TO_PATH", cacheMap.getFilePath( fromUri ) );
                    // Asks the server for audio, and the list below names text/html as an
                    // unacceptable response type, so an HTML page is not accepted as the audio
                    // file.
                    service.putExtra( "com.jalrora.eminemluckyyou.extra.ACCEPT_HEADER", "audio/*" );
                    service.putExtra( "com.jalrora.eminemluckyyou.extra.AUTOPLAY", autoplay );
                    // Records which cache file was current when the download was requested; the
                    // downloader receiver compares it with currentFile to see whether the result
                    // still belongs to the active map.
                    service.putExtra( "com.jalrora.eminemluckyyou.extra.AUDIO_CACHE_FILENAME", currentFile );
                    service.putExtra( "com.jalrora.eminemluckyyou.extra.TIMESTAMP", System.currentTimeMillis() );
                    if (autoplayIntent != null) {
                        service.putExtra( "com.jalrora.eminemluckyyou.extra.AUTOPLAY_INTENT", autoplayIntent );
                    }
                    service.putExtra( "com.jalrora.eminemluckyyou.extra.OVERWRITE", false );
                    ArrayList< String > unacceptableMimeTypes = new ArrayList< String >();
                    unacceptableMimeTypes.add( "text/html" );
                    service.putStringArrayListExtra( "com.jalrora.eminemluckyyou.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes );

                    // Counted and in the foreground only here, where a download really starts.
                    ++activeDownloads;
                    // Uses the same notification id that PROGRESS updates later post to, so
                    // progress replaces this notification rather than adding a second one.
                    startForeground( R.id.audio_download_notification, downloadNotification );
                    startService( service );
                    // Recorded only after the downloader has been started, so a repeated request
                    // for the same URI returns early at the top of this method.
                    addPendingDownload( fromUri );
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Loads another cache file with MERGE_AND_DELETE, so that on LOADED its items are merged into
     * the current map and its file is deleted. Files marked missing and the current file are
     * skipped. This load does not set loadingFile, so it is not limited by startLoader's guard.
     */
    public final void preloadItem( final String fileName ) {
        if (fileName.length() > 0) {
            // Skip files that were not found before and the current file
            boolean previouslyNotFound = false;
            if (fileName.length() > 0) {
                SharedPreferences sp = getSharedPreferences( "AudioCacheService", Context.MODE_PRIVATE );
                if (sp != null) {
                    // Only merge loads that reported FILE_NOT_FOUND, or that were merged, set this
                    // flag, so a file missing once is never preloaded again.
                    previouslyNotFound = sp.getBoolean( "notfound_" + fileName, false );
                }
            }
            if (!previouslyNotFound) {
                if (!fileName.equals(currentFile)) {
                    Intent loader = new Intent(this, AudioCacheLoader.class);
                    loader.putExtra("com.jalrora.eminemluckyyou.extra.FILENAME", fileName);
                    loader.putExtra("com.jalrora.eminemluckyyou.extra.MERGE_AND_DELETE", true);
                    startService(loader);
                }
            }
        }
    }

    /**
     * Returns true for any cached entry and false otherwise, including when the cache is
     * unavailable. An existing file is deleted in the background and the outcome is reported
     * later. If the file is already gone, the entry is reset at once, and an entry with an empty
     * path is left as it is but still returns true.
     */
    public final boolean deleteItem( final String fromUri ) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (CacheSettings.isCacheAvailable()) {
                if (cacheMap.isCached( fromUri )) {
                    String filePath = cacheMap.getFilePath( fromUri );
                    if (filePath != null && filePath.length() > 0) {
                        File file = new File(filePath);
                        if (file.exists()) {
                            // The callback runs after the delete finishes and updates whatever map
                            // is current at that moment, which may differ from the map checked
                            // here.
                            new FileDeleter(new FileDeleter.DeleteCallback() {
                                @Override
                                public final void onDeleteResult(boolean successful) {
                                    if (successful) {
                                        // The entry stays in the map as READY but not cached, so a
                                        // later downloadItem for the same URI downloads it again.
                                        cacheMap.setCached( fromUri, false );
                                        cacheMap.setState( fromUri, CacheState.READY );
                                        broadcastDeleted( fromUri, filePath );
                                    } else {
                                        broadcastError( fromUri, getString( R.string.unable_to_delete_file, filePath ) );
                                    }
                                }
                            }).execute( filePath );
                            return true;
                        }
                        // The file is already gone, so just reset the entry
                        cacheMap.setCached( fromUri, false );
                        cacheMap.setState( fromUri, CacheState.READY );
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sends a cancel request to the downloader only while the item is QUEUED or DOWNLOADING. The
     * pending set, the counter and the state are updated later, when the CANCELLED broadcast comes
     * back.
     */
    public final void cancelDownload( final String fromUri ) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheState cs = cacheMap.getState( fromUri );
            if (cs == CacheState.QUEUED || cs == CacheState.DOWNLOADING ) {
                Intent service = new Intent("com.jalrora.eminemluckyyou.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                service.putExtra( "com.jalrora.eminemluckyyou.extra.FROM_URI", fromUri );
                service.putExtra( "com.jalrora.eminemluckyyou.extra.TIMESTAMP", System.currentTimeMillis() );
                // Carries the current file name so that the CANCELLED result can be matched with
                // currentFile, like other download results.
                service.putExtra( "com.jalrora.eminemluckyyou.extra.AUDIO_CACHE_FILENAME", currentFile );
                startService( service );
            }
        }
    }

    /**
     * Our FileDownloaderReceiver to receive file download broadcasts.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action checks that follow are separate ifs, not else-ifs, but each one matches a
            // different action, so at most one of them runs.
            String action = intent.getAction();
            // The cache file the download belongs to
            String fileName = intent.getStringExtra( "com.jalrora.eminemluckyyou.extra.AUDIO_CACHE_FILENAME" );
            // Example: a download starts while "a" is current, and the user then selects "b". Its
            // DOWNLOADED carries "a", so current is false. The map is then updated only if it
            // tracks the URI, and the result is also passed to the updater.
            boolean current = fileName != null && fileName.equals(currentFile);
            if ("com.jalrora.eminemluckyyou.FileDownloader.broadcast.DOWNLOADING".equals( action )) {
                final String fromUri = intent.getStringExtra( "com.jalrora.eminemluckyyou.extra.FROM_URI" );
                if (fromUri != null && fromUri.length() > 0) {
                    // Foreign results are still applied when the current map tracks the URI, for
                    // example after a map was merged in by a preload.
                    if (current || cacheMap.isTracked( fromUri )) {
                        String toPath = intent.getStringExtra("com.jalrora.eminemluckyyou.extra.TO_PATH");
                        cacheMap.setState( fromUri, CacheState.DOWNLOADING );
                        // Adds the URI to the pending set again in case it was missing; a URI
                        // already in the set is unaffected.
                        addPendingDownload( fromUri );
                        Intent broadcast = new Intent();
                        broadcast.setAction( "com.jalrora.eminemluckyyou.AudioCache.broadcast.DOWNLOADING" );
                        broadcast.addCategory( "android.intent.category.DEFAULT" );
                        broadcast.putExtra( "com.jalrora.eminemluckyyou.extra.FROM_URI", fromUri );
                        broadcast.putExtra( "com.jalrora.eminemluckyyou.extra.TO_PATH", toPath );
                        broadcastManager.sendBroadcast( broadcast );
                    }
                }
            }
            if ( "com.jalrora.eminemluckyyou.FileDownloader.broadcast.DOWNLOADED".equals( action )) {
                final String fromUri = intent.getStringExtra( "com.jalrora.eminemluckyyou.extra.FROM_URI" );
                if (fromUri != null && fromUri.length() > 0) {
                    // Update our map if the item belongs to it
                    if (current || cacheMap.isTracked( fromUri )) {
                        String toPath = intent.getStringExtra( "com.jalrora.eminemluckyyou.extra.TO_PATH" );
                        // Cached is set before DOWNLOADED, so listeners that react to the state
                        // change already see the entry as cached.
                        cacheMap.setCached( fromUri, true );
                        cacheMap.setState( fromUri, CacheState.DOWNLOADED );
                        boolean autoplay = intent.getBooleanExtra( "com.jalrora.eminemluckyyou.extra.AUTOPLAY", false );
                        // The caller's autoplay intent is fired only once the file is complete; if
                        // its target no longer exists, it is skipped silently.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra( "com.jalrora.eminemluckyyou.extra.AUTOPLAY_INTENT" );
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // The autoplay target is gone, nothing to play
                                }
                            }
                        }
                        // Only decrement the count if this download was counted
                        boolean decrement = true;
                        // Downloads for the current file were counted in downloadItem; foreign
                        // ones are decremented only while their URI is still pending, which keeps
                        // a download from being counted down twice.
                        if (!current) {
                            decrement = isPendingDownload( fromUri );
                        }

                        // Remove from pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove( fromUri );
                            if (pendingDownloads.isEmpty()) {
                                // The set is emptied to null so that isPendingDownload and
                                // addPendingDownload treat it as fresh.
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Update our number of active downloads for the current cache
                        if (decrement) {
                            // Example: with one active download, the count drops to 0, the map is
                            // saved if dirty, and stopForeground(true) also removes the progress
                            // notification. The clamp keeps the count from going below zero.
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground( true );
                            }
                        }
                    }
                    // Even when the current map also tracks the URI, the result is passed on, so
                    // the item is recorded in its own cache file too. In that case, the pending
                    // entry was removed above, so the updater's later SAVED report does not
                    // decrement a second time.
                    if (!current) {
                        // We are not the current file. In order to put this into the disk cache,
                        // we forward this broadcast to the audio cache updater service
                        String toPath = intent.getStringExtra( "com.jalrora.eminemluckyyou.extra.TO_PATH" );
                        if (fileName != null && fileName.length() > 0) {
                            if (fromUri != null && fromUri.length() > 0) {
                                if (toPath != null && toPath.length() > 0) {
                                    Intent updater = new Intent("com.jalrora.eminemluckyyou.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null, getApplicationContext(), AudioCacheUpdater.class);
                                    // The updater gets all of the downloader's extras, including
                                    // the autoplay ones, which it returns in its SAVED broadcast.
                                    updater.putExtras( intent.getExtras() );
                                    updater.putExtra( "com.jalrora.eminemluckyyou.extra.AUDIO_CACHE_FILENAME", fileName );
                                    updater.putExtra( "com.jalrora.eminemluckyyou.extra.KEY", fromUri );
                                    updater.putExtra( "com.jalrora.eminemluckyyou.extra.PATH", toPath );

                                    // Started as a foreground service, so on Android 8 and later
                                    // the updater must call startForeground soon after starting.
                                    ContextCompat.startForegroundService(AudioCacheService.this, updater);
                                }
                            }
                        }
                    }
                }
            }

            if ("com.jalrora.eminemluckyyou.FileDownloader.broadcast.PROGRESS".equals( action )) {
                final String fromUri = intent.getStringExtra( "com.jalrora.eminemluckyyou.extra.FROM_URI" );
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cacheMap.isTracked( fromUri )) {
                        // Both values default to 0 when absent, which gives an empty progress bar
                        // rather than an error.
                        long progressBytes = intent.getLongExtra( "com.jalrora.eminemluckyyou.extra.PROGRESS_BYTES", 0 );
                        long totalBytes = intent.getLongExtra( "com.jalrora.eminemluckyyou.extra.TOTAL_BYTES", 0 );
                        String filePath = intent.getStringExtra( "com.jalrora.eminemluckyyou.extra.TO_PATH" );
                        String displayName = "";
                        if (filePath != null) {
                            // Show only the last path segment
                            displayName = filePath;
                            // Keeps only the last path segment. For example,
                            // "/data/files/cache/track.mp3" becomes "track.mp3", a path using
                            // backslashes is split on the last one, and a name with no separator
                            // is shown whole.
                            int slashIndex = displayName.lastIndexOf('/');
                            if (slashIndex < 0) {
                                slashIndex = displayName.lastIndexOf('\\');
                            }
                            if (slashIndex >= 0) {
                                displayName = displayName.substring(slashIndex + 1);
                            }
                        }
                        // Update notification any time we need to update progress
                        Notification downloadNotification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress(( int ) totalBytes, ( int ) progressBytes, false)
                                .build();
                        // Posting with the startForeground id updates the foreground notification
                        // in place.
                        notificationManager.notify(R.id.audio_download_notification, downloadNotification);
                    }
                }
            }

            if ("com.jalrora.eminemluckyyou.FileDownloader.broadcast.CANCELLED".equals( action )) {
                final String fromUri = intent.getStringExtra( "com.jalrora.eminemluckyyou.extra.FROM_URI" );
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cacheMap.isTracked( fromUri )) {
                        // After CANCELLED, a new downloadItem call can queue the URI again,
                        // because it is removed from the pending set below.
                        cacheMap.setState( fromUri, CacheState.CANCELLED );
                        boolean decrement = true;
                        if (!current) {
                            decrement = isPendingDownload( fromUri );
                        }

                        // Remove from pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove( fromUri );
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Same bookkeeping as for DOWNLOADED: a cancellation that brings the count
                        // to zero saves if dirty and removes the foreground notification.
                        if (decrement) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground( true );
                            }
                        }
                    }
                }
            }

            if ("com.jalrora.eminemluckyyou.FileDownloader.broadcast.ERROR".equals( action )) {
                final String fromUri = intent.getStringExtra( "com.jalrora.eminemluckyyou.extra.FROM_URI" );
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cacheMap.isTracked( fromUri )) {
                        cacheMap.setState( fromUri, CacheState.ERROR );
                        String errorMessage = intent.getStringExtra( "com.jalrora.eminemluckyyou.extra.ERROR_MESSAGE" );
                        // A downloader message is passed on with the URI; without one, only the
                        // generic ERROR is sent, with an empty FILE.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction( "com.jalrora.eminemluckyyou.AudioCache.broadcast.ERROR" );
                            broadcast.addCategory( "android.intent.category.DEFAULT" );
                            broadcast.putExtra( "com.jalrora.eminemluckyyou.extra.ERROR_MESSAGE", errorMessage );
                            broadcast.putExtra( "com.jalrora.eminemluckyyou.extra.FILE", fromUri );
                            broadcastManager.sendBroadcast( broadcast );
                        } else {
                            broadcastLoadError();
                        }
                        boolean decrement = true;
                        if (!current) {
                            decrement = isPendingDownload( fromUri );
                        }

                        // Remove from pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove( fromUri );
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Failed downloads free their slot the same way as finished ones, so one
                        // failure does not keep the notification up.
                        if (decrement) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Our AudioCacheSaverReceiver to receive cache save broadcasts.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Results for any file other than savingFile are ignored, for example after onDestroy
            // has reset it.
            if ("com.jalrora.eminemluckyyou.AudioCacheSaver.broadcast.SAVED".equals( action )) {
                String fileName = intent.getStringExtra( "com.jalrora.eminemluckyyou.extra.FILENAME" );
                if (fileName != null && fileName.equals(savingFile)) {
                    // Changes made while the save ran stay unsaved
                    lastSaveTime = savingTime;
                    Intent broadcast = new Intent();
                    broadcast.setAction( "com.jalrora.eminemluckyyou.AudioCache.broadcast.SAVED" );
                    broadcast.addCategory( "android.intent.category.DEFAULT" );
                    broadcast.putExtra( "com.jalrora.eminemluckyyou.extra.FILENAME", fileName );
                    broadcastManager.sendBroadcast( broadcast );
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        // A non-empty pendingFile is loaded once the save ends, whatever the
                        // outcome of the save.
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            if ("com.jalrora.eminemluckyyou.AudioCacheSaver.broadcast.CANCELLED".equals( action )) {
                String fileName = intent.getStringExtra( "com.jalrora.eminemluckyyou.extra.FILENAME" );
                if (fileName != null && fileName.equals(savingFile)) {
                    // Update to display that we are no longer working
                    broadcastCancelled( fileName );
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            if ("com.jalrora.eminemluckyyou.AudioCacheSaver.broadcast.ERROR".equals( action )) {
                String fileName = intent.getStringExtra( "com.jalrora.eminemluckyyou.extra.FILENAME" );
                if (fileName != null && fileName.equals(savingFile)) {
                    // Update to display that we are no longer working
                    broadcastLoadError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Our CacheLoaderReceiver to receive cache load broadcasts.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jalrora.eminemluckyyou.AudioCacheLoader.broadcast.CANCELLED".equals( action )) {
               String fileName = intent.getStringExtra( "com.jalrora.eminemluckyyou.extra.FILENAME" );
               // Only the load this service is tracking is reported; a preload that is cancelled
               // produces nothing.
               if (fileName != null && fileName.equals(loadingFile)) {
                   // Update to display that we are no longer working
                   broadcastCancelled( fileName );
                   loadingFile = "";
                }
            }
            if ("com.jalrora.eminemluckyyou.AudioCacheLoader.broadcast.ERROR".equals( action )) {
                String fileName = intent.getStringExtra( "com.jalrora.eminemluckyyou.extra.FILENAME" );
                boolean mergeAndDelete = intent.getBooleanExtra( "com.jalrora.eminemluckyyou.extra.MERGE_AND_DELETE", false );
                // Preload failures are silent, since preloads never set loadingFile.
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        // Update to display that we are no longer working
                        broadcastLoadError();
                        loadingFile = "";
                    }
                }
            }
            if ("com.jalrora.eminemluckyyou.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals( action )) {
                String fileName = intent.getStringExtra( "com.jalrora.eminemluckyyou.extra.FILENAME" );
                boolean mergeAndDelete = intent.getBooleanExtra( "com.jalrora.eminemluckyyou.extra.MERGE_AND_DELETE", false );

                // Remember missing merge files so they are not preloaded again
                if (mergeAndDelete) {
                    markFileNotFound( AudioCacheService.this, fileName );
                } else {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        // Update to display that we are no longer working
                        broadcastLoadError();
                        loadingFile = "";
                    }
                }
            }
            if ("com.jalrora.eminemluckyyou.AudioCacheLoader.broadcast.LOADED".equals( action )) {
                boolean loadedThisFilesMap = false;
                String fileName = intent.getStringExtra( "com.jalrora.eminemluckyyou.extra.FILENAME" );
                boolean mergeAndDelete = intent.getBooleanExtra( "com.jalrora.eminemluckyyou.extra.MERGE_AND_DELETE", false );
                boolean broadcast = false;
                if (mergeAndDelete) {
                    if (fileName != null) {
                        // A preload result for the current file is ignored; nothing is merged and
                        // nothing is deleted.
                        if ( fileName.length() > 0 && !fileName.equals(currentFile)) {
                            AudioCacheMap cm = getCacheMap(fileName);
                            // Nothing happens unless a map is registered under the preloaded name,
                            // and then no LOADED broadcast is sent.
                            if (cm != null) {
                                // Take over the loaded map
                                cm.mapListener = mapListener;
                                cm.statusListener = itemListener;

                                // The loaded map takes in the current items and becomes the
                                // current map; the identity check keeps a map from merging into
                                // itself.
                                if (cm != cacheMap && cacheMap != null) {
                                    // Merge in the items of the current map
                                    cm.mergeFrom( cacheMap );
                                }
                                cacheMap = cm;
                                // Registering the adopted map under the current name makes later
                                // lookups find it; this does nothing when no file is current.
                                putCacheMap( currentFile, cacheMap );

                                // Delete the merged file
                                File xrefFile = getFileStreamPath(fileName);
                                String filePath = xrefFile.getAbsolutePath();
                                if (xrefFile.exists()) {
                                    new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public final void onDeleteResult(boolean successful) {
                                            // Nothing to report for the merged file
                                        }
                                    }).execute(filePath);
                                }
                                // Once merged, the file is treated as missing, so it is never
                                // preloaded again, and its registry entry is dropped.
                                markFileNotFound( AudioCacheService.this, fileName );
                                if (cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                                broadcast = true;
                            }
                        }
                    }
                } else {
                    // A plain LOADED counts only for the current file; a LOADED for a file the
                    // user has already left changes nothing here.
                    if (fileName != null && fileName.length() > 0 && fileName.equals(currentFile)) {
                        // The name equals currentFile, so setCurrentFile takes the registered map,
                        // reattaches the listeners and merges the items that were added during the
                        // load.
                        setCurrentFile( fileName, true );
                        if (fileName.equals( pendingFile )) {
                            pendingFile = "";
                        }
                        broadcast = true;
                        loadedThisFilesMap = true;
                    }
                }
                if (broadcast) {
                    // Stamps the map as changed, so the loaded or merged content is written on the
                    // next saveIfChanged.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                    // Only a plain load clears loadingFile; merge loads never set it.
                    if (loadedThisFilesMap) {
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Our AudioCacheUpdaterReceiver to receive cache updater broadcasts.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both branches send DOWNLOADED for the item; they differ only in whether this
            // download still counted toward the active total.
            if ("com.jalrora.eminemluckyyou.AudioCacheUpdater.broadcast.SAVED".equals( action )) {
                String key = intent.getStringExtra( "com.jalrora.eminemluckyyou.extra.KEY" );
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra( "com.jalrora.eminemluckyyou.extra.PATH" );
                    boolean autoplay = intent.getBooleanExtra( "com.jalrora.eminemluckyyou.extra.AUTOPLAY", false );
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra( "com.jalrora.eminemluckyyou.extra.AUTOPLAY_INTENT" );
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // The autoplay target is gone, nothing to play
                            }
                        }
                    }
                    // Remove from pending downloads if we were tracking it
                    boolean decrement = isPendingDownload( key );
                    if (decrement) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded( key, path );
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded( key, path );
                    }
                }
            }
            // A cancelled update needs only the bookkeeping; no broadcast for the item is sent.
            if ("com.jalrora.eminemluckyyou.AudioCacheUpdater.broadcast.CANCELLED".equals( action )) {
                String key = intent.getStringExtra( "com.jalrora.eminemluckyyou.extra.KEY" );
                if (key != null && key.length() > 0) {
                    // Remove from pending downloads if we were tracking it
                    boolean decrement = isPendingDownload( key );
                    if (decrement) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.jalrora.eminemluckyyou.AudioCacheUpdater.broadcast.ERROR".equals( action )) {
                String key = intent.getStringExtra( "com.jalrora.eminemluckyyou.extra.KEY" );
                if (key != null && key.length() > 0) {
                    // Remove from pending downloads if we were tracking it
                    boolean decrement = isPendingDownload( key );
                    if (decrement) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            // When the last slot is freed, the map is saved if dirty and the
                            // progress notification is removed.
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
