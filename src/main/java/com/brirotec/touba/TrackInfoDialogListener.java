/*
 * Receives a TrackInfo result and writes it into the activity's track-info fields, taking title
 * and description from the item and artist, album and year from the info, then removes dialog 3
 * and shows the track info and dialog 2.
 */
package com.brirotec.touba;

final class TrackInfoDialogListener implements TrackInfoListener {
	
	final Audio65986 audio;
	final AudioItem item;
	
	TrackInfoDialogListener(Audio65986 audioActivity, AudioItem audioItem) {
		this.audio = audioActivity;
		this.item = audioItem;
	}
	
	@Override
	public void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.markTrackInfoInvalid();

        audio.trackInfoTitle = item.title;

        // A null info blanks artist, album and year instead of failing, matching
        // FallbackTrackInfoRunnable.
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

        audio.markTrackInfoValid();

        audio.trackInfoShowing = true;
        audio.showTrackInfo();
        
        audio.showDialog(2);
 
	}

}
