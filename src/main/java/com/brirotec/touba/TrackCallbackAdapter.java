/*
 * Relays MetadataFetchTask callbacks to Audio67525: shoutcast info goes to showTrackInfo with the
 * stored item, and error HTML is kept only for modes -3 and -1.
 */
package com.brirotec.touba;

final class TrackCallbackAdapter implements MetadataFetchTask.Listener
{
	final Audio67525 outer;
	final AudioItem item;

	TrackCallbackAdapter(Audio67525 self, AudioItem item) 
	{
		this.outer = self;
		this.item = item;
	}
	@Override
	public final void onShoutcastInfo(ShoutcastInfo scinfo)
	{
		this.outer.showTrackInfo(this.item, scinfo);
	}
	@Override
	public final void onError(String lastBadHtml, int mode)
	{
		if (mode == -3 || mode == -1) {
			outer.lastBadHtml = lastBadHtml;
		}
	}

}
