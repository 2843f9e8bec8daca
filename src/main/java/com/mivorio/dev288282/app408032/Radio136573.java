/*
 * Drives a radio playlist screen: it lists stations in a RecyclerView, sends play, pause, stop,
 * next and previous commands to AudioService as intents, and mirrors the service's state in a
 * control bar. The activity binds AudioService in onStart and registers local broadcast receivers
 * there, then unregisters them and unbinds in onStop, so playback, position, now-playing and
 * playlist-manager events reach the view only while it is started. The playlist is either built
 * directly from resource arrays or loaded and expanded by Radio136573_PlaylistManager, whose
 * broadcasts replace the shared playlist field and push it to the service when the service holds
 * no list or an equivalent one. A track-info lookup shows progress dialog 3, runs a background
 * task, and then opens detail dialog 2 from the trackInfo fields.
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

/**
 * Handles clicks on the control-bar buttons and receives row clicks and row context-menu requests
 * from PlaylistAdapter; updateAdapter creates the adapter with this activity as both of those
 * listeners.
 */
public class Radio136573 extends MivorioActivity
		implements
				View.OnClickListener,
                PlaylistAdapter.ItemClickListener,
                PlaylistAdapter.OnTrackMenuListener {
	/**
	 * String resource id of the app name used as a share-text fallback; -1 means unset, and
	 * onCreate replaces it with AppNames.getDefaultId.
	 */
	int appNameResId = -1;

	// Audio Service
	private AudioService audioService;
	/**
	 * serviceBound is true from onServiceConnected until onStop or disconnection; serviceBinding
	 * marks a bind already requested, so onStart does not call bindService a second time before
	 * the first connection arrives. onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * On connection the service reference is taken from the binder's serviceRef, the view is
	 * refreshed, the service is reconciled with this activity's playlist, and only then does any
	 * pending auto-play run.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
                                       IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateNowPlayingUi();
			// When the service is already paused on this playlist the blink timer is stopped, the
			// same thing the Paused broadcast does.
			if ((audioService != null) && isCurrentPlaylistPlaying()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.stop();
					}
				}
			}

			if ((playlist != null) && (audioService != null)) {
				Playlist serviceList = audioService.getPlaylist();
				// An empty service receives this activity's list without auto-start. If the
				// service already holds an equivalent list, the service's instance replaces the
				// local one and the adapter is switched to it, so both sides then share one
				// object, including its current index.
				if ((serviceList == null) || (serviceList.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
					audioService.setAutoStart(false);
				} else if (playlist.matches(serviceList)) {
					playlist = serviceList; // Replace current playlist
					audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serviceList);
					}
				}

				// A track index from the launch intent takes priority over playOnLoad; both are
				// cleared after use so a later reconnection does not start playback again.
				if (autoPlayTrack >= 0) { // See if we were called from notification
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playOnLoad = false;
				} else if (playOnLoad) {
					playTrack(0);
					playOnLoad = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	// Audio Cache Service
	private AudioCacheService audioCacheService;
	private boolean cacheBound = false;
	private CacheLoader cacheCallback;
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
                                       IBinder service) {
			// The service instance comes from the binder's serviceRef; the status file is switched
			// first, then this activity's own dictionary is loaded, in that order.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// Make sure we see this class's cache status
			audioCacheService.switchFile("audio_cache.dat");

            // Load this activity's audio cache dictionary
            audioCacheService.loadFile("Radio136573_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// On disconnection the flag and cacheCallback are reset, but audioCacheService keeps
			// its reference, so cachedFileExists and the context-menu cache actions still go
			// through it.
			cacheBound = false;
			cacheCallback = null;
		}
	};

	/**
	 * Registered in onStart for the two actions SetRingtoneService broadcasts after setRingtone
	 * starts it; both branches take no action on the result.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev288282.app408032.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles results from Radio136573_PlaylistManager, which holds the current playlist
	 * statically. On LOADED or EXPANDED the receiver takes that list, reapplies repeat and shuffle
	 * modes, syncs the service's current track through updateSelection, and hands the list to the
	 * service when allowed.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev288282.app408032.Radio136573.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before playlist is replaced, because matches is checked against the old
				// local list; a service that is playing some other playlist keeps it.
				boolean updateAudioService = false;
				if ((audioService != null) &&
						((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().matches(playlist))) {
					updateAudioService = true;
				}

                // Update UI
                Playlist.RepeatMode playMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newList = Radio136573_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = playMode;
					playlist.shuffleMode = shuffleMode;
					updateSelection(playlist);
					updateAdapter();
					// savePlaylist registers this list again as the manager's current playlist and
					// asks the manager to write the JSON file.
					savePlaylist();

					if (updateAudioService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
					}
					updateNowPlayingUi();
					if ((audioService != null) && isCurrentPlaylistPlaying()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.stop();
							}
						}
					}
				}
			} else if ("com.mivorio.dev288282.app408032.Radio136573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist was found, so the list is rebuilt from the resource
				// arrays; the result arrives later as a PLAYLIST_EXPANDED broadcast.
				expandPlaylist();
			} else if ("com.mivorio.dev288282.app408032.Radio136573.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateAudioService = false;
				if ((audioService != null) &&
						((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().matches(playlist))) {
					updateAudioService = true;
				}
                // Update UI
                Playlist.RepeatMode playMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Radio136573_PlaylistManager.getCurrentPlaylist();
				// Same steps as LOADED except the save, because expandPlaylist already sets
				// SAVE_AFTER_EXPANDING on the expansion request.
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = playMode;
					playlist.shuffleMode = shuffleMode;
					updateSelection(playlist);
					updateAdapter();

					if (updateAudioService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
					}
				}

				// The refresh spinner is collapsed whether or not the manager returned a list.
				hideRefreshAction();
			} else if ("com.mivorio.dev288282.app408032.Radio136573.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev288282.app408032.Radio136573.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws IllegalArgumentException when the status text is not the name
					// of a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_LOADING:
                            break;
						case ERROR_SAVING:
                            break;
						case ERROR_EXPANDING:
                            // Only an expansion failure needs view cleanup, since expansion is the
                            // operation that shows the refresh progress.
                            hideRefreshAction();
							break;
						default:
							break;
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
     * Reflects AudioService broadcasts in the control bar: state changes drive the buttons,
     * blinking time and title; position updates move the seek bar and time; text and error
     * broadcasts set the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

            // Every broadcast is dropped unless the service's playlist matches this activity's, so
            // playback started from another list does not change this screen.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.STATE");
                intent.getIntExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws NullPointerException when the state extra is missing and
                // IllegalArgumentException for an unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Preparing takes the title from the service, shows the pause button, starts
                    // the time blinking and resets progress to 0 and the time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;
                    case Stopped:
                        // Update UI
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes title and time from the service and restarts the
                    // one-second progressUpdater through updateNowPlayingUi.
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Paused stops the blinking; updatePlayPauseButtons(false) brings back the
                    // play button.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                        break;
                    default:
                        break;
                }
				// All rows are redrawn after any state change so each row can reflect the
				// service's new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 and is formatted with TimeFormatter in both
                // branches; only the seek bar update depends on the bar having been found.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.NOW_PLAYING_TEXT");
                // A missing or empty now-playing text falls back to the no_track string.
                if (s != null && s.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            s = "";
                        }
                    }
                } else {
                    s = getString(R.string.no_track);
                }

                setTrackTitle(s);
            } else if ("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev288282.app408032.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a broadcast without the message extra
                // leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
		}
	}

    /**
     * Background pass that reconciles AudioCacheService records for each playlist item with the
     * files on disk and with the player's state. The activity field must be set before execute.
     * doInBackground returns whether any record changed, and onPostExecute then redraws the list
     * on the main thread.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
		Radio136573 activity;

		@Override
		protected final Object doInBackground(Object... params) {
			Boolean changesMade = false;

			// Without both a playlist and a cache service nothing is examined and the result stays
			// false.
			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				// Connectivity is sampled once per run, so a change during the loop is not seen.
				boolean isOnline = NetworkState.isConnected();
				if (activity.audioService != null) {
					// The service's current item is used only when the service plays this same
					// list; otherwise every row is compared against AudioItem.empty().
					boolean sameList = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = AudioItem.empty();
					if (sameList) {
						currentItem = activity.audioService.getCurrentItem();
					}
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						// Cancellation, which onStop requests, is checked before each item, so the
						// loop stops between items.
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean sameItem = item.isSameAs(currentItem);
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// Two repairs: a record flagged downloaded whose file is gone is
								// unflagged; a record in DOWNLOADED state without the flag is
								// flagged if the file exists or reset to NONE if not. Example:
								// state DOWNLOADED, flag false, file present, gives
								// setDownloaded(uri, true) and changesMade true.
								if (cacheItem.downloaded) {
									boolean exists = activity.cachedFileExists(cacheItem.fileName);
									if (!exists) {
										activity.audioCacheService.setDownloaded(uri, false);
										changesMade = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = activity.cachedFileExists(cacheItem.fileName);
									if (exists) {
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changesMade = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// A QUEUED download is issued again only while online, and only
								// for downloadable items that are not live streams.
								if (isOnline && (status == CacheItem.CacheState.QUEUED)) {
									// Re-queue downloading
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
									if (!sameList || !sameItem) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changesMade = true;
									}
								}
							}
							// The service's current track gets STREAMING, PLAYING or PAUSED from
							// the live player state; a stopped player leaves its record unchanged.
							// This runs even for URIs the cache does not track.
							if (sameList && sameItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changesMade = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changesMade = true;
								}
							}
						}
					}
                } else {
                    // With no bound audio service only the file-existence repairs run; playback
                    // states are left as they are.
                    int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									boolean exists = activity.cachedFileExists(cacheItem.fileName);
									if (!exists) {
										activity.audioCacheService.setDownloaded(uri, false);
										changesMade = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = activity.cachedFileExists(cacheItem.fileName);
									if (exists) {
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changesMade = true;
								}
							}
						}
					}
				}
			}

			return changesMade;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object result) {
			// Redraws the rows only when a record changed and the list view exists.
			boolean changesMade = (Boolean) result;
			if (!isCancelled()) {
				if (changesMade && (activity.recyclerView != null)) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Shared by all instances; isParentReachable asks it whether the "material" parent can be
	 * reached.
	 */
	private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

	private int toolbarColor;
    /**
     * Both colors start equal and are replaced by applyToolbarTheme, from the toolbar theme or
     * from the swatch foreground color.
     */
    private int textColor = 0xdfffffff;
    private int activeColor = 0xdfffffff;
	private Toast toast = null;

	/**
	 * Phase of the blink cycle; the blink runnable shows the time view when true and hides it when
	 * false, then flips it.
	 */
	private boolean blinkState = false;
	private final Handler handler = new Handler();
	private LocalBroadcastManager localBroadcastManager;

	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	/**
	 * Last text given to setTrackTitle; saved under StatusText, restored in onCreate, and compared
	 * with no_track by the Stopped and now-playing handlers.
	 */
	private String statusText;
	private View trackInfoView;

	/**
	 * These flags gate context-menu entries and their actions; with these initial values only
	 * sharing is enabled, and nothing in this class assigns them afterwards.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareActionAllowed = true;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * playlistExpandable means the list comes through the playlist manager; needRefreshAction
     * keeps the refresh menu item. Both are saved and restored across recreation.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    /**
     * State of the track-info dialog (dialog 2), saved in onSaveInstanceState and read back in
     * onCreate so the dialog can be refilled after recreation.
     */
    boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Compared by isDifferentFromLastFailure; a live stream whose URL equals it gets empty stream
	 * info instead of a network lookup.
	 */
	volatile String lastFailedUrl;
	/**
	 * Track whose info is being fetched while dialog 3 shows; set by the Track Info menu entry and
	 * cleared when the lookup finishes, fails or is cancelled.
	 */
	AudioItem pendingTrackItem;
	private Playlist playlist;
	/**
	 * Set when updateRefreshAction runs before the menu item exists; onCreateOptionsMenu then
	 * shows the spinner.
	 */
	private boolean progressPending;
	private MenuItem refreshMenuItem;
	private boolean retainingInstance;
	/**
	 * playOnLoad and autoPlayTrack request playback once both playlist and service are ready;
	 * autoPlayTrack is -1 when no track is pending.
	 */
	private boolean playOnLoad;
	private int autoPlayTrack = -1;
	/**
	 * A ringtone request waiting for permission: the menu group (1 ringtone, 2 notification, 3
	 * alarm) and the track position, both -1 when nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestValue = -1;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private PlaylistCacheSyncTask pendingCacheTask;
	private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    TrackInfoTask pendingTask;
	/**
	 * Updates the seek bar and time once, then posts itself again one second later while the
	 * service is playing, so the loop ends on the first run after playback pauses or stops. A
	 * position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Each tick flips the time view between visible and invisible, producing the blink while
	 * preparing, playing or stopped.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				int visibility = View.INVISIBLE;
				if (blinkState) {
					visibility = View.VISIBLE;
				}
				timeCurrentView.setVisibility(visibility);
				blinkState = !blinkState;
			}
		}
	});
	/**
	 * Display rotation read in onCreate; stays -1 if no display is available.
	 */
	private int rotation = -1;

	/**
	 * Builds share text from a track: the title followed by artist, album and year in parentheses,
	 * joined by commas, plus the URI for remote items; with no title the URI alone is used.
	 * Example: title Song, album Live, year 1999, no artist, gives "Song (Live, 1999)", which is
	 * then passed through the listening_to format string.
	 */
	private String getListeningText(AudioItem item) {
		String status = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else {
						if (hasYear) {
							title += year;
						}
					}
					title += ")";
				}
				status = title;
				if (item.isRemote()) {
					if (status.length() > 0) {
						status += " ";
					}
					status += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					status = item.uri;
				}
			}
		}
		status = getString(R.string.listening_to, status);
		return status;
	}

	/**
	 * Begins playlist generation from the track resources.
     */
    private void expandPlaylist() {
		// A playlist built from the expander's settings (path, automatic source, current shuffle,
		// repeat OFF, owner class name) becomes the manager's current playlist before the service
		// starts; the intent then names the four resource arrays to expand from and the JSON file
		// to save to afterwards.
		Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio136573.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio136573_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio136573/radio_playlist_408032_288282_136573";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio136573_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID", R.array.Radio136573_track_files);
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio136573_track_titles);
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio136573_track_descriptions);
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio136573_track_types);
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio136573_playlist.json");
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Shows the refresh spinner now, or marks it pending until the options menu exists.
		updateRefreshAction();
	}

	private static String getAnalyticsEvent() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio136573_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    @Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used by requestWriteSettingsPermission when opening the
		// write-settings screen; on return the stored ringtone request is retried if access is now
		// granted, or dropped if not.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestValue != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingRequestValue);
				}
			} else {
				// Permission denied
				pendingRequestCode = -1;
				pendingRequestValue = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
    public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();

			// Play gives this playlist to the service and starts the playlist's current index, or
			// index 0 when there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					// Make sure the audio service has the same playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
					// Make sure the audio service is playing a track from this
					// playlist
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
                    startService(intent);

					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio136573");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// Previous and next go through the service only when it plays this list; otherwise
				// only the local current index moves and the rows redraw.
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
                        }
                    } else {
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG)
							.show();
                    }
                }
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
                        }
                    } else {
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG)
							.show();
                    }
                }
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL,
				// including null, switches to SEQUENTIAL.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
				// mode counts as OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				if (playlist != null && playlist.repeatMode != null) {
					repeatMode = playlist.repeatMode;
				}
				switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
			}
		}
	}

	@Override
    public boolean onContextItemSelected(MenuItem aItem) {
		// Item ids carry the track position and group ids the action, as added in
		// onCreateTrackMenu; an id of -1 goes straight to the superclass.
		int itemId = aItem.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(aItem);
		}

		boolean consume = true;
		switch (aItem.getGroupId()) {
		// Groups 1 to 3 need permission to write system settings; without it the settings screen
		// is requested first and onActivityResult retries the request.
		case 1: // Set ringtone
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(1, itemId);
				} else {
					requestWriteSettingsPermission(1, itemId);
				}
			}
			break;
		case 2: // Set notification sound
			if (notificationAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(2, itemId);
				} else {
					requestWriteSettingsPermission(2, itemId);
				}
			}
			break;
		case 3: // Set alarm sound
			if (alarmAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(3, itemId);
				} else {
					requestWriteSettingsPermission(3, itemId);
				}
			}
			break;
		case 4: // Share
			if (shareAllowed) {
				int messageResourceId = 0;
				Intent shareIntent = null;
				if (playlist != null) {
					// Share text comes from getListeningText for the chosen track; a missing track
					// or playlist shows an error toast instead.
					AudioItem aTrack = playlist.getItem(itemId);
					if (aTrack != null) {
						String status = getListeningText(aTrack);
						if (status.length() == 0) {
							status = getString(R.string.listening_to, AppNames.getName(this, appNameResId));
						}

						shareIntent = new Intent("android.intent.action.SEND");
						shareIntent.setType("text/plain");
						shareIntent.putExtra("android.intent.extra.TEXT", status);
					} else {
						messageResourceId = R.string.error_could_not_get_selected_item;
                    }
                } else {
					messageResourceId = R.string.error_no_playlist;
				}
				if (messageResourceId != 0) {
					Toast.makeText(this, messageResourceId, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		// The item is stored for onPrepareDialog, which starts the lookup when progress dialog 3
		// is shown.
		case 6: // Track Info
			if (playlist != null) {
				AudioItem aTrack = playlist.getItem(itemId);
				if (aTrack != null) {
					aTrack.type.isLiveStream();
					pendingTrackItem = aTrack;
					showDialog(3);
				}
            }
            break;
		// Download and play: a PendingIntent that starts AudioService playback of this position is
		// handed to the cache service to fire after the download, along with a PendingIntent that
		// reloads the saved playlist JSON. Each PendingIntent gets its own request code from
		// IdGenerator.
		case 11: // Download and play
			if (playlist != null) {
				AudioItem aTrack = playlist.getItem(itemId);
				if (aTrack != null) {
					if (aTrack.isDownloadable() && !aTrack.type.isLiveStream()) {
						int requestCode = IdGenerator.next();
						Playlist list = playlist;
						String trackTitle = aTrack.title;

						Intent intent = new Intent("com.mivorio.dev288282.app408032.audio.action.PLAY", null,
								this, AudioService.class);
						intent.putExtra(
								"com.mivorio.dev288282.app408032.extra.TRACK_INDEX",
								itemId);
						intent.putExtra(
								"com.mivorio.dev288282.app408032.extra.PLAYER_TYPE",
								AudioService.PLAYER_TYPE_STREAM);
						if (list != null) {
							intent.putExtra(
								"com.mivorio.dev288282.app408032.extra.PLAYLIST_ID",
								list.id);
                        }
						intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_MANAGER_PREFIX",
								Radio136573_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							intent.putExtra("com.mivorio.dev288282.app408032.extra.TITLE", trackTitle);
						}

						Intent urlIntent = Radio136573_PlaylistManager.createLoadIntent(this,
                            "Radio136573_playlist.json");
                        intent.putExtra(
							"com.mivorio.dev288282.app408032.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), urlIntent, 0));

                        PendingIntent pendingIntent = PendingIntent
							.getService(
								this,
								requestCode,
								intent,
								0);

						if (pendingIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						} else {
							// A bound cache service takes the request directly; otherwise the same
							// request goes through a DOWNLOAD intent with AUTOPLAY true and the
							// play PendingIntent.
							if (audioCacheService != null) {
								// Bypass the load logic if we can
								audioCacheService.enqueueDownload(
									aTrack.uri, false, true,
									pendingIntent);
							} else {
								Intent serviceIntent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra(
									"com.mivorio.dev288282.app408032.extra.FROM_URI",
									aTrack.uri);
								// Indicate we need to start playback command
								// once complete
                                serviceIntent.putExtra(
									"com.mivorio.dev288282.app408032.extra.AUTOPLAY",
									true);
								serviceIntent.putExtra(
									"com.mivorio.dev288282.app408032.extra.AUTOPLAY_INTENT",
									pendingIntent);
								startService(serviceIntent);
							}

							getAnalyticsEvent();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Radio", "Play", "Radio136573");
						}
					}
				}
			}
            break;
		// Download only: the same two routes, without playback afterwards; live streams and
		// non-downloadable items are ignored.
		case 12: // Download
			if (playlist != null) {
				AudioItem aTrack = playlist.getItem(itemId);
				if (aTrack != null) {
					if (aTrack.isDownloadable() && !aTrack.type.isLiveStream()) {
						Intent intent = null;
						if (audioCacheService != null) {
							// Bypass the load logic if we can
							audioCacheService.download(aTrack.uri);
						} else {
							intent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(
								"com.mivorio.dev288282.app408032.extra.FROM_URI",
								aTrack.uri);
							// Indicate we don't start playback command once
							// complete
							intent.putExtra(
								"com.mivorio.dev288282.app408032.extra.AUTOPLAY",
								false);
							startService(intent);
						}
					}
				}
			}
            break;
		case 13: // Cancel Download
			// Cancel needs the bound cache service; there is no intent route for it.
			if (playlist != null && audioCacheService != null) {
				AudioItem aTrack = playlist.getItem(itemId);
				if (aTrack != null) {
					audioCacheService.cancelDownload(aTrack.uri);
				}
			}
            break;
		// Both play entries call playTrack with the row position; no offset is passed.
		case 14: // Play from start
		case 15: // Play from offset
			playTrack(itemId);

			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Play", "Radio136573");

			break;
		case 16: // Pause
			// Pause and stop act only when the service holds this playlist and the position is
			// valid; the intent itself carries no track index.
			if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(itemId)) {
				audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
				audioService.setAutoStart(false);
				Intent intent = new Intent(
                    audioService.getPauseAction(), null,
                    this, audioService.getClass());
                startService(intent);
			}
            break;
		case 17: // Stop
			if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(itemId)) {
				audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
				audioService.setAutoStart(false);
				Intent intent = new Intent(
                    audioService.getStopAction(), null,
                    this, audioService.getClass());
                startService(intent);
			}
            break;
		// Reset zeroes the stored progress for the track through setProgress2; if the service
		// plays this list, playback is stopped first.
		case 18: // Reset
			if (audioService != null && playlist != null) {
				boolean update = false;
				if (playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(itemId)) {
					audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
					audioService.setAutoStart(false);
					audioService.stopPlayback();
					if (audioCacheService != null) {
						String path = playlist.getUri(itemId);
						audioCacheService.setProgress2(path, 0);
					}
					update = true;
				} else {
					if (audioCacheService != null) {
						String path = playlist.getUri(itemId);
						audioCacheService.setProgress2(path, 0);
						update = true;
					}
				}
				if (update) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
            break;
		// Deletes the cached file through the bound service or, when unbound, through a DELETE
		// intent.
		case 19: // Delete
			// Delete cached audio file
			if (playlist != null) {
				AudioItem aTrack = playlist.getItem(itemId);
				if (aTrack != null) {
					if (audioCacheService != null) {
						// Bypass the load logic if we can
						audioCacheService.deleteCached(aTrack.uri);
					} else {
						Intent intent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra(
							"com.mivorio.dev288282.app408032.extra.FROM_URI",
							aTrack.uri);
						startService(intent);
					}
				}
			}
            break;
		default:
			consume = false;
			break;
		}

		// Unknown groups go to the superclass; each handled group consumes the event even when its
		// flag or checks skipped the action.
		if (consume) {
			return true;
		} else {
			return super.onContextItemSelected(aItem);
		}
	}

	/**
	 * Inflates the radio controls, wires the buttons and list, restores saved track-info state,
	 * then either asks the manager to load the playlist or builds it directly from the resource
	 * arrays.
	 */
	@Override
    public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio136573_activity_title);

		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID (-1) leaves the inflated layout's own id in place.
			controlsStub.setInflatedId(-1);
			View inflated = controlsStub.inflate();
			if (inflated == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppNames.getDefaultId(this);
		}

		boolean extraInfoShowing = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
				.getBoolean("ShowingTrackInfo");
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState
				.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				extraInfoShowing = true;
            }
            trackInfoTitle = savedInstanceState
				.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState
				.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState
				.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState
				.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
				.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
				.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(
				"TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Read the activity launch intent
		Intent intent = getIntent();
		// Launch extras are read only on a fresh start, so a recreated activity does not play the
		// requested track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
        }
		playOnLoad = false;
		// When the manager is idle, an expandable playlist is loaded from the saved JSON with a
		// maximum age of 24 hours (86,400,000 ms), or zero while track info is being shown or
		// fetched. A non-expandable list is built here from the resource arrays and shown at once.
		if (!Radio136573_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				    R.array.Radio136573_track_types,
					R.array.Radio136573_track_files);
			if (playlistExpandable) {
                // Load the playlist
                needRefreshAction = true;
                long maxAge = 0;
                if (!(showingTrackInfo || extraInfoShowing)) {
					maxAge = 1000 * 60 * 60 * 24; // 24 hours
				}
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio136573/radio_playlist_408032_288282_136573";
				Playlist.PlaylistExpander resourceExpander = expander
					.withResources(
						this,
						R.array.Radio136573_track_files,
						R.array.Radio136573_track_titles,
						R.array.Radio136573_track_descriptions,
						R.array.Radio136573_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
                // Update the adapter
				updateAdapter();
			}
		} else {
			// While the manager is busy, a fresh start works out expandability, and an expansion
			// in progress shows the spinner; the running job's broadcast delivers the list.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio136573_track_types,
                    R.array.Radio136573_track_files);
                needRefreshAction = playlistExpandable;
            }

			if (Radio136573_PlaylistManager.isExpanding(this)) {
				updateRefreshAction();
			}
		}

		// This makes the volume control buttons adjust the volume of music
		// streams.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the ad for this activity
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Rotation is only recorded; a missing display leaves it at -1.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
			.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take the colors from the toolbar theme.
        applyToolbarTheme(-1);
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		// Both OK and cancel clear showingTrackInfo, so onSaveInstanceState records the dialog as
		// closed.
		case 2:
			// Used to display extended track info
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this).setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}

					})
					.create();
			break;
		// Cancelling the progress dialog cancels the running lookup and drops the pending item;
		// removeDialog discards the dialog so the next show builds it again.
		case 3:
			ProgressDialog progressDialog =	new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface aDialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
			});
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareActionAllowed) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
        }

		// Without refresh support the item is removed; otherwise it is kept in refreshMenuItem,
		// and a spinner requested before the menu existed is shown now.
		if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Load an additional ad.
     */
    @Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Load the ad for this activity
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any outstanding track-info task and stops the blink; with audioService set to null,
	 * later broadcasts and callbacks skip service calls.
	 */
	@Override
	protected void onDestroy() {
		// Make sure to cancel pending network activity
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackItem = null;
        audioService = null;
		if (blinkTimer != null) {
			blinkTimer.stop();
		}

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
        boolean consume = true;

		switch (item.getItemId()) {
		// Saves the scroll position and playback state, then rebuilds the playlist from resources.
		case R.id.refresh:
			savePreferences();
			expandPlaylist();

			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Refresh", "Radio136573");

			break;
		// Prefers the service's now-playing text plus the URI of a remote current item; without a
		// service track it describes the playlist's current item; the app name is the last
		// fallback.
		case R.id.share:
			String status = "";
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					status = getString(R.string.listening_to, trackTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (status.length() > 0) {
						status += " ";
					}
					status += currentItem.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					status = getListeningText(currentItem);
				}
			}
			if (status.length() == 0) {
				status = getString(R.string.listening_to, AppNames.getName(this, appNameResId));
			}
			Intent shareIntent = new Intent("android.intent.action.SEND");
			shareIntent.setType("text/plain");
			shareIntent.putExtra("android.intent.extra.TEXT", status);
			startActivity(shareIntent);
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
				Toast.LENGTH_LONG).show();
            break;
		// Shuffle entries return false after being applied, so the superclass also receives them.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			consume = false;
            break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			consume = false;
            break;
		// Repeat entries need a playlist; without one they fall through to the superclass.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
				consume = false;
            }
            break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
				consume = false;
            }
            break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
				consume = false;
            }
            break;
		default:
			return super.onOptionsItemSelected(item);
		}

		if (consume) {
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Preferences are written on every pause, so the list position and current track survive
		// leaving the screen.
		savePreferences();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is refilled from the trackInfo fields each time it is shown; each optional
		// section (artist, album, year, stream, description) is hidden together with its heading
		// and divider when its text is empty.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = null;
				View headingView = null;
				View headingLineView = null;

				// Title
				textView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
						textView.setText(getString(R.string.track_has_no_title));
					} else {
						textView.setText(trackInfoTitle);
					}
				}

				// Artist
				headingView = trackInfoView
						.findViewById(R.id.artist_heading);
				headingLineView = trackInfoView
						.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (headingLineView != null) {
						headingLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (headingLineView != null) {
						headingLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
                }

                // Album
                headingView = trackInfoView
                        .findViewById(R.id.album_heading);
                headingLineView = trackInfoView
                        .findViewById(R.id.album_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (headingLineView != null) {
						headingLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (headingLineView != null) {
						headingLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
                }

                // Year
                headingView = trackInfoView
                        .findViewById(R.id.year_heading);
                headingLineView = trackInfoView
                        .findViewById(R.id.year_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (headingLineView != null) {
						headingLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (headingLineView != null) {
						headingLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
                }

                // Shoutcast
                headingView = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                headingLineView = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (headingLineView != null) {
						headingLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (headingLineView != null) {
						headingLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Description
				headingView = trackInfoView
						.findViewById(R.id.description_heading);
				headingLineView = trackInfoView
						.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (headingLineView != null) {
						headingLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after layout, restoring the
						// trackInfoScrollY saved in onSaveInstanceState or reset by showTrackInfo.
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (headingLineView != null) {
						headingLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
                }
            }
		} else if (id == 3) {
			// Dialog 3 starts the lookup for pendingTrackItem. Live streams use StreamInfoTask2
			// unless their URL equals lastFailedUrl; assets are read through an
			// AssetFileDescriptor; other URIs use StreamInfoTask. The callbacks remove dialog 3
			// and then show dialog 2 or a toast through the main handler.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				// Start task to get audio metadata
				if (item.type.isLiveStream()) {
					// Get Shoutcast metadata
					if (isDifferentFromLastFailure(item.uri)) {
						pendingTrackItem = item;
						StreamInfoTask2.LoadListener onTrackInfoRetrieved = new StreamInfoTask2.LoadListener() {
							public void trackInfoRetrieved(final String title,
                                                           final String album, final String artist,
                                                           final String year) {
								removeDialog(3);
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											trackInfoTitle = title;
											trackInfoAlbum = album;
											trackInfoArtist = artist;
											trackInfoYear = year;
                                            trackInfoDescription = item.description;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onLoaded(
                                    final StreamInfo streamInfo) {
                                showTrackInfo(item, streamInfo);
                            }

                        };
                        StreamInfoTask2 task = new StreamInfoTask2(
                                onTrackInfoRetrieved);
                        pendingTask = task;
                        String[] trackUrls = new String[1];
                        trackUrls[0] = item.uri;
                        task.execute(trackUrls);
                    } else {
						showTrackInfo(item, StreamInfo.empty());
					}
                } else {
                    pendingTrackItem = item;
                    TrackInfoCallback onTrackInfoRetrieved = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // A null result counts as a failure: the title becomes
                            // track_has_no_title, artist, album and year become empty, and the
                            // description still comes from the item.
                            if (info == null) {
                                trackInfoFailed(item, StreamInfo.empty());
                            } else {
                                trackInfoRetrieved(info.title, info.album, info.artist, info.year);
                            }
                        }

                        public void trackInfoRetrieved(final String title,
                                                       final String album, final String artist,
                                                       final String year) {
                            removeDialog(3);
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        trackInfoTitle = title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoDescription = item.description;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }

						public void trackInfoFailed(
								final AudioItem audioItem, StreamInfo streamInfo) {
							pendingTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);

										trackInfoTitle = getString(R.string.track_has_no_title);
										trackInfoAlbum = "";
										trackInfoArtist = "";
										trackInfoYear = "";
                                        trackInfoDescription = audioItem.description;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }

                    };
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(
							onTrackInfoRetrieved);
						pendingTask = task;

						try {
							String filename = item.uri;

							// Merge the folder with the relative URI
							if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
								filename = playlist.folder + "/" + filename;
							}

							AssetFileDescriptor descriptor = getAssets().openFd(filename);
							task.execute(descriptor);
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										showToast(getString(R.string.error_could_not_get_selected_item));
									}
								});
							}
						}
                    } else {
						StreamInfoTask task = new StreamInfoTask(
                            onTrackInfoRetrieved);
                        pendingTask = task;
						String[] trackUrls = new String[1];
						trackUrls[0] = item.uri;
						task.execute(trackUrls);
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
							showToast(getString(R.string.error_could_not_get_selected_item));
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
		switch (requestCode) {
		// The request code is the menu group passed by setRingtoneWithPermission; group 3 maps to
		// type 4, RingtoneManager.TYPE_ALARM, as in that method's own switch.
		case 1: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRequestValue, 1);
			}
			break;
		}

		case 2: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRequestValue, 2);
			}
			break;
		}

		case 3: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRequestValue, 4);
			}
			break;
		}

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending request is cleared whatever the outcome.
		pendingRequestCode = -1;
		pendingRequestValue = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

        // Only an expandable playlist is refreshed on return: an EXPANDED status expands again,
        // and a SAVED one reloads a file up to 24 hours old.
        if (playlistExpandable) {
            AdManager.refresh();
            // See if we need to recreate the playlist
            PlaylistStatus status = Radio136573_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24); // 24 hours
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

	@Override
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keys mirror the reads in onCreate; a parcelled pending item makes the next onCreate load
		// the playlist with a maximum age of zero.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
			if (trackInfoView != null) {
				// Save current scroll position into memory
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null) {
					// The scroll offset is read from the view only while the info dialog is
					// showing; otherwise the last stored value is saved.
					trackInfoScrollY = view.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

	@Override
	protected void onStart() {
		super.onStart();

        // playerType is read from preferences again on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev288282.app408032.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for audio service broadcasts
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register for ringtone set results broadcasts
        if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev288282.app408032.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Register for playlist results broadcasts
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
                "com.mivorio.dev288282.app408032.Radio136573.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev288282.app408032.Radio136573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev288282.app408032.Radio136573.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio136573.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio136573.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Refreshes the control bar in case the service connection is already in place.
		updateNowPlayingUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved on stop unless a save is already running.
		if (playlistExpandable && !Radio136573_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

        // Cancel pending audio cache sync task
        if (pendingCacheTask != null) {
            pendingCacheTask.cancel(true);
            pendingCacheTask = null;
        }

        // Unbind from the audio service.
        if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Unregister the audio service broadcast receiver
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

        // Unregister the set ringtone service receiver
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister any playlist manager receiver
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Stops the progress loop posted on the time view; seekBar and trackTitleView are dropped
		// and looked up again on next use.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

	@Override
	protected void onToolbarSwatchReady(int bgColor, int fgColor) {
		// A background of -1 leaves the control bar's color unchanged; the foreground is still
		// applied.
		if (bgColor != -1) {
			// Update our control bar's background color
			toolbarColor = bgColor;
			LinearLayout controlBarLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlBarLayout != null) {
				controlBarLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(fgColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * fgColor -1 means derive textColor from the toolbar_theme attribute, keeping the previous
	 * value if the theme is missing. activeColor becomes that theme's accent color. The play,
	 * pause and stop icons and the title and time text are then tinted with textColor.
	 */
	private void applyToolbarTheme(int fgColor) {
		if (fgColor == -1) {
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				fgColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				textColor = fgColor;
			}
		} else {
			textColor = fgColor;
		}
        activeColor = textColor;
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			activeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), textColor);
		}
        // Set the play button tint
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the pause button tint
        imageView =
                (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the current track title text color
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        // Set the current track time text color to textColor
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        // Set the stop button tint
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

	/**
	 * Asks the manager to load the saved JSON if it is no older than maxAge milliseconds;
	 * PlaylistManagerReceiver handles the outcome.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio136573.PlaylistManager.action.LOAD", null, this, Radio136573_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio136573_playlist.json");
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	// Requests permission if necessary, then sets the ringtone
	private void setRingtoneWithPermission(int type, int position) {
		// The request is stored before any prompt because the permission and dialog callbacks
		// receive only a code; the rationale dialog's OK reuses pendingRequestCode as the
		// permission request code.
		pendingRequestCode = type;
		pendingRequestValue = position;

		if (ContextCompat.checkSelfPermission(
			        this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener positiveAction = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio136573.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
								pendingRequestCode = -1;
								pendingRequestValue = -1;
								break;
						}
					}
				};
                DialogInterface.OnCancelListener cancelAction = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        positiveAction, cancelAction);
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
		}
		// With storage permission held, the menu group maps to RingtoneManager types: 1 to
		// TYPE_RINGTONE, 2 to TYPE_NOTIFICATION, 3 to TYPE_ALARM (value 4).
		switch (type) {
            case 1:
                setRingtone(position, 1);
                break;
            case 2:
			    setRingtone(position, 2);
			    break;
            case 3:
			    setRingtone(position, 4);
			    break;
            default:
                break;
		}
		pendingRequestCode = -1;
		pendingRequestValue = -1;
	}

	/**
	 * Asks for system write access, then opens the ACTION_MANAGE_WRITE_SETTINGS page for this
	 * package with request code 50, which onActivityResult handles. Cancel, the negative button or
	 * dismissing the dialog clears the pending request.
	 */
	private void requestWriteSettingsPermission(int type, int position) {
		pendingRequestCode = type;
		pendingRequestValue = position;

        DialogInterface.OnClickListener positiveAction = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev288282.app408032"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelAction = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                positiveAction, cancelAction);
	}

	/**
	 * True when this activity's playlist matches the service's; receivers and controls use it to
	 * decide whether this screen owns the current playback.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Returns the local playlist's mode first, then the service's, and SEQUENTIAL only when
	 * neither exists; the local mode is returned even if it is null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
        return mode;
    }

    private Playlist.RepeatMode getRepeatModeDefault() {
        return Playlist.RepeatMode.OFF;
    }

	/**
	 * The playlist is registered as the manager's current one before the SAVE intent, since the
	 * intent carries only the file name.
	 */
	private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio136573.PlaylistManager.action.SAVE", null, this, Radio136573_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio136573_playlist.json");
        Radio136573_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

	private SharedPreferences getAudioPreferences() {
		SharedPreferences audioPreferences = getSharedPreferences("com.mivorio.dev288282.app408032.AudioActivity",
				MODE_PRIVATE);
		return audioPreferences;
	}

	/**
	 * Needs mounted external storage, a playlist and a valid position. Live streams are refused,
	 * and TYPE_RINGTONE is refused when TelephonyManager reports PHONE_TYPE_NONE; otherwise
	 * SetRingtoneService receives the item, the playlist folder and the type. Each refusal shows a
	 * toast.
	 */
	private void setRingtone(int position, int type) {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			String title = getRingtoneTypeName(type);
			String text = getString(R.string.unable_to_set_no_external_storage,	title);
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		} else {
			AudioItem track = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					track = playlist.getItem(position);
				}
				if (track != null) {
					String msg = "";
					boolean started = false;
					if (track.type.isLiveStream()) {
						msg = getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(type));
					} else {
						if (!isNonGsmPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                            msg = getString(R.string.unable_to_set_ringtone_on_wifi);
							started = false;
						} else {
							Intent intent = new Intent(this,	SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_ITEM", track);
							intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
							started = true;
						}
					}
					if (!started) {
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					}
				} else {
					String msg = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				}
			} else {
				String msg = getString(R.string.error_no_playlist);
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Accepts only the three RingtoneManager types; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int descriptionId = 0;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			descriptionId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			descriptionId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			descriptionId = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(descriptionId);
	}

	/**
	 * Before API 23 (M) there is no runtime check for writing system settings, so true is
	 * returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * True when TelephonyManager is unavailable or reports any phone type other than
	 * PHONE_TYPE_NONE.
	 */
	private boolean isNonGsmPhone() {
		boolean isNonGsm = false;
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null) {
			int phoneType = tm.getPhoneType();
			if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
				isNonGsm = true;
			}
		} else {
			isNonGsm = true;
		}

		return isNonGsm;
	}

	/**
	 * Applies the mode to the service and the local playlist and stores its enum name under
	 * REPEAT_MODE in the AudioActivity preferences; a null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Stores the first fully visible row under listIndex (0 when none is fully visible, since the
	 * layout manager returns -1), which updateAdapter scrolls back to, plus the playlist's
	 * playback state and current index.
	 */
	private void savePreferences() {
		if (layoutManager != null) {
			int firstVisibleElement = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleElement == -1) {
				firstVisibleElement = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleElement);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Sets the mode on both the local and the service playlist objects, which may be one instance,
	 * and stores it under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist audioSvcPlaylist = null;
		if (audioService != null) {
			audioSvcPlaylist = audioService.getPlaylist();
		}
		if (audioSvcPlaylist != null) {
			audioSvcPlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

    /**
     * The same listener serves OK and Cancel; it tells them apart by the which argument.
     */
    private void showConfirmDialog(String messageText,
                                   DialogInterface.OnClickListener positiveAction, DialogInterface.OnCancelListener cancelAction) {
        new AlertDialog.Builder(this)
                .setMessage(messageText)
                .setPositiveButton(android.R.string.ok, positiveAction)
                .setNegativeButton(android.R.string.cancel, positiveAction)
                .setOnCancelListener(cancelAction)
                .create().show();
    }

	/**
	 * One Toast is reused, so a new message replaces the previous text; null or empty messages are
	 * ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Creates the PlaylistAdapter on first use, later only swaps its playlist, then scrolls to the
	 * saved listIndex.
	 */
	private void updateAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio136573));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			final int index = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

        // Auto-play runs only when the service is stopped, or is paused on another list, so a
        // track already playing is not restarted. autoPlayTrack is consumed here.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.matches(audioService
					.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused()
						&& !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!playOnLoad) {
					return;
				}
				boolean isSamePlaylist = playlist.matches(audioService
					.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused()
						&& !isSamePlaylist)) {
					playTrack(0);
				}
			}
			playOnLoad = false;
		}
	}

	/**
	 * Pause is shown only when requested and the service plays this playlist; in every other case
	 * play is shown.
	 */
	private void updatePlayPauseButtons(boolean showPause) {
        boolean isCurrentList = showPause && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentList) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentList) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

	/**
	 * False for a null URL or one equal to lastFailedUrl.
	 */
	private boolean isDifferentFromLastFailure(String url) {
		return (url != null &&
				!url.equals(lastFailedUrl));
	}

	/**
	 * statusText is updated even when the title view is not found, so the text still reaches saved
	 * state.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTime(String currentTime) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(currentTime);
		}
	}

	/**
	 * Moves the local current index, then, if the adapter has an item there and the service is
	 * known, hands the playlist to the service and sends a PLAY intent with the index. If the
	 * binding was lost the same intent binds again; trackTitleView is reset so updateNowPlayingUi
	 * sets the title anew.
	 */
	private void playTrack(int itemIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(itemIndex);
		}

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(itemIndex);
		}
		if (item != null && audioService != null) {
			// Make sure the audio service has the same playlist
			audioService.setPlaylist(playlist);
			audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", itemIndex);
			startService(intent);

			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection,	Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlayingUi();
			}
		}
	}

	/**
	 * Fills dialog 2 for a live stream. With real StreamInfo the song title goes two line
	 * separators below the station title, and the stream section lists status, current and unique
	 * listeners, peak, maximum and bitrate; with empty info only the station title and description
	 * appear.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		pendingTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String description = "";
					// Compared by identity with StreamInfo.empty(); a nonzero status selects the
					// online string.
					if (streamInfo != null && streamInfo != StreamInfo.empty()) {
						String lineSeparator = System.getProperty("line.separator");

						if (streamInfo.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						description = getString((streamInfo.status != 0) ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ lineSeparator
								+ getString(
										R.string.metadata_current_listeners,
										streamInfo.currentListeners,
										streamInfo.uniqueListeners)
								+ lineSeparator
								+ getString(R.string.metadata_peak_listeners,
										streamInfo.peakListeners)
								+ lineSeparator
								+ getString(R.string.metadata_max_listeners,
										streamInfo.maxListeners)
								+ lineSeparator
								+ getString(R.string.metadata_bitrate,
										streamInfo.bitrate);
					} else {
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = description;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastFailure(item.uri);
				}
			});
		}
	}

	// Keeps the audio service playlist and its current track in step with a newly loaded playlist
	void updateSelection(Playlist aPlaylist) {
		// Example: the service holds a matching but separate list at index 3 whose item differs
		// from the service's current item; that current item is then searched in the new list,
		// first as an item and then by URI, and the found index, say 5, becomes the new list's
		// current index. A non-matching service list returns early and leaves everything
		// unchanged.
		if (audioService != null && aPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				if (serviceList != aPlaylist) {
					if (!serviceList.matches(aPlaylist)) {
						return;
					}
					int index = serviceList.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = aPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = aPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (aPlaylist.isValidIndex(index)) {
						aPlaylist.setCurrentIndex(index);
					}
				}
				// The new list also adopts the service's playback state before it is set on the
				// service.
				aPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(aPlaylist);
			audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
		}
	}

	// Whether the cached file for the given path exists on disk
	boolean cachedFileExists(String path) {
		// False when the cache service is not bound or the name is null or empty; otherwise
		// resolves the name through getCachedPath and checks that the file exists.
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getCachedPath(path)).exists();
	}

    /**
     * Does nothing unless the service plays this playlist. The title is set only when the view has
     * not been looked up yet, the time shows the service position or 0:00, and the progress loop
     * is restarted with any earlier post removed so only one loop runs.
     */
    private void updateNowPlayingUi() {
        if (audioService == null || !isCurrentPlaylistPlaying()) {
			return;
		}

		if (audioService.hasTrack()) {
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int pos = audioService.getPosition();
			if (pos != -1) {
				setCurrentTime(TimeFormatter.format(pos));
			} else {
				setCurrentTime("0:00");
			}

			if (audioService.isPlaying()) {
				if (timeCurrentView != null) {
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		} else {
            setCurrentTime("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Expands the refresh action view when the menu item exists; otherwise progressPending defers
	 * it to onCreateOptionsMenu.
	 */
	private void updateRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();

        Analytics.logEvent("Radio", "Play", "Radio136573");
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem track = playlist.getItem(position);
        if (track != null) {
            menu.setHeaderTitle(track.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Build the context menu
        if (ringtoneAllowed && isNonGsmPhone()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }
}
