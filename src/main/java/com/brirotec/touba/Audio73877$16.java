/*
 * Forwards fetched stream info for one AudioItem to the owner's showTrackInfo; when relOffset is
 * -1 or -3 it keeps the returned html in owner.lastBadHtml.
 */
package com.brirotec.touba;

final class Audio73877$16 implements MetadataFetchTask.Listener {

	final Audio73877 owner;
	final AudioItem item;


	Audio73877$16(Audio73877 owner, AudioItem item) {
		
		this.owner = owner;
		this.item = item;
	}


	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
    
		owner.showTrackInfo(item, shoutcastInfo);
	
  }


	@Override
	public final void onError(String html, int relOffset) {
    
		if (relOffset == -3 || relOffset == -1) {
      owner.lastBadHtml = html;
    }
	
  }
}
