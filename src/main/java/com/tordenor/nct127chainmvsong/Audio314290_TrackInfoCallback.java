/*
 * Takes looked-up track info for one audio item and shows it in Audio314290's dialog 2. The title
 * and description come from the item, and artist, album and year come from the result.
 */
package com.tordenor.nct127chainmvsong;

final class Audio314290_TrackInfoCallback
implements TrackInfoCallback {

	Audio314290_TrackInfoCallback(Audio314290 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		
		owner.removeDialog(3);
		
		Audio314290.finishTrackInfoLookup(owner);
		
		owner.trackInfoTitle = item.title;
		
		// A null result blanks artist, album and year, which gives the same fields as the fallback
		// runnable.
		if (trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else {
			owner.trackInfoArtist =
				owner.trackInfoAlbum =
				owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		Audio314290.updateTrackInfoViews(owner);
		
		owner.showingTrackInfo = true;
		Audio314290.refreshTrackInfo(owner);
		owner.showDialog(2);
		
	}
	
	final Audio314290 owner;
	final AudioItem item;

}
