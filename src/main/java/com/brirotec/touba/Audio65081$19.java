/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be retrieved.
 */
package com.brirotec.touba;

import android.widget.Toast;

final class Audio65081$19 implements Runnable {
	final Audio65081 audio;

	Audio65081$19(Audio65081 audio) {
		this.audio = audio;
	}

	@Override
	public void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
