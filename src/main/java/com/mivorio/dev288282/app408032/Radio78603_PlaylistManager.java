/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts whose actions share one prefix. A cancel request
 * is caught in onStartCommand on the main thread, where it sets the volatile flags and the loader
 * or expander state that the worker thread checks after loading or expanding. Every state change
 * goes through setStatus into a private SharedPreferences file, so getStatus, isLoading, isSaving
 * and isExpanding can read it from any ContextWrapper. The most recent loaded or expanded playlist
 * sits in a static field that EXPAND and SAVE read, so a successful LOAD or a setLastPlaylist call
 * has to come first for either to succeed.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio78603_PlaylistManager extends IntentService {
    /**
     * Name of the private preferences file whose STATUS key holds the name() of the current
     * PlaylistStatus constant; mode 0 used with it is MODE_PRIVATE.
     */
    private static final String PLAYLISTMANAGER_PREFS_FILE_NAME = "com.mivorio.dev288282.app408032.Radio78603.PlaylistManager";
    private static final String PLAYLISTMANAGER_PREFS_KEY_STATUS = "STATUS";

    public static final String PLAYLISTMANAGER_EXTRA_PREFIX = "com.mivorio.dev288282.app408032.PlaylistManager.extra.";
    public static final String PLAYLISTMANAGER_EXTRA_LOAD_FILENAME = PLAYLISTMANAGER_EXTRA_PREFIX + "FILENAME";
    /**
     * Read with getLongExtra; a value of 0 or less turns off the age check in loadPlaylist.
     */
    public static final String PLAYLISTMANAGER_EXTRA_LOAD_MAX_AGE = PLAYLISTMANAGER_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * These four extras carry string-array resource IDs; EXPAND reads each with a default of 0 and
     * passes it to getStringArray, which throws Resources.NotFoundException for an ID that does
     * not exist, so callers must supply all four.
     */
    public static final String PLAYLISTMANAGER_EXTRA_EXPAND_FILES_RES_ID = PLAYLISTMANAGER_EXTRA_PREFIX + "FILES_RES_ID";
    public static final String PLAYLISTMANAGER_EXTRA_EXPAND_TITLES_RES_ID = PLAYLISTMANAGER_EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String PLAYLISTMANAGER_EXTRA_EXPAND_DESCRIPTIONS_RES_ID = PLAYLISTMANAGER_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String PLAYLISTMANAGER_EXTRA_EXPAND_TRACK_TYPES_RES_ID = PLAYLISTMANAGER_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Resolves to the same key string as PLAYLISTMANAGER_EXTRA_LOAD_FILENAME, so the file name for
     * an expand-then-save is read from the same extra that LOAD, SAVE and the outgoing broadcasts
     * use.
     */
    public static final String PLAYLISTMANAGER_EXTRA_EXPAND_SAVE_FILENAME = PLAYLISTMANAGER_EXTRA_PREFIX + "FILENAME";
    public static final String PLAYLISTMANAGER_EXTRA_EXPAND_SAVE_AFTER_EXPANDING = PLAYLISTMANAGER_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String PLAYLISTMANAGER_EXTRA_PLAYLIST_ID = PLAYLISTMANAGER_EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Carries the name() of the current PlaylistStatus on ERROR and PLAYLIST_NOT_LOADED
     * broadcasts.
     */
    public static final String PLAYLISTMANAGER_EXTRA_STATUS = PLAYLISTMANAGER_EXTRA_PREFIX + "STATUS";

    private static final String PLAYLISTMANAGER_ACTION_PREFIX = "com.mivorio.dev288282.app408032.Radio78603.PlaylistManager.";
    public static final String PLAYLISTMANAGER_ACTION_LOAD = PLAYLISTMANAGER_ACTION_PREFIX + "action.LOAD";
    public static final String PLAYLISTMANAGER_ACTION_EXPAND = PLAYLISTMANAGER_ACTION_PREFIX + "action.EXPAND";
    public static final String PLAYLISTMANAGER_ACTION_CANCEL = PLAYLISTMANAGER_ACTION_PREFIX + "action.CANCEL";
    public static final String PLAYLISTMANAGER_ACTION_SAVE = PLAYLISTMANAGER_ACTION_PREFIX + "action.SAVE";

    /**
     * Static, so it outlives each service instance: the playlist from one LOAD is what a later
     * EXPAND or SAVE intent works on, and other classes in the package reach it through
     * getLastPlaylist.
     */
    private static Playlist lastPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes and reads these fields on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never cleared here, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled = false;
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent, so every
     * broadcasting method can use it.
     */
    private LocalBroadcastManager broadcastManager = null;

    public Radio78603_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Radio78603_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel loading or expanding if it's in progress
        if (intent != null && PLAYLISTMANAGER_ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
            	// The loader is cancelled by writing its state field directly, while the expander
            	// has its own cancel method.
            	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued; onHandleIntent reaches its empty branch and does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Cancel loading or expanding if it's in progress (but don't cancel saving)
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()) ) {
        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()) ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Intent outgoing;
            if (PLAYLISTMANAGER_ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(PLAYLISTMANAGER_EXTRA_LOAD_FILENAME);
                // The default product is 86,400,000 ms, computed in int and widened to long;
                // createLoadIntent always sends 0 instead, which accepts a playlist of any age.
                final long maxAgeMillis = intent.getLongExtra(PLAYLISTMANAGER_EXTRA_LOAD_MAX_AGE, 1 * 24 * 60 * 60 * 1000); // 1 Day
                Playlist loadedPlaylist = null;
                // A null or empty name ends the request with ERROR_LOADING and an error broadcast,
                // without creating a loader.
                if (filename != null && !"".equals(filename)) {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Checked after loadPlaylist returns, so a cancel that arrives during the read
                // discards even a playlist that loaded; the expander field left by an earlier
                // EXPAND in this instance is consulted too.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    // A null result sends NOT_LOADED with the status loadPlaylist left behind.
                    if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            outgoing = new Intent();
                            outgoing.setAction(PLAYLISTMANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                            outgoing.addCategory(Intent.CATEGORY_DEFAULT);
                            // lastPlaylist is replaced before the broadcast, so a receiver can
                            // fetch the playlist with getLastPlaylist at once; the intent itself
                            // carries only the file name and id.
                            lastPlaylist = loadedPlaylist;
                            outgoing.putExtra(PLAYLISTMANAGER_EXTRA_LOAD_FILENAME, filename);
                            outgoing.putExtra(PLAYLISTMANAGER_EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(outgoing);
                        }
                    } else {
                        outgoing = new Intent();
                        outgoing.setAction(PLAYLISTMANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                        outgoing.addCategory(Intent.CATEGORY_DEFAULT);
                        outgoing.putExtra(PLAYLISTMANAGER_EXTRA_STATUS, status.name());
                        outgoing.putExtra(PLAYLISTMANAGER_EXTRA_LOAD_FILENAME, filename);
                        broadcastManager.sendBroadcast(outgoing);
                        return;
                    }
                }
            } else if (PLAYLISTMANAGER_ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // With no stored playlist the request ends at ERROR_EXPANDING and the error
                // broadcast has no playlist id.
                final Playlist sourcePlaylist = lastPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                String outFile = null;
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                    final int filesResId = intent.getIntExtra(PLAYLISTMANAGER_EXTRA_EXPAND_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(PLAYLISTMANAGER_EXTRA_EXPAND_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(PLAYLISTMANAGER_EXTRA_EXPAND_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(PLAYLISTMANAGER_EXTRA_EXPAND_TRACK_TYPES_RES_ID, 0);
                    outFile = intent.getStringExtra(PLAYLISTMANAGER_EXTRA_EXPAND_SAVE_FILENAME);
                    // An empty outFile turns saving off, but a null one does not: with the boolean
                    // extra true, savePlaylist then rejects the null name with ERROR_SAVING after
                    // PLAYLIST_EXPANDED has been sent.
                    final boolean saveExpandedPlaylist = "".equals(outFile) ? false : intent.getBooleanExtra(PLAYLISTMANAGER_EXTRA_EXPAND_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        expandedPlaylist = null;
                        return;
                    } else if (sourcePlaylist != null) {
                        expandedPlaylist = null;
                        final Resources resources = getResources();
                        if (resources != null) {
                            // A new expander per request is kept in the field so onStartCommand
                            // and onDestroy can cancel it while expand runs.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null) {
                                final String[] filesArray = resources.getStringArray(filesResId);
                                final String[] titlesArray = resources.getStringArray(titlesResId);
                                final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                                expander.author = sourcePlaylist.author;
                                expander.title = sourcePlaylist.title;
                                expander.description = sourcePlaylist.description;
                                expander.imageUrl = sourcePlaylist.imageUrl;
                                expandedPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray)
                                    .build();
                            }
                        }
                    }
                    // This is checked after build, so a cancel during expand discards the
                    // result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else {
                        if (expandedPlaylist != null) {
                            // Status becomes EXPANDED before any broadcast, and lastPlaylist is
                            // swapped to the expanded playlist, so a later SAVE writes that one.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(sourcePlaylist);
                            if (expandedPlaylist != null) {
                                outgoing = new Intent();
                                outgoing.setAction(PLAYLISTMANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                                outgoing.addCategory(Intent.CATEGORY_DEFAULT);
                                lastPlaylist = expandedPlaylist;
                                outgoing.putExtra(PLAYLISTMANAGER_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(outgoing);
                            }
                            // The save runs on this same worker thread, so in this path its SAVED
                            // or ERROR broadcast is sent after PLAYLIST_EXPANDED.
                            if (saveExpandedPlaylist) {
                                savePlaylist(expandedPlaylist, outFile);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
               }
            } else if (PLAYLISTMANAGER_ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the last load or expand left, using the shared FILENAME extra as
                // the target; a null playlist ends in ERROR_SAVING.
                final Playlist playlistToSave = lastPlaylist;
                final String outputFile = intent.getStringExtra(PLAYLISTMANAGER_EXTRA_LOAD_FILENAME);
                savePlaylist(playlistToSave, outputFile);
            } else if (PLAYLISTMANAGER_ACTION_CANCEL.equals(action)) {
                // nothing to do here, just drop through
            }
        }
    }

    /**
     * Returns the playlist only if the file opens and is no older than maxAgeMillis. It sets
     * FRESH, STALE, NOT_FOUND or ERROR_LOADING. A cancelled open returns null and leaves the status
     * as it was; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            Playlist result = null;
            try {
                // The clock is read before load runs, so the age is measured from the start of the
                // request, not from after the read.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    result = null;
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: timestamp 1,000 and now 5,000 give age 4,000, fresh under the
                    // 86,400,000 default; a timestamp later than now gives a negative age, which
                    // counts as stale unless maxAgeMillis is 0 or less.
                    final long age = now - loader.timestamp;
                    // a non-positive max age accepts a playlist of any age
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        // Only a fresh playlist is read from the loader, and AudioService hears of
                        // it before the caller broadcasts PLAYLIST_LOADED.
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        result = null;
                    }
                }
            } catch (FileNotFoundException e) {
                result = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                result = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return result;
        } else {
            return null;
        }
    }
    
    /**
     * Wraps the playlist in a new loader, writes it and broadcasts PLAYLIST_SAVED; a null
     * playlist, a null or empty name, or an IOException from save each end in ERROR_SAVING and an
     * error broadcast carrying the file name.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field that onDestroy checks; its SAVING test is what keeps this
            // write from being cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // saved becomes true only once save returns without throwing, so a write that
                // throws partway still reports ERROR_SAVING.
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                Intent outgoing = new Intent();
                outgoing.setAction(PLAYLISTMANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
                outgoing.addCategory(Intent.CATEGORY_DEFAULT);
                outgoing.putExtra(PLAYLISTMANAGER_EXTRA_LOAD_FILENAME, filename);
                broadcastManager.sendBroadcast(outgoing);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (! saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Returns UNKNOWN when nothing is stored; otherwise the stored string goes through valueOf,
     * which throws IllegalArgumentException if it matches no constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper hasPrefs) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = hasPrefs.getSharedPreferences(PLAYLISTMANAGER_PREFS_FILE_NAME, 0);
        if (sharedPrefs != null && sharedPrefs.contains(PLAYLISTMANAGER_PREFS_KEY_STATUS)) {
            result = PlaylistStatus.valueOf(sharedPrefs.getString(PLAYLISTMANAGER_PREFS_KEY_STATUS, 
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    
    /**
     * Updates the field read by broadcastError and onDestroy, then stores the name with commit,
     * which writes synchronously, so the new value is on disk before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPrefs = this.getSharedPreferences(PLAYLISTMANAGER_PREFS_FILE_NAME, 0);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(PLAYLISTMANAGER_PREFS_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * The broadcast carries the current status name, so setStatus must be called first to say
     * which failure occurred; file name and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent outgoing = new Intent();
        outgoing.setAction(PLAYLISTMANAGER_ACTION_PREFIX + "broadcast.ERROR");
        outgoing.addCategory(Intent.CATEGORY_DEFAULT);
        outgoing.putExtra(PLAYLISTMANAGER_EXTRA_STATUS, status.name());
        if (filename != null) {
            outgoing.putExtra(PLAYLISTMANAGER_EXTRA_LOAD_FILENAME, filename);
        }
        if (playlistId != null) {
            outgoing.putExtra(PLAYLISTMANAGER_EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(outgoing);
    }

    /**
     * Treats EXPANDING as loading as well as LOADING.
     */
    static boolean isLoading(ContextWrapper hasPrefs) {
        final PlaylistStatus playlistStatus = Radio78603_PlaylistManager.getStatus(hasPrefs);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true for EXPANDING as well as SAVING.
     */
    static boolean isSaving(ContextWrapper hasPrefs) {
        final PlaylistStatus playlistStatus = Radio78603_PlaylistManager.getStatus(hasPrefs);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper hasPrefs) {
        final PlaylistStatus playlistStatus = Radio78603_PlaylistManager.getStatus(hasPrefs);
        return playlistStatus == PlaylistStatus.EXPANDING; 
    }

    /**
     * Sends 0 as the max age, so the LOAD it starts accepts a stored playlist of any age; the
     * intent names this class explicitly.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent loadIntent = new Intent(PLAYLISTMANAGER_ACTION_LOAD, null, ctx, Radio78603_PlaylistManager.class);
        loadIntent.putExtra(PLAYLISTMANAGER_EXTRA_LOAD_FILENAME, filename);
        loadIntent.putExtra(PLAYLISTMANAGER_EXTRA_LOAD_MAX_AGE, 0L);
        return loadIntent;
    }
    
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }
    
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }
    
    public static String getActionPrefix() {
        return PLAYLISTMANAGER_ACTION_PREFIX;
    }

}
