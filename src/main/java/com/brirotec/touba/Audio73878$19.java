/*
 * Closes dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.brirotec.touba;

import android.widget.Toast;

final class Audio73878$19 implements Runnable {
    Audio73878$19(Audio73878 audio73878) {
        audio = audio73878;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio73878 audio;
}
