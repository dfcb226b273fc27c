/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.brirotec.touba;

import android.widget.Toast;

final class Audio67592$19 implements Runnable {

    Audio67592$19(Audio67592 audio) {
      outer = audio;
    }

    @Override
    public final void run() {
      outer.removeDialog(3);
      Toast toast =
          Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
      toast.show();
    }

    final Audio67592 outer;
  }
