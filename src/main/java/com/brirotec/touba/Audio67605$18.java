/*
 * Shows track info for an AudioItem from its own title and description only: it removes dialog 3,
 * blanks the other fields and opens dialog 2.
 */
package com.brirotec.touba;

final class Audio67605$18
 implements Runnable {
	final Audio67605 audio;
	final AudioItem item;

	Audio67605$18(Audio67605 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio67605.access$4900(audio);
		Audio67605.access$5100(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio67605.access$4700(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
