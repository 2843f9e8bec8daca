/*
 * Runs playlist work (load from a cached file, expand with string-array resources, save to a file)
 * one intent at a time on the IntentService worker thread, and reports each outcome as a local
 * broadcast. onHandleIntent chooses the branch from the intent action, and a loaded or expanded
 * result goes into the static currentPlaylist, which later EXPAND and SAVE requests read. Every
 * status change goes through setStatus, which keeps it in a field and in SharedPreferences, so the
 * static readStatus, isLoading, isSaving and isExpanding helpers can query it without a service
 * instance. onStartCommand runs on the main thread and can cancel the loader or expander held in
 * fields while the worker thread is still busy with them.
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
 * Handle loading /expanding/ saving the playlist as background tasks with local broadcasts.
 */

public class Radio92619_PlaylistManager extends IntentService
{
    private static final String ACTION_PREFIX = "com.mivorio.dev288282.app408032.Radio92619.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev288282.app408032.PlaylistManager.extra.";
    /**
     * SharedPreferences file where setStatus stores the status under the STATUS key and readStatus
     * reads it back.
     */
    private static final String PREF_FILE = "com.mivorio.dev288282.app408032.Radio92619.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * The intent action selects the branch in onHandleIntent; ACTION_CANCEL is also acted on in
     * onStartCommand, before the intent reaches the worker queue.
     */
    static final String ACTION_LOAD = ACTION_PREFIX.concat("action.LOAD"),
            ACTION_EXPAND = ACTION_PREFIX.concat("action.EXPAND"),
            ACTION_SAVE = ACTION_PREFIX.concat("action.SAVE"),
            ACTION_CANCEL = ACTION_PREFIX.concat("action.CANCEL");

    static final String EXTRA_FILENAME = EXTRA_PREFIX.concat("FILENAME"),
            EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX.concat("MAX_AGE_MILLISECS"),
            EXTRA_STATUS = EXTRA_PREFIX.concat("STATUS"),
            EXTRA_PLAYLIST_ID = EXTRA_PREFIX.concat("PLAYLIST_ID"),
            EXTRA_FILES_RES_ID = EXTRA_PREFIX.concat("FILES_RES_ID"),
            EXTRA_TITLES_RES_ID = EXTRA_PREFIX.concat("TITLES_RES_ID"),
            EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX.concat("DESCRIPTIONS_RES_ID"),
            EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX.concat("TRACK_TYPES_RES_ID"),
            EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX.concat("SAVE_AFTER_EXPANDING");

    /** Notify listeners the playlist is loaded */
    static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX.concat("broadcast.PLAYLIST_LOADED"),
            ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX.concat("broadcast.PLAYLIST_NOT_LOADED"),
            ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX.concat("broadcast.PLAYLIST_EXPANDED"),
            ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX.concat("broadcast.PLAYLIST_SAVED"),
            ACTION_BROADCAST_ERROR = ACTION_PREFIX.concat("broadcast.ERROR");

    /**
     * Fields marked volatile are written on the worker thread and read on the main thread by
     * onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields so a CANCEL or onDestroy can mark the current load or save as cancelled;
     * savePlaylist also reuses this field for its save loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only a CANCEL intent sets this, and nothing shown resets it, so it stays true for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives the service instance; EXPAND and SAVE work on whatever a previous
     * LOAD, EXPAND or setCurrentPlaylist left here.
     */
    private static Playlist currentPlaylist;

    /**
     * Return an Intent to load a playlist
     * @param context the context the intent is created for
     * @param fileName the file (in cache) to load
     * @return the intent to return
     */
    static Intent createLoadIntent(Context context, String fileName) {

        // Explicit intent that targets this service, with no data URI.
        Intent intent = new Intent(ACTION_LOAD,
                null,
                context,
                Radio92619_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 turns off the staleness check in loadPlaylist, so the cached file is
        // accepted however old its timestamp is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /** Default constructor */
    public Radio92619_PlaylistManager() {
        super("Radio92619_PlaylistManager");
    }

    /**
     * Load the playlist into memory
     * @param filename the file to load
     * @param maxAge the maximum age of the file in msecs
     * @return the loaded playlist
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        // Stays null when the file is stale, missing, unreadable or cancelled; the status that
        // gets set tells these cases apart.
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {

            try {
                long startTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age is measured from the start of the load back to the timestamp stored with
                    // the file. With maxAge 86,400,000 and an age of 90,000,000 the result is
                    // STALE and null; a negative age, meaning a timestamp in the future, is also
                    // STALE.
                    long age = startTime - loader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
           }
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before onHandleIntent runs, since every broadcast is sent through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A SAVING status means the loader field holds the save loader, so it is left to finish
        // rather than being marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }


    /**
     * Get the stored status (set from the last run) of the PLM
     * @param c a context of this shared preference
     * @return the status
     */
    static PlaylistStatus readStatus(ContextWrapper c) {

        // UNKNOWN is returned when no status has ever been stored.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = c.getSharedPreferences(PREF_FILE, 0); // MODE_PRIVATE
        if (prefs != null && prefs.contains(STATUS)) {
            // The stored string is always an enum name written by setStatus, so valueOf maps it
            // back to the same constant.
            result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before any work starts, so isLoading reports true while the
                // file is being read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default (86,400,000 ms) applies only when the intent has no max-age
                // extra; createLoadIntent always supplies 0.
                final long maxAgeMSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                // A null or empty filename fails at once with ERROR_LOADING and never creates a
                // loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMSecs);
                    // Cancellation is checked before the result, so a load cancelled after it
                    // finished still reports CANCELLED_LOADING and does not replace
                    // currentPlaylist.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {

                        // EXTRA_STATUS tells receivers why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent callbackIntent = new Intent();
                        callbackIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        callbackIntent.putExtra(EXTRA_STATUS, status.name());
                        callbackIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(callbackIntent);

                    } else {
                        if (playlist != null) {
                            Intent callbackIntent = new Intent();
                            callbackIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only when a load succeeds.
                            currentPlaylist = playlist;
                            callbackIntent.putExtra(EXTRA_FILENAME, filename);
                            callbackIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(callbackIntent);
                        }
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the shared playlist; expanding needs a prior successful load or
                // setCurrentPlaylist.
                final Playlist pl = currentPlaylist;
                if (pl == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = pl.id;
                // All four resource ids default to 0 when missing; Resources.getStringArray throws
                // for an id that does not exist, so callers must supply every one.
                final int inMemoryFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int inMemoryTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int inMemoryDescriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int inMemoryTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off saving after the expand; a null filename passes this
                // test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expanded = null;
                // A CANCEL received earlier stops the expand before any resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pl.id);
                    return;
                } else if (pl != null) {
                    // use the app resources
                    Resources res = getResources();
                    if (res != null) {

                        // Kept in the field so a CANCEL or onDestroy can reach it while expand
                        // runs.
                        expander = new Playlist.PlaylistExpander(pl.id, pl.name);
                        if (expander != null) {

                            String[] inMemoryFiles = res.getStringArray(inMemoryFilesId);
                            String[] inMemoryTitles = res.getStringArray(inMemoryTitlesId);
                            String[] inMemoryDescriptions = res.getStringArray(inMemoryDescriptionsId);
                            String[] inMemoryTypes = res.getStringArray(inMemoryTypesId);

                            expander.author = pl.author;
                            expander.imageUrl = pl.imageUrl;
                            expander.description = pl.description;
                            expander.title = pl.title;
                            expanded = expander.expand(inMemoryFiles, inMemoryTitles, inMemoryDescriptions, inMemoryTypes).build();
                        }
                    }
                }

                // Checked before the null result, so a cancelled expand reports
                // CANCELLED_EXPANDING and not ERROR_EXPANDING.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expanded == null) {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);

                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(pl);
                    if (expanded != null) {
                        Intent callbackIntent = new Intent();
                        callbackIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one, so a later SAVE writes
                        // the expanded version.
                        currentPlaylist = expanded;
                        callbackIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(callbackIntent);
                    }

                    if (saveAfterExpand) {
                        // savePlaylist sets its own SAVING, SAVED or ERROR_SAVING status and sends
                        // its own broadcast after EXPANDED.
                        savePlaylist(expanded, filename);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }


    /**
     * Saves the playlist
     * @param playlist the playlist to save
     * @param filename the file to save
     */
    private void savePlaylist(Playlist playlist, String filename) {

        boolean saved = false;
        // A null playlist, a null or empty filename, or an IOException leaves saved false and
        // falls through to the error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The save loader goes into the shared loader field; onDestroy skips cancelling it
            // because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                Intent callbackIntent = new Intent();
                callbackIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
                callbackIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(callbackIntent);
                saved = true;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final String action = intent != null? intent.getAction() : null;
        if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf with no id stops the service, which leads to onDestroy, which cancels
            // anything still pending or running.
            stopSelf();
        }

        // The super call still queues the intent, so CANCEL also reaches onHandleIntent, which
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * Broadcast an error message
     * @param filename the file name
     * @param playlistId the id of the playlist
     */
    private void broadcastError(String filename, String playlistId) {

        Intent callbackIntent = new Intent();
        callbackIntent.setAction(ACTION_BROADCAST_ERROR);
        callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status name lets receivers tell a cancellation from a loading, expanding or
        // saving error.
        callbackIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            callbackIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            callbackIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(callbackIntent);
    }

    /**
     * Update the status of the PLM. Saves to SharedPreferences
     * @param status the status to set
     */
    private void setStatus(PlaylistStatus status) {
        // The field is updated first so broadcasts built right after this call carry the new
        // status.
        this.status = status;

        SharedPreferences sp = getSharedPreferences(PREF_FILE, 0); // MODE_PRIVATE
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(STATUS, status.name());
                // commit writes synchronously, so the status is already stored before the
                // broadcast that follows is sent, and a receiver calling readStatus sees it.
                ed.commit();
            }
        }
    }

    /**
     * Test if an expander is in progress
     * @param c a context of this shared preference
     * @return true if an expander is in progress
     */
    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    /**
     * Test if a loader / expander is in progress
     * @param c a context of this shared preference
     * @return true if a loader / expander is in progress
     */
    static boolean isLoading(ContextWrapper c) {
        // EXPANDING counts as loading as well.
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Test if a saver / expander is in progress
     * @param c a context of this shared preference
     * @return true if a saver / expander is in progress
     */
    static boolean isSaving(ContextWrapper c) {
        // EXPANDING counts as saving too, since an expand can finish by saving the playlist.
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
