/*
 * Shows the track-info dialog for one item with only its title and description, leaving the other
 * fields empty, the same as Audio67594$17 does for a null result.
 */
package com.brirotec.touba;

final class Audio67594$18
implements Runnable {
	
    Audio67594$18(final Audio67594 parent, final AudioItem item) {
    	this.audio = parent;
    	this.item = item;
    }
	
	final Audio67594 audio;
	final AudioItem item;

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfo();			
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.applyTrackInfoText();
		audio.showingTrackInfo = true;
		audio.refreshTrackInfoView();
		audio.showDialog(2);
	}

}
