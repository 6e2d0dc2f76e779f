/*
 * Receives the TrackInfo read for an AudioItem and fills Audio417964's track-info fields from it,
 * then shows dialog 2. The title and description always come from the item; artist, album and year
 * come from the TrackInfo when one arrives.
 */
package com.jalrora.eminemluckyyou;

final class Audio417934_TrackInfoHttpCallback
  implements TrackInfoCallback
{
  final Audio417964 activity;
  final AudioItem item;

  Audio417934_TrackInfoHttpCallback(Audio417964 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is closed before dialog 2 is shown with the new fields.
    this.activity.removeDialog(3);
    this.activity.clearTrackInfo();
    this.activity.trackInfoTitle = this.item.title;
    // When no track info arrives, artist, album and year are cleared so values from an earlier
    // track are not shown.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // trackInfoShoutcast is emptied on every call, whatever trackInfo holds. For example, a null
    // trackInfo still shows item.title with three empty tag fields.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // The views are refreshed before showingTrackInfo is set and the dialog is opened.
    this.activity.refreshTrackInfoViews();
    this.activity.showingTrackInfo = true;
    this.activity.dismissTrackInfoDialog();
    this.activity.showDialog(2);
  }
}
