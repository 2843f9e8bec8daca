/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. LOAD reads a file through
 * Playlist.PlaylistLoader, checks its age and keeps the result in the static loadedPlaylist.
 * EXPAND builds a new playlist from that one plus string-array resources, and can save it
 * afterwards. SAVE writes loadedPlaylist to a file. Each step records a PlaylistStatus in a
 * volatile field and in shared preferences, so other components can poll it through the static
 * helpers. CANCEL is handled in onStartCommand on the main thread, which flags the worker's loader
 * and expander.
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

/**
 * An {@link IntentService} subclass for managing playlists
 * <p/>
 */
public class Radio136566_PlaylistManager extends IntentService {
  /**
   * Shared by every instance in the process. It is set by a successful LOAD or EXPAND or by
   * setLoadedPlaylist, and it is the input for EXPAND and SAVE.
   */
  private static Playlist loadedPlaylist;
  /**
   * Volatile because the worker thread assigns these while onStartCommand and onDestroy read them
   * on the main thread to cancel work. Each load or save replaces playlistLoader with a new
   * instance.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Set by a CANCEL intent and checked by the worker before expanding and after loading; once set
   * it stays set for the rest of this instance's life.
   */
  private volatile boolean cancelled;
  /**
   * Holds the last value written by setStatus. The copy persisted in preferences is the one the
   * static getStatus reads.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Created in onCreate, which the service lifecycle runs before any onHandleIntent call sends a
   * broadcast; the broadcasts stay within the app's process.
   */
  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  /**
   * LOAD action for Radio136566.PlaylistManager.
   */
  public static final String ACTION_LOAD = "com.mivorio.dev288282.app408032.Radio136566.PlaylistManager.action.LOAD";

  // Actions this service responds to.
  private static final String ACTION_SAVE = "com.mivorio.dev288282.app408032.Radio136566.PlaylistManager.action.SAVE";
  private static final String ACTION_EXPAND = "com.mivorio.dev288282.app408032.Radio136566.PlaylistManager.action.EXPAND";
  public static final String ACTION_CANCEL = "com.mivorio.dev288282.app408032.Radio136566.PlaylistManager.action.CANCEL";

  /**
   * Extra keys use a shorter prefix than the action and broadcast names, so getPrefix does not
   * match them.
   */
  private static final String EXTRA_FILENAME = "com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  // Broadcasts that clients can listen for
  public static final String BROADCAST_ERROR = "com.mivorio.dev288282.app408032.Radio136566.PlaylistManager.broadcast.ERROR";
  public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev288282.app408032.Radio136566.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev288282.app408032.Radio136566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev288282.app408032.Radio136566.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev288282.app408032.Radio136566.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

  // Extras for clients to read playlist results
  public static final String EXTRA_STATUS = "com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS";
  public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.PLAYLIST_ID";

  /**
   * The name labels the IntentService worker thread.
   */
  public Radio136566_PlaylistManager() {
    super("Radio136566_PlaylistManager");
  }

  /**
   * Matches the leading part of every ACTION_ and BROADCAST_ name, but not of the extra keys.
   */
  public static String getPrefix() {
    return "com.mivorio.dev288282.app408032.Radio136566.PlaylistManager.";
  }

  /**
   * Creates an intent that starts this service to perform action LOAD with the
   * given filename.
   *
   * @see IntentService
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio136566_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
    return intent;
  }

  /**
   * These read the persisted status, so callers need no running instance, and they reflect the
   * last step any instance recorded.
   */
  static boolean isExpanding(ContextWrapper context) {
    return PlaylistStatus.EXPANDING == getStatus(context);
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
  }

  static void setLoadedPlaylist(Playlist loadedPlaylist) {
    Radio136566_PlaylistManager.loadedPlaylist = loadedPlaylist;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // cancel a load in progress unless saving; cancel any expansion in progress
    if (status != PlaylistStatus.SAVING) {
      // A loader whose status is SAVING is left alone so the file write is not cut short.
      // Otherwise a pending or running loader is cancelled by setting its state directly, and the
      // expander is cancelled through cancel().
      if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes effect
    // while onHandleIntent is still busy. Handled in onHandleIntent, it would wait behind that
    // call.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (playlistLoader != null) {
        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (playlistExpander != null) {
        playlistExpander.cancel();
      }
      stopSelf();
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
        // Without the extra the age limit is one day: 1000*60*60*24 = 86,400,000 ms.
        // createLoadIntent passes 0, which loadPlaylist treats as no limit.
        long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
          // Cancellation is checked after loadPlaylist returns, from the service flag or from
          // either worker object. A playlist read in the meantime is then discarded instead of
          // broadcast.
          if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist == null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
          } else {
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The static field is updated before sending, so receivers calling getLoadedPlaylist
              // see the new playlist.
              loadedPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        String playlistId = null;
        Playlist playlist = null;
        // A local copy pins the source playlist, so a later setLoadedPlaylist call cannot swap it
        // during expansion.
        Playlist originalPlaylist = loadedPlaylist;
        if (originalPlaylist != null) {
          playlistId = originalPlaylist.id;
          // Each of the four ids must name a string-array resource; absent extras read as 0.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // expand the playlist using the track data from resources
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, originalPlaylist.id);
            return;
          } else if (originalPlaylist != null) {
            Resources resources = this.getResources();
            if (resources != null) {
              // The expander starts from the original id and name and copies title, author,
              // description and image URL. expand then receives the four arrays, and build yields
              // the new playlist.
              playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
              if (playlistExpander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                playlistExpander.title = originalPlaylist.title;
                playlistExpander.author = originalPlaylist.author;
                playlistExpander.description = originalPlaylist.description;
                playlistExpander.imageUrl = originalPlaylist.imageUrl;

                playlist = playlistExpander
                    .expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancel during expansion wins over any playlist already built.
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (null != playlist) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is given the original playlist object, before the static field switches
            // to the expanded one.
            AudioService.onPlaylistExpanded(originalPlaylist);
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              loadedPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            // Save playlist to file if its filename is specified
            if (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(filename)) {
              savePlaylist(playlist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          // No playlist is loaded, so there is nothing to expand.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever playlist is held now; if none is, savePlaylist reports ERROR_SAVING.
        savePlaylist(loadedPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // this action is not really needed since onStartCommand sets the cancel flag
      }

    }
  }

  /**
   * Returns the playlist only when the file loads, is neither cancelled nor failed, and passes the
   * age check. Every other path returns null and leaves a status saying why. The time is read
   * before load, so the time spent loading does not count toward the file's age.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader != null) {
      try {
        long now = System.currentTimeMillis();
        playlistLoader.load(this, filename);
        if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
          if (playlistLoader.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        } else {
          // Example: now=10,000 and timestamp=4,000 give age 6,000, which is stale under a 5,000
          // limit and accepted under 0 (no limit). A negative age, from a timestamp after now,
          // also counts as stale.
          long age = now - playlistLoader.timestamp;
          if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
            // don't load stale playlist file
            setStatus(PlaylistStatus.STALE);
          } else {
            // not too old
            playlist = playlistLoader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService learns of the playlist here, before onHandleIntent sends the LOADED
            // broadcast.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch (FileNotFoundException e) {
        // FileNotFoundException is caught before IOException, its superclass, so a missing file
        // gets its own NOT_FOUND status.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Replaces playlistLoader with one that wraps the playlist, so a CANCEL during the save marks
   * this saver. The SAVING status set first keeps onDestroy from cancelling it.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (playlistLoader != null) {
        try {
          playlistLoader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(broadcastIntent);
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

  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  /**
   * Returns UNKNOWN when no status has been stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = context.getSharedPreferences("com.mivorio.dev288282.app408032.Radio136566.PlaylistManager", MODE_PRIVATE);
    if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
      result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }

  /**
   * commit writes synchronously, so a status set on the worker thread is visible to getStatus
   * before the next step runs.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev288282.app408032.Radio136566.PlaylistManager", MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * The current status is attached so receivers can tell which failure it was, such as
   * CANCELLED_LOADING or ERROR_LOADING. The filename and id are added only when known.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }
}
