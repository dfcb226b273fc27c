package com.brirotec.touba;

/**
 * This shows only the item's own title and description, with no metadata lookup.
 */
final class TrackInfoRunnable implements Runnable 
{
	final Audio63078 activity;
	final AudioItem item;

    TrackInfoRunnable(Audio63078 activity, AudioItem item) 
    {
		this.activity = activity;
		this.item = item;
    }

	@Override
	public final void run() 
	{
		activity.removeDialog(3);
		activity.trackInfoScrollY = 0;
		
		// show only the item's own title and description
		this.activity.trackInfoTitle = this.item.title;
    	this.activity.trackInfoArtist = "";
    	this.activity.trackInfoAlbum = "";
    	this.activity.trackInfoYear = "";
    	this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;

		// onPrepareDialog fills the dialog from these fields.
		this.activity.showingTrackInfo=true;
		activity.showDialog(2);
	}
}
