/*
 * Removes dialog 3 and shows the unable_to_get_track_info toast message.
 */
package com.brirotec.touba;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
  TrackInfoErrorTask(Audio67609 audio) {
    owner = audio;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }

  private final Audio67609 owner;
}
