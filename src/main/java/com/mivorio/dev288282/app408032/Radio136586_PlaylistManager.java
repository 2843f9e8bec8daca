/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported through LocalBroadcastManager broadcasts, and progress is recorded as a
 * PlaylistStatus both in a field and in SharedPreferences. The loaded or expanded playlist is kept
 * in a static field, so callers can fetch it with getCurrentPlaylist after the service stops.
 * Cancel requests are caught in onStartCommand on the main thread, which sets a flag and cancels
 * the active loader or expander; the worker checks these afterwards and reports CANCELLED_LOADING
 * or CANCELLED_EXPANDING.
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

public class Radio136586_PlaylistManager extends IntentService {

	/**
	 * Actions and broadcasts share ACTION_BASE as prefix, which getActionPrefix exposes to other
	 * classes.
	 */
	private static final String ACTION_BASE = "com.mivorio.dev288282.app408032.Radio136586.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

	private static final String EXTRA_BASE = "com.mivorio.dev288282.app408032.PlaylistManager.extra.";
	public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE = EXTRA_BASE + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME = "com.mivorio.dev288282.app408032.Radio136586.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	/**
	 * Zero turns off the age check in loadPlaylist, which only compares when maxAgeMillis is above
	 * zero; MAX_AGE_DAY is 1000*60*60*24 = 86,400,000 ms and is the default when a load intent has
	 * no max-age extra.
	 */
	public static final int MAX_AGE_NO_UPDATE = 0;
	public static final int MAX_AGE_DAY = 1000 * 60 * 60 * 24;

	private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

	/**
	 * Static so the result outlives the service instance, which IntentService stops once its queue
	 * is empty; it is replaced after a successful load or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
	 * on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	/**
	 * Builds a load request with max age 0, so the file is read however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename){
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio136586_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, (long)MAX_AGE_NO_UPDATE);
		return intent;
	}

	public Radio136586_PlaylistManager() {
		super("Radio136586_PlaylistManager");
	}

	@Override
	public void onCreate(){
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy(){
		// Skips cancelling the loader while SAVING, because savePlaylist puts the saving loader
		// into this same field.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())){
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ((expander != null) && (expander.isPending() || expander.isRunning())){
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		if (intent != null){
			String action = intent.getAction();

			// Handled here rather than in onHandleIntent because the worker runs queued intents
			// one by one, so a queued cancel would only be seen after the current job; the intent
			// still goes to super, and onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(action)){
				cancelled = true;

				if (loader != null){
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null){
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null){
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)){
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is one day; createLoadIntent always sets it to 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, MAX_AGE_DAY);
				Playlist playlist = null;

				if ((filename != null) && !"".equals(filename)){
					playlist = loadPlaylist(filename, maxAgeMillis);
				}else{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// A cancelled loader leaves status at LOADING and makes loadPlaylist return null,
				// so this check must come before the not-loaded branch to report it as a
				// cancellation.
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())){
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null){
					if (playlist != null){
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}else{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Status is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}else if (ACTION_EXPAND.equals(action)){
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// Expansion works on the playlist already held in currentPlaylist; with none
				// loaded it fails at once with ERROR_EXPANDING.
				Playlist oldPlaylist = currentPlaylist;
				String playlistId = null;

				if (oldPlaylist != null){
					playlistId = oldPlaylist.id;
				}else{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				// Each id is read below with getStringArray, so each must name a string-array
				// resource; the default 0 names none.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off here; a null filename passes this test and
				// then makes savePlaylist report ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				}else if (oldPlaylist != null){
					final Resources res = getResources();

					if (res != null){
						// The expander starts from the old playlist's id and name and takes its
						// author, image, title and description before the new playlist is expanded
						// and built.
						expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);

						if (expander != null){
							String[] toExpand = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.author = oldPlaylist.author;
							expander.imageUrl = oldPlaylist.imageUrl;
							expander.title = oldPlaylist.title;
							expander.description = oldPlaylist.description;
							playlist = expander.expand(toExpand, titles, descriptions, trackTypes).build();
						}
					}
				}

				// The expander can be cancelled from onStartCommand or onDestroy while expand runs
				// on this thread.
				if ((expander != null) && expander.isCancelled()){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist != null){
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(oldPlaylist);
				}else{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist != null){
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

				if (saveAfterExpanding){
					savePlaylist(playlist, filename);
				}
			}else if (ACTION_SAVE.equals(action)){
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}else if (ACTION_CANCEL.equals(action)){
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Keeps the field and the stored copy in step; commit writes synchronously, so readStatus in
	 * another component sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status){
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (prefs != null){
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null){
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Every error carries the current status name, so receivers can tell a failed load, save or
	 * expand from a cancelled one; filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId){
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null){
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null){
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; otherwise the stored name is turned back
	 * into the enum with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, ContextWrapper.MODE_PRIVATE);

		if (prefs != null){
			if (prefs.contains(KEY_STATUS)){
				status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	/**
	 * Returns a playlist only when the file loads and is fresh enough; otherwise it returns null,
	 * with status set to STALE, NOT_FOUND or ERROR_LOADING, or left at LOADING on cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis){
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null){
			try{
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				if (!(loader.isCancelled() || loader.hasFailed())){
					long modifiedMillis = loader.timestamp;
					// Example: with maxAgeMillis 86,400,000 and a file timestamp 90,000,000 ms
					// before now, age exceeds the limit and status becomes STALE without the
					// playlist being read; a negative age, from a timestamp after now, is also
					// STALE.
					long age = now - modifiedMillis;

					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))){
						status = PlaylistStatus.STALE;
						setStatus(status);
					}else{
						playlist = loader.readPlaylist(this);
						status = PlaylistStatus.FRESH;
						setStatus(status);

						AudioService.onPlaylistLoaded(playlist);
					}
				}else if (loader.hasFailed()){
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}catch (FileNotFoundException e){
				status = PlaylistStatus.NOT_FOUND;
				setStatus(status);
			}catch (IOException e){
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
				setStatus(status);
			}
		}

		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename){
		if ((playlist != null) && (filename != null) && !"".equals(filename)){
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, which onDestroy leaves uncancelled while status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null){
				try{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}catch (IOException e){
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}else{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}

	/**
	 * isLoading and isSaving both count EXPANDING, so during an expansion all three helpers return
	 * true.
	 */
	static boolean isLoading(ContextWrapper context){
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context){
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context){
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	public static String getActionPrefix(){
		return ACTION_BASE;
	}
}
