/*
 * Listens to a metadata fetch for one AudioItem: Shoutcast info goes to Audio67603.showTrackInfo
 * for that item, and for status codes -1 or -3 the returned HTML is kept in lastBadHtml.
 */
package com.brirotec.touba;

final class MetadataCallback implements MetadataFetchTask.Listener {

    MetadataCallback(Audio67603 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(final String html, final int statusCode) {
        if (statusCode == -1 || statusCode == -3) {
            audio.lastBadHtml = html;
        }
    }

    private final Audio67603 audio;
    private final AudioItem item;
}
