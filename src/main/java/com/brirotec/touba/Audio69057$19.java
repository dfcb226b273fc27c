/*
 * Dismisses dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.brirotec.touba;

import android.widget.Toast;

final class Audio69057$19 implements Runnable {

	Audio69057$19(Audio69057 a) {
        audio=a;
    }
    final Audio69057 audio;

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, 
                       R.string.unable_to_get_track_info, 
                       Toast.LENGTH_LONG)
            .show();
    }
}
