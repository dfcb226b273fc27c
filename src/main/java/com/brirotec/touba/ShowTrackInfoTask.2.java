/*
 * Shows the track-info dialog for one item using only its title and description, blanking artist,
 * album, year and Shoutcast fields; it removes dialog 3 first and sets showingTrackInfo before
 * showDialog(2).
 */
package com.brirotec.touba;

final class ShowTrackInfoTask implements Runnable {
  ShowTrackInfoTask(Audio67609 audio, AudioItem audioItem) {
    owner = audio;
    item = audioItem;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Audio67609.access$4900(owner);
    Audio67609.access$5100(owner);
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Audio67609.access$4700(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }

  private final AudioItem item;
  private final Audio67609 owner;
}
