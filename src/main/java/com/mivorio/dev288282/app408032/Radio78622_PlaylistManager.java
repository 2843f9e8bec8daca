/*
 * Runs playlist work as queued intents on one background worker thread: LOAD reads a stored
 * playlist file and checks its age, EXPAND builds a larger playlist from the loaded one plus
 * string-array resources and can then save it, and SAVE writes the loaded playlist to a file. Each
 * step records a PlaylistStatus both in a field and in shared preferences, so the static
 * isLoading, isSaving and isExpanding checks can read it from other components. Results go out as
 * local broadcasts carrying the filename, playlist id or status. The playlist last loaded or
 * expanded sits in a static field that other code reads and replaces through getLoadedPlaylist and
 * setLoadedPlaylist. A CANCEL intent is acted on in onStartCommand as soon as it arrives, by
 * flagging the service and the active loader or expander.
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

public class Radio78622_PlaylistManager extends IntentService
{
    /**
     * Loader for the load or save now in progress, replaced on each call. It is volatile because
     * onStartCommand and onDestroy on the main thread mark it cancelled while the worker thread is
     * using it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Expander for the expand now in progress, kept so that a CANCEL or onDestroy on the main
     * thread can cancel it mid-run.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Latest status in memory, mirrored to preferences by setStatus. broadcastError and the
     * not-loaded broadcast send this value, so it must be set before either is called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set when a CANCEL intent arrives and never cleared, so every later load or expand handled by
     * this instance reports itself cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance and is shared with the rest of the app through
     * getLoadedPlaylist and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    /**
     * Set in onCreate, so it is ready before any intent is handled or anything is broadcast.
     */
    private LocalBroadcastManager broadcastManager;

    static final String ACTION_LOAD = "com.mivorio.dev288282.app408032.Radio78622.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = "com.mivorio.dev288282.app408032.Radio78622.PlaylistManager.action.SAVE";
    static final String ACTION_EXPAND = "com.mivorio.dev288282.app408032.Radio78622.PlaylistManager.action.EXPAND";
    static final String ACTION_CANCEL = "com.mivorio.dev288282.app408032.Radio78622.PlaylistManager.action.CANCEL";

    public Radio78622_PlaylistManager()
    {
        super("Radio78622_PlaylistManager");
    }

    /**
     * Creates an intent object that can be used to start this service to load a specific playlist.
     * 
     * @param context
     *      The context.
     * @param filename
     *      The name of the stored playlist file.
     * @return
     *      An Intent object.
     */
    static Intent createLoadIntent(
            Context context,
            String filename)
    {
        Intent retVal = new Intent(ACTION_LOAD, null, context, Radio78622_PlaylistManager.class);
        retVal.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so a file of any age is read.
        // Intents that lack this extra get the 24-hour default in onHandleIntent instead.
        retVal.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Can load stale ones
        return retVal;
    }

    /**
     * Attempts to load a specific playlist from the local storage.
     * 
     * @param filename
     *      The filename.
     * @param maxAgeMillisecs
     *      The maximum age of the file to load, specified in milliseconds.
     * @return
     *      The Playlist object, or null if unable to load the playlist.
     */
    private Playlist loadPlaylist(
            String filename,
            long maxAgeMillisecs)
    {
        // A new loader per call, stored in the field so that onStartCommand or onDestroy can mark
        // it cancelled while load runs.
        playlistStore = new Playlist.PlaylistLoader();

        Playlist retVal = null;
        try
        {
            if (playlistStore != null)
            {
                // The time is taken before load runs, so the age is measured from when loading
                // began.
                long currentTime = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // On cancel the status is left as the caller set it, and null is returned. A
                // failure sets ERROR_LOADING.
                if (playlistStore.isCancelled() || playlistStore.hasFailed())
                {
                    // Loading did not complete
                    if (playlistStore.hasFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return retVal;
                }

                long age = currentTime - playlistStore.timestamp;
                // For example, with a max age of 86400000 and a timestamp 3600000 before
                // currentTime, the age is 3600000 and within range, so the file is read and FRESH.
                // A timestamp later than currentTime gives a negative age and STALE. With a max
                // age of 0 every age passes.
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
                {
                    setStatus(PlaylistStatus.STALE);
                }
                else
                {
                    // Only this branch parses the file and sets retVal, so a STALE result returns
                    // null. AudioService is told of the playlist here, before onHandleIntent
                    // checks for cancellation and broadcasts.
                    retVal = playlistStore.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(retVal);
                }
            }
        }
        catch (FileNotFoundException fnfex)
        {
            // This catch must come before the IOException one, because FileNotFoundException is a
            // subclass of IOException.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return retVal;
    }

    /**
     * Gets the last saved playlist status value.
     * 
     * @param context
     *      The context.
     * @return
     *      The status, or UNKNOWN if none has been saved.
     */
    static PlaylistStatus readStatus(
            ContextWrapper context)
    {
        // UNKNOWN is returned until setStatus has stored something. A stored value is a name
        // written by setStatus and is turned back into a constant with valueOf.
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_SAVED_STATUS))
        {
            retVal = PlaylistStatus.valueOf(prefs.getString(PREFS_SAVED_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return retVal;
    }

    /**
     * Gets the name prefix used by this service.
     * 
     * @return
     *      The prefix.
     */
    public static String getPrefix()
    {
        return PREFS_PREFIX;
    }

    /**
     * Sets the currently loaded/played playlist.
     * 
     * @param playlist
     *      The playlist.
     */
    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * Saves the playlist to local storage.
     * 
     * @param playlist
     *      The playlist to save.
     * @param filename
     *      The filename to save to.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // Rejects a missing playlist, as in a SAVE before any load or expand, or a null or empty
        // filename. The error broadcast carries the filename, which may be null.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // While the status is SAVING, onDestroy leaves the loader alone, so the write is not
        // cancelled partway.
        setStatus(PlaylistStatus.SAVING);

        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore != null)
        {
            try
            {
                playlistStore.save(this, filename);

                // SAVED is stored before the broadcast goes out, so receivers calling readStatus
                // already see it.
                setStatus(PlaylistStatus.SAVED);

                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Sets the overall playlist status.
     * 
     * @param status
     *      The status.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        // commit writes synchronously on the worker thread, so a readStatus made after this
        // returns sees the new value.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREFS_SAVED_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error.
     * 
     * @param filename
     *      The filename being processed.
     * @param playlistId
     *      The playlist ID being processed.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status field as it stands, so callers set the failure status before calling
        // this.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);   
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);   
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Gets the currently loaded playlist.
     * 
     * @return
     *      The playlist.
     */
    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * Checks to see if the playlist manager is expanding the currently loaded playlist.
     * 
     * @param context
     *      The current context.
     * @return
     *      True if the playlist is being expanded, or else false.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        // These checks read preferences rather than the field, so they work from other components
        // and still report the last stored status after the service has stopped.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks to see if the playlist manager is loading or expanding.
     * 
     * @param context
     *      The current context.
     * @return
     *      True if the playlist is being loaded or expanded, or else false.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks to see if the playlist manager is saving or expanding the currently loaded playlist.
     * 
     * @param context
     *      The current context.
     * @return
     *      True if the playlist is being saved or expanded, or else false.
     */
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts here, because an expand run with the save extra ends in
        // savePlaylist.
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Local broadcasts stay inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Pending or running loaders are marked cancelled unless a save is in progress, and the
        // expander is cancelled in the same two cases.
        if (status != PlaylistStatus.SAVING && playlistStore != null)
        {
            if (playlistStore.isPending())
            {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            else if (playlistStore.isRunning())
            {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null)
        {
            if (expander.isPending())
            {
                expander.cancel();
            }
            else if (expander.isRunning())
            {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored first, so isLoading reports true for the whole read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is 24 hours, used only when the intent has no max-age extra.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000); // 24 hours by default
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over any result, even a successfully read playlist, and is
                    // reported as CANCELLED_LOADING through the error broadcast.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                            || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is updated before the broadcast, so receivers
                            // calling getLoadedPlaylist get the new playlist.
                            loadedPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        // The status sent is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy taken once, shadowing the static field. The static is later
                // replaced with the expanded playlist, while this copy still names the original.
                Playlist loadedPlaylist = Radio78622_PlaylistManager.loadedPlaylist;
                String originalPlaylistId = loadedPlaylist != null ? loadedPlaylist.id : null;
                // Each missing resource-id extra defaults to 0.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename still reads the extra, and
                // savePlaylist then reports ERROR_SAVING.
                boolean doSave = "".equals(filename) ? false
                        : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (loadedPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    Playlist playlist = null;

                    // A cancel that arrived earlier stops the expand before any resources are
                    // read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    }
                    else if (loadedPlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before expanding, so a CANCEL
                            // arriving during expand can reach it.
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                            if (expander != null) {
                                // The four arrays are passed to expand in the order files, titles,
                                // descriptions and track types.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the original's id, author, title,
                                // description and image.
                                expander.author = loadedPlaylist.author;
                                expander.title = loadedPlaylist.title;
                                expander.description = loadedPlaylist.description;
                                expander.imageUrl = loadedPlaylist.imageUrl;
                                Playlist newPlaylist =
                                        expander.expand(files, titles, descriptions, trackTypes).build();
                                playlist = newPlaylist;
                            }
                        }
                    }

                    // Checked after expand returns, so a cancel during expansion overrides a built
                    // playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService gets the original playlist here, before the static field is
                        // switched to the expanded one below.
                        AudioService.onPlaylistExpanded(loadedPlaylist);

                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio78622_PlaylistManager.loadedPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // The save runs after the EXPANDED broadcast, so listeners get that first
                        // and then a saved or error broadcast.
                        if (doSave) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again itself, unless it rejects its arguments first.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
            }
        }
    }

    @Override
    public int onStartCommand(
            Intent intent,
            int flags,
            int startId)
    {
        // onStartCommand runs on the main thread as each intent arrives, ahead of the worker
        // queue, so CANCEL takes effect during a running load or expand rather than after it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (playlistStore != null)
            {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null)
            {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which repeats the cancellation of any
            // pending or running loader and expander.
            this.stopSelf();
        }

        // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Preferences file holding the status string under the PREFS_SAVED_STATUS key.
     */
    private static final String PREFS_NAME = "com.mivorio.dev288282.app408032.Radio78622.PlaylistManager";
    private static final String PREFS_PREFIX = "com.mivorio.dev288282.app408032.Radio78622.PlaylistManager.";
    private static final String PREFS_SAVED_STATUS = "STATUS";
    static final String EXTRA_FILENAME = "com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME";
    static final String EXTRA_STATUS = "com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.PLAYLIST_ID";
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev288282.app408032.Radio78622.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev288282.app408032.Radio78622.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev288282.app408032.Radio78622.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev288282.app408032.Radio78622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ERROR = "com.mivorio.dev288282.app408032.Radio78622.PlaylistManager.broadcast.ERROR";
}
