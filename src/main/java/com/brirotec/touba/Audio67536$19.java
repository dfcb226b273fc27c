/*
 * Runnable that removes dialog 3 and shows a toast saying track info could not be obtained.
 */
package com.brirotec.touba;

import android.widget.Toast;

final class Audio67536$19 implements Runnable {
	final Audio67536 audio;

	Audio67536$19(Audio67536 paramAudio67536) {
		this.audio = paramAudio67536;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast localToast = Toast.makeText(audio,
				R.string.unable_to_get_track_info, 1);
		localToast.show();
	}
}
