/*
 * Runnable that closes dialog 3 and ends the owner's lookup. It fills the owner's track-info
 * fields from the audio item alone, refreshes the views and opens dialog 2.
 */
package com.tordenor.nct127chainmvsong;

final class Audio314290_ShowFallbackInfo
implements Runnable {

//	Provide fallback track info (track title and description but
//	not album, artist or year).
	
	Audio314290_ShowFallbackInfo(Audio314290 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}
	
	@Override
	public final void run() {
		
		owner.removeDialog(3);
		
		Audio314290.finishTrackInfoLookup(owner);
		
		Audio314290.refreshTrackInfo(owner);
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist =
			owner.trackInfoAlbum =
			owner.trackInfoYear = "";

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		// The views are refreshed only after every field is set, and showingTrackInfo is set
		// before the dialog opens.
		Audio314290.updateTrackInfoViews(owner);
		
		owner.showingTrackInfo = true;
		
		owner.showDialog(2);
		
	}

	final Audio314290 owner;
	final AudioItem item;
	
}
