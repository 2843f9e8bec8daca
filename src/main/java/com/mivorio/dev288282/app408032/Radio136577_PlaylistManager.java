/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file, EXPAND builds a fuller playlist from string-array resources, and SAVE writes the
 * current playlist out. Each outcome is reported as a local broadcast. The playlist being worked
 * on sits in a static field, so it outlives each service instance: a load sets it, an expansion
 * replaces it, and a save reads it. Every step records a PlaylistStatus both in a field and in
 * private SharedPreferences, which the static status checks read. A CANCEL intent is handled at
 * once in onStartCommand on the main thread, and the worker checks the resulting flags after each
 * long step.
 */
package com.mivorio.dev288282.app408032;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev288282.app408032.Playlist.PlaylistExpander;
import com.mivorio.dev288282.app408032.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio136577_PlaylistManager
    extends IntentService
{
    // Intent actions
    private static final String ACTION_LOAD = "com.mivorio.dev288282.app408032.Radio136577.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev288282.app408032.Radio136577.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev288282.app408032.Radio136577.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev288282.app408032.Radio136577.PlaylistManager.action.CANCEL";

    /**
     * Every action and broadcast name begins with this prefix, so a receiver can match them all by
     * it; the extras use a different prefix and do not match.
     */
    private static final String ACTION_NAME_PREFIX = "com.mivorio.dev288282.app408032.Radio136577.PlaylistManager.";

    // Prefix shared by the actions and broadcasts of this service
    public static String getActionPrefix()
    {
        return ACTION_NAME_PREFIX;
    }

    // extras
    private static final String EXTRA_FILENAME = "com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME";
    /**
     * A value of 0 or below turns off the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * This is honoured only when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS";

    // Broadcast action names
    public static final String BCST_PLAYLIST_LOADED = "com.mivorio.dev288282.app408032.Radio136577.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BCST_PLAYLIST_NOT_LOADED = "com.mivorio.dev288282.app408032.Radio136577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BCST_PLAYLIST_EXPANDED = "com.mivorio.dev288282.app408032.Radio136577.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BCST_PLAYLIST_SAVED = "com.mivorio.dev288282.app408032.Radio136577.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BCST_ERROR = "com.mivorio.dev288282.app408032.Radio136577.PlaylistManager.broadcast.ERROR";

    /**
     * Static, so a playlist loaded by one service instance is still there for an EXPAND or SAVE
     * handled by a later instance.
     */
    private static Playlist currentPlaylist;
    public static final String PREF_FILE_NAME = "com.mivorio.dev288282.app408032.Radio136577.PlaylistManager";

    /**
     * These fields are volatile because onStartCommand and onDestroy read them on the main thread
     * while onHandleIntent replaces them on the worker thread.
     */
    private volatile PlaylistLoader playlistIo;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL intent and never cleared in this class; a new service instance starts
     * with it false.
     */
    private volatile boolean cancelled;
    private volatile PlaylistExpander expander;

    /**
     * Reads the status last stored by setStatus, or UNKNOWN if nothing was stored; valueOf throws
     * IllegalArgumentException if the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, so both checks are true
        // during an expansion.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist)
    {
        Radio136577_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Setting the max age to 0 turns off the staleness check; if the extra were missing,
     * onHandleIntent would use its 24-hour default instead.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio136577_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);  // 0 = it doesn't matter how old the playlist archive file is
        return intent;
    }

    public Radio136577_PlaylistManager()
    {
        super("Radio136577_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Assigning CANCELLED to the loader's state is how this class stops a loader.
        if (status != PlaylistStatus.SAVING && playlistIo != null) {
            // Don't halt trying to save a playlist to storage
            if (playlistIo.isPending() || playlistIo.isRunning()) {
                playlistIo.state = PlaylistLoader.LoaderState.CANCELLED;  // Halt ongoing loading or saving operations
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * This runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy with an earlier intent. The cancel intent is still passed to super, and
     * onHandleIntent later ignores it. stopSelf leads to onDestroy, which repeats the cancel
     * checks.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistIo != null) {
                    playlistIo.state = PlaylistLoader.LoaderState.CANCELLED;  // Halt ongoing loading or saving operations
                }
                if (expander != null) {
                    expander.cancel();  // Halt ongoing expansion of the playlist
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, the default is 24*60*60*1000 = 86,400,000 ms, which
                // fits in an int before being widened to long.
                long maxFileAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxFileAge);
                    // Cancellation is checked only after the load returns. A cancel during loading
                    // therefore sends BCST_ERROR with CANCELLED_LOADING and no result. The
                    // expander test may see an expander left from an earlier EXPAND in this same
                    // instance.
                    if (cancelled || (playlistIo != null && playlistIo.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BCST_PLAYLIST_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only when a load succeeds; a failed
                            // or stale load leaves the previous one in place.
                            currentPlaylist = playlist;
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                    } else {
                        // Covers STALE, NOT_FOUND and ERROR_LOADING, and EXTRA_STATUS says which
                        // one. If the loader reports an error without throwing, the status is
                        // ERROR_LOADING.
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(BCST_PLAYLIST_NOT_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // status holds whatever loadPlaylist last set: STALE, NOT_FOUND or
                        // ERROR_LOADING, or LOADING if the loader was cancelled without failing.
                        resultIntent.putExtra(EXTRA_STATUS, status.name());
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                } else {
                    // This branch covers a missing or empty filename; no loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist left by an earlier load or expansion; with none,
                // the outer else reports ERROR_EXPANDING with no ids.
                Playlist playlist = Radio136577_PlaylistManager.currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // A missing resource id extra falls back to 0, which is passed to
                    // getStringArray in expandPlaylist.
                    int namesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = (!"".equals(playlistFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // When already cancelled, the expansion is skipped and cancelExpandingPlaylist
                    // sends the cancel error itself, so the final else sends no second error.
                    Playlist expandedPlaylist = (cancelled)
                            ? cancelExpandingPlaylist(playlist)
                            : ((playlist != null)
                                ? expandPlaylist(playlist, namesResId, titlesResId, descriptionsResId, trackTypesResId)
                                : null);
                    // A cancelled expander takes priority over any result, so a playlist built
                    // just as the cancel arrived is discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the playlist as it was before expansion, while
                        // the broadcast and currentPlaylist get the expanded one.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BCST_PLAYLIST_EXPANDED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                        if (saveAfterExpanding) {
                            // The save runs on the same worker call, so status moves from EXPANDED
                            // to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, playlistFilename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again only when its inputs are valid; otherwise the
                // status goes straight from here to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Radio136577_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);  // NB savePlaylist() broadcasts an error result if it encounters problems
            } else if (ACTION_CANCEL.equals(action)) {
                // NB Additional handling for ACTION_CANCEL is performed in onStartCommand()
            }
        }
    }

    /**
     * The field is updated first and then stored. commit() writes synchronously on the worker
     * thread, so readStatus in other components sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = this.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status sent is whatever the field holds now, so every caller sets the status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(BCST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            resultIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * now is taken before the load, so the time the load takes does not add to the file's age. For
     * example, with maxFileAge 86,400,000 and a timestamp 90,000,000 ms before now, the age is
     * greater than the limit, so the status becomes STALE and null is returned. A timestamp later
     * than now gives a negative age and is also treated as STALE.
     */
    private Playlist loadPlaylist(String filename, long maxFileAge) {
        Playlist playlist = null;
        playlistIo = new PlaylistLoader();
        if (playlistIo != null) {
            try {
                long now = System.currentTimeMillis();
                playlistIo.load(this, filename);
                // If the loader was cancelled without failing, neither branch runs: the status
                // stays LOADING and null is returned, and the caller then sees the cancel.
                if (!playlistIo.isCancelled() && !playlistIo.hasFailed()) {
                    if (maxFileAge > 0 && ((now - playlistIo.timestamp < 0) || (now - playlistIo.timestamp > maxFileAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistIo.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistIo.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the save and goes straight to
     * ERROR_SAVING. An IOException goes there too, after SAVING was set. The filename in the error
     * broadcast may be null.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistIo = new PlaylistLoader(playlist);
            if (playlistIo != null) {
                try {
                    playlistIo.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(BCST_PLAYLIST_SAVED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(resultIntent);
                } catch (java.io.IOException e) {
                    saved = false;
                    e.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sends the cancel error itself and returns null, so the caller's final else branch, guarded
     * by !cancelled, sends no second error.
     */
    private Playlist cancelExpandingPlaylist(Playlist playlist)
    {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist.id);
        return null;
    }

    /**
     * The new expander is stored in the field before expanding so that onStartCommand and
     * onDestroy can cancel it while expand runs. The metadata is copied across, and the four
     * resource arrays are passed in the order names, titles, descriptions, track types. The result
     * is null only when getResources() returns null.
     */
    private Playlist expandPlaylist(Playlist playlist, int namesResId, int titlesResId, int descriptionsResId, int trackTypesResId)
    {
        Playlist expandedPlaylist = null;
        Resources resources = getResources();
        if (resources != null) {
            this.expander = new PlaylistExpander(playlist.id, playlist.name);
            if (expander != null) {
                String[] names = resources.getStringArray(namesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                expander.description = playlist.description;
                expander.title = playlist.title;
                expander.author = playlist.author;
                expander.imageUrl = playlist.imageUrl;
                expandedPlaylist = expander.expand(names, titles, descriptions, trackTypes).build();
            }
        }
        return expandedPlaylist;
    }
}
