/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a file through
 * Playlist.PlaylistLoader and keeps it only if its timestamp is within the requested age. An
 * expand builds a larger playlist from four string-array resources on top of the installed one,
 * and a save writes the installed playlist to a file. The installed playlist sits in a static
 * field, so expand and save only have something to work on after a successful load or a call to
 * setCurrentPlaylist. Each step records a PlaylistStatus both in a volatile field and in private
 * shared preferences, so the static query methods can report progress to other components, while a
 * CANCEL intent is caught in onStartCommand to stop a running loader or expander.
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

public class Radio78659_PlaylistManager extends IntentService {
	// action names
	public static String getActionPrefix() {return "com.mivorio.dev288282.app408032.Radio78659.PlaylistManager.";}
    
    // extra names
    private static String getExtraNamePrefix() {return "com.mivorio.dev288282.app408032.PlaylistManager.";}

    // shared preferences holding the service status
    private static String getPreferencesName() {return "com.mivorio.dev288282.app408032.Radio78659.PlaylistManager";}
    /**
     * Key under which setStatus stores the status enum name and readStatus reads it back.
     */
    private static String getStatusPrefName() {return "STATUS";} 
    
    // intents received by service
    private static String getLoadActionName() { return getActionPrefix() + "action.LOAD"; }
    private static String getExpandActionName() { return getActionPrefix() + "action.EXPAND"; }
    private static String getSaveActionName() { return getActionPrefix() + "action.SAVE"; }
    private static String getCancelActionName() { return getActionPrefix() + "action.CANCEL"; }

    // intents sent by service
    private static String getPlaylistLoadedBroadcastName() {return getActionPrefix() + "broadcast.PLAYLIST_LOADED";}
    private static String getPlaylistNotLoadedBroadcastName() {return getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";}
    private static String getPlaylistExpandedBroadcastName() {return getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";}
    private static String getPlaylistSavedBroadcastName() {return getActionPrefix() + "broadcast.PLAYLIST_SAVED";}
    private static String getErrorBroadcastName() {return getActionPrefix() + "broadcast.ERROR";}
    
    // default maximum age acceptable for a loaded playlist (one day in milliseconds)
    private static final long defaultMaxAgeMillisecs = 24L*60L*60L*1000L;
    
    // helper method to create a load intent
    static Intent buildLoadIntent(Context context, String filename) {
    	// The max-age extra is set to 0, which loadPlaylist treats as no limit, so a playlist
    	// loaded through this helper is accepted at any age; an intent without the extra gets the
    	// one-day default of 86,400,000 ms instead.
    	Intent intent = new Intent(getLoadActionName(), null, context, Radio78659_PlaylistManager.class);
    	intent.putExtra(getFilenameExtra(), filename);
    	intent.putExtra(getMaxAgeMillisecsExtra(), 0L);
    	return intent;
    }
    
    // service conditions
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
    
    /**
     * Reads the status persisted by setStatus, so it works from any component without a service
     * instance, and gives UNKNOWN when the key was never written. Enum.valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result= PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains(getStatusPrefName())) {
            result = PlaylistStatus.valueOf(prefs.getString(getStatusPrefName(), PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    // service extras
    private static String getFilenameExtra() { return getExtraNamePrefix() + "extra.FILENAME"; }
    private static String getMaxAgeMillisecsExtra() { return getExtraNamePrefix() + "extra.MAX_AGE_MILLISECS"; }
    private static String getPlaylistIdExtra() { return getExtraNamePrefix() + "extra.PLAYLIST_ID"; }
    private static String getStatusExtra() { return getExtraNamePrefix() + "extra.STATUS"; }
    private static String getFilesResIdExtra() { return getExtraNamePrefix() + "extra.FILES_RES_ID"; }
    private static String getTitlesResIdExtra() { return getExtraNamePrefix() + "extra.TITLES_RES_ID"; }
    private static String getDescriptionsResIdExtra() { return getExtraNamePrefix() + "extra.DESCRIPTIONS_RES_ID"; }
    private static String getTrackTypesResIdExtra() { return getExtraNamePrefix() + "extra.TRACK_TYPES_RES_ID"; }
    private static String getSaveAfterExpandingExtra() { return getExtraNamePrefix() + "extra.SAVE_AFTER_EXPANDING"; }
    
    // installed playlist (for loading/expanding/saving)
    private static Playlist currentPlaylist;
    
    // local broadcast sender
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Static, so it is shared by every service instance and its callers; successful loads and
     * expands replace it, and expand and save read it.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    
    // interface to various status queries
    static boolean isExpanding(ContextWrapper context) {
        // These queries read the persisted status, so they report whatever setStatus last wrote,
        // even after the service has stopped.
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
    
    // objects to manage loading and expanding operations
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    // indication that cancellation has been requested
    private volatile boolean cancelled;
    
	public Radio78659_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio78659_PlaylistManager");
	}

    @Override
    public void onCreate() {
        super.onCreate();
        
        // Every broadcast below goes through this LocalBroadcastManager, so only receivers
        // registered with it in this process get them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// do not stop a save in progress
        if(status != PlaylistStatus.SAVING 
        && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        // While SAVING, loader holds the saving loader built by savePlaylist, so it is left alone;
        // the expander is cancelled whatever the status.
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

    	super.onDestroy();
    }
    
	// method to load the playlist
    // returns null if could not load or loaded playlist was too old
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Returns a playlist only when the load succeeded and was fresh enough; every other
        // outcome returns null and leaves the reason in status.
        Playlist result = null;
        
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
    		try {
    		    // take the current time before loading
    			long currentTimestamp = System.currentTimeMillis();

    			// The timestamp was taken before this call, so time spent reading the file does
    			// not count toward the playlist's age.
    			loader.load(this, filename);
    			// A cancelled load returns null without touching status, so status keeps the value
    			// the caller set. A failed load sets ERROR_LOADING.
    			if (!loader.isCancelled() && !loader.hasFailed()) {
        	        // a timestamp in the future counts as stale
    		    	long age = currentTimestamp - loader.timestamp;
    		    	// A maxAgeMillisecs of 0 or less accepts any age. With the one-day default, a
    		    	// playlist stamped two hours ago has an age of 7,200,000 ms, within
    		    	// 86,400,000, so it is FRESH; one stamped 25 hours ago (90,000,000 ms) is
    		    	// STALE.
    		    	if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
    					result = loader.readPlaylist(this);
    					setStatus(PlaylistStatus.FRESH);
    					// make the playlist available to the audio service
    					AudioService.onPlaylistLoaded(result);
    		    	}
    		    	else {
						setStatus(PlaylistStatus.STALE);
    		    	}
    			}
    			else if (!loader.isCancelled()) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    		}
			catch (FileNotFoundException fnfe) {
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// before the general one for a missing file to be reported as NOT_FOUND rather
				// than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
    		catch (IOException e) {
    			e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
            }
    	}
    	return result;
    }

    // method to save the playlist
    private void savePlaylist(Playlist playlist, String filename) {
    	
    	// A null playlist, a null or empty filename, or an IOException all fall through to
    	// ERROR_SAVING and an error broadcast; only a completed save returns early with SAVED.
    	if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader with the saving one is what onDestroy relies on when it skips
			// cancelling loader during SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				// notify listeners that the playlist was saved
				Intent intent = new Intent();
				intent.setAction(getPlaylistSavedBroadcastName());
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(getFilenameExtra(), filename);
				broadcastManager.sendBroadcast(intent);
				return;
			}
    		catch (IOException e) {
    			e.printStackTrace();
    		}
		}			
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
    
    /**
     * The volatile field serves broadcastError and the other threads of this instance, while the
     * synchronous commit makes the value visible to readStatus callers before this method returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(getStatusPrefName(), newStatus.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Sends the current status name as the reason, so it must be called after setStatus; filename
     * and id are added only when non-null.
     */
    private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(getErrorBroadcastName());
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(getStatusExtra(), status.name());
		if (filename != null)
			intent.putExtra(getFilenameExtra(), filename);
		if (id != null)
			intent.putExtra(getPlaylistIdExtra(), id);
		broadcastManager.sendBroadcast(intent);
    }

    /**
     * Runs on the main thread for each start request before the intent is queued, so a CANCEL
     * takes effect while onHandleIntent is still busy with an earlier intent. Nothing in this
     * class sets cancelled back to false.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
    	if (intent != null) {
            if (getCancelActionName().equals(intent.getAction())) {
        		cancelled = true;
                // handle CANCEL action
            	if (loader != null)
            		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	if (expander != null)
                    expander.cancel();
            	stopSelf();
            }
    	}

    	// The CANCEL intent is still queued, but onHandleIntent has no branch for its action, so
    	// it does nothing there.
    	return super.onStartCommand(intent, flags, startId);
    }
    
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			// load the playlist
			if (getLoadActionName().equals(action)) {
				// LOADING is written first so isLoadingOrExpanding reports true for the whole
				// load, including the filename check below.
				setStatus(PlaylistStatus.LOADING);

				Playlist loadedPlaylist;
				String filename = intent.getStringExtra(getFilenameExtra());
				long maxAgeMillisecs = intent.getLongExtra(getMaxAgeMillisecsExtra(), defaultMaxAgeMillisecs);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// load the playlist
				loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

				// Cancellation is checked before the null result because a cancelled load also
				// returns null; in the other order a cancel would be reported as
				// PLAYLIST_NOT_LOADED.
				if(cancelled
				|| (loader != null && loader.isCancelled())
				|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (loadedPlaylist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getPlaylistNotLoadedBroadcastName());
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(getStatusExtra(), status.name());
					broadcastIntent.putExtra(getFilenameExtra(), filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				else if (loadedPlaylist != null){
					// broadcast the loaded playlist
					Intent broadcastIntent = new Intent();
					// The static currentPlaylist is assigned before sendBroadcast, so receivers
					// that call getCurrentPlaylist get this playlist.
					broadcastIntent.setAction(getPlaylistLoadedBroadcastName());
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// just save a reference to the loaded playlist in a static member
					currentPlaylist = loadedPlaylist;
					broadcastIntent.putExtra(getFilenameExtra(), filename);
					broadcastIntent.putExtra(getPlaylistIdExtra(), loadedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}

			// expand the playlist
			else if (getExpandActionName().equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion builds on whatever playlist a load or setCurrentPlaylist installed
				// earlier; with none it fails at once with ERROR_EXPANDING.
				final Playlist baseplaylist = currentPlaylist;

				if (baseplaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String playlistId = null;
				if (baseplaylist != null)
					playlistId = baseplaylist.id;

				Playlist expandedplaylist = null;
				
				// The four ids default to 0 when absent, so callers must pass each one for
				// getStringArray to find a string-array resource.
				int filesResId = intent.getIntExtra(getFilesResIdExtra(), 0);
				int titlesResId = intent.getIntExtra(getTitlesResIdExtra(), 0);
				int descriptionsResId = intent.getIntExtra(getDescriptionsResIdExtra(), 0);
				int trackTypesResId = intent.getIntExtra(getTrackTypesResIdExtra(), 0);
				String filename = intent.getStringExtra(getFilenameExtra());
				// A null filename passes the empty check, so with the save extra set, savePlaylist
				// later reports ERROR_SAVING after the expanded broadcast.
				boolean saveAfterExpanding
					= !"".equals(filename) 
					&& intent.getBooleanExtra(getSaveAfterExpandingExtra(), false);
				
				// expand the playlist
				if (cancelled) {
					// A cancel that arrived before this point stops the expand before any
					// resources are read.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, baseplaylist.id);
					return;
				}
				else if (baseplaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// The expander starts from the base playlist's id and title, and the lines
						// below copy the rest of its metadata.
						expander = new Playlist.PlaylistExpander(baseplaylist.id, baseplaylist.title);
						if(expander != null) {
							// get resource arrays
							String[] files 
								= res.getStringArray(filesResId);
							String[] titles
								= res.getStringArray(titlesResId);
							String[] descriptions 
								= res.getStringArray(descriptionsResId);
							String[] trackTypes 
								= res.getStringArray(trackTypesResId);
			
							// copy the original metadata
							expander.title = baseplaylist.title;
							expander.author = baseplaylist.author;
							expander.description = baseplaylist.description;
							expander.imageUrl= baseplaylist.imageUrl;
			
							// do expanding!
							expandedplaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// A cancel during expand() is reported as CANCELLED_EXPANDING even if build()
				// still returned a playlist.
				if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expandedplaylist  != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// make the playlist available to the audio service
					AudioService.onPlaylistExpanded(baseplaylist);

					// broadcast the expanded playlist
					if (expandedplaylist != null){
						Intent broadcastIntent = new Intent();
						// currentPlaylist is replaced by the expanded playlist before the
						// broadcast, so receivers and a following save or expand see the expanded
						// one.
						broadcastIntent.setAction(getPlaylistExpandedBroadcastName());
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// just save a reference to the expanded playlist in a static member
						currentPlaylist = expandedplaylist;
						broadcastIntent.putExtra(getPlaylistIdExtra(), expandedplaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// The save runs after the expanded broadcast, so listeners get
					// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
					if (saveAfterExpanding) {
						savePlaylist(expandedplaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			
			// save the playlist
			else if (getSaveActionName().equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is installed; if none, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(getFilenameExtra());
				savePlaylist(playlist, filename);
			}
		}
	}

}
