/*
 * Track-info callback that refreshes the Audio67597 track fields from the bound item and the
 * result, then reopens the info dialog.
 */
package com.brirotec.touba;

final class Audio67597$17
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed and the old info cleared before the fields are refilled, then dialog
        // 2 is shown.
        this$0.removeDialog(3);
        this$0.clearLastTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        // A null result leaves artist, album and year empty, but title and description still come
        // from the item.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.populateDialogWithLastTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.updateTrackInfoButtonText();
        this$0.showDialog(2);
    }

    final Audio67597 this$0;
    final AudioItem val$item;

    Audio67597$17(Audio67597 audio67597, AudioItem audioitem)
    {
        this$0 = audio67597;
        val$item = audioitem;
    }
}
