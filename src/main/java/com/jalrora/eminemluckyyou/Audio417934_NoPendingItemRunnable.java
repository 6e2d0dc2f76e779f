package com.jalrora.eminemluckyyou;

import android.widget.Toast;

final class Audio417934_NoPendingItemRunnable
  implements Runnable
{
  final Audio417964 this$0;

  Audio417934_NoPendingItemRunnable(Audio417964 paramAudio417964)
  {
    this.this$0 = paramAudio417964;
  }

  @Override
  public final void run()
  {
    // Closes dialog 3 and reports the failure in a long toast.
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
