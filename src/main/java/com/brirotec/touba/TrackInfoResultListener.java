package com.brirotec.touba;

/**
 * A listener for the result of an attempt to obtain MP3 track metadata,
 * used to populate and display the dialog with the track info
 */
final class TrackInfoResultListener implements TrackInfoListener 
{
	final Audio63078 activity;
	final AudioItem item;

	/**
	 * The constructor
	 * 
	 * @param activity The {@link Audio63078}
	 * @param item The {@link AudioItem} for which info was sought
	 */
	TrackInfoResultListener
	(
		Audio63078 activity
		, AudioItem item
	) 
	{
		this.activity = activity;
		this.item = item;
	}

	/* (non-Javadoc)
	 * @see com.brirotec.touba.TrackInfoListener#onTrackInfo(com.brirotec.touba.TrackInfo)
	 */
	@Override
	public final void onTrackInfo(TrackInfo result) 
	{
		// Dialog 3 is removed before dialog 2 is shown.
		this.activity.removeDialog(3);
		this.activity.resetTrackInfo();

		this.activity.trackInfoTitle = this.item.title;
		// A null result blanks the fields, so values from the previous track are not shown.
		if (result!=null)
		{
			this.activity.trackInfoArtist = result.artist;
			this.activity.trackInfoAlbum = result.album;
			this.activity.trackInfoYear = result.year;
		}
		else
		{
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared for MP3 metadata.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		// The fields must be refreshed before the dialog is prepared and shown.
		this.activity.refreshTrackInfo();

		this.activity.showingTrackInfo=true;
		this.activity.prepareTrackInfoDialog();
		this.activity.showDialog(2);
	}

}
