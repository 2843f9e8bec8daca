/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step writes a PlaylistStatus to the
 * volatile status field and to private SharedPreferences, so the static readStatus helpers can
 * check progress from any context. The current playlist lives in a static field, set by
 * setCurrentPlaylist or by a successful load or expand, and both expand and save jobs read it. A
 * cancel intent is caught in onStartCommand on the main thread so it can flag the job running on
 * the worker thread, and onDestroy also cancels unfinished work unless a save is in progress.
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

public class Radio136576_PlaylistManager extends IntentService {

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a cancel intent and never cleared in this class, so every later load or expand
     * handled by this service instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives each service instance, which IntentService destroys once its
     * queue is empty.
     */
    private static Playlist loadedPlaylist;

    /**
     * Mirrored into SharedPreferences by setStatus; the broadcast helpers put this field's name
     * into their intents.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * A max age of 0 makes loadPlaylist skip the age check, so the stored playlist is read however
     * old it is.
     */
    static Intent createLoadIntent(Context context, String source) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio136576_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, source);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the status last committed by setStatus, or UNKNOWN when none has been written; the
     * stored name must match a PlaylistStatus constant, because valueOf throws otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS)) {
            status = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Radio136576_PlaylistManager() {
        super("Radio136576_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is the one writing the file, so it is left to finish; an
        // expander is cancelled in either case.
        if(status != PlaylistStatus.SAVING) {
            if(playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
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
                setStatus(PlaylistStatus.LOADING);

                final String source = intent.getStringExtra(EXTRA_FILENAME);
                // The 24 h default applies only when the extra is missing; createLoadIntent always
                // sets 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000/*24H*/);
                if (source != null && !"".equals(source)) {
                    Playlist playlist = loadPlaylist(source, maxAge);
                    // Cancellation is checked only after the load returns, so a cancel flag or a
                    // cancelled loader or expander turns even a loaded playlist into
                    // CANCELLED_LOADING.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) &&
                            (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            broadcastLoaded(source, playlist);
                        } else {
                            // A null playlist carries the status that loadPlaylist set, such as
                            // STALE, NOT_FOUND or ERROR_LOADING, in the broadcast.
                            broadcastNotLoaded(source);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(source, null);
                    }
                } else {
                    // A null or empty source skips loading entirely.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(source, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist currPlaylist = getCurrentPlaylist();
                if (currPlaylist != null) {
                    // Captured before expansion so each error broadcast names the playlist that
                    // was being expanded.
                    final String originalPlaylistId = currPlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent; all four must name
                    // string-array resources for getStringArray to succeed.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs a non-empty filename as well as the flag; a null filename
                    // passes this test, but savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currPlaylist.id);
                        return;
                    } else if (currPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(currPlaylist.id, currPlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // The current playlist's metadata is copied over so the expanded
                                // playlist keeps its author, image, description and title.
                                playlistExpander.author = currPlaylist.author;
                                playlistExpander.imageUrl = currPlaylist.imageUrl;
                                playlistExpander.description = currPlaylist.description;
                                playlistExpander.title = currPlaylist.title;

                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation beats a result: if onStartCommand or onDestroy cancelled the
                    // expander during expand, a built playlist is dropped.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(currPlaylist);

                        // broadcastExpanded also replaces loadedPlaylist, so later expand or save
                        // jobs work on the expanded playlist.
                        broadcastExpanded(expandedPlaylist);

                        if (saveAfterExpanding) {
                            // The save runs after the EXPANDED broadcast, so status then moves on
                            // to SAVING and to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand and no playlist id to
                    // report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String source = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; with none set, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, source);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here rather than in onHandleIntent because queued intents run one at a time,
            // so a cancel queued behind a long load would only run after that load finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null)
                    playlistExpander.cancel();

                stopSelf();
            }
        }

        // super still receives the cancel intent, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads source through a new PlaylistLoader and returns the playlist only when it is fresh
     * enough; otherwise it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(final String source, final long maxAge) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // now is taken before load, so the age is measured from the start of this call.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, source);

                if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    final long updated = playlistLoader.timestamp;
                    final long age = now - updated;
                    // age >= 0 treats a timestamp in the future as stale. For example, with
                    // maxAge 86400000 and an update 25 h ago, the age is 90000000, so the status
                    // is STALE and null is returned.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {

                        // Reading the playlist and notifying AudioService happen only for a fresh
                        // result; a stale one is never read.
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes playlist to filename through a loader that wraps it and broadcasts either saved or an
     * error carrying the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces playlistLoader, which is why onDestroy leaves it running
            // while status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Radio136576_PlaylistManager.loadedPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return Radio136576_PlaylistManager.loadedPlaylist;
    }

    /**
     * The field is set before the preferences, so broadcasts built afterwards carry this status;
     * commit writes synchronously, so a readStatus right after sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        SharedPreferences sp = getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
        if(sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if(spe != null) {
                spe.putString(STATUS, status.name());
                spe.commit();
            }
        }
    }

    private void broadcastSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Receivers can tell a cancel from a failure only by the status extra; filename and playlist
     * id extras are added only when non-null.
     */
    private void broadcastError(final String filename, final String originalPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if(originalPlaylistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, originalPlaylistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Makes playlist the current one before sending, so a receiver calling getCurrentPlaylist gets
     * the playlist just loaded.
     */
    private void broadcastLoaded(final String filename, final Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpanded(final Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Also serves as the SharedPreferences file name that holds the STATUS key.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev288282.app408032.Radio136576.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String STATUS = "STATUS";
    /**
     * Extra keys use a different prefix than ACTION_PREFIX, so receivers must use these constants
     * rather than build keys from the action prefix.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.PLAYLIST_ID";
}
