/*
 * Takes a track-info lookup result for one item, fills the Audio67588 activity's track-info fields
 * and then shows dialog 2 in place of dialog 3. Title and description always come from the item,
 * and artist, album and year come from the result.
 */
package com.brirotec.touba;

final class Audio67588TrackInfoListener implements TrackInfoListener {
    final Audio67588 audio;
    final AudioItem item;

    Audio67588TrackInfoListener(Audio67588 audio2, AudioItem item2) {
        this.audio = audio2;
        this.item = item2;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings.
        if (result != null) {
            this.audio.trackInfoArtist = result.artist;
            this.audio.trackInfoAlbum = result.album;
            this.audio.trackInfoYear = result.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoText();
        this.audio.showingTrackInfo = true;
        this.audio.updateImages();
        this.audio.showDialog(2);
    }
}
