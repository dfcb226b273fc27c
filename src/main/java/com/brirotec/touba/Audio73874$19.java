/*
 * Runnable that removes dialog 3 and shows a long Toast saying the track info could not be
 * retrieved.
 */
package com.brirotec.touba;

import android.widget.Toast;

final class Audio73874$19 implements Runnable {
    final Audio73874 this$0;

    Audio73874$19(final Audio73874 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
