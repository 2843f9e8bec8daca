/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService and downloads through a bound AudioCacheService. The playlist
 * either comes from resource arrays at once or is loaded or expanded by the
 * Radio216123_PlaylistManager service, which reports back through local broadcasts that
 * PlaylistManagerReceiver handles. onStart binds the audio service and registers the three
 * receivers, and onStop saves, unbinds and unregisters them, so service fields may be null at any
 * time. Track info runs from the context menu through dialog 3, a background task and
 * showTrackInfo into dialog 2. Setting a ringtone first asks for write-settings access, then
 * storage permission, then starts SetRingtoneService.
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
 * Acts as click listener for the transport buttons and as the adapter's callback for row taps and
 * per-row context menus, so all user input funnels into this activity.
 */
public class Radio216123 extends MivorioActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.OnTrackMenuListener {

	/**
	 * Both service fields are filled from the binder in the two ServiceConnection callbacks and
	 * stay null until then; audioService is also cleared in onDestroy, so every use must check for
	 * null.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * Local broadcasts from the audio service, the ringtone service and the playlist manager all
	 * arrive through this manager; receivers are registered in onStart and removed in onStop.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cancelled and dropped in onStop so a background pass does not outlive the visible activity.
	 */
	private CacheSyncTask cacheTask;

	// Track info dialog
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog; read from the live ScrollView in onSaveInstanceState
	 * and reapplied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by track info dialog 2; showTrackInfo fills them and onPrepareDialog hides any
	 * section whose text is null or empty. They are saved and restored so the dialog survives
	 * recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched while progress dialog 3 is up; it is saved in the bundle
	 * so a recreated activity can fetch again, and showTrackInfo clears it once results arrive.
	 */
	AudioItem pendingTrack;
	/**
	 * Running info task; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Compared with a track uri by isNewErrorPage to decide whether a live stream is queried;
	 * volatile since the value may be read from more than one thread, and saved under the key
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;

	private boolean cacheBound;
	/**
	 * True when the track arrays must go through the playlist manager; it gates loading in
	 * onCreate, reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first track plays once the service connects or the adapter is updated, unless
	 * autoPlayTrack names a specific row first.
	 */
	private boolean autoPlayPending;
	private int lastRotation = -1;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// menu items
	private MenuItem refreshItem;
	/**
	 * Set when the refresh spinner is wanted before the menu item exists, so onCreateOptionsMenu
	 * can expand it later; saved across recreation.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; true only for playlists the
	 * manager expands.
	 */
	private boolean needRefreshAction;

	/**
	 * -1 means not yet chosen; onCreate replaces it with AppNames.getDefaultId, and it then picks
	 * the app name used in fallback share text.
	 */
	int themeColor = -1;
	/**
	 * True while track info dialog 2 is showing or about to be shown; cleared by its OK and cancel
	 * handlers and saved across recreation.
	 */
	boolean showingTrackInfo;

	private static boolean defaultFlag = true;

	private Playlist playlist;

	/**
	 * Static, so one checker serves every instance of this activity.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheLoader cacheDialogTask;
	private SeekBar progressBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * A single Toast reused by showToast so a new message replaces the one on screen instead of
	 * queuing.
	 */
	private Toast toast = null;

	/**
	 * Remembers a ringtone request across the permission dialogs and the settings screen: the code
	 * is 1 ringtone, 2 notification or 3 alarm, and -1 in either field means none pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;

	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	private int toolbarColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * Mirrors the track title label; setTrackTitle keeps it in step, and it is saved and restored
	 * so the label survives recreation.
	 */
	private String statusText;

	/**
	 * Together these keep onStart from binding twice: serviceStarting is set when a bind is
	 * requested and serviceBound when it completes; onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;

	/**
	 * Gate both the context menu entries and their handling; with these defaults only share is
	 * offered.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * The visibility to apply on the next blink tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so its posts run on the UI thread; onDestroy clears everything
	 * still queued on it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Row to play once the service is ready, taken from the launch intent's "AutoPlayTrack" extra;
	 * -1 means none, and each path that honours it resets it to -1.
	 */
	private int autoPlayTrack = -1;

	private int swatchColor;

	// Toggles the elapsed time label so that it blinks
	private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
		// Each tick applies blinkVisible and then flips it, so the elapsed time label alternates
		// between shown and hidden; stopBlinking forces it back to visible.
		public final void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Builds the share text for a track: the title, then album, artist and year in brackets
	 * separated by commas when present, then the uri for remote items. For example title "Song",
	 * album "A", no artist, year "Y" gives "Song (A, Y)". With no title it falls back to the uri,
	 * and with neither an empty string is formatted into the listening_to string.
	 */
	private String describeNowPlaying(AudioItem item) {
		String result = "";
		boolean hasAlbum;
		boolean hasArtist;
		boolean hasStation;

		if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
			String title = item.title;
			hasAlbum = (item.album != null) && (item.album.length() > 0);
			hasArtist = (item.artist != null) && (item.artist.length() > 0);
			hasStation = (item.year != null) && (item.year.length() > 0);
			// The bracket is added only if at least one of the three parts is non-empty, so a
			// title alone stays bare.
			if (hasAlbum || hasArtist || hasStation) {
				title += " (";
				if (hasAlbum) {
					title += item.album;
					if (hasArtist) {
						title += ", " + item.artist;
					}
					if (hasStation) {
						title += ", " + item.year;
					}
				} else if (hasArtist) {
					title += item.artist;
					if (hasStation) {
						title += ", " + item.year;
					}
				} else if (hasStation) {
					title += item.year;
				}
				title += ")";
			}

			// Remote items carry their uri so the shared text points at the stream itself.
			if (item.isRemote()) {
				if (title.length() > 0) {
					title += " ";
				}
				title += item.uri;
			}

			result = title;
		} else if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
			result = item.uri;
		}

		return getString(R.string.listening_to, result);
	}

	/**
	 * Second step of setting a sound after write-settings access. The request is stored first
	 * because the rationale dialog and the system prompt finish asynchronously and
	 * onRequestPermissionsResult reads permissionTrackIndex back. When storage access is already
	 * granted, the code maps straight to a RingtoneManager type and the pending request is
	 * cleared.
	 */
	private void setRingtoneWhenPermitted(int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;

		int permission = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			boolean rationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (rationale) {
				// Only the positive button goes on to request the permission with the stored code;
				// any other button, like cancelling, drops the pending request.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio216123.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				};

				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, listener, cancelListener);
			} else {
				// Passing the request code lets onRequestPermissionsResult pick the ringtone type
				// from the same 1, 2 or 3.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			// Codes other than 1, 2 or 3 set nothing but still clear the pending request below.
			switch (requestCode) {
				case 1:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist; maxAge is passed through in
	 * milliseconds, and the result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio216123.PlaylistManager.action.LOAD",
				null, this, Radio216123_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio216123_playlist.json");
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Final step of the track info flow, called with the fetched stream info or
	 * StreamInfo.empty(). The work is posted to the handler so the dialogs are touched on the UI
	 * thread; it removes progress dialog 3, fills the fields that onPrepareDialog reads, and shows
	 * dialog 2.
	 */
	void showTrackInfo(final AudioItem track, final StreamInfo info) {
		pendingTask = null;
		pendingTrack = null;

		if (handler != null) {
			handler.post(
				new Runnable() {
					public final void run() {
						removeDialog(3);

						// Reference comparison with the shared empty instance; only real info
						// produces the listener block.
						if ((info != null) && (info != StreamInfo.empty())) {
							String lineSep = System.getProperty("line.separator");
							// A current song title is placed under the track title after a blank
							// line.
							if (info.getSongTitle().length() > 0) {
								trackInfoTitle = track.title + lineSep + lineSep + info.getSongTitle();
							} else {
								trackInfoTitle = track.title;
							}
							// Builds the stream block line by line: online status, current and
							// unique listeners, peak, maximum and bitrate, each joined by the
							// platform line separator.
							trackInfoShoutcast = (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSep;
							trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep;
							trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep;
							trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep;
							trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
						} else {
							trackInfoTitle = track.title;
							trackInfoShoutcast = "";
						}

						// Artist, album and year are always blanked here, so onPrepareDialog hides
						// those three sections for every track.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = track.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
						isNewErrorPage(track.uri);
					}
				}
			);
		}
	}

	/**
	 * Applies the shuffle mode to the local playlist and to the service's playlist, which may be a
	 * different object, then persists it under "PLAYLIST_MODE" in the shared prefs file. Menu
	 * calls pass null so no toast appears; the shuffle button passes a message.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) playlist.shuffleMode = mode;

		Playlist processList = (audioService != null) ? audioService.getPlaylist() : null;
		if (processList != null) processList.shuffleMode = mode;

		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Like setPlaylistMode, but the service is told through setRepeatMode and the mode is stored
	 * under "REPEAT_MODE".
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;

		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * True only for a non-null value that differs from lastBadHtml; onPrepareDialog uses it to
	 * choose between querying a live stream and showing empty info straight away.
	 */
	private boolean isNewErrorPage(String html) {
		if (html == null) return false;
		if (html.equals(lastBadHtml)) return false;
		return true;
	}

	/**
	 * On connect the binder yields the AudioService instance itself. The playlist is then
	 * reconciled: a service without tracks receives this list, and a service already holding a
	 * matching list keeps its own object, which this activity and its adapter adopt so both see
	 * the same state. Auto-play runs last, once the service owns the right list.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Both run in the same process, so the binder holds the service object itself.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			refreshPlayerUi();

			// A paused player on our list makes the elapsed time blink, as the receiver does on a
			// Paused broadcast.
			if ((audioService != null) && isPlayingOurPlaylist()
					&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
				startBlinking();
			}

			if ((playlist != null) && (audioService != null)) {
				Playlist serviceList = audioService.getPlaylist();
				if ((serviceList == null) || (serviceList.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
					audioService.setAutoStart(false);
				} else if (playlist.matches(serviceList)) {
					playlist = serviceList;
					audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serviceList);
					}
				}

				// A row from the launch intent wins over a plain pending auto-play, which starts
				// at row 0.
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

		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * The cache service switches to its shared file and then loads this activity's own cache file;
	 * the order of these two calls is kept as written.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.switchFile("audio_cache.dat");
			cacheService.loadFile("Radio216123_cache.dat");
		}

		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheDialogTask = null;
		}
	};

	/**
	 * Maps a RingtoneManager type to its display name; only the three types used by setRingtone
	 * are accepted, any other throws.
	 */
	private String getRingtoneTypeName(int type) {
		int resId = 0;
		switch (type) {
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, index valid and item
	 * present, not a live stream, and a phone radio when setting a ringtone. Each failed check
	 * shows a long toast and returns; only when all pass does SetRingtoneService receive the item,
	 * the playlist folder and the type.
	 */
	private void setRingtone(int trackIndex, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// Only the ringtone type needs a phone radio; notification and alarm sounds
					// are allowed on devices without one.
					if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
	 * access was granted and a request is still pending, the flow continues with the storage
	 * permission step; otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if ((permissionRequestCode != -1) && (permissionTrackIndex != -1)) {
						setRingtoneWhenPermitted(permissionRequestCode, permissionTrackIndex);
					}
				} else {
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed () {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		int id = (view != null) ? view.getId() : 0;
		if (id == R.id.play) {
			if (audioService != null) {
				// The playlist is handed over before the play intent so the service plays this
				// list at the given index.
				audioService.setPlaylist(playlist);
				audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				// Without a playlist the service is asked for index 0.
				int track = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", track);
				intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
				startService(intent);

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio216123");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingOurPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingOurPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
			Playlist.ShuffleMode mode = getPlaylistMode();
			switch (mode) {
				case SEQUENTIAL:
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					break;
				default:
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					break;
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
			// counts as OFF.
			Playlist.RepeatMode mode = ((playlist != null) && (playlist.repeatMode != null))
					? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	@Override
	public void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
				int groupId = 0;
				int itemId;
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					groupId = 6;
					itemId = R.string.audio_context_menu_track_info;
					menu.add(groupId, trackIndex, 0, itemId);
				} else {
					itemId = R.string.audio_context_menu_title;
					menu.setHeaderTitle(itemId);
				}

				// The ringtone entry is offered only on devices with a phone radio, matching the
				// check in setRingtone.
				if ((ringtoneEnabled) && hasPhoneService()) {
					groupId = 1;
					itemId = R.string.audio_context_menu_ringtone;
					menu.add(groupId, trackIndex, 0, itemId);
				}
				if (notificationEnabled) {
					groupId = 2;
					itemId = R.string.audio_context_menu_notification_sound;
					menu.add(groupId, trackIndex, 0, itemId);
				}
				if (alarmEnabled) {
					groupId = 3;
					itemId = R.string.audio_context_menu_alarm_sound;
					menu.add(groupId, trackIndex, 0, itemId);
				}
				if (shareEnabled) {
					groupId = 4;
					itemId = R.string.audio_context_menu_share;
					menu.add(groupId, trackIndex, 0, itemId);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Track info: storing pendingTrack before showDialog(3) lets onPrepareDialog for the
		// progress dialog know which track to fetch.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem track = playlist.getItem(trackIndex);
				if (track != null) {
					track.type.isLiveStream();
					pendingTrack = track;
					showDialog(3);
				}
			}
			return true;
		}

		switch (groupId) {
			// Sound entries need write-settings access first; without it the settings screen is
			// requested and the flow resumes in onActivityResult.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setRingtoneWhenPermitted(1, trackIndex);
					} else {
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				return true;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setRingtoneWhenPermitted(2, trackIndex);
					} else {
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				return true;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setRingtoneWhenPermitted(3, trackIndex);
					} else {
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				return true;
			// Shares plain text through the system chooser; a missing playlist or item shows a
			// toast and starts nothing.
			case 4:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null) {
							String shareText = describeNowPlaying(track);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppNames.getName(this, themeColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				return true;
			// Download and then play: for downloadable, non-live tracks, builds a PendingIntent
			// that will start AudioService on this row with the playlist id, manager prefix, title
			// and a nested PendingIntent that reloads the playlist. The cache service fires it
			// when the download ends; if the cache service is unbound, the same is requested
			// through a DOWNLOAD intent with AUTOPLAY set.
			case 11:
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
						int requestCode = IdGenerator.next();
						Playlist list = playlist;
						String title = track.title;
						Intent playIntent = new Intent("com.mivorio.dev288282.app408032.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
						if (list != null) {
							playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_ID", list.id);
						}
						playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_MANAGER_PREFIX",
								Radio216123_PlaylistManager.getActionPrefix());
						if ((title != null) && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev288282.app408032.extra.TITLE", title);
						}
						Intent loadIntent = Radio216123_PlaylistManager.createLoadIntent(this,
								"Radio216123_playlist.json");
						playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						// Each PendingIntent gets its own request code from IdGenerator so
						// separate downloads do not reuse one PendingIntent.
						PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (service == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}
						if (cacheService != null) {
							cacheService.enqueueDownload(track.uri, false, true, service);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", track.uri);
							downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY_INTENT", service);
							startService(downloadIntent);
						}
						break;
					}
				}
				return true;
			// Download only: the bound cache service is used if available, otherwise a DOWNLOAD
			// intent with AUTOPLAY false.
			case 12:
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(track.uri);
							return true;
						}
						Intent downloadIntent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", track.uri);
						downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				return true;
			// Cancelling needs the bound cache service; without it the selection is just consumed.
			case 13:
				if ((playlist != null) && (cacheService != null)) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {
						cacheService.cancelDownload(track.uri);
						return true;
					}
				}
				return true;
			// Both groups play the row and then fall out of the switch to log analytics.
			case 14:
			case 15:
				playTrack(trackIndex);
				break;
			// Pause and stop apply only when the row is the current track of the list the service
			// is playing, so another list's playback is left alone.
			case 16:
				if ((audioService != null) && (playlist != null)
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				return true;
			case 17:
				if ((audioService != null) && (playlist != null)
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				return true;
			// Resets a track's saved progress to 0, stopping playback first if it is the current
			// track of our list; the rows are redrawn only when something changed.
			case 18:
				if ((audioService != null) && (playlist != null)) {
					boolean changed = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (cacheService != null) {
							cacheService.setProgress2(playlist.getUri(trackIndex), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setProgress2(playlist.getUri(trackIndex), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			// Deletes the cached file through the bound service, or through a DELETE intent when
			// unbound.
			case 19:
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {
						if (cacheService != null) {
							cacheService.deleteFile(track.uri);
							return true;
						}
						Intent deleteIntent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", track.uri);
						startService(deleteIntent);
						return true;
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}

		// Reached only from the cases that break out of the switch.
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio216123");
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio216123_activity_title);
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Uses the shared static checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return Radio216123.parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Inflates the radio controls into the stub, wires the buttons and the list, restores saved
	 * state, and then picks the playlist source. When the manager is idle, an expandable list is
	 * loaded from its saved file and a plain one is built from resource arrays at once. When the
	 * manager is busy, its later broadcast supplies the list.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio216123_activity_title);

		ViewStub controlsStub;
		controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id given in their own layout.
			controlsStub.setInflatedId(-1);
			View controlsView = controlsStub.inflate();
			if (controlsView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);

		recyclerView.setLayoutManager(layoutManager);

		// Keeps a theme already set; only the unset marker -1 is replaced.
		if (themeColor == -1) {
			themeColor = AppNames.getDefaultId(this);
		}

		boolean restoreTinfoFlag = false;
		// A pending track in the bundle means an info fetch was under way, so it counts like a
		// showing dialog when choosing maxAge below.
		if (savedInstanceState != null) {
			restoreTinfoFlag = savedInstanceState.getBoolean("ShowingTrackInfo");

			showingTrackInfo = restoreTinfoFlag;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				restoreTinfoFlag = true;
			}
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

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intentAt = getIntent();
		// The launch extra is read only on a fresh start, so recreation after rotation does not
		// auto-play again.
		if ((intentAt != null) && (savedInstanceState == null)) {
			autoPlayTrack = intentAt.getIntExtra("AutoPlayTrack", -1);
			intentAt.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		if (!Radio216123_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio216123_track_types,
					R.array.Radio216123_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A showing or pending info dialog asks for maxAge 0; otherwise the saved list is
				// accepted if younger than 86400000 ms, one day.
				long maxAge = (showingTrackInfo || restoreTinfoFlag) ? 0L : 86400000L;
				loadPlaylist(maxAge);
			} else {
				// Non-expandable lists are built directly from the four resource arrays with
				// repeat OFF and the current shuffle mode, then shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio216123/radio_playlist_408032_288282_216123";
				expander = expander.withResources(this, R.array.Radio216123_track_files,
						R.array.Radio216123_track_titles,
						R.array.Radio216123_track_descriptions,
						R.array.Radio216123_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				updateAdapter();
			}
		} else {
			// The manager is busy; flags are recomputed only on a fresh start because a restored
			// bundle already holds them, and a running expansion shows the spinner.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio216123_track_types,
						R.array.Radio216123_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio216123_PlaylistManager.isExpanding(this)) {
				updateRefreshItem();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)
			this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 means no swatch yet, so the toolbar theme supplies the colour.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 3: {
				ProgressDialog dlg = new ProgressDialog(Radio216123.this);
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				dlg.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						public final void onCancel(DialogInterface dialog) {
							if (pendingTask != null) {
								pendingTask.cancel(true);
								pendingTask = null;
								pendingTrack = null;
								removeDialog(3);
							}
						}
					}
				);

				return dlg;
			}
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				Dialog dlg = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, 
							new DialogInterface.OnClickListener() {
								public final void onClick(DialogInterface dialog, int which) {
									showingTrackInfo = false;
								}
							}
						)
						.setOnCancelListener(
							new DialogInterface.OnCancelListener() {
								public final void onCancel(DialogInterface dialog) {
									showingTrackInfo = false;
								}
							}
						).create();
				return dlg;
			}
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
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
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				updateRefreshItem();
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
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrack = null;
		if (blinkHandler != null) {
			blinkHandler.stop();
		}
		handler.removeCallbacksAndMessages(null);
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressRunnable);
		}
		if (progressBar != null) {
			progressBar.removeCallbacks(progressRunnable);
		}
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		int id = item.getItemId();
		if ((id == R.id.stop)) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
		} else if ((id == R.id.shuffle_mode_off)) {
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
		} else if ((id == R.id.shuffle_mode_on)) {
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
		} else if ((id == R.id.repeat_mode_off)) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		} else if ((id == R.id.repeat_mode_single)) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if ((id == R.id.repeat_mode_all)) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if ((id == R.id.refresh)) {
			// The scroll position is saved before the list is replaced so updateAdapter can
			// restore it.
			savePosition();

			refreshPlaylist();

			Radio216123.getAnalyticsEvent();
			getActivityTitleForAnalytics();

			Analytics.logEvent("Radio", "Refresh", "Radio216123");
			handled = true;
		} else if ((id == R.id.goto_current_track)) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		} else if ((id == R.id.share)) {
			// Share text prefers the service's now-playing text, skipping the no_track placeholder
			// and adding the uri for remote items. Without a service track it describes the local
			// current item, and with nothing at all it names the app.
			String shareText = "";
			if ((audioService != null) && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if ((title != null) && (title.length() > 0)
						&& !title.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if ((currentItem != null) && currentItem.isRemote()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += currentItem.uri;
				}
			} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				shareText = describeNowPlaying(playlist.getCurrentItem());
			}
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, AppNames.getName(this, themeColor));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);

			handled = true;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dlg) {
		super.onPrepareDialog(id, dlg);
		if (id == 2) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					tv.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View separatorView = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.album_heading);
				separatorView = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.year_heading);
				separatorView = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				separatorView = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.description_heading);
				separatorView = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						// Posted so the scroll runs after the dialog is laid out.
						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							scroll.post(
								new Runnable() {
									public final void run() {
										scroll.scrollTo(0, trackInfoScrollY);
									}
								}
							);
						}
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Picks the fetcher: live streams use StreamInfoTask2 unless their uri equals
			// lastBadHtml, in which case empty info is shown; assets are opened from the APK;
			// everything else uses StreamInfoTask on the uri. Each started task is stored in
			// pendingTask so cancel and onDestroy can stop it.
			final AudioItem found = pendingTrack;
			if (found != null) {
				if (found.type.isLiveStream()) {
					if (isNewErrorPage(found.uri)) {
						pendingTrack = found;
						StreamResultListener watcher = new StreamResultListener(this, found);
						StreamInfoTask2 task = new StreamInfoTask2(watcher);
						pendingTask = task;
						task.execute(new String[] { found.uri });
						return;
					}
					showTrackInfo(found, StreamInfo.empty());
					return;
				}
				pendingTrack = found;
				TrackInfoCallback cb = new TrackInfoResultCallback(this, found);
				if (found.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(cb);
					pendingTask = task;
					try {
						String url = found.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						// The playlist folder prefixes the asset path, so folder "radio" and uri
						// "a.mp3" open "radio/a.mp3".
						if ((folder != null) && !"".equals(folder)) {
							url = folder + "/" + url;
						}
						AssetFileDescriptor afd = getAssets().openFd(url);
						task.execute(new AssetFileDescriptor[] { afd });
						return;
					} catch (IOException e) {
						e.printStackTrace();
						pendingTask = null;
						pendingTrack = null;
						if (handler != null) {
							handler.post(new Radio216123ShowTrackInfoRunnable(this, found));
						}
						return;
					}
				}
				StreamInfoTask task = new StreamInfoTask(cb);
				pendingTask = task;
				task.execute(new String[] { found.uri });
				return;
			}
			if (handler != null) {
				handler.post(new Radio216123TrackInfoErrorRunnable(this));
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
			case 1: {
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio216123_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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

		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("com.mivorio.dev288282.app408032.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
			bindService(intent, serviceConnection,
					Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev288282.app408032.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev288282.app408032.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app408032.Radio216123.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev288282.app408032.Radio216123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev288282.app408032.Radio216123.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev288282.app408032.Radio216123.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev288282.app408032.Radio216123.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		refreshPlayerUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio216123_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceStarting = false;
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

		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressRunnable);
		}

		trackTitleView = null;
		progressBar = null;

		hideRefreshSpinner();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onToolbarSwatchReady(int darkSwatchColor, int lightSwatchColor) {
		final LinearLayout layout;
		if (darkSwatchColor != -1) {
			swatchColor = darkSwatchColor;

			layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(swatchColor);
			}
		}

		applyToolbarTheme(lightSwatchColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Before Android M apps need no runtime grant to write system settings, so this returns true
	 * there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Without a TelephonyManager the device is assumed to have a phone.
	 */
	private boolean hasPhoneService() {
		boolean result;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Stores the pending request, then asks the user before opening the system write-settings
	 * screen for this package with request code 50, which onActivityResult handles.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev288282.app408032"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						break;
					default:
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public final void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		};

		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, listener, cancelListener);
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the button id it
	 * receives.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		Dialog dlg = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();
		dlg.show();
	}

	/**
	 * Picks the foreground colour, either the swatch or the toolbar theme's text colour, derives
	 * the accent from the theme, and tints the transport icons and both labels.
	 */
	private void applyToolbarTheme(int lightSwatchColor) {
		if (lightSwatchColor == -1) {
			int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (id != 0) {
				toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, id));
			}
		} else {
			toolbarColor = lightSwatchColor;
		}

		accentColor = toolbarColor;
		int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (id != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, id), toolbarColor);
		}

		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null)
			view.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView) findViewById(R.id.pause);
		if (view != null)
			view.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(toolbarColor);
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(toolbarColor);
		view = (ImageView) findViewById(R.id.stop);
		if (view != null)
			view.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * True only when both exist and the service's playlist matches ours; most UI updates depend on
	 * this check.
	 */
	private boolean isPlayingOurPlaylist() {
		return (audioService != null)
			&& (playlist != null)
			&& playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Pause is shown and play hidden only when isPresent is true and the service is playing our
	 * list; every other case shows play.
	 */
	private void updatePlayPauseButtons(boolean isPresent) {
		boolean hasCurrentList = isPresent && isPlayingOurPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (playButton != null) {
			if (hasCurrentList) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (hasCurrentList) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Requires the bound cache service and a non-empty path before checking the file on disk.
	 */
	private boolean cachedFileExists(String path) {
		return (cacheService != null) && (path != null) && (path.length() > 0)
				&& new File(cacheService.getCachedPath(path)).exists();
	}

	// Carries the service's current track and state over to a newly loaded playlist
	private void syncServicePlaylist(Playlist newList) {
		if ((audioService != null) && (newList != null)) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				if (serviceList != newList) {
					if (!serviceList.matches(newList)) {
						return;
					}
					int index = serviceList.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newList.indexOf(current);
							if (index == -1) {
								index = newList.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}
				newList.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
		}
	}

	/**
	 * Blinking is used only while paused.
	 */
	private void startBlinking() {
		if (blinkHandler != null) {
			blinkHandler.start();
		}
	}

	private void stopBlinking() {
		// Stopping also forces the label visible so it is not left hidden mid-blink.
		if ((blinkHandler != null) && (timeCurrentView != null)) {
			blinkHandler.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Zeroes both the seek bar and the time label.
	 */
	private void resetProgress() {
		if (progressBar == null) {
			progressBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (progressBar != null) {
			progressBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Reconciles cache records with the files on disk and with playback state, in the background.
	 * The result is true when any record changed, and onPostExecute then redraws the list. With no
	 * audio service only file records are reconciled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio216123 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean result = false;
			if ((activity.playlist != null)
					&& (activity.cacheService != null)) {
				boolean connected = NetworkState.isConnected();
				int i;
				int count;
				if (activity.audioService != null) {
					boolean playingOurs = activity.playlist.matches(activity.audioService.getPlaylist());
					// When another list is playing, rows are compared against an empty item
					// instead of the service's current item.
					AudioItem current = playingOurs ? activity.audioService.getCurrentItem() : AudioItem.empty();
					count = activity.playlist.size();
					for (i = 0; (i < count) && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrent = item.isSameAs(current);
							CacheItem.CacheState state;
							if (activity.cacheService.isTracked(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								// A pinned item stays downloaded only with its cached file
								// present. Otherwise it is marked not downloaded.
								if (cacheItem.downloaded) {
									if (!(activity.cachedFileExists(cacheItem.fileName))) {
										activity.cacheService.setDownloaded(url, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(url, true);
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									result = true;
								}

								state = cacheItem.state;
								// Queued downloads resume only while the network is connected.
								if (connected && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING)
										|| (state == CacheItem.CacheState.STREAMING)) {
									// A row still marked playing or streaming that is not our
									// current track is reset to STOPPED.
									if (!playingOurs || !isCurrent) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							// The current track's status follows the service: streaming, playing
							// or paused; any other service state skips the row without counting a
							// change.
							if (playingOurs && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
								} else {
									continue;
								}
								result = true;
							}
						}
					}
				} else {
					count = activity.playlist.size();
					for (i = 0; (i < count) && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.isTracked(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.downloaded) {
									if (activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setDownloaded(url, false);
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(url, true);
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								} else {
									continue;
								}
								result = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return new Boolean(result);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			if (!isCancelled()) {
				// Ignored after cancellation; a null result counts as no change.
				boolean changed = result != null ? (Boolean) result : false;
				if (changed) {
					if ((activity.recyclerView != null)) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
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
	 * Every broadcast is ignored unless the service is playing our list. A state change updates
	 * buttons, blinking and progress and then redraws the rows; a position change moves the seek
	 * bar and label; text and error broadcasts replace the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingOurPlaylist()) {
				return;
			}

			if ("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.STATE");
				intent.getIntExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant, since Enum.valueOf throws
				// otherwise.
				switch (AudioService.PlaybackState.valueOf(stateStr)) {
					case Playing:
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (progressBar != null) {
							progressBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// On stop the title is blanked unless it already shows the no_track text.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED".equals(action)) {
				if (progressBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
					progressBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes no_track; while the player is stopped and the label shows
				// something else, the label is blanked instead.
				String text = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.NOW_PLAYING_TEXT");
				if ((text == null) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getState() == AudioService.PlaybackState.Stopped) {
						if ((statusText != null)
								&& !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev288282.app408032.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitle(text);
				}
			}
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's current list with repeat reset to OFF and the
	 * shuffle mode kept, sync it into the service and redraw; LOADED also saves it. NOT_LOADED
	 * falls back to a fresh expansion. EXPANDED and an expansion error hide the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			Playlist list;
			boolean playItems;
			String action = intent.getAction();
			if ("com.mivorio.dev288282.app408032.Radio216123.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before playlist is replaced, so it compares the service's list with the
				// previous local list.
				playItems = (audioService != null)
						? ((audioService.getPlaylist() == null)
							|| audioService.getPlaylist().matches(playlist))
						: false;

				repeatMode = Playlist.RepeatMode.OFF;
				shuffleMode = getPlaylistMode();

				list = Radio216123_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					updateAdapter();
					savePlaylist();
					if (playItems) {
						audioService.setPlaylist(playlist);
						audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
					}
					refreshPlayerUi();
					if ((audioService != null) && isPlayingOurPlaylist()
							&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev288282.app408032.Radio216123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				refreshPlaylist();
			} else if ("com.mivorio.dev288282.app408032.Radio216123.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				playItems = (audioService != null)
						? ((audioService.getPlaylist() == null)
						   || audioService.getPlaylist().matches(playlist))
						: false;
				repeatMode = Playlist.RepeatMode.OFF;
				shuffleMode = getPlaylistMode();
				list = Radio216123_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					updateAdapter();
					if (playItems) {
						audioService.setPlaylist(playlist);
						audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
					}
				}
				hideRefreshSpinner();
			} else if ("com.mivorio.dev288282.app408032.Radio216123.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev288282.app408032.Radio216123.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The STATUS extra must name a PlaylistStatus constant, since Enum.valueOf
					// throws otherwise.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev288282.app408032.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		if (position < 0) return;
		playTrack(position);

		getAnalyticsEvent();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio216123");
	}

	/**
	 * Always yields "radio_event".
	 */
	private static String getAnalyticsEvent() {
		return "Radio".toLowerCase() + "_event";
	}

	private void setCurrentTime(String s) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(s);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so a later lookup or recreation shows
	 * the latest title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible, plus the playlist's
	 * playback state and current index, in this activity's own preferences; updateAdapter reads
	 * "listIndex" back.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (currentPosition == RecyclerView.NO_POSITION) {
				currentPosition = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", currentPosition);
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
	 * The file that holds PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev288282.app408032.AudioActivity", 0);
	}

	/**
	 * Local playlist first, then the service's mode, then SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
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
	 * Moves the local current index, then only when the adapter has that row and the service is
	 * bound hands the list over and sends a play intent for the index. Clearing trackTitleView
	 * makes refreshPlayerUi reload the title, since it sets the title only when that reference is
	 * null. Without a binding, a new bind is started.
	 */
	private void playTrack(int position) {
		AudioItem trackItem;
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		trackItem = (adapter != null) ? adapter.getItem(position) : null;
		if (trackItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
				audioService.setAutoStart(false);

				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", position);
				startService(intent);
				trackTitleView = null;
				if (!serviceBound) {
					serviceStarting = true;
					bindService(intent, serviceConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					refreshPlayerUi();
				}
			}
		}
	}

	/**
	 * Seeds the manager with a list built from the path and current modes, then starts an EXPAND
	 * of the four resource arrays that is saved afterwards; the spinner runs until the
	 * PLAYLIST_EXPANDED or ERROR broadcast arrives.
	 */
	void refreshPlaylist() {
		final Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio216123.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio216123_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio216123/radio_playlist_408032_288282_216123";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio216123_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio216123_track_files);
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio216123_track_titles);
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio216123_track_descriptions);
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio216123_track_types);
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio216123_playlist.json");
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshItem();
	}

	/**
	 * Creates the adapter on first use and later swaps in the current playlist, restores the saved
	 * scroll row, and then handles auto-play once the service is bound.
	 */
	private void updateAdapter() {
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist,
					R.layout.audio_list_row_radio216123));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}

		if ((playlist != null) && (audioService != null)) {
			boolean playItems;
			// Auto-play starts only while the service is still loading, is stopped, or is paused
			// on a different playlist. autoPlayTrack is always consumed. autoPlayPending is cleared
			// only in the two auto-play branches, and the early return leaves it untouched.
			if (autoPlayTrack >= 0) {
				playItems = playlist.matches(audioService.getPlaylist());
				if (audioService.isPreparing() || (audioService.isPaused() && !playItems)
						|| audioService.isStopped()) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				playItems = playlist.matches(audioService.getPlaylist());
				if (audioService.isPreparing() || (audioService.isPaused() && !playItems)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * The refresh item's expanded action view serves as the spinner; with no menu yet,
	 * startProgressWhenReady defers it to onCreateOptionsMenu.
	 */
	private void updateRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
		startProgressWhenReady = (refreshItem == null);
	}

	/**
	 * Collapses the spinner and cancels any deferred request for it.
	 */
	private void hideRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Does nothing unless the service plays our list. The title is refreshed only when the view
	 * reference was dropped, the time shows the position or "0:00" for -1, and while playing the
	 * one-second ticker is restarted after removing any queued copy so ticks do not double.
	 */
	private void refreshPlayerUi() {
		if ((audioService == null) || !isPlayingOurPlaylist()) return;

		boolean playerState = audioService.isPlaying();
		if (audioService.hasTrack()) {
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int position = audioService.getPosition();
			setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
			if (playerState) {
				if (timeCurrentView != null) {
					timeCurrentView.removeCallbacks(progressRunnable);
					timeCurrentView.postDelayed(progressRunnable, 1000);
				}
			}
		} else {
			setCurrentTime("0:00");
		}

		updatePlayPauseButtons(playerState);
	}

	/**
	 * Each tick reads the service position and updates the bar and label, showing "0:00" for -1,
	 * and reposts itself 1000 ms later while the service is playing, on the seek bar when present
	 * and otherwise on the time label.
	 */
	private Runnable progressRunnable = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (progressBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						progressBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						progressBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTime(TimeFormatter.format(position));
					} else {
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Passes the list to the manager through its static current playlist and then asks it to save
	 * to the JSON file; onStop and the LOADED broadcast call this.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio216123.PlaylistManager.action.SAVE",
				null, this, Radio216123_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio216123_playlist.json");
		Radio216123_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Empty or null text is ignored; the single toast is created lazily and reused.
	 */
	private void showToast(String text) {
		if ((text != null) && (text.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

}
