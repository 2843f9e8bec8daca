/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a stored playlist and checks
 * its age, EXPAND builds a fuller playlist from string-array resources named by the intent, and
 * SAVE writes the current playlist to a file. The result is kept in a static current playlist
 * shared by every instance and reachable through the static getter and setter. Each step records a
 * PlaylistStatus both in a volatile field and in SharedPreferences, so other components can poll
 * it through the static query methods. Outcomes go out as local broadcasts carrying filename,
 * playlist id or status extras. CANCEL is handled on the main thread so it can mark the running
 * loader or expander while the worker is busy.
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

public class Radio92613_PlaylistManager extends IntentService {

    /**
     * Shared by all instances and by getCurrentPlaylist callers; it is replaced only after a
     * successful load or expansion, or through setCurrentPlaylist, so a failed or cancelled run
     * leaves the previous playlist in place.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Used for both loading and saving; volatile because onStartCommand and onDestroy read and
     * cancel it on the main thread while onHandleIntent assigns it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    /**
     * Set by CANCEL on the main thread and not cleared anywhere in this instance, so any later
     * LOAD or EXPAND handled by the same instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
     * broadcast read it to fill the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The max-age extra is set to 0, which makes loadPlaylist skip the staleness check, so the
     * default in onHandleIntent applies only to LOAD intents built without that extra.
     */
    static Intent createLoadIntent(Context c, String playlistFilename) {
        Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio92613.PlaylistManager.action.LOAD", null, c, Radio92613_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Common leading part of this service's action and broadcast names, which lets receivers build
     * or match them.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev288282.app408032.Radio92613.PlaylistManager.";
    }

    public Radio92613_PlaylistManager() {
        super("Radio92613_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is left alone so a write in progress is not marked cancelled;
        // pending or running loads and expansions are marked so the worker's later isCancelled
        // checks report cancellation.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL takes effect at once
        // instead of waiting behind the LOAD or EXPAND the worker is handling.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev288282.app408032.Radio92613.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed on and queued for onHandleIntent, which
        // does nothing for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the single worker thread, one queued intent at a time, so LOAD, EXPAND and SAVE
        // never overlap within one service instance.
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.mivorio.dev288282.app408032.Radio92613.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME");
                // A value of 0 or less turns the age check off in loadPlaylist.
                final long maxAge = intent.getLongExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                } else {
                    Playlist playlist = loadPlaylist(playlistFilename, maxAge);
                    // Cancellation is checked before the null result because a cancelled load also
                    // returns null and must be reported as CANCELLED_LOADING rather than as not
                    // loaded.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else if (playlist == null) {
                        // A null playlist without cancellation keeps the status loadPlaylist set,
                        // such as STALE, NOT_FOUND or ERROR_LOADING, and that name is sent with
                        // PLAYLIST_NOT_LOADED instead of an ERROR broadcast.
                        Intent loaded = new Intent();
                        loaded.setAction("com.mivorio.dev288282.app408032.Radio92613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        loaded.addCategory(Intent.CATEGORY_DEFAULT);
                        loaded.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS", status.name());
                        loaded.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", playlistFilename);
                        broadcastManager.sendBroadcast(loaded);
                    } else if (playlist != null) {
                        // The playlist becomes current before PLAYLIST_LOADED is sent, so a
                        // receiver calling getCurrentPlaylist sees it.
                        currentPlaylist = playlist;
                        Intent loaded = new Intent();
                        loaded.setAction("com.mivorio.dev288282.app408032.Radio92613.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loaded.addCategory(Intent.CATEGORY_DEFAULT);
                        loaded.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", playlistFilename);
                        loaded.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(loaded);
                    }
                }
            } else if ("com.mivorio.dev288282.app408032.Radio92613.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on whatever LOAD or setCurrentPlaylist left as current; with none,
                // expansion fails with ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = playlist.id;
                    // Each resource id defaults to 0 when absent, and getStringArray throws
                    // Resources.NotFoundException for an id it cannot resolve, so all four ids
                    // must be supplied.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fallbackUrl = intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME");
                    // Saving follows expansion only when the flag is true and the filename extra
                    // is not the empty string; savePlaylist still rejects a null filename with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fallbackUrl) &&
                            intent.getBooleanExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    // An earlier CANCEL stops here before any resource is read, and the report
                    // carries the id of the unexpanded playlist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist == null) {
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expanding so a CANCEL arriving on the
                            // main thread can reach it.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = playlistExpander;
                                // Metadata is copied from the current playlist so the built
                                // playlist keeps it alongside the tracks taken from the resource
                                // arrays.
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.title = playlist.title;
                                final Playlist.PlaylistExpander expandedPlaylistExpander = expander.expand(files, titles, descriptions, trackTypes);
                                expandedPlaylist = expandedPlaylistExpander.build();
                            }
                        }
                    }
                    // Cancellation wins over a result: an expansion cancelled midway reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // AudioService is notified before currentPlaylist is replaced; listeners
                        // then get PLAYLIST_EXPANDED with the expanded id.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            currentPlaylist = expandedPlaylist;
                            Intent expanded = new Intent();
                            expanded.setAction("com.mivorio.dev288282.app408032.Radio92613.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);
                            expanded.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expanded);
                        }
                        if (saveAfterExpanding) {
                            // The save sets its own SAVED or ERROR_SAVING status and broadcast,
                            // overwriting EXPANDED in the stored status.
                            savePlaylist(expandedPlaylist, fallbackUrl);
                        }
                    }
                }
            } else if ("com.mivorio.dev288282.app408032.Radio92613.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whichever playlist is current; a null playlist or a missing filename ends
                // in ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev288282.app408032.Radio92613.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    /**
     * Returns the stored playlist only when it was read and is fresh enough; every other outcome
     * returns null after setting a status, except a cancelled load, which leaves the status for
     * the caller to set.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAge) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The clock is read before loading so the time the load takes is not added to the
                // computed age.
                long now = System.currentTimeMillis();
                playlistStore.load(Radio92613_PlaylistManager.this, playlistFilename);
                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    // nothing usable was read
                    if (!playlistStore.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: now 10000, stored timestamp 4000 and maxAge 5000 give an age of
                    // 6000, above the limit, so the result is STALE and null; a negative age, from
                    // a timestamp later than now, is also stale.
                    long playlistAge = now - playlistStore.timestamp;
                    if (maxAge > 0L && (playlistAge < 0 || playlistAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.readPlaylist(Radio92613_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the fresh playlist here, before onHandleIntent
                        // makes it current and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist through a new loader kept in playlistStore, which onDestroy leaves
     * uncancelled while the status is SAVING. Success sets SAVED and broadcasts PLAYLIST_SAVED. A
     * null playlist, a null or empty filename, or an IOException sets ERROR_SAVING and sends an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev288282.app408032.Radio92613.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes both the field and the shared preference; commit is synchronous, so a later getStatus
     * call in the same process sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev288282.app408032.Radio92613.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status and returns UNKNOWN when none was ever stored; a stored name that
     * is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = c.getSharedPreferences("com.mivorio.dev288282.app408032.Radio92613.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Sends ERROR carrying the current status name, adding the filename and playlist id extras
     * only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev288282.app408032.Radio92613.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }
}
