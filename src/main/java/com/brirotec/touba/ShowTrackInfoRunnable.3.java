/*
 * Shows the track info dialog for an item without tag data: it closes the progress dialog, takes
 * the title and description from the item, leaves the other fields blank, and then opens the
 * dialog.
 */
package com.brirotec.touba;

final class ShowTrackInfoRunnable implements Runnable {
	
	final Audio67600 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio67600 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	final public void run() {
		// Dialog 3 is the progress dialog, dialog 2 the track info dialog
		owner.removeDialog(3);
		owner.dismissProgressDialog();
		owner.showShoutcastMetaData();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setAlbumArtFromTags();
		owner.showingTrackInfo = true;
	    owner.showDialog(2);
	}
}
