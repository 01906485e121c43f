/*
 * Runnable that closes dialog 3 on the owner and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.tordenor.nct127chainmvsong;

import android.widget.Toast;

final class Audio314306_UnableToGetInfoTask
implements Runnable {

	Audio314306_UnableToGetInfoTask(Audio314306 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		
		owner.removeDialog(3);
		
		Toast.makeText(
			owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Audio314306 owner;
	
}
