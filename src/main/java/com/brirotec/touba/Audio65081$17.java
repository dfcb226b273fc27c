/*
 * Fills Audio65081's track-info fields from a fetched TrackInfo and displays them: it removes
 * dialog 3, refreshes the views, sets showingTrackInfo and shows dialog 2.
 */
package com.brirotec.touba;

final class Audio65081$17 implements TrackInfoListener {
	final Audio65081 audio;
	final AudioItem item;

	Audio65081$17(Audio65081 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);

		audio.clearTrackInfoState();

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
		audio.updateTrackInfoViews();

		audio.showingTrackInfo = true;
		audio.updateLoadingState();
		audio.showDialog(2);
	}
}
