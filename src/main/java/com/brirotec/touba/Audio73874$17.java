/*
 * Fills the activity's track info fields from a looked-up TrackInfo and the AudioItem it was
 * requested for, then removes dialog 3 and shows dialog 2 with them.
 */
package com.brirotec.touba;

final class Audio73874$17 implements TrackInfoListener {
    final Audio73874 this$0;

    final AudioItem val$audioItem;

    Audio73874$17(final Audio73874 audio73874, final AudioItem val$audioItem) {
        this.this$0 = audio73874;
        this.val$audioItem = val$audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio73874.resetTrackInfoFields(this.this$0);
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        // A null result still opens the dialog, with empty artist, album and year rather than
        // values left from an earlier item.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // No Shoutcast data comes through this path, so that field is always blank here.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        Audio73874.refreshTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio73874.prepareTrackInfoDialog(this.this$0);
        this.this$0.showDialog(2);
    }
}
