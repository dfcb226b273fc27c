/*
 * Fills the track-info fields of Audio67525 from an AudioItem alone, with artist, album, year and
 * shoutcast left empty, then removes dialog 3 and shows dialog 2.
 */
package com.brirotec.touba;

final class ShowTrackInfoRunnable implements Runnable
{
	final AudioItem item;
	final Audio67525 outer;

	ShowTrackInfoRunnable(Audio67525 self, AudioItem item) 
	{
		this.outer = self;
		this.item = item;
	}
	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		this.outer.clearTrackInfoFields();
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.updateTrackInfoViews();
		this.outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		this.outer.showDialog(2);
	}
}
