package com.jalrora.eminemluckyyou;

final class Audio417934_MetadataResultCallback
  implements MetadataTask.ResultCallback
{
  final Audio417964 this$0;
  final AudioItem val$item;

  Audio417934_MetadataResultCallback(Audio417964 paramAudio417964, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio417964;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onMetadata(ShoutcastMetadata paramShoutcastMetadata)
  {
    this.this$0.showDialogForItem(this.val$item, paramShoutcastMetadata);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 store the page's uri in lastBadPage. Codes -2 and 0, and any other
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
    this.this$0.lastBadPage = paramString;
  }
}
