/*
 * Receives the results of a metadata fetch for one audio item on behalf of an Audio73878. Track
 * info goes to Audio73878.showTrackInfo, and error results -3 and -1 record the failing URL in
 * lastBadUrl.
 */
package com.brirotec.touba;

final class Audio73878$16 implements MetadataFetchTask.Listener {
    Audio73878$16(Audio73878 audio73878, AudioItem audioItem) {
        audio = audio73878;
        item = audioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        Audio73878.showTrackInfo(audio, item, info);
    }

    @Override
    public final void onError(String url, int result) {
        if (result == -3 || result == -1) {
            audio.lastBadUrl = url;
        }
    }

    final Audio73878 audio;
    final AudioItem item;
}
