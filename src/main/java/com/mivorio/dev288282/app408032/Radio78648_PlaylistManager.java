/*
 * Loads, expands and saves playlists on an IntentService worker thread, and announces each outcome
 * as a local broadcast. Each step's status is stored both in a volatile field and in private
 * SharedPreferences, so other components can poll it through the static readStatus helpers. LOAD
 * reads a file through PlaylistLoader and, when it is fresh, publishes it as the static current
 * playlist. EXPAND builds a new playlist from four resource string arrays plus the current
 * playlist's metadata, and can then save it; SAVE writes the current playlist. CANCEL is acted on
 * in onStartCommand on the main thread by flagging the running loader or expander, because
 * onHandleIntent handles queued intents one at a time and would reach it only after the work ends.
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

// Playlist manager class
public class Radio78648_PlaylistManager extends IntentService {

    // the current playlist
    private static Playlist currentPlaylist;

    // status method
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Stays UNKNOWN when nothing has been written to the preferences yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This is the same preferences file and key that setStatus writes.
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev288282.app408032.Radio78648.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // The stored string is turned back into the enum with valueOf, so it must be a
            // PlaylistStatus constant name, as setStatus writes.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Every action and broadcast name in this class starts with this dot-terminated prefix; the
     * extra keys use a different prefix.
     */
    public static String getKeyPrefix() {
        return "com.mivorio.dev288282.app408032.Radio78648.PlaylistManager.";
    }

    /**
     * The intent names this service explicitly. A max age of 0 turns off the staleness check,
     * because loadPlaylist tests age only when maxAgeMillis > 0; without this extra,
     * onHandleIntent would default to 24 hours.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio78648.PlaylistManager.action.LOAD", null, context, Radio78648_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    // set the current playlist
    static void setCurrentPlaylist(Playlist playlist) {
        // Lets a caller seed the playlist that EXPAND and SAVE work on without running a LOAD
        // first.
        Radio78648_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they report the last setStatus call even from
     * another component or after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    // current status and some special values
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These fields are volatile because onStartCommand and onDestroy read them on the main thread
     * while onHandleIntent writes them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only a CANCEL intent sets this flag; LOAD checks it after loading and EXPAND checks it
     * before expanding.
     */
    private volatile boolean cancelRequested;

    // local broadcast manager
    private LocalBroadcastManager localBroadcast;

    // constructor
    public Radio78648_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio78648_PlaylistManager");
    }

    // on create service
    @Override
    public void onCreate() {
        // Every broadcast path uses localBroadcast, so it must be set here before any intent is
        // handled.
        super.onCreate();
        // get local broadcast manager
        localBroadcast = LocalBroadcastManager.getInstance(this);
    }

    // on start command
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a CANCEL can reach a loader
        // or expander that the worker thread is still running.
        if (intent != null) {
            // if cancel request, look for loader or expander and cancel it
            if ("com.mivorio.dev288282.app408032.Radio78648.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelRequested = true;
                // The loader is cancelled by writing its state directly and the expander through
                // cancel(); stopSelf then leads to onDestroy, which cancels again anything still
                // running or pending.
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stop immediately
                stopSelf();
            }
        }
        // handle intent
        return super.onStartCommand(intent, flags, startId);
    }

    // on destroy service
    @Override
    public void onDestroy() {
        // cancel any active loader or expander
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            // This is skipped while status is SAVING, so a save in progress keeps its loader; only
            // a running or pending load is cancelled.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    // load or expand a playlist
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread, one intent at a time.
        if (intent != null) {
            String action = intent.getAction();
            // if load action
            if ("com.mivorio.dev288282.app408032.Radio78648.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is written before the filename is checked, so pollers see it at once.
                setStatus(PlaylistStatus.LOADING);
                // if invalid or unspecified, error
                String filename = intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME");
                // When the extra is absent, the default is 24 * 60 * 60 * 1000 = 86,400,000 ms;
                // createLoadIntent always puts 0 instead.
                long maxAge = intent.getLongExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                // A missing or empty filename ends in ERROR_LOADING; when the filename is null,
                // the error broadcast carries no FILENAME extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // load playlist; returns null if not loaded
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // if cancelled, broadcast it
                    if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // Cancellation is tested before the result, so a playlist that finished
                        // loading before the cancel arrived is dropped and currentPlaylist is left
                        // unchanged.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // loaded; broadcast loaded
                        if (playlist != null) {
                            Intent loaded = new Intent();
                            loaded.setAction("com.mivorio.dev288282.app408032.Radio78648.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is published before the broadcast so receivers can
                            // fetch it with getCurrentPlaylist; the status stays FRESH as
                            // loadPlaylist set it.
                            currentPlaylist = playlist;
                            loaded.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", filename);
                            loaded.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            localBroadcast.sendBroadcast(loaded);
                        }
                    } else {
                        // could not load; broadcast not loaded
                        Intent notloaded = new Intent();
                        notloaded.setAction("com.mivorio.dev288282.app408032.Radio78648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notloaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason loadPlaylist set: STALE, NOT_FOUND or ERROR_LOADING.
                        notloaded.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS", status.name());
                        notloaded.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", filename);
                        localBroadcast.sendBroadcast(notloaded);
                    }
                }
            }
            // if expand action
            else if ("com.mivorio.dev288282.app408032.Radio78648.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND always works on the static currentPlaylist; when that is null, nothing is
                // built and the result is ERROR_EXPANDING with no playlist id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expanded = null;
                Playlist playlist = currentPlaylist;
                boolean doExpand = false;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each resource id defaults to 0 when absent, and Resources.getStringArray(0)
                    // throws NotFoundException, so callers must pass all four ids.
                    int filesResId = intent.getIntExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME");
                    // doExpand is true only when SAVE_AFTER_EXPANDING is true and the filename is
                    // not "". A null filename passes this test, but savePlaylist then rejects it
                    // with ERROR_SAVING.
                    doExpand = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Resources resources;
                    // Returning here stops the cancellation check further down from broadcasting a
                    // second error.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist == null || (resources = getResources()) == null) {
                        // nothing to expand
                    } else {
                        // load source playlist into a playlist expander & expand it
                        // kept in a field so that it can be cancelled
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            // get array values from resources
                            String[] srcFiles = resources.getStringArray(filesResId);
                            String[] srcTitles = resources.getStringArray(titlesResId);
                            String[] srcDescriptions = resources.getStringArray(descriptionsResId);
                            String[] srcTrackTypes = resources.getStringArray(trackTypesResId);
                            // expand playlist
                            expander.title = playlist.title;
                            expander.author = playlist.author;
                            expander.description = playlist.description;
                            expander.imageUrl = playlist.imageUrl;
                            // expand takes the four arrays and returns an object whose build()
                            // gives the expanded playlist.
                            expanded = expander.expand(srcFiles, srcTitles, srcDescriptions, srcTrackTypes).build();
                        }
                    }
                }
                // check for cancellation
                if (playlist != null && expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expanded != null) {
                    // expanded
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    // broadcast expanded
                    if (expanded != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.mivorio.dev288282.app408032.Radio78648.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the source playlist before the broadcast,
                        // so a later SAVE or EXPAND uses it.
                        currentPlaylist = expanded;
                        expandedIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        localBroadcast.sendBroadcast(expandedIntent);
                    }
                    // save after expanding if requested
                    if (doExpand) {
                        // The filename is read again here; savePlaylist moves the status on to
                        // SAVING and then to SAVED or ERROR_SAVING, so EXPANDED does not stay as
                        // the final status.
                        savePlaylist(expanded, intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME"));
                    }
                } else {
                    // error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            // if save action
            else if ("com.mivorio.dev288282.app408032.Radio78648.PlaylistManager.action.SAVE".equals(action)) {
                // With a null currentPlaylist or a missing or empty filename, savePlaylist ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // save current playlist
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME"));
            }
            // if cancel action; cancelling is handled in onStartCommand
            else if ("com.mivorio.dev288282.app408032.Radio78648.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    // load a playlist
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // The loader is kept in a field so onStartCommand and onDestroy can cancel it.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is taken before loading, so the load time does not add to the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load sets no status here and returns null; the caller then reports
                // CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // check if stale
                    long age = now - loader.timestamp;
                    // A negative age (modified time after now) counts as stale. Example: maxAge
                    // 86,400,000 with timestamp 25 h earlier gives age 90,000,000, which is
                    // STALE, and null is returned.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is read only when it is fresh, and AudioService is told on
                        // this worker thread before the caller broadcasts PLAYLIST_LOADED.
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // new playlist loaded, load on audio service
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // do not broadcast
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                // Any I/O failure other than a missing file ends as ERROR_LOADING.
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // loaded playlist
        return playlist;
    }

    // save a playlist to a file using PlaylistLoader
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a missing or empty filename skips straight to ERROR_SAVING below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field with one built for saving; because status is SAVING,
            // onDestroy leaves it running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // playlist saved; broadcast
                Intent saved = new Intent();
                saved.setAction("com.mivorio.dev288282.app408032.Radio78648.PlaylistManager.broadcast.PLAYLIST_SAVED");
                saved.addCategory(Intent.CATEGORY_DEFAULT);
                saved.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", filename);
                localBroadcast.sendBroadcast(saved);
                // Returning here skips the error path that follows.
                return;
            } catch (IOException e) {
                // The code falls through to ERROR_SAVING below.
                e.printStackTrace();
            }
        }
        // if any error occurs, set the error status and broadcast it
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }



    // set status and save to shared preferences
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first because broadcastError and the PLAYLIST_NOT_LOADED broadcast read
        // it.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev288282.app408032.Radio78648.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // set status in shared preferences
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so readStatus sees the new value once this returns.
                editor.commit();
            }

        }
    }

    // broadcast an error
    private void broadcastError(String filename, String playlistId) {
        // STATUS carries the current status, so callers must call setStatus before this method;
        // FILENAME and PLAYLIST_ID are added only when they are non-null.
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev288282.app408032.Radio78648.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcast.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcast.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        localBroadcast.sendBroadcast(broadcast);
    }
}
