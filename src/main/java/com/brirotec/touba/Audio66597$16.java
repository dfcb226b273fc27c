/*
 * Listener for one track's metadata fetch: it passes Shoutcast info to Audio66597 together with
 * the captured track, keeps the error string in lastBadHtml for codes -3 and -1, and ignores any
 * other error.
 */
package com.brirotec.touba;

final class Audio66597$16 implements MetadataFetchTask.Listener {
    final /* synthetic */ Audio66597 this$0;
    final /* synthetic */ AudioItem val$track;

    Audio66597$16(Audio66597 audio66597, AudioItem audioItem) {
        this.this$0 = audio66597;
        this.val$track = audioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        Audio66597.access$3100(this.this$0, this.val$track, shoutcastInfo);
    }

    @Override
    public final void onError(String str, int i) {
        if (i == -3 || i == -1) {
            this.this$0.lastBadHtml = str;
        }
    }
}
