/*
 * When run, removes the activity's managed dialog with id 3 and shows a long toast saying the
 * track info could not be got.
 */
package com.jalrora.eminemluckyyou;

import android.widget.Toast;

final class NoPendingItemRunnable
    implements Runnable
{
    final Audio417964 activity;
    
    NoPendingItemRunnable(Audio417964 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
