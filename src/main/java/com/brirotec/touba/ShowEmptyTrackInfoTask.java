/*
 * Runnable that closes the loading dialog and opens the track info dialog with only the item's
 * title and description, leaving artist, album, year and Shoutcast text blank.
 */
package com.brirotec.touba;

/**
 * Audio67587 Runnable for showing empty track info.
 * @see com.brirotec.touba.Audio67587
 */
final class ShowEmptyTrackInfoTask implements Runnable {
  private final Audio67587 audio;
  private final AudioItem item;

  ShowEmptyTrackInfoTask(Audio67587 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    // 3: loading dialog
    audio.removeDialog(3);
    audio.stopTrackInfoLoading();
    audio.resetDialog();

    // Every field is overwritten, so nothing from a previous item shows in the dialog.
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.setTrackInfoLabel();
    audio.showingTrackInfo = true;
    // 2: track info dialog
    audio.showDialog(2);
  }
}
