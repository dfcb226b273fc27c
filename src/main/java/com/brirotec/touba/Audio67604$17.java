/*
 * Fills the player's track info fields for one item from fetched TrackInfo, then removes dialog 3
 * and shows dialog 2.
 */
package com.brirotec.touba;

final class TrackInfoDialogListener implements TrackInfoListener {
		
		TrackInfoDialogListener(Audio67604 audioPlayer, AudioItem item) {
			this.audioPlayer = audioPlayer;
			this.item = item;
		}

		final Audio67604 audioPlayer;
		final AudioItem item;

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			audioPlayer.removeDialog(3);
			audioPlayer.clearTrackInfoFields();
			audioPlayer.trackInfoTitle = item.title;
			// A null result still shows the dialog, with artist, album and year set to empty
			// strings.
			if (trackInfo != null) {
				audioPlayer.trackInfoArtist = trackInfo.artist;
				audioPlayer.trackInfoAlbum = trackInfo.album;
				audioPlayer.trackInfoYear = trackInfo.year;
			} else {
				audioPlayer.trackInfoArtist = "";
				audioPlayer.trackInfoAlbum = "";
				audioPlayer.trackInfoYear = "";
			}
			// Shoutcast text stays blank because this path only carries TrackInfo.
			audioPlayer.trackInfoShoutcast = "";
			audioPlayer.trackInfoDescription = item.description;
			audioPlayer.refreshTrackInfoViews();
			audioPlayer.showingTrackInfo = true;
			audioPlayer.prepareTrackInfoDialog();
			audioPlayer.showDialog(2);
		}			
	}
