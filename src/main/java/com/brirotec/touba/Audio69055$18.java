/*
 * Shows dialog 2 for one item using only the item's title and description, leaving the artist,
 * album, year and Shoutcast fields blank.
 */
package com.brirotec.touba;

final class Audio69055$18 implements Runnable {
	final    Audio69055 outer;  
    final AudioItem item;

	Audio69055$18(final Audio69055 audio, final AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.resetTrackInfo();
        // Ads load here before the fields are filled, unlike the track-info listener, which loads
        // them after updating the views.
        this.outer.loadAds();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
