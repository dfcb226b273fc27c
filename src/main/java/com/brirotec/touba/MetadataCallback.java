package com.brirotec.touba;

/**
 * Audio67587 callback object for fetching metadata.
 * @see com.brirotec.touba.Audio67587
 */
final class MetadataCallback implements MetadataFetchTask.Listener {
  private final Audio67587 audio;
  private final AudioItem item;

  MetadataCallback(Audio67587 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onShoutcastInfo(ShoutcastInfo metadata) {
    // Shows metadata for the item this callback was created with.
    audio.showTrackInfo(item, metadata);
  }

  @Override
  public final void onError(String badHtml, int debugTextId) {
    // only these two error codes keep the received HTML
    if ((debugTextId == -3) ||
        (debugTextId == -1)) {
      // Other error codes leave the previously stored lastBadHtml untouched.
      audio.lastBadHtml = badHtml;
    }
  }
}
