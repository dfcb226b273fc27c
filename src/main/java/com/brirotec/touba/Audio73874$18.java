/*
 * Runnable that shows the track info dialog for one AudioItem with only its title and description,
 * the other fields blank, in the same order of steps as the null-TrackInfo case in Audio73874$17.
 */
package com.brirotec.touba;

final class Audio73874$18 implements Runnable {
    final Audio73874 this$0;

    final AudioItem val$audioItem;

    Audio73874$18(final Audio73874 audio73874, final AudioItem val$audioItem) {
        this.this$0 = audio73874;
        this.val$audioItem = val$audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio73874.resetTrackInfoFields(this.this$0);
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        Audio73874.refreshTrackInfoViews(this.this$0);
        // The flag is set before showDialog(2), so it is already true when the dialog opens.
        this.this$0.showingTrackInfo = true;
        Audio73874.prepareTrackInfoDialog(this.this$0);
        this.this$0.showDialog(2);
    }
}
