/*
 * Opens dialog 2 for one AudioItem after removing dialog 3, showing only its title and
 * description, with artist, album, year and stream fields set to empty strings.
 */
package com.brirotec.touba;

final class Audio63069$18 implements Runnable {
	final Audio63069 owner;
	final AudioItem item;

	Audio63069$18(final Audio63069 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio63069.access$4900(owner);
		Audio63069.access$5100(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio63069.access$4700(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
