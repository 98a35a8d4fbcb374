/*
 * Keeps a map of downloaded audio items keyed by URL, hands download, save, load and update work
 * to separate services, and turns their local broadcasts into this service's own AudioCache
 * broadcasts. onCreate must run first: it registers four receivers. Their handlers update the
 * current map, the in-flight save and load names, a set of pending URLs and a download counter
 * that holds the service in the foreground. Each map is also kept in a static registry under a
 * filename, so setCurrentCache can flush one map and swap in another. Besides explicit saves, the
 * map is saved when the counter reaches zero or on destroy, if a change came after the last save.
 */
package com.elrerex.chrisbrownsongs;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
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

public class AudioCacheService extends Service implements AudioCacheCallbacks {
    /**
     * Name the current map is registered and saved under, empty until setCurrentCache names one.
     * Downloads and cancels carry it so replies can be matched back to this map.
     */
    private String currentFilename = "";
    /**
     * Filename whose load waits for the running save. Each saver outcome handler loads it and
     * clears it, and loadCache clears it when it starts that same load itself.
     */
    private String pendingFilename = "";
    /**
     * Wall-clock milliseconds of the last status change, merge or load, compared with
     * lastSavedTime by needsSave.
     */
    private long lastModifiedTime;
    /**
     * Set only when the saver reports SAVED for savingFilename, so a cancelled or failed save
     * leaves needsSave true.
     */
    private long lastSavedTime;
    /**
     * Name of the load in flight, or empty. loadCache ignores a repeat request for the same name
     * until a loader handler clears it.
     */
    private String loadingFilename;
    /**
     * Name of the save in flight, or empty. startSave skips a second save of the same name until a
     * saver outcome clears it.
     */
    private String savingFilename;
    /**
     * Downloads started in the foreground and not yet finished. The handlers that count it down
     * never leave it below zero.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    LocalBroadcastManager localBroadcastManager;

    // Stored as <filename, cache>.
    private static Map<String, AudioCacheMap> sCaches;

    /**
     * Relays AudioCacheMap delete results. The cookie becomes the FROM_URI extra of the DELETED
     * broadcast or the FILE extra of the error, and the path is formatted into the error string.
     */
    private AudioCacheMap.DeleteCallback deleteListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleted(String cookie, String path, boolean success) {
            if (success) {
                broadcastDeleted(cookie, path);
            } else {
                broadcastErrorMessage(cookie, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run top to bottom, so deleteListener above is already set here.
     * cacheListener below is not yet set, which is why onCreate attaches it.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
    /**
     * Installed on every map that becomes current. Each change is announced with the state's enum
     * name as STATUS and the item key as FILE.
     */
    private StatusListener cacheListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String cookie, CacheItem.CacheState state) {
            // Only records the change time; saving happens later.
            lastModifiedTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.example.chrisbrownsongs.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.chrisbrownsongs.extra.STATUS", state.name());
            intent.putExtra("com.example.chrisbrownsongs.extra.FILE", cookie);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(cookie, state);
            }
        }
    };
    @Override
    public void onCreate() {
        super.onCreate();
        // Every send and registration below goes through this instance, so it must be fetched
        // before the receivers are set up.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Set up before enqueueDownload or deleteCache can run, since both check
        // ConnectivityUtils.isAvailable.
        ConnectivityUtils.init(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O on. The id audio_cache must match the one passed to
        // the builder in getNotificationBuilder, or the notification is not shown on those
        // versions.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            android.app.NotificationChannel channel = new android.app.NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    android.app.NotificationManager.IMPORTANCE_LOW);
            // Keeps the download notice quiet: no badge, lights or vibration, and hidden on the
            // lock screen.
            channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or one equal to AudioCacheMap.EMPTY. The listener is attached
        // either way, since the field initializer could not do it.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        cache.statusListener = cacheListener;

        // Each receiver is created and registered once, and onDestroy unregisters it and sets the
        // field back to null. The five downloader actions share one receiver, which tells them
        // apart by action.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.chrisbrownsongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.chrisbrownsongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.chrisbrownsongs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.chrisbrownsongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.chrisbrownsongs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        // savingFilename starts empty here, so no save counts as in flight.
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.chrisbrownsongs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.chrisbrownsongs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.chrisbrownsongs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }
        // loadingFilename likewise starts empty, so the first loadCache call is not mistaken for a
        // repeat.
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.chrisbrownsongs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.chrisbrownsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.chrisbrownsongs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.chrisbrownsongs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        // Hears the updater, which records downloads whose tagged map is no longer the current
        // one.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.chrisbrownsongs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.chrisbrownsongs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.chrisbrownsongs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built around this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent){
        // Returning true makes the system call onRebind instead of onBind when clients bind again
        // after all have unbound.
        return true;
    }

    /**
     * The capacity given to each new AudioCacheMap in this class and in its loader and updater.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Sent both for downloads recorded in the current map and for those the updater recorded
     * elsewhere.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.chrisbrownsongs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.chrisbrownsongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.chrisbrownsongs.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Sent instead of starting a download when the URL is already downloaded and its file is still
     * on disk.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.chrisbrownsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.chrisbrownsongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.chrisbrownsongs.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Announced after a plain load for the current name, or after a merge-and-delete, finishes.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.chrisbrownsongs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.chrisbrownsongs.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Used by both the loader and saver handlers, so listeners see one action for a cancelled load
     * and a cancelled save.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.chrisbrownsongs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.chrisbrownsongs.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.chrisbrownsongs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.chrisbrownsongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.chrisbrownsongs.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Unlike broadcastErrorMessage, this sends an empty FILE extra and no ERROR_MESSAGE, so
     * receivers cannot tell which file failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.chrisbrownsongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.chrisbrownsongs.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.example.chrisbrownsongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.chrisbrownsongs.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.chrisbrownsongs.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void startForegroundNotification(Notification notification) {
        // Every enqueueDownload call that hands a URL to FileDownloader adds one here and keeps the
        // service in the foreground. The DOWNLOADED, CANCELLED and ERROR handlers count back down.
        // Only at zero is the cache saved and the foreground state dropped.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }
    /**
     * Starts a save of the current map only when needsSave is true. With an empty currentFilename,
     * startSave does nothing.
     */
    private void saveIfChanged() {
        if (needsSave()) {
            startSave(currentFilename, cache);
        }
    }
    /**
     * Saves the current map under the given name, which differs from currentFilename when
     * SAVE_CACHE names another file.
     */
    private void saveCache(String filename) {
        startSave(filename, cache);
    }
    /**
     * Needs a non-empty name and a map, and skips a name already being saved. The map is
     * registered under the name before the saver starts, because the intent carries only the
     * filename. On Android O and later, startForegroundService obliges the started service to call
     * startForeground shortly after it starts.
     */
    private void startSave(String filename, AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0)) {
            if ((cache != null) && !filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, cache);
                intent.putExtra("com.example.chrisbrownsongs.extra.FILENAME", filename);
                savingFilename = filename;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Starts the loader unless the same name is already loading. A deferred load of this name is
     * dropped from pendingFilename, since it is now running. The result arrives through
     * AudioCacheLoaderReceiver.
     */
    final void loadCache(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.chrisbrownsongs.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                if (filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }
    /**
     * A null map removes the name's entry instead of storing it, and an empty or null name is
     * ignored. Example: registerCache("a", m) then registerCache("a", null) leaves no entry for
     * "a".
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0)) {
            if (sCaches == null) {
                sCaches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (sCaches != null) {
                if (cache != null) {
                    sCaches.put(filename, cache);
                } else {
                    if (sCaches.containsKey(filename)) {
                        sCaches.remove(filename);
                    }
                }
            }
        }
    }
    /**
     * Returns null for an empty name, before any registration, or when nothing is stored under the
     * name.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;
        if ((filename != null) && (filename.length() > 0)) {
            if (sCaches != null) {
                cache = sCaches.get(filename);
            }
        }
        return cache;
    }
    /**
     * Asks the loader to read a saved cache with MERGE_AND_DELETE set, so AudioCacheLoaderReceiver
     * can fold the current map into it and delete its file. Names marked not found in preferences,
     * and the current name, are skipped.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            if (!isMarkedNotFound(this, filename)) {
                if (!filename.equals(currentFilename)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.example.chrisbrownsongs.extra.FILENAME", filename);
                    intent.putExtra("com.example.chrisbrownsongs.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }
    /**
     * Keeps the outgoing map registered under its own name and saves it there before
     * setCurrentCache moves on.
     */
    private void flushCurrent() {
        registerCache(currentFilename, cache);
        saveCache(currentFilename);
    }
    /**
     * A map already registered under the name is reused, and its listeners are rewired to this
     * service. Otherwise an empty map is created, registered, and the loader is asked for saved
     * state. wantLoad decides whether the outgoing map's entries are merged into the new one.
     */
    private void switchCache(String filename, boolean wantLoad) {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            AudioCacheMap oldCache = cache;
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cache.statusListener = cacheListener;
            // The fresh map copies the outgoing map's entries before the cache field stops
            // pointing at the outgoing one.
            if (wantLoad && (oldCache != null)) {
                cache.merge(oldCache);
            }
            // Registered before loading, so the LOADED handler's own switchCache call finds a map
            // under this name.
            registerCache(filename, cache);
            // Load any previously saved state for this filename.
            loadCache(filename);
        } else {
            // Rewiring both callbacks makes status changes and deletes on the reused map reach
            // this instance's broadcasts.
            newCache.deleteCallback = deleteListener;
            newCache.statusListener = cacheListener;
            // The identity check stops a map merging into itself when the current map is the one
            // registered under this name.
            if (wantLoad && (cache != null) && (newCache != cache)) {
                // Carry over the entries of the cache being replaced.
                newCache.merge(cache);
            }
            cache = newCache;
        }
        // Set last. The LOADED handler acts only on a filename equal to currentFilename, and that
        // broadcast is handled after this method has returned.
        currentFilename = filename;
    }
    /**
     * Empty names are ignored, and the current name returns early. When the current map has no
     * name, its entries are merged into the target. Otherwise the current map is flushed under its
     * own name first and the switch does not merge. Example: going from "" to "a" merges, while
     * going from "a" to "b" saves "a" and starts "b" separately. A null cache skips both steps and
     * switches without merging.
     */
    public final void setCurrentCache(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if ((currentFilename == null) || (currentFilename.length() <= 0)) {
                    switchCache(filename, true);
                    return;
                }
                flushCurrent();
            }
            switchCache(filename, false);
        }
    }
    /**
     * Both times start at zero, so nothing is saved until a status change, load or merge sets
     * lastModifiedTime. Example: a change at 1000 ms and a save confirmed at 1500 give false; a
     * change at 2000 makes it true again.
     */
    private boolean needsSave() {
        return lastModifiedTime > lastSavedTime;
    }
    /**
     * URLs started here, or heard to be downloading, whose outcome has not arrived. Each outcome
     * handler removes its URL and sets the set back to null once it is empty.
     */
    private Set<String> pendingUrls;
    private void addPending(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<String>();
        }
        pendingUrls.add(url);
    }
    /**
     * False for a null URL or when nothing is pending.
     */
    final boolean isPending(String url) {
        return (pendingUrls != null) && (url != null) && pendingUrls.contains(url);
    }
    /**
     * A plain request: the already-downloaded check applies and no auto-play is sent.
     */
    public final boolean download(String url) {
        return enqueueDownload(url, false, false, null);
    }
    /**
     * Built once and reused for the foreground notice and every progress update, so later
     * setContentText and setProgress calls change the same builder.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat
                .Builder(getApplicationContext(), "audio_cache")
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
     * Returns true when the URL is already pending, already on disk, or handed to FileDownloader.
     * Returns false for a null or empty URL, no map, or no connectivity. postAction true skips the
     * already-downloaded check. wantProgress is sent as the AUTOPLAY extra, which later decides
     * whether autoPlay is fired.
     */
    public final boolean enqueueDownload(String url, boolean postAction, boolean wantProgress, PendingIntent autoPlay) {
        // A second request for an unfinished URL starts nothing and adds no count.
        if (isPending(url)) {
            return true;
        }
        if ((cache != null) && (url != null) && (url.length() > 0)) {
            // A downloaded item whose file has gone from disk falls through and is fetched again.
            if (!postAction && cache.isDownloaded(url)) {
                String path = cache.getFilePath(url);
                File file = new File(path);
                if (file.exists()) {
                    cache.setState(url, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(url, path);
                    return true;
                }
            }
            // Without connectivity the method returns false and leaves the item's state as it was.
            if (ConnectivityUtils.isAvailable()) {
                cache.setState(url, CacheItem.CacheState.QUEUED);
                // The directory is created before a path inside it is assigned, and the stored
                // path is then read back for TO_PATH.
                new File(cache.getDirectory()).mkdirs();
                String queuedPath = cache.createFilePath(url);
                cache.setFilePath(url, queuedPath);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.example.chrisbrownsongs.extra.FROM_URI", url);
                downloadIntent.putExtra("com.example.chrisbrownsongs.extra.TO_PATH", cache.getFilePath(url));
                downloadIntent.putExtra("com.example.chrisbrownsongs.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.example.chrisbrownsongs.extra.AUTOPLAY", wantProgress);
                // Tags the request with the current map's name, so replies reach that map or,
                // after a switch, go to the updater.
                downloadIntent.putExtra("com.example.chrisbrownsongs.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.example.chrisbrownsongs.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlay != null) {
                    downloadIntent.putExtra("com.example.chrisbrownsongs.extra.AUTOPLAY_INTENT", autoPlay);
                }
                downloadIntent.putExtra("com.example.chrisbrownsongs.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<String>();
                unacceptable.add("text/html");
                downloadIntent.putStringArrayListExtra("com.example.chrisbrownsongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                // Counted and put in the foreground before the downloader starts. The URL is
                // marked pending afterwards, so the outcome handlers count it back down.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(downloadIntent);
                addPending(url);
                return true;
            }
        }
        return false;
    }
    /**
     * Only QUEUED or DOWNLOADING items get a cancel request. The state change and count-down
     * happen only when FileDownloaderReceiver hears CANCELLED.
     */
    public final void cancelDownload(String url) {
        if ((cache != null) && (url != null) && (url.length() > 0)) {
            CacheItem.CacheState state = cache.getState(url);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.example.chrisbrownsongs.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.example.chrisbrownsongs.extra.FROM_URI", url);
                cancelIntent.putExtra("com.example.chrisbrownsongs.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.example.chrisbrownsongs.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }
    /**
     * Returns true whenever the item is downloaded, even if its path is empty or its file is gone,
     * and before the background delete finishes. Returns false when offline, with no map, or for
     * an item not downloaded.
     */
    public final boolean deleteCache(String url) {
        if ((cache != null) && (url != null) && (url.length() > 0) && ConnectivityUtils.isAvailable()) {
            if (cache.isDownloaded(url)) {
                final String path = cache.getFilePath(url);
                if ((path != null) && (path.length() > 0)) {
                    File file = new File(path);
                    if (file.exists()) {
                        // Delete and set state to READY on success.
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                            @Override
                            public final void onResult(boolean successful) {
                                if (successful) {
                                    cache.setFileFlag(url, false);
                                    cache.setState(url, CacheItem.CacheState.READY);
                                    broadcastDeleted(url, path);
                                } else {
                                    broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleteTask.execute(path);
                    } else {
                        // File vanished from under us?
                        cache.setFileFlag(url, false);
                        cache.setState(url, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * These accessors fall back to an empty string, CacheItem.empty(), false or a no-op when cache
     * is null, as it is after onDestroy.
     */
    public final String getCacheDirectory() {
        String path = "";
        if (cache != null) {
            path = cache.getDirectory();
        }
        return path;
    }

    public final CacheItem getCacheItem(String key) {
        CacheItem item = CacheItem.empty();
        if (cache != null) {
            item = cache.getItem(key);
        }
        return item;
    }
    public final boolean isCached(String key) {
        boolean cached = false;
        if (cache != null) {
            cached = cache.isCached(key);
        }
        return cached;
    }
    public final boolean isDownloaded(String key) {
        boolean downloaded = false;
        if (cache != null) {
            downloaded = cache.isDownloaded(key);
        }
        return downloaded;
    }
    public final void setFileFlag(String key, boolean flag) {
        if (cache != null) {
            cache.setFileFlag(key, flag);
        }
    }
    public final void setFileSize(String key, int size) {
        if (cache != null) {
            cache.setFileSize(key, size);
        }
    }
    public final void setFileState(String key, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setState(key, state);
        }
    }
    public final void setFileSizeAndState(String key, int size, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setFileSizeAndState(key, size, state);
        }
    }
    public final String getFilePath(String key) {
        String filePath = "";
        if (cache != null) {
            filePath = cache.getFilePath(key);
        }
        return filePath;
    }
    public final String getFileSource(String key) {
        String fileSource = "";
        if (cache != null) {
            fileSource = cache.getFileSource(key);
        }
        return fileSource;
    }
    /**
     * An event counts for this map when it was tagged with the current name or its URL is already
     * in the map. The action checks are separate ifs, but an intent has one action, so at most one
     * branch runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.example.chrisbrownsongs.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCache = (filename != null) && filename.equals(currentFilename);
            if ("com.example.chrisbrownsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.example.chrisbrownsongs.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    // Marking the URL pending here lets the outcome handler count it down even if
                    // it was not queued through this instance's enqueueDownload.
                    if (isCurrentCache || cache.isCached(url)) {
                        String path = intent.getStringExtra("com.example.chrisbrownsongs.extra.TO_PATH");
                        cache.setState(url, CacheItem.CacheState.DOWNLOADING);
                        addPending(url);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.example.chrisbrownsongs.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.example.chrisbrownsongs.extra.FROM_URI", url);
                        broadcast.putExtra("com.example.chrisbrownsongs.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            if ("com.example.chrisbrownsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.example.chrisbrownsongs.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (isCurrentCache || cache.isCached(url)) {
                        String path = intent.getStringExtra("com.example.chrisbrownsongs.extra.TO_PATH");
                        cache.setFileFlag(url, true);
                        cache.setState(url, CacheItem.CacheState.DOWNLOADED);
                        // The wantProgress flag from enqueueDownload comes back as AUTOPLAY, and
                        // only then is the caller's PendingIntent fired. A cancelled PendingIntent
                        // is ignored.
                        if (intent.getBooleanExtra("com.example.chrisbrownsongs.extra.AUTOPLAY", false)) {
                            PendingIntent postIntent = intent.getParcelableExtra("com.example.chrisbrownsongs.extra.AUTOPLAY_INTENT");
                            if (postIntent != null) {
                                try {
                                    postIntent.send();
                                } catch (PendingIntent.CanceledException cx) {}
                            }
                        }
                        // Read before the URL is removed below, or isPending would already be
                        // false. Example: two queued downloads leave the count at 2. The first
                        // DOWNLOADED drops it to 1 and the service stays in the foreground. The
                        // second reaches 0, saves if needed and leaves the foreground.
                        boolean wasPending = isCurrentCache || isPending(url);
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(url, path);
                        if (wasPending) {
                            --activeDownloads;
                            // The clamp holds the counter at zero when count-downs outnumber
                            // starts, as they can when DOWNLOADING marked a URL pending that
                            // enqueueDownload never counted.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Also runs after the branch above when the URL was found in the current map
                    // under another tag. That branch already removed the URL from pending, so the
                    // updater's SAVED reply then only broadcasts DOWNLOADED.
                    if (!isCurrentCache) {
                        // Let the updater record the download in the cache it belongs to.
                        String path = intent.getStringExtra("com.example.chrisbrownsongs.extra.TO_PATH");
                        if ((filename != null) && !filename.isEmpty()) {
                            if ((url != null) && !url.isEmpty()) {
                                if ((path != null) && !path.isEmpty()) {
                                    Intent serviceIntent = new Intent("com.example.chrisbrownsongs.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                        getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        // All original extras are copied, so AUTOPLAY and
                                        // AUTOPLAY_INTENT travel with the request.
                                        // AudioCacheUpdaterReceiver reads the same extras from the
                                        // SAVED reply.
                                        serviceIntent.putExtras(intent.getExtras());
                                    }
                                    serviceIntent.putExtra("com.example.chrisbrownsongs.extra.AUDIO_CACHE_FILENAME", filename);
                                    serviceIntent.putExtra("com.example.chrisbrownsongs.extra.KEY", url);
                                    serviceIntent.putExtra("com.example.chrisbrownsongs.extra.PATH", path);
                                    ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                                }
                            }
                        }
                    }
                }
            }
            if ("com.example.chrisbrownsongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.example.chrisbrownsongs.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (isCurrentCache || cache.isCached(url)) {
                        long at = intent.getLongExtra("com.example.chrisbrownsongs.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.example.chrisbrownsongs.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.example.chrisbrownsongs.extra.TO_PATH");
                        String filePart = "";
                        if (path != null) {
                            // Shows only the file name: "/music/a.mp3" gives "a.mp3", "dir\b.mp3"
                            // with no slash gives "b.mp3", and a path with neither separator is
                            // shown whole.
                            int index = path.lastIndexOf('/');
                            if (index < 0) {
                                index = path.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                filePart = path.substring(index + 1);
                            } else {
                                filePart = path;
                            }
                        }
                        NotificationCompat.Builder progress = getNotificationBuilder();
                        progress.setContentText(filePart).setProgress((int)total, (int)at, false);
                        Notification notification = progress.build();
                        // Posted under the same id as the foreground notice, so it updates that
                        // notice instead of adding another.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.example.chrisbrownsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.example.chrisbrownsongs.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (isCurrentCache || cache.isCached(url)) {
                        // The state is recorded whether or not the URL was pending. Only a pending
                        // or current-tagged URL is removed and counted down.
                        cache.setState(url, CacheItem.CacheState.CANCELLED);
                        boolean wasPending = isCurrentCache || isPending(url);
                        if (wasPending) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(url);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.example.chrisbrownsongs.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.example.chrisbrownsongs.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (isCurrentCache || cache.isCached(url)) {
                        cache.setState(url, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.example.chrisbrownsongs.extra.ERROR_MESSAGE");
                        // When the downloader supplied a message, the error carries it together
                        // with the URL. Without one, broadcastError sends neither.
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.example.chrisbrownsongs.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.example.chrisbrownsongs.extra.ERROR_MESSAGE", errorMessage);
                            broadcast.putExtra("com.example.chrisbrownsongs.extra.FILE", url);
                            localBroadcastManager.sendBroadcast(broadcast);
                        } else {
                            broadcastError();
                        }
                        boolean wasPending = isCurrentCache || isPending(url);
                        if (wasPending) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(url);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Hears the updater started by FileDownloaderReceiver for downloads tagged with another map's
     * name. All three outcomes count a pending key down, and only SAVED also broadcasts
     * DOWNLOADED, pending or not.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.chrisbrownsongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.chrisbrownsongs.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.example.chrisbrownsongs.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.example.chrisbrownsongs.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.example.chrisbrownsongs.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException cx) {}
                        }
                    }
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            if ("com.example.chrisbrownsongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.chrisbrownsongs.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.example.chrisbrownsongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.chrisbrownsongs.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    /**
     * Handles replies to loadCache and mergeAndDelete; the MERGE_AND_DELETE extra in the reply
     * tells them apart.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.chrisbrownsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.chrisbrownsongs.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    boolean merge = intent.getBooleanExtra("com.example.chrisbrownsongs.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        boolean success = false;
                        if ((filename != null) && (filename.length() > 0)) {
                            if (!filename.equals(currentFilename)) {
                                // The read map is taken from the static registry. If none is
                                // registered under filename, success stays false and nothing is
                                // broadcast.
                                AudioCacheMap oldCache = getCache(filename);
                                if (oldCache != null) {
                                    success = true;
                                    if (oldCache != null) {
                                        oldCache.deleteCallback = deleteListener;
                                        oldCache.statusListener = cacheListener;
                                        if ((oldCache != cache) && (cache != null)) {
                                            // The current map's entries go into the loaded map,
                                            // which then replaces the current one and is
                                            // registered under currentFilename.
                                            oldCache.merge(cache);
                                        }
                                        cache = oldCache;
                                        registerCache(currentFilename, cache);
                                    }
                                    // The merged file is looked up by name in the app's private
                                    // files directory and deleted in the background.
                                    File oldFile = getFileStreamPath(filename);
                                    final String path = oldFile.getAbsolutePath();
                                    boolean exists = oldFile.exists();
                                    if (exists) {
                                        // Delete the merged file; the result is ignored.
                                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                            @Override
                                            public final void onResult(final boolean successful) {}
                                        });
                                        deleteTask.execute(path);
                                    }
                                    // The mark lives in SharedPreferences, so later mergeAndDelete
                                    // calls for this name return early even after a restart. The
                                    // map is also dropped from the registry.
                                    markNotFound(AudioCacheService.this, filename);
                                    if ((filename != null) && (filename.length() > 0)) {
                                        if (sCaches != null) {
                                            if (sCaches.containsKey(filename)) {
                                                sCaches.remove(filename);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if (success) {
                            // Counts as a change, so the merged map is saved by the next
                            // saveIfChanged.
                            lastModifiedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load is applied only if its name is still current. switchCache
                        // then takes the loader's map from the registry if one was stored there,
                        // and folds the current entries into it. If the registered map is still
                        // the current one, nothing is merged.
                        if (filename.equals(currentFilename)) {
                            switchCache(filename, true);
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }
                            lastModifiedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            }
            // CANCELLED, FILE_NOT_FOUND and ERROR matter only for the name being loaded. Clearing
            // loadingFilename lets loadCache start that name again.
            if ("com.example.chrisbrownsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.chrisbrownsongs.extra.FILENAME");
                if ((filename != null) && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            if ("com.example.chrisbrownsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.chrisbrownsongs.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.example.chrisbrownsongs.extra.MERGE_AND_DELETE", false);
                // For a merge request, a missing file is remembered so mergeAndDelete stops asking
                // for it. A merge error is dropped without a broadcast.
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            if ("com.example.chrisbrownsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.chrisbrownsongs.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.example.chrisbrownsongs.extra.MERGE_AND_DELETE", false);
                if (!merge) {
                    if ((filename != null) && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }
    /**
     * Each outcome applies only to the name being saved and frees savingFilename. Any load waiting
     * in pendingFilename starts next, so the deferred load follows the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.chrisbrownsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.chrisbrownsongs.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    // Only SAVED updates lastSavedTime. After CANCELLED or ERROR, needsSave stays
                    // true and the next saveIfChanged tries again.
                    lastSavedTime = System.currentTimeMillis();
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.example.chrisbrownsongs.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.example.chrisbrownsongs.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcast);
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            if ("com.example.chrisbrownsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.chrisbrownsongs.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            if ("com.example.chrisbrownsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.chrisbrownsongs.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }
    /**
     * Dispatches on action. START does nothing more, and SAVE_CACHE and LOAD_CACHE fall back to
     * currentFilename when FILENAME is empty. DOWNLOAD maps OVERWRITE to postAction and AUTOPLAY
     * to wantProgress, and DELETE calls deleteCache. SET_ITEM and unrecognised actions change
     * nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!action.equals("com.example.chrisbrownsongs.AudioCache.action.START")) {
            if (action.equals("com.example.chrisbrownsongs.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.example.chrisbrownsongs.extra.FILENAME");
                if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
                // With ONLY_IF_CHANGED true, the save is skipped when needsSave is false; without
                // it the map is saved regardless.
                boolean onlyIfChanged = intent.getBooleanExtra("com.example.chrisbrownsongs.extra.ONLY_IF_CHANGED", false);
                if (!onlyIfChanged || needsSave()) {
                    saveCache(filename);
                }
            } else {
                if (action.equals("com.example.chrisbrownsongs.AudioCache.action.LOAD_CACHE")) {
                    String filename = intent.getStringExtra("com.example.chrisbrownsongs.extra.FILENAME");
                    if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {
                        filename = currentFilename;
                    }
                    loadCache(filename);
                } else {
                    if (action.equals("com.example.chrisbrownsongs.AudioCache.action.SET_ITEM")) {
                    } else {
                        if (action.equals("com.example.chrisbrownsongs.AudioCache.action.DOWNLOAD")) {
                            enqueueDownload(intent.getStringExtra("com.example.chrisbrownsongs.extra.FROM_URI"),
                                intent.getBooleanExtra("com.example.chrisbrownsongs.extra.OVERWRITE", false),
                                intent.getBooleanExtra("com.example.chrisbrownsongs.extra.AUTOPLAY", false),
                                intent.getParcelableExtra("com.example.chrisbrownsongs.extra.AUTOPLAY_INTENT"));
                        } else {
                            if (action.equals("com.example.chrisbrownsongs.AudioCache.action.DELETE")) {
                                deleteCache(intent.getStringExtra("com.example.chrisbrownsongs.extra.FROM_URI"));
                            }
                        }
                    }
                }
            }
        }
        // START_NOT_STICKY means that if the process is killed, the system does not recreate the
        // service until another start request arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no late broadcast touches the map after it is set to
        // null below.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run while cache is still set, because startSave needs the map and registers it
        // under currentFilename before the saver starts.
        saveIfChanged();
        // The map can stay in the static registry after this instance ends, so its callbacks are
        // detached. A later switchCache that reuses it rewires them.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        // From here on, the accessors return their defaults.
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    private StatusListener statusListener = null;
    /**
     * Stores a flag keyed by notfound_ plus the filename in the private AudioCacheService
     * preferences. apply writes it to disk in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    String key = "notfound_".concat(filename);
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }
    /**
     * Returns false for a null or empty name and for any name never marked.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        boolean isMarked = false;
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                String key = "notfound_".concat(filename);
                isMarked = prefs.getBoolean(key, false);
            }
        }
        return isMarked;
    }
}
