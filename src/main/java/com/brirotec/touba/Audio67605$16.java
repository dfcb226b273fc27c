/*
 * Listener bound to one Audio67605 and AudioItem: Shoutcast info goes with both to access$3100,
 * and error HTML is kept only for ids -3 or -1.
 */
package com.brirotec.touba;

final class Audio67605$16 implements MetadataFetchTask.Listener {
	final Audio67605 audio;
	final AudioItem item;

	Audio67605$16(Audio67605 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		Audio67605.access$3100(audio, item, info);
	}

	@Override
	public final void onError(String html, int audioBufferSizeId) {
		if(audioBufferSizeId == -3
				|| audioBufferSizeId == -1) {
			audio.lastBadHtml = html;
		}
	}

}
