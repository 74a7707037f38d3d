/*
 * Keeps one in-memory audio cache map, named by currentCacheName, and drives its downloads, saves
 * and loads by starting the FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater services. It then listens for their local broadcasts through four receivers,
 * which onCreate registers and onDestroy unregisters. Commands arrive as onStartCommand actions or
 * as AudioCacheApi calls through the binder, and results are sent out again as AudioCache
 * broadcasts. A static name-to-map registry holds maps by file name: the service registers the
 * current map before each save and looks maps up when a load reports back. Shared state ties the
 * steps together: activeDownloads counts users of the foreground notification, pendingDownloads
 * holds keys that are queued or downloading, and lastChangeTime against lastSaveTime decides
 * whether a save is due.
 */
package com.dratebex.radiomaduari;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Channel id used both when the channel is created on Android O and later and by the
     * notification builder, so the two must stay equal.
     */
    static final String CHANNEL_AUDIO_CACHE = "audio_cache";
    /**
     * Capacity given to every AudioCacheMap this service creates, and returned by
     * defaultCacheCapacity.
     */
    private static final int CACHE_CAPACITY = 1024;
    /**
     * Static registry shared by all instances, created lazily by registerCacheMap. The current map
     * is put here under its file name before a save starts, and the merge-and-delete load takes
     * its entry out again.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the cache file whose map is current, with an empty string meaning none. It is the
     * default file name for SAVE_CACHE and LOAD_CACHE, and it is sent with each download so
     * downloader broadcasts can be matched back to this cache.
     */
    String currentCacheName;
    /**
     * Map in use. openCache and the loader's LOADED handler replace it, and onDestroy sets it to
     * null, which is why the getters below fall back to empty values.
     */
    AudioCacheMap cacheMap;
    LocalBroadcastManager broadcaster;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Set to the receipt time of a matching SAVED broadcast. Together with lastChangeTime it
     * drives hasPendingChanges.
     */
    private long lastSaveTime;
    /**
     * Stamped on every item status change and after each successful load. Both times start at 0,
     * so no save counts as pending until the first change.
     */
    private long lastChangeTime;
    /**
     * Keys queued or downloading. The set is created on the first add and set back to null
     * whenever it empties, so each reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * File being saved right now, or an empty string. It blocks a second save of the same file,
     * and only saver results for this name are acted on.
     */
    private String savingFilename;
    /**
     * File being loaded right now, or an empty string. It blocks a duplicate load, and only loader
     * results for this name clear it.
     */
    private String loadingFilename;
    /**
     * Load asked for while a save of the same file was still running. The saver receiver starts it
     * once that save ends in any way.
     */
    private String queuedLoadFilename = "";
    /**
     * Turns the map's delete result into a DELETED broadcast on success, or into an ERROR
     * broadcast with a formatted message naming the target path.
     */
    private AudioCacheMap.AudioCacheMapListener mapListener = new AudioCacheMap.AudioCacheMapListener()
    {
        @Override
        public final void onFileDeleted(String fromLocation, String toLocation, boolean result)
        {
            if (result)
            {
                notifyDeleted(fromLocation, toLocation);
            }
            else
            {
                notifyErrorFor(fromLocation, getString(R.string.unable_to_delete_file, toLocation));
            }
        }
    };
    /**
     * Built once and reused, so progress updates change the same ongoing download notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of outstanding calls to showForegroundNotification. Each finished, cancelled, failed
     * or never-started download takes one off, the count is clamped at 0, and reaching 0 removes
     * the foreground notification.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    /**
     * Optional outside listener. It is told about each status change after the broadcast has gone
     * out, and only when it is not null.
     */
    private AudioCacheStatusListener statusListener;
    /**
     * Set on every map that becomes current. Stamping lastChangeTime makes hasPendingChanges true,
     * so the next saveCurrentCache writes the change.
     */
    private AudioCacheStatusListener mapStatusListener = new AudioCacheStatusListener()
    {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheItemStatus newStatus)
        {
            lastChangeTime = System.currentTimeMillis();
            notifyStatusChange(key, newStatus);

            if (statusListener != null)
            {
                statusListener.onStatusChanged(key, newStatus);
            }
        }
    };

    /**
     * Creates a map at construction, so cacheMap is not null even before onCreate runs.
     */
    public AudioCacheService()
    {
        currentCacheName = "";
        cacheMap = new AudioCacheMap(CACHE_CAPACITY, mapListener);
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this service. Clients call the AudioCacheApi
     * methods directly through it.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels are required from Android O onward. This one is low importance,
        // with no lights, vibration or badge, and is hidden on the lock screen.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(CHANNEL_AUDIO_CACHE, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY map, so the listener set next never lands on
        // the shared instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
        {
            cacheMap = new AudioCacheMap(CACHE_CAPACITY, mapListener);
        }

        // Must be set before any status change happens, or that change would not stamp
        // lastChangeTime and would not be broadcast.
        cacheMap.statusListener = mapStatusListener;

        // Each receiver is registered only once, through LocalBroadcastManager, so only broadcasts
        // sent inside this process reach it. Every filter adds CATEGORY_DEFAULT, the category that
        // the matching broadcasts in this service carry.
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dratebex.radiomaduari.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dratebex.radiomaduari.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dratebex.radiomaduari.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dratebex.radiomaduari.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dratebex.radiomaduari.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                broadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dratebex.radiomaduari.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dratebex.radiomaduari.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dratebex.radiomaduari.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcaster.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dratebex.radiomaduari.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dratebex.radiomaduari.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dratebex.radiomaduari.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dratebex.radiomaduari.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcaster.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dratebex.radiomaduari.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dratebex.radiomaduari.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dratebex.radiomaduari.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches on the intent action. START does nothing beyond starting the service, and actions
     * not listed here are ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();

        if (action.equals("com.dratebex.radiomaduari.AudioCache.action.START"))
        {

        }
        else if (action.equals("com.dratebex.radiomaduari.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.dratebex.radiomaduari.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current cache name. If both are empty,
            // startSaving ignores the request.
            if ((filename == null || filename.length() == 0) && currentCacheName != null && currentCacheName.length() > 0)
            {
                filename = currentCacheName;
            }
            // With ONLY_IF_CHANGED, the save is skipped unless a status change came after the last
            // completed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.dratebex.radiomaduari.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasPendingChanges())
            {
                saveCache(filename);
            }
        }
        else if (action.equals("com.dratebex.radiomaduari.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.dratebex.radiomaduari.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentCacheName != null && currentCacheName.length() > 0)
            {
                filename = currentCacheName;
            }
            // Another name becomes the current cache. The current name is loaded again, after a
            // save of the same file that is still running.
            if (filename != null && filename.length() > 0 && !filename.equals(currentCacheName))
            {
                // Switches to another cache. A map already in the registry is taken as it is, and
                // otherwise a new map is created and its file is loaded.
                openCache(filename, false);
            }
            else if (filename != null && filename.length() > 0 && filename.equals(savingFilename))
            {
                // Started later by AudioCacheSaverReceiver, when the saver reports SAVED,
                // CANCELLED or ERROR for this file.
                queuedLoadFilename = filename;
            }
            else
            {
                // Reloads the current file. Also reached with a null or empty name, which
                // loadCache ignores.
                loadCache(filename);
            }
        }
        else if (action.equals("com.dratebex.radiomaduari.AudioCache.action.SET_ITEM"))
        {
            // STATUS is a CacheItemStatus name, as STATUS_CHANGE sends it. Without it nothing
            // changes.
            String key = intent.getStringExtra("com.dratebex.radiomaduari.extra.FROM_URI");
            String status = intent.getStringExtra("com.dratebex.radiomaduari.extra.STATUS");
            if (status != null)
            {
                // valueOf throws IllegalArgumentException for a name that matches no
                // CacheItemStatus constant.
                setItemStatus(key, CacheItem.CacheItemStatus.valueOf(status));
            }
        }
        else if (action.equals("com.dratebex.radiomaduari.AudioCache.action.DOWNLOAD"))
        {
            String key = intent.getStringExtra("com.dratebex.radiomaduari.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dratebex.radiomaduari.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dratebex.radiomaduari.extra.AUTOPLAY", false);
            // The optional PendingIntent is passed on to the downloader, and it is sent when the
            // download finishes with AUTOPLAY set.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dratebex.radiomaduari.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.dratebex.radiomaduari.AudioCache.action.DELETE"))
        {
            String key = intent.getStringExtra("com.dratebex.radiomaduari.extra.FROM_URI");
            // The delete result is reported by a DELETED or ERROR broadcast, not by this command.
            deleteCached(key);
        }

        // START_NOT_STICKY: the system does not recreate the service after killing it, unless
        // start intents are still waiting to be delivered.
        return Service.START_NOT_STICKY;
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when a later client
     * binds.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, so no late broadcast touches the map after it has been
        // detached below.
        if (downloaderReceiver != null)
        {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null)
        {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null)
        {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // A save still starts here if changes are pending. The map stays reachable through the
        // static registry after cacheMap is cleared.
        saveCurrentCache();
        if (cacheMap != null)
        {
            // Detaches both listeners so a map kept in the registry no longer calls back into this
            // destroyed service.
            cacheMap.statusListener = null;
            cacheMap.listener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The count goes up before startForeground. The progress handler reuses the same notification
     * id, so its updates replace this notification.
     */
    private void showForegroundNotification(Notification notification)
    {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    static int defaultCacheCapacity()
    {
        return CACHE_CAPACITY;
    }

    /**
     * Names that are null or empty are ignored. A null map removes the entry for that name, and a
     * map puts or replaces it.
     */
    public static void registerCacheMap(String name, AudioCacheMap cacheMap)
    {
        if (name != null && name.length() > 0)
        {
            if (cacheMaps == null)
            {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null)
            {
                if (cacheMap != null)
                {
                    cacheMaps.put(name, cacheMap);
                }
                else
                {
                    cacheMaps.remove(name);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is
     * registered under that name.
     */
    public static AudioCacheMap findCacheMap(String name)
    {
        if (name != null && name.length() > 0)
        {
            if (cacheMaps != null)
            {
                return cacheMaps.get(name);
            }
        }

        return null;
    }

    /**
     * Writes the boolean "notfound_" plus the file name into the private preferences file
     * "AudioCacheService". apply() writes to disk in the background.
     */
    private static void saveNotFoundFlag(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the file name before starting AudioCacheSaver as a foreground
     * service with FILENAME, so the map can be found by that name. Only one save is tracked at a
     * time: starting file B while A is saving overwrites savingFilename, and A's result broadcast
     * no longer matches it.
     */
    private void startSaving(String forFilename, AudioCacheMap cacheMap)
    {
        if (forFilename != null && forFilename.length() > 0)
        {
            if (cacheMap != null)
            {
                if (!forFilename.equals(savingFilename))
                {
                    Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                    registerCacheMap(forFilename, cacheMap);
                    saverIntent.putExtra("com.dratebex.radiomaduari.extra.FILENAME", forFilename);
                    savingFilename = forFilename;
                    ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);
                }
            }
        }
    }

    /**
     * Saves the current cache only if it changed since the last completed save.
     */
    private void saveCurrentCache()
    {
        if (hasPendingChanges())
        {
            startSaving(currentCacheName, cacheMap);
        }
    }

    /**
     * Saves without checking for changes. Used by SAVE_CACHE, which does its own ONLY_IF_CHANGED
     * check.
     */
    void saveCache(String name)
    {
        startSaving(name, cacheMap);
    }

    /**
     * This and the two setters below do nothing once onDestroy has cleared the map.
     */
    @Override
    public void setItemPriority(String key, int priority)
    {
        if (cacheMap != null)
        {
            cacheMap.setPriority(key, priority);
        }
    }

    @Override
    public void setItemPriorityStatus(String key, int priority, CacheItem.CacheItemStatus status)
    {
        if (cacheMap != null)
        {
            cacheMap.setPriorityStatus(key, priority, status);
        }
    }

    @Override
    public void setItemStatus(String key, CacheItem.CacheItemStatus status)
    {
        if (cacheMap != null)
        {
            cacheMap.setStatus(key, status);
        }
    }

    /**
     * Sends the status as its enum name(), the same form that SET_ITEM turns back into a status
     * with valueOf.
     */
    void notifyStatusChange(String file, CacheItem.CacheItemStatus status)
    {
        Intent notification = new Intent();
        notification.setAction("com.dratebex.radiomaduari.AudioCache.broadcast.STATUS_CHANGE");
        notification.addCategory(Intent.CATEGORY_DEFAULT);
        notification.putExtra("com.dratebex.radiomaduari.extra.STATUS", status.name());
        notification.putExtra("com.dratebex.radiomaduari.extra.FILE", file);
        broadcaster.sendBroadcast(notification);
    }

    /**
     * This and the next two methods send the same extras, the source key as FROM_URI and the local
     * path as TO_PATH, and differ only in the action.
     */
    private void notifyAlreadyInCache(String origin, String destination)
    {
        Intent notification = new Intent();
        notification.setAction("com.dratebex.radiomaduari.AudioCache.broadcast.ALREADY_IN_CACHE");
        notification.addCategory(Intent.CATEGORY_DEFAULT);
        notification.putExtra("com.dratebex.radiomaduari.extra.FROM_URI", origin);
        notification.putExtra("com.dratebex.radiomaduari.extra.TO_PATH", destination);
        broadcaster.sendBroadcast(notification);
    }

    void notifyDownloaded(String origin, String destination)
    {
        Intent notification = new Intent();
        notification.setAction("com.dratebex.radiomaduari.AudioCache.broadcast.DOWNLOADED");
        notification.addCategory(Intent.CATEGORY_DEFAULT);
        notification.putExtra("com.dratebex.radiomaduari.extra.FROM_URI", origin);
        notification.putExtra("com.dratebex.radiomaduari.extra.TO_PATH", destination);
        broadcaster.sendBroadcast(notification);
    }

    void notifyDeleted(String origin, String destination)
    {
        Intent notification = new Intent();
        notification.setAction("com.dratebex.radiomaduari.AudioCache.broadcast.DELETED");
        notification.addCategory(Intent.CATEGORY_DEFAULT);
        notification.putExtra("com.dratebex.radiomaduari.extra.FROM_URI", origin);
        notification.putExtra("com.dratebex.radiomaduari.extra.TO_PATH", destination);
        broadcaster.sendBroadcast(notification);
    }

    /**
     * LOADED and CANCELLED carry only the cache file name. The saver and loader receivers send
     * them for their own results.
     */
    void notifyLoaded(String filename)
    {
        Intent notification = new Intent();
        notification.setAction("com.dratebex.radiomaduari.AudioCache.broadcast.LOADED");
        notification.addCategory(Intent.CATEGORY_DEFAULT);
        notification.putExtra("com.dratebex.radiomaduari.extra.FILENAME", filename);
        broadcaster.sendBroadcast(notification);
    }

    void notifyCancelled(String filename)
    {
        Intent notification = new Intent();
        notification.setAction("com.dratebex.radiomaduari.AudioCache.broadcast.CANCELLED");
        notification.addCategory(Intent.CATEGORY_DEFAULT);
        notification.putExtra("com.dratebex.radiomaduari.extra.FILENAME", filename);
        broadcaster.sendBroadcast(notification);
    }

    /**
     * Leaves FILE empty and sends no message. Used when the failing item cannot be named, or when
     * a save or load fails.
     */
    void notifyError()
    {
        Intent notification = new Intent();
        notification.setAction("com.dratebex.radiomaduari.AudioCache.broadcast.ERROR");
        notification.addCategory(Intent.CATEGORY_DEFAULT);
        notification.putExtra("com.dratebex.radiomaduari.extra.FILE", "");
        broadcaster.sendBroadcast(notification);
    }

    void notifyErrorFor(String fileName, String errorMessage)
    {
        Intent notification = new Intent();
        notification.setAction("com.dratebex.radiomaduari.AudioCache.broadcast.ERROR");
        notification.addCategory(Intent.CATEGORY_DEFAULT);
        notification.putExtra("com.dratebex.radiomaduari.extra.ERROR_MESSAGE", errorMessage);
        notification.putExtra("com.dratebex.radiomaduari.extra.FILE", fileName);
        broadcaster.sendBroadcast(notification);
    }

    /**
     * True only if a change came after the last completed save. For example, a change at 1000 and
     * a save at 1500 give false, and a further change at 1600 gives true.
     */
    private boolean hasPendingChanges()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Ongoing, alerting only once, and without a timestamp. The content text and progress are
     * filled in later by each caller.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_AUDIO_CACHE)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Null-safe for both the set and the key.
     */
    boolean isPending(String key)
    {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    /**
     * ArraySet ignores duplicates, so repeated DOWNLOADING broadcasts for one key leave a single
     * entry.
     */
    private void addPendingDownload(String key)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(key);
    }

    /**
     * Plain download with no overwrite and no autoplay.
     */
    @Override
    public boolean queueDownload(String key)
    {
        return download(key, false, false, null);
    }

    @Override
    public boolean download(String key, boolean overwriteExisting, boolean autoplay, PendingIntent autoplayIntent)
    {
        // Returns at once without touching the notification count, so a second request for the
        // same key leaves activeDownloads unchanged.
        if (isPending(key))
        {
            // Queued or downloading
            return true;
        }

        // The foreground notification is shown before the cache and connectivity checks, so it
        // appears for every call that passes the pending check. A call that starts no download
        // lowers activeDownloads again.
        NotificationCompat.Builder builder = getNotificationBuilder();
        Notification notification = builder
                .setContentText("")
                .build();
        showForegroundNotification(notification);

        if (cacheMap != null && key != null && key.length() > 0)
        {
            // A cached entry whose file is still on disk ends as READY with ALREADY_IN_CACHE. A
            // cached entry whose file is gone falls through and downloads again.
            if (!overwriteExisting && cacheMap.isFileCached(key))
            {
                String path = cacheMap.getFilePath(key);
                File file = new File(path);
                if (file.exists())
                {
                    cacheMap.setStatus(key, CacheItem.CacheItemStatus.READY);
                    notifyAlreadyInCache(key, path);
                    // Takes back the count added above, because this call started no download.
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        stopForeground(true);
                    }
                    return true;
                }
            }

            // When offline, nothing is queued, and the code falls through to release the
            // notification and return false.
            if (ConnectivityChecker.isConnected())
            {
                cacheMap.setStatus(key, CacheItem.CacheItemStatus.QUEUED);

                File directory = new File(cacheMap.getDirectory());
                // The result of mkdirs is not checked. If the folder cannot be made, the
                // downloader reports the failure by its own broadcast.
                directory.mkdirs();

                String fileName = cacheMap.makeFileName(key);
                // The generated file name is stored first, so that getFilePath on the next lines
                // returns the target path for this key.
                cacheMap.setFileName(key, fileName);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.dratebex.radiomaduari.extra.FROM_URI", key);
                intent.putExtra("com.dratebex.radiomaduari.extra.TO_PATH", cacheMap.getFilePath(key));
                intent.putExtra("com.dratebex.radiomaduari.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.dratebex.radiomaduari.extra.AUTOPLAY", autoplay);
                // The receiver compares this value with currentCacheName, so a result that comes
                // back after the cache was switched is routed to the updater.
                intent.putExtra("com.dratebex.radiomaduari.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                intent.putExtra("com.dratebex.radiomaduari.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                {
                    intent.putExtra("com.dratebex.radiomaduari.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.dratebex.radiomaduari.extra.OVERWRITE", false);
                // Tells the downloader to refuse text/html responses, so an HTML page served in
                // place of audio is not saved as audio.
                ArrayList<String> unacceptable = new ArrayList<String>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.dratebex.radiomaduari.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                startService(intent);
                // Marked pending only after the service has been started. From then on, calls for
                // this key return early until a result removes it.
                addPendingDownload(key);

                return true;
            }
        }

        // Reached for a missing map or key, or when offline. The count added above is released and
        // false is returned.
        activeDownloads--;
        if (activeDownloads <= 0)
        {
            activeDownloads = 0;
            stopForeground(true);
        }
        return false;
    }

    @Override
    public String getCacheDirectory()
    {
        // An empty string once the map is gone.
        return (cacheMap != null) ? cacheMap.getDirectory() : "";
    }

    /**
     * Makes filename the current cache. If the registry has no map for it, a fresh map is
     * registered and its file is loaded, and the LOADED handler then calls openCache again with
     * mergeData true to adopt whatever map the registry holds then. In that branch the previous
     * map's entries are not carried over.
     */
    void openCache(String filename, boolean mergeData)
    {
        AudioCacheMap newCacheMap = AudioCacheService.findCacheMap(filename);
        if (newCacheMap == null)
        {
            cacheMap = new AudioCacheMap(CACHE_CAPACITY, mapListener);
            cacheMap.statusListener = mapStatusListener;
            registerCacheMap(filename, cacheMap);
            loadCache(filename);
        }
        else
        {
            newCacheMap.listener = mapListener;
            newCacheMap.statusListener = mapStatusListener;
            // Merges the outgoing map into the incoming one, so items touched before the load
            // ended are kept. A map is never merged into itself.
            if (mergeData && cacheMap != null && newCacheMap != cacheMap)
            {
                newCacheMap.mergeFrom(cacheMap);
            }
            cacheMap = newCacheMap;
        }

        // Set last, so that the LOADED broadcast for this name matches currentCacheName.
        currentCacheName = filename;
    }

    /**
     * Starts AudioCacheLoader unless the same file is already loading. loadingFilename is cleared
     * again by the loader receiver on LOADED (when not merging), CANCELLED, FILE_NOT_FOUND or
     * ERROR.
     */
    void loadCache(String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            if (!filename.equals(loadingFilename))
            {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.dratebex.radiomaduari.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(loaderIntent);

                // A load queued behind a save counts as done once this file has started loading.
                if (filename.equals(queuedLoadFilename))
                {
                    queuedLoadFilename = "";
                }
            }
        }
    }

    public String getCacheFileName(String key)
    {
        return (cacheMap != null) ? cacheMap.getCacheFileName(key) : "";
    }

    public String getFilePath(String key)
    {
        return (cacheMap != null) ? cacheMap.getFilePath(key) : "";
    }

    /**
     * Returns false when offline, when the map or key is missing, or when the item is not cached.
     * Otherwise it returns true at once, even if the path is empty, and the file is deleted in the
     * background with the outcome sent later as a DELETED or ERROR broadcast.
     */
    public boolean deleteCached(final String key)
    {
        if (cacheMap != null && key != null && key.length() > 0 && ConnectivityChecker.isConnected())
        {
            if (cacheMap.isFileCached(key))
            {
                final String path = cacheMap.getFilePath(key);
                if (path != null && path.length() > 0)
                {
                    File file = new File(path);
                    if (file.exists())
                    {
                        AsyncFileDeleter deleter = new AsyncFileDeleter(new AsyncFileDeleter.FileDeleteCallback()
                        {
                            @Override
                            public void onDeleteResult(boolean success)
                            {
                                if (success)
                                {
                                    // After a deletion the item is kept in the map, marked not
                                    // completed and READY, so it can be downloaded again.
                                    cacheMap.setCompleted(key, false);
                                    cacheMap.setStatus(key, CacheItem.CacheItemStatus.READY);

                                    notifyDeleted(key, path);
                                }
                                else
                                {
                                    notifyErrorFor(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleter.execute(path);
                    }
                    else
                    {
                        // The file is already gone, so only the item state is reset, and no
                        // broadcast is sent.
                        cacheMap.setCompleted(key, false);
                        cacheMap.setStatus(key, CacheItem.CacheItemStatus.READY);
                    }
                }
                return true;
            }
        }

        return false;
    }

    public boolean isFileCached(String key)
    {
        return (cacheMap != null) ? cacheMap.isFileCached(key) : false;
    }

    public void setItemCompleted(String key, boolean completed)
    {
        if (cacheMap != null)
        {
            cacheMap.setCompleted(key, completed);
        }
    }

    public CacheItem getCacheItem(String key)
    {
        // Returns CacheItem.empty() once the map is gone.
        return (cacheMap != null) ? cacheMap.getItem(key) : CacheItem.empty();
    }

    public boolean hasItem(String key)
    {
        return (cacheMap != null) ? cacheMap.hasItem(key) : false;
    }

    /**
     * Handles FileDownloader results. Each action branch accepts a key only if the download was
     * started for the current cache name or the current map already holds that key. The branches
     * are separate if statements, and only the one matching the action runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            String cacheFilename = intent.getStringExtra("com.dratebex.radiomaduari.extra.AUDIO_CACHE_FILENAME");
            // False when the download was started under another cache name, or when no name came
            // with it.
            boolean sameCache = (cacheFilename != null && cacheFilename.equals(currentCacheName));

            if ("com.dratebex.radiomaduari.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String key = intent.getStringExtra("com.dratebex.radiomaduari.extra.FROM_URI");
                if (key != null && key.length() > 0 && (sameCache || cacheMap.hasItem(key)))
                {
                    String path = intent.getStringExtra("com.dratebex.radiomaduari.extra.TO_PATH");

                    cacheMap.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADING);

                    // Also tracks downloads started elsewhere, so their later results release the
                    // notification here too.
                    addPendingDownload(key);

                    Intent downloading = new Intent();
                    downloading.setAction("com.dratebex.radiomaduari.AudioCache.broadcast.DOWNLOADING");
                    downloading.addCategory(Intent.CATEGORY_DEFAULT);
                    downloading.putExtra("com.dratebex.radiomaduari.extra.FROM_URI", key);
                    downloading.putExtra("com.dratebex.radiomaduari.extra.TO_PATH", path);
                    // Passed on under the service's own DOWNLOADING action, keeping the key and
                    // the target path.
                    broadcaster.sendBroadcast(downloading);
                }
            }
            if ("com.dratebex.radiomaduari.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String key = intent.getStringExtra("com.dratebex.radiomaduari.extra.FROM_URI");
                if (key != null && key.length() > 0)
                {
                    if (sameCache || cacheMap.hasItem(key))
                    {
                        // Current cache
                        String path = intent.getStringExtra("com.dratebex.radiomaduari.extra.TO_PATH");

                        cacheMap.setCompleted(key, true);
                        cacheMap.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.dratebex.radiomaduari.extra.AUTOPLAY", false);
                        if (autoplay)
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dratebex.radiomaduari.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                // A PendingIntent that has been cancelled only skips autoplay. The
                                // item stays downloaded.
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException ignored)
                                {
                                }
                            }
                        }

                        // Worked out before the key is removed below, since removing it would make
                        // isPending return false.
                        boolean wasDownloading = sameCache || isPending(key);

                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        notifyDownloaded(key, path);

                        // Releases one notification user. When the last one finishes, the cache is
                        // saved and only then is the foreground notification removed. Two
                        // downloads in a row take the count from 2 to 1, keeping the notification,
                        // and then to 0.
                        if (wasDownloading)
                        {
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs whenever the download was not started for the current cache, even if
                    // the branch above already updated the current map. AudioCacheUpdater is
                    // started as a foreground service to record the result in the named cache.
                    if (!sameCache)
                    {
                        // Updater Service
                        String path = intent.getStringExtra("com.dratebex.radiomaduari.extra.TO_PATH");
                        if (cacheFilename != null && !cacheFilename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty())
                        {
                            Intent updaterIntent = new Intent("com.dratebex.radiomaduari.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                            {
                                // Copies every downloader extra, including AUTOPLAY and
                                // AUTOPLAY_INTENT, before the named extras are added on top.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.dratebex.radiomaduari.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updaterIntent.putExtra("com.dratebex.radiomaduari.extra.KEY", key);
                            updaterIntent.putExtra("com.dratebex.radiomaduari.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            if ("com.dratebex.radiomaduari.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String key = intent.getStringExtra("com.dratebex.radiomaduari.extra.FROM_URI");
                if (key != null && key.length() > 0 && (sameCache || cacheMap.hasItem(key)))
                {
                    long progressBytes = intent.getLongExtra("com.dratebex.radiomaduari.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.dratebex.radiomaduari.extra.TOTAL_BYTES", 0);

                    String path = intent.getStringExtra("com.dratebex.radiomaduari.extra.TO_PATH");
                    String fileName = "";
                    if (path != null)
                    {
                        // Keeps the text after the last '/', or after the last '\' if there is no
                        // '/'. For example, "/files/audio/a1.mp3" gives "a1.mp3", and a path with
                        // neither separator is used whole.
                        fileName = path;
                        int location = fileName.lastIndexOf('/');
                        if (location < 0)
                        {
                            location = fileName.lastIndexOf('\\');
                        }
                        if (location >= 0)
                        {
                            fileName = fileName.substring(location + 1);
                        }
                    }

                    NotificationCompat.Builder builder = getNotificationBuilder();
                    Notification notification = builder
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Uses the same id as startForeground, so this replaces the text and progress
                    // of the foreground notification.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.dratebex.radiomaduari.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.dratebex.radiomaduari.extra.FROM_URI");
                if (key != null && key.length() > 0 && (sameCache || cacheMap.hasItem(key)))
                {
                    // The item keeps its CANCELLED status, and the notification is released only
                    // if this service was tracking the download.
                    cacheMap.setStatus(key, CacheItem.CacheItemStatus.CANCELLED);

                    if (sameCache || isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.dratebex.radiomaduari.FileDownloader.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.dratebex.radiomaduari.extra.FROM_URI");
                if (key != null && key.length() > 0 && (sameCache || cacheMap.hasItem(key)))
                {
                    cacheMap.setStatus(key, CacheItem.CacheItemStatus.ERROR);

                    // Passes the downloader's message on when there is one, and otherwise sends
                    // the generic error with an empty FILE.
                    String errorMessage = intent.getStringExtra("com.dratebex.radiomaduari.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        notifyErrorFor(key, errorMessage);
                    }
                    else
                    {
                        notifyError();
                    }

                    if (sameCache || isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Only results for savingFilename count, and any of SAVED,
     * CANCELLED or ERROR clears it and then starts a queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.dratebex.radiomaduari.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.dratebex.radiomaduari.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    // Makes hasPendingChanges false until the next status change.
                    lastSaveTime = System.currentTimeMillis();

                    Intent saved = new Intent();
                    saved.setAction("com.dratebex.radiomaduari.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.dratebex.radiomaduari.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(saved);

                    savingFilename = "";

                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0)
                    {
                        // Runs after savingFilename is cleared, so a save of the same file started
                        // later is not skipped.
                        loadCache(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }
            if ("com.dratebex.radiomaduari.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.dratebex.radiomaduari.extra.FILENAME");
                if ((filename != null && filename.equals(savingFilename)))
                {
                    notifyCancelled(filename);

                    savingFilename = "";

                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0)
                    {
                        loadCache(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }
            if ("com.dratebex.radiomaduari.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.dratebex.radiomaduari.extra.FILENAME");
                if ((filename != null && filename.equals(savingFilename)))
                {
                    notifyError();

                    savingFilename = "";

                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0)
                    {
                        loadCache(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }

            }
        }
    }

    /**
     * Handles AudioCacheLoader results. MERGE_AND_DELETE marks a load whose data is folded into
     * the current cache, after which its source file is dropped; without it, the load is of the
     * current cache itself.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.dratebex.radiomaduari.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.dratebex.radiomaduari.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.dratebex.radiomaduari.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete)
                    {
                        boolean ok = false;

                        // Merge-and-delete runs only for a file other than the current one, and
                        // only if the loaded map can be found in the registry under that file
                        // name.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentCacheName))
                        {
                            AudioCacheMap loadedCacheMap = AudioCacheService.findCacheMap(filename);
                            if (loadedCacheMap != null)
                            {

                                if (loadedCacheMap != null)
                                {
                                    loadedCacheMap.listener = mapListener;
                                    loadedCacheMap.statusListener = mapStatusListener;

                                    if (loadedCacheMap != cacheMap && cacheMap != null)
                                    {
                                        // The current map's entries are merged into the loaded
                                        // map, which then becomes current and is registered under
                                        // the current cache name.
                                        loadedCacheMap.mergeFrom(cacheMap);
                                    }
                                    cacheMap = loadedCacheMap;

                                    AudioCacheService.registerCacheMap(currentCacheName, cacheMap);
                                }

                                // Looks for the source file in the app's private files folder. It
                                // is deleted in the background, and the result is ignored.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists())
                                {
                                    AsyncFileDeleter deleter = new AsyncFileDeleter(new AsyncFileDeleter.FileDeleteCallback()
                                    {
                                        @Override
                                        public void onDeleteResult(boolean success)
                                        {
                                        }
                                    });
                                    deleter.execute(path);
                                }
                                // Records the flag for the merged file, and its registry entry is
                                // removed so the name no longer resolves to the merged map.
                                saveNotFoundFlag(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0)
                                {
                                    if (cacheMaps != null)
                                    {
                                        cacheMaps.remove(filename);
                                    }
                                }

                                ok = true;
                            }
                        }

                        if (ok)
                        {
                            // Marks the merged data as changed, so the next saveCurrentCache
                            // writes it under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            notifyLoaded(filename);
                        }
                    }
                    else
                    {
                        // A load result for a file that is no longer current is ignored.
                        if (filename.equals(currentCacheName))
                        {
                            // Adopts the registered map for this name, merging in any changes made
                            // while the load was running.
                            openCache(filename, true);

                            if (filename.equals(queuedLoadFilename))
                            {
                                queuedLoadFilename = "";
                            }

                            // The merged data counts as unsaved, so the next save writes it.
                            lastChangeTime = System.currentTimeMillis();
                            notifyLoaded(filename);

                            loadingFilename = "";
                        }
                    }
                }
            }
            if ("com.dratebex.radiomaduari.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.dratebex.radiomaduari.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename))
                {
                    notifyCancelled(filename);

                    loadingFilename = "";
                }
            }
            if ("com.dratebex.radiomaduari.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.dratebex.radiomaduari.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.dratebex.radiomaduari.extra.MERGE_AND_DELETE", false);

                // A missing merge source is only recorded in preferences. A missing current file
                // is reported as an error if it is the file being loaded.
                if (mergeAndDelete)
                {
                    saveNotFoundFlag(AudioCacheService.this, filename);
                }
                else
                {
                    if ((filename != null && filename.equals(loadingFilename)))
                    {
                        notifyError();

                        loadingFilename = "";
                    }
                }
            }
            if ("com.dratebex.radiomaduari.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.dratebex.radiomaduari.extra.FILENAME");
                // Errors in merge-and-delete loads are not reported. Other errors count only for
                // the file being loaded.
                if (!intent.getBooleanExtra("com.dratebex.radiomaduari.extra.MERGE_AND_DELETE", false))
                {
                    if ((filename != null && filename.equals(loadingFilename)))
                    {
                        notifyError();

                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that finished under another cache name. Only
     * keys this service still tracks as pending release the notification count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.dratebex.radiomaduari.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.dratebex.radiomaduari.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.dratebex.radiomaduari.extra.PATH");
                    // Autoplay comes from the downloader extras that the DOWNLOADED handler copied
                    // into the updater intent.
                    if (intent.getBooleanExtra("com.dratebex.radiomaduari.extra.AUTOPLAY", false))
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.dratebex.radiomaduari.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ignored)
                            {
                            }
                        }
                    }

                    // For a tracked key, the pending entry and the notification count are
                    // released, and the cache is saved when the last download ends. For any other
                    // key only DOWNLOADED is sent.
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        notifyDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        notifyDownloaded(key, path);
                    }
                }
            }
            // A cancelled or failed update sends no broadcast. It only releases tracking for a
            // pending key.
            if ("com.dratebex.radiomaduari.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.dratebex.radiomaduari.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.dratebex.radiomaduari.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.dratebex.radiomaduari.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
