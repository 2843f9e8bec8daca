/*
 * Shows a radio playlist in a RecyclerView, plays it through a bound AudioService, and offers
 * per-track actions: a track-info dialog, sharing, setting a ringtone, and audio-cache downloads.
 * The playlist is either built at once from resource arrays or, when expandable, obtained from the
 * playlist manager service, which loads, expands and saves it as a JSON file and replies through
 * local broadcasts. onStart binds the player service and registers three local receivers, and
 * onStop saves an expandable playlist, unbinds and unregisters them, so service updates reach the
 * screen only between those calls. The play, pause, title and time controls are kept current by
 * syncPlaybackUi, the state-changed receiver and a self-rescheduling one-second progress runnable,
 * but only while the service is playing this activity's playlist.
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
 * The activity is handed to PlaylistAdapter as its context and listeners, so row clicks come back
 * through onItemClick and long-press menus through onCreateTrackMenu and onContextItemSelected.
 */
public class Radio136575 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackMenuListener {
	/**
	 * Starts at -1 and is filled from AppNames.getDefaultId in onCreate; the share actions use it
	 * for their fallback text when no track text can be built.
	 */
	int appLabelId = -1;
	private static boolean restoreEnabled = true;
	/**
	 * Request code (1 ringtone, 2 notification, 3 alarm) of a ringtone action waiting on a
	 * permission; -1 means none is waiting.
	 */
	private int pendingRingtoneRequest = -1;
	/**
	 * Playlist index of the track waiting on that permission, passed to setRingtoneFromTrack as
	 * the index; -1 means none.
	 */
	private int pendingRingtoneType = -1;
	private int toolbarColor;
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tint for the control icons and text, white at alpha 0xDF until applyThemeColor replaces it
	 * from the toolbar theme or a swatch accent.
	 */
	private int controlColor = 0xDFFFFFFF;
	private int controlColorAccent = 0xDFFFFFFF;
	/**
	 * serviceConnected is set by playerConnection; serviceBindRequested covers the gap between
	 * bindService and the connection callback so onStart does not bind twice. onStop clears both
	 * after unbinding.
	 */
	private boolean serviceConnected = false;
	private boolean serviceBindRequested = false;
	/**
	 * While these three flags are false, onCreateTrackMenu adds no ringtone, notification or alarm
	 * entries, and onContextItemSelected does not act on those groups.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareActionVisible = true;
	/**
	 * Toggled on each blinkTimer tick to flash the time view.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so it posts to the main looper; task callbacks use it to change
	 * dialogs on the UI thread.
	 */
	private final Handler handler = new Handler();
	private LocalBroadcastManager localBroadcastManager;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private int displayRotation = -1;
	private static MivorioActivity.CompatChecker compatChecker = new MivorioActivity.CompatChecker();
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, read only on a fresh start; -1
	 * means no auto-play. It is reset to -1 once consumed, by either refreshPlaylistView or
	 * onServiceConnected.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Contents of track-info dialog 2. They are written to the saved state, so the dialog can be
	 * refilled after recreation without fetching the info again.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * Task fetching info for the track-info dialog; it is cancelled when the activity is destroyed
	 * or when the progress dialog is cancelled.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Track whose info is being fetched. It is saved as a Parcelable, so onPrepareDialog for
	 * dialog 3 can start the fetch again after recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * URI compared by hasNewHtml; a live stream with this URI shows empty stream info without a
	 * network fetch.
	 */
	volatile String lastBadHtml;
	private CacheLoader pendingCacheTask;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Set by cacheConnection. While it is null, the cache menu actions fall back to starting
	 * AudioCacheService with intents.
	 */
	private AudioCacheService audioCacheService;
	private CacheSyncTask cacheSyncTask;
	private boolean audioCacheBound;
	/**
	 * True when the playlist comes from the playlist manager rather than being built directly from
	 * resource arrays; it decides whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	private Playlist playlist;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	boolean showingTrackInfo;
	/**
	 * Last text given to setTrackTitle. It is kept even when no title view exists, so it can be
	 * saved and shown again after recreation.
	 */
	private String statusText;
	/**
	 * Refresh menu item whose action view shows expand progress; null before the menu exists or
	 * when the item was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when refresh progress was requested before the menu item existed, so onCreateOptionsMenu
	 * can expand it later.
	 */
	private boolean progressWhenReady;
	private boolean needRefreshAction;
	/**
	 * When true, track 0 is played once both the playlist and the service are available; cleared
	 * in onCreate and after any auto-play.
	 */
	private boolean autoPlayPending;
	/**
	 * Obtained in onServiceConnected and kept after disconnect and after onStop; only onDestroy
	 * clears it.
	 */
	private AudioService audioService;

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	private static String getAnalyticsEvent() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the key "material".
		return compatChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio136575_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The pending track is stored only while a fetch is running, and onCreate reads it back
		// under the same key.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog view only while the dialog is showing;
		// otherwise the key is not written, and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Refreshed on each start so a preference changed elsewhere takes effect when the activity
		// returns.
		streamType = PodcastPreferences.getPlayerType(this);

		// Binding happens at most once per start. BIND_AUTO_CREATE creates the service if it is
		// not running, and the START action with the stream player type is the intent the service
		// sees on binding.
		if (!serviceConnected && !serviceBindRequested) {
			serviceBindRequested = true;

			Intent intent = new Intent("com.mivorio.dev288282.app408032.audio.action.START", null, this, AudioService.class);

			intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);

			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null; onStop unregisters it and nulls
		// the field, so every start/stop pair registers each receiver exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED");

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

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.mivorio.dev288282.app408032.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Receives the load, save, expand and error results of the requests sent by loadPlaylist,
		// savePlaylist and reloadPlaylist.
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app408032.Radio136575.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.mivorio.dev288282.app408032.Radio136575.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev288282.app408032.Radio136575.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev288282.app408032.Radio136575.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev288282.app408032.Radio136575.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// On a first start audioService is still null and this does nothing; onServiceConnected
		// calls it again once the binding completes. After a restart it uses the service reference
		// kept from the previous connection.
		syncPlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only an expandable playlist is refreshed. EXPANDED rebuilds it from the resource arrays,
		// and SAVED reloads the file if it is at most 86400000 ms (24 hours) old.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio136575_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				reloadPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// A save is skipped while the manager is already saving, so two SAVE requests do not
		// overlap.
		if (playlistExpandable) {
			if (!Radio136575_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Both flags are cleared only when a connection exists. A bind still pending at this point
		// leaves serviceBindRequested true, which blocks a new bind in the next onStart.
		if (serviceConnected) {
			unbindService(playerConnection);
			serviceConnected = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Removes any pending progressUpdater tick so it stops touching views while the activity
		// is not visible.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		// Dropping the cached title view makes the next syncPlaybackUi look it up again and
		// rewrite the title from the service. Dropping the seek bar leaves it null until a Stopped
		// broadcast looks it up.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Scroll position, playback state and current track go to the activity's own preferences,
		// which refreshPlaylistView reads when it restores the scroll.
		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	protected void onDestroy() {
		// A running info task is cancelled here so its callback cannot show a dialog on a
		// destroyed activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingTrackItem = null;

		if (blinkTimer != null) {
			blinkTimer.stop();
		}

		// The service reference is dropped last; the binding itself was already released in
		// onStop.
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Local copy that shadows the field. After a restore it is true when the dialog was
		// showing or a fetch was pending, and it only selects the max age passed to loadPlaylist.
		boolean showingTrackInfo = false;

		setToolbarTitle(R.string.Radio136575_activity_title);

		// Fills the controls stub with the radio layout. setInflatedId(-1) keeps whatever id the
		// inflated root has in its own layout instead of giving it a new one.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);

			View inflated = stub.inflate();

			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Each button is looked up only if not yet cached and gets this activity as its click
		// listener; updateControls uses the same lazy lookup.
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

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelId == -1) {
			appLabelId = AppNames.getDefaultId(this);
		}

		// Restores the info dialog and menu state written by onSaveInstanceState; keys that are
		// absent give null, false or 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			showingTrackInfo = showingTrackInfo || pendingTrackItem != null;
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
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		// Launch extras are read only on a fresh creation, so a recreated activity does not
		// auto-play the same track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// If the PlaylistManager is not currently loading the playlist from the file
		if (!Radio136575_PlaylistManager.isLoading(this)) {
			// Check if the playlist is expandable
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio136575_track_types, R.array.Radio136575_track_files);

			// An expandable playlist is requested from the manager with a max age of 86400000 ms
			// (24 hours), or 0 when an info dialog is being restored or fetched. The result
			// arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
			}
			else {
				// The playlist was created statically - just use it
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.path = "Radio136575" + "/" + "radio_playlist_408032_288282_136575";

				expander = expander.withResources(this, R.array.Radio136575_track_files, R.array.Radio136575_track_titles, R.array.Radio136575_track_descriptions, R.array.Radio136575_track_types);

				expander.source = Playlist.PlaylistSource.AUTOMATIC;

				// On a fresh instance both playlist and audioService are still null here, so
				// getPlaylistMode returns SEQUENTIAL.
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();

				playlist = expander.build();

				refreshPlaylistView();
			}
		}
		else {
			// While the manager is still loading, no playlist is requested. Expandability is
			// recomputed only on a fresh start, because after recreation the restored flags
			// already hold it.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio136575_track_types, R.array.Radio136575_track_files);

				needRefreshAction = playlistExpandable;
			}

			// Shows refresh progress if an expansion is already underway; the PLAYLIST_EXPANDED or
			// ERROR broadcast hides it again.
			if (Radio136575_PlaylistManager.isExpanding(this)) {
				updateRefreshAction();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		if (display != null) {
			displayRotation= display.getRotation();
		}

		// -1 asks applyThemeColor to take the control colour from the toolbar theme.
		applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows track info and dialog 3 is the progress dialog shown while fetching it.
		// They are managed dialogs, so onPrepareDialog runs each time one is shown.
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			return new AlertDialog.Builder(this)
				.setCancelable(true)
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

		// Cancelling the progress dialog cancels the fetch and removes the dialog, so the next
		// showDialog(3) builds it again and onPrepareDialog starts a new fetch.
		case 3:
			ProgressDialog p = new ProgressDialog(this);

			p.setMessage(getString(R.string.getting_track_info));

			p.setIndeterminate(true);

			p.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingTrackItem = null;
						removeDialog(3);
					}
				}
			});

			return p;

		}

		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Each section (artist, album, year, stream stats, description) is shown with its heading
		// and divider only when its text is non-null and non-empty; otherwise all three views are
		// GONE. A missing title shows the no-title string instead.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);

				if (titleView != null) {
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoArtist);

						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoAlbum);

						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoYear);

						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoShoutcast);

						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoDescription);

						textView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the dialog has laid out the
						// description and the saved offset can be reached.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			// The fetch starts here rather than in onContextItemSelected, so a progress dialog
			// restored after recreation also restarts its fetch.
			final AudioItem item = pendingTrackItem;

			if (item != null) {
				// A live stream whose URI equals lastBadHtml skips the network fetch and shows
				// only the item's own title and description.
				if (item.type.isLiveStream()) {
					if (hasNewHtml(item.uri)) {
						pendingTrackItem = item;

						StreamInfoTask2 loader = new StreamInfoTask2(new StreamInfoTask2.LoadListener(){
							@Override
							public void onLoaded(StreamInfo loadResult) {
								showTrackInfo(item, loadResult);
							}
						});

						pendingTask = loader;

						loader.execute(new String[]{item.uri});
					}
					else {
						showTrackInfo(item, StreamInfo.empty());
					}
				}
				else {
					pendingTrackItem = item;

					// Shared by the asset and remote fetches. A null result falls back to the
					// stream-info path with empty info; otherwise the file's tags fill the dialog
					// fields.
					TrackInfoCallback loaderTarget = new TrackInfoCallback(){
						@Override
						public void onTrackInfo(TrackInfo trackInfo) {
							if (trackInfo == null) {
								showTrackInfo(item, StreamInfo.empty());
								return;
							}

							// The file's tags fill artist, album and year.
							pendingTask = null;
							pendingTrackItem = null;
							removeDialog(3);
							trackInfoTitle = item.title;
							trackInfoShoutcast = "";
							trackInfoArtist = trackInfo.artist;
							trackInfoAlbum = trackInfo.album;
							trackInfoYear = trackInfo.year;
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					};

					// Asset paths are prefixed with the playlist folder when it is non-empty; for
					// example folder "music" and URI "a.mp3" open "music/a.mp3".
					if (item.isAsset()) {
						AssetInfoTask loader = new AssetInfoTask(loaderTarget);

						pendingTask = loader;

						try {
							String path = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;

							loader.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						}
						catch (IOException e) {
							// If the asset cannot be opened, the dialog still opens with the title
							// and description. The dialog change is posted to the handler because
							// this code runs inside onPrepareDialog.
							e.printStackTrace();

							pendingTask = null;
							pendingTrackItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);

										fillTrackInfo(item, StreamInfo.empty());

										trackInfoScrollY = 0;
										showingTrackInfo = true;

										showDialog(2);

										hasNewHtml(item.uri);
									}
								});
							}
						}
					}
					else {
						StreamInfoTask loader = new StreamInfoTask(loaderTarget);

						pendingTask = loader;

						loader.execute(new String[]{item.uri});
					}
				}
			}
			else {
				// With nothing pending, for example after the fetch finished before a recreation,
				// the restored progress dialog is removed once this prepare call has returned.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// NO_POSITION (-1), when no row is fully visible, is stored as 0 so the later
			// scrollToPosition gets a valid index.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(0);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are on disk before the activity
					// can be stopped.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Sends a LOAD request for the JSON file. The manager replies with PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED, handled in PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio136575.PlaylistManager.action.LOAD", null, this, Radio136575_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio136575_playlist.json");
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio136575.PlaylistManager.action.SAVE", null, this, Radio136575_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio136575_playlist.json");

		// The playlist travels through the manager's static slot rather than the intent, and is
		// set before startService so it is in place before the SAVE request is handled.
		Radio136575_PlaylistManager.setSharedPlaylist(playlist);

		startService(intent);
	}

	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once; later calls only swap in the current playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio136575));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restores the scroll position saved by savePlaybackState; 0 when nothing was saved.
		SharedPreferences prefs = getPreferences(0);

		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Only runs when both the playlist and the service exist; otherwise onServiceConnected
		// performs the auto-play once the binding completes.
		if (playlist != null && audioService != null) {
			// autoPlayTrack comes from the launch intent and is consumed once, whether or not it
			// starts playback. Playback starts only if the service is stopped, or is paused on a
			// different playlist.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}
			else {
				// Returning here leaves autoPlayPending untouched when there is nothing to
				// auto-play.
				return;
			}

			autoPlayPending = false;
		}
	}

	private void reloadPlaylist() {
		// Expansion re-reads the four resource arrays named by the extras. The shared playlist
		// seeded below carries only the path and play modes, and SAVE_AFTER_EXPANDING has the
		// manager save the result itself.
		Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio136575.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio136575_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.path = "Radio136575" + "/" + "radio_playlist_408032_288282_136575";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;

		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();

		Radio136575_PlaylistManager.setSharedPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID", R.array.Radio136575_track_files);
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio136575_track_titles);
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio136575_track_descriptions);
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio136575_track_types);
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio136575_playlist.json");
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Shows the refresh progress now, or defers it until the menu exists.
		updateRefreshAction();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// A visible share item is forced into the toolbar with its own icon; otherwise it is
		// removed from the menu.
		if (shareActionVisible) {
			MenuItem menuItem = menu.findItem(R.id.share);

			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists, and its reference is stored so
		// updateRefreshAction can expand its action view. Progress requested before the menu
		// existed is applied here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressWhenReady) {
				updateRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;

			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled = false;

		switch (itemId) {
		// Always answered with a toast that there is no current track.
		case R.id.goto_current_track :
			handled = true;

			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

			break;


		// The repeat items are consumed only when a playlist exists; otherwise they fall through
		// to the superclass.
		case R.id.repeat_mode_off :
			if (playlist != null) {
				handled = true;

				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}

			break;

		case R.id.repeat_mode_single :
			if (playlist != null) {
				handled = true;

				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}

			break;

		case R.id.repeat_mode_all :
			if (playlist != null) {
				handled = true;

				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}

			break;

		// The shuffle items change the mode but leave handled false, so the superclass also
		// receives the selection.
		case R.id.shuffle_mode_off :
			handled = false;

			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

			break;

		case R.id.shuffle_mode_on :
			handled = false;

			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

			break;

		case R.id.stop :
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}

			handled = true;

			break;

		// The scroll position is saved before the playlist is rebuilt, so the new adapter reopens
		// at the same row.
		case R.id.refresh :
			handled = true;

			savePlaybackState();

			reloadPlaylist();

			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Refresh", "Radio136575");

			break;

		case R.id.share :
			{
				String text = "";

				// When the service has a track, the text is listening_to with its now-playing
				// text, unless that equals the no_track string, followed by the URI for a remote
				// item. For example, "Song A" with a remote item gives the listening_to text for
				// "Song A", a space, then the URI. This branch applies even when the service is
				// playing a different playlist.
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();

					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem audioItem = audioService.getCurrentItem();

					if (audioItem != null && audioItem.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}

						text += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = getListeningToText(playlist.getCurrentItem());
				}

				// Falls back to listening_to with the app's name, so the shared text is never
				// empty.
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppNames.getName(this, appLabelId));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);

				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);

				startActivity(sendIntent);

				handled = true;
			}

			break;
		}

		// Unhandled items, including the shuffle items, go to the superclass, and its answer
		// decides the return value.
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		}
		else {
			return true;
		}

		return false;
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			// Collapsing the action view hides the progress indicator; the deferred flag is
			// cleared as well, so a later menu rebuild does not show it again.
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressWhenReady = false;
	}

	private void updateRefreshAction() {
		// With the menu item available the progress shows at once. Otherwise progressWhenReady
		// defers it to onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

			progressWhenReady = false;
		}
		else {
			progressWhenReady = true;
		}
	}

	/**
	 * Applies the mode to both the local playlist and the service's playlist, which may be
	 * different objects, and stores its name under PLAYLIST_MODE in the shared audio preferences.
	 * A toast appears only for a non-empty message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist servicePlaylist = null;

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
        }

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
        }

		SharedPreferences preferences = getPreferences2();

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
	 * The service gets the mode through its own setter and the local playlist directly; the name
	 * is stored under REPEAT_MODE. A toast appears only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;

		}

		SharedPreferences preferences = getPreferences2();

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

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so quick repeated taps replace its text instead of queuing
			// several toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);

				toast.show();
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();

			// Play hands the service this playlist and its current index (0 without a playlist)
			// with the stream player type; the service reports back through the STATE_CHANGED
			// broadcast.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = AudioService.PLAYER_TYPE_STREAM;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);

					intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);

					startService(intent);

					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio136575");
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if(id == R.id.stop)
			{
				if(audioService!=null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// While the service plays this playlist, previous and next go to the service.
				// Otherwise only the local cursor moves and the rows are redrawn, without starting
				// playback.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this,R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE, starting from the mode getPlaylistMode
				// reports.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
				// null mode counts as OFF.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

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

	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode playOrder = null;

		if (playOrder == null) {
			// The local playlist wins, then the service's mode, then SEQUENTIAL when neither
			// exists.
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			else if (audioService != null) {
				return audioService.getShuffleMode();
            }
			else {
				playOrder = Playlist.ShuffleMode.SEQUENTIAL;
            }
		}

		return playOrder;
	}

	private boolean isPlayingThisPlaylist() {
		// Gate used throughout: true only when the service is bound, a playlist exists, and the
		// two playlists match.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;

		// From API 23 on, writing system settings needs the separate WRITE_SETTINGS grant; below
		// that it is always allowed.
		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// 50 is the request code used when opening the system write-settings screen. If the grant
		// was given and a ringtone action is waiting, it continues with the storage permission
		// check; otherwise the waiting action is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRingtoneRequest != -1 && pendingRingtoneType != -1) {
					requestRingtonePermission(pendingRingtoneRequest, pendingRingtoneType);
				}
			}
			else {
				pendingRingtoneRequest = -1;
				pendingRingtoneType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 match the ringtone, notification and alarm groups; a denial or
		// empty result does nothing. The pending request is cleared after every result, including
		// codes handled by the superclass.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
			}

			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
			}

			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
			}

			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);

			break;
		}

		pendingRingtoneRequest = -1;
		pendingRingtoneType = -1;
	}

	private SharedPreferences getPreferences2() {
		// A shared preferences file separate from the activity's getPreferences(0); only the
		// shuffle and repeat modes are written to it.
		return this.getSharedPreferences("com.mivorio.dev288282.app408032.AudioActivity", Context.MODE_PRIVATE);
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as NO_POSITION from a row being removed, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getAnalyticsEvent();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio136575");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track position and the group id selects the action, matching the
		// menu.add calls in onCreateTrackMenu.
		int index = item.getItemId();

		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		// Info requests only record the track and show progress dialog 3; its onPrepareDialog
		// starts the actual fetch.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);

				if (audioItem != null) {
					audioItem.type.isLiveStream();

					pendingTrackItem = audioItem;

					showDialog(3);
				}
			}

			return true;
		}

		AudioItem audioItem;

		switch (groupId) {
		case 1:
			// With WRITE_SETTINGS already granted, the storage permission is checked next;
			// otherwise the system settings screen is opened first, and onActivityResult resumes
			// from there.
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					requestRingtonePermission(1, index);
				}
				else {
					requestWriteSettingsPermission(1, index);
				}

				return true;
			}

			break;

		case 2:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					requestRingtonePermission(2, index);
				}
				else {
					requestWriteSettingsPermission(2, index);
				}

				return true;
			}

			break;

		case 3:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					requestRingtonePermission(3, index);
				}
				else {
					requestWriteSettingsPermission(3, index);
				}

				return true;
			}

			break;

		case 4:
			if (shareAllowed) {
				Intent intent = null;

				if (playlist != null) {
					audioItem = playlist.getItem(index);

					if (audioItem != null) {
						String text = getListeningToText(audioItem);

						if (text.length() == 0) {
							text = getString(R.string.listening_to, AppNames.getName(this, appLabelId));
						}

						intent = new Intent(Intent.ACTION_SEND);

						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (intent != null) {
					startActivity(intent);

					return true;
				}
			}

			break;

		case 11:
			if (playlist != null) {
				audioItem = playlist.getItem(index);

				if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
					// Streams a remote non-live track and downloads it, with playback started
					// afterwards by a PendingIntent that carries the playlist id, title and a
					// nested load intent for the manager. Each PendingIntent gets its own
					// IdGenerator request code, because ones with equal intents and the same code
					// would be shared and their extras not replaced.
					int seq = IdGenerator.next();

					Playlist currentPlaylist = playlist;
					String title = audioItem.title;

					Intent serviceIntent = new Intent("com.mivorio.dev288282.app408032.audio.action.PLAY", null, this, AudioService.class);

					serviceIntent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", index);

					serviceIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);

					if (currentPlaylist != null) {
						serviceIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_ID", currentPlaylist.id);
					}

					serviceIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_MANAGER_PREFIX", Radio136575_PlaylistManager.getPrefsName());

					if (title != null && !title.isEmpty()) {
						serviceIntent.putExtra("com.mivorio.dev288282.app408032.extra.TITLE", title);
					}

					Intent loadIntent = Radio136575_PlaylistManager.createLoadIntent(this, "Radio136575_playlist.json");

					serviceIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

					PendingIntent playIntent = PendingIntent.getService(this, seq, serviceIntent, 0);

					if (playIntent != null) {
						// A bound cache service is called directly; otherwise an AUTOPLAY download
						// intent carrying the same PendingIntent is started.
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(audioItem.uri, false, true, playIntent);
						}
						else {
							Intent intent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

							intent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY_INTENT", playIntent);

							startService(intent);
						}

						getAnalyticsEvent();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio136575");

						return true;
					}

					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

					return true;
				}
			}

			break;

		case 12:
			if (playlist != null) {
				audioItem = playlist.getItem(index);

				if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
					// Plain download without auto-play, again direct when bound or by intent
					// otherwise; live streams and local items are not downloadable.
					if (audioCacheService != null) {
						audioCacheService.download(audioItem.uri);

						return true;
					}
					else {
						Intent intent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

						intent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", false);

						startService(intent);

						return true;
					}
				}
			}

			break;

		case 13:
			// Cancelling a download needs a bound cache service; without one the case does nothing
			// and falls to the final return.
			if (playlist != null && audioCacheService != null) {
				audioItem = playlist.getItem(index);

				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);

					return true;
				}
			}

			break;

		case 14:
		case 15:
			playTrack(index);

			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Play", "Radio136575");

			return true;

		case 16:
			// Pause and stop act only when the service is playing this playlist and the index is
			// valid; auto-start is turned off first.
			if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(index)) {
				audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
				audioService.setAutoStart(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));

				return true;
			}

			break;

		case 17:
			if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(index)) {
				audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
				audioService.setAutoStart(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

				return true;
			}

			break;

		case 18:
			if (audioService != null && playlist != null) {
				boolean handled = false;

				// Stops playback if this playlist is playing, then resets the track's cached
				// progress to 0 when the cache service is bound, and redraws the rows.
				if (playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(index)) {
					audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
					audioService.setAutoStart(false);
					audioService.stopPlayback();

					if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(index), 0);
					}

					handled = true;
				}
				else if (audioCacheService != null) {
					audioCacheService.setProgress2(playlist.getUri(index), 0);

					handled = true;
				}

				if (handled) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();

						return true;
					}
				}
			}

			break;

		case 19:
			if (playlist != null) {
				audioItem = playlist.getItem(index);

				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCached(audioItem.uri);

						return true;
					}
					else {
						Intent intent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

						intent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", audioItem.uri);

						startService(intent);

						return true;
					}
				}
			}

			break;

		default:
			return super.onContextItemSelected(item);
		}

		// A case that breaks out without acting, such as a ringtone entry whose flag is off, still
		// reports the item as consumed.
		return true;
	}

	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position) {
		// Each entry uses the track position as its item id and one of the groups 6, 1, 2, 3, 4
		// handled in onContextItemSelected; the ringtone entry also needs a phone radio.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);

				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && hasTelephony()) {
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

	private void requestRingtonePermission(int requestCode, int trackIndex) {
		// The request is recorded first, because the rationale dialog and the permission result
		// read the pending fields asynchronously.
		pendingRingtoneRequest = requestCode;
		pendingRingtoneType = trackIndex;

        // Without storage permission the action waits: the rationale dialog or the system prompt
        // leads on to onRequestPermissionsResult under the same request code. With permission, the
        // track is set at once and the pending fields are cleared.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user before requesting the permission again.
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio136575.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneRequest);
							break;

						default:
							pendingRingtoneRequest = -1;
							pendingRingtoneType = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneRequest = -1;
						pendingRingtoneType = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(Radio136575.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
        } else {
			switch (requestCode) {
			case 1:
				setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}

			pendingRingtoneRequest = -1;
			pendingRingtoneType = -1;
		}
	}

	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		// Recorded so onActivityResult can resume the same action after the settings screen
		// closes.
		pendingRingtoneRequest = requestCode;
		pendingRingtoneType = trackIndex;

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRingtoneRequest = -1;
				pendingRingtoneType = -1;
			}
		};

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
	                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

					// Opens the write-settings page for this package; request code 50 is the one
					// onActivityResult checks.
					intent.setData(Uri.parse("package:" + "com.mivorio.dev288282.app408032"));

					startActivityForResult(intent, 50);

					break;

				default:
					pendingRingtoneRequest = -1;
					pendingRingtoneType = -1;

					break;
				}
			}
		}, cancelListener);
    }

	private void setRingtoneFromTrack(int index, int type) {
		// Checks in order that external storage is mounted, the index is valid, the track is not a
		// live stream, and for the ringtone type that the device has telephony, with a toast for
		// each failure. SetRingtoneService then gets the item, folder and type, and replies by
		// local broadcast.
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();

						return;
					}

					if (!hasTelephony()) {
						if (type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

							return;
						}
					}

					Intent intent = new Intent(this, SetRingtoneService.class);

					intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_TYPE", type);

					startService(intent);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 @param type One of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
	 */
	private String getRingtoneTypeName(int type) {
		// Callers pass only the three RingtoneManager constants; any other value throws
		// IllegalArgumentException.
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

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is underway; onPause clears the flag again.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Loads the banner again into the same container used in onCreate.
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds the service through a reference; a null result leaves audioService
			// null, and the checks below then skip all service work.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceConnected = true;

			syncPlaybackUi();

			// A paused service stops the time view from blinking.
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.stop();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// An empty service playlist is replaced by this one with auto-start off. A
				// matching one is adopted by the activity and adapter, so both share the service's
				// current index and state.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
					audioService.setAutoStart(false);
				}
				else if (playlist.matches(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
					audioService.setAutoStart(false);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Launch auto-play takes priority over autoPlayPending, and either is consumed
				// once here.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the stale audioService reference stays until onDestroy.
			serviceConnected = false;
		}
	};

	private void syncPlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				// The title is rewritten only after its view cache was cleared, as onStop and
				// playTrack do, so a title set by a broadcast is not overwritten.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();

				// A position of -1 shows "0:00".
				if (position != -1) {
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					// The removal before posting keeps exactly one progress tick pending, even
					// when this method runs repeatedly.
					if (currentTimeView != null) {
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else {
				setCurrentTimeText("0:00");
			}

			updateControls(audioService.isPlaying());
		}
	}

	private void updateControls(boolean playing) {
		// Pause is shown only while the service plays this playlist, and play is shown in every
		// other case.
		boolean showPause = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();

			audioCacheBound = true;

			// The service is switched to the generic cache file before this activity's own cache
			// file is loaded.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.loadFile("Radio136575" + "_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;

			pendingCacheTask = null;
		}
	};

	private void setCurrentTimeText(String text) {
		// The time view is looked up lazily and cached; onStop does not clear it.
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTrackTitle(String message) {
		statusText = message;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(message);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int tint, int accent) {
		// A tint of -1 leaves the controls background as it is; the accent is passed on even when
		// it is -1.
		if (tint != -1) {
			toolbarColor = tint;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(accent);
	}

	private void applyThemeColor(int themeAccent) {
		// -1 selects the toolbar theme's text colour. Opaque white is also -1 (0xFFFFFFFF), so a
		// white accent likewise takes the theme colour.
		if (themeAccent == -1) {
			int resType = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

			if (resType != 0) {
				controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resType));
			}
		} else {
			controlColor = themeAccent;
		}

		// The accent colour starts equal to the control colour and is replaced from the themed
		// context when the toolbar theme resolves.
		controlColorAccent = controlColor;

		int resType = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

		if (resType != 0) {
			controlColorAccent = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resType), controlColor);
		}

		ImageView buttonView = (ImageView)findViewById(R.id.play);

		if (buttonView != null) {
			// SRC_IN keeps each icon's shape and replaces its pixels with the control colour.
			buttonView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		buttonView = (ImageView)findViewById(R.id.pause);

		if (buttonView != null) {
			buttonView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);

		if (textView != null) {
			textView.setTextColor(controlColor);
		}

		textView = (TextView)findViewById(R.id.time_current);

		if (textView != null) {
			textView.setTextColor(controlColor);
		}

		buttonView = (ImageView)findViewById(R.id.stop);

		if (buttonView != null) {
			buttonView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Visibility is applied first and the flag is flipped after it, so successive ticks
			// alternate between visible and invisible.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Reads the position once per tick and reschedules itself after 1000 ms only while the
			// service is playing, so it stops by itself after pause or stop. It reposts on the
			// seek bar when one exists, otherwise on the time view.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					int position = audioService.getPosition();

					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private void playTrack(int pos) {
		if (playlist != null) {
			// The local cursor moves before the adapter lookup, so the play request and the rows
			// agree on the index.
			playlist.setCurrentIndex(pos);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(pos) : null;

		// Nothing is sent when the adapter has no item at pos or the service is not yet bound.
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", pos);

			startService(intent);

			// Clearing the cached title view makes syncPlaybackUi rewrite the title from the
			// service.
			trackTitleView = null;

			// When not connected, the same play intent is used to bind, and onServiceConnected
			// then refreshes the UI; otherwise the UI is refreshed at once.
			if (!serviceConnected) {
				serviceBindRequested = true;

				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
			else {
				syncPlaybackUi();
			}
		}
	}

	/**
	 * Checks the cache records of every playlist track against the files on disk and the service's
	 * playback state, off the main thread. activity must be set before execute, because both
	 * callbacks dereference it.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Radio136575 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// The rows are redrawn only when doInBackground reports a change and the task was not
			// cancelled.
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Boolean doInBackground(Void... args) {
			boolean anyDownloads = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean network = NetworkState.isConnected();

				if (activity.audioService != null) {
					boolean isPlayingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

					AudioItem playingItem =  isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int n = activity.playlist.size();

					// isCancelled is checked on every iteration, so cancelling in onStop ends the
					// scan between tracks.
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String path = item.uri;

							boolean isPlayingTrack = item.isSameAs(playingItem);

							if (activity.audioCacheService.isTracked(path)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);

								// A flagged item stays flagged only with a non-empty cache path
								// and an existing file; otherwise the flag is cleared.
								if (cacheItem.downloaded) {
									boolean fileExists = activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();

									if (!fileExists) {
										activity.audioCacheService.setDownloaded(path, false);

										anyDownloads = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();

									if (fileExists) {
										activity.audioCacheService.setDownloaded(path, true);
									}
									else {
										activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
									}

									anyDownloads = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// Queued remote non-live tracks start downloading only when the
								// network is connected. A PLAYING or STREAMING status on any track
								// the service is not actually playing is reset to STOPPED.
								if (network && state == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!isPlayingThisPlaylist || !isPlayingTrack) {
										activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);

										anyDownloads = true;
									}
								}
							}

							// The playing track gets STREAMING, PLAYING or PAUSED from the service
							// state; in any other state its status is left alone.
							if (isPlayingThisPlaylist && isPlayingTrack) {
								AudioCacheService target;
								CacheItem.CacheState state;

								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										target = activity.audioCacheService;
										state = CacheItem.CacheState.STREAMING;
									}
									else {
										target = activity.audioCacheService;
										state = CacheItem.CacheState.PLAYING;
									}
								}
								else if (activity.audioService.isPaused()) {
									target = activity.audioCacheService;
									state = CacheItem.CacheState.PAUSED;
								}
								else {
									continue;
								}

								target.setStatus(path, state);

								anyDownloads = true;
							}
						}
					}
				}
				else {
					// Without a bound player service only the file-existence checks run, and no
					// playback status is touched.
					int n = activity.playlist.size();

					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String path = item.uri;

							if (activity.audioCacheService.isTracked(path)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);

								if (cacheItem.downloaded) {
									boolean fileExists = activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();

									if (fileExists) {
									}
									else {
										activity.audioCacheService.setDownloaded(path, false);

										anyDownloads = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();

									if (fileExists) {
										activity.audioCacheService.setDownloaded(path, true);
									}
									else {
										activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
									}

									anyDownloads = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService target = activity.audioCacheService;
			}

			// The returned flag is true when any record was changed, which tells onPostExecute to
			// redraw the rows.
			return new Boolean(anyDownloads);
		}
	}

	private void showTrackInfo(final AudioItem item, final StreamInfo result) {
		// The pending fields are cleared immediately, but the dialog changes are posted because
		// this runs inside a task callback.
		pendingTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);

					fillTrackInfo(item, result);

					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(2);

					hasNewHtml(item.uri);
				}
			});
		}
	}

	private void fillTrackInfo(AudioItem item, StreamInfo result) {
		String shoutcastText;

		// null and the StreamInfo.empty() instance, compared by identity, give only the item title
		// and no stream stats.
		if (result != null && result != StreamInfo.empty()) {
			String newline = System.getProperty("line.separator");

			if (result.getSongTitle().length() > 0) {
				// For example, station "Jazz" with song "Blue" gives "Jazz", a blank line, then
				// "Blue".
				trackInfoTitle = item.title + newline + newline + result.getSongTitle();
			}
			else {
				trackInfoTitle = item.title;
			}

			// Five lines: status, current and total listeners, peak, maximum, bitrate. Any
			// non-zero status counts as online.
			shoutcastText = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
				+ getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + newline
				+ getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + newline
				+ getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + newline
				+ getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
		}
		else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;
		// Stream info has no artist, album or year, so those sections are emptied and hidden in
		// the dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void syncServicePlaylist(Playlist newPlaylist) {
		// Moves the service's position onto a newly loaded playlist and hands that playlist to the
		// service. A different playlist that does not match the service's one leaves the service
		// untouched.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.prepare();

				if (servicePlaylist != newPlaylist) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}

					int currentTrack = servicePlaylist.getCurrentIndex();

					// The service playlist's index is trusted only if its item there is the
					// service's current item; otherwise the current item is searched in the new
					// playlist, first as an item and then by URI. An index of -1 leaves the new
					// playlist's cursor as it is.
					if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							currentTrack = newPlaylist.indexOf(currentItem);

							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							currentTrack = -1;
						}
					}

					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}

				// The playback state is copied so the new playlist reports the same state as the
				// service.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev288282.app408032.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean samePlaylist = false;

			if ("com.mivorio.dev288282.app408032.Radio136575.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so it compares the service's playlist
				// with the old one; a service with no playlist also counts as the same.
				samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode playOrder = getPlaylistMode();

				Playlist savedPlaylist = Radio136575_PlaylistManager.getSharedPlaylist();

				if (savedPlaylist != null) {
					playlist = savedPlaylist;

					// Repeat is reset to OFF and shuffle keeps the mode reported before the
					// replacement.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playOrder;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					// The loaded playlist is written back through the manager straight away.
					savePlaylist();

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
					}

					syncPlaybackUi();

					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.stop();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev288282.app408032.Radio136575.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When nothing could be loaded, the playlist is rebuilt from the resource arrays.
				reloadPlaylist();
			}
			else if ("com.mivorio.dev288282.app408032.Radio136575.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode playOrder = getPlaylistMode();

				Playlist savedPlaylist = Radio136575_PlaylistManager.getSharedPlaylist();

				if (savedPlaylist != null) {
					playlist = savedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playOrder;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
					}
				}

				hideRefreshAction();
			}
			else if ("com.mivorio.dev288282.app408032.Radio136575.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev288282.app408032.Radio136575.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS");

				if (status != null) {
					// The status name becomes a PlaylistStatus through valueOf, which throws for a
					// name the enum lacks. Only an expansion error hides the refresh progress.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus) {
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;

					case ERROR_EXPANDING:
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

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are ignored unless the service is playing this playlist; with no service
			// bound, the check also fails.
			if (!isPlayingThisPlaylist())
				return;

			if ("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.STATE");
				intent.getIntExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", 0);

				// Preparing and Playing show the pause button and start the time blink. Paused
				// shows play and stops the blink. Stopped resets the seek bar and time to 0 and
				// clears the title unless it is the no_track text.
				switch (AudioService.PlaybackState.valueOf(stateString)) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					updateControls(true);

					if (blinkTimer != null) {
						if (currentTimeView != null) {
							blinkTimer.start();

							currentTimeView.setVisibility(View.VISIBLE);
						}
					}

					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setCurrentTimeText("0:00");

					break;

				case Playing:
					syncPlaybackUi();

					updateControls(true);

					if (blinkTimer != null) {
						if (currentTimeView != null) {
							blinkTimer.start();

							currentTimeView.setVisibility(View.VISIBLE);
						}
					}

					break;

				case Paused:
					updateControls(false);

					if (blinkTimer != null) {
						blinkTimer.stop();
					}

					break;

				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}

					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setCurrentTimeText("0:00");
					updateControls(false);

					if (blinkTimer != null) {
						if (currentTimeView != null) {
							blinkTimer.start();

							currentTimeView.setVisibility(View.VISIBLE);
						}
					}

					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}

					break;

				default:
					break;
				}

				// The rows are redrawn after every state change, so per-row playing indicators
				// follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra shows as 0 ("0:00" after formatting).
					int position = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					int position = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);

					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.NOW_PLAYING_TEXT");

				// Empty text shows the no_track string. While the service is stopped, non-empty
				// text is shown as an empty title unless the current title is already the no_track
				// string.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev288282.app408032.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.ERROR_MESSAGE");

				// Service errors replace the title line; a null message changes nothing.
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	private boolean hasTelephony() {
		TelephonyManager telMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns
		// false.
		return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean hasNewHtml(String html) {
		// A null URI gives false, as does one equal to lastBadHtml.
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Both the OK and Cancel buttons use the same listener, so callers tell them apart by which:
	 * BUTTON_POSITIVE for OK, anything else for Cancel.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener okClickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, okClickListener)
			.setNegativeButton(android.R.string.cancel, okClickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private String getListeningToText(AudioItem item) {
		// Builds "Title (Artist, Album, Year)", leaving out empty parts and the parentheses when
		// all three are empty, and adds the URI for remote items. For example, title "T", no
		// artist, album "B" and year "1999" give "T (B, 1999)". An untitled item uses its URI
		// alone, and the result is always wrapped in listening_to.
		String text = "";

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
					String details = title + " (";

					if (hasArtist) {
						details += artist;

						if (hasAlbum) {
							details += ", " + album;
						}

						if (hasYear) {
							details += ", " + year;
						}
					}
					else if (hasAlbum) {
						details += album;

						if (hasYear) {
							details += ", " + year;
						}
					}
					else if (hasYear) {
						details += year;
					}

					title = details + ")";
				}

				if (item.isRemote()) {
					text = (title.length() > 0 ? title + " " : title) + item.uri;
				}
				else {
					text = title;
				}
			}
			else {
				String path = item.uri;

				if (path != null && path.length() > 0) {
					text = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}
}
