/*
 * Listener for one item's metadata fetch: a Shoutcast result goes to Audio66605.access$3100 with
 * the item, and an error with code -3 or -1 keeps its HTML in lastBadHtml while other codes are
 * dropped.
 */
package com.brirotec.touba;

final class Audio66605$16 implements MetadataFetchTask.Listener {
    final Audio66605 outer;
    final AudioItem item;

    Audio66605$16(Audio66605 a, AudioItem audioitem) {
        outer = a;
        item = audioitem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo) {
        Audio66605.access$3100(outer, item, shoutcastinfo);
    }

    @Override
    public final void onError(String html, int responseCode) {
        if (responseCode == -3 || responseCode == -1)
            outer.lastBadHtml = html;
    }
}
