/*
 * Shows dialog 2 for one item without fetched track info: closes dialog 3, sets the title and
 * description from the item and blanks the other fields.
 */
package com.brirotec.touba;

final class Audio68161$18 implements Runnable {
	final Audio68161 outer;
	final AudioItem item;

	Audio68161$18(Audio68161 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio68161.access$4900(outer);

		// Unlike the listener in Audio68161$17, access$5100 runs here before the fields are set.
		Audio68161.access$5100(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		Audio68161.access$4700(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
