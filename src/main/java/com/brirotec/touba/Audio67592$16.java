/*
 * Metadata listener tied to one Audio67592 and item: Shoutcast info opens that item's track info
 * dialog, and errors with code -3 or -1 record the URL as lastBadUrl.
 */
package com.brirotec.touba;

final class Audio67592$16 implements MetadataFetchTask.Listener {

    Audio67592$16(Audio67592 audio, AudioItem audioItem) {
      outer = audio;
      item = audioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
      outer.showTrackInfoDialog(item, shoutcastInfo);
    }

    @Override
    public final void onError(String url, int responseCode) {
      if (responseCode == -3 || responseCode == -1) {
        outer.lastBadUrl = url;
      }
    }

    final Audio67592 outer;

    final AudioItem item;
  }
