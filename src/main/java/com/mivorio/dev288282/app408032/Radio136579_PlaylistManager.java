/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread. It
 * keeps a single static shared Playlist: LOAD and EXPAND replace it, while SAVE and EXPAND read
 * it. Each step records a PlaylistStatus in a volatile field and in private SharedPreferences
 * under "STATUS", and the static readStatus and is* helpers let other components poll that value.
 * Results go out as local broadcasts carrying the file name, playlist id or status. A CANCEL
 * intent is caught in onStartCommand on the main thread, where it flags the running loader or
 * expander and stops the service.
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

public class Radio136579_PlaylistManager extends IntentService {
    /**
     * These are volatile because onStartCommand and onDestroy read and cancel them on the main
     * thread while onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Holds the last value passed to setStatus; broadcastError and the NOT_LOADED broadcast copy
     * its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never cleared within this instance, so any later LOAD in the
     * same instance ends as CANCELLED_LOADING and any later EXPAND as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    private static final String ACTION_LOAD = "com.mivorio.dev288282.app408032.Radio136579.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev288282.app408032.Radio136579.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev288282.app408032.Radio136579.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev288282.app408032.Radio136579.PlaylistManager.action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev288282.app408032.Radio136579.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev288282.app408032.Radio136579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev288282.app408032.Radio136579.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev288282.app408032.Radio136579.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.mivorio.dev288282.app408032.Radio136579.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static Playlist sharedPlaylist;

    /**
     * Matches the start of every ACTION_ string, both commands and broadcasts; the EXTRA_ keys use
     * a shorter prefix and do not start with it.
     */
    public static String getPrefix() {
        return "com.mivorio.dev288282.app408032.Radio136579.PlaylistManager.";
    }

    public Radio136579_PlaylistManager() {
        super("Radio136579_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when no status has been stored; otherwise the stored name, which setStatus
     * always writes from an enum value, is turned back into the enum.
     */
    static PlaylistStatus readStatus(ContextWrapper applicationContext) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = applicationContext.getSharedPreferences(
                "com.mivorio.dev288282.app408032.Radio136579.PlaylistManager", MODE_PRIVATE);

        if (prefs != null
                && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * EXPANDING also counts as loading here, so callers treat an expansion in progress as the
     * playlist not being ready.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, unlike the default used in
     * onHandleIntent when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio136579_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the file through a fresh loader and decides the status: FRESH with a playlist, or
     * STALE, NOT_FOUND or ERROR_LOADING with null. For example, with maxAgeMillis 86400000 and a
     * file timestamp two days old, age is 172800000, so the result is STALE and null; a timestamp
     * in the future gives a negative age and is also STALE.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field before loading so that a cancel intent or onDestroy can flag this
        // loader while load is still running.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before load, so the time spent loading is not counted toward
                // the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);

                // Returns null. A failed load sets ERROR_LOADING, and a cancelled one leaves the
                // status to the caller.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                long age = now - loader.timestamp;

                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    playlist = null;
                } else {
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told only on the FRESH path; stale, missing and failed loads
                    // do not reach it.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist to fileName. A null playlist or a null or empty name is an error without
     * touching disk. Success sets SAVED and broadcasts PLAYLIST_SAVED with the name; any error
     * sets ERROR_SAVING first, so the error broadcast carries that status.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean error = false;

        if (playlist == null || fileName == null || "".equals(fileName)) {
            error = true;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one that wraps this playlist; onDestroy leaves it
            // unflagged while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * commit writes synchronously, so readStatus called from elsewhere sees the new value as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev288282.app408032.Radio136579.PlaylistManager", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString(
                        "STATUS", status.name());

                prefsEditor.commit();
            }
        }
    }

    /**
     * The current status goes into every error broadcast so receivers can tell which step failed;
     * the file name and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }

        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class uses this manager, so they all rely on onCreate having
        // run, which Android does before delivering intents.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still working is marked cancelled unless a save is in progress, so a
        // write under way is not flagged on shutdown.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning())) {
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

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the file name is checked, so a missing name moves from
                // LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

                    // A cancel from any of the three sources overrides the result: even a playlist
                    // that was read is dropped and reported as CANCELLED_LOADING.
                    if (!cancelled
                            && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(ACTION_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // The shared playlist is replaced before the broadcast is sent, so
                                // a receiver that calls getSharedPlaylist gets the new one.
                                sharedPlaylist = playlist;

                                broadcast.putExtra(EXTRA_FILENAME, fileName);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is NOT_FOUND, STALE or ERROR_LOADING. It is
                            // ERROR_LOADING also when the loader failed inside open.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on whatever a previous LOAD or setSharedPlaylist left in the
                // shared playlist; with none it ends as ERROR_EXPANDING with neither a file name
                // nor an id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = sharedPlaylist;

                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Resource ids that are absent from the intent read as 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent
                            .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the extra set to true and a name that is not empty. A null name
                    // still passes this test, because "".equals(null) is false, and savePlaylist
                    // then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(fileName)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false));

                    Playlist expanded = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // Kept in the field so a cancel can reach it during expand; it gets
                            // the playlist's metadata, then four parallel string arrays loaded
                            // from resources.
                            expander = new Playlist.PlaylistExpander(
                                    playlist.id,
                                    playlist.title);

                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                String[] trackTypes = resources
                                        .getStringArray(trackTypesResId);

                                expander.author = playlist.author;
                                expander.title = playlist.title;
                                expander.imageUrl = playlist.imageUrl;
                                expander.description = playlist.description;

                                expanded = expander.expand(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // A cancelled expander wins over any result, so a partly built playlist is
                    // neither shared nor saved.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion; the
                        // expanded copy becomes the shared playlist just below.
                        AudioService.onPlaylistExpanded(playlist);

                        if (expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            sharedPlaylist = expanded;

                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Chains a save, so the status moves from EXPANDED to SAVING and then to
                        // SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, fileName);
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
                // Saves whatever the shared playlist holds at this moment; if it is null,
                // savePlaylist turns SAVING into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = sharedPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy. The cancel intent is still passed to super and later reaches
     * onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
