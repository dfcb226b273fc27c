/*
 * Receives the metadata fetch results for one audio item, passes the Shoutcast info on to its
 * Audio68161, and remembers the URL of certain failed fetches.
 */
package com.brirotec.touba;

final class Audio68161$16 implements MetadataFetchTask.Listener {
	final Audio68161 outer;
	final AudioItem item;

	Audio68161$16(Audio68161 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		Audio68161.access$3100(outer, item, info);
	}

	@Override
	public final void onError(String url, int error) {
		// Only codes -3 and -1 record the URL; any other error is ignored.
		if (error == -3 || error == -1)
			outer.lastFailedUrl = url;
	}
}
