/*
 * Forwards Shoutcast metadata for the given item to Audio67599, and when the error code is -3 or
 * -1 it keeps the returned HTML in lastBadHtml.
 */
package com.brirotec.touba;

final class MetadataTrackCallback implements MetadataFetchTask.Listener {
	final Audio67599 audio;
	final AudioItem item;

	MetadataTrackCallback(Audio67599 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		audio.setShoutcastInfo(item,info);
	}

	@Override
	public final void onError(String html, int code) {
		if (code == -3 ||
				code == -1) {
			audio.lastBadHtml = html;
		}
	}
}
