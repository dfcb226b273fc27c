/*
 * Passes a metadata fetch result for one AudioItem back to the Audio67604 player: Shoutcast info
 * opens the track info dialog, and certain error codes record the message.
 */
package com.brirotec.touba;

final class TrackInfoFetchListener implements MetadataFetchTask.Listener {
		
		TrackInfoFetchListener(Audio67604 audioPlayer, AudioItem item) {
			this.audioPlayer = audioPlayer;
			this.item = item;
		}

		final Audio67604 audioPlayer;
		final AudioItem item;

		@Override
		public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
			audioPlayer.showTrackInfoDialog(item, shoutcastInfo);
		}

		@Override
		public final void onError(String message, int number) {
			// Only codes -3 and -1 store the message in lastBadHtml; other codes are ignored.
			if (number == -3
					|| number == -1) {
				audioPlayer.lastBadHtml = message;	
			}
		}		
	}
