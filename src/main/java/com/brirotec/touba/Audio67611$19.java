/*
 * Replaces dialog 3 with a long toast, since Toast.LENGTH_LONG is 1, reporting that track info
 * failed.
 */
package com.brirotec.touba;

import android.widget.Toast;

// Runnable

final class Audio67611$19
		implements Runnable {

	final Audio67611 this$0;

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

	Audio67611$19(Audio67611 audio67611) {
		this$0 = audio67611;
	}
}
