/*
 * Run when track info cannot be fetched: removes dialog 3 and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.brirotec.touba;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {

    UnableToGetInfoRunnable(Audio67603 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }

    private final Audio67603 audio;
}
