/*
 * Removes dialog 3 and shows a long toast saying that the track info could not be fetched.
 */
package com.brirotec.touba;

import android.widget.Toast;

final class Audio73877$19 implements Runnable {

	final Audio73877 owner;


	Audio73877$19(Audio73877 owner) {
		
		this.owner = owner;
	}


	@Override
	public final void run() {
    
		owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  
	}
}
