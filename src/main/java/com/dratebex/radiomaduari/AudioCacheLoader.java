/*
 * Runs each intent on IntentService's worker thread. It checks for the file in the app's files
 * folder, parses it into a fresh map, registers that map with AudioCacheService, and sends LOADED,
 * FILE_NOT_FOUND or ERROR as a local broadcast.
 */
package com.dratebex.radiomaduari;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME into a new AudioCacheMap and registers it under that name. Every
 * broadcast carries FILENAME and MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.dratebex.radiomaduari.extra.FILENAME");
        // FILE_NOT_FOUND is the default, so it is what goes out when the file is absent.
        String action = "com.dratebex.radiomaduari.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        if (getFileStreamPath(filename).exists())
        {
            // The map has no listener, so items dropped while reading past the default capacity
            // still lose their files, but nothing reports it.
            AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheCapacity(), null);
            try (InputStream input = openFileInput(filename))
            {
                cacheMap.readFrom(input);
                // Only a map that parsed completely is registered; on IOException nothing is
                // registered.
                AudioCacheService.registerCacheMap(filename, cacheMap);
                action = "com.dratebex.radiomaduari.AudioCacheLoader.broadcast.LOADED";
            }
            catch (IOException e)
            {
                action = "com.dratebex.radiomaduari.AudioCacheLoader.broadcast.ERROR";
            }
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
