/*
 * Receives the tags read for one track, closes dialog 3, clears the owner's pending task and item,
 * and shows track info dialog 2. The item's own title is shown, not the title passed in.
 */
package com.brirotec.touba;

final class Audio67526TrackMetadataCallback implements TrackInfoTask.Listener
{
	final AudioItem item;
	final Audio67526 owner;
	
	Audio67526TrackMetadataCallback(Audio67526 owner, AudioItem audioItem)
	{
		this.owner = owner;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(String title, String album, String artist, String year)
	{
		this.owner.removeDialog(3);
		this.owner.pendingTask = null;
		this.owner.pendingItem = null;
		// All fields are set before the dialog is shown, which starts at the top.
		this.owner.trackInfoTitle = item.title;
		this.owner.trackInfoArtist = artist;
		this.owner.trackInfoAlbum = album;
		this.owner.trackInfoYear = year;
		
		// A track read from its tags has no stream info, so that field is blanked.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
