/*
 * Mutable record that AudioCacheMap reads and changes directly under its lock through the
 * package-private fields. Code outside the map reaches items as copies and reads them through the
 * getters.
 */
package com.dratebex.radiomaduari;

/**
 * One entry of an AudioCacheMap: the download status of a key, its priority, whether its file is
 * complete, and the name of that file inside the cache directory.
 */
public class CacheItem
{
    public enum CacheItemStatus
    {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    /**
     * A new item is READY with priority 0, not completed and an empty file name, which is exactly
     * what empty() gives for unknown keys.
     */
    CacheItemStatus status = CacheItemStatus.READY;
    int priority;
    boolean completed;
    String fileName = "";

    /**
     * What a map returns for a key it does not hold. Each call gives a new instance, so a caller
     * that changes it changes nothing else.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }

    /**
     * Copies every field, so changing the copy leaves the map's item as it was.
     */
    CacheItem copy()
    {
        CacheItem item = new CacheItem();
        item.status = status;
        item.priority = priority;
        item.completed = completed;
        item.fileName = fileName;
        return item;
    }

    public CacheItemStatus getStatus()
    {
        return status;
    }

    public int getPriority()
    {
        return priority;
    }

    public boolean isCompleted()
    {
        return completed;
    }

    public String getFileName()
    {
        return fileName;
    }
}
