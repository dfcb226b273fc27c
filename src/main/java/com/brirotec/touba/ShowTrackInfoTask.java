/*
 * Shows the track-info dialog using only the item's title and description, with artist, album,
 * year and shoutcast text left blank; it removes dialog 3 before filling the owner's fields and
 * showing dialog 2.
 */
package com.brirotec.touba;

final class ShowTrackInfoTask implements Runnable {

    ShowTrackInfoTask (Audio67538 audio67538, AudioItem audioItem) {
        owner = audio67538;
        item = audioItem;
    }

    public final void run() {
        owner.removeDialog(3);
        Audio67538.resetTrackInfo(owner);
        Audio67538.resetTrackInfoFlags(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio67538.prepareTrackInfoDialog(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    private final Audio67538 owner;
    private final AudioItem item;
}
