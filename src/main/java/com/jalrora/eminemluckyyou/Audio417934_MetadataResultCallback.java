/*
 * Carries one AudioItem's MetadataTask outcome to Audio417964: metadata goes to showDialogForItem,
 * and some error codes set lastBadPage.
 */
package com.jalrora.eminemluckyyou;

final class Audio417934_MetadataResultCallback
  implements MetadataTask.ResultCallback
{
  final Audio417964 activity;
  final AudioItem item;

  Audio417934_MetadataResultCallback(Audio417964 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadata(ShoutcastMetadata metadata)
  {
    this.activity.showDialogForItem(this.item, metadata);
  }

  @Override
  public final void onError(String uri, int code)
  {
    // Only codes -3 and -1 store the page's uri in lastBadPage. Codes -2 and 0, and any other
    // code, ignore it.
    switch (code)
    {
    case -2:
    case 0:
    default:
      return;
    case -3:
    // These empty cases fall out of the switch to the assignment below; default returns before
    // reaching them.
    case -1:
    }
    this.activity.lastBadPage = uri;
  }
}
