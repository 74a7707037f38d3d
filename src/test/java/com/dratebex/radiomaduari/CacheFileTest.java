/*
 * Exercises how the cache service keeps its state in named files, using intents sent to the shared
 * test service and broadcasts awaited from the host. A load of a name with no file yet answers
 * ERROR but still makes that name current, so the saves that follow write to it. A saved file is
 * read back by a fresh service instance, a reload queued behind a save of the same file runs once
 * that save ends, and an older file is merged into the current cache by the loader and then
 * deleted.
 */
package com.dratebex.radiomaduari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;

/**
 * Saving, loading and merging cache files.
 */
public class CacheFileTest extends AudioCacheTestHost
{
    @Test
    public void savedCacheIsLoadedByANewInstance() throws Exception
    {
        command(intent("AudioCache.action.LOAD_CACHE", "FILENAME", "saved_a"));
        awaitBroadcast("ERROR");
        assertEquals("saved_a", service.currentCacheName);

        // Item one sets priority, completion and a file name so that each stored field must
        // round-trip; item two is cancelled, to show its status survives while it doesn't count as
        // a cached file.
        service.setItemPriorityStatus("http://host/one.mp3", 4, CacheItem.CacheItemStatus.DOWNLOADED);
        service.setItemCompleted("http://host/one.mp3", true);
        service.cacheMap.setFileName("http://host/one.mp3", "one-file");
        service.setItemStatus("http://host/two.mp3", CacheItem.CacheItemStatus.CANCELLED);
        command(intent("AudioCache.action.SAVE_CACHE"));
        assertEquals("saved_a", awaitBroadcast("SAVED").getStringExtra(PREFIX + "extra.FILENAME"));

        // No change since the save: nothing is started.
        command(intent("AudioCache.action.SAVE_CACHE").putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true));
        assertNull(shadowOf(application).getNextStartedService());

        // Clears the map registered under the name, so the new instance's load below has to come
        // from the saved file.
        AudioCacheService.registerCacheMap("saved_a", null);
        ServiceController<AudioCacheService> newController = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService newService = newController.get();
        newController.withIntent(intent("AudioCache.action.LOAD_CACHE", "FILENAME", "saved_a")).startCommand(0, 1);
        assertEquals("saved_a", awaitBroadcast("LOADED").getStringExtra(PREFIX + "extra.FILENAME"));

        CacheItem one = newService.getCacheItem("http://host/one.mp3");
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, one.getStatus());
        assertEquals(4, one.getPriority());
        assertTrue(one.isCompleted());
        assertEquals("one-file", newService.getCacheFileName("http://host/one.mp3"));
        assertEquals(CacheItem.CacheItemStatus.CANCELLED, newService.getCacheItem("http://host/two.mp3").getStatus());
        // The cancelled item keeps its status after the reload, yet isFileCached reports no file
        // for it.
        assertFalse(newService.isFileCached("http://host/two.mp3"));
        newController.destroy();
    }

    @Test
    public void reloadDuringASaveOfTheSameFileStartsWhenTheSaveEnds() throws Exception
    {
        command(intent("AudioCache.action.LOAD_CACHE", "FILENAME", "queued_a"));
        awaitBroadcast("ERROR");
        service.setItemStatus("http://host/one.mp3", CacheItem.CacheItemStatus.QUEUED);
        command(intent("AudioCache.action.SAVE_CACHE"));
        // A LOAD_CACHE with no FILENAME reloads the current name; sent while that name's save is
        // still running, it is held back, so the saver is the only service started.
        command(intent("AudioCache.action.LOAD_CACHE"));

        assertEquals(1, shadowOf(application).getAllStartedServices().size());
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(application).peekNextStartedService().getComponent().getClassName());
        awaitBroadcast("SAVED");
        // The reload reads the file the save just wrote, which is why item one's QUEUED status
        // comes back.
        assertEquals("queued_a", awaitBroadcast("LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
        assertEquals(CacheItem.CacheItemStatus.QUEUED, service.getCacheItem("http://host/one.mp3").getStatus());
    }

    @Test
    public void mergeAndDeleteAddsAnOldFileToTheCurrentCache() throws Exception
    {
        service.setItemStatus("http://host/current.mp3", CacheItem.CacheItemStatus.READY);
        // The old cache is built outside the service and written in the same format the loader
        // reads, under its own file name.
        AudioCacheMap oldCache = new AudioCacheMap(AudioCacheService.defaultCacheCapacity(), null);
        oldCache.setCompleted("http://host/old.mp3", true);
        oldCache.setStatus("http://host/old.mp3", CacheItem.CacheItemStatus.DOWNLOADED);
        try (OutputStream output = application.openFileOutput("merged_old", Context.MODE_PRIVATE))
        {
            oldCache.writeTo(output);
        }

        // The loader is started directly with MERGE_AND_DELETE, so the old items are added to the
        // current cache rather than replacing it.
        application.startService(new Intent(application, AudioCacheLoader.class)
                .putExtra(PREFIX + "extra.FILENAME", "merged_old")
                .putExtra(PREFIX + "extra.MERGE_AND_DELETE", true));

        assertEquals("merged_old", awaitBroadcast("LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
        assertTrue(service.isFileCached("http://host/old.mp3"));
        assertTrue(service.hasItem("http://host/current.mp3"));
        // The merge leaves a notfound_ flag for the merged name set in the service's preferences.
        assertTrue(application.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_merged_old", false));
        // The file isn't yet gone when LOADED arrives, so this polls up to 100 rounds of 10 ms,
        // idling the main looper each round, before asserting it was deleted.
        for (int round = 0; round < 100 && application.getFileStreamPath("merged_old").exists(); round++)
        {
            Thread.sleep(10);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        assertFalse(application.getFileStreamPath("merged_old").exists());
        // After the merge and delete, no map stays registered under the old name.
        assertNull(AudioCacheService.findCacheMap("merged_old"));
    }
}
