package com.brirotec.touba;

final class Audio67526$17 implements TrackInfoListener
{
	final AudioItem item;
	final Audio67526 owner;
	
	Audio67526$17(Audio67526 owner, AudioItem audioItem)
	{
		this.owner = owner;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		this.owner.removeDialog(3);
		this.owner.clearTrackInfo();
		this.owner.trackInfoTitle = item.title;
		
		// A null trackInfo blanks artist, album and year. All fields are set and the text updated
		// before the dialog is prepared and shown.
		if (trackInfo != null)
		{
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		}
		else
			this.owner.trackInfoArtist = this.owner.trackInfoAlbum = this.owner.trackInfoYear = "";
		
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = item.description;
		this.owner.updateTrackInfoText();
		this.owner.showingTrackInfo = true;
		this.owner.prepareTrackInfoDialog();
		this.owner.showDialog(2);
	}
}
