/*
 * Runnable that shows dialog 2 for one item with only its title and description filled in, after
 * removing dialog 3 and resetting the track info.
 */
package com.brirotec.touba;

final class Audio67592$18 implements Runnable {

    Audio67592$18(Audio67592 audio, AudioItem audioItem) {
      outer = audio;
      item = audioItem;
    }

    @Override
    public final void run() {
      outer.removeDialog(3);
      outer.clearTrackInfo();
      outer.makePlayButtonFocusable();
      outer.trackInfoTitle = item.title;
      // This chained assignment sets artist, album, year and Shoutcast to the same empty string.
      outer.trackInfoArtist =
      outer.trackInfoAlbum =
      outer.trackInfoYear =
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      outer.populateTrackInfoList();
      outer.showingTrackInfo = true;
      outer.showDialog(2);
    }

    final Audio67592 outer;
    final AudioItem item;
  }
