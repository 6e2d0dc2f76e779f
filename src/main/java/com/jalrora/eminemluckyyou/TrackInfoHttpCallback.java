/*
 * Callback that receives a tag read result, fills the activity's track info fields from the item
 * plus any tags, refreshes the views, and then replaces dialog 3 with dialog 2.
 */
package com.jalrora.eminemluckyyou;

final class TrackInfoHttpCallback
    implements TrackInfoCallback
{
    final AudioItem item;
    final Audio417964 activity;
    
    TrackInfoHttpCallback(Audio417964 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Rebuilds track info from the item, and from trackinfo when present. A null result blanks
     * artist, album and year so values from an earlier track do not remain.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast is blanked on both branches, so here only the title, the description and the
        // three tags ever carry values.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Views are refreshed before dialog 2 is shown.
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        // The earlier track info dialog is dismissed only after the fields and views are updated,
        // just before dialog 2 opens.
        activity.dismissTrackInfoDialog();
        activity.showDialog(2);
    }
}
