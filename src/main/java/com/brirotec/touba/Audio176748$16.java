/*
 * Listener for one item's metadata fetch; Shoutcast info goes to the outer track-info dialog, and
 * errors with code -3 or -1 record the string as the outer's last bad URL.
 */
package com.brirotec.touba;

final class Audio176748$16 implements MetadataFetchTask.Listener {
  final Audio176748 outer;
  final AudioItem item;
  
  Audio176748$16(Audio176748 outer, AudioItem audioitem) {
    this.outer = outer;
    item = audioitem;
  }
  
  @Override
public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo) {
    Audio176748.showTrackInfoDialog(outer, item, shoutcastinfo);
  }
  
  @Override
public final void onError(String string, int i) {
    if (i == -3 || i == -1)
      outer.lastBadUrl = string;
  }
}
