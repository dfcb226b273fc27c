/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.brirotec.touba;

import android.widget.Toast;

final class Audio68161$19 implements Runnable {
	final Audio68161 outer;

	Audio68161$19(Audio68161 audio) {
		outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
