/*
 * Fills the activity's track-info fields from one audio item and a TrackInfo result, then sets
 * showingTrackInfo and shows dialog 2 after removing dialog 3 and the loading dialog. Title and
 * description come from the item; artist, album and year come from the result, or become empty
 * strings when it is null, and the Shoutcast field is always emptied.
 */
package com.brirotec.touba;

/*package*/ final class Audio63612$17 implements TrackInfoListener {
	
	final /*package*/ Audio63612 activity;
	final /*package*/ AudioItem item;

	/*package*/ Audio63612$17(Audio63612 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		
		activity.removeDialog(3);
		activity.dismissLoadingDialog();
		activity.clearTrackInfo();
		
		// Track title
		activity.trackInfoTitle = item.title;

		if(info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		
		// Track description
		activity.trackInfoDescription = item.description;
		
		activity.prepareTrackInfo();

		// Show dialog
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
