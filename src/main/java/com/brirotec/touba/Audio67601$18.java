/*
 * Shows dialog 2 for one AudioItem when there is no track info result: after removing dialog 3, it
 * keeps only the item's title and description.
 */
package com.brirotec.touba;

final class Audio67601$18 implements Runnable {

    final Audio67601 activity;

    final AudioItem item;

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearLoadingState();
        activity.trackInfoTitle = item.title;
        // Artist, album, year and Shoutcast are blanked, as in the null-result case in
        // Audio67601$17.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.trackInfoShowing = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }

    Audio67601$18(Audio67601 audio67601, AudioItem audioItem) {
        activity = audio67601;
        item = audioItem;
    }
}
