/*
 * Returns STREAM for every context; the argument is not read.
 */
package com.jalrora.eminemluckyyou;

import android.content.Context;

/**
 * Player settings. The app offers a single player type.
 */
public class PodcastPreferences {

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
