package com.jalrora.eminemluckyyou;

final class Audio417934$16
  implements MetadataFetcher.ResultCallback
{
  final Audio417934 this$0;
  final AudioItem val$item;

  Audio417934$16(Audio417934 paramAudio417934, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio417934;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onResult(ShoutcastMetadata paramShoutcastMetadata)
  {
    this.this$0.showTrackInfo(this.val$item, paramShoutcastMetadata);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 store the returned text in lastBadHtml. Codes -2 and 0, and any other
    // code, ignore it.
    switch (paramInt)
    {
    case -2:
    case 0:
    default:
      return;
    case -3:
    case -1:
    }
    this.this$0.lastBadHtml = paramString;
  }
}
