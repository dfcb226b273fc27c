/*
 * Does the same dialog switch as the track info listener, but without a lookup result: only the
 * item's title and description are shown, and the artist, album, year and shoutcast fields stay
 * blank.
 */
package com.brirotec.touba;

final class Audio73877$18 implements Runnable {

	final Audio73877 owner;
	final AudioItem item;


	Audio73877$18(Audio73877 owner, AudioItem item) {
		
		this.owner = owner;
		this.item = item;
	}


	@Override
	public final void run() {
    
		owner.removeDialog(3);
    owner.resetTrackInfo();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.refreshTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.prepareTrackInfoDialog();
    owner.showDialog(2);
  
	}
}
