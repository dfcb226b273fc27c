/*
 * Forwards metadata fetch results for one AudioItem to Audio67530: shoutcast info goes to
 * processMetadata, error codes -3 and -1 store the URL in lastUrl, and other codes are ignored.
 */
package com.brirotec.touba;

final class MetadataListener implements MetadataFetchTask.Listener {
    final Audio67530 audio;
    final AudioItem item;

    MetadataListener(Audio67530 a, AudioItem i) {
        audio = a;
        item = i;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        audio.processMetadata(item, info);
    }

    @Override
    public final void onError(String url2, int res) {
        switch (res) {
            case -3:
            case -1:
                audio.lastUrl = url2;
                break;
        }
    }
}
