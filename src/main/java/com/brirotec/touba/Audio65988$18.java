/*
 * Shows the same track-info dialog as Audio65988$17, but only title and description are filled
 * from the item and every other field is blank; unlike that listener, finishTrackInfoRequest runs
 * before the fields are set.
 */
package com.brirotec.touba;

// Still try to show the information even though
// nothing was fetched
final class Audio65988$18 implements Runnable {
    final Audio65988 activity;
    final AudioItem item;

    Audio65988$18(Audio65988 audio, AudioItem item) {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.dismissPopups();
        activity.finishTrackInfoRequest();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.prepareTrackInfoDialog();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
