/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. The intent's action picks the branch in
 * onHandleIntent. A load fills the shared static currentPlaylist, an expand builds a new playlist
 * from it using four string-array resources, and a save writes it to a file. Each step records a
 * PlaylistStatus both in a field and in SharedPreferences, so the static readStatus helpers can
 * report progress to other components. A cancel intent is handled in onStartCommand on the main
 * thread, where it flags the current loader and expander before the queue reaches it.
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

public class Radio92618_PlaylistManager extends IntentService {
    /**
     * Set from onStartCommand on the main thread and read on the worker thread, hence volatile.
     * Nothing in this class sets it back to false, so once a cancel arrives, later load and expand
     * requests handled by this instance also end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the latest load or save, so a cancel or onDestroy can reach it from the
     * main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Holds the expander from the latest expand request and keeps it after the expansion ends; the
     * load branch checks it too.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status passed to setStatus; every broadcast reads its
     * EXTRA_STATUS from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private static final String ACTION_LOAD = "com.mivorio.dev288282.app408032.Radio92618.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev288282.app408032.Radio92618.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev288282.app408032.Radio92618.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev288282.app408032.Radio92618.PlaylistManager.action.CANCEL";
    private static final String PREFS_NAME = "com.mivorio.dev288282.app408032.Radio92618.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";
    /**
     * Broadcast action names are built from this prefix, so ACTION_ERROR is PREFS_NAME followed by
     * ".broadcast.ERROR".
     */
    private static final String EXTRA_PREFIX = PREFS_NAME + ".";
    public static final String EXTRA_FILENAME = "com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String ACTION_PLAYLIST_LOADED = EXTRA_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = EXTRA_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = EXTRA_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = EXTRA_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = EXTRA_PREFIX + "broadcast.ERROR";
    /**
     * Shared by every instance in the process: a load sets it, an expand uses it as the source and
     * then replaces it with the expanded playlist, and a save writes whatever it holds.
     */
    private static Playlist currentPlaylist;

    public static String getPrefix() {
        return EXTRA_PREFIX;
    }

    public Radio92618_PlaylistManager() {
        super("Radio92618_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status rather than the field, so any component in the process can ask
     * without a service instance. Returns UNKNOWN when no status was ever stored. A stored name
     * must match a PlaylistStatus constant, since valueOf throws IllegalArgumentException
     * otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus stat = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(PREFS_KEY_STATUS)) {
                String statName = sp.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                return PlaylistStatus.valueOf(statName);
            }
        }

        return stat;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus stat = readStatus(contextWrapper);
        return stat == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus stat = readStatus(contextWrapper);
        return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus stat = readStatus(contextWrapper);
        return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
    }

    /**
     * Sends a max age of 0, which makes loadPlaylist skip the age check entirely.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio92618_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is not marked cancelled, so the file write is left alone. The
        // expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so a cancel reaches the
            // loader and expander while onHandleIntent is still busy with an earlier request.
            if (ACTION_CANCEL.equals(action)) {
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

        // A cancel intent is queued as well; onHandleIntent matches no action for it and does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 86400000 ms, that is 24 hours.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);


                    // the load or a running expansion may have been cancelled meanwhile
                    if (cancelled
                        || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                        // A cancelled expander left from an earlier expand request also ends this
                        // load here.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (playlist != null) {
                            //TODO: if different playlist than previously loaded, clear AudioService playlist

                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only on success, so a failed or
                                // cancelled load keeps the previous playlist for a later expand or
                                // save.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
                            // receivers can tell why nothing was loaded.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(broadcastIntent);
                            return;
                        }
                    }
                } else {
                    // Reached when the file name is null or empty; the error broadcast then
                    // carries the empty name or no name.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs an already loaded playlist; with none it ends as
                // ERROR_EXPANDING, and the error broadcast carries neither a file name nor an id.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
                    // A missing resource id defaults to 0, which getStringArray cannot resolve, so
                    // callers must pass all four array ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // An empty name turns saving off. A null name leaves it on, and savePlaylist
                    // then reports ERROR_SAVING.
                    if ("".equals(fileName)) saveAfterExpanding = false;

                    Playlist playlist = null;
                    // A cancel that arrived before this request started ends it before anything is
                    // built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, sourcePlaylist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);

                            if (playlistExpander != null) {
                                String[] sourceFiles = resources.getStringArray(filesResId);
                                String[] sourceTitles = resources.getStringArray(titlesResId);
                                String[] sourceDescriptions = resources.getStringArray(descriptionsResId);
                                String[] sourceTrackTypes = resources.getStringArray(trackTypesResId);

                                //TODO: make sure this persists all expander attributes
                                playlistExpander.description = sourcePlaylist.description;
                                // The source playlist's metadata is copied onto the expander
                                // before expand and build run.
                                playlistExpander.title = sourcePlaylist.title;
                                playlistExpander.author = sourcePlaylist.author;
                                playlistExpander.imageUrl = sourcePlaylist.imageUrl;

                                playlist = playlistExpander.expand(sourceFiles, sourceTitles, sourceDescriptions, sourceTrackTypes)
                                    .build();
                            }
                        }
                    }

                    // the expansion may have been cancelled while it ran
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // Expansion errors are broadcast with the id taken from the source
                        // playlist and no file name.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is notified with the source playlist, before
                            // currentPlaylist is replaced by the expanded one.
                            AudioService.onPlaylistExpanded(sourcePlaylist);

                            // Finished expanding playlist. send broadcast
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);

                            }

                            if (saveAfterExpanding) {
                                // The status then moves from EXPANDED through SAVING to SAVED or
                                // ERROR_SAVING.
                                savePlaylist(playlist, fileName);
                            }

                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError((String) null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds. With nothing loaded or no file name,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            }
        }

        //TODO: any cleanup when done saving/loading/expanding?
    }

    /**
     * Returns null when the file is missing, unreadable or too old, or when the loader was
     * cancelled or failed on load. The status records which; it stays LOADING when the loader
     * was cancelled.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistLoader != null) {
            try {
                // Taken before the load, so time spent reading the file does not add to the age.
                long now = System.currentTimeMillis();

                playlistLoader.load(this, fileName);

                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // check the age of the file
                    long createTime = playlistLoader.timestamp;
                    long age = now - createTime;


                    // Example: with now at 10,000, timestamp 4,000 and maxAgeMillis 5,000, age is
                    // 6,000 and the file is STALE. A timestamp later than now gives a negative age
                    // and is treated as stale too.
                    if (maxAgeMillis <= 0) {
                        // load regardless of age
                    } else if (age < 0 || age > maxAgeMillis) {
                        // too old
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    playlist = playlistLoader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears only of a playlist that passed the age check.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                // FileNotFoundException is an IOException, so this catch must stay ahead of the
                // general one for NOT_FOUND to be reported.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return playlist;
    }


    /**
     * Writes through a new loader that wraps the playlist. On success it reports SAVED and
     * broadcasts the file name; on failure it reports ERROR_SAVING and sends an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Kept in the field so onDestroy and cancel see this loader; onDestroy leaves it alone
        // while the status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(broadcastIntent);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * commit writes synchronously, so readStatus called from another component sees the new value
     * as soon as this returns.
     */
    private void setStatus(PlaylistStatus stat) {
        status = stat;
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spEditor = sp.edit();
            if (spEditor != null) {
                spEditor.putString(PREFS_KEY_STATUS, stat.name());
                spEditor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the status field, so callers must set the status first. File name
     * and playlist id are added only when non-null: load and save errors carry the file name,
     * expand errors carry the playlist id.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
