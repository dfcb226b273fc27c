/*
 * Passes a metadata fetch result for one AudioItem back to the activity: Shoutcast info opens its
 * track info dialog, and some errors store the response HTML.
 */
package com.brirotec.touba;

final class Audio67601$16 implements MetadataFetchTask.Listener {

    final Audio67601 activity;

    final AudioItem item;

    Audio67601$16(Audio67601 audio67601, AudioItem audioItem) {
        activity = audio67601;
        item = audioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        activity.showTrackInfoDialog(item, info);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only the error codes -3 and -1 keep the response.
        if (errorCode == -3 || errorCode == -1) {
            // Errors with other codes leave any HTML stored earlier in place.
            activity.lastBadHtml = html;
        }
    }
}
