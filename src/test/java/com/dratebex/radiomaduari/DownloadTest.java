/*
 * Runs the cache service's downloads against an in-process HTTP server on a loopback port, started
 * before and stopped after each test. The server answers /one.mp3 and /two.mp3 with fixed audio
 * bodies, /missing.mp3 with a 404, and any other path with an HTML page, so each outcome is picked
 * by the URL requested. Tests send DOWNLOAD and DELETE intents, await the service's broadcasts,
 * and then check item status, files on disk, the progress notification and the autoplay intent.
 * The last test switches to another cache while a download runs, then reads that first cache's
 * file back to find the finished download recorded there.
 */
package com.dratebex.radiomaduari;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads from an HTTP server on 127.0.0.1, deletes, and downloads that end for another cache.
 */
public class DownloadTest extends AudioCacheTestHost
{
    /**
     * The two bodies differ in length, so the final progress notification can be tied to the
     * second file by its size.
     */
    private static final byte[] ONE = "one audio".getBytes(StandardCharsets.UTF_8);
    private static final byte[] TWO = "two audio, longer".getBytes(StandardCharsets.UTF_8);
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception
    {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            String path = exchange.getRequestURI().getPath();
            // /missing.mp3 still ends in .mp3, so it gets an audio type with a 404 status, while
            // /page gets an HTML type with 200; the two thus fail for different reasons, status
            // and content type.
            byte[] body = path.equals("/one.mp3") ? ONE : path.equals("/two.mp3") ? TWO : "<html></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
            // Passing the body length sends a fixed Content-Length, which the progress maximum
            // later matches.
            exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, body.length);
            try (OutputStream output = exchange.getResponseBody())
            {
                output.write(body);
            }
        });
        server.start();
        // Built from the port actually bound, since the port asked for was 0.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer()
    {
        server.stop(0);
    }

    private Intent download(String key)
    {
        // The URL serves both as the source to fetch and as the cache key the service stores the
        // item under.
        return intent("AudioCache.action.DOWNLOAD", "FROM_URI", key);
    }

    @Test
    public void downloadFetchesEachFileIntoTheCache() throws Exception
    {
        // Taken after the service's own receiver has posted the progress, since the last
        // download's end removes the notification.
        NotificationManager notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = new ArrayList<>();
        BroadcastReceiver progressReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                posted.add(shadowOf(notificationManager).getNotification(R.id.audio_download_notification));
            }
        };
        IntentFilter filter = new IntentFilter(PREFIX + "FileDownloader.broadcast.PROGRESS");
        // Adding CATEGORY_DEFAULT lets the filter match progress intents that carry that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(application).registerReceiver(progressReceiver, filter);
        // Only the first download asks for autoplay, and it passes this pending intent for the
        // service to send when it is due.
        PendingIntent autoplay = PendingIntent.getBroadcast(application, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        command(download(base + "/one.mp3").putExtra(PREFIX + "extra.AUTOPLAY", true).putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplay));
        command(download(base + "/two.mp3"));

        // Expects each file's DOWNLOADING and DOWNLOADED in the order the downloads were sent, one
        // before two.
        for (String key : new String[] {base + "/one.mp3", base + "/two.mp3"})
        {
            assertEquals(key, awaitBroadcast("DOWNLOADING").getStringExtra(PREFIX + "extra.FROM_URI"));
            Intent downloaded = awaitBroadcast("DOWNLOADED");
            assertEquals(key, downloaded.getStringExtra(PREFIX + "extra.FROM_URI"));
            assertEquals(service.getFilePath(key), downloaded.getStringExtra(PREFIX + "extra.TO_PATH"));
            assertTrue(service.isFileCached(key));
            assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, service.getCacheItem(key).getStatus());
        }
        assertArrayEquals(ONE, Files.readAllBytes(new File(service.getFilePath(base + "/one.mp3")).toPath()));
        assertArrayEquals(TWO, Files.readAllBytes(new File(service.getFilePath(base + "/two.mp3")).toPath()));
        // The autoplay intent was sent exactly once, for the one request that asked for it.
        assertEquals(1, shadowOf(application).getBroadcastIntents().stream().filter(intent -> "test.AUTOPLAY".equals(intent.getAction())).count());

        LocalBroadcastManager.getInstance(application).unregisterReceiver(progressReceiver);
        // The last snapshot comes from the second download: its maximum and its progress both
        // equal the 17 bytes of TWO, so it reached completion.
        Notification progress = posted.get(posted.size() - 1);
        assertEquals(TWO.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(TWO.length, progress.extras.getInt(Notification.EXTRA_PROGRESS));

        // A repeat request for a file already cached answers ALREADY_IN_CACHE with the stored path
        // and leaves no notification behind.
        command(download(base + "/one.mp3"));
        assertEquals(service.getFilePath(base + "/one.mp3"), awaitBroadcast("ALREADY_IN_CACHE").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertNull(shadowOf(notificationManager).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void httpErrorAndUnacceptableTypeEndInError() throws Exception
    {
        // Neither URL may leave a cached file or any file at the item's path, and the item ends in
        // ERROR.
        for (String key : new String[] {base + "/missing.mp3", base + "/page"})
        {
            command(download(key));
            awaitBroadcast("ERROR");
            assertEquals(CacheItem.CacheItemStatus.ERROR, service.getCacheItem(key).getStatus());
            assertFalse(service.isFileCached(key));
            assertFalse(new File(service.getFilePath(key)).exists());
        }
        // Both requests fail before the download starts, so no DOWNLOADING broadcast was ever
        // received.
        assertTrue(received("DOWNLOADING").isEmpty());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception
    {
        String key = base + "/one.mp3";
        command(download(key));
        awaitBroadcast("DOWNLOADED");
        File file = new File(service.getFilePath(key));
        assertTrue(file.exists());

        command(intent("AudioCache.action.DELETE", "FROM_URI", key));

        Intent deleted = awaitBroadcast("DELETED");
        assertEquals(key, deleted.getStringExtra(PREFIX + "extra.FROM_URI"));
        assertEquals(file.getAbsolutePath(), deleted.getStringExtra(PREFIX + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isFileCached(key));
        // Deleting removes the file but keeps the item, which goes back to READY.
        assertEquals(CacheItem.CacheItemStatus.READY, service.getCacheItem(key).getStatus());
    }

    @Test
    public void downloadForAnotherCacheIsRecordedInItsFile() throws Exception
    {
        String key = base + "/two.mp3";
        command(intent("AudioCache.action.LOAD_CACHE", "FILENAME", "downloads_a"));
        // downloads_a has no file yet, so the load answers ERROR yet makes that name current
        // before the download is queued.
        awaitBroadcast("ERROR");
        command(download(key));
        // Switching to downloads_b while the download runs means that, once done, it isn't in the
        // now-current cache.
        command(intent("AudioCache.action.LOAD_CACHE", "FILENAME", "downloads_b"));

        Intent downloaded = awaitBroadcast("DOWNLOADED");
        assertEquals(key, downloaded.getStringExtra(PREFIX + "extra.FROM_URI"));
        assertFalse(service.hasItem(key));

        // Reading downloads_a back into a fresh map shows the download was recorded there as
        // DOWNLOADED, with its file holding the second body.
        AudioCacheMap cacheA = new AudioCacheMap(AudioCacheService.defaultCacheCapacity(), null);
        try (InputStream input = new FileInputStream(application.getFileStreamPath("downloads_a")))
        {
            cacheA.readFrom(input);
        }
        assertTrue(cacheA.isFileCached(key));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, cacheA.getItem(key).getStatus());
        assertArrayEquals(TWO, Files.readAllBytes(new File(cacheA.getFilePath(key)).toPath()));
    }
}
