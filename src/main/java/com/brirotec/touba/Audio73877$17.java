/*
 * Receives track info for one AudioItem and fills the owner's track info fields from it, using the
 * item's title and description and blank artist, album and year when the info is null, then
 * refreshes the views and shows dialog 2 after removing dialog 3.
 */
package com.brirotec.touba;

final class Audio73877$17 implements TrackInfoListener {

	final Audio73877 owner;
	final AudioItem item;


	Audio73877$17(Audio73877 owner, AudioItem item) {
		
		this.owner = owner;
		this.item = item;
	}


	@Override
	public final void onTrackInfoReceived(TrackInfo trackInfo) {
    
		owner.removeDialog(3);
    owner.resetTrackInfo();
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
    owner.refreshTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.prepareTrackInfoDialog();
    owner.showDialog(2);
  
	}
}
