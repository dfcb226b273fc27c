/*
 * Shows dialog 2 for one AudioItem using only its title and description, after closing dialog 3
 * and clearing the artist, album, year and Shoutcast fields.
 */
package com.brirotec.touba;

final class Audio73876$18 implements Runnable {

	final Audio73876 audio;
	final AudioItem item;

	Audio73876$18(Audio73876 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}


	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio73876.access$4900(audio);
		Audio73876.access$5100(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio73876.access$4700(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
