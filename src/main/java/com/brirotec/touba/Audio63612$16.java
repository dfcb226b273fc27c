/*
 * Listens for a metadata fetch about one audio item: a Shoutcast result goes with the item to the
 * activity's showTrackInfo, HTML from errors with id -3 or -1 is kept in lastBadHtml, and other
 * ids are ignored.
 */
package com.brirotec.touba;

/*package*/ final class Audio63612$16 implements MetadataFetchTask.Listener {
	
	final /*package*/ Audio63612 activity;
	final /*package*/ AudioItem item;

	/*package*/ Audio63612$16(Audio63612 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo result) {
		
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int id) {
		
		switch(id) {
		
		case -3:
		case -1:
			activity.lastBadHtml = html;
			break;
		}
	}
}
