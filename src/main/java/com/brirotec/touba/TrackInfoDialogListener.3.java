/*
 * Listener for one item that replaces dialog 3 with dialog 2 showing the item's title and
 * description plus artist, album and year from the result.
 */
package com.brirotec.touba;

final class TrackInfoDialogListener implements TrackInfoListener
{
    final Audio69058 owner;
    final AudioItem item;

    TrackInfoDialogListener(Audio69058 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        owner.removeDialog(3);
        owner.resetTrackInfoFields();
        owner.trackInfoTitle = item.title;

        // A null result leaves those three fields empty strings rather than null.
        if (info != null)
        {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.updateTrackInfoState();
        owner.showDialog(2);
    }
}
