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
 * The playlist manager builds and maintains playlists.
 * It asynchronously handles actions sent to it via startService(Intent)
 * When it has finished handling an action, it broadcasts an Intent indicating
 * that playlist action has been completed, along with the filename and/or
 * id of the playlist.
 */

public class Radio136570_PlaylistManager extends IntentService {
	
	/**
	 * Shared by every instance and thread; set from load and expand results and
	 * setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;

	/*
	 * Instance of the Playlist Loader class
	 * Must be volatile because services can
	 * be executed on several different threads.
	 */
	private volatile Playlist.PlaylistLoader loader = null;

    /*
	 * Instance of the Playlist Expander class
	 * Must be volatile because services can
	 * be executed on several different threads.
	 */
	private volatile Playlist.PlaylistExpander expander = null;

	/*
	 * Current Playlist Manager state
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/*
	 * Broadcast manager for asynchronous communications with other threads
	 */
	private LocalBroadcastManager broadcastManager;
	
	/*
	 * Flag to detect cancellation
	 */
	private volatile boolean cancelled = false;

    /**
	 * @param playlist
	 * @param playlistFileName
	 *
	 * Saves playlist to playlistFileName
	 */
	private void savePlaylist(Playlist playlist, String playlistFileName) {
		IOException ex = null;
		// A null playlist or a null or empty filename skips the save and goes straight to
		// ERROR_SAVING.
		if ( playlist != null && playlistFileName != null && !"".equals(playlistFileName) ) {
			setStatus(PlaylistStatus.SAVING);

            // Kept in the shared field; onDestroy leaves this loader alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if ( loader == null ) {
                return;
            }
            try {
                loader.save(this, playlistFileName);
                // Status is committed before the PLAYLIST_SAVED intent is built, so a receiver
                // calling getStatus sees SAVED.
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev288282.app408032.Radio136570.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", playlistFileName);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch ( IOException ie ) {
                ex = ie;
                ex.printStackTrace();
            }
		}
		// Reached on invalid arguments and on IOException; the filename extra is added only when
		// it is non-null.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFileName, null);
	}

	/**
	 * Sets the status for the playlist manager and updates
	 * the shared preferences
	 * @param pStatus
	 */
	private void setStatus(PlaylistStatus pStatus) {
		// The field is set first, then persisted so the static isLoading, isSaving and isExpanding
		// can read it. commit() writes synchronously, so the value is stored before any following
		// intent.
		status = pStatus;
		SharedPreferences playlistManagerPrefs =
			getSharedPreferences("com.mivorio.dev288282.app408032.Radio136570.PlaylistManager", MODE_PRIVATE);
		if ( playlistManagerPrefs != null ) {
			SharedPreferences.Editor editor = playlistManagerPrefs.edit();
			if ( editor != null ) {
				editor.putString("STATUS", pStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an Intent to tell other Activities
	 * that an error occurred.	
     * @param filename
     * @param playlistId
     */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev288282.app408032.Radio136570.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status field as it is at call time, so callers set the status first.
		broadcastIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS", status.name());
		if ( filename != null ) {
			broadcastIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", filename);
		}
		if ( playlistId != null ) {
			broadcastIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * @param thisContextWrapper
	 * @return whether the expander is busy
	 */
	static boolean isExpanding(ContextWrapper thisContextWrapper) {
		return ( getStatus(thisContextWrapper) == PlaylistStatus.EXPANDING ) ? true : false;
	}

	/**
	 * @param thisContextWrapper
	 * @return whether the loader is busy
	 */
	static boolean isLoading(ContextWrapper thisContextWrapper) {
		PlaylistStatus testStatus = getStatus(thisContextWrapper);
		// EXPANDING also counts as loading.
		return ( testStatus == PlaylistStatus.LOADING ||
				 testStatus == PlaylistStatus.EXPANDING ) ? true : false;
	}

	/**
	 * @param thisContextWrapper
	 * @return whether the saver is busy
	 */
	static boolean isSaving(ContextWrapper thisContextWrapper) {
		PlaylistStatus testStatus = getStatus(thisContextWrapper);
		// EXPANDING also counts as saving.
		return ( testStatus == PlaylistStatus.SAVING ||
				 testStatus == PlaylistStatus.EXPANDING ) ? true : false;
	}

	/**
	 * Returns a new Intent to load a playlist
	 * @param thisContext Context to use to create the Intent
	 * @param filename The filename associated with the playlist
	 * @return an Intent to load the playlist, regardless of its age
	 */
	static Intent createLoadIntent(Context thisContext, String filename) {
		Intent newIntent = new Intent("com.mivorio.dev288282.app408032.Radio136570.PlaylistManager.action.LOAD", null, thisContext,
				                      Radio136570_PlaylistManager.class);
		newIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the age check in loadPlaylist. Without this extra,
		// onHandleIntent defaults to one day.
		newIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return newIntent;
	}
	
	/**
	 * @param thisContextWrapper
	 * @return the Playlist Manager's status
	 */
	static PlaylistStatus getStatus(ContextWrapper thisContextWrapper) {
		PlaylistStatus tempStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences playlistManagerPrefs =
			thisContextWrapper.getSharedPreferences("com.mivorio.dev288282.app408032.Radio136570.PlaylistManager", MODE_PRIVATE);
		if ( playlistManagerPrefs != null ) {
			if ( playlistManagerPrefs.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored string is not a
				// PlaylistStatus name.
				tempStatus = PlaylistStatus.valueOf(
					playlistManagerPrefs.getString("STATUS",
							                       PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return tempStatus;
	}

	/**
	 * @return the prefix of the fully-qualified Intent action names
     * used by the PlaylistManager
	 */
	public static String getActionPrefix() {
		// Ends with a dot, so action names are this prefix plus e.g. "action.LOAD".
		return "com.mivorio.dev288282.app408032.Radio136570.PlaylistManager.";
	}

    /**
	 * Creates a Playlist Manager instance.
	 */
	public Radio136570_PlaylistManager() {
		// Calls the base class constructor with a name for the worker thread.
		super("Radio136570_PlaylistManager");
	}

	/**
	 * @param filename
	 * @param maxAgeMillis
	 * @return a playlist loaded from file whose age is
	 *         at most maxAgeMillis.
	 *         If maxAgeMillis is <= 0, any playlist file
	 *         will be loaded, regardless of age.
	 *         If the playlist is too old or its timestamp
	 *         is in the future, no playlist will be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist returnPlaylist = null;
		long ageMillis = 0L;
		long nowMillis = 0L;
		// Loads the playlist file into a Playlist and returns it
		loader = new Playlist.PlaylistLoader();
		if ( loader != null ) {
			try {
				// Sampled before load, so time spent loading does not count toward the age.
				nowMillis = System.currentTimeMillis();
				loader.load(this, filename);
				// Returns null; a cancel leaves the status set by the caller (LOADING), a failure
				// sets ERROR_LOADING.
				if ( loader.isCancelled() || loader.hasFailed() ) {
					if ( loader.hasFailed() ) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return returnPlaylist;
				}
				
				// E.g. a timestamp 1,000 ms before now with a max of 86,400,000 passes; a future
				// timestamp gives a negative age and counts as STALE.
				ageMillis = nowMillis - loader.timestamp;
				// A maxAgeMillis of 0 or less skips the age check.
				if ( maxAgeMillis > 0L ) {
					if ( ageMillis  < 0L || ageMillis  > maxAgeMillis ) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}

				returnPlaylist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(returnPlaylist);
			} catch (FileNotFoundException e) {
				// Must come before the IOException catch, its superclass, or Java rejects the
				// later catch as unreachable.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return returnPlaylist;
	}

	/**
	 * @param thisPlaylist
	 */
	static void setCurrentPlaylist(Playlist thisPlaylist) {
		currentPlaylist = thisPlaylist;
	}

	/**
	 * @return the current Playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

        // Set before any intent is handled, since onCreate runs before onStartCommand and
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while onHandleIntent runs on the worker, so CANCEL is acted on
		// here to reach a task already in progress. The volatile fields make these writes visible
		// to the worker.
		if ( intent != null ) {
			String action = intent.getAction();
			
			// If a cancel action was received, stop this service
			if ( "com.mivorio.dev288282.app408032.Radio136570.PlaylistManager.action.CANCEL".equals(action) ) {
				cancelled = true;
				if ( loader != null ) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if ( expander != null ) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		// The CANCEL intent is still queued and later reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Only cancel loading if we are not saving
		if ( status != PlaylistStatus.SAVING ) {
			if ( loader != null && ( loader.isRunning() || loader.isPending() ) ){
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status.
		if ( expander != null && ( expander.isRunning() || expander.isPending() ) ) {
				expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if ( intent != null ) {
			String action = intent.getAction();
    
			if ( "com.mivorio.dev288282.app408032.Radio136570.PlaylistManager.action.LOAD".equals(action) ) {
				// Persisted before loading so isLoading reports true during the load.
				setStatus(PlaylistStatus.LOADING);
				Long maxAgeMillis = 0L;
	
				String filename = intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME");
				// The default is one day: 24*60*60*1000 = 86,400,000 ms, which fits in an int.
				maxAgeMillis = intent.getLongExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
	
				// A null or empty filename reports ERROR_LOADING without touching the loader.
				if ( filename != null && !"".equals(filename) ) {
	
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Checked after the load returns, so a cancel yields CANCELLED_LOADING even if
					// a playlist was built. An expander left from an earlier EXPAND on this
					// instance also counts.
					if ( cancelled ||
						( loader != null && loader.isCancelled() ) ||
						( expander != null && expander.isCancelled() ) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {


                        // Null covers stale, not found, failed and IO errors.
                        if ( loadedPlaylist != null ) {
                            if ( loadedPlaylist != null ) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.mivorio.dev288282.app408032.Radio136570.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set the Playlist Manager's current playlist
                                currentPlaylist = loadedPlaylist;
                                broadcastIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", filename);
                                broadcastIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            return;
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev288282.app408032.Radio136570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // STATUS gives the reason set by loadPlaylist, such as STALE or
                            // NOT_FOUND.
                            broadcastIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                            return;
                        }
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ( "com.mivorio.dev288282.app408032.Radio136570.PlaylistManager.action.EXPAND".equals(action) ) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Create an expanded playlist. This may take a while...
				Playlist resultPlaylist = null;
				
				// Get the current playlist to expand
				Playlist workingPlaylist = Radio136570_PlaylistManager.currentPlaylist;

                // With no current playlist there is nothing to expand; the error carries neither a
                // filename nor an id.
                if ( workingPlaylist == null ) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Taken from the source playlist, so cancel and error intents name it.
                String broadcastId = workingPlaylist.id;

                Resources res = null;
				
				// All four ids must be supplied: a missing extra yields 0, which getStringArray
				// rejects with Resources.NotFoundException.
				int filesResId =
					intent.getIntExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID",
									   0);
				int titlesResId =
					intent.getIntExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID",
									   0);
				int descriptionsResId =
					intent.getIntExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									   0);
				int trackTypesResId =
					intent.getIntExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									   0);
				String filename =
					intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME");
				
				boolean saveAfterExpanding =
					intent.getBooleanExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					                       false);
				
				// If no filename was provided, don't do the save
				if ( "".equals(filename) ) {
					// A null filename passes this check; savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = false;
				}
                // Checked before the expensive expansion starts.
                if ( cancelled ) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, broadcastId);
					return;
				} else if ( workingPlaylist != null ) {
		        	res = getResources();
		        	if ( res != null ) {
                        // Stored in the field before expanding so onStartCommand or onDestroy can
                        // cancel it mid-expansion.
                        expander = new Playlist.PlaylistExpander(workingPlaylist.id, workingPlaylist.title);
						if ( expander != null ) {
                            String [] itemFiles =
								res.getStringArray(filesResId);
							String [] itemTitles =
								res.getStringArray(titlesResId);
							String [] itemDescriptions =
								res.getStringArray(descriptionsResId);
							String [] itemTrackTypes =
								res.getStringArray(trackTypesResId);

                            expander.description = workingPlaylist.description;
                            expander.imageUrl = workingPlaylist.imageUrl;
                            expander.title = workingPlaylist.title;
                            expander.author = workingPlaylist.author;
                            resultPlaylist = expander.expand(itemFiles, itemTitles, itemDescriptions, itemTrackTypes).build();
		        		}
		        	}
				}
				// Checked before the result, so a cancelled expansion reports CANCELLED_EXPANDING
				// even if it produced a playlist.
				if ( expander != null && expander.isCancelled() ) { // If cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, broadcastId);
					return;
				}
				
				if ( resultPlaylist != null ) {
					setStatus(PlaylistStatus.EXPANDED);

                    // Receives the playlist as it was before expansion; currentPlaylist becomes
                    // resultPlaylist below.
                    AudioService.onPlaylistExpanded(workingPlaylist);

                    if ( resultPlaylist != null ) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev288282.app408032.Radio136570.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set the Playlist Manager's current playlist
                        currentPlaylist = resultPlaylist;
                        broadcastIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.PLAYLIST_ID", resultPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

					// Runs after the PLAYLIST_EXPANDED intent, so receivers get that before
					// PLAYLIST_SAVED or a save error.
					if ( saveAfterExpanding ) {
						savePlaylist(resultPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, broadcastId);
					return;
				}
			} else if ( "com.mivorio.dev288282.app408032.Radio136570.PlaylistManager.action.SAVE".equals(action) ) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds at this point, the latest loaded or
				// expanded one.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME"));
			} else if ( "com.mivorio.dev288282.app408032.Radio136570.PlaylistManager.action.CANCEL".equals(action) ) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

}
