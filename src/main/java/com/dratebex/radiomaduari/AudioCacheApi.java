/*
 * Declares what a bound client may call on the cache: setting an item's priority and status in the
 * map, asking for a queued or direct download, and reading the cache folder's path.
 */
package com.dratebex.radiomaduari;

import android.app.PendingIntent;

/**
 * What a bound client may ask of the audio cache. AudioCacheService implements it.
 */
public interface AudioCacheApi
{
    void setItemPriority(String key, int priority);

    void setItemPriorityStatus(String key, int priority, CacheItem.CacheItemStatus status);

    void setItemStatus(String key, CacheItem.CacheItemStatus status);

    boolean queueDownload(String key);

    boolean download(String key, boolean overwriteExisting, boolean autoplay, PendingIntent autoplayIntent);

    String getCacheDirectory();
}
