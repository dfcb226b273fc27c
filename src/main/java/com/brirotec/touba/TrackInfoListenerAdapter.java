/*
 * Fills the track-info fields of Audio67525 from a TrackInfo and the stored AudioItem, then
 * removes dialog 3 and shows dialog 2.
 */
package com.brirotec.touba;

final class TrackInfoListenerAdapter implements TrackInfoListener
{
	final AudioItem item;
	final Audio67525 outer;

	TrackInfoListenerAdapter(Audio67525 self, AudioItem item)
	{
		this.outer = self;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		outer.removeDialog(3);
		this.outer.clearTrackInfoFields();
		this.outer.trackInfoTitle = this.item.title;
		// A null info blanks artist, album and year so that no values from an earlier track
		// remain; title and description always come from the item.
		if (info != null) {
			this.outer.trackInfoArtist = info.artist;
			this.outer.trackInfoAlbum = info.album;
			this.outer.trackInfoYear = info.year;
		}
		else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";			
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.updateTrackInfoViews();
		this.outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		this.outer.showDialog(2);
	}
}
