/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a stored playlist and rejects
 * it if it is older than a maximum age. EXPAND builds a fuller playlist from four string-array
 * resources, and SAVE writes the current playlist to a file. The static loadedPlaylist links the
 * steps: EXPAND and SAVE work on whatever LOAD, EXPAND or setLoadedPlaylist last stored, so one of
 * those must run first. Each step records progress through updateStatus and reports results as
 * local broadcasts. A CANCEL intent is handled at once on the main thread in onStartCommand.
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

public class Radio78589_PlaylistManager extends IntentService {
	/**
	 * ACTION_L and every broadcast action sent here are built from this prefix, and the other
	 * action literals spell out the same prefix, so receivers must build their filters from it.
	 */
	public static String getActionPrefix() { return "com.mivorio.dev288282.app408032.Radio78589.PlaylistManager."; }
	
	static final String ACTION_L = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev288282.app408032.Radio78589.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev288282.app408032.Radio78589.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev288282.app408032.Radio78589.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by onStartCommand on the main thread and polled by onHandleIntent on the worker thread.
	 */
	private volatile boolean cancelRequested;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Holds whichever loader ran last, either the one reading a file or the one writing in
	 * savePlaylist; CANCEL and onDestroy stop it through its state field.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	/**
	 * Static so the playlist outlives this service instance, which an IntentService stops once its
	 * queue is empty; other components reach it through getLoadedPlaylist and setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	
	public Radio78589_PlaylistManager() {
		super("Radio78589_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save is left to finish, because savePlaylist reuses playlistLoader for writing; only a
		// pending or running load is cancelled, while a pending or running expansion is cancelled
		// in any case.
		if (
			status != PlaylistStatus.SAVING &&
			playlistLoader != null && (
				playlistLoader.isPending() || 
				playlistLoader.isRunning()
			)) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (
			playlistExpander != null && (
			playlistExpander.isPending() ||
			playlistExpander.isRunning())
			) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while
		// earlier work is still running instead of waiting behind it.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// The cancel intent still goes to super and is queued, and onHandleIntent then
				// ignores it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_L.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 86400000 ms, one day; createLoadIntent passes 0,
				// which loadPlaylist treats as no limit.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename skips loading and reports ERROR_LOADING through an
				// error broadcast.
				if (filename != null && !"".equals(filename)) {
					Playlist pl = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a cancel wins even when a
					// playlist was read. The cancel can come from the flag, the loader, or an
					// expander still referenced from an earlier EXPAND.
					if (
						cancelRequested || 
						(playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else 
					if (pl != null) {
						if (pl != null) {
							Intent msg = new Intent();
							msg.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							msg.addCategory(Intent.CATEGORY_DEFAULT); 
							// Stored before the broadcast goes out, so a receiver calling
							// getLoadedPlaylist sees this playlist; the intent itself carries only
							// the filename and id.
							loadedPlaylist = pl;
							msg.putExtra(EXTRA_FILENAME, filename);
                            msg.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							broadcastManager.sendBroadcast(msg);
						}
					} else {
						// Reached when loadPlaylist returned null without a cancel; the status
						// extra carries what it recorded, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						Intent msg = new Intent();
						msg.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						msg.addCategory(Intent.CATEGORY_DEFAULT); 
						msg.putExtra(EXTRA_STATUS, status.name());
						msg.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(msg);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)){
				updateStatus(PlaylistStatus.EXPANDING);
				// With no stored playlist, the final else reports ERROR_EXPANDING with neither
				// filename nor id.
				final Playlist collapsedPL = loadedPlaylist;
				if (collapsedPL != null) {
					final String preexpansionPlaylistId = collapsedPL.id;
					// A missing extra reads as 0, which is not a valid resource id, so callers
					// must supply all four array ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int mediaTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this empty check; savePlaylist then rejects it and
					// reports ERROR_SAVING.
					final boolean saveAfterwards = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expandedPL = null;
					if (cancelRequested) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, collapsedPL.id);
						return;
					} else if (collapsedPL != null){
						final Resources resources = getResources();
						if (resources != null) {
							// Kept in a field so CANCEL and onDestroy can stop it from the main
							// thread while expand runs.
							playlistExpander = new Playlist.PlaylistExpander(collapsedPL.id, collapsedPL.title);
							if (playlistExpander != null) {
								final String[] preexAudioIds = resources.getStringArray(filesResId);
								final String[] preexTitles = resources.getStringArray(titlesResId);
								final String[] preexShortDescriptions = resources.getStringArray(descriptionsResId);
								final String[] preexMediaTypes = resources.getStringArray(mediaTypesResId);
								playlistExpander.author = collapsedPL.author;
								playlistExpander.title = collapsedPL.title;
								playlistExpander.description = collapsedPL.description;
								playlistExpander.imageUrl = collapsedPL.imageUrl;
								expandedPL = playlistExpander.expand(
									preexAudioIds,
									preexTitles,
									preexShortDescriptions,
									preexMediaTypes
									).build();
							}
						}
					}
					// An expander cancelled mid-run takes priority over any playlist it returned,
					// and errors name the id from before expansion.
					if (
						(playlistExpander != null && playlistExpander.isCancelled())
						) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, preexpansionPlaylistId);
					} else if (expandedPL != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(collapsedPL);
						if (expandedPL != null) {
							Intent msg = new Intent();
							msg.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							msg.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the collapsed playlist before broadcasting, so receivers
							// and a later SAVE see the expanded one.
							loadedPlaylist = expandedPL;
							msg.putExtra(EXTRA_PLAYLIST_ID, expandedPL.id);
							broadcastManager.sendBroadcast(msg);
						}
						// Runs in the same worker call, so the SAVING and SAVED or ERROR_SAVING
						// statuses follow EXPANDED.
						if (saveAfterwards) {
							savePlaylist(expandedPL, filename);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, preexpansionPlaylistId);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// A null loadedPlaylist or a missing filename ends in ERROR_SAVING and an error
				// broadcast with the filename.
				updateStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns null on cancel, loader failure, staleness, a missing file or an I/O error. Cancel
	 * leaves status unchanged; loader failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			Playlist playlist = null;
			try {
				long startTime = System.currentTimeMillis();

				playlistLoader.load(this, playlistFileName);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if (playlistLoader.hasFailed()) {
						updateStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// Age of the stored file, measured from when loading started
				long age = startTime - playlistLoader.timestamp;
				// A maxAgeMillis of 0 or less skips the check, and a timestamp in the future gives
				// a negative age, which also counts as stale. Example: start 1000000 and timestamp
				// 900000 give age 100000, within 86400000, so the file is read.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					updateStatus(PlaylistStatus.STALE);
					return null;
				} else {
					// FRESH is set only after readPlaylist returns; if it throws, the catch blocks
					// record NOT_FOUND or ERROR_LOADING instead.
					playlist = playlistLoader.readPlaylist(this);
					updateStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Writes the playlist through a loader built from it, then broadcasts PLAYLIST_SAVED with the
	 * filename. A null playlist, a null or empty filename, or an IOException records ERROR_SAVING
	 * and sends an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename !=null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			// Replaces any load loader, which is why onDestroy checks for SAVING before cancelling
			// playlistLoader.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					Intent msg = new Intent();
					msg.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					msg.addCategory(Intent.CATEGORY_DEFAULT);
					msg.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(msg);
				} catch (IOException e) {
					e.printStackTrace();
					updateStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Every status change passes here, so the in-memory copy and the persisted copy stay equal.
	 * Callers set the status before broadcastError, because it reports the current status.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences sp = getSharedPreferences("com.mivorio.dev288282.app408032.Radio78589.PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a readStatus right after this call sees the new
				// value.
				ed.commit();
			}
		}
	}
	
	/**
	 * Reads the persisted status, so it answers from any Context without the running service. It
	 * returns UNKNOWN until a status is stored, and stored names come only from updateStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev288282.app408032.Radio78589.PlaylistManager", MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus statusLL = readStatus(context);

		final boolean isLoading = 
			statusLL == PlaylistStatus.LOADING || 
			statusLL == PlaylistStatus.EXPANDING;

		return isLoading;
	}

	static boolean isExpanding(ContextWrapper context) {

		final boolean isExpanding = readStatus(context) == PlaylistStatus.EXPANDING;

		return isExpanding;
	}

	/**
	 * EXPANDING counts here as well as SAVING, so this is true during any expansion, whether or
	 * not it will be saved.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus statusLL = readStatus(context);

		final boolean isSaving = 
			statusLL == PlaylistStatus.SAVING || 
			statusLL == PlaylistStatus.EXPANDING;

		return isSaving;
	}

	/**
	 * Only non-null values are attached, so receivers must treat the filename and id extras as
	 * optional.
	 */
	private void broadcastError(String filename, String id) {
		Intent msg = new Intent();
		msg.setAction(getActionPrefix() + "broadcast.ERROR");
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			msg.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			msg.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(msg);
	}
	
	/**
	 * Builds an explicit LOAD intent for this service; a max age of 0 turns off the staleness
	 * check, so any stored copy is accepted however old.
	 */
	static Intent createLoadIntent(Context context, final String filename) {
		Intent i = new Intent(ACTION_L, null, context, Radio78589_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	/**
	 * Lets other components set the playlist that EXPAND and SAVE work on without loading a file.
	 */
	static void setLoadedPlaylist(Playlist lp) {
		loadedPlaylist = lp;
	}
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
}
