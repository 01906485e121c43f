/*
 * Turns a track info result for one audio item into the track info dialog. It closes
 * Dialog_Getting_Track_Info, takes artist, album and year from the result and title and
 * description from the item, then applies them and shows Dialog_Track_Info.
 */
package com.tordenor.nct127chainmvsong;

final class Audio314260_TrackInfoCallback implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        activity.removeDialog(Audio314260.Dialog_Getting_Track_Info);
        Audio314260.finishTrackInfoLookup(activity);
        activity.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year blank.
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio314260.applyTrackInfo(activity);
        activity.showingTrackInfo = true;
        Audio314260.prepareTrackInfoDialog(activity);
        activity.showDialog(Audio314260.Dialog_Track_Info);
    }

    final AudioItem item;
    final Audio314260 activity;

    Audio314260_TrackInfoCallback(Audio314260 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
