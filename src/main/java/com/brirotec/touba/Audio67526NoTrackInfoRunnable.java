/*
 * Ends a failed track-info lookup: removes the owner's dialog 3, then shows a long toast with the
 * unable-to-get-track-info message.
 */
package com.brirotec.touba;

import android.widget.Toast;

final class Audio67526NoTrackInfoRunnable implements Runnable
{
	final Audio67526 owner;
	
	Audio67526NoTrackInfoRunnable(Audio67526 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
