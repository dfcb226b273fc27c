/*
 * Routes a metadata fetch result for one AudioItem back to its Audio73874: Shoutcast info opens
 * the track info dialog, and some errors keep their text.
 */
package com.brirotec.touba;

final class Audio73874$16 implements MetadataFetchTask.Listener {
    final Audio73874 this$0;

    final AudioItem val$audioItem;

    Audio73874$16(final Audio73874 audio73874, final AudioItem val$audioItem) {
        this.this$0 = audio73874;
        this.val$audioItem = val$audioItem;
    }

    @Override
    public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo) {
        Audio73874.showTrackInfoDialog(this.this$0, this.val$audioItem, shoutcastInfo);
    }

    @Override
    public final void onError(final String s, final int n) {
        // only these codes keep the response text
        switch (n) {
            case -3:
            case -1: {
                // Any other code, such as 0, falls out of the switch and leaves lastBadHtml as it
                // was.
                this.this$0.lastBadHtml = s;
            }
        }
    }
}
