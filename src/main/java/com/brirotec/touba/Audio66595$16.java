/*
 * Relays one item's metadata fetch to Audio66595: shoutcast info opens the track info dialog, and
 * errors with codes -3 or -1 store the HTML in lastBadHtml.
 */
package com.brirotec.touba;

final class Audio66595$16
	implements MetadataFetchTask.Listener
{

	final AudioItem item;
	final Audio66595 audio;

	Audio66595$16(Audio66595 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info)
	{
		audio.showTrackInfoDialog(item, info);
	}

	@Override
	public final void onError(String badHtml, int statusCode)
	{
		if (statusCode == -3 || statusCode == -1)
		{
			audio.lastBadHtml = badHtml;
		}
	}
}
