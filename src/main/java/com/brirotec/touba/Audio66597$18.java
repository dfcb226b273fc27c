/*
 * Runnable that opens the same track-info dialog as Audio66597$17, but fills only the title and
 * description from the track and leaves every other field empty.
 */
package com.brirotec.touba;

final class Audio66597$18 implements Runnable {
    final /* synthetic */ Audio66597 this$0;
    final /* synthetic */ AudioItem val$track;

    Audio66597$18(Audio66597 audio66597, AudioItem audioItem) {
        this.this$0 = audio66597;
        this.val$track = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio66597.access$4900(this.this$0);
        // Unlike Audio66597$17, updateUi runs here before the track-info fields are set.
        this.this$0.updateUi();
        this.this$0.trackInfoTitle = this.val$track.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$track.description;
        this.this$0.configureTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
