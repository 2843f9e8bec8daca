/*
 * Runs playlist work on an IntentService worker queue: LOAD reads a playlist file, EXPAND rebuilds
 * the current playlist from four string-array resources, and SAVE writes the current playlist to a
 * file. Each step records a PlaylistStatus in a volatile field and in private shared preferences,
 * so static helpers such as readStatus and isLoadingOrExpanding can check progress from other
 * components. Results go out as local broadcasts carrying filename, playlist id or status name
 * extras. The static currentPlaylist is what EXPAND and SAVE act on, and what LOAD and EXPAND
 * replace. A CANCEL intent is caught in onStartCommand on the main thread and flags the loader and
 * expander that the worker thread is using.
 */
package com.mivorio.dev288282.app408032;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio78599_PlaylistManager extends IntentService
{
    /**
     * Set by EXPAND on the worker thread and cancelled from onStartCommand or onDestroy on the
     * main thread, hence volatile.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Obtained in onCreate; every broadcast here is app-local, so receivers must register with the
     * same LocalBroadcastManager.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Replaced by each load or save; the main thread may set its state to CANCELLED while the
     * worker is inside load.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Last status written by setStatus; broadcastError and the not-loaded broadcast read it, so
     * setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written only by onStartCommand; once true it stays true for this service instance, so LOAD
     * and EXPAND handled afterwards end as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it is shared by all instances; LOAD and EXPAND replace it on success and SAVE
     * writes whatever it holds.
     */
    private static Playlist currentPlaylist;

    public Radio78599_PlaylistManager()
    {
        // The name labels the IntentService worker thread.
        super("Radio78599_PlaylistManager");
    }


    /**
     * Builds a LOAD intent with a max age of 0, which loadPlaylist treats as no staleness limit;
     * without that extra onHandleIntent would fall back to one day.
     */
    static Intent createLoadIntent(Context context, String filename)
    {

        Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio78599.PlaylistManager.action.LOAD", null, context, Radio78599_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the file is
     * young enough; every other outcome returns null with the reason left in status. Worked case:
     * max age 86,400,000 ms and a file written 90,000,000 ms before now gives age 90,000,000, so
     * status becomes STALE and null comes back.
     */
    private Playlist loadPlaylist(String filename, long allowedAgeMilliseconds)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Captured before load is called; a loader timestamp later than this gives a
                // negative age, which fails the check below and marks the file STALE.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If open ends cancelled, the status is left as the caller set it; a failed open
                // sets ERROR_LOADING. Either way null is returned.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long age = now - loader.timestamp;
                    // a max age of zero or less skips the staleness check
                    if (allowedAgeMilliseconds <= 0 || age >= 0 && age <= allowedAgeMilliseconds)
                    {
                        // Read only after the age check passes; AudioService is told about it
                        // before onHandleIntent stores it as currentPlaylist.
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            }
            catch (FileNotFoundException e)
            {
                // A missing file maps to NOT_FOUND; this catch must come before the IOException
                // one because FileNotFoundException is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status saved by setStatus and returns UNKNOWN when nothing was ever stored; a
     * stored name that is not a PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = context.getSharedPreferences("com.mivorio.dev288282.app408032.Radio78599.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPref != null)
        {
            if (sharedPref.contains("STATUS"))
            {
                String statusName = sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }

        return status;
    }

    /**
     * Shared prefix of the action and broadcast action strings used by this service.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev288282.app408032.Radio78599.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        Radio78599_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to filename and announces PLAYLIST_SAVED with the filename; a null
     * playlist, a null filename or an empty filename skips the write and reports ERROR_SAVING
     * through broadcastError instead.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // A fresh loader wrapping the playlist replaces any earlier one; because status is
            // SAVING, onDestroy leaves it running rather than marking it cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev288282.app408032.Radio78599.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intent);

                }
                catch (IOException e)
                {
                    e.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the in-memory status and saves its name under STATUS; commit writes synchronously on
     * the worker thread, so a readStatus call that follows already sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences sharedPref = getSharedPreferences("com.mivorio.dev288282.app408032.Radio78599.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPref != null)
        {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast with the current status name; filename and playlist id extras are
     * added only when non-null, so receivers must expect either one to be absent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev288282.app408032.Radio78599.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null)
        {
            intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These checks read the saved status, not the instance field, so they work from any component
     * that has no reference to the service.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before any intent is handled, because every result path sends through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A pending or running load is marked cancelled when the service is torn down, but not
        // while status is SAVING, so a save in progress is not flagged as cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }

        final String action = intent.getAction();
        if ("com.mivorio.dev288282.app408032.Radio78599.PlaylistManager.action.LOAD".equals(action))
        {
            // LOADING is saved first, so isLoadingOrExpanding reports true during the read.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME");
            // One day is 86,400,000 ms and is used only when the intent has no max-age extra;
            // createLoadIntent always supplies 0.
            final long ONE_DAY = 1000 * 60 * 60 * 24;
            long allowedAgeMilliseconds = intent.getLongExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS", ONE_DAY);
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else
            {
                Playlist playlist = loadPlaylist(filename, allowedAgeMilliseconds);
                // Cancellation is checked after the load returns and overrides whatever status
                // loadPlaylist set, including FRESH.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    // A null playlist means STALE, NOT_FOUND or ERROR_LOADING. That status name
                    // goes into the broadcast.
                    if (playlist == null)
                    {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev288282.app408032.Radio78599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS", status.name());
                        errorIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", filename);

                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            Intent successIntent = new Intent();
                            successIntent.setAction("com.mivorio.dev288282.app408032.Radio78599.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast goes out, so a
                            // receiver that calls getCurrentPlaylist gets the new one.
                            currentPlaylist = playlist;
                            successIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", filename);
                            successIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            broadcastManager.sendBroadcast(successIntent);
                        }
                    }
                }
            }
        }
        else
        {
            if ("com.mivorio.dev288282.app408032.Radio78599.PlaylistManager.action.EXPAND".equals(action))
            {
                // EXPAND works on currentPlaylist; with none set it ends at ERROR_EXPANDING and
                // sends an ERROR broadcast with neither filename nor id.
                setStatus(PlaylistStatus.EXPANDING);

                String originalPlaylistId = null;
                Playlist playlist = currentPlaylist;
                if (playlist != null)
                {
                    originalPlaylistId = playlist.id;
                    // Resource ids default to 0 when the extras are absent, and getStringArray
                    // throws Resources.NotFoundException for an id it cannot find.
                    int filesResId = intent.getIntExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String savePlaylistFilename = intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME");
                    // Saving afterwards needs the SAVE_AFTER_EXPANDING extra set to true and a
                    // filename other than the empty string.
                    boolean savePlaylistAfterExpanding = !"".equals(savePlaylistFilename) && intent.getBooleanExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before expansion started ends here, with the original
                    // id in the ERROR broadcast.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlist.id);
                        return;
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            Resources resources = getResources();
                            if (resources != null)
                            {
                                // The expander takes the id, name, title, author, description and
                                // image URL of the current playlist and is then given the four
                                // resource arrays.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (expander != null)
                                {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.title = playlist.title;
                                    expander.author = playlist.author;
                                    expander.description = playlist.description;
                                    expander.imageUrl = playlist.imageUrl;
                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Cancellation during expand is detected here and wins over any playlist that
                    // build produced.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, originalPlaylistId);
                    }

                    else
                    {
                        if (expandedPlaylist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.mivorio.dev288282.app408032.Radio78599.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes current before the broadcast and
                            // before the optional save, which writes it and moves status on to
                            // SAVED or ERROR_SAVING.
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                            broadcastManager.sendBroadcast(expandedIntent);

                            if (savePlaylistAfterExpanding)
                            {
                                savePlaylist(expandedPlaylist, savePlaylistFilename);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError((String) null, originalPlaylistId);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                }
            }
            else
            {
                if ("com.mivorio.dev288282.app408032.Radio78599.PlaylistManager.action.SAVE".equals(action))
                {
                    // SAVE writes whatever currentPlaylist holds; a null one ends in ERROR_SAVING
                    // inside savePlaylist.
                    setStatus(PlaylistStatus.SAVING);
                    savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME"));
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // CANCEL is handled here on the main thread because onHandleIntent runs queued intents one
        // at a time, so a CANCEL seen only there would wait until the running work had finished.
        if (intent != null && "com.mivorio.dev288282.app408032.Radio78599.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null)
            {
                expander.cancel();
            }

            // stopSelf leads to onDestroy, which runs the loader and expander cancellation checks
            // again.
            stopSelf();
        }

        // The CANCEL intent still reaches the queue; when onHandleIntent gets to it, no action
        // branch matches, so nothing happens.
        return super.onStartCommand(intent, flags, startId);
    }

}
