/*
 * Runs playlist work one request at a time on the IntentService worker thread: LOAD reads a stored
 * playlist, EXPAND builds a fuller playlist from four string-array resources, and SAVE writes the
 * current playlist back to a file. Each step records a PlaylistStatus through setStatus, which
 * also persists it to SharedPreferences so the static readStatus and isLoading-style helpers can
 * report progress from elsewhere in the process. Results and failures go out as local broadcasts.
 * The static currentPlaylist links the actions: LOAD and EXPAND replace it, and EXPAND and SAVE
 * take it as input, so one of them (or setCurrentPlaylist) must run first. CANCEL is acted on in
 * onStartCommand, on the main thread, while other work is still running.
 */
package com.mivorio.dev288282.app408032;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio78624_PlaylistManager extends IntentService {

    // Available actions
    private static final String ACTION_PREFIX = "com.mivorio.dev288282.app408032.Radio78624.PlaylistManager.";
    /**
     * Action strings for intents addressed to this service; buildLoadIntent is the only builder
     * here, and it builds LOAD.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Sent only through LocalBroadcastManager, so only receivers in this process get these
     * broadcasts.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /**
     * The error broadcast always carries EXTRA_STATUS and may also carry a filename or a playlist
     * id.
     */
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // Extras
    private static final String EXTRA_ACTION_PREFIX = "com.mivorio.dev288282.app408032.PlaylistManager.";
    /**
     * Extra keys use their own prefix, which lacks the Radio78624 segment in ACTION_PREFIX, so
     * receivers need these constants rather than keys rebuilt from the action prefix.
     */
    private static final String EXTRA_FILENAME = EXTRA_ACTION_PREFIX + "extra.FILENAME";
    /**
     * A long; when it is absent, onHandleIntent falls back to one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_ACTION_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * These four hold string-array resource ids for EXPAND and read as 0 when absent.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_ACTION_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_ACTION_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_ACTION_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACKTYPES_RES_ID = EXTRA_ACTION_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_ACTION_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Holds PlaylistStatus.name(), the same form setStatus persists.
     */
    private static final String EXTRA_STATUS = EXTRA_ACTION_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_ACTION_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Written on the worker thread and read by onDestroy and broadcastError; volatile makes the
     * latest value visible to the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Drops the trailing dot, so "...PlaylistManager." becomes "...PlaylistManager" as the
     * preferences file name.
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String PREFS_STATUS = "STATUS";
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Replaced by each load and each save; volatile because onStartCommand and onDestroy read it
     * on the main thread to cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Returns an intent to initiate an action to load a playlist file
     */
    static Intent buildLoadIntent(Context ctx, String filename) {
        // An explicit component, so the intent always reaches this service.
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio78624_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // a max age of 0 disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Loads a Playlist from local storage
     * @param filename The filename of the Playlist
     * @param maxAgeMillis The maximum age of the stored Playlist; 0 or less skips the age check
     * @return The Playlist, or null if it is stale or could not be loaded from local storage
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // Returns null on cancellation without changing status, so status stays at the caller's
        // LOADING. A loader failure sets ERROR_LOADING.
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Read before load runs, so the time spent loading does not count toward the
                // playlist's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {

                    final long age = now - loader.timestamp;

                    // Check for staleness
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // E.g. with maxAgeMillis 86,400,000 and an age of 90,000,000 the playlist
                        // is stale. A negative age, meaning a timestamp after now, is stale too.
                        // The file is then left unread and null is returned.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The file is parsed only after the age check passes.
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before onHandleIntent sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException fnfe) {
                // This catch must come before the IOException one, because FileNotFoundException
                // is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns the last saved PlaylistStatus
     *
     * @param ctx the Context to use to access PlaylistStatus preferences
     * @return The last saved PlaylistStatus
     */
    static PlaylistStatus readStatus(final ContextWrapper ctx) {

        // Stays UNKNOWN when there are no preferences or the key was never written.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            // valueOf throws for a string that is not a constant name; setStatus only ever writes
            // name(), so stored values read back.
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Includes the trailing dot.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Supplies the input for a later EXPAND or SAVE without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves a Playlist to local storage
     * @param pl The Playlist to save
     * @param filename The filename of the Playlist
     */
    private void savePlaylist(final Playlist pl, final String filename) {

        // A null or empty filename, or no playlist, gives ERROR_SAVING plus an error broadcast;
        // the filename in it may be null.
        if (pl == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING also tells onDestroy to leave the loader running.
        setStatus(PlaylistStatus.SAVING);

        // Wraps the playlist in a new loader and replaces the field, so a CANCEL arriving now
        // marks this save's loader.
        loader = new Playlist.PlaylistLoader(pl);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);

            // Reached only when save returns without an exception.
            setStatus(PlaylistStatus.SAVED);

            Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(localIntent);

            // Skips the error tail below.
            return;

        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        // Reached only after an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);

    }

    /**
     * Writes the specified PlaylistStatus to preferences
     * @param status The PlaylistStatus
     */
    private void setStatus(final PlaylistStatus status) {
        // Set before persisting, so a broadcastError that follows reads this value.
        this.status = status;

        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                // commit writes synchronously, so a readStatus call from another thread sees the
                // new status once this returns.
                editor.commit();
            }
        }
    }

    /**
     * Reports the current status field, so callers set the failure status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(localIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading.
     */
    static boolean isLoading(final ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        // EXPANDING counts as saving as well, because an expand may end in savePlaylist.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public Radio78624_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio78624_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast depends on this being set here, before any intent is handled.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            // a save in progress is left to finish
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                // Marks a pending or running loader cancelled by setting its state directly.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status is.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so a bad filename still passes
                // through LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // buildLoadIntent passes 0, which turns off the age check; an intent without the
                // extra gets one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // Checks the flag, the loader and the expander, since onStartCommand may have
                    // cancelled any of them during the load.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        // Overrides whatever status loadPlaylist set.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before the broadcast, so receivers calling
                            // getCurrentPlaylist get this playlist.
                            currentPlaylist = playlist;
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(localIntent);
                        }
                        return;
                    } else {
                        // load failed
                        Intent localIntent = new Intent();
                        // Sent for STALE, NOT_FOUND and ERROR_LOADING; a cancelled load was
                        // already handled above.
                        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers learn why from this status: STALE, NOT_FOUND or ERROR_LOADING.
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(localIntent);

                        return;

                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // A local snapshot, so a setCurrentPlaylist call during the expand does not change
                // the input.
                Playlist tempPlaylist = currentPlaylist;

                if (tempPlaylist != null) {
                    final String tempId = tempPlaylist.id;

                    // Resources.getStringArray throws NotFoundException for an id that does not
                    // exist, such as the 0 default, so callers must pass all four ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACKTYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns the save off. A null filename still reads the flag,
                    // and savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion starts ends the request without
                    // reading resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, tempPlaylist.id);
                        return;
                    } else {

                        if (tempPlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {

                                // Seeded with the source playlist's id and title; the fields below
                                // copy the rest of its metadata.
                                expander = new Playlist.PlaylistExpander(tempPlaylist.id, tempPlaylist.title);
                                if (expander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    expander.description = tempPlaylist.description;

                                    expander.imageUrl = tempPlaylist.imageUrl;

                                    expander.author = tempPlaylist.author;
                                    expander.title = tempPlaylist.title;

                                    // Expand the data
                                    playlist = expander.expand(files, titles, descriptions, trackTypes)
                                            .build();
                                }

                            }
                        }
                    }

                    // Checked after expansion, so a cancel wins over a playlist that was already
                    // built.
                    if (expander != null && expander.isCancelled()) {
                        // user has cancelled expanding the playlist
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, tempId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the source playlist, while currentPlaylist and the
                        // broadcast carry the expanded one.
                        AudioService.onPlaylistExpanded(tempPlaylist);

                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the source, so a later SAVE writes
                            // it.
                            currentPlaylist = playlist;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(localIntent);
                        }

                        if (saveAfterExpanding) {
                            // Runs after the EXPANDED broadcast; the status then moves on to SAVED
                            // or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Reached when no playlist was built, e.g. when getResources returned
                        // null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, tempId);
                    }
                } else {
                    // With no current playlist there is no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING if currentPlaylist or the
                // filename is missing.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    // Marks the loader cancelled, including one that is saving.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf ends the service, and onDestroy then runs its own cancel checks.
                stopSelf();
            }
        }
        // The super call still queues the CANCEL intent, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
