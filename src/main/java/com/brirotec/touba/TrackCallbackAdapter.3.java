/*
 * Fetch listener bound to one item: Shoutcast info goes to the owner with the item, and an error
 * with response code -3 or -1 keeps its HTML in lastBadHtml; other errors are dropped.
 */
package com.brirotec.touba;

final class TrackCallbackAdapter implements MetadataFetchTask.Listener
{
    final Audio69058 owner;
    final AudioItem item;

    TrackCallbackAdapter(Audio69058 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info)
    {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int responseCode)
    {
        if (responseCode == -3 || responseCode == -1)
        {
            owner.lastBadHtml = html;
        }
    }
}
