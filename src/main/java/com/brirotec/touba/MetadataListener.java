/*
 * Passes the result of a metadata fetch for one track back to the Audio66596 activity: Shoutcast
 * info opens its track info dialog, and some errors keep the last HTML on the activity.
 */
package com.brirotec.touba;

final class MetadataListener implements MetadataFetchTask.Listener {
    MetadataListener(final Audio66596 mainActivity,
                     final AudioItem track) {
        owner = mainActivity;
        this.track = track;
    }

    @Override
    public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo) {
        owner.showTrackInfoDialog(track, shoutcastInfo);
    }

    @Override
    public final void onError(final String lastHtml, final int lastError) {
        // Only codes -3 and -1 store lastHtml; any other code is ignored, and lastBadHtml keeps
        // its earlier value.
        switch (lastError) {
            case -3:
            case -1:
                owner.lastBadHtml = lastHtml;
        }
    }

    private final Audio66596 owner;
    private final AudioItem track;
}
