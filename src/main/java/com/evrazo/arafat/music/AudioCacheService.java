/*
 * Keeps an in-memory map of cached audio items for one named cache file and coordinates four
 * worker services (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) by
 * starting them with intents and reacting to their local broadcasts. Four inner receivers handle
 * those results; they are registered in onCreate and removed in onDestroy. Commands arrive as
 * onStartCommand actions or as direct calls through the binder, and outcomes go back out as
 * AudioCache local broadcasts plus an optional status listener. Shared state includes the current
 * file name, the active map and a static registry of maps by file name. The savingFile,
 * loadingFile and pendingFile guards serialise saves and loads, pendingDownloads and
 * activeDownloads keep the service in the foreground while downloads run, and change and save
 * timestamps decide when a save is due.
 */
package com.evrazo.arafat.music;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheController {
    /**
     * Static registry of maps keyed by cache file name, shared by every instance and created
     * lazily in registerMap. saveCache registers the map here before starting AudioCacheSaver, and
     * the intent carries only the file name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the cache file whose map is cacheMap; it stays empty until selectCache runs.
     * Receivers compare result file names against it to tell results for the current cache from
     * results for another one.
     */
    String currentFile = "";
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Name of the file whose save is in flight, or empty when none is. saveCache refuses a second
     * save of the same name, and loadCache defers loads while this is non-empty.
     */
    private String savingFile;
    /**
     * Name of the file whose load is in flight. loadCache refuses to start a load of the same name
     * twice, and loader results are matched against it.
     */
    private String loadingFile;
    /**
     * A load requested while a save was running; the saver receiver starts it once that save
     * finishes.
     */
    private String pendingFile = "";
    private long lastChangeTime;
    private long lastSavedTime;
    /**
     * Time at which the running save was started; it becomes lastSavedTime when that save reports
     * SAVED.
     */
    private long savingTime;
    /**
     * Items handed to FileDownloader or reported as DOWNLOADING and not yet finished. The set is
     * created lazily and set back to null when it empties, and isPending treats null as empty.
     */
    private Set<String> pendingDownloads;
    private CacheController.CacheStatusListener listener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads started through startForegroundNotification and not yet matched by a
     * completion, cancellation or error result. It is clamped at zero; when it reaches zero the
     * service saves if changed and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Given to each map this service owns. A successful delete broadcasts DELETED with both names,
     * and a failure broadcasts ERROR with a localized message naming the target path. It must stay
     * declared above cacheMap because field initializers run in textual order, and otherwise the
     * map would receive null.
     */
    private AudioCacheMap.DeleteCallback deleteListener = (String from, String to, boolean ok) -> {
        if (ok) {
            broadcastDeleted(from, to);
        } else {
            broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, to));
        }
    };
    /**
     * Built when the service object is constructed, without a status listener; onCreate attaches
     * broadcastListener to it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
    /**
     * Every status change reported by the map ends up here. It stamps lastChangeTime so that
     * hasUnsavedChanges turns true, broadcasts STATUS_CHANGE with the status name and the item,
     * and then forwards the change to the listener set through setStatusListener. It reads
     * broadcastManager, which onCreate assigns before attaching this listener.
     */
    private CacheController.CacheStatusListener broadcastListener = (String item, CacheItem.CacheStatus status) -> {
        lastChangeTime = System.currentTimeMillis();

        Intent intent = new Intent();
        intent.setAction("com.example.music.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.music.extra.STATUS", status.name());
        intent.putExtra("com.example.music.extra.FILE", item);
        this.broadcastManager.sendBroadcast(intent);

        if (this.listener != null) {
            this.listener.onStatusChanged(item, status);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        // download asks ConnectivityChecker.isConnected before starting any transfer, so the
        // checker is initialised here.
        ConnectivityChecker.init(this);
        this.notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26, so older versions skip this. The id "audio_cache" must
        // match the one used in getNotificationBuilder. The channel is kept quiet: low importance,
        // hidden on the lock screen, and no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // The map made at construction is reused; a new one is built only if that field is null or
        // holds the shared EMPTY map.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }

        this.cacheMap.statusListener = this.broadcastListener;

        // Each receiver is created and registered once, guarded by its null check. Its filter
        // lists the worker's result actions and the DEFAULT category, which the workers' intents
        // are expected to carry, because a filter only matches an intent whose categories it
        // contains.
        if (this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.music.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.example.music.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.example.music.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.example.music.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.music.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }

        if (this.saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.music.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.example.music.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.example.music.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, intentFilter);
                // Starts with no save in flight, so the first saveCache and loadCache calls are
                // not blocked or deferred.
                this.savingFile = "";
            }
        }

        if (this.loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.music.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.example.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.example.music.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.music.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
                // Starts with no load in flight, so the first loadCache for any file is allowed
                // through.
                this.loadingFile = "";
            }
        }

        if (this.updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.music.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.example.music.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.example.music.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so that no worker result reaches a service that is
        // being torn down.
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFile = "";
        }

        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }

        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // This may start AudioCacheSaver for the current file. The map stays reachable through the
        // static registry after cacheMap is cleared below.
        this.saveIfChanged();

        // The map may outlive this service in the static registry, so its callbacks into this
        // instance are detached.
        if (this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteCallback = null;
        }
        this.cacheMap = null;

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

    @Override
    public IBinder onBind(Intent intent) {
        // Clients that bind get this instance wrapped in a ServiceBinder and call its public
        // methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. START and SET_ITEM only ensure that the service is running.
        // Every other action reads its extras and hands off to the matching method.
        String action = intent.getAction();

        if (action.equals("com.example.music.AudioCache.action.START")) {
        } else if (action.equals("com.example.music.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.music.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file. If both are empty,
            // saveCache ignores the request.
            if ((filename == null || filename.length() == 0) &&
                    this.currentFile != null && this.currentFile.length() > 0) {
                filename = this.currentFile;
            }
            // With ONLY_IF_CHANGED set to true, the save happens only when a change is newer than
            // the last confirmed save. Without it, the save is unconditional.
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.music.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || this.hasUnsavedChanges()) {
                this.saveCache(filename);
            }
        } else if (action.equals("com.example.music.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.music.extra.FILENAME");
            // Another file is made current first, so that its LOADED result is taken.
            if (filename != null && filename.length() > 0 && !filename.equals(this.currentFile)) {
                this.selectCache(filename, false);
            }
            if ((filename == null || filename.length() == 0) &&
                    this.currentFile != null && this.currentFile.length() > 0) {
                filename = this.currentFile;
            }
            // When selectCache above already started a load of this file, this second call finds
            // it equal to loadingFile and does nothing. If a save is running, both calls store the
            // same name in pendingFile.
            this.loadCache(filename);
        } else if (action.equals("com.example.music.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.example.music.AudioCache.action.DOWNLOAD")) {
            final String item = intent.getStringExtra("com.example.music.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.example.music.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.example.music.extra.AUTOPLAY", false);
            // The autoplay PendingIntent rides along to FileDownloader and is fired by the
            // receiver when the download completes.
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.music.extra.AUTOPLAY_INTENT");

            this.download(item, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.example.music.AudioCache.action.DELETE")) {
            final String item = intent.getStringExtra("com.example.music.extra.FROM_URI");
            this.deleteItem(item);
        }

        // The system does not recreate this service with a null intent after killing it; a new
        // command is needed to start it again.
        return Service.START_NOT_STICKY;
    }

    static int defaultCacheSize() {
        // Size passed to the constructor of every AudioCacheMap this service creates.
        return 1024;
    }

    /**
     * Ignores an empty name. A null cache removes the entry instead of storing it, which is
     * required because ConcurrentHashMap rejects null values.
     */
    public static void registerMap(String cacheFile, AudioCacheMap cache) {
        if (cacheFile != null && cacheFile.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(cacheFile, cache);
                } else {
                    cacheMaps.remove(cacheFile);
                }
            }
        }
    }

    /**
     * Records in the private "AudioCacheService" preferences that a cache file is gone, under the
     * key "notfound_" followed by the file name; for example, "old.cache" becomes
     * "notfound_old.cache". apply writes the value asynchronously.
     */
    private static void markNotFound(Context context, String cacheFile) {
        if (cacheFile != null && cacheFile.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + cacheFile, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Does nothing for an empty name, a null map, or a name equal to savingFile. For example, if
     * "a" is saving, a second save of "a" is dropped. A save of "b" starts and replaces
     * savingFile, so a later SAVED result for "a" no longer matches.
     * ContextCompat.startForegroundService uses the foreground variant on API 26 and above and a
     * plain startService below.
     */
    private void saveCache(String cacheFile, AudioCacheMap cache) {
        if (cacheFile != null && cacheFile.length() > 0 &&
                cache != null &&
                !cacheFile.equals(this.savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerMap(cacheFile, cache);
            intent.putExtra("com.example.music.extra.FILENAME", cacheFile);
            this.savingFile = cacheFile;
            this.savingTime = System.currentTimeMillis();
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns null for an empty name or when nothing has been registered yet.
     */
    public static AudioCacheMap getMap(String cacheFile) {
        if (cacheFile != null && cacheFile.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(cacheFile);
        }
        return null;
    }

    private void saveIfChanged() {
        // Writes the current map under currentFile; saveCache skips it if currentFile is empty.
        if (this.hasUnsavedChanges()) {
            this.saveCache(this.currentFile, this.cacheMap);
        }
    }

    private void broadcastAlreadyInCache(String item, String cachePath) {
        Intent intent = new Intent();
        intent.setAction("com.example.music.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.music.extra.FROM_URI", item);
        intent.putExtra("com.example.music.extra.TO_PATH", cachePath);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The cache has unsaved changes while the last status change or merge is newer than the last
     * save this service confirmed. lastChangeTime is bumped by broadcastListener and by a
     * successful load. lastSavedTime is set only when AudioCacheSaver reports SAVED for
     * savingFile, to the time that save started.
     */
    private boolean hasUnsavedChanges() {
        return this.lastChangeTime > this.lastSavedTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so each progress update edits the same notification. The channel
        // id matches the channel made in onCreate, and setOnlyAlertOnce keeps repeated updates
        // silent.
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    private void startForegroundNotification(Notification notification) {
        // Each call counts one download. The same notification id is used by the PROGRESS handler,
        // so progress updates replace this notification instead of adding new ones.
        ++this.activeDownloads;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    private void addPending(String item) {
        if (this.pendingDownloads == null) {
            // ArraySet collapses duplicates. An item added by both download and the DOWNLOADING
            // handler is held once, so a single removal clears it.
            this.pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        this.pendingDownloads.add(item);
    }

    final void saveCache(String cacheFile) {
        // Saves the active map under the given name, which need not be currentFile.
        this.saveCache(cacheFile, this.cacheMap);
    }

    public final void setItemProgress(String item, int progress) {
        // These item setters do nothing when no map exists, as after onDestroy.
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(item, progress);
        }
    }

    public final void setItemProgressStatus(String item, int progress, CacheItem.CacheStatus status) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(item, progress, status);
        }
    }

    public final void setItemStatus(String item, CacheItem.CacheStatus status) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(item, status);
        }
    }

    /**
     * Reports a finished download with the source URI and the destination path; the receivers use
     * it for both direct and updater-completed downloads.
     */
    final void broadcastDownloaded(String item, String destFile) {
        Intent intent = new Intent();
        intent.setAction("com.example.music.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.music.extra.FROM_URI", item);
        intent.putExtra("com.example.music.extra.TO_PATH", destFile);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Makes cacheFile the current cache. If no map is registered for it yet, an empty one is
     * registered and loaded from disk; the loader's LOADED result calls back in here, this time
     * finding the map. mergePreviousMap decides whether entries of the previous map are merged
     * into the selected one.
     */
    final void selectCache(String cacheFile, boolean mergePreviousMap) {
        AudioCacheMap map = getMap(cacheFile);
        if (map == null) {
            // The fresh map replaces cacheMap at once and gets broadcastListener, so status
            // changes made before the load returns are still reported.
            this.cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
            this.cacheMap.statusListener = broadcastListener;
            registerMap(cacheFile, this.cacheMap);
            this.loadCache(cacheFile);
        } else {
            // A map found in the registry may have had its callbacks cleared by onDestroy, so this
            // service's listeners are attached again before it becomes current.
            map.deleteCallback = this.deleteListener;
            map.statusListener = broadcastListener;
            if (mergePreviousMap) {
                // Merging is skipped when the registered map is already the current one, because a
                // map is never merged into itself.
                if (this.cacheMap != null && map != this.cacheMap) {
                    map.merge(this.cacheMap);
                }
            }
            this.cacheMap = map;
        }
        // Set in both branches after cacheMap changes, so later results tagged with this name are
        // treated as current.
        this.currentFile = cacheFile;
    }

    /**
     * Returns true when the item is already pending, already cached with its file on disk, or
     * handed to FileDownloader. Returns false when there is no map, the item is empty, or the
     * device is offline. For example, with overwrite false and a cached item whose file exists,
     * the status becomes READY, ALREADY_IN_CACHE is sent, and nothing downloads. If the file is
     * missing, the request falls through to a fresh download.
     */
    public final boolean download(String item, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // avoid downloading the same thing several times
        if (this.isPending(item)) {
            return true;
        }

        if (this.cacheMap == null || item == null || item.length() <= 0) {
            return false;
        }

        if (!overwrite && this.cacheMap.isCached(item)) {
            String cachePath = this.cacheMap.getPath(item);
            if (!new File(cachePath).exists()) {
                // completed but actual file missing somehow, download again
            } else {
                this.cacheMap.setStatus(item, CacheItem.CacheStatus.READY);
                this.broadcastAlreadyInCache(item, cachePath);
                return true;
            }
        }

        if (!ConnectivityChecker.isConnected()) {
            return false;
        }

        // Each download handed on raises activeDownloads and puts the service in the foreground.
        // Completion, cancellation or error broadcasts bring the count back down.
        this.startForegroundNotification(this.getNotificationBuilder()
                .setContentText("")
                .build());

        // QUEUED is set before the downloader starts, so listeners see the item queued before any
        // DOWNLOADING result arrives.
        this.cacheMap.setStatus(item, CacheItem.CacheStatus.QUEUED);

        // The cache directory is created if it is absent, and the mkdirs result is not checked.
        // The destination path is stored in the map first and then read back for the TO_PATH
        // extra.
        new File(this.cacheMap.getCacheDir()).mkdirs();
        String destFilepath = this.cacheMap.getDownloadPath(item);
        this.cacheMap.setPath(item, destFilepath);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.example.music.extra.FROM_URI", item);
        intent.putExtra("com.example.music.extra.TO_PATH", this.cacheMap.getPath(item));
        intent.putExtra("com.example.music.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.example.music.extra.AUTOPLAY", autoplay);
        // Tags the download with the cache file that was current at request time. The receiver
        // uses this tag to send results for a cache that is no longer current through
        // AudioCacheUpdater.
        intent.putExtra("com.example.music.extra.AUDIO_CACHE_FILENAME", this.currentFile);
        intent.putExtra("com.example.music.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.example.music.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra("com.example.music.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.example.music.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

        this.startService(intent);

        // Recorded after the start, so repeated requests for the same item return early from
        // isPending until a result arrives.
        this.addPending(item);

        return true;
    }

    @Override
    public void setStatusListener(CacheController.CacheStatusListener listener) {
        this.listener = listener;
    }

    public final String getCacheDirPath() {
        if (this.cacheMap != null) {
            return this.cacheMap.getCacheDir();
        }
        return "";
    }

    final void loadCache(String cacheFile) {
        // As with saving, a load already running for the same file is not started twice.
        // loadingFile is cleared by the loader receiver on the current file's LOADED, CANCELLED,
        // FILE_NOT_FOUND or ERROR result. A load that comes while a save is in flight is kept in
        // pendingFile, and the save's result starts it.
        if (this.savingFile != null && this.savingFile.length() > 0) {
            // Only the latest deferred load is kept: a second request during the same save
            // replaces the first. For example, while "a" saves, loadCache("b") stores "b"; SAVED
            // for "a" then starts "b".
            this.pendingFile = cacheFile;
        } else if (cacheFile != null && cacheFile.length() > 0 &&
                !cacheFile.equals(this.loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.music.extra.FILENAME", cacheFile);
            // loadingFile is set before the loader starts, so a repeat request for the same file
            // is refused from this point on.
            this.loadingFile = cacheFile;
            this.startService(intent);

            // The deferred load is cleared once it is started, whichever path started it.
            if (cacheFile.equals(this.pendingFile)) {
                this.pendingFile = "";
            }
        }
    }

    /**
     * Shared by deleteListener and deleteItem, so listeners get one DELETED format for both paths.
     */
    final void broadcastDeleted(String item, String oldDestFile) {
        Intent intent = new Intent();
        intent.setAction("com.example.music.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.music.extra.FROM_URI", item);
        intent.putExtra("com.example.music.extra.TO_PATH", oldDestFile);
        this.broadcastManager.sendBroadcast(intent);
    }

    public final void setItemMarked(String item, boolean marked) {
        if (this.cacheMap != null) {
            this.cacheMap.setMarked(item, marked);
        }
    }

    /**
     * This error has an empty FILE extra and no message. Save failures, loader failures and
     * downloader errors without a message all use it.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.music.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.music.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for delete failures; it carries both the item and a human-readable message.
     */
    final void broadcastErrorMessage(String item, String message) {
        Intent intent = new Intent();
        intent.setAction("com.example.music.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.music.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.music.extra.FILE", item);
        this.broadcastManager.sendBroadcast(intent);
    }

    final boolean isPending(String item) {
        // A null set or null item counts as not pending.
        return (this.pendingDownloads != null && item != null && this.pendingDownloads.contains(item));
    }

    public final boolean downloadItem(String item) {
        // Shorthand for download without overwrite, without autoplay and without an autoplay
        // intent.
        return this.download(item, false, false, null);
    }

    /**
     * Returns true for any cached item, even when the path is empty and nothing is done, and even
     * when the deletion finishes later. It returns false for an uncached item or when there is no
     * map.
     */
    public final boolean deleteItem(final String item) {
        if (this.cacheMap == null || item == null || item.length() <= 0) {
            return false;
        }
        if (this.cacheMap.isCached(item)) {
            final String path = this.cacheMap.getPath(item);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // The file is removed by FileDeleteTask with a callback. On success the item
                    // is unmarked, set to READY and reported as DELETED; on failure an ERROR with
                    // a message naming the path is sent.
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onFileDeleted(boolean result) {
                            if (result) {
                                cacheMap.setMarked(item, false);
                                cacheMap.setStatus(item, CacheItem.CacheStatus.READY);
                                broadcastDeleted(item, path);
                            } else {
                                broadcastErrorMessage(item, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    // If the file is already gone, the item is reset right away and no DELETED
                    // broadcast is sent.
                    this.cacheMap.setMarked(item, false);
                    this.cacheMap.setStatus(item, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final CacheItem getItem(String item) {
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(item);
        }
        // With no map, an empty CacheItem is returned instead of null.
        return CacheItem.empty();
    }

    public final boolean hasItem(String item) {
        if (this.cacheMap != null) {
            return this.cacheMap.has(item);
        }
        return false;
    }

    public final boolean isCached(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.isCached(key);
        }
        return false;
    }

    public final String getItemPath(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.getPath(key);
        }
        // Like the lookups above, this falls back to an empty string or false when no map exists.
        return "";
    }

    public final String getItemFileName(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.getFileName(key);
        }
        return "";
    }

    /**
     * Sent after a load or merge has been applied to the current cache.
     */
    final void broadcastLoaded(String cacheFile) {
        Intent intent = new Intent();
        intent.setAction("com.example.music.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.music.extra.FILENAME", cacheFile);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by saver and loader cancellations; it carries the cache file name.
     */
    final void broadcastCancelled(String cacheFile) {
        Intent intent = new Intent();
        intent.setAction("com.example.music.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.music.extra.FILENAME", cacheFile);
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the platform call onRebind, not onBind, when clients bind again.
        return true;
    }

    /**
     * Turns FileDownloader results into map updates, AudioCache broadcasts and foreground
     * bookkeeping. A result is handled when it is tagged with the current cache file or its item
     * exists in the current map; any other result is ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.example.music.extra.AUDIO_CACHE_FILENAME");
            boolean current = (filename != null && filename.equals(AudioCacheService.this.currentFile));

            if ("com.example.music.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String item = intent.getStringExtra("com.example.music.extra.FROM_URI");
                if (item != null && item.length() > 0) {
                    if (!current && !AudioCacheService.this.cacheMap.has(item)) {
                    } else {
                        String destFile = intent.getStringExtra("com.example.music.extra.TO_PATH");
                        AudioCacheService.this.cacheMap.setStatus(item, CacheItem.CacheStatus.DOWNLOADING);
                        // Items reported as downloading are added to pending even if another path
                        // started them, so download returns early for them. activeDownloads is not
                        // raised here.
                        AudioCacheService.this.addPending(item);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.example.music.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.example.music.extra.FROM_URI", item);
                        downloadingIntent.putExtra("com.example.music.extra.TO_PATH", destFile);
                        AudioCacheService.this.broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.example.music.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String item = intent.getStringExtra("com.example.music.extra.FROM_URI");
                if (item != null && item.length() > 0) {
                    if (!current && !AudioCacheService.this.cacheMap.has(item)) {
                    } else {
                        String destFile = intent.getStringExtra("com.example.music.extra.TO_PATH");
                        // A completed item is marked and set to DOWNLOADED in the current map.
                        AudioCacheService.this.cacheMap.setMarked(item, true);
                        AudioCacheService.this.cacheMap.setStatus(item, CacheItem.CacheStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.example.music.extra.AUTOPLAY", false);
                        // The caller's autoplay PendingIntent is fired; a cancelled one is skipped
                        // without error.
                        if (autoplay) {
                            PendingIntent intentAutoplay = intent.getParcelableExtra("com.example.music.extra.AUTOPLAY_INTENT");
                            if (intentAutoplay != null) {
                                try {
                                    intentAutoplay.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Computed before the item leaves pendingDownloads, because the removal
                        // would make isPending false.
                        boolean inOurQueue = (current || AudioCacheService.this.isPending(item));

                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(item);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(item, destFile);
                        // Only downloads this service counted lower the counter. For example, with
                        // two downloads started the count is 2. The first DOWNLOADED brings it to
                        // 1 and the notification stays. The second brings it to 0, so the map is
                        // saved if changed and stopForeground(true) removes the notification.
                        if (inOurQueue) {
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with another cache file is recorded into that file by
                    // AudioCacheUpdater. The updater gets all original extras, including autoplay,
                    // with the file name, KEY and PATH set explicitly. Its SAVED result comes back
                    // to AudioCacheUpdaterReceiver.
                    if (!current) {
                        String destFile = intent.getStringExtra("com.example.music.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() &&
                                item != null && !item.isEmpty() &&
                                destFile != null && !destFile.isEmpty()) {
                            Intent updateIntent = new Intent("com.example.music.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.example.music.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.example.music.extra.KEY", item);
                            updateIntent.putExtra("com.example.music.extra.PATH", destFile);
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.example.music.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String item = intent.getStringExtra("com.example.music.extra.FROM_URI");
                if (item == null || item.length() <= 0 ||
                        (!current && !AudioCacheService.this.cacheMap.has(item))) {
                } else {
                    // Byte counts default to 0 when absent. Only the last path segment is shown,
                    // split at '/' or otherwise at '\'; for example, "/data/cache/song.mp3"
                    // displays as "song.mp3".
                    long progress = intent.getLongExtra("com.example.music.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.example.music.extra.TOTAL_BYTES", 0);
                    String downloadedFile = intent.getStringExtra("com.example.music.extra.TO_PATH");
                    String filenameOnly = "";
                    if (downloadedFile != null) {
                        filenameOnly = downloadedFile;
                        int index = filenameOnly.lastIndexOf('/');
                        if (index < 0) {
                            index = filenameOnly.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            filenameOnly = filenameOnly.substring(index + 1);
                        }
                    }
                    // total becomes the bar maximum and progress the position. The bar is
                    // determinate, and notifying with the foreground id updates the existing
                    // notification.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filenameOnly)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.example.music.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String item = intent.getStringExtra("com.example.music.extra.FROM_URI");
                if (item == null || item.length() <= 0 ||
                        (!current && !AudioCacheService.this.cacheMap.has(item))) {
                } else {
                    // Cancellation sets the CANCELLED status. For the service's own downloads it
                    // then does the same pending and counter bookkeeping as a completion, but
                    // sends no DOWNLOADED broadcast.
                    AudioCacheService.this.cacheMap.setStatus(item, CacheItem.CacheStatus.CANCELLED);
                    if (current || AudioCacheService.this.isPending(item)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(item);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.music.FileDownloader.broadcast.ERROR".equals(action)) {
                String item = intent.getStringExtra("com.example.music.extra.FROM_URI");
                if (item == null || item.length() <= 0 ||
                        (!current && !AudioCacheService.this.cacheMap.has(item))) {
                } else {
                    // When the downloader gave a message, it is forwarded in an ERROR broadcast
                    // inside the FILE extra. Without one, broadcastError sends an empty FILE
                    // extra. The counter bookkeeping matches cancellation.
                    AudioCacheService.this.cacheMap.setStatus(item, CacheItem.CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.example.music.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.example.music.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.example.music.extra.FILE", errorMessage);
                        AudioCacheService.this.broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                    if (current || AudioCacheService.this.isPending(item)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(item);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Accepts a saver result only when it names savingFile, so results from a superseded save are
     * dropped. Each of the three outcomes clears savingFile and then starts any deferred load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.music.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cacheFile = intent.getStringExtra("com.example.music.extra.FILENAME");
                if (cacheFile != null) {
                    if (cacheFile.equals(AudioCacheService.this.savingFile)) {
                        // The save holds the changes made before it started, not those made
                        // while it ran.
                        AudioCacheService.this.lastSavedTime = AudioCacheService.this.savingTime;
                        Intent savedIntent = new Intent();
                        savedIntent.setAction("com.example.music.AudioCache.broadcast.SAVED");
                        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        savedIntent.putExtra("com.example.music.extra.FILENAME", cacheFile);
                        AudioCacheService.this.broadcastManager.sendBroadcast(savedIntent);
                        // savingFile must be cleared before loadCache runs below, because
                        // loadCache defers again while a save is marked as running.
                        AudioCacheService.this.savingFile = "";

                        if (AudioCacheService.this.pendingFile != null &&
                                AudioCacheService.this.pendingFile.length() > 0) {
                            AudioCacheService.this.loadCache(AudioCacheService.this.pendingFile);
                            AudioCacheService.this.pendingFile = "";
                        }
                    }
                }
            } else if ("com.example.music.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cacheFile = intent.getStringExtra("com.example.music.extra.FILENAME");
                if (cacheFile != null) {
                    if (cacheFile.equals(AudioCacheService.this.savingFile)) {
                        AudioCacheService.this.broadcastCancelled(cacheFile);
                        AudioCacheService.this.savingFile = "";

                        if (AudioCacheService.this.pendingFile != null &&
                                AudioCacheService.this.pendingFile.length() > 0) {
                            AudioCacheService.this.loadCache(AudioCacheService.this.pendingFile);
                            AudioCacheService.this.pendingFile = "";
                        }
                    }
                }
            } else if ("com.example.music.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String cacheFile = intent.getStringExtra("com.example.music.extra.FILENAME");
                if (cacheFile != null) {
                    if (cacheFile.equals(AudioCacheService.this.savingFile)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.savingFile = "";

                        if (AudioCacheService.this.pendingFile != null &&
                                AudioCacheService.this.pendingFile.length() > 0) {
                            AudioCacheService.this.loadCache(AudioCacheService.this.pendingFile);
                            AudioCacheService.this.pendingFile = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies loader results. A normal LOADED for the current file swaps in the loaded map. A
     * LOADED flagged MERGE_AND_DELETE for another file folds that file into the current cache.
     * Failures are reported only for the file in loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.music.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheFile = intent.getStringExtra("com.example.music.extra.FILENAME");
                if (cacheFile != null && cacheFile.length() > 0) {
                    boolean merged = false;
                    boolean mergeAndDelete = intent.getBooleanExtra("com.example.music.extra.MERGE_AND_DELETE", false);
                    // For example, with current file "main" and a merge load of "old": the "old"
                    // map absorbs the current entries and becomes cacheMap registered as "main".
                    // The stored "old" file is deleted, marked not found, and removed from the
                    // registry.
                    if (mergeAndDelete) {
                        if (cacheFile != null && cacheFile.length() > 0 &&
                                !cacheFile.equals(AudioCacheService.this.currentFile)) {
                            AudioCacheMap loadedCache = AudioCacheService.getMap(cacheFile);
                            if (loadedCache != null) {
                                if (loadedCache != null) {
                                    loadedCache.deleteCallback = AudioCacheService.this.deleteListener;
                                    loadedCache.statusListener = AudioCacheService.this.broadcastListener;
                                    if (loadedCache != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                        loadedCache.merge(AudioCacheService.this.cacheMap);
                                    }
                                    AudioCacheService.this.cacheMap = loadedCache;
                                    AudioCacheService.registerMap(AudioCacheService.this.currentFile, AudioCacheService.this.cacheMap);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the deletion result is ignored.
                                File cacheFileInfo = AudioCacheService.this.getFileStreamPath(cacheFile);
                                String path = cacheFileInfo.getAbsolutePath();
                                if (cacheFileInfo.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onFileDeleted(boolean result) {
                                        }
                                    }).execute(path);
                                }
                                markNotFound(AudioCacheService.this, cacheFile);
                                if (cacheFile != null && cacheFile.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(cacheFile);
                                }
                                merged = true;
                            }
                        }
                    } else {
                        if (!cacheFile.equals(AudioCacheService.this.currentFile)) {
                            // ignore loading/merging results of other files
                        } else {
                            // selectCache finds the registered map and merges the previous current
                            // entries into it when it is a different map. loadingFile is then
                            // cleared so the same file can be loaded again.
                            AudioCacheService.this.selectCache(cacheFile, true);
                            if (cacheFile.equals(AudioCacheService.this.pendingFile)) {
                                AudioCacheService.this.pendingFile = "";
                            }
                            merged = true;
                            AudioCacheService.this.loadingFile = "";
                        }
                    }
                    // Bumping lastChangeTime marks the cache unsaved, so the next saveIfChanged
                    // writes the loaded or merged result back under currentFile.
                    if (merged) {
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(cacheFile);
                    }
                }
            } else if ("com.example.music.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cacheFile = intent.getStringExtra("com.example.music.extra.FILENAME");
                if (cacheFile != null && cacheFile.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastCancelled(cacheFile);
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("com.example.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String cacheFile = intent.getStringExtra("com.example.music.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.music.extra.MERGE_AND_DELETE", false);
                // For a merge load, a missing file is only recorded as not found. For a normal
                // load of loadingFile, an ERROR broadcast is sent and the empty map made by
                // selectCache stays current.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, cacheFile);
                } else {
                    if (cacheFile != null && cacheFile.equals(AudioCacheService.this.loadingFile)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFile = "";
                    }
                }
            } else if ("com.example.music.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.music.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.music.extra.MERGE_AND_DELETE", false);
                // Loader errors during a merge load are dropped; only a failed normal load of
                // loadingFile is reported.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded into a cache file other than the
     * current one. Completion fires autoplay and always broadcasts DOWNLOADED, but only pending
     * items release the pending entry and lower activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.music.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String item = intent.getStringExtra("com.example.music.extra.KEY");
                if (item != null && item.length() > 0) {
                    String destFile = intent.getStringExtra("com.example.music.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.example.music.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent intentAutoplay = intent.getParcelableExtra("com.example.music.extra.AUTOPLAY_INTENT");
                        if (intentAutoplay != null) {
                            try {
                                intentAutoplay.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // An item that is not pending was not counted here, so it gets only the
                    // DOWNLOADED broadcast with no counter change.
                    if (!AudioCacheService.this.isPending(item)) {
                        AudioCacheService.this.broadcastDownloaded(item, destFile);
                    } else {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(item);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(item, destFile);
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.music.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String item = intent.getStringExtra("com.example.music.extra.KEY");
                // Cancellation and error only release the item and the counter when the item is
                // still pending, which matches the counting done for the service's own downloads.
                if (item != null && item.length() > 0 &&
                        AudioCacheService.this.isPending(item)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(item);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.example.music.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String item = intent.getStringExtra("com.example.music.extra.KEY");
                if (item != null && item.length() > 0 &&
                        AudioCacheService.this.isPending(item)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(item);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }
}
