/*
 * Listener tied to one Audio73872 and one AudioItem: shoutcast info is passed with that item to
 * showTrackInfo, and error text is kept in lastBadHtml only for codes -3 and -1.
 */
package com.brirotec.touba;

final class Audio73872$16 implements MetadataFetchTask.Listener {
    final Audio73872 this$0;
    final AudioItem val$item;

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo)
    {
        this$0.showTrackInfo(val$item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Any other code is ignored and lastBadHtml keeps its earlier value.
        if (i == -3 || i == -1)
        {
            this$0.lastBadHtml = s;
            return;
        } else
        {
            return;
        }
    }

    Audio73872$16(Audio73872 audio73872, AudioItem audioitem)
    {
        this$0 = audio73872;
        val$item = audioitem;
    }
}
