/*
 * Passes a metadata fetch result for the captured item to the outer object's showTrackInfoDialog.
 * On error codes -3 or -1 it stores the failing string as lastBadHtmlUrl.
 */
package com.brirotec.touba;

final class Audio66594$16 implements MetadataFetchTask.TrackCallback {

	final Audio66594 outer;
	final AudioItem val$item;

	Audio66594$16(Audio66594 audio66594, AudioItem audioItem) {
		this.outer = audio66594;
		this.val$item = audioItem;
	}

	@Override
	public final void onResult(LoadResult loadResult) {
		this.outer.showTrackInfoDialog(this.val$item, loadResult);
	}

	@Override
	public final void onError(String str, int i) {
		if (i == -3 || i == -1) {
			this.outer.lastBadHtmlUrl = str;
		}
	}
}
