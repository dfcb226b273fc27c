/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.brirotec.touba;

import android.widget.Toast;

final class Audio67594$19
implements Runnable {
	
    Audio67594$19(final Audio67594 parent) {
    	this.audio = parent;
    }
	
	final Audio67594 audio;

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
