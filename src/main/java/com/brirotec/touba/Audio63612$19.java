/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.brirotec.touba;

import android.widget.Toast;

final class Audio63612$19 implements Runnable {
	
	final /*package*/ Audio63612 activity;
	
	/*package*/ Audio63612$19(Audio63612 activity) {
		this.activity = activity;
	}

    @Override
    public final void run() {
	    activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
