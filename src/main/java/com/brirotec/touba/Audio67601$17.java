/*
 * Fills the activity's track info fields from one AudioItem and a track info result, then swaps
 * dialog 3 for dialog 2.
 */
package com.brirotec.touba;

final class Audio67601$17 implements TrackInfoListener {

    final Audio67601 activity;

    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.clearLoadingState();

        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else {
            // A null result blanks artist, album and year so that an earlier item's values are not
            // carried over.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Whichever branch ran, every field, including the empty Shoutcast one, has been assigned
        // before this point.
        activity.refreshTrackInfoViews();
        activity.trackInfoShowing = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }

    Audio67601$17(Audio67601 audio67601, AudioItem audioItem) {
        activity = audio67601;
        item = audioItem;
    }
}
