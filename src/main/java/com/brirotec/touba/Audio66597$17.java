/*
 * Listener that shows track info for the captured track: it removes one dialog, copies the title
 * and description from the track and the artist, album and year from the result into the activity,
 * marks the info as showing, refreshes the UI and opens dialog 2.
 */
package com.brirotec.touba;

final class Audio66597$17 implements TrackInfoListener {
    final /* synthetic */ Audio66597 this$0;
    final /* synthetic */ AudioItem val$track;

    Audio66597$17(Audio66597 audio66597, AudioItem audioItem) {
        this.this$0 = audio66597;
        this.val$track = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio66597.access$4900(this.this$0);
        this.this$0.trackInfoTitle = this.val$track.title;
        // A null result still opens the dialog, with the artist, album and year set to empty
        // strings.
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
        this.this$0.trackInfoDescription = this.val$track.description;
        this.this$0.configureTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.updateUi();
        this.this$0.showDialog(2);
    }
}
