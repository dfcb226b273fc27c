/*
 * Shows dialog 2 with only the item's title and description; artist, album, year and Shoutcast
 * fields are all cleared.
 */
package com.brirotec.touba;

// Runnable

final class Audio67611$18
		implements Runnable {

	final Audio67611 this$0;
	final AudioItem item;

	@Override
	public final void run() {
		String title = item.title;
		String shoutcast = "";
		String description = item.description;
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.trackInfoTitle = title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = shoutcast;
		this$0.trackInfoDescription = description;
		this$0.refreshTrackInfoText();
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}

	Audio67611$18(Audio67611 audio67611, AudioItem audioitem) {
		this$0 = audio67611;
		item = audioitem;
	}
}
