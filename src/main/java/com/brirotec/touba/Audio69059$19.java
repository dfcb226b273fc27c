/*
 * Runnable that removes dialog 3 and shows a toast saying track info is unavailable.
 */
package com.brirotec.touba;

import android.widget.Toast;

final class Audio69059$19 implements Runnable {
    final Audio69059 this$0;

    Audio69059$19(Audio69059 audio) {
        this.this$0 = audio;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
