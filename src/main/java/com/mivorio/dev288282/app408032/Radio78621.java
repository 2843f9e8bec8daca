/*
 * Drives a radio playlist screen: it builds or loads a list of audio items, shows them in a
 * RecyclerView and turns button, row and menu actions into intents for a bound AudioService.
 * onStart binds the service and registers three local broadcast receivers, and onStop saves the
 * playlist, unbinds and unregisters them, so most service code must cope with audioService being
 * null or holding another playlist, which isPlaybackActive checks. Loading, expanding and saving
 * the playlist run in Radio78621_PlaylistManager, whose broadcasts replace the playlist field and
 * pass it to the service through syncServicePlaylist. Row context menus set ringtone, notification
 * or alarm sounds through SetRingtoneService after permission checks, open a track-info dialog,
 * share text and drive AudioCacheService downloads. Dialog text, refresh-menu flags and the status
 * line are saved in the instance state so they survive recreation.
 */
package com.mivorio.dev288282.app408032;

import android.Manifest;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import android.media.RingtoneManager;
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

/**
 * Acts as its own click listener for the transport buttons and as row-click and row-menu listener
 * for the PlaylistAdapter it creates, so taps on rows end in playTrack and menu picks end in
 * onContextItemSelected.
 */
public class Radio78621 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.OnTrackMenuListener {
    /**
     * Used by savePlaylistPosition to read the first fully visible row and by updatePlaylistView
     * to scroll back to the saved row.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView playlistView;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved as
     * StatusText, and the Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with the
     * no_track string before clearing the title.
     */
    private String statusText;
	private TextView trackTitleView;

    /**
     * Content of the track-info dialog: showTrackInfo writes these, onPrepareDialog reads them
     * into the views, and onSaveInstanceState and onCreate carry them across recreation. A null or
     * empty field hides its heading, divider and text in the dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
	/**
	 * True from showTrackInfo until the dialog's OK button or cancel; onPrepareDialog only fills
	 * the dialog while it is set, and onCreate loads the playlist file with a zero max age when it
	 * was set.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Whether the refresh item stays in the options menu; it follows playlistExpandable, since
	 * only a playlist managed by Radio78621_PlaylistManager can be refreshed.
	 */
	private boolean needsRefresh;
	/**
	 * Result of Playlist.isExpandable for this screen's track arrays; when true the playlist is
	 * loaded, expanded and saved through Radio78621_PlaylistManager, otherwise onCreate builds it
	 * in place from the resource arrays.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when updateRefreshAction runs before the options menu exists, so onCreateOptionsMenu can
	 * expand the refresh action once refreshItem is found; saved across recreation.
	 */
	private boolean progressWhenReady;
	private MenuItem refreshItem;
	/**
	 * Track whose info is being fetched; onPrepareDialog only starts a fetch when this is
	 * non-null, and it is saved as a parcelable so a fetch still pending at rotation restarts.
	 */
	AudioItem pendingTrack;
	/**
	 * Running info task; the progress dialog's cancel and onDestroy call cancel(true) on it, and
	 * showTrackInfo or resetTrackInfo drop it once results arrive.
	 */
	TrackInfoTask pendingTask;
    /**
     * A live-stream uri equal to this gets an empty StreamInfo instead of a new fetch; volatile so
     * a write from another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
	/**
	 * Looked up lazily by setTimeText; progressUpdater and updatePlaybackDisplay schedule
	 * callbacks on it, and onStop removes them.
	 */
	private TextView timeView;
	/**
	 * Only assigned by the Stopped broadcast handler and cleared in onStop, so code using it
	 * checks for null and falls back to updating the time text alone.
	 */
	private SeekBar seekBar;

    /**
     * Created during construction, so it posts to the main thread; showTrackInfo posts through it
     * so dialogs are changed on that thread even when a task reports elsewhere.
     */
    private final Handler handler = new Handler();
	private boolean timeVisible = false;
	/**
	 * Each tick shows or hides the time text and flips timeVisible, making the elapsed time blink;
	 * it is started on Paused and stopped, with the time forced visible, on Preparing, Playing and
	 * Stopped.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                timeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });
	/**
	 * Display rotation read once in onCreate; -1 until then.
	 */
	private int displayRotation = -1;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private Toast toast = null;
	private int toolbarColor;
	/**
	 * Colour applied to transport icons and texts; applyColorTheme replaces it with the toolbar
	 * theme's text colour or the palette's dark-text colour.
	 */
	private int controlColor = -536870913;
	private int controlTint = -536870913;
    /**
     * autoPlayTrack comes from the AutoPlayTrack extra on a fresh start, -1 meaning none;
     * whichever of onServiceConnected or updatePlaylistView first has both a playlist and the
     * service plays it and resets it. autoPlayPending asks for track 0 the same way.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
	/**
	 * Gates for the row context menu and its handlers; with these starting values
	 * onCreateTrackMenu adds only track info and share.
	 */
	private boolean shareEnabled = true;
	private boolean shareVisible = true;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	/**
	 * serviceBinding stops onStart from calling bindService again while a bind is in flight;
	 * onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Replaced in onStart with the value from PodcastPreferences.
	 */
	private PlayerType playbackType = PlayerType.STREAM;
	/**
	 * Receives the AudioService once bindService completes and reconciles it with this screen's
	 * playlist and any pending autoplay.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is expected to be a ServiceBinder; the checks below allow the reference
			// it holds to come back null.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			// Returns early unless the service already plays a playlist matching this one.
			updatePlaybackDisplay();

			// Blink the time display while paused
			if (audioService != null && isPlaybackActive()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// Three cases: an empty service takes this playlist without autostart; a service
			// holding a matching playlist keeps its instance, which then replaces the local
			// playlist and the adapter's so both share current index and state; a service playing
			// a different playlist is left untouched.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
					audioService.setAutoStart(false);
				} else if (playlist.matches(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				
				// A requested track wins over autoPlayPending; both are reset so a later reconnect
				// does not replay.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
    /**
     * On connect it switches the cache service to AUDIO_CACHE_FILENAME before loading
     * Radio78621_cache.dat, so the load applies to that file; disconnect clears cacheBound and
     * cacheLoader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
			cacheService.switchFile(AUDIO_CACHE_FILENAME);
			cacheService.loadFile("Radio78621_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
			cacheLoader = null;
        }
    };
    private AudioService audioService;
    private AudioCacheService cacheService;
	private LocalBroadcastManager broadcastManager;
	private boolean cacheBound;

	/**
	 * Builds the share text for one item: the title plus whichever of album, artist and year are
	 * non-empty in brackets, then the uri for remote items. Example: title "Song", no album,
	 * artist "Band", year "1999" gives "Song (Band, 1999)". Without a title only the uri is used.
	 * The result is always wrapped in the listening_to format string.
	 */
	private String buildNowPlayingText(AudioItem playingItem) {
		String track = "";

		if (playingItem != null && playingItem.title != null && playingItem.title.length() > 0) {
			String album = playingItem.album;
			String artist = playingItem.artist;
			String year = playingItem.year;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasYear = year != null && year.length() > 0;

			track = playingItem.title;

			// Order inside the brackets is album, artist, year, comma-separated, so album "A"
			// alone gives "Song (A)".
			if (hasAlbum || hasArtist || hasYear) {
				track += " (";
				if (hasAlbum) {
					track += album;
					if (hasArtist) {
						track += ", " + artist;
					}
					if (hasYear) {
						track += ", " + year;
					}
				} else if (hasArtist) {
					track += artist;
					if (hasYear) {
						track += ", " + year;
					}
				} else if (hasYear) {
					track += year;
				}
				track += ")";
			}

			// Remote items also carry their uri after a space, so a listener can open the stream.
			if (playingItem.isRemote()) {
				if (track.length() > 0) {
					track += " ";
				}
				track += playingItem.uri;
			}
		} else if (playingItem != null) {
			// Items with no title fall back to their uri; with neither the track text stays empty.
			String uri = playingItem.uri;
			if (uri != null && uri.length() > 0) {
				track = playingItem.uri;
			}
		}

		return getString(R.string.listening_to, track);
	}
    /**
     * While the service plays, it reads the position each second and updates the seek bar and time
     * text; a position of -1 shows 0:00. It reschedules on seekBar when that exists, else on
     * timeView, and stops once the service is no longer playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
                    	setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
                    	timeView.postDelayed(this, 1000);
					}
				}
            }
        }
    };

	/**
	 * Sets a track as a sound once writing to external storage is allowed,
	 * requesting the permission first or explaining why it is needed.
	 * The sound is set by sending an intent to the {@link SetRingtoneService}.
	 *
	 * @param soundType			The kind of sound to set, also used as the permission
	 *                          request code. This should be one of the
	 *                          PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE_* constants.
	 * @param itemIndexToSet	The index of the track to set as the sound.
	 */
	private void setSoundWithPermission(int soundType, int itemIndexToSet) {
		// Stored first so the permission result, the rationale dialog and onActivityResult can
		// resume or drop the request; -1 in both means nothing is pending.
		pendingRingtoneType = soundType;
		pendingItemIndex = itemIndexToSet;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// When the system says a rationale should be shown, the request only goes out after
			// the user confirms; declining or cancelling clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE: {
									ActivityCompat.requestPermissions(Radio78621.this,
											new String[]{
												Manifest.permission.WRITE_EXTERNAL_STORAGE
											},
											pendingRingtoneType);
									break;
								}
								case DialogInterface.BUTTON_NEGATIVE:
								default: {
									pendingRingtoneType = -1;
									pendingItemIndex = -1;
									break;
								}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						soundType);
			}
		} else {
			// Permission already held: the request code picks the RingtoneManager type (1
			// ringtone, 2 notification, 3 alarm); any other code sets nothing, and the pending
			// request is cleared either way.
			switch (soundType) {
				case (PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE_RINGTONE):
					setAsSound(itemIndexToSet, RingtoneManager.TYPE_RINGTONE);
					break;
				case (PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE_NOTIFICATION):
					setAsSound(itemIndexToSet, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case (PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE_ALARM):
					setAsSound(itemIndexToSet, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRingtoneType = -1;
			pendingItemIndex = -1;
		}
	}
	/**
	 * Asks Radio78621_PlaylistManager to load Radio78621_playlist.json, passing maxFileAge in
	 * milliseconds: DEFAULT_FILE_AGE, or 0 from onCreate when a track-info dialog was open or
	 * pending. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylistFromFile(long maxFileAge) {
		Intent playlistIntent = new Intent(
				"com.mivorio.dev288282.app408032.Radio78621.PlaylistManager.action.LOAD",
				null, this, Radio78621_PlaylistManager.class);

		playlistIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME",
				"Radio78621_playlist.json");
		playlistIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxFileAge);
		startService(playlistIntent);
	}
	/**
	 * Receives a track's info from the info tasks: it clears the pending request at once, then on
	 * the main thread swaps the progress dialog for the track-info dialog. A null result or the
	 * StreamInfo.empty() instance (compared by identity) gives only the item title.
	 */
	void showTrackInfo(final AudioItem filePlayer,
							   final StreamInfo info) {

		// Cleared before the post so a second result or a cancel does not act on the finished
		// request.
		pendingTask = null;
		pendingTrack = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String separator = System.getProperty("line.separator");

					// With stream info, a non-empty song title is placed after a blank line below
					// the item title, and the status and listener figures are joined one per line
					// into trackInfoShoutcast.
					if (info == null || info == StreamInfo.empty()) {
						trackInfoTitle = filePlayer.title;
						trackInfoShoutcast = "";
					} else {
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = filePlayer.title + separator + separator + info.getSongTitle();
						} else {
							trackInfoTitle = filePlayer.title;
						}

						// A non-zero status reads as online, zero as offline.
						String statusText = getString(info.status != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline);
						String current = getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners);
						String peak = getString(R.string.metadata_peak_listeners,
								info.peakListeners);
						String max = getString(R.string.metadata_max_listeners,
								info.maxListeners);
						String bitrate = getString(R.string.metadata_bitrate,
								info.bitrate);
						String shoutcast = statusText + separator +
								current + separator + peak + separator +
								max + separator + bitrate;

						trackInfoShoutcast = shoutcast;
					}
					// Artist, album and year are cleared, so the dialog shows only title, stream
					// text and description, and the scroll resets to the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = filePlayer.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(filePlayer.uri);
				}
			});
		}
	}

	/** Ends the request before a track-info helper fills in the fields. */
	void resetTrackInfo() {
		pendingTask = null;
		pendingTrack = null;
	}

	/** The filled-in dialog opens scrolled to the top. */
	void applyTrackInfo() {
		trackInfoScrollY = 0;
	}

	/** The dialog needs nothing more before it shows. */
	void refreshTrackInfoState() {
	}
	/**
	 * Class names of parent screens, read from the activity_000_classes string array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
    /**
     * Delegates to the shared static ParentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }
	/**
	 * Static, so every instance of this screen shares these values.
	 */
	private static boolean enabled = true;
	private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
	/**
	 * Lower-cases "Radio" and appends "_event", giving "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}
	/**
	 * Configuration hooks for MivorioActivity: a toolbar, not a detail screen, no custom window
	 * colour.
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	/**
	 * Analytics reports this screen under its title string and the type "Radio".
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio78621_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Passed to AudioCacheService.switchFile when the cache service connects.
	 */
	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

	/**
	 * Background pass that reconciles AudioCacheService entries with cached files and with the
	 * player, returning whether any entry changed so onPostExecute redraws the rows. Only uris the
	 * cache already tracks are reconciled against disk; with a bound player it also starts queued
	 * downloads, stops stale PLAYING or STREAMING marks and marks the current item's state. onStop
	 * cancels it.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... ignored) {
			boolean update = false;

			if (playlist != null && cacheService != null) {
				boolean mobileDataOk = NetworkState.isConnected();

				if (audioService != null) {
					// currentItem is AudioItem.empty() when the service plays another playlist, so
					// no item of this list counts as current.
					boolean samePlaylist = playlist.matches(audioService.getPlaylist());
					AudioItem currentItem = (samePlaylist) ?
							audioService.getCurrentItem() : AudioItem.empty();

					// isCancelled is checked on each item so cancel(true) ends the pass early.
					for (int i=0, count=playlist.size(); i<count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							boolean sameItem = item.isSameAs(currentItem);

							// Only items already in the cache are checked.
							if (cacheService.isTracked(fromUri)) {
								// A downloaded entry whose file is gone is marked not downloaded;
								// an entry in DOWNLOADED state is marked downloaded when its file
								// exists and reset to NONE when not.
								CacheItem cacheItem = cacheService.getCacheItem(fromUri);
								if (cacheItem.downloaded) {
									// A missing file marks downloaded entries not downloaded,
									// and DOWNLOADED entries fall back to NONE.
									boolean fileExists = isCachedFile(cacheItem.fileName);
									if (!fileExists) {
										cacheService.setDownloaded(fromUri, false);
										update = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = isCachedFile(cacheItem.fileName);
									if (fileExists) {
										cacheService.setDownloaded(fromUri, true);
									} else {
										cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
									}
									update = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items start downloading only while NetworkState reports a
								// connection and only if downloadable and not a live stream; a
								// PLAYING or STREAMING mark on anything other than the current
								// item of the matching playlist becomes STOPPED.
								if (mobileDataOk && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										cacheService.download(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !sameItem)) {
									cacheService.setStatus(fromUri,
											CacheItem.CacheState.STOPPED);
									update = true;
								}
							}

							// The current item's mark follows the service: STREAMING or PLAYING
							// while playing, PAUSED when paused; a stopped service leaves it as
							// is.
							if (samePlaylist && sameItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setStatus(fromUri,
												CacheItem.CacheState.STREAMING);
									} else {
										cacheService.setStatus(fromUri,
												CacheItem.CacheState.PLAYING);
									}
									update = true;
								} else if (audioService.isPaused()) {
									cacheService.setStatus(fromUri,
											CacheItem.CacheState.PAUSED);
									update = true;
								}
							}
						}
					}
				} else {
					// Without a bound player only the file-existence checks run.
					for (int i=0, count=playlist.size(); i<count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;

							// Only items already in the cache are checked.
							if (cacheService.isTracked(fromUri)) {
								CacheItem cacheItem = cacheService.getCacheItem(fromUri);
								if (cacheItem.downloaded) {
									boolean fileExists = isCachedFile(cacheItem.fileName);
									if (!fileExists) {
										cacheService.setDownloaded(fromUri, false);
										update = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = isCachedFile(cacheItem.fileName);
									if (fileExists) {
										cacheService.setDownloaded(fromUri, true);
									} else {
										cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
									}
									update = true;
								}
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = cacheService;
			}
			return new Boolean(update);
		}
		/**
		 * Runs on the main thread; the list is redrawn only when the pass was not cancelled and
		 * changed something.
		 */
		@Override
		protected void onPostExecute(Boolean update) {
			if (!isCancelled() && update && playlistView != null) {
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * True for any non-null string that differs from lastBadHtml; while lastBadHtml is null every
	 * non-null string counts as new.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(Radio78621.this.lastBadHtml);
	}

	/**
	 * Handles the return from the system write-settings screen (request code 50): if writing is
	 * now allowed and a sound request is pending, setSoundWithPermission resumes it and may still
	 * ask for storage permission; otherwise the request is dropped. The super call runs for every
	 * request code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case requestCodeManageWriteSettings: {
			// Check if the permission was granted
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
					setSoundWithPermission(pendingRingtoneType, pendingItemIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}

			break;
		}
		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	/**
	 * Next and previous go to the service only when it plays this playlist; otherwise they move
	 * the local playlist and redraw the rows, or toast when there is none. Play hands this
	 * playlist to the service and starts at its current index (0 with no playlist); pause and stop
	 * are sent whenever the service is bound.
	 */
	@Override
	public void onClick(View control) {
		if (control == null) return;

		switch (control.getId()) {
		case R.id.next: {
			if (isPlaybackActive()) {
				Intent intent = new Intent(audioService.getNextAction(),
						null, this,	audioService.getClass());
				startService(intent);
			} else if (playlist != null){
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(Radio78621.this,
						R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		}
		case R.id.pause: {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(),
						null, this,	audioService.getClass());
				startService(intent);
			}
			break;
		}
		// The play intent always carries the stream player type, matching the playerType set on
		// the service just before.
		case R.id.play: {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this,	audioService.getClass());
				// Playing an item from the list displayed in the player
				intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio78621");
			}
			break;
		}
		case R.id.prev: {
			if (isPlaybackActive()) {
				Intent intent = new Intent(audioService.getPreviousAction(),
						null, this,	audioService.getClass());
				startService(intent);
			} else if (playlist != null){
				playlist.previous();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(Radio78621.this,
						R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		}
		// A missing playlist or repeat mode counts as OFF, so taps cycle OFF, ONE_TRACK,
		// ALL_TRACKS and back to OFF, each step saved and announced.
		case R.id.indicator_repeat: {
			Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ?
					playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			}

			break;
		}
		// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches to
		// SEQUENTIAL.
		case R.id.indicator_shuffle: {
			if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}

			break;
		}
		case R.id.stop: {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this,	audioService.getClass());
				startService(intent);
			}
			break;
		}
		}
	}
	/**
	 * Builds the screen in order: transport controls from a stub, button listeners, the list,
	 * restored state, the autoplay extra, then the playlist source. Restoring state before
	 * choosing the source matters, since the track-info flags set the playlist file's max age.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio78621_activity_title);

		// The stub is filled with radio_controls; if inflation yields nothing the stub is hidden.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID leaves the inflated root with its own layout id instead of taking a new one.
			controlsStub.setInflatedId(ViewStub.NO_ID);
			View inflated = controlsStub.inflate();
			if (inflated == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// The buttons may already be cached; each is only looked up when null and wired only when
		// found.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		playlistView = (RecyclerView)findViewById(R.id.recycler);

		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		playlistView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// Holds an id from AppNames.getDefaultId, later passed to AppNames.getName for the share
		// fallback text.
		if (defaultColor == -1) {
			defaultColor = AppNames.getDefaultId(this);
		}

		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The keys here must match those written in onSaveInstanceState exactly, including
			// "LastBad7Html"; a non-null GettingTrackInfo parcel means a fetch was in progress.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingTrack != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The autoplay extra is read only on a fresh start, so recreation after rotation does not
		// start the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}

		// Cleared here, so only an explicit AutoPlayTrack index triggers autoplay from this
		// screen.
		autoPlayPending = false;

		// Three paths: manager idle and list expandable loads the saved file; manager idle and not
		// expandable builds the playlist now from the resource arrays; manager busy only records
		// whether the list is expandable (fresh start only) and shows refresh progress while
		// expanding.
		if (!Radio78621_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio78621_track_types,
					R.array.Radio78621_track_files);

			if (playlistExpandable) {
				needsRefresh = true;

				// Example: with no dialog showing and nothing pending the file may be up to
				// 1000*60*60*24 = 86,400,000 ms (one day) old; otherwise 0 is passed.
				long maxAge = !showingTrackInfo && !gettingTrackInfo ? DEFAULT_FILE_AGE : 0L;
				loadPlaylistFromFile(maxAge);
			} else {
				// The in-place playlist uses the same path, source and repeat settings as
				// expandPlaylist, and keeps the current shuffle order.
				Playlist.PlaylistExpander request = new Playlist.PlaylistExpander(this);
				request.path = "Radio78621/radio_playlist_408032_288282_78621";
				Playlist.PlaylistExpander expander = request.withResources(this,
								R.array.Radio78621_track_files,
								R.array.Radio78621_track_titles,
								R.array.Radio78621_track_descriptions,
								R.array.Radio78621_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistOrder();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();

				updatePlaylistView();
			}
		} else {
			// On recreation the saved flags are kept instead of recomputed.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio78621_track_types,
						R.array.Radio78621_track_files);
				needsRefresh = playlistExpandable;
			}

			if (Radio78621_PlaylistManager.isExpanding(this)) {
				updateRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// A banner is requested now and again from onDelayedAdLoad.
		AdManager.loadBanner(this,(LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 takes the control colour from the toolbar theme until a palette swatch arrives in
		// onToolbarSwatchReady.
		applyColorTheme(-1);
	}
	/**
	 * Builds the two dialogs by id; onPrepareDialog fills them each time they show. Because
	 * removeDialog is used after each fetch, the progress dialog is rebuilt for every request.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case Radio78621.DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog dialog = new ProgressDialog(Radio78621.this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running task and forgets the request,
				// so no result opens the info dialog afterwards.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (Radio78621.this.pendingTask != null) {
							Radio78621.this.pendingTask.cancel(true);
							Radio78621.this.pendingTask = null;
							Radio78621.this.pendingTrack = null;
							Radio78621.this.removeDialog(Radio78621.DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return dialog;
			}
			case Radio78621.DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field because onPrepareDialog and onSaveInstanceState look up its
				// child views.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(Radio78621.this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Radio78621.this.showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								Radio78621.this.showingTrackInfo = false;
							}
						})
						.create();
			}
			default: {
				return super.onCreateDialog(id);
			}
		}
	}
	/**
	 * Share is shown as an action; refresh stays only when needsRefresh is set, and a refresh
	 * started before the menu existed is expanded now through progressWhenReady.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshItem is cleared when the item is removed so updateRefreshAction and
		// stopRefreshAnimation skip it.
		if (needsRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				updateRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	/**
	 * Cancels any info fetch, stops the blink timer and drops the service reference; unbinding
	 * itself happens in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrack = null;
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		audioService = null;
		super.onDestroy();
	}
	/**
	 * Returns true for items handled here and otherwise defers to the superclass. Repeat items
	 * need a playlist; shuffle items apply even without one.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.goto_current_track: {
			Toast.makeText(Radio78621.this,
					R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			break;
		}
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			break;
		}
		// Share text comes from the service's now-playing text unless it equals the no_track
		// string, with the remote uri appended; without a track it is built from the playlist's
		// current item, and an empty result falls back to the app name.
		case R.id.share: {
			String text = "";

			// Example: now-playing text "Song" for a remote item gives listening_to("Song")
			// followed by a space and the uri.
			if (audioService != null && audioService.hasTrack()) {
				String track = audioService.getNowPlayingText();

				if (track != null && track.length() > 0 &&
						!track.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, track);
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (text.length() > 0) text += " ";
					text += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = buildNowPlayingText(playlist.getCurrentItem());
			}

			if (text.length() == 0) {
				text = getString(R.string.listening_to, AppNames.getName(this, defaultColor));
			}

			Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(sharingIntent);

			handled = true;
			break;
		}
		case R.id.shuffle_mode_off: {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		}
		case R.id.shuffle_mode_on: {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		}
		// Saves the list position first, since expanding replaces the playlist and
		// updatePlaylistView scrolls back to the saved row.
		case R.id.refresh: {
			savePlaylistPosition();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Refresh", "Radio78621");

			handled = true;
			break;
		}
		// Unlike onClick, stop counts as handled even without a bound service.
		case R.id.stop: {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this,	audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		}
		default: {
			break;
		}
		}

		if (handled) {
			return true;
		} else {
			if (super.onOptionsItemSelected(item))
				return true;
			else
				return false;
		}
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * Saves the scroll position, playback state and current index each time the screen leaves the
	 * foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaylistPosition();
		retainingInstance = false;
	}
	/**
	 * For the info dialog it fills each section and hides those with no text. For the progress
	 * dialog it starts the fetch: assets through AssetInfoTask on a file descriptor, other
	 * non-live tracks through StreamInfoTask, and live streams through StreamInfoTask2 unless the
	 * uri matches lastBadHtml.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					// An empty or null title shows the track_has_no_title string instead.
					if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
						titleView.setText(R.string.track_has_no_title);
					} else {
						titleView.setText(trackInfoTitle);
					}
				}

				// Artist, album, year, stream text and description repeat one pattern: heading,
				// divider and text are visible only when the field is non-empty.
				View artistTitleView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistContentView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistTitleView != null) {
						artistTitleView.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistContentView != null) {
						artistContentView.setText(trackInfoArtist);
						artistContentView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistTitleView != null) {
						artistTitleView.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistContentView != null) {
						artistContentView.setVisibility(View.GONE);
					}
				}

				View albumTitleView = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumContentView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumTitleView != null) {
						albumTitleView.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumContentView != null) {
						albumContentView.setText(trackInfoAlbum);
						albumContentView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumTitleView != null) {
						albumTitleView.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumContentView != null) {
						albumContentView.setVisibility(View.GONE);
					}
				}

				View yearTitleView = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearContentView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearTitleView != null) {
						yearTitleView.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearContentView != null) {
						yearContentView.setText(trackInfoYear);
						yearContentView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearTitleView != null) {
						yearTitleView.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearContentView != null) {
						yearContentView.setVisibility(View.GONE);
					}
				}

				View shoutcastTitleView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastContentView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastTitleView != null) {
						shoutcastTitleView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastContentView != null) {
						shoutcastContentView.setText(trackInfoShoutcast);
						shoutcastContentView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastTitleView != null) {
						shoutcastTitleView.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastContentView != null) {
						shoutcastContentView.setVisibility(View.GONE);
					}
				}

				View descriptionTitleView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionContentView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionTitleView != null) {
						descriptionTitleView.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionContentView != null) {
						descriptionContentView.setText(trackInfoDescription);
						descriptionContentView.setVisibility(View.VISIBLE);

						// Restore scroll position to last position
						final ScrollView scrollView =
								(ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the text is laid out; scrolling
							// earlier would be limited by the old content height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionTitleView != null) {
						descriptionTitleView.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionContentView != null) {
						descriptionContentView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// pendingTrack is only set by the FOR_TRACK_INFO menu action or restored from saved
			// state.
			if (pendingTrack != null) {
				final AudioItem track = pendingTrack;

				if (!track.type.isLiveStream()) {
					this.pendingTrack = track;
					TrackInfoCallback callback = new Radio78621$16(Radio78621.this, track);
					// Asset names get the playlist folder as prefix when it is non-empty; example:
					// folder "music" and uri "a.mp3" open "music/a.mp3".
					if (track.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						pendingTask = task;

						try {
							String assetName = track.uri;
							String folder = playlist != null ? playlist.folder : null;

							if (folder != null && !"".equals(folder)) {
								assetName = folder + "/" +assetName;
							}

							AssetFileDescriptor afd = getAssets().openFd(assetName);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new Radio78621$17(Radio78621.this, track));
							}
						}
					} else {
						StreamInfoTask task = new StreamInfoTask(callback);
						pendingTask = task;

						task.execute(track.uri);
					}
				} else {
					// A live stream whose uri equals lastBadHtml skips the fetch and opens the
					// dialog with an empty StreamInfo.
					if (isNewHtml(track.uri)) {
						this.pendingTrack = track;
						StreamInfoTask2.LoadListener callback = new Radio78621$15(Radio78621.this, track);
						StreamInfoTask2 task = new StreamInfoTask2(callback);
						pendingTask = task;

						task.execute(track.uri);
					} else {
						showTrackInfo(track, StreamInfo.empty());
					}
				}
			} else {
				// Without a pending track nothing can be fetched, and a Radio78621$18 is posted
				// instead.
				if (handler != null) {
					handler.post(new Radio78621$18(Radio78621.this));
				}
			}
		}
	}
	/**
	 * A grant at index 0 sets the pending item as the matching sound type; unknown codes go to the
	 * superclass. The pending request is cleared on every path, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[],
										   int[] grantResults) {
		switch (requestCode) {
			case (PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE_RINGTONE): {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case (PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE_NOTIFICATION): {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case (PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE_ALARM): {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}
	/**
	 * On return to an expandable playlist, ads refresh and the manager's status decides: EXPANDED
	 * expands again, SAVED reloads the file with a one-day max age; other states do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
            PlaylistStatus playlistStatus = Radio78621_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylistFromFile(DEFAULT_FILE_AGE);
            }
		}
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * Writes the same keys onCreate reads. The dialog scroll position is taken from the live view
	 * only while the dialog shows, so TrackInfoScrollY is absent otherwise and onCreate restores
	 * 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
        outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			// Save scroll position to instance
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				int scrollY = scrollView.getScrollY();
				trackInfoScrollY = scrollY;
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	/**
	 * Reads the player type, binds the audio service with a START intent (BIND_AUTO_CREATE creates
	 * it if needed) and registers the three receivers, each only when its field is null; onStop
	 * nulls them, so each start registers once.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playbackType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent(
                    "com.mivorio.dev288282.app408032.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);

            // Binding is asynchronous; audioService stays null until playerConnection runs, which
            // is why updatePlaybackDisplay below may do nothing.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

		if (audioServiceReceiver == null) {
			IntentFilter playerFilter = new IntentFilter(
					"com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED");
			playerFilter.addAction("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playerFilter.addAction("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED");
			playerFilter.addAction("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED");
			playerFilter.addAction("com.mivorio.dev288282.app408032.broadcast.ERROR");
			playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, playerFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter(
					"com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev288282.app408032.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter(
					"com.mivorio.dev288282.app408032.Radio78621.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction(
					"com.mivorio.dev288282.app408032.Radio78621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction(
					"com.mivorio.dev288282.app408032.Radio78621.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction(
					"com.mivorio.dev288282.app408032.Radio78621.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction(
					"com.mivorio.dev288282.app408032.Radio78621.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		updatePlaybackDisplay();
	}
	/**
	 * Undoes onStart in reverse: saves an expandable playlist unless the manager is already
	 * saving, cancels the cache task, unbinds, unregisters the receivers and stops the progress
	 * updates.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Radio78621_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

        // Unbinding does not call onServiceDisconnected, so both flags are cleared here for the
        // next onStart.
        if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
        }

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if (timeView != null) {
			timeView.removeCallbacks(progressUpdater);
		}

		// Dropping the cached title view makes the next updatePlaybackDisplay set the title again,
		// since it only writes the title when this field is null.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * A dominant colour of -1 leaves the transport background unchanged; darkTextControl is passed
	 * on, where -1 again means the toolbar theme's colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int dominant, int darkTextControl) {
		if (dominant != -1) {
			toolbarColor = dominant;
			LinearLayout transport = (LinearLayout)findViewById(R.id.music_controls);
			if (transport != null) {
				transport.setBackgroundColor(toolbarColor);
			}
		}
		applyColorTheme(darkTextControl);
	}
	/**
	 * Sets the control colour from the argument, or from the toolbar theme's text colour when -1;
	 * if no toolbar theme resolves, the previous colour stays. The tint starts as the control
	 * colour and becomes the theme's accent colour when a theme exists.
	 */
	private void applyColorTheme(int controlColor) {
		// -1 takes the control color from the toolbar theme
		if (controlColor == -1) {
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				Context theme = ThemeUtils.getThemedContext(this, themeId);
				this.controlColor = ThemeUtils.getTextColor(theme);
			}
		} else {
			this.controlColor = controlColor;
		}

		this.controlTint = this.controlColor;
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			Context theme = ThemeUtils.getThemedContext(this, themeId);
			this.controlTint = ThemeUtils.getAccentColor(theme, this.controlColor);
		}

		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(this.controlColor);
		}

		TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(this.controlColor);
		}

		ImageView stop = (ImageView)findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * Exactly one of play and pause is visible; pause shows only when asked and the service plays
	 * this playlist.
	 */
	private void updatePlayPauseButtons(boolean displayPause) {
		// Show pause button if playing
		displayPause = displayPause && isPlaybackActive();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (displayPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (displayPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * statusText is updated even when the view is missing, so the text is still saved and
	 * compared.
	 */
	private void setTrackTitle(String track) {
		statusText = track;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(track);
		}
	}
	private void setTimeText(String timeText) {
		if (timeView == null) {
			timeView = (TextView)findViewById(R.id.time_current);
		}
		if (timeView != null) {
			timeView.setText(timeText);
		}
	}
	/**
	 * The same click listener serves both buttons and tells them apart by the which argument;
	 * dismissing the dialog calls cancelListener instead.
	 */
	private void showConfirmDialog(String text,
								   DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(text)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create().
				show();
	}
	/**
	 * Checks run in order: external storage mounted, playlist present, valid index, not a live
	 * stream, and phone service for ringtones; each failure shows a toast and stops. On success
	 * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type, and
	 * reports by broadcast.
	 */
	private void setAsSound(int trackIndex, int soundType) {

		if (Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState())) {
			Intent intent;

			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
						return;
					}

					// Don't allow setting a ringtone without phone service.
					if (!hasPhoneService() &&
							soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_TYPE",
							soundType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
					return;
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Applies the mode to the local and the service playlist, which may be different instances,
	 * then stores its name under PLAYLIST_MODE with commit, which writes synchronously. Menu
	 * callers pass null text, so no toast appears.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}

		SharedPreferences savedState = getAudioPreferences();
		if (savedState != null) {
			SharedPreferences.Editor editor = savedState.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	/**
	 * Same pattern as setShuffleMode: the service, the local playlist and the REPEAT_MODE
	 * preference all receive the mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences savedState = getAudioPreferences();
		if (savedState != null) {
			SharedPreferences.Editor editor = savedState.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public void onItemClick(int i) {
		if (i < 0) return;

		playTrack(i);

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio78621");
	}
	/**
	 * Each entry uses a FOR_* constant as group id and the track index as item id, which
	 * onContextItemSelected reads back. Invalid indexes get no menu; a null item gets the generic
	 * title and no track-info entry.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
		if (playlist == null) return;

		if (playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(FOR_TRACK_INFO, trackIndex, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs phone service, matching the check in setAsSound.
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(FOR_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(FOR_NOTIFICATION, trackIndex, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(FOR_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(FOR_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}
	/**
	 * The group id picks the action and the item id is the track index; an item id of -1 goes
	 * straight to the superclass. Sound actions ask for the write-settings permission first and
	 * only then for storage.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;

		Intent intent = null;

		int itemId = item.getItemId();
		int groupId = item.getGroupId();

		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		switch (groupId) {
		case FOR_ALARM: {
			if (alarmEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE_ALARM, itemId);
				} else {
					requestWriteSettingsAccess(PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE_ALARM, itemId);
				}
			}
			break;
		}
		case FOR_NOTIFICATION: {
			if (notificationEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE_NOTIFICATION, itemId);
				} else {
					requestWriteSettingsAccess(PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE_NOTIFICATION, itemId);
				}
			}
			break;
		}
		case FOR_RINGTONE: {
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE_RINGTONE, itemId);
				} else {
					requestWriteSettingsAccess(PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE_RINGTONE, itemId);
				}
			}
			break;
		}
		// Builds a PendingIntent that plays this track in the service with a PendingIntent to
		// reload the playlist file, then queues a download that starts it when cached. Each
		// PendingIntent gets its own IdGenerator request code so the two are not merged. Without a
		// bound cache service the same request is sent as a DOWNLOAD intent.
		case FOR_CACHE_STREAM: {
			if (playlist != null) {
				AudioItem cacheItem = playlist.getItem(itemId);
				if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
					int requestCode = IdGenerator.next();
					// Cache the stream in order to play
					boolean playAfterCaching = true;
					Playlist ourPlaylist = playlist;
					AudioItem track = cacheItem;
					String title = track.title;

					// Get intent to cause service to start playback of track.
					Intent playIntent = new Intent(
							"com.mivorio.dev288282.app408032.audio.action.PLAY",
							null, Radio78621.this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);

					if (ourPlaylist != null) {
						playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_ID",
								ourPlaylist.id);
					}
					playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_MANAGER_PREFIX",
							Radio78621_PlaylistManager.getActionPrefix());

					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev288282.app408032.extra.TITLE", title);
					}

					Intent playlistIntent = Radio78621_PlaylistManager.createLoadIntent(this,
							"Radio78621_playlist.json");
					playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(),
									playlistIntent, 0));

					PendingIntent servicePendingIntent =
							PendingIntent.getService(Radio78621.this, requestCode,
									playIntent, 0);

					if (servicePendingIntent != null) {
						if (cacheService != null) {
							cacheService.enqueueDownload(
									track.uri,
									false,
									playAfterCaching,
									servicePendingIntent);
						} else {
							Intent downloadIntent = new Intent(
									"com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra(
									"com.mivorio.dev288282.app408032.extra.FROM_URI", track.uri);
							downloadIntent.putExtra(
									"com.mivorio.dev288282.app408032.extra.AUTOPLAY", playAfterCaching);
							downloadIntent.putExtra(
									"com.mivorio.dev288282.app408032.extra.AUTOPLAY_INTENT",
									servicePendingIntent);
							startService(downloadIntent);
						}

						getEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio78621");
					} else {
						Toast.makeText(Radio78621.this,
								R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
								.show();
						break;
					}
				}
			}
			break;
		}
		// Cancelling needs the bound cache service; there is no intent fallback here.
		case FOR_CACHE_CANCEL: {
			if (playlist != null && cacheService != null) {
				AudioItem cacheItem = playlist.getItem(itemId);
				if (cacheItem != null) {
					cacheService.cancelDownload(cacheItem.uri);
				}
			}
			break;
		}
		// Deleting falls back to a DELETE intent when the cache service is not bound.
		case FOR_CACHE_DELETE: {
			if (playlist != null) {
				AudioItem cacheItem = playlist.getItem(itemId);
				if (cacheItem != null) {
					if (cacheService != null) {
						cacheService.deleteCached(cacheItem.uri);
					} else {
						Intent deleteIntent = new Intent(
								"com.mivorio.dev288282.app408032.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra(
								"com.mivorio.dev288282.app408032.extra.FROM_URI", cacheItem.uri);
						startService(deleteIntent);
					}
				}
			}
			break;
		}
		// Downloads without autoplay, through the bound service or a DOWNLOAD intent.
		case FOR_CACHE_DOWNLOAD: {
			if (playlist != null) {
				AudioItem cacheItem = playlist.getItem(itemId);
				if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.download(cacheItem.uri);
					} else {
						Intent downloadIntent = new Intent(
								"com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra(
								"com.mivorio.dev288282.app408032.extra.FROM_URI", cacheItem.uri);
						downloadIntent.putExtra(
								"com.mivorio.dev288282.app408032.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
			}
			break;
		}
		// Pause and stop act only when the chosen row is the current track of a playlist matching
		// the service's; other rows are ignored.
		case FOR_PAUSE: {
			// Check that the selected item is the current track.
			boolean isCurrentTrack = false;

			if (audioService != null && playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				if (playlist.matches(servicePlaylist)) {
					if (playlist.isCurrentIndex(itemId)) {
						isCurrentTrack = true;
					}
				}
			}

			if (isCurrentTrack) {
				audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
				audioService.setAutoStart(false);
				intent = new Intent(audioService.getPauseAction(),
						null, this,	audioService.getClass());
				startService(intent);
			}
			break;
		}
		case FOR_PLAY:
		case 15: {
			playTrack(itemId);

			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Play", "Radio78621");
			break;
		}
		// Resets the stored progress of the chosen track's uri to 0; the current track is also
		// stopped first. The rows are redrawn only if something changed.
		case FOR_RESET_PROGRESSION: {
			boolean isCurrentTrack = false;
			if (audioService != null && playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				if (playlist.matches(servicePlaylist)) {
					if (playlist.isCurrentIndex(itemId)) {
						isCurrentTrack = true;
					}
				}

				boolean changed = false;
				if (isCurrentTrack) {
					audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
					audioService.setAutoStart(false);
					audioService.stopPlayback();

					if (cacheService != null) {
						cacheService.setProgress2(
								playlist.getUri(itemId), 0);
					}

					changed = true;
				} else if (cacheService != null) {
					cacheService.setProgress2(
							playlist.getUri(itemId), 0);

					changed = true;
				}

				if (changed) {
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		}
		case FOR_STOP: {
			// Check that the selected item is the current track.
			boolean isCurrentTrack = false;

			if (audioService != null && playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				if (playlist.matches(servicePlaylist)) {
					if (playlist.isCurrentIndex(itemId)) {
						isCurrentTrack = true;
					}
				}
			}

			if (isCurrentTrack) {
				audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
				audioService.setAutoStart(false);
				intent = new Intent(audioService.getStopAction(),
						null, this,	audioService.getClass());
				startService(intent);
			}
			break;
		}
		// Only records the track and shows the progress dialog; onPrepareDialog starts the actual
		// fetch.
		case FOR_TRACK_INFO: {
			if (playlist != null) {
				AudioItem filePlayer = playlist.getItem(itemId);
				if (filePlayer != null) {
					final AudioItem track = filePlayer;

					track.type.isLiveStream();
					pendingTrack = track;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
		}
		// Shares buildNowPlayingText for the chosen row; the intent is only started when a track
		// was found.
		case FOR_SHARE: {
			if (shareEnabled) {
				if (playlist != null) {
					AudioItem track = playlist.getItem(itemId);
					if (track != null) {
						String text = buildNowPlayingText(track);

						if (text.length() == 0) {
							text = getString(R.string.listening_to,
									AppNames.getName(this, defaultColor));
						}

						intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(
								Radio78621.this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Radio78621.this,
							R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		}
		default: {
			handled = false;
			break;
		}
		}

		if (handled) {
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}
	/**
	 * One Toast is created lazily and reused, its text replaced on each call; empty or null text
	 * shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	/**
	 * Displays a dialog asking the user to allow changing system settings.
	 * When the user agrees, the system screen for that setting is opened;
	 * the sound is set from {@link #onActivityResult} once the setting is allowed.
	 *
	 * @param soundType			The kind of sound to set, one of the
	 *                          PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE_* constants.
	 * @param itemIndexToSet	The index of the track to set as the sound.
	 */
	private void requestWriteSettingsAccess(int soundType, int itemIndexToSet) {
		// Stored before the dialog so onActivityResult can resume the request after the settings
		// screen closes.
		pendingRingtoneType = soundType;
		pendingItemIndex = itemIndexToSet;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							// The package uri opens this app's own write-settings page; the result
							// returns to onActivityResult with code 50.
							Intent manageSettingsIntent =
									new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							manageSettingsIntent.setData(Uri.parse(
									"package:com.mivorio.dev288282.app408032"));
							Radio78621.this.startActivityForResult(manageSettingsIntent,
									requestCodeManageWriteSettings);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default: {
							pendingRingtoneType = -1;
							pendingItemIndex = -1;
							break;
						}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
					}
				});
	}
	/**
	 * Before API 23 there is no per-app write-settings switch, so writing counts as allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}
	/**
	 * Repeat and shuffle choices live in this named private file, separate from the activity's own
	 * preferences used for list position.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences(AUDIO_PREFERENCES, MODE_PRIVATE);
	}
	/**
	 * Stores the first completely visible row, or 0 when none is, plus the playlist's playback
	 * state name and current index when a playlist exists.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			int firstVisiblePosition =
					layoutManager.findFirstCompletelyVisibleItemPosition();
			int tracksListPosition =
					(firstVisiblePosition != RecyclerView.NO_POSITION) ?
							firstVisiblePosition : 0;

			SharedPreferences savedState = getPreferences(MODE_PRIVATE);
			if (savedState != null) {
				SharedPreferences.Editor editor = savedState.edit();
				if (editor != null) {
					editor.putInt(STATE_LIST_INDEX, tracksListPosition);

					if (playlist != null) {
						editor.putString(STATE_PLAYER_STATE,
								playlist.playbackState.name());
						editor.putInt(STATE_CURRENT_TRACK,
								playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the bound service's playlist matches this screen's; button, broadcast and
	 * display code use it to ignore playback of other lists.
	 */
	private boolean isPlaybackActive() {
		return audioService != null && playlist != null &&
				playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Pending sound request shared by the permission, settings and dialog paths; -1 in both means
	 * none.
	 */
	private int pendingRingtoneType = -1;
	private int pendingItemIndex = -1;

	int defaultColor = -1;
	/**
	 * Request code for the write-settings screen, checked in onActivityResult.
	 */
	private static final int requestCodeManageWriteSettings = 50;
	/**
	 * These codes serve both as permission request codes and as the sound-type selector in
	 * setSoundWithPermission and onRequestPermissionsResult.
	 */
	private static final int PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private static final int PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE_ALARM = 3;
	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; they live in a separate space
	 * from the permission codes.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	private static final int DIALOG_TRACK_INFO = 2;

	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	private static final String AUDIO_PREFERENCES =
			"com.mivorio.dev288282.app408032.AudioActivity";
	private static final String STATE_LIST_INDEX = "listIndex";
	private static final String STATE_PLAYER_STATE = "playerState";
	private static final String STATE_CURRENT_TRACK = "currentTrack";

	/**
	 * One day in milliseconds: 1000*60*60*24 = 86,400,000.
	 */
	private static final long DEFAULT_FILE_AGE = 1000L*60*60*24;

	/**
	 * Context-menu group ids; onContextItemSelected switches on them, so each value must stay
	 * distinct.
	 */
	private static final int FOR_RINGTONE = 1;
	private static final int FOR_NOTIFICATION = 2;
	private static final int FOR_ALARM = 3;
	private static final int FOR_SHARE = 4;
	private static final int FOR_TRACK_INFO = 6;
	private static final int FOR_CACHE_STREAM = 11;
	private static final int FOR_CACHE_DOWNLOAD = 12;
	private static final int FOR_CACHE_CANCEL = 13;
	private static final int FOR_PLAY = 14;
	private static final int FOR_PAUSE = 16;
	private static final int FOR_STOP = 17;
	private static final int FOR_RESET_PROGRESSION = 18;
	private static final int FOR_CACHE_DELETE = 19;

	private Playlist playlist;
	private CacheLoader cacheLoader;
	private CacheSyncTask cacheTask;

	/**
	 * Current order is taken from the local playlist first, then from the service, and defaults to
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistOrder() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Asks Radio78621_PlaylistManager to expand the resource-defined playlist and save it to
	 * Radio78621_playlist.json afterwards. The request playlist is handed over through
	 * setCurrentPlaylist before the intent starts; the result comes back as PLAYLIST_EXPANDED or
	 * ERROR.
	 */
	private void expandPlaylist() {
		Intent playlistIntent = new Intent(
				"com.mivorio.dev288282.app408032.Radio78621.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio78621_PlaylistManager.class);
		Playlist.PlaylistExpander request = new Playlist.PlaylistExpander(this);
		request.path = "Radio78621/radio_playlist_408032_288282_78621";
		request.source = Playlist.PlaylistSource.AUTOMATIC;
		request.shuffleMode = getPlaylistOrder();
		request.repeatMode = Playlist.RepeatMode.OFF;
		request.ownerClassName = getClass().getName();

		Radio78621_PlaylistManager.setCurrentPlaylist(request.build());
		playlistIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio78621_track_files);
		playlistIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio78621_track_titles);
		playlistIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio78621_track_descriptions);
		playlistIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio78621_track_types);
		playlistIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME",
				"Radio78621_playlist.json");
		playlistIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(playlistIntent);

		// Shows refresh progress now, or through progressWhenReady once the menu exists.
		updateRefreshAction();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the saved
	 * row. Autoplay runs only when the service is stopped or paused on another playlist, so it
	 * never interrupts this list; autoPlayTrack is reset whether or not it played.
	 */
	private void updatePlaylistView() {
		if (playlistView == null) {
			return;
		}

		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(
					new PlaylistAdapter(
							this,
							this,
							this,
							playlist,
							R.layout.audio_list_row_radio78621));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the saved list position
		SharedPreferences savedState = getPreferences(MODE_PRIVATE);
		if (savedState != null) {
			int tracksListPosition = savedState.getInt(STATE_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(tracksListPosition);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Moves the local current index even when nothing can play yet. With an item and a service it
	 * hands this playlist to the service and sends a play intent for the index; if the service is
	 * not bound it also binds with that intent.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

		if (item == null || audioService == null) {
			return;
		}

		audioService.setPlaylist(playlist);
		audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
		audioService.setAutoStart(false);
		Intent intent = new Intent(audioService.getPlayAction(),
				null, Radio78621.this,	audioService.getClass());
		// Playing an item from the list displayed in the player
		intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", trackIndex);
		startService(intent);

		// Forces updatePlaybackDisplay to write the new track title.
		trackTitleView = null;

		if (!serviceBound) {
			serviceBinding = true;

			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		} else {
			updatePlaybackDisplay();
		}
	}

	/**
	 * Does nothing unless the service plays this playlist. With a track it shows the position
	 * (0:00 for -1) and restarts the one-second updater while playing; the title is written only
	 * when trackTitleView is null.
	 */
	private void updatePlaybackDisplay() {
		if (audioService == null || !isPlaybackActive()) {
			return;
		}

		if (audioService.hasTrack()) {
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}

			int position = audioService.getPosition();
			if (position != -1) {
				setTimeText(TimeFormatter.format(position));
			} else {
				setTimeText("0:00");
			}

			// Removing first keeps only one updater chain running.
			if (audioService.isPlaying() && timeView != null) {
				timeView.removeCallbacks(progressUpdater);
				timeView.postDelayed(progressUpdater, 1000);
			}
		} else {
			setTimeText("0:00");
		}

		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Passes the current playlist to the manager through setCurrentPlaylist, then asks it to save
	 * to Radio78621_playlist.json; the static handoff must happen before the intent starts.
	 */
	private void savePlaylist() {
		Intent playlistIntent = new Intent(
				"com.mivorio.dev288282.app408032.Radio78621.PlaylistManager.action.SAVE",
				null, Radio78621.this, Radio78621_PlaylistManager.class);
		playlistIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME",
				"Radio78621_playlist.json");
		Radio78621_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
	}
	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException, so callers only pass the three types.
	 */
	private String getSoundTypeName(int soundType) {
		int id;

		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return getString(id);
	}

	/**
	 * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports
	 * none.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * With the menu item present the progress action is expanded now; otherwise the request is
	 * remembered for onCreateOptionsMenu.
	 */
	private void updateRefreshAction() {
		boolean showProgress = true;

		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			showProgress = false;
		}

		progressWhenReady = showProgress;
	}

	/**
	 * Collapses the progress action and clears any remembered request.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the service's
	 * current track and player state when both lists hold the same tracks.
	 */
	private void syncServicePlaylist(Playlist loaded) {
		if (audioService != null && loaded != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// If the service holds another instance than the one just loaded and it is not the
				// same list, the service keeps its own playlist untouched.
				if (servicePlaylist != loaded) {
					if (!servicePlaylist.matches(loaded)) {
						return;
					}

					// Find the current track index of the service.
					int trackIndex = servicePlaylist.getCurrentIndex();
					// If the service's index does not point at the item it plays, the index is
					// searched in the loaded list, first by item, then by uri. Example: service
					// index 2 holds another item than the current one; the current item found at 4
					// in the loaded list moves the loaded list to 4.
					if (trackIndex == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem curTrack = audioService.getCurrentItem();
						if (curTrack != null) {
							trackIndex = loaded.indexOf(curTrack);
							if (trackIndex == -1) {
								trackIndex = loaded.indexOfUri(curTrack.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// Transfer the track index to the new playlist so
					// they stay synchronized.
					if (loaded.isValidIndex(trackIndex)) {
						loaded.setCurrentIndex(trackIndex);
					}
				}
				// The loaded playlist takes the service's playback state even when it is the same
				// instance.
				loaded.playbackState = audioService.getState();
			}
			audioService.setPlaylist(loaded);
			audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev288282.app408032.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	/**
	 * Applies playlist-manager broadcasts: a loaded or expanded playlist replaces the local one
	 * and is synced to the service, a missing file triggers expansion, and an expansion error
	 * stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev288282.app408032.Radio78621.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Decided before the playlist is replaced; a service with no playlist counts as
				// the same.
				boolean samePlaylist = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read while the old playlist is still in place, so the shuffle order carries over
				// to the loaded list while repeat resets to OFF.
				Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

				Playlist loaded = Radio78621_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
				} else {
					return;
				}

				// Syncs, shows and saves the loaded list; a null playlist from the manager ends
				// handling before any of this.
				syncServicePlaylist(playlist);

				updatePlaylistView();
				savePlaylist();

				if (samePlaylist) {
					audioService.setPlaylist(playlist);
					audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
				}

				updatePlaybackDisplay();

				// Blink the time display while paused
				if (audioService != null && isPlaybackActive()
						&& audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			} else if ("com.mivorio.dev288282.app408032.Radio78621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No usable saved file, so the playlist is rebuilt from resources.
				expandPlaylist();
			} else if ("com.mivorio.dev288282.app408032.Radio78621.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same steps as a load, without saving here, since expandPlaylist already asked
				// the manager to save after expanding.
				boolean samePlaylist = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

				Playlist loaded = Radio78621_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updatePlaylistView();

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
					}
				}

				stopRefreshAnimation();
			} else if ("com.mivorio.dev288282.app408032.Radio78621.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.mivorio.dev288282.app408032.Radio78621.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// Enum.valueOf throws IllegalArgumentException for a name PlaylistStatus lacks.
				String stateName = intent.getStringExtra(
						"com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS");
				if (stateName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(stateName);
					switch (status) {
					case ERROR_EXPANDING: {
						stopRefreshAnimation();
						break;
					}
					case ERROR_SAVING:
					case ERROR_LOADING: {
						break;
					}
					default: {
						break;
					}
					}
				}
			}
		}
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	/**
	 * Updates the transport from AudioService broadcasts, ignoring all of them unless the service
	 * plays this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlaybackActive()) {
				return;
			}

			if ("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.STATE");

				intent.getIntExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", 0);

				// Preparing shows the new title and the pause button with the time reset; Playing
				// refreshes the display; Paused shows play and starts the blink; Stopped resets
				// seek bar and time and clears the title unless it reads no_track.
				switch(AudioService.PlaybackState.valueOf(stateName)) {
				case Paused: {
					updatePlayPauseButtons(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;
				}
				case Preparing: {
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (blinkTimer != null && timeView != null) {
						blinkTimer.stop();
						timeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				}
				case Playing: {
					updatePlaybackDisplay();
					updatePlayPauseButtons(true);
					if (blinkTimer != null && timeView != null) {
						blinkTimer.stop();
						timeView.setVisibility(View.VISIBLE);
					}
					break;
				}
				case Stopped: {
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinkTimer != null && timeView != null) {
						blinkTimer.stop();
						timeView.setVisibility(View.VISIBLE);
					}

					if (statusText != null &&
							statusText.equals(getString(R.string.no_track)) == false) {
						setTrackTitle("");
					}
					break;
				}
				}

				// Update playlist to show final state icon
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra defaults to 0 when absent and is shown even without a seek
				// bar.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.NOW_PLAYING_TEXT");

				// Empty text shows no_track; while the service is stopped and the title is
				// something other than no_track, the title is cleared instead.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						statusText.equals(getString(R.string.no_track)) == false) {
					text = "";
				}

				setTrackTitle(text);
			} else if (!"com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev288282.app408032.broadcast.ERROR".equals(action)) {
				// Error messages replace the track title; a missing message leaves it unchanged.
				String errorMessage = intent.getStringExtra(
						"com.mivorio.dev288282.app408032.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and the path the service
	 * resolves exists on disk.
	 */
	private boolean isCachedFile(String cachePath) {
		return cacheService != null && cachePath != null && cachePath.length() > 0
				&& new File(cacheService.getCachedPath(cachePath)).exists();
	}
}
