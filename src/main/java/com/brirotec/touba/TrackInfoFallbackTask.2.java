/*
 * Shows track info taken only from the track itself. It closes dialog 3 and clears and resets the
 * state, sets the title and description from the track, blanks the other fields, refreshes the
 * views and shows dialog 2.
 */
package com.brirotec.touba;

final class TrackInfoFallbackTask implements Runnable {
    final Audio67606 audio;
    final AudioItem track;

    TrackInfoFallbackTask(final Audio67606 audio, final AudioItem track) {
        this.audio = audio;
        this.track = track;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio67606.clearTrackInfo(audio);

        Audio67606.resetTrackInfoState(audio);

        audio.trackInfoTitle = track.title;

        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";

        audio.trackInfoDescription = track.description;

        Audio67606.updateTrackInfoViews(audio);

        audio.showingTrackInfo = true;

        audio.showDialog(2);
    }

}
