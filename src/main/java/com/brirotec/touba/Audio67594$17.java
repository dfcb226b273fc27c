/*
 * Receives track info for one item, fills the parent's track-info fields from that info and the
 * item, then removes dialog 3 and shows dialog 2.
 */
package com.brirotec.touba;

final class Audio67594$17
implements TrackInfoListener {
	
    Audio67594$17(final Audio67594 parent, final AudioItem item) {
    	this.audio = parent;
    	this.item = item;
    }
	
	final Audio67594 audio;
	final AudioItem item;

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with empty artist, album and year.
		if(trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.applyTrackInfoText();
		audio.showingTrackInfo = true;
		audio.refreshTrackInfoView();
		audio.showDialog(2);
	}

}
