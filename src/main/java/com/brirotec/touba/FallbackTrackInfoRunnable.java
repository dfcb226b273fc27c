package com.brirotec.touba;

final class FallbackTrackInfoRunnable implements Runnable {

	final Audio65986 audio;
	
	final AudioItem item;
	
	FallbackTrackInfoRunnable(Audio65986 audioActivity, AudioItem itemToPlay) {
		this.audio = audioActivity;
		this.item = itemToPlay;
	}
	
	/**
	 * Same as TrackInfoDialogListener given null info, except showTrackInfo runs before the fields
	 * are set, while they are still marked invalid.
	 */
	public final void run() {
		audio.removeDialog(3);
		audio.markTrackInfoInvalid();
		audio.showTrackInfo();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.markTrackInfoValid();
        audio.trackInfoShowing = true;
        audio.showDialog(2);
	}

}
