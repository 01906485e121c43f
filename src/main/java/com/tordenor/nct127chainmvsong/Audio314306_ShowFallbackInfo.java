/*
 * Runnable that closes dialog 3 and hides the owner's refresh item. It fills the track-info fields
 * from the audio item alone, refreshes the views and opens dialog 2.
 */
package com.tordenor.nct127chainmvsong;

final class Audio314306_ShowFallbackInfo
implements Runnable {

//	Provide fallback track info (track title and description but
//	not album, artist or year).
	
	Audio314306_ShowFallbackInfo(Audio314306 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}
	
	@Override
	public final void run() {
		
		owner.removeDialog(3);
		
		owner.hideRefreshItem();
		
		Audio314306.refreshTrackInfo(owner);
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist =
			owner.trackInfoAlbum =
			owner.trackInfoYear = "";

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		// The views are refreshed only after every field is set, and showingTrackInfo is set
		// before the dialog opens.
		Audio314306.updateTrackInfoViews(owner);
		
		owner.showingTrackInfo = true;
		
		owner.showDialog(2);
		
	}

	final Audio314306 owner;
	final AudioItem item;
	
}
