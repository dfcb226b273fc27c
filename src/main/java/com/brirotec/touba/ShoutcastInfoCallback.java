package com.brirotec.touba;

// Receives the Shoutcast metadata fetched for an item
final class ShoutcastInfoCallback implements MetadataFetchTask.Listener {
	
	final Audio65986 audio;
	
	final AudioItem item;

	ShoutcastInfoCallback(Audio65986 audioActivity, AudioItem itemToPlay) {
		this.audio = audioActivity;
		this.item = itemToPlay;
	}

	/**
	 * The item is passed along, so the activity knows which item the info belongs to.
	 */
	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		audio.hideLoadingDialogAndShowTrackInfo(item, info);
    }
	
	// keeps the received HTML for error codes -3 and -1
	@Override
	public final void onError(String htmlReceived, int error) {
		// Other codes are ignored and leave lastBadHtml as it was.
		if (error == -3 || error == -1) {
			audio.lastBadHtml = htmlReceived;
		}
	}

}
