/*
 * Runnable that shows dialog 2 for one item using only its title and description, with every other
 * track-info field blanked.
 */
package com.brirotec.touba;

final class Audio73870$18 implements Runnable
{
    final AudioItem item;
    final Audio73870 outer;

    Audio73870$18(Audio73870 audio73870, AudioItem audioItem)
    {
        outer = audio73870;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio73870.access$4900(outer);
        // Unlike the track-info callback, access$5100 runs here before the fields are filled.
        Audio73870.access$5100(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio73870.access$4700(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
