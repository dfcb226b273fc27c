/*
 * Passes a metadata fetch result for one item back to its Audio67609 owner; only error codes -3
 * and -1 record their HTML in lastBadHtml.
 */
package com.brirotec.touba;

final class ShoutcastCallback implements MetadataFetchTask.Listener {
  ShoutcastCallback(Audio67609 audio, AudioItem audioItem) {
    owner = audio;
    item = audioItem;
  }

  @Override
  public final void onError(String html, int errorCode) {
    if (errorCode == -3 || errorCode == -1)
      owner.lastBadHtml = html;
  }

  @Override
  public final void onShoutcastInfo(ShoutcastInfo info) {
    Audio67609.access$3100(owner, item, info);
  }

  private final AudioItem item;
  private final Audio67609 owner;
}
