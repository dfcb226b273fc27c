/*
 * Passes metadata results for one audio item back to its Audio67538: info goes to showTrackInfo,
 * and errors with code -3 or -1 store their text in lastBadHtml.
 */
package com.brirotec.touba;

final class MetadataListener implements MetadataFetchTask.Listener {

    MetadataListener (Audio67538 audio67538, AudioItem audioItem) {
        owner = audio67538;
        item = audioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        Audio67538.showTrackInfo(owner, item, info);
    }

    @Override
    public final void onError(String errorCode, int errorCode2) {
        if (errorCode2 == -3 || errorCode2 == -1) {
            Audio67538 audio67538 = owner;
            audio67538.lastBadHtml = errorCode;
        }
    }

    private final Audio67538 owner;
    private final AudioItem item;
}
