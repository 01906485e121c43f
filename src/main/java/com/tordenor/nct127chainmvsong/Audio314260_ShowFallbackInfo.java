/*
 * A Runnable that closes the Dialog_Getting_Track_Info dialog, ends the lookup and shows the track
 * info dialog built only from the item's title and description.
 */
package com.tordenor.nct127chainmvsong;

final class Audio314260_ShowFallbackInfo implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(Audio314260.Dialog_Getting_Track_Info);
        Audio314260.finishTrackInfoLookup(activity);
        Audio314260.prepareTrackInfoDialog(activity);
        activity.trackInfoTitle = item.title;
        // Artist, album, year and Shoutcast text are blanked so no values from an earlier track
        // show.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio314260.applyTrackInfo(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(Audio314260.Dialog_Track_Info);
    }

    final AudioItem item;
    final Audio314260 activity;

    Audio314260_ShowFallbackInfo(Audio314260 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
