/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome through local broadcasts. Each handler records its progress as a PlaylistStatus. The
 * status is kept in the instance field `status`, which broadcasts report, and is also committed to
 * shared preferences so the static status queries can read it from any context. The loaded or
 * expanded playlist is held in the static currentPlaylist, which a later expand or save request
 * works on. Cancel requests are caught in onStartCommand on the main thread, which sets flags that
 * the worker checks between steps.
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

/**
 * An {@link IntentService} subclass for loading, saving and expanding playlists.
 */
public class Radio136583_PlaylistManager extends IntentService {
    /**
     * Replaced by every load and by every save, so it refers to whichever loader ran last;
     * onStartCommand and onDestroy cancel work through this reference.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so a playlist loaded by one service instance is still there for later instances and
     * for getCurrentPlaylist callers.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a cancel request and never cleared in this class, so every later load or expand
     * handled by this instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; broadcasts put its name in
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Preference file that holds the persisted status under PREF_STATUS_KEY.
     */
    private static final String PREF_STORE_NAME =
        "com.mivorio.dev288282.app408032.Radio136583.PlaylistManager";
    private static final String PREF_STATUS_KEY = "STATUS";
    private static final String ACTION_PREFIX = "com.mivorio.dev288282.app408032.Radio136583.PlaylistManager.";
    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL= ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_PREFIX = "com.mivorio.dev288282.app408032.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX +
            "extra.FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX +
            "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX +
            "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX +
            "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX +
            "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX +
            "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +
            "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +
            "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
            "extra.SAVE_AFTER_EXPANDING";

    public Radio136583_PlaylistManager() {
        super("Radio136583_PlaylistManager");
    }

    /**
     * Creates an {@link Intent} which, when passed to <code>startService</code>, will cause
     * {@link Radio136583_PlaylistManager#onHandleIntent(android.content.Intent)} to load the
     * playlist stored in the file with the given name. The result is reported through a local
     * {@link #BROADCAST_PLAYLIST_LOADED}, {@link #BROADCAST_PLAYLIST_NOT_LOADED} or
     * {@link #BROADCAST_ERROR} broadcast.
     *
     * @param context a {@link Context} to use for creating the intent
     * @param filename the filename of the file to load the playlist from
     * @return the load intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio136583_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the staleness check, so this intent loads the
        // file however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Every action and broadcast name in this class begins with this prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Loads the playlist from the passed file and records the resulting status.
     *
     * @param filename   file to load playlist from
     * @param maxAge     staleness threshold. A <code>maxAge</code> &lt;= 0 will always load the
     *                   playlist from file. Otherwise, any playlist more than
     *                   <code>maxAge</code> milliseconds old is considered stale. Stale
     *                   playlists are not loaded.
     *
     * @return           the playlist loaded or <code>null</code> if playlist was empty or stale,
     *                   couldn't be loaded, or load was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        // Stored in the field before loading starts, so a cancel arriving on the main thread can
        // mark it cancelled while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long currentTime = System.currentTimeMillis();

                loader.load(this, filename);
                //
                // Refuse to load a playlist that was cancelled while loading or that is empty.
                //
                if (loader.isCancelled() || loader.hasFailed()) {
                    // A failed load records ERROR_LOADING; a cancelled load leaves the status to
                    // the caller.
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                //
                // A positive maxAge enforces staleness; otherwise the playlist is always loaded.
                //
                long age = currentTime - loader.timestamp;
                // For example, with maxAge 86400000 and a timestamp 90000000 ms before the current
                // time, age exceeds maxAge and the playlist is STALE. A timestamp in the future
                // gives a negative age and is also STALE.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading as well as saving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status rather than an instance field, so this works from any component
     * without a service instance. When nothing is stored it returns UNKNOWN. The stored string
     * must be the name of a PlaylistStatus constant, or valueOf throws.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(PREF_STORE_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREF_STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREF_STORE_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREF_STATUS_KEY, status.name());
                // commit writes synchronously, so a getStatus call made after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * Callers set the failure status before calling, because EXTRA_STATUS carries the latest
     * status; the filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistID) {
        //
        // Broadcast the error along with the current status.
        //
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while SAVING, because savePlaylist reuses this field for its
        // save loader.
        if (status != PlaylistStatus.SAVING &&
           loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            //
            // Try to load an existing Playlist from the passed file.
            //
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the max age defaults to 86400000 ms, one day; createLoadIntent
                // always supplies 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                  86400000L);

                // An empty or missing filename fails before any loader is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                //
                // If we cancelled the loading or expanding operation, bolt out.
                //
                if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                //
                // Report the result by broadcast.
                //
                if (playlist == null) {
                    Intent brcst = new Intent();
                    brcst.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    brcst.addCategory(Intent.CATEGORY_DEFAULT);
                    brcst.putExtra(EXTRA_STATUS, status.name());
                    brcst.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(brcst);
                    return;
                }
                if (playlist != null) {
                    Intent brcst = new Intent();
                    brcst.setAction(BROADCAST_PLAYLIST_LOADED);
                    brcst.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    brcst.putExtra(EXTRA_FILENAME, filename);
                    brcst.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(brcst);
                }
            }
            //
            // Expand the current playlist with the tracks from the given resource arrays.
            //
            else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist newPlaylist = null;
                // Captured before expanding so error broadcasts can name the playlist that was
                // being expanded.
                final String oldPlaylistId = currentPlaylist.id;
                final int resIdFiles =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int resIdTitles =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int resIdDescriptions =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int resIdTrackTypes =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test; when saving is requested, savePlaylist then
                // rejects it with ERROR_SAVING.
                final boolean saveExpandedPlaylist = ! "".equals(filename) &&
                     intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                //
                // If we cancelled this operation, don't bother to even try expanding.
                //
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                }
                else if (currentPlaylist != null) {
                    Resources resMgr = getResources();
                    if (resMgr != null) {
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                                              currentPlaylist.title);
                        if (expander != null) {
                            String[] files =
                                resMgr.getStringArray(resIdFiles);
                            String[] titles =
                                resMgr.getStringArray(resIdTitles);
                            String[] descriptions =
                                resMgr.getStringArray(resIdDescriptions);
                            String[] trackTypes =
                                resMgr.getStringArray(resIdTrackTypes);

                            //
                            // Carry the current playlist's attributes over.
                            //
                            expander.author = currentPlaylist.author;
                            expander.imageUrl = currentPlaylist.imageUrl;
                            expander.description = currentPlaylist.description;
                            expander.title = currentPlaylist.title;
                            //
                            // Latch filenames, titles, etc.
                            //
                            newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                //
                // If we cancelled the expanding operation, bolt out.
                //
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }
                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Called before currentPlaylist is replaced below, so AudioService receives
                    // the playlist as it was before expansion.
                    AudioService.onPlaylistExpanded(currentPlaylist);
                    if (newPlaylist != null) {
                        Intent brcst = new Intent();
                        brcst.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        brcst.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        brcst.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(brcst);
                    }
                    // The save runs after the EXPANDED broadcast and moves the status on to SAVING
                    // and then SAVED or ERROR_SAVING.
                    if (saveExpandedPlaylist) {
                        savePlaylist(newPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; when it is null, savePlaylist records
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Writes the playlist through a new loader and broadcasts PLAYLIST_SAVED with the filename, or
     * records ERROR_SAVING and broadcasts an error when the arguments are missing or the write
     * throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        try {
            setStatus(PlaylistStatus.SAVING);
            // Overwrites the loader field, so after a save a cancel request targets this save
            // loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent brcst = new Intent();
            brcst.setAction(BROADCAST_PLAYLIST_SAVED);
            brcst.addCategory(Intent.CATEGORY_DEFAULT);
            brcst.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(brcst);
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while
        // onHandleIntent is still busy with an earlier request.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                //
                // Set a flag indicating that we're in the process of cancelling. The
                // intent's original call to onHandleIntent will continue to execute until
                // it hits a point at which it can cancel, and then will return.
                //
                cancelled = true;
                //
                // If in the process of either loading or expanding,
                // cancel the asynchronous task.
                //
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass; onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
