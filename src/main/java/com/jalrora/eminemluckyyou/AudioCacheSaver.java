/*
 * Saves an in-memory AudioCacheMap on the IntentService worker thread. onHandleIntent looks the
 * map up in AudioCacheService by file name, write serializes it through toJson as UTF-8 into a
 * private file, and the result goes out through LocalBroadcastManager. onStartCommand moves the
 * service to the foreground before each intent is queued, and notification also serves
 * AudioCacheUpdater.
 */
package com.jalrora.eminemluckyyou;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that file in the
 * app's files directory, where AudioCacheLoader reads it. Broadcasts SAVED, CANCELLED or ERROR
 * with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST = "com.jalrora.eminemluckyyou.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.jalrora.eminemluckyyou.extra.FILENAME";

    /** Set when the service is destroyed while a save is running. */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    static void write(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException {
        // The JSON text is built before the file is opened, so a serialization failure leaves the
        // existing file untouched.
        byte[] data = map.toJson().toString().getBytes(StandardCharsets.UTF_8);
        // MODE_PRIVATE replaces any earlier content of the file, so each save writes the whole
        // map.
        try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(data);
        }
    }

    /** The notification the cache workers show while they run in the foreground. */
    static Notification notification(Context context) {
        // The "audio_cache" channel id goes to the builder, and the title reuses the channel's
        // name string.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must enter the foreground at once.
        startForeground(R.id.audio_cache_saver_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // ERROR is the default, which also covers a file name that has no registered map.
        String result = "ERROR";
        // Cancellation is checked once, before writing; a write that is already under way
        // completes.
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                write(this, fileName, map);
                result = "SAVED";
            } catch (IOException | JSONException | RuntimeException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
