/*
 * Passes the result of a metadata fetch for one audio item back to the activity; only errors with
 * code -1 or -3 keep their message, and any other error is dropped.
 */
package com.brirotec.touba;

final class Audio65988$16 implements MetadataFetchTask.Listener {
    final Audio65988 activity;
    final AudioItem item;

    Audio65988$16(Audio65988 audio, AudioItem item) {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        // Hand the fetched station information back to the activity
        activity.onShoutcastInfoFetched(item, info);
    }

    @Override
    public final void onError(String errorMessage, int code) {
        if (code == -3 || code == -1) {
            activity.lastBadHtml = errorMessage; // Save this
        }
    }
}
