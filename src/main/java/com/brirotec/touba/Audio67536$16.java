/*
 * Listens for metadata fetch results for one AudioItem. Shoutcast info goes to
 * Audio67536.showTrackInfoDialog with the stored activity and item.
 */
package com.brirotec.touba;

final class Audio67536$16 implements MetadataFetchTask.Listener {
	final Audio67536 audio;
	final AudioItem item;

	Audio67536$16(Audio67536 paramAudio67536, AudioItem paramAudio) {
		this.audio = paramAudio67536;
		this.item = paramAudio;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo paramShoutcastInfo) {
		Audio67536.showTrackInfoDialog(audio, item, paramShoutcastInfo);
	}

	@Override
	public final void onError(String paramString, int paramInt) {
		// Only error codes -3 and -1 keep the message in lastBadHtml; other codes are ignored.
		if ((paramInt == -3) || (paramInt == -1)) {
			audio.lastBadHtml = paramString;
		}
	}
}
