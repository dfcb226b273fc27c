/*
 * When track info arrives for one AudioItem, fills the activity's track-info fields and shows
 * dialog 2 after removing dialog 3. The title and description always come from the item. Artist,
 * album and year come from the result, or are empty when it is null.
 */
package com.brirotec.touba;

final class Audio67595$17 extends Object implements com.brirotec.touba.TrackInfoListener
{

   Audio67595$17(Audio67595 activity_Play, com.brirotec.touba.AudioItem item)
   {
      activity = activity_Play;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackinfo)
   {
      Audio67595 activity_67595;

      activity_67595 = activity;
      activity_67595.removeDialog(3);
      Audio67595.access$4900(activity);
      activity.trackInfoTitle = item.title;
      if(trackinfo != null)
      {
         activity.trackInfoArtist = trackinfo.artist;
         activity.trackInfoAlbum = trackinfo.album;
         activity.trackInfoYear = trackinfo.year;
      } else
      {
         activity.trackInfoArtist = "";
         activity.trackInfoAlbum = "";
         activity.trackInfoYear = "";
      }
      // The shoutcast field is always cleared here, whether or not info arrived.
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      Audio67595.access$4700(activity);
      activity.showingTrackInfo = true;
      Audio67595.access$5100(activity);
      activity.showDialog(2);
   }

   final Audio67595 activity;
   final com.brirotec.touba.AudioItem item;
}
