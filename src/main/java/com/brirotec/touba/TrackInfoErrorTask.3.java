/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.brirotec.touba;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

    TrackInfoErrorTask(Audio67538 audio67538) {
        owner = audio67538;
    }

    public final void run() {
        int toastDuration = Toast.LENGTH_LONG;
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, toastDuration).show();
    }

    private final Audio67538 owner;
}
