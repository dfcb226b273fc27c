package com.brirotec.touba;

final class Audio68160$17 implements TrackInfoListener {
   final Audio68160 audio;
   final AudioItem item;

   Audio68160$17(Audio68160 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.audio.removeDialog(3);
      Audio68160.access$4900(this.audio);
      this.audio.trackInfoTitle = this.item.title;
      // A null result blanks artist, album and year so values from an earlier track are not shown.
      if (trackInfo != null) {
         this.audio.trackInfoArtist = trackInfo.artist;
         this.audio.trackInfoAlbum = trackInfo.album;
         this.audio.trackInfoYear = trackInfo.year;
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }

      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      Audio68160.access$4700(this.audio);
      this.audio.showingTrackInfo = true;
      Audio68160.access$5100(this.audio);
      // All track info fields are set before the dialog is shown.
      this.audio.showDialog(2);
   }
}
