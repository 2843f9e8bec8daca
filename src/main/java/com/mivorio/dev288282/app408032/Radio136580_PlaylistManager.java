/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * choosing the step by the intent action, and reports each outcome as a local broadcast. LOAD
 * reads a playlist from a SQLite file through a PlaylistLoader and checks its age. EXPAND builds a
 * new playlist from four string-array resources through a PlaylistExpander and can then save it.
 * SAVE writes the current playlist back to a file. A successful load or expand is kept in a static
 * field shared by every instance, and each step's status goes both to a volatile field and to
 * shared preferences, where static helpers read it. A CANCEL intent is acted on in onStartCommand,
 * before it is queued, by flagging the active loader or expander.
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

public class Radio136580_PlaylistManager
extends IntentService {
    public static String getActionPrefix() {
        return "com.mivorio.dev288282.app408032.Radio136580.PlaylistManager.";
    }

    /**
     * Holds the last value given to updateStatus. These fields are volatile because onHandleIntent
     * runs on the worker thread while onStartCommand and onDestroy run on the main thread and read
     * them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Hold the loader or expander of the step in progress so that a CANCEL or onDestroy can reach
     * it from the main thread; each new load, save or expand replaces them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by CANCEL and never cleared, so it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist outlives the service instance, which an IntentService stops once its
     * queue is empty. EXPAND and SAVE read it, and LOAD and EXPAND replace it on success.
     */
    private static Playlist currentPlaylist;

    /**
     * Returns the status last committed by updateStatus, or UNKNOWN if none was ever stored; mode
     * 0 is MODE_PRIVATE. Enum.valueOf throws IllegalArgumentException if the stored string names
     * no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev288282.app408032.Radio136580.PlaylistManager", 0);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These three helpers let other components poll progress from shared preferences without
     * holding a reference to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Radio136580_PlaylistManager.readStatus(context);
        boolean inProgress = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
        return inProgress;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Radio136580_PlaylistManager.readStatus(context);
        boolean inProgress = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
        return inProgress;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = Radio136580_PlaylistManager.readStatus(context);
        boolean inProgress = status == PlaylistStatus.EXPANDING;
        return inProgress;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check needs
     * maxAge > 0.
     */
    static Intent buildLoadIntent(Context packageContext, String sqliteFilename) {
        Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio136580.PlaylistManager.action.LOAD", null, packageContext, Radio136580_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", sqliteFilename);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public Radio136580_PlaylistManager() {
        super("Radio136580_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks the loader cancelled only when it is running or pending and the status is not
        // SAVING, so a save that is still in progress when the service is destroyed is not
        // flagged.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || !this.loader.isRunning() && !this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if ("com.mivorio.dev288282.app408032.Radio136580.PlaylistManager.action.LOAD".equals(intent.getAction())) {
            Playlist playlist;
            String filename;
            this.updateStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME");
            // The default of 86400000 ms is 24 hours and applies only when the intent carries no
            // MAX_AGE_MILLISECS extra.
            long maxAge = intent.getLongExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            // A missing or empty filename fails before any loader is created; the error broadcast
            // carries ERROR_LOADING, plus the filename when it is an empty string rather than
            // null.
            if (filename == null || "".equals(filename)) {
                this.updateStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            playlist = this.loadPlaylist(filename, maxAge);
            // Cancellation is checked after the load returns because CANCEL only flags the loader
            // from the main thread. A cancelled load therefore reaches here with a null playlist
            // and is reported as CANCELLED_LOADING rather than as not loaded. The expander is
            // checked too, so a cancel that hit an earlier expand in this instance also lands
            // here.
            if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                this.updateStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            // The STATUS extra carries whatever loadPlaylist set, such as STALE, NOT_FOUND or
            // ERROR_LOADING. If the loader failed without throwing, it is ERROR_LOADING too.
            if (playlist == null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev288282.app408032.Radio136580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                broadcastIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS", this.status.name());
                broadcastIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
            if (playlist == null) return;
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev288282.app408032.Radio136580.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory("android.intent.category.DEFAULT");
            // The static playlist is replaced before the broadcast goes out, so receivers that
            // call getCurrentPlaylist see the new one.
            currentPlaylist = playlist;
            broadcastIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", filename);
            broadcastIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(broadcastIntent);
            return;
        }
        if ("com.mivorio.dev288282.app408032.Radio136580.PlaylistManager.action.EXPAND".equals(intent.getAction())) {
            // Expansion works on the playlist left by an earlier LOAD or EXPAND; without one it
            // fails at once, and the error broadcast carries no filename or ID.
            this.updateStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = Radio136580_PlaylistManager.getCurrentPlaylist();
            if (playlist == null) {
                this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;
            // Each ID defaults to 0, which is not a valid resource ID, so a caller must supply all
            // four for getStringArray to succeed.
            int entryFilesResId = intent.getIntExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID", 0);
            int entryTitlesResId = intent.getIntExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID", 0);
            int entryDescriptionsResId = intent.getIntExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int entryTrackTypesResId = intent.getIntExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME");
            boolean saveAfterExpanding = false;
            // A null filename also passes this test, so saving can still be requested and
            // savePlaylist then reports ERROR_SAVING; only an empty string turns saving off.
            if (!"".equals(filename)) {
                saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            }
            Playlist newPlaylist = null;
            if (this.cancelled) {
                this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources resources = this.getResources();
                if (resources != null) {
                    // Stored in the field before expanding so that a CANCEL arriving during expand
                    // can call cancel on it.
                    this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (this.expander != null) {
                        String[] filenames = resources.getStringArray(entryFilesResId);
                        String[] titles = resources.getStringArray(entryTitlesResId);
                        String[] descriptions = resources.getStringArray(entryDescriptionsResId);
                        String[] trackTypes = resources.getStringArray(entryTrackTypesResId);
                        Playlist.PlaylistExpander playlistExpander = this.expander;
                        playlistExpander.title = playlist.title;
                        playlistExpander.author = playlist.author;
                        playlistExpander.description = playlist.description;
                        playlistExpander.imageUrl = playlist.imageUrl;
                        newPlaylist = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Cancellation is checked before the null result, so a cancelled expand reports
            // CANCELLED_EXPANDING even when it produced no playlist.
            if (this.expander != null && this.expander.isCancelled()) {
                this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlist.id);
                return;
            }
            if (newPlaylist == null) {
                this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }
            this.updateStatus(PlaylistStatus.EXPANDED);
            // AudioService is handed the playlist as it was before expansion; currentPlaylist
            // switches to newPlaylist just below.
            AudioService.onPlaylistExpanded(playlist);
            if (newPlaylist == null) return;
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev288282.app408032.Radio136580.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = newPlaylist;
            broadcastIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
            this.broadcastManager.sendBroadcast(broadcastIntent);
            // The save runs on this same worker thread after the EXPANDED broadcast, so listeners
            // get PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
            if (!saveAfterExpanding) return;
            this.savePlaylist(newPlaylist, filename);
            return;
        }
        if ("com.mivorio.dev288282.app408032.Radio136580.PlaylistManager.action.SAVE".equals(intent.getAction())) {
            this.updateStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME");
            // Saves whatever getCurrentPlaylist holds; when no playlist has been loaded or
            // expanded yet, savePlaylist reports ERROR_SAVING.
            this.savePlaylist(Radio136580_PlaylistManager.getCurrentPlaylist(), filename);
            return;
        }
        // CANCEL is handled in onStartCommand, so its queued copy needs no further work when it
        // reaches here.
        if (!"com.mivorio.dev288282.app408032.Radio136580.PlaylistManager.action.CANCEL".equals(intent.getAction())) return;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued. A CANCEL therefore takes effect
        // while an earlier LOAD or EXPAND is still running on the worker thread, instead of
        // waiting behind it.
        if (intent != null && "com.mivorio.dev288282.app408032.Radio136580.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf stops the service, so intents still waiting in its queue are not handled.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This returns null on every failure. The reason is left in status, except that a cancelled
     * load keeps the previous status.
     */
    private Playlist loadPlaylist(String sqliteFilename, long maxAge) {
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return null;
        }
        try {
            // now is taken before the load, so fileAge is measured from the moment loading began.
            long now = System.currentTimeMillis();
            this.loader.load(this, sqliteFilename);
            if (this.loader.isCancelled() || this.loader.hasFailed()) {
                if (this.loader.hasFailed()) {
                    this.updateStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            long fileAge = now - this.loader.timestamp;
            // Example: with maxAge 86400000 and a timestamp 25 hours before now, fileAge is
            // 90000000, which is stale. A timestamp in the future gives a negative fileAge, which
            // is also stale.
            if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                this.updateStatus(PlaylistStatus.STALE);
                return null;
            }
            // The status becomes FRESH only after readPlaylist returns; if it throws an
            // IOException, the catch below sets ERROR_LOADING instead.
            Playlist playlist = this.loader.readPlaylist(this);
            this.updateStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch (FileNotFoundException notFoundEx) {
            this.updateStatus(PlaylistStatus.NOT_FOUND);
            return null;
        }
        catch (IOException ioEx) {
            ioEx.printStackTrace();
            this.updateStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    private void savePlaylist(Playlist playlist, String sqliteFilename) {
        // A null playlist or a null or empty filename fails before a loader is built, which covers
        // a SAVE issued before any playlist was loaded.
        if (playlist == null || sqliteFilename == null || "".equals(sqliteFilename)) {
            this.updateStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(sqliteFilename, null);
            return;
        }
        this.updateStatus(PlaylistStatus.SAVING);
        // Assigning the field lets a CANCEL flag this loader, though onDestroy leaves it alone
        // while the status is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, sqliteFilename);
            // SAVED is committed before the broadcast, so a receiver that calls readStatus sees
            // it.
            this.updateStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev288282.app408032.Radio136580.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory("android.intent.category.DEFAULT");
            broadcastIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", sqliteFilename);
            this.broadcastManager.sendBroadcast(broadcastIntent);
            return;
        }
        catch (IOException ioEx) {
            ioEx.printStackTrace();
            this.updateStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(sqliteFilename, null);
            return;
        }
    }

    /**
     * commit writes synchronously, so by the time this returns, readStatus in any component sees
     * the new status. The volatile field serves broadcastError and onDestroy within this instance.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev288282.app408032.Radio136580.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * The STATUS extra is whatever updateStatus last set, so callers set the failure status first.
     * FILENAME and PLAYLIST_ID are added only when they are non-null.
     */
    private void broadcastError(String sqliteFilename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev288282.app408032.Radio136580.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS", this.status.name());
        if (sqliteFilename != null) {
            broadcastIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", sqliteFilename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }
}
