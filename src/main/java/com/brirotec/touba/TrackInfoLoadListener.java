/*
 * Removes dialog 3, rebuilds the track info from the item's title and description plus the
 * result's artist, album and year, then shows dialog 2.
 */
package com.brirotec.touba;

final class TrackInfoLoadListener implements TrackInfoListener {

    final Audio63613 audio;
    final AudioItem item;

    TrackInfoLoadListener(Audio63613 audio0, AudioItem item0) {
        audio = audio0;
        item = item0;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year blank, the same as
        // ShowTrackInfoWithoutMetadata.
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
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
