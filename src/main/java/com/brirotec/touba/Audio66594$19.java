/*
 * Removes dialog 3 and reports that track info could not be fetched.
 */
package com.brirotec.touba;

import android.widget.Toast;

final class Audio66594$19 implements Runnable {

	final Audio66594 outer;

	Audio66594$19(Audio66594 audio66594) {
		this.outer = audio66594;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}
}
