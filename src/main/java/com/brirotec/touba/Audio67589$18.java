/*
 * Shows dialog 2 for one AudioItem with only its title and description, after removing dialog 3
 * and clearing the artist, album, year and shoutcast fields.
 */
package com.brirotec.touba;

final class Audio67589$18 implements Runnable {
    final Audio67589 audio;
    final AudioItem item;

    Audio67589$18(Audio67589 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio67589.access$4900(this.audio);
        // Unlike Audio67589$17, access$5100 runs here before the fields are filled.
        Audio67589.access$5100(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio67589.access$4700(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
