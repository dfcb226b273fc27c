/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.brirotec.touba;

import android.widget.Toast;

final class Audio63069$19 implements Runnable {
	final Audio63069 owner;

	Audio63069$19(final Audio63069 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
