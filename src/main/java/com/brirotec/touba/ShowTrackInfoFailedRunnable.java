/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.brirotec.touba;

import android.widget.Toast;

final class ShowTrackInfoFailedRunnable implements Runnable
{
    final Audio69058 owner;

    ShowTrackInfoFailedRunnable(Audio69058 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
