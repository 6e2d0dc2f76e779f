/*
 * A Runnable that tells the Audio417964 user that no track info could be fetched. Toast.makeText
 * needs a thread with a Looper, such as the main thread.
 */
package com.jalrora.eminemluckyyou;

import android.widget.Toast;

final class Audio417934_NoPendingItemRunnable
  implements Runnable
{
  final Audio417964 activity;

  Audio417934_NoPendingItemRunnable(Audio417964 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    // Closes dialog 3 and reports the failure in a long toast.
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
