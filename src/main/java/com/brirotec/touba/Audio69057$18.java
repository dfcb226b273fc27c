/*
 * Shows the track-info dialog for one AudioItem with only its title and description, blanking
 * artist, album, year and Shoutcast, as Audio69057$17 does for a null result.
 */
package com.brirotec.touba;

final class Audio69057$18 implements Runnable {

	Audio69057$18(Audio69057 a,AudioItem id) {
        audio=a;item=id;
    }
    final Audio69057 audio;
    final AudioItem item;

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDisplay();
        audio.showDialog(2);
    }
}
