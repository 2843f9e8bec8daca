package com.mivorio.dev288282.app408032;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev288282.app408032.Playlist.PlaylistExpander;
import com.mivorio.dev288282.app408032.Playlist.PlaylistLoader;
import com.mivorio.dev288282.app408032.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the worker thread and reports results as local
 * broadcasts. Each step's status is also written to SharedPreferences, so other components can
 * poll it through readStatus.
 */
public class Radio233832_PlaylistManager extends IntentService
{
	// ACTIONS
	public static final String ACTION_PREFIX = "com.mivorio.dev288282.app408032"
			+ '.' + "Radio233832" + '.' + "PlaylistManager" + '.';
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	// BROADCAST ACTIONS
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	// EXTRAS
	public static final String EXTRA_PREFIX = "com.mivorio.dev288282.app408032.PlaylistManager." + "extra.";
	
	// applies to BROADCAST_ERROR and BROADCAST_PLAYLIST_NOT_LOADED
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	
	// applies to BROADCAST_PLAYLIST_LOADED, BROADCAST_ERROR, and BROADCAST_PLAYLIST_EXPANDED
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	// applies to ACTION_LOAD
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	// applies to ACTION_EXPAND
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	public Radio233832_PlaylistManager()
	{
		super("Radio233832_PlaylistManager");
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				
				// defaults to one day
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (fileName == null || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else
				{
					Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillisecs);

					// The cancelled flag is only ever set, never cleared, so once CANCEL arrives
					// every later load on this instance reports CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (loadedPlaylist != null)
					{
						if (loadedPlaylist != null)
						{
							Intent responseIntent = new Intent();
							responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Only a successful load replaces currentPlaylist; a failed or stale
							// load keeps the previous one.
							currentPlaylist = loadedPlaylist;
							responseIntent.putExtra(EXTRA_FILENAME, fileName);
							responseIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(responseIntent);
						}
					}
					else
					{
						// The status set by loadPlaylist tells receivers why nothing loaded:
						// STALE, NOT_FOUND or ERROR_LOADING.
						Intent responseIntent = new Intent();
						responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
						responseIntent.putExtra(EXTRA_STATUS, status.name());
						responseIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(responseIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on the last loaded or expanded playlist. With none, it reports
				// ERROR_EXPANDING with neither filename nor id.
				Playlist playlistToExpand = currentPlaylist;
				
				Playlist expandedPlaylist = null;

				if (playlistToExpand != null)
				{
					String playlistId = playlistToExpand.id;

					// Each id must name a string array. getStringArray throws
					// Resources.NotFoundException for any other id, including the default 0.
					int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else
					{
						if (playlistToExpand != null)
						{
							Resources resources = this.getResources();
							if (resources != null)
							{
								// The expander is stored in the volatile field before expand()
								// runs, so a CANCEL on the main thread can call cancel() on it
								// mid-expansion.
								expander = new PlaylistExpander
									(
										playlistToExpand.id
										, playlistToExpand.title
									);
								if (expander != null)
								{
									String[] files = null;
									String[] titles = null;
									String[] descriptions = null;
									String[] trackTypes = null;
									
									files = resources.getStringArray(resIdFiles);
									titles = resources.getStringArray(resIdTitles);
									descriptions = resources.getStringArray(resIdDescriptions);
									trackTypes = resources.getStringArray(resIdTrackTypes);
									
			                        expander.description = playlistToExpand.description;
			                        expander.title = playlistToExpand.title;
			                        expander.author = playlistToExpand.author;
			                        expander.imageUrl = playlistToExpand.imageUrl;

									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is notified with the pre-expansion playlist, before
						// currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(playlistToExpand);

						if (expandedPlaylist != null)
						{
							Intent responseIntent = new Intent();
							responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							responseIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(responseIntent);
						}
						
						if (saveAfterExpanding)
						{
							// savePlaylist moves the status on to SAVED or ERROR_SAVING, so
							// EXPANDED does not stay as the persisted status.
							savePlaylist(expandedPlaylist, fileName);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				// SAVE writes whatever currentPlaylist holds. If that is null, it reports
				// ERROR_SAVING.
				Playlist playlistToSave = currentPlaylist;
				
				String fileName = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlistToSave, fileName);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Load a playlist
	 * @param fileName filename to load from
	 * @param maxAgeMillisecs Playlist will be ignored if it has been loaded into cache previously and this is the age limit in milliseconds
	 * @return loaded playlist
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs)
	{
		Playlist loadedPlaylist = null;
		
		// The loader is stored in the field before load() so a CANCEL can mark its state from the
		// main thread.
		loader = new PlaylistLoader();

		if (loader != null)
		{
			try
			{
				final long loadStartTime = System.currentTimeMillis();

				loader.load(this, fileName);

				// A cancelled open returns null and leaves the status at LOADING; a failed one
				// records ERROR_LOADING.
				if (!(loader.isCancelled() || loader.hasFailed()))
				{
					// Example: maxAge 86400000 with a timestamp 90000000 ms old gives age
					// 90000000, which is over the limit, so the result is STALE. A negative age,
					// from a timestamp later than now, is also stale. A maxAge of 0 or less skips
					// the check.
					long ageMillisecs = loadStartTime - loader.timestamp;
					
					if
					(
						maxAgeMillisecs > 0 &&
						(
							ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs
						)
					)
					{
						setStatus(PlaylistStatus.STALE);
						// Returns before readPlaylist, so a stale cache is never read.
						return null;
					}
					
					loadedPlaylist = loader.readPlaylist(this);
					
					setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(loadedPlaylist);
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch comes before the IOException one, since FileNotFoundException is its
				// subclass; a missing file is therefore reported as NOT_FOUND rather than
				// ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loadedPlaylist;
	}
	
	/**
	 * Get the last status saved to SharedPreferences
	 * @param context Use application context
	 * @return Last status
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// The preferences name and the "STATUS" key must match the ones setStatus writes.
		SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev288282.app408032.Radio233832.PlaylistManager", MODE_PRIVATE);
		if (preferences != null)
		{
			// valueOf throws IllegalArgumentException if the stored name is no longer a
			// PlaylistStatus constant.
			status = preferences.contains("STATUS")
				? PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()))
				: PlaylistStatus.UNKNOWN;
		}
		
		return status;
	}
	
	/**
	 * Save the specified playlist with the specified filename
	 * @param playlistToSave playlist to save
	 * @param fileName to save the playlist as
	 */
	private void savePlaylist(Playlist playlistToSave, String fileName)
	{
		if (playlistToSave == null || fileName == null || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(fileName, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			
			// The loader field is reused for saving so CANCEL can mark it too.
			loader = new PlaylistLoader(playlistToSave);
			if (loader != null)
			{
				try
				{
					loader.save(this, fileName);
	
					setStatus(PlaylistStatus.SAVED);
					
					Intent responseIntent = new Intent();
					responseIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
					responseIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(responseIntent);
				}
				catch (IOException e)
				{
					e.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);
					
					broadcastError(fileName, null);
				}
			}
		}
	}
	
	/**
	 * Broadcast an error message using the current status and any other parameters as extras
	 * @param fileName relative filename, or null
	 * @param playlistId unique ID for the playlist, or null
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		// Callers set status first, because its name is sent as EXTRA_STATUS.
		Intent responseIntent = new Intent();
		responseIntent.setAction(BROADCAST_ERROR);
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		responseIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
		{
			responseIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null)
		{
			responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(responseIntent);
	}
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because it is written on the worker thread and read in onStartCommand and onDestroy
	 * on the main thread.
	 */
	private volatile PlaylistExpander expander;
	
	private volatile PlaylistLoader loader;
	
	/**
	 * Static, so it outlives each short-lived service instance and can be read through
	 * getCurrentPlaylist when no service is running.
	 */
	private static Playlist currentPlaylist;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile boolean cancelled;
	
	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			// CANCEL is handled here on the main thread, because in onHandleIntent it would wait
			// behind the running job. The job is only flagged, not interrupted.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
	
				if (loader != null)
				{
					loader.state = LoaderState.CANCELLED;
				}
	
				if (expander != null)
				{
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		// The CANCEL intent is still queued and reaches onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy()
	{
		// While status is SAVING the loader is not cancelled, so a save in progress can complete.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isPending() || loader.isRunning())
				{
					loader.state = LoaderState.CANCELLED;
				}
			}
		}
	
		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
			{
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	/**
	 * Return a Playlist regardless of the status
	 * @return current playlist
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Set the current playlist to the specified playlist
	 * @param playlist new current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Obtain an intent that will LOAD the playlist specified by "fileName"
	 * @param fileName File to load from
	 * @return the intent
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio233832_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 disables the age check, so the cached file is accepted however old.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Check if Playlist is loading or expanding
	 * @param context Use application context
	 * @return true if the service is busy loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Check if Playlist is expanding
	 * @param context Use application context
	 * @return true if the service is busy expanding
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Check if Playlist is saving or expanding
	 * @param context Use application context
	 * @return true if the service is busy saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Prefix string for the actions and broadcasts of this service
	 * @return prefix used on all actions and broadcasts
	 */
	static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	/**
	 * Save the current status to SharedPreferences
	 * @param newStatus new status
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		
		SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev288282.app408032.Radio233832.PlaylistManager", MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				
				// commit() writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}
}
