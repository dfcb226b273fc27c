/*
 * Shows track info for one item without fetched data: removes dialog 3, clears the pending
 * request, blanks artist, album, year and shoutcast, keeps the item's title and description, then
 * shows dialog 2.
 */
package com.brirotec.touba;

final class Audio66595$18
	implements Runnable
{

	final AudioItem item;
	final Audio66595 audio;

	Audio66595$18(Audio66595 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.clearTrackInfoRequest();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoView();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
