/*
 * Handles tags that arrive for one item. It removes dialog 3, stops the waiting state, fills the
 * track info fields from the tags and the item, and then prepares and shows dialog 2.
 */
package com.brirotec.touba;

final class Audio66600$17 implements TrackTagsListener {

    final Audio66600 audio;
    final AudioItem item;

    Audio66600$17(Audio66600 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackTags(TrackTags tags) {
        audio.removeDialog(3);
        audio.stopTrackInfoWaiting();
        audio.trackInfoTitle = item.title;
        // When tags are null, artist, album and year become empty strings, so the dialog matches
        // the no-tags path.
        if(tags != null) {
            audio.trackInfoArtist = tags.artist;
            audio.trackInfoAlbum = tags.album;
            audio.trackInfoYear = tags.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoBitmap();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
