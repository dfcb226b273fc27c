/*
 * Closes dialog 3 and shows a long toast saying that track info could not be retrieved.
 */
package com.brirotec.touba;

import android.widget.Toast;

final class Audio69055$19 implements Runnable {
	final    Audio69055 outer;  

	Audio69055$19(final Audio69055 audio) {
		this.outer = audio;
	}


    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
