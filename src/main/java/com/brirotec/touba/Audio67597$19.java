package com.brirotec.touba;

import android.widget.Toast;

/**
 * Runnable that removes dialog 3 and tells the user track info could not be fetched.
 */
final class Audio67597$19
    implements Runnable
{

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio67597 this$0;

    Audio67597$19(Audio67597 audio67597)
    {
        this$0 = audio67597;
    }
}
