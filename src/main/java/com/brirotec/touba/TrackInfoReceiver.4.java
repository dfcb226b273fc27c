/*
 * Fills the owner's track-info fields for one track from a looked-up TrackInfo, then removes
 * dialog 3 and shows dialog 2.
 */
package com.brirotec.touba;

final class TrackInfoReceiver implements TrackInfoListener {
	final Audio67598 owner;
	final AudioItem track;
	TrackInfoReceiver(Audio67598 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}
	@Override
	public final void onTrackInfo(TrackInfo info) {
		 owner.removeDialog(3);
		 owner.clearTrackInfo();
		 owner.trackInfoTitle = track.title;
		 // A null info gives empty strings for artist, album and year rather than nulls, leaving
		 // just the track's title and description.
		 if (info != null) {
			 owner.trackInfoArtist = info.artist;
			 owner.trackInfoAlbum = info.album;
			 owner.trackInfoYear = info.year;
		 } else {
			 owner.trackInfoArtist = "";
			 owner.trackInfoAlbum = "";
			 owner.trackInfoYear = "";
		 }
		 // Shoutcast text is cleared whichever branch ran.
		 owner.trackInfoShoutcast = "";
		 owner.trackInfoDescription = track.description;
		 owner.refreshTrackInfoViews();
		 owner.showingTrackInfo = true;
		 owner.prepareTrackInfoDialog();
		 owner.showDialog(2);
	}
}
