/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.brirotec.touba;

import android.widget.Toast;

final class Audio67605$19 implements Runnable {
	final Audio67605 audio;

	Audio67605$19(Audio67605 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
