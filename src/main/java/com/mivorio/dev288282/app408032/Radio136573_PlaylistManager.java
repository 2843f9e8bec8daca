/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome as an in-process broadcast through LocalBroadcastManager. It also
 * records a PlaylistStatus in private shared preferences, so other components can check progress
 * through the static getStatus helpers. A successful load or expand replaces the static
 * currentPlaylist, which later expand and save requests act on, so expanding or saving with no
 * current playlist ends in an error broadcast. Cancel requests skip the queue: onStartCommand
 * handles them on the main thread and flags the active loader or expander, and the worker checks
 * those flags after loading or expanding.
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

public class Radio136573_PlaylistManager extends IntentService {
/**
 * Every action and broadcast name starts with this prefix, which getActionPrefix returns.
 */
private static final String ACTION_BASE = "com.mivorio.dev288282.app408032.Radio136573.PlaylistManager.";
/**
 * Extra keys use a different prefix from the actions, so they cannot be built from
 * getActionPrefix.
 */
private static final String EXTRA_BASE = "com.mivorio.dev288282.app408032.PlaylistManager.extra.";
/**
 * Name of the private SharedPreferences file that holds the last status under PREF_STATUS; the
 * value outlives any one service instance.
 */
private static final String PREFS_NAME = "com.mivorio.dev288282.app408032.Radio136573.PlaylistManager";
private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
private static final String BROADCAST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
private static final String BROADCAST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
private static final String BROADCAST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
private static final String BROADCAST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
private static final String BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";
private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
private static final String EXTRA_FILES_RESID = EXTRA_BASE + "FILES_RES_ID";
private static final String EXTRA_TITLES_RESID = EXTRA_BASE + "TITLES_RES_ID";
private static final String EXTRA_DESCRIPTIONS_RESID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
private static final String EXTRA_TRACK_TYPES_RESID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
private static final String PREF_STATUS = "STATUS";
/**
 * Set only by setCancelled and never cleared, so after a cancel, any later load or expand this
 * instance handles is reported as cancelled.
 */
private volatile boolean cancelled;
/**
 * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
 * broadcast read it, while static callers read the persisted copy.
 */
private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
/**
 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on the
 * main thread to cancel.
 */
private volatile Playlist.PlaylistLoader loader;
private volatile Playlist.PlaylistExpander expander;

/**
 * Shared across instances and threads without synchronization; set by a successful load or expand
 * and by setCurrentPlaylist, and read by expand and save.
 */
private static Playlist currentPlaylist;

/**Creates an PlaylistManager object.
 */
public Radio136573_PlaylistManager() {
	super("Radio136573_PlaylistManager");
}

/**
 * Builds a load request with a max age of 0, which loadPlaylist treats as no age limit; without
 * this extra the handler would default to one day.
 */
static Intent createLoadIntent(Context context, String filename) {
	Intent intent = new Intent(ACTION_LOAD, null, context, Radio136573_PlaylistManager.class);
	intent.putExtra(EXTRA_FILENAME, filename);
	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	return intent;
}

/**
 * Returns the playlist only when the loader finished without cancel or failure and the data is
 * young enough; every other outcome returns null, after recording a status where one applies.
 */
private Playlist loadPlaylist(String filename, long maxAgeMillis) {
	Playlist playlist = null;
	// Stored in the field before loading so a concurrent cancel can reach it.
	loader = new Playlist.PlaylistLoader();
	if (loader != null) {
		try {
			// Taken before the load, so the age is measured from the start of the request.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// A cancel sets no status here, so it stays LOADING as set by onHandleIntent; a failure
			// sets ERROR_LOADING.
			if (loader.isCancelled() || loader.hasFailed()) {
				//Failed to load.
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} else {
				long age = now - loader.timestamp;
				// Example: with maxAgeMillis 86400000, an age of 3600000 is accepted, while an age
				// of 90000000, or a negative age from a timestamp ahead of now, gives STALE and a
				// null result.
				if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears only about fresh playlists, and before the caller
					// broadcasts the load.
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			}
		} catch (FileNotFoundException ex) {

			// A missing file gets its own NOT_FOUND status, apart from other I/O errors, and that
			// status reaches receivers in the not-loaded broadcast.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {

			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
	}
	return playlist;
}

/**
 * Reads the persisted status, so it works without a running service; with no stored value it
 * returns UNKNOWN, and a stored name that is not a PlaylistStatus constant makes valueOf throw
 * IllegalArgumentException.
 */
static PlaylistStatus getStatus(ContextWrapper context) {
	PlaylistStatus status = PlaylistStatus.UNKNOWN;
	SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	if (preferences != null) {
		if (preferences.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
	}
	return status;
}

/**Gets the prefix for this class.
 * @return	Returns an string defining the prefix for every action or broadcast
 *		defined by this class.
 */
public static String getActionPrefix() {
	return ACTION_BASE;
}

/**Sets the current playlist.
 * @param	playlist      The {@link Playlist} to make current.
 */
static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
}

/**Saves a playlist to a file.
 * @param	playlist      The {@link Playlist} to save to a file.
 * @param	fileName      The name of the file to which the playlist will
 *		be saved.
 */
private void savePlaylist(Playlist playlist, String fileName) {
	// A null playlist, or a null or empty file name, fails at once with ERROR_SAVING and an error
	// broadcast, without touching storage.
	if (playlist == null || fileName==null || "".equals(fileName)) {
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	} else {
		setStatus(PlaylistStatus.SAVING);
		// Assigned to the shared field, but onDestroy skips cancelling the loader while the status
		// is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		try {
			if (loader!=null) {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, fileName);
				localBroadcastManager.sendBroadcast(intent);
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
}

/**
 * Updates the field first, then persists synchronously with commit, so a static getStatus call
 * right after sees the new value.
 */
private void setStatus(PlaylistStatus s) {
	status = s;
	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	if (prefs != null) {
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null) {
			editor.putString(PREF_STATUS, s.name());
			editor.commit();
		}
	}
}

/**
 * The error broadcast carries the current status name, so receivers can tell which operation
 * failed; the file name and playlist id are added only when non-null.
 */
private void broadcastError(String fileName, String playlistId) {
	Intent intent = new Intent();
	intent.setAction(BROADCAST_ERROR);
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra(EXTRA_STATUS, status.name());
	if (fileName != null) {
		intent.putExtra(EXTRA_FILENAME, fileName);
	}
	if (playlistId != null) {
		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	}
	localBroadcastManager.sendBroadcast(intent);
}

/**Gets the current {@link Playlist}.
 * @return	Returns the current playlist or null.
 */
static Playlist getCurrentPlaylist() {
	return currentPlaylist;
}

static boolean isExpanding(ContextWrapper context) {
	PlaylistStatus status = getStatus(context);
	return status == PlaylistStatus.EXPANDING;
}

/**
 * EXPANDING also counts as loading here.
 */
static boolean isLoading(ContextWrapper context) {
	PlaylistStatus status = getStatus(context);
	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
}

/**
 * EXPANDING counts as saving too, whether or not the expand asked to save.
 */
static boolean isSaving(ContextWrapper context) {
	PlaylistStatus status = getStatus(context);
	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
}

@Override
public void onCreate() {
	super.onCreate();
    // Must be set before any intent is handled, since every outcome path sends through it.
    localBroadcastManager=android.support.v4.content.LocalBroadcastManager.getInstance(this);
}

@Override
public void onDestroy() {
	// A save in progress is left to finish; any other pending or running load is marked cancelled,
	// and an active expander is cancelled in every case.
	if (status != PlaylistStatus.SAVING) {
		if (loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
	}
	if (expander != null && (expander.isPending() || expander.isRunning())) {
		expander.cancel();
	}
	super.onDestroy();
}

/**
 * Runs on the worker thread, one intent at a time; each branch first sets an in-progress status,
 * then a result status with a broadcast.
 */
@Override
protected void onHandleIntent(Intent intent) {
	if (intent != null) {
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			Playlist newPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra means a one-day age limit; createLoadIntent always passes 0, meaning
			// no limit.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); //Stale after 1 day
			if (filename != null && !"".equals(filename)) {
				newPlaylist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation wins over any result, so a playlist that finished loading before
				// the cancel arrived is discarded.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (newPlaylist != null) {
					if (newPlaylist != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						localBroadcastManager.sendBroadcast(i);
					}
				} else {
					// Null without a cancel means stale, missing or unreadable; the status name in
					// the broadcast tells which.
					Intent i = new Intent();
					i.setAction(BROADCAST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(i);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Reads the static playlist once, so a change by another thread partway through does
			// not affect this request.
			Playlist targetPlaylist = currentPlaylist;
			if (targetPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = targetPlaylist.id;
			int fileArrayId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
			int titleArrayId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
			int descriptionArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
			int trackTypeArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean saveAfter = false;
			// A null filename still passes this check, and savePlaylist then rejects it with
			// ERROR_SAVING.
			if (!"".equals(filename)) { 
				saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}

			Playlist newPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, targetPlaylist.id);
				return;
			} else if (targetPlaylist != null) {
				Resources res = getResources();
				if (res != null) {
					// Copies the id, title and metadata of the current playlist and builds a new
					// playlist from the four string-array resources named by the intent extras.
					expander = new Playlist.PlaylistExpander(targetPlaylist.id, targetPlaylist.title);
					if (expander != null) {
						String[] fileNames = res.getStringArray(fileArrayId);
						String[] titles = res.getStringArray(titleArrayId);
						String[] descriptions = res.getStringArray(descriptionArrayId);
						String[] trackTypes = res.getStringArray(trackTypeArrayId);
						expander.description = targetPlaylist.description;
						expander.author = targetPlaylist.author;
						expander.imageUrl = targetPlaylist.imageUrl;
						expander.title = targetPlaylist.title;
						newPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
					}
				}
			}

			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(targetPlaylist);
				if (newPlaylist != null) {
					Intent i = new Intent();
					i.setAction(BROADCAST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the current one before the broadcast, so
					// receivers that call getCurrentPlaylist see it.
					currentPlaylist = newPlaylist;
					i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					localBroadcastManager.sendBroadcast(i);
				}
				// Saving runs after the expanded broadcast, so receivers get EXPANDED first and
				// then SAVED or an error.
				if (saveAfter) {
					savePlaylist(newPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever playlist is current; if there is none, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}
}

/**
 * Runs on the main thread before the intent is queued, so a cancel takes effect at once instead of
 * waiting behind the running request; every intent, cancel included, still goes to the queue.
 */
@Override
public int onStartCommand(Intent intent, int flags, int startId) {
	if (intent != null) {
		final String action = intent.getAction();
		if (ACTION_CANCEL.equals(action)) {
			setCancelled();
		}
	}
	return super.onStartCommand(intent, flags, startId);
}

/**
 * Flags the loader and expander if they exist, then stops the service, after which onDestroy
 * checks them again.
 */
private void setCancelled() {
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
