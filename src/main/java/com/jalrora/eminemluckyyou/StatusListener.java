package com.jalrora.eminemluckyyou;

/**
 * Told by an AudioCacheMap when the status of one of its entries changes.
 */
public interface StatusListener {

    /**
     * Called when an item status changes.
     *
     * @param fileName  The key (item URI) of the entry
     * @param cs        Its status
     */
    void onStatusChanged(String fileName, CacheItem.CacheState cs);
}
