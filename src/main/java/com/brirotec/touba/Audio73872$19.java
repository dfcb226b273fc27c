/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string in place of
 * track info.
 */
package com.brirotec.touba;

import android.widget.Toast;

final class Audio73872$19
    implements Runnable
{
    final Audio73872 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);

        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio73872$19(Audio73872 audio73872)
    {
        this$0 = audio73872;
    }
}
