/*
 * Holds items and a current index that advance, playPrevious, setCurrentIndex and shuffle move,
 * and that AudioService reads and drives. Two nested helpers produce lists. PlaylistExpander turns
 * parallel string arrays into items, and build() starts the list at index 0. PlaylistLoader writes
 * a list as JSON and reads it back with open() and then readPlaylist(), in that order. Both
 * helpers keep a state that another thread may cancel: the expander checks its flag between items,
 * and the loader checks between reads and uses compare-and-set so a cancel is never overwritten.
 * Two lists count as the same by id (matches), and their items are compared with AudioItem.isSame.
 */
package com.jalrora.eminemluckyyou;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * An ordered list of {@link AudioItem}s with a current index (-1 when there is none), and the
 * repeat and shuffle modes that decide how playback moves through it.
 */
public class Playlist {

    /**
     * OFF stops after the last item, ONE_TRACK repeats only when a track ends on its own, and
     * ALL_TRACKS wraps around in both directions.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpansionMode { AUTOMATIC }

    /**
     * MANUAL: the user asked for the next track. AUTOMATIC: the current track ended.
     */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    public String id;
    public String name;
    public String description;
    public String artist;
    public String album;
    public String artwork;
    /**
     * Folder of the bundled assets: folder "a" and uri "t.mp3" give the asset path "a/t.mp3".
     */
    public String folder = "audio";
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Starts as Stopped and is not written to or read from the JSON file.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * Only Playlist and its nested classes add to the list, so a built list keeps its items and
     * changes only their order, through shuffle().
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * setCurrentIndex stores any int without checking it, and getCurrentItem then returns null for
     * a value out of range.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Lists are compared item by item on every call, so nothing is held over from an earlier
     * comparison and there is nothing to prepare.
     */
    public static void prepareComparison() {
    }

    /**
     * @return {@code true} when both arrays exist and have the same length, so the list can be
     * expanded from them
     */
    public static boolean isUpToDate(Context context, int typesArrayId, int filesArrayId) {
        try {
            Resources resources = context.getResources();
            // For example, 5 types and 5 files give true; only the counts are compared, and a
            // missing array id gives false.
            return resources.getStringArray(typesArrayId).length
                    == resources.getStringArray(filesArrayId).length;
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }

    /**
     * @return {@code true} when {@code other} is this list (same id); {@code false} for null
     */
    public boolean matches(Playlist other) {
        // The same object matches even with a null id, while two different lists with null ids
        // never match.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /**
     * @return {@code true} when {@code other} is this list with the same items in the same order
     * and the same current index
     */
    public boolean isSameAs(Playlist other) {
        // The index is compared before the item-by-item loop, which is the cheaper check.
        return matches(other) && currentIndex == other.currentIndex && isSameContent(other);
    }

    /**
     * @return {@code true} when {@code other} holds the same items in the same order
     */
    public boolean isSameContent(Playlist other) {
        // Different sizes end the check before any item is compared.
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSame(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public int size() {
        return items.size();
    }

    /**
     * @return the item at {@code position}, or {@code null} when the position is not valid
     */
    public AudioItem getItem(int position) {
        // Both -1 and positions past the end give null.
        return isValidIndex(position) ? items.get(position) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * @return the first position holding the same item, or -1
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSame(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the first position holding an item with this uri, or -1
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches nothing and gives -1.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isCurrent(int position) {
        // Excluding -1 makes isCurrent(-1) false even when there is no current index.
        return position != -1 && position == currentIndex;
    }

    public String getUri(int position) {
        AudioItem item = getItem(position);
        return item != null ? item.uri : null;
    }

    /**
     * Puts the items in a random order; the current item stays current.
     */
    public void shuffle() {
        // The current item is found again with List.indexOf, which compares by equals. With no
        // current item the index is left as it was, for example -1.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /**
     * Moves to the next item as the repeat mode says. A track that ended (AUTOMATIC) is played
     * again under ONE_TRACK; past the last item the list wraps to the first under ALL_TRACKS.
     *
     * @return {@code false} when it did not move to a playable item (the index is then unchanged)
     */
    public boolean advance(AdvanceType type) {
        // An empty list never advances.
        if (items.isEmpty()) {
            return false;
        }
        // A track that ended under ONE_TRACK keeps its index and returns true, while MANUAL always
        // moves on.
        if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        // With 3 items at index 2, OFF returns false and stays at 2, while ALL_TRACKS wraps to 0;
        // an index of -1 moves to 0.
        int next = currentIndex + 1;
        if (next >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        currentIndex = next;
        return true;
    }

    /**
     * Moves to the previous item; at the first it wraps to the last under ALL_TRACKS and stays
     * otherwise.
     *
     * @return {@code true} when there is a current item afterwards
     */
    public boolean playPrevious() {
        if (items.isEmpty()) {
            return false;
        }
        if (currentIndex > 0) {
            currentIndex--;
        } else {
            // With OFF, index 0 stays at 0 and still returns true; with ALL_TRACKS and 4 items it
            // wraps to 3. An index of -1 becomes 0 or the last item in the same way.
            currentIndex = (repeatMode == RepeatMode.ALL_TRACKS) ? items.size() - 1 : 0;
        }
        return isValidIndex(currentIndex);
    }

    /**
     * Builds a playlist from settings and the track arrays. The list's id is the storage key.
     */
    public static class PlaylistExpander {

        /**
         * Progress values for state; isPending and isRunning may read them from another thread.
         */
        private static final int PENDING = 0;
        private static final int RUNNING = 1;
        private static final int DONE = 2;

        public String storageKey;
        public ExpansionMode expansionMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerName;
        public String description;
        public String artist;
        public String album;
        public String artwork;

        private final String name;
        /**
         * Null tells build() that the expansion failed.
         */
        private List<AudioItem> items = new ArrayList<>();
        private volatile int state = PENDING;
        private volatile boolean cancelled;

        /**
         * An expander whose settings the caller fills in; {@link #build()} then gives the list
         * without items, or the items of {@link #withResources}.
         */
        public PlaylistExpander(Context context) {
            // Leaves the storage key and name null; name is final, so the built list has no name,
            // while storageKey may still be set.
            this(null, null);
        }

        public PlaylistExpander(String id, String name) {
            this.storageKey = id;
            // storageKey becomes the built list's id.
            this.name = name;
        }

        /**
         * Expands the four arrays of the given resource ids.
         */
        public PlaylistExpander withResources(Context context, int filesId, int titlesId,
                int descriptionsId, int typesId) {
            Resources resources = context.getResources();
            // The arrays are passed in the order files, titles, descriptions, types; a missing
            // resource id throws here rather than failing the expansion.
            return expand(resources.getStringArray(filesId), resources.getStringArray(titlesId),
                    resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
        }

        /**
         * Makes one item per file from the arrays and this expander's artist and album. Arrays
         * that do not line up, or a type that names no {@link AudioItem.Source}, make
         * {@link #build()} return {@code null}. A cancel stops it between items.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            state = RUNNING;
            List<AudioItem> expanded = new ArrayList<>();
            // For example, 3 files with 2 titles fail at once, before any item is made.
            boolean valid = files != null && titles != null && descriptions != null && trackTypes != null
                    && titles.length == files.length && descriptions.length == files.length
                    && trackTypes.length == files.length;
            // The loop ends at the first type that names no source, or at a cancel. A cancel after
            // 2 of 5 items still counts as valid, so build() returns a list of 2 items.
            for (int i = 0; valid && i < files.length && !cancelled; i++) {
                AudioItem.Source source = AudioItem.Source.fromType(trackTypes[i]);
                // An item with a null source is still made, but the failed flag discards the whole
                // list.
                valid = source != null;
                AudioItem item = new AudioItem(files[i], titles[i], descriptions[i], source);
                item.artist = artist;
                item.album = album;
                expanded.add(item);
            }
            items = valid ? expanded : null;
            // DONE is set after failure and cancel as well.
            state = DONE;
            return this;
        }

        /**
         * @return the list, or {@code null} when the expansion failed
         */
        public Playlist build() {
            // build() before any expansion gives a list with no items and index -1, because the
            // item list starts empty.
            if (items == null) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = storageKey;
            playlist.name = name;
            playlist.description = description;
            playlist.artist = artist;
            playlist.album = album;
            playlist.artwork = artwork;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.items.addAll(items);
            // A non-empty list starts at its first item.
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            return playlist;
        }

        /** May be called from any thread. */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return state == PENDING;
        }

        public boolean isRunning() {
            return state == RUNNING;
        }
    }

    /**
     * Reads a playlist from, or writes it to, a JSON file in the app's files dir. The file holds
     * the time it was written (ms since the epoch) beside the list.
     */
    public static class PlaylistLoader {

        /**
         * The loader's state. Another thread may set CANCELLED at any time; the loader's own
         * steps never overwrite it.
         */
        public enum LoadMode { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * The updater works on the field by its name, "mode", which must stay a volatile field of
         * type LoadMode, or newUpdater throws.
         */
        private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoadMode> MODE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoadMode.class, "mode");

        /**
         * The loader moves it from PENDING to RUNNING and then to DONE or FAILED, and only through
         * MODE's compare-and-set.
         */
        public volatile LoadMode mode = LoadMode.PENDING;
        /** When the opened file was written, in ms since the epoch. */
        public long timestamp;

        private final Playlist playlist;
        /**
         * Set by a successful open() and read by readPlaylist.
         */
        private JSONObject json;

        /** A loader for reading. */
        public PlaylistLoader() {
            this(null);
        }

        /** A loader that writes {@code playlist}. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its timestamp. A file that is not a saved list leaves the loader
         * failed; a cancel leaves it cancelled.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void open(Context context, String filename) throws IOException {
            // open() runs only from PENDING, so a second call or an already cancelled loader
            // returns without reading and leaves json as it was.
            if (!MODE.compareAndSet(this, LoadMode.PENDING, LoadMode.RUNNING)) {
                return;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int count;
                // The cancel is checked before each read of up to 8192 bytes. The partial bytes
                // are then still parsed, and the mode stays CANCELLED because failed() changes
                // only RUNNING.
                while (mode != LoadMode.CANCELLED && (count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
            } catch (IOException e) {
                // A missing file's FileNotFoundException is rethrown unchanged after the loader is
                // marked FAILED.
                throw failed(e);
            }
            try {
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // A body that is not JSON, or one without "timestamp", marks the loader FAILED
                // without throwing, so callers must check isFailed().
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                failed(e);
            }
        }

        /**
         * @return the list of the file {@link #open opened} before
         */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                // valueOf throws IllegalArgumentException for an unknown mode or source name; that
                // and any JSON error mark the loader FAILED and come out as an IOException. A
                // cancelled loader still returns the list but stays CANCELLED.
                Playlist loaded = fromJson(json.getJSONObject("playlist"));
                MODE.compareAndSet(this, LoadMode.RUNNING, LoadMode.DONE);
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                throw failed(e);
            }
        }

        /**
         * Writes the list with the current time to {@code filename}.
         */
        public void write(Context context, String filename) throws IOException {
            // Writing may start from PENDING or RUNNING; in any other mode the compare-and-set
            // fails silently and the file is still written.
            MODE.compareAndSet(this, LoadMode.PENDING, LoadMode.RUNNING);
            byte[] bytes;
            try {
                // The file holds {"timestamp": ms, "playlist": {...}}, the layout open() and
                // readPlaylist() expect.
                bytes = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("playlist", toJson(playlist)).toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                throw failed(e);
            }
            // MODE_PRIVATE replaces any existing file of that name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(bytes);
            } catch (IOException e) {
                throw failed(e);
            }
            MODE.compareAndSet(this, LoadMode.RUNNING, LoadMode.DONE);
        }

        /** Marks the loader failed unless it was cancelled, and gives the error as an IOException. */
        private IOException failed(Exception e) {
            MODE.compareAndSet(this, LoadMode.RUNNING, LoadMode.FAILED);
            // Other exceptions are wrapped, so callers only have to catch IOException.
            return (e instanceof IOException) ? (IOException) e : new IOException(e);
        }

        public boolean isPending() {
            return mode == LoadMode.PENDING;
        }

        public boolean isRunning() {
            return mode == LoadMode.RUNNING;
        }

        public boolean isFailed() {
            return mode == LoadMode.FAILED;
        }

        public boolean isCancelled() {
            return mode == LoadMode.CANCELLED;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                // org.json's put drops a key whose value is null, and fromJson's optString(...,
                // null) reads a missing key back as null.
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year)
                        .put("source", item.source != null ? item.source.name() : null));
            }
            return new JSONObject().put("id", playlist.id).put("name", playlist.name)
                    .put("description", playlist.description).put("artist", playlist.artist)
                    .put("album", playlist.album).put("artwork", playlist.artwork)
                    .put("folder", playlist.folder).put("repeatMode", playlist.repeatMode.name())
                    .put("shuffleMode", playlist.shuffleMode.name())
                    .put("currentIndex", playlist.currentIndex).put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.optString("id", null);
            playlist.name = json.optString("name", null);
            playlist.description = json.optString("description", null);
            playlist.artist = json.optString("artist", null);
            playlist.album = json.optString("album", null);
            playlist.artwork = json.optString("artwork", null);
            // A file without a folder keeps the default "audio".
            playlist.folder = json.optString("folder", playlist.folder);
            // Both modes are required: a missing key throws JSONException and an unknown name
            // throws IllegalArgumentException.
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                String source = o.optString("source", null);
                AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                        o.optString("description", null), source != null ? AudioItem.Source.valueOf(source) : null);
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.year = o.optString("year", null);
                playlist.items.add(item);
            }
            // A missing or out-of-range index is corrected; for example, 7 stored for 3 items
            // becomes 0, and an empty list gets -1.
            playlist.currentIndex = json.optInt("currentIndex", -1);
            if (!playlist.isValidIndex(playlist.currentIndex)) {
                playlist.currentIndex = playlist.items.isEmpty() ? -1 : 0;
            }
            return playlist;
        }
    }
}
