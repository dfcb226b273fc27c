/*
 * Shows an item's track info without any fetched details. It runs the same sequence as the
 * track-info listener, but only the title and description are set, from the item, and artist,
 * album, year and shoutcast are all left empty.
 */
package com.brirotec.touba;

final class Audio73878$18 implements Runnable {
    Audio73878$18(Audio73878 audio73878, AudioItem audioItem) {
        audio = audio73878;
        item = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio73878.clearTrackInfo(audio);
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        Audio73878.updateTrackInfoFields(audio);
        audio.showingTrackInfo = true;
        Audio73878.prepareTrackInfo(audio);
        audio.showDialog(2);
    }

    final Audio73878 audio;
    final AudioItem item;
}
