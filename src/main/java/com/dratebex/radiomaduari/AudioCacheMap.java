/*
 * Keeps the per-key download records of the audio cache in an access-ordered LinkedHashMap bounded
 * by capacity, and stores them as JSON. Every setter reaches its item through itemFor, which
 * creates missing keys and may then evict the least recently used items and delete their files in
 * the external cache folder. Evictions are reported to listener and status changes to
 * statusListener. Services move whole maps with readFrom, writeTo and mergeFrom, and all item
 * access is synchronized on the map.
 */
package com.dratebex.radiomaduari;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items by key, in least recently used order. It holds at most capacity items. Adding
 * one more drops the least recently used item and deletes that item's file.
 * <p>
 * Its methods are called from the main thread and from the helper services' worker threads, so
 * every access to the items holds the map's lock.
 */
public class AudioCacheMap
{
    /**
     * Called with the outcome of a file deletion the map performed itself when it dropped an item.
     */
    public interface AudioCacheMapListener
    {
        void onFileDeleted(String fromLocation, String toLocation, boolean result);
    }

    /**
     * Capacity 0 means every item itemFor creates is dropped at once, so setters on EMPTY change a
     * detached item and the map stays empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile AudioCacheMapListener listener;
    /**
     * Read outside the lock in setStatus, so volatile makes a listener set on another thread
     * visible there.
     */
    volatile AudioCacheStatusListener statusListener;
    /**
     * Zero or less means the map keeps no item at all.
     */
    private final int capacity;
    // With access order, every get moves the key to the end, so the first key is the least
    // recently used one.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, AudioCacheMapListener listener)
    {
        this.capacity = capacity;
        this.listener = listener;
    }

    /**
     * The lock covers only the change, so the status callback runs without holding the map's lock.
     */
    public void setStatus(String key, CacheItem.CacheItemStatus status)
    {
        synchronized (this)
        {
            // itemFor creates the item for an unknown key, so setting a status can add a key and
            // evict another.
            itemFor(key).status = status;
        }

        // Copied to a local so a change to the field between the null check and the call cannot
        // lead to calling null.
        AudioCacheStatusListener currentListener = statusListener;
        if (currentListener != null)
        {
            currentListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setPriority(String key, int priority)
    {
        itemFor(key).priority = priority;
    }

    /**
     * The two steps take the lock separately, so another thread can see the new priority with the
     * old status in between.
     */
    public void setPriorityStatus(String key, int priority, CacheItem.CacheItemStatus status)
    {
        setPriority(key, priority);
        setStatus(key, status);
    }

    public synchronized void setCompleted(String key, boolean completed)
    {
        itemFor(key).completed = completed;
    }

    public synchronized void setFileName(String key, String fileName)
    {
        itemFor(key).fileName = fileName;
    }

    /**
     * True when the item's file was downloaded completely.
     */
    public synchronized boolean isFileCached(String key)
    {
        // items.get counts as an access, so even this check moves the key to the most recently
        // used end.
        CacheItem item = items.get(key);
        return item != null && item.completed;
    }

    /**
     * Returns a copy of the item, or CacheItem.empty() for a key the map does not hold.
     */
    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        // A copy, so callers cannot change the map's item without the lock; this get also makes
        // the key most recently used.
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    public synchronized boolean hasItem(String key)
    {
        // containsKey is not an access, so unlike getItem this leaves the order unchanged.
        return items.containsKey(key);
    }

    public synchronized String getCacheFileName(String key)
    {
        CacheItem item = items.get(key);
        // "" for a missing key, which getFilePath treats as no file.
        return (item != null) ? item.fileName : "";
    }

    /**
     * The SHA-1 of the key in hexadecimal, so different keys get different file names.
     */
    public String makeFileName(String key)
    {
        try
        {
            StringBuilder fileName = new StringBuilder();
            // SHA-1 gives 20 bytes and each is printed as two lowercase hex digits, so every name
            // has 40 characters. "%02x" keeps leading zeros and prints a negative byte as its
            // unsigned value: 10 gives "0a" and -1 gives "ff".
            for (byte value : MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8)))
            {
                fileName.append(String.format("%02x", value));
            }
            return fileName.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            // Every Java platform must provide SHA-1, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The map holds no Context, so the folder is the application's cache folder on the external
     * storage, built from its path.
     */
    public String getDirectory()
    {
        File directory = new File(Environment.getExternalStorageDirectory(), "Android/data/com.dratebex.radiomaduari/cache/audio");
        return directory.getAbsolutePath();
    }

    /**
     * The directory plus the item's file name, or "" when the item has no file name.
     */
    public String getFilePath(String key)
    {
        String fileName = getCacheFileName(key);
        return (fileName.length() > 0) ? new File(getDirectory(), fileName).getAbsolutePath() : "";
    }

    /**
     * Puts copies of the other map's items into this one, replacing items under the same keys.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        // Copies the other map's items under its lock first and writes them under this lock
        // afterwards. The two locks are never held together, so two maps merging into each other
        // at once cannot deadlock.
        LinkedHashMap<String, CacheItem> otherItems = new LinkedHashMap<>();
        synchronized (other)
        {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
            {
                otherItems.put(entry.getKey(), entry.getValue().copy());
            }
        }

        synchronized (this)
        {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet())
            {
                // A key already present is replaced and, with access order, moves to the most
                // recent end.
                items.put(entry.getKey(), entry.getValue());
                // Checking after each put keeps the size at capacity throughout: with capacity 2,
                // this holding a and other holding b and c, putting c drops a and deletes its
                // file.
                dropLeastRecentlyUsed();
            }
        }
    }

    /**
     * Writes every item, least recently used first, as a JSON array. readFrom reads it back.
     */
    public synchronized void writeTo(OutputStream output) throws IOException
    {
        try
        {
            JSONArray array = new JSONArray();
            // Iterating the entries is not an access, so writing leaves the order as it was.
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                CacheItem item = entry.getValue();
                JSONObject object = new JSONObject();
                object.put("key", entry.getKey());
                // Stored by enum name, which valueOf in readFrom turns back into the constant.
                object.put("status", item.status.name());
                object.put("priority", item.priority);
                object.put("completed", item.completed);
                object.put("fileName", item.fileName);
                array.put(object);
            }
            output.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
        catch (JSONException e)
        {
            throw new IOException(e);
        }
    }

    /**
     * Adds the items that writeTo wrote. An unreadable stream throws IOException.
     */
    public synchronized void readFrom(InputStream input) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        // The whole stream is collected in memory first, because JSONArray parses one complete
        // string.
        while ((count = input.read(buffer)) > 0)
        {
            bytes.write(buffer, 0, count);
        }

        try
        {
            JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            for (int index = 0; index < array.length(); index++)
            {
                JSONObject object = array.getJSONObject(index);
                // Keys are added in file order, and writeTo wrote the least recently used first,
                // so the order comes back as it was. A key already present is updated in place and
                // becomes most recently used. A file with more items than capacity drops its
                // earliest items as they are read, and deletes their files.
                CacheItem item = itemFor(object.getString("key"));
                // valueOf throws IllegalArgumentException for an unknown name, which is turned
                // into IOException below.
                item.status = CacheItem.CacheItemStatus.valueOf(object.getString("status"));
                item.priority = object.getInt("priority");
                item.completed = object.getBoolean("completed");
                item.fileName = object.getString("fileName");
            }
        }
        catch (JSONException | IllegalArgumentException e)
        {
            // Items read before the failure stay in the map.
            throw new IOException(e);
        }
    }

    /**
     * Returns the item under the key, creating it when the key is new. Called with the lock held.
     */
    private CacheItem itemFor(String key)
    {
        // This get is an access too, so an existing key becomes most recently used.
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            items.put(key, item);
            // The new key is now the most recently used, so it is dropped only when capacity is
            // zero or less.
            dropLeastRecentlyUsed();
        }
        return item;
    }

    /**
     * Past the capacity, drops the least recently used items. The file of a dropped item is
     * deleted, and the result goes to listener. Called with the lock held.
     */
    private void dropLeastRecentlyUsed()
    {
        // Iteration starts at the least recently used entry; removing through the iterator keeps
        // it valid while the map shrinks.
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // hasNext ends the loop once the map is empty, which a negative capacity would otherwise
        // run past.
        while (items.size() > capacity && iterator.hasNext())
        {
            Map.Entry<String, CacheItem> eldest = iterator.next();
            iterator.remove();

            String fileName = eldest.getValue().fileName;
            if (fileName != null && fileName.length() > 0)
            {
                File file = new File(getDirectory(), fileName);
                // Only an existing file is deleted and reported, so an item whose file was never
                // written causes no callback.
                if (file.exists())
                {
                    boolean deleted = file.delete();
                    AudioCacheMapListener currentListener = listener;
                    if (currentListener != null)
                    {
                        // The key goes in as fromLocation and the file path as toLocation; the
                        // callback runs while the map's lock is held.
                        currentListener.onFileDeleted(eldest.getKey(), file.getAbsolutePath(), deleted);
                    }
                }
            }
        }
    }
}
