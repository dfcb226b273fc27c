/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.brirotec.touba;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable{
  final Audio69061 audio;

  UnableToGetTrackInfoRunnable(final Audio69061 audio){this.audio = audio;}

  @Override public final void run(){
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
