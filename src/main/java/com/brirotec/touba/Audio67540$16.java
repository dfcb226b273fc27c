/*
 * Metadata-fetch callback for one AudioItem: a loaded result is passed with the item to an
 * Audio67540 helper, and a response with code -3 or -1 stores its text in lastBadHtml.
 */
package com.brirotec.touba;

final class Audio67540$16
    implements MetadataFetchTask.TrackCallback
{

	final Audio67540 audio;

	final AudioItem item;

    Audio67540$16(Audio67540 audio67540, AudioItem audioitem)
    {
        audio = audio67540;
        item = audioitem;
    }

    @Override
    public final void onLoaded(LoadResult loadresult)
    {
    	Audio67540.access$3100(audio, item, loadresult);
    }

    @Override
    public final void onResponse(String s, int i)
    {
        if(i == -3 || i == -1)
            audio.lastBadHtml = s;
    }
}
