/*
 * Keeps the download state of each item of one cache (status, progress, mark, path) in an
 * access-ordered LinkedHashMap whose eviction hook deletes the downloaded file of each item it
 * pushes out. Setters create an item on first use, so any write can grow the map and evict another
 * item, while get() in the readers moves an item to the most recent end. writeTo and readFrom
 * carry a map to and from tab-separated lines for the cache worker services, and merge folds one
 * map's items into another.
 */
package com.evrazo.arafat.music;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one audio cache, keyed by URI string and bounded by a capacity: past it, the item
 * used least recently is dropped and its downloaded file deleted. The worker services read and
 * write maps off the main thread, hence the synchronized methods.
 */
public class AudioCacheMap {
    /**
     * Told after an eviction tried to delete a downloaded file, with ok as File.delete() returned
     * it; it runs inside the put() that caused the eviction, on that caller's thread.
     */
    public interface DeleteCallback {
        void onDeleted(String item, String path, boolean ok);
    }

    // Holds nothing: with a capacity of 0 each item is dropped as soon as it is added.
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public CacheController.CacheStatusListener statusListener;
    public DeleteCallback deleteCallback;
    private final int capacity;
    // In access order, so the first entry is the one used least recently.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() <= capacity) {
                return false;
            }
            drop(eldest.getValue());
            return true;
        }
    };

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    private void drop(CacheItem item) {
        File file = new File(item.path);
        // Only an item marked downloaded, with a non-empty path whose file still exists, is
        // deleted, and the callback hears only of such attempts; an item not marked downloaded
        // keeps its file.
        if (item.downloaded && item.path.length() > 0 && file.exists()) {
            boolean ok = file.delete();
            if (deleteCallback != null) {
                deleteCallback.onDeleted(item.key, item.path, ok);
            }
        }
    }

    /**
     * Returns the existing item or inserts a new READY one, and that insert can evict another
     * item; get() also moves the key to the most recent end.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    public synchronized void setStatus(String key, CacheItem.CacheStatus status) {
        // An item that this call creates counts as a change even when the status is the default
        // READY, so the listener hears of every new key.
        boolean known = items.containsKey(key);
        CacheItem item = item(key);
        if (!known || item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setProgress(String key, int progress, CacheItem.CacheStatus status) {
        item(key).progress = progress;
        // setStatus re-enters this object's monitor, which Java allows, so progress and status
        // change under one hold of the lock.
        setStatus(key, status);
    }

    public synchronized void setMarked(String key, boolean marked) {
        item(key).downloaded = marked;
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    /**
     * containsKey is not an access, so unlike the getters below this leaves the usage order as it
     * is.
     */
    public synchronized boolean has(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key gives a new item with an empty key that is not added to the map, so
        // changing it has no effect on the cache.
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.path : "";
    }

    public String getFileName(String key) {
        // An unknown key gives an empty path, and so an empty name.
        return new File(getPath(key)).getName();
    }

    // Downloads go to the shared Music folder: the map has no Context of its own.
    public String getCacheDir() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    // The URI's last segment, after the hash of the whole URI, which tells alike names apart.
    public String getDownloadPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        // toHexString prints a negative hash in two's complement, so the prefix is one to eight
        // hex digits; a URI with no path segment falls back to the name audio.
        name = Integer.toHexString(key.hashCode()) + "-" + ((name != null) ? name : "audio");
        return new File(getCacheDir(), name).getAbsolutePath();
    }

    // Takes in every item of the other map, replacing the same items.
    public synchronized void merge(AudioCacheMap other) {
        // The other map's CacheItem objects themselves go in, so both maps share them afterwards.
        // Each put moves its key to the most recent end and may evict this map's older items,
        // deleting their downloaded files.
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                items.put(item.key, item);
            }
        }
    }

    // One line an item, least recently used first: key, status, progress, mark, path, split by tabs.
    public synchronized void writeTo(File file) throws IOException {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            // values() is walked without get(), so writing leaves the usage order alone; readFrom
            // inserts the lines in file order, which rebuilds the same order.
            for (CacheItem item : items.values()) {
                writer.write(item.key + "\t" + item.status.name() + "\t" + item.progress + "\t"
                        + item.downloaded + "\t" + item.path + "\n");
            }
        }
    }

    public static AudioCacheMap readFrom(File file) throws IOException {
        // With the default capacity and no callback, a file with more lines than the capacity
        // keeps only its last items, and drop() still deletes the file of each downloaded item
        // that it pushes out.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The limit of 5 keeps any tab after the fourth inside the path field.
                String[] fields = line.split("\t", 5);
                if (fields.length < 5) {
                    throw new IOException("Not a cache line: " + line);
                }
                // A key that appears twice reuses one item, so its later line wins.
                CacheItem item = map.item(fields[0]);
                item.status = CacheItem.CacheStatus.valueOf(fields[1]);
                item.progress = Integer.parseInt(fields[2]);
                // parseBoolean never throws: any text but true, in any letter case, reads as
                // false.
                item.downloaded = Boolean.parseBoolean(fields[3]);
                item.path = fields[4];
            }
        } catch (IllegalArgumentException e) {
            // Catches valueOf's unknown names and parseInt's NumberFormatException, which is a
            // subclass, so every parse failure reaches the caller as an IOException.
            throw new IOException(e);
        }
        return map;
    }
}
