/*
 * Handles a track-info result for one audio item. It removes dialog 3, clears the Audio73878 track
 * fields and refills them from the item and the result, then marks track info as showing and opens
 * dialog 2.
 */
package com.brirotec.touba;

final class Audio73878$17 implements TrackInfoListener {
    Audio73878$17(Audio73878 audio73878, AudioItem audioItem) {
        audio = audio73878;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        Audio73878.clearTrackInfo(audio);
        audio.trackTitle = item.title;
        // A null result sets artist, album and year to empty strings rather than keeping earlier
        // values. The shoutcast field is emptied in both cases.
        if (info != null) {
            audio.trackArtist = info.artist;
            audio.trackAlbum = info.album;
            audio.trackYear = info.year;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        Audio73878.updateTrackInfoFields(audio);
        audio.showingTrackInfo = true;
        Audio73878.prepareTrackInfo(audio);
        audio.showDialog(2);
    }

    final Audio73878 audio;
    final AudioItem item;
}
