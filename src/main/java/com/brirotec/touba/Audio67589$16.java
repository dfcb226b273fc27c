/*
 * Forwards a metadata fetch result for one AudioItem to Audio67589 through access$3100, and on
 * error code -3 or -1 keeps the returned HTML in lastBadHtml.
 */
package com.brirotec.touba;

final class Audio67589$16 implements MetadataFetchTask.Listener {
    final Audio67589 audio;
    final AudioItem item;

    Audio67589$16(Audio67589 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo result) {
        Audio67589.access$3100(this.audio, this.item, result);
    }

    @Override
    public final void onError(String html, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.audio.lastBadHtml = html;
        }
    }
}
