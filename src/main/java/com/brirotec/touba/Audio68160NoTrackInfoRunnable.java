/*
 * Closes dialog 3 on the owning screen, then shows a long toast saying the track info could not be
 * obtained.
 */
package com.brirotec.touba;

import android.widget.Toast;

final class Audio68160NoTrackInfoRunnable implements Runnable {
   final Audio68160 audio;

   Audio68160NoTrackInfoRunnable(Audio68160 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
