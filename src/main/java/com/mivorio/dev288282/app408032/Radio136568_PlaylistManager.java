/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing each by the intent's action in onHandleIntent. Each request records its progress as a
 * PlaylistStatus, both in the volatile status field and in private shared preferences, so the
 * static getStatus and is… helpers can read it from any context. Results go out as local
 * broadcasts carrying the filename, the playlist id or the status name. A loaded or expanded
 * playlist is kept in the static currentPlaylist, which later expand and save requests read, so a
 * load or setCurrentPlaylist must come first. A cancel intent is caught in onStartCommand on the
 * main thread, which flags the running loader or expander and stops the service.
 */
package com.mivorio.dev288282.app408032;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio136568_PlaylistManager extends IntentService {
    /**
     * Actions of the broadcasts sent through LocalBroadcastManager, so receivers must register
     * with that manager, not with the global context.
     */
    public static final String BROADCAST_ERROR = "com.mivorio.dev288282.app408032.Radio136568.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev288282.app408032.Radio136568.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev288282.app408032.Radio136568.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev288282.app408032.Radio136568.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev288282.app408032.Radio136568.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Request actions handled in onHandleIntent; CANCEL is acted on in onStartCommand as soon as
     * it arrives, and its queued copy does nothing.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev288282.app408032.Radio136568.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev288282.app408032.Radio136568.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev288282.app408032.Radio136568.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = "com.mivorio.dev288282.app408032.Radio136568.PlaylistManager.action.SAVE";
    /**
     * Extra keys shared by request intents and outgoing broadcasts; FILENAME and PLAYLIST_ID
     * appear in both directions.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Preferences file and key under which setStatus stores the status as its enum name.
     */
    private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.mivorio.dev288282.app408032.Radio136568.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives a single service instance for as long as the process lives, and
     * expand and save requests handled later can reach it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never cleared, so it applies to every request this instance
     * handles afterwards.
     */
    private volatile boolean cancelled = false;
    /**
     * Holds the running loader and expander so that the main thread can flag them during a long
     * load or expand.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Obtained in onCreate, which runs before any intent is handled; every send goes through it.
     */
    private LocalBroadcastManager broadcaster = null;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio136568_PlaylistManager() {
        super("Radio136568_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service; the caller still has to pass it to startService.
     */
    static Intent createLoadIntent(final Context context,
                                   final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                                         Radio136568_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 means load from source regardless of file's age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed. A cancelled
     * loader writes no status here, so the persisted status stays as the caller set it; a failed
     * one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillis) {
        // Stored in the field before load starts so a cancel arriving mid-load can reach this
        // loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The start time is taken before load, so age is measured from when the request
                // began, not from when reading finished.
                final long loadStartTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    final long savedTime = loader.timestamp;
                    // Example: with maxAgeMillis 86400000 and a file saved 90000000 ms before
                    // loadStartTime, ageMillis exceeds the limit and the result is STALE; a
                    // negative age from a future timestamp is also STALE, and maxAgeMillis 0 skips
                    // the check.
                    long ageMillis = loadStartTime - savedTime;
                    if (maxAgeMillis > 0 &&
                        ((ageMillis < 0) ||
                         (ageMillis > maxAgeMillis))
                        ) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // The playlist is read only after the age check passes, so a stale file is
                    // never parsed.
                    final Playlist playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before returning; onHandleIntent sets currentPlaylist
                    // later, only if the load was not cancelled.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException ffe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Reads the persisted status, so it works without a running service; it gives UNKNOWN when the
     * key is absent, and valueOf throws on a stored name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	final SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME,
                                                                     Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains(PREF_STATUS)) {
            final String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
    	return status;
    }

    /**
     * Returns the preferences name with a trailing dot appended.
     */
    public static String getPrefsName() {
        return PLAYLIST_MANAGER_PREFS_NAME + ".";
    }

    /**
     * Lets other code supply the playlist that later expand and save requests operate on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
     * broadcast, as does an IOException; on success the early return avoids that tail.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist != null) && (filename != null) && !("".equals(filename))) {
            // SAVING is set before the loader is created, so onDestroy sees it and does not flag
            // the save as cancelled.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(savedIntent);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * commit writes synchronously, so getStatus called from another context right after sees the
     * new value; the field is updated too because broadcasts read status.name().
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME,
                                                             Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * The current status name goes in as the reason; filename and playlist id are added only when
     * non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers compare the persisted status, so callers can ask without binding to the
     * service.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags an in-flight load as cancelled when the service is torn down, and cancels a
        // pending or running expander.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            //Note: don't cancel playlist save
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
	// A null intent is ignored.
	if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the age limit defaults to 86400000 ms, one day;
                // createLoadIntent passes 0 to disable it.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filename != null) && !("".equals(filename))) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancelled request reports
                    // CANCELLED_LOADING even if a playlist came back.
                    if (cancelled || ((loader != null) && (loader.isCancelled()))
                                  || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, so receivers calling
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                                  playlist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                    } else {
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason loadPlaylist stored: STALE, NOT_FOUND or ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    // Reached for a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
                // Works on a snapshot of the static playlist taken at the start of the request.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // The flag counts only when the filename is not empty; a null filename passes
                    // this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                        (!"".equals(filename) &&
                         intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                                false));
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so a cancel can reach it; the author, title,
                            // description and image of the current playlist are copied onto the
                            // expanded one.
                            expander = new Playlist.PlaylistExpander(playlist.id,
                                                                     playlist.title);
                            if (expander != null) {
                                final String [] files = resources.getStringArray(filesResId);
                                final String [] titles = resources.getStringArray(titlesResId);
                                final String [] descriptions = resources.getStringArray(descriptionsResId);
                                final String [] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.author = playlist.author;
                                expander.title = playlist.title;
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expandedPlaylist = expander.expand(files, titles,
                                                                   descriptions,
                                                                   trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expand wins over any built result.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so receivers read
                            // the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                                    expandedPlaylist.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers see that first
                        // and then SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; a null playlist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, so it can interrupt work already
        // running on the worker thread; super still queues the intent.
        if ((intent != null) &&
            ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }            
            // stopSelf asks the service to stop, which leads to onDestroy.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
