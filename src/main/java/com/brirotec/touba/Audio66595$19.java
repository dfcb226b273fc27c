/*
 * Removes dialog 3 and shows a toast saying track info could not be retrieved.
 */
package com.brirotec.touba;

import android.widget.Toast;

final class Audio66595$19
	implements Runnable
{

	final Audio66595 audio;

	Audio66595$19(Audio66595 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
