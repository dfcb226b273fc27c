/*
 * Removes dialog 3 on Audio67525 and shows the unable_to_get_track_info string as a long toast.
 */
package com.brirotec.touba;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable
{
	final Audio67525 outer;

	TrackInfoErrorToast(Audio67525 self) 
	{
		outer = self;
	}
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
