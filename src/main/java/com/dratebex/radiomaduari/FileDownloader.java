/*
 * Handles each start intent on IntentService's worker thread. It opens FROM_URI, optionally sends
 * ACCEPT_HEADER, and rejects non-2xx responses and MIME types listed in UNACCEPTABLE_MIME_TYPES.
 * It then streams the body into TO_PATH while broadcasting DOWNLOADING, throttled PROGRESS and
 * finally DOWNLOADED. Every failure ends in one ERROR broadcast with ERROR_MESSAGE, and the
 * helpers copy the start intent so that each broadcast carries its extras.
 */
package com.dratebex.radiomaduari;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, one download at a time on its worker thread, and
 * stops itself when no download is left. Every broadcast carries the start intent's extras back,
 * since FileDownloaderReceiver reads FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and
 * AUTOPLAY_INTENT from it.
 */
public class FileDownloader extends IntentService
{
    /**
     * Milliseconds between PROGRESS broadcasts.
     */
    private static final long PROGRESS_INTERVAL = 250;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        File file = new File(intent.getStringExtra("com.dratebex.radiomaduari.extra.TO_PATH"));
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.dratebex.radiomaduari.extra.FROM_URI")).openConnection();
            String acceptHeader = intent.getStringExtra("com.dratebex.radiomaduari.extra.ACCEPT_HEADER");
            if (acceptHeader != null)
            {
                connection.setRequestProperty("Accept", acceptHeader);
            }

            int responseCode = connection.getResponseCode();
            // Any status outside 200 to 299 stops here before TO_PATH is opened; a 404 gives "HTTP
            // 404 " followed by the server's reason phrase.
            if (responseCode < 200 || responseCode >= 300)
            {
                sendError(intent, "HTTP " + responseCode + " " + connection.getResponseMessage());
                return;
            }

            // Parameters such as "; charset=utf-8" are not part of the MIME type.
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.dratebex.radiomaduari.extra.UNACCEPTABLE_MIME_TYPES");
            // The match is exact and case-sensitive after stripping parameters: "audio/mpeg;
            // charset=utf-8" is compared as "audio/mpeg".
            if (contentType != null && unacceptable != null && unacceptable.contains(contentType.split(";")[0].trim()))
            {
                sendError(intent, "Unacceptable MIME type " + contentType);
                return;
            }

            // This is -1 when the server sends no length, and PROGRESS then carries -1 as
            // TOTAL_BYTES until the final one.
            long totalBytes = connection.getContentLengthLong();
            broadcast(intent, "com.dratebex.radiomaduari.FileDownloader.broadcast.DOWNLOADING");

            long progressBytes = 0;
            // Starting at 0 makes the first chunk always send PROGRESS.
            long lastProgressTime = 0;
            try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(file))
            {
                byte[] buffer = new byte[65536];
                int count;
                while ((count = input.read(buffer)) > 0)
                {
                    output.write(buffer, 0, count);
                    progressBytes += count;

                    // Progress goes out at most every PROGRESS_INTERVAL milliseconds, and once
                    // more when the transfer ends.
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL)
                    {
                        lastProgressTime = now;
                        sendProgress(intent, progressBytes, totalBytes);
                    }
                }
            }
            // When the length was unknown or zero, the byte count stands in as the total: 5000
            // bytes with no length are reported as 5000 of 5000.
            sendProgress(intent, progressBytes, (totalBytes > 0) ? totalBytes : progressBytes);

            broadcast(intent, "com.dratebex.radiomaduari.FileDownloader.broadcast.DOWNLOADED");
        }
        catch (IOException e)
        {
            // No partial file stays at TO_PATH.
            file.delete();
            // e.toString() gives the exception class followed by its message.
            sendError(intent, e.toString());
        }
        finally
        {
            // finally also runs after the early returns, so the connection is disconnected on
            // every path.
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    private void sendProgress(Intent intent, long progressBytes, long totalBytes)
    {
        // Copies the start intent with its extras, so the added values never reach the start
        // intent or later broadcasts.
        Intent progress = new Intent(intent);
        progress.putExtra("com.dratebex.radiomaduari.extra.PROGRESS_BYTES", progressBytes);
        progress.putExtra("com.dratebex.radiomaduari.extra.TOTAL_BYTES", totalBytes);
        broadcast(progress, "com.dratebex.radiomaduari.FileDownloader.broadcast.PROGRESS");
    }

    private void sendError(Intent intent, String errorMessage)
    {
        Intent error = new Intent(intent);
        error.putExtra("com.dratebex.radiomaduari.extra.ERROR_MESSAGE", errorMessage);
        broadcast(error, "com.dratebex.radiomaduari.FileDownloader.broadcast.ERROR");
    }

    private void broadcast(Intent extras, String action)
    {
        // An IntentFilter matches only if it declares every category of the intent, so receivers
        // must add CATEGORY_DEFAULT.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(extras));
    }
}
