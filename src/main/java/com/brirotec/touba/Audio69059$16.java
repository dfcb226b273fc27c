/*
 * Listens for metadata fetch results for one item, passing shoutcast info to the owning activity's
 * showTrackInfo.
 */
package com.brirotec.touba;

final class Audio69059$16 implements MetadataFetchTask.Listener {
    final Audio69059 this$0;
    final AudioItem val$item;

    Audio69059$16(Audio69059 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override // com.brirotec.touba.MetadataFetchTask.Listener
    public final void onShoutcastInfo(ShoutcastInfo result) {
        this.this$0.showTrackInfo(this.val$item, result);
    }

    @Override // com.brirotec.touba.MetadataFetchTask.Listener
    public final void onError(String html, int error) {
        // Only error codes -3 and -1 keep the returned HTML; other codes are ignored.
        if (error == -3 || error == -1) {
            this.this$0.lastBadHtml = html;
        }
    }
}
