/*
 * Runs playlist load, expand, save and cancel requests on an IntentService worker thread and
 * reports each outcome as a local broadcast. Each step records a PlaylistStatus in a volatile
 * field and in private SharedPreferences, so the static isLoading, isSaving and isExpanding checks
 * can read progress from any component that has a context. Load reads a file through
 * PlaylistLoader and stores the result in the static currentPlaylist, which expand and save then
 * use. Expand builds a new playlist from string-array resources through PlaylistExpander and can
 * chain into a save. Cancel is handled in onStartCommand on the main thread, which flags the
 * worker's loader and expander while a request is still running.
 */
package com.mivorio.dev288282.app408032;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.mivorio.dev288282.app408032.Playlist.PlaylistExpander;
import com.mivorio.dev288282.app408032.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio78644_PlaylistManager extends IntentService {

	/**
	 * Request actions; the cancel one takes effect in onStartCommand, before it reaches the worker
	 * queue.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev288282.app408032.Radio78644.PlaylistManager.action.LOAD";

	private static final String ACTION_EXPAND = "com.mivorio.dev288282.app408032.Radio78644.PlaylistManager.action.EXPAND";

	private static final String ACTION_SAVE = "com.mivorio.dev288282.app408032.Radio78644.PlaylistManager.action.SAVE";

	private static final String ACTION_CANCEL = "com.mivorio.dev288282.app408032.Radio78644.PlaylistManager.action.CANCEL";


	private static final String EXTRA_FILENAME = "com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Public extras read by broadcast receivers: the loaded or expanded playlist id, and the
	 * status name on error and not-loaded broadcasts.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_STATUS = "com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS";


	
	/**
	 * Broadcast actions are sent through LocalBroadcastManager, so they reach only receivers
	 * registered in this process.
	 */
	public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev288282.app408032.Radio78644.PlaylistManager.broadcast.PLAYLIST_LOADED";

	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev288282.app408032.Radio78644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev288282.app408032.Radio78644.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev288282.app408032.Radio78644.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String ACTION_PLAYLIST_ERROR = "com.mivorio.dev288282.app408032.Radio78644.PlaylistManager.broadcast.ERROR";


	/**
	 * Name of the private preferences file that holds the status; it is also the base of the
	 * prefix returned by getActionPrefix.
	 */
	private static final String STATUS_PREFERENCE_NAME = "com.mivorio.dev288282.app408032.Radio78644.PlaylistManager";
	private static final String PLAYLIST_STATUS_PREFERENCE_KEY = "STATUS";


	/**
	 * Falls back to UNKNOWN when nothing is stored; setStatus stores status.name(), which valueOf
	 * maps back to the constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = context.getSharedPreferences(STATUS_PREFERENCE_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(PLAYLIST_STATUS_PREFERENCE_KEY))
			status = PlaylistStatus.valueOf(sharedPreferences.getString(PLAYLIST_STATUS_PREFERENCE_KEY, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as saving as well as loading, since an expand request can end by calling
	 * savePlaylist.
	 */
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {	
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Builds an intent for the Load action of this service; a max age of zero
	 * makes the loaded playlist be accepted regardless of its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio78644_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	
	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
	 * change them on the main thread.
	 */
	private volatile PlaylistStatus status= PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;

        
    /**
     * Static, so the playlist outlives a single service instance: a later expand or save request,
     * possibly in a new instance, works on the playlist stored by the last load or expand.
     */
    private static Playlist currentPlaylist = null;

   	/**
   	 * Set in onCreate, which runs before any intent is delivered, so every send in this class can
   	 * rely on it.
   	 */
   	private LocalBroadcastManager broadcaster;

	/**
	 * The name passed to super names the worker thread that runs onHandleIntent.
	 */
	public Radio78644_PlaylistManager() {
        super("Radio78644_PlaylistManager");
	}

    /**
     * Returns null on cancel, loader failure, a stale file, a missing file or an I/O error. Status
     * records which one, except on cancel, where it stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			
			try {
				// The time is taken before the load, so the load's own duration doesn't add to the
				// playlist's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				// Example: with maxAgeMillis 3,600,000 and a file timestamp 90 minutes before now,
				// playlistAge is 5,400,000, which is over the limit, so the result is STALE; a
				// timestamp later than now gives a negative age and is also STALE.
				final long playlistAge = now - loader.timestamp;

				// Positive max age is treated normally,
				// anything else results in freshness check being ignored.
				if (maxAgeMillis > 0L) {
					// Check freshness...
					if (playlistAge < 0L || playlistAge > maxAgeMillis) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				// The playlist is read only after the freshness check passes, and FRESH is set
				// before AudioService is told of it.
				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
	            
	            AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				// A missing file gets its own NOT_FOUND status; this catch must come before the
				// IOException one, since FileNotFoundException is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
		
	}
    
	/**
	 * Every action string in this class starts with this prefix; the extra keys don't.
	 */
	public static String getActionPrefix() {
		return STATUS_PREFERENCE_NAME + ".";
	}

	/**
	 * Lets other components replace the playlist that later expand and save requests act on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	

	private void savePlaylist(Playlist playlist, String filename) {		
		// A null playlist, null filename or empty filename skips the save and falls through to the
		// error path below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
	            try {
	            	// SAVED is set and broadcast only when save returns without an IOException;
	            	// the return keeps the error steps below from running.
	            	loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction(ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);
					return;
		        } catch (IOException e) {
		        	e.printStackTrace();
		        }
			}
		}
		// Reached on bad input or on an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so when a broadcast follows, getStatus in any receiver already
	 * sees the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences sharedPreferences = getSharedPreferences(STATUS_PREFERENCE_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
			    editor.putString(PLAYLIST_STATUS_PREFERENCE_KEY, status.name());		
			    editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field as EXTRA_STATUS, so callers must set the failing status
	 * first; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A pending or running loader is marked CANCELLED unless a save is in progress, and a
		// pending or running expander is cancelled, so the worker's cancel checks see it.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();		
	    super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time in arrival order, so a save queued after a
	 * load sees the playlist that load stored.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always puts 0, which turns the freshness check off.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist plist = loadPlaylist(filename, maxAgeMillis);
					// Cancel is checked after the load returns, so a cancelled load ends as
					// CANCELLED_LOADING through the error broadcast, replacing the LOADING status
					// that loadPlaylist leaves.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (plist != null) {
						Playlist playlist = plist;

						if (playlist != null) {
							final Intent playlistLoadedIntent = new Intent();
		                    playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
		                    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    // The playlist is stored before the broadcast goes out, so receivers
		                    // that call getCurrentPlaylist get it.
		                    currentPlaylist = playlist;
		                    playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
		                    playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                    broadcaster.sendBroadcast(playlistLoadedIntent);
						}
					}
					else {
						final Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is STALE, NOT_FOUND or ERROR_LOADING.
                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(playlistNotLoadedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					final String playlistId = playlist.id;
					// Each resource id must be supplied: the default 0 is not a valid resource id,
					// and getStringArray throws Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so with the flag set the save still runs
					// and ends in ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;

					// A cancel that arrived before this point ends the request before any resource
					// is read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.description = playlist.description;
								expander.title = playlist.title;
								// The expander is given the source playlist's author, image URL,
								// description and title, then builds a new playlist from the four
								// arrays.
								expandedPlaylist = expander
									.expand(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}

					
					// A cancel seen on the expander overrides its result, even a non-null one.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if (expandedPlaylist == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
						else {
							// AudioService is notified with the source playlist, before
							// currentPlaylist is replaced by the expanded one.
							setStatus(PlaylistStatus.EXPANDED);
				            AudioService.onPlaylistExpanded(playlist);
							playlist = expandedPlaylist;
				            
							if (playlist != null) {
								final Intent playlistExpandedIntent = new Intent();
			                    playlistExpandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
			                    playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                    currentPlaylist = playlist;
			                    playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			                    broadcaster.sendBroadcast(playlistExpandedIntent);
							}
							
							// The save uses the expanded playlist and moves the status on from
							// EXPANDED to SAVED or ERROR_SAVING.
							if (saveAfterExpanding)
								savePlaylist(playlist, filename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);	
				// currentPlaylist is null if nothing was loaded or set, in which case savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here, because onStartCommand already acted on the cancel when the
				// intent arrived.
				; // no-op...
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued for the worker, so a
	 * cancel reaches a load or expand already in progress; stopSelf then stops the service, which
	 * leads to onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) 
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
