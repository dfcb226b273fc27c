/*
 * Shows track info for one AudioItem: it removes dialog 3, fills the trackInfo fields from the
 * item and the TrackInfo, blanks artist, album and year when the result is null, and opens dialog
 * 2.
 */
package com.brirotec.touba;

final class Audio67605$17
 implements TrackInfoListener {
	final Audio67605 audio;
	final AudioItem item;

	Audio67605$17(Audio67605 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio67605.access$4900(audio);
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
		Audio67605.access$4700(audio);
		audio.showingTrackInfo = true;
		Audio67605.access$5100(audio);
		audio.showDialog(2);
	}
}
