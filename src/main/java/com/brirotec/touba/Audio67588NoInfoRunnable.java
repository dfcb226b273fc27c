/*
 * Refreshes the Audio67588 activity's track-info dialog for an item using only its own title and
 * description: it closes dialog 3, clears and refills the track-info fields with artist, album,
 * year and shoutcast left empty, then shows dialog 2.
 */
package com.brirotec.touba;

final class Audio67588NoInfoRunnable implements Runnable {
    final Audio67588 audio;
    final AudioItem item;

    Audio67588NoInfoRunnable(Audio67588 audio2, AudioItem item2) {
        this.audio = audio2;
        this.item = item2;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        this.audio.updateImages();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoText();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
