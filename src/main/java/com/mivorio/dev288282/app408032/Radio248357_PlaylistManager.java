/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records its progress with setStatus,
 * which keeps the status in a volatile field and also writes it to SharedPreferences, so the
 * static helpers such as getStatus and isLoadingOrExpanding can read it without a service
 * instance. A successful load or expand stores its result in the static currentPlaylist. Expand
 * and save read that playlist, so one of them needs an earlier load or a setCurrentPlaylist call.
 * Cancel requests are handled in onStartCommand on the main thread, so they take effect while the
 * worker is still busy.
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

public class Radio248357_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives a single service instance; a successful load or expand, or
	 * setCurrentPlaylist, replaces it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Loader and expander are volatile because the worker thread writes them while onStartCommand
	 * and onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel request and never reset, so every later load or expand handled by the
	 * same instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * broadcastError and the not-loaded broadcast read this field, so it must be set before they
	 * run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio248357_PlaylistManager() {
		super("Radio248357_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which only applies it when
	 * maxAge > 0; an intent without this extra gets 86400000 ms instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Radio248357_PlaylistManager.ACTION_LOAD, null, context, Radio248357_PlaylistManager.class);
		intent.putExtra(Radio248357_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Radio248357_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on cancel, failure, stale data, missing file or IO error. Status stays LOADING
	 * when the loader cancels without an exception; a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return playlist;
		try {
			// The time is taken before load runs, so the playlist's age is measured from when the
			// request started.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled()) return playlist;
			if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			long playlistAge = now - loader.timestamp;
			// Example: with maxAge 86400000 and a timestamp 90000000 ms before now, the age is
			// greater than maxAge, so the result is STALE; a timestamp later than now gives a
			// negative age and is also STALE.
			if (maxAge > 0L && (playlistAge < 0L || playlistAge > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told about the playlist here, before onHandleIntent sends the loaded
			// broadcast.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
			return playlist;
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return playlist;
		}
	}

	/**
	 * Reads the persisted status, so any component can call it; it gives UNKNOWN when the key has
	 * never been written.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(Radio248357_PlaylistManager.PREFS_PLAYLIST_MANAGER, Radio248357_PlaylistManager.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getActionPrefix() { return "com.mivorio.dev288282.app408032.Radio248357.PlaylistManager."; }

	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	/**
	 * Receivers must match these exact strings. Actions and broadcasts use getActionPrefix, while
	 * extras use their own shorter prefix.
	 */
	static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_FILENAME = "com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * This is the same key that getStatus looks up by its literal value.
	 */
	static final String PREF_STATUS = "STATUS";
	static final String PREFS_PLAYLIST_MANAGER = "com.mivorio.dev288282.app408032.Radio248357.PlaylistManager";

	/**
	 * Bad input leads to ERROR_SAVING and an error broadcast without creating a loader. Otherwise
	 * the status goes SAVING, then SAVED, and the saved broadcast carries the filename.
	 */
	private void savePlaylist(Playlist playlistToSave, String filenameToSave) {
		if ((playlistToSave == null) || (filenameToSave == null) || "".equals(filenameToSave)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filenameToSave, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field; while the status is SAVING, onDestroy leaves this loader
		// alone.
		loader = new Playlist.PlaylistLoader(playlistToSave);
		if (loader == null) return;

		try {
			loader.save(this, filenameToSave);
			setStatus(PlaylistStatus.SAVED);
			Intent replyIntent = new Intent();
			replyIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
			replyIntent.putExtra(EXTRA_FILENAME, filenameToSave);
			broadcastManager.sendBroadcast(replyIntent);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filenameToSave, null);
		}
	}

	private LocalBroadcastManager broadcastManager;

	/**
	 * commit writes synchronously, so the new status is stored before any broadcast that follows,
	 * and a receiver calling getStatus sees it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences(PREFS_PLAYLIST_MANAGER, Radio248357_PlaylistManager.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The extras come from the current status field, so callers set the status first; filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent replyIntent = new Intent();
		replyIntent.setAction(BROADCAST_ERROR);
		replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		replyIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) replyIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) replyIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(replyIntent);
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * These helpers read the last persisted status, so if the service stops mid-task they can
	 * still report LOADING or EXPANDING.
	 */
	static boolean isExpanding(ContextWrapper context) { return getStatus(context) == PlaylistStatus.EXPANDING; }

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast uses this manager, and it exists before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Otherwise a pending or running loader is cancelled
		// by writing its state directly, while the expander uses cancel().
		if (status == PlaylistStatus.SAVING) {}
		else {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			Playlist playlistToLoad = null;
			final String filenameToLoad = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, a playlist older than 86400000 ms is treated as stale.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filenameToLoad == null || "".equals(filenameToLoad)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filenameToLoad, null);
				return;
			}

			// loadPlaylist has already set FRESH, STALE, NOT_FOUND or ERROR_LOADING, or left
			// LOADING if the loader was cancelled.
			playlistToLoad = loadPlaylist(filenameToLoad, maxAgeMillisecs);
			// These three cancel checks come before the result is used, so a cancel overrides a
			// loaded playlist and currentPlaylist is left unchanged.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filenameToLoad, null);
				return;
			}

			if ((loader != null) && loader.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filenameToLoad, null);
				return;
			}

			// The expander field remains from an earlier expand, so a cancelled expand in this
			// instance also makes this load report CANCELLED_LOADING.
			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filenameToLoad, null);
				return;
			}

			if (playlistToLoad != null) {
				if (playlistToLoad != null) {
					Intent replyIntent = new Intent();
					replyIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced only on this success path.
					currentPlaylist = playlistToLoad;
					replyIntent.putExtra(EXTRA_FILENAME, filenameToLoad);
					replyIntent.putExtra(EXTRA_PLAYLIST_ID, playlistToLoad.id);
					broadcastManager.sendBroadcast(replyIntent);
				}
			}
			else {
				Intent replyIntent = new Intent();
				replyIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries STALE, NOT_FOUND or ERROR_LOADING.
				replyIntent.putExtra(EXTRA_STATUS, status.name());
				replyIntent.putExtra(EXTRA_FILENAME, filenameToLoad);
				broadcastManager.sendBroadcast(replyIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Expansion always starts from the current playlist, so a load or setCurrentPlaylist
			// must come first.
			Playlist playlistToExpand = getCurrentPlaylist();
			if (playlistToExpand == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			final String playlistId = playlistToExpand.id;

			// All four array resource ids are needed; a missing extra gives 0, which
			// getStringArray cannot resolve.
			final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
			// Only an empty filename turns saving off. For example, a null filename with the flag
			// true still saves, and savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filenameToSave) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist expandedPlaylist = null;
			// A cancellation is reported here, and the checks below are skipped
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand.id);
				return;
			}
			else if (playlistToExpand != null) {
				Resources resources = getResources();
				if (resources != null) {
					// The expander gets the source playlist's id and title, then its description,
					// image URL and author. The four arrays are passed in the order files, titles,
					// descriptions, track types.
					expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
					if (expander != null) {
						final String[] filesArray = resources.getStringArray(filesResourceId);
						final String[] titlesArray = resources.getStringArray(titlesResourceId);
						final String[] descriptionsArray = resources.getStringArray(descriptionsResourceId);
						final String[] trackTypesArray = resources.getStringArray(trackTypesResourceId);
						expander.description = playlistToExpand.description;
						expander.imageUrl = playlistToExpand.imageUrl;
						expander.author = playlistToExpand.author;
						expander.title = playlistToExpand.title;
						expandedPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
					}
				}
			}

			// A cancel that arrives during expansion throws away the expanded result and keeps the
			// old currentPlaylist.
			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			else {
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the playlist as it was before expansion, while
					// currentPlaylist becomes the expanded one.
					AudioService.onPlaylistExpanded(playlistToExpand);
					if (expandedPlaylist != null) {
						Intent replyIntent = new Intent();
						replyIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						replyIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(replyIntent);
					}

					// Saving runs after the expanded broadcast, so the status goes EXPANDED,
					// SAVING, then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) savePlaylist(expandedPlaylist, filenameToSave);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever playlist is current; if none is set, savePlaylist reports
			// ERROR_SAVING.
			Playlist playlistToSave = getCurrentPlaylist();
			savePlaylist(playlistToSave, filenameToSave);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
			return;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent can be null here, so the action is read defensively.
		final String action = intent == null ? null : intent.getAction();
		if (ACTION_CANCEL.equals(action)) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service runs onDestroy, which repeats the cancellation for any loader
			// or expander that is still pending or running.
			stopSelf();
		}
		// The cancel intent is still queued by super, and onHandleIntent ignores it when it
		// arrives.
		return super.onStartCommand(intent, flags, startId);
	}

}
