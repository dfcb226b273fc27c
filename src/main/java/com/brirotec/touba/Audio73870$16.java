/*
 * Listener made for one AudioItem that passes Shoutcast info for it to Audio73870 through
 * access$3100 and keeps the URL from a fetch that failed with code -3 or -1.
 */
package com.brirotec.touba;

final class Audio73870$16
        implements MetadataFetchTask.Listener {
    final Audio73870 outer;
    final AudioItem item;

    Audio73870$16(Audio73870 audio73870, AudioItem audioItem) {
        outer = audio73870;
        item = audioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        Audio73870.access$3100(outer, item, info);
    }

    @Override
    public final void onError(String url, int code) {
        // Any other error code is ignored.
        if ((code == -3) || (code == -1)) {
            outer.lastBadUrl = url;
        }
    }
}
