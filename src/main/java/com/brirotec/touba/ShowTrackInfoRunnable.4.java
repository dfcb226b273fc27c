/*
 * Shows the track-info dialog for an AudioItem from the item alone: removes dialog 3, dismisses
 * the task dialog, and clears the artist, album, year and Shoutcast fields while taking title and
 * description from the item.
 */
package com.brirotec.touba;

final class ShowTrackInfoRunnable implements Runnable {

    ShowTrackInfoRunnable(Audio67603 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.fillInArtistColumn();
        audio.dismissTrackInfoTaskDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.fillArtistColumnOfCurrentSongIfSame();
        audio.showingTrackInfo = true;
        // All fields are set first, so dialog 2 reads the new values.
        audio.showDialog(2);
    }

    private final Audio67603 audio;
    private final AudioItem item;
}
