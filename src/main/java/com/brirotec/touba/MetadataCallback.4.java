/*
 * Forwards metadata fetch results for one audio item to Audio69061: stream info is shown as track
 * info, and error codes -3 and -1 keep the returned html in lastErrorHtml.
 */
package com.brirotec.touba;

final class MetadataCallback implements MetadataFetchTask.Listener{
  final Audio69061 audio;
  final AudioItem item;

  MetadataCallback(final Audio69061 audio, final AudioItem item){
    this.audio = audio;
    this.item = item;
  }

  @Override public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo){
    audio.showTrackInfo(item, shoutcastInfo);
  }

  @Override public final void onError(final String html, final int errorCode){
    if (errorCode == -3 || errorCode == -1) audio.lastErrorHtml = html;
  }
}
