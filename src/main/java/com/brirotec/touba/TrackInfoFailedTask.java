/*
 * Runnable that ends a failed track info lookup by closing the loading dialog and showing a long
 * toast with the unable_to_get_track_info message.
 */
package com.brirotec.touba;

import android.widget.Toast;

/**
 * Audio67587 TrackInfoFailedTask implementation.
 * @see com.brirotec.touba.Audio67587
 */
final class TrackInfoFailedTask implements Runnable {
  private final Audio67587 audio;

  TrackInfoFailedTask(Audio67587 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    // 3: loading dialog
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}
