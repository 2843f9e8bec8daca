package com.mivorio.dev288282.app408032;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 * It is responsible for loading, saving and expanding playlists in a
 * deterministic order from the UI thread of the application.
 * <p/>
 * It broadcasts intents for various events that can occur in the background
 * using a LocalBroadcastManager so that activities can register receivers and
 * be appropriately notified of the results and carry on once the work has
 * completed.
 */
public class Radio92620_PlaylistManager extends IntentService {
  /**
   * Prefix shared by every action and broadcast from this class; getActionPrefix exposes it so
   * receivers can build matching filters.
   */
  private static final String ACTION_BASE = "com.mivorio.dev288282.app408032.Radio92620.PlaylistManager.";

  // Actions
  private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

  /**
   * Extras use their own prefix, separate from the action prefix.
   */
  private static final String EXTRA_BASE = "com.mivorio.dev288282.app408032.PlaylistManager.extra.";

  private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
  private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";

  private static final String PREF_BASE = "com.mivorio.dev288282.app408032.Radio92620.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";

  /**
   * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
   * runs on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader fileHandler;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set on the main thread by a cancel request and read on the worker thread. Nothing here clears
   * it, so it applies to every later intent this instance handles.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;

  /**
   * Static, so it outlives each service instance and is shared app-wide through the getter and
   * setter.
   */
  private static Playlist currentPlaylist;

  public Radio92620_PlaylistManager() {
    super("Radio92620_PlaylistManager");
  }

  /**
   * Creates an intent that can be used to load a playlist
   *
   * @param context The context the intent will be issued from
   * @param filename The file to load the playlist from
   * @return The created intent
   */
  static Intent createLoadIntent(final Context context,
      final String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio92620_PlaylistManager.class);

    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the staleness check in loadPlaylist. The one-day default in
    // onHandleIntent applies only when this extra is absent.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

    return intent;
  }

  /**
   * Returns null when loading was cancelled, failed, the file is stale or missing. Only the stale,
   * missing, failed and IO error cases set a status here.
   */
  private Playlist loadPlaylist(final String filename,
      final long maxAgeMillisecs) {
    Playlist playlist = null;

    fileHandler = new Playlist.PlaylistLoader();

    if (fileHandler != null) {
      try {
        long startTime = System.currentTimeMillis();

        // Load the playlist file if it's a file
        fileHandler.load(this, filename);

        // On a cancelled or failed open, the playlist stays null; a failed one sets ERROR_LOADING.
        if (!fileHandler.isCancelled() && !fileHandler.hasFailed()) {
          // If the file's not stale under our maximum age criteria,
          // load it, otherwise return null
          long age = startTime - fileHandler.timestamp;

          // Example: with a max age of 86400000 and a file modified 2 hours ago, age is 7200000,
          // so it loads. A negative age, a modification time after startTime, counts as stale
          // whenever max age is positive.
          if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
            playlist = fileHandler.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // Inform audio service that we've loaded a new playlist
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        } else if (fileHandler.hasFailed()) {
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
   * Gets the current status of the playlist manager as read from the preferences.
   * 
   * @param contextWrapper The context to use
   * 
   * @return The current status
   */
  static PlaylistStatus readStatus(final android.content.ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Status is kept in preferences so the static helpers can read it without a service instance.
    SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_BASE, Context.MODE_PRIVATE);

    if ((prefs != null) && prefs.contains(PREF_STATUS)) {
      // The stored string comes from name() in setStatus. Renaming an enum constant would make an
      // earlier stored value fail valueOf.
      status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  /**
   * Gets the base name used for all actions broadcasted from this class
   * @return The base string
   */
  public static String getActionPrefix() {
    return ACTION_BASE;
  }

  /**
   * Sets the currently loaded playlist globally throughout the app
   * @param playlist The playlist to set as the current one
   */
  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }

  private void savePlaylist(final Playlist playlist,
      final String filename) {
    // A null playlist, or a null or empty filename, skips saving and ends in ERROR_SAVING with an
    // error broadcast.
    if ((playlist != null) && (filename != null) && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);

      fileHandler = new Playlist.PlaylistLoader(playlist);

      if (fileHandler == null) {
        return;
      }

      try {
        fileHandler.save(this, filename);
        setStatus(PlaylistStatus.SAVED);

        Intent intent = new Intent();

        intent.setAction(ACTION_BASE + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);

        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void setStatus(final PlaylistStatus newStatus) {
    status = newStatus;
    SharedPreferences prefs = getSharedPreferences(PREF_BASE, Context.MODE_PRIVATE);

    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null) {
        editor.putString(PREF_STATUS, newStatus.name());
        // commit() writes synchronously, so readStatus sees the new status before any broadcast
        // that follows.
        editor.commit();
      }
    }
  }

  private void broadcastError(final String filename,
      final String playlistId) {
    // Broadcast error so that whoever is listening knows not to continue
    Intent intent = new Intent();

    intent.setAction(ACTION_BASE + "broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // This sends whatever status is current, so callers set the status before calling here.
    intent.putExtra(EXTRA_STATUS, status.name());

    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }

    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }

    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Gets the current playlist loaded for the app
   * @return The playlist loaded for the app
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Determines if a playlist is currently expanding 
   * @param contextWrapper The context to use
   * @return true if the playlist is expanding, false otherwise
   */
  static boolean isExpanding(final android.content.ContextWrapper contextWrapper) {
    return readStatus(contextWrapper).equals(PlaylistStatus.EXPANDING);
  }

  /**
   * Determines if a playlist is currently loading or expanding 
   * @param contextWrapper The context to use
   * @return true if the playlist is loading or expanding, false otherwise
   */
  static boolean isLoadingOrExpanding(final android.content.ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);

    return status.equals(PlaylistStatus.LOADING) || status.equals(PlaylistStatus.EXPANDING);
  }

  /**
   * Determines if a playlist is currently saving or expanding 
   * @param contextWrapper The context to use 
   * @return true if the playlist is saving or expanding, false otherwise
   */
  static boolean isSavingOrExpanding(final android.content.ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);

    return status.equals(PlaylistStatus.SAVING) || status.equals(PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast path depends on this instance, so it must be set before any intent is
    // handled.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Cancel either the loading or expander task if it is running
    if (!status.equals(PlaylistStatus.SAVING) && (fileHandler != null)) {
      if (fileHandler.isRunning() || fileHandler.isPending()) {
        fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }

    if (expander != null) {
      if (expander.isRunning() || expander.isPending()) {
        expander.cancel();
      }
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    // IntentService handles one intent at a time on its worker thread, so load, expand and save
    // run in arrival order.
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);

        long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
            86400000L);

        if ((filename != null) && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

          // A cancel that arrives during loading reports CANCELLED_LOADING instead of a loaded or
          // not-loaded result.
          if (cancelled || ((fileHandler != null) && fileHandler.isCancelled())
              || ((expander != null) && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }

          if (playlist != null) {
            if (playlist != null) {
              Intent retIntent = new Intent();

              retIntent.setAction(ACTION_BASE + "broadcast.PLAYLIST_LOADED");
              retIntent.addCategory(Intent.CATEGORY_DEFAULT);

              // The playlist is stored before the broadcast, so receivers calling
              // getCurrentPlaylist see it.
              currentPlaylist = playlist;

              retIntent.putExtra(EXTRA_FILENAME, filename);
              retIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(retIntent);
            }
          } else {
            Intent retIntent = new Intent();

            retIntent.setAction(ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED");
            retIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Here the status is STALE, NOT_FOUND or ERROR_LOADING. It tells receivers why nothing
            // loaded.
            retIntent.putExtra(EXTRA_STATUS, status.name());
            retIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(retIntent);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // Expansion always starts from the current playlist. Without one, the result is
        // ERROR_EXPANDING with a null id.
        Playlist basePlaylist = currentPlaylist;
        String playlistId = null;
        Playlist expandedPlaylist = null;

        if (basePlaylist != null) {
          playlistId = basePlaylist.id;

          // Resource ids of the string arrays describing the tracks to add
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          boolean saveAfterExpanding = false;
          String filename = intent.getStringExtra(EXTRA_FILENAME);

          if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
            saveAfterExpanding = true;
          }

          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, basePlaylist.id);
            return;
          } else if (basePlaylist != null) {
            Resources res = getResources();

            if (res != null) {
              // The expanded playlist keeps the base playlist's id and title, and the next lines
              // copy its other metadata.
              expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);

              if (expander != null) {
                String[] audioFiles = res.getStringArray(filesResId);
                String[] audioTitles = res.getStringArray(titlesResId);
                String[] audioDescriptions = res.getStringArray(descriptionsResId);
                String[] audioTracks = res.getStringArray(trackTypesResId);

                // Copy the settings of the base playlist
                Playlist.PlaylistExpander playlistExpander = expander;
                playlistExpander.author = basePlaylist.author;
                playlistExpander.imageUrl = basePlaylist.imageUrl;
                playlistExpander.title = basePlaylist.title;
                playlistExpander.description = basePlaylist.description;

                expandedPlaylist = playlistExpander.expand(audioFiles, audioTitles, audioDescriptions,
                    audioTracks).build();
              }
            }
          }

          // Catches a cancel from onStartCommand that arrived while expand ran.
          if (((expander != null) && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }

          if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(basePlaylist);

            if (expandedPlaylist != null) {
              Intent retIntent = new Intent();

              retIntent.setAction(Radio92620_PlaylistManager.ACTION_BASE
                  + "broadcast.PLAYLIST_EXPANDED");
              retIntent.addCategory(Intent.CATEGORY_DEFAULT);

              // Replaced before the broadcast, so receivers read the expanded playlist as current.
              currentPlaylist = expandedPlaylist;

              retIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcastManager.sendBroadcast(retIntent);

            }

            if (saveAfterExpanding) {
              // Saving comes after the expanded broadcast, and its SAVING then SAVED or
              // ERROR_SAVING status overwrites EXPANDED.
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // With no current playlist, savePlaylist ends in ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(final Intent intent,
      final int flags,
      final int startId) {
    if (intent != null) {
      final String cmd = intent.getAction();

      // A cancel is handled here on the main thread, because queued in onHandleIntent it would run
      // only after the current work finished.
      if (ACTION_CANCEL.equals(cmd)) {
        cancelled = true;

        if (fileHandler != null) {
          fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null) {
          expander.cancel();
        }

        // Stopping the service runs onDestroy, which also cancels any loader or expander still
        // running or pending.
        stopSelf();
      }
    }

    // The super call still queues every intent, cancel included, for onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }
}
