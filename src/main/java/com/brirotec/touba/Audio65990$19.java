/*
 * Removes dialog 3 and shows the unable-to-get-track-info message as a long toast, since 1 is
 * Toast.LENGTH_LONG.
 */
package com.brirotec.touba;

import android.widget.Toast;

final class Audio65990$19 implements Runnable {
    final Audio65990 outer;

    Audio65990$19(Audio65990 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
