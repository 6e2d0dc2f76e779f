/*
 * Describes one playable track and carries it between components as a Parcelable. Source
 * classifies where the track comes from and parses type strings. isSame and areSame define a
 * track's identity by uri and source only, ignoring the text fields. writeToParcel and CREATOR
 * must keep the same field order.
 */
package com.jalrora.eminemluckyyou;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a {@link Playlist}: a bundled asset, a downloadable HTTP file or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * Where the track comes from. The names in lower case are the type strings of the track type
     * arrays ("asset", "http", "live").
     */
    public enum Source {
        ASSET, HTTP, LIVE;

        /**
         * @return {@code true} for an online stream, which can't be downloaded or set as a sound
         */
        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * @param type a type string from the track type array
         * @return the source, or {@code null} when the string names none
         */
        public static Source fromType(String type) {
            if (type != null) {
                for (Source source : values()) {
                    // The match trims and ignores case: " Http " gives HTTP, while "stream" or
                    // null gives null.
                    if (source.name().equalsIgnoreCase(type.trim())) {
                        return source;
                    }
                }
            }
            return null;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Source source;

    /**
     * artist, album and year stay null; only the parcel path or direct assignment fills them.
     */
    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /**
     * @return an item with no uri, which is the same as no item of a list
     */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, null);
    }

    /**
     * Two items are the same track when their uri and source are equal. An item without a uri
     * is the same as none.
     *
     * @param other the item to compare, may be {@code null}
     */
    public boolean isSame(AudioItem other) {
        // For example, two items with an equal uri but sources HTTP and LIVE differ. An item with
        // a null uri differs from every item, itself included.
        return other != null && uri != null && uri.equals(other.uri) && source == other.source;
    }

    /**
     * @return {@code true} when both are {@code null} or {@code a} is the same as {@code b}
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // areSame(null, null) is true, but areSame(empty(), empty()) is false because neither item
        // has a uri.
        return (a == null) ? (b == null) : a.isSame(b);
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    public boolean isStream() {
        // Returns true for HTTP and LIVE, and false for ASSET or a null source.
        return source == Source.HTTP || source == Source.LIVE;
    }

    public boolean isDownloadable() {
        return source == Source.HTTP || source == Source.LIVE;
    }

    //                      Parcelable
    // ------------------------------------------------------------

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // A null source is written as a null string, which createFromParcel turns back into null.
        out.writeString(source != null ? source.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so these three reads take uri, title and
            // description in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String source = in.readString();
            item.source = TextUtils.isEmpty(source) ? null : Source.valueOf(source);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
