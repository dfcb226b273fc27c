package com.brirotec.touba;

final class Audio67590$17 implements TrackInfoListener {
    final Audio67590 owner;
    final AudioItem item;

    Audio67590$17(Audio67590 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // once we get the track info, close the loading dialog
        owner.removeDialog(3);
        // and repopulate the track info dialog
        // with the new data
        owner.clearTrackInfo();
        // The title always comes from the item, even when trackInfo is null.
        owner.trackInfoTitle = this.item.title;

        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            // Empty strings, not null, so no field keeps values from a previous track.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        
        // clear out any stale ShoutCast data
        owner.trackInfoShoutcast = "";
        
        // set the description of the item
        owner.trackInfoDescription = this.item.description;
        
        // update and open it
        owner.updateTrackInfoText();
        // The flag is set before the dialog is prepared and shown.
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
