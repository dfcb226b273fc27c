/*
 * Shows track info built only from the item: dialog 3 is removed, title and description come from
 * the item, every other field is empty, and dialog 2 opens with showingTrackInfo set.
 */
package com.brirotec.touba;

final class Audio73872$18
    implements Runnable
{
    final Audio73872 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);

        Audio73872.clearTrackInfo(this$0);

        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;

        Audio73872.updateTrackInfoViews(this$0);

        this$0.showingTrackInfo = true;
        Audio73872.prepareTrackInfo(this$0);
        this$0.showDialog(2);
    }

    Audio73872$18(Audio73872 audio73872, AudioItem audioitem)
    {
        this$0 = audio73872;
        val$item = audioitem;
    }
}
