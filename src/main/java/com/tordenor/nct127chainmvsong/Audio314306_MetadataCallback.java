/*
 * Routes one audio item's metadata download result back to Audio314306. Fetched metadata goes to
 * its showTrackInfo. An error page or bad page stores its HTML in lastBadHtml, and other error
 * codes are ignored.
 */
package com.tordenor.nct127chainmvsong;

final class Audio314306_MetadataCallback
implements MetadataTask.DownloadCallback {

	Audio314306_MetadataCallback(Audio314306 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}
	
	@Override
	public final void onFailed(String html, int err) {
		
		switch (err) {

			case MetadataTask.ERROR_PAGE:
			case MetadataTask.BAD_PAGE:
				
				owner.lastBadHtml = html;

			break;
			
		}
	}

	@Override
	public final void onFetched(ShoutcastMetadata fetchResult) {
		
		owner.showTrackInfo(item, fetchResult);
		
	}

	final Audio314306 owner;
	final AudioItem item;
	
}
