/*
 * Shows a radio playlist with play, pause and stop controls and keeps that view in step with a
 * bound AudioService through local broadcasts. onStart binds the service and registers three
 * broadcast receivers. onStop saves an expandable playlist, cancels cache work, unbinds the
 * service and unregisters the receivers, so the broadcast handlers run only between those two
 * calls. The playlist is built directly from resource arrays, or it is loaded, expanded and saved
 * by Radio233832_PlaylistManager; that manager reports back through broadcasts and hands over the
 * result through its static current playlist, which then replaces the shared playlist field.
 * Playback commands reach the service as started intents. The service's state, position and title
 * broadcasts drive the buttons, seek bar, time text and a time display that blinks while paused.
 * Context menu groups lead to track info dialogs, sharing, caching and setting a track as a system
 * sound, behind permission prompts.
 */
package com.mivorio.dev288282.app408032;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio233832 extends MivorioActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.OnTrackMenuListener
{
	/**
	 * Turns AudioService broadcasts into changes to this screen's controls, title and list rows;
	 * it is registered on the local broadcast manager in onStart and removed in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts about another playlist are dropped so playback started elsewhere never
			// changes these controls; this also returns early before the service is bound, because
			// isPlayingThisPlaylist needs a non-null audioService.
			if (!Radio233832.this.isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.STATE");
				intent.getIntExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", 0);

				// The STATE extra must hold the exact name of a PlaybackState constant, since
				// Enum.valueOf throws for any other string and for null.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					// A new track is loading: the title comes from the service, the pause button
					// is shown, blinking stops and the position is reset to 0:00 before the first
					// position update arrives.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);

						// Stopping the blinker can leave the time text in its invisible phase, so
						// it is made visible explicitly after the stop.
						if (blinker != null)
						{
							if (timeView != null)
							{
								blinker.stop();
								timeView.setVisibility(View.VISIBLE);
							}
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Playing:
						// syncPlaybackUi refreshes the time text and restarts the once-per-second
						// progressUpdater chain while playing.
						syncPlaybackUi();

						updatePlayButtons(true);

						if (blinker != null)
						{
							if (timeView != null)
							{
								blinker.stop();
								timeView.setVisibility(View.VISIBLE);
							}
						}

						break;
					// While paused, the time text blinks and the play button returns; the position
					// is left as it was so resuming shows the same time.
					case Paused:
						updatePlayButtons(false);

						if (blinker != null)
						{
							blinker.start();
						}
						break;
					case Stopped:
						// onStop sets seekBar to null, so it is looked up again here before it is
						// reset to zero.
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(com.mivorio.dev288282.app408032.R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");

						updatePlayButtons(false);

						if (blinker != null)
						{
							if (timeView != null)
							{
								blinker.stop();
								timeView.setVisibility(View.VISIBLE);
							}
						}
						// The title is cleared on stop unless it already shows the no_track text;
						// that message is kept so the empty state stays labelled.
						if (statusText != null && !statusText.equals(getString(com.mivorio.dev288282.app408032.R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
				}

				// Every state change redraws the rows so each row's play, pause or cache indicator
				// follows the service; recyclerView is assigned in onCreate and is used here
				// without a null check.
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null)
				{
					a.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED".equals(action))
			{
				// The same millisecond position drives both the seek bar and the formatted time
				// text; a missing extra reads as 0.
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty or missing title falls back to no_track. A real title that arrives
				// after the service has stopped is replaced by an empty string, unless the
				// no_track text is already shown, so a late broadcast does not revive a stale
				// title.
				String title = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.NOW_PLAYING_TEXT");
				if (title == null || title.length() == 0)
				{
					title = getString(com.mivorio.dev288282.app408032.R.string.no_track);
				}
				else
				{
					if (audioService != null)
					{
						if (audioService.getState() == AudioService.PlaybackState.Stopped)
						{
							if (statusText != null && !statusText.equals(getString(com.mivorio.dev288282.app408032.R.string.no_track)))
							{
								title = "";
							}
						}
					}
				}
				setTrackTitle(title);
			}
			else if ("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev288282.app408032.broadcast.ERROR".equals(action))
			{
				// An error message takes over the title line; a broadcast without a message
				// changes nothing.
				String errorMessage = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Intents are ignored
		}
	}

	/**
	 * Registered in onStart for the two SetRingtoneService result actions, but both branches are
	 * empty, so a finished or failed sound change gives no on-screen feedback here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev288282.app408032.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Handles the replies to the LOAD, EXPAND and SAVE requests that loadPlaylistFromCache,
	 * expandPlaylist and savePlaylist send; the new playlist is not carried in the intent but read
	 * from Radio233832_PlaylistManager.getCurrentPlaylist().
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev288282.app408032.Radio233832.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before the playlist field is replaced, because afterwards the
				// comparison would be made against the new object. A service with no playlist also
				// counts, so it adopts the loaded list.
				boolean isPlayingPlaylist = false;
				if (audioService != null)
				{
					if (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))
					{
						isPlayingPlaylist = true;
					}
				}

				// Repeat is forced OFF on every load. Shuffle is taken from the old playlist, or
				// from the service, through getPlaybackOrder, which still sees the previous field
				// value at this point.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

				Playlist pl = Radio233832_PlaylistManager.getCurrentPlaylist();
				if (pl != null)
				{
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// syncPlaylist runs before the view refresh so the row the service is playing
					// is already selected when the adapter redraws.
					syncPlaylist(playlist);

					refreshPlaylistView();

					// savePlaylist also sets this list as the manager's current playlist and
					// starts a SAVE request for the same file.
					savePlaylist();

					if (isPlayingPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
					}

					syncPlaybackUi();

					// When the service is paused on this list, the time text starts blinking again
					// as it would have after a Paused broadcast.
					if (audioService != null && isPlayingThisPlaylist())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (blinker != null)
							{
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev288282.app408032.Radio233832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// The cached file could not be loaded, so the playlist is rebuilt from the
				// resource arrays through an EXPAND request.
				expandPlaylist();
			}
			else if ("com.mivorio.dev288282.app408032.Radio233832.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Handled like PLAYLIST_LOADED, except that nothing is saved here, because
				// expandPlaylist asks the manager to save after expanding, and the refresh spinner
				// is collapsed at the end.
				boolean isPlayingPlaylist = false;
				if (audioService != null)
				{
					if (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))
					{
						isPlayingPlaylist = true;
					}
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

				Playlist pl = Radio233832_PlaylistManager.getCurrentPlaylist();
				if (pl != null)
				{
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylist(playlist);

					refreshPlaylistView();

					if (isPlayingPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
					}
				}

				// The spinner is collapsed even when the manager returned no playlist, so a
				// finished expansion never leaves it running.
				hideRefreshItem();
			}
			else if ("com.mivorio.dev288282.app408032.Radio233832.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev288282.app408032.Radio233832.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra names a PlaylistStatus constant. Only ERROR_EXPANDING has a
				// visible effect, which is collapsing the refresh spinner; load and save errors
				// are ignored.
				String status = intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus error = PlaylistStatus.valueOf(status);
					switch (error)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's records for every playlist item with the files on disk and
	 * with the player's state, on a background thread. doInBackground returns a Boolean saying
	 * whether any record changed, and onPostExecute then redraws the list. The activity field must
	 * be set before execute, since it is read without a null check.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio233832 activity;

		/**
		 * Returns false without touching anything unless both a playlist and a bound cache service
		 * exist. The per-item loops test isCancelled on each pass, so onStop's cancel(true) ends
		 * the walk early.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changedCacheStatus = false;

			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// Read once per run, so all items are judged against the same network state.
				boolean downloadAllowed = NetworkState.isWifi();

				// With the audio service bound, file records are reconciled and the playing,
				// streaming and paused states are also corrected; without it, only the file
				// records are checked, in the branch below.
				if (activity.audioService != null)
				{
					// When the service is on another playlist, AudioItem.empty() stands in for the
					// current item so the isSameAs comparisons below have a non-null argument.
					final boolean isPlayingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

					AudioItem currentItem = (isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

					final int nItems = activity.playlist.size();
					for (int i = 0; i < nItems && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}

						String url = item.uri;
						final boolean isPlayingTrack = item.isSameAs(currentItem);

						// Only URLs the cache service already tracks are reconciled; untracked
						// items can still get a playback state further down.
						if (activity.audioCacheService.isTracked(url))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
							// The downloaded flag is cleared when the record has no file name or
							// its file no longer exists under the cache path.
							if (cacheItem.downloaded)
							{
								// A record marked downloaded is cleared when it has no file name,
								// or when its file is gone.
								if (activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0 || !(new File(activity.audioCacheService.getCachedPath(cacheItem.fileName))).exists())
								{
									activity.audioCacheService.setDownloaded(url, false);
									changedCacheStatus = true;
								}
							}
							else
							{
								// A record in the DOWNLOADED state without the downloaded flag
								// gets the flag set when its file exists, or is reset to NONE when
								// it does not; either way, the list needs a redraw.
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0 || !(new File(activity.audioCacheService.getCachedPath(cacheItem.fileName))).exists())
									{
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									else
									{
										activity.audioCacheService.setDownloaded(url, true);
									}
									changedCacheStatus = true;
								}
							}

							final CacheItem.CacheState cacheStatus = cacheItem.state;
							// Queued items start downloading only while on Wi-Fi, and only when
							// they are remote and not live streams, which cannot be cached as
							// files.
							if (downloadAllowed && cacheStatus == CacheItem.CacheState.QUEUED)
							{
								if (item.isRemote() && !item.type.isLiveStream())
								{
									activity.audioCacheService.download(item.uri);
								}
							}
							else if (cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING)
							{
								// A PLAYING or STREAMING mark on any item other than the service's
								// current track of this playlist is stale and becomes STOPPED.
								if (!isPlayingPlaylist || !isPlayingTrack)
								{
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changedCacheStatus = true;
								}
							}
						}
						// The service's current track gets STREAMING, PLAYING or PAUSED from the
						// player; this runs whether or not the cache service tracks its URL.
						if (isPlayingPlaylist && isPlayingTrack)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
								}
								else
								{
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
								}
								changedCacheStatus = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
								changedCacheStatus = true;
							}
						}
					}
				}
				else
				{
					final int nItems = activity.playlist.size();
					for (int i = 0; i < nItems && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}

						String url = item.uri;

						if (activity.audioCacheService.isTracked(url))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
							if (cacheItem.downloaded)
							{
								if (activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0 || !(new File(activity.audioCacheService.getCachedPath(cacheItem.fileName))).exists())
								{
									activity.audioCacheService.setDownloaded(url, false);
									changedCacheStatus = true;
								}
							}
							else
							{
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0 || !(new File(activity.audioCacheService.getCachedPath(cacheItem.fileName))).exists())
									{
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									else
									{
										activity.audioCacheService.setDownloaded(url, true);
									}
									changedCacheStatus = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cache = activity.audioCacheService;
			}

			// The result is boxed because AsyncTask is used here with raw Object types;
			// onPostExecute casts it back.
			return new Boolean(changedCacheStatus);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changedCacheStatus = (Boolean)result;

			// A cancelled task never redraws, because the activity may already have stopped.
			if (!isCancelled() && changedCacheStatus)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter a = activity.recyclerView.getAdapter();
					if (a != null)
					{
						a.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private static boolean enabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it about the "material" parent.
	 */
	private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

	/**
	 * -1 means no theme has been chosen yet; onCreate replaces it with AppNames.getDefaultId.
	 */
	int themeId = -1;

	// Parent names handling
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(com.mivorio.dev288282.app408032.R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return themeChecker.isReachable(this, "material");
	}

	/**
	 * These remember which sound type and which playlist index a permission prompt is for, across
	 * the system dialog or settings screen; -1 means nothing is pending, and every outcome resets
	 * both.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackPosition = -1;

	private int toolbarColor;
	/**
	 * The last text given to setTrackTitle. It is saved in instance state and compared with the
	 * no_track string so stop and title broadcasts can tell whether a real title is shown.
	 */
	private String statusText;

	// Delayed initialization
	private AudioService audioService = null;
	/**
	 * Each receiver field is non-null exactly while that receiver is registered: onStart registers
	 * only when the field is null, and onStop unregisters and clears it.
	 */
	private AudioServiceReceiver audioServiceReceiver = null;
	private boolean cacheBound = false;
	private AudioCacheService audioCacheService = null;
	private SetRingtoneReceiver setRingtoneReceiver = null;
	private PlaylistManagerReceiver playlistReceiver = null;
	private LocalBroadcastManager localBroadcastManager = null;
	private CacheSyncTask cacheTask = null;

	/**
	 * The track info dialog's contents are kept in fields so onPrepareDialog can fill dialog 2 and
	 * onSaveInstanceState can carry them over a recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * playlistLoadPending asks for track 0 once both the playlist and the service are ready.
	 * refreshNeeded keeps the refresh menu item. playlistExpandable means the playlist comes
	 * through Radio233832_PlaylistManager instead of being built in place.
	 */
	private boolean playlistLoadPending;
	private boolean refreshNeeded;
	private boolean playlistExpandable;
	private boolean retainingInstance;

	// Playlist items
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The list this screen shows. It can be replaced by the manager's loaded or expanded list, or
	 * by the service's own matching instance, so other code re-reads it instead of caching it.
	 */
	private Playlist playlist;
	private CacheLoader cacheConnector;

	// Playback info
	private SeekBar seekBar;
	private TextView timeView;
	private TextView titleView;		// controller
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	// Toolbar options menu
	private MenuItem refreshItem;
	/**
	 * Set when the refresh spinner was requested before the menu item existed; onCreateOptionsMenu
	 * replays the request once the item is found.
	 */
	private boolean progressStartPending;

	private PlayerType sourceType = PlayerType.STREAM;
	private Toast toast = null;
	private View trackInfoView;
	/**
	 * pendingTrack is the item whose info dialog 3 is loading, and infoLoader is the task doing
	 * the loading; both are cleared when loading ends or is cancelled.
	 */
	AudioItem pendingTrack;
	TrackInfoTask infoLoader;
	boolean showingTrackInfo;
	/**
	 * Compared by isUntriedUrl to skip a live stream info request for this URL; it is kept in the
	 * saved state under the key LastBad7Html.
	 */
	volatile String lastFailedUrl;
	/**
	 * Colors used until applyThemeColors reads them from the toolbar theme or onToolbarSwatchReady
	 * supplies one.
	 */
	private int textColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;

	/**
	 * onStart binds only when neither flag is set. onStop clears both, but only after a successful
	 * connection, so a binding still in progress is not started twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	// Flags
	private boolean ringtoneAllowed = false;
	/**
	 * These flags gate both the context menu entries and their handlers; with these values, only
	 * the share entry is ever added.
	 */
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;

	private boolean shareMenuEnabled = true;

	/**
	 * The visibility to apply on the blinker's next tick; each tick applies it and then flips it,
	 * so the time text alternates between visible and invisible.
	 */
	private boolean blinkVisible = false;
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeView != null)
			{
				if (blinkVisible)
				{
					timeView.setVisibility(View.VISIBLE);
				}
				else
				{
					timeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	// onCreate data
	private final Handler uiHandler = new Handler(); // constructed on the UI thread, so can be used to post Runnables

	/**
	 * rotation holds the display rotation read in onCreate. autoPlayTrack is the index taken from
	 * the launching intent's AutoPlayTrack extra; -1 means none, and it is consumed once.
	 */
	private int rotation = -1;
	private int autoPlayTrack = -1;

	//region listeners
	private ServiceConnection audioConnection = new ServiceConnection() {
		// Runs when the bind completes: the UI is synced first, then the service is given this
		// playlist or this screen adopts the service's matching instance, and finally any pending
		// auto-play request is carried out.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// We've bound to AudioService, keep a reference to it
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			syncPlaybackUi();

			if (audioService != null && isPlayingThisPlaylist())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (blinker != null)
					{
						blinker.start();
					}
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist currentPlaylist = audioService.getPlaylist();
				// A service with no tracks receives this playlist with auto-start off, so binding
				// alone never starts sound.
				if (currentPlaylist == null || currentPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
					audioService.setAutoStart(false);
				}
				else
				{
					if (playlist.matches(currentPlaylist))
					{
						// With a matching list already in the service, this screen switches to the
						// service's own object so selection and state changes are shared, and the
						// adapter is pointed at it.
						playlist = currentPlaylist;

						audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(currentPlaylist);
						}
					}
				}

				// An explicit auto-play index takes precedence over playlistLoadPending; both are
				// cleared so the request fires only once.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playlistLoadPending = false;
				}
				else if (playlistLoadPending)
				{
					playTrack(0);
					playlistLoadPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Each connection selects the cache files through switchFile and then loadFile, in that
		// order.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Keep a reference to the Audio cache service and specify the files to use
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.loadFile("Radio233832_cache.dat");
		}

		// On disconnect only the flag and cacheConnector are cleared; audioCacheService keeps its
		// last reference.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheConnector = null;
		}
	};

	/**
	 * Shows the service's position once per second. It reposts itself on the seek bar, or on the
	 * time view when the seek bar is gone, only while the service is playing, so the chain ends by
	 * itself on pause or stop. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int msecs = audioService.getPosition();
					if (msecs != -1)
					{
						seekBar.setProgress(msecs);
						setTimeText(TimeFormatter.format(msecs));
					}
					else
					{
						seekBar.setProgress(msecs);
						setTimeText("0:00");
					}

					// Check again later to update the track position display
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(this, 1000);
					}
				}
				else
				{
					int msecs = audioService.getPosition();
					if (msecs != -1)
					{
						setTimeText(TimeFormatter.format(msecs));
					}
					else
					{
						setTimeText("0:00");
					}

					// Check again later to update the track position display
					if (audioService.isPlaying())
					{
						timeView.postDelayed(this, 1000);
					}
				}
			}
		}
	};
	//endregion

	// OnClickListener
	@Override
	public void onClick(View v)
	{
		// Button clicks are routed by view id; a null view is ignored.
		if (v == null)
		{
			return;
		}

		Intent intent;
		final int id = v.getId();
		if (id == com.mivorio.dev288282.app408032.R.id.play)
		{
			// Play first hands this playlist to the service, so pressing play here takes playback
			// over from any other list. It starts at the playlist's current index, or at 0 when
			// there is no playlist.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = AudioService.PLAYER_TYPE_STREAM;

				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio233832");
			}
		}
		else if (id == com.mivorio.dev288282.app408032.R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == com.mivorio.dev288282.app408032.R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == com.mivorio.dev288282.app408032.R.id.prev)
		{
			// When the service is on this list, it moves to the previous track itself; otherwise
			// only the selection moves locally and the rows are redrawn, without starting
			// playback.
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter a = recyclerView.getAdapter();
					if (a != null)
					{
						a.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, com.mivorio.dev288282.app408032.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == com.mivorio.dev288282.app408032.R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else
			{
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceMode.MANUAL);

					RecyclerView.Adapter a = recyclerView.getAdapter();
					if (a != null)
					{
						a.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, com.mivorio.dev288282.app408032.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == com.mivorio.dev288282.app408032.R.id.indicator_shuffle)
		{
			// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast
			// naming the new state.
			if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(com.mivorio.dev288282.app408032.R.string.audio_shuffle_is_on));
			}
			else
			{
				setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(com.mivorio.dev288282.app408032.R.string.audio_shuffle_is_off));
			}
		}
		else if (id == com.mivorio.dev288282.app408032.R.id.indicator_repeat)
		{
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
			// counts as OFF, so the first tap gives ONE_TRACK.
			Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);

			switch (repeatMode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.mivorio.dev288282.app408032.R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.mivorio.dev288282.app408032.R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(com.mivorio.dev288282.app408032.R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	//region ItemClickListener
	@Override
	public final void onItemClick(int index)
	{
		// Plays the tapped row through playTrack and logs a play event; a negative index from the
		// adapter is ignored.
		if (index < 0)
		{
			return; // Invalid index
		}

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio233832");
	}
	//endregion

	//region OnTrackMenuListener
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int index)
	{
		// The group id chosen here names the action, and the item id carries the playlist index;
		// onContextItemSelected reads both back. Group 6 (track info) is added only for a real
		// item; groups 1 to 4 depend on the permission flags, and ringtone also needs telephony.
		if (playlist == null || !playlist.isValidIndex(index))
		{
			return;
		}

		AudioItem item = playlist.getItem(index);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, index, 0, com.mivorio.dev288282.app408032.R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(com.mivorio.dev288282.app408032.R.string.audio_context_menu_title);
		}

		if (ringtoneAllowed && hasTelephony())
		{
			menu.add(1, index, 0, com.mivorio.dev288282.app408032.R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed)
		{
			menu.add(2, index, 0, com.mivorio.dev288282.app408032.R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed)
		{
			menu.add(3, index, 0, com.mivorio.dev288282.app408032.R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed)
		{
			menu.add(4, index, 0, com.mivorio.dev288282.app408032.R.string.audio_context_menu_share);
		}
	}
	//endregion

	private void requestSoundPermissionAndSet(int type, int index)
	{
		// The type and index are stored first, because the permission callbacks and dialogs read
		// them back later.
		pendingPermissionType = type;
		pendingTrackPosition = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When Android wants a rationale, a confirm dialog explains the request, and the
			// request is made only after OK; Cancel or dismissing clears the pending values.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				final String s = getString(com.mivorio.dev288282.app408032.R.string.file_save_permission_request);
				showConfirmDialog(s,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int button)
							{
								switch (button)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio233832.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionType = -1;
										pendingTrackPosition = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingPermissionType = -1;
								pendingTrackPosition = -1;
							}
						});
			}
			else
			{
				// The request code is the menu type (1 to 3), which onRequestPermissionsResult
				// dispatches on.
				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}
		else
		{
			// With storage permission already granted, the menu type is mapped to the sound type
			// setItemAsSound expects: 1 stays 1, 2 stays 2, and 3 (alarm) becomes 4, which
			// getSoundTypeName accepts.
			switch (type)
			{
				case 1:
					setItemAsSound(index, 1);
					break;
				case 2:
					setItemAsSound(index, 2);
					break;
				case 3:
					setItemAsSound(index, 4);
					break;
			}
			pendingPermissionType = -1;
			pendingTrackPosition = -1;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// 50 is the request code used by requestWriteSettingsAndSet. The result code is not
			// read; canWriteSettings is checked instead, and when allowed, the storage permission
			// step runs next with the remembered type and index.
			case 50:
			{
				// Handle response to request to set system settings
				if (canWriteSettings())
				{
					if (pendingPermissionType != -1 && pendingTrackPosition != -1)
					{
						requestSoundPermissionAndSet(pendingPermissionType, pendingTrackPosition);
					}
				} else
				{
					pendingPermissionType = -1;
					pendingTrackPosition = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// The item id is the playlist index set in onCreateTrackMenu; -1 marks an entry that does
		// not belong to this menu and goes to the superclass.
		int itemId = menuItem.getItemId();
		if (itemId == -1)
		{
			return super.onContextItemSelected(menuItem);
		}

		int groupId = menuItem.getGroupId();
		switch (groupId)
		{
			// Setting a sound needs both write-settings access and storage permission. Without
			// write-settings, the user is sent to the system settings screen first, and the flow
			// resumes in onActivityResult.
			case 1:
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
					{
						requestSoundPermissionAndSet(1, itemId);
					}
					else
					{
						requestWriteSettingsAndSet(1, itemId);
					}
				}
				return true;
			case 2:
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						requestSoundPermissionAndSet(2, itemId);
					}
					else
					{
						requestWriteSettingsAndSet(2, itemId);
					}
				}
				return true;
			case 3:
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						requestSoundPermissionAndSet(3, itemId);
					}
					else
					{
						requestWriteSettingsAndSet(3, itemId);
					}
				}
				return true;
			// Shares plain text describing the chosen item through the system chooser, with the
			// app name as a fallback when the description is empty.
			case 4:
				if (shareAllowed)
				{
					Intent intent = null;

					if (playlist != null)
					{
						AudioItem item = playlist.getItem(itemId);
						if (item != null)
						{
							String text = describeNowPlaying(item);
							if (text.length() == 0)
							{
								text = getString(com.mivorio.dev288282.app408032.R.string.listening_to, AppNames.getName(this, themeId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(this, com.mivorio.dev288282.app408032.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, com.mivorio.dev288282.app408032.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				return true;
			// Remembers the item and shows progress dialog 3; onPrepareDialog for that id starts
			// the actual info load.
			case 6:
			{
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(itemId);
					if (item != null)
					{
						item.type.isLiveStream();

						pendingTrack = item;
						showDialog(3);
					}
				}
				return true;
			}
			// Download-then-play applies only to remote items that are not live streams. Other
			// items, and a missing playlist, return true with no effect.
			case 11:
			{
				if (playlist == null)
				{
					return true;
				}
				AudioItem item = playlist.getItem(itemId);
				if (item == null || !item.isRemote() || item.type.isLiveStream())
				{
					return true;
				}

				PendingIntent onReady = null;
				{
					// Each PendingIntent gets a fresh request code from IdGenerator, because
					// Android reuses an existing PendingIntent with the same request code and an
					// equal intent, which would keep that intent's older extras.
					int requestCode = IdGenerator.next();
					Playlist currentPlaylist = playlist;
					String title = item.title;
					Intent callbackIntent = new Intent("com.mivorio.dev288282.app408032.audio.action.PLAY", null, this, AudioService.class);
					callbackIntent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", itemId);
					callbackIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
					if (currentPlaylist != null)
					{
						callbackIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					callbackIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_MANAGER_PREFIX", Radio233832_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty())
					{
						callbackIntent.putExtra("com.mivorio.dev288282.app408032.extra.TITLE", title);
					}

					// The onReady callback also loads the playlist before playing
					Intent loadIntent = Radio233832_PlaylistManager.createLoadIntent(this, "Radio233832_playlist.json");
					callbackIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

					onReady = PendingIntent.getService(this, requestCode, callbackIntent, 0);
					if (onReady == null)
					{
						Toast.makeText(this, com.mivorio.dev288282.app408032.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}

				// Use Cache service directly if already connected
				if (audioCacheService != null)
				{
					// A bound cache service takes the request directly; otherwise the cache
					// service is started with the same URI and autoplay callback in intent extras.
					audioCacheService.enqueueDownload(item.uri, false, true, onReady);
				}
				else
				{
					// Use intent to start the cache service
					Intent intent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", item.uri);
					intent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", true);
					intent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY_INTENT", onReady);
					startService(intent);
				}
				// break, not return, so this case and cases 14 and 15 fall through to the play
				// analytics after the switch.
				break;
			}
			// Download only: the same remote, non-live checks, but without a completion callback,
			// and AUTOPLAY false on the intent path.
			case 12:
			{
				if (playlist == null)
				{
					return true;
				}
				AudioItem item = playlist.getItem(itemId);
				if (item == null || !item.isRemote() || item.type.isLiveStream())
				{
					return true;
				}

				// Use Cache service directly if already connected
				if (audioCacheService != null)
				{
					audioCacheService.download(item.uri);
				}
				else
				{
					// Use intent to start the cache service
					Intent intent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", item.uri);
					intent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			case 13:
			{
				// Cancelling works only through a bound cache service; there is no intent
				// fallback.
				if (playlist == null || audioCacheService == null)
				{
					return true;
				}
				AudioItem item = playlist.getItem(itemId);
				if (item == null)
				{
					return true;
				}
				audioCacheService.cancelDownload(item.uri);
				return true;
			}
			case 14:
			case 15:
			{
				playTrack(itemId);
				break;
			}
			// Pause and stop act only when the chosen row is the current item of the playlist the
			// service is playing; for any other row, they do nothing.
			case 16:
			{
				if (audioService == null)
				{
					return true;
				}

				if (playlist == null)
				{
					return true;
				}

				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			}
			case 17:
			{
				if (audioService == null)
				{
					return true;
				}

				if (playlist == null)
				{
					return true;
				}

				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			}
			// Stops the row if it is playing here, then resets its stored progress to 0 through
			// setProgress2; either path marks a change, so the rows are redrawn.
			case 18:
			{
				if (audioService == null)
				{
					return true;
				}

				if (playlist == null)
				{
					return true;
				}

				boolean changedCacheStatus = false;

				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
					audioService.setAutoStart(false);

					audioService.stopPlayback();

					if (audioCacheService != null)
					{
						audioCacheService.setProgress2(playlist.getUri(itemId), 0);
					}
					changedCacheStatus = true;
				}
				else if (audioCacheService != null)
				{
					audioCacheService.setProgress2(playlist.getUri(itemId), 0);
					changedCacheStatus = true;
				}

				// This will show that caching to device has stopped in either case.
				if (changedCacheStatus)
				{
					final RecyclerView.Adapter a = recyclerView.getAdapter();
					if (a != null)
					{
						a.notifyDataSetChanged();
					}
				}
				return true;
			}
			// Deletes the item's cached file, directly or through a DELETE intent when the cache
			// service is not bound.
			case 19:
			{
				if (playlist == null)
				{
					return true;
				}
				AudioItem item = playlist.getItem(itemId);
				if (item == null)
				{
					return true;
				}

				// Use Cache service directly if already connected
				if (audioCacheService != null)
				{
					audioCacheService.deleteCached(item.uri);
				}
				else
				{
					// Use intent to start the cache service
					Intent intent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", item.uri);
					startService(intent);
				}
				return true;
			}
			default:
				return super.onContextItemSelected(menuItem);
		}

		// Reached only through the cases that break out of the switch, which are all play actions,
		// so each logs a play event.
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio233832");
		return true;
	}

	//region onCreate
	@Override
	public void onCreate(Bundle state)
	{
		// Builds the screen: inflates the controls, wires the buttons, restores saved dialog and
		// title state, reads any auto-play request, then starts or builds the playlist and applies
		// theme colors.
		super.onCreate(state);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(com.mivorio.dev288282.app408032.R.string.Radio233832_activity_title);

		ViewStub stub = (ViewStub)findViewById(com.mivorio.dev288282.app408032.R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(com.mivorio.dev288282.app408032.R.layout.radio_controls);
			// -1 leaves the inflated controls with the id from their own layout, which
			// onToolbarSwatchReady later finds under R.id.music_controls.
			stub.setInflatedId(-1);
			View v = stub.inflate();
			if (v == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(com.mivorio.dev288282.app408032.R.id.play);

		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(com.mivorio.dev288282.app408032.R.id.pause);

		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(com.mivorio.dev288282.app408032.R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// Create playlist display
		recyclerView = (RecyclerView) findViewById(com.mivorio.dev288282.app408032.R.id.recycler);
		// Assumed present in the layout; later code calls recyclerView without null checks.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Initialize data
		if (themeId == -1)
		{
			themeId = AppNames.getDefaultId(this);
		}

		// True when the info dialog was showing or an info load was in progress; it makes the
		// playlist load below use a max age of 0 instead of one day.
		boolean restoringTrackInfo;
		if (state != null)
		{
			restoringTrackInfo = state.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastFailedUrl = state.getString("LastBad7Html");

			pendingTrack = (AudioItem) state.getParcelable("GettingTrackInfo");
			if (pendingTrack != null)
			{
				restoringTrackInfo = true;
			}
			trackInfoTitle = state.getString("TrackInfoTitle");
			trackInfoAlbum = state.getString("TrackInfoAlbum");
			trackInfoArtist = state.getString("TrackInfoArtist");
			trackInfoYear = state.getString("TrackInfoYear");
			trackInfoShoutcast = state.getString("TrackInfoShoutcast");
			trackInfoDescription = state.getString("TrackInfoDescription");
			trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

			statusText = state.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressStartPending = state.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = state.getBoolean("NeedRefreshAction");
			playlistExpandable = state.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		// Check if there's an auto-play track index
		Intent intent = getIntent();
		// Auto-play is read only on a fresh start, so a recreated activity does not replay the
		// launch request.
		if (intent != null && state == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playlistLoadPending = false;
		// When the manager is idle, an expandable playlist is loaded from its cached file and
		// arrives later through PlaylistManagerReceiver; otherwise the playlist is built from the
		// resource arrays right here and shown at once.
		if (!Radio233832_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev288282.app408032.R.array.Radio233832_track_types, com.mivorio.dev288282.app408032.R.array.Radio233832_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				// 60000L * 60 * 24 = 86,400,000 ms, one day, passed as the manager's
				// MAX_AGE_MILLISECS extra.
				loadPlaylistFromCache((!showingTrackInfo && !restoringTrackInfo ? 60000L * 60 * 24 : 0L));
			}
			else
			{
				Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
				exp.path = "Radio233832/radio_playlist_408032_288282_233832";
				Playlist.PlaylistExpander tracks = exp.withResources(this, com.mivorio.dev288282.app408032.R.array.Radio233832_track_files, com.mivorio.dev288282.app408032.R.array.Radio233832_track_titles, com.mivorio.dev288282.app408032.R.array.Radio233832_track_descriptions, com.mivorio.dev288282.app408032.R.array.Radio233832_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getPlaybackOrder();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// The manager is busy, so its broadcast delivers the playlist later. The flags are
			// recomputed only on a fresh start, because restored state already holds them, and the
			// spinner is shown while an expansion runs.
			if (state == null)
			{
				playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev288282.app408032.R.array.Radio233832_track_types, com.mivorio.dev288282.app408032.R.array.Radio233832_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Radio233832_PlaylistManager.isExpanding(this))
			{
				showRefreshItem();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(com.mivorio.dev288282.app408032.R.id.contentAdLayout));
		final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}
		// -1 makes applyThemeColors read the text color from the toolbar theme.
		applyThemeColors(-1);
	}
	//endregion

	//region onCreateDialog, onPrepareDialog
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Managed dialogs: 2 shows track info, and 3 is the progress dialog while info loads.
		// Closing dialog 2 by OK or cancel clears showingTrackInfo, so a later save does not
		// reopen it.
		switch (id)
		{
			case 2:
				{
					trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev288282.app408032.R.layout.audio_track_info, null);
					return new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				}
			case 3:
				{
					ProgressDialog dialog = new ProgressDialog(this);
					dialog.setMessage(getString(com.mivorio.dev288282.app408032.R.string.getting_track_info));
					dialog.setIndeterminate(true);
					// Cancelling the progress dialog stops the loader and removes the managed
					// dialog only when a loader exists; otherwise the dialog is just dismissed.
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							// Cancel the info loader and clear the pending track
							if (infoLoader != null)
							{
								infoLoader.cancel(true);
								infoLoader = null;
								pendingTrack = null;
								removeDialog(3);
							}
						}
					});
					return dialog;
				}
			default:
				return super.onCreateDialog(id);
		}
	}
	//endregion

	//region options menu;
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The share item is always shown as an action. The refresh item survives only when
		// refreshNeeded; it is kept in refreshItem for showRefreshItem and hideRefreshItem, and a
		// spinner request made before the menu existed is replayed.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.mivorio.dev288282.app408032.R.menu.radio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			final MenuItem shareItem = menu.findItem(com.mivorio.dev288282.app408032.R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(com.mivorio.dev288282.app408032.R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(com.mivorio.dev288282.app408032.R.id.share);
		}
		if (refreshNeeded)
		{
			refreshItem = menu.findItem(com.mivorio.dev288282.app408032.R.id.refresh);
			if (progressStartPending)
			{
				showRefreshItem();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(com.mivorio.dev288282.app408032.R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(com.mivorio.dev288282.app408032.R.id.contentAdLayout));
	}

	/**
	 * Stops info loading and blinking and drops the service reference; binding and receivers are
	 * already released in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		if (infoLoader != null)
		{
			infoLoader.cancel(true);
			infoLoader = null;
		}
		pendingTrack = null;
		if (blinker != null)
		{
			blinker.stop();
		}
		audioService = null;	// Note that unregisterReceiver is called in onStop, not onDestroy

		super.onDestroy();
	}

	/**
	 * Shuffle items and repeat items without a playlist set handled to false, so the superclass
	 * also receives them after this method has applied the mode.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		// Handle item selection
		switch (item.getItemId())
		{
			// The list position is saved before expanding, because refreshPlaylistView scrolls
			// back to the stored listIndex when the new list arrives.
			case com.mivorio.dev288282.app408032.R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio233832");
				break;
			case com.mivorio.dev288282.app408032.R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case com.mivorio.dev288282.app408032.R.id.shuffle_mode_off:
				setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case com.mivorio.dev288282.app408032.R.id.shuffle_mode_on:
				setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case com.mivorio.dev288282.app408032.R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					break;
				}
				handled = false;
				break;
			case com.mivorio.dev288282.app408032.R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					break;
				}
				handled = false;
				break;
			case com.mivorio.dev288282.app408032.R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					break;
				}
				handled = false;
				break;
			// Share text prefers the service's now-playing title (unless it is the no_track text)
			// plus the URI of a remote current item, then falls back to the selected playlist
			// item, and finally to the app name.
			case com.mivorio.dev288282.app408032.R.id.share:
				String text = "";
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(com.mivorio.dev288282.app408032.R.string.no_track)))
					{
						text = getString(com.mivorio.dev288282.app408032.R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (text.length() > 0)
						{
							text += ' ';
						}
						text += currentItem.uri;
					}
				}
				else
				{
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						text = describeNowPlaying(playlist.getCurrentItem());
					}
				}
				if (text.length() == 0)
				{
					text = getString(com.mivorio.dev288282.app408032.R.string.listening_to, AppNames.getName(this, themeId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				break;
			case com.mivorio.dev288282.app408032.R.id.goto_current_track:
				Toast.makeText(Radio233832.this, com.mivorio.dev288282.app408032.R.string.no_current_track,
					Toast.LENGTH_LONG).show();
				break;
			default:
				handled = false;
				break;
		}
		if (handled)
		{
			return true;
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
	}
	//endregion

	// Activity lifecycle
	@Override
	protected void onPause()
	{
		// Saves the scroll position and playback state every time the screen leaves the
		// foreground.
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields, hiding each optional section whose value is
	 * empty. Dialog 3 starts the loader that matches the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView labelText;
					TextView contentText;

					labelText = (TextView)trackInfoView.findViewById(com.mivorio.dev288282.app408032.R.id.title_text);
					if (labelText != null)
					{
						String txt = (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(com.mivorio.dev288282.app408032.R.string.track_has_no_title));
						labelText.setText(txt);
					}

					// Artist
					View artistHeading = trackInfoView.findViewById(com.mivorio.dev288282.app408032.R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(com.mivorio.dev288282.app408032.R.id.artist_line);
					contentText = (TextView)trackInfoView.findViewById(com.mivorio.dev288282.app408032.R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if (contentText != null) { contentText.setText(trackInfoArtist); contentText.setVisibility(View.VISIBLE); }
					}
					else
					{
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (contentText != null) { contentText.setVisibility(View.GONE); }
					}

					// Album
					View albumHeading = trackInfoView.findViewById(com.mivorio.dev288282.app408032.R.id.album_heading);
					View albumLine = trackInfoView.findViewById(com.mivorio.dev288282.app408032.R.id.album_line);
					contentText = (TextView)trackInfoView.findViewById(com.mivorio.dev288282.app408032.R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if (contentText != null) { contentText.setText(trackInfoAlbum); contentText.setVisibility(View.VISIBLE); }
					}
					else
					{
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (contentText != null) { contentText.setVisibility(View.GONE); }
					}

					// Year
					View yearHeading = trackInfoView.findViewById(com.mivorio.dev288282.app408032.R.id.year_heading);
					View yearLine = trackInfoView.findViewById(com.mivorio.dev288282.app408032.R.id.year_line);
					contentText = (TextView)trackInfoView.findViewById(com.mivorio.dev288282.app408032.R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if (contentText != null) { contentText.setText(trackInfoYear); contentText.setVisibility(View.VISIBLE); }
					}
					else
					{
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (contentText != null) { contentText.setVisibility(View.GONE); }
					}

					// Shoutcast
					View shoutcastHeading = trackInfoView.findViewById(com.mivorio.dev288282.app408032.R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(com.mivorio.dev288282.app408032.R.id.shoutcast_line);
					contentText = (TextView)trackInfoView.findViewById(com.mivorio.dev288282.app408032.R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
						if (contentText != null) { contentText.setText(trackInfoShoutcast); contentText.setVisibility(View.VISIBLE); }
					}
					else
					{
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if (contentText != null) { contentText.setVisibility(View.GONE); }
					}

					// Description
					View descriptionHeading = trackInfoView.findViewById(com.mivorio.dev288282.app408032.R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(com.mivorio.dev288282.app408032.R.id.description_line);
					contentText = (TextView)trackInfoView.findViewById(com.mivorio.dev288282.app408032.R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if (contentText != null)
						{
							contentText.setText(trackInfoDescription);
							contentText.setVisibility(View.VISIBLE);

							// Restore the scroll position once the view has been laid out
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(com.mivorio.dev288282.app408032.R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if (contentText != null) { contentText.setVisibility(View.GONE); }
					}
				}
				break;
			case 3:
				// Live streams use StreamInfoTask2 unless their URL equals lastFailedUrl, in which
				// case empty info is shown right away. Files use a TrackInfoCallback fed by
				// AssetInfoTask for assets, or by StreamInfoTask otherwise.
				final AudioItem loadingItem = pendingTrack;
				if (loadingItem != null)
				{
					if (loadingItem.type.isLiveStream())
					{
						if (isUntriedUrl(loadingItem.uri))
						{
							pendingTrack = loadingItem;
							StreamInfoTask2.LoadListener onLoad = new StreamInfoTask2.LoadListener() {
								@Override
								public void onLoaded(StreamInfo info) {
									showTrackInfo(loadingItem, info);
								}
							};
							StreamInfoTask2 streamTask = new StreamInfoTask2(onLoad);
							infoLoader = streamTask;
							streamTask.execute(new String[]{ loadingItem.uri });
						}
						else
						{
							showTrackInfo(loadingItem, StreamInfo.empty());
						}
					}
					else
					{
						pendingTrack = loadingItem;
						TrackInfoCallback onLoad = new TrackInfoCallback() {
							@Override
							public void onTrackInfo(TrackInfo info) {
								// Without tag data, the dialog still opens through showTrackInfo
								// with empty stream info, showing only the title and description.
								if (info == null)
								{
									showTrackInfo(loadingItem, StreamInfo.empty());
									return;
								}
								// The file's tags fill artist, album and year.
								infoLoader = null;
								pendingTrack = null;
								removeDialog(3);
								trackInfoTitle = loadingItem.title;
								trackInfoAlbum = info.album;
								trackInfoArtist = info.artist;
								trackInfoYear = info.year;
								trackInfoShoutcast = "";
								trackInfoDescription = loadingItem.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(2);
							}
						};
						if (loadingItem.isAsset())
						{
							AssetInfoTask assetTask = new AssetInfoTask(onLoad);
							infoLoader = assetTask;
							try {
								String url = loadingItem.uri;
								// Asset paths are prefixed with the playlist folder when it is
								// set, for example folder radio and uri a.mp3 give radio/a.mp3.
								String folder = (playlist != null ? playlist.folder : null);
								if (folder != null && !"".equals(folder))
								{
									url = folder + "/" + url;
								}
								assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(url) });
							}
							catch (IOException ioe)
							{
								// When the asset cannot be opened, the loader and pending item are
								// cleared and the progress dialog is removed through a posted
								// call.
								ioe.printStackTrace();
								infoLoader = null;
								pendingTrack = null;
								if (uiHandler != null)
								{
									uiHandler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
										}
									});
								}
							}
						}
						else
						{
							StreamInfoTask streamTask = new StreamInfoTask(onLoad);
							infoLoader = streamTask;
							streamTask.execute(new String[]{ loadingItem.uri });
						}
					}
				}
				else
				{
					// Nothing is pending (for example after cancelling), so the progress dialog is
					// removed through a posted call instead of being left spinning.
					if (uiHandler != null)
					{
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1 to 3 are the menu types from requestSoundPermissionAndSet, mapped to
		// sound types 1, 2 and 4. A denied or empty result does nothing, and the pending values
		// are cleared on every path, including codes passed to the superclass.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setItemAsSound(pendingTrackPosition, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setItemAsSound(pendingTrackPosition, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setItemAsSound(pendingTrackPosition, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingTrackPosition = -1;
	}

	//region onRestart
	@Override
	protected void onRestart()
	{
		// For an expandable playlist, the manager's stored status picks the reload: EXPANDED
		// expands again, SAVED reloads the file with a one-day max age, and any other status
		// leaves the list as it is.
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio233832_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				this.expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				this.loadPlaylistFromCache(60000L * 60 * 24);
			}
		}
	}
	//endregion

	@Override
	protected void onRestoreInstanceState(Bundle savedState)
	{
		// Always call the superclass so it can restore the views
		super.onRestoreInstanceState(savedState);
	}

	@Override
	protected void onResume()
	{
		// Activity lifecycle
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration-change restart in progress; onPause clears the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// static helper functions
	private static String getEventName()
	{
		// Returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	// Instance data
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// pendingTrack is written only when an info load is running. The dialog's scroll offset is
		// read from the live view only while it is showing; otherwise onCreate restores the
		// default 0.
		super.onSaveInstanceState(outState);

		if (pendingTrack != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}

		outState.putString("LastBad7Html", lastFailedUrl);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View v = trackInfoView.findViewById(com.mivorio.dev288282.app408032.R.id.scrollview);
			if (v != null)
			{
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the service with a START action and registers the three receivers, each only when not
	 * already done. It then calls syncPlaybackUi, which does nothing until the bind completes;
	 * onServiceConnected repeats that sync.
	 */
	@Override
	protected void onStart()
	{
		// Activity lifecycle
		super.onStart();

		// Check player type
		sourceType = PodcastPreferences.getPlayerType(this);

		// Start by binding to the service. We can't access anything from this service until
		// the service is bound, which happens asynchronously.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent boundIntent = new Intent("com.mivorio.dev288282.app408032.audio.action.START", null, this, AudioService.class);
			boundIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
			bindService(boundIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev288282.app408032.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev288282.app408032.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app408032.Radio233832.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev288282.app408032.Radio233832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev288282.app408032.Radio233832.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev288282.app408032.Radio233832.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev288282.app408032.Radio233832.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Update play/pause button and track progress if already playing this playlist
		syncPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		// Activity lifecycle
		super.onStop();

		// The playlist is saved only when it comes through the manager, and not while the manager
		// is still saving or expanding.
		if (playlistExpandable && !Radio233832_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding does not clear audioService; that reference is dropped only in onDestroy.
		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if (timeView != null)
		{
			timeView.removeCallbacks(progressUpdater);
		}

		// Release references
		titleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	/**
	 * -1 means no toolbar color is available, so only the text color is applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int actionBarColor, int textColor)
	{
		if (actionBarColor != -1)
		{
			this.toolbarColor = actionBarColor;
			LinearLayout controlLayout = (LinearLayout) findViewById(com.mivorio.dev288282.app408032.R.id.music_controls);
			if (controlLayout != null)
			{
				controlLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		// Apply text color even when background color already set
		this.applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	// implementation details
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(com.mivorio.dev288282.app408032.R.string.Radio233832_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		this.setContentView(com.mivorio.dev288282.app408032.R.layout.audio_main);
	}

	/**
	 * A color of -1 reads the text color from the toolbar_theme attribute, keeping the previous
	 * textColor when the attribute is absent. The result tints the play, pause and stop icons and
	 * colors the title and time text.
	 */
	private void applyThemeColors(int color)
	{
		if (color == -1)
		{
			int toolbarTheme = ThemeUtils.getThemeResId(this, com.mivorio.dev288282.app408032.R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				textColor = color;
			}
		}
		else
		{
			textColor = color;
		}

		accentColor = textColor;
		int theme = ThemeUtils.getThemeResId(this, com.mivorio.dev288282.app408032.R.attr.toolbar_theme);
		if (theme != 0)
		{
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), textColor);
		}

		ImageView play = (ImageView)findViewById(com.mivorio.dev288282.app408032.R.id.play);
		if (play != null) {
			play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(com.mivorio.dev288282.app408032.R.id.pause);
		if (pause != null) {
			pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView)findViewById(com.mivorio.dev288282.app408032.R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(textColor);
		}
		TextView timeText = (TextView)findViewById(com.mivorio.dev288282.app408032.R.id.time_current);
		if (timeText != null) {
			timeText.setTextColor(textColor);
		}
		ImageView stop = (ImageView)findViewById(com.mivorio.dev288282.app408032.R.id.stop);
		if (stop != null) {
			stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Stores the first fully visible row (0 when none is visible), together with the playlist's
	 * state name and current index, in this activity's preferences; refreshPlaylistView reads
	 * listIndex back to restore the scroll position.
	 */
	private void savePlaybackState()
	{
		// Save the list position and the playback state
		if (layoutManager == null)
		{
			return;
		}
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == -1)
		{
			listIndex = 0;
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", listIndex);

				// Save other playback state, if possible
				if (playlist != null)
				{
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * The manager reads the playlist from its static current slot, so that slot is set before the
	 * SAVE request starts.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio233832.PlaylistManager.action.SAVE", null, this, Radio233832_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio233832_playlist.json");
		Radio233832_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
		return;
	}

	/**
	 * Creates the adapter on first use and afterwards swaps in the playlist, then restores the
	 * saved scroll position.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.mivorio.dev288282.app408032.R.layout.audio_list_row_radio233832));	// may be null
			}
			else
			{
				final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				int listIndex = prefs.getInt("listIndex", 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (playlist != null && audioService != null)
			{
				// A pending auto-play starts only when the service is stopped, or paused on
				// another list; for example, a service paused on this playlist keeps its place and
				// the request is dropped.
				if (autoPlayTrack >= 0)
				{
					// Need to call isSame before modifying current audioService playlist,
					// which is done by the call to playTrack
					boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist))
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					playlistLoadPending = false;
				}
				else if (playlistLoadPending)
				{
					boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist))
					{
						playTrack(0);
					}
					playlistLoadPending = false;
				}
			}
		}
	}

	/**
	 * Does nothing unless the service is bound and on this playlist. The title is refreshed only
	 * when titleView is null, which happens after onStop or playTrack released it. The progress
	 * chain is removed before it is reposted, so only one chain runs.
	 */
	private void syncPlaybackUi()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (titleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int msDuration = audioService.getPosition();
				setTimeText(msDuration != -1 ? TimeFormatter.format(msDuration) : "0:00");

				// Check again later to update the track position display
				if (audioService.isPlaying())
				{
					if (timeView != null) {
						timeView.removeCallbacks(progressUpdater);
						timeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else
			{
				setTimeText("0:00");
			}

			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * The flag decides which of the two buttons shows: when it is true (playing this playlist),
	 * play is hidden and pause is shown; otherwise the reverse.
	 */
	private void updatePlayButtons(boolean isPlaying)
	{
		boolean playVisible = false;
		if (isPlaying && isPlayingThisPlaylist())
		{
			playVisible = true;
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(com.mivorio.dev288282.app408032.R.id.play);
		}
		if (playButton != null)
		{
			if (playVisible)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(com.mivorio.dev288282.app408032.R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playVisible)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Sets a skeleton playlist from PlaylistExpander as the manager's current one, passes the four
	 * resource array ids and the file name, asks for a save once expanding finishes, and shows the
	 * refresh spinner until PLAYLIST_EXPANDED or an error arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio233832.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio233832_PlaylistManager.class);
		int resTrackFiles = com.mivorio.dev288282.app408032.R.array.Radio233832_track_files;
		int resTrackTitles = com.mivorio.dev288282.app408032.R.array.Radio233832_track_titles;
		int resTrackDescriptions = com.mivorio.dev288282.app408032.R.array.Radio233832_track_descriptions;
		int resTrackTypes = com.mivorio.dev288282.app408032.R.array.Radio233832_track_types;

		Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
		exp.path = "Radio233832/radio_playlist_408032_288282_233832";
		exp.source = Playlist.PlaylistSource.AUTOMATIC;
		exp.shuffleMode = getPlaybackOrder();
		exp.repeatMode = Playlist.RepeatMode.OFF;
		exp.ownerClassName = getClass().getName();

		Radio233832_PlaylistManager.setCurrentPlaylist(exp.build());
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID", resTrackFiles);
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID", resTrackTitles);
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID", resTrackDescriptions);
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID", resTrackTypes);
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio233832_playlist.json");
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshItem();
	}

	/**
	 * Asks the manager to load the saved playlist file; the reply arrives as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistFromCache(long maxAge)
	{
		Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio233832.PlaylistManager.action.LOAD", null, this, Radio233832_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio233832_playlist.json");
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void setTimeText(String s)
	{
		if (timeView == null)
		{
			timeView = (TextView) findViewById(com.mivorio.dev288282.app408032.R.id.time_current);
		}
		if (timeView != null)
		{
			timeView.setText(s);
		}
	}

	/**
	 * Build the "listening to" text describing an item.
	 */
	private String describeNowPlaying(AudioItem item)
	{
		// Example: title Morning, artist A, no album and year 1999 gives Morning (A, 1999). A
		// remote item then adds a space and its URI. With an empty title, the URI alone is used.
		// The result always goes into the listening_to string.
		String meta = "";
		if (item != null)
		{
			String seriesTitle = item.title;
			if (seriesTitle != null && seriesTitle.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean artistPresent = (artist != null && artist.length() > 0);
				boolean albumPresent = (album != null && album.length() > 0);
				boolean yearPresent = (year != null && year.length() > 0);
				if (artistPresent || albumPresent || yearPresent)
				{
					seriesTitle += " (";
					if (artistPresent)
					{
						seriesTitle += artist;
						if (albumPresent)
						{
							seriesTitle += ", " + album;
						}
						if (yearPresent)
						{
							seriesTitle += ", " + year;
						}
					}
					else
					{
						if (albumPresent)
						{
							seriesTitle += album;
							if (yearPresent)
							{
								seriesTitle += ", " + year;
							}
						}
						else if (yearPresent)
						{
							seriesTitle += year;
						}
					}
					seriesTitle += ")";
				}

				// Build the final string based on what data exists
				if (item.isRemote())
				{
					String trackTitle = item.uri;
					if (seriesTitle.length() > 0)
					{
						seriesTitle += ' ';
					}
					seriesTitle += trackTitle;
				}

				meta += seriesTitle;
			}
			else
			{
				String trackTitle = item.uri;
				if (trackTitle != null && trackTitle.length() > 0)
				{
					meta = item.uri;
				}
			}
		}

		// Fill out template for where the user is listening to this item
		String text = getString(com.mivorio.dev288282.app408032.R.string.listening_to, meta);
		return text;
	}

	/**
	 * Safe to call from a loader callback, because all dialog work is posted to uiHandler. The
	 * empty StreamInfo instance is recognised by identity and yields blank Shoutcast text; real
	 * info adds an online or offline status, listener counts and bitrate, and puts the song title
	 * two lines below the item title.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo metadata)
	{
		infoLoader = null;
		pendingTrack = null;
		if (uiHandler != null)
		{
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					trackInfoTitle = item.title;
					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoYear = "";
					String shoutcast = "";
					if (metadata != null && metadata != StreamInfo.empty())
					{
						String status = (metadata.status != 0 ? getString(com.mivorio.dev288282.app408032.R.string.metadata_status_online) : getString(com.mivorio.dev288282.app408032.R.string.metadata_status_offline));
						String lineDelim = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + lineDelim + lineDelim + metadata.getSongTitle();
						}
						shoutcast = status
							+ lineDelim + getString(com.mivorio.dev288282.app408032.R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
							+ lineDelim + getString(com.mivorio.dev288282.app408032.R.string.metadata_peak_listeners, metadata.peakListeners)
							+ lineDelim + getString(com.mivorio.dev288282.app408032.R.string.metadata_max_listeners, metadata.maxListeners)
							+ lineDelim + getString(com.mivorio.dev288282.app408032.R.string.metadata_bitrate, metadata.bitrate);
					}
					trackInfoShoutcast = shoutcast;
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isUntriedUrl(item.uri);
				}
			});
		}
	}

	private void playTrack(int index)
	{
		// Select the track in the playlist, then ask the service to play it
		if (playlist != null)
		{
			// The index is set on the playlist first, so the service plays from the selected row
			// after setPlaylist.
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? adapter.getItem(index) : null);
		// Nothing is sent when the adapter has no item at that index or the service is not bound
		// yet.
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing titleView makes the next syncPlaybackUi refresh the title from the service.
			titleView = null;

			// When the service is not bound, it is bound with the play intent, and
			// onServiceConnected later syncs the UI.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				// Update play/pause button and track progress if already playing this playlist
				syncPlaybackUi();
			}
		}
	}

	/**
	 * Hands a new playlist object to the service while keeping its position. A service playlist
	 * that does not match is left alone; a null one is simply replaced.
	 */
	private void syncPlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist current = audioService.getPlaylist();
			if (current != null)
			{
				Playlist.prepare();
				if (current != newPlaylist)
				{
					if (!current.matches(newPlaylist))
					{
						return;
					}
					// Keep the track that the service is playing selected in the new playlist
					int index = current.getCurrentIndex();
					// Keeps the service's current track selected: the old index is reused when it
					// still points at the playing item; otherwise the item is searched for, first
					// as an item and then by URI. For example, a track playing at index 3 that now
					// sits at 5 becomes index 5.
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the saved state and later
	 * comparisons keep the text.
	 */
	private void setTrackTitle(String text)
	{
		this.statusText = text;
		if (titleView == null)
		{
			titleView = (TextView) findViewById(com.mivorio.dev288282.app408032.R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	/**
	 * Takes the order from the playlist first, then from the service, and falls back to
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaybackOrder()
	{
		Playlist.ShuffleMode mode = null;
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Applies the mode to both this playlist and the service's one and stores its name under
	 * PLAYLIST_MODE; the menu path passes a null message, so no toast is shown.
	 */
	private void setPlaybackOrder(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			// Save the new setting so we remember it when we start playback again
			playlist.shuffleMode = mode;
		}
		Playlist pl = (audioService != null ? audioService.getPlaylist() : null);
		if (pl != null)
		{
			pl.shuffleMode = mode;
		}

		SharedPreferences prefs = getAppPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Same pattern as setPlaybackOrder, but the service receives the mode through setRepeatMode
	 * and the name is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getAppPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// One Toast is reused, so quick repeated taps replace its text instead of queueing
			// several toasts.
			if (toast == null)
			{
				toast = Toast.makeText(Radio233832.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private boolean isUntriedUrl(String url)
	{
		// A null URL counts as tried, so no stream info is requested for it.
		return (url != null && !url.equals(lastFailedUrl));
	}

	private SharedPreferences getAppPrefs()
	{
		// A named preferences file shared across activities, separate from getPreferences, which
		// holds this screen's list position.
		return getSharedPreferences("com.mivorio.dev288282.app408032.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Requires mounted external storage, refuses live streams, and allows ringtones only with
	 * telephony. Otherwise it hands the item, the playlist folder and the sound type to
	 * SetRingtoneService, whose results go to SetRingtoneReceiver.
	 */
	private void setItemAsSound(int index, int type)
	{
		// Set the playlist item as a ringtone, notification or alarm sound; live streams are refused
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem newItem = null;
				if (playlist.isValidIndex(index))
				{
					newItem = playlist.getItem(index);
				}
				if (newItem != null)
				{
					if (newItem.type.isLiveStream())
					{
						String errorStr = getString(com.mivorio.dev288282.app408032.R.string.unable_to_set_live_stream, getSoundTypeName(type));
						Toast.makeText(this, errorStr, Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && type == 1)
					{
						Toast.makeText(this, com.mivorio.dev288282.app408032.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					final Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_ITEM", newItem);
					intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else
				{
					Toast.makeText(this, com.mivorio.dev288282.app408032.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, com.mivorio.dev288282.app408032.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String errorStr = getString(com.mivorio.dev288282.app408032.R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, errorStr, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the sound types 1, 2 and 4 are valid; any other value, including menu group 3, throws.
	 */
	private String getSoundTypeName(int type)
	{
		switch (type)
		{
			case 1:
				return getString(com.mivorio.dev288282.app408032.R.string.ringtone);
			case 2:
				return getString(com.mivorio.dev288282.app408032.R.string.notification_sound);
			case 4:
				return getString(com.mivorio.dev288282.app408032.R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * One listener receives both OK and Cancel and tells them apart by the button argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, confirmListener)
			.setNegativeButton(android.R.string.cancel, confirmListener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	/**
	 * The pending values are stored before the prompt; OK opens the system write-settings screen
	 * for this package with request code 50, and Cancel or dismissing clears them.
	 */
	private void requestWriteSettingsAndSet(int type, int index)
	{
		pendingPermissionType = type;
		pendingTrackPosition = index;
		final String s = getString(com.mivorio.dev288282.app408032.R.string.write_settings_permission_request);
		showConfirmDialog(s,
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int button)
				{
					switch (button)
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev288282.app408032"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionType = -1;
							pendingTrackPosition = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingPermissionType = -1;
					pendingTrackPosition = -1;
				}
			});
	}

	/**
	 * Before API 23 there is no separate write-settings grant, so it is always allowed.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= 23)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasTelephony()
	{
		TelephonyManager tele = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE rules it
		// out.
		return(tele == null || tele.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Expands the refresh item's action view when the menu already exists; otherwise it leaves
	 * progressStartPending set for onCreateOptionsMenu to replay.
	 */
	private void showRefreshItem()
	{
		boolean startProgressNow = true;
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			startProgressNow = false;
		}
		progressStartPending = startProgressNow;
	}

	/**
	 * Collapses the spinner if the item exists and always clears the pending request, so a later
	 * menu build does not show it again.
	 */
	private void hideRefreshItem()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressStartPending = false;
	}
}
