/*
 * Fills Audio67530's track info for one AudioItem from a TrackInfo result, then normalizes the
 * fields, saves instance state and replaces dialog 3 with dialog 2.
 */
package com.brirotec.touba;

final class TrackInfoHandler implements TrackInfoListener {
    final Audio67530 audio;
    final AudioItem item;

    TrackInfoHandler(Audio67530 a, AudioItem i) {
        audio = a;
        item = i;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        audio.removeDialog(3);
        audio.resetTrackInfo();

        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with blank artist, album and year and the item's
        // own title and description.
        if (ti != null) {
            audio.trackInfoArtist = ti.artist;
            audio.trackInfoAlbum = ti.album;
            audio.trackInfoYear = ti.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.normalizeTrackFields();
        audio.showingTrackInfo = true;
        audio.saveInstanceState();
        audio.showDialog(2);
    }
}
