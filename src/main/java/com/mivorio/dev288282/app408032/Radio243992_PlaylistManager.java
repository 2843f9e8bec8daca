/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports progress in two ways: it writes a PlaylistStatus name to SharedPreferences and
 * sends local broadcasts. onHandleIntent picks the work by action. Load reads a saved file and
 * accepts it only if it is young enough. Expand builds a new playlist from the current one plus
 * string-array resources, and may save the result. Save writes the current playlist. The result
 * lives in a static field shared across service instances. A cancel intent is acted on in
 * onStartCommand on the main thread, where it flags and cancels the active loader or expander.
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

public class Radio243992_PlaylistManager extends IntentService
{
	/**
	 * Mirrors the last value passed to setStatus. It is read on the main thread by onDestroy and
	 * on the worker thread by the broadcasts, so it is volatile.
	 */
	private volatile PlaylistStatus _status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so it outlives this service instance. It is replaced after a successful load or
	 * expansion, and ACTION_EXPAND and ACTION_SAVE read it as their input.
	 */
	private static Playlist _currentPlaylist = null;

	/**
	 * Holds the in-flight loader or expander so that onStartCommand and onDestroy, running on the
	 * main thread, can cancel it while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader _loader;
	private volatile Playlist.PlaylistExpander _expander;

	/**
	 * Set by a cancel request in onStartCommand, and checked after a load and before an expansion.
	 */
	private volatile boolean _cancelled;

	/**
	 * Obtained in onCreate, since it needs a Context. Every broadcast here goes through it, so
	 * receivers must register with LocalBroadcastManager.
	 */
	private LocalBroadcastManager _broadcastManager;


	public Radio243992_PlaylistManager()
	{
		super("Radio243992_PlaylistManager");
	}

	/**
	 * Passes a max age of 0, and loadPlaylist then accepts the saved playlist whatever its age,
	 * because maxAge <= 0 skips the age test.
	 */
	static Intent getLoadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent(Radio243992_PlaylistManager.ACTION_LOAD, null, context, Radio243992_PlaylistManager.class);
		intent.putExtra(Radio243992_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Radio243992_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null unless the saved playlist is accepted as FRESH. A cancelled loader leaves the
	 * status at LOADING; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge)
	{
		Playlist newList = null;

		_loader = new Playlist.PlaylistLoader();
		if (_loader != null)
		{
			try
			{
				// Taken before load so that age is measured from the start of this request. For
				// example, with a saved timestamp of 1,000 and a startTime of 3,601,000, the age
				// is 3,600,000 ms, which is accepted under the one-day default of 86,400,000.
				final long startTime = System.currentTimeMillis();

				_loader.load(this, filename);

				if( ! (_loader.isCancelled() || _loader.hasFailed()))
				{
					final long age = (startTime - _loader.timestamp);

					// only use the saved playlist if it is not too old
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge)))
					{
						newList = _loader.readPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						// AudioService is told before onHandleIntent replaces the current playlist
						// and broadcasts it.
						AudioService.onPlaylistLoaded(newList);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (_loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException e)
			{
				// This catch must stay ahead of the IOException catch, because
				// FileNotFoundException is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return newList;
	}

	/**
	 * Writes the playlist through a loader that wraps it, then broadcasts BROADCAST_PLAYLIST_SAVED
	 * with the filename. A null playlist, a null or empty filename, or an IOException instead
	 * leads to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if ((playlist == null) || (filename == null) || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			// SAVING must be recorded before the write: onDestroy checks it and leaves the loader
			// running, so an in-progress save can finish.
			setStatus(PlaylistStatus.SAVING);

			// Replacing _loader makes a cancel request that arrives during the write target the
			// save loader.
			_loader = new Playlist.PlaylistLoader(playlist);
			if (_loader != null)
			{
				try
				{
					_loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					final Intent intent = new Intent();
					intent.setAction(Radio243992_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(Radio243992_PlaylistManager.EXTRA_FILENAME, filename);
					_broadcastManager.sendBroadcast(intent);
				}
				catch (final IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The shared prefix for the action and broadcast names. The extras below use literal strings
	 * with a different prefix.
	 */
	public static String getPrefix()
	{
		return "com.mivorio.dev288282.app408032.Radio243992.PlaylistManager.";
	}

	@SuppressWarnings("WeakerAccess")
	public static final String ACTION_LOAD = Radio243992_PlaylistManager.getPrefix() + "action.LOAD";

	@SuppressWarnings("WeakerAccess")
	public final static String ACTION_EXPAND = Radio243992_PlaylistManager.getPrefix() + "action.EXPAND";

	public final static String ACTION_SAVE = Radio243992_PlaylistManager.getPrefix() + "action.SAVE";

	private final static String ACTION_CANCEL = Radio243992_PlaylistManager.getPrefix() + "action.CANCEL";

	@SuppressWarnings("WeakerAccess")
	public final static String BROADCAST_ERROR = Radio243992_PlaylistManager.getPrefix() + "broadcast.ERROR";

	@SuppressWarnings("WeakerAccess")
	public final static String BROADCAST_PLAYLIST_LOADED = Radio243992_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED";

	@SuppressWarnings("WeakerAccess")
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = Radio243992_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	@SuppressWarnings("WeakerAccess")
	public static final String BROADCAST_PLAYLIST_EXPANDED = Radio243992_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED";

	public final static String BROADCAST_PLAYLIST_SAVED = Radio243992_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED";

	private final static String EXTRA_STATUS = "com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS";

	@SuppressWarnings("WeakerAccess")
	public final static String EXTRA_FILENAME = "com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME";

	@SuppressWarnings("WeakerAccess")
	public final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.PLAYLIST_ID";

	@SuppressWarnings("WeakerAccess")
	public final static String EXTRA_FILES_RESID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID";

	@SuppressWarnings("WeakerAccess")
	public final static String EXTRA_TITLES_RESID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID";

	@SuppressWarnings("WeakerAccess")
	public final static String EXTRA_DESCRIPTIONS_RESID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	@SuppressWarnings("WeakerAccess")
	public final static String EXTRA_TRACK_TYPES_RESID = "com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * A long value. A value of 0 or less turns off the age test, and an absent extra means one
	 * day.
	 */
	@SuppressWarnings("WeakerAccess")
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * A boolean. It is ignored when the filename is empty.
	 */
	@SuppressWarnings("WeakerAccess")
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The preferences file that holds KEY_STATUS. Because the status is stored there, the static
	 * status queries can read it through any ContextWrapper without binding to the service.
	 */
	@SuppressWarnings("WeakerAccess")
	public final static String PREFS_NAME = "com.mivorio.dev288282.app408032.Radio243992.PlaylistManager";

	private final static String KEY_STATUS = "STATUS";

	/**
	 * Returns UNKNOWN when no status has been stored. The stored name goes through Enum.valueOf,
	 * which throws IllegalArgumentException for a string that names no constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences(
				Radio243992_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(Radio243992_PlaylistManager.KEY_STATUS))
			{
				status = PlaylistStatus.valueOf(prefs.getString(
						Radio243992_PlaylistManager.KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(final ContextWrapper context)
	{
		final PlaylistStatus status = Radio243992_PlaylistManager.getStatus(context);

		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = Radio243992_PlaylistManager.getStatus(context);

		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING also counts as saving, because an expansion may end with a save.
	 */
	static boolean isSaving(final ContextWrapper context)
	{
		final PlaylistStatus status = Radio243992_PlaylistManager.getStatus(context);

		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(final Playlist list)
	{
		Radio243992_PlaylistManager._currentPlaylist = list;
	}

	static Playlist getCurrentPlaylist()
	{
		return Radio243992_PlaylistManager._currentPlaylist;
	}

	/**
	 * Updates the field first, so a broadcast sent right after carries the new status. commit
	 * writes synchronously on the worker thread, so the stored value is in place when this
	 * returns.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		_status = status;

		final SharedPreferences prefs = getSharedPreferences(
				Radio243992_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(Radio243992_PlaylistManager.KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is taken from _status, so callers set the status before calling this. The
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(Radio243992_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Radio243992_PlaylistManager.EXTRA_STATUS, _status.name());
		if (filename != null)
		{
			intent.putExtra(Radio243992_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(Radio243992_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		_broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		_broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * An in-progress save is left running. Any pending or running load is marked cancelled, and
	 * the expander is cancelled in every status.
	 */
	@Override
	public void onDestroy()
	{
		if (_status != PlaylistStatus.SAVING)
		{
			if (_loader != null)
			{
				if (_loader.isPending() || _loader.isRunning())
				{
					_loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (_expander != null)
		{
			if (_expander.isPending() || _expander.isRunning())
			{
				_expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent workingIntent)
	{
		if (workingIntent != null)
		{
			final String action = workingIntent.getAction();
			if (Radio243992_PlaylistManager.ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = workingIntent.getStringExtra(Radio243992_PlaylistManager.EXTRA_FILENAME);
				// The one-day default of 86,400,000 ms applies only when the extra is absent;
				// getLoadIntent passes 0.
				final long maxAge = workingIntent.getLongExtra(
						Radio243992_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						86400000L); // one day

				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist newList = loadPlaylist(filename, maxAge);
					// Any cancellation leads to CANCELLED_LOADING even if a list was read: the
					// _cancelled flag, a cancelled loader, or a cancelled expander, which may be
					// left over from an earlier expand in this instance.
					if ( ! (_cancelled
							|| ((_loader != null) && (_loader.isCancelled()))
							|| ((_expander != null) && (_expander.isCancelled()))))
					{
						if (newList != null)
						{
							if (newList != null)
							{
								final Intent intent = new Intent();
								intent.setAction(Radio243992_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced before the broadcast, so a
								// receiver calling getCurrentPlaylist sees the new list.
								Radio243992_PlaylistManager._currentPlaylist = newList;
								intent.putExtra(Radio243992_PlaylistManager.EXTRA_FILENAME, filename);
								intent.putExtra(Radio243992_PlaylistManager.EXTRA_PLAYLIST_ID, newList.id);
								_broadcastManager.sendBroadcast(intent);
							}
						}
						else
						{
							final Intent intent = new Intent();
							intent.setAction(Radio243992_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							// Receivers can read why nothing was loaded: STALE, NOT_FOUND or
							// ERROR_LOADING.
							intent.putExtra(Radio243992_PlaylistManager.EXTRA_STATUS, _status.name());
							intent.putExtra(Radio243992_PlaylistManager.EXTRA_FILENAME, filename);
							_broadcastManager.sendBroadcast(intent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if (Radio243992_PlaylistManager.ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist newList = null;

				// Expansion starts from the static current playlist. When there is none, the outer
				// else reports ERROR_EXPANDING with neither a filename nor an id.
				final Playlist original = Radio243992_PlaylistManager._currentPlaylist;
				if (original != null)
				{
					final String origId = original.id;

					// Each resource id defaults to 0 when its extra is absent, and getStringArray
					// throws Resources.NotFoundException for an id that does not exist.
					final int filesResId = workingIntent.getIntExtra(Radio243992_PlaylistManager.EXTRA_FILES_RESID, 0);
					final int titlesResId = workingIntent.getIntExtra(Radio243992_PlaylistManager.EXTRA_TITLES_RESID, 0);
					final int descriptionsResId = workingIntent.getIntExtra(Radio243992_PlaylistManager.EXTRA_DESCRIPTIONS_RESID, 0);
					final int trackTypesResId = workingIntent.getIntExtra(Radio243992_PlaylistManager.EXTRA_TRACK_TYPES_RESID, 0);
					final String filename = workingIntent.getStringExtra(Radio243992_PlaylistManager.EXTRA_FILENAME);
					// A save needs the flag to be true and the filename to be non-empty. A null
					// filename passes the first test, and savePlaylist then reports ERROR_SAVING.
					final boolean save = (!"".equals(filename)) && workingIntent.getBooleanExtra(Radio243992_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

					if (_cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					}
					else if (original != null)
					{
						final Resources res = getResources();
						if (res != null)
						{
							// The expander gets the original id and title, and the author,
							// description and image URL are copied so the expanded list keeps the
							// original's metadata.
							_expander = new Playlist.PlaylistExpander(original.id, original.title);
							if (_expander != null)
							{
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] types = res.getStringArray(trackTypesResId);

								_expander.author = original.author;
								_expander.title = original.title;
								_expander.description = original.description;
								_expander.imageUrl = original.imageUrl;

								newList = _expander.expand(files, titles, descriptions, types).build();
							}
						}
					}

					// Cancellation is checked before success, so a cancel that lands during expand
					// discards any built list.
					if ((_expander != null) && _expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origId);
					}
					else if (newList != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the original playlist, before the static field is
						// replaced by the expanded one.
						AudioService.onPlaylistExpanded(original);

						if (newList != null)
						{
							final Intent intent = new Intent();
							intent.setAction(Radio243992_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							Radio243992_PlaylistManager._currentPlaylist = newList;
							intent.putExtra(Radio243992_PlaylistManager.EXTRA_PLAYLIST_ID, newList.id);
							_broadcastManager.sendBroadcast(intent);
						}

						if (save)
						{
							// Runs after the EXPANDED broadcast. savePlaylist then moves the
							// status on to SAVING, and then to SAVED or ERROR_SAVING.
							savePlaylist(newList, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, origId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (Radio243992_PlaylistManager.ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				final String filename = workingIntent.getStringExtra(Radio243992_PlaylistManager.EXTRA_FILENAME);
				// Saves whatever the static playlist holds; a null playlist ends in ERROR_SAVING.
				savePlaylist(Radio243992_PlaylistManager._currentPlaylist, filename);
			}
			else if (Radio243992_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread for each start request, before IntentService queues the intent. A
	 * cancel therefore takes effect while an earlier intent is still being handled, and the cancel
	 * intent itself still reaches onHandleIntent, which does nothing with it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (Radio243992_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				_cancelled = true;

				if (_loader != null)
				{
					_loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (_expander != null)
				{
					_expander.cancel();
				}

				// stopSelf leads to onDestroy, which applies the cancellation to the loader and
				// expander again.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
