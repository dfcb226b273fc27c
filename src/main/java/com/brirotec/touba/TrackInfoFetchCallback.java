/*
 * Hands fetched Shoutcast info for the saved item to Audio63071.showTrackInfo. On an error it
 * keeps the raw result in the owner's lastBadHtml, but only for status codes -3 and -1.
 */
package com.brirotec.touba;

final class TrackInfoFetchCallback implements MetadataFetchTask.Listener
{
	// Parent
	final Audio63071	owner;

	// Saved item
	final AudioItem		item;

	TrackInfoFetchCallback(Audio63071 showTrackInfoActivity, AudioItem item)
	{
		this.owner = showTrackInfoActivity;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo siInfo)
	{
		Audio63071.showTrackInfo(owner, item, siInfo);
	}

	@Override
	public final void onError(String result, int status)
	{
		final int STATUS_HTML = -3;
		final int STATUS_ERROR = -1;

		// Keep the result of a failed fetch
		if (status == STATUS_HTML || status == STATUS_ERROR)
		{
			// Any other status leaves the earlier value as it was.
			owner.lastBadHtml = result;
		}
	}
}
