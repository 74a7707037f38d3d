/*
 * Handles SET_DOWNLOADED on IntentService's worker thread. It uses the registered map for
 * AUDIO_CACHE_FILENAME, or builds one from that file, records KEY as complete with PATH's file
 * name and DOWNLOADED status, and writes the whole map back to the file. It then sends SAVED or
 * ERROR as a local broadcast. Like AudioCacheSaver, it goes to the foreground in onStartCommand
 * and leaves it in onDestroy.
 */
package com.dratebex.radiomaduari;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a download that finished for another cache than the current one in that cache's file.
 * It is started with startForegroundService, so it goes to the foreground at once.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Posted before super queues the intent, since a service started with
        // startForegroundService must call startForeground soon.
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, AudioCacheService.CHANNEL_AUDIO_CACHE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Marks KEY downloaded in the map registered under AUDIO_CACHE_FILENAME, or else in the one
     * read from that file, and writes the file. SAVED carries KEY, PATH, AUTOPLAY and
     * AUTOPLAY_INTENT back from the start intent.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Any other action falls through to ERROR without touching a file.
        String action = "com.dratebex.radiomaduari.AudioCacheUpdater.broadcast.ERROR";
        if ("com.dratebex.radiomaduari.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
        {
            String filename = intent.getStringExtra("com.dratebex.radiomaduari.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.dratebex.radiomaduari.extra.KEY");
            String path = intent.getStringExtra("com.dratebex.radiomaduari.extra.PATH");
            try
            {
                AudioCacheMap cacheMap = AudioCacheService.findCacheMap(filename);
                // A map built here is never registered, so the change reaches only the file. When
                // the file is missing too, the map starts empty and the write creates the file
                // holding just this item.
                if (cacheMap == null)
                {
                    // No listener: files of items dropped past capacity while reading are deleted
                    // without a report.
                    cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheCapacity(), null);
                    if (getFileStreamPath(filename).exists())
                    {
                        try (InputStream input = openFileInput(filename))
                        {
                            cacheMap.readFrom(input);
                        }
                    }
                }

                cacheMap.setCompleted(key, true);
                // Only the last part of PATH is stored, because getFilePath joins the name with
                // the map's directory; a path ending in /audio/ab12 stores ab12.
                cacheMap.setFileName(key, new File(path).getName());
                // The status is set last, so a status listener on a registered map already sees
                // completed and the file name.
                cacheMap.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
                try (OutputStream output = openFileOutput(filename, Context.MODE_PRIVATE))
                {
                    cacheMap.writeTo(output);
                }
                action = "com.dratebex.radiomaduari.AudioCacheUpdater.broadcast.SAVED";
            }
            catch (IOException ignored)
            {
            }
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }

    @Override
    public void onDestroy()
    {
        // true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }
}
