// Stand-in for the ad service the app fronts (not rebuilt here): it shows no ad and leaves the
// ad layout empty.
package com.jalrora.eminemluckyyou;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager {

    public static void show(Activity activity, LinearLayout adLayout) {
    }

    public static void refresh() {
    }
}
