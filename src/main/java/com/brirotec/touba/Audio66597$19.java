/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.brirotec.touba;

import android.widget.Toast;

final class Audio66597$19 implements Runnable {
    final /* synthetic */ Audio66597 this$0;

    Audio66597$19(Audio66597 audio66597) {
        this.this$0 = audio66597;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
