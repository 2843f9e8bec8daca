/*
 * Runs playlist loading, wildcard expansion and saving one request at a time on the IntentService
 * worker thread, and reports each outcome to the app through local broadcasts. Callers build
 * intents (createLoadIntent for loads) whose action picks the branch in onHandleIntent.
 * loadPlaylist and savePlaylist do the file work through Playlist.PlaylistLoader, and expansion
 * goes through Playlist.PlaylistExpander. Every step records a PlaylistStatus both in a field and
 * in private shared preferences, so other components can poll it through the static
 * getStatus-based checks even when no service instance exists. The loaded or expanded playlist is
 * kept in a static field shared by all instances and callers, and a cancel intent is caught in
 * onStartCommand on the main thread so it can flag work that is already running.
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

public class Radio136582_PlaylistManager extends IntentService {

	/**
	 * Default age limit used when a load intent carries no max-age extra: 86400000 ms is 24 hours.
	 * createLoadIntent overrides it with 0, which turns the check off.
	 */
	private static final long MAX_AGE_SAVED_PLAYLIST = 86400000L;
	
	// Actions this IntentService can perform
    private static final String ACTION_LOAD = "com.mivorio.dev288282.app408032.Radio136582.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev288282.app408032.Radio136582.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev288282.app408032.Radio136582.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev288282.app408032.Radio136582.PlaylistManager.action.CANCEL";
    
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev288282.app408032.Radio136582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev288282.app408032.Radio136582.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev288282.app408032.Radio136582.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev288282.app408032.Radio136582.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev288282.app408032.Radio136582.PlaylistManager.broadcast.ERROR";
    
    // Parameters to and from intents
    private static final String EXTRA_FILE_NAME = "com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        
    private static final String SHARED_PREFERENCES_NAME = "com.mivorio.dev288282.app408032.Radio136582.PlaylistManager";    
    private static final String KEY_STATUS_SHARED_PREF = "STATUS";

    /**
     * Set by a cancel intent on the main thread and read by the worker thread in onHandleIntent,
     * hence volatile. It is never reset in this class, so it stays set for the life of this
     * service instance.
     */
    private volatile boolean cancelled;
    
    /**
     * Last status set by setStatus. broadcastError copies its name into the error broadcast, so
     * each caller sets the status before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The current playlist, shared through the static accessors.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Loader of the current load or save, replaced for each request and kept in a field so
	 * onStartCommand and onDestroy can mark it cancelled from another thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	/**
	 * Expander of the current expansion, kept so a cancel intent or onDestroy can stop it while
	 * expand runs on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set in onCreate. Every broadcast goes through it, so all of them stay inside this app's
	 * process.
	 */
	private LocalBroadcastManager broadcastManager;

    public Radio136582_PlaylistManager() {
        super("Radio136582_PlaylistManager");
    }
    
    /**
     * Keep the application name implicitly defining the action prefix in one place.
     * @return a string for distinguishing this intent service's intents from those of other applications.
     */
    public static String getActionPrefix() {
    	return "com.mivorio.dev288282.app408032.Radio136582.PlaylistManager.";
    }
    
    /**
     * Set this as THE current playlist.
     * @param playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

	/**
     * Creates an intent for action ACTION_LOAD of the given file, with no age limit.
     * 
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // The intent names this service class explicitly. A max age of 0 makes loadPlaylist accept
        // the file however old it is, unlike the one-day default used when the extra is absent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio136582_PlaylistManager.class);
        intent.putExtra(EXTRA_FILE_NAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }    

    /**
     * Handle action LOAD in the provided background thread with the provided
     * parameters.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
    	
    	Playlist playlist = null;

    	playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
	        	// The time is taken before the load, so a slow load does not add its own duration
	        	// to the file's age.
	        	long now = System.currentTimeMillis();
	        	
	        	playlistLoader.load(this, fileName);
	        	
	        	// A cancelled load sets no status here and returns null. The caller's
	        	// LOADING status stays in place unless the caller changes it. A failed load
	        	// ends in ERROR_LOADING.
	        	if (!playlistLoader.isCancelled() && playlistLoader.hasFailed()) {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        	}
	        	else if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
		        		        				        	
		        	// A file older than the allowed age counts as stale
		        	long age = now - playlistLoader.timestamp;
		        	// Example: now 1,000,000 and timestamp 400,000 give an age of 600,000, which
		        	// is within the 86,400,000 default, so the file is read and marked FRESH. A
		        	// timestamp later than now gives a negative age and STALE, unless
		        	// maxAgeMillisecs is 0 or less, which accepts any age.
		        	if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
		        		playlist = playlistLoader.readPlaylist(this);
		        		// Only this branch assigns playlist. Stale, missing, failed and cancelled
		        		// loads all return null.
		        		setStatus(PlaylistStatus.FRESH);
		        		
		        		// The audio service is told before onHandleIntent makes the playlist
		        		// current and broadcasts it.
		        		AudioService.onPlaylistLoaded(playlist);
		        	}        			        		
		        	else {
		        		setStatus(PlaylistStatus.STALE);
		        	}
	        	}
	        		
			}		
	    	catch (FileNotFoundException e) {
	    		setStatus(PlaylistStatus.NOT_FOUND);
	        }
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}    	            

    	return playlist;        

    }
    
    private void setStatus(PlaylistStatus status) {
		this.status = status;

		// Persisting the status lets the static getStatus read it through any context, from other
		// components of the app.
		SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);		
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS_SHARED_PREF, status.name());
				// commit writes synchronously, so a getStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}

    }
    
    private void savePlaylist(Playlist playlist, String fileName) {
    	
		// A null playlist or a null or empty file name skips the save and falls through to
		// ERROR_SAVING and an error broadcast.
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Save this new playlist
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				// Putting the new loader in the field makes the save the target of later cancels.
				// onDestroy leaves it unmarked while the status is SAVING.
				playlistLoader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				
				Intent intent = new Intent();
    			intent.setAction(BROADCAST_PLAYLIST_SAVED);
    			intent.addCategory(Intent.CATEGORY_DEFAULT);
    			intent.putExtra(EXTRA_FILE_NAME, fileName);                    					                        			
    			broadcastManager.sendBroadcast(intent);
    			// Returning here keeps a successful save out of the error path below.
    			return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}	
		}

		// Reached for invalid arguments or an IOException from save. The status comes first
		// because broadcastError reads it.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
    	
    }

    private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers can tell which step failed from the status name, such as ERROR_SAVING or
		// CANCELLED_EXPANDING.
		intent.putExtra(EXTRA_STATUS, status.name());

		// File name and playlist id are added only when known. Callers pass null for whichever one
		// does not apply.
		if (fileName != null) {
			intent.putExtra(EXTRA_FILE_NAME, fileName);                    					                        			
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);                    					                        			                        			
		}
    	
		broadcastManager.sendBroadcast(intent);			                    		
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	
        // A loader is marked cancelled only if it is pending or running and the status is not
        // SAVING, so a save in progress is not marked cancelled. A pending or running expansion is
        // cancelled without such a check.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
        	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        if (expander != null && (expander.isPending() || expander.isRunning())) {
        	expander.cancel();
        }
        
    	super.onDestroy();    	
    }

    /**
     * 
     * @return the current playlist maintained by this service
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * 
     * @return true if presently loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		// Reads the persisted status rather than an instance field, so it works from any component
		// whether or not the service is running.
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * 
     * @return true if presently saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * 
     * @return true if this service is busy doing a time-consuming expansion
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status== PlaylistStatus.EXPANDING;
    }

    /** {@inheritDoc} */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its single worker thread with one queued intent at a time,
        // so load, expand and save requests within the service do not overlap.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {          	
            	setStatus(PlaylistStatus.LOADING);

            	String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
            	// Without the extra, the one-day default applies. createLoadIntent always sends 0,
            	// which means no age limit.
            	long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_SAVED_PLAYLIST);
            	
            	// A null or empty file name fails at once with ERROR_LOADING, without creating a
            	// loader.
            	if (fileName == null || "".equals(fileName)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(fileName, null);
            	}
            	else {	            		
                	Intent loadIntent;
                	
                	Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                	// The result is published only if the service flag, the loader and any
                	// expander left from an earlier expansion are all uncancelled. Otherwise the
                	// outcome becomes CANCELLED_LOADING, even when the load itself finished.
                	if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                		                        			
                		if (playlist == null) {
                			loadIntent = new Intent();
                			loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                			loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                			// Here status is STALE, NOT_FOUND or ERROR_LOADING.
                			loadIntent.putExtra(EXTRA_STATUS, status.name());
                			loadIntent.putExtra(EXTRA_FILE_NAME, fileName);                    					                        			                        			
                			broadcastManager.sendBroadcast(loadIntent);			                    		
                		}
                		else {
		                    if (playlist != null) {
		                    	loadIntent = new Intent();
		                    	loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		                    	loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    	// The playlist becomes current before the broadcast is sent, so
		                    	// receivers that call getCurrentPlaylist see it.
		                    	currentPlaylist = playlist;
		                    	loadIntent.putExtra(EXTRA_FILE_NAME, fileName);                    					                        			
		                    	loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);                    					                        			                        			
		    			    	broadcastManager.sendBroadcast(loadIntent);			                    		
		                    }
		    			}			                    		
                	}
                	else {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(fileName, null);                    				
                	}
            	}
            }
            else if (ACTION_EXPAND.equals(action)) {
            	// EXPAND works on the current playlist, set by an earlier LOAD or EXPAND or by
            	// setCurrentPlaylist. With none, it ends in ERROR_EXPANDING.
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	Playlist playlist = currentPlaylist;
            	if (playlist != null) {
	            	String playlistId = playlist.id;
	            	
	            	// Resource ids of the arrays to expand into
	            	int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);        		
	            	// Each id defaults to 0, which is never a valid resource id, so getStringArray
	            	// below throws Resources.NotFoundException unless all four extras are
	            	// supplied.
	            	int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);        		
	            	int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);        		
	            	int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	
	            	String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
	            	// An empty file name turns saving off. A null one keeps the flag, and
	            	// savePlaylist then ends in ERROR_SAVING.
	            	boolean saveAfterExpanding = "".equals(fileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
	            	Playlist expandedPlaylist = null;
	            	// A cancel that arrived before this request was dequeued ends it here, before
	            	// any expansion.
	            	if (cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlist.id);
	            		return;
	            	}
	            	else {
	            		// Expand wildcards into selected resources -- can take a while!
	            		Resources resources = getResources();
	            		if (resources != null) {
	            			// A new expander replaces the field, so cancels reach this expansion.
	            			expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
	            			
	            			if (expander != null) {
	            				String[] files = resources.getStringArray(resIdFiles);    			
	            				String[] titles = resources.getStringArray(resIdTitles);    			
	            				String[] descriptions = resources.getStringArray(resIdDescriptions);    			    			
	            				String[] trackTypes = resources.getStringArray(resIdTrackTypes);    			    			

	            				// Copies the playlist metadata so the expanded playlist keeps
	            				// author, title, image and description.
	            				Playlist.PlaylistExpander playlistExpander = expander;
	            				playlistExpander.author = playlist.author;
	            				playlistExpander.title = playlist.title;
	            				playlistExpander.imageUrl = playlist.imageUrl;
	            				playlistExpander.description = playlist.description;

	            				// expand runs on this worker thread and can take long. A cancel
	            				// from onStartCommand reaches it through the expander field.
	            				expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
	            			}
	            		}
	            	}
	
	            	// Cancellation is checked before the result, so a cancelled expansion is never
	            	// published, even if a playlist was built.
	            	if (expander != null && expander.isCancelled()) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlistId);                    				
	            	}
	            	else if (expandedPlaylist != null) {
	            		setStatus(PlaylistStatus.EXPANDED);            		
	            		AudioService.onPlaylistExpanded(playlist);

	            		Intent expandIntent = new Intent();
	            		expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	            		expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            		// Replaces the current playlist before the broadcast, so receivers that
	            		// read getCurrentPlaylist get the expanded one.
	            		currentPlaylist = expandedPlaylist;
	            		expandIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);                    					                        			
	            		broadcastManager.sendBroadcast(expandIntent);

	            		if (saveAfterExpanding) {
	            			// The save runs on the same worker thread after the EXPANDED
	            			// broadcast, and sends its own SAVED or error broadcast.
	            			savePlaylist(expandedPlaylist, fileName);
	            		}
	            	}
	            	else {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, playlistId);                    				
	            	}
            	}
            	else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);                    				
            	}
            }
            else if (ACTION_SAVE.equals(action)) {
            	// Saves the current playlist. A null current playlist or a missing file name gives
            	// ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILE_NAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
             	// Cancelling is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
        	final String action = intent.getAction();
        	// Cancel is handled here on the main thread, because onHandleIntent would see it only
        	// after the running request finishes. The flag and the loader and expander marks are
        	// set before stopSelf. The intent still goes to super, so it is queued and ignored by
        	// onHandleIntent.
        	if (ACTION_CANCEL.equals(action)) {
        		cancelled = true;

            	if (playlistLoader != null) {
            		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            	}
            	
            	if (expander != null) {
            		expander.cancel();
            	}
            	
            	stopSelf();
            }
        }
    	return super.onStartCommand(intent, flags, startId);
    }
    
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);		
		// With no preferences or no stored value, the result stays UNKNOWN.
		if (preferences != null && preferences.contains(KEY_STATUS_SHARED_PREF)) {
			String statusName = preferences.getString(KEY_STATUS_SHARED_PREF, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException for a name that matches no constant.
			// setStatus stores only names of existing constants.
			status = PlaylistStatus.valueOf(statusName);
		}
		
		return status;
    }
}
