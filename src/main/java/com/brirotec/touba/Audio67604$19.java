/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.brirotec.touba;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable {		
		
		TrackInfoFailureTask(Audio67604 audioPlayer) {
			this.audioPlayer = audioPlayer;
		}

		final Audio67604 audioPlayer;

		@Override
		public final void run() {
			audioPlayer.removeDialog(3);
			Toast.makeText(audioPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}	
	}
