/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a LocalBroadcastManager broadcast. Each step records a
 * PlaylistStatus in a volatile field and in private SharedPreferences, so the static getStatus
 * helpers let other components poll progress without binding, and error broadcasts carry that
 * status. The static currentPlaylist is filled by a successful load, a successful expansion or
 * setCurrentPlaylist, and is what EXPAND reads and SAVE writes out. CANCEL intents are caught in
 * onStartCommand on the main thread, ahead of the queue, and flag the running loader or expander,
 * which the worker checks once its step returns.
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

public class Radio78588_PlaylistManager extends IntentService
{
    // The extra key names for requested actions indicated by the Intent action
    private static final String SVC_EXTRA_FILENAME = "com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME";
    private static final String SVC_EXTRA_FILES_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID";
    private static final String SVC_EXTRA_TITLES_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID";
    private static final String SVC_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String SVC_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SVC_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String SVC_EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // The extra key names for status broadcasts
    private static final String SVC_BROADCAST_EXTRA_STATUS = "com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS";
    private static final String SVC_BROADCAST_EXTRA_PLAYLIST_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.PLAYLIST_ID";

    // Actions that the service is able to perform
    private static final String ACTION_LOAD = "com.mivorio.dev288282.app408032.Radio78588.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev288282.app408032.Radio78588.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev288282.app408032.Radio78588.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev288282.app408032.Radio78588.PlaylistManager.action.CANCEL";

    // Status broadcasts sent by this service
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev288282.app408032.Radio78588.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev288282.app408032.Radio78588.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev288282.app408032.Radio78588.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev288282.app408032.Radio78588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev288282.app408032.Radio78588.PlaylistManager.broadcast.ERROR";

    // SharedPreferences
    private static final String PREFS_NAME = "com.mivorio.dev288282.app408032.Radio78588.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Obtained in onCreate; every broadcast goes through it, so it stays local to this app's
     * process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Shared by load and save: savePlaylist replaces it, and onStartCommand and onDestroy read it
     * from the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never reset, so it stays true for the rest of this service
     * instance and fails any later LOAD or EXPAND it handles.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the persisted status; broadcastError and the NOT_LOADED broadcast read it, so
     * setStatus must run before they send.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist; // set by the loader or the expander

    /**
     * Returns the preferences name with a trailing dot appended; the getSharedPreferences calls
     * here use PREFS_NAME without it.
     */
    public static String getPrefsName()
    {
        return PREFS_NAME + ".";
    }

    public Radio78588_PlaylistManager()
    {
        super("Radio78588_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent result = new Intent(ACTION_LOAD, null, context, Radio78588_PlaylistManager.class);
        result.putExtra(SVC_EXTRA_FILENAME, filename);
        // A max age of 0 turns the staleness check in loadPlaylist off; the 86400000 default in
        // onHandleIntent applies only when this extra is absent.
        result.putExtra(SVC_EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return result;
    }

    /**
     * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. The
     * status left behind tells which, except that a cancel without an exception leaves it at
     * LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist result = null;
        PlaylistStatus statusAfterLoad;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before loading so the file's age is measured against when the request
                // began, not when reading ended.
                long requestTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // A playlist older than maxAgeMillisecs (or dated in the future) is stale
                    long timeDiff = requestTime - loader.timestamp;
                    // With maxAgeMillisecs 86400000 and a timestamp 100000000 ms before
                    // requestTime, timeDiff 100000000 exceeds the limit and the playlist is STALE;
                    // a timestamp after requestTime gives a negative diff, also STALE.
                    if (maxAgeMillisecs > 0 && (timeDiff < 0 || (timeDiff > maxAgeMillisecs)))
                    {
                        // Too old to use - report it as STALE
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    result = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist here, before onHandleIntent checks
                    // for cancellation.
                    AudioService.onPlaylistLoaded(result);
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return result;
            }
            catch (FileNotFoundException e)
            {
                statusAfterLoad = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                statusAfterLoad = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only from the catch blocks, since the try block returns on every other path.
            setStatus(statusAfterLoad);
        }
        return result;
    }

    /**
     * Reads the persisted status, so it works from any component without a service instance;
     * UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist loadedPlaylist)
    {
        currentPlaylist = loadedPlaylist;
    }

    /**
     * Saves through a PlaylistLoader wrapping the playlist; a null playlist, a null or empty
     * filename, or an IOException all end in ERROR_SAVING plus an error broadcast carrying the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean saveComplete = false;
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field, so a CANCEL arriving during a save flags this save loader rather
            // than a loader from an earlier load.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try
            {
                loader.save(this, filename);
                saveComplete = true;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            if (saveComplete)
            {
                setStatus(PlaylistStatus.SAVED);

                // Broadcast that the playlist has been saved
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(SVC_EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(intent);
            }
        }
        // saveComplete stays false both when the arguments are rejected and when save throws, so
        // both reach this branch.
        if (!saveComplete)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and the stored preference together; readers on other threads see the
     * field, other components see the preference.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_STATUS, status.name());
                // commit writes synchronously, so the stored status is in place before any
                // broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so receivers learn which error occurred; filename and
     * playlistId are added only when not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        // Broadcast the error
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(SVC_BROADCAST_EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(SVC_EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(SVC_BROADCAST_EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A pending or running loader is marked cancelled unless a save is under way, so a save in
        // progress is not flagged.
        if (status != PlaylistStatus.SAVING && loader != null)
        {
            if (loader.isPending() || loader.isRunning())
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null)
        {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * These helpers read the persisted status, not the volatile field, so they answer for whatever
     * service instance last wrote it.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = Radio78588_PlaylistManager.getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return Radio78588_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Runs on the worker thread, one intent at a time; LOAD, EXPAND and SAVE each start by
     * recording a status so pollers see progress at once.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(SVC_EXTRA_FILENAME);
                // Used only when the extra is missing; createLoadIntent always sets it to 0.
                long maxAgeMillisecs = intent.getLongExtra(SVC_EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked only after loadPlaylist returns, so a playlist that
                // loaded fully is still dropped and reported as CANCELLED_LOADING; an expander
                // left from an earlier EXPAND in this instance counts too.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null)
                {
                    // Broadcast the new playlist id
                    if (playlist != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent, so a receiver that calls
                        // getCurrentPlaylist sees the new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(SVC_EXTRA_FILENAME, filename);
                        broadcast.putExtra(SVC_BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                }
                else // Not loaded - the current status tells why
                {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status is STALE, NOT_FOUND or ERROR_LOADING.
                    broadcast.putExtra(SVC_BROADCAST_EXTRA_STATUS, status.name());
                    broadcast.putExtra(SVC_EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcast);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static current playlist, so a load or setCurrentPlaylist
                // has to have filled it first; otherwise the outer else reports ERROR_EXPANDING
                // with no ids.
                Playlist playlist = Radio78588_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // Callers must pass valid string-array resource ids; a missing extra gives 0,
                    // which is not a valid id for getStringArray.
                    int filesResId = intent.getIntExtra(SVC_EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(SVC_EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(SVC_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(SVC_EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(SVC_EXTRA_FILENAME);
                    // Saving follows only when the flag is set and filename is not the empty
                    // string; savePlaylist itself rejects a null or empty name with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SVC_EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A CANCEL handled before this intent came off the queue stops the expansion
                    // before any work.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The expander gets the source playlist's id and name here and its
                            // title, author, description and image URL below, so the expanded
                            // playlist keeps the same identity.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null)
                            {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.title = playlist.title;
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after expand returns, because a CANCEL from the main thread can flag
                    // the expander while it runs.
                    if (expander != null && expander.isCancelled()) // cancelled?
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        // Broadcast the new playlist id
                        if (expandedPlaylist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the current playlist before broadcasting, so a following
                            // SAVE or receiver works on the expanded version.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(SVC_BROADCAST_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                        // Status moves from EXPANDED to SAVING and then SAVED or ERROR_SAVING,
                        // each with its own broadcast.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds now; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(SVC_EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
     * worker is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            if (ACTION_CANCEL.equals(intent.getAction()))
            {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stops the service, and onDestroy again flags any loader or expander still
                // pending or running.
                stopSelf();
            }
        }
        // The super call still queues the intent, CANCEL included; onHandleIntent then does
        // nothing for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
