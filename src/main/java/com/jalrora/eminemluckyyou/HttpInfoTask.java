/*
 * Reads the tags of the track at params[0] with MediaMetadataRetriever on AsyncTask's background
 * thread, and hands the TrackInfo to the callback on the main thread.
 */
package com.jalrora.eminemluckyyou;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track at an HTTP URL in the background.
 */
public class HttpInfoTask extends LoadTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public HttpInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            // Sends no extra request headers. Any IO or runtime failure, such as an unreachable
            // URL or an unreadable format, gives null, and the callback receives that null.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return TrackInfo.read(retriever);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
