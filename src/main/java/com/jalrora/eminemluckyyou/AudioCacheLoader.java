/*
 * Loads a saved audio cache map on the IntentService worker thread and announces the outcome
 * through LocalBroadcastManager. read parses the UTF-8 JSON file into an AudioCacheMap through
 * fromJson. onHandleIntent registers a successful result with AudioCacheService before
 * broadcasting, so a receiver of LOADED can fetch the map by file name. The cancelled flag, set by
 * onDestroy, is checked only after reading.
 */
package com.jalrora.eminemluckyyou;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads a cache file from the app's files directory, registers the map with
 * AudioCacheService.putCacheMap and then broadcasts LOADED; or FILE_NOT_FOUND, CANCELLED, ERROR.
 * Each broadcast carries FILENAME and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * The result word is appended to this prefix, so receivers must match the full string, such as
     * this prefix plus LOADED.
     */
    private static final String BROADCAST = "com.jalrora.eminemluckyyou.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.jalrora.eminemluckyyou.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.jalrora.eminemluckyyou.extra.MERGE_AND_DELETE";

    /** Set when the service is destroyed while a load is running. */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * @return the map saved in the file, or null when there is no such file
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        File file = context.getFileStreamPath(fileName);
        // A missing file is not an error: the null result leads to FILE_NOT_FOUND rather than
        // ERROR.
        if (!file.exists()) {
            return null;
        }
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        return AudioCacheMap.fromJson(new JSONObject(text));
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
        String result;
        try {
            AudioCacheMap map = read(this, fileName);
            // A cancelled load throws away the parsed map without registering it.
            if (cancelled) {
                result = "CANCELLED";
            } else if (map == null) {
                result = "FILE_NOT_FOUND";
            } else {
                AudioCacheService.putCacheMap(fileName, map);
                result = "LOADED";
            }
        } catch (IOException | JSONException | RuntimeException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
