/*
 * Listener for a metadata fetch: it passes Shoutcast info to showTrackInfo with the captured item
 * and keeps the message only for error codes -3 and -1.
 */
package com.brirotec.touba;

// MetadataFetchTask

final class Audio67611$16
		implements MetadataFetchTask.Listener {

	final Audio67611 this$0;
	final AudioItem item;

	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo) {
		this$0.showTrackInfo(item, shoutcastinfo);
	}

	@Override
	public final void onError(String s, int i) {
		if (i == -3 || i == -1)
			this$0.lastBadHtml = s;
	}

	Audio67611$16(Audio67611 audio67611, AudioItem audioitem) {
		this$0 = audio67611;
		item = audioitem;
	}
}
