/*
 * Fills the activity's track-info fields from the item and optional TrackInfo, then swaps dialog 3
 * for dialog 2.
 */
package com.brirotec.touba;

// TrackInfoListener

final class Audio67611$17
		implements TrackInfoListener {

	final Audio67611 this$0;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		String album = "";
		String year = "";
		String artist = "";
		String description = item.description;
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.trackInfoTitle = item.title;
		// With a null TrackInfo, artist, album and year stay empty strings; description always
		// comes from the item.
		if (trackinfo != null) {
			String trackArtist = trackinfo.artist;
			album = trackinfo.album;
			year = trackinfo.year;
			artist = trackArtist;
		}
		this$0.trackInfoArtist = artist;
		this$0.trackInfoAlbum = album;
		this$0.trackInfoYear = year;
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = description;
		this$0.refreshTrackInfoText();
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}

	Audio67611$17(Audio67611 audio67611, AudioItem audioitem) {
		this$0 = audio67611;
		item = audioitem;
	}
}
