/*
 * Forwards Shoutcast metadata for one AudioItem to Audio65990.showTrackInfo; on an error with code
 * -3 or -1 it keeps the returned html in lastBadHtml, and it ignores other errors.
 */
package com.brirotec.touba;

final class Audio65990$16 implements MetadataFetchTask.Listener {
    final Audio65990 outer;
    final AudioItem item;

    Audio65990$16(Audio65990 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        this.outer.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String html, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.outer.lastBadHtml = html;
        }

    }
}
