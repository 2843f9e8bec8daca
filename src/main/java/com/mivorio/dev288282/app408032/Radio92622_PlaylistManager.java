/*
 * Carries out playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker
 * thread and reports each outcome as a local broadcast. Each step stores a PlaylistStatus both in
 * the status field and in private shared preferences, so static helpers such as
 * isLoadingOrExpanding can check progress from other components. A successful load or expand
 * replaces the static currentPlaylist, which EXPAND and SAVE then work on, so a load or
 * setCurrentPlaylist has to come first. A CANCEL intent takes effect in onStartCommand, which
 * flags the running loader or expander and stops the service.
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

public class Radio92622_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance; replaced by setCurrentPlaylist or after a
     * successful load or expand, and read by EXPAND and SAVE requests and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread; broadcastError copies it into its STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Held while loading and also while saving, since savePlaylist reuses it, so onStartCommand
     * and onDestroy on the main thread can mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent in onStartCommand and checked by onHandleIntent after a load and
     * before an expand.
     */
    private volatile boolean cancelled;

    public Radio92622_PlaylistManager() {
        super("Radio92622_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check runs only
     * when the age limit is above zero, so a file with any timestamp is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio92622.PlaylistManager.action.LOAD", null,
                context, Radio92622_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Returns the playlist, or null when the load is cancelled, failed, stale, missing or
     * unreadable; every outcome but a cancel stores its own status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
            try {
                // The clock is read before the load, so time spent loading does not count toward
                // the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // Returns null. A failed load stores ERROR_LOADING; after a cancel the LOADING
                // status set by the caller stays stored.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed())
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    return result;
                }

                // Example: with a max age of 86400000 and a timestamp 90000000 ms before now, age
                // is 90000000 and the result is STALE; a timestamp 5000 ms after now gives -5000,
                // also STALE.
                long age = now - loader.timestamp;

                // Too old, or dated in the future
                if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                    updateStatus(PlaylistStatus.STALE);
                    return null;
                }
                result = loader.readPlaylist(this);
                // FRESH is stored before AudioService.onPlaylistLoaded is called, so the stored
                // status no longer shows LOADING at that point.
                updateStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
                return result;
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            updateStatus(newStatus);
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast from this service goes through this manager, so only receivers
        // registered with LocalBroadcastManager in the same process get them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Reads the value stored by updateStatus, so callers need only a context, not a running
     * service; UNKNOWN when nothing is stored. A stored name that is not a PlaylistStatus constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = context.getSharedPreferences(
                "com.mivorio.dev288282.app408032.Radio92622.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));
        
        return status;        
    }
    
    /**
     * Common start of every action and broadcast name used here; the extra keys use a different
     * prefix without Radio92622.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev288282.app408032.Radio92622.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE works on, without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename yields ERROR_SAVING and an error broadcast
     * without writing anything; otherwise SAVING is stored during the write, then SAVED plus a
     * PLAYLIST_SAVED broadcast, or ERROR_SAVING on IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            updateStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev288282.app408032.Radio92622.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    updateStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit writes before returning, so the stored status is in place before the request moves to
     * its next step.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev288282.app408032.Radio92622.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers store the specific error status first; filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev288282.app408032.Radio92622.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            errorIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            errorIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * This and the two checks below read the stored status, not the field, so any component with a
     * ContextWrapper can ask.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onDestroy() {
        // Because loader is reused by savePlaylist, the status is what tells a save apart from a
        // load here.
        if (status != PlaylistStatus.SAVING) {
            // A save in progress is left to finish
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // An expansion is cancelled whatever the status.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending())
                expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action, filename, playlistId;
        long maxAgeMilliseconds;
        boolean saveAfterExpanding;
        Playlist newPlaylist = null;

        if (intent != null) {
            action = intent.getAction();

            if ("com.mivorio.dev288282.app408032.Radio92622.PlaylistManager.action.LOAD".equals(action)) {
                // Stored first so isLoadingOrExpanding reports true for the whole request,
                // including the empty-filename error path.
                updateStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME");
                // Without the extra, playlists older than 86400000 ms (24 hours) are rejected as
                // STALE.
                maxAgeMilliseconds = intent.getLongExtra(
                        "com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    newPlaylist = loadPlaylist(filename, maxAgeMilliseconds);

                    // Checked before the null result, so a cancelled load is reported as
                    // CANCELLED_LOADING through ERROR instead of PLAYLIST_NOT_LOADED, and
                    // currentPlaylist keeps its old value.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (newPlaylist == null) {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.mivorio.dev288282.app408032.Radio92622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS says why the load failed: STALE, NOT_FOUND or ERROR_LOADING.
                        notLoadedIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    } else {
                        if (newPlaylist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.mivorio.dev288282.app408032.Radio92622.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast is sent, so receivers calling
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = newPlaylist;
                            loadedIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev288282.app408032.Radio92622.PlaylistManager.action.EXPAND".equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                // With no earlier LOAD or setCurrentPlaylist there is nothing to expand, so the
                // request ends as ERROR_EXPANDING.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                playlistId = oldPlaylist.id;

                // All four array IDs default to 0 when absent; getStringArray throws
                // Resources.NotFoundException for an ID that does not exist, so the request has to
                // carry real IDs.
                int filesResId = intent.getIntExtra(
                        "com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra(
                        "com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra(
                        "com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra(
                        "com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                filename = intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME");

                // Saving needs the flag and a filename that is not empty; a null filename passes
                // this test and then ends as ERROR_SAVING in savePlaylist.
                saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(
                                "com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else {
                    Resources res = getResources();
                    if (res != null) {
                        // The expanded playlist starts from the old playlist's id and name, and
                        // the copied author, image URL, title and description carry over before
                        // expand receives the four arrays.
                        expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            expander.author = oldPlaylist.author;
                            expander.imageUrl = oldPlaylist.imageUrl;
                            expander.title = oldPlaylist.title;
                            expander.description = oldPlaylist.description;
                            newPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // If getResources returned null, newPlaylist stays null and the request ends as
                // ERROR_EXPANDING below.
                if (expander != null && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (newPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the old playlist, before currentPlaylist is
                        // swapped for the new one.
                        AudioService.onPlaylistExpanded(oldPlaylist);

                        if (newPlaylist != null) {
                            Intent updateIntent = new Intent();
                            updateIntent.setAction("com.mivorio.dev288282.app408032.Radio92622.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            updateIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.PLAYLIST_ID",
                                    newPlaylist.id);
                            broadcastManager.sendBroadcast(updateIntent);
                        }

                        // The save runs on the same worker thread right after the
                        // PLAYLIST_EXPANDED broadcast, so the status moves from EXPANDED to SAVING
                        // and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if ("com.mivorio.dev288282.app408032.Radio92622.PlaylistManager.action.SAVE".equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME");
                // A null currentPlaylist, when no playlist was loaded or set, ends as
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev288282.app408032.Radio92622.PlaylistManager.action.CANCEL".equals(action)) {
                // Requests are handled one by one, so by the time a CANCEL is dequeued the earlier
                // request has finished; its effect already happened in onStartCommand.
                ;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread before the intent is queued, so a CANCEL reaches a load or
        // expand that onHandleIntent is still running on the worker thread.
        if (intent != null
                && "com.mivorio.dev288282.app408032.Radio92622.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        // A CANCEL intent is still handed to super, which queues it for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
