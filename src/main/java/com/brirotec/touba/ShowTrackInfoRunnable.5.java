/*
 * Replaces dialog 3 with track-info dialog 2 for one item, filling only its title and description
 * and blanking artist, album, year and stream fields before formatTrackInfo builds the text.
 */
package com.brirotec.touba;

final class ShowTrackInfoRunnable implements Runnable{
  final Audio69061 audio;
  final AudioItem item;

  ShowTrackInfoRunnable(final Audio69061 audio, final AudioItem item){
    this.audio = audio;
    this.item = item;
  }

  @Override public final void run(){
    audio.removeDialog(3);
    audio.clearTrackInfo();
    audio.clearTrackInfoShoutcastViews();
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.formatTrackInfo();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
