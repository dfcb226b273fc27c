/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast on the outer
 * screen.
 */
package com.brirotec.touba;

import android.widget.Toast;

final class Audio66605$19 implements Runnable {
    final Audio66605 outer;

    Audio66605$19(Audio66605 a) {
        outer = a;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
