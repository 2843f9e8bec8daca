/*
 * Runs playlist load, expand and save requests one at a time on a background worker, records
 * progress as a PlaylistStatus, and reports each outcome as a local broadcast. LOAD, EXPAND and
 * SAVE intents reach onHandleIntent, which calls loadPlaylist, a Playlist.PlaylistExpander or
 * savePlaylist, replaces the static currentPlaylist on success and notifies AudioService. Every
 * status change goes both to a volatile field and to private SharedPreferences, so the static
 * status queries can read it from any context. CANCEL is acted on in onStartCommand, on the main
 * thread before queueing, by flagging the loader and expander the worker is using.
 */
package com.mivorio.dev288282.app408032;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService hands intents to onHandleIntent one after another on a single worker thread; the
 * volatile fields below are shared with onStartCommand and onDestroy, which run on the main
 * thread.
 */
public class Radio92616_PlaylistManager extends IntentService {
    public Radio92616_PlaylistManager() {
        super("Radio92616_PlaylistManager");
    }

    private static final String ACTION_PREFIX = "com.mivorio.dev288282.app408032.Radio92616.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev288282.app408032.PlaylistManager.";

    /**
     * One preferences file holds the last status under SHARED_PREFS_STATUS_KEY, stored as an enum
     * name.
     */
    private static final String SHARED_PREFS_NAME = "com.mivorio.dev288282.app408032.Radio92616.PlaylistManager";
    private static final String SHARED_PREFS_STATUS_KEY = "STATUS";

    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL_PLAYLIST = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Replaced by the worker for each request and read from the main thread to cancel it; volatile
     * so a cancel reaches the object currently in use.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Mirrors the stored status; broadcastError and the NOT_LOADED broadcast read it, so it must
     * be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and never cleared in this class, so any later LOAD or EXPAND handled
     * by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives the service instance; replaced after a successful load or expand and
     * read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    // Intent factory methods - START
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 makes loadPlaylist accept the file however old it is; without the extra,
        // onHandleIntent would fall back to 86400000 ms (24 hours).
        final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
                Radio92616_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    // Intent factory methods - END

    static PlaylistStatus getStatus(ContextWrapper context) {
        // Returns UNKNOWN when nothing has been stored yet; setStatus writes only enum names, so
        // valueOf can parse what it finds.
        PlaylistStatus retStatus = PlaylistStatus.UNKNOWN;

        final SharedPreferences sp = context.getSharedPreferences(
                SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(SHARED_PREFS_STATUS_KEY)) {
            retStatus = PlaylistStatus.valueOf(sp.getString(SHARED_PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return retStatus;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so a getStatus call right after this returns the new value.
        final SharedPreferences sp = getSharedPreferences(SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFS_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These checks read the stored status rather than the field, so they work without a reference
     * to the running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * Returns the playlist only when the loader finished without cancel or failure and its
     * timestamp is within the age limit; every other path returns null with the reason left in the
     * status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        try {
            // Taken before load, so the time spent loading does not count toward the age.
            long currentTime = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled loader sets no status here, leaving LOADING for onHandleIntent to turn
            // into CANCELLED_LOADING.
            if (!loader.isCancelled() && !loader.hasFailed()) {
                // With a max age of 86400000 and a timestamp 3600000 ms before currentTime, the
                // age is 3600000 and the playlist is read as FRESH; a timestamp two days back
                // gives STALE and a null result.
                long loaderAge = (currentTime - loader.timestamp);
                // A negative age (timestamp later than now) only passes when maxAge is 0 or less.
                if (maxAgeMilliseconds <= 0 ||
                        (loaderAge >= 0 && loaderAge <= maxAgeMilliseconds)) {
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told here, before onHandleIntent checks for cancellation and
                    // stores the playlist.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * A null playlist or a null or empty filename fails with ERROR_SAVING before any loader is
     * made.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Assigning the loader to the field lets onDestroy see it, and onDestroy leaves it running
        // while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            // SAVED is stored before the broadcast so a receiver calling getStatus already sees
            // it.
            setStatus(PlaylistStatus.SAVED);
            Intent intentBroadcast = new Intent();
            intentBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            intentBroadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intentBroadcast);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Carries the current status name, so callers set the failing status first; filename and
     * playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction(BROADCAST_ERROR);
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentBroadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intentBroadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intentBroadcast);
    }

    // IntentService methods - START
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this in-process manager, so receivers must register with
        // LocalBroadcastManager; the handlers rely on it being set here.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel the loader...
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            // The loader is stopped by setting its state directly, the same way onStartCommand
            // cancels it.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // ... and/or the expander
        if (expander != null &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        // let the IS clean up
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist loadedPlaylist = null;
                // Without the extra the age limit is 86400000 ms (24 hours).
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename fails at once with ERROR_LOADING and no load is tried.
                if (filename != null && !"".equals(filename)) {
                    loadedPlaylist = loadPlaylist(filename, maxAge);
                }else{
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Cancellation wins over any result: a playlist loaded just before the cancel is
                // dropped and currentPlaylist is left as it was.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers that call getCurrentPlaylist
                        // get this playlist.
                        currentPlaylist = loadedPlaylist;
                        intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                        intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(intentBroadcast);
                    }
                } else {
                    Intent intentBroadcast = new Intent();
                    intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status set by loadPlaylist, such as STALE or NOT_FOUND, tells receivers
                    // why nothing was loaded.
                    intentBroadcast.putExtra(EXTRA_STATUS, status.name());
                    intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intentBroadcast);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist stored by an earlier LOAD or EXPAND; without one
                // it ends at ERROR_EXPANDING.
                Playlist currentPlaylist = getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept so later error broadcasts name the playlist that was being expanded.
                String loadedPlaylistId = currentPlaylist.id;
                // All four ids must be supplied: the default 0 is not a resource id, and
                // getStringArray throws Resources.NotFoundException for it.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving is asked for only with a non-empty filename; a null filename still reads
                // the flag, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) ?
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                if (cancelled) {
                    // bale
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    // get the resources from the context
                    final Resources res = getResources();
                    if (res != null) {
                        // expand
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        if (expander != null) {
                            final String[] filenames = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.title = currentPlaylist.title;
                            expander.author = currentPlaylist.author;
                            expander.description = currentPlaylist.description;
                            expander.imageUrl = currentPlaylist.imageUrl;
                            // build the expanded playlist
                            expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that reached the expander during expand discards whatever it built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // expose to associated services
                    AudioService.onPlaylistExpanded(currentPlaylist);

                    if (expandedPlaylist != null) {
                        Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Qualified with the class name because the local currentPlaylist shadows
                        // the static field.
                        Radio92616_PlaylistManager.currentPlaylist = expandedPlaylist;
                        intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(intentBroadcast);
                    }
                    if (saveAfterExpanding) {
                        // Saving runs in this same worker call, after the EXPANDED broadcast, and
                        // moves the status on to SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when there is no current
                // playlist or no filename.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // onStartCommand runs on the main thread before the intent is queued, so the cancel
            // reaches the loader and expander the worker thread is busy with.
            if (ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // super still queues the CANCEL intent, and onHandleIntent treats it as a no-op.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    // IntentService methods - END
}
