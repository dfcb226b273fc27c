/*
 * Passes a metadata fetch's results for one track back to its owner: Shoutcast info is shown for
 * that track.
 */
package com.brirotec.touba;

final class MetadataListener implements MetadataFetchTask.Listener {
	final Audio67598 owner;
	final AudioItem track;
	MetadataListener(Audio67598 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}
	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		owner.showTrackInfo(track, info);
	}
	@Override
	public final void onError(String source, int error) {
		// keep the source for these two error codes
		if (error == -3 || error == -1) {
			// Other error codes leave lastBadHtml unchanged, so it keeps the last source that
			// failed with -1 or -3.
			owner.lastBadHtml = source;
		}
	}
}
