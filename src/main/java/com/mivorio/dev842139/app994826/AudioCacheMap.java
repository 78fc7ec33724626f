/*
 * Keeps the cache state in an access-ordered LinkedHashMap, so every get or put counts as a use
 * and eviction happens inside put. Setters create missing items through obtain and report only
 * real changes. Getters go through getItem, which answers unknown uris with CacheItem.empty()
 * without storing it. write and read share one binary layout and must be changed together.
 */
package com.mivorio.dev842139.app994826;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's items by uri. Every change of an item is reported to statusListener. Beyond
 * its capacity the least recently used item is dropped and its file deleted, which is reported to
 * deleteListener. Calls may come from any thread.
 */
public class AudioCacheMap {

    /**
     * Receives the key, the full path and the result of delete() for each evicted item whose file
     * existed.
     */
    public interface DeleteListener {
        void onDeleted(String key, String file, boolean success);
    }

    /**
     * With capacity 0, every item put into EMPTY is evicted by that same put.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called inside the map's lock with the uri and its new state after each real change.
     */
    CacheSession.StatusListener statusListener;

    DeleteListener deleteListener;

    /**
     * The third argument, true, selects access order: get and put move an entry to the end, so the
     * first entry is always the least recently used.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Example: with capacity 2, a third put makes the size 3 and the eldest entry is
                // dropped.
                if (size() <= capacity) {
                    return false;
                }
                String path = new File(getDirectory(), eldest.getValue().fileName).getPath();
                // Items without a file name, or whose file is already gone, are dropped without a
                // delete or a report.
                if (eldest.getValue().fileName.length() > 0 && new File(path).exists()) {
                    boolean success = new File(path).delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), path, success);
                    }
                }
                return true;
            }
        };
    }

    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void changed(String uri, CacheItem item) {
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, item.state);
        }
    }

    /**
     * containsKey does not count as a use, so it leaves the eviction order alone.
     */
    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    public synchronized void setState(String uri, CacheItem.CacheState state) {
        CacheItem item = obtain(uri);
        // Equal values send no report, so listeners hear only real changes.
        if (item.state != state) {
            item.state = state;
            changed(uri, item);
        }
    }

    public synchronized CacheItem.CacheState getState(String uri) {
        return getItem(uri).state;
    }

    public synchronized void setCached(String uri, boolean cached) {
        CacheItem item = obtain(uri);
        if (item.pinned != cached) {
            item.pinned = cached;
            changed(uri, item);
        }
    }

    public synchronized boolean isCached(String uri) {
        return getItem(uri).pinned;
    }

    public synchronized void setProgress(String uri, int progress) {
        // Unlike the other setters, this one never creates an item; progress for an unknown uri is
        // dropped.
        CacheItem item = items.get(uri);
        if (item != null && item.progress != progress) {
            item.progress = progress;
            changed(uri, item);
        }
    }

    public synchronized void setProgress(String uri, int progress, CacheItem.CacheState state) {
        CacheItem item = obtain(uri);
        if (item.progress != progress || item.state != state) {
            item.progress = progress;
            item.state = state;
            changed(uri, item);
        }
    }

    /**
     * Reading an existing item counts as a use and moves it to the recent end.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * A name for the uri's file: a hash of the whole uri, then the last segment of its path.
     */
    public String createFileName(String uri) {
        // Example: a uri ending in /music/My Song.mp3?x=1 loses ?x=1 and its last segment becomes
        // My_Song.mp3; the hex of the full uri's hashCode, query included, goes in front with an
        // underscore.
        String path = uri.replaceAll("[?#].*$", "");
        return Integer.toHexString(uri.hashCode()) + "_"
            + path.substring(path.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
    }

    public synchronized void setFileName(String uri, String fileName) {
        CacheItem item = obtain(uri);
        if (!fileName.equals(item.fileName)) {
            item.fileName = fileName;
            changed(uri, item);
        }
    }

    public synchronized String getFileName(String uri) {
        return getItem(uri).fileName;
    }

    /**
     * The directory plus the uri's file name, or "" while the uri has no file name.
     */
    public synchronized String getPath(String uri) {
        String fileName = getItem(uri).fileName;
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    /**
     * The app's own folder on external storage, which the app may write without a permission.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
            "Android/data/com.mivorio.dev842139.app994826/files/audio").getPath();
    }

    /**
     * Adds the other map's items that this one does not hold.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // The other map is copied under its own lock and released before this lock is taken, so
        // two maps merging into each other never hold both locks.
        synchronized (other) {
            // The copy holds the same CacheItem objects, so after the merge both maps share them.
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    // Each put may evict this map's eldest entry and delete its file.
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Layout: the item count, then for each item its uri, state name, pinned flag, file name and
     * progress, from eldest to most recent; out is flushed but not closed.
     */
    synchronized void write(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeUTF(item.state.name());
            data.writeBoolean(item.pinned);
            data.writeUTF(item.fileName);
            data.writeInt(item.progress);
        }
        data.flush();
    }

    static AudioCacheMap read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(in));
        // There is no delete listener, so entries beyond defaultSize() evict the earliest ones
        // read and delete their files without a report.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultSize(), null);
        // Entries are put back in the order written, so the recency order survives the round trip.
        for (int count = data.readInt(); count > 0; count--) {
            String uri = data.readUTF();
            CacheItem item = new CacheItem();
            // valueOf throws IllegalArgumentException for an unknown state name.
            item.state = CacheItem.CacheState.valueOf(data.readUTF());
            item.pinned = data.readBoolean();
            item.fileName = data.readUTF();
            item.progress = data.readInt();
            map.items.put(uri, item);
        }
        return map;
    }
}
