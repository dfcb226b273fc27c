/*
 * Forwards metadata-fetch results for one item to the Audio67588 activity. Successful info goes to
 * its onShoutcastInfo, errors with reason -1 or -3 record the URL in lastBadHtml, and other
 * reasons are ignored.
 */
package com.brirotec.touba;

final class Audio67588ShoutcastCallback implements MetadataFetchTask.Listener {
    final Audio67588 audio;
    final AudioItem item;

    Audio67588ShoutcastCallback(Audio67588 audio2, AudioItem item2) {
        this.audio = audio2;
        this.item = item2;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        this.audio.onShoutcastInfo(this.item, shoutcastInfo);
    }

    @Override
    public final void onError(String url, int reason) {
        if (reason == -3 || reason == -1) {
            this.audio.lastBadHtml = url;
        }
    }
}
