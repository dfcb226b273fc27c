/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.brirotec.touba;

import android.widget.Toast;

final class Audio66600$19 implements Runnable {

    final Audio66600 audio;

    Audio66600$19(Audio66600 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
