/*
 * Reads track tags from a bundled asset and reports them to a TrackInfoCallback. doInBackground
 * points a MediaMetadataRetriever at the asset's byte range and builds a TrackInfo from it.
 * onPostExecute passes that result, or null on any failure, to the callback given at construction.
 */
package com.jalrora.eminemluckyyou;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset in the background; the descriptor is closed afterwards.
 */
public class AssetLoadTask extends LoadTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetLoadTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        // Only params[0] is used. An empty array throws while the resources are being set up,
        // which the catch clause still covers, so the callback gets null.
        try (AssetFileDescriptor fd = params[0];
             MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            // The offset and length are needed because an asset descriptor can point into a larger
            // file, such as the app package.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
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
