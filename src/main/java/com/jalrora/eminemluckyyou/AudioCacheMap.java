/*
 * Keeps per-URI cache entries in insertion order and guards every read and write with the instance
 * lock. Setters create an entry on first use through entry. setCached and setState notify
 * statusListener only on a real change, and they call it after the lock is released. toJson and
 * fromJson convert the map to and from the JSON stored by the saver and loader services, and
 * getFilePath and createFileName tie entries to files in the cache directory.
 */
package com.jalrora.eminemluckyyou;

import com.jalrora.eminemluckyyou.CacheItem.CacheState;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The entries of one cache file, keyed by item URI: the name of the downloaded file, the cached
 * flag, the state and the playback progress. The saver writes it from a worker thread while the
 * service changes it, so every access holds the map's lock.
 */
public class AudioCacheMap {

    /** Told about deleted entry files. */
    public interface MapListener {
        /**
         * Called by the cache map when the file of an entry has been deleted.
         *
         * @param fromUri     The original URL that was downloaded from
         * @param filePath    The path of the deleted file
         * @param successful  True if the delete was successful
         */
        void onEntryDeleted(String fromUri, String filePath, boolean successful);
    }

    /** The map that stands for none. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    MapListener mapListener;
    /** Told on every change of an entry's state or cached flag. */
    StatusListener statusListener;

    /**
     * LinkedHashMap iterates in insertion order, so toJson visits entries in the order they were
     * first tracked.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    /**
     * Creates and stores an empty CacheItem for an unknown key, so any setter makes the key
     * tracked. Callers hold the lock, except fromJson, whose map is not yet shared.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheState state) {
        // The field is read once into a local, so a concurrent reassignment can't swap the
        // listener between the null check and the call.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    /** Copies in the entries of another map; they replace entries under the same key. */
    public void mergeFrom(AudioCacheMap other) {
        // Entries are copied under the other map's lock and stored under this one's, and both
        // locks are never held together, so two maps merging into each other can't deadlock. No
        // listener is told about the merge.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                copies.put(e.getKey(), e.getValue().copy());
            }
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    public void setCached(String key, boolean cached) {
        CacheState state;
        synchronized (this) {
            CacheItem item = entry(key);
            // A repeated value returns early, so the listener hears only real changes. The state
            // passed to it is the entry's current state.
            if (item.flagged == cached) {
                return;
            }
            item.flagged = cached;
            state = item.state;
        }
        // The listener runs after the lock is released, so its work doesn't block other threads
        // that use the map.
        changed(key, state);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.flagged;
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    public void setState(String key, CacheState state) {
        synchronized (this) {
            CacheItem item = entry(key);
            if (item.state == state) {
                return;
            }
            item.state = state;
        }
        changed(key, state);
    }

    public synchronized CacheState getState(String key) {
        CacheItem item = items.get(key);
        // A key with no entry reports NONE rather than null.
        return item != null ? item.state : CacheState.NONE;
    }

    /** @return a copy of the entry, or an empty item for a key with no entry */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    /**
     * @return the full path of the entry's file, "" when it has none. A key with no entry is taken
     *     as a file name in the cache directory, which is how a CacheItem.filePath is resolved.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // For example, an untracked key "a.mp3" gives getDirectory() plus "/a.mp3", while a
        // tracked entry with a null or empty filePath gives "".
        String name = item != null ? item.filePath : key;
        if (name == null || name.length() == 0) {
            return "";
        }
        return new File(getDirectory(), name).getPath();
    }

    /** Downloads go to "audio" in java.io.tmpdir, which Android sets to the app's cache directory. */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /** @return a new file name, keeping a short extension of the URI */
    public String createFileName(String key) {
        String extension = "";
        int dot = key.lastIndexOf('.');
        if (dot > key.lastIndexOf('/') && key.length() - dot <= 5) {
            extension = key.substring(dot);
        }
        // A random UUID keeps file names unique across keys.
        return UUID.randomUUID() + extension;
    }

    public synchronized void setFileName(String key, String fileName) {
        entry(key).filePath = fileName;
    }

    /** The form AudioCacheSaver writes: an object of entries keyed by URI. */
    synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            json.put(e.getKey(), new JSONObject()
                    .put("file", item.filePath)
                    .put("cached", item.flagged)
                    .put("state", item.state.name())
                    .put("progress", item.progress));
        }
        return json;
    }

    /** Reads what toJson wrote into a map with no listeners. */
    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(null);
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject o = json.getJSONObject(key);
            CacheItem item = map.entry(key);
            // A missing "file" reads as "", and a missing "cached" or "progress" reads as false or
            // 0. An unknown "state" string makes valueOf throw IllegalArgumentException.
            item.filePath = o.optString("file");
            item.flagged = o.optBoolean("cached");
            item.state = CacheState.valueOf(o.optString("state", "NONE"));
            item.progress = o.optInt("progress");
        }
        return map;
    }
}
