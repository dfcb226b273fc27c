/*
 * Closes dialog 3 on Audio67606 and shows a long toast saying that the track info could not be
 * fetched.
 */
package com.brirotec.touba;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio67606 audio;

    TrackInfoErrorTask(final Audio67606 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);

        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
