/*
 * Passes metadata fetch results for one audio item to its owner: shoutcast info goes to
 * showTrackInfo, and for error codes -3 and -1 the html is kept in lastBadHtml, while other codes
 * are ignored.
 */
package com.brirotec.touba;

final class Audio67590$16 implements MetadataFetchTask.Listener {
    final Audio67590 owner;
    final AudioItem item;

    Audio67590$16(Audio67590 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        owner.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String html, int errCode) {
        if (errCode == -3 || errCode == -1) {
            owner.lastBadHtml = html;
        }
    }
}
