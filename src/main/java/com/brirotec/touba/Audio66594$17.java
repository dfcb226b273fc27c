/*
 * Fills the outer object's track-info fields from the captured item's title and description and
 * from the optional TrackInfo, clears the shoutcast field, and then shows dialog 2 after removing
 * dialog 3.
 */
package com.brirotec.touba;

final class Audio66594$17 implements TrackInfoCallback {

	final Audio66594 outer;
	final AudioItem val$item;

	Audio66594$17(Audio66594 audio66594, AudioItem audioItem) {
		this.outer = audio66594;
		this.val$item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		this.outer.resetTrackInfoFields();
		this.outer.trackInfoTitle = this.val$item.title;
		// A null TrackInfo still shows the dialog, with artist, album and year set to empty
		// strings.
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
		this.outer.trackInfoDescription = this.val$item.description;
		// All fields are set before the refresh, and showingTrackInfo is set before the dialog is
		// prepared and shown.
		this.outer.refreshTrackInfoFields();
		this.outer.showingTrackInfo = true;
		this.outer.prepareTrackInfoDialog();
		this.outer.showDialog(2);
	}
}
