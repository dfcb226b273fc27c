/*
 * Callback for one item's track info fetch. It passes the fetched info to showTrackInfo, and it
 * keeps the HTML in lastBadHtml when the response code is -3 or -1.
 */
package com.brirotec.touba;

final class Audio66600$16 implements TrackInfoFetcher.Listener {
    final Audio66600 audio;
    final AudioItem item;

    Audio66600$16(Audio66600 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onResponse(String html, int responseCode) {
        if(responseCode == -3 || responseCode == -1) {
            audio.lastBadHtml = html;
        }
    }
}
