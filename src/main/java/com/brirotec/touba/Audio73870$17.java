/*
 * Callback that fills the track-info fields of Audio73870 for one item and then shows dialog 2,
 * after removing dialog 3.
 */
package com.brirotec.touba;

final class Audio73870$17 implements TrackInfoListener
{
    final AudioItem item;
    final Audio73870 outer;

    Audio73870$17(Audio73870 audio73870, AudioItem audioItem)
    {
        outer = audio73870;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        Audio73870.access$4900(outer);
        outer.trackInfoTitle = item.title;
        // With no track info the artist, album and year are blanked so values from an earlier item
        // are not shown.
        if (trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio73870.access$4700(outer);
        // All fields are set before showDialog(2) so the dialog sees this item's values.
        outer.showingTrackInfo = true;
        Audio73870.access$5100(outer);
        outer.showDialog(2);
    }
}
