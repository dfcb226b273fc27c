/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, with no info
 * dialog.
 */
package com.brirotec.touba;

import android.widget.Toast;

final class Audio65988$19 implements Runnable {
    final Audio65988 activity;

    Audio65988$19(Audio65988 audio) {
        activity = audio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
