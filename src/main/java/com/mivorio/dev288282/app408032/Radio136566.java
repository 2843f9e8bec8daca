/*
 * Runs a playlist screen for radio streams. It binds to AudioService, keeps this screen's Playlist
 * and the service's playlist in step, and mirrors playback in the title, elapsed time and
 * play/pause controls. The list is built straight from the track resource arrays, or, when those
 * are expandable, loaded, expanded and saved by Radio136566_PlaylistManager through intents whose
 * results come back as local broadcasts. onStart binds the player and registers three local
 * receivers, and onStop releases them, so both live only between those callbacks. Row context
 * menus lead to track info dialogs, sharing, cache actions and setting a sound, the last behind a
 * write-settings then storage permission chain.
 */
package com.mivorio.dev288282.app408032;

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
 * Acts as the click listener for the control bar and as both the row click and row menu listener;
 * refreshTrackList passes this activity as all three when it creates the PlaylistAdapter.
 */
@SuppressWarnings({"ConstantConditions", "unused"})
public class Radio136566 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackMenuListener
{
	// private static final String
	// ============================================================================================

	private static final String ANALYTICS_EVENT_CATEGORY_AUDIO = "Radio";
	// Action labels sent with the Radio category to Analytics.logEvent: Refresh comes from the
	// refresh menu item, and Play from row taps, menu play entries and the play button.
	private static final String ANALYTICS_EVENT_ACTION_REFRESH = "Refresh";
	private static final String ANALYTICS_EVENT_ACTION_PLAY = "Play";

	// Named preferences file read by getPlayerPreferences, which stores PLAYLIST_MODE and
	// REPEAT_MODE. It is separate from getPreferences, which holds the list scroll index and
	// playback state.
	private static final String PREFERENCES_FILENAME = "com.mivorio.dev288282.app408032.AudioActivity";

	// Written to the service's playerType field and to PLAYER_TYPE extras each time this screen
	// hands its playlist to the service or starts a play.
	private static final int PLAYER_TYPE_STREAM = 3;

	// Maximum playlist age passed to the manager on load: 86400000 is 24 × 60 × 60 × 1000
	// milliseconds, one day. onRestart uses it too when the manager's last status is SAVED.
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	// Request codes
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	// Request codes for the storage permission step. requestStoragePermission and
	// onRequestPermissionsResult both switch on them to pick the RingtoneManager type, so they
	// must stay distinct from REQUEST_CODE_WRITE_SETTINGS, which tags the settings screen result.
	private static final int REQUEST_CODE_SET_RINGTONE = 1;
	private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
	private static final int REQUEST_CODE_SET_ALARM = 3;

	// Dialog ids
	private static final int DIALOG_TRACK_INFO = 2;
	// Ids for the managed showDialog/onCreateDialog dialogs. Showing DIALOG_GET_TRACK_INFO starts
	// the metadata fetch in onPrepareDialog, and the fetch's completion swaps it for
	// DIALOG_TRACK_INFO.
	private static final int DIALOG_GET_TRACK_INFO = 3;

	private static boolean enabled = true;
	// Shared static checker that isParentReachable asks, passing this activity and the fixed key
	// "material".
	private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

	@Override
	protected String getActivityTypeForAnalytics() {
		return ANALYTICS_EVENT_CATEGORY_AUDIO;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		// The same title resource that onCreate sets on the toolbar.
		return getString(R.string.Radio136566_activity_title);
	}

	private static String analyticsEventName() {
		// Lower-cases the category and appends "_event", giving "radio_event".
		return ANALYTICS_EVENT_CATEGORY_AUDIO.toLowerCase() + "_event";
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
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
	public String[] getParentClassNamesArray() {
		// Class names of the candidate parent screens, read from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	// non-static variables
	// ============================================================================================

	// Data sources
	private Playlist playlist;
	private CacheLoader playlistCacheState;

	// Our services
	private AudioService audioService;
	// Set from the binder in cacheConnection and null until that connection reports. Several cache
	// menu actions fall back to sending intents to AudioCacheService while it is null.
	private AudioCacheService audioCacheService;

	// Receivers to respond to broadcasted intents from our services
	private LocalBroadcastManager localBroadcastManager;
	// Each receiver is created and registered in onStart only when its field is null, and
	// unregistered and nulled in onStop, so a non-null field means the receiver is registered.
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	// Background cache reconciliation; onStop cancels it and drops the reference.
	private CacheSyncTask cacheTask;

	// UI helpers, often set to null
	private View trackInfoView;
	// Looked up lazily and nulled again in onStop. Progress code checks it for null and, without
	// it, updates only the time text.
	private SeekBar seekBar;

	// UI stuff
	int appNameResId = -1;
	// Stays -1 until onCreate fills it from AppNames; used to build the generic share text.
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	// Background color of the music controls, taken from the toolbar swatch
	private int toolbarColor;

	// Options menu
	private MenuItem refreshMenuItem;

	// Ringtone request waiting on a permission: the code is one of the REQUEST_CODE_SET_* values
	// and the value is the row index. -1 in either means nothing is pending, and every dialog
	// cancel, permission result and finished request resets both to -1.
	private int pendingRequestCode = -1;
	private int pendingRequestValue = -1;

	// Prefs
	private PlayerType streamType = PlayerType.STREAM;

	// One Toast reused by showToast so that a new message replaces the text of the shown one.
	private Toast toast = null;
	// Last text passed to setTrackTitle, kept even when the view is missing. It is saved across
	// recreation and compared with the no-track string to decide whether to blank the title on
	// stop.
	private String statusText;

	// Theme colors
	private int themeColor = -0x20000001;
	private int themeColorAlt = -0x20000001;

	// Our service connection flag
	private boolean serviceBound = false;
	// serviceBound is set by onServiceConnected and cleared on disconnect or in onStop.
	// serviceStarted marks that a bind was requested, so onStart does not bind again while a
	// connection is still pending.
	private boolean serviceStarted = false;

	// Context menu stuff
	private boolean ringtoneEnabled = false;
	// These flags gate both the entries onCreateTrackMenu adds and their handling in
	// onContextItemSelected. With these starting values only the track info and share entries
	// appear; shareMenuEnabled governs the options menu share item instead.
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	// Flipped by each blinker tick so the elapsed time flashes while paused.
	private boolean blinkVisible = false;

	// Handler
	private final Handler handler = new Handler();

	// For determining if rotation has changed
	private int rotation = -1;

	// autoPlayTrack is the launching intent's AutoPlayTrack extra, -1 for none. It is used once,
	// by whichever of onServiceConnected and refreshTrackList first has both a playlist and a
	// service. autoPlayPending requests track 0 the same way, and onCreate always starts it false.
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;

	// True from onRetainCustomNonConfigurationInstance until the next onPause.
	private boolean retainingInstance;

	// True when the track resources need expanding by the playlist manager. In that case the list
	// is loaded from and saved to the manager's JSON file, not built directly in onCreate.
	private boolean playlistExpandable;

	// progressRequested records a refresh-progress request made before the options menu existed,
	// so onCreateOptionsMenu can honour it. needRefreshAction keeps the refresh item in the menu.
	// Both are saved across recreation.
	private boolean progressRequested;
	private boolean needRefreshAction;

	// State of the track info dialog, kept in fields and in the saved bundle so onPrepareDialog
	// can refill a recreated dialog. A null or empty string hides its section.
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	// The running metadata task; it is cancelled when the progress dialog is cancelled and in
	// onDestroy.
	TrackInfoTask trackInfoTask;

	// Item whose info is being fetched. It is saved as a parcelable so that a recreated activity
	// shows the progress dialog's fetch again.
	AudioItem pendingTrackItem;

	// Stream URL whose status fetch ended with error code -1 or -3. isNewPlaylistUrl compares
	// against it so that URL is skipped.
	volatile String lastBadHtml;

	// Service connection
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		// Runs each time the bind completes. It takes the service from the binder, refreshes the
		// controls, and starts the pause blink when this list is paused. If the service already
		// holds a non-empty list matching ours, the screen adopts the service's instance. If the
		// service's list is null or empty, ours is handed over; a non-matching list is left alone.
		// Any pending autoplay then runs.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			isTimeDisplayEnabled();
			refreshPlaybackUi();

			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			// Sync our playlist with the one the service is playing
			if (playlist != null && audioService != null)
			{
				Playlist serviceList = audioService.getPlaylist();

				if (serviceList != null && serviceList.size() != 0)
				{
					if (playlist.matches(serviceList))
					{
						// Taking the service's own object, rather than keeping ours, leaves one
						// shared Playlist, so the index and state the service changes are what
						// this screen's adapter reads.
						playlist = serviceList;
						audioService.playerType = PLAYER_TYPE_STREAM;
						audioService.setAutoStart(isCacheEnabled());
						isCacheEnabled();

						// Refresh the adapter and view if available
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.setPlaylist(serviceList);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_STREAM;
					audioService.setAutoStart(isCacheEnabled());
				}

				isCacheEnabled();

				// An explicit track from the launch intent is played once and cleared, and the
				// return skips the pending start at track 0.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}

				if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared here; audioService keeps its last reference until onDestroy
			// nulls it.
			serviceBound = false;
		}
	};

	private boolean cacheBound;

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			// Calls switchFile and then loadFile, in that order, each time the connection is made;
			// both file names are fixed.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.loadFile("Radio136566_cache.dat");
			isCacheEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			playlistCacheState = null;
			isCacheEnabled();
		}
	};

	// Each tick flips the time view between visible and invisible. stopBlinking forces it back to
	// visible so a stop never leaves it on the hidden phase.
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Polls the service once a second while it plays. It writes the position to the seek bar when
	// there is one, otherwise only to the time text, and reschedules itself only while isPlaying
	// is true, so the loop ends by itself on pause or stop. A position of -1 shows as 0:00.
	// refreshPlaybackUi restarts the loop, and onStop removes it from timeCurrentView.
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}

				isTimeDisplayEnabled();
				int position = audioService.getPosition();

				if (position != -1) {
					setCurrentTime(formatTime(position));
				} else {
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	// Methods
	// ============================================================================================

	// The radio player shows no seek bar
	private static boolean isSeekBarEnabled()
	{
		return false;
	}

	// Fixed switch: the elapsed time is shown on this screen.
	private static boolean isTimeDisplayEnabled()
	{
		return true;
	}

	// Fixed switch: the now-playing text is shown on this screen.
	private static boolean isNowPlayingTextEnabled()
	{
		return true;
	}

	// Radio tracks are not cached
	private static boolean isCacheEnabled()
	{
		return false;
	}

	// Applied to every list that arrives from the playlist manager, overriding the repeat mode of
	// the loaded list.
	private static Playlist.RepeatMode getDefaultRepeatMode()
	{
		return Playlist.RepeatMode.OFF;
	}

	private static String formatTime(int position)
	{
		return TimeFormatter.format(position);
	}

	// True only when the cache service is connected, the name is non-empty, and the path the
	// service maps it to exists on disk. With no cache service every file counts as missing.
	private boolean cachedFileExists(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachedPath(fileName)).exists();
	}

	private void startBlinking()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}

	// Acts only when the time view exists; it then forces the view visible, because the blink may
	// have stopped on the hidden phase.
	private void stopBlinking()
	{
		if (blinker != null && timeCurrentView != null)
		{
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	// Zeroes the seek bar when the layout has one and shows 0:00; the Stopped broadcast uses it.
	private void resetProgress()
	{
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	// With -1 the tint is the toolbar theme's text color; if no toolbar theme is set, themeColor
	// keeps its previous value. Any other argument is used directly. themeColorAlt starts equal to
	// themeColor and is replaced by ThemeUtils.getAccentColor when a toolbar theme exists. The
	// SRC_IN filter keeps each icon's shape and paints it in the tint, and the title and time text
	// get the same color.
	private void applyThemeColors(int toolbarThemeColor)
	{
		if (toolbarThemeColor == -1)
		{
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

			if (theme != 0)
			{
				toolbarThemeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
				themeColor = toolbarThemeColor;
			}
		}
		else
		{
			themeColor = toolbarThemeColor;
		}

		themeColorAlt = themeColor;

		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

		if (theme != 0)
		{
			themeColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), themeColor);
		}

		// Re-theme the toolbar icon ImageView widgets using the theme colors

		ImageView playToolbarIcon = (ImageView) findViewById(R.id.play);

		if (playToolbarIcon != null)
		{
			playToolbarIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseToolbarIcon = (ImageView) findViewById(R.id.pause);

		if (pauseToolbarIcon != null)
		{
			pauseToolbarIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);

		if (trackTitle != null)
		{
			trackTitle.setTextColor(themeColor);
		}

		TextView timeCurrentText = (TextView) findViewById(R.id.time_current);

		if (timeCurrentText != null)
		{
			timeCurrentText.setTextColor(themeColor);
		}

		ImageView stopToolbarIcon = (ImageView) findViewById(R.id.stop);

		if (stopToolbarIcon != null)
		{
			stopToolbarIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	// Called when the toolbar color is known. A swatch of -1 leaves the controls background as it
	// was, but the icon and text tints are still reapplied.
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int toolbarThemeColor)
	{
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);

			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(toolbarThemeColor);
	}

	// Looks up the time view lazily and caches it; it does nothing when the layout has none.
	private void setCurrentTime(String currentTime)
	{
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(currentTime);
		}
	}

	// Stores the text before touching the view, so onSaveInstanceState keeps it even if the view
	// is missing.
	private void setTrackTitle(String statusText) {
		this.statusText = statusText;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	// Pause shows and play hides only when the argument is true and the service holds this
	// screen's list; otherwise play shows. When both buttons exist, exactly one is visible. For
	// example, a Playing service that holds another screen's list leaves play showing here.
	private void updatePlayPauseButtons(boolean preparing)
	{
		boolean show = preparing;

		if (show)
		{
			show = isPlayingThisPlaylist();
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// The first call creates the adapter; later calls swap in the current playlist. It then
	// scrolls to the saved listIndex. Pending autoplay runs only when the service is stopped, or
	// paused on a different list, so reopening a screen already playing or paused on this list
	// does not restart it. Each request is cleared once examined, even if nothing played; without
	// a playlist or service both are kept for onServiceConnected.
	private void refreshTrackList()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio136566));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the scroll position if present
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean serviceListEqual = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !serviceListEqual)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean serviceListEqual = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !serviceListEqual)) {
					playTrack(0);
				}
			} else {
				return;
			}

			autoPlayPending = false;
		}
	}

	// True only when the service is connected, this screen has a playlist, and Playlist.matches
	// accepts the service's list. Receivers use it to ignore broadcasts about other screens'
	// playback.
	private boolean isPlayingThisPlaylist()
	{
		boolean isPlaying = audioService != null;

		if (isPlaying)
		{
			isPlaying = playlist != null;
		}
		else
		{
			return false;
		}

		if (isPlaying)
		{
			isPlaying = playlist.matches(audioService.getPlaylist());
		}
		else
		{
			return false;
		}

		return isPlaying;
	}

	// Releases what onStart acquired. The list is saved first unless the manager is already saving
	// or expanding. serviceStarted is reset with serviceBound so the next onStart binds again.
	// Cached views are dropped; clearing trackTitleView also makes the next refreshPlaybackUi
	// rewrite the title from the service. Finally the refresh spinner is collapsed.
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Radio136566_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceStarted = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		stopBlinking();

		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	// Completion path for stream metadata. It clears the task and pending item at once, then, on
	// the main-thread handler, replaces the progress dialog with the info dialog. removeDialog
	// dismisses the progress dialog and drops it from the managed set, so it is not brought back
	// after recreation.
	private void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);
					setStreamTrackInfo(item, info);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewPlaylistUrl(item.uri);
				}
			});
		}
	}

	// With real info, the title becomes the item title, a blank line and the current song, if
	// there is one; for example "Jazz 24", a blank line, then "Blue Train". The status text lists
	// online or offline (a non-zero status counts as online), current and unique listeners, peak,
	// maximum and bitrate, one per line. An info that is the same object as StreamInfo.empty() is
	// treated like null. Artist, album and year are blanked so those sections hide.
	private void setStreamTrackInfo(AudioItem item, StreamInfo info)
	{
		String shoutcastInfo;

		if (info != null && info != StreamInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");

			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;

			shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			shoutcastInfo += lineSeparator;
			shoutcastInfo += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
			shoutcastInfo += lineSeparator;
			shoutcastInfo += getString(R.string.metadata_peak_listeners, info.peakListeners);
			shoutcastInfo += lineSeparator;
			shoutcastInfo += getString(R.string.metadata_max_listeners, info.maxListeners);
			shoutcastInfo += lineSeparator;
			shoutcastInfo += getString(R.string.metadata_bitrate, info.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}

		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// False for null or for exactly the URL last recorded as failing, so onPrepareDialog shows the
	// item's own info without another request. The match is a plain string comparison.
	private boolean isNewPlaylistUrl(String html)
	{
		boolean newHtml = html != null;

		if (newHtml)
		{
			newHtml = !html.equals(lastBadHtml);
		}

		return newHtml;
	}

	// Applies the mode to this screen's list and to the service's list, which may be a different
	// object. It saves the enum name as PLAYLIST_MODE with a synchronous commit and toasts only a
	// non-empty message; menu items pass null for no toast.
	private void setShuffleMode(Playlist.ShuffleMode shuffle, String message) {
		SharedPreferences preferences;

		if (playlist != null)
		{
			playlist.shuffleMode = shuffle;
		}

		Playlist p = null;

		if (audioService != null)
		{
			p = audioService.getPlaylist();
		}

		if (p != null)
		{
			p.shuffleMode = shuffle;
		}

		preferences = getPlayerPreferences();

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffle.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	// Prefers this screen's list, then the service's mode, then SEQUENTIAL.
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode playlistMode = null;

		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					playlistMode = audioService.getShuffleMode();
				} else {
					playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return playlistMode;
	}

	// Same pattern as setShuffleMode, but the service gets the mode through setRepeatMode rather
	// than its playlist field, and the preference key is REPEAT_MODE.
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		SharedPreferences preferences;

		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		preferences = getPlayerPreferences();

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

	// Sets the current index, then takes the item through the adapter, so nothing plays before the
	// list has an adapter. With an item and a service, the service gets this list and a play
	// intent carrying the index. startService keeps it running beyond the binding. When unbound,
	// the same intent is used to bind and onServiceConnected refreshes the UI; when bound, the UI
	// refreshes now. Clearing trackTitleView makes that refresh rewrite the title.
	private void playTrack(int index) {
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;

		if (adapter != null) {
			item = adapter.getItem(index);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE_STREAM;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceStarted = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	// Stores the first fully visible row, or 0 when none is, as listIndex for refreshTrackList to
	// scroll back to. It also stores the playlist's playback state name and current index. Nothing
	// is saved before layoutManager exists.
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	// Acts only while the service holds this screen's list. With a track it sets the title (only
	// when the title view was cleared), sets the time, and restarts the once-a-second updater;
	// removeCallbacks first stops a second call from running two loops. With no track the time
	// reads 0:00. The buttons follow isPlaying.
	private void refreshPlaybackUi()
	{
		if (audioService == null) {
			return;
		}

		if (isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int currentTime = audioService.getPosition();

				if (currentTime != -1) {
					setCurrentTime(TimeFormatter.format(currentTime));
				} else {
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setCurrentTime("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	// The intent carries only the file name; the list itself goes through the manager's static
	// setLoadedPlaylist slot, set first so it is in place when the service handles SAVE.
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev288282.app408032.Radio136566.PlaylistManager.action.SAVE",
				null,
				this,
				Radio136566_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME",
				"Radio136566_playlist.json");

		Radio136566_PlaylistManager.setLoadedPlaylist(playlist);

		startService(intent);
	}

	// Keeps the service's playlist in sync with the given one
	private void syncServicePlaylist(Playlist p)
	{
		// Acts only when the service is connected and p is non-null. If the service's list matches
		// neither the playlist field nor p, the method returns without touching the service. If it
		// matches p but not the field, p takes the service's current track: the stored index when
		// it still points at the playing item, else that item's position in p by object, then by
		// URI. p then gets the service's playback state and becomes the service's list.
		if (audioService != null && p != null) {
			Playlist listServiceList = audioService.getPlaylist();

			if (listServiceList != null) {
				Playlist.prepare();

				if (!listServiceList.matches((Object) playlist)) {
					if (!listServiceList.matches(p)) {
						return;
					}

					int currentTrack = listServiceList.getCurrentIndex();

					// Example: the service list's index is 2, but the service now plays the item
					// found at position 5 of p, so indexOf gives 5 and p's current index becomes
					// 5. When both lookups give -1, isValidIndex rejects it and p keeps its index.
					if (currentTrack == -1 || !AudioItem.areSame(listServiceList.getItem(currentTrack), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							currentTrack = p.indexOf(currentItem);

							if (currentTrack == -1) {
								currentTrack = p.indexOfUri(currentItem.uri);
							}
						} else {
							currentTrack = -1;
						}
					}

					if (p.isValidIndex(currentTrack)) {
						p.setCurrentIndex(currentTrack);
					}
				}

				p.playbackState = audioService.getState();
			}

			audioService.setPlaylist(p);
			audioService.playerType = PLAYER_TYPE_STREAM;
		}
	}

	// Checks, in order: external storage is mounted, there is a playlist, the index and item are
	// valid, the item is not a live stream, and, for the ringtone type only, the device has a
	// phone. Each failure shows a long toast and stops. Success starts SetRingtoneService with the
	// item, the playlist folder and the RingtoneManager type.
	private void setRingtone(int index, int type)
	{
		String extStorageState = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(extStorageState))
		{
			AudioItem item = null;

			if (playlist != null)
			{
				if (playlist.isValidIndex(index))
				{
					item = playlist.getItem(index);
				}

				if (item != null)
				{
					boolean isStream = item.type.isLiveStream();

					if (isStream)
					{
						String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}

					if (hasPhone() || type != RingtoneManager.TYPE_RINGTONE)
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_TYPE", type);

						startService(intent);
					}
					else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					return;
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		}
		else
		{
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	// Maps the three RingtoneManager types to display names; any other value throws, so callers
	// pass only those constants.
	private String getRingtoneTypeName(int type)
	{
		int typeId;

		switch(type)
		{
			case RingtoneManager.TYPE_ALARM:
				typeId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				typeId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(typeId);
	}

	// Player preferences holding PLAYLIST_MODE and REPEAT_MODE under a fixed file name.
	private SharedPreferences getPlayerPreferences()
	{
		return getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
	}

	// Binds AudioService with a START action and the stream player type, unless it is bound or a
	// bind is pending. It then registers any receiver not yet registered, each with its own action
	// set, and refreshes the controls. That refresh does nothing until the service has connected.
	@Override
	protected void onStart()
	{
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;

			Intent intent = new Intent("com.mivorio.dev288282.app408032.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			// Service broadcasts are received through LocalBroadcastManager, so only broadcasts
			// sent within the app arrive.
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

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app408032.Radio136566.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev288282.app408032.Radio136566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev288282.app408032.Radio136566.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev288282.app408032.Radio136566.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev288282.app408032.Radio136566.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		refreshPlaybackUi();
	}

	// Expands the refresh item's action view as a progress indicator. If the options menu does not
	// exist yet, it records the request so onCreateOptionsMenu can show it later.
	private void showRefreshProgress()
	{
		boolean requested = true;

		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			requested = false;
		}

		progressRequested = requested;
	}

	// Collapses the indicator and clears any request still waiting for the menu.
	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressRequested = false;
	}

	// Background pass over this screen's playlist that reconciles cache records with the disk and
	// with the player. Downloaded records whose file is gone are cleared. Records in DOWNLOADED
	// state but not flagged are flagged if the file exists, otherwise reset to NONE. With the
	// player connected, queued downloadable non-live items download on Wi-Fi, and stale PLAYING or
	// STREAMING records become STOPPED. The loop stops early once cancelled, and the result says
	// whether anything changed.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Owning screen, read from the worker thread; it must be set before execute, because
		 * doInBackground reads it at once.
		 */
		Radio136566 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;

			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean wifiOn = NetworkState.isWifi();

				if (activity.audioService != null) {
					boolean playingThisList = activity.playlist.matches(activity.audioService.getPlaylist());
					// When another list is playing, playingThisList is false, so no row takes the
					// player's state below, and the current track is AudioItem.empty().
					AudioItem currentTrack = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = activity.playlist.size();
					changed = false;

					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String uri = item.uri;
							boolean currentTrackEquals = item.isSameAs(currentTrack);

							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

								if (cacheItem.downloaded) {
									// See if the file still actually exists
									if (!activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// See if the file still actually exists
									if (activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// Only queued items start downloading, and only on Wi-Fi; live
								// streams and non-downloadable items stay queued.
								if (wifiOn && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!playingThisList || !currentTrackEquals)) {
									activity.audioCacheService.setStatus(uri,
											CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The row that is playing now gets STREAMING or PLAYING from the
							// player, or PAUSED when paused.
							if (playingThisList && currentTrackEquals) {
								CacheItem.CacheState state;

								if (activity.audioService.isPlaying()) {
									state = activity.audioService.isStreaming()
											? CacheItem.CacheState.STREAMING
											: CacheItem.CacheState.PLAYING;
								} else {
									if (!activity.audioService.isPaused()) {
										// For a stopped player nothing is written for the current
										// row, and continue moves on to the next one.
										continue;
									}

									state = CacheItem.CacheState.PAUSED;
								}

								activity.audioCacheService.setStatus(uri, state);
								changed = true;
							}
						}
					}
				} else {
					// With no player, only the disk checks run: a flagged record whose file exists
					// is skipped, and every other tracked change marks the result changed.
					int trackCount = activity.playlist.size();
					changed = false;

					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String uri = item.uri;

							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

								if (cacheItem.downloaded) {
									if (activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}

									activity.audioCacheService.setDownloaded(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if (activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}

								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			// Boxed because the task is a raw AsyncTask; onPostExecute casts it back.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the main thread and redraws every row only when something changed and the task
		 * was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;

			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Asks the manager to load the saved JSON playlist with the given maximum age in milliseconds.
	// The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver
	// call expandPlaylist.
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent(
				"com.mivorio.dev288282.app408032.Radio136566.PlaylistManager.action.LOAD",
				null,
				this,
				Radio136566_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME",
				"Radio136566_playlist.json");

		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);

		startService(intent);
	}

	// Rebuilds the list from the track resource arrays in the manager. A list built from an
	// expander that carries only settings goes into the static slot: path, automatic source,
	// current shuffle mode, repeat OFF and this class as owner. The four resource array ids and
	// the file name go in the intent, and SAVE_AFTER_EXPANDING asks for the result to be written.
	// The spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
	private void expandPlaylist()
	{
		Intent intent = new Intent(
				"com.mivorio.dev288282.app408032.Radio136566.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Radio136566_PlaylistManager.class);

		Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
		exp.path = "Radio136566/radio_playlist_408032_288282_136566";
		exp.source = Playlist.PlaylistSource.AUTOMATIC;
		exp.shuffleMode = getPlaylistMode();
		exp.repeatMode = Playlist.RepeatMode.OFF;
		exp.ownerClassName = getClass().getName();

		Radio136566_PlaylistManager.setLoadedPlaylist(exp.build());

		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio136566_track_files);

		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio136566_track_titles);

		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio136566_track_descriptions);

		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio136566_track_types);

		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME",
				"Radio136566_playlist.json");

		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(intent);

		showRefreshProgress();
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context c, Intent i) {
			isCacheEnabled();
		}
	}

	// Reflects service broadcasts in the controls and ignores all of them while the service holds
	// another list. STATE_CHANGED sets the buttons, blink and time for each state, then redraws
	// the rows. POSITION_CHANGED moves the bar or the time, NOW_PLAYING_TEXT_CHANGED sets the
	// title, and ERROR shows its message as the title.
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.STATE");
				intent.getIntExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", 0);
				// Enum valueOf throws IllegalArgumentException for an unknown name and
				// NullPointerException when the extra is missing.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();

						// On stop the title is blanked, unless it already reads the no-track text,
						// which then stays.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing: {
						isSeekBarEnabled();
						isTimeDisplayEnabled();
						refreshPlaybackUi();

						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					// Paused shows the play button and makes the elapsed time flash.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(formatTime(seekPosition));
				} else {
					isTimeDisplayEnabled();
					int seekPosition = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
					setCurrentTime(formatTime(seekPosition));
				}
			}
			else if ("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				isNowPlayingTextEnabled();
				String text = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.NOW_PLAYING_TEXT");

				// Missing or empty text becomes the no-track string. Non-empty text is replaced by
				// "" while the service is stopped and the title is not already the no-track
				// string, so a late song name does not reappear after stop.
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}

				setTrackTitle(text);
			}
			else if (!"com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev288282.app408032.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.ERROR_MESSAGE");

				if (error != null)
				{
					setTrackTitle(error);
				}
			}
		}
	}

	// Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts while the screen is started.
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev288282.app408032.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	// Handles the manager's results. LOADED and EXPANDED both take the list from the static slot,
	// force repeat OFF and the current shuffle mode, sync it with the service, and redraw. LOADED
	// also saves at once and refreshes the controls. NOT_LOADED falls back to expanding. EXPANDED,
	// and an ERROR status of ERROR_EXPANDING, end the refresh spinner.
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev288282.app408032.Radio136566.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean serviceListWasEqual = false;

				// Measured before the playlist field is replaced: once the swap happens the old
				// list is gone, and a service that held it, or held nothing, is then handed the
				// new one.
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)))
				{
					serviceListWasEqual = true;
				}

				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				// Read before playlist is replaced, so the new list takes the shuffle mode of the
				// list it replaces.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist p = Radio136566_PlaylistManager.getLoadedPlaylist();

				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Keep the playlist in sync, if the service is playing
					// the same playlist
					syncServicePlaylist(playlist);

					refreshTrackList();

					savePlaylist();

					if (serviceListWasEqual) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_STREAM;
					}

					isSeekBarEnabled();
					isTimeDisplayEnabled();
					refreshPlaybackUi();

					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}

					isCacheEnabled();
				}
			}
			else if ("com.mivorio.dev288282.app408032.Radio136566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.mivorio.dev288282.app408032.Radio136566.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same measure-before-swap check as for PLAYLIST_LOADED.
				boolean serviceListWasEqual = false;

				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)))
				{
					serviceListWasEqual = true;
				}

				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist p = Radio136566_PlaylistManager.getLoadedPlaylist();

				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshTrackList();

					if (serviceListWasEqual) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_STREAM;
					}

					isCacheEnabled();
				}

				hideRefreshProgress();
			}
			else if (!"com.mivorio.dev288282.app408032.Radio136566.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev288282.app408032.Radio136566.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS");

				if (statusString != null)
				{
					// valueOf throws for a status name the enum lacks.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored; any other row plays,
	// and a Play event is logged.
	@Override
	public final void onItemClick(int index)
	{
		if (index < 0)
		{
			return;
		}

		playTrack(index);

		analyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent(ANALYTICS_EVENT_CATEGORY_AUDIO, ANALYTICS_EVENT_ACTION_PLAY, "Radio136566");
	}

	// The group id names the action and the item id carries the row index, which
	// onContextItemSelected reads back. Group 6 is track info, 1 ringtone (only on a device with a
	// phone), 2 notification, 3 alarm and 4 share. An invalid index gives an empty menu.
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int index)
	{
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasPhone())
			{
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	// Inflates the radio controls into the stub, wires the buttons and prepares the list. Saved
	// state restores the info dialog fields, title and refresh flags; a fresh launch reads
	// AutoPlayTrack instead. If the manager is idle, an expandable list is loaded from file;
	// otherwise the list is built straight from the resources and shown. If the manager is still
	// busy from before a rotation, its broadcast delivers the list and only the spinner is
	// restored.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio136566_activity_title);

		// Inflate the radio controls into the controls stub
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// View.NO_ID as the inflated id keeps the inflated layout's own root id.
			controlsStub.setInflatedId(View.NO_ID);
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
		// The list's size does not depend on its contents, which lets RecyclerView skip relayout
		// of the list itself when items change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppNames.getDefaultId(this);
		}

		boolean getTrackInfo = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			getTrackInfo = showingTrackInfo;
			// The key, spelled "LastBad7Html", must match the one onSaveInstanceState writes.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// An item saved in the middle of a fetch counts like a shown dialog for the playlist
			// load below.
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingTrackItem != null) {
				getTrackInfo = true;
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

			progressRequested = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Always false at creation, so from here only an explicit AutoPlayTrack index can start
		// playback.
		autoPlayPending = false;

		// See if the playlist manager is still loading or expanding (orientation change)
		// If not, see if we should load a playlist
		if (!Radio136566_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Radio136566_track_types,
					R.array.Radio136566_track_files);

			if (playlistExpandable)
			{
				// If the track info dialog is supposed to be shown, don't
				// expire the old cache
				needRefreshAction = true;
				loadPlaylist((showingTrackInfo || getTrackInfo) ? 0L : PLAYLIST_MAX_AGE_MILLISECS);
			}
			else
			{
				Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
				exp.path = "Radio136566/radio_playlist_408032_288282_136566";
				Playlist.PlaylistExpander tracks = exp.withResources(this,
						R.array.Radio136566_track_files,
						R.array.Radio136566_track_titles,
						R.array.Radio136566_track_descriptions,
						R.array.Radio136566_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getPlaylistMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();

				// Didn't load from network or file,
				// so just refresh the view here
				refreshTrackList();
			}
		}
		else {
			// After recreation the saved flags are kept; only a fresh start recomputes whether the
			// list is expandable.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Radio136566_track_types,
						R.array.Radio136566_track_files);

				needRefreshAction = playlistExpandable;
			}

			if (Radio136566_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}

		// Let the volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
		{
			// Remembers the display rotation at creation.
			rotation = display.getRotation();
		}

		applyThemeColors(-1);
	}

	// Dispatches on the group id set in onCreateTrackMenu, with the item id as the row index; an
	// item id of -1 goes to the superclass. Ringtone, notification and alarm first need
	// write-settings, then storage permission. Groups 11 to 19 cover playback and cache actions,
	// and return true whether or not their conditions held.
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();

		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		Intent intent;

		switch (item.getGroupId()) {
			case 1: {
				if (ringtoneEnabled) {
					// When settings can already be written, go straight to the storage check;
					// otherwise onActivityResult resumes at that check after the settings screen.
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_CODE_SET_RINGTONE, index);
					} else {
						requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, index);
					}
				}

				return true;
			}
			case 2: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_CODE_SET_NOTIFICATION, index);
					} else {
						requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION, index);
					}
				}

				return true;
			}
			case 3: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_CODE_SET_ALARM, index);
					} else {
						requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM, index);
					}
				}

				return true;
			}
			case 4: {
				if (shareEnabled) {
					intent = null;

					// Shares the row's "listening to" text; when there is no playlist or item, a
					// toast explains and nothing is sent.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null) {
							String shareMessage = buildNowPlayingText(audioItem);

							if (shareMessage.length() == 0) {
								shareMessage = getString(R.string.listening_to, AppNames.getName(this, appNameResId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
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
			}
			case 6: {
				// Stores the item first because onPrepareDialog reads pendingTrackItem when the
				// progress dialog is shown.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingTrackItem = audioItem;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}

				return true;
			}
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Download-then-play. A PendingIntent to the player carries the row index,
						// playlist id, manager prefix, title and a nested PendingIntent that
						// starts the manager's load of the JSON file. It goes to the cache
						// service, or to a DOWNLOAD intent when that service is not connected.
						// Each PendingIntent gets its own request code from IdGenerator, so
						// neither replaces the other.
						int startReqId = IdGenerator.next();
						Playlist pl = playlist;
						String title = audioItem.title;

						intent = new Intent("com.mivorio.dev288282.app408032.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", index);
						intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);

						if (pl != null) {
							intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_ID", pl.id);
						}

						intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_MANAGER_PREFIX",
								Radio136566_PlaylistManager.getPrefix());

						if (title != null && !title.isEmpty()) {
							intent.putExtra("com.mivorio.dev288282.app408032.extra.TITLE", title);
						}

						Intent loadPlaylistIntent = Radio136566_PlaylistManager.createLoadIntent(this, "Radio136566_playlist.json");
						intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this, startReqId, intent, 0);

						if (pendingIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY_INTENT", pendingIntent);

							startService(downloadIntent);
						}

						analyticsEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent(ANALYTICS_EVENT_CATEGORY_AUDIO, ANALYTICS_EVENT_ACTION_PLAY, "Radio136566");
					}
				}

				return true;
			}
			case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Plain download without autoplay, through the connected cache service or
						// else a DOWNLOAD intent.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
						} else {
							intent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", false);

							startService(intent);
						}
					}
				}

				return true;
			}
			case 13: {
				// Cancelling needs the connected cache service; without it the entry does nothing.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}

				return true;
			}
			case 14:
			case 15: {
				playTrack(index);

				analyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent(ANALYTICS_EVENT_CATEGORY_AUDIO, ANALYTICS_EVENT_ACTION_PLAY, "Radio136566");
				return true;
			}
			case 16: {
				// Pause and stop apply only when the row is the current track of the list the
				// service holds.
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = PLAYER_TYPE_STREAM;
					audioService.setAutoStart(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}

				return true;
			}
			case 17: {
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = PLAYER_TYPE_STREAM;
					audioService.setAutoStart(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				return true;
			}
			// If the row is the active track, playback stops and its cached progress resets to 0;
			// otherwise only the progress resets. The rows redraw only when something was reset.
			case 18: {
				boolean updateTimes = false;

				if (audioService != null && playlist != null) {
					boolean playlistIsActive = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

					if (playlistIsActive) {
						audioService.playerType = PLAYER_TYPE_STREAM;
						audioService.setAutoStart(false);
						audioService.stopPlayback();

						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(index), 0);
						}

						updateTimes = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(index), 0);
						updateTimes = true;
					}

					if (updateTimes) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							// Update the displayed times
							adapter.notifyDataSetChanged();
						}
					}
				}

				return true;
			}
			case 19: {
				// Deletes the cached copy through the connected cache service, or through a DELETE
				// intent otherwise.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(audioItem.uri);
						} else {
							intent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", audioItem.uri);

							startService(intent);
						}
					}
				}

				return true;
			}
			default:
				return super.onContextItemSelected(item);
		}
	}

	// Before API 23, writing system settings needs no runtime grant, so the result is true.
	private boolean canWriteSettings() {
		boolean result;

		if (Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}

		return result;
	}

	// Stores the request, then explains and opens the system write-settings screen for this
	// package. Its result comes to onActivityResult under REQUEST_CODE_WRITE_SETTINGS. The
	// negative button and cancel clear the pending request.
	private void requestWriteSettingsPermission(final int requestCode, final int value) {
		pendingRequestCode = requestCode;
		pendingRequestValue = value;

		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent i = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								i.setData(Uri.parse("package:com.mivorio.dev288282.app408032"));
								startActivityForResult(i, REQUEST_CODE_WRITE_SETTINGS);
								break;
							default:
								pendingRequestCode = -1;
								pendingRequestValue = -1;
								break;
						}
					}
				}
				,
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestValue = -1;
					}
				}
		);
	}

	// Last step before setRingtone. Without WRITE_EXTERNAL_STORAGE it asks the system, first
	// showing a rationale dialog when Android says one should be shown; the answer arrives in
	// onRequestPermissionsResult with the same code. With the permission already granted, it sets
	// the sound at once and clears the request.
	private void requestStoragePermission(final int requestCode, final int value) {
		pendingRequestCode = requestCode;
		pendingRequestValue = value;

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio136566.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										break;
									default:
										pendingRequestCode = -1;
										pendingRequestValue = -1;
										break;
								}
							}
						}
						,
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRequestValue = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			switch (requestCode) {
				case REQUEST_CODE_SET_RINGTONE:
					setRingtone(value, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_CODE_SET_NOTIFICATION:
					setRingtone(value, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_CODE_SET_ALARM:
					setRingtone(value, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingRequestCode = -1;
			pendingRequestValue = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Maps the request code back to a RingtoneManager type and uses the stored row index;
		// other codes go to the superclass. The pending request is cleared in every case, so a
		// denied permission leaves nothing behind.
		switch (requestCode) {
			case REQUEST_CODE_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_CODE_SET_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_CODE_SET_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestValue, RingtoneManager.TYPE_ALARM);
				}
				break;
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRequestCode = -1;
		pendingRequestValue = -1;
	}

	// Continues the chain after the settings screen by checking the grant directly rather than the
	// result code. If writing is now allowed and a request is pending, it moves on to the storage
	// check; otherwise the request is dropped.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingRequestValue != -1)
				{
					requestStoragePermission(pendingRequestCode, pendingRequestValue);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingRequestValue = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	// OK and Cancel share one click listener, which tells them apart by its which argument.
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	// Pins share to the action bar with its icon, or removes it. The refresh item is kept only
	// when needRefreshAction is set; a progress request made before the menu existed is shown now
	// that refreshMenuItem is available.
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressRequested)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean result = super.onCreateOptionsMenu(inflater, menu, true);
		return result;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	// The info dialog inflates its content into trackInfoView once, and onPrepareDialog refills it
	// on each show. OK or cancel clears showingTrackInfo so the dialog is not restored. The
	// progress dialog's cancel stops the metadata task and removes the dialog only if a task is
	// running.
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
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

				break;
			}
			case DIALOG_GET_TRACK_INFO: {
				ProgressDialog d = new ProgressDialog(this);
				d.setMessage(getString(R.string.getting_track_info));
				d.setIndeterminate(true);

				d.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;

							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});

				dialog = d;
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	// For DIALOG_TRACK_INFO, each section (artist, album, year, stream status, description) shows
	// its heading, divider and text only when its field is non-empty; otherwise all three are
	// hidden. The title falls back to a no-title string. For DIALOG_GET_TRACK_INFO, preparing the
	// dialog starts the fetch, so showing it is what triggers the work.
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo) {
					// Reset any changeable values
					if (trackInfoView != null) {
						TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

						if (titleView != null) {
							titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
									? trackInfoTitle : getString(R.string.track_has_no_title));
						}

						View heading = trackInfoView.findViewById(R.id.artist_heading);
						View line = trackInfoView.findViewById(R.id.artist_line);
						TextView infoView = (TextView) trackInfoView.findViewById(R.id.artist_text);

						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}

							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}

							if (infoView != null) {
								infoView.setText(trackInfoArtist);
								infoView.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}

							if (line != null) {
								line.setVisibility(View.GONE);
							}

							if (infoView != null) {
								infoView.setVisibility(View.GONE);
							}
						}

						heading = trackInfoView.findViewById(R.id.album_heading);
						line = trackInfoView.findViewById(R.id.album_line);
						infoView = (TextView) trackInfoView.findViewById(R.id.album_text);

						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}

							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}

							if (infoView != null) {
								infoView.setText(trackInfoAlbum);
								infoView.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}

							if (line != null) {
								line.setVisibility(View.GONE);
							}

							if (infoView != null) {
								infoView.setVisibility(View.GONE);
							}
						}

						heading = trackInfoView.findViewById(R.id.year_heading);
						line = trackInfoView.findViewById(R.id.year_line);
						infoView = (TextView) trackInfoView.findViewById(R.id.year_text);

						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}

							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}

							if (infoView != null) {
								infoView.setText(trackInfoYear);
								infoView.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}

							if (line != null) {
								line.setVisibility(View.GONE);
							}

							if (infoView != null) {
								infoView.setVisibility(View.GONE);
							}
						}

						heading = trackInfoView.findViewById(R.id.shoutcast_heading);
						line = trackInfoView.findViewById(R.id.shoutcast_line);
						infoView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}

							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}

							if (infoView != null) {
								infoView.setText(trackInfoShoutcast);
								infoView.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}

							if (line != null) {
								line.setVisibility(View.GONE);
							}

							if (infoView != null) {
								infoView.setVisibility(View.GONE);
							}
						}

						heading = trackInfoView.findViewById(R.id.description_heading);
						line = trackInfoView.findViewById(R.id.description_line);
						infoView = (TextView) trackInfoView.findViewById(R.id.description_text);

						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}

							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}

							if (infoView != null) {
								infoView.setText(trackInfoDescription);
								infoView.setVisibility(View.VISIBLE);

								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

								if (scrollView != null) {
									scrollView.post(new Runnable() {
										@Override
										public void run() {
											// Posted so the saved offset is applied after the new
											// description text has been laid out.
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}

							if (line != null) {
								line.setVisibility(View.GONE);
							}

							if (infoView != null) {
								infoView.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			case DIALOG_GET_TRACK_INFO: {
				final AudioItem item = pendingTrackItem;

				if (item != null) {
					// A live stream whose URL is not marked bad is queried for status metadata by
					// StreamInfoTask2. A known-bad one is shown at once with an empty StreamInfo,
					// which leaves only the item's own title and description.
					if (item.type.isLiveStream()) {
						if (isNewPlaylistUrl(item.uri)) {
							pendingTrackItem = item;

							// Get the details from the Shoutcast server metadata
							StreamInfoTask2.LoadListener streamListener = new StreamInfoTask2.LoadListener() {
								@Override
								public void onLoaded(StreamInfo info) {
									showTrackInfo(item, info);
								}

								// An unreachable or unreadable status page is not asked for again.
								@Override
								public void onError(String url, int code) {
									if (code == -1 || code == -3) {
										lastBadHtml = url;
									}
								}
							};

							StreamInfoTask2 task = new StreamInfoTask2(streamListener);
							trackInfoTask = task;
							task.execute(item.uri);
							break;
						}

						showTrackInfo(item, StreamInfo.empty());
						break;
					}

					// File items read their tags from an asset descriptor when the item is an
					// asset, otherwise from the URI through StreamInfoTask. The callback fills
					// every field, using the item's title when the tags have none.
					pendingTrackItem = item;

					// Get the details from the file's metadata
					TrackInfoCallback infoListener = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo trackInfo) {
							trackInfoTask = null;
							pendingTrackItem = null;

							removeDialog(DIALOG_GET_TRACK_INFO);

							trackInfoTitle = trackInfo != null && trackInfo.title.length() > 0 ? trackInfo.title : item.title;
							trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
							trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
							trackInfoYear = trackInfo != null ? trackInfo.year : "";
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;

							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}
					};

					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(infoListener);
						trackInfoTask = task;

						try {
							String assetName = item.uri;
							String folderName = playlist != null ? playlist.folder : null;

							// Assets sit under the playlist folder when one is set; for example,
							// folder "radio" and uri "a.mp3" open "radio/a.mp3".
							if (folderName != null && !"".equals(folderName)) {
								assetName = folderName + "/" + assetName;
							}

							AssetFileDescriptor afd = getAssets().openFd(assetName);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();

							trackInfoTask = null;
							pendingTrackItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GET_TRACK_INFO);

										trackInfoShoutcast = "";
										trackInfoTitle = item.title;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;

										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					} else {
						StreamInfoTask task = new StreamInfoTask(infoListener);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				} else {
					// No pending item: the progress dialog is removed on a later pass through the
					// handler, since this code runs inside showDialog.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GET_TRACK_INFO);
							}
						});
					}
				}

				break;
			}
			default:
				break;
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	// Cancels a running metadata task so it stops for a finished activity, and drops the service
	// reference.
	@Override
	protected void onDestroy()
	{
		// Be sure to cancel this
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	// Saves the list position and playback state each time the screen leaves the foreground.
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	// On return from the background, an expandable list follows the manager's last status:
	// EXPANDED expands again, and SAVED reloads the file if it is no older than a day. Other
	// states leave the list as it is.
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio136566_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
			}
		}
	}

	// Marks that this instance is being carried over a configuration change.
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	// Shuffle items change the mode without a toast and leave handled false, so the superclass
	// also sees them. Repeat items are handled only when there is a playlist. Refresh saves the
	// scroll position before expanding. Stop sends the stop action, and goto_current_track just
	// shows a toast. Any item left unhandled goes to the superclass.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.share:
				handled = true;
				String shareMessage = "";

				// Prefers the service's now-playing text, and for a remote item appends its URI.
				// Example: "Song X" on a remote item with uri u gives listening_to("Song X")
				// followed by " " and u. Otherwise the playlist's current item is used.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();

					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						shareMessage = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null && currentItem.isRemote()) {
						if (shareMessage.length() > 0) {
							shareMessage += " ";
						}

						shareMessage += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					shareMessage = buildNowPlayingText(currentItem);
				}

				if (shareMessage.length() == 0) {
					shareMessage = getString(R.string.listening_to, AppNames.getName(this, appNameResId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
				startActivity(intent);
				break;
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent(ANALYTICS_EVENT_CATEGORY_AUDIO, ANALYTICS_EVENT_ACTION_REFRESH, "Radio136566");
				handled = true;
				break;
			case R.id.stop:
				handled = true;

				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}

				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			default:
				break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				handled = true;
			} else {
				handled = false;
			}
		}

		return handled;
	}

	// Writes everything onCreate reads back, under the same keys. The info dialog's scroll offset
	// is taken from the live view only while the dialog shows; otherwise the key is absent and
	// onCreate reads 0.
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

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

		outState.putBoolean("StartProgressWhenActionReady", progressRequested);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	// Formats "title (album, artist, year)", leaving out empty parts, and drops the parentheses
	// when all three are empty. It then appends the URI for remote items; with no title, the URI
	// alone is used. Example: title "Morning Show", artist "A", no album or year, remote uri u
	// gives "Morning Show (A) u", wrapped in the listening_to string.
	private String buildNowPlayingText(AudioItem item) {
		String songText = "";

		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String title = item.title;

				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					title += " (";

					if (hasAlbum) {
						title += album;

						if (hasArtist) {
							title += ", " + artist;
						}

						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;

						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}

					title += ")";
				}

				if (item.isRemote()) {
					boolean hasTitle = title.length() > 0;

					if (hasTitle) {
						title += " ";
					}

					title += item.uri;
				}

				songText = title;
			} else if (item.uri != null && item.uri.length() > 0) {
				songText = item.uri;
			}
		}

		return getString(R.string.listening_to, songText);
	}

	// Play hands the list to the service and plays its current index, or 0 without a playlist.
	// Previous and next go to the service when it holds this list; otherwise they only move this
	// list's index and redraw the rows. Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat
	// cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
	@Override
	public void onClick(View v)
	{
		if (v != null) {
			int id = v.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_STREAM;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
					startService(intent);

					analyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent(ANALYTICS_EVENT_CATEGORY_AUDIO, ANALYTICS_EVENT_ACTION_PLAY, "Radio136566");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (v.getId() == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (v.getId() == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (v.getId() == R.id.indicator_shuffle) {
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (v.getId() == R.id.indicator_repeat) {
				// A null playlist or repeat mode counts as OFF, so the first press turns on
				// ONE_TRACK.
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
						? playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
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

	// Reuses one Toast, so rapid presses change its text instead of stacking toasts.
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

	// Supplies the shared audio layout; onCreate inflates the radio controls into its stub.
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// True unless the telephony service reports PHONE_TYPE_NONE. A missing service is treated as
	// GSM, that is, as having a phone. It gates the ringtone entry and setRingtone's ringtone
	// type.
	private boolean hasPhone() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		int phoneType;

		if (manager != null) {
			phoneType = manager.getPhoneType();
		} else {
			phoneType = TelephonyManager.PHONE_TYPE_GSM;
		}

		return phoneType != TelephonyManager.PHONE_TYPE_NONE;
	}

	// Left empty, so the superclass version of this callback is not run.
	@Override
	protected void onUserLeaveHint()
	{
	}
}
