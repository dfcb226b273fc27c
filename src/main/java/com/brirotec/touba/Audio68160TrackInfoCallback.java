/*
 * Finishes a tag lookup for Audio68160: removes dialog 3, clears the pending task and item, fills
 * the screen's track-info fields, then opens dialog 2.
 */
package com.brirotec.touba;

final class Audio68160TrackInfoCallback implements TrackInfoTask.Listener {
   final Audio68160 audio;
   final AudioItem item;

   Audio68160TrackInfoCallback(Audio68160 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(String title, String album, String artist, String year) {
      this.audio.removeDialog(3);
      this.audio.trackInfoTask = null;
      this.audio.pendingItem = null;
      // Title and description come from the playlist item, not from the tags.
      this.audio.trackInfoTitle = this.item.title;
      // A missing tag blanks artist, album or year so values from an earlier track are not shown.
      this.audio.trackInfoArtist = artist != null ? artist : "";
      this.audio.trackInfoAlbum = album != null ? album : "";
      this.audio.trackInfoYear = year != null ? year : "";

      // The shoutcast text is blanked and the scroll position reset, so nothing from a previous
      // stream or track shows.
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.trackInfoScrollY = 0;
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
