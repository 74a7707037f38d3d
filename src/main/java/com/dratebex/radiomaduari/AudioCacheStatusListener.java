/*
 * One callback, run on the thread that set the status, after the map's lock is released.
 */
package com.dratebex.radiomaduari;

/**
 * Called by AudioCacheMap each time the status of an item is set.
 */
public interface AudioCacheStatusListener
{
    void onStatusChanged(String key, CacheItem.CacheItemStatus newStatus);
}
