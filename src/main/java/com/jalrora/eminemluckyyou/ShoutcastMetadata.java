/*
 * Public counters for a stream's status; the single EMPTY instance keeps every count at zero and
 * is what empty() always returns.
 */
package com.jalrora.eminemluckyyou;

/**
 * Status of a Shoutcast stream as its /7.html page gives it.
 */
public class ShoutcastMetadata {
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();

    public int online;
    public int currentListeners;
    /** Unique listeners. */
    public int totalListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /**
     * Package-private, so only code in this package sets it; other code reads it through
     * getStreamTitle.
     */
    String streamTitle = "";

    /**
     * The one instance that stands for "no metadata"; callers compare against it by identity.
     */
    public static ShoutcastMetadata empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle;
    }
}
