/*
 * A Runnable that opens Audio417964's track-info dialog 2 from the AudioItem alone, without
 * fetched tags. It rewrites the activity's trackInfo fields and refreshes their views before
 * opening the dialog.
 */
package com.jalrora.eminemluckyyou;

final class Audio417956_TrackInfoFallbackRunnable
  implements Runnable
{
  final Audio417964 activity;
  final AudioItem item;

  Audio417956_TrackInfoFallbackRunnable(Audio417964 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Shows only the item's title and description. Every fetched field is cleared so stale values
    // from an earlier track are not shown.
    this.activity.removeDialog(3);
    // clearTrackInfo and dismissTrackInfoDialog run before any field is written, and
    // refreshTrackInfoViews runs after the last one, so the views show this item's values.
    this.activity.clearTrackInfo();
    this.activity.dismissTrackInfoDialog();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.refreshTrackInfoViews();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
