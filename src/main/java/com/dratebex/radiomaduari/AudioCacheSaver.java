/*
 * Saves the map that AudioCacheService has registered under FILENAME as JSON in the private file
 * of that name, then sends SAVED or ERROR as a local broadcast with the start intent's extras.
 * onStartCommand posts the foreground notification before IntentService queues the intent for its
 * worker thread, and onDestroy removes it once the queue has run out.
 */
package com.dratebex.radiomaduari;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to that file in the app's files folder. It is started
 * with startForegroundService, so it goes to the foreground at once.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // After startForegroundService, Android expects startForeground soon, so it comes before
        // super hands the intent to the worker thread.
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, AudioCacheService.CHANNEL_AUDIO_CACHE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.dratebex.radiomaduari.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.findCacheMap(filename);
        // ERROR is the default, so both an unregistered name and a failed write report ERROR.
        String action = "com.dratebex.radiomaduari.AudioCacheSaver.broadcast.ERROR";
        if (cacheMap != null)
        {
            try (OutputStream output = openFileOutput(filename, Context.MODE_PRIVATE))
            {
                cacheMap.writeTo(output);
                action = "com.dratebex.radiomaduari.AudioCacheSaver.broadcast.SAVED";
            }
            catch (IOException ignored)
            {
            }
        }

        // putExtras copies every extra of the start intent, so the receiver learns which file the
        // result is for.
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
