/*
 * Removes dialog 3, ends seek tracking, fills the track-info fields of Audio67599 from the item
 * and the fetched info, updates progress, and then shows dialog 2.
 */
package com.brirotec.touba;

final class TrackInfoLoadListener implements TrackInfoListener {
	final Audio67599 audio;
	final AudioItem item;

	TrackInfoLoadListener(Audio67599 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);

		audio.onStopTrackingTouch();

		audio.trackInfoTitle = item.title;
		// A null info still shows the dialog, with artist, album and year left blank.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		// update progress if showing track info for playing item
		audio.updateAudioProgress();

		audio.showingTrackInfo = true;
		audio.updateInfoDialog();
		audio.showDialog(2);

	}
}
