/*
 * Fills the track-info fields of Audio65990 from one AudioItem and a TrackInfo result, then
 * removes dialog 3 and shows dialog 2. The title and description always come from the item, and
 * the Shoutcast field is always cleared. Fields are set before prepareTrackInfo and
 * refreshTrackInfoViews run, so the views show the new values.
 */
package com.brirotec.touba;

final class Audio65990$17 implements TrackInfoListener {
    final Audio65990 outer;
    final AudioItem item;

    Audio65990$17(Audio65990 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.outer.removeDialog(3);
        Audio65990.resetTrackInfo(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with a blank artist, album and year.
        if (info != null) {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }

        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio65990.prepareTrackInfo(this.outer);
        this.outer.trackInfoShowing = true;
        Audio65990.refreshTrackInfoViews(this.outer);
        this.outer.showDialog(2);
    }
}
