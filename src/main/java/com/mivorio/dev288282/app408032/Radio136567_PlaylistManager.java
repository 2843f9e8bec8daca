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
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results via local broadcasts.
 */
public class Radio136567_PlaylistManager extends IntentService {

	/**
	 * Created in onCreate(), which the service lifecycle runs before any onHandleIntent(), so the
	 * broadcast calls never see it null.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * Set when a cancel request has been received
	 */
	private volatile boolean cancelled;

	/**
	 * The most recently loaded or expanded playlist
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Object that loads and enriches the pattern for a playlist
	 */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Object that expands a pattern into a fully-fledged playlist
     */
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Each change is also written to SharedPreferences by setStatus(), so the static readStatus()
     * callers see it. Broadcasts send this instance value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Intent methods
    
	/**
	 * Creates an intent to create a playlist from a pattern
	 * @param context to create the intent in
	 * @param fileName name of a file that contains a pattern
	 * @return an intent
	 */
	static Intent createLoadIntent(Context context, String fileName){
		// The explicit component makes this intent reach only this service, whatever other apps
		// declare for the same action.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio136567_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// Load playlist, regardless of age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	// Methods used to access playlist manager

	/**
	 * @return whether the manager is currently loading a playlist
	 */
	static boolean isLoading(ContextWrapper context){
		// EXPANDING counts as loading as well, so callers treat an expansion as a load still in
		// progress.
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * @return whether the manager is currently expanding a playlist
	 */
	static boolean isExpanding(ContextWrapper context){
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @return whether the manager is currently saving a playlist
	 */
	static boolean isSaving(ContextWrapper context){
		// EXPANDING counts as saving too, because an expansion can end with a save when
		// EXTRA_SAVE_AFTER_EXPANDING is set.
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @return status most recently set
	 */
	static PlaylistStatus readStatus(ContextWrapper context){
		// Returns UNKNOWN until setStatus() has written a value. A stored name that matches no
		// constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The file name and the "STATUS" key must match those used in setStatus().
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev288282.app408032.Radio136567.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs !=null && prefs.contains("STATUS")){
			String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}
	
	/**
	 * @return the song list that was most recently loaded by this manager
	 */
	static Playlist getCurrentPlaylist(){
		// Static, so it is shared by every instance and caller and outlives onDestroy() for as
		// long as the process runs.
		return currentPlaylist;
	}
	
	/**
	 * Set the song list that is returned by {@link Radio136567_PlaylistManager#getCurrentPlaylist()}
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist){
		Radio136567_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	public Radio136567_PlaylistManager() {
		super("Radio136567_PlaylistManager");
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time. Cancel requests are handled
	 * in onStartCommand() so they can reach a task that is already running.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				// Load a playlist from a pattern.
				setStatus(PlaylistStatus.LOADING);
				
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day when the extra is absent. createLoadIntent() passes 0,
				// which turns the age check off.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if(fileName !=null && !"".equals(fileName)){

					// Blocks until the loader finishes, so cancellation can only be checked
					// afterwards.
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					
					// Do nothing if this loading has been cancelled
					if(cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))){
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;					
					}
					
					if(playlist != null){
						
						if(playlist != null){
							// Notify subscribers that a playlist has been loaded.
							Intent bIntent = new Intent();
							bIntent.setAction(BCAST_PLAYLIST_LOADED);
							bIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Stored before the broadcast so that receivers calling
							// getCurrentPlaylist() get the new playlist.
							Radio136567_PlaylistManager.setCurrentPlaylist(playlist);
							
							bIntent.putExtra(EXTRA_FILENAME, fileName);
							bIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							broadcaster.sendBroadcast(bIntent);
						}
						
					}else{
						// Notify subscribers that a playlist could not be loaded.						
						Intent bIntent = new Intent();
						bIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
						bIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status left by loadPlaylist() (STALE, NOT_FOUND or ERROR_LOADING)
						// tells receivers why nothing was loaded.
						bIntent.putExtra(EXTRA_STATUS, status.name());
						bIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcaster.sendBroadcast(bIntent);
					}
				}else{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {

				// Expand the currently loaded pattern
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on whatever the last load or expansion stored, so a load must
				// have succeeded first.
				Playlist pattern = currentPlaylist;
				if(pattern != null){
					
					String patternId = pattern.id;
					
					// All four resource extras are required. An id of 0 matches no resource, so
					// getStringArray() throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test, but savePlaylist() then rejects it and
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(fileName)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist playlist = null;
					if(cancelled){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pattern.id);
						return;
					}else if(pattern != null){
						Resources resources = getResources();
						if (resources != null){
							
							// Kept in a field so that onStartCommand() and onDestroy() can cancel
							// a running expansion.
							expander = new Playlist.PlaylistExpander(pattern.id, pattern.name);
							if(expander !=null){
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// The expanded playlist keeps the pattern's title, author,
								// description and image.
								expander.title = pattern.title;
								expander.author = pattern.author;
								expander.description = pattern.description;
								expander.imageUrl = pattern.imageUrl;
								
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Do nothing if this loading has been cancelled
					if(expander != null && expander.isCancelled()){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, patternId);
						return;					
					}
					
					if(playlist == null){
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, patternId);
					}else{
						setStatus(PlaylistStatus.EXPANDED);
						// Make sure the audio service knows the track filenames etc. have changed
						AudioService.onPlaylistExpanded(pattern);
						
						if(playlist != null){
							
							// Notify subscribers that a playlist has been expanded
							Intent bIntent = new Intent();
							bIntent.setAction(BCAST_PLAYLIST_EXPANDED);
							bIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Stored before the broadcast so that receivers see the expanded
							// playlist.
							Radio136567_PlaylistManager.setCurrentPlaylist(playlist);
							
							bIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							broadcaster.sendBroadcast(bIntent);
						}
					
						if(saveAfterExpanding){
							savePlaylist(playlist, fileName);
						}
					}
				}else{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);				
				}
			} else if(ACTION_SAVE.equals(action)){
				setStatus(PlaylistStatus.SAVING);

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				
				// A null current playlist or an empty or null name ends in ERROR_SAVING and an
				// error broadcast.
				savePlaylist(currentPlaylist, fileName);				
				
			} else if(ACTION_CANCEL.equals(action)){
				// Handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Enrich the raw pattern in the named file with durations etc.
	 * @return a pattern, or null if it could not be loaded or is too old
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis){
		Playlist playlist = null;
		
		// Kept in a field so that a cancel can mark it CANCELLED during the load.
		loader = new Playlist.PlaylistLoader();
		if(loader != null){
			try {
				
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				// Returns null; a failure sets ERROR_LOADING. The caller tells cancellation apart
				// from failure.
				if(loader.isCancelled() || loader.hasFailed()){
					if(loader.hasFailed()){
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}else{
					long loadedAgeMillis = now - loader.timestamp;
					
					// maxAgeMillis <= 0 turns off the age check.
					if(maxAgeMillis>0 && (loadedAgeMillis < 0 || loadedAgeMillis > maxAgeMillis)){
						setStatus(PlaylistStatus.STALE);
					}else{
						
						playlist = loader.readPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						// Make sure the audio service knows about the playlist:
						AudioService.onPlaylistLoaded(playlist);
					}
				}

			} catch (FileNotFoundException e) {
				// Fail silently (but set status)
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		
		return playlist;
	}
	
	/**
	 * Replaces the loader field, so a later cancel targets this save. Every path ends either with
	 * SAVED and its broadcast, or with ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName){
		if (playlist != null && fileName != null && !"".equals(fileName)){
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null){
				return;
			}
			try {
				loader.save(this, fileName);

				setStatus(PlaylistStatus.SAVED);
				
				// Notify subscribers that a playlist has been saved
				Intent bIntent = new Intent();
				bIntent.setAction(BCAST_PLAYLIST_SAVED);
				bIntent.addCategory(Intent.CATEGORY_DEFAULT);
				bIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcaster.sendBroadcast(bIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// If we got here there must have been an error
		setStatus(PlaylistStatus.ERROR_SAVING);			
		broadcastError(fileName, null);
	}
	
	/**
	 * commit() writes synchronously on the worker thread, so readStatus() returns the new value
	 * before the broadcast that follows is sent.
	 */
	private void setStatus(PlaylistStatus status){
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev288282.app408032.Radio136567.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs !=null){
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null){
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Notifies broadcastReceiver that an error has occurred
	 */
	private void broadcastError(String fileName, String playlistId){
		// Carries the current status. The file name and playlist id are added only when they are
		// non-null.
		Intent bIntent = new Intent();
		bIntent.setAction(BCAST_ERROR);
		bIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bIntent.putExtra(EXTRA_STATUS, status.name());
		
		if(fileName != null){
			bIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if(playlistId != null){
			bIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcaster.sendBroadcast(bIntent);						
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

    @Override
    public void onDestroy() {
    	// Ensure running loads/expansions are stopped
    	if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    }
			    	
    	if(expander != null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
		super.onDestroy();
    }
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread before the intent is queued, so a cancel reaches the task in
    	// progress instead of waiting behind it. The intent is still passed to super and queued,
    	// where onHandleIntent() ignores it.
    	if(intent != null && ACTION_CANCEL.equals(intent.getAction())){
    		cancelled = true;
    		// Ensure running loads/expansions are stopped
			if(loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			    	
	    	if(expander != null) {
	    		expander.cancel();
	    	}
    	    stopSelf();
    	}
    	return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms, which fits in int arithmetic before
	 * widening.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24*60*60*1000;

	/**
	 * This matches the prefix of the ACTION_ and BCAST_ constants but not the EXTRA_ keys, which
	 * lack "Radio136567.".
	 */
	public static String getActionPrefix(){
		return "com.mivorio.dev288282.app408032.Radio136567.PlaylistManager.";
	}

	public static final String ACTION_LOAD = 
			"com.mivorio.dev288282.app408032.Radio136567.PlaylistManager.action.LOAD";

	public static final String ACTION_EXPAND = 
			"com.mivorio.dev288282.app408032.Radio136567.PlaylistManager.action.EXPAND";

	public static final String ACTION_SAVE = 
			"com.mivorio.dev288282.app408032.Radio136567.PlaylistManager.action.SAVE";

	public static final String ACTION_CANCEL = 
			"com.mivorio.dev288282.app408032.Radio136567.PlaylistManager.action.CANCEL";

	public static final String BCAST_PLAYLIST_LOADED = 
			"com.mivorio.dev288282.app408032.Radio136567.PlaylistManager.broadcast.PLAYLIST_LOADED";

	public static final String BCAST_PLAYLIST_NOT_LOADED = 
			"com.mivorio.dev288282.app408032.Radio136567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BCAST_PLAYLIST_EXPANDED = 
			"com.mivorio.dev288282.app408032.Radio136567.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String BCAST_PLAYLIST_SAVED = 
			"com.mivorio.dev288282.app408032.Radio136567.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String BCAST_ERROR = 
			"com.mivorio.dev288282.app408032.Radio136567.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_STATUS = 
			"com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS";

	public static final String EXTRA_FILES_RES_ID = 
			"com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID";
	
	public static final String EXTRA_TITLES_RES_ID = 
			"com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_FILENAME = 
			"com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME";
	
	public static final String EXTRA_PLAYLIST_ID = 
			"com.mivorio.dev288282.app408032.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	
    
}
