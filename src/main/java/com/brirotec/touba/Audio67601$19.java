/*
 * Removes dialog 3 on the activity and shows the unable_to_get_track_info string as a long toast,
 * opening no track info dialog.
 */
package com.brirotec.touba;

import android.widget.Toast;

final class Audio67601$19 implements Runnable {

    final Audio67601 activity;

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio67601$19(Audio67601 audio67601) {
        activity = audio67601;
    }
}
