/*
 * Closes dialog 3 of the Audio67588 activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.brirotec.touba;

import android.widget.Toast;

final class Audio67588TrackInfoErrorRunnable implements Runnable {
    final Audio67588 audio;

    Audio67588TrackInfoErrorRunnable(Audio67588 audio2) {
        this.audio = audio2;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
