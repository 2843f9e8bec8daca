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

/**
 * This class is used to load a playlist from disk, expand it and save it.
 * It does its work in a background thread so that the main thread
 * isn't blocked.
 */
public class Radio92610_PlaylistManager extends IntentService {
	// Action to load an existing playlist from disk
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	// Action to expand a playlist
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	// Action to save a playlist to disk
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	// Action to cancel a load, expand or save
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	// Intent to broadcast when a playlist has been loaded
	public static final String BCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	// Intent to broadcast when a playlist has been expanded
	public static final String BCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	// Intent to broadcast when a playlist has been saved
	public static final String BCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	// This is broadcast when something goes wrong while loading, expanding or saving a playlist
	public static final String BCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	// This is broadcast when there is no valid playlist available
	public static final String BCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	// Name of the current status, sent with error and not-loaded broadcasts
	static final String EXTRA_STATUS = "com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS";
	// Name of the playlist file
	static final String EXTRA_FILENAME = "com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME";
	// ID of the playlist
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.PLAYLIST_ID";
	// Maximum age of a stored playlist
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// Resource ID (integer) of an array of filenames
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID";
	// Resource ID (integer) of an array of track types
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	// Resource ID (integer) of an array of titles
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID";
	// Resource ID (integer) of an array of descriptions
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	// Whether to save the expanded playlist to disk
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		
	// Shared preferences
	public static final String PLAYLIST_LOAD_PREFERENCES_KEY = "com.mivorio.dev288282.app408032.Radio92610.PlaylistManager";
	// The status enum value is stored using this key
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * Static, so the playlist outlives each short-lived service run and is shared with every
	 * caller. EXPAND and SAVE work on this playlist rather than one passed in the intent.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * These four fields are volatile because onStartCommand and onDestroy run on the main thread
	 * while onHandleIntent runs on the worker thread. A cancel request changes them while work is
	 * under way.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	public static String getActionPrefix() {
		return "com.mivorio.dev288282.app408032.Radio92610.PlaylistManager.";
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a stored file of any age is
	 * accepted. Without this extra, onHandleIntent would default to 24 hours.
	 */
	static Intent createLoadIntent(Context context, String metafileUrl) {
		Intent loadIntent = new Intent(Radio92610_PlaylistManager.ACTION_LOAD, null, context, Radio92610_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, metafileUrl);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return loadIntent;
	}
	
	/**
	 * Reads the status that setStatus persisted, so other components can check progress without a
	 * reference to the service. Returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				PLAYLIST_LOAD_PREFERENCES_KEY,
				Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(STATUS_KEY)) {
				result = PlaylistStatus.valueOf(
						preferences.getString(STATUS_KEY,
							PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Keeps the in-memory copy used by the broadcasts and the persisted copy used by readStatus in
	 * step. commit() writes synchronously, so a readStatus call right afterwards sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(
				PLAYLIST_LOAD_PREFERENCES_KEY,
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns null on cancel, failure, stale file, missing file or I/O error. A cancel from open
	 * leaves status as the caller set it; a failure records ERROR_LOADING and the other cases
	 * record STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// Taken before open, so the age is measured from when the load started.
				long timestamp = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					if (!playlistFile.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// Example: a file stamped 1,000,000 ms and a load at 1,500,000 ms give an age of
				// 500,000 ms, well under the 86,400,000 ms default. A negative age means the
				// file's stamp is ahead of the clock; it is treated as stale.
				long age = timestamp - playlistFile.timestamp;
				// A max age of zero or less skips the age check entirely.
				if (maxAgeMillisecs > 0) {
					if (age < 0 || age > maxAgeMillisecs) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
						return playlist;
					}
				}
				playlist = playlistFile.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				// No need to display a stack trace - perfectly normal to not find a file when we need one
				setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
		}
		return playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING with an error
	 * broadcast. Only a successful write broadcasts PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction(BCAST_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * These helpers read the persisted status, not the field, so they reflect the last status
	 * written by any instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
		|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
		|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A constructor is required, and must call the super IntentService(String)
	 * constructor with a name for the worker thread.
	 */
	public Radio92610_PlaylistManager() {
		super("Radio92610_PlaylistManager");
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 24 * 3600 * 1000 = 86,400,000 ms applies only when the extra is
				// absent.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel can arrive through onStartCommand while loadPlaylist runs. Any of
					// the three cancel markers turns the outcome into CANCELLED_LOADING, even if a
					// playlist was read.
					if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							// Notify anyone who cares about this
							if (playlist != null) {
								Intent i = new Intent();
								i.setAction(BCAST_PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so receivers calling getCurrentPlaylist
								// see the new playlist.
								currentPlaylist = playlist;
								i.putExtra(EXTRA_FILENAME, filename);
								i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(i);
							}
						} else {
							Intent i = new Intent();
							i.setAction(BCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries whatever status loadPlaylist left, so receivers can tell
							// stale, missing and unreadable files apart.
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(i);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// With no current playlist, expansion ends as ERROR_EXPANDING with neither
				// filename nor playlist ID in the error broadcast.
				Playlist playlistIn = currentPlaylist;
				Playlist playlistOut = null;
				String playlistId = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename = null;
				boolean saveAfterExpanding = false;
				if (playlistIn != null) {
					playlistId = playlistIn.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off whatever the flag says. A null filename
					// keeps the flag, and savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, playlistIn.id);
						return;
					} else if (playlistIn != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Held in a field so that onStartCommand and onDestroy can cancel it
							// mid-expansion.
							expander = new Playlist.PlaylistExpander(playlistIn.id, playlistIn.title);
							if (expander != null) {
								// Get data out of resources
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Set a few properties
								expander.author = playlistIn.author;
								expander.imageUrl = playlistIn.imageUrl;
								expander.description = playlistIn.description;
								expander.title = playlistIn.title;
								// Expand the playlist
								playlistOut = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked before the result, so a cancelled expansion reports
					// CANCELLED_EXPANDING even when playlistOut is non-null.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, playlistId);
					} else if (playlistOut != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the input playlist, not the expanded one.
						AudioService.onPlaylistExpanded(playlistIn);
						if (playlistOut != null) {
							Intent i = new Intent();
							i.setAction(BCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlistOut;
							i.putExtra(EXTRA_PLAYLIST_ID, playlistOut.id);
							broadcastManager.sendBroadcast(i);
						}
						// Runs after the EXPANDED broadcast, so status then moves on to SAVING and
						// then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlistOut, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String)null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Both fields are null
					broadcastError((String)null, (String)null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * The status extra is always present; filename and playlist ID are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Called when the service is being destroyed.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			// Cancel a running load unless a save is in progress
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Cancel a running expansion
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}


	@Override
	public void onCreate() {
		super.onCreate();
		// Initialize the local broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Handles cancel requests right away, cancelling any loading or expanding
	 * and stopping the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread when the intent arrives, before it is queued, so CANCEL takes
		// effect while an earlier intent is still being handled. cancelled is never reset, so
		// later intents handled by this instance also see it.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued to onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
