/*
 * Keeps the state of each track URI in an access-ordered LinkedHashMap guarded by this object's
 * monitor. Every setter goes through obtain, which creates an entry with its own file name on
 * first use, so any write also registers the URI. Readers never hand out a stored CacheItem:
 * getItem returns a copy, and the others return single fields or defaults for unknown or null
 * URIs. Listener callbacks run after the lock is released. The map is persisted by save and load
 * in a versioned binary format.
 */
package com.brirotec.touba;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache index: one CacheItem per track URI, saved to and loaded from a file in the app's
 * files directory. Copies live in one directory on external storage. Past maxEntries the least
 * recently used entry is dropped and its copy deleted.
 */
public class AudioCacheMap {
    /**
     * With maxEntries 0, any entry put in is evicted as soon as it is added, so this map stays
     * empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Written first by save and checked first by load; a file starting with any other value is
     * rejected.
     */
    private static final int FILE_VERSION = 1;

    public interface CacheDeleteListener {
        void onDeleted(String fromUri, String toPath, boolean deletedOk);
    }

    /**
     * notifyStatus reads it once into a local, so the null check and the call see the same
     * listener.
     */
    public StatusListener statusListener;
    public CacheDeleteListener deleteListener;
    private final int maxEntries;
    private final String directory;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int maxEntries, CacheDeleteListener deleteListener) {
        this.maxEntries = maxEntries;
        this.deleteListener = deleteListener;
        directory = new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.brirotec.touba/cache/audio").getPath();
        // The third argument, true, selects access order: get and put move an entry to the end, so
        // the eldest entry is the least recently used one.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after each put of a new key. With maxEntries 2, for example, a third
                // entry makes size 3, and the least recently used entry is dropped.
                if (size() <= AudioCacheMap.this.maxEntries) {
                    return false;
                }
                // The copy is deleted before the entry leaves the map; returning true makes
                // LinkedHashMap remove it.
                evict(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    /**
     * Only a downloaded entry owns a file, and a file already gone counts as deleted. Every caller
     * reaches this through items.put while holding this object's lock, so the delete listener runs
     * with the lock held.
     */
    private void evict(String fromUri, CacheItem item) {
        if (!item.downloaded) {
            return;
        }
        String path = new File(directory, item.fileName).getPath();
        File file = new File(path);
        boolean deleted = !file.exists() || file.delete();
        if (deleteListener != null) {
            deleteListener.onDeleted(fromUri, path, deleted);
        }
    }

    /**
     * The last segment of the URI's path, e.g. "track.mp3" for "http://host/a/track.mp3?x=1" and
     * for "track.mp3" itself.
     */
    private static String nameOf(String fromUri) {
        String path = Uri.parse(fromUri).getPath();
        String name = (path != null) ? path.substring(path.lastIndexOf('/') + 1) : "";
        return (name.length() > 0) ? name : Integer.toHexString(fromUri.hashCode());
    }

    /**
     * Gives the entry for the URI, creating it when absent. A null or empty URI gives null, and
     * every caller then does nothing. Callers hold this object's lock.
     */
    private CacheItem obtain(String fromUri) {
        if (fromUri == null || fromUri.length() <= 0) {
            return null;
        }
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            String name = nameOf(fromUri);
            for (CacheItem other : items.values()) {
                if (name.equals(other.fileName)) {
                    name = Integer.toHexString(fromUri.hashCode()) + "_" + name;
                    break;
                }
            }
            item.fileName = name;
            // This put can evict the least recently used entry and delete its copy.
            items.put(fromUri, item);
        }
        return item;
    }

    private void notifyStatus(String fromUri, CacheItem.CacheState state) {
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromUri, state);
        }
    }

    public synchronized boolean hasEntry(String fromUri) {
        // containsKey does not count as an access, so checking an entry leaves its place in the
        // eviction order unchanged, unlike get.
        return fromUri != null && items.containsKey(fromUri);
    }

    /**
     * A copy of the entry, or CacheItem.empty() when there is none.
     */
    public synchronized CacheItem getItem(String fromUri) {
        // get counts as an access, so reading an entry makes it the most recently used one.
        CacheItem item = (fromUri != null) ? items.get(fromUri) : null;
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String fromUri) {
        CacheItem item = (fromUri != null) ? items.get(fromUri) : null;
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized boolean isCached(String fromUri) {
        CacheItem item = (fromUri != null) ? items.get(fromUri) : null;
        return item != null && item.downloaded;
    }

    /**
     * Setting a state or flag on an unknown URI creates its entry. The status listener hears of
     * every change of state or of the downloaded flag.
     */
    public void setStatus(String fromUri, CacheItem.CacheState state) {
        setProgressWithStatus(fromUri, -1, state);
    }

    /**
     * A negative progress keeps the stored one, which is how setStatus changes only the state.
     */
    public void setProgressWithStatus(String fromUri, int progress, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(fromUri);
            if (item == null) {
                return;
            }
            if (progress >= 0) {
                item.progress = progress;
            }
            // The state is compared before it is written, so setting the same state twice notifies
            // once, and the listener is called only after the lock is released.
            changed = item.state != state;
            item.state = state;
        }
        if (changed) {
            notifyStatus(fromUri, state);
        }
    }

    public synchronized void setProgress(String fromUri, int progress) {
        CacheItem item = obtain(fromUri);
        if (item != null) {
            item.progress = progress;
        }
    }

    /**
     * The listener takes only a state, so a flip of the flag is reported with the entry's current
     * state. An unchanged flag, or a null or empty URI, returns without a call.
     */
    public void setDownloaded(String fromUri, boolean downloaded) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = obtain(fromUri);
            if (item == null || item.downloaded == downloaded) {
                return;
            }
            item.downloaded = downloaded;
            state = item.state;
        }
        notifyStatus(fromUri, state);
    }

    /**
     * The path of the URI's copy. A bare file name, such as CacheItem.fileName, resolves to the
     * same path.
     */
    public synchronized String getFilePath(String fromUri) {
        // A null or empty URI gives an empty string, not the directory.
        if (fromUri == null || fromUri.length() <= 0) {
            return "";
        }
        CacheItem item = items.get(fromUri);
        // A known URI uses its stored name, which may carry the hash prefix. An unknown one uses
        // nameOf without a prefix, and no entry is created.
        return new File(directory, (item != null) ? item.fileName : nameOf(fromUri)).getPath();
    }

    public synchronized String getPartialPath(String fromUri) {
        CacheItem item = (fromUri != null) ? items.get(fromUri) : null;
        // Unknown URIs give an empty string and do not create an entry.
        return (item != null) ? item.partialPath : "";
    }

    public synchronized void setPartialPath(String fromUri, String partialPath) {
        CacheItem item = obtain(fromUri);
        if (item != null) {
            item.partialPath = partialPath;
        }
    }

    /**
     * Where DownloadEngine writes the copy until it is complete.
     */
    public String createTempPath(String fromUri) {
        // Builds on getFilePath, so a null or empty URI gives just the suffix.
        return getFilePath(fromUri) + DownloadEngine.PARTIAL_SUFFIX;
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * Copies every entry under this map's lock only. save can then write, and mergeFrom can lock
     * its own map, without holding this lock.
     */
    private synchronized List<Map.Entry<String, CacheItem>> snapshot() {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            entries.add(new AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue().copy()));
        }
        return entries;
    }

    /**
     * Entries of the other map replace those held here for the same URI.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Merging a map into itself returns at once. The other map's lock is taken and released in
        // snapshot before this one is taken, so neither map's lock is held while waiting for the
        // other.
        if (other == null || other == this) {
            return;
        }
        List<Map.Entry<String, CacheItem>> entries = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // Each put counts as an access and may evict this map's least recently used
                // entries, deleting their copies.
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Adds the entries saved in the named file. A missing file throws FileNotFoundException. A
     * download that was running when the file was saved is queued again.
     */
    public void load(Context context, String fileName, Cancelable cancelable) throws IOException {
        // Entries are added one at a time under the lock, so readers can see a partly loaded map.
        // A cancel stops before the next entry and keeps those already read.
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            if (in.readInt() != FILE_VERSION) {
                throw new IOException("Unknown cache file version: " + fileName);
            }
            int count = in.readInt();
            for (int i = 0; i < count && (cancelable == null || !cancelable.isCancelled()); i++) {
                String fromUri = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.downloaded = in.readBoolean();
                try {
                    // An unrecognised state name becomes NONE instead of failing the whole load.
                    item.state = CacheItem.CacheState.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    item.state = CacheItem.CacheState.NONE;
                }
                if (item.state == CacheItem.CacheState.DOWNLOADING) {
                    item.state = CacheItem.CacheState.QUEUED;
                }
                // Fields are read in the order save writes them: URI, file name, downloaded flag,
                // state name, progress.
                item.progress = in.readInt();
                synchronized (this) {
                    items.put(fromUri, item);
                }
            }
        } finally {
            in.close();
        }
    }

    /**
     * Writes the entries to the named file through a temporary file, so a cancelled or failed
     * save leaves the previous file in place. Returns false when cancelled.
     */
    public boolean save(Context context, String fileName, Cancelable cancelable) throws IOException {
        // Works from a snapshot, so changes made during the save are not in the file.
        List<Map.Entry<String, CacheItem>> entries = snapshot();
        File file = context.getFileStreamPath(fileName);
        File temp = new File(file.getPath() + ".tmp");
        boolean saved = false;
        // FileOutputStream truncates any temp file already there.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
        try {
            out.writeInt(FILE_VERSION);
            // The count is the snapshot's size. A cancel returns before all entries are written,
            // and the finally block then deletes the temp file.
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries) {
                if (cancelable != null && cancelable.isCancelled()) {
                    return false;
                }
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
            }
            // Closed before the rename so the buffered bytes reach the temp file first.
            out.close();
            // A failed rename throws; finally then deletes the temp file and the old file stays as
            // it was.
            if (!temp.renameTo(file)) {
                throw new IOException("Unable to write " + file);
            }
            saved = true;
            return true;
        } finally {
            out.close();
            if (!saved) {
                temp.delete();
            }
        }
    }
}
