/*
 * Fills the track-info fields of Audio67606 from a fetched TrackInfo, then shows them in dialog 2
 * after closing dialog 3. Title and description always come from the track; artist, album and year
 * come from the info, or are blank when it is null.
 */
package com.brirotec.touba;

final class TrackInfoLoadedListener implements TrackInfoListener {
    final Audio67606 audio;
    final AudioItem track;

    TrackInfoLoadedListener(final Audio67606 audio, final AudioItem track) {
        this.audio = audio;
        this.track = track;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        audio.removeDialog(3);
        Audio67606.clearTrackInfo(audio);

        audio.trackInfoTitle = track.title;

        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";

        audio.trackInfoDescription = track.description;

        Audio67606.updateTrackInfoViews(audio);

        audio.showingTrackInfo = true;

        // Here the state is reset after the fields are set, whereas TrackInfoFallbackTask resets
        // it before setting them.
        Audio67606.resetTrackInfoState(audio);

        audio.showDialog(2);
    }
}
