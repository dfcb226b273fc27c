/*
 * Passes a metadata fetch's Shoutcast info for one item to the parent's showTrackInfo, and records
 * the HTML line for some errors.
 */
package com.brirotec.touba;

final class Audio67594$16
implements MetadataFetchTask.Listener {
	
    Audio67594$16(final Audio67594 parent, final AudioItem item) {
    	this.audio = parent;
    	this.item = item;
    }
	
	final Audio67594 audio;
	final AudioItem item;

	@Override
	public final void onShoutcastInfo(final ShoutcastInfo info) {
		audio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(final String htmlLine,
			final int errorCode) {
		// Only codes -3 and -1 store the line in lastBadHtml; other error codes are ignored.
		if(errorCode == -3
				|| errorCode == -1) {
			audio.lastBadHtml = htmlLine;
		}
	}

}
