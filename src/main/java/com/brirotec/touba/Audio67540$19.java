/*
 * Removes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying track info
 * could not be fetched.
 */
package com.brirotec.touba;

import android.widget.Toast;

final class Audio67540$19
    implements Runnable
{

	final Audio67540 audio;

    Audio67540$19(Audio67540 audio67540)
    {
        audio = audio67540;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
