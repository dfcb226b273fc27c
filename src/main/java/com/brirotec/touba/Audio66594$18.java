/*
 * Same steps as the TrackInfo callback's null case: removes dialog 3, fills title and description
 * from the captured item, blanks the other fields, and shows dialog 2.
 */
package com.brirotec.touba;

final class Audio66594$18 implements Runnable {

	final Audio66594 outer;
	final AudioItem val$item;

	Audio66594$18(Audio66594 audio66594, AudioItem audioItem) {
		this.outer = audio66594;
		this.val$item = audioItem;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.resetTrackInfoFields();
		this.outer.trackInfoTitle = this.val$item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.val$item.description;
		// Fields must be set before this refresh and before the dialog is prepared.
		this.outer.refreshTrackInfoFields();
		this.outer.showingTrackInfo = true;
		this.outer.prepareTrackInfoDialog();
		this.outer.showDialog(2);
	}
}
