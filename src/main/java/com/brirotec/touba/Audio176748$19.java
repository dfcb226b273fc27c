/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.brirotec.touba;

import android.widget.Toast;

final class Audio176748$19 implements Runnable {
  final Audio176748 outer;
  
  Audio176748$19(Audio176748 outer) {
    this.outer = outer;
  }
  
  @Override
public final void run() {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
  }
}
