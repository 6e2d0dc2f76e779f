package com.jalrora.eminemluckyyou;

final class Audio417934$17
  implements TrackInfoCallback
{
  final Audio417934 this$0;
  final AudioItem val$item;

  Audio417934$17(Audio417934 paramAudio417934, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio417934;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is closed before dialog 2 is shown with the new fields.
    this.this$0.removeDialog(3);
    this.this$0.stopBlinking();
    this.this$0.trackInfoTitle = this.val$item.title;
    // When no track info arrives, artist, album and year are cleared so values from an earlier
    // track are not shown.
    if (paramTrackInfo != null)
    {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    // The views are refreshed before showingTrackInfo is set and the dialog is opened.
    this.this$0.updateTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.startRefreshAnimation();
    this.this$0.showDialog(2);
  }
}
