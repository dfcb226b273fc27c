package com.brirotec.touba;

final class Audio67526TrackInfoErrorRunnable implements Runnable
{
	final AudioItem item;
	final Audio67526 owner;
	
	Audio67526TrackInfoErrorRunnable(Audio67526 owner, AudioItem audioItem)
	{
		this.owner = owner;
		item = audioItem;
	}
	
	@Override
	public final void run()
	{
		// Unlike the listener path, this shows only the item's title and description; the dialog
		// starts at the top.
		this.owner.removeDialog(3);
		this.owner.trackInfoTitle = item.title;
		this.owner.trackInfoArtist = this.owner.trackInfoAlbum = this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
