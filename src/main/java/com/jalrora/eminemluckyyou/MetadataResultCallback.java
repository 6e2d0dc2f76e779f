/*
 * Links a MetadataTask for one AudioItem to the Audio417964 activity. Every onMetadata, including
 * the empty result that follows an error, opens the activity's dialog for that item; so after a
 * failed read or parse, lastBadPage is set and the dialog still opens.
 */
package com.jalrora.eminemluckyyou;

final class MetadataResultCallback
    implements MetadataTask.ResultCallback
{
    final AudioItem item;
    final Audio417964 activity;
    
    MetadataResultCallback(Audio417964 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata shoutcastmetadata)
    {
        activity.showDialogForItem(item, shoutcastmetadata);
    }

    /**
     * Only codes -3 and -1 record the page in lastBadPage; other errors are ignored.
     */
    @Override
    public final void onError(String uri, int code)
    {
        if( code==-3 || code== -1 ) {
        	activity.lastBadPage = uri;
        }
    }
}
