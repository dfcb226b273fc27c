package com.brirotec.touba;

/**
 * A {@link MetadataFetchTask.Listener} that receives the Shoutcast
 * metadata of a stream, or notes the failure to obtain it
 */
final class ShoutcastInfoListener implements MetadataFetchTask.Listener 
{
	/**
	 * This listener stores the activity and the item, so it keeps the activity reachable until the
	 * fetch finishes.
	 */
	final Audio63078 activity;
	final AudioItem item;

	/**
	 * The constructor
	 * 
	 * @param activity The {@link Audio63078}
	 * @param item The {@link AudioItem} for which info was sought
	 */
	ShoutcastInfoListener(Audio63078 activity, AudioItem item) 
    {
		this.activity 
			= activity;
		this.item
			= item;
    }

	/* (non-Javadoc)
	 * @see com.brirotec.touba.MetadataFetchTask.Listener#onShoutcastInfo(com.brirotec.touba.ShoutcastInfo)
	 */
	@Override
	public final void onShoutcastInfo(ShoutcastInfo result) 
	{
		this.activity.showTrackInfo(this.item, result);
	}

	/* (non-Javadoc)
	 * @see com.brirotec.touba.MetadataFetchTask.Listener#onError(java.lang.String, int)
	 */
	@Override
	public final void onError(String html, int lastError) 
	{ 
		// keep the response only for these error codes
		if (
				lastError==-3
				|| lastError==-1
			)
		{
			this.activity.lastBadHtml=html;
		}
	}
}
