/*
 * Runnable that shows dialog 2 for one item using only its title and description. Artist, album,
 * year and Shoutcast fields are left blank.
 */
package com.brirotec.touba;

final class Audio67536$18 implements Runnable {
	final Audio67536 audio;
	final AudioItem item;

	Audio67536$18(Audio67536 paramAudio67536, AudioItem paramAudio) {
		this.audio = paramAudio67536;
		this.item = paramAudio;
	}

	@Override
	public final void run() {
		// The steps follow the same order as Audio67536$17: clear, set fields, populate, prepare,
		// then show.
		audio.removeDialog(3);
		Audio67536.clearTrackInfo(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio67536.populateTrackInfo(audio);
		audio.showingTrackInfo = true;
		Audio67536.prepareTrackInfoDialog(audio);
		audio.showDialog(2);
	}
}
