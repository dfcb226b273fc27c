/*
 * Shows fetched track info for one item: the title and description come from the item, and artist,
 * album and year come from trackInfo. The fields are filled and the dialog prepared before dialog
 * 2 is shown.
 */
package com.brirotec.touba;

final class TrackInfoReceiver implements TrackInfoListener {

    TrackInfoReceiver (Audio67538 audio67538, AudioItem audioItem) {
        owner = audio67538;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        owner.removeDialog(3);
        Audio67538.resetTrackInfo(owner);

        // Put the track info text on the activity
        owner.trackInfoTitle = item.title;
        // A null trackInfo still shows the dialog, with blank artist, album and year and only the
        // item's own text.
        if (trackInfo != null) {
          owner.trackInfoArtist = trackInfo.artist;
          owner.trackInfoAlbum = trackInfo.album;
          owner.trackInfoYear = trackInfo.year;
        } else {
          owner.trackInfoArtist = "";
          owner.trackInfoAlbum = "";
          owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio67538.prepareTrackInfoDialog(owner);
        owner.showingTrackInfo = true;
        Audio67538.resetTrackInfoFlags(owner);

        // Finally, show the Dialog
        owner.showDialog(2);
    }

    private final Audio67538 owner;
    private final AudioItem item;
}
