/*
 * Runnable that replaces dialog 3 with dialog 2. It fills the activity's track info fields only
 * from the captured AudioItem and refreshes the views before the dialog opens.
 */
package com.jalrora.eminemluckyyou;

final class TrackInfoFallbackRunnable
    implements Runnable
{
    final AudioItem item;
    final Audio417964 activity;
    
    TrackInfoFallbackRunnable(Audio417964 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Fallback that shows only the item's title and description, with every other track info field
     * blanked, after removing dialog 3.
     */
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.dismissTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        // The flag is set before showDialog(2) runs, because Activity.showDialog creates and
        // prepares the dialog within that call.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
