/*
 * Shows the track-info dialog for one AudioItem without fetched information. After removing dialog
 * 3, it sets the title and description from the item, clears the other track-info fields and shows
 * dialog 2.
 */
package com.brirotec.touba;

final class Audio67595$18 extends Object implements Runnable
{

   Audio67595$18(Audio67595 activity_Play, com.brirotec.touba.AudioItem item)
   {
      activity = activity_Play;
      this.item = item;
   }

   @Override
   public final void run()
   {
      Audio67595 activity_67595 = activity;
      activity_67595.removeDialog(3);
      Audio67595.access$4900(activity);
      // Unlike in Audio67595$17, access$5100 runs here before the fields are filled.
      Audio67595.access$5100(activity);
      activity.trackInfoTitle = item.title;
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      Audio67595.access$4700(activity);
      activity.showingTrackInfo = true;
      activity.showDialog(2);
   }

   final Audio67595 activity;
   final com.brirotec.touba.AudioItem item;
}
