/*
 * Runnable that removes dialog 3 from Audio67530 and shows a long toast saying track info could
 * not be obtained.
 */
package com.brirotec.touba;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio67530 audio;

    TrackInfoErrorTask(Audio67530 a) {
        audio = a;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
