/*
 * Fills the owner's track-info fields from a TrackInfo result and the saved item, refreshes the
 * views, removes dialog 3 and then shows dialog 2. Artist, album and year come from the result
 * when there is one and are blank otherwise; title and description always come from the item.
 */
package com.brirotec.touba;

final class TrackInfoReadyListener implements TrackInfoListener
{
	// Parent
	final Audio63071	owner;

	// Saved item
	final AudioItem		item;

	TrackInfoReadyListener(Audio63071 showTrackInfoActivity, AudioItem item)
	{
		this.owner = showTrackInfoActivity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti)
	{
		owner.removeDialog(3);
		// Cleared first, so that no field from an earlier track survives.
		Audio63071.clearTrackInfoState(owner);

		owner.trackInfoTitle = item.title;

		if (ti != null)
		{

			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoYear = ti.year;

		}
		else
		{
			// Just the item info
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		// The Shoutcast field is always blank on this path.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// Update UI
		Audio63071.refreshTrackInfoViews(owner);

		owner.showingTrackInfo = true;

		Audio63071.prepareTrackInfoDialog(owner);
		owner.showDialog(2);
	}
}
