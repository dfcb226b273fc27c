/*
 * Shows the track info dialog for an item using only its title and description: it removes dialog
 * 3, blanks the artist, album, year and shoutcast fields, then rebuilds the text and shows dialog
 * 2.
 */
package com.brirotec.touba;

final class Audio67590$18 implements Runnable {
    final Audio67590 owner;
    final AudioItem item;

    Audio67590$18(Audio67590 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // repopulate the track info dialog without track details
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = this.item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.updateTrackInfoText();
        // showingTrackInfo is set before the dialog is prepared and shown.
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
