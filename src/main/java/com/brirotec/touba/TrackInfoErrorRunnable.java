/*
 * Clears dialog 3 from the given activity, then shows a long toast saying the track info could not
 * be obtained.
 */
package com.brirotec.touba;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable 
{
	final Audio63078 activity;

    TrackInfoErrorRunnable(Audio63078 activity) 
    {
		this.activity = activity;
    }

	@Override
	public final void run() 
	{
		activity.removeDialog(3);
		Toast toast=Toast.makeText(
				activity, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG
			);
		toast.show();
	}
}
