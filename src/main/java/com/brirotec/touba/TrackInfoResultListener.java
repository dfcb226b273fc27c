package com.brirotec.touba;

/**
 * A listener for the result of an attempt to obtain MP3 track metadata,
 * used to populate and display the dialog with the track info
 */
final class TrackInfoResultListener implements TrackInfoTask.Listener 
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
	 * @see com.brirotec.touba.TrackInfoTask.Listener#onTrackInfo(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public final void onTrackInfo(String title, String album, String artist, String year) 
	{
		// Dialog 3 is removed before dialog 2 is shown.
		this.activity.removeDialog(3);
		this.activity.trackInfoScrollY = 0;

		this.activity.trackInfoTitle = this.item.title;
		// A missing tag is null, so values from the previous track are not shown.
		this.activity.trackInfoArtist = artist;
		this.activity.trackInfoAlbum = album;
		this.activity.trackInfoYear = year;
		// The Shoutcast field is always cleared for MP3 metadata.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;

		// onPrepareDialog fills the dialog from these fields.
		this.activity.showingTrackInfo=true;
		this.activity.showDialog(2);
	}

}
