/*
 * Runnable that shows track info for an AudioItem on Audio67530 using only the item's title and
 * description, with artist, album, year and shoutcast blanked, then swaps dialog 3 for dialog 2.
 */
package com.brirotec.touba;

final class BlankTrackInfoTask implements Runnable {
    final Audio67530 audio;
    final AudioItem item;

    BlankTrackInfoTask(Audio67530 a, AudioItem i) {
        audio = a;
        item = i;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.saveInstanceState();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Runs after every field is assigned, and showingTrackInfo is set before the dialog opens.
        audio.normalizeTrackFields();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
