/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so static helpers such as readStatus and
 * isLoading can check progress from other components. A loaded or expanded playlist is kept in a
 * static field that getPlaylist and setPlaylist also use; EXPAND and SAVE read that field, so they
 * need an earlier successful LOAD, EXPAND or setPlaylist call. Cancel requests go through
 * onStartCommand, which sets flags that the worker thread checks.
 */
package com.mivorio.dev288282.app408032;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev288282.app408032.Playlist.PlaylistExpander;
import com.mivorio.dev288282.app408032.Playlist.PlaylistLoader;
import com.mivorio.dev288282.app408032.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio136584_PlaylistManager extends IntentService {

    private static final String ACTION_EXPAND = "com.mivorio.dev288282.app408032.Radio136584.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.mivorio.dev288282.app408032.Radio136584.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev288282.app408032.Radio136584.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev288282.app408032.Radio136584.PlaylistManager.action.CANCEL";
    /**
     * EXTRA_FILENAME and EXTRA_PLAYLIST_ID are used both as request extras and as broadcast
     * extras, so receivers read results with the same keys that callers send.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev288282.app408032.Radio136584.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev288282.app408032.Radio136584.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev288282.app408032.Radio136584.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev288282.app408032.Radio136584.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS";

    private static final String BROADCAST_ERROR = "com.mivorio.dev288282.app408032.Radio136584.PlaylistManager.broadcast.ERROR";

    /**
     * The current status is stored in this preferences file under PREF_STATUS, as the
     * PlaylistStatus constant name.
     */
    private static final String PREFS_NAME = "com.mivorio.dev288282.app408032.Radio136584.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Static, so it outlives each service instance within the process; successful LOAD and EXPAND
     * replace it, and so does setPlaylist.
     */
    private static Playlist sharedPlaylist;
    /**
     * These volatile fields are written by onStartCommand and onDestroy on the main thread and
     * read on the worker thread, so cancellation is visible across the two.
     */
    private volatile boolean cancelled;
    private volatile PlaylistLoader loader;
    /**
     * broadcastError puts this value into EXTRA_STATUS, so each caller calls setStatus first to
     * report the right reason.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistExpander expander;

    public Radio136584_PlaylistManager() {
        super("Radio136584_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; if the extra is left out,
     * onHandleIntent uses a one-day limit instead.
     */
    static Intent createLoadIntent(final Context ctx, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio136584_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, fails to load or the load is cancelled. Each
     * of these cases sets a status, except cancellation, which leaves LOADING for the caller to
     * replace. Storing the loader in the field lets onStartCommand and onDestroy cancel it while
     * it runs.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist playlist = null;

        loader = new PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        try {
            // The time is taken before load(), so the time spent reading the file is not added to
            // its age.
            final long now = System.currentTimeMillis();

            loader.load(this, filename);

            if (!loader.isCancelled() && !loader.hasFailed()) {
                // check the file age
                final long date = now - loader.timestamp;

                // Example: with maxAge 86,400,000 and a file saved 90,000,000 ms before now, date
                // exceeds the limit, so the status is STALE and null is returned. A negative date,
                // meaning a timestamp in the future, is also stale. A maxAge of 0 or less accepts
                // any age.
                if (maxAgeMilliSecs > 0L && (date < 0L || date > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    playlist = loader.readPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified before onHandleIntent sends the PLAYLIST_LOADED
                    // broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch (final FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (final IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if ((prefs != null) && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Every ACTION_ and BROADCAST_ string above starts with this prefix, so callers can match them
     * without the private constants. The EXTRA_ keys do not share it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev288282.app408032.Radio136584.PlaylistManager.";
    }

    static void setPlaylist(final Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename is reported as ERROR_SAVING with an error
     * broadcast. Success sets SAVED and broadcasts PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, (String) null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced here. While the status is SAVING, onDestroy leaves this
            // loader running rather than cancelling it.
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                final Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            }
            catch (final IOException ex) {
                ex.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, (String) null);
            }
        }
    }

    /**
     * commit() writes synchronously, so the new status is already stored when the broadcast that
     * follows reaches a receiver that calls readStatus.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Receivers get the current status as EXTRA_STATUS. The filename and playlist id are added
     * only when they are non-null.
     */
    private void broadcastError(final String filenameOrNull, final String playlistIdOrNull) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filenameOrNull != null) {
            intent.putExtra(EXTRA_FILENAME, filenameOrNull);
        }
        if (playlistIdOrNull != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistIdOrNull);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getPlaylist() {
        return sharedPlaylist;
    }

    static boolean isExpanding(final ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so both helpers return true
     * during an expansion.
     */
    static boolean isLoading(final ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled; all broadcasts from this service are local to the
        // app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancelling the loader is skipped while saving, so a save in progress keeps writing; a
        // running or pending expander is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the limit defaults to 1000 * 60 * 60 * 24 = 86,400,000
                // ms, one day.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, (String) null);
                }
                else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // This runs before the null check because a cancelled load also returns null;
                    // otherwise it would be reported as PLAYLIST_NOT_LOADED.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, (String) null);
                    }
                    else if (playlist == null) {
                        final Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    }
                    else {
                        if (playlist != null) {
                            final Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is set before the broadcast, so receivers that
                            // call getPlaylist get the new one.
                            sharedPlaylist = playlist;
                            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistLoadedIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist orig = sharedPlaylist;
                Playlist playlist = null;

                if (orig != null) {
                    final String playlistId = orig.id;
                    // Each resource id defaults to 0 when absent, and 0 is not a valid resource
                    // id, so the request must supply all four arrays.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveToFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag to be true and a filename other than the empty string.
                    // A missing, null filename still passes this test, and savePlaylist then
                    // reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(saveToFileName)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before any resources are read, so a cancel that arrived earlier
                    // skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, orig.id);
                        return;
                    }
                    else if (orig != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            expander = new PlaylistExpander(orig.id, orig.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                final PlaylistExpander currentExpander = expander;
                                currentExpander.title = orig.title;
                                currentExpander.author = orig.author;
                                currentExpander.description = orig.description;
                                currentExpander.imageUrl = orig.imageUrl;
                                playlist = currentExpander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Cancellation is checked before the null result and reported with the
                    // original playlist's id.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the original playlist. The expanded one then
                        // replaces the shared playlist before the EXPANDED broadcast.
                        AudioService.onPlaylistExpanded(orig);

                        if (playlist != null) {
                            final Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = playlist;
                            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistLoadedIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so the status moves on to
                        // SAVING and then SAVED or ERROR_SAVING, and a second broadcast follows.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, saveToFileName);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // If no playlist has been loaded or set, savePlaylist gets null and reports
                // ERROR_SAVING.
                final Playlist playlist = sharedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
