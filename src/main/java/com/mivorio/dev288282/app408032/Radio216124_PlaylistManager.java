/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action in onHandleIntent. Each step records a PlaylistStatus
 * both in the volatile field and in private shared preferences through setStatus, so the static
 * helpers such as isLoading read the persisted value rather than this instance's field. Results go
 * out as local broadcasts: a loaded, expanded or saved event on success, or an error or not-loaded
 * event carrying the status name. The loaded or expanded playlist is kept in a static field that
 * other callers can read, and a cancel intent is caught in onStartCommand so its flags are set at
 * once instead of waiting in the queue.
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

public class Radio216124_PlaylistManager extends IntentService {
    /**
     * Shared by every action and broadcast name below, and exposed to other classes through
     * getActionPrefix.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev288282.app408032.Radio216124.PlaylistManager.";

    private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    /**
     * Extra keys use their own prefix, which lacks the Radio216124 segment the action names carry.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev288282.app408032.PlaylistManager.extra.";

    //
    // Actions
    //
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    //
    // Broadcast events
    //
    private static final String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

    //
    // Extras
    //
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Package-private so receivers can read the status name sent with error and not-loaded
     * broadcasts.
     */
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Preferences file and key holding the enum constant's name; readStatus turns it back into a
     * PlaylistStatus with valueOf.
     */
    private static final String PLAYLIST_MANAGER_PREFERENCES_NAME = "com.mivorio.dev288282.app408032.Radio216124.PlaylistManager";
    private static final String STATUS = "STATUS";

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * broadcastError also reads it, so setStatus must run first.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread; nothing shown clears
	 * it, and the same call also stops the service.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives this service instance; written by setCurrentPlaylist and by a
	 * successful load or expand, and read by expand and save.
	 */
	private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Kept in fields so onStartCommand and onDestroy can cancel whichever loader or expander is in
     * progress on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Radio216124_PlaylistManager() {
        super("Radio216124_PlaylistManager");
    }

    /**
     * Builds an intent to load the playlist.
     * It can be passed to {@link #startService(android.content.Intent)  } to execute the load.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent result =
                new Intent(ACTION_LOAD, null, context, Radio216124_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist; an intent without this
        // extra gets 86400000 ms instead.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is not found or hits an IO error.
     * STALE, NOT_FOUND and ERROR_LOADING are stored before returning; a failure right after open
     * stores ERROR_LOADING. On a cancel there, the status is left as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;

        PlaylistStatus errStatus = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return result;

        try {
            // Taken before the load starts, so the age is measured from the moment of the request.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A failed load stores ERROR_LOADING here and returns null without broadcasting;
            // onHandleIntent then reports it.
            if (loader.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.hasFailed())
                return result;

            long lastModified = loader.timestamp;
            long age = now - lastModified;

            // Example: with maxAgeMillis 86400000 and a file last modified 90000000 ms ago, age
            // exceeds the limit, STALE is stored and null is returned; a negative age, from a
            // timestamp after now, is also STALE.
            if (maxAgeMillis > 0
                    && (age < 0 || age > maxAgeMillis)) {
                errStatus = PlaylistStatus.STALE;
            }
            else {
                // Load the playlist
                result = loader.readPlaylist(this);
                // FRESH is stored before AudioService is told, and the loaded broadcast comes
                // later from onHandleIntent.
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            }
        }
        catch (FileNotFoundException fnfEx) {
            // This catch must stay above the IOException one, since FileNotFoundException is a
            // subclass and would otherwise be unreachable.
            errStatus = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException ioEx) {
            ioEx.printStackTrace();

            errStatus = PlaylistStatus.ERROR_LOADING;
        }

        // The stale and exception paths share this one status write.
        if (errStatus != null)
            setStatus(errStatus);

        return result;
    }

    /**
     * A missing key yields UNKNOWN; a stored name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            String statusName = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }

        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename stores ERROR_SAVING and broadcasts an error,
     * omitting the filename when it is null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Save the playlist
        if (playlist == null
                || filename == null
                || "".equals(filename)) {
            // Broadcast the error
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is stored before the loader is created so onDestroy, which skips cancellation
        // while saving, leaves this save alone.
        setStatus(PlaylistStatus.SAVING);
        // Replaces any load loader in the field with one built around the playlist to be saved.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;

        try {
            loader.save(this, filename);
            // SAVED is stored only when save returns without throwing; any IOException leads to
            // ERROR_SAVING and an error broadcast instead.
            setStatus(PlaylistStatus.SAVED);

            // Broadcast the playlist saved event
            Intent savedIntent = new Intent();
            savedIntent.setAction(ACTION_PLAYLIST_SAVED);
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(savedIntent);
        }
        catch (IOException ioEx) {
            ioEx.printStackTrace();

            // Broadcast the error
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus value) {
        status = value;

        // Save the status in the shared preferences
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error that happened during a load, expand, or save operation.
     * @param filename The filename of the playlist for the operation.
     * @param playlistId The playlist ID, if known.
     */
    private void broadcastError(String filename, String playlistId) {
        // The status extra comes from the field, so callers set the failing status before calling
        // this.
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Is the current playlist having any audio items expanded?
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading as well.
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as saving too, since an expand can go on to save.
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Create the broadcast manager
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled; only a running or pending load is marked CANCELLED,
        // and any active expander is cancelled.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isRunning()
                    || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null
                && (expander.isRunning()
                    || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoading reports true for
                // the whole request.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra the limit is 86400000 ms, that is 24 hours.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                if (filename == null
                        || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    // Perform the load
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation outranks a result: even when a playlist came back, a cancel
                    // flag, a cancelled loader or a cancelled expander left from an earlier expand
                    // yields CANCELLED_LOADING.
                    if (cancelled
                            || (loader != null
                        && loader.isCancelled())
                            || (expander != null
                            && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            // Broadcast the playlist loaded event
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast so receivers
                            // can fetch it through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                    else {
                        // Broadcast PLAYLIST_NOT_LOADED
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Expansion needs a playlist already in currentPlaylist; without one it stores
                // ERROR_EXPANDING and stops.
                setStatus(PlaylistStatus.EXPANDING);

                String playlistId = null;
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    playlistId = playlist.id;
                }
                else {
                    // Nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist newPlaylist = null;

                int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off; a null one does not, and savePlaylist then
                // stores ERROR_SAVING.
                boolean saveAfterExpanding =
                        !"".equals(filename)
                                &&
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrived before expansion starts is reported with the playlist ID
                // and no filename.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before expanding so a cancel from onStartCommand or
                        // onDestroy can reach it mid-run.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResID);
                            String[] titles = resources.getStringArray(titlesResID);
                            String[] descs = resources.getStringArray(descsResID);
                            String[] trackTypesArray = resources.getStringArray(trackTypesResID);

                            expander.description = playlist.description;
                            expander.title = playlist.title;
                            expander.author = playlist.author;
                            expander.imageUrl = playlist.imageUrl;

                            // The four string arrays come from the resource IDs in the intent and
                            // are handed to expand together, then built into a new playlist.
                            newPlaylist = expander.expand(files, titles, descs, trackTypesArray).build();
                        }
                    }
                }

                // A cancel during expansion outranks a built playlist and reports
                // CANCELLED_EXPANDING.
                if (expander != null
                        && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(playlist);

                    if (newPlaylist != null) {
                        // Broadcast the playlist expanded event
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist becomes the expanded playlist before the broadcast, so
                        // receivers see it.
                        currentPlaylist = newPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }

                    // Saving runs after the expanded broadcast, moving the status on from EXPANDED
                    // to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; a null playlist or missing filename ends
                // in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            }

            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
	}

    /**
     * A static constant, so declaring it after its first use in onHandleIntent is fine in Java.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Runs on the main thread as each intent arrives, before it reaches the worker queue, so a
     * cancel takes effect at once; the intent is still passed on and reaches the empty cancel
     * branch in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Cancel now if this is a cancel operation
        if (intent != null
                && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
