package com.brirotec.touba;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's tracks with the cursor on the current one, and the order they play in under the
 * shuffle and repeat modes. Built from the screen's four resource arrays by a PlaylistExpander,
 * saved and loaded as JSON by a PlaylistLoader.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    /** Why the cursor moves on: the user asked for the next track, or the last one ended. */
    public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

    private static final Random random = new Random();

    /** The screen's playlist key, which is also the asset folder of its bundled clips. */
    public String id;
    public String title;
    public String description;
    public String author;
    public String category;
    public String artwork;
    public String language;
    public String url;
    public String folder;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /** Item indexes in shuffled play order; null until shuffled. */
    private int[] order;
    private int currentIndex = -1;

    /** Nothing to prepare before the screens compare their list with the service's. */
    public static void sync() {
    }

    /**
     * Whether the screen's list has tracks on the network, so it is expanded by its manager in the
     * background and kept in its playlist file rather than built on the spot.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            AudioItem.TrackType type = AudioItem.TrackType.fromValue(types[i]);
            if (type == AudioItem.TrackType.FILE || type == AudioItem.TrackType.STREAM)
                return true;
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Moves the cursor to a valid index, or off the list with -1. */
    public void setCurrentIndex(int index) {
        if (index == -1 || isValidIndex(index))
            currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item))
                return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri))
                return i;
        }
        return -1;
    }

    /** The same playlist, as another instance or another state of it: the ids match. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same instance. */
    public boolean matches(Object other) {
        return this == other;
    }

    /** The same tracks in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size())
            return false;
        for (int i = 0; i < size(); i++) {
            if (!items.get(playIndex(i)).isSameAs(other.items.get(other.playIndex(i))))
                return false;
        }
        return true;
    }

    /** A new random play order, which starts with the current track. */
    public void shuffle() {
        List<Integer> rest = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex)
                rest.add(i);
        }
        Collections.shuffle(rest, random);
        if (isValidIndex(currentIndex))
            rest.add(0, currentIndex);
        order = new int[rest.size()];
        for (int i = 0; i < order.length; i++)
            order[i] = rest.get(i);
    }

    /**
     * Moves the cursor to the track that plays next. A track that ended plays again under
     * ONE_TRACK; past the last track the list starts over unless repeat is OFF, when the cursor
     * stays and false is returned. Without a current track the first one in play order is taken.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty())
            return false;
        if (!isValidIndex(currentIndex)) {
            currentIndex = playIndex(0);
            return true;
        }
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.TRACK_COMPLETED)
            return true;
        int position = playPosition(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode == RepeatMode.OFF)
                return false;
            position = 0;
        }
        currentIndex = playIndex(position);
        return true;
    }

    /**
     * Moves the cursor to the track before the current one in play order; before the first track
     * the list wraps round to the last unless repeat is OFF, when false is returned.
     */
    public boolean previous() {
        if (items.isEmpty())
            return false;
        if (!isValidIndex(currentIndex)) {
            currentIndex = playIndex(0);
            return true;
        }
        int position = playPosition(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode == RepeatMode.OFF)
                return false;
            position = items.size() - 1;
        }
        currentIndex = playIndex(position);
        return true;
    }

    private boolean isShuffled() {
        return shuffleMode == ShuffleMode.SHUFFLE && order != null && order.length == items.size();
    }

    private int playIndex(int position) {
        return isShuffled() ? order[position] : position;
    }

    private int playPosition(int index) {
        if (!isShuffled())
            return index;
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index)
                return i;
        }
        return -1;
    }

    /**
     * Turns a screen's track arrays into a playlist: bundled clips and remote files as they are,
     * and a playlist file (.m3u, .pls) among the remote entries as the addresses it lists. An
     * entry of unknown type, or whose playlist file can't be read, is left out.
     */
    public static class PlaylistExpander {
        private static final int PENDING = 0;
        private static final int RUNNING = 1;
        private static final int DONE = 2;
        private static final int CANCELLED = 3;

        /** The playlist's id and asset folder, "Audio<N>/playlist_<M>". */
        public String key;
        /** The class name of the screen the playlist belongs to. */
        public String playlistId;
        public String title;
        public String description;
        public String author;
        public String category;
        public String artwork;
        public String language;
        public String url;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile int state = PENDING;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.key = id;
            this.title = title;
        }

        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            return expand(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == CANCELLED)
                return this;
            state = RUNNING;
            for (int i = 0; i < files.length && state != CANCELLED; i++) {
                String title = i < titles.length ? titles[i] : "";
                String description = i < descriptions.length ? descriptions[i] : "";
                AudioItem.TrackType type = AudioItem.TrackType.fromValue(i < types.length ? types[i] : null);
                if (type == null)
                    continue;
                String file = files[i].trim();
                if (type != AudioItem.TrackType.ASSET && isPlaylistFile(file)) {
                    for (String uri : readPlaylistFile(file))
                        items.add(new AudioItem(uri, title, description, type));
                } else {
                    items.add(new AudioItem(file, title, description, type));
                }
            }
            if (state != CANCELLED)
                state = DONE;
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = key;
            playlist.folder = key;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.artwork = artwork;
            playlist.language = language;
            playlist.url = url;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
            playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
            playlist.items.addAll(items);
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }

        public void cancel() {
            state = CANCELLED;
        }

        public boolean isCancelled() {
            return state == CANCELLED;
        }

        public boolean isRunning() {
            return state == RUNNING;
        }

        public boolean isPending() {
            return state == PENDING;
        }

        private static boolean isPlaylistFile(String uri) {
            String path = uri.toLowerCase();
            int end = path.indexOf('?');
            if (end >= 0)
                path = path.substring(0, end);
            return path.endsWith(".m3u") || path.endsWith(".pls");
        }

        /** The stream addresses a .m3u or .pls file lists; none when it can't be read. */
        private List<String> readPlaylistFile(String address) {
            List<String> uris = new ArrayList<String>();
            HttpURLConnection connection = null;
            boolean m3u = address.toLowerCase().replaceFirst("\\?.*$", "").endsWith(".m3u");
            try {
                connection = (HttpURLConnection) new URL(address).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return uris;
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                try {
                    String line;
                    while ((line = reader.readLine()) != null && state != CANCELLED) {
                        line = line.trim();
                        if (!m3u && line.toLowerCase().startsWith("file") && line.indexOf('=') > 0)
                            line = line.substring(line.indexOf('=') + 1).trim();
                        else if (line.startsWith("#") || line.startsWith("[") || (!m3u && line.indexOf('=') > 0))
                            continue;
                        if (line.length() > 0)
                            uris.add(line);
                    }
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                uris.clear();
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
            return uris;
        }
    }

    /** Writes a playlist to a JSON file in the app's files folder and reads it back. */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file read or written was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; a missing file throws FileNotFoundException, other read errors an
         * IOException. A file that isn't a playlist leaves the loader FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            if (state == LoaderState.CANCELLED)
                return;
            state = LoaderState.RUNNING;
            InputStream in = context.openFileInput(filename);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1 && state != LoaderState.CANCELLED)
                    bytes.write(buffer, 0, n);
            } finally {
                in.close();
            }
            if (state == LoaderState.CANCELLED)
                return;
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("savedAt");
                playlist = fromJson(json);
                state = LoaderState.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
            }
        }

        /** The playlist read by load, or null. */
        public Playlist getPlaylist(Context context) {
            return state == LoaderState.DONE ? playlist : null;
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            timestamp = System.currentTimeMillis();
            byte[] data;
            try {
                data = toJson(playlist, timestamp).toString().getBytes("UTF-8");
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e.getMessage());
            }
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            state = LoaderState.DONE;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        private static JSONObject toJson(Playlist playlist, long savedAt) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("savedAt", savedAt);
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("category", playlist.category);
            json.put("artwork", playlist.artwork);
            json.put("language", playlist.language);
            json.put("url", playlist.url);
            json.put("folder", playlist.folder);
            json.put("source", playlist.source != null ? playlist.source.name() : null);
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("currentIndex", playlist.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject o = new JSONObject();
                o.put("uri", item.uri);
                o.put("title", item.title);
                o.put("description", item.description);
                o.put("artist", item.artist);
                o.put("album", item.album);
                o.put("year", item.year);
                o.put("type", item.type.name());
                items.put(o);
            }
            json.put("items", items);
            if (playlist.order != null) {
                JSONArray order = new JSONArray();
                for (int index : playlist.order)
                    order.put(index);
                json.put("order", order);
            }
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.optString("id", null);
            playlist.title = json.optString("title", null);
            playlist.description = json.optString("description", null);
            playlist.author = json.optString("author", null);
            playlist.category = json.optString("category", null);
            playlist.artwork = json.optString("artwork", null);
            playlist.language = json.optString("language", null);
            playlist.url = json.optString("url", null);
            playlist.folder = json.optString("folder", null);
            if (json.has("source"))
                playlist.source = PlaylistSource.valueOf(json.getString("source"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                        o.optString("description", null), AudioItem.TrackType.valueOf(o.getString("type")));
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.year = o.optString("year", null);
                playlist.items.add(item);
            }
            JSONArray order = json.optJSONArray("order");
            if (order != null && order.length() == items.length()) {
                playlist.order = new int[order.length()];
                for (int i = 0; i < order.length(); i++)
                    playlist.order[i] = order.getInt(i);
            }
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }
    }
}
