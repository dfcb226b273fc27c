/*
 * Fills the Audio63613 track info from the item's title and description alone, blanking artist,
 * album, year and shoutcast text, then removes dialog 3 and shows dialog 2.
 */
package com.brirotec.touba;

final class ShowTrackInfoWithoutMetadata implements Runnable {

    final Audio63613 audio;
    final AudioItem item;

    ShowTrackInfoWithoutMetadata(Audio63613 audio0, AudioItem item0) {
        audio = audio0;
        item = item0;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
