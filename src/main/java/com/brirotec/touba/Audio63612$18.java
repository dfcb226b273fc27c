/*
 * Runs the same display steps as the TrackInfo listener but without a result: only the item's
 * title and description are set, artist, album, year and Shoutcast are emptied, and dialog 2 is
 * shown after dialog 3 is removed and the loading dialog dismissed.
 */
package com.brirotec.touba;

/*package*/ final class Audio63612$18 implements Runnable {
	
	final /*package*/ Audio63612 activity;
	final /*package*/ AudioItem item;

	/*package*/ Audio63612$18(Audio63612 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.dismissLoadingDialog();
		activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.prepareTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
