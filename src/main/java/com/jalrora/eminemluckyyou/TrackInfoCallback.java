/*
 * Contract through which a tag reader returns the tags it parsed, or null, to its caller.
 */
package com.jalrora.eminemluckyyou;

/**
 * Receives the tags read by AssetLoadTask or HttpInfoTask on the main thread; null when none
 * could be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
