/*
 * Runs playlist work on the IntentService worker thread. Each LOAD, EXPAND or SAVE intent is
 * handled in onHandleIntent, which records progress through setStatus in a private
 * shared-preferences file and reports outcomes to in-process receivers as LocalBroadcastManager
 * broadcasts. The static currentPlaylist holds the last loaded or expanded playlist, so a later
 * EXPAND or SAVE works on what an earlier LOAD or EXPAND left there. Static readStatus and the is*
 * helpers read the persisted status back from any ContextWrapper. A CANCEL intent is acted on in
 * onStartCommand on the main thread: it sets the cancelled flag, marks the active loader or
 * expander cancelled and stops the service, and the volatile fields let the worker thread see
 * those writes.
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

public class Radio92615_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives any one service instance; only setCurrentPlaylist replaces it, and
     * getCurrentPlaylist reads it.
     */
    private static Playlist currentPlaylist;

    /**
     * Set in onCreate; savePlaylist, broadcastError and onHandleIntent all send through it, so
     * none of them may run before onCreate.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Written on the main thread by a CANCEL in onStartCommand and read on the worker thread in
     * onHandleIntent. It is never reset, so once set it stays true for the life of this instance.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status given to setStatus. broadcastError and the not-loaded
     * broadcast send its name, and onDestroy reads it so that a save is not cancelled.
     */
    private volatile PlaylistStatus status;

    /**
     * Replaced by each load or save, and marked cancelled from the main thread by onStartCommand
     * or onDestroy.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * Set by each EXPAND, and cancelled by a CANCEL intent or by onDestroy while it is pending or
     * running.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Builds an explicit LOAD intent for this service. Max age is set to 0, and loadPlaylist
     * checks age only when maxAge is above 0, so a load started this way never ends as STALE.
     */
    static Intent createLoadIntent(Context context,
    String filename)
    {
        final Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio92615.PlaylistManager.action.LOAD",
            null, context, Radio92615_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME",
            filename);

        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS",
            0L);

        return intent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader was cancelled
     * or failed. In the cancelled case no status is written here, so the caller's LOADING stays
     * in place; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null)
        {
            try
            {
                // Taken before load runs, so age is measured from the start of the load. A file
                // timestamp later than this gives a negative age, which the check below also
                // treats as stale.
                final long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                if ((!(playlistLoader.isCancelled())) && (!(playlistLoader.hasFailed())))
                {
                    // Check playlist age.

                    final long age = (now
                        - (playlistLoader.timestamp)); // ms

                    // Example: with maxAge 86,400,000 and a file stamped 90,000,000 ms before now,
                    // age exceeds maxAge, so the status becomes STALE and null is returned. With
                    // maxAge 0 this whole test is false.
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge)))
                    {

                        // Stale.

                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // This is the only branch that yields a non-null result. AudioService is
                        // told before onHandleIntent makes the playlist current.
                        playlist = playlistLoader.readPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (!(playlistLoader.isCancelled()))
                {
                    // Reached when the loader failed and was not cancelled.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // A missing file gets its own status, distinct from other I/O failures, and
                // onHandleIntent passes that status on in the not-loaded broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return (playlist);
    }

    /**
     * Reads the status that setStatus stored, from the same preferences file, so it reflects the
     * last change made by any instance, even after the service has stopped. It returns UNKNOWN
     * when nothing is stored yet. valueOf throws IllegalArgumentException if the stored string
     * names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences settings = context
            .getSharedPreferences(
                "com.mivorio.dev288282.app408032.Radio92615.PlaylistManager", 0);

        if ((settings != null) && (settings.contains("STATUS")))
        {
            status = PlaylistStatus.valueOf(settings.getString(
                "STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return (status);
    }

    public Radio92615_PlaylistManager()
    {
        // The name given to super names the worker thread. The UNKNOWN status is set in memory
        // only; the preferences file is untouched until setStatus runs.
        super("Radio92615_PlaylistManager");

        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Every broadcast action is this prefix plus "broadcast." and a suffix, for example the prefix
     * followed by broadcast.PLAYLIST_SAVED.
     */
    public static String getActionPrefix()
    {
        return ("com.mivorio.dev288282.app408032.Radio92615.PlaylistManager.");
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * The parameter hides the static field of the same name. A null playlist or a null or empty
     * filename ends in ERROR_SAVING and an error broadcast. Otherwise the status goes from SAVING
     * to SAVED, then PLAYLIST_SAVED is broadcast with the filename; an IOException ends in
     * ERROR_SAVING and an error broadcast instead.
     */
    private void savePlaylist(Playlist currentPlaylist, String filename)
    {
        if ((currentPlaylist == null) || (filename == null)
            || ("".equals(filename)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);

            // Stored in the shared field in place of any loader from an earlier load. Because
            // status is now SAVING, onDestroy leaves this loader alone.
            playlistLoader = new Playlist.PlaylistLoader(currentPlaylist);

            if (playlistLoader != null)
            {
                try
                {
                    playlistLoader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    // Send playlist saved broadcast.

                    final Intent playlistSavedBroadcast = new Intent();

                    playlistSavedBroadcast
                        .setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");

                    playlistSavedBroadcast
                        .addCategory(Intent.CATEGORY_DEFAULT);

                    playlistSavedBroadcast
                        .putExtra(
                            "com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME",
                            filename);

                    broadcastManager.sendBroadcast(playlistSavedBroadcast);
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
     * Each status change in onHandleIntent, loadPlaylist and savePlaylist goes through here.
     * commit writes synchronously, so a readStatus that follows on the worker thread sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        // Create status preference file if necessary.

        final SharedPreferences settings = getSharedPreferences(
            "com.mivorio.dev288282.app408032.Radio92615.PlaylistManager", 0);

        if (settings != null)
        {
            final SharedPreferences.Editor editor = settings.edit();

            if (editor != null)
            {
                editor.putString("STATUS", status.name());

                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so setStatus must be called first to say what failed.
     * Filename and playlist id are added only when non-null, so receivers must cope with either
     * being absent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        // Send broadcast.

        final Intent errorBroadcast = new Intent();

        errorBroadcast.setAction(getActionPrefix() + "broadcast.ERROR");

        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

        errorBroadcast
            .putExtra(
                "com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS",
                status.name());

        if (filename != null)
        {
            errorBroadcast
                .putExtra(
                    "com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME",
                    filename);
        }

        if (playlistId != null)
        {
            errorBroadcast
                .putExtra(
                    "com.mivorio.dev288282.app408032.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }

        broadcastManager.sendBroadcast(errorBroadcast);
    }

    static Playlist getCurrentPlaylist()
    {
        return (currentPlaylist);
    }

    /**
     * Each of these helpers reads the preferences on every call, so it reports the last persisted
     * status rather than this instance's field.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return ((readStatus(context) == PlaylistStatus.EXPANDING));
    }

    static boolean isLoading(ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);

        // True while EXPANDING as well as LOADING.
        return ((status == PlaylistStatus.LOADING)
            || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);

        // True while EXPANDING as well as SAVING.
        return ((status == PlaylistStatus.SAVING)
            || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Done here rather than in the constructor because the service's context is attached by
        // the time onCreate runs.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(
            this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish. A pending or running load is cancelled by writing
        // its state field directly.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)
            && ((playlistLoader.isPending()) || (playlistLoader.isRunning())))
        {
            playlistLoader
                .state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // The expander is cancelled whatever the current status is.
        if ((playlistExpander != null)
            && ((playlistExpander.isPending()) || (playlistExpander
                .isRunning())))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time in arrival order. LOAD reads a file
     * into a playlist, EXPAND rebuilds the current playlist from string-array resources, and SAVE
     * writes the current playlist. CANCEL does nothing here because onStartCommand has already
     * acted on it.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            Playlist playlist = null;

            final String action = (intent.getAction());

            if ("com.mivorio.dev288282.app408032.Radio92615.PlaylistManager.action.LOAD".equals(action))
            {
                // Set before the filename is checked, so isLoading reports true for the whole
                // operation; an early failure then overwrites it.
                setStatus(PlaylistStatus.LOADING);

                // Load playlist.

                final String filename = intent
                    .getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME");

                // The default of 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, applies only when
                // the extra is absent.
                final long maxPlaylistAgeMillisecs = intent
                    .getLongExtra(
                        "com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        24 * 60 * 60 * 1000);

                if ((filename == null) || ("".equals(filename)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
                else
                {
                    playlist = loadPlaylist(filename,
                        maxPlaylistAgeMillisecs);

                    // Checked after loadPlaylist returns. A CANCEL that arrives during the load
                    // sets cancelled or the loader state, so even a playlist that was read is not
                    // made current and CANCELLED_LOADING is reported. The expander test looks at
                    // whatever expander an earlier EXPAND left behind.
                    if ((cancelled)
                        || ((playlistLoader != null) && (playlistLoader
                            .isCancelled()))
                        || ((playlistExpander != null) && (playlistExpander
                            .isCancelled())))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    }
                    else
                    {
                        // Null here means loadPlaylist set STALE, NOT_FOUND or ERROR_LOADING. That
                        // status name travels in the broadcast so receivers can tell the cases
                        // apart.
                        if (playlist == null)
                        {
                            final Intent playlistNotLoadedBroadcast = new Intent();

                            playlistNotLoadedBroadcast
                                .setAction(getActionPrefix()
                                    + "broadcast.PLAYLIST_NOT_LOADED");

                            playlistNotLoadedBroadcast
                                .addCategory(Intent.CATEGORY_DEFAULT);

                            playlistNotLoadedBroadcast
                                .putExtra(
                                    "com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS",
                                    status.name());

                            playlistNotLoadedBroadcast
                                .putExtra(
                                    "com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME",
                                    filename);

                            broadcastManager
                                .sendBroadcast(playlistNotLoadedBroadcast);
                        }
                        else
                        {
                            final Intent playlistLoadedBroadcast = new Intent();

                            playlistLoadedBroadcast
                                .setAction(getActionPrefix()
                                    + "broadcast.PLAYLIST_LOADED");

                            playlistLoadedBroadcast
                                .addCategory(Intent.CATEGORY_DEFAULT);

                            // Becomes the playlist that later EXPAND and SAVE intents work on.
                            setCurrentPlaylist(playlist);

                            playlistLoadedBroadcast
                                .putExtra(
                                    "com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME",
                                    filename);

                            playlistLoadedBroadcast
                                .putExtra(
                                    "com.mivorio.dev288282.app408032.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);

                            broadcastManager
                                .sendBroadcast(playlistLoadedBroadcast);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev288282.app408032.Radio92615.PlaylistManager.action.EXPAND"
                .equals(action))
            {
                // Set first, so isExpanding, isLoading and isSaving all report true during the
                // expansion.
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist currentPlaylist = getCurrentPlaylist();

                if (currentPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
                else
                {
                    String playlistId = currentPlaylist.id;

                    // Expand playlist.

                    final int filesResId = intent
                        .getIntExtra(
                            "com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID",
                            0);

                    final int titlesResId = intent
                        .getIntExtra(
                            "com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID",
                            0);

                    final int descriptionsResId = intent
                        .getIntExtra(
                            "com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);

                    final int trackTypesResId = intent
                        .getIntExtra(
                            "com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);

                    String filename = intent
                        .getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME");

                    // Saving needs the extra set to true. An empty filename turns saving off here,
                    // while a null filename passes this test and savePlaylist later turns it into
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (!("".equals(filename)))
                        && (intent
                            .getBooleanExtra(
                                "com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false));

                    // A CANCEL that arrived before this point stops the work before any resources
                    // are read. The return skips the outcome checks below.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, currentPlaylist.id);

                        return;
                    }
                    else
                    {
                        if (currentPlaylist != null)
                        {
                            final Resources resources = getResources();

                            if (resources != null)
                            {
                                // (Re)expand.

                                playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

                                if (playlistExpander != null)
                                {
                                    // The four arrays are read from the app resources with the ids
                                    // from the intent and passed to expand in this order.
                                    final String[] files = resources
                                        .getStringArray(filesResId);

                                    final String[] titles = resources
                                        .getStringArray(titlesResId);

                                    final String[] descriptions = resources
                                        .getStringArray(descriptionsResId);

                                    final String[] trackTypes = resources
                                        .getStringArray(trackTypesResId);

                                    // Copies the current playlist's author, image URL, description
                                    // and title onto the expander before expanding; id and title
                                    // also went to the constructor.
                                    playlistExpander.author = currentPlaylist.author;
                                    playlistExpander.imageUrl = currentPlaylist.imageUrl;
                                    playlistExpander.description = currentPlaylist.description;
                                    playlistExpander.title = currentPlaylist.title;

                                    playlist = playlistExpander
                                        .expand(files, titles,
                                            descriptions,
                                            trackTypes)
                                        .build();
                                }
                            }
                        }
                    }

                    // A cancel that lands during expand is caught here through the expander
                    // itself, since the cancelled flag was checked only before expanding.
                    if ((playlistExpander != null)
                        && (playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the playlist that was current before expansion;
                        // the expanded one replaces it as current just below.
                        AudioService
                            .onPlaylistExpanded(currentPlaylist);

                        // Send playlist expanded broadcast.

                        if (playlist != null)
                        {
                            final Intent playlistExpandedBroadcast = new Intent();

                            playlistExpandedBroadcast
                                .setAction(getActionPrefix()
                                    + "broadcast.PLAYLIST_EXPANDED");

                            playlistExpandedBroadcast
                                .addCategory(Intent.CATEGORY_DEFAULT);

                            setCurrentPlaylist(playlist);

                            playlistExpandedBroadcast
                                .putExtra(
                                    "com.mivorio.dev288282.app408032.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);

                            broadcastManager
                                .sendBroadcast(playlistExpandedBroadcast);

                            // The save comes after the EXPANDED broadcast, so receivers hear of
                            // the expansion first. savePlaylist then moves the status on to
                            // SAVING, followed by SAVED or ERROR_SAVING.
                            if (saveAfterExpanding == true)
                            {
                                savePlaylist(playlist, filename);
                            }
                        }
                    }
                    else
                    {
                        // Reached when no playlist was built, for example when getResources
                        // returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                }
            }
            else if ("com.mivorio.dev288282.app408032.Radio92615.PlaylistManager.action.SAVE"
                .equals(action))
            {
                // With no current playlist or no filename, savePlaylist replaces this SAVING with
                // ERROR_SAVING and sends an error broadcast.
                setStatus(PlaylistStatus.SAVING);

                // Save playlist.

                savePlaylist(getCurrentPlaylist(), intent
                    .getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.mivorio.dev288282.app408032.Radio92615.PlaylistManager.action.CANCEL"
                .equals(action))
            {
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before super queues it for the worker, so a
     * CANCEL takes effect while an earlier LOAD or EXPAND is still being handled. Every intent,
     * CANCEL included, is still passed to super.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ((intent != null)
            && ("com.mivorio.dev288282.app408032.Radio92615.PlaylistManager.action.CANCEL"
                .equals(intent.getAction())))
        {
            cancelled = true;

            if (playlistLoader != null)
            {
                playlistLoader
                    .state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (playlistExpander != null)
            {
                playlistExpander.cancel();
            }

            // With no start id, stopSelf stops the service whatever other intents are queued.
            stopSelf();
        }

        return (super.onStartCommand(intent, flags, startId));
    }
}
