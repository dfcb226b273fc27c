/*
 * Runnable that removes dialog 3 on the Audio66596 activity and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.brirotec.touba;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
    UnableToGetInfoRunnable(final Audio66596 mainActivity) {
        owner = mainActivity;
    }

    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio66596 owner;
}
