/*
 * Listens for the metadata fetch for one AudioItem and passes Shoutcast info with the item to
 * Audio73876.access$3100.
 */
package com.brirotec.touba;

final class Audio73876$16 implements MetadataFetchTask.Listener {

	final Audio73876 audio;
	final AudioItem item;

	Audio73876$16(Audio73876 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}


	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
		Audio73876.access$3100(audio, item, shoutcastInfo);
	}


	@Override
	public final void onError(String html, int httpStatusCode) {
		// Only codes -1 and -3 keep the returned html in lastBadHtml; other codes are ignored.
		if (httpStatusCode == -3 || httpStatusCode == -1) {
			audio.lastBadHtml = html;
		}
	}

}
