/*
 * Shows the track-info dialog for one AudioItem with only its title and description, leaving the
 * artist, album, year and Shoutcast fields blank. It uses the same reset, fill, prepare, refresh
 * and show order as the TrackInfoListener path.
 */
package com.brirotec.touba;

final class Audio65990$18 implements Runnable {
    final Audio65990 outer;
    final AudioItem item;

    Audio65990$18(Audio65990 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio65990.resetTrackInfo(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio65990.prepareTrackInfo(this.outer);
        this.outer.trackInfoShowing = true;
        Audio65990.refreshTrackInfoViews(this.outer);
        this.outer.showDialog(2);
    }
}
