/*
 * An IntentService that loads, expands and saves playlists on its worker thread, driven by LOAD,
 * EXPAND, SAVE and CANCEL intents. Each step records a PlaylistStatus in a volatile field and in
 * private SharedPreferences, so other components can query it through the static helpers even when
 * the service is not running. Results go out as local broadcasts. The static currentPlaylist is
 * replaced by the loaded and expanded broadcast helpers and read by EXPAND and SAVE, so those two
 * need a playlist already set by a load or by setCurrentPlaylist. CANCEL is caught in
 * onStartCommand on the main thread, which flags the running loader or expander and stops the
 * service.
 */
package com.mivorio.dev288282.app408032;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.mivorio.dev288282.app408032.Playlist.PlaylistExpander;
import com.mivorio.dev288282.app408032.Playlist.PlaylistLoader;
import com.mivorio.dev288282.app408032.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio136569_PlaylistManager extends IntentService {
	/**
	 * Private preferences file that holds the last status, under the single key PREF_STATUS.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev288282.app408032.Radio136569.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand and onDestroy read these fields on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Only ever set to true, so it stays true for the rest of this service instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives the service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;
	
	public Radio136569_PlaylistManager() {
		super("Radio136569_PlaylistManager");
	}

	/**
	 * Matches the start of the action and broadcast names used here; the extra keys use a shorter
	 * prefix without the Radio136569 part.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev288282.app408032.Radio136569.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist cp) {
		currentPlaylist = cp;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored. A stored string that is not a constant name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(PREF_STATUS))
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

		return result;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus s = getStatus(context);

		// EXPANDING counts as loading here and as saving in isSaving, so both report true during
		// an expansion.
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus s = getStatus(context);

		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop any processing that is ongoing
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev288282.app408032.Radio136569.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				// Extract extras sent by client
				String fileName = intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is absent. createLoadIntent always sends 0,
				// which turns the age check off.
				long maxAge = intent.getLongExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS", 
									DateUtils.DAY_IN_MILLIS);
				
				// A null or empty name fails at once. The error broadcast includes the file name
				// only when it is not null.
				if (fileName == null || "".equals(fileName)) {
					
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else {
					// loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself. It
					// returns null for anything but a fresh, readable playlist.
					Playlist p = loadPlaylist(fileName, maxAge);
					
					// Checked after loading, so a cancel that arrives mid-load wins even over a
					// playlist that was read.
					if (cancelled 
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (p != null) {
						
						broadcastPlaylistLoaded(p, fileName);
					}
					else {
						// Carries the status left by loadPlaylist, such as STALE or NOT_FOUND, so
						// receivers can tell why nothing was loaded.
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev288282.app408032.Radio136569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", fileName);
						broadcaster.sendBroadcast(broadcast);
					}
				}
			}
			else if ("com.mivorio.dev288282.app408032.Radio136569.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Local copy, so a later change to the static field cannot swap the playlist
				// during expansion.
				Playlist cp = currentPlaylist;
				
				if (cp == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					Playlist expandedPlaylist = null;
					String pid = cp.id;
					
					// Ids of four string-array resources. The default of 0 makes getStringArray
					// throw Resources.NotFoundException.
					int files_id = intent.getIntExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID", 0);
					int titles_id = intent.getIntExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descs_id = intent.getIntExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int tracktypes_id = intent.getIntExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					
					// A null name still reads the flag. With the flag true, savePlaylist then
					// reports ERROR_SAVING after the expanded broadcast.
					if (!"".equals(fileName))
						saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
		
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, cp.id);
						return;
					}
					else if (cp != null) {
						Resources r = getResources();
						
						if (r != null) {
							expander = new PlaylistExpander(cp.id, cp.title);
							
							if (expander != null) {
								String[] files = r.getStringArray(files_id);
								String[] titles = r.getStringArray(titles_id);
								String[] descs = r.getStringArray(descs_id);
								String[] trackTypes = r.getStringArray(tracktypes_id);
								
								expander.author = cp.author;
								expander.title = cp.title;
								expander.description = cp.description;
								expander.imageUrl = cp.imageUrl;
								expandedPlaylist = expander.expand(files, titles, descs, trackTypes).build();
							}
						}
					}
					
					// Tested before success, so a playlist built after a cancel is dropped and not
					// broadcast.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pid);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The service is passed the playlist before expansion. currentPlaylist
						// becomes expandedPlaylist only in the broadcast below.
						AudioService.onPlaylistExpanded(cp);
						broadcastPlaylistExpanded(expandedPlaylist);
						
						// Saving runs after the broadcast, so receivers already have the expanded
						// playlist if the save fails. It overwrites EXPANDED with SAVING, then
						// SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, fileName);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, pid);
					}
				}
			}
			else if ("com.mivorio.dev288282.app408032.Radio136569.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME");
				// Saves whatever the static field holds; a null playlist gives ERROR_SAVING.
				Playlist p = currentPlaylist;
				
				savePlaylist(p, fileName);
			}
			else if ("com.mivorio.dev288282.app408032.Radio136569.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}							
	}
	
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist result = null;

		loader = new PlaylistLoader();
		
		if (loader != null) {
			try {
				// Taken before load so the age is measured from when the request started. Example:
				// with maxAge 86400000 and a timestamp 90000000 ms earlier, age exceeds maxAge and
				// the status becomes STALE.
				long now = System.currentTimeMillis();
				
				loader.load(this, fileName);
				
				// On cancel the status stays LOADING; onHandleIntent notices the cancel through
				// loader.isCancelled and sets CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else {
					long age = now - loader.timestamp;

					// A maximum age of 0 or less disables the staleness check
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						result = loader.readPlaylist(this);
				
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told only about fresh playlists that were actually read.
						AudioService.onPlaylistLoaded(result);
					}
					else
						setStatus(PlaylistStatus.STALE);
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
		
		return result;
	}

	private void broadcastPlaylistLoaded(Playlist p, String fileName) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev288282.app408032.Radio136569.PlaylistManager.broadcast.PLAYLIST_LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending, so receivers that call getCurrentPlaylist get this playlist.
		currentPlaylist = p;
		broadcast.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", fileName);
		broadcast.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.PLAYLIST_ID", p.id);
		broadcaster.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistExpanded(Playlist p) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev288282.app408032.Radio136569.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = p;
		broadcast.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.PLAYLIST_ID", p.id);
		broadcaster.sendBroadcast(broadcast);
	}

	private void broadcastError(String fileName, String pid) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev288282.app408032.Radio136569.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the latest setStatus value, so every caller sets the error status first.
		broadcast.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			broadcast.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", fileName);
		if (pid != null)
			broadcast.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.PLAYLIST_ID", pid);
		broadcaster.sendBroadcast(broadcast);
	}

	private void savePlaylist(Playlist p, String fileName) {
		if (p == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field. Because status is SAVING, onDestroy will not cancel this
			// loader.
			loader = new PlaylistLoader(p);

			if (loader != null) {
				try {
					loader.save(this, fileName);

					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev288282.app408032.Radio136569.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", fileName);
					broadcaster.sendBroadcast(broadcast);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL reaches a loader or expander
	 * that the worker is still running. The intent is still queued by super, and onHandleIntent
	 * ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Get the action
		if (intent != null) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev288282.app408032.Radio136569.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;

				if (loader != null)
					loader.state = LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	private void setStatus(PlaylistStatus ps) {
		status = ps;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			
			if (edit != null) {
				edit.putString(PREF_STATUS, ps.name());
				// commit writes synchronously, so the stored status is current before the
				// broadcast that follows and visible to getStatus elsewhere.
				edit.commit();
			}
		}
	}

	static Intent createLoadIntent(Context c, String filename) {
		Intent i = new Intent(c, Radio136569_PlaylistManager.class);
		i.setAction("com.mivorio.dev288282.app408032.Radio136569.PlaylistManager.action.LOAD");
		i.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 means the cached playlist is used regardless of its age
		i.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return i;
	}

}
