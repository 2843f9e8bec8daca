/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the current playlist in a static field that the rest of the app reads and replaces.
 * The action of each intent picks a branch of onHandleIntent. LOAD goes through loadPlaylist, SAVE
 * goes through savePlaylist, and EXPAND builds a new playlist from four resource string arrays and
 * can then save it. Each step records its progress through setStatus, which writes both the status
 * field and a private SharedPreferences entry, so the static queries such as isLoading can read it
 * from any context. Outcomes go out as local broadcasts carrying the file name, the playlist id or
 * the status name. A CANCEL intent is acted on in onStartCommand, on the main thread, so it can
 * flag the loader or expander while the worker is still busy.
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

public class Radio136575_PlaylistManager extends IntentService {

    /**
     * The status is persisted in this private preferences file under PREF_STATUS as the enum
     * constant's name.
     */
    private static final String PREF_NAME = "com.mivorio.dev288282.app408032.Radio136575.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.mivorio.dev288282.app408032.Radio136575.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev288282.app408032.Radio136575.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev288282.app408032.Radio136575.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev288282.app408032.Radio136575.PlaylistManager.action.CANCEL";

    static final String EXTRA_FILENAME = "com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME";
    static final String EXTRA_STATUS = "com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE = "com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER = "com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String BCAST_PLAYLIST_LOADED = "com.mivorio.dev288282.app408032.Radio136575.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev288282.app408032.Radio136575.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BCAST_PLAYLIST_EXPANDED = "com.mivorio.dev288282.app408032.Radio136575.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BCAST_PLAYLIST_SAVED = "com.mivorio.dev288282.app408032.Radio136575.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BCAST_ERROR = "com.mivorio.dev288282.app408032.Radio136575.PlaylistManager.broadcast.ERROR";

    /**
     * Static, so it outlives each service instance. A successful LOAD or EXPAND replaces it, and
     * SAVE writes it out.
     */
    private static Playlist sharedPlaylist = null;
    /**
     * Volatile because the worker thread writes it, while onDestroy and broadcastError read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set on the main thread by onStartCommand and read by the worker thread in onHandleIntent.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * A max age of 0 makes loadPlaylist accept a stored playlist of any age. Without this extra,
     * onHandleIntent falls back to 86400000 ms, which is 24 hours.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio136575_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Otherwise the stored text goes through
     * valueOf, so it must be a constant name like those setStatus writes.
     */
    static PlaylistStatus getStatus (ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefsName() {
        return "com.mivorio.dev288282.app408032.Radio136575.PlaylistManager.";
    }

    /**
     * The status name comes from the field, so callers set the failure status first. The file name
     * and playlist id are attached only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both queries report true
     * during an expansion.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio136575_PlaylistManager() {
        super("Radio136575_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this instance, and it is ready before onHandleIntent runs
        // because onCreate runs first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not marked cancelled while a save is in progress, so a save that is
        // underway is left to finish. A pending or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, the default limit is one day: 86400000 ms.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Even a playlist that loaded is dropped if any cancel flag was raised during
                    // the load, and the result is reported as CANCELLED_LOADING.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {

                        if (playlist != null) {
                            if (playlist != null) {

                                Intent bcastIntent = new Intent();
                                bcastIntent.setAction(BCAST_PLAYLIST_LOADED);
                                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before sending, so receivers
                                // that call getSharedPlaylist get the new one.
                                sharedPlaylist = playlist;
                                bcastIntent.putExtra(EXTRA_FILENAME, fileName);
                                bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(bcastIntent);
                            }
                        }
                        else {

                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // This is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            bcastIntent.putExtra(EXTRA_STATUS, status.name());
                            bcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(bcastIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                }
                else {
                    // A missing or empty file name is treated as a load error, and nothing is
                    // read.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on a snapshot of the shared playlist. If there is none, the
                // result is ERROR_EXPANDING with no playlist id.
                final Playlist playlist = sharedPlaylist;
                Playlist expanded = null;
                String playlistId = null;
                String fileName = null;
                boolean saveAfter = false;
                
                if (playlist != null) {

                    playlistId = playlist.id;

                    // All four ids must name string arrays. A missing extra gives 0, which
                    // getStringArray cannot resolve.
                    final int fileListResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titleListResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descListResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typeListResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name still passes this test. In that case savePlaylist rejects
                    // it later with ERROR_SAVING.
                    saveAfter = (!"".equals(fileName)
                                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER, false));
                    
                    // A cancel that arrived before work began stops the branch here, before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } 
                    else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                
                                // Stored in the field so that onStartCommand and onDestroy can
                                // cancel it while expand runs.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (expander != null) {

                                    String[] files = resources.getStringArray(fileListResId);
                                    String[] titles = resources.getStringArray(titleListResId);
                                    String[] descriptions = resources.getStringArray(descListResId);
                                    String[] types = resources.getStringArray(typeListResId);

                                    // The constructor takes only the id and name, so the remaining
                                    // metadata is copied across by hand.
                                    expander.title = playlist.title;
                                    expander.source = playlist.source;
                                    expander.author = playlist.author;
                                    expander.description = playlist.description;

                                    expanded = expander.expand(files, titles, descriptions, types).build();
                                }
                            }
                        }
                    }
                    // Checked after expand returns, so a cancel during expansion throws away
                    // whatever was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            
                            // AudioService is given the playlist as it was before expansion. The
                            // expanded result is published by the broadcast that follows.
                            AudioService.onPlaylistExpanded(playlist);

                            if (expanded != null) {

                                Intent bcastIntent = new Intent();
                                bcastIntent.setAction(BCAST_PLAYLIST_EXPANDED);
                                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                sharedPlaylist = expanded;
                                bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                                broadcastManager.sendBroadcast(bcastIntent);
                            }
                            // Saving moves the status on to SAVED or ERROR_SAVING, so EXPANDED is
                            // not the last stored status when saveAfter is true.
                            if (saveAfter) {
                                savePlaylist(expanded, fileName);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // If no playlist has been loaded or expanded, savePlaylist gets null and reports
                // ERROR_SAVING.
                savePlaylist(sharedPlaylist, fileName);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns null when the load is cancelled, fails, finds the data stale, finds no file or hits
     * an IO error. Each case sets a matching status, except cancellation, which leaves LOADING so
     * the caller can report CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {

        Playlist playlist = null;
        // Kept in the field so that a cancel or onDestroy can set its state while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // started.
                final long queryTime = System.currentTimeMillis();
                loader.load(this, fileName);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else {
                    // A non-positive limit accepts a playlist of any age.
                    final long age = (queryTime - loader.timestamp); 
                    // Example: with the one-day limit, a timestamp two hours old gives an age of
                    // 7200000, which is accepted. A timestamp in the future gives a negative age,
                    // which counts as stale unless the limit is non-positive.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                }
            } catch (FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                playlist = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String fileName) {

        // A null playlist, a null file name and an empty file name all fail the same way, with an
        // error broadcast that carries the file name.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the load loader with one wrapping this playlist. While the status is
            // SAVING, onDestroy leaves it alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(BCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(intent);

                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }


    /**
     * The field is updated first. commit writes synchronously, so getStatus called from elsewhere
     * sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
