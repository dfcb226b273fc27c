/*
 * Shows a track info lookup result for one track in the Audio66596 track info dialog, taking
 * artist, album and year from the result and title and description from the track itself.
 */
package com.brirotec.touba;

final class TrackInfoReceiver implements TrackInfoListener {
    TrackInfoReceiver(final Audio66596 mainActivity,
                      final AudioItem track) {
        owner = mainActivity;
        this.track = track;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.resetTrackInfoState();
        owner.trackInfoTitle = track.title;
        // A null result is handled like an empty one: artist, album and year become empty strings.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        // All owner fields are set before this call, because the views and dialog 2 show whatever
        // those fields hold.
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

    private final Audio66596 owner;
    private final AudioItem track;
}
