/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread. Each
 * outcome goes out as a local broadcast and is recorded as a PlaylistStatus, both in a field and
 * in a shared preferences file. Static helpers such as getStatus and isLoading read that stored
 * status back from any context. A successful load or expansion replaces the static
 * currentPlaylist, and later expand and save jobs work on it, so an expand or save needs a loaded
 * playlist first. A cancel intent is acted on as it arrives, in onStartCommand, by flagging the
 * running loader or expander instead of waiting in the job queue.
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

public class Radio136581_PlaylistManager extends IntentService {

    /**
     * Root for action names; with its trailing dot removed it is also the name of the preferences
     * file that holds the status.
     */
    private static final String PREFIX = "com.mivorio.dev288282.app408032.Radio136581.PlaylistManager.";

    public static String getPrefix() {
        return PREFIX;
    }

    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    /**
     * Extra keys use their own root, not PREFIX.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev288282.app408032." + "PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev288282.app408032." + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev288282.app408032." + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev288282.app408032." + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev288282.app408032." + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev288282.app408032." + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev288282.app408032." + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev288282.app408032." + "PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev288282.app408032." + "PlaylistManager.extra.PLAYLIST_ID";
    
    public static final String ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
     * writes and reads these fields on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and reset nowhere in this class, so once true it makes every
     * later load or expand in this service instance end as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives the service instance; expand and save jobs start from it, and
     * getCurrentPlaylist exposes it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;

    /**
     * Sets a max age of 0, which turns off the freshness check in loadPlaylist, so a file of any
     * age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio136581_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the status last written by setStatus from the preferences file, so it works without a
     * running service; with nothing stored it returns UNKNOWN. A stored string that is not a
     * PlaylistStatus name makes valueOf throw.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String result = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            currentStatus = PlaylistStatus.valueOf(result);
        }
        return currentStatus;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving; an expand job may end with
     * a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    public Radio136581_PlaylistManager() {
        super("Radio136581_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(Radio136581_PlaylistManager.this);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while a job is
     * still running on the worker thread. The cancel intent is still passed to super and later
     * reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // The loader is cancelled by setting its state directly; the load job checks
                // isCancelled after load returns.
                if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Cancels unfinished work when the service is destroyed, but leaves a pending or running
     * loader alone while the status is SAVING.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status is set first so that getStatus reports LOADING for the whole job.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAge =
                        intent.getLongExtra(
                                EXTRA_MAX_AGE_MILLISECS,
                                86400000L);
                // A null or empty filename skips loading and ends in ERROR_LOADING.
                if (filename != null && !("".equals(filename))) {
                    Playlist pl = loadPlaylist(filename, maxAge);
                    // The result counts only if no cancel was flagged on the service, the loader
                    // or an expander. Otherwise the status becomes CANCELLED_LOADING even if a
                    // playlist was read.
                    if (!cancelled
                        && ((playlistLoader == null || true != playlistLoader.isCancelled())
                            && (playlistExpander == null || true != playlistExpander.isCancelled()))) {
                        if (pl != null) {
                            if (pl != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(ACTION_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The loaded playlist becomes the current one before listeners are
                                // told.
                                currentPlaylist = pl;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                                broadcaster.sendBroadcast(broadcast);
                            }
                        } else {
                            // A null result without cancellation carries the status loadPlaylist
                            // set, normally NOT_FOUND, STALE or ERROR_LOADING, so receivers can
                            // tell why nothing loaded.
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the current playlist; without one the job ends in
                // ERROR_EXPANDING.
                Playlist pl = currentPlaylist;
                boolean saveAfterExpanding = false;
                if (pl != null) {
                    final String pid = pl.id;
                    // The four resource ids default to 0, and getStringArray is called on all
                    // four, so the caller must supply each; 0 names no resource and makes
                    // getStringArray throw.
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descrResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving follows only when the flag is set and the filename is not empty. A
                    // null filename still passes this test, and savePlaylist then reports
                    // ERROR_SAVING after the EXPANDED broadcast.
                    saveAfterExpanding =
                            !("".equals(filename))
                                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedList = null;
                    if (!cancelled) {
                        if (pl != null) {
                            Resources res = getResources();
                            if (res != null) {
                                playlistExpander =
                                        new Playlist.PlaylistExpander(
                                                pl.id, pl.name);
                                if (playlistExpander != null) {
                                    final String[] fileNames = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descrResId);
                                    final String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // Metadata the expander's constructor does not take is copied
                                    // from the source playlist before expand runs.
                                    Playlist.PlaylistExpander expander = playlistExpander;
                                    expander.author = pl.author;
                                    expander.imageUrl = pl.imageUrl;
                                    expander.description = pl.description;
                                    expander.title = pl.title;
                                    expandedList =
                                            expander
                                                    .expand(fileNames, titles, descriptions, trackTypes)
                                                    .build();
                                }
                            }
                        }
                    } else {
                        // A cancel that arrived before expansion returns at once, reporting the id
                        // of the playlist that was not expanded.
                        expandedList = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    }
                    // Cancellation is checked before the result, so a built list is dropped if the
                    // expander was cancelled during expand.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pid);
                    } else if (expandedList != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(pl);
                        if (expandedList != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded list replaces the current playlist, so a later save job
                            // writes it.
                            currentPlaylist = expandedList;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedList, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, pid);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; savePlaylist reports an error if there is
                // none or the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);
                Playlist pl = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(pl, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Checks its inputs, then writes through a new PlaylistLoader built from the playlist. An
     * IOException sets ERROR_SAVING and sends an error broadcast instead of PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist pl, String fileName) {
        if ((pl == null) || (fileName == null) || ("".equals(fileName))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so onDestroy can see it; while the status is SAVING, onDestroy
            // does not cancel it.
            playlistLoader = new Playlist.PlaylistLoader(pl);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    broadcaster.sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * Updates the field and the preferences file; commit writes synchronously, so getStatus sees
     * the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        SharedPreferences prefs = getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", s.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the status current at call time, so callers set the error status first; the filename
     * and id extras are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Loads the file with a new loader, then uses cancellation, failure and age to decide whether
     * to read the playlist. It sets the matching status on every path except cancellation, which
     * leaves LOADING for onHandleIntent to replace.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist pl = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before load, so time spent loading does not count toward the age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    pl = null;
                    if (!playlistLoader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // a positive maxAge rejects playlists saved longer ago than that
                    long age = now - playlistLoader.timestamp;
                    // Example: with the one-day default of 86400000 ms, a file saved two hours ago
                    // has age 7200000 and is fresh. A timestamp in the future gives a negative age
                    // and counts as stale unless maxAge is 0 or less.
                    boolean isFresh = maxAge <= 0 || (age >= 0 && age <= maxAge);
                    if (!isFresh) {
                        pl = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        pl = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about playlists that were fresh and read.
                        AudioService.onPlaylistLoaded(pl);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException, its superclass, so a missing file gets NOT_FOUND
                // rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
                pl = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                pl = null;
            }
        }
        return pl;
    }
}
