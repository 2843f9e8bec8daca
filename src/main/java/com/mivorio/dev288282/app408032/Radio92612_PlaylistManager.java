/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome through local broadcasts. The requests arrive as intents built with the
 * action names below. Each request records its progress as a status, held both in a volatile field
 * and in private shared preferences, so other components can query it through the static getters
 * without binding. A loaded or expanded playlist is kept in a static field that callers read with
 * getPlaylist. CANCEL is acted on in onStartCommand on the main thread: it flags the loader and
 * expander, and the worker thread checks those flags after they return.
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
 * IntentService handles one intent at a time on a single worker thread, so load, expand and save
 * requests never overlap with each other.
 */
public class Radio92612_PlaylistManager extends IntentService {
    // fully qualified action names
    private static final String LOAD_ACTIONNAME                        = "com.mivorio.dev288282.app408032.Radio92612.PlaylistManager.action.LOAD";
    private static final String EXPAND_ACTIONNAME                      = "com.mivorio.dev288282.app408032.Radio92612.PlaylistManager.action.EXPAND";
    private static final String SAVE_ACTIONNAME                        = "com.mivorio.dev288282.app408032.Radio92612.PlaylistManager.action.SAVE";
    private static final String CANCEL_ACTIONNAME                      = "com.mivorio.dev288282.app408032.Radio92612.PlaylistManager.action.CANCEL";

    // fully qualified broadcast intent names
    private static final String PLAYLIST_LOADED_BROADCASTNAME          = "com.mivorio.dev288282.app408032.Radio92612.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCASTNAME      = "com.mivorio.dev288282.app408032.Radio92612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_BROADCASTNAME           = "com.mivorio.dev288282.app408032.Radio92612.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_BROADCASTNAME        = "com.mivorio.dev288282.app408032.Radio92612.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ERROR_BROADCASTNAME                    = "com.mivorio.dev288282.app408032.Radio92612.PlaylistManager.broadcast.ERROR";

    private static final String SHAREDPREFS_NAME                       = "com.mivorio.dev288282.app408032.Radio92612.PlaylistManager";
    private static final String STATUS_PREF                            = "STATUS";

    // fully qualified extra names
    private static final String FILENAME_EXTRANAME                     = "com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_MILLISECS_EXTRANAME            = "com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_ID_EXTRANAME                  = "com.mivorio.dev288282.app408032.PlaylistManager.extra.PLAYLIST_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRANAME         = "com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String STATUS_EXTRANAME                       = "com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS";
    private static final String FILES_RES_ID_EXTRANAME                 = "com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRANAME                = "com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRANAME          = "com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRANAME           = "com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist outlives each service instance and is shared with callers through
     * getPlaylist and setPlaylist; the service replaces it only after a successful load or expand.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because it is written on the worker thread and read on the main thread;
     * broadcastError and the not-loaded broadcast copy its name into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile so that a CANCEL handled on the main thread in onStartCommand is seen by the worker
     * thread running onHandleIntent, and the reverse.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by CANCEL and not cleared within this instance, so any later load or expand request on
     * the same instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    public Radio92612_PlaylistManager() {
        super("Radio92612_PlaylistManager");
    }

    /**
     * Common prefix of the action and broadcast names, but not of the extra names, which lack the
     * Radio92612 segment.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev288282.app408032.Radio92612.PlaylistManager.";
    }

    // status access

    static PlaylistStatus getStatus(ContextWrapper context) {
        // Reads the persisted status rather than the field, so it works from any component even
        // when the service is not running; with no stored value it returns UNKNOWN.
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(SHAREDPREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF))
            retval = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));

        return retval;
    }

    /**
     * Both busy checks count EXPANDING, because an expand request can end in a save on the same
     * worker thread.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING );
    }

    // -------------------------------------------------------------------------
    // preparation for caller requests
    // -------------------------------------------------------------------------

    // set current playlist

    static void setPlaylist(Playlist preferredPlaylist) {
        currentPlaylist = preferredPlaylist;
    }

    // create an intent that loads a playlist from the given file

    static Intent createLoadIntent(Context context, String playlistFileName) {
        // A max age of 0 makes loadPlaylist skip the age check, so a load started from this intent
        // accepts a playlist of any age.
        Intent intent = new Intent(LOAD_ACTIONNAME, null, context, Radio92612_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRANAME, playlistFileName);
        intent.putExtra(MAX_AGE_MILLISECS_EXTRANAME, 0L);
        return intent;
    }

    // Current Playlist

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    // -------------------------------------------------------------------------
    // Service lifecycle
    // -------------------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it reaches only receivers registered in
        // this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // a running save is left to finish
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Unlike the loader, the expander is cancelled whatever the current status is.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL takes effect while the
        // worker thread is still busy with an earlier request; every intent, CANCEL included, is
        // still passed on to the queue.
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL_ACTIONNAME.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist newPlaylist;

        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTIONNAME.equals(action)) {

                // Load new playlist
                setStatus(PlaylistStatus.LOADING);
                final String filename  = intent.getStringExtra(FILENAME_EXTRANAME);
                // The one-day default applies only when the extra is missing; a value of 0 or less
                // turns off the age check in loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRANAME, 86400000L);

                // An empty or missing file name is rejected before any loader is created; when the
                // name is null, the ERROR broadcast carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    newPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loading returns, because CANCEL only flags the
                    // loader and expander. It overrides whatever status loadPlaylist set, and a
                    // loaded playlist is discarded without becoming current.
                    if (cancelled ||
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        // loadPlaylist has already set STALE, NOT_FOUND or ERROR_LOADING, and
                        // ERROR_LOADING also covers a loader that failed, so that is what the
                        // broadcast carries.
                        if (newPlaylist == null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCASTNAME);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(STATUS_EXTRANAME, status.name());
                            broadcastIntent.putExtra(FILENAME_EXTRANAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        else if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED_BROADCASTNAME);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so a receiver calling getPlaylist sees the
                            // new playlist.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(FILENAME_EXTRANAME, filename);
                            broadcastIntent.putExtra(PLAYLIST_ID_EXTRANAME, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (EXPAND_ACTIONNAME.equals(action)) {

                // Expand current playlist
                setStatus(PlaylistStatus.EXPANDING);
                // Taken once into a local so that a setPlaylist call from another thread cannot
                // change the source partway through the expansion.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
                    newPlaylist = null;

                    // get intent extras
                    final int filesResId       = intent.getIntExtra(FILES_RES_ID_EXTRANAME, 0);
                    final int titlesResId       = intent.getIntExtra(TITLES_RES_ID_EXTRANAME, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRANAME, 0);
                    final int trackTypesResId  = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRANAME, 0);
                    final String filename      = intent.getStringExtra(FILENAME_EXTRANAME);
                    // Saving follows only when the extra is true and the name is not empty; a null
                    // name passes this test, and savePlaylist then reports ERROR_SAVING with no
                    // filename.
                    final boolean saveAfter    = !"".equals(filename) &&
                                                     intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRANAME, false);

                    // Checked before any expander exists, so a CANCEL received earlier on this
                    // instance ends the request here.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else if (sourcePlaylist != null) {
                        Resources res = getResources();
                        if (res != null &&
                            null != (playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name))) {

                            // All four arrays are read in full before expanding and are passed in
                            // the order files, titles, descriptions, track types.
                            String[] files        = res.getStringArray(filesResId);
                            String[] titles        = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes   = res.getStringArray(trackTypesResId);

                            // The expander starts from the source playlist's metadata, and expand
                            // receives the arrays read from resources.
                            playlistExpander.title        = sourcePlaylist.title;
                            playlistExpander.author = sourcePlaylist.author;
                            playlistExpander.description        = sourcePlaylist.description;
                            playlistExpander.imageUrl   = sourcePlaylist.imageUrl;
                            newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // Cancellation wins over a built playlist: newPlaylist is dropped and
                    // currentPlaylist keeps the source.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told about the source playlist, not the expanded one,
                        // before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(sourcePlaylist);

                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCASTNAME);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(PLAYLIST_ID_EXTRANAME, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs on this same worker thread after the EXPANDED broadcast,
                        // so receivers see EXPANDED, then SAVED or an ERROR.
                        if (saveAfter)
                            savePlaylist(newPlaylist, filename);
                    }
                    else {
                        // Reached when resources are unavailable or expand produced no playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // There is no current playlist to expand, so the error carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE_ACTIONNAME.equals(action)) {

                // Save current playlist
                setStatus(PlaylistStatus.SAVING);
                final String filename  = intent.getStringExtra(FILENAME_EXTRANAME);
                // currentPlaylist may be null here; savePlaylist then reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (CANCEL_ACTIONNAME.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null on cancellation, loader failure, staleness, a missing file or an IOException,
     * and sets a status for all but cancellation. timeNow is taken before loading, so the time
     * spent loading is not counted in the age.
     */
    private Playlist loadPlaylist(String name, long maxAgeMillis) {
        Playlist playlist = null;
        PlaylistStatus savedStatus = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long timeNow = System.currentTimeMillis();

                // The playlist is built with readPlaylist only after the cancelled, failed and age
                // checks below have passed.
                playlistLoader.load(this, name);

                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    if (!playlistLoader.isCancelled())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                // Example: with timeNow 10,000 and a timestamp of 4,000 the age is 6,000. A max
                // age of 5,000 marks it STALE and 7,000 lets it load. A timestamp later than
                // timeNow gives a negative age, which is also STALE.
                long playlistAge = timeNow - playlistLoader.timestamp;
                if (maxAgeMillis > 0L && (playlistAge < 0L || playlistAge > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = playlistLoader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                savedStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                savedStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Applies the status recorded by whichever exception was caught.
            if (savedStatus != null) {
                setStatus(savedStatus);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Checked before any loader exists; a null filename is left out of the ERROR broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            // Set again here because the expand path calls this method without passing through the
            // SAVE branch.
            setStatus(PlaylistStatus.SAVING);
            // The new loader wraps the playlist to save and replaces the field, so while the
            // status is SAVING, onDestroy leaves this loader running.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(PLAYLIST_SAVED_BROADCASTNAME);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(FILENAME_EXTRANAME, filename);
                    broadcastManager.sendBroadcast(intent);
                    // Returning here means the ERROR_SAVING below is reached only after an
                    // IOException.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // broadcast ERROR intent

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCASTNAME);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra is read from the field, so callers set the status before broadcasting.
        intent.putExtra(STATUS_EXTRANAME, status.name());
        if (filename != null)
            intent.putExtra(FILENAME_EXTRANAME, filename);
        if (playlistId != null)
            intent.putExtra(PLAYLIST_ID_EXTRANAME, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    // record status in memory and in shared preferences

    private void setStatus(PlaylistStatus newstatus) {
        status = newstatus;

        // commit writes synchronously, so a getStatus call made right after, from any component,
        // sees the new value.
        SharedPreferences prefs = getSharedPreferences(SHAREDPREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(STATUS_PREF, newstatus.name());
                edit.commit();
            }
        }
    }
}
