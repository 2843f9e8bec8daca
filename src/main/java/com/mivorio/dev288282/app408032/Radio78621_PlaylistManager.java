/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the latest playlist in a static field that other components read through
 * getCurrentPlaylist. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so the static getStatus, isLoading, isExpanding and isSaving queries can
 * answer without a running instance. Results go out as local broadcasts whose action names start
 * with getActionPrefix(), and failures go through broadcastError. Cancel requests skip the queue
 * in onStartCommand and mark the current loader and expander, which onHandleIntent checks after
 * loading or expanding.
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

public class Radio78621_PlaylistManager extends IntentService {
	/**
	 * Mirrors the last setStatus value; broadcastError and the PLAYLIST_NOT_LOADED branch read it,
	 * and onDestroy uses it to leave a save in progress alone.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the worker thread by loadPlaylist and savePlaylist and read on the main thread by
	 * onStartCommand and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Static, so the playlist outlives each service instance; it is replaced after a successful
	 * load or expand and is the input for EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Set only by a CANCEL intent and cleared nowhere in this class, so later LOAD and EXPAND
	 * requests handled by the same instance end as cancelled.
	 */
	private volatile boolean cancelled = false;

	public static String getActionPrefix() {
		return "com.mivorio.dev288282.app408032.Radio78621.PlaylistManager.";
	}

	/**
	 * LOADING and EXPANDING both count, as read back from the preferences by getStatus.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts here as well as SAVING.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

	/**
	 * Reads the name setStatus stored under STATUS in the same preferences file; with nothing
	 * stored the result is UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("com.mivorio.dev288282.app408032.Radio78621.PlaylistManager", 0);
		if (sharedPrefs != null){
			if (sharedPrefs.contains("STATUS")){
				String statusName = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A MAX_AGE of 0 turns off the age check in loadPlaylist, so a load started this way accepts a
	 * file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio78621_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	public Radio78621_PlaylistManager() {
		super("Radio78621_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts go through LocalBroadcastManager, so they reach receivers in this app's
		// process only.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);

	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancellation is handled here so it takes effect while another intent is still being processed
        if ((intent != null) && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // Stopping leads to onDestroy, which also cancels a loader or expander that is still
            // pending or running.
            stopSelf();
        }
        // The CANCEL intent is still queued; it later reaches onHandleIntent, which does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

	@Override
	public void onDestroy() {
		// A loader busy saving is not cancelled, so destroying the service does not cut short a
		// SAVING step; loads and expansions are cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())){
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME");
			// Without the extra the limit is 1000*60*60*24 = 86,400,000 ms, one day;
			// createLoadIntent always supplies 0 instead.
			long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation wins over a result, so even a loaded playlist is dropped. A
				// cancelled load leaves loadPlaylist without a status of its own, which is why
				// CANCELLED_LOADING is set here.
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent notificationIntent = new Intent();
						notificationIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist changes only on success, so a failed or stale load keeps
						// the previous playlist.
						currentPlaylist = playlist;
						notificationIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", filename);
						notificationIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(notificationIntent);
					}
				} else {
					Intent notificationIntent = new Intent();
					notificationIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// This is the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					notificationIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS", status.name());
					notificationIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(notificationIntent);
				}
			}
		} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on whatever playlist the last load, expand or setCurrentPlaylist
			// left.
			Playlist playlist = currentPlaylist;
			String filename = null;
			if (playlist != null) {
				String playlistId = playlist.id;
				Playlist expandedPlaylist = null;
				// All four ids must name string-array resources; they reach expand in the order
				// files, titles, descriptions, track types.
				int filesResId = intent.getIntExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				filename = intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME");
				// Saving needs the extra set to true and a non-empty filename; a missing filename
				// passes this test and is then rejected by savePlaylist with ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null){
						// Kept in the field before expanding so onStartCommand can cancel it
						// mid-run.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null){
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.author = playlist.author;
							expander.imageUrl = playlist.imageUrl;
							expander.title = playlist.title;
							expander.description = playlist.description;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked before the result, so a cancel is reported as CANCELLED_EXPANDING
				// whether or not a playlist was built.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the playlist as it was before expansion; currentPlaylist
					// switches to the expanded one just below.
					AudioService.onPlaylistExpanded(playlist);
					if (expandedPlaylist != null) {
						Intent notificationIntent = new Intent();
						notificationIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						notificationIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcaster.sendBroadcast(notificationIntent);
					}
					// Status then moves from EXPANDED through SAVING to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME");
			// Saves whatever currentPlaylist holds; with none yet the result is ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			// handled in onStartCommand
		}
	}

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING before any I/O;
     * otherwise a new loader wrapping the playlist writes it, and PLAYLIST_SAVED carries the
     * filename on success.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean badFilename = ((filename == null) || "".equals(filename));
        if ((playlist == null) || badFilename) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Assigned to the shared field, so onDestroy sees it but skips cancelling while status
            // is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent notificationIntent = new Intent();
                    notificationIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notificationIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(notificationIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

	// A playlist older than maxAgeMillisecs is reported as stale; a non-positive age disables the check
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		// A new loader for each call; keeping it in the field lets a cancel reach it while
		// loading.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// now is taken before load, so the age counts from the start of the call. Example:
				// maxAge 86,400,000 and a timestamp 90,000,000 ms before now give loadedAge
				// 90,000,000, over the limit, so STALE and null; a timestamp later than now makes
				// loadedAge negative, which is also STALE unless the check is off.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				// On cancel or failure the playlist stays null; a failure sets ERROR_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					long loadedAge = now - loader.timestamp;
					if ((maxAgeMillisecs <= 0) || ((loadedAge >= 0) && (loadedAge <= maxAgeMillisecs))) {
						playlist = loader.readPlaylist(this);
						// Only a fresh playlist is read in full and handed to
						// AudioService.onPlaylistLoaded.
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is an IOException, so it is caught first to report
				// NOT_FOUND instead of ERROR_LOADING.
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} else {
			playlist = null;
		}
		return playlist;
	}

	private void setStatus(PlaylistStatus status) {
		// The field serves readers in this instance; the preference copy serves the static
		// queries.
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev288282.app408032.Radio78621.PlaylistManager", 0);
		if (sharedPrefs != null){
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null){
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so getStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * STATUS comes from the field, so callers set the error status first; filename and playlist id
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			errorIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			errorIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(errorIntent);
	}
}
