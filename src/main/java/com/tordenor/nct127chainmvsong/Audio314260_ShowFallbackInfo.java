package com.tordenor.nct127chainmvsong;

/**
 * Fallback that shows dialog 2 with only the item's title and description and clears all looked-up
 * fields.
 */
final class Audio314260$18 implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        com.tordenor.nct127chainmvsong.Audio314260.finishTrackInfoLookup(activity);
        com.tordenor.nct127chainmvsong.Audio314260.prepareTrackInfoDialog(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        com.tordenor.nct127chainmvsong.Audio314260.applyTrackInfo(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final AudioItem item;
    final Audio314260 activity;

    Audio314260$18(Audio314260 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
