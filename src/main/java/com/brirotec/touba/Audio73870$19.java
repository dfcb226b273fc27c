/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.brirotec.touba;

import android.widget.Toast;

final class Audio73870$19 implements Runnable
{
    final Audio73870 outer;

    Audio73870$19(Audio73870 audio73870){
        outer = audio73870;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
