/*
 * Shows the track-info dialog the same way TrackInfoLoadListener does for a null info: the title
 * and description come from the item, and artist, album, year and Shoutcast are always blank.
 */
package com.brirotec.touba;

final class TrackInfoFallbackTask implements Runnable {
	final Audio67599 audio;
	final AudioItem item;

	TrackInfoFallbackTask(Audio67599 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);

		audio.onStopTrackingTouch();

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.updateAudioProgress();

		audio.showingTrackInfo = true;
		audio.updateInfoDialog();
		audio.showDialog(2);
	}
}
