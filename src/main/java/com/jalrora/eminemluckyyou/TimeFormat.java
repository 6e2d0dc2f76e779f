/*
 * Converts a millisecond count to minutes and seconds.
 */
package com.jalrora.eminemluckyyou;

import java.util.Locale;

/**
 * Formats seek-bar positions and durations (ms) as m:ss, for example 0 as "0:00" and 83000 as
 * "1:23".
 */
public class TimeFormat {

    public static String format(int millis) {
        // Integer division drops the milliseconds, so 1999 gives "0:01"; minutes do not roll over
        // into hours, so 3723000 gives "62:03".
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
