/*
 * Receives the result of a Shoutcast metadata request for one item: a loaded ShoutcastInfo goes to
 * the owner's loadTrackInfo, and other error codes are ignored.
 */
package com.brirotec.touba;

final class MetadataCallback implements JSONLoader.Callback {
	
	final Audio67600 owner; 
	final AudioItem item;

	MetadataCallback(final Audio67600 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	final public void onLoaded(ShoutcastInfo result) {
		owner.loadTrackInfo(item, result);
	}

	@Override
	final public void onError(String response, int error) {
		// Remember the raw response for error codes -3 and -1
		if (error == -3 || error == -1) {
			owner.lastBadHtml = response;
		}
	}

}//class MetadataCallback
