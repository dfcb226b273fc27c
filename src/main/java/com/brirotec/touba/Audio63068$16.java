/*
 * Receives the metadata-fetch result for one AudioItem: stream info goes to the owner's
 * showTrackInfo, and an error with code -3 or -1 records the URL in lastBadHtml.
 */
package com.brirotec.touba;

final class Audio63068$16 implements MetadataFetchTask.Listener {
	final Audio63068 owner;
	final AudioItem item;

	Audio63068$16(final Audio63068 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(final ShoutcastInfo streamInfo) {
		owner.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(final String url, final int statusCode) {
		if (statusCode == -3 || statusCode == -1) {
			owner.lastBadHtml = url;
		}
	}
}
