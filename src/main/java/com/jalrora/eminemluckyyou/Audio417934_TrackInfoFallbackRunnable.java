package com.jalrora.eminemluckyyou;

final class Audio417934_TrackInfoFallbackRunnable
  implements Runnable
{
  final Audio417964 this$0;
  final AudioItem val$item;

  Audio417934_TrackInfoFallbackRunnable(Audio417964 paramAudio417964, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio417964;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // Shows only the item's title and description. Every fetched field is cleared so stale values
    // from an earlier track are not shown.
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfo();
    this.this$0.dismissTrackInfoDialog();
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.refreshTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
