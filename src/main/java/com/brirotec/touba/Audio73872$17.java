/*
 * Fills the track-info fields of the owning Audio73872 from a TrackInfo result and shows it:
 * dialog 3 is removed, the fields are cleared and reset, views are updated, then showingTrackInfo
 * is set, prepareTrackInfo runs and dialog 2 is shown. Title and description always come from the
 * item, and the shoutcast text is cleared.
 */
package com.brirotec.touba;

final class Audio73872$17
    implements TrackInfoListener
{
    final Audio73872 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);

        Audio73872.clearTrackInfo(this$0);

        this$0.trackInfoTitle = val$item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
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

        Audio73872.updateTrackInfoViews(this$0);

        // The flag is set after the views are updated and before dialog 2 is shown.
        this$0.showingTrackInfo = true;
        Audio73872.prepareTrackInfo(this$0);
        this$0.showDialog(2);
    }

    Audio73872$17(Audio73872 audio73872, AudioItem audioitem)
    {
        this$0 = audio73872;
        val$item = audioitem;
    }
}
