/*
 * Forwards one audio item's metadata fetch result to Audio65081: Shoutcast info goes to
 * showTrackInfo, and HTML from some errors is kept.
 */
package com.brirotec.touba;

final class Audio65081$16 implements MetadataFetchTask.Listener {
	final Audio65081 audio;
	final AudioItem item;

	Audio65081$16(Audio65081 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
		audio.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public void onError(String html, int errorCode) {
		// Other error codes leave lastBadHtml unchanged.
		if (errorCode == -3 || errorCode == -1) {
			audio.lastBadHtml = html;
		}
	}
}
