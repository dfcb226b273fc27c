/*
 * When run, removes dialog 3 on the given Audio68160, fills its track info from the item's title
 * and description with all other text fields empty, then shows dialog 2.
 */
package com.brirotec.touba;

final class Audio68160InfoFailureRunnable implements Runnable {
   final Audio68160 audio;
   final AudioItem item;

   Audio68160InfoFailureRunnable(Audio68160 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      // Scroll offset is reset to zero whenever this runs.
      this.audio.trackInfoScrollY = 0;
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
