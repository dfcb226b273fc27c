/*
 * Fills the activity's track-info fields for one item and shows the dialog; with a null TrackInfo,
 * artist, album and year are blank. Title and description always come from the item and the
 * Shoutcast field is cleared, so values from an earlier request never carry over.
 */
package com.brirotec.touba;

// Display the track information in a dialog
final class Audio65988$17 implements TrackInfoListener {
    final Audio65988 activity;
    final AudioItem item;

    Audio65988$17(Audio65988 audio, AudioItem item) {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void onDetailsLoaded(TrackInfo info) {
        activity.removeDialog(3);
        activity.dismissPopups();
        activity.trackInfoTitle = item.title;
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Called only after every field is assigned, so the dialog is built from this item's
        // values.
        activity.prepareTrackInfoDialog();
        activity.showingTrackInfo = true;
        activity.finishTrackInfoRequest();
        activity.showDialog(2);
    }
}
