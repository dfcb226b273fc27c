/*
 * Passes metadata-fetch results for one track to Audio67606: an error page is kept only for
 * response codes -3 and -1, and Shoutcast info is shown for the stored track.
 */
package com.brirotec.touba;

final class TrackCallbackAdapter implements MetadataFetchTask.Listener {
    final Audio67606 audio;
    final AudioItem track;

    TrackCallbackAdapter(final Audio67606 audio, final AudioItem track) {
        this.audio = audio;
        this.track = track;
    }

    @Override
    public final void onError(final String htmlPage, final int responseCode) {
        if (responseCode == -3 || responseCode == -1) {
            audio.lastBadHtml = htmlPage;
        }
    }

    @Override
    public final void onShoutcastInfo(final ShoutcastInfo aInfo) {
        audio.showTrackInfo(track, aInfo);
    }
}
