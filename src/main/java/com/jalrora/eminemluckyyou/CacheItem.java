/*
 * Holds the mutable fields of one cached audio entry. copy() returns a separate entry with the
 * same four values, so changing one does not touch the other.
 */
package com.jalrora.eminemluckyyou;

/**
 * One entry of an AudioCacheMap.
 */
public class CacheItem {

    /** States of a cache entry. */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /** True while the downloaded file is kept in the cache. */
    public boolean flagged;
    /** Name of the downloaded file in the cache directory; empty when none. */
    public String filePath = "";
    public CacheState state = CacheState.NONE;
    /** Stored playback progress. */
    public int progress;

    /**
     * @return an entry with no file, not flagged, in state NONE
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Copies the four fields; the shared filePath String cannot change because Java Strings are
     * immutable.
     */
    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.flagged = flagged;
        item.filePath = filePath;
        item.state = state;
        item.progress = progress;
        return item;
    }
}
