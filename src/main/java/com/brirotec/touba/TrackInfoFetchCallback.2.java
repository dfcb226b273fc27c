/*
 * When shoutcast info arrives, it goes with the item to showTrackInfoDialog; an error with
 * response code -1 or -3 records the url as lastBadUrl, and other codes are ignored.
 */
package com.brirotec.touba;

final class TrackInfoFetchCallback implements MetadataFetchTask.Listener {

    final Audio63613 audio;
    final AudioItem item;

    TrackInfoFetchCallback(Audio63613 audio0, AudioItem item0) {
        audio = audio0;
        item = item0;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo icyx) {
        audio.showTrackInfoDialog(item, icyx);
    }

    @Override
    public final void onError(String url, int responseCode) {
        if (responseCode == -3 ||
            responseCode == -1) {
            audio.lastBadUrl = url;
        }
    }
}
