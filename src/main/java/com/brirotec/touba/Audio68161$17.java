/*
 * Takes the track info for one item, closes dialog 3, fills the outer activity's track-info fields
 * and then shows dialog 2.
 */
package com.brirotec.touba;

final class Audio68161$17 implements TrackInfoListener {
	final Audio68161 outer;
	final AudioItem item;

	Audio68161$17(Audio68161 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		Audio68161.access$4900(outer);

		outer.trackInfoTitle = item.title;
		// When the info is null, artist, album and year become empty strings; the title and
		// description come from the item either way.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		Audio68161.access$4700(outer);
		// The flag is set before access$5100 and showDialog run.
		outer.showingTrackInfo = true;
		Audio68161.access$5100(outer);
		outer.showDialog(2);
	}
}
