/*
 * Passes a stream's status-page result for one item to Audio67526's track-info display.
 */
package com.brirotec.touba;

final class Audio67526ShoutcastInfoCallback implements MetadataFetchTask.Listener
{
	final AudioItem item;
	final Audio67526 owner;
	
	Audio67526ShoutcastInfoCallback(Audio67526 owner, AudioItem audioItem)
	{
		this.owner = owner;
		item = audioItem;
	}
	
	@Override
	public final void onShoutcastInfo(ShoutcastInfo info)
	{
		this.owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		// Timeouts (-2) are skipped; only unreadable (-1) and non-status-page (-3) failures keep
		// the first argument in lastBadHtml.
		if (errorCode == -3 || errorCode == -1)
			this.owner.lastBadHtml = html;
	}
}
