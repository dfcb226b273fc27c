/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, where 1 is
 * Toast.LENGTH_LONG.
 */
package com.brirotec.touba;

import android.widget.Toast;

final class Audio67589$19 implements Runnable {
    final Audio67589 audio;

    Audio67589$19(Audio67589 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
