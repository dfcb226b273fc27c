/*
 * Runnable that shows track info for one item without tags. It removes dialog 3 and stops waiting,
 * then fills the fields from the item's title and description.
 */
package com.brirotec.touba;

final class Audio66600$18 implements Runnable {
    final Audio66600 audio;
    final AudioItem item;

    Audio66600$18(Audio66600 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // This is the path without tags: every tag field is blanked.
        audio.removeDialog(3);
        audio.stopTrackInfoWaiting();
        // Like the tags listener, it sets showingTrackInfo and prepares the dialog before
        // showDialog(2).
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoBitmap();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
