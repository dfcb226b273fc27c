/*
 * Runnable that does the same steps as the null-result branch of Audio69059$17, using only the
 * item it holds. It clears dialog 3, resets and refills the track-info fields, and then shows
 * dialog 2.
 */
package com.brirotec.touba;

final class Audio69059$18 implements Runnable {
    final Audio69059 this$0;
    final AudioItem val$item;

    Audio69059$18(Audio69059 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    /**
     * Shows the item's title and description only, with every other field blanked.
     */
    @Override // java.lang.Runnable
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshTrackInfoText();
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
