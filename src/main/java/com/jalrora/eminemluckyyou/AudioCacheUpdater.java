/*
 * Records a finished download in an audio cache file on the IntentService worker thread.
 * onHandleIntent takes the map registered in AudioCacheService, else the one AudioCacheLoader.read
 * returns, else a new empty map. It updates the entry for KEY and writes the map through
 * AudioCacheSaver.write. The outcome is broadcast locally; the action starts as ERROR and is
 * replaced only on success or cancellation.
 */
package com.jalrora.eminemluckyyou;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.jalrora.eminemluckyyou.CacheItem.CacheState;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY as downloaded at PATH inside the cache file AUDIO_CACHE_FILENAME (the
 * map registered under that name, else the one saved in the file) and writes that file. Broadcasts
 * SAVED with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, or CANCELLED or ERROR with KEY. Started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.jalrora.eminemluckyyou.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.jalrora.eminemluckyyou.AudioCacheUpdater.broadcast.";
    /**
     * Extra names are this prefix plus KEY, PATH, AUDIO_CACHE_FILENAME, AUTOPLAY or
     * AUTOPLAY_INTENT.
     */
    private static final String EXTRA = "com.jalrora.eminemluckyyou.extra.";

    /** Set when the service is destroyed while an update is running. */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must enter the foreground at once.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are dropped without a broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        Intent broadcast = new Intent(BROADCAST + "ERROR");
        if (cancelled) {
            broadcast.setAction(BROADCAST + "CANCELLED");
        } else {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                // A registered map is changed in place, so its status listener is told of the
                // changes. A map read from the file or created here has no listeners.
                if (map == null) {
                    map = AudioCacheLoader.read(this, fileName);
                }
                if (map == null) {
                    map = new AudioCacheMap(null);
                }
                // Only the file's name is stored, because getFilePath resolves names inside the
                // cache directory. A null path throws here, and the result is ERROR.
                map.setFileName(key, new File(path).getName());
                map.setCached(key, true);
                map.setState(key, CacheState.DOWNLOADED);
                AudioCacheSaver.write(this, fileName, map);
                broadcast.setAction(BROADCAST + "SAVED");
                broadcast.putExtra(EXTRA + "PATH", path);
                broadcast.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
                PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
                if (autoplayIntent != null) {
                    broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
                }
            } catch (IOException | JSONException | RuntimeException e) {
                // The broadcast stays ERROR
            }
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // KEY goes on every broadcast, so a receiver can match CANCELLED and ERROR to its request.
        broadcast.putExtra(EXTRA + "KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
