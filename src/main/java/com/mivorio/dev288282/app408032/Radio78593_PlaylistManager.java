/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so the static getStatus helpers let other
 * components see progress without binding to the service. The playlist last loaded or expanded
 * lives in a static field that save and expand read, so one of those, or setLoadedPlaylist, must
 * run first. Cancel intents are caught in onStartCommand on the main thread, which flags the
 * running loader or expander and stops the service.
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

public class Radio78593_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX = "com.mivorio.dev288282.app408032.Radio78593.PlaylistManager." ;
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD" ;
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE" ;
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND" ;
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL" ;
	
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast." ;
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED" ;
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED" ;
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED" ;
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED" ;
	public static final String BROADCAST_ERROR= BROADCAST_PREFIX + "ERROR" ;
	
	private static final String PREFS_NAME = "com.mivorio.dev288282.app408032.Radio78593.PlaylistManager" ;
	private static final String PREFS_STATUS = "STATUS" ;
	
	public static final String EXTRA_FILENAME = "com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME" ;
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID" ;
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID" ;
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID" ;
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID" ;
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING" ;
	public static final String EXTRA_STATUS = "com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS" ;
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS" ;
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.PLAYLIST_ID" ;
	
	/**
	 * Shared by every instance of the service and by callers of the static accessors; load and
	 * expand replace it on success, and save and expand read it.
	 */
	private static Playlist loadedPlaylist ;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager ;

	/**
	 * The loader, expander, cancel flag and status are volatile because onStartCommand and
	 * onDestroy touch them on the main thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader ;
	private volatile Playlist.PlaylistExpander expander ;
	private volatile boolean cancelled ;
	/**
	 * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
	 * broadcast report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN ;
	
	public Radio78593_PlaylistManager() {
		super( "Radio78593_PlaylistManager" ) ;
	}

	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, so any file that loads without
	 * failure is used; intents without this extra fall back to one day.
	 */
	static Intent createLoadIntent( Context context, String filename ) {
		Intent intent = new Intent( ACTION_LOAD, null, context, Radio78593_PlaylistManager.class );

		intent.putExtra( EXTRA_FILENAME, filename ) ;
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L ) ;
		
		return intent;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX ;
	}
	
	/**
	 * Reads the status persisted by setStatus, giving UNKNOWN when nothing has been stored yet;
	 * setStatus stores it as status.name(), which valueOf turns back into the constant.
	 */
	static PlaylistStatus getStatus( ContextWrapper context ) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN ;
		
		SharedPreferences prefs = context.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE ) ;
		if( prefs != null ) {
			if( prefs.contains( PREFS_STATUS ) ) {
				status = PlaylistStatus.valueOf( prefs.getString( PREFS_STATUS, PlaylistStatus.UNKNOWN.name() ) ) ;
			}
		}
		
		return status ;
	}
	
	static boolean isExpanding( ContextWrapper context ) {
		PlaylistStatus status = getStatus( context ) ;
		return status == PlaylistStatus.EXPANDING ;
	}
	
	static boolean isLoadingOrExpanding( ContextWrapper context ) {
		PlaylistStatus status = getStatus( context ) ;
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING ;
	}
	
	static boolean isSavingOrExpanding( ContextWrapper context ) {
		PlaylistStatus status = getStatus( context ) ;
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING ;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist ;
	}
	
	static void setLoadedPlaylist( Playlist playlist ) {
		loadedPlaylist = playlist ;
	}
	
	/**
	 * commit writes synchronously, so once this returns, getStatus in any component sees the new
	 * value.
	 */
	private void setStatus( PlaylistStatus status ) {
		this.status = status ;
		
		SharedPreferences prefs = this.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE ) ;
		if( prefs != null ) {
			SharedPreferences.Editor edit = prefs.edit() ;
			if( edit != null ) {
				edit.putString( PREFS_STATUS, status.name() ) ;
				edit.commit() ;
			}
		}
	}
	
	/**
	 * Returns a playlist only when the loader ran without cancellation or failure and its data is
	 * young enough; otherwise returns null with status set by the branch taken. A cancelled load
	 * that did not fail leaves status at LOADING for onHandleIntent to replace.
	 */
	private Playlist loadPlaylist( String filename, long age ) {
		Playlist playlist = null ;
		
		// Stored in the field, not a local, so a cancel intent or onDestroy can reach the running
		// load.
		loader = new Playlist.PlaylistLoader() ;
		if( loader != null ) {
			try {
				long loadTime = System.currentTimeMillis() ;
				loader.load( this, filename ) ;
				// Skip the result if the load was cancelled or failed
				if( !loader.isCancelled() && !loader.hasFailed() ) {
					long loaderAge = loadTime - loader.timestamp ;
					// An age of 0 or less accepts any timestamp. With age 86,400,000 and a
					// loader.timestamp 7,200,000 ms older than loadTime, loaderAge is 7,200,000,
					// so the data is FRESH; a timestamp later than loadTime gives a negative
					// loaderAge and counts as STALE.
					if( age <= 0L || ( loaderAge >= 0L && loaderAge <= age ) ) {
						playlist = loader.readPlaylist( this ) ;
						setStatus( PlaylistStatus.FRESH ) ;
						// AudioService hears of the new playlist here, before onHandleIntent
						// checks for cancellation or sends its broadcast.
						AudioService.onPlaylistLoaded( playlist ) ;
					} else {
						setStatus( PlaylistStatus.STALE ) ;
					}
				} else if( loader.hasFailed() ) {
					setStatus( PlaylistStatus.ERROR_LOADING ) ;
				}
			} catch( FileNotFoundException e ) {
				// This catch precedes the IOException one because FileNotFoundException is a
				// subclass of it.
				setStatus( PlaylistStatus.NOT_FOUND ) ;
			} catch( IOException e ) {
				e.printStackTrace() ;
				setStatus( PlaylistStatus.ERROR_LOADING ) ;
			}
		}
		
		return playlist ;
	}
	
	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
	 * broadcast; a successful save ends with SAVED and a PLAYLIST_SAVED broadcast carrying the
	 * filename.
	 */
	private void savePlaylist( Playlist playlist, String filename ) {
		if( playlist == null || filename == null || "".equals( filename ) ) {
			setStatus( PlaylistStatus.ERROR_SAVING ) ;
			broadcastError( filename, null ) ;
			
		} else {
			setStatus( PlaylistStatus.SAVING ) ;
			
			// Reuses the loader field, so a cancel intent arriving mid-save sets this save
			// loader's state, while onDestroy leaves it alone as long as status is SAVING.
			loader = new Playlist.PlaylistLoader( playlist ) ;
			if( loader != null ) {
				try {
					loader.save( this, filename ) ;
					setStatus( PlaylistStatus.SAVED ) ;

					// Broadcast playlist saved
					Intent intent = new Intent() ;
					intent.setAction( BROADCAST_PLAYLIST_SAVED ) ;
					intent.addCategory( Intent.CATEGORY_DEFAULT ) ;
					intent.putExtra( EXTRA_FILENAME, filename ) ;
					broadcastManager.sendBroadcast( intent ) ;
					
				} catch( IOException e ) {
					e.printStackTrace() ;
					setStatus( PlaylistStatus.ERROR_SAVING ) ;
					broadcastError( filename, null ) ;
				}
			}
		}
	}
	
	/**
	 * Sends the current status field rather than a parameter, so callers set the failure status
	 * first; filename and playlist id are added only when non-null.
	 */
	private void broadcastError( String filename, String playlistId ) {
		Intent intent = new Intent() ;
		intent.setAction( BROADCAST_ERROR ) ;
		intent.addCategory( Intent.CATEGORY_DEFAULT ) ;
		intent.putExtra( EXTRA_STATUS, status.name() ) ;
		if( filename != null ) {
			intent.putExtra( EXTRA_FILENAME, filename ) ;
		}
		if( playlistId != null ) {
			intent.putExtra( EXTRA_PLAYLIST_ID, playlistId ) ;
		}
		broadcastManager.sendBroadcast( intent ) ;
	}
	
	@Override
	public void onCreate() {
		super.onCreate() ;
		
		// Obtained here because onCreate runs before any intent reaches onStartCommand or
		// onHandleIntent, which both depend on this manager.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance( this ) ;
	}
	
	@Override
	public void onDestroy() {
		// While status is SAVING, teardown leaves the loader's state untouched; a pending or
		// running load or expansion is cancelled.
		if( status != PlaylistStatus.SAVING && loader != null && ( loader.isPending() || loader.isRunning() ) ) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED ;
		}
		if( expander != null && ( expander.isPending() || expander.isRunning() ) ) {
			expander.cancel() ;
		}

		super.onDestroy() ;
	}
	
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		if( intent != null ) {
			String action = intent.getAction() ;
			if( ACTION_CANCEL.equals( action ) ) {
				// Nothing in this class resets the flag, so later load and expand intents handled
				// by this service instance report CANCELLED_LOADING or CANCELLED_EXPANDING.
				cancelled = true ;
				if( loader != null ) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED ;
				}
				if( expander != null ) {
					expander.cancel() ;
				}
				
				stopSelf() ;
			}
		}
		
		return super.onStartCommand( intent, flags, startId ) ;
	}

	@Override
	protected void onHandleIntent( Intent intent ) {
		if( intent != null ) {
			
			final String action = intent.getAction() ;
			
			if( ACTION_LOAD.equals( action ) ) {
				setStatus( PlaylistStatus.LOADING ) ;
				
				String filename = intent.getStringExtra( EXTRA_FILENAME ) ;
				// Without the extra, the maximum age is one day: 24 × 60 × 60 × 1000 = 86,400,000
				// ms.
				long age = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L ) ;
				
				if( filename == null || "".equals( filename ) ) {
					setStatus( PlaylistStatus.ERROR_LOADING ) ;
					broadcastError( filename, null ) ;
					
				} else {
					Playlist playlist = loadPlaylist( filename, age ) ;
					// Cancellation is checked after the load and wins over its result: a playlist
					// already read and passed to AudioService is not stored or broadcast, and
					// status ends as CANCELLED_LOADING.
					if( cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) ) {
						setStatus( PlaylistStatus.CANCELLED_LOADING ) ;
						broadcastError( filename, null ) ;
						
					} else {
						if( playlist != null ) {
							// Broadcast playlist loaded
							if( playlist != null ) {
								Intent broadcastIntent = new Intent() ;
								broadcastIntent.setAction( BROADCAST_PLAYLIST_LOADED ) ;
								broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT ) ;
								// Set before sending so receivers calling getLoadedPlaylist see
								// the new playlist.
								loadedPlaylist = playlist ;
								broadcastIntent.putExtra( EXTRA_FILENAME, filename ) ;
								broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id ) ;
								broadcastManager.sendBroadcast( broadcastIntent ) ;
							}

						} else {
							// Broadcast playlist not loaded
							Intent i = new Intent() ;
							i.setAction( BROADCAST_PLAYLIST_NOT_LOADED ) ;
							i.addCategory( Intent.CATEGORY_DEFAULT ) ;
							// Tells why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING.
							i.putExtra( EXTRA_STATUS, status.name() ) ;
							i.putExtra( EXTRA_FILENAME, filename ) ;
							broadcastManager.sendBroadcast( i ) ;
						}
					}
				}
				
			} else if( ACTION_SAVE.equals( action ) ) {
				setStatus( PlaylistStatus.SAVING ) ;
				
				// Save writes whatever the static field holds, not data from the intent; a null
				// field fails as ERROR_SAVING inside savePlaylist.
				Playlist playlist = loadedPlaylist ;
				String filename = intent.getStringExtra( EXTRA_FILENAME ) ;
				savePlaylist( playlist, filename ) ;
				
			} else if( ACTION_EXPAND.equals( action ) ) {
				setStatus( PlaylistStatus.EXPANDING ) ;
				
				Playlist playlist = loadedPlaylist ;
				if( playlist == null ) {
					setStatus( PlaylistStatus.ERROR_EXPANDING ) ;
					broadcastError( null, null ) ;
					return ;
				}
				String playlistId = playlist.id ;

				// The four string-array resource ids come from the intent, each defaulting to 0
				// when its extra is absent.
				int filesId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 ) ;
				int titlesId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 ) ;
				int descriptionsId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 ) ;
				int trackTypesId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 ) ;
				String filename = intent.getStringExtra( EXTRA_FILENAME ) ;
				// save is true only when the save extra is true and the filename is not the empty
				// string; a missing filename still passes this test and then fails inside
				// savePlaylist with ERROR_SAVING.
				boolean save = ! "".equals( filename ) ;
				save = save && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ) ;
				
				Playlist expanded = null ;

				// A cancel that arrived before this point skips the resource reads and the
				// expansion.
				if( cancelled ) {
					setStatus( PlaylistStatus.CANCELLED_EXPANDING ) ;
					broadcastError( null, playlistId ) ;
					return ;
					
				} else if( playlist != null ) {
					Resources res = getResources() ;
					if( res != null ) {
						expander = new Playlist.PlaylistExpander( playlist.id, playlist.name ) ;
						if( expander != null ) {
							String[] files = res.getStringArray( filesId ) ;
							String[] titles = res.getStringArray( titlesId ) ;
							String[] descriptions = res.getStringArray( descriptionsId ) ;
							String[] trackTypes = res.getStringArray( trackTypesId ) ;
							
							// The expanded playlist takes its title, author, description and image
							// from the source playlist.
							expander.title = playlist.title ;
							expander.author = playlist.author ;
							expander.description = playlist.description ;
							expander.imageUrl = playlist.imageUrl ;
							
							expanded = expander.expand( files, titles, descriptions, trackTypes ).build() ;
						}
					}
				}
				
				// Cancellation during expansion is checked before the result, so even a built
				// playlist is dropped with CANCELLED_EXPANDING.
				if( expander != null && expander.isCancelled() ) {
					setStatus( PlaylistStatus.CANCELLED_EXPANDING ) ;
					broadcastError( null, playlistId ) ;
					
				} else {
					if( expanded != null ) {
						setStatus( PlaylistStatus.EXPANDED ) ;
						
						// AudioService receives the source playlist here, not the expanded one.
						AudioService.onPlaylistExpanded( playlist ) ;
						
						if( expanded != null ) {
							// Broadcast playlist expanded
							Intent broadcastIntent = new Intent() ;
							broadcastIntent.setAction( BROADCAST_PLAYLIST_EXPANDED ) ;
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT ) ;
							// The expanded playlist replaces the shared one before the broadcast,
							// so later save or expand intents work on it.
							loadedPlaylist = expanded ;
							broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, expanded.id ) ;
							broadcastManager.sendBroadcast( broadcastIntent ) ;
						}
						
						if( save ) {
							// Runs after the expanded broadcast; savePlaylist sends its own saved
							// or error broadcast, moving status from EXPANDED to SAVING and then
							// SAVED or ERROR_SAVING.
							savePlaylist( expanded, filename ) ;
						}
					} else {
						setStatus( PlaylistStatus.ERROR_EXPANDING ) ;
						broadcastError( null, playlistId ) ;
					}
				}
				
			} else if( ACTION_CANCEL.equals( action ) ) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

}
