/*
 * Collects three tags from an already prepared retriever into a plain holder, or gives null when
 * the track carries none of them.
 */
package com.jalrora.eminemluckyyou;

import android.media.MediaMetadataRetriever;

/**
 * Artist, album and year tags of a track.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;

    /**
     * Reads the tags from a retriever whose data source is set; null when it holds none of them.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // A single present tag is enough to return the object; the others stay null. For example,
        // a track tagged only with a year gives a holder with a null artist and album.
        return info.artist == null && info.album == null && info.year == null ? null : info;
    }
}
