/*
 * Receives track info for one AudioItem, removes dialog 3, fills the activity's trackInfo fields
 * from the item and the result, and then shows dialog 2.
 */
package com.brirotec.touba;

final class Audio67589$17 implements TrackInfoListener {
    final Audio67589 audio;
    final AudioItem item;

    Audio67589$17(Audio67589 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio67589.access$4900(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings rather than null, while
        // title and description always come from the item.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio67589.access$4700(this.audio);
        this.audio.showingTrackInfo = true;
        Audio67589.access$5100(this.audio);
        this.audio.showDialog(2);
    }
}
