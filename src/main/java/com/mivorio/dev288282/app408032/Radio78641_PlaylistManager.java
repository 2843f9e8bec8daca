/*
 * Runs playlist work on the IntentService worker thread, one intent at a time. A load intent reads
 * a playlist file through Playlist.PlaylistLoader. An expand intent rebuilds the in-memory
 * playlist from four string-array resources through Playlist.PlaylistExpander, and a save intent
 * writes the current playlist to a file. Each step records a PlaylistStatus in the volatile field
 * and in private shared preferences, so other components can poll it through getStatus and the is
 * helpers. Results go out as local broadcasts, and a successful load or expand replaces the static
 * currentPlaylist that later expand and save intents use. Cancel intents are caught in
 * onStartCommand on the main thread and flag the running loader and expander.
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

/**
 * This service loads, expands and saves playlists in the background.
 */
public class Radio78641_PlaylistManager extends IntentService {
	/**
	 * Actions and broadcasts are built on PREFIX, while extras use MASTER_PREFIX, so a receiver
	 * must match each key with the prefix it was built from.
	 */
	private	static final String	PREFIX = "com.mivorio.dev288282.app408032.Radio78641.PlaylistManager.";
	private static final String MASTER_PREFIX = "com.mivorio.dev288282.app408032.PlaylistManager.";
	
	public static final String ACTION_LOAD_PLAYLIST = PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL_PLAYLIST = PREFIX + "action.CANCEL";

	public	static final String	EXTRA_FILENAME = MASTER_PREFIX + "extra.FILENAME";
	public	static final String	EXTRA_STATUS = MASTER_PREFIX + "extra.STATUS";
	public	static final String	EXTRA_MAX_AGE_MILLISECS = MASTER_PREFIX + "extra.MAX_AGE_MILLISECS";
	public	static final String	EXTRA_PLAYLIST_ID = MASTER_PREFIX + "extra.PLAYLIST_ID";	
	public	static final String	EXTRA_FILES_RES_ID = MASTER_PREFIX + "extra.FILES_RES_ID";			// an array of file names of the files used to populate the AudioItems in the playlist
	public	static final String	EXTRA_TRACK_TYPES_RES_ID = MASTER_PREFIX + "extra.TRACK_TYPES_RES_ID";	// an array of track types of the files used to populate the AudioItems in the playlist
	public	static final String	EXTRA_TITLES_RES_ID = MASTER_PREFIX + "extra.TITLES_RES_ID";
	public	static final String	EXTRA_DESCRIPTIONS_RES_ID = MASTER_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public	static final String	EXTRA_SAVE_AFTER_EXPANDING = MASTER_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	
	// status values
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Assigned in onCreate, which runs before any intent is delivered; every result and error
	 * broadcast goes through it, so only receivers registered in this process get them.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Written by a cancel intent on the main thread and read on the worker thread, hence volatile;
	 * nothing in this class sets it back to false, so it stays set for the life of this service
	 * instance.
	 */
	volatile private boolean cancelled;

	// The current playlist in memory (it's the result of the last Load or Expand intent.)
	private static Playlist currentPlaylist;	

	// loader/parser
	volatile private Playlist.PlaylistLoader fileHandler;
	
	// playlist expander
	volatile private Playlist.PlaylistExpander expander;

	public Radio78641_PlaylistManager() {
		super("Radio78641_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		// The playlist manager runs in a background service.
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio78641_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		// A max age of 0 turns off the staleness check in loadPlaylist; without this extra,
		// onHandleIntent falls back to 24 hours.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 means ignore age of the playlist file

		return intent;
	}
	
	// get the PlaylistManager's status
	static PlaylistStatus getStatus(final ContextWrapper context) {
		// Reads the value setStatus committed, so it works without a service instance and reports
		// the last status any instance recorded; UNKNOWN is returned when nothing has been stored
		// yet.
		PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPref = context.getSharedPreferences("com.mivorio.dev288282.app408032.Radio78641.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPref != null && sharedPref.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// name; setStatus only ever stores name() values.
			statusValue = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return statusValue;
	}
	
	// the name prefix of this component
	public static String getPrefix() {
		// Same string as PREFIX.
		return "com.mivorio.dev288282.app408032.Radio78641.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Sends the current status name as EXTRA_STATUS, so callers set the specific error status
	 * before calling this; filename and playlist id are attached only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, this.status.name());
		
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

    /**
     * Updates the field and commits to shared preferences synchronously under STATUS, so a
     * getStatus call made after this returns sees the new value.
     */
    private void setStatus(final PlaylistStatus value) {
    	this.status = value;
        SharedPreferences sharedPref = getSharedPreferences("com.mivorio.dev288282.app408032.Radio78641.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPref != null)
        {
        	SharedPreferences.Editor prefEditor = sharedPref.edit();
        	if (prefEditor != null) {
        		prefEditor.putString("STATUS", value.name());
        		prefEditor.commit();
        	}
        }
    }
    
	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING; otherwise a
	 * PlaylistLoader wrapping the playlist writes it, and an IOException also ends in ERROR_SAVING
	 * with an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (!(playlist == null || filename == null || "".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);

			fileHandler = new Playlist.PlaylistLoader(playlist);

			if (fileHandler == null)
				return;
	
			try {
				fileHandler.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);

				// notify all interested listeners that the playlist was saved
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				// Returning here keeps the success path out of the shared error handling below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Returns null when the loader is cancelled or failed (a failure sets ERROR_LOADING), when the file
	 * is stale, or when loading throws.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs)
	{
		Playlist playlist = null;

		fileHandler = new Playlist.PlaylistLoader();
		if (fileHandler != null) {
			try {
				// The clock is read before loading; the file's age is this time minus the
				// timestamp the loader reports.
				long fileDate = System.currentTimeMillis();
				fileHandler.load(this, filename);
	
				// A cancelled load returns null without changing the status, leaving LOADING for
				// onHandleIntent to replace with CANCELLED_LOADING.
				if (fileHandler.isCancelled() || fileHandler.hasFailed()) {
					if (fileHandler.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				
				// Example: with maxAgeMilliSecs 86400000 and a timestamp 90000000 ms before
				// fileDate, the age exceeds the limit and the result is STALE; a timestamp later
				// than fileDate gives a negative age, which is also STALE.
				long fileAge = fileDate - fileHandler.timestamp;
				// A max age of 0 or less skips the age check.
				if (maxAgeMilliSecs > 0) {
					if (fileAge < 0 || fileAge > maxAgeMilliSecs) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}

				playlist = fileHandler.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				// AudioService learns of the playlist here, before onHandleIntent broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException fnfe) {
				// A missing file is reported as NOT_FOUND instead of ERROR_LOADING; onHandleIntent
				// passes the status on in BROADCAST_PLAYLIST_NOT_LOADED.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
 
	// the current playlist that is in memory (as the result of the last Load or Expand intent.)
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the persisted status, not the field, so they work from any component and
	 * reflect the last recorded state even after the service has stopped.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING); 
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus statusValue = getStatus(context);
		return (statusValue == PlaylistStatus.LOADING || statusValue == PlaylistStatus.EXPANDING); 
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus statusValue = getStatus(context);
		return (statusValue == PlaylistStatus.SAVING || statusValue == PlaylistStatus.EXPANDING); 
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not marked cancelled; in any other state, a pending or
		// running loader is.
		if (status != PlaylistStatus.SAVING) {
			if (fileHandler != null && (fileHandler.isPending() || fileHandler.isRunning())) {
				fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				Playlist playlist = null;
				// Without the extra, a file older than 86,400,000 ms (24 hours) counts as stale.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000); // 24 hours
				if (!(filename == null || "".equals(filename))) {
					playlist = loadPlaylist(filename, maxAge);

					// Cancellation is checked before the result, so a cancel wins even when a
					// playlist was read.
					if (cancelled || (fileHandler != null && fileHandler.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent playlistLoaded = new Intent();
							playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
							playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on a successful load, so a failed load
							// keeps the previous playlist for later expand or save intents.
							currentPlaylist = playlist;
							playlistLoaded.putExtra(EXTRA_FILENAME, filename);
							playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		
							broadcastManager.sendBroadcast(playlistLoaded);
						}
					} else {
						Intent playlistNotLoaded = new Intent();
						playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// Receivers learn the reason from the status loadPlaylist set, for example
						// STALE or NOT_FOUND.
						playlistNotLoaded.putExtra(EXTRA_STATUS, this.status.name());
						playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(playlistNotLoaded);
					}
				} else {
					// A null or empty filename never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

		    } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
		    	setStatus(PlaylistStatus.EXPANDING);
		    	
				final Playlist playlist = currentPlaylist;
				
				if (playlist != null) {
					String playlistId = playlist.id;
					
					Playlist filePlaylist = null;
					// Each resource id defaults to 0 when its extra is absent, and
					// Resources.getStringArray throws NotFoundException for an id it cannot
					// resolve, so callers must supply all four.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		
					// If the filename is zero length, don't save the playlist even if EXTRA_SAVE_AFTER_EXPANDING is true
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty string blocks saving here; a null filename passes this test
					// and is then rejected by savePlaylist with ERROR_SAVING.
					boolean savePlaylist = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// A cancel that arrived before expansion started ends the intent here, before
					// anything is built.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						// build the expanded playlist from the string array resources
						Resources res = getResources();
						if (res != null) {
							// The expander takes the current playlist's id, name, author, title,
							// image URL and description, and expand receives the arrays in the
							// order files, titles, descriptions, types.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String [] files = res.getStringArray(filesId);
								String [] titles = res.getStringArray(titlesId);
								String [] descriptions = res.getStringArray(descriptionsId);
								String [] types = res.getStringArray(typesId);

								expander.author = playlist.author;
								expander.title = playlist.title;
								expander.imageUrl = playlist.imageUrl;
								expander.description = playlist.description;
								
								filePlaylist = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}

					// A cancel during expansion takes precedence over a playlist that was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (filePlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(playlist);


						if (filePlaylist != null) {
							Intent playlistExpanded = new Intent();
							playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, filePlaylist.id);
							// The expanded playlist becomes currentPlaylist before the broadcast,
							// so receivers that call getCurrentPlaylist see it.
							currentPlaylist = filePlaylist;

							broadcastManager.sendBroadcast(playlistExpanded);
						}
						
						// Saving runs after the expanded broadcast on the same worker thread, so
						// the status moves from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING.
						if (savePlaylist) {
							savePlaylist(filePlaylist, filename);				
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No playlist has been loaded or set, so there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
		    } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
		    	setStatus(PlaylistStatus.SAVING);

		    	// A null currentPlaylist or a missing filename ends in ERROR_SAVING inside
		    	// savePlaylist.
		    	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		    } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread for each start request, so a cancel takes effect while
	 * onHandleIntent is still busy on the worker thread; the cancel intent is still passed to
	 * super and queued, where onHandleIntent does nothing with it.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				cancelled = true;
				
				if (fileHandler != null) {
					fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}

				// After stopSelf, onDestroy repeats the cancellation for a loader or expander that
				// is still pending or running.
				stopSelf();
			}
		}

        return super.onStartCommand(intent, flags, startId);
    }
}
