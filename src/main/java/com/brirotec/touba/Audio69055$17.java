/*
 * Receives track info for one audio item and fills the outer Audio69055's track-info fields from
 * it and from the item, then refreshes the views, loads ads and shows dialog 2.
 */
package com.brirotec.touba;

final class Audio69055$17 implements com.brirotec.touba.TrackInfoListener {
	final    Audio69055 outer;  
    final AudioItem item;

	Audio69055$17(final Audio69055 audio, final AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

    @Override
    public final void onTrackInfoReceived(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.resetTrackInfo();
        this.outer.trackInfoTitle = this.item.title;
        // Without track info, artist, album and year are blanked, while title and description
        // still come from the item.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.loadAds();
        this.outer.showDialog(2);
    }
}
