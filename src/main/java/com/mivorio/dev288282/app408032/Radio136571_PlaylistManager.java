/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * as a local broadcast. Every step writes a PlaylistStatus both to the volatile field and to
 * shared preferences under "STATUS", so the static isXxx queries can read the last status from any
 * context without a service instance. The loaded or expanded playlist lives in a static field
 * shared through getCurrentPlaylist/setCurrentPlaylist, and EXPAND and SAVE work on that field, so
 * a playlist must be loaded or set first. CANCEL is acted on in onStartCommand on the main thread,
 * because queued intents reach onHandleIntent one at a time; it flags the service and marks the
 * loader and expander, and the worker checks these after each step.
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

public class Radio136571_PlaylistManager extends IntentService{
	private static final String PLAYLIST_MANAGER_PREFIX="com.mivorio.dev288282.app408032.Radio136571.PlaylistManager.";
	private static final String PLAYLIST_MANAGER_EXTRA_PREFIX="com.mivorio.dev288282.app408032.PlaylistManager.extra.";
	/**
	 * Shared preferences file that holds the persisted status under the key "STATUS".
	 */
	private static final String PREFERENCES_NAME="com.mivorio.dev288282.app408032.Radio136571.PlaylistManager";
	
	/**
	 * Actions handled by onHandleIntent; CANCEL reaches the queue too but is only acted on in
	 * onStartCommand.
	 */
	static final String
	ACTION_LOAD=PLAYLIST_MANAGER_PREFIX+"action.LOAD",
	ACTION_EXPAND=PLAYLIST_MANAGER_PREFIX+"action.EXPAND",
	ACTION_SAVE=PLAYLIST_MANAGER_PREFIX+"action.SAVE",
	ACTION_CANCEL=PLAYLIST_MANAGER_PREFIX+"action.CANCEL";
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
	 * them.
	 */
	static final String
	BROADCAST_PLAYLIST_LOADED=PLAYLIST_MANAGER_PREFIX+"broadcast.PLAYLIST_LOADED",
	BROADCAST_PLAYLIST_NOT_LOADED=PLAYLIST_MANAGER_PREFIX+"broadcast.PLAYLIST_NOT_LOADED",
	BROADCAST_PLAYLIST_EXPANDED=PLAYLIST_MANAGER_PREFIX+"broadcast.PLAYLIST_EXPANDED",
	BROADCAST_PLAYLIST_SAVED=PLAYLIST_MANAGER_PREFIX+"broadcast.PLAYLIST_SAVED",
	BROADCAST_ERROR=PLAYLIST_MANAGER_PREFIX+"broadcast.ERROR";
	
	static final String
	EXTRA_STATUS=PLAYLIST_MANAGER_EXTRA_PREFIX+"STATUS",
	EXTRA_FILENAME=PLAYLIST_MANAGER_EXTRA_PREFIX+"FILENAME",
	EXTRA_MAX_AGE_MILLISECS=PLAYLIST_MANAGER_EXTRA_PREFIX+"MAX_AGE_MILLISECS",
	EXTRA_FILES_RES_ID=PLAYLIST_MANAGER_EXTRA_PREFIX+"FILES_RES_ID",
	EXTRA_TITLES_RES_ID=PLAYLIST_MANAGER_EXTRA_PREFIX+"TITLES_RES_ID",
	EXTRA_DESCRIPTIONS_RES_ID=PLAYLIST_MANAGER_EXTRA_PREFIX+"DESCRIPTIONS_RES_ID",
	EXTRA_TRACK_TYPES_RES_ID=PLAYLIST_MANAGER_EXTRA_PREFIX+"TRACK_TYPES_RES_ID",
	EXTRA_PLAYLIST_ID=PLAYLIST_MANAGER_EXTRA_PREFIX+"PLAYLIST_ID",
	EXTRA_SAVE_AFTER_EXPANDING=PLAYLIST_MANAGER_EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";

	/**
	 * 24*60*60*1000 = 86,400,000 ms, used when a LOAD intent carries no max-age extra.
	 */
	static final int
	DEFAULT_MAX_AGE_MILLIS=(24*60*60*1000);// 1 day
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives each service instance, which stops once its intent queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy touch the loader and expander on the main
	 * thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared here, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	
	public Radio136571_PlaylistManager(){
		super("Radio136571_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the saved file is accepted
	 * whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename){
		Intent intent=new Intent(ACTION_LOAD,null,context, Radio136571_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null and sets STALE when a positive max age is exceeded: with max 86,400,000 and a
	 * file timestamp 90,000,000 ms old, age > max, so nothing is read.
	 */
	private Playlist loadPlaylist(String baseFilename, long maxAgeMillis){
		Playlist result=null;
		playlistLoader=new Playlist.PlaylistLoader();
		if(playlistLoader!=null){
			try{
				// Taken before the load, so the time spent loading does not count toward the
				// file's age.
				long now=System.currentTimeMillis();
				playlistLoader.load(this, baseFilename);
				// A cancelled or failed load returns null. A cancel leaves the status as the caller
				// set it; a failure sets ERROR_LOADING.
				if(playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if(playlistLoader.isCancelled()||playlistLoader.hasFailed()) return result;
				long age=now-playlistLoader.timestamp;
				if(maxAgeMillis>0){
					// A negative age, meaning a timestamp later than now, is treated as stale too.
					if(age<0||age>maxAgeMillis){
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				result=playlistLoader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent sends the LOADED broadcast.
				AudioService.onPlaylistLoaded(result);
			}catch(FileNotFoundException e){
				setStatus(PlaylistStatus.NOT_FOUND);
			}catch(IOException e){
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; the stored value is an enum name written
	 * by setStatus.
	 */
	static PlaylistStatus getStatus(ContextWrapper context){
		PlaylistStatus result=PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences=context.getSharedPreferences(PREFERENCES_NAME, 0);
		if(sharedPreferences!=null&&sharedPreferences.contains("STATUS")) result=PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	
	public static String getActionPrefix(){
		return PLAYLIST_MANAGER_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist){
		Radio136571_PlaylistManager.currentPlaylist=playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename and an IOException all end in ERROR_SAVING plus an
	 * error broadcast; only success returns early.
	 */
	private void savePlaylist(Playlist playlist, String baseFilename){
		if((playlist!=null)&&(baseFilename!=null)&&!("".equals(baseFilename))){
			setStatus(PlaylistStatus.SAVING);
			playlistLoader=new Playlist.PlaylistLoader(playlist);
			if(playlistLoader==null) return;
			try{
				playlistLoader.save(this, baseFilename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent=new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, baseFilename);
				broadcastManager.sendBroadcast(intent);
				return;
			}catch(IOException e){
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(baseFilename, null);
	}

	/**
	 * commit() writes synchronously, so a status query made right after this call sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status){
		this.status=status;
		SharedPreferences sharedPreferences=getSharedPreferences(PREFERENCES_NAME, 0);
		if(sharedPreferences!=null){
			SharedPreferences.Editor editor=sharedPreferences.edit();
			if(editor!=null){
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status so that receivers can tell which failure or cancel occurred.
	 */
	private void broadcastError(String filename, String playlistName){
		Intent intent=new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename!=null) intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistName!=null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistName);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper){
		return getStatus(contextWrapper)==PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper){
		PlaylistStatus status = getStatus(contextWrapper);
		return (status==PlaylistStatus.LOADING||status==PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper){
		PlaylistStatus status = getStatus(contextWrapper);
		return (status==PlaylistStatus.SAVING||status==PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate(){
		super.onCreate();
		// Every broadcast in this class goes through this manager, so onCreate must run before any
		// intent is handled.
		broadcastManager=android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy(){
		// The loader is left alone while the status is SAVING, so a save in progress runs on.
		if(status!=PlaylistStatus.SAVING&&playlistLoader!=null&&(playlistLoader.isPending()||playlistLoader.isRunning())) playlistLoader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;// cancel loader
		if(playlistExpander!=null&&(playlistExpander.isPending()||playlistExpander.isRunning())) playlistExpander.cancel();// cancel expander
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent){
		if(intent!=null){
			final String action=intent.getAction();
			if(ACTION_LOAD.equals(action)){
				// Set first so that isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename=intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLIS);
				if(filename==null||"".equals(filename)){
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist newPlaylist=loadPlaylist(filename,maxAgeMillis);
				// Any cancel overrides the result, even when a playlist was read.
				if(cancelled||(playlistLoader!=null&&playlistLoader.isCancelled())||(playlistExpander!=null&&playlistExpander.isCancelled())){
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The status extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
				if(newPlaylist==null){
					Intent broadcastIntent=new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}else{
					// The shared playlist is replaced only after a successful load.
					currentPlaylist=newPlaylist;
					Intent broadcastIntent=new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}else if(ACTION_EXPAND.equals(action)){
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist=currentPlaylist;
				if(playlist==null){
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistName=playlist.id;
				int filesId=intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesId=intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String targetFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs a non-empty filename and the flag; a null filename passes this test
				// and is then turned down in savePlaylist with ERROR_SAVING.
				boolean saveAfterExpanding=!"".equals(targetFilename)&&intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist newPlaylist=null;
				if(cancelled){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}else if(playlist!=null){
					Resources resources=getResources();
					if(resources!=null){
						playlistExpander=new Playlist.PlaylistExpander(playlist.id,playlist.name);
						if(playlistExpander!=null){
							String[] files=resources.getStringArray(filesId);
							String[] titles=resources.getStringArray(titlesId);
							String[] descriptions=resources.getStringArray(descriptionsId);
							String[] trackTypes=resources.getStringArray(trackTypesId);
							playlistExpander.author=playlist.author;
							playlistExpander.imageUrl=playlist.imageUrl;
							playlistExpander.title=playlist.title;
							playlistExpander.description=playlist.description;
							// The expander copies the current playlist's metadata and builds a new
							// playlist from the four parallel resource arrays.
							newPlaylist=playlistExpander.expand(files,titles,descriptions,trackTypes).build();
						}
					}
				}
				// Checked after expand so that a cancel that arrives mid-expansion still ends as
				// CANCELLED_EXPANDING.
				if(playlistExpander!=null&&playlistExpander.isCancelled()){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,playlistName);
					return;
				}
				if(newPlaylist==null){
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,playlistName);
				}else{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if(newPlaylist!=null){
						Intent broadcastIntent=new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast so that receivers calling
						// getCurrentPlaylist get the expanded playlist.
						currentPlaylist=newPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// The save runs after the EXPANDED broadcast and moves the status on to
					// SAVING, then SAVED or ERROR_SAVING.
					if(saveAfterExpanding)savePlaylist(newPlaylist,targetFilename);
				}
			}else if(ACTION_SAVE.equals(action)){
				setStatus(PlaylistStatus.SAVING);
				final String filename=intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist,filename);
			}else if(ACTION_CANCEL.equals(action)){
				// cancelling is handled in onStartCommand
			}
		}
	}
	
 	@Override
 	public int onStartCommand(Intent intent, int flags, int startId) {
 		// This runs on the main thread at once, while onHandleIntent may be busy; the CANCEL
 		// intent is still queued by super and later does nothing there.
 		if(intent!=null&&ACTION_CANCEL.equals(intent.getAction())){
 			cancelled=true;
 			if(playlistLoader!=null) playlistLoader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
 			if(playlistExpander!=null) playlistExpander.cancel();
 			stopSelf();
 		}
 		return super.onStartCommand(intent, flags, startId);
 	}
}
