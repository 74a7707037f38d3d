/*
 * Robolectric tests of AudioCacheService, run through AudioCacheTestHost. They start the service,
 * call it through its bound ServiceBinder, send SET_ITEM commands and fill the map past its
 * capacity. Results are checked against the service's getters and the AudioCache broadcasts it
 * sends.
 */
package com.dratebex.radiomaduari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;

import java.io.File;
import java.util.List;

/**
 * Start, the bound API, SET_ITEM and the map's capacity.
 */
public class AudioCacheServiceTest extends AudioCacheTestHost
{
    @Test
    public void startCreatesTheNotificationChannel()
    {
        command(intent("AudioCache.action.START"));

        NotificationManager notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel id must match the one the service uses, or the lookup gives null and the
        // next line fails.
        NotificationChannel channel = notificationManager.getNotificationChannel("audio_cache");
        assertEquals(application.getString(R.string.audio_manager_notification_channel), channel.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
    }

    @Test
    public void boundClientSetsItemsAndEachStatusChangeIsBroadcast()
    {
        @SuppressWarnings("unchecked")
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();

        bound.setItemStatus("http://host/one.mp3", CacheItem.CacheItemStatus.QUEUED);
        bound.setItemPriority("http://host/one.mp3", 3);
        bound.setItemPriorityStatus("http://host/two.mp3", 7, CacheItem.CacheItemStatus.CANCELLED);
        bound.setItemCompleted("http://host/two.mp3", true);

        CacheItem one = bound.getCacheItem("http://host/one.mp3");
        CacheItem two = bound.getCacheItem("http://host/two.mp3");
        assertEquals(CacheItem.CacheItemStatus.QUEUED, one.getStatus());
        assertEquals(3, one.getPriority());
        // Status and priority alone leave completed false, so one is not cached.
        assertFalse(bound.isFileCached("http://host/one.mp3"));
        assertEquals(CacheItem.CacheItemStatus.CANCELLED, two.getStatus());
        assertEquals(7, two.getPriority());
        assertTrue(bound.isFileCached("http://host/two.mp3"));
        // three was never set, so its READY status is CacheItem's initial value.
        assertFalse(bound.hasItem("http://host/three.mp3"));
        assertEquals(CacheItem.CacheItemStatus.READY, bound.getCacheItem("http://host/three.mp3").getStatus());

        // Four setter calls were made but only the two that set a status may broadcast; the
        // priority and completed setters must send none.
        List<Intent> changes = received("STATUS_CHANGE");
        assertEquals(2, changes.size());
        // FILE carries the key and STATUS the enum name, in the order the statuses were set.
        assertEquals("http://host/one.mp3", changes.get(0).getStringExtra(PREFIX + "extra.FILE"));
        assertEquals("QUEUED", changes.get(0).getStringExtra(PREFIX + "extra.STATUS"));
        assertEquals("http://host/two.mp3", changes.get(1).getStringExtra(PREFIX + "extra.FILE"));
        assertEquals("CANCELLED", changes.get(1).getStringExtra(PREFIX + "extra.STATUS"));
    }

    @Test
    public void setItemChangesTheStatusOnlyWhenStatusIsGiven()
    {
        command(intent("AudioCache.action.SET_ITEM", "FROM_URI", "http://host/one.mp3", "STATUS", "DOWNLOADED"));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, service.getCacheItem("http://host/one.mp3").getStatus());

        // Without STATUS, SET_ITEM must neither change one's status nor create two, so only the
        // first command broadcasts.
        command(intent("AudioCache.action.SET_ITEM", "FROM_URI", "http://host/one.mp3"));
        command(intent("AudioCache.action.SET_ITEM", "FROM_URI", "http://host/two.mp3"));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, service.getCacheItem("http://host/one.mp3").getStatus());
        assertFalse(service.hasItem("http://host/two.mp3"));
        assertEquals(1, received("STATUS_CHANGE").size());
    }

    @Test
    public void mapPastItsCapacityDeletesTheLeastRecentlyUsedFile() throws Exception
    {
        // Each item gets its SHA-1 name, so old's file lies at the path that eviction joins from
        // the cache folder.
        service.cacheMap.setFileName("http://host/old.mp3", service.cacheMap.makeFileName("http://host/old.mp3"));
        service.cacheMap.setFileName("http://host/used.mp3", service.cacheMap.makeFileName("http://host/used.mp3"));
        File oldFile = new File(service.getFilePath("http://host/old.mp3"));
        // The audio folder may not exist in the test environment, so it is created before the
        // empty file.
        oldFile.getParentFile().mkdirs();
        assertTrue(oldFile.createNewFile());
        // Reading an item makes it recently used, so "old" is now the least recently used one.
        service.getCacheItem("http://host/old.mp3");
        service.getCacheItem("http://host/used.mp3");

        // Two existing items plus capacity minus one new ones is one more than capacity, so
        // exactly one item, old, is dropped: a capacity of 10 gives 2 + 9 = 11.
        for (int index = 0; index < AudioCacheService.defaultCacheCapacity() - 1; index++)
        {
            service.setItemPriority("http://host/" + index + ".mp3", index);
        }

        assertFalse(service.hasItem("http://host/old.mp3"));
        assertTrue(service.hasItem("http://host/used.mp3"));
        assertFalse(oldFile.exists());
        // awaitBroadcast keeps running started services and idling the main looper until DELETED
        // arrives.
        Intent deleted = awaitBroadcast("DELETED");
        assertEquals("http://host/old.mp3", deleted.getStringExtra(PREFIX + "extra.FROM_URI"));
        // TO_PATH must name the deleted file's absolute path and FROM_URI the dropped key.
        assertEquals(oldFile.getAbsolutePath(), deleted.getStringExtra(PREFIX + "extra.TO_PATH"));
    }
}
