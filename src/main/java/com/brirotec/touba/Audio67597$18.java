/*
 * Runnable that shows the info dialog for the bound item with only its title and description,
 * blanking all other track fields first.
 */
package com.brirotec.touba;

final class Audio67597$18
    implements Runnable
{

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.clearLastTrackInfo();
        // Here the button text is refreshed before showingTrackInfo is set true, the reverse of
        // the track-info callback.
        this$0.updateTrackInfoButtonText();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.populateDialogWithLastTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audio67597 this$0;
    final AudioItem val$item;

    Audio67597$18(Audio67597 audio67597, AudioItem audioitem)
    {
        this$0 = audio67597;
        val$item = audioitem;
    }
}
