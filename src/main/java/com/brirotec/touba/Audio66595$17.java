/*
 * Handles fetched track info for one item: removes dialog 3 and clears the pending request, fills
 * Audio66595's track-info fields from TrackInfo or blanks artist, album and year when it is null,
 * then refreshes the view and shows dialog 2.
 */
package com.brirotec.touba;

final class Audio66595$17
	implements TrackInfoListener
{

	final AudioItem item;
	final Audio66595 audio;

	Audio66595$17(Audio66595 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		audio.clearTrackInfoRequest();
		audio.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoView();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
