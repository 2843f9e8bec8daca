/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in the
 * status field and in private shared preferences, so static helpers can read progress from any
 * ContextWrapper without the service instance. A loaded or expanded playlist becomes the static
 * current playlist. Later expand and save requests act on that playlist, so they fail unless a
 * load, an expand or setCurrentPlaylist has set it. Cancel intents are caught in onStartCommand on
 * the main thread, where they flag the running loader or expander.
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

public class Radio136574_PlaylistManager extends IntentService {
	
	/**
	 * Every action and broadcast name is built on this prefix, which getActionPrefix hands to
	 * other classes.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev288282.app408032.Radio136574.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	public static final String EXTRA_FILENAME = "com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.PLAYLIST_ID";
	/** Valid values are names of PlaylistStatus members */
	public static final String EXTRA_STATUS = "com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS";
	/**
	 * The four resource-id extras name string arrays that ACTION_EXPAND reads; an absent one reads
	 * as 0.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Ignored when the filename extra is the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Read as a long; when absent the load uses a default of 86400000 ms, which is 24 hours.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Status is kept in this preferences file so it outlives the service instance and the static
	 * getters can read it.
	 */
	private static final String SHARED_PREFS = "com.mivorio.dev288282.app408032.Radio136574.PlaylistManager";
	private static final String SHARED_PREF_STATUS = "STATUS";
	
	/**
	 * Static, so every instance of the service in the process shares it and it is kept between
	 * requests.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Mirrors the persisted status; broadcastError and the not-loaded broadcast read this field,
	 * so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	/**
	 * Set by a cancel intent and checked after a load and before an expand.
	 */
	private volatile boolean cancelled;
	
	public Radio136574_PlaylistManager() {
		super("Radio136574_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * Passing 0 as max age means the default 24-hour limit never applies to loads started this
	 * way.
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, c, Radio136574_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// 0 skips the age check

		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While status is SAVING the loader is the one savePlaylist made, so closing the service
		// does not mark a save in progress as cancelled.
		if((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a playlist older than 86400000 ms (24 hours) counts as stale.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist p = null;
				
				// A null or empty filename fails at once; when it was null the error broadcast
				// carries no filename extra.
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				p = loadPlaylist(filename, maxAgeMillisecs);
				
				// Checked after loading because a cancel arrives on the main thread while
				// loadPlaylist runs. A cancel reports CANCELLED_LOADING even if a playlist was
				// read, and that playlist is not made current, though loadPlaylist may already
				// have set FRESH and notified AudioService.
				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if(p != null) {
					if(p != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist becomes current before the broadcast goes out, so receivers
						// that call getCurrentPlaylist see it.
						setCurrentPlaylist(p);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename); 
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				} else { // p == null
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Radio136574_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing was loaded, e.g. STALE, NOT_FOUND or
					// ERROR_LOADING as set in loadPlaylist.
					broadcastIntent.putExtra(Radio136574_PlaylistManager.EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(Radio136574_PlaylistManager.EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Read once into a local so the whole expansion works on one playlist even if the
				// static field changes meanwhile.
				final Playlist current = currentPlaylist;
				if(current != null) {
					Playlist p = null;
					final String playlistId = current.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null one does not, and savePlaylist
					// then reports ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(filename)? 
							false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else if(current != null) {
						Resources res = getResources();
						if(res != null) {
							expander = new Playlist.PlaylistExpander(current.id, 
									current.name);
							if(expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								// The expander is seeded with the current playlist's metadata
								// before it is given the resource arrays.
								expander.title = current.title;
								expander.author = current.author;
								expander.description = current.description;
								expander.imageUrl = current.imageUrl;
								
								// Runs on the worker thread, so onStartCommand can call
								// expander.cancel() during this call; build then produces the
								// expanded playlist.
								p = expander.expand(files, titles, 
										descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled expansion is reported even if expand returned a playlist, and
					// that playlist is neither made current nor saved.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
					if(p != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(current);
						if(p != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(p);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving comes after the expanded broadcast, so listeners get EXPANDED
						// before any SAVED or save-error broadcast.
						if(saveAfterExpanding) {
							savePlaylist(p, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				// Ending the service leads to onDestroy, which again cancels any loader or
				// expander still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns the playlist only when the file loads, is not stale and is read. On each null return
	 * the status says why, except after a cancel, which leaves LOADING for the caller to replace.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();
		Playlist p = null;
		
		if(loader != null) {
			try {
				// Taken before loading so the time spent reading does not add to the playlist's
				// age.
				long loadTimeMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				
				// A cancelled or failed loader returns null without parsing; only a failed one
				// sets a new status, ERROR_LOADING.
				if(loader.isCancelled() || loader.hasFailed()) {
					if(loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return p;
				}
				
				// Age is measured from when loading began, e.g. timestamp 1000 ms before
				// loadTimeMillisecs gives 1000. A negative age counts as stale, the same as one
				// above the maximum.
				long playlistAgeMillisecs = loadTimeMillisecs - loader.timestamp;
				if(maxAgeMillisecs > 0) { //only check age if maxAgeMillisecs > 0
					// With maxAgeMillisecs 86400000, a timestamp 90000000 ms before the load gives
					// an age of 90000000 and is STALE; 3600000 passes.
					if(playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs){
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				p = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(p);
			}	catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}
	
	/**
	 * Any path that misses the successful return (a null playlist, a null or empty filename, or an
	 * IOException from save) falls through to ERROR_SAVING and an error broadcast carrying the
	 * filename.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if(p != null && filename != null && !"".equals(filename)){
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the loader field with one wrapping p, so a later cancel or onDestroy acts
			// on this saver.
			loader = new Playlist.PlaylistLoader(p);
			if(loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(Radio136574_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(Radio136574_PlaylistManager.EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * These static checks read the persisted status, so activities can use them without binding to
	 * the service; the status stays LOADING or EXPANDING until that request sets its result.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		
		return status == PlaylistStatus.LOADING || 
		status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		
		return status == PlaylistStatus.SAVING ||
		status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored string names no PlaylistStatus member.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = c.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if(sp != null) {
			if(sp.contains(SHARED_PREF_STATUS)) {
				status = PlaylistStatus.valueOf(sp.getString(SHARED_PREF_STATUS, 
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * commit writes synchronously, so the new status is stored before the next step, such as a
	 * broadcast whose receiver calls getStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences sp = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if(sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if(editor != null) {
				editor.putString(SHARED_PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an error carrying the current status.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Radio136574_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so setStatus must come first; the filename and id extras are
		// added only when non-null.
		broadcastIntent.putExtra(Radio136574_PlaylistManager.EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcastIntent.putExtra(Radio136574_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra(Radio136574_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
}
