package com.norbelix.Houceine_Eljassmi;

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

/**
 * This service owns the active cache map and hands saving, loading, updating and downloading to
 * other services. It tracks their progress through local broadcasts.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    private AudioCacheSaverReceiver saverReceiver;
    private String savingFilename;
    private long savingTime;
    private long changedTime;
    private long savedTime;

    private AudioCacheLoaderReceiver loaderReceiver;
    private String loadingFilename, pendingFilename = "";

    LocalBroadcastManager broadcastManager;

    private String currentFilename = "";
    /**
     * This registry of maps by cache filename is static, so it outlives individual service
     * instances within the process. It is created on the first putCache.
     */
    private static Map<String, AudioCacheMap> caches;

    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private Set<String> pendingUrls;
    private int activeDownloads;

    private AudioCacheUpdaterReceiver updaterReceiver;

    private AudioCacheApi.StatusListener listener;
    private AudioCacheMap.DeleteListener deleteListener = (String uri, String path, boolean success) -> {
        if (success) {
            broadcastDeleted(uri, path);
        } else {
            broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
        }
    };

    // cache of the currently active collection
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    private AudioCacheApi.StatusListener statusListener = (String file, CacheItem.Status status) -> {
        // Every status change marks the cache as dirty, and hasChanged() compares this with
        // savedTime.
        changedTime = System.currentTimeMillis();

        // broadcasts the status change of the item
        Intent localIntent = new Intent();
        localIntent.setAction("com.example.audioplayer.AudioCache.broadcast.STATUS_CHANGE");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.example.audioplayer.extra.STATUS", status.name());
        localIntent.putExtra("com.example.audioplayer.extra.FILE", file);
        broadcastManager.sendBroadcast(localIntent);

        // forwards the event to the registered listener
        if (listener != null) {
            listener.onStatusChanged(file, status);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // All broadcasts sent and received here go through the process-local
        // LocalBroadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            // The channel id "audio_cache" must match the one used by getNotificationBuilder.
            // Notification channels exist only from API 26 onwards.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), importance);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // allocates a default cache in case none has been set yet
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }

        // Initializes an assigned cache container with the dispatcher for status events
        cache.statusListener = statusListener;

        // listens to broadcasts of the downloader service
        if (downloaderReceiver == null) {
            IntentFilter downloaderIntentFilter = new IntentFilter("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("com.example.audioplayer.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("com.example.audioplayer.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.example.audioplayer.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
            }
        }


        // listens to broadcasts about the end of saves
        if (saverReceiver == null) {
            //filter to receive intents about the end of saving
            IntentFilter saverIntentFilter = new IntentFilter("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
                savingFilename = "";
            }
        }

        // listens to broadcasts about the loading of cache files
        if (loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
                loadingFilename = "";
            }
        }

        // listens to broadcasts of the updater service
        if (updaterReceiver == null) {
            IntentFilter updaterIntentFilter = new IntentFilter("com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.example.audioplayer.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
            }
        }
    }


    /**
     * Initiates a saving if there were changes since the last save.
     */
    private void flushChanges() {

        if (hasChanged()) {
            startSaving(currentFilename, cache);
        }
    }

    /**
     * Initiates a saving regardless of changes.
     */
    private void save(String filename) {
        startSaving(filename, cache);
    }

    /**
     * Starts saving the cache under the given filename, unless a save of that filename is already running.
     */
    private void startSaving(String filename, AudioCacheMap cache) {

        if (filename != null && filename.length() > 0 && cache != null) {

            // ensures to start one save for each filename.
            if (!filename.equals(savingFilename)) {
                Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
                // The map is registered under the filename because only the filename travels in
                // the intent. getCache(filename) is the lookup by that name.
                putCache(filename, cache);

                serviceIntent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
                savingFilename = filename;
                savingTime = System.currentTimeMillis();
                // ContextCompat calls startForegroundService on API 26 and later, and startService
                // below that.
                ContextCompat.startForegroundService(this, serviceIntent);
            }
        }
    }

    /**
     * Starts loading this cache file, unless it is already being loaded.
     */
    void startLoading(String filename) {

        if (filename != null && filename.length() > 0) {

            // A load of a file that is already being loaded is dropped. loadingFilename is cleared
            // by the loader receiver on LOADED for the current file, on CANCELLED, or on a
            // non-merge FILE_NOT_FOUND or ERROR that names it.
            if (!filename.equals(loadingFilename)) {

                Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
                serviceIntent.putExtra("com.example.audioplayer.extra.FILENAME", filename);

                loadingFilename = filename;

                startService(serviceIntent);
                // A direct load supersedes a deferred load of the same file, so the saver receiver
                // does not start it a second time.
                if (filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * A null cache removes the filename from the registry. Null or empty filenames are ignored.
     */
    public static void putCache(String filename, AudioCacheMap cache) {

        if (filename != null && filename.length() > 0) {


            // ensures initialization of the container of explicitly created caches.
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }

            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    public static AudioCacheMap getCache(String filename) {

        // This returns null when nothing has been registered yet, when the filename is empty, or
        // when the filename is unknown.
        if (filename != null && filename.length() > 0 && caches != null) {
            return caches.get(filename);
        }
        return null;
    }

    public void mergeAndDelete(String filename) {
        if (filename.length() > 0) {

            boolean filenotfound = false;

            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

                if (prefs != null) {
                    // This key must match the one written by markNotFound, which is "notfound_"
                    // followed by the filename.
                    String prefkey = "notfound" + "_" + filename;
                    filenotfound = prefs.getBoolean(prefkey, false);
                }
            }
            // Loads the file for merging, unless it is known to be missing or it is the current file.
            if (!filenotfound && !filename.equals(currentFilename)) {
                Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
                serviceIntent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
                serviceIntent.putExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", true);
                startService(serviceIntent);
            }
        }
    }

    private void selectCache(String filename, boolean force) {
        AudioCacheMap namedCache;

        // looks for a cache entry under the specified filename
        namedCache = getCache(filename);

        // if no cache found, it starts loading.
        if (namedCache == null) {
            // No map is registered under this name yet, so an empty placeholder becomes active at
            // once. When LOADED arrives for this filename, selectCache runs again with force, and
            // the placeholder's entries are merged into the map getCache then returns, unless it
            // is the same object.
            cache = new AudioCacheMap(deleteListener);

            // Initializes an assigned cache container with the dispatcher for status events
            cache.statusListener = statusListener;

            // puts the empty map as active and initiate loading
            putCache(filename, cache);
            startLoading(filename);
        } else {
            namedCache.deleteListener = deleteListener;

            // Initializes an assigned cache container with the dispatcher for status events
            namedCache.statusListener = statusListener;

            // activate cache from container instead
            if (force && cache != null && namedCache != cache) {
                namedCache.merge(cache);
            }
            cache = namedCache;
        }
        currentFilename = filename;
    }

    /**
     * Switches current cache filename.
     */
    public void switchFile(String filename) {

        if (filename.length() > 0) {

            // if there is an active cache container
            if (cache != null) {

                // if the filename we switch to is the same as the current one, we don't do anything
                if (!filename.equals(currentFilename)) {

                    // if current filename is not set, the active cache is inherited
                    if (currentFilename == null || currentFilename.length() <= 0) {
                        // With no current filename yet, force is true, so entries collected before
                        // any file was chosen are merged into the map found under the new name
                        // instead of being dropped.
                        selectCache(filename, true);
                    } else {
                        // store current cache under the former filename
                        putCache(currentFilename, cache);

                        // save current cache under former filename
                        save(currentFilename);

                        // switch to a new cache
                        selectCache(filename, false);
                    }
                }

            } else {
                selectCache(filename, false);
            }
        }
    }

    /**
     * Returns true when there are changes since last save
     */
    private boolean hasChanged() {
        return changedTime > savedTime;
    }

    /**
     * Adds url to the list of pending urls.
     *
     * @param url URI being processed
     */
    private void markPending(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<String>();
        }

        pendingUrls.add(url);
    }

    /**
     * Checks if url is in the list of pending urls.
     *
     * @param url URI being processed
     */
    boolean isPending(String url) {
        return ((pendingUrls != null) && (url != null) && (pendingUrls.contains(url)));
    }

    public boolean requestDownload(String url) {
        return enqueueDownload(url, false, false, null);
    }

    private NotificationCompat.Builder getNotificationBuilder() {

        if (notificationBuilder == null) {

            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Downloads (optionally plays once downloaded) an audio file in background.
     *
     * @return true if the download is already pending, the file is already in the cache or the download has been started; false otherwise.
     */
    public boolean enqueueDownload(final String url, final boolean overwrite, final boolean autoplay, final PendingIntent when) {
        Intent serviceIntent, localIntent;
        String path;

        // A URL already pending reports success without starting a second download, so each URL
        // has at most one download in flight.
        if (isPending(url)) {
            return true;
        }

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        // do not ever download if there is no cache or the supplied URI is empty
        if ((cache == null) || (url == null) || (url.length() <= 0)) {
            return false;
        }

        // if the URL is already cached and its file exists, reports it instead of downloading
        if ((overwrite == false) && (cache.isCached(url))) {

            path = cache.getPath(url);
            File targetFile = new File(path);

            if (targetFile.exists()) {
                cache.setStatus(url, CacheItem.Status.READY);

                localIntent = new Intent();
                localIntent.setAction("com.example.audioplayer.AudioCache.broadcast.ALREADY_IN_CACHE");
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra("com.example.audioplayer.extra.FROM_URI", url);
                localIntent.putExtra("com.example.audioplayer.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(localIntent);
                return true;
            }
            // if the file does not exist, then have to download again.
        }

        if (NetworkState.isConnected()) {
            cache.setStatus(url, CacheItem.Status.QUEUED);

            // ensures the existence of the cache directory
            new File(cache.getDirectory()).mkdirs();

            // creates a fresh path for the URL
            path = cache.createPath(url);
            cache.setPath(url, path);

            serviceIntent = new Intent(this, FileDownloader.class);
            serviceIntent.putExtra("com.example.audioplayer.extra.FROM_URI", url);
            serviceIntent.putExtra("com.example.audioplayer.extra.TO_PATH", cache.getPath(url));
            serviceIntent.putExtra("com.example.audioplayer.extra.ACCEPT_HEADER", "audio/*");
            serviceIntent.putExtra("com.example.audioplayer.extra.AUTOPLAY", autoplay);
            // The current filename travels with the request and comes back in the downloader's
            // broadcasts. It tells the receiver whether the result belongs to the active map or
            // must be written into another file by the updater.
            serviceIntent.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME", currentFilename);
            serviceIntent.putExtra("com.example.audioplayer.extra.TIMESTAMP", System.currentTimeMillis());

            if (when != null) {
                serviceIntent.putExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT", when);
            }

            serviceIntent.putExtra("com.example.audioplayer.extra.OVERWRITE", false);
            // filters out responses with unwanted mime types
            ArrayList<String> mimeTypes = new ArrayList<>();
            mimeTypes.add("text/html");
            serviceIntent.putStringArrayListExtra("com.example.audioplayer.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
            activeDownloads++;

            // This keeps the service in the foreground while downloads run. finishDownload leaves the
            // foreground once the count reaches zero, and removes the notification at that point.
            startForeground(R.id.audio_download_notification, notification);
            startService(serviceIntent);

            // inserts into list of pending urls
            markPending(url);
            return true;
        }
        return false;
    }

    /**
     * Cancels download of the specified URI.
     */
    public void cancelDownload(String url) {

        // do not ever cancel if there is no cache, or the supplied URI is empty
        if ((cache == null) || (url == null) || (url.length() <= 0)) {
            return;
        }

        // First checks if this url needs to be cancelled
        CacheItem.Status status = cache.getStatus(url);

        if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
            Intent serviceIntent = new Intent("com.example.audioplayer.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            serviceIntent.putExtra("com.example.audioplayer.extra.FROM_URI", url);
            serviceIntent.putExtra("com.example.audioplayer.extra.TIMESTAMP", System.currentTimeMillis());
            serviceIntent.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(serviceIntent);
        }
    }

    /**
     * Deletes the downloaded file of a cache entry.
     *
     * @param uri key of the entry
     * @return false if there is no cached entry for this key or there is no network, otherwise true.
     */
    public boolean deleteCache(final String uri) {

        // do nothing if there is no cache or the supplied URI is empty
        if ((cache == null) || (uri == null) || (uri.length() <= 0)) {
            return false;
        }

        if (NetworkState.isConnected() == false || cache.isCached(uri) == false) {
            return false;
        }

        final String path = cache.getPath(uri);
        if ((path != null) && (path.length() > 0)) {
            File fobj = new File(path);
            if (fobj.exists()) {
                // The callback runs after the background delete. On success the entry keeps its
                // key, but its flag is cleared and its status returns to READY.
                FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public void onResult(boolean result) {
                        if (result) {
                            cache.setFlag(uri, false);
                            cache.setStatus(uri, CacheItem.Status.READY);
                            broadcastDeleted(uri, path);
                        } else {
                            broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                String[] paths = new String[1];
                paths[0] = path;
                deleter.execute(paths);
            } else {
                // if the file is missing, only the flag and status are updated.
                cache.setFlag(uri, false);
                cache.setStatus(uri, CacheItem.Status.READY);
            }
        }
        return true;
    }

    public CacheItem getItem(String url) {
        if (cache != null) {
            return cache.getItem(url);
        }
        // Without an active map, this returns an empty item instead of null.
        return CacheItem.empty();
    }

    public boolean isTracked(String url) {
        if (cache != null) {
            return cache.isTracked(url);
        }
        return false;
    }

    public boolean isCached(String url) {
        if (cache != null) {
            return cache.isCached(url);
        }
        return false;
    }

    @Override
    public void setFlag(String url, boolean newflag) {
        if (cache != null) {
            cache.setFlag(url, newflag);
        }
    }

    @Override
    public void setProgress(String url, int newprogress) {
        if (cache != null) {
            cache.setProgress(url, newprogress);
        }
    }

    @Override
    public void setStatus(String url, CacheItem.Status newstatus) {
        if (cache != null) {
            cache.setStatus(url, newstatus);
        }
    }

    /**
     * Returns the path of the downloaded file of the URL, or an empty string if there is no cache.
     */
    public String getPath(String url) {
        if (cache != null) {
            return cache.getPath(url);
        } else {
            return "";
        }
    }

    @Override
    public void onDestroy() {

        // Unregisters broadcast listeners
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }


        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // saves the cache if it has changed
        flushChanges();

        // The map may remain in the static registry after the service is gone. Detaching the
        // listeners stops it from calling back into this instance.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }

        cache = null;

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // returns true so that onRebind is called
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String command;

        command = intent.getAction();

        // START only gets the service running, since onCreate has already done the setup.
        if (command.equals("com.example.audioplayer.AudioCache.action.START")) {

        } else if (command.equals("com.example.audioplayer.AudioCache.action.SAVE_CACHE")) {

            String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
            // falls back to the current filename
            if ((filename == null) || (filename.length() <= 0)) {
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }

            boolean onlyifchanged = intent.getBooleanExtra("com.example.audioplayer.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save runs even when nothing has changed.
            if (!onlyifchanged || hasChanged()) {
                save(filename);
            }

            // load cache
        } else if (command.equals("com.example.audioplayer.AudioCache.action.LOAD_CACHE")) {

            String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
            // falls back to the current filename
            if ((filename == null) || (filename.length() <= 0)) {
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }

            startLoading(filename);

        } else if (command.equals("com.example.audioplayer.AudioCache.action.SET_ITEM")) {

            // download file
        } else if (command.equals("com.example.audioplayer.AudioCache.action.DOWNLOAD")) {

            enqueueDownload(
                    intent.getStringExtra("com.example.audioplayer.extra.FROM_URI"),
                    intent.getBooleanExtra("com.example.audioplayer.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT")
            );

            // delete file
        } else if (command.equals("com.example.audioplayer.AudioCache.action.DELETE")) {

            deleteCache(intent.getStringExtra("com.example.audioplayer.extra.FROM_URI"));

        }

        // the service is not recreated after it has been killed
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Broadcasts an event that the given file has been downloaded to the specified place in the storage.
     *
     * @param fromUri       Key
     * @param toPath Path in the file system
     */
    void broadcastDownloaded(String fromUri, String toPath) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.example.audioplayer.AudioCache.broadcast.DOWNLOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.example.audioplayer.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.example.audioplayer.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Broadcasts an event that the cache file with the specified filename has been loaded successfully.
     */
    void broadcastLoaded(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.example.audioplayer.AudioCache.broadcast.LOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Broadcasts an event that a saving or loading has been cancelled.
     */
    void broadcastCancelled(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.example.audioplayer.AudioCache.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Broadcasts an event that the file of a cache item has been deleted.
     *
     * @param fromUri       Key
     * @param toPath Path in the file system
     */
    void broadcastDeleted(String fromUri, String toPath) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.example.audioplayer.AudioCache.broadcast.DELETED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.example.audioplayer.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.example.audioplayer.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Broadcasts an event with a general error and empty file name.
     */
    final void broadcastError() {
        Intent localIntent = new Intent();
        localIntent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.example.audioplayer.extra.FILE", "");
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Broadcasts an event with an error and the given file name.
     */
    final void broadcastErrorFor(String file, String error) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        localIntent.putExtra("com.example.audioplayer.extra.ERROR_MESSAGE", error);
        localIntent.putExtra("com.example.audioplayer.extra.FILE", file);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Sets a flag in shared prefs to remember that a file should not be loaded for merging.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    String prefkey = "notfound" + "_" + filename;
                    editor.putBoolean(prefkey, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Merges the current cache into the cache loaded under the given filename, makes that the active cache
     * under the current filename, then deletes the processed file.
     */
    private boolean mergeCache(String filename) {
        AudioCacheMap map;
        String path;
        File fpath;

        if ((filename != null) && (filename.length() > 0) && (filename.equals(currentFilename) == false)) {

            // looks for a cache entry under the specified filename
            map = getCache(filename);
            if (map != null) {

                if (map != null) {

                    map.deleteListener = deleteListener;

                    // Initializes an assigned cache container with the dispatcher for status events
                    map.statusListener = statusListener;

                    // merge current cache with the other map
                    if ((map != cache) && (cache != null)) {
                        // Entries of the active map are merged into the loaded map. The loaded map
                        // then becomes active and is registered under the current filename.
                        map.merge(cache);
                    }

                    cache = map;
                    putCache(currentFilename, cache);
                }

                // Deletes the file
                fpath = getFileStreamPath(filename);
                path = fpath.getAbsolutePath();
                if (fpath.exists()) {
                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onResult(boolean result) {
                        }
                    });

                    String[] paths = new String[1];
                    paths[0] = path;
                    deleter.execute(paths);
                }

                // Add marker that this filename should not be loaded any more.
                markNotFound(this, filename);

                if ((filename != null) && (filename.length() > 0)) {
                    if (caches != null) {
                        caches.remove(filename);
                    }
                }

                return true;
            }
        }
        return false;
    }

    /**
     * Removes an entry from the list of pending urls.
     *
     * @param url URI
     */
    private void removePending(String url) {
        if (pendingUrls != null) {
            pendingUrls.remove(url);
            // The set is dropped when it becomes empty. isPending and markPending both handle a
            // null set.
            if (pendingUrls.isEmpty()) {
                pendingUrls = null;
            }
        }
    }

    /**
     * Marks the end of a download activity.
     */
    private void finishDownload() {
        activeDownloads--;
        // The count is clamped at zero. The cache is flushed once no download remains, and
        // stopForeground(true) then removes the download notification.
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            flushChanges();
            stopForeground(true);
        }
    }

    /**
     * Starts the updater that marks the downloaded item in the given cache file.
     */
    private void startUpdater(String filename, String url, String path, Intent source) {
        Intent updaterIntent;

        if ((filename == null) || (filename.isEmpty())) {
            return;
        }

        if ((url == null) || (url.isEmpty())) {
            return;
        }

        if ((path == null) || (path.isEmpty())) {
            return;
        }

        // The updater is started only when filename, URL and path are all non-empty.
        updaterIntent = new Intent("com.example.audioplayer.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

        // The downloader's extras, autoplay ones included, are copied first. Filename, key and
        // path are then set explicitly on top of them.
        if (source != null) {
            updaterIntent.putExtras(source.getExtras());
        }

        updaterIntent.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME", filename);
        updaterIntent.putExtra("com.example.audioplayer.extra.KEY", url);
        updaterIntent.putExtra("com.example.audioplayer.extra.PATH", path);

        // ContextCompat calls startForegroundService on API 26 and later, and startService below
        // that.
        ContextCompat.startForegroundService(this, updaterIntent);
    }

    /**
     * Trivial tool to get the file name only from a full path.
     */
    private static String getFileName(String path) {
        // For example, "/music/a/song.mp3" gives "song.mp3". A backslash is searched for only when
        // there is no slash, and a path without either separator is returned unchanged.
        int pos;

        if (path == null) {
            return "";
        }

        pos = path.lastIndexOf('/');
        if (pos < 0) {
            pos = path.lastIndexOf('\\');
        }
        if (pos >= 0) {
            return path.substring(pos + 1);
        }
        return path;
    }

    /**
     * Broadcast receiver class that receives results from AudioCacheUpdater.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String command = intent.getAction();

            if ("com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED".equals(command)) {

                String url = intent.getStringExtra("com.example.audioplayer.extra.KEY");

                if ((url != null) && (url.length() > 0)) {

                    String path = intent.getStringExtra("com.example.audioplayer.extra.PATH");

                    if (intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // do nothing
                            }
                        }
                    }

                    // Only URLs still pending lower the download count. A SAVED for a URL already
                    // handled by the downloader receiver just broadcasts DOWNLOADED again.
                    if (isPending(url)) {
                        removePending(url);
                        broadcastDownloaded(url, path);
                        finishDownload();
                    } else {
                        broadcastDownloaded(url, path);
                    }
                }

            } else if ("com.example.audioplayer.AudioCacheUpdater.broadcast.CANCELLED".equals(command)) {

                String url = intent.getStringExtra("com.example.audioplayer.extra.KEY");

                if ((url != null) && (url.length() > 0)) {

                    if (isPending(url)) {
                        removePending(url);
                        finishDownload();
                    }
                }

            } else if ("com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR".equals(command)) {

                String url = intent.getStringExtra("com.example.audioplayer.extra.KEY");

                if ((url != null) && (url.length() > 0)) {

                    if (isPending(url)) {
                        removePending(url);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver class that receives intents about ongoing and finished downloads from FileDownloader.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String command;
            String filename;
            boolean iscurrent;
            String url;
            String path;
            String msg;
            Intent localIntent;
            long progressbytes, totalbytes;

            command = intent.getAction();

            // Gets filename, determines if this is a request for the current cache
            filename = intent.getStringExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME");
            // A result counts as current only when its filename equals the filename sent at
            // enqueue time. If the active file has changed since then, only URLs tracked in the
            // new active map are updated here.
            iscurrent = ((filename != null) && (filename.equals(currentFilename)));

            if ("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING".equals(command)) {

                url = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {

                    // Results are applied when they belong to the current file or when the active
                    // map tracks the URL. This also marks the URL as pending.
                    if ((iscurrent == true) || (cache.isTracked(url))) {
                        path = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");

                        cache.setStatus(url, CacheItem.Status.DOWNLOADING);

                        markPending(url);

                        localIntent = new Intent();
                        localIntent.setAction("com.example.audioplayer.AudioCache.broadcast.DOWNLOADING");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.example.audioplayer.extra.FROM_URI", url);
                        localIntent.putExtra("com.example.audioplayer.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                }

            } else if ("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED".equals(command)) {

                url = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {

                    if ((iscurrent == true) || (cache.isTracked(url))) {
                        path = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");

                        cache.setFlag(url, true);
                        cache.setStatus(url, CacheItem.Status.DOWNLOADED);

                        if (intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // do nothing
                                }
                            }
                        }

                        // checked before the url is removed from the pending list
                        boolean ispending = (iscurrent == true) || isPending(url);

                        removePending(url);

                        broadcastDownloaded(url, path);

                        if (ispending) {
                            finishDownload();
                        }
                    }

                    // Downloads for another cache file are marked in that file by the updater
                    if (iscurrent == false) {
                        path = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
                        startUpdater(filename, url, path, intent);
                    }
                }

                // progress of download
            } else if ("com.example.audioplayer.FileDownloader.broadcast.PROGRESS".equals(command)) {

                url = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");

                if ((url != null) && (url.length() > 0)) {

                    if ((iscurrent == true) || (cache.isTracked(url))) {

                        // Shows updated notification for the new amount of progress.
                        progressbytes = intent.getLongExtra("com.example.audioplayer.extra.PROGRESS_BYTES", 0);
                        totalbytes = intent.getLongExtra("com.example.audioplayer.extra.TOTAL_BYTES", 0);

                        // The notification shows only the file name of the target path, or an
                        // empty text when the broadcast carries no path.
                        path = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
                        if (path != null) {
                            msg = getFileName(path);
                        } else {
                            msg = "";
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(msg)
                                .setProgress((int) totalbytes, (int) progressbytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);

                    }
                }

            } else if ("com.example.audioplayer.FileDownloader.broadcast.CANCELLED".equals(command)) {

                url = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");

                if ((url != null) && (url.length() > 0)) {

                    if ((iscurrent == true) || (cache.isTracked(url))) {
                        cache.setStatus(url, CacheItem.Status.CANCELLED);

                        // The URL lowers the download count only when it belongs to the current
                        // file or is still pending.
                        if ((iscurrent == true) || isPending(url)) {
                            removePending(url);
                            finishDownload();
                        }
                    }
                }

            } else if ("com.example.audioplayer.FileDownloader.broadcast.ERROR".equals(command)) {

                url = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");

                if ((url != null) && (url.length() > 0)) {

                    if ((iscurrent == true) || (cache.isTracked(url))) {
                        cache.setStatus(url, CacheItem.Status.ERROR);

                        msg = intent.getStringExtra("com.example.audioplayer.extra.ERROR_MESSAGE");
                        if ((msg != null) && (msg.length() > 0)) {

                            localIntent = new Intent();
                            localIntent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            localIntent.putExtra("com.example.audioplayer.extra.ERROR_MESSAGE", msg);
                            localIntent.putExtra("com.example.audioplayer.extra.FILE", url);
                            broadcastManager.sendBroadcast(localIntent);
                        } else {
                            broadcastError();
                        }

                        // The URL lowers the download count only when it belongs to the current
                        // file or is still pending.
                        if ((iscurrent == true) || isPending(url)) {
                            removePending(url);
                            finishDownload();
                        }
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver class that receives results from AudioCacheLoader.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String command;
            String filename;
            boolean mergeanddelete;

            command = intent.getAction();

            // loaded cache
            if ("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED".equals(command)) {

                filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {

                    // merge requests do not replace the current filename
                    mergeanddelete = intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false);
                    // A merge load never changes the current filename. When it succeeds,
                    // changedTime is raised so the next flush writes the merged map under the
                    // current name.
                    if (mergeanddelete == true) {
                        if (mergeCache(filename) == true) {
                            changedTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }

                        // a load is only applied if it still relates to the current cache file
                    } else if (filename.equals(currentFilename)) {

                        selectCache(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }

                        changedTime = System.currentTimeMillis();

                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }

                // load cancelled
            } else if ("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED".equals(command)) {

                filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                // Only a cancellation for the file currently being loaded is reported.
                if ((filename != null) && (filename.equals(loadingFilename))) {

                    broadcastCancelled(filename);
                    loadingFilename = "";
                }

                // if the file does not exist: report error if this is the loading file, or set notfound flag at merges.
            } else if ("com.example.audioplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(command)) {

                filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                mergeanddelete = intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false);

                // A missing merge source is remembered in shared preferences, so mergeAndDelete
                // skips that filename from then on.
                if (mergeanddelete == true) {
                    markNotFound(AudioCacheService.this, filename);

                } else if ((filename != null) && (filename.equals(loadingFilename))) {

                    broadcastError();

                    loadingFilename = "";
                }

                // load error
            } else if ("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR".equals(command)) {

                filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                mergeanddelete = intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false);

                // errors from merges are swallowed
                if (mergeanddelete == false) {
                    if ((filename != null) && (filename.equals(loadingFilename))) {

                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver class that receives results from AudioCacheSaver.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String command;
            String filename;

            command = intent.getAction();

            // saved cache
            if ("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED".equals(command)) {

                filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                // Broadcasts for a save other than the running one are ignored.
                if ((filename != null) && (filename.equals(savingFilename))) {

                    // savedTime is the time the save began, not when the SAVED broadcast arrives.
                    // hasChanged() then compares it with changedTime. For example, a save begun at
                    // 1000 and reported at 1500 leaves a status change at 1200 to the next save.
                    savedTime = savingTime;

                    Intent localIntent = new Intent();
                    localIntent.setAction("com.example.audioplayer.AudioCache.broadcast.SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(localIntent);

                    // clears saving filename and initiate a load if one is pending
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }

                // save cancelled
            } else if ("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED".equals(command)) {

                filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFilename))) {

                    broadcastCancelled(filename);
                    savingFilename = "";

                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }

                // save error
            } else if ("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR".equals(command)) {

                filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFilename))) {

                    broadcastError();
                    savingFilename = "";

                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }
}
