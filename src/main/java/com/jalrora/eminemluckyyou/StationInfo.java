/*
 * Fixes the station list to one entry whose default id is 0.
 */
package com.jalrora.eminemluckyyou;

import android.content.Context;

/**
 * The app plays one station, named after the app.
 */
public final class StationInfo {

    private StationInfo() {
    }

    /**
     * stationId is not read; every id gets the app's name.
     */
    public static String getStationName(Context context, int stationId) {
        return context.getString(R.string.app_name);
    }

    public static int getDefaultStationId(Context context) {
        return 0;
    }
}
