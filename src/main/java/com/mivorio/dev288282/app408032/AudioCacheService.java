/*
 * Keeps an in-memory map of audio cache entries for one named cache file and coordinates helper
 * services that download, load, save and update those entries. Commands arrive as start intents or
 * through the bound public methods. The work is handed to AudioCacheLoader, AudioCacheSaver,
 * FileDownloader or AudioCacheUpdater, and their results come back as local broadcasts to four
 * receivers registered in onCreate. The service then re-announces those results as its own
 * AudioCache broadcasts. The fields currentFile, savingFile, loadingFile, queuedFiles and
 * activeDownloads are shared state: they suppress duplicate requests, route download results to
 * the right map, and hold a foreground notification until the last download finishes, then save if
 * entries changed.
 */
package com.mivorio.dev288282.app408032;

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
 * Both a started service, through onStartCommand, and a bound one, through onBind; the public
 * final methods are the bound API.
 */
public class AudioCacheService extends Service implements CacheLoader {
    /**
     * Sends every AudioCache broadcast and carries the four receivers; it is assigned in onCreate,
     * so no broadcast method may run before that.
     */
    LocalBroadcastManager broadcaster;
    /**
     * Optional extra status observer; statusListener forwards each change to it only when it is
     * non-null.
     */
    private CacheLoader.StatusCallback listener;
    /**
     * Wall-clock millis of the last entry change, stamped by statusListener and after loads;
     * compared with lastSaveTime in hasChanges.
     */
    private long lastChangeTime;
    /**
     * Wall-clock millis set only when the saver reports SAVED for the file in savingFile.
     */
    private long lastSaveTime;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the cache file that the current map belongs to; empty until the first switchFile,
     * and attached to each download so its result can be matched back.
     */
    private String currentFile = "";
    /**
     * Name of the file whose save is in flight, or empty; saveLoadedCache drops a second request
     * for the same name rather than queueing it.
     */
    private String savingFile;
    /**
     * Name of the file whose plain load is in flight, or empty; loadCache ignores a repeat request
     * for it until a loader result clears it.
     */
    private String loadingFile;
    /**
     * A load to start once the running save ends; each saver outcome loads it when non-empty and
     * then clears it.
     */
    private String pendingFile = "";
    /**
     * URIs of downloads this service counts as running; the set is lazily created and reset to
     * null whenever its last element is removed.
     */
    private Set<String> queuedFiles;
    /**
     * Process-wide registry from cache file name to map, shared by every instance and created
     * lazily as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> caches;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads started by enqueueDownload that are not yet finished; when it reaches 0
     * the cache is saved if changed and the foreground notification is removed.
     */
    private int activeDownloads;

    /**
     * A null or empty name is ignored; a null cache removes the entry, so putCache(name, null)
     * unregisters a map.
     */
    public static void putCache(String file, AudioCacheMap cache) {
        if (file != null && file.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(file, cache);
                } else {
                    caches.remove(file);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, or before any map has been registered.
     */
    public static AudioCacheMap getCache(String file) {
        if (file != null && file.length() > 0 && caches != null) {
            return caches.get(file);
        }
        return null;
    }

    /**
     * Dispatches on the intent action; the START and SET_ITEM branches have no body, so such an
     * intent only gets the service created and running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev288282.app408032.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev288282.app408032.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to currentFile; when both are empty,
            // saveLoadedCache receives an empty name and does nothing.
            String file = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.FILENAME");
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
                file = currentFile;
            }
            // With ONLY_IF_CHANGED set, the save runs only when an entry changed after the last
            // successful save; without it, it always runs.
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev288282.app408032.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanges()) {
                saveCache(file);
            }
        } else if (action.equals("com.mivorio.dev288282.app408032.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.FILENAME");
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
                file = currentFile;
            }
            loadCache(file);
        } else if (action.equals("com.mivorio.dev288282.app408032.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD")) {
            // The download extras are passed through to enqueueDownload unchanged; a missing
            // FROM_URI makes that call return false.
            String url = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev288282.app408032.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY_INTENT");
            enqueueDownload(url, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev288282.app408032.AudioCache.action.DELETE")) {
            // DELETE uses FROM_URI as the cache key, not a file name.
            String url = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.FROM_URI");
            deleteCached(url);
        }
        return 2;
    }

    /**
     * Sets up once per service instance: network state, the notification channel, the current map
     * with its listeners, and the four result receivers.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        // NetworkState must be initialised here because enqueueDownload checks
        // NetworkState.isConnected before each download.
        NetworkState.init(this);
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on; the id audio_cache matches the one
        // in getNotificationBuilder, and the channel is low importance, hidden on the lock screen,
        // and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            String channelName = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initialiser already made a map, but onDestroy sets cache to null, so a map is
        // rebuilt here if it is missing or is the shared EMPTY instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }
        // Must be set here rather than in the initialiser: statusListener is declared after cache,
        // so it is still null when the cache field is initialised.
        cache.statusListener = statusListener;
        // Each receiver is created and registered only if it is not already present; onDestroy
        // clears the fields so a new instance registers again.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev288282.app408032.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev288282.app408032.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev288282.app408032.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev288282.app408032.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev288282.app408032.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev288282.app408032.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev288282.app408032.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev288282.app408032.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                // Registration resets the save guard from its initial null to empty, so no save
                // appears to be in flight.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev288282.app408032.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev288282.app408032.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev288282.app408032.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev288282.app408032.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                // Registration likewise resets the load guard to empty.
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev288282.app408032.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev288282.app408032.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev288282.app408032.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Unregisters the receivers first, then saves if changed, then detaches the listeners; the
     * save must come before cache is set to null because saveCache reads it.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The save request is still sent, but its SAVED result is not handled by this instance
        // because the saver receiver is already unregistered.
        saveIfChanged();
        if (cache != null) {
            // The map may still sit in the static caches registry, so its listeners are cleared to
            // stop it calling into this destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Returning true makes Android call onRebind, not onBind, when clients bind again after all
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Makes another cache file current; a null name throws at length(). Example: with current a,
     * switchFile(b) registers the map under a, saves a, then reuses b's map from caches or starts
     * an empty one and loads b from disk.
     */
    public final void switchFile(String file) {
        if (file.length() > 0) {
            if (cache != null) {
                // Switching to the file that is already current does nothing, so it neither saves
                // nor reloads.
                if (file.equals(currentFile)) {
                    return;
                }
                // No file chosen yet: load is set, so the entries gathered so far are kept and
                // merged into b rather than discarded.
                if (currentFile == null || currentFile.length() <= 0) {
                    selectFile(file, true);
                    return;
                } else {
                    // The old map is registered under its own name before saving, so it can be
                    // found again by getCache when switching back.
                    putCache(currentFile, cache);
                    saveCache(currentFile);
                }
            }
            this.selectFile(file, false);
        }
    }

    // Asks the loader to merge another cache file into the current one, unless that file was already found missing
    public final void loadFile(String file) {
        if (file.length() > 0) {
            // The flag under notfound_ plus the file name is written by markNotFound, after the
            // file was missing or after it had been merged and deleted, so each such file is
            // merged at most once.
            boolean prevNotFound = false;
            if (file.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", 0);
                if (prefs != null) {
                    prevNotFound = prefs.getBoolean("notfound_" + file, false);
                }
            }
            // The current file is skipped because merging it would fold the map into itself;
            // MERGE_AND_DELETE tells AudioCacheLoaderReceiver to treat the result as a merge.
            if (!prevNotFound && !file.equals(currentFile)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.mivorio.dev288282.app408032.extra.FILENAME", file);
                loaderIntent.putExtra("com.mivorio.dev288282.app408032.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    /**
     * Static and given a Context so the receivers can record the flag; the write uses apply, so it
     * reaches disk asynchronously, and nothing in this class clears it.
     */
    private static void markNotFound(Context context, String file) {
        if (file != null && file.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", 0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + file, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Makes file current, with load choosing whether the current entries carry over into file's
     * map.
     */
    private void selectFile(String file, boolean load) {
        AudioCacheMap cacheCheck = getCache(file);
        // No map in memory for this file: keep the current map when load is set, else start an
        // empty one, and request a load from disk. currentFile changes only after the request.
        if (cacheCheck == null) {
            if (!load || cache == null) {
                cache = new AudioCacheMap(deleteListener);
            }
            cache.statusListener = statusListener;
            putCache(file, cache);
            loadCache(file);
        } else {
            // An existing map is rewired to this service's listeners; with load set its entries
            // are merged with the current ones before it replaces the current map.
            cacheCheck.deleteListener = deleteListener;
            cacheCheck.statusListener = statusListener;
            if (load && cache != null && cacheCheck != cache) {
                cacheCheck.mergeFrom(cache);
            }
            cache = cacheCheck;
        }
        // Set last, after loadCache; the loader receiver's LOADED branch applies the result only
        // while the loaded file is still currentFile.
        currentFile = file;
    }

    /**
     * Strictly greater, so a change stamped in the same millisecond as the save counts as saved.
     * Example: a change at 1500 after a save at 1200 gives true.
     */
    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }

    private void saveIfChanged() {
        if (hasChanges()) {
            saveCache(currentFile);
        }
    }

    /**
     * Always saves the current map, under whatever name is given, which may differ from
     * currentFile when SAVE_CACHE names a file.
     */
    private void saveCache(String file) {
        saveLoadedCache(file, cache);
    }

    /**
     * Starts a plain load through AudioCacheLoader, blocking a repeat for the same name.
     * loadingFile is cleared by the loader receiver on CANCELLED, FILE_NOT_FOUND and ERROR, and on
     * LOADED for the current file.
     */
    final void loadCache(String file) {
        if (file != null && file.length() > 0 && !file.equals(loadingFile)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.mivorio.dev288282.app408032.extra.FILENAME", file);
            loadingFile = file;
            startService(loaderIntent);
            // A deferred load that is started directly no longer needs to run after the save.
            if (file.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * Registers the map in caches under the given name, then starts AudioCacheSaver as a
     * foreground-capable service; a null map, an empty name, or a save already running for that
     * name drops the request.
     */
    private void saveLoadedCache(String file, AudioCacheMap cachedData) {
        if (file != null && file.length() > 0 && cachedData != null && !file.equals(savingFile)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            putCache(file, cachedData);
            saverIntent.putExtra("com.mivorio.dev288282.app408032.extra.FILENAME", file);
            savingFile = file;
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Built once and reused, so the progress updates and each startForeground call work on the
     * same builder; the channel id matches the one created in onCreate.
     */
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
     * Receives delete results from AudioCacheMap and turns them into DELETED or ERROR broadcasts,
     * the error text formatted with the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String url, String path, boolean success) {
            if (success) {
                broadcastDeleted(url, path);
            } else {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Fields initialise in textual order, so deleteListener above is already non-null when this
     * map is built.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * Each status change stamps lastChangeTime, so the next saveIfChanged writes it; it also
     * broadcasts STATUS_CHANGE and forwards the change to listener.
     */
    private CacheLoader.StatusCallback statusListener = new CacheLoader.StatusCallback() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Returns true when the URI is already queued, already present on disk, or a download was
     * started; returns false for an empty URI, a null cache, or no network.
     */
    public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isQueued(fromUri)) {
            return true;
        }

        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // Without overwrite, an entry whose file still exists is reported as READY and
            // ALREADY_IN_CACHE without any network use; if the file is gone, a new download
            // follows.
            if (!overwrite && cache.isInCache(fromUri)) {
                String path = cache.getCachedPath(fromUri);
                File pathFile = new File(path);
                if (pathFile.exists()) {
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    return true;
                }
            }

            // No network returns false before any status, counter or notification change.
            if (!NetworkState.isConnected()) {
                return false;
            }
            // The content text is cleared so a name left by an earlier progress update does not
            // show; the counter rises before startForeground, which the completion branches later
            // undo.
            NotificationCompat.Builder builder = getNotificationBuilder().setContentText("");
            Notification notification = builder.build();
            activeDownloads++;
            startForeground(R.id.audio_download_notification, notification);
            // Setting QUEUED goes through statusListener, so it also marks the cache as changed.
            cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
            // The directory is created before the path is assigned; TO_PATH is then read back from
            // the cache, not from toPath.
            String cacheDir = cache.getDirectory();
            new File(cacheDir).mkdirs();
            String toPath = cache.createPath(fromUri);
            cache.setPath(fromUri, toPath);
            Intent downloaderIntent = new Intent(this, FileDownloader.class);
            downloaderIntent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", fromUri);
            downloaderIntent.putExtra("com.mivorio.dev288282.app408032.extra.TO_PATH", cache.getCachedPath(fromUri));
            downloaderIntent.putExtra("com.mivorio.dev288282.app408032.extra.ACCEPT_HEADER", "audio/*");
            downloaderIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", autoplay);
            // The file name at start time lets FileDownloaderReceiver tell whether the result
            // belongs to the current map or must be written to another cache file through the
            // updater.
            downloaderIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUDIO_CACHE_FILENAME", currentFile);
            downloaderIntent.putExtra("com.mivorio.dev288282.app408032.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                downloaderIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            downloaderIntent.putExtra("com.mivorio.dev288282.app408032.extra.OVERWRITE", false);
            // text/html is listed as unacceptable for FileDownloader, next to the audio accept
            // header.
            ArrayList<String> mimeTypes = new ArrayList<>();
            mimeTypes.add("text/html");
            downloaderIntent.putStringArrayListExtra("com.mivorio.dev288282.app408032.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
            startService(downloaderIntent);
            // The URI is queued after the service start, so an isQueued check in between still
            // sees it as not queued.
            addQueued(fromUri);
            return true;
        }
        return false;
    }

    /**
     * The set is created on first use; adding a URI already present changes nothing.
     */
    private void addQueued(String fromUri) {
        if (queuedFiles == null) {
            queuedFiles = new ArraySet<>();
        }
        queuedFiles.add(fromUri);
    }

    /**
     * Null-safe: false when nothing is queued or the URI is null.
     */
    final boolean isQueued(String fromUri) {
        return queuedFiles != null && fromUri != null && queuedFiles.contains(fromUri);
    }

    public final boolean download(String fromUri) {
        // Same as DOWNLOAD with no overwrite and no autoplay.
        return enqueueDownload(fromUri,  false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING entries are cancelled, by sending CANCEL to FileDownloader; the
     * queue and counter are updated later, when its CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = cache.getStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.mivorio.dev288282.app408032.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.mivorio.dev288282.app408032.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true whenever the key is in the cache, even if the path is empty or the delete later
     * fails; false otherwise. An existing file is deleted by FileDeleteTask and its callback
     * reports the result; a missing file just resets the entry, with no broadcast.
     */
    public final boolean deleteCached(final String fileName) {
        if (cache != null && fileName != null && fileName.length() > 0 && cache.isInCache(fileName)) {
            final String path = cache.getCachedPath(fileName);
            if (path != null && path.length() > 0) {
                File pathFile = new File(path);
                if (pathFile.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean success) {
                            if (success) {
                                // Marks the entry not downloaded and READY again, so it can be
                                // downloaded once more.
                                cache.setDownloaded(fileName, false);
                                cache.setStatus(fileName, CacheItem.CacheState.READY);
                                broadcastDeleted(fileName, path);
                            } else {
                                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleteTask.execute(path);
                } else {
                    cache.setDownloaded(fileName, false);
                    cache.setStatus(fileName, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Each of these accessors forwards to the current map and, when there is none, returns a
     * neutral value: an empty item, false, or an empty path.
     */
    public final CacheItem getCacheItem(String fromUri) {
        if (cache != null) {
            return cache.getItem(fromUri);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean isTracked(String fromUri) {
        if (cache != null) {
            return cache.isTracked(fromUri);
        } else {
            return false;
        }
    }

    public final boolean isInCache(String fromUri) {
        if (cache != null) {
            return cache.isInCache(fromUri);
        } else {
            return false;
        }
    }

    public final String getCachedPath(String fromUri) {
        if (cache != null) {
            return cache.getCachedPath(fromUri);
        } else {
            return "";
        }
    }

    public final void setStatus(String fromUri, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    /**
     * Forwards to the map's setProgress; does nothing with no current map.
     */
    public final void setProgress2(String fromUri, int progress2) {
        if (cache != null) {
            cache.setProgress(fromUri, progress2);
        }
    }

    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(fromUri, downloaded);
        }
    }

    /**
     * The state is sent as its enum name, so receivers can turn it back with CacheState.valueOf;
     * FILE carries the item key.
     */
    private void broadcastStatusChange(String file, CacheItem.CacheState state) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev288282.app408032.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev288282.app408032.extra.STATUS", state.name());
        broadcastIntent.putExtra("com.mivorio.dev288282.app408032.extra.FILE", file);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev288282.app408032.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev288282.app408032.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev288282.app408032.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev288282.app408032.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * ERROR with an empty FILE and no message; used for saver and loader failures and for download
     * errors without text.
     */
    final void broadcastEmptyError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev288282.app408032.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev288282.app408032.extra.FILE", "");
        broadcaster.sendBroadcast(broadcastIntent);
    }

    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev288282.app408032.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev288282.app408032.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.mivorio.dev288282.app408032.extra.FILE", file);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Uses the FILENAME extra, not FILE as the error broadcasts do.
     */
    final void broadcastCancelled(String file) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev288282.app408032.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev288282.app408032.extra.FILENAME", file);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(String file) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev288282.app408032.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev288282.app408032.extra.FILENAME", file);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev288282.app408032.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev288282.app408032.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Handles the five FileDownloader results. A result is applied to the current map only if it
     * was started under the current file or the map tracks its URI, and its queue entry and
     * counter are updated only when it counts as queued.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFile = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started under a, followed by a switch to b, arrives with
            // cacheFile a and so does not match; it applies to b's map only if b tracks the URI.
            boolean fileMatches = cacheFile != null && cacheFile.equals(currentFile);
            if ("com.mivorio.dev288282.app408032.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (fileMatches || cache.isTracked(fromUri))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // The URI is added even when enqueueDownload did not add it, so its later
                    // result counts it down.
                    addQueued(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.mivorio.dev288282.app408032.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (fileMatches || cache.isTracked(fromUri))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.TO_PATH");
                    // The downloaded flag is set before the status, so anything reacting to
                    // DOWNLOADED already sees the flag set.
                    cache.setDownloaded(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", false);
                    // The autoplay intent runs only after the entry is marked downloaded; a
                    // CanceledException from an intent its sender cancelled is ignored.
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // Computed before the URI is removed below, because isQueued would then be
                    // false.
                    boolean wasQueued = fileMatches || isQueued(fromUri);
                    if (queuedFiles != null) {
                        queuedFiles.remove(fromUri);
                        if (queuedFiles.isEmpty()) {
                            queuedFiles = null;
                        }
                    }
                    broadcastDownloaded(fromUri, toPath);
                    if (wasQueued) {
                        activeDownloads--;
                        // The counter is clamped to 0; at zero the cache is saved if changed and
                        // stopForeground(true) removes the notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // Downloads that belong to another cache file are recorded there by the updater
                if (!fileMatches) {
                    String toPath = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.TO_PATH");
                    // All of cache file, key and path must be non-empty. This branch runs even
                    // when the block above also ran, because the current map tracks the URI.
                    if (cacheFile != null && cacheFile.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                        Intent updaterIntent = new Intent("com.mivorio.dev288282.app408032.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // Every downloader extra is copied, then cache file, key and path are
                            // set; AudioCacheUpdaterReceiver reads AUTOPLAY and AUTOPLAY_INTENT
                            // from the updater's broadcast.
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUDIO_CACHE_FILENAME", cacheFile);
                        updaterIntent.putExtra("com.mivorio.dev288282.app408032.extra.KEY", fromUri);
                        updaterIntent.putExtra("com.mivorio.dev288282.app408032.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }
            if ("com.mivorio.dev288282.app408032.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (fileMatches || cache.isTracked(fromUri))) {
                    long progress = intent.getLongExtra("com.mivorio.dev288282.app408032.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.mivorio.dev288282.app408032.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.TO_PATH");
                    String toName = "";
                    if (toPath != null) {
                        // The shown name is the part after the last slash, else after the last
                        // backslash. Example: /data/cache/abc.mp3 gives abc.mp3; a path with
                        // neither separator is shown whole.
                        int nameIndex = toPath.lastIndexOf('/');
                        if (nameIndex < 0) {
                            nameIndex = toPath.lastIndexOf('\\');
                        }
                        if (nameIndex >= 0) {
                            toName = toPath.substring(nameIndex + 1);
                        } else {
                            toName = toPath;
                        }
                    }

                    // The byte counts are narrowed from long to int for setProgress; posting under
                    // the startForeground id updates the foreground notification in place.
                    NotificationCompat.Builder builder = getNotificationBuilder().setContentText(toName).setProgress((int) total, (int) progress, false);
                    Notification notification = builder.build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // Marks the entry CANCELLED and does the same queue and counter bookkeeping as a
            // finished download; the only broadcast is the status change.
            if ("com.mivorio.dev288282.app408032.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (fileMatches || cache.isTracked(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    if (fileMatches || isQueued(fromUri)) {
                        if (queuedFiles != null) {
                            queuedFiles.remove(fromUri);
                            if (queuedFiles.isEmpty()) {
                                queuedFiles = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // Marks the entry ERROR and rebroadcasts the downloader's message with the URI as
            // FILE, or an empty error if there is no message.
            if ("com.mivorio.dev288282.app408032.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (fileMatches || cache.isTracked(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev288282.app408032.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev288282.app408032.extra.ERROR_MESSAGE", errorMessage);
                        broadcastIntent.putExtra("com.mivorio.dev288282.app408032.extra.FILE", fromUri);
                        broadcaster.sendBroadcast(broadcastIntent);
                    } else {
                        broadcastEmptyError();
                    }
                    if (fileMatches || isQueued(fromUri)) {
                        if (queuedFiles != null) {
                            queuedFiles.remove(fromUri);
                            if (queuedFiles.isEmpty()) {
                                queuedFiles = null;
                            }
                        }
                        activeDownloads--;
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
     * Sent when FileDownloader reports that a download has started.
     */
    private void broadcastDownloading(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev288282.app408032.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev288282.app408032.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Only results for the name in savingFile are handled. All three outcomes clear the guard and
     * start the deferred load; only SAVED stamps lastSaveTime, so hasChanges stays false until the
     * next change.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev288282.app408032.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(file);
                    savingFile = "";
                    // loadCache already clears pendingFile when it matches; the reset here covers
                    // the case where loadCache skipped the request because that file was already
                    // loading.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            if ("com.mivorio.dev288282.app408032.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastCancelled(file);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            if ("com.mivorio.dev288282.app408032.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastEmptyError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. Merge results fold entries from another file into the
     * current map; plain results install a load of the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev288282.app408032.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.FILENAME");
                if (file != null && file.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev288282.app408032.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Merge the current entries into the loaded cache, then drop the loaded file
                        boolean merged = false;
                        // Merge needs the loaded map to be registered in caches under its file
                        // name; otherwise merged stays false and nothing is broadcast.
                        if (file.length() > 0 && !file.equals(currentFile)) {
                            AudioCacheMap cacheCheck = getCache(file);
                            if (cacheCheck != null) {
                                if (cacheCheck != null) {
                                    cacheCheck.deleteListener = deleteListener;
                                    cacheCheck.statusListener = statusListener;
                                    // The current map's entries are merged into the loaded map,
                                    // which then becomes current and is registered under
                                    // currentFile.
                                    if (cacheCheck != cache && cache != null) {
                                        cacheCheck.mergeFrom(cache);
                                    }
                                    cache = cacheCheck;
                                    putCache(currentFile, cache);
                                }
                                // The merged file lives in the app's internal files directory; it
                                // is deleted, with the result ignored, and flagged so loadFile
                                // will not merge it again.
                                File fullPath = getFileStreamPath(file);
                                final String pathString = fullPath.getAbsolutePath();
                                if (fullPath.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean success) {
                                        }
                                    });
                                    deleteTask.execute(pathString);
                                }
                                markNotFound(AudioCacheService.this, file);
                                // Removes the entry under the merged file's name, so that name no
                                // longer resolves to what is now the current map.
                                if (file != null && file.length() > 0 && caches != null) {
                                    caches.remove(file);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Stamped so the merged entries are written under currentFile on the
                            // next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                    } else {
                        // Applied only if the file is still current; selectFile with load set
                        // merges the entries gathered meanwhile into the loaded map when caches
                        // holds it.
                        if (file.equals(currentFile)) {
                            AudioCacheService.this.selectFile(file, true);
                            if (file.equals(pendingFile)) {
                                pendingFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                            loadingFile = "";
                        }
                    }
                }
            }
            // Only a cancel for the load in flight is reported.
            if ("com.mivorio.dev288282.app408032.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.FILENAME");
                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            }
            if ("com.mivorio.dev288282.app408032.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev288282.app408032.extra.MERGE_AND_DELETE", false);
                // A merge source that is missing is flagged so loadFile skips it from now on; a
                // missing file for a plain load is reported as an empty error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, file);
                } else {
                    if (file != null && file.equals(loadingFile)) {
                        broadcastEmptyError();
                        loadingFile = "";
                    }
                }
            }
            if ("com.mivorio.dev288282.app408032.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev288282.app408032.extra.MERGE_AND_DELETE", false);
                // Errors during merge loads are not reported and the file is not flagged, so a
                // later loadFile tries it again.
                if (!mergeAndDelete) {
                    if (file != null && file.equals(loadingFile)) {
                        broadcastEmptyError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Sent after the saver confirms the file in savingFile was written.
     */
    private void broadcastSaved(String file) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev288282.app408032.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev288282.app408032.extra.FILENAME", file);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Handles AudioCacheUpdater results for downloads that finished under another cache file. Only
     * URIs still queued update the queue and counter, so a download that FileDownloaderReceiver
     * already counted down is not counted again.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev288282.app408032.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", false);
                    // As in FileDownloaderReceiver, autoplay fires only once the entry is
                    // recorded, and a cancelled intent is ignored.
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // A queued URI is removed and counted down; either way DOWNLOADED is broadcast
                    // with the updater's path.
                    if (isQueued(fromUri)) {
                        if (queuedFiles != null) {
                            queuedFiles.remove(fromUri);
                            if (queuedFiles.isEmpty()) {
                                queuedFiles = null;
                            }
                        }
                        broadcastDownloaded(fromUri, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, path);
                    }
                }
            }
            // Cancel and error only release the queue slot and counter; neither sends a broadcast.
            if ("com.mivorio.dev288282.app408032.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isQueued(fromUri)) {
                    if (queuedFiles != null) {
                        queuedFiles.remove(fromUri);
                        if (queuedFiles.isEmpty()) {
                            queuedFiles = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            if ("com.mivorio.dev288282.app408032.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isQueued(fromUri)) {
                    if (queuedFiles != null) {
                        queuedFiles.remove(fromUri);
                        if (queuedFiles.isEmpty()) {
                            queuedFiles = null;
                        }
                    }
                    activeDownloads--;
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
