/*
 * Receives looked-up TrackInfo for one AudioItem and shows it in dialog 2: artist, album and year
 * come from the result, or become empty strings when it is null, while title and description
 * always come from the item and the Shoutcast field is cleared.
 */
package com.brirotec.touba;

final class TrackInfoHandler implements TrackInfoListener {

    TrackInfoHandler(Audio67603 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.fillInArtistColumn();
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.fillArtistColumnOfCurrentSongIfSame();
        audio.showingTrackInfo = true;
        audio.dismissTrackInfoTaskDialog();
        audio.showDialog(2);
    }

    private final Audio67603 audio;
    private final AudioItem item;
}
