/*
 * Runnable that shows the track-info dialog for an item with only its title and description,
 * leaving artist, album, year and Shoutcast text empty.
 */
package com.brirotec.touba;

final class Audio65081$18 implements Runnable {

	final Audio65081 audio;
	final AudioItem item;

	Audio65081$18(Audio65081 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void run() {
		audio.removeDialog(3);
		audio.clearTrackInfoState();
		audio.updateLoadingState();

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		// Here the flag is set after updateLoadingState, the reverse of the order in
		// Audio65081$17.
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
