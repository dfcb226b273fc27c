/*
 * Shows the track-info dialog for one AudioItem using only its title and description: it removes
 * dialog 3, clears artist, album, year and shoutcast to empty strings, sets showingTrackInfo and
 * shows dialog 2.
 */
package com.brirotec.touba;

final class Audio67540$18
    implements Runnable
{

	final Audio67540 audio;

	final AudioItem item;

    Audio67540$18(Audio67540 audio67540, AudioItem audioitem)
    {
        audio = audio67540;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio67540.access$4900(audio);
        Audio67540.access$5100(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio67540.access$4700(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
