/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, keeps the result
 * in a process-wide static playlist, and reports each outcome through local broadcasts. Each step
 * records its status both in a volatile field and in private shared preferences, so other
 * components can read it through the static getStatus helpers without a service instance.
 * Expanding works from the current playlist, so a load must finish first, and an expand can chain
 * straight into a save. Cancellation arrives through onStartCommand on the main thread while
 * onHandleIntent may still be busy, so the loader, expander and cancelled flag are volatile fields
 * reachable from both threads.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio263192_PlaylistManager extends IntentService {
	
	// IntentService can perform, e.g. ACTION_LOAD playlist file,
	//	Extra parameters:
	//		a) playlist file
	//		b) max age in milliseconds
	//
	// b) ACTION_EXPAND playlist
	//		Extra parameter:
	//			a) resource ID of string array of MP3s
	//			b) resource ID of string array of titles
	//			c) resource ID of string array of descriptions
	//			d) resource ID of string array of track types
	//





	// Current playlist, shared within the process
	private static Playlist currentPlaylist;
	

	// The status of this service is also stored in shared preferences so that other components can query it
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The name is passed to IntentService, which uses it for its worker thread.
	 */
	public Radio263192_PlaylistManager() {
		super("Radio263192_PlaylistManager");
	}
	

    /**
     * Creates an intent that asks this service to load the given playlist file,
     * accepting a playlist of any age.
     *
     * @see IntentService
     */
	static Intent createLoadIntent(Context context, String file) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio263192_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, file);
        // Zero makes loadPlaylist skip the age check, whereas a load intent with no age extra at
        // all gets one day from onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }



    /**
     * Held in a field rather than a local so onStartCommand and onDestroy can mark a running load
     * or save as cancelled from another thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Loads playlist by filename, optionally only returning it if it is less than max age old.
     *
     * @param file name of file to load
     * @param maxAgeMillis maximum age of the playlist; zero or less accepts any age
     * @return list of items or null if no suitable playlist could be loaded
     */
    private Playlist loadPlaylist(String file, long maxAgeMillis) {
        Playlist list = null;


        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
        	return list;
        }

        try {
	    	// The time is taken before the load starts, so the age is measured against the moment
	    	// the request began.
	    	final long time = System.currentTimeMillis();
	    	loader.load(this, file);
	    	
	        // A cancelled or failed load returns null. A cancel leaves the status as the caller set
	        // it, normally LOADING; a failure sets ERROR_LOADING.
	        if (loader.isCancelled() || loader.hasFailed()) {
	        	if (loader.hasFailed()) {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        	}
	        	return list;
	        }

	        // For example, a playlist stamped 10:00 and a load started at 10:30 gives an age of 30
	        // minutes, which passes a one-day limit; a timestamp later than the start gives a
	        // negative age, which counts as stale.
	        final long age = time - loader.timestamp;

	        // A max age of zero or less disables the check entirely.
	        if (0 < maxAgeMillis && (age < 0 || age > maxAgeMillis)) {
	        	setStatus(PlaylistStatus.STALE);
	        	return null;
	        }

	        // The playlist is read only after the cancel, failure and age checks pass, and
	        // AudioService is told before onHandleIntent stores it as the current playlist.
	        list = loader.readPlaylist(this);
	        setStatus(PlaylistStatus.FRESH);
	        AudioService.onPlaylistLoaded(list);
        } catch (FileNotFoundException e) {
	        // FileNotFoundException is caught before IOException because it is a subclass, so a
	        // missing file reports NOT_FOUND instead of ERROR_LOADING.
	        setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
			e.printStackTrace();
	        setStatus(PlaylistStatus.ERROR_LOADING);
		}
	    return list;
    }



	
	/**
	 * Reads the status from shared preferences instead of the field, so it works from any
	 * component; it returns UNKNOWN when no status has been written yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper con) {

		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = con.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	
	/**
	 * Every action and broadcast name below starts with PREFS_NAME, which is the prefix that
	 * getActionPrefix returns.
	 */
	private static final String
		PREFS_NAME = "com.mivorio.dev288282.app408032.Radio263192.PlaylistManager",
		EXTRA_PREFIX = "com.mivorio.dev288282.app408032.PlaylistManager.extra.";
	private static final String
		ACTION_LOAD = PREFS_NAME + ".action.LOAD",
		ACTION_EXPAND = PREFS_NAME + ".action.EXPAND",
		ACTION_SAVE = PREFS_NAME + ".action.SAVE",
		ACTION_CANCEL = PREFS_NAME + ".action.CANCEL",
		EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME",
		EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS",
		EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID",
		EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
		EXTRA_STATUS = EXTRA_PREFIX + "STATUS",
		EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID",
		
		// Used by preferenes to store the current status
		PREF_STATUS = "STATUS",

		BROADCAST_PREFIX = PREFS_NAME + ".broadcast.",
		BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED",
		BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED",
		BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";



	/**
	 * For example, ACTION_LOAD is this prefix followed by "action.LOAD".
	 */
	public static String getActionPrefix() {
		return PREFS_NAME + ".";
	}
	
	static void setCurrentPlaylist(Playlist list) {
		currentPlaylist = list;
	}

	
	
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    
	private LocalBroadcastManager broadcastManager;
	
	@Override
	public void onCreate() {
		super.onCreate();

		// Broadcasts go through LocalBroadcastManager, so only receivers inside this process get
		// them.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
    	// A save in progress is not cancelled, so the file write can finish; an expansion is
    	// cancelled whatever the status.
    	if (status != PlaylistStatus.SAVING) {
	    	if (loader != null && (loader.isPending() || loader.isRunning())) {
	    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
    	}
    	if (expander != null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set first, so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
		        
		        final String filename = intent.getStringExtra(EXTRA_FILENAME);
		        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

		        Playlist list = null;
		        // A null or empty filename skips the load and reports ERROR_LOADING.
		        if (filename != null && !"".equals(filename)) {
		        	list = loadPlaylist(filename, maxAge);

					// Cancellation is checked before the result, so a cancelled load is reported
					// as CANCELLED_LOADING even if it returned a playlist.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (list != null) {
				        // Store the playlist and broadcast that it's loaded
				        if (list != null) {
					        Intent broadcast = new Intent();
					        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					        
					        // The static playlist is replaced before the broadcast, so a receiver
					        // that calls getCurrentPlaylist sees the new list.
					        currentPlaylist = list;
					        broadcast.putExtra(EXTRA_FILENAME, filename);
					        broadcast.putExtra(EXTRA_PLAYLIST_ID, list.id);

					        broadcastManager.sendBroadcast(broadcast);
				        }
					} else {
						Intent broadcast = new Intent();
				        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				        
				        // Carries STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
				        broadcast.putExtra(EXTRA_STATUS, status.name());
				        broadcast.putExtra(EXTRA_FILENAME, filename);
				        broadcastManager.sendBroadcast(broadcast);
					}
		        } else {
			        setStatus(PlaylistStatus.ERROR_LOADING);
			        broadcastError(filename, null);
		        }
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist list = null;
				// A local copy keeps the base fixed even if setCurrentPlaylist runs during the
				// expansion.
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null) {
					String id = basePlaylist.id;

					// A missing resource extra defaults to zero.
					final int filesResource = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResource = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResource = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResource = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveAsFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag set and a non-empty filename; a null filename passes
					// this test, and savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(saveAsFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before the expansion began stops here without touching
					// the current playlist.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Stored in the field so onStartCommand and onDestroy can cancel it
							// while expand runs.
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
							if (expander != null) {
								String[] mediaFiles = res.getStringArray(filesResource);
								String[] titles = res.getStringArray(titlesResource);
								String[] descriptions = res.getStringArray(descriptionsResource);
								String[] trackTypes = res.getStringArray(trackTypesResource);


								// The expanded playlist keeps the base playlist's title, author,
								// description and image.
								expander.title = basePlaylist.title;
								expander.author = basePlaylist.author;
								expander.description = basePlaylist.description;
								expander.imageUrl = basePlaylist.imageUrl;

								list = expander.expand(mediaFiles, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancel during expansion wins over any result, and the current playlist
					// stays unchanged.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else {
						if (list != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the base playlist, not the expanded one.
							AudioService.onPlaylistExpanded(basePlaylist);

							// Broadcast the expanded playlist
							if (list != null) {
						        Intent broadcast = new Intent();
						        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						        
						        currentPlaylist = list;
						        broadcast.putExtra(EXTRA_PLAYLIST_ID, list.id);
						        
						        broadcastManager.sendBroadcast(broadcast);
							}

					        // The save runs on the same worker thread, so the status moves from
					        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					        if (saveAfterExpanding) {
					        	savePlaylist(list, saveAsFilename);
					        }
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						}
					}
				} else {
					// Without a loaded base playlist there is nothing to expand, so the error
					// broadcast carries no filename or playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}


			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or an empty filename makes savePlaylist report
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns right after the SAVED broadcast; every other path, including invalid arguments and
	 * write failures, falls through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist list, String filename) {
		// Save the playlist to the given file
		if (list != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
	    	// This replaces the loader field, and because the status is SAVING, onDestroy leaves
	    	// it running.
	    	loader = new Playlist.PlaylistLoader(list);
	    	if (loader == null) { return; }
	    	try {
		    	loader.save(this, filename);
		    	
		        setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
		        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		        broadcast.putExtra(EXTRA_FILENAME, filename);

		        broadcastManager.sendBroadcast(broadcast);
		        
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field serves this instance, and commit writes the preferences synchronously, so status
	 * readers see the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus stat) {
		status = stat;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREF_STATUS, stat.name());
				edit.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        
        // The status is read after the caller's setStatus, so receivers learn the reason, such as
        // CANCELLED_EXPANDING or ERROR_SAVING.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcastManager.sendBroadcast(broadcast);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Like the two helpers below, this reads the stored status, so it needs no running service
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		final PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		final PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancel is handled here because onHandleIntent processes queued intents one at a
            // time, so a cancel queued behind a long load would only run after that load had
            // ended.
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;

            	if (loader != null) {
            		// The state is set directly, and loadPlaylist sees it through isCancelled once
            		// load returns.
            		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (expander != null) {
            		expander.cancel();
            	}
            	
            	stopSelf();
            }
        }
        

        // The cancel intent is still passed to super, so it is queued and reaches onHandleIntent,
        // which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
