/*
 * Removes dialog 3 on Audio63613 and shows a long toast saying track info could not be got.
 */
package com.brirotec.touba;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {

    final Audio63613 audio;

    TrackInfoErrorToast(Audio63613 audio0) {
        audio = audio0;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }
}
