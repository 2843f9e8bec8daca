/*
 * Runs playlist work as an IntentService. LOAD, EXPAND and SAVE intents are handled one at a time
 * on a worker thread in onHandleIntent, while CANCEL takes effect at once in onStartCommand on the
 * main thread. Each step records a PlaylistStatus both in the status field and in private
 * SharedPreferences, so other components can poll it through readStatus and the is* helpers.
 * Results go out as local broadcasts carrying the filename, the playlist id or the status name.
 * The static loadedPlaylist links the steps: a successful load stores it, EXPAND reads and
 * replaces it, and SAVE writes it to a file.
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

public class Radio78587_PlaylistManager extends IntentService {
	private final static String ACTION_PREFIX =
			"com.mivorio.dev288282.app408032.Radio78587.PlaylistManager.";
	private static final String EXTRA_PREFIX =
			"com.mivorio.dev288282.app408032.PlaylistManager.";
	private static final String PREF_PREFIX =
			"com.mivorio.dev288282.app408032.Radio78587.PlaylistManager";

	// action constants
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// broadcast action constants
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_ERROR = ACTION_PREFIX
			+ "broadcast.ERROR";

	// extra constants
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * Written by onStartCommand on the main thread and read on the worker thread, so it is
	 * volatile; nothing here resets it, so once set it stays true for this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds whichever loader ran last: loadPlaylist stores a reading loader and savePlaylist a
	 * saving one, so any cancel code that touches this field can reach either.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status;
	/**
	 * Static, so the playlist outlives this service instance and stays reachable through
	 * getLoadedPlaylist and setLoadedPlaylist when no service is running.
	 */
	private static Playlist loadedPlaylist;

	private LocalBroadcastManager broadcaster;

	public Radio78587_PlaylistManager() {
		super("Radio78587_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Because the loader field also holds the saving loader, its state is left alone while the
		// status is SAVING, so a save's loader is not marked cancelled.
		if (status != PlaylistStatus.SAVING &&
				loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, when the extra is absent;
			// createLoadIntent passes 0, which turns off the age check in loadPlaylist.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					24 * 60 * 60 * 1000);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// loadPlaylist returns null on both cancel and failure, so cancellation is checked
			// first to tell them apart; a cancel leaves the status at LOADING until it is set
			// here.
			if (cancelled
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// A null playlist here means the load failed, found no file or found a stale file, and
			// the status extra says which, for example STALE for a file older than the max age.
			if (playlist == null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
				return;
			}

			if (playlist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before the broadcast is sent, so receivers that call getLoadedPlaylist
				// already see the new playlist.
				loadedPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcaster.sendBroadcast(broadcastIntent);
			}

		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			String playlistId = null;
			String filename = null;
			int filesResId = 0;
			int titlesResId = 0;
			int descriptionsResId = 0;
			int trackTypesResId = 0;
			boolean saveAfterExpanding = false;
			// EXPAND needs a playlist left by an earlier LOAD or EXPAND or by setLoadedPlaylist;
			// with none it reports ERROR_EXPANDING and no filename or id.
			Playlist playlistToExpand = loadedPlaylist;
			if (playlistToExpand == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError((String)null, (String)null);
				return;
			}
			playlistId = playlistToExpand.id;
			filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, and savePlaylist then reports ERROR_SAVING for it.
			saveAfterExpanding = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
							false);
			Playlist playlist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError((String)null, playlistToExpand.id);
				return;
			} else {
				if (playlistToExpand != null) {
					Resources resources = getResources();
					if (resources != null) {
						// Stored in the field before expanding, so a CANCEL that arrives meanwhile
						// can reach it through onStartCommand or onDestroy.
						expander = new Playlist.PlaylistExpander(playlistToExpand.id,
								playlistToExpand.title);
						if (expander != null) {
							String[] files = resources
									.getStringArray(filesResId);
							String[] titles = resources
									.getStringArray(titlesResId);
							String[] descriptions = resources
									.getStringArray(descriptionsResId);
							String[] trackTypes = resources
									.getStringArray(trackTypesResId);
							expander.author = playlistToExpand.author;
							expander.description = playlistToExpand.description;
							expander.title = playlistToExpand.title;
							expander.imageUrl = playlistToExpand.imageUrl;
							playlist = expander.expand(files, titles, descriptions,
									trackTypes).build();
						}
					}
				}
			}
			// Cancellation wins over the result: even if build returned a playlist, a cancelled
			// expander ends here with CANCELLED_EXPANDING.
			if ((expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError((String)null, playlistId);
				return;
			}
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError((String)null, playlistId);
				return;
			}

			setStatus(PlaylistStatus.EXPANDED);
			AudioService.onPlaylistExpanded(playlistToExpand);

			if (playlist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The expanded playlist replaces the loaded one, so a later SAVE writes the
				// expanded version.
				loadedPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcaster.sendBroadcast(broadcastIntent);
			}
			// Runs after the EXPANDED broadcast on the same worker thread, so receivers hear of
			// the expansion before the save result.
			if (saveAfterExpanding) {
				savePlaylist(playlist, filename);
			}

		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = loadedPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// savePlaylist rejects a null playlist, so a SAVE before any LOAD ends with
			// ERROR_SAVING.
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService queues every intent for onHandleIntent one by one, so a CANCEL handled
		// only there would wait behind the running job; catching it here flags the running loader
		// and expander straight away.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// CANCEL is still passed on, so it is also queued and later reaches the empty branch in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio78587_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 fails the maxAgeMillisecs > 0 test in loadPlaylist, so a file of any age
		// is read.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the load is neither cancelled nor failed and the file is fresh
	 * enough; other paths return null with status ERROR_LOADING, STALE or NOT_FOUND, or unchanged
	 * after a cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so the age is measured from the start of the request and not
				// after a slow read.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancel or failure this returns null; a cancel leaves status unchanged, a
				// failure sets ERROR_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms old, the age
				// is over the limit and the status becomes STALE; a timestamp in the future gives
				// a negative age, which is also treated as stale.
				long playlistAgeMillisecs = now - loader.timestamp;
				if (maxAgeMillisecs > 0
						&& (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Used by SAVE and by EXPAND with saveAfterExpanding; a null playlist or a null or empty
		// filename reports ERROR_SAVING with whatever filename was given.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously on the calling thread, so by the time a following broadcast
	 * arrives, readStatus in another component already returns the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREF_PREFIX,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever setStatus last recorded, so callers set the status before they broadcast.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(PREF_PREFIX,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusStr = prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name());
			currentStatus = PlaylistStatus.valueOf(statusStr);
		}
		return currentStatus;
	}

	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		// EXPANDING counts as loading here, and isSaving also counts it as saving.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
