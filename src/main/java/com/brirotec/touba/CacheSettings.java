package com.brirotec.touba;

import android.os.Environment;

/**
 * When local copies of tracks can be kept. They live on external storage, so they count only
 * while it is mounted.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    public static boolean isCacheEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Queued downloads are started again whenever copies can be kept.
     */
    public static boolean isAutoDownloadEnabled() {
        return isCacheEnabled();
    }
}
