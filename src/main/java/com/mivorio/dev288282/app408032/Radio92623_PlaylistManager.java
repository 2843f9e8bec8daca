/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus twice: in
 * the volatile status field and, through setStatus, in a private SharedPreferences file. The
 * static isLoading, isExpanding, isSavingOrExpanding and readStatus methods read that file, so any
 * ContextWrapper can check progress without reaching the service. A successful load or expand
 * stores its result in the static currentPlaylist, which later expand and save requests read, and
 * an expand can chain straight into a save. Cancel requests are caught in onStartCommand on the
 * main thread, which flags the loader and expander, while the worker checks those flags once its
 * blocking work returns.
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

public class Radio92623_PlaylistManager  extends IntentService {

    /**
     * Every action and broadcast name below begins with this prefix, so receivers can match all of
     * them through getActionPrefix.
     */
    private static final String ACTION_PREFIX
            = "com.mivorio.dev288282.app408032.Radio92623." + "PlaylistManager.";
    // Intent extras use a prefix without the "Radio92623" part.
    private static final String EXTRA_PREFIX
            = "com.mivorio.dev288282.app408032." + "PlaylistManager.";
    private static final String FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * Zero turns off the staleness check in loadPlaylist, because only a positive maximum age is
     * compared.
     */
    private static final long MAX_AGE_ANY = 0L;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before widening; this is the limit
     * when a load intent carries no max-age extra.
     */
    private static final long MAX_AGE_DAY_MILLISECS = 24 * 60 * 60 * 1000;
    private static final String ACTION_LOAD
            = "com.mivorio.dev288282.app408032.Radio92623." + "PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND
            = "com.mivorio.dev288282.app408032.Radio92623." + "PlaylistManager.action.EXPAND";
    private static final String FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String ACTION_SAVE
            = "com.mivorio.dev288282.app408032.Radio92623." + "PlaylistManager.action.SAVE";
    private static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String ACTION_CANCEL
            = "com.mivorio.dev288282.app408032.Radio92623." + "PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED
            = "com.mivorio.dev288282.app408032.Radio92623." + "PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED
            = "com.mivorio.dev288282.app408032.Radio92623." + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED
            = "com.mivorio.dev288282.app408032.Radio92623." + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED
            = "com.mivorio.dev288282.app408032.Radio92623." + "PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR
            = "com.mivorio.dev288282.app408032.Radio92623." + "PlaylistManager.broadcast.ERROR";
    private static final String PREF_FILENAME
            = "com.mivorio.dev288282.app408032.Radio92623." + "PlaylistManager";
    /**
     * The value is the enum's name(), which readStatus turns back with valueOf.
     */
    private static final String KEY_STATUS = "STATUS";
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static so the playlist outlives a service instance: an IntentService stops once its queue is
     * empty, but this value stays for the life of the process. Successful loads and expands set
     * it, and expand and save read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile fields: the worker thread writes them while onStartCommand and onDestroy read them
     * on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;

    public Radio92623_PlaylistManager() {
        super("Radio92623_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The intent carries MAX_AGE_ANY, so a load started with it never ends as STALE.
     */
    static Intent createLoadIntent(
            Context context,
            String filename
    ) {
        Intent intent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Radio92623_PlaylistManager.class
        );

        intent.putExtra(Radio92623_PlaylistManager.FILENAME, filename);
        intent.putExtra(Radio92623_PlaylistManager.MAX_AGE_MILLISECS, MAX_AGE_ANY);

        return intent;
    }

    /**
     * EXPANDING counts as loading here, so callers treat an expansion in progress as a load in
     * progress.
     */
    static boolean isLoading(ContextWrapper context) {

        PlaylistStatus status =  readStatus(context);

        return ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {

        PlaylistStatus status =  readStatus(context);

        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status =  readStatus(context);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. setStatus writes only name() values,
     * which valueOf maps back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences =
                context.getSharedPreferences(
                        PREF_FILENAME,
                        Context.MODE_PRIVATE
                );

        if (    (preferences != null)
                && (preferences.contains(KEY_STATUS))
                ) {

            status = PlaylistStatus.valueOf(
                    preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name())
            );
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Needed before onHandleIntent runs, since every outcome, errors included, is sent through
        // this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // The loader is not flagged while the status is SAVING, so teardown does not mark a save
        // that runs through the loader as cancelled.
        if (    (status != PlaylistStatus.SAVING)
                && (playlistLoader != null)
                ) {

            if (playlistLoader.isPending()
                    || playlistLoader.isRunning()
                    ) {

                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (    (playlistExpander != null)
                ) {

            if (    playlistExpander.isRunning()
                    || playlistExpander.isPending()
                    ) {

                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // Written before the filename is checked, so readers see LOADING as soon as the
                // request starts.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(FILENAME);
                // A start without the extra gets the one-day limit; createLoadIntent always sets 0
                // instead.
                final long maxAgeMillisecs
                        = intent.getLongExtra(MAX_AGE_MILLISECS, MAX_AGE_DAY_MILLISECS);

                if (    (filename == null)
                        || "".equals(filename)
                        ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {

                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Any of the three cancel flags wins over the result, so even a playlist that
                    // loaded fully is neither published nor stored.
                    if (    cancelled
                            || ((playlistLoader != null)
                            && playlistLoader.isCancelled())
                            || ((playlistExpander != null)
                            && playlistExpander.isCancelled())
                            ) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null) {

                        // The status extra tells receivers why nothing was loaded: STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status here is the one loadPlaylist left behind.
                        broadcastIntent.putExtra(STATUS, status.name());
                        broadcastIntent.putExtra(FILENAME, filename);

                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else if (playlist != null) {

                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored before the broadcast, so a receiver that calls getCurrentPlaylist
                        // sees the new playlist.
                        currentPlaylist  = playlist;

                        broadcastIntent.putExtra(FILENAME, filename);
                        broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);

                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;

                // Read once into a local, so a concurrent setCurrentPlaylist cannot change the
                // source partway through the expansion.
                final Playlist initialPlaylist = currentPlaylist;

                if (initialPlaylist != null) {

                    final String playlistId = initialPlaylist.id;

                    // Each id must name a string-array resource; the four arrays are passed to
                    // expand by position.
                    final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(FILENAME);
                    // Example: an empty filename disables the chained save. A null filename passes
                    // this test, and savePlaylist then ends with ERROR_SAVING.
                    final boolean saveAfterExpanding
                            = (!"".equals(filename))
                            && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

                    // This check runs before any resources are read; the early return leaves
                    // currentPlaylist unchanged.
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, initialPlaylist.id);
                        return;
                    }
                    else if (    (initialPlaylist != null)
                            ) {

                        final Resources resources = this.getResources();

                        if (resources != null) {

                            // Kept in the field so that onStartCommand and onDestroy can cancel it
                            // while expand or build is running.
                            playlistExpander = new Playlist.PlaylistExpander(
                                    initialPlaylist.id,
                                    initialPlaylist.name
                            );

                            if (playlistExpander != null) {

                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions
                                        = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes
                                        = resources.getStringArray(trackTypesResId);

                                final Playlist.PlaylistExpander expander = playlistExpander;

                                // Copies the header metadata across, so the expanded playlist
                                // keeps the original author, image, title and description.
                                expander.author = initialPlaylist.author;
                                expander.imageUrl = initialPlaylist.imageUrl;
                                expander.title = initialPlaylist.title;
                                expander.description = initialPlaylist.description;

                                playlist = expander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Cancellation during expand or build wins over a playlist that was built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {

                        if (playlist != null) {
                            // EXPANDED is set before the broadcast. When a chained save follows,
                            // the status then moves on to SAVING and then to SAVED or
                            // ERROR_SAVING, all within this same intent.
                            setStatus(PlaylistStatus.EXPANDED);

                            AudioService.onPlaylistExpanded(initialPlaylist);

                            if (playlist != null) {

                                Intent broadcastIntent = new Intent();

                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Replaced before broadcasting so that receivers, and the chained
                                // save, work on the expanded playlist.
                                currentPlaylist  = playlist;

                                broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);

                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }

                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else {
                    // No current playlist to expand, so the error broadcast carries neither a
                    // filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {

                // Saves whatever currentPlaylist holds now; when it is null, savePlaylist ends
                // with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(FILENAME);

                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {

            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect even while
     * onHandleIntent is still busy with an earlier request. The cancel intent is still passed to
     * super and queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // Nothing resets this flag. Any later load handled by the same instance therefore
                // ends as CANCELLED_LOADING, and any later expand ends as CANCELLED_EXPANDING.
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags,  startId);
    }

    /**
     * Checks the playlist first, then the filename; either failing gives ERROR_SAVING and an error
     * broadcast that carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else if (    (filename == null)
                || "".equals(filename)
                ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {

            setStatus(PlaylistStatus.SAVING);
            // Held in the shared field so that cancel and onDestroy can reach the loader doing the
            // write.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader == null) {

            }
            else {

                try {
                    // IOException, and its subclasses such as FileNotFoundException, are caught
                    // below and end as ERROR_SAVING.
                    playlistLoader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastIntent.putExtra(FILENAME, filename);

                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
                catch (IOException e) {

                    e.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Returns a playlist only in the FRESH case; in every other case it returns null, and the
     * status it sets tells the caller why.
     */
    private Playlist loadPlaylist(
            String filename,
            long maxAgeMillisecs
    ) {

        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // The time is taken before the load, so the age is measured from when the request
                // started.
                final long currentMillisecs = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                if (!playlistLoader.isCancelled()
                        && !playlistLoader.hasFailed()
                        ) {

                    // Example: timestamp 1,000, now 90,000,000 and max 86,400,000 gives an age of
                    // 89,999,000, which is over the max, so STALE. A timestamp later than now
                    // gives a negative age and is also STALE.
                    final long ageMillisecs = currentMillisecs - playlistLoader.timestamp;

                    // A max of zero or less skips the age test entirely.
                    if (    (maxAgeMillisecs > 0L)
                            && (   (ageMillisecs < 0L)
                            || (ageMillisecs > maxAgeMillisecs)
                            )
                            ) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = playlistLoader.readPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe) {

                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {

                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Updates both the field and the preferences file. commit() writes synchronously, so a
     * readStatus call that follows on another thread sees the new value.
     */
    private void setStatus(PlaylistStatus status) {

        (this).status = status;

        SharedPreferences preferences =
                this.getSharedPreferences(
                        PREF_FILENAME,
                        Context.MODE_PRIVATE
                );

        if (preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {

                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {

        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Receivers learn the cause of the error from the status name, since all failures share
        // one action.
        broadcastIntent.putExtra(STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(FILENAME, filename);

        }

        if (playlistId != null) {
            broadcastIntent.putExtra(PLAYLIST_ID, playlistId);

        }

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

}
