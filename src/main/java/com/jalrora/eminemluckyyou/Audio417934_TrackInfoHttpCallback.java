package com.jalrora.eminemluckyyou;

final class Audio417934_TrackInfoHttpCallback
  implements TrackInfoCallback
{
  final Audio417964 this$0;
  final AudioItem val$item;

  Audio417934_TrackInfoHttpCallback(Audio417964 paramAudio417964, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio417964;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is closed before dialog 2 is shown with the new fields.
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfo();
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
    this.this$0.refreshTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.dismissTrackInfoDialog();
    this.this$0.showDialog(2);
  }
}
