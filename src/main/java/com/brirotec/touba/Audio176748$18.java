/*
 * Shows track info for one item without fetched data: dialog 3 is removed, the title and
 * description are taken from the item, the other fields are emptied, and dialog 2 is shown.
 */
package com.brirotec.touba;

final class Audio176748$18 implements Runnable {
  final Audio176748 outer;
  final AudioItem item;
  
  Audio176748$18(Audio176748 outer, AudioItem audioitem) {
    this.outer = outer;
    item = audioitem;
  }
  
  @Override
public final void run() {
    outer.removeDialog(3);
    Audio176748.clearTrackInfoState(outer);
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    Audio176748.updateTrackInfoViews(outer);
    outer.showingTrackInfo = true;
    Audio176748.prepareTrackInfoDialog(outer);
    outer.showDialog(2);
  }
}
