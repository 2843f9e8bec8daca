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
 * An {@link IntentService} subclass that loads, expands and saves the playlist
 * on a separate handler thread.
 */
public class Radio136578_PlaylistManager extends IntentService {
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread by
	 * onHandleIntent, so it is volatile. The shown code only ever sets it to true.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in a field, not a local, so onStartCommand and onDestroy on the main thread can cancel
	 * a load or save running on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	/**
	 * In-memory copy of the status. setStatus also writes it to shared preferences, which the
	 * static getters read.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static final String SHARED_PREFERENCES_NAME = "com.mivorio.dev288282.app408032.Radio136578.PlaylistManager";
	private static final String SHARED_PREFERENCES_KEY_STATUS = "STATUS";
	/**
	 * Static, so it outlives each service instance. The service stops once its queue is empty, but
	 * the playlist stays available to getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;	
	public static final String ACTION_PREFIX = "com.mivorio.dev288282.app408032.Radio136578.PlaylistManager.";
	
	// Load the playlist from an xml file in internal storage into memory
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD"; 
	
	// Expand the current playlist into memory from the physical paths store within it
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND"; 
	
	// Save the current playlist to an xml file in internal storage
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE"; 
	
	// Cancel an ongoing load, expand or save action
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL"; 
	
	// Sent when playlist has been loaded
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED"; 
	
	// Sent when playlist has not been loaded
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED"; 
	
	// Sent when playlist has been expanded
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	// Sent when playlist has been saved
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	// Sent when an error occurs during loading, expanding or saving
	public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	// file to load/save the playlist from/to
	public static final String EXTRA_FILENAME = "com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME";
	
	// Maximum age of playlist in msecs after which, it will no longer be used
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// Save the playlist after expansion
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Unique ID of current playlist
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.PLAYLIST_ID";
	
	// resource ID for string array containing file names
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID";

	// resource ID for string array containing descriptions
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	// resource ID for string array containing titles
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID";
	
	// resource ID for string array containing track types
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	// Playlist status (PlaylistStatus enum as a String)
	public static final String EXTRA_STATUS = "com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS";

	public Radio136578_PlaylistManager() {
		// The name given to IntentService also names its worker thread.
		super("Radio136578_PlaylistManager");
	}
	
	/**
	 * Creates an intent that starts this service to load the playlist from
	 * the given file.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio136578_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 disables the age check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L * 0);
		return(intent);
	}
	
	/**
	* 
	 * @param filename Name of file to load playlist from
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		
		// Returns the playlist, or null if the load was cancelled, failed, stale, missing or
		// unreadable. Status becomes FRESH, STALE, NOT_FOUND or ERROR_LOADING. A cancel without an
		// exception leaves the status unchanged; a failure without one sets ERROR_LOADING.
		Playlist loadedPlaylist = null;
		PlaylistStatus newStatus;
		// Stored in the field before loading so a cancel arriving during load() can reach it.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before load() so the time spent loading is not counted as file age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long fileAge = now - playlistLoader.timestamp;
					// A maxAge of 0 or less skips the check. A timestamp in the future gives a
					// negative age and counts as stale. Example: max 86400000 with the file saved
					// 2 days ago gives 172800000, which is STALE and returns null.
					if ((maxAgeMilliSecs <= 0L) || ((fileAge >= 0L) && (fileAge <= maxAgeMilliSecs))) {
						loadedPlaylist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here. currentPlaylist is only replaced later by the
						// caller, after the cancel check.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					} 
					else
						setStatus(PlaylistStatus.STALE);
				}
				else if (playlistLoader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return(loadedPlaylist);
			}
			catch (FileNotFoundException e) {
				// A missing file gets its own status, separate from ERROR_LOADING, so receivers
				// can tell "nothing saved yet" from "unreadable".
				newStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(newStatus);
		}
		return(loadedPlaylist);
	}
	
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
	
	 /**
	  * A null playlist or a null or empty filename is not saved. It ends with ERROR_SAVING and an
	  * error broadcast, the same as an IOException.
	  */
	 private void savePlaylist(Playlist playlist, String filename) {
		 if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// While status is SAVING, onDestroy leaves this loader running; only loads are
			// cancelled there.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction(ACTION_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(i);
					// Returning here keeps a successful save from reaching the error path below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Save unsuccessful
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);	
	}

	/**
	 * Stores the given status in memory and in the shared preferences.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(SHARED_PREFERENCES_KEY_STATUS, newStatus.name());
				// commit() writes synchronously, so a getStatus call after this returns sees the
				// new value.
				editor.commit();
			}
		}
	}

	/**
	 * Returns the last status that has been set (by one of the actions that the
	 * service can perform).
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// UNKNOWN if nothing was ever stored. The stored string must be a PlaylistStatus name, or
		// valueOf throws.
		PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN; 
		SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if ((sharedPreferences != null) && (sharedPreferences.contains(SHARED_PREFERENCES_KEY_STATUS))) {
				returnStatus = PlaylistStatus.valueOf(sharedPreferences.getString(SHARED_PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return(returnStatus);
	}
	
	/**
	 * Always carries the current status, so receivers can tell which operation failed. Filename
	 * and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent i = new Intent();
		i.setAction(ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		localBroadcastManager.sendBroadcast(i);
	}
		
	/**
	 * Null until a load or expansion has succeeded.
	 */
	static Playlist getCurrentPlaylist() {
		return(currentPlaylist);
	}
	
	/**
	 * Reads the persisted status, so it works even when the service is not running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return(Radio136578_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = Radio136578_PlaylistManager.getStatus(context);
		return((currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = Radio136578_PlaylistManager.getStatus(context);
		return((currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING));
	}
	
	static public String getActionPrefix() {
		return(ACTION_PREFIX);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled; every broadcast below relies on it.
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Loads are cancelled when the service is destroyed; a save in progress is not.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 *
	 * @param intent The value passed to {@link
	 *               android.content.Context#startService(Intent)}.
	 *               This may be null if the service is being restarted after
	 *               its process has gone away; see
	 *               {@link android.app.Service#onStartCommand}
	 *               for details.
	 * 
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Null when the service is restarted after its process died; nothing is done.
		if (intent != null) {
			final String action = intent.getAction();
			// Load
			if (ACTION_LOAD.equals(action)) {
				// Set before the filename check; the empty-name branch overwrites it with
				// ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				// Get filename and max age in msecs
				String filenameToLoad = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day (86400000 ms) when the extra is absent.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (86400000L * 1));
				// Check file name
				if ((filenameToLoad != null) && (!"".equals(filenameToLoad))) {
					Playlist newPlaylist = loadPlaylist(filenameToLoad, maxAgeMilliSecs);
					// If cancelled...
					if (cancelled || (playlistLoader != null) && playlistLoader.isCancelled() || (playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filenameToLoad, null);
					} else {
						// If playlist loaded successfully.
						if (newPlaylist != null) {
							if (newPlaylist != null) {
								Intent i = new Intent();
								i.setAction(ACTION_PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced only after a load that was neither cancelled nor
								// failed.
								currentPlaylist = newPlaylist;
								i.putExtra(EXTRA_FILENAME, filenameToLoad);
								i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								localBroadcastManager.sendBroadcast(i);
							}
						} 
						else {
							Intent i = new Intent();
							i.setAction(ACTION_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing was loaded, for example STALE
							// or NOT_FOUND.
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filenameToLoad);
							localBroadcastManager.sendBroadcast(i);
						}
					}
				}
				// On error, just broadcast an error
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filenameToLoad, null);
				}
			} 
			// Expand
			else if (ACTION_EXPAND.equals(action)) {
				// Get the current playlist
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				String playlistID = null;
				// Expands whatever the last successful load or expansion set. With none, the error
				// broadcast carries no id.
				Playlist sourcePlaylist = Radio136578_PlaylistManager.getCurrentPlaylist();
				if (sourcePlaylist != null) {
					// Get playlist data from intent
					playlistID = sourcePlaylist.id;
					// Defaults to 0. getStringArray throws Resources.NotFoundException for 0, so
					// all four ids must be supplied.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);		
					// A null filename passes this test; the later save then ends with
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (!cancelled) {
						if (sourcePlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// Kept in the field so onStartCommand can cancel it during
								// expand().
								playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
								if (playlistExpander != null) {
									
								    // Get arrays of files, titles, descriptions and track types
								    String[] files = resources.getStringArray(filesResId);
								    String[] titles = resources.getStringArray(titlesResId);
								    String[] descriptions = resources.getStringArray(descriptionsResId);
								    String[] trackTypes = resources.getStringArray(trackTypesResId);
									
									// Title, modes and author are copied so the expanded playlist
									// keeps them.
									playlistExpander.title = sourcePlaylist.title;
									playlistExpander.repeatMode = sourcePlaylist.repeatMode;
									playlistExpander.shuffleMode = sourcePlaylist.shuffleMode;
									playlistExpander.author = sourcePlaylist.author;
									
									expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						expandedPlaylist = null;
						return;
					}
					// If expansion is cancelled...
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} 
					else {
						// If playlist expanded successfully.
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the source playlist, before currentPlaylist is
							// replaced.
							AudioService.onPlaylistExpanded(sourcePlaylist);
							if (expandedPlaylist != null) {
								Intent i = new Intent();
								i.setAction(ACTION_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast, so receivers calling
								// getCurrentPlaylist get the expanded playlist.
								Radio136578_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
								i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								localBroadcastManager.sendBroadcast(i);
							}
							// The save runs after the EXPANDED broadcast. Its SAVED or
							// ERROR_SAVING status overwrites EXPANDED.
							if (saveAfterExpanding)
								savePlaylist(expandedPlaylist, filename);
						}
						// Otherwise, post an error
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} 
			// Save
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Radio136578_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			// Cancelling is handled in onStartCommand.
			else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before queuing, so a cancel takes effect while the worker is
		// busy instead of waiting behind the current intent.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			// Cancel current activity
			cancelled = true;
			if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			// Once the service is destroyed, intents still in the queue are not handled.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
