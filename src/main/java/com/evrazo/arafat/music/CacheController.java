/*
 * Declares the one hook a bound client sets to hear status changes; AudioCacheMap calls
 * CacheStatusListener when an item's status changes.
 */
package com.evrazo.arafat.music;

/**
 * What a bound client of the audio cache uses to follow the status of its items.
 */
public interface CacheController {
    interface CacheStatusListener {
        void onStatusChanged(String item, CacheItem.CacheStatus status);
    }

    // Sets the listener that hears every status change in the current cache; null removes it.
    void setStatusListener(CacheStatusListener listener);
}
