/*
 * Track-info callback for one AudioItem: it removes dialog 3, runs Audio67540 helpers, fills the
 * trackInfo fields from the item and the TrackInfo, sets showingTrackInfo and shows dialog 2.
 */
package com.brirotec.touba;

final class Audio67540$17
    implements TrackInfoCallback
{

	final Audio67540 audio;

	final AudioItem item;

    Audio67540$17(Audio67540 audio67540, AudioItem audioitem)
    {
        audio = audio67540;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        Audio67540.access$4900(audio);
        audio.trackInfoTitle = item.title;
        // A null TrackInfo still shows the dialog, with artist, album and year left as empty
        // strings; title and description always come from the item.
        if(trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio67540.access$4700(audio);
        audio.showingTrackInfo = true;
        Audio67540.access$5100(audio);
        audio.showDialog(2);
    }
}
