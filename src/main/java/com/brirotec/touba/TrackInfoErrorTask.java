/*
 * Runnable for an Audio63071 owner that removes dialog 3 and shows a long toast saying track info
 * could not be obtained.
 */
package com.brirotec.touba;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
	// Parent
	final Audio63071	owner;

	TrackInfoErrorTask(Audio63071 showTrackInfoActivity)
	{
		this.owner = showTrackInfoActivity;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
