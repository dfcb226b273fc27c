/*
 * Receives track info for one item, then fills the owning activity's track-info fields and shows
 * dialog 2 after removing dialog 3.
 */
package com.brirotec.touba;

final class Audio69059$17 implements TrackInfoListener {
    final Audio69059 this$0;
    final AudioItem val$item;

    Audio69059$17(Audio69059 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override // com.brirotec.touba.TrackInfoListener
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        // Title and description always come from the item, whatever the lookup returned.
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // The text is refreshed before the dialog is prepared and shown, so the dialog shows the
        // new values.
        this.this$0.refreshTrackInfoText();
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
