/*
 * Runs one radio playlist screen: it lists the tracks, drives playback through a bound
 * AudioService, and reflects that service's state in the play, pause and stop buttons, the title
 * line and the time display. The playlist comes either straight from resource arrays or through
 * Radio136567_PlaylistManager, a service that loads, expands and saves it and reports back with
 * local broadcasts. AudioServiceReceiver and PlaylistManagerReceiver turn those broadcasts into UI
 * updates. The shared playlist field is handed to the service whenever the two match. onCreate
 * must run before onStart, because onStart registers receivers with the broadcastManager that
 * onCreate creates; onStop unbinds and unregisters everything that onStart set up. Row context
 * menus set sounds through SetRingtoneService after a permission flow, share the track, control
 * the cache, or fetch metadata for a track info dialog.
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
 * The activity is its own click listener for the control buttons, its own row click listener and
 * its own row menu listener, so the adapter built in updateList receives this instance three
 * times.
 */
public class Radio136567 extends MivorioActivity 
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackMenuListener
{
	/**
	 * Ids for the managed dialogs that showDialog, onCreateDialog and onPrepareDialog switch on:
	 * the metadata dialog, and the progress dialog that also starts the metadata fetch.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int DOWNLOAD_TRACK_INFO = 3;

	/**
	 * Playlist shown in the list. When it matches the service's playlist it is swapped for the
	 * service's instance, so both sides then share one object and its index and state.
	 */
	private Playlist playlist;              
	/**
	 * Item whose metadata is being fetched. It is saved as "GettingTrackInfo" across recreation,
	 * and a restored non-null value makes onCreate load the playlist with a maximum age of 0.
	 */
	AudioItem pendingTrack;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;

	/**
	 * serviceBound turns true only in onServiceConnected. bindRequested covers the gap between
	 * calling bindService and the connection arriving, so onStart does not bind twice. onStop
	 * clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	private LocalBroadcastManager broadcastManager;

	/**
	 * These three flags start false, so onCreateTrackMenu adds no ringtone, notification or alarm
	 * entries, and onContextItemSelected ignores groups 1 to 3 unless they are switched on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;

	private boolean alarmEnabled = false;

	/**
	 * Gates the share entry in row context menus. shareMenuEnabled does the same for the share
	 * action in the options menu.
	 */
	private boolean shareContextEnabled = true;

	private boolean shareMenuEnabled = true;

	/**
	 * Flipped by the blink runnable on each tick, so the time text alternates between shown and
	 * hidden while playback is paused.
	 */
	private boolean timeVisible = false;

	/**
	 * Created with the activity on the main thread, so the runnables posted from task callbacks
	 * run on the UI thread, where dialogs can be shown and removed.
	 */
	private final Handler handler = new Handler();
	/**
	 * A value of -1 means no pending autoplay. onCreate reads it from the "AutoPlayTrack" extra
	 * only on a fresh start, and onServiceConnected or updateList consumes it once and resets it
	 * to -1.
	 */
	private int autoPlayIndex = -1;

	/**
	 * Pending sound request. permissionRequestCode holds the sound type (1 ringtone, 2
	 * notification, 3 alarm) and permissionRequestType holds the playlist position; -1 in both
	 * means nothing is pending. Every path that ends the request clears both.
	 */
	private int permissionRequestCode = -1;
	private int permissionRequestType = -1;

	private AudioService audioService;
	private AudioCacheService cacheService;
	private CacheLoader cacheStatusHelper;

	/**
	 * -1 is a sentinel that onCreate replaces with AppNames.getDefaultId. The value is later
	 * passed to AppNames.getName to build the fallback share text.
	 */
	int accentColor = -1;

	/**
	 * Connection to AudioService. On connect it decides whose playlist instance wins, refreshes
	 * the controls and plays any pending autoplay track.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder only holds a reference to the service, and get() can yield null, which is
			// why the code below checks audioService again.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			
			// This runs before the playlist sync below and only acts if the playlists already
			// match. The sync does not call it again.
			updatePlaybackUI();

			if( audioService != null ) {
				
				
				// A paused service is shown by blinking the time text, the same signal the Paused
				// broadcast gives.
				if( isPlaylistActive() ) {
					if( audioService.getState() == AudioService.PlaybackState.Paused ) {
						startBlinking();
					}
				}
			}

			
			// If the service has no playlist, or an empty one, it takes this screen's playlist
			// without autostart. If the service already holds a matching playlist, that instance
			// replaces ours in the field and in the adapter, so rows show the service's current
			// index and state. A service holding some other playlist is left untouched.
			if( null != playlist && null != audioService ) {
				Playlist oldPlaylist = audioService.getPlaylist();
				if( null == oldPlaylist || 0 == oldPlaylist.size() ) {
					
					
					audioService.setPlaylist(playlist);
					audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
					audioService.setAutoStart(false);
				} else {
					
					
					if( playlist.matches(oldPlaylist) ) { 
						playlist = oldPlaylist;     
						audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if( adapter != null ) {
							adapter.setPlaylist(oldPlaylist);
						}
					}
				}

				
				// An explicit autoplay index takes precedence over playFirstPending. Both are
				// cleared here so a later reconnect does not start playback again.
				if( autoPlayIndex >= 0 ) {
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					playFirstPending = false;
				}
				
				else if( playFirstPending ) {
					playTrack(0);
					playFirstPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService. On connect, switchFile("audio_cache.dat") is called before
	 * loadFile with this screen's own cache file name.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			cacheService.switchFile("audio_cache.dat");
			cacheService.loadFile("Radio136567_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The helper is dropped together with the binding so a stale one is never used after a
			// disconnect.
			cacheStatusHelper = null;
		}
	};

	private boolean cacheBound;

	/**
	 * Background pass that reconciles the cache service's records for every playlist URL with the
	 * files on disk and with the playback state. It returns a Boolean telling whether any record
	 * changed, and onPostExecute then redraws the list. The activity field must be assigned before
	 * execute, because doInBackground dereferences it at once.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio136567 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean result = false;

			if( currentPlaylist != null && activity.cacheService != null ) {
				// Queued downloads only start while NetworkState.isWifi() is true.
				boolean allowDownload = NetworkState.isWifi();

				// With a service bound, the pass also mirrors the playing, streaming or paused
				// state and starts queued downloads. Without one, only the downloaded flags are
				// checked against the files.
				if( activity.audioService != null ) {
					boolean usingCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service is playing a different playlist, AudioItem.empty() stands
					// in as the current item, so no row counts as active in the loop.
					AudioItem currentItem = usingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// isCancelled is checked on each iteration, so the cancel(true) in onStop ends
					// the pass between items.
					for( int i = 0; i < count && !isCancelled(); ++i ) {
						AudioItem item = activity.playlist.getItem(i);
						if( item == null ) {
							continue;
						}
						String url = item.uri;
						boolean currentlyActive = item.isSameAs(currentItem);

						
						if( activity.cacheService.isTracked(url) ) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(url);

							// The downloaded flag is cleared when its file has vanished. A record
							// left in the DOWNLOADED state with the flag unset gets the flag if
							// the file exists and drops back to NONE if it does not. For example,
							// a DOWNLOADED record whose file is missing becomes NONE, and the pass
							// reports a change.
							if( cacheItem.downloaded ) {
								boolean hasFile = activity.cachedFileExists(cacheItem.fileName);
								if( !hasFile ) {
									activity.cacheService.setDownloaded(url, false);
									result = true;
								}
							} else if( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
								boolean hasFile = activity.cachedFileExists(cacheItem.fileName);
								if( hasFile ) {
									activity.cacheService.setDownloaded(url, true);
								} else {
									activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
								result = true;
							}

							
							// QUEUED items start downloading only when allowDownload is true and
							// the item is downloadable and not a live stream. A PLAYING or
							// STREAMING mark on any row other than the service's active item is
							// reset to STOPPED.
							CacheItem.CacheState state = cacheItem.state;
							if( allowDownload && state == CacheItem.CacheState.QUEUED ) {
								if( item.isDownloadable() && !item.type.isLiveStream() ) {
									activity.cacheService.download(item.uri);
								}
							} else if( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING ) {
								if( !usingCurrentPlaylist || !currentlyActive ) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
						}

						// The active row's status follows the service: STREAMING or PLAYING while
						// it plays, depending on isStreaming, and PAUSED while it is paused. A
						// stopped service leaves the status as it is.
						if( usingCurrentPlaylist && currentlyActive) {
							
							if( activity.audioService.isPlaying() ) {
								if( activity.audioService.isStreaming() ) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
								} else {
									activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
								}
								result = true;
							} else if( activity.audioService.isPaused() ) {
								activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
								result = true;
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					for( int i = 0; i < count && !isCancelled(); ++i ) {
						AudioItem item = activity.playlist.getItem(i);
						if( item == null ) {
							continue;
						}
						String url = item.uri;
						if( activity.cacheService.isTracked(url) ) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(url);
							boolean hasFile = activity.cachedFileExists(cacheItem.fileName);
							if( cacheItem.downloaded ) {
								if( hasFile ) {
									continue;
								}
								activity.cacheService.setDownloaded(url, false);
							} else {
								if( cacheItem.state != CacheItem.CacheState.DOWNLOADED ) {
									continue;
								}
								if( hasFile ) {
									activity.cacheService.setDownloaded(url, true);
								} else {
									activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
							}
							result = true;
						}
					}
				}
			} else if( activity.playlist != null ) {
				AudioCacheService cacheService = activity.cacheService;
			}

			// The result is true only if at least one setDownloaded or setStatus call above was
			// made.
			return new Boolean(result);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws all rows, and only when the pass changed something and was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			if( !isCancelled() ) {
				if( changed.booleanValue() ) {
					if( activity.recyclerView != null ) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

	}

	private CacheSyncTask cacheTask;

	/**
	 * Handles broadcasts from AudioService. All of them are ignored unless the service's playlist
	 * matches this screen's playlist, so playback of another playlist never changes these
	 * controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if( !isPlaylistActive() ) {
				return;
			}

			if( "com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED".equals(action) ) {
				String stateName = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.STATE");
				intent.getIntExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", 0);
				
				// Enum.valueOf throws if the STATE extra is missing or is not a PlaybackState
				// name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				
				switch( state ) {
				// Preparing shows the service's now-playing text and the pause button, stops any
				// blinking and resets the seek bar and time to zero before playback starts.
				case Preparing:
					if( audioService != null ) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if( seekBar != null ) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;

				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					// On Stopped, the title is blanked, unless it is already showing the no_track
					// text, which is kept.
					if( statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
						setTrackTitle("");
					}
					break;

				case Playing:
					updatePlaybackUI();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;

				default:
					break;
				}

				// Every state change redraws the rows, so the row markers follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			} else if( "com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED".equals(action) ) {
				// The same SEEK_POSITION extra drives the seek bar, when there is one, and the
				// formatted time text.
				if( seekBar != null ) {
					int position = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if( "com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
				String text = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no_track string. While the service is
				// stopped, a non-empty text is blanked, unless the title already shows no_track.
				// This mirrors the Stopped case above.
				if( text == null || text.length() == 0 ) {
					text = getString(R.string.no_track);
				} else if( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if( statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if( !"com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev288282.app408032.broadcast.ERROR".equals(action) ) {
				String message = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.ERROR_MESSAGE");
				if( message != null ) {
					setTrackTitle(message);
				}
			}
		}
	}

	private AudioServiceReceiver audioServiceReceiver;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if( !"com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET".equals(action) ) {
				"com.mivorio.dev288282.app408032.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Handles the playlist manager's results: it adopts a loaded or expanded playlist, falls back
	 * to expanding when nothing could be loaded, and stops the refresh spinner when expanding
	 * ends.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if( "com.mivorio.dev288282.app408032.Radio136567.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
				// Computed before the playlist field is replaced, so it compares the service with
				// the old playlist. It is also true when the service holds no playlist at all, and
				// then the new playlist is handed over below.
				boolean isPlaylistActive = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				// The repeat and shuffle modes are read from the outgoing playlist and copied onto
				// the loaded one, so the user's choices survive the reload.
				Playlist.RepeatMode repeat = getRepeatMode(); 
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist loadedPlaylist = Radio136567_PlaylistManager.getCurrentPlaylist();
				if( loadedPlaylist != null ) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					syncServicePlaylist(playlist);

					updateList();
					// The loaded playlist is written back right away through savePlaylist, which
					// saves it to the same JSON file it was loaded from.
					savePlaylist();

					if( isPlaylistActive ) {
						audioService.setPlaylist(playlist);
						audioService.playerType = AudioService.PLAYER_TYPE_STREAM; 
					}

					updatePlaybackUI();
					if( audioService != null && isPlaylistActive() ) {
						if( audioService.getState() == AudioService.PlaybackState.Paused ) {
							startBlinking();
						}
					}
				}
			} else if( "com.mivorio.dev288282.app408032.Radio136567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
				// Nothing usable could be loaded, so the playlist is rebuilt from the resource
				// arrays. The result comes back as PLAYLIST_EXPANDED.
				refreshPlaylist();
			} else if( "com.mivorio.dev288282.app408032.Radio136567.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
				boolean isPlaylistActive = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeat = getRepeatMode(); 
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist loadedPlaylist = Radio136567_PlaylistManager.getCurrentPlaylist();
				if( loadedPlaylist != null ) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					// Unlike the loaded case, no savePlaylist follows, because refreshPlaylist
					// already asked the manager to save after expanding.
					syncServicePlaylist(playlist);

					updateList();

					if( isPlaylistActive ) {
						audioService.setPlaylist(playlist);
						audioService.playerType = AudioService.PLAYER_TYPE_STREAM; 
					}
				}
				// Runs whether or not a playlist came back, so the spinner never stays on after an
				// expand result.
				stopRefreshAnimation();
			} else if( !"com.mivorio.dev288282.app408032.Radio136567.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev288282.app408032.Radio136567.PlaylistManager.broadcast.ERROR".equals(action) ) {
				// Enum.valueOf throws on an unknown status name. Of the error statuses, only
				// ERROR_EXPANDING changes the UI, by ending the spinner that refreshPlaylist
				// started.
				String status = intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS");
				if( status != null ) {
					PlaylistStatus s = PlaylistStatus.valueOf(status);
					switch( s ) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Each tick toggles the time view between visible and invisible. stopBlinking halts it and
	 * forces the view visible, so the time is never left hidden.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
			@Override
			public void run() {
				if( timeCurrentView != null ) {
					timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
					timeVisible = !timeVisible;
				}
			}
		});

	/**
	 * Polls the service position once a second and reschedules itself only while the service
	 * reports playing, so it stops on its own after a pause or stop. A position of -1 means there
	 * is no position, and the time then shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if( audioService != null ) {
				if( seekBar != null ) {
					int position = audioService.getPosition();
					if( position != -1 ) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if( audioService.isPlaying() ) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if( position != -1 ) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if( audioService.isPlaying() ) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private boolean playFirstPending;

	/**
	 * Builds the share text. The title comes first, then whichever of album, artist and year
	 * exist, inside parentheses and separated by commas. A remote item also gets its URI appended.
	 * For example, title "T", artist "B", year "Y", not remote, gives "T (B, Y)". With no title,
	 * the URI alone is used. The result is always passed through the listening_to format string.
	 */
	private String formatListeningText(AudioItem item) {
		String trackName = "";
		if( item != null ) {
			if( item.title != null && item.title.length() > 0 ) {
				trackName = item.title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if( hasAlbum || hasArtist || hasYear ) {
					trackName = trackName + " (";
					if( hasAlbum ) {
						trackName = trackName + album;
						if( hasArtist ) {
							trackName = trackName + ", " + artist;
						}
						if( hasYear ) {
							trackName = trackName + ", " + year;
						}
					} else if( hasArtist ) {
						trackName = trackName + artist;
						if( hasYear ) {
							trackName = trackName + ", " + year;
						}
					} else if( hasYear ) {
						trackName = trackName + year;
					}
					trackName = trackName + ")";
				}

				if( item.isRemote() ) {
					if( trackName.length() > 0 ) {
						trackName = trackName + " ";
					}
					trackName = trackName + item.uri;
				}
			} else if( item.uri != null && item.uri.length() > 0 ) {
				trackName = item.uri;
			}
		}

		return getString(R.string.listening_to, trackName);
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist. It then
	 * scrolls to the row saved by saveListState and consumes any pending autoplay.
	 */
	private void updateList() {
		if( recyclerView == null ) {
			return;
		}

		if( recyclerView.getAdapter() == null ) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio136567));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if( adapter != null ) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if( null != prefs ) {
			// "listIndex" is the first fully visible row recorded in onPause or before a refresh;
			// it defaults to 0.
			int index = prefs.getInt("listIndex", 0);
			if( layoutManager != null ) {
				layoutManager.scrollToPosition(index);
			}
		}

		if( playlist != null && audioService != null ) {
			// A pending track is started only if the service is stopped, or is paused on a
			// different playlist, so it never interrupts playback of this playlist. autoPlayIndex
			// is cleared either way.
			if( autoPlayIndex >= 0 ) {
				boolean isPlaylistActive = playlist.matches(audioService.getPlaylist());
				if( audioService.isStopped() || (audioService.isPaused() && !isPlaylistActive) ) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
			} else if( playFirstPending ) {
				boolean isPlaylistActive = playlist.matches(audioService.getPlaylist());
				if( audioService.isStopped() || (audioService.isPaused() && !isPlaylistActive) ) {
					playTrack(0);
				}
			} else {
				// With nothing pending, it returns before the playFirstPending reset below, which
				// only matters when a request was handled.
				return;
			}
			playFirstPending = false;
		}
	}

	/**
	 * Named preferences file that holds the REPEAT_MODE and PLAYLIST_MODE choices. It is separate
	 * from the per-activity getPreferences store used for the list position.
	 */
	private SharedPreferences getActivityPreferences() {
		return getSharedPreferences("com.mivorio.dev288282.app408032.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Lookup order: the playlist's own mode (returned even if it is null), then the service's
	 * mode, then SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if( shuffleMode == null ) {
			if( playlist != null ) {
				return playlist.shuffleMode;
			}
			if( audioService != null ) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Returns the playlist's repeat mode, or OFF when there is no playlist or no mode is set.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		if( playlist != null && playlist.repeatMode != null ) {
			return playlist.repeatMode;
		}
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Stores the first fully visible row, or 0 when findFirstCompletelyVisibleItemPosition returns
	 * -1 because no row is fully visible, together with the playlist's playback state and current
	 * index. commit writes synchronously before the method returns.
	 */
	private void saveListState() {
		if( layoutManager != null ) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if( index == -1 ) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if( prefs != null ) {
				SharedPreferences.Editor editor = prefs.edit();
				if( editor != null ) {
					editor.putInt("listIndex", index);
					if( playlist != null ) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Copy of the last title text. It is saved and restored across recreation and compared with
	 * no_track to decide whether a stopped state blanks the title.
	 */
	private String statusText;
	private int textColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;

	/**
	 * The view is looked up lazily, because playTrack and onStop null trackTitleView and the
	 * layout may have been replaced.
	 */
	private void setTrackTitle(String trackName) {
		statusText = trackName;

		if( trackTitleView == null ) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if( trackTitleView != null ) {
			trackTitleView.setText(trackName);
		}
	}

	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * Marks the position as current, fetches its item from the adapter and returns if there is
	 * none, then hands this playlist to the service and starts it with a play intent that carries
	 * TRACK_INDEX. Note that the playlist index is set even when the item lookup fails.
	 * recyclerView must already exist, as it does after onCreate.
	 */
	private void playTrack(int position) {
		if( null != playlist ) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if( adapter != null ) {
			item = adapter.getItem(position);
		}
		if( item == null ) {
			return;
		}

		if( audioService != null ) {
			audioService.setPlaylist(playlist);
			audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
			audioService.setAutoStart(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", position);

			startService(playIntent);

			// Nulling the view makes the next updatePlaybackUI reset the title from the service's
			// now-playing text, because it only does so when the view reference is null.
			trackTitleView = null;
			if( !serviceBound ) {
				bindRequested = true;
				// If the service is not bound yet, the same play intent is used to bind, and
				// onServiceConnected refreshes the UI once the connection arrives.
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUI();
			}
		}
	}

	private boolean configChanging;

	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	/**
	 * Expands the refresh item's action view to show progress. If the options menu has not been
	 * created yet, startProgressWhenReady is set instead, and onCreateOptionsMenu starts the
	 * spinner later.
	 */
	private void updateRefreshAnimation() {
		if( refreshMenuItem != null ) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if( refreshMenuItem != null ) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * True when the playlist comes through the playlist manager. It gates the save in onStop and
	 * the status check in onRestart, and it is kept across recreation.
	 */
	private boolean playlistExpandable;

	/**
	 * The manager reads the static current playlist, so setCurrentPlaylist must happen before
	 * startService sends the SAVE request.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio136567.PlaylistManager.action.SAVE", null, this, Radio136567_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio136567_playlist.json");
		Radio136567_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Seeds the manager with a playlist built from the expander's path, shuffle mode and owner
	 * class, then asks it to expand from the four resource arrays and save the result. Repeat is
	 * forced to OFF here; PlaylistManagerReceiver copies the user's repeat mode back on
	 * PLAYLIST_EXPANDED.
	 */
	private void refreshPlaylist() {
		Context applicationContext = getApplicationContext();
		Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio136567.PlaylistManager.action.EXPAND", null, applicationContext, Radio136567_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio136567/radio_playlist_408032_288282_136567";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF; 
		expander.ownerClassName = getClass().getName();
		Radio136567_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID", R.array.Radio136567_track_files);
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio136567_track_titles);
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio136567_track_descriptions);
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio136567_track_types);
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio136567_playlist.json");
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshAnimation();
	}

	/**
	 * Asks the manager to load the saved JSON playlist, bounded by maxAgeMilliseconds. The answer
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio136567.PlaylistManager.action.LOAD", null, this, Radio136567_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio136567_playlist.json");
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Refreshes the title, time and play/pause buttons from the service, only while the service
	 * holds this playlist. While the service is playing, it restarts progressUpdater, removing any
	 * earlier post first so only one chain runs.
	 */
	private void updatePlaybackUI() {
		if( audioService != null && isPlaylistActive() ) {
			if( audioService.hasTrack() ) {
				if( trackTitleView == null ) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if( audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}

			boolean playing = audioService.isPlaying();
			updatePlayPauseButtons(playing);
		}
	}

	// Copies the playback position and state of the service's current playlist into the given one.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if( audioService != null && newPlaylist != null ) {
			Playlist current = audioService.getPlaylist();
			if( current != null ) {
				Playlist.prepare();
				// When called from PlaylistManagerReceiver, the field already holds newPlaylist,
				// so a match here skips the index search and only the playback state is copied.
				if( !current.matches((Object) playlist) ) {
					if( !current.matches(newPlaylist) ) {
						return;
					}
					// If the service's index is -1, or its item there is not the item actually
					// playing, the playing item is searched in the new playlist, first as the same
					// item and then by URI. A miss leaves index -1, which isValidIndex rejects, so
					// the current index is not changed.
					int index = current.getCurrentIndex();
					if( index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()) ) {
						AudioItem item = audioService.getCurrentItem();
						if( item != null ) {
							index = newPlaylist.indexOf(item);
							if( index == -1 ) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if( newPlaylist.isValidIndex(index) ) {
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
	 * False when there is no cache service or the name is null or empty. Otherwise the cache
	 * service maps the name to a path and the file's existence is checked.
	 */
	private boolean cachedFileExists(String path) {
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachedPath(path)).exists();
	}

	private void startBlinking() {
		if( blinkController != null ) {
			blinkController.start();
		}
	}

	/**
	 * Blinking is stopped only when the time view exists, and the view is made visible again
	 * because a tick may have left it hidden.
	 */
	private void stopBlinking() {
		if( blinkController != null && timeCurrentView != null ) {
			blinkController.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks the seek bar up again if onStop dropped the reference, then zeroes it and the time
	 * text.
	 */
	private void resetProgress() {
		if( seekBar == null ) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if( seekBar != null ) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Binds to AudioService with a START intent, unless a bind is already done or pending, and
	 * registers the three local receivers. Each receiver is guarded by a null check, and onStop
	 * nulls them, so every registration is matched by exactly one unregister.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getPlayerType(this);

		
		if( !serviceBound && !bindRequested ) {
			bindRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev288282.app408032.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if( null == audioServiceReceiver ) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev288282.app408032.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if( audioServiceReceiver != null ) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if( null == ringtoneReceiver ) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev288282.app408032.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if( ringtoneReceiver != null ) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if( null == playlistReceiver ) {
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev288282.app408032.Radio136567.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev288282.app408032.Radio136567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev288282.app408032.Radio136567.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev288282.app408032.Radio136567.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev288282.app408032.Radio136567.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if( playlistReceiver != null ) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		updatePlaybackUI();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * True only when the service holds a playlist that matches this screen's playlist.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * The pause button is shown only while the service is playing this screen's playlist. In every
	 * other case the play button is shown instead.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = false;
		if( playing && isPlaylistActive() ) {
			showPause = true;
		}
		if( playButton == null ) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if( playButton != null ) {
			if( showPause ) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if( pauseButton == null ) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if( pauseButton != null ) {
			if( showPause ) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTimeText(String text) {
		if( timeCurrentView == null ) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if( timeCurrentView != null ) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Saves the playlist if the manager is not already saving it, cancels the cache pass, unbinds,
	 * unregisters all three receivers, stops blinking and polling, and drops view references so
	 * they are looked up again on return.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		
		
		if( playlistExpandable ) { 
			if( !Radio136567_PlaylistManager.isSaving(this) ) {
				savePlaylist();
			}
		}

		if( cacheTask != null ) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		
		// Clearing bindRequested together with serviceBound lets the next onStart bind again.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		
		if( audioServiceReceiver != null ) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if( ringtoneReceiver != null ) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if( playlistReceiver != null ) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		stopBlinking();
		if( timeCurrentView != null ) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();     
	}

	/**
	 * Applies the mode to the service and to the playlist, stores it under REPEAT_MODE, and shows
	 * a toast only when a message is given, as with the indicator taps.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if( audioService != null ) {
			audioService.setRepeatMode(repeatMode);
		}

		if( null != playlist ) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getActivityPreferences();
		if( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null ) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if( message != null && message.length() > 0 ) {
			showToast(message);
		}
	}

	/**
	 * Updates both this playlist and the service's own playlist object, which can be a different
	 * instance, then stores the mode under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if( null != playlist ) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist oldPlaylist = null;
		if( audioService != null ) {
			oldPlaylist = audioService.getPlaylist();
		}
		if( oldPlaylist != null ) {
			oldPlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = getActivityPreferences();
		if( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null ) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if( message != null && message.length() > 0 ) {
			showToast(message);
		}
	}

	/**
	 * Below API 23 there is no separate write-settings permission, so this returns true.
	 */
	private boolean canWriteSettings() {
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Returns true when no TelephonyManager is available; a device that reports PHONE_TYPE_NONE
	 * returns false and is offered no ringtone entry.
	 */
	private boolean hasTelephony() {
		boolean result = true;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if( tm != null ) {
			result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return result;
	}

	/**
	 * Remembers the pending sound request and asks the user to open the system write-settings
	 * screen. The activity result with request code 50 then retries setSoundWithPermission.
	 * Declining or cancelling clears the pending request.
	 */
	private void showWriteSettingsDialog(int type, int index) {
		permissionRequestCode = type;
		permissionRequestType = index;

		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch( which ) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:com.mivorio.dev288282.app408032"));
						startActivityForResult(settingsIntent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						
						permissionRequestCode = -1;
						permissionRequestType = -1;
						break;

					default:
						permissionRequestCode = -1;
						permissionRequestType = -1;
						break;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					permissionRequestCode = -1;
					permissionRequestType = -1;
				}
			});
	}

	/**
	 * The sound type (1, 2 or 3) is reused as the storage permission request code, so
	 * onRequestPermissionsResult can map the result back to the sound type. If the permission is
	 * missing, it either shows a rationale dialog or requests it directly, then returns. setSound
	 * runs here only when the permission is already granted.
	 */
	private void setSoundWithPermission(int type, int index) {
		permissionRequestCode = type;
		permissionRequestType = index;
		String request = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if( ContextCompat.checkSelfPermission(this, request) != PackageManager.PERMISSION_GRANTED ) {
			if( ActivityCompat.shouldShowRequestPermissionRationale(this, request) ) {
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch( which ) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio136567.this,
																  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
																  permissionRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestCode = -1;
								permissionRequestType = -1;
								break;

							default:
								permissionRequestCode = -1;
								permissionRequestType = -1;
								break;
							}
						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							permissionRequestCode = -1;
							permissionRequestType = -1;
						}
					});

				return;
			} else {
				int requestCode = type;
				ActivityCompat.requestPermissions(this, new String[] { request }, requestCode);
				return;
			}
		}

		
		switch( type ) {
		case 1:
			setSound(index, RingtoneManager.TYPE_RINGTONE);
			break;

		case 2:
			setSound(index, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case 3:
			setSound(index, RingtoneManager.TYPE_ALARM);
			break;

		default:
			break;
		}
		permissionRequestCode = -1;
		permissionRequestType = -1;
	}

	/**
	 * A single listener serves both buttons, and each caller tells them apart by the which
	 * argument.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Maps the three RingtoneManager types to display names and throws for any other value. Every
	 * caller in this class passes one of the three types.
	 */
	private String getSoundTypeName(int type) {
		int resId;

		switch( type ) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: "+type);
		}

		return getString(resId);
	}

	/**
	 * Requires mounted external storage, a playlist, a valid position and an item that is not a
	 * live stream. A ringtone also needs telephony. Each failing check shows its own toast. On
	 * success, SetRingtoneService receives the item, the playlist folder and the type.
	 */
	private void setSound(int position, int type) {
		if( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ) {
			if( null == playlist ) {
				Toast.makeText(this,
							   R.string.error_no_playlist,
							   Toast.LENGTH_LONG).show();
				return;
			}

			AudioItem item = null;
			if( playlist.isValidIndex(position) ) {
				item = playlist.getItem(position);
			}

			if( item != null ) {
				if( item.type.isLiveStream() ) {
					Toast.makeText(this,
								   getString(R.string.unable_to_set_live_stream,
											 getSoundTypeName(type)),
								   Toast.LENGTH_LONG).show();
					return;
				} else if( !hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this,
								   R.string.unable_to_set_ringtone_on_wifi,
								   Toast.LENGTH_LONG).show();
					return;
				}

				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			} else {
				Toast.makeText(this,
							   R.string.error_could_not_get_selected_item,
							   Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
						   getString(R.string.unable_to_set_no_external_storage,
									 getSoundTypeName(type)),
						   Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Request codes 1 to 3 are the sound types set by setSoundWithPermission, and the position
	 * comes from permissionRequestType. An empty grantResults array, which happens when the
	 * request is interrupted, counts as a denial. The pending request is cleared on every path.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults) {
		switch( requestCode ) {
		case 1:
			if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
				setSound(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
				setSound(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
				setSound(permissionRequestType, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		permissionRequestCode = -1;
		permissionRequestType = -1;
	}

	private Toast toast = null;

	/**
	 * A single Toast is reused, so a new message replaces the one on screen instead of queuing
	 * behind it.
	 */
	private void showToast(String text) {
		if( text == null || text.length() == 0 ) {
			return;
		}

		if( toast == null ) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if( toast != null ) {
			toast.setText(text);
			toast.show();
		}
	}

	/**
	 * The running metadata task; the progress dialog's cancel and onDestroy cancel it.
	 */
	TrackInfoTask trackInfoTask;
	
	/**
	 * Contents of the track info dialog. They are filled before showDialog and saved and restored
	 * across recreation, so a reopened dialog shows the same text and scroll position.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	private View trackInfoView;
	int trackInfoScrollY;
	boolean showingTrackInfo;

	/**
	 * Runs from a task callback, so the dialog work is posted to the main-thread handler. With
	 * non-empty stream info, the title gains the current song after a blank line, and a status
	 * summary is built from the listener counts and bitrate; a status of 0 reads as offline.
	 * Artist, album and year are cleared for streams.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		pendingTrack = null;
		if( handler != null ) {
			handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DOWNLOAD_TRACK_INFO);
						String shoutcast = "";
						String lineSeparator = System.getProperty("line.separator");
						if( info != null && info != StreamInfo.empty() ) {
							String description = info.getSongTitle();
							if( description.length() > 0 ) {
								trackTitle = item.title + lineSeparator + lineSeparator + description;
							} else {
								trackTitle = item.title;
							}
							shoutcast = getString(info.status != 0 ?
												  R.string.metadata_status_online :
												  R.string.metadata_status_offline) +
								lineSeparator +
								getString(R.string.metadata_current_listeners,
										  info.currentListeners,
										  info.uniqueListeners) + lineSeparator +
								getString(R.string.metadata_peak_listeners,
										  info.peakListeners) + lineSeparator +
								getString(R.string.metadata_max_listeners,
										  info.maxListeners) + lineSeparator +
								getString(R.string.metadata_bitrate,
										  info.bitrate);
						} else {
							trackTitle = item.title;
						}
						trackShoutcast = shoutcast;
						trackArtist = "";
						trackAlbum = "";
						trackYear = "";
						trackDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(TRACK_INFO_DIALOG);
						isNewBadHtml(item.uri);
					}
				});
		}
	}

	/**
	 * URI of the last live stream whose info lookup returned empty; saved under "LastBad7Html" so
	 * the record survives recreation.
	 */
	volatile String lastBadHtml;

	/**
	 * True for a non-null URI that differs from the last failing one, which is how a repeat
	 * request for the same failing stream skips the fetch.
	 */
	private boolean isNewBadHtml(String streamUrl) {
		return streamUrl != null && !streamUrl.equals(lastBadHtml);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Order matters: broadcastManager must exist before onStart, the control stub is inflated
	 * before its buttons are looked up, and the recycler view is set up before updateList or
	 * playTrack can run.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio136567_activity_title);

		
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if( stub != null ) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID, the inflated view keeps the id from its own layout instead of taking the
			// stub's id.
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if( view == null ) {
				stub.setVisibility(View.GONE);
			}
		}

		
		if( playButton == null ) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if( playButton != null ) {
			playButton.setOnClickListener(this);
		}
		if( pauseButton == null ) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if( pauseButton != null ) {
			pauseButton.setOnClickListener(this);
		}
		if( stopButton == null ) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if( stopButton != null ) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if( accentColor == -1 ) {
			accentColor = AppNames.getDefaultId(this);
		}

		boolean gettingTrackInfo = false;
		if( savedInstanceState != null ) {
			boolean dialogVisible = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = dialogVisible;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = pendingTrack != null;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if( statusText != null ) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The autoplay extra is read only on a fresh start, so a recreated activity does not
		// restart the track.
		if( intent != null && savedInstanceState == null ) {
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playFirstPending = false;
		// If the manager is not already loading, an expandable playlist is loaded from its saved
		// file, and any other playlist is built directly from the resource arrays and shown at
		// once.
		if( !Radio136567_PlaylistManager.isLoading(this) ) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio136567_track_types, R.array.Radio136567_track_files);
			if( playlistExpandable ) {
				needRefreshAction = true;
				// One day is 1000*60*60*24 = 86,400,000 ms. When the track info dialog was showing
				// or fetching, a maximum age of 0 is passed instead.
				long maxAge = 1000*60*60*24; 
				if( showingTrackInfo || gettingTrackInfo ) {
					
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio136567/radio_playlist_408032_288282_136567";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
																	R.array.Radio136567_track_files,
																	R.array.Radio136567_track_titles,
																	R.array.Radio136567_track_descriptions,
																	R.array.Radio136567_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF; 
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();

				
				updateList();
			}
		} else {
			
			
			// While the manager is still busy, the flags are recomputed only on a fresh start;
			// after recreation they come from the saved state. An expand in progress shows the
			// refresh spinner.
			if( savedInstanceState == null ) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio136567_track_types, R.array.Radio136567_track_files);
				needRefreshAction = playlistExpandable;
			}

			
			if( Radio136567_PlaylistManager.isExpanding(this) ) {
				updateRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if( display != null ) {
			lastRotation = display.getRotation();
		}

		applyToolbarTheme(-1);
	}

	private int lastRotation = -1;

	/**
	 * A value of -1 means the text color is taken from the toolbar theme, keeping the current
	 * textColor if no theme is set. The secondary color defaults to the text color and becomes the
	 * theme accent when a theme exists. The play, pause and stop icons, the title and the time are
	 * then tinted with the text color.
	 */
	private void applyToolbarTheme(int toolbarTextColor) {
		if( toolbarTextColor == -1 ) {
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if( themeId != 0 ) {
				toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				textColor = toolbarTextColor;
			}
		} else {
			textColor = toolbarTextColor;
		}

		
		
		secondaryColor = textColor;
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if( themeId != 0 ) {
			secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), textColor);
		}

		ImageView btn = (ImageView)findViewById(R.id.play);
		if( btn != null ) {
			btn.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		btn = (ImageView)findViewById(R.id.pause);
		if( btn != null ) {
			btn.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if( textView != null ) {
			textView.setTextColor(textColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if( textView != null ) {
			textView.setTextColor(textColor);
		}
		btn = (ImageView)findViewById(R.id.stop);
		if( btn != null ) {
			btn.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private int toolbarColor;

	/**
	 * A swatch color of -1 leaves the control bar background unchanged, but the text color is
	 * applied in every case.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int bodyTextColor) {
		if( color != -1 ) {
			toolbarColor = color;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if( layout != null ) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(bodyTextColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return reachabilityChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio136567_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	private static boolean sEnabled = true;

	/**
	 * Negative positions, which mean no row, are ignored. Otherwise the row is played and the play
	 * event is logged.
	 */
	@Override
	public void onItemClick(int position) {
		if( position < 0 ) {
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio",
						   "Play",
						   "Radio136567");
	}
	
	/**
	 * Encodes each action as the menu group and the row position as the item id;
	 * onContextItemSelected decodes both. This method adds only groups 6, 1, 2, 3 and 4, and each
	 * is subject to its flag or check.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position) {
		if( playlist != null && playlist.isValidIndex(position) ) {
			AudioItem item = playlist.getItem(position);
			if( item != null ) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if( ringtoneEnabled ) {
				if( hasTelephony() ) {
					menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
				}
			}

			if( notificationEnabled ) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if( alarmEnabled ) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if( shareContextEnabled ) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the row position set in onCreateTrackMenu; -1 means no row, and the
		// item goes to the superclass.
		int position = item.getItemId();

		if( position == -1 ) {
			return super.onContextItemSelected(item);
		}

		switch( item.getGroupId() ) {
		// Sound groups check write-settings access first. If it is missing, the settings dialog
		// takes over, and onActivityResult resumes the request afterwards.
		case 1:
			if( ringtoneEnabled ) {
				if( canWriteSettings() ) {
					setSoundWithPermission(1, position);
					return true;
				}
				showWriteSettingsDialog(1, position);
				return true;
			}
			// A case that breaks out reaches the final return true, so the item counts as handled
			// even if nothing happened.
			break;

		case 2:
			if( notificationEnabled ) {
				if( canWriteSettings() ) {
					setSoundWithPermission(2, position);
					return true;
				}
				showWriteSettingsDialog(2, position);
				return true;
			}
			break;

		case 3:
			if( alarmEnabled ) {
				if( canWriteSettings() ) {
					setSoundWithPermission(3, position);
					return true;
				}
				showWriteSettingsDialog(3, position);
				return true;
			}
			break;

		case 4:
			if( shareContextEnabled ) {
				Intent sendIntent = null;

				if( playlist != null ) {
					AudioItem audioItem = playlist.getItem(position);
					if( audioItem != null ) {
						String trackName = formatListeningText(audioItem);
						// Falls back to the listening_to text with the app's name when the
						// formatted text is empty.
						if( trackName.length() == 0 ) {
							trackName = getString(R.string.listening_to, AppNames.getName(this, accentColor));
						}
						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, trackName);
					} else {
						Toast.makeText(this,
									   R.string.error_could_not_get_selected_item,
									   Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
								   R.string.error_no_playlist,
								   Toast.LENGTH_LONG).show();
				}
				if( sendIntent != null ) {
					startActivity(sendIntent);
					return true;
				}
			}
			break;

		// Only records the track and shows the progress dialog. onPrepareDialog for
		// DOWNLOAD_TRACK_INFO then starts the actual fetch.
		case 6:
			if( playlist != null ) {
				AudioItem track = playlist.getItem(position);
				if( track != null ) {
					track.type.isLiveStream();
					pendingTrack = track;
					showDialog(DOWNLOAD_TRACK_INFO);
				}
			}
			break;

		// Download, then play. The play intent carries the index, playlist id, manager prefix,
		// title, and a PendingIntent that reloads the saved playlist. Each PendingIntent gets its
		// own IdGenerator request code, so an earlier matching PendingIntent is not reused. A
		// bound cache service queues the download directly; otherwise a DOWNLOAD intent with
		// AUTOPLAY true goes to AudioCacheService.
		case 11:
			if( playlist != null ) {
				AudioItem track = playlist.getItem(position);
				if( track != null && track.isDownloadable() && !track.type.isLiveStream() ) {
					int requestCode = IdGenerator.next();
					Playlist tempPlaylist = playlist;
					String name = track.title;
					Intent intent = new Intent("com.mivorio.dev288282.app408032.audio.action.PLAY", null, this, AudioService.class);
					intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", position);
					intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
					if( tempPlaylist != null ) {
						intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_ID", tempPlaylist.id);
					}
					intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_MANAGER_PREFIX", Radio136567_PlaylistManager.getActionPrefix());
					if( name != null && !name.isEmpty() ) {
						intent.putExtra("com.mivorio.dev288282.app408032.extra.TITLE", name);
					}
					Intent loadIntent = Radio136567_PlaylistManager.createLoadIntent(this, "Radio136567_playlist.json");
					intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
					if( pendingIntent != null ) {
						if( cacheService != null ) {
							cacheService.enqueueDownload(track.uri, false, true, pendingIntent);
						} else {
							Intent cacheIntent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD",
															null,
															getApplicationContext(),
															AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", track.uri);
							cacheIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(cacheIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio",
										   "Play",
										   "Radio136567");
						return true;
					}
					Toast.makeText(this,
								   R.string.error_unable_to_start_audio_service,
								   Toast.LENGTH_LONG).show();
					return true;
				}
			}
			break;

		// Download only: done through the bound cache service, or through a DOWNLOAD intent with
		// AUTOPLAY false when the service is not bound.
		case 12:
			if( playlist != null ) {
				AudioItem track = playlist.getItem(position);
				if( track != null && track.isDownloadable() && !track.type.isLiveStream() ) {
					if( cacheService != null ) {
						cacheService.download(track.uri);
						return true;
					}
					Intent intent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD",
											   null,
											   getApplicationContext(),
											   AudioCacheService.class);
					intent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", track.uri);
					intent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", false);
					startService(intent);
					return true;
				}
			}
			break;

		case 13:
			if( playlist != null && cacheService != null ) {
				AudioItem track = playlist.getItem(position);
				if( track != null ) {
					cacheService.cancelDownload(track.uri);
					return true;
				}
			}
			break;

		case 14:
		case 15:
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio",
							   "Play",
							   "Radio136567");
			return true;

		// Pause and stop act only when the row is the current track of the playlist the service
		// holds; otherwise the case breaks.
		case 16:
			if( audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position) ) {
				audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
				audioService.setAutoStart(false);
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
				return true;
			}
			break;

		case 17:
			if( audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position) ) {
				audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
				audioService.setAutoStart(false);
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
				return true;
			}
			break;

		// Resets a track's saved progress to 0. If the row is playing now, playback is stopped
		// first. The list is redrawn only when something changed and an adapter exists.
		case 18:
			if( audioService != null && playlist != null ) {
				boolean changed = false;
				if( playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position) ) {
					audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
					audioService.setAutoStart(false);
					audioService.stopPlayback();
					if (cacheService != null) {
						cacheService.setProgress2(playlist.getUri(position), 0);
					}
					changed = true;
				} else if (cacheService != null) {
					cacheService.setProgress2(playlist.getUri(position), 0);
					changed = true;
				}

				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if( adapter != null ) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;

		// Deletes the cached file through the bound service, or through a DELETE intent to
		// AudioCacheService when it is not bound.
		case 19:
			if( playlist != null ) {
				AudioItem track = playlist.getItem(position);
				if( track != null ) {
					if( cacheService != null ) {
						cacheService.deleteCached(track.uri);
						return true;
					}
					Intent intent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DELETE",
											   null,
											   getApplicationContext(),
											   AudioCacheService.class);
					intent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", track.uri);
					startService(intent);
					return true;
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	protected Dialog onCreateDialog(int dialogID) {
		switch( dialogID ) {

		// The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
		// onSaveInstanceState reads its scroll position. Both dismiss paths clear
		// showingTrackInfo.
		case TRACK_INFO_DIALOG:
			LayoutInflater layoutInflater = LayoutInflater.from(this);
			trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

			return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();

		case DOWNLOAD_TRACK_INFO:
			
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling stops the fetch and removes the dialog, so the next showDialog creates a
			// fresh one and runs onPrepareDialog again.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if( null != trackInfoTask ) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null; 
							removeDialog(DOWNLOAD_TRACK_INFO);
						}
					}
				});
			return progressDialog;

		default:
			return super.onCreateDialog(dialogID);
		}
	}

	@Override
	protected void onPrepareDialog(int dialogID, Dialog dialog) {
		super.onPrepareDialog(dialogID, dialog);

		// For the info dialog, each section's heading, rule and text are shown only when that text
		// is non-empty, and otherwise hidden. A missing title falls back to track_has_no_title.
		switch( dialogID ) {
		case TRACK_INFO_DIALOG:
			if( !showingTrackInfo || trackInfoView == null ) {
				break;
			}
			TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if( textView != null ) {
				String title = getString(R.string.track_has_no_title);
				if( trackTitle != null && trackTitle.length() > 0 ) {
					title = trackTitle;
				}
				textView.setText(title);
			}

			View topLine = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if( trackArtist != null && trackArtist.length() > 0 ) {
				if( topLine != null ) {
					topLine.setVisibility(View.VISIBLE);
				}
				if( line != null ) {
					line.setVisibility(View.VISIBLE);
				}
				if( textView != null ) {
					textView.setText(trackArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if( topLine != null ) {
					topLine.setVisibility(View.GONE);
				}
				if( line != null ) {
					line.setVisibility(View.GONE);
				}
				if( textView != null ) {
					textView.setVisibility(View.GONE);
				}
			}

			topLine = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if( trackAlbum != null && trackAlbum.length() > 0 ) {
				if( topLine != null ) {
					topLine.setVisibility(View.VISIBLE);
				}
				if( line != null ) {
					line.setVisibility(View.VISIBLE);
				}
				if( textView != null ) {
					textView.setText(trackAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if( topLine != null ) {
					topLine.setVisibility(View.GONE);
				}
				if( line != null ) {
					line.setVisibility(View.GONE);
				}
				if( textView != null ) {
					textView.setVisibility(View.GONE);
				}
			}

			topLine = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if( trackYear != null && trackYear.length() > 0 ) {
				if( topLine != null ) {
					topLine.setVisibility(View.VISIBLE);
				}
				if( line != null ) {
					line.setVisibility(View.VISIBLE);
				}
				if( textView != null ) {
					textView.setText(trackYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if( topLine != null ) {
					topLine.setVisibility(View.GONE);
				}
				if( line != null ) {
					line.setVisibility(View.GONE);
				}
				if( textView != null ) {
					textView.setVisibility(View.GONE);
				}
			}

			topLine = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if( trackShoutcast != null && trackShoutcast.length() > 0 ) {
				if( topLine != null ) {
					topLine.setVisibility(View.VISIBLE);
				}
				if( line != null ) {
					line.setVisibility(View.VISIBLE);
				}
				if( textView != null ) {
					textView.setText(trackShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if( topLine != null ) {
					topLine.setVisibility(View.GONE);
				}
				if( line != null ) {
					line.setVisibility(View.GONE);
				}
				if( textView != null ) {
					textView.setVisibility(View.GONE);
				}
			}

			topLine = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if( trackDescription != null && trackDescription.length() > 0 ) {
				if( topLine != null ) {
					topLine.setVisibility(View.VISIBLE);
				}
				if( line != null ) {
					line.setVisibility(View.VISIBLE);
				}
				if( textView != null ) {
					textView.setText(trackDescription);
					textView.setVisibility(View.VISIBLE);
					final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if( scroll != null ) {
						// The scroll is posted so it runs after layout; before layout the
						// description has no height and scrollTo would have no effect.
						scroll.post(new Runnable() {
								@Override
								public void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				}
			} else {
				if( topLine != null ) {
					topLine.setVisibility(View.GONE);
				}
				if( line != null ) {
					line.setVisibility(View.GONE);
				}
				if( textView != null ) {
					textView.setVisibility(View.GONE);
				}
			}
			break;

		// Every time the progress dialog is prepared, a fetch starts for pendingTrack:
		// StreamInfoTask2 for a live stream, AssetInfoTask for an asset, and StreamInfoTask
		// otherwise. With no pending track, the dialog is removed.
		case DOWNLOAD_TRACK_INFO:
		{
			final AudioItem item = pendingTrack;
			if( item != null ) {
				if( item.type.isLiveStream() ) {
					// A live URL not yet recorded as failing is fetched. An empty result records the
					// URL so later requests skip the fetch and show the dialog with empty info.
					if( isNewBadHtml(item.uri) ) {
						pendingTrack = item;
						StreamInfoTask2.LoadListener onStreamInfo = new StreamInfoTask2.LoadListener() {
								@Override
								public void onLoaded(StreamInfo info) {
									if( info == StreamInfo.empty() ) {
										lastBadHtml = item.uri;
									}
									showTrackInfo(item, info);
								}
							};
						StreamInfoTask2 liveTask = new StreamInfoTask2(onStreamInfo);
						trackInfoTask = liveTask;
						liveTask.execute(item.uri);
						return;
					}
					
					showTrackInfo(item, StreamInfo.empty());
					return;
				}

				pendingTrack = item;
				TrackInfoCallback onComplete = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							// A null result yields empty fields, and an empty title falls back to
							// the item's own title. The fields are set on the main thread just
							// before the info dialog is shown.
							final String title = info != null ? info.title : "";
							final String album = info != null ? info.album : "";
							final String artist = info != null ? info.artist : "";
							final String year = info != null ? info.year : "";
							trackInfoTask = null;
							pendingTrack = null;
							if( handler != null ) {
								handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DOWNLOAD_TRACK_INFO);
											trackTitle = title != null && title.length() > 0 ? title : item.title;
											trackAlbum = album;
											trackArtist = artist;
											trackYear = year;
											trackShoutcast = "";
											trackDescription = item.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(TRACK_INFO_DIALOG);
										}
									});
							}
						}
					};

				// Asset names are prefixed with the playlist folder when one is set; for example,
				// folder "f" and URI "a.mp3" give "f/a.mp3".
				if( item.isAsset() ) {
					AssetInfoTask assetTask = new AssetInfoTask(onComplete);
					trackInfoTask = assetTask;

					try {
						String assetName = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						if( folder != null && !"".equals(folder) ) {
							assetName = folder + "/" + assetName;
						}
						AssetFileDescriptor afd = getAssets().openFd(assetName);
						assetTask.execute(afd);
						return;
					} catch( IOException ex ) {
						ex.printStackTrace();
						
						trackInfoTask = null;
						pendingTrack = null;
						
						if( handler != null ) {
							handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DOWNLOAD_TRACK_INFO);
										showTrackInfo(item, StreamInfo.empty());
									}
								});
						}
						return;
					}
				}

				StreamInfoTask streamTask = new StreamInfoTask(onComplete);
				trackInfoTask = streamTask;
				streamTask.execute(item.uri);
				return;
			}

			if( handler != null ) {
				handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DOWNLOAD_TRACK_INFO);
						}
					});
			}
			break;
		}
		}
	}

	/**
	 * The share item is forced onto the action bar or removed, depending on shareMenuEnabled. The
	 * refresh item is kept only when needRefreshAction is set, and a spinner requested before the
	 * menu existed is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if( shareMenuEnabled ) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if( shareItem != null ) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if( shareItem != null ) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if( needRefreshAction ) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if( startProgressWhenReady ) {
				updateRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch( item.getItemId() ) {
		case R.id.refresh:
			// The list position is saved before refreshing, so updateList can scroll back to it
			// when the expanded playlist arrives.
			saveListState();
			refreshPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio",
							   "Refresh",
							   "Radio136567");
			handled = true;
			break;

		case R.id.share:
			// Share text priority: the service's now-playing text, unless it is the no_track text,
			// plus the URI of a remote current item; then this playlist's current item; then the
			// app name.
			String trackName = "";
			if( audioService != null && audioService.hasTrack() ) {
				String nowPlaying = audioService.getNowPlayingText();
				if( nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)) ) {
					trackName = getString(R.string.listening_to, nowPlaying);
				}

				
				
				AudioItem liveTrack = audioService.getCurrentItem();
				if( liveTrack != null && liveTrack.isRemote() ) {
					if( trackName.length() > 0 ) {
						trackName = trackName + " ";
					}
					trackName = trackName + liveTrack.uri;
				}
			} else if( null != playlist && playlist.getCurrentIndex() != -1 ) {
				trackName = formatListeningText(playlist.getCurrentItem());
			}
			if( trackName.length() == 0 ) {
				String radioTitle = AppNames.getName(this, accentColor);
				trackName = getString(R.string.listening_to, radioTitle);
			}
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, trackName);
			startActivity(sendIntent);
			handled = true;
			break;

		case R.id.stop:
			if( audioService != null ) {
				Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(playIntent);
			}
			handled = true;
			break;

		case R.id.repeat_mode_off:
			if( null != playlist ) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if( null != playlist ) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if( null != playlist ) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			// handled stays false for both shuffle items, so super.onOptionsItemSelected also sees
			// them after the mode is set.
			handled = false;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.goto_current_track:
			
			Toast.makeText(this,
						   R.string.no_current_track,
						   Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}

		if( !handled ) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Saves the list position on every pause and resets configChanging, which
	 * onRetainCustomNonConfigurationInstance sets to true.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		saveListState();

		configChanging = false;
	}

	/**
	 * Cancels any running metadata task and drops the service reference before the superclass
	 * tears down the activity.
	 */
	@Override
	protected void onDestroy() {
		if( trackInfoTask != null ) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;

		audioService = null;
		
		
		super.onDestroy();
	}

	/**
	 * The dialog's scroll offset is read only while it is showing. The other dialog fields, the
	 * title text and the refresh flags are always saved for onCreate to restore.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if( pendingTrack != null ) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if( showingTrackInfo ) {
			if( trackInfoView != null ) {
				View scroll = trackInfoView.findViewById(R.id.scrollview);
				if( scroll != null ) {
					trackInfoScrollY = scroll.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * On return to an expandable playlist, the manager's last status decides the next step:
	 * EXPANDED expands again, and SAVED loads the file with a one-day maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if( playlistExpandable ) { 
			
			AdManager.refresh();
			PlaylistStatus status = Radio136567_PlaylistManager.readStatus(this);
			if( status == PlaylistStatus.EXPANDED ) {
				refreshPlaylist();
				return;
			}
			if( status == PlaylistStatus.SAVED ) {
				loadPlaylist(1000*60*60*24);
			}
		}
	}

	@Override
	public void onClick(View view) {
		if( view != null ) {
			switch( view.getId() ) {
			case R.id.play:
				if( audioService != null ) {
					audioService.setPlaylist(playlist);
					audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
					// Plays this playlist's current index, or 0 when there is no playlist, after
					// handing the playlist to the service.
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
					startService(playIntent);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio",
									   "Play",
									   "Radio136567");
				}
				break;

			case R.id.pause:
				if( audioService != null ) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;

			case R.id.stop:
				if( audioService != null ) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			// Previous and next go through the service when it holds this playlist. Otherwise only
			// the local playlist index moves and the rows are redrawn, without starting playback.
			case R.id.prev:
				if( isPlaylistActive() ) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else if( null != playlist ) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
								   R.string.error_no_playlist,
								   Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.next:
				if( isPlaylistActive() ) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else if( null != playlist ) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
								   R.string.error_no_playlist,
								   Toast.LENGTH_LONG).show();
				}
				break;

			// Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL,
			// including null, switches back to SEQUENTIAL.
			case R.id.indicator_shuffle:
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ) { 
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
								   getString(R.string.audio_shuffle_is_on));
				} else { 
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
								   getString(R.string.audio_shuffle_is_off));
				}
				break;

			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
			// step.
			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch( repeatMode ) {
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

				default:
					break;
				}
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the write-settings screen. If access is now granted and a request is
		// pending, the sound request is retried; otherwise the pending request is cleared.
		if( requestCode == 50 ) {
			if( canWriteSettings() ) {
				if( permissionRequestCode != -1 && permissionRequestType != -1 ) {
					setSoundWithPermission(permissionRequestCode, permissionRequestType);
				}
			} else {
				permissionRequestCode = -1;
				permissionRequestType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
