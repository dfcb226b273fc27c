/*
 * Receives the result of a stream metadata fetch for one item. Stream info is handed to the owning
 * screen's track info dialog, and some errors keep their text in lastBadHtml.
 */
package com.brirotec.touba;

final class Audio68160MetadataCallback implements MetadataFetchTask.Listener {
   final Audio68160 audio;
   final AudioItem item;

   Audio68160MetadataCallback(Audio68160 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
      this.audio.showTrackInfoDialog(this.item, shoutcastInfo);
   }

   @Override
   public final void onError(String errMsg, int urlType) {
      // Only url types -3 and -1 keep the message. Other errors are ignored.
      if (urlType == -3 || urlType == -1) {
         this.audio.lastBadHtml = errMsg;
      }

   }
}
