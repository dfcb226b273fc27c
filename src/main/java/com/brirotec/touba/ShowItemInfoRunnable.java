/*
 * Runnable that swaps dialog 3 for dialog 2 showing the item's own title and description, with
 * artist, album, year and Shoutcast fields cleared.
 */
package com.brirotec.touba;

final class ShowItemInfoRunnable implements Runnable
{
    final Audio69058 owner;
    final AudioItem item;

    ShowItemInfoRunnable(Audio69058 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.resetTrackInfoFields();
        owner.updateTrackInfoState();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Called after every field is assigned so the views show this item's values.
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
