/*
 * Listener bound to one Audio67597 and one AudioItem: metadata results go to showTrackInfo for
 * that item, and some error codes keep their message.
 */
package com.brirotec.touba;

final class Audio67597$16
    implements MetadataFetchTask.Listener
{

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo)
    {
        this$0.showTrackInfo(val$item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 store the message in lastBadHtml; other codes are ignored.
        if (i == -3 || i == -1)
        {
            this$0.lastBadHtml = s;
        }
    }

    final Audio67597 this$0;
    final AudioItem val$item;

    Audio67597$16(Audio67597 audio67597, AudioItem audioitem)
    {
        this$0 = audio67597;
        val$item = audioitem;
    }
}
