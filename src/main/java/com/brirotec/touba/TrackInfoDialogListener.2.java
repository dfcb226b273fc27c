/*
 * Fills the owner's track-info fields from a TrackInfo result and shows dialog 2 after removing
 * dialog 3. Title and description always come from the item; artist, album and year come from the
 * result, or are blank when it is null; Shoutcast is always blank.
 */
package com.brirotec.touba;

final class TrackInfoDialogListener implements TrackInfoListener {
  TrackInfoDialogListener(Audio67609 audio, AudioItem audioItem) {
    owner = audio;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    owner.removeDialog(3);
    Audio67609.access$4900(owner);
    owner.trackInfoTitle = item.title;
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Audio67609.access$4700(owner);
    owner.showingTrackInfo = true;
    Audio67609.access$5100(owner);
    owner.showDialog(2);
  }

  private final AudioItem item;
  private final Audio67609 owner;
}
