/*
 * Reads the stored player type from the app's private settings file, returning STREAM when nothing
 * is stored.
 */
package com.brirotec.touba;

import android.content.Context;
import android.content.SharedPreferences;

/** The player settings the audio screens read when they start. */
public class PodcastPreferences {
    private static final String PREFS = "com.brirotec.touba.PodcastPreferences";
    private static final String PLAYER_TYPE = "PlayerType";

    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String name = prefs.getString(PLAYER_TYPE, PlayerType.STREAM.name());
        // Matching names by hand means a stored name that fits no constant yields STREAM instead
        // of throwing.
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(name))
                return type;
        }
        return PlayerType.STREAM;
    }
}
