/*
 * Handles a track-info lookup for one AudioItem by removing dialog 3, filling the owner's
 * trackInfo fields from the result, marking info as showing and opening dialog 2.
 */
package com.brirotec.touba;

final class Audio63068$17 implements TrackInfoListener {
	final Audio63068 owner;
	final AudioItem item;

	Audio63068$17(final Audio63068 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReceived(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio63068.access$4900(owner);
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio63068.access$4700(owner);
		owner.showingTrackInfo = true;
		Audio63068.access$5100(owner);
		owner.showDialog(2);
	}
}
