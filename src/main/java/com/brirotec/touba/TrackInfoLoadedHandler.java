/*
 * Receives track info for one item, closes the progress dialog, fills the owner's track info
 * fields from the result and the item's title and description, and then opens the track info
 * dialog.
 */
package com.brirotec.touba;

final class TrackInfoLoadedHandler implements TrackInfoListener {
	
	final Audio67600 owner;
	final AudioItem item;
	
	TrackInfoLoadedHandler(final Audio67600 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
    }
	
	@Override
	final public void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is the progress dialog, dialog 2 the track info dialog
		owner.removeDialog(3);
		owner.dismissProgressDialog();
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setAlbumArtFromTags();
		owner.showingTrackInfo = true;
		owner.showShoutcastMetaData();
		owner.showDialog(2);
	}

}
