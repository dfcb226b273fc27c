/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.brirotec.touba;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audio65986 audio;
	
	TrackInfoErrorRunnable(Audio65986 audioActivity) {
		this.audio = audioActivity;
	}
	
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
