/*
 * Keeps the current audio cache map, a list of downloaded audio items with their status, file
 * paths and flags, and drives the worker services that download files and load, save or update
 * cache files. Calls come from bound clients or start intents, and the service starts
 * FileDownloader, AudioCacheLoader, AudioCacheSaver or AudioCacheUpdater with intents. Each
 * worker's results come back as local broadcasts to one of four inner receivers, which update the
 * current map and re-broadcast under AudioCache actions. Shared state ties these together: the
 * static cacheMaps registry keyed by cache name, the selected name and map, the in-flight save and
 * load names, the set of pending downloads and a foreground counter. The counter triggers a save
 * of unsaved changes and ends foreground mode when it returns to zero.
 */
package com.norrera;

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

import com.norrera.CacheItem.CacheState;

public class AudioCacheService extends Service implements PendingCallback {

    /**
     * Empty means no cache has been selected yet, and selectCache then keeps the current map's
     * items for the first name it is given.
     */
    private String currentCacheName = "";
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Optional outside listener; statusListener forwards each status change to it after
     * broadcasting.
     */
    private PendingCallback.StatusListener listener;
    /**
     * Raised once by every showForegroundNotification call and lowered once when a pending
     * download finishes, is cancelled or fails; at zero the cache is saved if changed and
     * foreground mode ends. It is clamped so it never stays negative.
     */
    private int foregroundCount;
    /**
     * lastChangeTime is stamped by every item status change and after each load or merge;
     * lastSaveTime only moves when a save succeeds. hasChanges compares the two.
     */
    private long lastChangeTime, lastSaveTime;
    /**
     * Taken just before the saver is started, and copied into lastSaveTime only when that save
     * reports SAVED.
     */
    private long saveStartTime;
    /**
     * Source names of downloads in flight. Created on first use and set back to null whenever the
     * last name is removed, so readers check for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Cache name whose save is running, or empty; a second save of the same name is not started
     * until the saver reports SAVED, CANCELLED or ERROR for it.
     */
    private String savingFileName;
    /**
     * Cache name whose load is running, or empty; loadCache will not restart a load for this name
     * until the loader reports back for it.
     */
    private String loadingFileName;
    /**
     * When non-empty, this load is started by the saver receiver once the running save ends, and
     * loadCache clears it when it starts that same load.
     */
    private String pendingLoadName = "";

    /**
     * Size argument given to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Every call must be matched by exactly one later decrement from a download result, or
     * foreground mode never ends.
     */
    private void showForegroundNotification(Notification n) {

        ++foregroundCount;

        // The same id is used by the PROGRESS handler, so its notify calls replace this foreground
        // notification rather than adding another.
        startForeground(R.id.audio_download_notification, n);
    }

    /**
     * Static, so registered maps outlive a single service instance; the map is created lazily as a
     * ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A non-null cache is stored under the name, a null cache removes the name, and a null or
     * empty name is ignored.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {

        if (fileName != null && fileName.length() > 0) {

            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if (cacheMaps != null) {

                if (cache != null) {
                    cacheMaps.put(fileName, cache);
                }
                else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, when nothing was ever registered, or when the name is
     * not registered.
     */
    public static AudioCacheMap getCache(String fileName) {

        return fileName != null && fileName.length() > 0 && cacheMaps != null
            ? cacheMaps.get(fileName) : null;
    }

    /**
     * Writes the flag "notfound_" plus the name into this service's private preferences;
     * mergeAndDelete reads it and skips names so flagged. It is set after a successful merge and
     * when a merge load reports FILE_NOT_FOUND.
     */
    private static void markNotFound(Context context, String fileName) {

        if (fileName != null && fileName.length() > 0) {

            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                Context.MODE_PRIVATE);

            if (prefs != null) {

                SharedPreferences.Editor e = prefs.edit();

                if (e != null) {

                    e.putBoolean("notfound_" + fileName, true);

                    e.apply();
                }
            }
        }
    }

    /**
     * Does nothing for an empty name, a null map, or a name that is already being saved. The map
     * is registered under the name before the saver starts, so the name sent in the intent is
     * found in cacheMaps.
     */
    private void startSaving(String fileName, AudioCacheMap cache) {

        if (fileName != null && fileName.length() > 0) {

            if (cache != null) {

                if (!fileName.equals(savingFileName)) {

                    Intent i = new Intent(this, AudioCacheSaver.class);

                    registerCache(fileName, cache);

                    i.putExtra("com.norrera.extra.FILENAME", fileName);

                    savingFileName = fileName;

                    // Recorded before the saver starts, so changes made while it runs stay newer
                    // than the save time.
                    saveStartTime = System.currentTimeMillis();

                    // ContextCompat calls startForegroundService on API 26 and later and
                    // startService before that.
                    ContextCompat.startForegroundService(this, i);
                }
            }
        }
    }

    /**
     * Attached to every map this service makes current; a successful delete becomes a DELETED
     * broadcast, a failure an ERROR broadcast with the file name as its FILE extra.
     */
    private AudioCacheMap.OnDeleteListener deleteCallback = new AudioCacheMap.OnDeleteListener() {

        @Override
        public final void onDelete(String fileName, String filePath, boolean result) {

            if (result) {
                broadcastDeleted(fileName, filePath);
            }
            else {
                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file,
                    filePath));
            }
        }
    };

    /**
     * Field initializers run in order, so deleteCallback above is already set when this map is
     * built; statusListener is declared later, which is why onCreate attaches it.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

    /**
     * Every item status change marks the cache as changed, broadcasts STATUS_CHANGE with the state
     * name and file name, then informs the outside listener.
     */
    private PendingCallback.StatusListener statusListener = new PendingCallback.StatusListener() {

        @Override
        public void onStatusChanged(String fileName, CacheState status) {

            // This stamp is what makes hasChanges true, so any status change leads to a save at
            // the next check.
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();

            intent.setAction("com.norrera.AudioCache.broadcast.STATUS_CHANGE");

            intent.addCategory(Intent.CATEGORY_DEFAULT);

            intent.putExtra("com.norrera.extra.STATUS", status.name());

            intent.putExtra("com.norrera.extra.FILE", fileName);

            // localBroadcastManager is assigned in onCreate, so status changes must only happen
            // after the service is created.
            localBroadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(fileName, status);
            }
        }
    };

    /**
     * If no map is registered under fileName, a placeholder is registered and a load starts: an
     * empty map, or with moveData the current map with its items. When LOADED arrives, this
     * method runs again with moveData true, so items added to the placeholder in the meantime are
     * merged into whatever map is then registered under that name.
     */
    private void switchCache(String fileName, boolean moveData) {

        AudioCacheMap cache = getCache(fileName);

        if (cache == null) {

            // With moveData the current map itself becomes the placeholder, so its items are kept.
            if (!moveData) {
                currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            }

            // Attached here so status changes on the placeholder are broadcast while the load
            // runs.
            currentCache.statusListener = statusListener;

            // Registered before loading so getCache finds the placeholder when LOADED calls this
            // method again.
            registerCache(fileName, currentCache);

            loadCache(fileName);
        }
        else {

            // Maps registered by other code are rebound so their deletions and status changes
            // report to this service.
            cache.deleteCallback = deleteCallback;

            cache.statusListener = statusListener;

            // Example: placeholder P holds item A while a map L is registered under the same name;
            // on LOADED, getCache returns L, which differs from P, so A is merged into L and L
            // becomes current.
            if (moveData && currentCache != null && cache != currentCache) {
                cache.mergeFrom(currentCache);
            }

            currentCache = cache;
        }

        // Set in both branches, so the receivers compare results against the newly selected name.
        currentCacheName = fileName;
    }

    /**
     * Starts a save only when a status change is newer than the last successful save.
     */
    private void saveCurrentCache() {

        if (hasChanges()) {

            startSaving(currentCacheName, currentCache);
        }
    }

    private void broadcastAlreadyInCache(String fileName, String filePath) {

        Intent intent = new Intent();

        intent.setAction("com.norrera.AudioCache.broadcast.ALREADY_IN_CACHE");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.norrera.extra.FROM_URI", fileName);
        intent.putExtra("com.norrera.extra.TO_PATH", filePath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Example: a change at 1000 and a save started at 1200 give false once SAVED arrives; a change
     * at 1300 makes it true again.
     */
    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Built once and reused for every notification, so a value set by one caller stays on the
     * builder until another caller sets it again. The "audio_cache" channel id matches the channel
     * created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        if (notificationBuilder == null) {

            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                "audio_cache")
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
     * Saves the current map under the given name, which the SAVE_CACHE action may pass as
     * something other than currentCacheName.
     */
    private void saveCache(String fileName) {
        startSaving(fileName, currentCache);
    }

    /**
     * Backed by a set, so adding a name that is already pending has no effect.
     */
    private void addPendingDownload(String fileName) {

        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(fileName);
    }

    /**
     * Does nothing for an empty name or the name already loading. The result arrives through
     * AudioCacheLoaderReceiver, which clears loadingFileName.
     */
    void loadCache(String fileName) {

        if (fileName != null && fileName.length() > 0) {

            if (!fileName.equals(loadingFileName)) {

                Intent i = new Intent(this, AudioCacheLoader.class);

                i.putExtra("com.norrera.extra.FILENAME", fileName);

                loadingFileName = fileName;
                startService(i);

                // A deferred load of this name is now running, so the saver receiver must not
                // start it again.
                if (fileName.equals(pendingLoadName)) {
                    pendingLoadName = "";
                }
            }
        }
    }

    /**
     * This method and the setters below do nothing once onDestroy has set currentCache to null.
     */
    public void setItemProgress(String fileName, int progress) {

        if (currentCache != null) {
            currentCache.setProgress(fileName, progress);
        }
    }

    public void setItemProgressAndStatus(String fileName, int progress, CacheState status) {

        if (currentCache != null) {
            currentCache.setProgressAndStatus(fileName, progress, status);
        }
    }

    public void setItemStatus(String fileName, CacheState status) {

        if (currentCache != null) {
            currentCache.setStatus(fileName, status);
        }
    }

    void broadcastDownloaded(String fileName, String filePath) {

        Intent intent = new Intent();

        intent.setAction("com.norrera.AudioCache.broadcast.DOWNLOADED");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.norrera.extra.FROM_URI", fileName);
        intent.putExtra("com.norrera.extra.TO_PATH", filePath);

        localBroadcastManager.sendBroadcast(intent);
    }

    public void setItemDownloaded(String fileName, boolean downloaded) {

        if (currentCache != null) {
            currentCache.setDownloaded(fileName, downloaded);
        }
    }

    /**
     * The foreground notification is shown and counted only when a download starts. A name that
     * is already pending returns true with no second notification. Returns false when the name
     * is null or empty, there is no map, or caching is disabled.
     */
    public boolean startDownload(String fileName, boolean overwrite, boolean autoplay,
            PendingIntent autoplayIntent) {

        // A repeated request for a download already in flight returns true without a second
        // notification.
        if (isPendingDownload(fileName)) {
            return true;
        }

        if (currentCache != null && fileName != null && fileName.length() > 0) {

            // Reuse needs both the cached flag and the file on disk; if the file is gone,
            // execution falls through and downloads it again.
            if (!overwrite && currentCache.isCached(fileName)) {

                String filePath = currentCache.getPath(fileName);

                if (new File(filePath).exists()) {

                    currentCache.setStatus(fileName, CacheState.READY);

                    broadcastAlreadyInCache(fileName, filePath);

                    return true;
                }
            }

            // With caching disabled nothing is queued and the method ends by returning false.
            if (CachePreferences.isCacheEnabled()) {

                // QUEUED goes through statusListener, so clients get a STATUS_CHANGE broadcast
                // before the downloader starts.
                currentCache.setStatus(fileName, CacheState.QUEUED);

                // Creates the cache folder if it is missing; the result of mkdirs is not checked.
                new File(currentCache.getFolder()).mkdirs();

                // The new path is stored in the map first and then read back, so the downloader
                // and the map use the same target path.
                String path = currentCache.createPath(fileName);

                currentCache.setPath(fileName, path);

                Intent i = new Intent(this, FileDownloader.class);

                i.putExtra("com.norrera.extra.FROM_URI", fileName);
                i.putExtra("com.norrera.extra.TO_PATH", currentCache.getPath(fileName));

                i.putExtra("com.norrera.extra.ACCEPT_HEADER", "audio/*");

                i.putExtra("com.norrera.extra.AUTOPLAY", autoplay);
                // Tags the download with the selected cache name; FileDownloaderReceiver compares
                // this tag to currentCacheName to decide whether the result belongs to the current
                // map.
                i.putExtra("com.norrera.extra.AUDIO_CACHE_FILENAME",
                    currentCacheName);

                i.putExtra("com.norrera.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {

                    i.putExtra("com.norrera.extra.AUTOPLAY_INTENT",
                        autoplayIntent);
                }

                // The downloader is always told not to overwrite; the overwrite argument only
                // decides whether the reuse check above runs.
                i.putExtra("com.norrera.extra.OVERWRITE", false);

                {

                    // text/html is the only entry in the list of MIME types the downloader is told
                    // it may not accept.
                    ArrayList<String> list = new ArrayList<>();

                    list.add("text/html");

                    i.putStringArrayListExtra("com.norrera.extra.UNACCEPTABLE_MIME_TYPES",
                        list);
                }

                // Shown before the downloader is started, so foregroundCount is already raised
                // when the first result comes back.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());

                startService(i);

                addPendingDownload(fileName);

                return true;
            }
        }

        return false;
    }

    /**
     * Returns an empty string when there is no current map.
     */
    public String getCacheFolder() {

        return currentCache != null ? currentCache.getFolder() : "";
    }

    void broadcastDeleted(String fileName, String filePath) {

        Intent intent = new Intent();

        intent.setAction("com.norrera.AudioCache.broadcast.DELETED");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.norrera.extra.FROM_URI", fileName);
        intent.putExtra("com.norrera.extra.TO_PATH", filePath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The FILE extra is empty because the failure is not tied to a named item.
     */
    void broadcastError() {

        Intent intent = new Intent();

        intent.setAction("com.norrera.AudioCache.broadcast.ERROR");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.norrera.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks the loader to load another cache file with MERGE_AND_DELETE set;
     * AudioCacheLoaderReceiver then merges the current items into it, keeps it as the current map
     * and deletes that file. fileName must not be null. Names flagged by markNotFound and the
     * current cache name are skipped.
     */
    public void mergeAndDelete(String fileName) {

        if (fileName.length() > 0) {

            boolean isNotFound = false;

            if (fileName.length() > 0) {

                SharedPreferences prefs = getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);

                if (prefs != null) {
                    isNotFound = prefs.getBoolean("notfound_" + fileName, false);
                }
            }

            if (!isNotFound) {

                if (!fileName.equals(currentCacheName)) {

                    Intent i = new Intent(this, AudioCacheLoader.class);

                    i.putExtra("com.norrera.extra.FILENAME", fileName);
                    i.putExtra("com.norrera.extra.MERGE_AND_DELETE", true);

                    startService(i);
                }
            }
        }
    }

    /**
     * errorTitle travels in the FILE extra and errorMessage in ERROR_MESSAGE.
     */
    void broadcastErrorMessage(String errorTitle, String errorMessage) {

        Intent intent = new Intent();

        intent.setAction("com.norrera.AudioCache.broadcast.ERROR");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.norrera.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.norrera.extra.FILE", errorTitle);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Example: with "a" current, selecting "b" registers the map as "a", starts saving "a", then
     * registers a new empty placeholder as "b" and starts loading "b". fileName must not be null.
     */
    public void selectCache(String fileName) {

        if (fileName.length() > 0) {

            if (currentCache != null) {

                if (fileName.equals(currentCacheName)) {
                    return;
                }

                // On the first selection the existing map becomes the placeholder, so items added
                // before any cache was chosen are kept.
                if (currentCacheName == null || currentCacheName.length() <= 0) {

                    switchCache(fileName, true);

                    return;
                }

                registerCache(currentCacheName, currentCache);

                saveCache(currentCacheName);
            }

            // Also reached when currentCache is null after onDestroy, in which case switchCache
            // builds a fresh map.
            switchCache(fileName, false);
        }
    }

    boolean isPendingDownload(String fileName) {

        return pendingDownloads != null && fileName != null && pendingDownloads.contains(fileName);
    }

    /**
     * Starts a download with no overwrite, no autoplay and no autoplay intent.
     */
    public boolean download(String fileName) {
        return startDownload(fileName, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled; the result returns as a FileDownloader
     * CANCELLED broadcast that releases the foreground slot.
     */
    public void cancelDownload(String fileName) {

        if (currentCache != null && fileName != null && fileName.length() > 0) {

            CacheState itemState = currentCache.getStatus(fileName);

            boolean canCancel = (itemState == CacheState.QUEUED ||
                itemState == CacheState.DOWNLOADING);

            if (canCancel) {

                Intent i = new Intent(AudioCacheService.ACTION_CANCEL, null,
                    getApplicationContext(), FileDownloader.class);

                i.putExtra("com.norrera.extra.FROM_URI", fileName);
                i.putExtra("com.norrera.extra.TIMESTAMP", System.currentTimeMillis());
                i.putExtra("com.norrera.extra.AUDIO_CACHE_FILENAME", currentCacheName);

                startService(i);
            }
        }
    }

    /**
     * Returns true for any cached item while caching is enabled, before any deletion finishes; the
     * outcome arrives later as a DELETED or ERROR broadcast. If the file is already missing, the
     * flags are reset at once and nothing is broadcast.
     */
    public boolean deleteCachedFile(String fileName) {

        if (currentCache != null && fileName != null && fileName.length() > 0) {

            if (CachePreferences.isCacheEnabled()) {

                if (currentCache.isCached(fileName)) {

                    String filePath = currentCache.getPath(fileName);

                    if (filePath != null && filePath.length() > 0) {

                        if (new File(filePath).exists()) {

                            // Captured so the callback updates the map that owned the file even if
                            // another cache is selected before the delete finishes.
                            final AudioCacheMap cache = currentCache;

                            FileDeleteTask t = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                                @Override
                                public void onResult(boolean result) {

                                    if (result) {

                                        cache.setDownloaded(fileName, false);

                                        cache.setStatus(fileName, CacheState.READY);

                                        broadcastDeleted(fileName, filePath);
                                    }
                                    else {
                                        broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file,
                                            filePath));
                                    }
                                }
                            });

                            t.execute(filePath);
                        }
                        else {

                            // The file is already gone, so only the map is brought back to not
                            // downloaded and READY.
                            currentCache.setDownloaded(fileName, false);

                            currentCache.setStatus(fileName, CacheState.READY);
                        }
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Falls back to CacheItem.empty() rather than null when there is no current map.
     */
    public CacheItem getCacheItem(String fileName) {

        return currentCache != null ? currentCache.getItem(fileName) : CacheItem.empty();
    }

    public boolean containsItem(String fileName) {

        return currentCache != null ? currentCache.contains(fileName) : false;
    }

    public boolean isCached(String fileName) {

        return currentCache != null ? currentCache.isCached(fileName) : false;
    }

    public String getFilePath(String fileName) {

        return currentCache != null ? currentCache.getPath(fileName) : "";
    }

    public String getTempPath(String fileName) {

        return currentCache != null ? currentCache.getTempPath(fileName) : "";
    }

    void broadcastLoaded(String fileName) {

        Intent intent = new Intent();

        intent.setAction("com.norrera.AudioCache.broadcast.LOADED");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.norrera.extra.FILENAME", fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String fileName) {

        Intent intent = new Intent();

        intent.setAction("com.norrera.AudioCache.broadcast.CANCELLED");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.norrera.extra.FILENAME", fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Assigned in onCreate; every broadcast and receiver registration in this class goes through
     * it.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Each bind returns a new ServiceBinder for this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes Android call onRebind when a client binds again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Order matters here: the broadcast manager is needed before the receivers register, and the
     * channel must exist on API 26 and later before any notification uses "audio_cache".
     */
    @Override
    public void onCreate() {

        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        AudioCacheMap.setDefaultFolder(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel notificationChannel = new NotificationChannel(
                "audio_cache", getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);

            // Low importance, hidden on the lock screen, with no badge, lights or vibration, for a
            // progress notification.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

            notificationChannel.setShowBadge(false);

            notificationChannel.enableLights(false);

            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaced only when missing or the EMPTY map, so an existing map from the field
        // initializer is kept.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {

            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }

        // Attached here because statusListener is initialized after currentCache in field order.
        currentCache.statusListener = statusListener;

        if (fileDownloaderReceiver == null) {

            IntentFilter filter = new IntentFilter("com.norrera.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("com.norrera.FileDownloader.broadcast.DOWNLOADING");

            filter.addAction("com.norrera.FileDownloader.broadcast.PROGRESS");

            filter.addAction("com.norrera.FileDownloader.broadcast.CANCELLED");

            filter.addAction("com.norrera.FileDownloader.broadcast.ERROR");

            // The filter carries CATEGORY_DEFAULT so that broadcasts sent with that category still
            // match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();

            if (fileDownloaderReceiver != null) {

                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {

            IntentFilter filter = new IntentFilter("com.norrera.AudioCacheSaver.broadcast.SAVED");

            filter.addAction("com.norrera.AudioCacheSaver.broadcast.CANCELLED");

            filter.addAction("com.norrera.AudioCacheSaver.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {

                localBroadcastManager.registerReceiver(saverReceiver, filter);

                // Reset on each registration so a name left over from before does not block new
                // saves.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {

            IntentFilter filter = new IntentFilter("com.norrera.AudioCacheLoader.broadcast.LOADED");

            filter.addAction("com.norrera.AudioCacheLoader.broadcast.FILE_NOT_FOUND");

            filter.addAction("com.norrera.AudioCacheLoader.broadcast.CANCELLED");

            filter.addAction("com.norrera.AudioCacheLoader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {

                localBroadcastManager.registerReceiver(loaderReceiver, filter);

                // Reset for the same reason, so the first loadCache of any name proceeds.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {

            IntentFilter filter = new IntentFilter("com.norrera.AudioCacheUpdater.broadcast.SAVED");

            filter.addAction("com.norrera.AudioCacheUpdater.broadcast.CANCELLED");

            filter.addAction("com.norrera.AudioCacheUpdater.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {

                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are removed first so no result handler runs on state that is cleared below.
     */
    @Override
    public void onDestroy() {

        if (fileDownloaderReceiver != null) {

            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);

            fileDownloaderReceiver = null;
        }

        if (saverReceiver != null) {

            localBroadcastManager.unregisterReceiver(saverReceiver);

            saverReceiver = null;

            // Clearing this before saveCurrentCache keeps an earlier save of the same name from
            // blocking the final save.
            savingFileName = "";
        }

        if (loaderReceiver != null) {

            localBroadcastManager.unregisterReceiver(loaderReceiver);

            loaderReceiver = null;

            loadingFileName = "";
        }

        if (updaterReceiver != null) {

            localBroadcastManager.unregisterReceiver(updaterReceiver);

            updaterReceiver = null;
        }

        {

            // Saves only if something changed; the map stays in the static registry under its
            // name, and the saver's result is not received here since its receiver is already
            // gone.
            saveCurrentCache();

            if (currentCache != null) {

                currentCache.statusListener = null;
                currentCache.deleteCallback = null;
            }

            // Later calls to the delegating methods see null and do nothing.
            currentCache = null;

        }

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {

        super.onLowMemory();
    }

    /**
     * Every start intent must carry an action; the extras are unpacked and passed to the same
     * methods bound clients call.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        // Starting the service is all this action does.
        if (action.equals("com.norrera.AudioCache.action.START")) {


        }
        else if (action.equals("com.norrera.AudioCache.action.SAVE_CACHE")) {

            String s = intent.getStringExtra("com.norrera.extra.FILENAME");

            // A missing or empty file name falls back to the selected cache; if none is selected
            // either, startSaving ignores the empty name.
            if ((s == null || s.length() == 0) && currentCacheName != null && currentCacheName.length() > 0) {
                s = currentCacheName;
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.norrera.extra.ONLY_IF_CHANGED", false);

            // With ONLY_IF_CHANGED set, the save runs only when hasChanges is true.
            if (!onlyIfChanged || hasChanges()) {
                saveCache(s);
            }
        }
        else if (action.equals("com.norrera.AudioCache.action.LOAD_CACHE")) {

            String s = intent.getStringExtra("com.norrera.extra.FILENAME");

            if ((s == null || s.length() == 0) && currentCacheName != null && currentCacheName.length() > 0) {
                s = currentCacheName;
            }

            loadCache(s);
        }
        else if (action.equals("com.norrera.AudioCache.action.SET_ITEM")) {


        }
        else if (action.equals("com.norrera.AudioCache.action.DOWNLOAD")) {

            String url = intent.getStringExtra("com.norrera.extra.FROM_URI");

            boolean overwrite = intent.getBooleanExtra("com.norrera.extra.OVERWRITE", false);

            boolean autoplay = intent.getBooleanExtra("com.norrera.extra.AUTOPLAY", false);

            PendingIntent pIntent = intent.getParcelableExtra("com.norrera.extra.AUTOPLAY_INTENT");

            startDownload(url, overwrite, autoplay, pIntent);
        }
        else if (action.equals("com.norrera.AudioCache.action.DELETE")) {

            String url = intent.getStringExtra("com.norrera.extra.FROM_URI");

            deleteCachedFile(url);
        }

        // Not restarted by the system if the process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        super.onTaskRemoved(rootIntent);
    }

    /**
     * Handles loader results in two modes: a plain load of the selected cache, and a merge load
     * that folds another cache file into the current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.norrera.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String fileName = intent.getStringExtra("com.norrera.extra.FILENAME");

                if (fileName != null && fileName.length() > 0) {

                    boolean mergeAndDelete = intent.getBooleanExtra("com.norrera.extra.MERGE_AND_DELETE",
                        false);

                    if (mergeAndDelete) {

                        boolean merged = false;

                        {

                            AudioCacheService service = AudioCacheService.this;

                            // A merge is applied only to a file other than the selected cache and
                            // only when a map is registered under that file name.
                            if (fileName.length() > 0 && !fileName.equals(service.currentCacheName)) {

                                AudioCacheMap cache = getCache(fileName);

                                if (cache != null) {

                                    cache.deleteCallback = service.deleteCallback;

                                    cache.statusListener = service.statusListener;

                                    // The current items are merged into the loaded map, which then
                                    // becomes current and is registered under the selected name,
                                    // so both sets of entries are kept under that name.
                                    if (cache != service.currentCache && service.currentCache != null) {
                                        cache.mergeFrom(service.currentCache);
                                    }

                                    service.currentCache = cache;

                                    registerCache(service.currentCacheName, service.currentCache);

                                    // the merged cache file is no longer needed
                                    File file = service.getFileStreamPath(fileName);

                                    // The file lives in the app's private files directory, found
                                    // through getFileStreamPath.
                                    String path = file.getAbsolutePath();

                                    if (file.exists()) {

                                        FileDeleteTask t = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                                            // The delete result is not used; the name is flagged
                                            // and unregistered below either way.
                                            @Override
                                            public void onResult(boolean result) {


                                            }
                                        });

                                        t.execute(path);
                                    }

                                    // Flagged so later mergeAndDelete calls for this name do not
                                    // start the loader again.
                                    markNotFound(service, fileName);

                                    if (cacheMaps != null) {
                                        cacheMaps.remove(fileName);
                                    }

                                    merged = true;
                                }
                            }
                        }

                        if (merged) {

                            // The merged map counts as changed, so the next save writes it under
                            // the selected name.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(fileName);
                        }
                    }
                    else {

                        // A load for a cache that is no longer selected is ignored here.
                        if (fileName.equals(currentCacheName)) {

                            // With moveData true, items added to the placeholder during the load
                            // are merged into the loaded map.
                            switchCache(fileName, true);

                            if (fileName.equals(pendingLoadName)) {
                                pendingLoadName = "";
                            }

                            // The merged result counts as unsaved.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(fileName);

                            loadingFileName = "";
                        }
                    }
                }
            }
            else if ("com.norrera.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String fileName = intent.getStringExtra("com.norrera.extra.FILENAME");

                // Only a cancel for the load in flight is reported and clears the loading name.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);

                    loadingFileName = "";
                }
            }
            else if ("com.norrera.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String fileName = intent.getStringExtra("com.norrera.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.norrera.extra.MERGE_AND_DELETE",
                    false);

                // A missing file for a merge load is flagged so mergeAndDelete skips it later; for
                // a plain load an error is broadcast and the placeholder stays current.
                if (mergeAndDelete) {

                    markNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName != null && fileName.equals(loadingFileName)) {

                    broadcastError();

                    loadingFileName = "";
                }
            }
            else if ("com.norrera.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String fileName = intent.getStringExtra("com.norrera.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.norrera.extra.MERGE_AND_DELETE",
                    false);

                // Errors from merge loads are dropped; only the load in flight is reported.
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {

                    broadcastError();

                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles results for downloads handed to AudioCacheUpdater because they finished after their
     * cache was deselected; KEY holds the source name and PATH the saved file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.norrera.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String fileName = intent.getStringExtra("com.norrera.extra.KEY");

                if (fileName != null && fileName.length() > 0) {

                    String filePath = intent.getStringExtra("com.norrera.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.norrera.extra.AUTOPLAY",
                        false);

                    // The handoff sends AUTOPLAY as false when the current map already held the
                    // item, so autoplay fires only once.
                    if (autoplay) {

                        PendingIntent pIntent = intent.getParcelableExtra("com.norrera.extra.AUTOPLAY_INTENT");

                        if (pIntent != null) {

                            try {
                                pIntent.send();
                            }
                            catch (PendingIntent.CanceledException ex) {

                            }
                        }
                    }

                    // Example: X is started under cache "a" (count 1, pending {X}); "b" is
                    // selected; the download finishes and is handed off; on SAVED here X is
                    // removed, DOWNLOADED is broadcast, the count reaches 0, a changed cache is
                    // saved and foreground mode ends.
                    if (isPendingDownload(fileName)) {

                        if (pendingDownloads != null) {

                            pendingDownloads.remove(fileName);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fileName, filePath);

                        --foregroundCount;

                        if (foregroundCount <= 0) {

                            foregroundCount = 0;

                            saveCurrentCache();

                            stopForeground(true);
                        }
                    }
                    else {

                        // The item is not pending here, so the foreground counter is left alone.
                        broadcastDownloaded(fileName, filePath);
                    }
                }
            }
            else if ("com.norrera.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String fileName = intent.getStringExtra("com.norrera.extra.KEY");

                // A cancelled or failed handoff only releases the foreground slot; nothing is
                // broadcast.
                if (fileName != null) {

                    if (fileName.length() > 0 && isPendingDownload(fileName)) {

                        if (pendingDownloads != null) {

                            pendingDownloads.remove(fileName);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --foregroundCount;

                        if (foregroundCount <= 0) {

                            foregroundCount = 0;

                            saveCurrentCache();

                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.norrera.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String fileName = intent.getStringExtra("com.norrera.extra.KEY");

                if (fileName != null) {

                    if (fileName.length() > 0 && isPendingDownload(fileName)) {

                        if (pendingDownloads != null) {

                            pendingDownloads.remove(fileName);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --foregroundCount;

                        if (foregroundCount <= 0) {

                            foregroundCount = 0;

                            saveCurrentCache();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles saver results only for the name in savingFileName; on every outcome the saving name
     * is cleared and a deferred load, if any, is started.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.norrera.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String fileName = intent.getStringExtra("com.norrera.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {

                    // The save time is taken when the save started, not when the result arrives.
                    // A change made while the saver was running still counts as unsaved.
                    lastSaveTime = saveStartTime;

                    {

                        // Re-sent under the AudioCache action so clients do not need to listen to
                        // the saver.
                        Intent i = new Intent();

                        i.setAction("com.norrera.AudioCache.broadcast.SAVED");

                        i.addCategory(Intent.CATEGORY_DEFAULT);

                        i.putExtra("com.norrera.extra.FILENAME", fileName);

                        localBroadcastManager.sendBroadcast(i);
                    }

                    savingFileName = "";

                    {

                        if (pendingLoadName != null && pendingLoadName.length() > 0) {

                            loadCache(pendingLoadName);

                            pendingLoadName = "";
                        }
                    }
                }
            }
            else if ("com.norrera.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                // lastSaveTime is not updated on cancel or error, so the changes still count as
                // unsaved.
                String fileName = intent.getStringExtra("com.norrera.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {

                    broadcastCancelled(fileName);

                    savingFileName = "";

                    {

                        if (pendingLoadName != null && pendingLoadName.length() > 0) {

                            loadCache(pendingLoadName);

                            pendingLoadName = "";
                        }
                    }
                }
            }
            else if ("com.norrera.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String fileName = intent.getStringExtra("com.norrera.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {

                    broadcastError();

                    savingFileName = "";

                    {

                        if (pendingLoadName != null && pendingLoadName.length() > 0) {

                            loadCache(pendingLoadName);

                            pendingLoadName = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles downloader results; a result is applied when its cache tag matches the selected
     * cache or the current map already contains the file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @SuppressWarnings("ConstantConditions")

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            String cacheFileName = intent.getStringExtra("com.norrera.extra.AUDIO_CACHE_FILENAME");

            // true when the download belongs to the currently selected cache
            boolean downloadPending = cacheFileName != null && cacheFileName.equals(currentCacheName);

            if ("com.norrera.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String fileName = intent.getStringExtra("com.norrera.extra.FROM_URI");

                if (fileName != null && fileName.length() > 0) {

                    if (downloadPending || currentCache.contains(fileName)) {

                        String filePath = intent.getStringExtra("com.norrera.extra.TO_PATH");

                        // Set here as well as in startDownload, so a download that was not started
                        // through startDownload is also tracked.
                        currentCache.setStatus(fileName, CacheState.DOWNLOADING);

                        addPendingDownload(fileName);

                        {

                            Intent i = new Intent();

                            i.setAction("com.norrera.AudioCache.broadcast.DOWNLOADING");

                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            i.putExtra("com.norrera.extra.FROM_URI", fileName);
                            i.putExtra("com.norrera.extra.TO_PATH", filePath);

                            localBroadcastManager.sendBroadcast(i);
                        }
                    }
                }
            }

            if ("com.norrera.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String fileName = intent.getStringExtra("com.norrera.extra.FROM_URI");

                if (fileName != null && fileName.length() > 0) {

                    if (downloadPending || currentCache.contains(fileName)) {

                        String filePath = intent.getStringExtra("com.norrera.extra.TO_PATH");

                        currentCache.setDownloaded(fileName, true);

                        currentCache.setStatus(fileName, CacheState.DOWNLOADED);

                        {

                            boolean autoplay = intent.getBooleanExtra("com.norrera.extra.AUTOPLAY", false);

                            if (autoplay) {

                                PendingIntent pIntent = intent.getParcelableExtra("com.norrera.extra.AUTOPLAY_INTENT");

                                if (pIntent != null) {

                                    try {
                                        pIntent.send();
                                    }
                                    catch (PendingIntent.CanceledException ex) {

                                    }
                                }
                            }
                        }

                        // Read before the name is removed below, since isPendingDownload depends
                        // on the set.
                        boolean foreground = downloadPending || isPendingDownload(fileName);

                        if (pendingDownloads != null) {

                            pendingDownloads.remove(fileName);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        {

                            broadcastDownloaded(fileName, filePath);

                            // Only a download that holds a foreground slot lowers the counter.
                            if (foreground) {

                                --foregroundCount;

                                if (foregroundCount <= 0) {

                                    foregroundCount = 0;

                                    saveCurrentCache();

                                    stopForeground(true);
                                }
                            }
                        }
                    }

                    // The download was started for a cache that is no longer selected, so it is
                    // handed to AudioCacheUpdater to be recorded there. This also runs when the
                    // branch above has already handled the name because the current map contains
                    // it; that branch has then fired the autoplay, so the updater does not.
                    if (!downloadPending) {

                        // Example: a download tagged "a" finishing while "b" is current, with "b"
                        // not holding the file, skips the branch above and is handled only here.
                        String filePath = intent.getStringExtra("com.norrera.extra.TO_PATH");

                        {

                            // record the download in the cache it was started for
                            AudioCacheService service = AudioCacheService.this;

                            if (cacheFileName != null && !cacheFileName.isEmpty()
                                && fileName != null && !fileName.isEmpty()
                                && filePath != null && !filePath.isEmpty()) {

                                Intent i = new Intent("com.norrera.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    service.getApplicationContext(), AudioCacheUpdater.class);

                                if (intent != null) {
                                    i.putExtras(intent.getExtras());
                                }
                                // The extras are copied from the downloader's intent first, then
                                // these overrides replace AUTOPLAY, the cache name, KEY and PATH.
                                i.putExtra("com.norrera.extra.AUTOPLAY", !currentCache.contains(fileName)
                                    && intent.getBooleanExtra("com.norrera.extra.AUTOPLAY", false));
                                i.putExtra("com.norrera.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                                i.putExtra("com.norrera.extra.KEY", fileName);
                                i.putExtra("com.norrera.extra.PATH", filePath);

                                ContextCompat.startForegroundService(service, i);
                            }
                        }
                    }
                }
            }
            else if ("com.norrera.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String fileName = intent.getStringExtra("com.norrera.extra.FROM_URI");

                if (fileName != null && fileName.length() > 0) {

                    if (downloadPending || currentCache.contains(fileName)) {

                        long progressBytes = intent.getLongExtra("com.norrera.extra.PROGRESS_BYTES", 0);

                        long totalBytes = intent.getLongExtra("com.norrera.extra.TOTAL_BYTES", 0);

                        String filePath = intent.getStringExtra("com.norrera.extra.TO_PATH");

                        {

                            // The notification shows the last path segment, split on '/' or
                            // otherwise '\'; example: "/music/song.mp3" gives "song.mp3", and a
                            // path with neither separator is shown whole.
                            String text = "";

                            if (filePath != null) {

                                text = filePath;

                                int i = filePath.lastIndexOf('/');

                                if (i < 0) {
                                    i = filePath.lastIndexOf('\\');
                                }

                                if (i >= 0) {
                                    text = filePath.substring(i + 1);
                                }
                            }

                            NotificationCompat.Builder builder = getNotificationBuilder();

                            // The long byte counts are narrowed to int for setProgress, so values
                            // above Integer.MAX_VALUE wrap.
                            Notification n = builder.setContentText(text)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();

                            // Uses the foreground notification's id, so the ongoing notification
                            // is updated in place.
                            notificationManager.notify(R.id.audio_download_notification, n);
                        }
                    }
                }
            }
            else if ("com.norrera.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String fileName = intent.getStringExtra("com.norrera.extra.FROM_URI");

                if (fileName != null && fileName.length() > 0) {

                    if (downloadPending || currentCache.contains(fileName)) {

                        // The item is marked cancelled even when it holds no foreground slot; only
                        // pending ones lower the counter.
                        currentCache.setStatus(fileName, CacheState.CANCELLED);

                        if (downloadPending || isPendingDownload(fileName)) {

                            if (pendingDownloads != null) {

                                pendingDownloads.remove(fileName);

                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            --foregroundCount;

                            if (foregroundCount <= 0) {

                                foregroundCount = 0;

                                saveCurrentCache();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.norrera.FileDownloader.broadcast.ERROR".equals(action)) {

                String fileName = intent.getStringExtra("com.norrera.extra.FROM_URI");

                if (fileName != null && fileName.length() > 0) {

                    if (downloadPending || currentCache.contains(fileName)) {

                        currentCache.setStatus(fileName, CacheState.ERROR);

                        {

                            // The downloader's error message goes into the FILE extra of the
                            // AudioCache ERROR broadcast; without one an error with an empty FILE
                            // is sent.
                            String fileNameCaption = intent.getStringExtra("com.norrera.extra.ERROR_MESSAGE");

                            if (fileNameCaption != null && fileNameCaption.length() > 0) {

                                Intent i = new Intent();

                                i.setAction("com.norrera.AudioCache.broadcast.ERROR");

                                i.addCategory(Intent.CATEGORY_DEFAULT);

                                i.putExtra("com.norrera.extra.FILE", fileNameCaption);

                                localBroadcastManager.sendBroadcast(i);
                            }
                            else {

                                broadcastError();
                            }

                        }

                        if (downloadPending || isPendingDownload(fileName)) {

                            if (pendingDownloads != null) {

                                pendingDownloads.remove(fileName);

                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            --foregroundCount;

                            if (foregroundCount <= 0) {

                                foregroundCount = 0;

                                saveCurrentCache();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sent to FileDownloader by cancelDownload to stop a queued or running download.
     */
    public static final String ACTION_CANCEL = "com.norrera.FileDownloader.action.CANCEL";
}
