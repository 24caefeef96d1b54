/*
 * Holds the changeable state of one cache entry; a new item starts READY, with progress 0, an
 * empty path and no download mark.
 */
package com.evrazo.arafat.music;

/**
 * One item of the audio cache, keyed by its URI string. AudioCacheMap changes its fields.
 */
public class CacheItem {
    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public final String key;
    public CacheStatus status = CacheStatus.READY;
    public int progress;
    public String path = "";
    // Set once the file at path holds the whole download.
    public boolean downloaded;

    public CacheItem(String key) {
        this.key = key;
    }

    // Stands for no item.
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
