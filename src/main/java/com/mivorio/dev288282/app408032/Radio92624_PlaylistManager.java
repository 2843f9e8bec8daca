/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread. A
 * CANCEL request is caught on the main thread in onStartCommand, where it only sets flags that the
 * worker checks. Each step records its progress through setStatus, which keeps a volatile field
 * and also commits the value to shared preferences, so static queries such as getStatus and
 * isExpanding work from any Context. Results go out as local broadcasts. A static current playlist
 * links the steps: a successful LOAD sets it, EXPAND reads and replaces it, and SAVE writes it, so
 * EXPAND and SAVE need a playlist installed first.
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

public class Radio92624_PlaylistManager extends IntentService
{
    /**
     * Used for both loading and saving. It is volatile because the main thread, in onStartCommand
     * and onDestroy, writes its state while the worker thread runs it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Kept across requests on this instance, so the cancel check after a LOAD also looks at the
     * expander from any earlier EXPAND.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by onStartCommand and never cleared in this class, so once set, every later LOAD or
     * EXPAND on this instance ends as cancelled.
     */
    private volatile boolean cancelRequested = false;
    /**
     * Holds the last value passed to setStatus; broadcastError copies its name into EXTRA_STATUS,
     * so the status must be set before an error is broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance within the process and is shared with
     * callers through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Null until onCreate runs; every broadcast in this class goes through it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Available Intent Actions
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Available Intent Extras
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Intent Broadcasts
     */
    public static final String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String ERROR = getActionPrefix() + "broadcast.ERROR";


	public Radio92624_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Radio92624_PlaylistManager");
	}

	/**
	 * Passes a maximum age of 0, which turns off the freshness test in loadPlaylist; an intent
	 * without this extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio92624_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}



    /**
     * Returns null when the load is cancelled, fails, is stale, is missing or is unreadable. If
     * the loader cancels without throwing, the status stays at the caller's LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxMillisecs)
    {
        Playlist newPlaylist = null;

        // Stored in the field before load() starts, so a CANCEL on the main thread can mark this
        // loader cancelled while it reads.
        loader = new Playlist.PlaylistLoader();
        if(loader != null)
        {
            try
            {
                // Taken before load() so the time spent opening does not count toward the age.
                long millisecs = System.currentTimeMillis();
                loader.load(this, filename);

                // A loader that was cancelled but did not fail skips both branches, so the method
                // returns null without changing the status.
                if(!loader.isCancelled() && ! loader.hasFailed())
                {
                    // Age is the start time minus the loader's timestamp. For example, starting at
                    // 1,000,000 with a timestamp of 940,000 gives an age of 60,000: that is fresh
                    // under the one-day limit of 86,400,000 but stale under a limit of 30,000. A
                    // timestamp later than the start gives a negative age, which also counts as
                    // stale.
                    long freshnessMillisecs = millisecs - loader.timestamp;
                    // Any maximum of zero or below accepts a playlist of any age.
                    if        (maxMillisecs <= 0L)
                    {
                        /* No freshness test required */
                    }
                    else if   ((freshnessMillisecs < 0)
                            || (freshnessMillisecs > maxMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);

                        return newPlaylist;
                    }

                    // The playlist is only read once it has passed the age test. AudioService
                    // hears about it here, before onHandleIntent sends PLAYLIST_LOADED.
                    newPlaylist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(newPlaylist);
                }
                else if(loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException extends IOException, so Java requires this catch to come
                // before the broader one. It is the only path that sets NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return newPlaylist;
    }

    /**
     * Reads the status that setStatus commits, so it needs no running service. A missing key
     * yields UNKNOWN. valueOf throws on a string that is not an enum name; setStatus only ever
     * stores name().
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.mivorio.dev288282.app408032.Radio92624.PlaylistManager", Context.MODE_PRIVATE);

        if ( (sharedPreferences != null)
                && (sharedPreferences.contains("STATUS") ))
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * Shared by every action and broadcast constant; the static initializers call it when the
     * class loads.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev288282.app408032.Radio92624.PlaylistManager.";
    }

    /**
     * Installs the playlist that later EXPAND and SAVE requests act on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename ends the save at once with ERROR_SAVING and
        // an error broadcast; nothing is written.
        if  (   (playlist == null)
                ||
                (   (filename == null)
                        || "".equals(filename)  )   )
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

            return;
        }

        // While the status is SAVING, onDestroy leaves the loader alone, so a save that is in
        // progress is not marked cancelled.
        setStatus(PlaylistStatus.SAVING);

        // Replaces the loader field with one wrapping the playlist to be written.
        loader = new Playlist.PlaylistLoader(playlist);
        if(loader != null)
        {
            try
            {
                loader.save(this, filename);

                // setStatus commits synchronously, so a receiver that calls getStatus on
                // PLAYLIST_SAVED already sees SAVED.
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(broadcastIntent);

                return;
            }

            catch (IOException e)
            {
                e.printStackTrace();
            }

            // Reached only when save() threw.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

    /**
     * Updates the field, then commits to the same preferences file that getStatus reads. commit()
     * writes before it returns, so the stored value is current before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev288282.app408032.Radio92624.PlaylistManager", MODE_PRIVATE);
        if(sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());

                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        // Filename and playlist id are optional extras and are left out when null; the status
        // extra is always included.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist()
    {
        // Null until a LOAD succeeds or setCurrentPlaylist is called.
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
		// Based on the stored status, which stays until the next setStatus, so it reports the last
		// recorded step rather than whether a worker is running right now.
		return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
		// LOADING and EXPANDING both count, which lets a caller avoid queuing work behind a load
		// or an expansion.
		PlaylistStatus status = getStatus(context);
        return (   (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING)    );
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
		// SAVING and EXPANDING both count; an EXPAND with saving enabled passes through both.
		PlaylistStatus status = getStatus(context);
        return (   (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING)    );
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Obtained here so it is ready before onHandleIntent sends any broadcast.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running or pending loader is cancelled unless a save is in progress, so a save is
        // allowed to finish.
        if  (   (status     !=  PlaylistStatus.SAVING)
                &&  (loader != null)
                &&
						(   loader.isPending()
                                ||  loader.isRunning()
                            )
                        )
        {
            // The loader is cancelled by setting its state directly, the same way onStartCommand
            // does it.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if  (   (expander != null)
                &&
                    (   expander.isPending()
                            ||  expander.isRunning()    )
                )
        {
            // A pending or running expander is always cancelled, whatever the status.
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is recorded before the filename is checked, so isLoadingOrExpanding
                // reports true as soon as this request starts.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age is one day
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if  (   (filename == null)
                        ||
                        (   ("").equals(filename)  )
									)
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                // Returns null for stale, missing, unreadable, failed or cancelled loads, and the
                // status tells those cases apart.
                Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                // The result counts only when no cancel flag is set and neither shared worker
                // reports itself cancelled.
                if  (
                        !cancelRequested
                                &&  ((loader   == null) || (!loader.isCancelled()  ))
                                &&  ((expander == null) || (!expander.isCancelled()))
												)
                {
                    // Not cancelled so accept any newPlaylist
                    if	(newPlaylist != null)
                    {
                        if(newPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast, so receivers that call
                            // getCurrentPlaylist get the new one.
                            setCurrentPlaylist(newPlaylist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    // Cancellation overrides whatever status loadPlaylist left.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }

            }


            // Only one worker thread, so expanding can only take place if loading is complete.

            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist currentPlaylist = getCurrentPlaylist();
                if(currentPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                    return;
                }

                // Captured so the error broadcasts below can still name the playlist that was
                // being expanded.
                final String currentPlaylistId = currentPlaylist.id;

                Playlist expanderPlaylist = null;
                // Missing extras default to 0, which is not a valid resource id, so getStringArray
                // would throw; callers must supply all four arrays.
                final int FILES_RES_ID        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int TITLES_RES_ID       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int DESCRIPTIONS_RES_ID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int TYPES_RES_ID        = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String savePlaylistFileName  = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename with the flag set still
                // reaches savePlaylist, which rejects it with ERROR_SAVING.
                final boolean savePlaylist = "".equals(savePlaylistFileName)
                                             ? false
                                             : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Nothing is built when a cancel was requested, and the checks below are skipped.
                if		(cancelRequested)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);

                    return;
                }
                else
                {
                    // A null playlist already returned above, so this test always passes.
                    if((currentPlaylist != null))
                    {
                        Resources resources = getResources();
                        if( (resources != null))
                        {
                            // Kept in a field so a CANCEL arriving on the main thread can stop it
                            // while expand runs.
                            expander = new Playlist.PlaylistExpander(  currentPlaylist.id
                                    , currentPlaylist.title
                            );
                            if(expander != null)
                            {
                                // The four arrays are passed to expand in this order: files,
                                // titles, descriptions, types.
                                String[] files = resources.getStringArray(FILES_RES_ID);
                                String[] titles = resources.getStringArray(TITLES_RES_ID);
                                String[] descriptions = resources.getStringArray(DESCRIPTIONS_RES_ID);
                                String[] types = resources.getStringArray(TYPES_RES_ID);

                                // copy easy stuff from playlist
                                expander.description = currentPlaylist.description;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.author = currentPlaylist.author;
                                expander.title = currentPlaylist.title;
                                expanderPlaylist = expander.expand(files, titles, descriptions, types)
                                                           .build();
                            }
                        }
                    }
                }
                // A cancel that lands during expand or build discards the result.
                if  (  (expander != null)
                        &&
                        (   expander.isCancelled()    )
                            )
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
                else
                {
                    // Not cancelled so accept any expanderPlaylist
                    if	(expanderPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the playlist as it was before expansion, because
                        // the stored playlist is replaced only afterwards.
                        AudioService.onPlaylistExpanded(currentPlaylist);

                        if(expanderPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the stored playlist before the broadcast lets receivers
                            // fetch the expanded one.
                            setCurrentPlaylist(expanderPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanderPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // (Re-)Save aggregated playlist
                        if (savePlaylist)
                        {
                            // savePlaylist overwrites EXPANDED with SAVING and then with SAVED or
                            // ERROR_SAVING, and sends its own broadcast.
                            savePlaylist(expanderPlaylist, savePlaylistFileName);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
            }

            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again once its checks pass, or ERROR_SAVING if they
                // fail.
                setStatus(PlaylistStatus.SAVING);

                Playlist currentPlaylist = getCurrentPlaylist();

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If nothing has been loaded or installed, the playlist is null and the save fails
                // with ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }

            else if (ACTION_CANCEL.equals(action))
            {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, which is the only way a CANCEL can
        // reach work that is already running on the worker thread.
        if  (   (intent != null)
                &&
                (   ACTION_CANCEL.equals(intent.getAction())
                )
            )
        {
            cancelRequested = true;
            if  (   loader != null  )
                loader.state   = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if  (expander != null)
                expander.cancel();

            // stopSelf asks for the service to stop, which leads to onDestroy cancelling any
            // workers that are still active.
            stopSelf();
        }

        // A CANCEL intent is still passed on here, gets queued, and is ignored in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
