package com.brirotec.touba;

final class TrackInfoFallbackTask implements Runnable
{
	// Parent
	final Audio63071	owner;

	// Saved item
	final AudioItem		item;

	TrackInfoFallbackTask(Audio63071 showTrackInfoActivity, AudioItem item)
	{
		this.owner = showTrackInfoActivity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Same fields as a null TrackInfo in TrackInfoReadyListener.
		owner.removeDialog(3);
		Audio63071.clearTrackInfoState(owner);

		owner.trackInfoTitle = item.title;
		// Just the item info
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// Update UI
		Audio63071.refreshTrackInfoViews(owner);

		owner.showingTrackInfo = true;
		Audio63071.prepareTrackInfoDialog(owner);
		owner.showDialog(2);
	}
}
