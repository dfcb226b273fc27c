/*
 * Receives metadata-fetch results for one AudioItem and passes them to its Audio67595 activity.
 * Information goes to Audio67595.access$3100 together with the item.
 */
package com.brirotec.touba;

final class Audio67595$16 extends Object implements com.brirotec.touba.MetadataFetchTask.Listener
{

   Audio67595$16(Audio67595 activity_Play, com.brirotec.touba.AudioItem item)
   {
      activity = activity_Play;
      this.item = item;
   }

   @Override
   public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo)
   {
      Audio67595 activity_67595 = activity;

      Audio67595.access$3100(activity_67595, item, shoutcastinfo);
   }

   @Override
   public final void onError(String s, int i)
   {
      // Only codes -3 and -1 store the message in lastBadHtml, and other codes are ignored.
      if (i == -3 || i == -1)
      {
         Audio67595 activity_67595 = activity;

         activity_67595.lastBadHtml = s;
      }
   }

   final Audio67595 activity;
   final com.brirotec.touba.AudioItem item;
}
