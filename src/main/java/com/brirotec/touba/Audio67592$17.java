/*
 * Track info listener for one item: it removes dialog 3, resets the fields, fills them from the
 * item and the result, marks the info as shown and opens dialog 2.
 */
package com.brirotec.touba;

final class Audio67592$17 implements TrackInfoListener {
    Audio67592$17(Audio67592 audio, AudioItem audioItem) {
      outer = audio;
      item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
      outer.removeDialog(3);
      outer.clearTrackInfo();
      outer.trackInfoTitle = item.title;
      if (result != null) {
        outer.trackInfoArtist = result.artist;
        outer.trackInfoAlbum = result.album;
        outer.trackInfoYear = result.year;
      } else {
        // With a null result, artist, album and year are set to empty strings rather than left
        // null.
        outer.trackInfoArtist =
        outer.trackInfoAlbum =
        outer.trackInfoYear = "";
      }
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      outer.populateTrackInfoList();
      outer.showingTrackInfo = true;
      outer.makePlayButtonFocusable();
      outer.showDialog(2);
    }

    final Audio67592 outer;

    final AudioItem item;
  }
