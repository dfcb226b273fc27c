/*
 * Fills the activity's track-info fields from a TrackInfo result for one AudioItem, refreshes the
 * views, and swaps dialog 3 for dialog 2.
 */
package com.brirotec.touba;

/**
		 * Listens to track information and updates 
		 * the activity accordingly.
		 */
	   final class Audio69057$17 implements TrackInfoListener {

	   	Audio69057$17(Audio69057 a,AudioItem id) {
	        audio=a; item=id;
        }
        final Audio69057 audio;
		final AudioItem item;

		@Override
		   public final void onTrackInfo(final TrackInfo result) {
			   audio.removeDialog(3);
			   audio.resetTrackInfo();
			   audio.trackInfoTitle = item.title;
			   // A null result blanks artist, album and year, but still shows the dialog with the
			   // item's title and description.
			   if (result != null) {
				   audio.trackInfoArtist = result.artist;
				   audio.trackInfoAlbum = result.album;
				   audio.trackInfoYear = result.year;
			   } else {
				   audio.trackInfoArtist = "";
				   audio.trackInfoAlbum = "";
				   audio.trackInfoYear = "";
			   }
			   audio.trackInfoShoutcast = "";
			   audio.trackInfoDescription = item.description;
			   audio.refreshTrackInfoViews();
			   audio.showingTrackInfo = true;
			   audio.prepareTrackInfoDisplay();
			   audio.showDialog(2);
		   }
	   }
