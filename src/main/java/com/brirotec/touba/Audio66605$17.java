/*
 * Shows track info for one item: it removes dialog 3, clears and refills the outer screen's
 * track-info fields, refreshes their views, marks track info as showing and then shows dialog 2.
 */
package com.brirotec.touba;

final class Audio66605$17 implements TrackInfoListener {
    final Audio66605 outer;
    final AudioItem item;

    Audio66605$17(Audio66605 a, AudioItem audioitem) {
        outer = a;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);

        outer.clearTrackInfo();

        outer.trackInfoTitle = item.title;
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();

        outer.showingTrackInfo = true;

        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
