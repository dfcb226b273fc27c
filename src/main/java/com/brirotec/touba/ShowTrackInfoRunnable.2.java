/*
 * Shows the track-info dialog for one track using only its own title and description, with artist,
 * album, year and Shoutcast text set to empty strings.
 */
package com.brirotec.touba;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio67598 owner;
	final AudioItem track;
	ShowTrackInfoRunnable(Audio67598 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}
	@Override
	public final void run() {
		// Dialog 3 is removed first, then the fields are filled before dialog 2 is shown.
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = track.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
