/*
 * Receives track info for one AudioItem, closes dialog 3, fills the activity's trackInfo fields
 * from the item and the TrackInfo, marks track info as showing and opens dialog 2.
 */
package com.brirotec.touba;

final class Audio73876$17 implements TrackInfoListener {

	final Audio73876 audio;
	final AudioItem item;

	Audio73876$17(Audio73876 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}


	@Override
	public final void onTrackInfoReceived(TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio73876.access$4900(audio);
		audio.trackInfoTitle = item.title;
		
		// A null TrackInfo still opens the dialog, with artist, album and year set to empty
		// strings.
		if (trackInfo != null) {
			
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio73876.access$4700(audio);
		audio.showingTrackInfo = true;
		Audio73876.access$5100(audio);
		audio.showDialog(2);
	}

}
