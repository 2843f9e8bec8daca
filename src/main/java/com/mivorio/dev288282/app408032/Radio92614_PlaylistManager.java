/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through LocalBroadcastManager. onHandleIntent dispatches on the intent
 * action. A load reads a saved playlist through Playlist.PlaylistLoader and checks its age. An
 * expand builds a new playlist from the static currentPlaylist plus four string-array resources,
 * and a save writes the current playlist to a file. Each step records a PlaylistStatus both in a
 * field and in shared preferences, so other components can query it through readStatus and the is*
 * helpers. A cancel intent is caught in onStartCommand on the main thread, which flags the running
 * loader or expander; the volatile fields carry that flag across threads.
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

public class Radio92614_PlaylistManager
extends IntentService {
    private static final String tag = "Radio92614_PlaylistManager";
    private static final String actionPrefix = "com.mivorio.dev288282.app408032.Radio92614.PlaylistManager.";
    static final String playlistManagerPrefsName = "com.mivorio.dev288282.app408032.Radio92614.PlaylistManager";
    static final String actionLoad = "com.mivorio.dev288282.app408032.Radio92614.PlaylistManager.action.LOAD";
    static final String actionExpand = "com.mivorio.dev288282.app408032.Radio92614.PlaylistManager.action.EXPAND";
    static final String actionCancel = "com.mivorio.dev288282.app408032.Radio92614.PlaylistManager.action.CANCEL";
    static final String actionSave = "com.mivorio.dev288282.app408032.Radio92614.PlaylistManager.action.SAVE";
    static final String extraFilesResId = "com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID";
    static final String extraTitlesResId = "com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID";
    static final String extraDescriptionsResId = "com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String extraTrackTypesResId = "com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String extraFilename = "com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME";
    static final String extraSaveAfterExpanding = "com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String extraMaxAgeMillisecs = "com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String extraStatus = "com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS";
    static final String extraPlaylistId = "com.mivorio.dev288282.app408032.PlaylistManager.extra.PLAYLIST_ID";
    static final String keyStatus = "STATUS";
    static final String broadcastError = "com.mivorio.dev288282.app408032.Radio92614.PlaylistManager.broadcast.ERROR";
    static final String broadcastLoaded = "com.mivorio.dev288282.app408032.Radio92614.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String broadcastNotLoaded = "com.mivorio.dev288282.app408032.Radio92614.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String broadcastExpanded = "com.mivorio.dev288282.app408032.Radio92614.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String broadcastSaved = "com.mivorio.dev288282.app408032.Radio92614.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Last status given to setStatus; broadcastError and the not-loaded broadcast send its name,
     * so it must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader for loading and for saving; onStartCommand and onDestroy change its state
     * from the main thread while the worker runs it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent; while true, load and expand requests on this instance end as
     * cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance; a successful load or expand replaces it, and
     * expand and save read it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Radio92614_PlaylistManager() {
        super(tag);
    }

    /**
     * Returns the saved playlist or null and leaves the reason in status: NOT_FOUND, STALE or
     * ERROR_LOADING, or still LOADING when the loader was cancelled. On success it sets FRESH and
     * hands the playlist to AudioService.onPlaylistLoaded before returning.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return null;
        }
        try {
            long loadStartTime = System.currentTimeMillis();
            this.loader.load(this, filename);
            // Returns null, setting ERROR_LOADING only for a failure that was not a cancel;
            // onHandleIntent checks the cancel flags next.
            if (this.loader.isCancelled() || this.loader.hasFailed()) {
                if (!this.loader.isCancelled()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            // Example: a start time of 1,000,000,000 and a saved timestamp of 913,000,000 give an
            // age of 87,000,000 ms, which exceeds the 86,400,000 default and makes the playlist
            // STALE; a timestamp later than the start gives a negative age, which is also STALE.
            long loadedAgeMillis = loadStartTime - this.loader.timestamp;
            // a max age of zero or less accepts a saved playlist of any age
            if (0 < maxAgeMillis && (loadedAgeMillis < 0 || loadedAgeMillis > maxAgeMillis)) {
                this.setStatus(PlaylistStatus.STALE);
                return null;
            }
            // The playlist body is read only after the age check passes, so a stale file is not
            // parsed.
            playlist = this.loader.readPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Writes the playlist to the named file through a loader that wraps it, moving status from
     * SAVING to SAVED and broadcasting broadcastSaved with the filename. A null playlist, a null
     * or empty filename, or an IOException instead sets ERROR_SAVING and sends an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // Keeping this saver in the loader field makes it visible to onDestroy, which skips
        // cancelling the loader while status is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            Intent bcast = new Intent();
            bcast.setAction(broadcastSaved);
            bcast.addCategory("android.intent.category.DEFAULT");
            bcast.putExtra(extraFilename, filename);
            this.broadcastManager.sendBroadcast(bcast);
        }
        catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * Persists the name with commit, which writes synchronously, so readStatus in another
     * component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(playlistManagerPrefsName, 0);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString(keyStatus, status.name());
                prefsEdit.commit();
            }
        }
    }

    /**
     * A missing key gives UNKNOWN; a stored name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(playlistManagerPrefsName, 0);
        if (prefs != null && prefs.contains(keyStatus)) {
            status = PlaylistStatus.valueOf(prefs.getString(keyStatus, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Carries the current status name, so setStatus must run first for receivers to tell, for
     * example, CANCELLED_LOADING from ERROR_LOADING; the filename and playlist id are added only
     * when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bcast = new Intent();
        bcast.setAction(broadcastError);
        bcast.addCategory("android.intent.category.DEFAULT");
        bcast.putExtra(extraStatus, this.status.name());
        if (filename != null) {
            bcast.putExtra(extraFilename, filename);
        }
        if (playlistId != null) {
            bcast.putExtra(extraPlaylistId, playlistId);
        }
        this.broadcastManager.sendBroadcast(bcast);
    }

    public static String getActionPrefix() {
        return actionPrefix;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving; an expand may end with a save.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = Radio92614_PlaylistManager.readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = Radio92614_PlaylistManager.readStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = Radio92614_PlaylistManager.readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A max age of 0 makes loadPlaylist accept a saved playlist of any age; without this extra,
     * onHandleIntent would apply its one-day default.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(actionLoad, null, ctx, Radio92614_PlaylistManager.class);
        intent.putExtra(extraFilename, filename);
        intent.putExtra(extraMaxAgeMillisecs, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, and onHandleIntent runs only after onCreate
        // has set it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks an unfinished load as cancelled when the service is destroyed, but not while
        // status is SAVING, so a save in progress is not flagged.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the loader or
        // expander the worker is running now instead of waiting behind it; super still queues the
        // intent, and onHandleIntent then ignores it.
        if (intent != null && actionCancel.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (actionLoad.equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(extraFilename);
            // Defaults to 86,400,000 ms, that is 24 hours, when the intent has no max-age extra;
            // createLoadIntent always sets 0.
            long maxAgeMillis = intent.getLongExtra(extraMaxAgeMillisecs, 86400000L);
            if (filename == null || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
            // Checked before the null test, so a cancelled load reports CANCELLED_LOADING through
            // the error broadcast rather than through a not-loaded broadcast.
            if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            // status tells receivers why nothing loaded, such as NOT_FOUND, STALE or
            // ERROR_LOADING.
            if (playlist == null) {
                Intent bcast = new Intent();
                bcast.setAction(broadcastNotLoaded);
                bcast.addCategory("android.intent.category.DEFAULT");
                bcast.putExtra(extraStatus, this.status.name());
                bcast.putExtra(extraFilename, filename);
                this.broadcastManager.sendBroadcast(bcast);
                return;
            }
            if (playlist != null) {
                Intent bcast;
                bcast = new Intent();
                bcast.setAction(broadcastLoaded);
                bcast.addCategory("android.intent.category.DEFAULT");
                // currentPlaylist is set before the broadcast, so a receiver calling
                // getCurrentPlaylist gets the new playlist.
                currentPlaylist = playlist;
                bcast.putExtra(extraFilename, filename);
                bcast.putExtra(extraPlaylistId, playlist.id);
                this.broadcastManager.sendBroadcast(bcast);
            }
            return;
        }
        if (actionExpand.equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Expansion starts from whatever the last load or expand left in currentPlaylist; with
            // none, it fails at once with ERROR_EXPANDING.
            Playlist srcPlaylist = currentPlaylist;
            if (srcPlaylist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            String playlistId = srcPlaylist.id;
            int filesResId = intent.getIntExtra(extraFilesResId, 0);
            int titlesResId = intent.getIntExtra(extraTitlesResId, 0);
            int descriptionsResId = intent.getIntExtra(extraDescriptionsResId, 0);
            int trackTypesResId = intent.getIntExtra(extraTrackTypesResId, 0);
            String filename = intent.getStringExtra(extraFilename);
            // An empty filename turns saving off; a null one still reads the save flag, and
            // savePlaylist then reports ERROR_SAVING.
            boolean save = false;
            if (!"".equals(filename)) {
                save = intent.getBooleanExtra(extraSaveAfterExpanding, false);
            }
            Playlist playlist = null;
            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, srcPlaylist.id);
                return;
            } else if (srcPlaylist != null) {
                Resources res = this.getResources();
                if (res != null) {
                    this.expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.title);
                    if (this.expander != null) {
                        // Resource ids come from the intent extras and are 0 when an extra is
                        // absent.
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander currentExpander = this.expander;
                        // Source metadata is copied onto the expander before expand and build run.
                        currentExpander.description = srcPlaylist.description;
                        currentExpander.title = srcPlaylist.title;
                        currentExpander.author = srcPlaylist.author;
                        currentExpander.imageUrl = srcPlaylist.imageUrl;
                        playlist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Catches a cancel that arrived while expand ran, before the result is published.
            if (this.expander != null && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }
            if (playlist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }
            this.setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(srcPlaylist);
            if (playlist != null) {
                Intent bcast = new Intent();
                bcast.setAction(broadcastExpanded);
                bcast.addCategory("android.intent.category.DEFAULT");
                currentPlaylist = playlist;
                bcast.putExtra(extraPlaylistId, playlist.id);
                this.broadcastManager.sendBroadcast(bcast);
            }
            // Saving runs after the expanded broadcast, so status goes EXPANDED, then SAVING, then
            // SAVED or ERROR_SAVING.
            if (save) {
                this.savePlaylist(playlist, filename);
            }
            return;
        }
        if (actionSave.equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // savePlaylist reports ERROR_SAVING if no playlist has been loaded or expanded yet, or
            // if the filename is missing.
            this.savePlaylist(currentPlaylist, intent.getStringExtra(extraFilename));
            return;
        }
        if (actionCancel.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }
}
