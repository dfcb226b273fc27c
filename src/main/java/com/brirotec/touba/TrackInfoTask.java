package com.brirotec.touba;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A running track-info lookup, as the screens hold it (they only cancel it).
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    public interface Listener {
        void onTrackInfo(String title, String album, String artist, String year);
    }

    /**
     * Title, album, artist and year from the retriever's tags; null where a tag is missing.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        return new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    static void deliver(Listener listener, String[] tags) {
        if (tags == null)
            tags = new String[4];
        listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
    }
}
