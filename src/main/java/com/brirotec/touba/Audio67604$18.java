/*
 * Shows dialog 2 for one item using only its title and description, with every fetched field
 * blanked, in a form that can be run as a Runnable.
 */
package com.brirotec.touba;

final class ShowTrackInfoDialogTask implements Runnable {
		
		ShowTrackInfoDialogTask(Audio67604 audioPlayer, AudioItem item) {
			this.audioPlayer = audioPlayer;
			this.item = item;
		}

		final Audio67604 audioPlayer;
		final AudioItem item;

		@Override
		public final void run() {
			// Same steps as TrackInfoDialogListener but without fetched details.
			audioPlayer.removeDialog(3);
			audioPlayer.clearTrackInfoFields();
			audioPlayer.trackInfoTitle = item.title;
			audioPlayer.trackInfoArtist = "";
			audioPlayer.trackInfoAlbum = "";
			audioPlayer.trackInfoYear = "";
			audioPlayer.trackInfoShoutcast = "";
			audioPlayer.trackInfoDescription = item.description;
			audioPlayer.refreshTrackInfoViews();
			// Set before the dialog is prepared and shown, in the same order the listener uses.
			audioPlayer.showingTrackInfo = true;
			audioPlayer.prepareTrackInfoDialog();
			audioPlayer.showDialog(2);
		}
	}
