/*
 * Runnable that shows the track info dialog for one track, filling title and description from the
 * track and leaving artist, album, year and Shoutcast text empty.
 */
package com.brirotec.touba;

final class NoTrackInfoRunnable implements Runnable {
    NoTrackInfoRunnable(final Audio66596 mainActivity,
                        final AudioItem track) {
        owner = mainActivity;
        this.track = track;
    }

    public final void run() {
        // Fills the track info dialog with no lookup result.
        owner.removeDialog(3);
        // Earlier state is reset first so nothing from a previous track stays; all fields must be
        // set before the views are refreshed and dialog 2 is shown.
        owner.resetTrackInfoState();
        owner.trackInfoTitle = track.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

    private final Audio66596 owner;
    private final AudioItem track;
}
