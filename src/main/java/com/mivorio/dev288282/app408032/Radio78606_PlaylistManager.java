/*
 * An IntentService that loads, expands and saves playlists on its worker thread, handling one
 * request intent at a time. It records progress as a PlaylistStatus, both in a volatile field and
 * under "STATUS" in private SharedPreferences, so other components can poll it through readStatus
 * and the is* helpers. Each outcome is reported as a local broadcast. A loaded or expanded
 * playlist is kept in the static sharedPlaylist, which expand and save read, so a load or
 * setSharedPlaylist must come first. Cancel requests arrive in onStartCommand on the main thread
 * and set flags on the running loader and expander, which the worker checks.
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

public class Radio78606_PlaylistManager extends IntentService {
	/**
	 * Mirrors the last value passed to setStatus. broadcastError reads it for EXTRA_STATUS, so
	 * setStatus must run before any error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread. Nothing in this
	 * class clears it, so it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the current loader, or the saver during a save, so that onStartCommand and onDestroy
	 * can reach it from another thread.
	 */
	private volatile Playlist.PlaylistLoader pl;
	private volatile Playlist.PlaylistExpander pe;
	/**
	 * Created in onCreate. Every result goes through it, so broadcasts stay inside the app
	 * process.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * Each action is dispatched in onHandleIntent, except CANCEL, which takes effect in
	 * onStartCommand.
	 */
	static final String ACTION_LOAD = "com.mivorio.dev288282.app408032.Radio78606.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.mivorio.dev288282.app408032.Radio78606.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.mivorio.dev288282.app408032.Radio78606.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev288282.app408032.Radio78606.PlaylistManager.action.CANCEL";

	static final String EXTRA_FILENAME = "com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_STATUS = "com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS";

	/**
	 * BROADCAST_ERROR always carries EXTRA_STATUS, and adds a filename or playlist id only when
	 * one is known.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev288282.app408032.Radio78606.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev288282.app408032.Radio78606.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev288282.app408032.Radio78606.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev288282.app408032.Radio78606.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.mivorio.dev288282.app408032.Radio78606.PlaylistManager.broadcast.ERROR";

	public Radio78606_PlaylistManager() {
		// The name given to the IntentService worker thread.
		super("Radio78606_PlaylistManager");
	}

	/**
	 * Builds an intent that loads the given playlist file regardless of its
	 * age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio78606_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A zero max age makes loadPlaylist skip its age check. Without this extra, onHandleIntent
		// falls back to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the parsed playlist, or null with the reason left in status: NOT_FOUND, STALE or
	 * ERROR_LOADING. A plain cancel leaves the status unchanged. The local status shadows the
	 * field and is only used on the exception paths.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		PlaylistStatus status = null;
		Playlist p = null;
		this.pl = new Playlist.PlaylistLoader();
		if (this.pl != null) {
			try {
				// The time is taken before loading, so age is measured from the start of this
				// request.
				final long now = System.currentTimeMillis();
				this.pl.load(this, filename);

				// A cancelled or failed open returns null; a failed one sets ERROR_LOADING.
				if (this.pl.isCancelled() || this.pl.hasFailed()) {
					if (this.pl.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return p;
				}

				if (maxAgeMillis > 0) {
					// archivo demasiado viejo
					final long ageMillis = now - this.pl.timestamp;
					// For example, with maxAgeMillis 86,400,000 and a file stamped 90,000,000 ms
					// before now, the age exceeds the limit and the result is STALE. A timestamp
					// in the future gives a negative age and is also STALE.
					if (ageMillis < 0 || ageMillis > maxAgeMillis) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}

				p = this.pl.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				// AudioService hears of the playlist before the caller sends its broadcast.
				AudioService.onPlaylistLoaded(p);
				return p;
			} catch (FileNotFoundException e) {
				// archivo no encontrado
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				// error cargando
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only from the catch blocks, because the try returns on every other path.
			setStatus(status);
		}
		return p;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				"com.mivorio.dev288282.app408032.Radio78606.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// Returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException if
			// the stored text is not a PlaylistStatus name.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getKeyPrefix() {
		// Equals the preferences file name used here, plus a trailing dot.
		return "com.mivorio.dev288282.app408032.Radio78606.PlaylistManager.";
	}

	/**
	 * Static, so it outlives one service instance. Load and expand replace it; expand and save
	 * read it.
	 */
	private static Playlist sharedPlaylist;

	static void setSharedPlaylist(Playlist p) {
		sharedPlaylist = p;
	}

	/**
	 * Succeeds only with a non-null playlist and a non-empty filename. Success sends
	 * PLAYLIST_SAVED and returns early. A null argument or an IOException falls through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				// The saver replaces any loader held in pl, which is why onDestroy spares pl while
				// the status is SAVING.
				this.pl = new Playlist.PlaylistLoader(p);
				if (this.pl != null) {
					try {
						this.pl.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						// Broadcast success
						final Intent broadIntent = new Intent();
						broadIntent.setAction(BROADCAST_PLAYLIST_SAVED);
						broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadIntent);
						return;
					} catch (IOException e) {
						// error grabando
						e.printStackTrace();
					}
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		// commit() writes synchronously, so readStatus in other components sees the new value once
		// this returns.
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev288282.app408032.Radio78606.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlist_id) {
		// Broadcast error
		final Intent broadIntent = new Intent();
		broadIntent.setAction(BROADCAST_ERROR);
		broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status field, so the caller's latest setStatus decides what receivers see.
		broadIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlist_id != null)
			broadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		broadcaster.sendBroadcast(broadIntent);
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here because onHandleIntent and the save and error paths all send through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A pending or running load is cancelled, but not while saving, since pl then holds the
		// saver.
		if (this.status != PlaylistStatus.SAVING && pl != null
				&& (pl.isPending() || pl.isRunning()))
			pl.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (pe != null && (pe.isPending() || pe.isRunning()))
			pe.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 1 dia
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				if (filename != null && !"".equals(filename)) {
					Playlist p = loadPlaylist(filename, maxAgeMillis);
					// Results are broadcast only if no cancel flag is set on the service, loader
					// or expander. Otherwise the status becomes CANCELLED_LOADING and an error is
					// broadcast.
					if (!cancelled && (pl == null || !pl.isCancelled())
							&& (pe == null || !pe.isCancelled())) {
						if (p != null) {
							if (p != null) {
								// Broadcast success
								final Intent broadIntent = new Intent();
								broadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before broadcasting, so receivers that call
								// getSharedPlaylist get this playlist.
								sharedPlaylist = p;
								broadIntent.putExtra(EXTRA_FILENAME, filename);
								broadIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
								broadcaster.sendBroadcast(broadIntent);
							}
						} else {
							// Broadcast failure
							final Intent broadIntent = new Intent();
							broadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why p is null: NOT_FOUND, STALE or
							// ERROR_LOADING.
							broadIntent.putExtra(EXTRA_STATUS, this.status.name());
							broadIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadIntent);
						}
						return;
					} else
						setStatus(PlaylistStatus.CANCELLED_LOADING);
				} else
					setStatus(PlaylistStatus.ERROR_LOADING);
				// Broadcast error
				broadcastError(filename, null);
			} else if (ACTION_EXPAND.equals(action)) {
				// Builds a new playlist from the shared one plus four string-array resources named
				// in the intent.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = null;
				final Playlist oPlaylist = getSharedPlaylist();
				String pid = null;
				if (oPlaylist != null) {
					pid = oPlaylist.id;
					// A missing id defaults to 0. Resources.getStringArray throws
					// NotFoundException for an id that does not exist, so callers must supply all
					// four ids.
					final int files_res_id = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titles_res_id = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptions_res_id = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int track_types_res_id = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a null filename with the flag set still sets
					// save. savePlaylist then ends in ERROR_SAVING.
					final boolean save = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oPlaylist.id);
						return;
					} else if (oPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							pe = new Playlist.PlaylistExpander(oPlaylist.id,
									oPlaylist.title);
							if (pe != null) {
								final String[] files = res
										.getStringArray(files_res_id);
								final String[] titles = res
										.getStringArray(titles_res_id);
								final String[] descriptions = res
										.getStringArray(descriptions_res_id);
								final String[] types = res
										.getStringArray(track_types_res_id);
								// The expanded playlist takes its metadata from the original.
								pe.description = oPlaylist.description;
								pe.title = oPlaylist.title;
								pe.author = oPlaylist.author;
								pe.imageUrl = oPlaylist.imageUrl;
								p = pe.expand(files, titles, descriptions, types)
										.build();
							}
						}
					}

					// A cancel during expansion wins over any playlist that was built.
					if (pe != null && pe.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pid);
						return;
					}

					if (p != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the original playlist, while sharedPlaylist is
						// replaced below by the expanded one.
						AudioService.onPlaylistExpanded(oPlaylist);
						if (p != null) {
							// Broadcast success
							final Intent broadIntent = new Intent();
							broadIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = p;
							broadIntent.putExtra(EXTRA_PLAYLIST_ID,
									p.id);
							broadcaster.sendBroadcast(broadIntent);
						}
						// Saving starts after the EXPANDED broadcast, moving the status through
						// SAVING to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(p, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, pid);
					}
				} else {
					// Without a shared playlist, the error broadcast carries neither a filename
					// nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist p = getSharedPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever sharedPlaylist holds. A null playlist or filename gives
				// ERROR_SAVING.
				savePlaylist(p, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while the worker may be busy, so the cancel reaches the
		// running loader or expander. The cancel intent is still passed on to super, and
		// onHandleIntent ignores it.
		if (intent != null
				&& ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (pl != null)
				pl.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (pe != null) {
				pe.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
