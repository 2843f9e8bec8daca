/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It persists each step's status in private SharedPreferences and reports outcomes through
 * in-process local broadcasts. The current playlist lives in a static field, so it outlives any
 * single service instance: LOAD fills it, EXPAND reads and replaces it, and SAVE writes it to a
 * file. A CANCEL intent is caught in onStartCommand on the main thread, which flags the active
 * loader or expander and stops the service, and the worker checks those flags after each step.
 * EXPAND and SAVE need a playlist loaded first, otherwise they end in an error status.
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

public class Radio92621_PlaylistManager extends IntentService {
    /**
     * Name of the preferences file holding the persisted status; getPrefix returns it with a
     * trailing dot.
     */
    private static final String PREFS = "com.mivorio.dev288282.app408032.Radio92621.PlaylistManager";
    /**
     * Key whose value is a PlaylistStatus constant name, written by setStatus and parsed by
     * readStatus.
     */
    private static final String STATUS = "STATUS";

    private static final String EXTRA_PREFIX = "com.mivorio.dev288282.app408032.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Accepted age of a stored playlist; 0 or less skips the age check, and when the extra is
     * absent a LOAD uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Broadcasts go through LocalBroadcastManager, so only receivers registered in this app's
     * process get them.
     */
    private static final String BROADCAST_PREFIX = "com.mivorio.dev288282.app408032.Radio92621.PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public static String getPrefix() { return PREFS + "."; }

    private static final String ACTION_PREFIX = "com.mivorio.dev288282.app408032.Radio92621.PlaylistManager.action.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

    /**
     * Set in onCreate, which runs before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static so a playlist loaded by one service instance is still there for an EXPAND or SAVE
     * handled by a later instance, since an IntentService stops itself once its queue is empty.
     */
    private static Playlist loadedPlaylist;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread; it is never
     * reset, so it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Last status passed to setStatus; the broadcasts report it and onDestroy reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onStartCommand and onDestroy cancel these from the main thread while the
     * worker uses them.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * Returns an explicit intent aimed at this service, so startService routes it to
     * onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Radio92621_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // 0 accepts a stored playlist of any age
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Reads the persisted status, so other components can query it while the worker is busy;
     * UNKNOWN when nothing was ever written. valueOf throws IllegalArgumentException if the stored
     * string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(STATUS))
            result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    static Playlist getLoadedPlaylist() { return loadedPlaylist; }
    static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both report true during an
     * expand.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or reports an error. When
     * cancelled, no status is written here, so it stays at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlistFromFile = null;

        // Kept in the field so a CANCEL arriving on the main thread can mark this loader cancelled
        // mid-load.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            PlaylistStatus errorStatus  = null;

            try {
                // Taken before loading, so the age test measures against the request time.
                long ts = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if ((!playlistLoader.isCancelled()) && !(playlistLoader.hasFailed())) {

                    // For example, with maxAgeMillis 86400000 and a file stamped 172800000 ms ago,
                    // the difference exceeds the limit and gives STALE; a stamp later than now
                    // gives a negative difference, also STALE.
                    if ((maxAgeMillis > 0) && ((ts - playlistLoader.timestamp < 0) || (ts - playlistLoader.timestamp > maxAgeMillis))) {
                        errorStatus = PlaylistStatus.STALE;
                    }
                    else {
                        playlistFromFile = playlistLoader.readPlaylist(this);

                        // FRESH is written and AudioService told before the caller broadcasts
                        // PLAYLIST_LOADED.
                        PlaylistStatus status = PlaylistStatus.FRESH;
                        setStatus(status);

                        AudioService.onPlaylistLoaded(playlistFromFile);
                    }
                } else if (playlistLoader.hasFailed()) {
                    errorStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                // Must precede the IOException catch because it is a subclass; a missing file
                // gives NOT_FOUND rather than ERROR_LOADING.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }

            if (errorStatus != null)
                setStatus(errorStatus);
        }

        return playlistFromFile;
    }
    /**
     * Updates the field first, then commit writes synchronously, so readStatus sees the new value
     * once this returns.
     */
    private void setStatus(PlaylistStatus initialStatus) {
        status = initialStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, initialStatus.name());
                editor.commit();
            }
        }
    }


    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell failures apart by this status, e.g. CANCELLED_LOADING versus
        // ERROR_LOADING.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The name labels the worker thread.
     */
    public Radio92621_PlaylistManager() { super("Radio92621_PlaylistManager"); }
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    /**
     * Leaves the loader alone while SAVING, because savePlaylist reuses playlistLoader for
     * writing; otherwise a pending or running loader is marked cancelled directly.
     */
    @Override
    public void onDestroy() {

        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)
                && (playlistLoader.isPending() || (playlistLoader.isRunning())))
        {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((playlistExpander != null) && ((playlistExpander.isPending()) || (playlistExpander.isRunning())))
            playlistExpander.cancel();

        super.onDestroy();
    }
    /**
     * Runs on the worker thread, one queued intent at a time in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Written before validation, so isLoading is true for the whole request.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // An empty or absent filename ends with ERROR_LOADING and an error broadcast,
                // which carries no filename when it is null.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlistFromFile = loadPlaylist(filename, maxAge);

                // Checked after loading, so a cancel arriving mid-load overrides any FRESH status
                // loadPlaylist wrote. The expander field may remain from an earlier EXPAND in this
                // instance, and its cancelled state counts here too.
                if (cancelled || ((playlistLoader != null) && (playlistLoader.isCancelled())) || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return ;
                }

                // The static playlist is replaced only on success; STALE, NOT_FOUND or an error
                // leaves the previous one in place.
                if (playlistFromFile != null) {
                    if (playlistFromFile != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlistFromFile;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistFromFile.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status loadPlaylist set, e.g. STALE or NOT_FOUND.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Local copy, so a concurrent setLoadedPlaylist does not change the playlist this
                // expand works on.
                Playlist partialPlaylist = loadedPlaylist;
                if (partialPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;

                String initialPlaylistId = partialPlaylist.id;

                // Missing extras default to 0, and getStringArray throws
                // Resources.NotFoundException for an id that does not exist.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables saving; a null one still reads the flag, and
                // savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = "".equals(filename) ? false :
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // The cancel flag is checked before the resource arrays are read and expanded.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, partialPlaylist.id);
                    return;
                }
                else
                if (partialPlaylist!= null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Assigned to the field before expanding, so onStartCommand can cancel it
                        // while expand runs.
                        playlistExpander = new Playlist.PlaylistExpander(partialPlaylist.id, partialPlaylist.name);
                        if (playlistExpander != null) {
                            String [] filenames = resources.getStringArray(filesResId);
                            String[] titlesArray = resources.getStringArray(titlesResId);
                            String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                            String[] trackTypesArray = resources.getStringArray(trackTypesResId);

                            // Copies the header fields, so the expanded playlist keeps the
                            // author, image, description and title of the partial one.
                            playlistExpander.author = partialPlaylist.author;
                            playlistExpander.imageUrl = partialPlaylist.imageUrl;
                            playlistExpander.description = partialPlaylist.description;
                            playlistExpander.title = partialPlaylist.title;
                            expandedPlaylist = playlistExpander.expand(filenames, titlesArray, descriptionsArray, trackTypesArray).build();
                        }
                    }
                }

                // A cancel during expand wins even if build returned a playlist.
                if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, partialPlaylist.id);
                    return;
                }
                if (expandedPlaylist != null) {
                    // loadedPlaylist is replaced below, so a later SAVE writes the expanded
                    // playlist.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(partialPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving follows the EXPANDED broadcast and moves status to SAVING, then SAVED
                    // or ERROR_SAVING.
                    if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, filename);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Reports the id captured before expanding.
                    broadcastError(null, initialPlaylistId);
                }
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the static field holds; a null playlist or filename falls through
                // savePlaylist to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlistToSave = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            }
        }
    }

    /**
     * Runs on the main thread, so it can reach a loader or expander the worker is still using. The
     * CANCEL intent is still passed to super, which queues it for onHandleIntent, where its branch
     * does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {

            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();

            // Stopping triggers onDestroy, which checks the loader and expander again.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Replaces playlistLoader with one wrapping the playlist, so a CANCEL or onDestroy sees the
     * saving loader. Success returns early after SAVED; invalid input or an IOException falls
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader( playlist ) ;
            if ( playlistLoader == null )
                return;
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);

    }

}
