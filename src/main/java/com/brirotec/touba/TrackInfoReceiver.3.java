/*
 * Takes a track info result, closes the loading dialog and fills the activity's track info fields
 * from the item and the result, then shows the track info dialog; a null result leaves artist,
 * album and year blank.
 */
package com.brirotec.touba;

/**
 * Audio67587 receiver object for track info.
 * @see com.brirotec.touba.Audio67587
 */
final class TrackInfoReceiver implements TrackInfoListener {
  private final Audio67587 audio;
  private final AudioItem item;

  TrackInfoReceiver(Audio67587 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // 3: loading dialog
    audio.removeDialog(3);
    audio.stopTrackInfoLoading();

    audio.trackInfoTitle = item.title;

    if (trackInfo != null) {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }

    // Shoutcast text is cleared on both branches, so none from an earlier stream remains.
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.setTrackInfoLabel();
    audio.showingTrackInfo = true;
    audio.resetDialog();
    // 2: track info dialog
    audio.showDialog(2);
  }
}
