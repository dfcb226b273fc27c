/*
 * Fills the activity's track-info fields from the item's title and description alone, blanks
 * artist, album, year and Shoutcast text, then removes dialog 3, shows the track info and shows
 * dialog 2.
 */
package com.brirotec.touba;

final class FallbackTrackInfoRunnable implements Runnable {

	final Audio65986 audio;
	
	final AudioItem item;
	
	FallbackTrackInfoRunnable(Audio65986 audioActivity, AudioItem itemToPlay) {
		this.audio = audioActivity;
		this.item = itemToPlay;
	}
	
	/**
	 * Same as TrackInfoDialogListener given null info.
	 */
	public final void run() {
		audio.removeDialog(3);
		// All fields are written between the invalid and valid marks.
		audio.markTrackInfoInvalid();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.markTrackInfoValid();
        audio.trackInfoShowing = true;
        audio.showTrackInfo();
        audio.showDialog(2);
	}

}
