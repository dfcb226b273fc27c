/*
 * Removes dialog 3 on the activity and shows a toast saying track info could not be fetched.
 */
package com.brirotec.touba;

import android.widget.Toast;

final class Audio67595$19 extends Object implements Runnable
{

   Audio67595$19(Audio67595 activity_Play)
   {
      activity = activity_Play;
   }

   @Override
   public final void run()
   {
      activity.removeDialog(3);
      Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
   }

   final Audio67595 activity;
}
