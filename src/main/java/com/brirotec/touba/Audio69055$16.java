/*
 * Listens to the metadata fetch for one audio item, passes Shoutcast info to the outer Audio69055
 * for display, and keeps the message for certain error codes.
 */
package com.brirotec.touba;

final class Audio69055$16 implements MetadataFetchTask.Listener {
	final    Audio69055 outer;  
    final AudioItem item;

	Audio69055$16(final Audio69055 audio, final AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        this.outer.showTrackInfo(this.item, shoutcastInfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 store the message in lastBadHtml; other codes are ignored.
        if (i == -3 || i == -1) {
            this.outer.lastBadHtml = s;
        }
    }
}
