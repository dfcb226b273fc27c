package com.brirotec.touba;

final class Audio67526$18 implements Runnable
{
	final AudioItem item;
	final Audio67526 owner;
	
	Audio67526$18(Audio67526 owner, AudioItem audioItem)
	{
		this.owner = owner;
		item = audioItem;
	}
	
	@Override
	public final void run()
	{
		// Unlike the listener path, this prepares the dialog before the fields are set, and shows
		// only the item's title and description.
		this.owner.removeDialog(3);
		this.owner.clearTrackInfo();
		this.owner.prepareTrackInfoDialog();
		this.owner.trackInfoTitle = item.title;
		this.owner.trackInfoArtist = this.owner.trackInfoAlbum = this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = item.description;
		this.owner.updateTrackInfoText();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
