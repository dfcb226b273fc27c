/*
 * Fills the outer's track-info fields for one item from fetched track info, then shows dialog 2
 * after removing dialog 3. Title and description always come from the item, and a null TrackInfo
 * leaves artist, album and year empty.
 */
package com.brirotec.touba;

final class Audio176748$17 implements TrackInfoListener {
  final Audio176748 outer;
  final AudioItem item;
  
  Audio176748$17(Audio176748 outer, AudioItem audioitem) {
    this.outer = outer;
    item = audioitem;
  }
  
  @Override
public final void onTrackInfo(TrackInfo trackinfo) {
    outer.removeDialog(3);
    Audio176748.clearTrackInfoState(outer);
    outer.trackInfoTitle = item.title;
    if(trackinfo != null) {
	    outer.trackInfoArtist = trackinfo.artist;
	    outer.trackInfoAlbum = trackinfo.album;
	    outer.trackInfoYear = trackinfo.year;
    } else {
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    // Views are refreshed and the showing flag set before the dialog is prepared and shown.
    Audio176748.updateTrackInfoViews(outer);
    outer.showingTrackInfo = true;
    Audio176748.prepareTrackInfoDialog(outer);
    outer.showDialog(2);
  }
}
