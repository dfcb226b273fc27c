/*
 * Turns a track-info lookup result into the track-info dialog: dialog 3 is removed, fields are
 * reset, and dialog 2 shows the item's title and description plus artist, album and year from the
 * result.
 */
package com.brirotec.touba;

final class TrackInfoDialogListener implements TrackInfoListener{
  final Audio69061 audio;
  final AudioItem item;

  TrackInfoDialogListener(final Audio69061 audio, final AudioItem item){
    this.audio = audio;
    this.item = item;
  }

  @Override public final void onTrackInfo(final TrackInfo trackInfo){
    audio.removeDialog(3);
    audio.clearTrackInfo();
    audio.trackInfoTitle = item.title;
    // A null result still opens the dialog, with those three fields left blank.
    if (trackInfo != null){
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    }
    else{
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.formatTrackInfo();
    audio.showingTrackInfo = true;
    audio.clearTrackInfoShoutcastViews();
    audio.showDialog(2);
  }
}
