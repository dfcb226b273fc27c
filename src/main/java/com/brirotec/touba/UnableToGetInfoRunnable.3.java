/*
 * Runs when track info could not be fetched: it closes the progress dialog and shows a long toast
 * saying so.
 */
package com.brirotec.touba;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
	
	final Audio67600 owner;

	UnableToGetInfoRunnable(final Audio67600 owner) {
		this.owner = owner;
	}

	@Override
	final public void run() {
		// Dialog 3 is the progress dialog
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
