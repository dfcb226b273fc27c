/*
 * Same display steps as the track-info callback but with no lookup result: only the item's title
 * and description are filled, the other fields are set empty, and dialog 2 replaces dialog 3.
 */
package com.brirotec.touba;

final class Audio66605$18 implements Runnable {
    final Audio66605 outer;
    final AudioItem item;

    Audio66605$18(Audio66605 a, AudioItem audioitem) {
        outer = a;
        item = audioitem;
    }

    @Override
    public final void run() {

        outer.removeDialog(3);

        outer.clearTrackInfo();

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();

        outer.showingTrackInfo = true;

        outer.prepareTrackInfoDialog();
        outer.showDialog(2);

    }
}
