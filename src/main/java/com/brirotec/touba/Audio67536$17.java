/*
 * Fills the Audio67536 track-info fields for one item from a TrackInfo result, then shows dialog
 * 2.
 */
package com.brirotec.touba;

final class Audio67536$17 implements TrackInfoListener {
	final Audio67536 audio;
	final AudioItem item;

	Audio67536$17(Audio67536 playerview, AudioItem item) {
		this.audio = playerview;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed and the fields are cleared before the new values are set, so
		// populateTrackInfo and prepareTrackInfoDialog run on this item's data.
		audio.removeDialog(3);
		Audio67536.clearTrackInfo(audio);
		audio.trackInfoTitle = item.title;

		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio67536.populateTrackInfo(audio);
		audio.showingTrackInfo = true;
		Audio67536.prepareTrackInfoDialog(audio);
		audio.showDialog(2);
	}
}
