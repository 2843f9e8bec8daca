/*
 * Shows a fixed radio playlist, plays it through a bound AudioService and offers per-track
 * actions: track information, sharing, setting a ringtone, notification or alarm sound, and cache
 * operations. The playlist is built from resource arrays in onCreate, or loaded and expanded by
 * Radio78587_PlaylistManager, which returns it through a static slot and a broadcast;
 * applyPlaylist pushes it into the service and updatePlaylistView shows it. onStart binds the
 * service and registers three local receivers, and onStop undoes both, so playback updates reach
 * the screen only in between. Two pending-permission fields carry a chosen sound action across
 * dialogs, system screens and their callbacks.
 */
package com.mivorio.dev288282.app408032;

import android.app.Dialog;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * The activity is its own click listener for the play, pause and stop buttons, and it receives row
 * clicks and row context menus from PlaylistAdapter. Other view clicks that reach onClick (prev,
 * next, shuffle and repeat indicators) are matched by view id in the same method.
 */
public class Radio78587 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackMenuListener
{
	private static boolean defaultFlag = true;
	/**
	 * Shared by every instance and created once in the static initializer; isParentReachable asks
	 * it whether the parent screen can be reached with the "material" key.
	 */
	private static ParentChecker parentChecker;

	/**
	 * Stays -1 until onCreate fills it from AppNames.getDefaultId; share texts use it to look up
	 * the app name when no track text is available.
	 */
	int themeId;
	/**
	 * Only written when onToolbarSwatchReady gets a swatch other than -1, and then used as the
	 * background of the music controls bar.
	 */
	private int toolbarColor;

	/**
	 * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
	 * in instance state, restored in onCreate, and compared with the no_track string to decide
	 * whether a stop should blank the title.
	 */
	private String statusText;

	/**
	 * Taken from the binder's serviceRef in onServiceConnected and set to null in onDestroy.
	 * Nearly every use checks it for null first, because clicks and broadcasts can arrive before
	 * the connection completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	/**
	 * Only set by cacheServiceConnection. When it is null, the cache actions in
	 * onContextItemSelected fall back to starting AudioCacheService with an intent carrying the
	 * track uri instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheLoader cacheHelper;
	/**
	 * Cancelled and cleared in onStop so a running reconciliation cannot post a list refresh after
	 * the activity stops.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * The inflated content of dialog 2, kept so onPrepareDialog can fill its rows and
	 * onSaveInstanceState can read its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog. It is saved with instance state, reapplied
	 * by a post in onPrepareDialog, and reset to 0 each time new information is shown.
	 */
	int trackInfoScrollY;
	/**
	 * These six strings are what onPrepareDialog copies into the info dialog; a null or empty
	 * value hides that row's heading, divider line and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose information is being fetched while progress dialog 3 is up. It is saved as a
	 * parcelable, and a non-null value on restore makes onCreate treat the info flow as still
	 * running.
	 */
	AudioItem pendingTrack;
	/**
	 * The running info fetch; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * Uri of the last live stream whose status lookup failed. hasChangedHtml compares against it
	 * so reopening info for the same stream goes straight to the empty result; it is saved under
	 * the key LastBad7Html.
	 */
	volatile String lastFailedHtml;

	/**
	 * True when the track resource arrays have to be expanded by the playlist manager. Only then
	 * is the playlist saved in onStop and reloaded or re-expanded in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, track 0 starts as soon as both the playlist and the service exist;
	 * onServiceConnected and updatePlaylistView consume it.
	 */
	private boolean autoPlayPending;
	private boolean configChanging;
	/**
	 * Action code (1 ringtone, 2 notification, 3 alarm) and track index held while a permission
	 * dialog, the write-settings screen or a permission request is open. Both are -1 when nothing
	 * is pending, and each answer path resets both.
	 */
	private int pendingPermissionAction;
	private int pendingPermissionType;

	private MenuItem refreshMenuItem;
	/**
	 * Records that a refresh started before the options menu existed, so onCreateOptionsMenu can
	 * expand the refresh indicator once the item is available. It is also saved in instance state.
	 */
	private boolean progressStarted;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
	 * is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Starts as STREAM and is reread from PodcastPreferences in each onStart.
	 */
	private PlayerType playbackSource;
	/**
	 * One reused Toast, so a quick series of shuffle or repeat changes replaces the shown text
	 * instead of queueing several toasts.
	 */
	private Toast toast;
	boolean showingTrackInfo;
	/**
	 * Both start at the same fixed sentinel value and are replaced by applyThemeColors, which
	 * onCreate calls with -1.
	 */
	private int themeColor;
	private int accentColor;
	/**
	 * serviceBinding means bindService was requested and serviceBound that the connection arrived.
	 * onStart checks both so a second bind is not issued while one is still pending.
	 */
	private boolean serviceBinding;
	private boolean serviceBound;

	/**
	 * Feature switches for the context menu: ringtone and notification keep Java's default false,
	 * alarm starts false and share starts true. The menu builder and onContextItemSelected both
	 * check them, so an entry that is off neither appears nor runs.
	 */
	private boolean ringtoneEnabled, notificationEnabled, alarmEnabled, shareEnabled;
	/**
	 * When true, the options menu shows the share item permanently in the toolbar with its own
	 * icon; when false, the item is removed.
	 */
	private boolean shareAction;

	private TextView currentTimeView;
	/**
	 * Current phase of the blink: true means the next tick makes the time label visible.
	 */
	private boolean blinkVisible;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private SeekBar seekBar;

	private TextView trackTitleView;
	/**
	 * Created on the thread that constructs the activity, so posts from the info task callbacks
	 * run on the main thread where dialogs may be shown and removed.
	 */
	private final Handler handler = new Handler();
	private Playlist playlist;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
	 * means none. It is cleared once used so a reconnect does not replay it.
	 */
	private int autoPlayTrack;

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Rotation of the default display recorded in onCreate; -1 until then.
	 */
	private int displayRotation;

	/**
	 * Yields "radio_event"; the lowercase call turns "Radio" into "radio".
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	static
	{
		parentChecker = new ParentChecker();
	}

	/**
	 * Sets every sentinel to -1 and builds the callbacks here; the callbacks capture the activity
	 * and only touch views after they exist.
	 */
	public Radio78587()
	{
		this.themeId = -1;
		this.displayRotation = -1;
		this.pendingPermissionAction = -1;
		this.pendingPermissionType = -1;
		this.playbackSource = PlayerType.STREAM;
		this.toast = null;
		this.themeColor = -536870913;
		this.accentColor = -536870913;
		this.serviceBinding = false;
		this.serviceBound = false;
		this.alarmEnabled = false;
		this.shareEnabled = true;
		this.shareAction = true;
		this.blinkVisible = false;
		// Toggles the current time label while playback is paused
		this.blinkTimer = new BlinkTimer(new Runnable()
		{
			@Override
			public final void run()
			{
				// The tick does nothing until the time label has been looked up. It alternates the
				// label between VISIBLE (0) and INVISIBLE (4); INVISIBLE keeps the label's space,
				// so the controls do not shift while it blinks.
				if (Radio78587.this.currentTimeView != null)
				{
					final TextView view;
					int visibility;
					if (Radio78587.this.blinkVisible)
					{
						view = Radio78587.this.currentTimeView;
						visibility = 0;
					}
					else
					{
						view = Radio78587.this.currentTimeView;
						visibility = 4;
					}
					view.setVisibility(visibility);
					Radio78587.this.blinkVisible = !Radio78587.this.blinkVisible;
				}
			}
		});
		this.autoPlayTrack = -1;
		this.audioServiceConnection = new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(final ComponentName componentName, final IBinder binder)
			{
				// The binder is expected to be the app's ServiceBinder; the service is read
				// through its serviceRef field.
				Radio78587.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
				Radio78587.this.serviceBound = true;
				Radio78587.this.refreshPlaybackUi();
				// A playlist that was paused before the activity came back starts blinking at
				// once, because no STATE_CHANGED broadcast will arrive to do it.
				if (Radio78587.this.audioService != null && Radio78587.this.isPlaylistPlaying() && Radio78587.this.audioService.getState() == AudioService.PlaybackState.Paused)
				{
					Radio78587.this.startBlink();
				}
				if (Radio78587.this.playlist != null && Radio78587.this.audioService != null)
				{
					final Playlist servicePlaylist = Radio78587.this.audioService.getPlaylist();
					// A service with no playlist, or an empty one, takes this activity's playlist
					// without starting playback, so later controls act on this list.
					if (servicePlaylist == null || servicePlaylist.size() == 0)
					{
						Radio78587.this.audioService.setPlaylist(Radio78587.this.playlist);
						Radio78587.this.audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
						Radio78587.this.audioService.setAutoStart(false);
					}
					else if (Radio78587.this.playlist.matches(servicePlaylist))
					{
						// When the service already holds an equivalent playlist, the activity
						// adopts the service's instance so its current index and state stay
						// shared, and the adapter is pointed at the same object.
						Radio78587.this.playlist = servicePlaylist;
						Radio78587.this.audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
						Radio78587.this.audioService.setAutoStart(false);
						final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Radio78587.this.playlistView.getAdapter();
						if (playlistAdapter != null)
						{
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
					// An explicit index from the launching intent wins over the plain autoplay
					// flag. For example, AutoPlayTrack 2 calls playTrack(2); both markers are then
					// cleared so the next connection does not start playback again.
					if (Radio78587.this.autoPlayTrack >= 0)
					{
						Radio78587.this.playTrack(Radio78587.this.autoPlayTrack);
						Radio78587.this.autoPlayTrack = -1;
						Radio78587.this.autoPlayPending = false;
					}
					else if (Radio78587.this.autoPlayPending)
					{
						Radio78587.this.playTrack(0);
						Radio78587.this.autoPlayPending = false;
					}
				}
			}

			@Override
			public final void onServiceDisconnected(final ComponentName componentName)
			{
				// Only the bound flag is cleared; the audioService reference stays until
				// onDestroy.
				Radio78587.this.serviceBound = false;
			}
		};
		this.cacheServiceConnection = new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(final ComponentName componentName, final IBinder binder)
			{
				Radio78587.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
				Radio78587.this.cacheBound = true;
				// The cache service switches to its shared file first and then loads this screen's
				// own cache file, so both are read before any cache action.
				Radio78587.this.audioCacheService.switchFile("audio_cache.dat");
				Radio78587.this.audioCacheService.loadFile("Radio78587_cache.dat");
			}

			@Override
			public final void onServiceDisconnected(final ComponentName componentName)
			{
				Radio78587.this.cacheBound = false;
				// Losing the cache connection also drops the cache helper built on it.
				Radio78587.this.cacheHelper = null;
			}
		};
		// Runs on the main thread through a view post. It reads the service position, shows it,
		// and reposts itself one second later only while the service is playing, so pausing or
		// stopping ends the loop without an explicit cancel.
		this.progressTicker = new Runnable()
		{
			@Override
			public final void run()
			{
				if (Radio78587.this.audioService != null)
				{
					if (Radio78587.this.seekBar != null)
					{
						final int position = Radio78587.this.audioService.getPosition();
						// A position of -1 means the service has none; the label then shows 0:00
						// instead of a formatted time.
						if (position != -1)
						{
							Radio78587.this.seekBar.setProgress(position);
							Radio78587.this.setCurrentTimeText(TimeFormatter.format(position));
						}
						else
						{
							Radio78587.this.seekBar.setProgress(position);
							Radio78587.this.setCurrentTimeText("0:00");
						}
						if (Radio78587.this.audioService.isPlaying())
						{
							Radio78587.this.seekBar.postDelayed(Radio78587.this.progressTicker, 1000L);
						}
					}
					else
					{
						// Without a seek bar only the time label is updated, and the next tick is
						// posted on the label instead.
						final int position = Radio78587.this.audioService.getPosition();
						if (position != -1)
						{
							Radio78587.this.setCurrentTimeText(TimeFormatter.format(position));
						}
						else
						{
							Radio78587.this.setCurrentTimeText("0:00");
						}
						if (Radio78587.this.audioService.isPlaying())
						{
							Radio78587.this.currentTimeView.postDelayed(Radio78587.this.progressTicker, 1000L);
						}
					}
				}
			}
		};
	}

	/**
	 * Builds the share text for a track. With a title, present tags follow in brackets: title
	 * Jazz, artist A and year 1999 give "Jazz (A, 1999)". Remote tracks get their uri after a
	 * space. Without a title only the uri is used, and a track with neither gives an empty
	 * description. The result always goes through the listening_to format string.
	 */
	private String describeItem(final AudioItem audioItem)
	{
		String description = "";
		if (audioItem != null)
		{
			if (audioItem.title == null || audioItem.title.length() <= 0)
			{
				final String uri = audioItem.uri;
				if (uri != null && uri.length() > 0)
				{
					description = audioItem.uri;
				}
			}
			else
			{
				String text = audioItem.title;
				final String artist = audioItem.artist;
				final String album = audioItem.album;
				final String year = audioItem.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					text += " (";
					if (hasArtist)
					{
						text += artist;
						if (hasAlbum)
						{
							text += ", " + album;
						}
						if (hasYear)
						{
							text = text + ", " + year;
						}
					}
					else if (hasAlbum)
					{
						text += album;
						if (hasYear)
						{
							text = text + ", " + year;
						}
					}
					else if (hasYear)
					{
						text += year;
					}
					text += ")";
				}
				String result = text;
				if (audioItem.isRemote())
				{
					if (text.length() > 0)
					{
						text += " ";
					}
					result = text + audioItem.uri;
				}
				description = result;
			}
		}
		return this.getString(R.string.listening_to, new Object[] { description });
	}

	/**
	 * Used when the app may not yet write system settings. The action and track index are stored,
	 * the user is asked, and OK (-1) opens the system write-settings screen for this package with
	 * request code 50; Cancel (-2), any other button or dismissing clears the pending pair.
	 */
	private void applyAfterSettingsPermission(final int pendingPermissionAction, final int pendingPermissionType)
	{
		this.pendingPermissionAction = pendingPermissionAction;
		this.pendingPermissionType = pendingPermissionType;
		this.showChoiceDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(final DialogInterface dialogInterface, final int which)
			{
				switch (which)
				{
					case -2:
					{
						Radio78587.this.pendingPermissionAction = -1;
						Radio78587.this.pendingPermissionType = -1;
						break;
					}
					case -1:
					{
						final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev288282.app408032"));
						// The answer comes back through onActivityResult, which checks
						// canWriteSettings again before going on to the storage permission step.
						Radio78587.this.startActivityForResult(intent, 50);
						break;
					}
					default:
					{
						Radio78587.this.pendingPermissionAction = -1;
						Radio78587.this.pendingPermissionType = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(final DialogInterface dialogInterface)
			{
				Radio78587.this.pendingPermissionAction = -1;
				Radio78587.this.pendingPermissionType = -1;
			}
		});
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping what is playing. If the service
	 * holds a list that matches neither the current nor the new playlist, it returns without
	 * touching the service. If it matches only the new one, the current position is carried over
	 * from the service, then the service's playback state is copied and the new list installed.
	 */
	private void applyPlaylist(final Playlist playlist)
	{
		if (this.audioService != null && playlist != null)
		{
			final Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (!servicePlaylist.matches((Object) this.playlist))
				{
					if (!servicePlaylist.matches(playlist))
					{
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only when the item there is the one it is
					// playing; otherwise the playing item is searched in the new list by identity
					// and then by uri, and -1 leaves the current index unchanged.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))
					{
						final AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = playlist.indexOf(currentItem);
							if (index == -1)
							{
								index = playlist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (playlist.isValidIndex(index))
					{
						playlist.setCurrentIndex(index);
					}
				}
				playlist.playbackState = this.audioService.getState();
			}
			this.audioService.setPlaylist(playlist);
			this.audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
		}
	}

	/**
	 * A color of -1 means take the text color of the toolbar theme; if that theme attribute is
	 * missing, themeColor keeps its previous value. The accent color is derived from the same
	 * themed context with themeColor as fallback, and themeColor tints the play, pause and stop
	 * icons and the title and time text.
	 */
	private void applyThemeColors(int color)
	{
		if (color == -1)
		{
			final int attrResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (attrResId != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attrResId));
				this.themeColor = color;
			}
		}
		else
		{
			this.themeColor = color;
		}
		this.accentColor = this.themeColor;
		final int attrResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (attrResId != 0)
		{
			this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attrResId), this.themeColor);
		}
		final ImageView playIcon = (ImageView) this.findViewById(R.id.play);
		if (playIcon != null)
		{
			playIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseIcon = (ImageView) this.findViewById(R.id.pause);
		if (pauseIcon != null)
		{
			pauseIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView titleText = (TextView) this.findViewById(R.id.track_title);
		if (titleText != null)
		{
			titleText.setTextColor(this.themeColor);
		}
		final TextView timeText = (TextView) this.findViewById(R.id.time_current);
		if (timeText != null)
		{
			timeText.setTextColor(this.themeColor);
		}
		final ImageView stopIcon = (ImageView) this.findViewById(R.id.stop);
		if (stopIcon != null)
		{
			stopIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Second step of setting a sound, after write-settings access. With storage permission already
	 * granted the sound is set at once and the pending pair cleared; otherwise the permission is
	 * requested with the action code as request code, so onRequestPermissionsResult's cases 1 to 3
	 * map back to the same action.
	 */
	private void applyWithPermission(final int action, final int trackIndex)
	{
		this.pendingPermissionAction = action;
		this.pendingPermissionType = trackIndex;
		// A result other than 0 (PERMISSION_GRANTED) means storage access is missing.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
		{
			// If the system says an explanation is due, the app's own dialog is shown first and
			// the request only follows its OK button.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				this.showChoiceDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int which)
					{
						switch (which)
						{
							default:
							{
								Radio78587.this.pendingPermissionAction = -1;
								Radio78587.this.pendingPermissionType = -1;
								break;
							}
							case -2:
							{
								Radio78587.this.pendingPermissionAction = -1;
								Radio78587.this.pendingPermissionType = -1;
								break;
							}
							case -1:
							{
								// The pending action, read back from its field, serves as the
								// request code.
								ActivityCompat.requestPermissions(Radio78587.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio78587.this.pendingPermissionAction);
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(final DialogInterface dialogInterface)
					{
						Radio78587.this.pendingPermissionAction = -1;
						Radio78587.this.pendingPermissionType = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, action);
		}
		else
		{
			// Action codes differ from sound types for the alarm: action 3 becomes
			// setSoundAs(index, 4), the value soundTypeResId expects for the alarm sound.
			switch (action)
			{
				case 1:
				{
					this.setSoundAs(trackIndex, 1);
					break;
				}
				case 2:
				{
					this.setSoundAs(trackIndex, 2);
					break;
				}
				case 3:
				{
					this.setSoundAs(trackIndex, 4);
					break;
				}
			}
			this.pendingPermissionAction = -1;
			this.pendingPermissionType = -1;
		}
	}

	/**
	 * Before API 23 there is no runtime check for writing system settings, so the answer is true.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
	}

	/**
	 * Fills the info fields from a stream status. With a song title the heading becomes the item
	 * title, a blank line and the song title; the status text lists online or offline state,
	 * current and unique listeners, peak, maximum and bitrate, one per line. Artist, album and
	 * year are emptied so their rows are hidden.
	 */
	static void fillTrackInfo(final Radio78587 activity, final AudioItem audioItem, final StreamInfo streamInfo)
	{
		String trackInfoShoutcast;
		// StreamInfo.empty() is compared by identity; a null status or that shared empty instance
		// yields only the item title and description.
		if (streamInfo != null && streamInfo != StreamInfo.empty())
		{
			final String property = System.getProperty("line.separator");
			if (streamInfo.getSongTitle().length() > 0)
			{
				activity.trackInfoTitle = audioItem.title + property + property + streamInfo.getSongTitle();
			}
			else
			{
				activity.trackInfoTitle = audioItem.title;
			}
			trackInfoShoutcast = activity.getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + property + activity.getString(R.string.metadata_current_listeners, new Object[] { streamInfo.currentListeners, streamInfo.uniqueListeners }) + property + activity.getString(R.string.metadata_peak_listeners, new Object[] { streamInfo.peakListeners }) + property + activity.getString(R.string.metadata_max_listeners, new Object[] { streamInfo.maxListeners }) + property + activity.getString(R.string.metadata_bitrate, new Object[] { streamInfo.bitrate });
		}
		else
		{
			activity.trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		}
		activity.trackInfoShoutcast = trackInfoShoutcast;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = audioItem.description;
	}

	private Playlist.ShuffleMode getPlaylistOrder()
	{
		// The playlist's mode, else the service's, else SEQUENTIAL
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null)
		{
			if (this.playlist != null)
			{
				return this.playlist.shuffleMode;
			}
			if (this.audioService != null)
			{
				return this.audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * A preferences file shared under the AudioActivity name that holds PLAYLIST_MODE and
	 * REPEAT_MODE. It is separate from getPreferences(0), where this screen keeps its list
	 * position and track state.
	 */
	private SharedPreferences getPlaylistPrefs()
	{
		return this.getSharedPreferences("com.mivorio.dev288282.app408032.AudioActivity", MODE_PRIVATE);
	}

	private boolean hasChangedHtml(final String uri)
	{
		// A null uri gives false, so no status lookup is started for a stream without an address.
		return uri != null && !uri.equals(this.lastFailedHtml);
	}

	private boolean hasTelephony()
	{
		final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
		// Phone type 0 is PHONE_TYPE_NONE, as on a tablet without a cellular radio. A missing
		// TelephonyManager is counted as having telephony.
		return telephonyManager == null || telephonyManager.getPhoneType() != 0;
	}

	private boolean isPlaylistPlaying()
	{
		// True when the service holds a playlist matching this one, whatever its playback state;
		// broadcasts and button states are ignored for other lists.
		return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
	}

	static boolean isCachedFile(final Radio78587 activity, final String path)
	{
		// Static so CacheSyncTask can call it from its background thread. It maps the cache file
		// name to the cache service's path and checks the file on disk, so an empty name or no
		// cache service gives false without disk access.
		return activity.audioCacheService != null && path != null && path.length() > 0 && new File(activity.audioCacheService.getCachedPath(path)).exists();
	}

	/**
	 * Asks the playlist manager to load the saved JSON copy. onCreate and onRestart pass 86400000
	 * ms (24 hours) as the age limit, and onCreate passes 0 when the info dialog is open or being
	 * restored. The answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(final long maxAgeMillis)
	{
		final Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio78587.PlaylistManager.action.LOAD", null, this, Radio78587_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio78587_playlist.json");
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	/**
	 * Redraws the controls from the service, only while the service holds this playlist. The title
	 * is rewritten only when the cached title view is null, which is the case after onStop or
	 * playTrack. The ticker is removed before it is posted, so at most one tick is queued on the
	 * time label.
	 */
	private void refreshPlaybackUi()
	{
		if (this.audioService != null && this.isPlaylistPlaying())
		{
			if (this.audioService.hasTrack())
			{
				if (this.trackTitleView == null)
				{
					this.setTrackTitle(this.audioService.getNowPlayingText());
				}
				final int position = this.audioService.getPosition();
				this.setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (this.audioService.isPlaying() && this.currentTimeView != null)
				{
					this.currentTimeView.removeCallbacks(this.progressTicker);
					this.currentTimeView.postDelayed(this.progressTicker, 1000L);
				}
			}
			else
			{
				this.setCurrentTimeText("0:00");
			}
			this.updatePlayPauseButtons(this.audioService.isPlaying());
		}
	}

	/**
	 * Rebuilds the playlist from the resource arrays. An empty playlist with this screen's path,
	 * order and owner is placed in the manager's static slot, and the intent names the arrays to
	 * expand into it. The manager saves the result and answers with PLAYLIST_EXPANDED, which fills
	 * the list and stops the indicator started here.
	 */
	private void refreshPlaylist()
	{
		final Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio78587.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio78587_PlaylistManager.class);
		final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio78587/radio_playlist_408032_288282_78587";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = this.getPlaylistOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = this.getClass().getName();
		Radio78587_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID", R.array.Radio78587_track_files);
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio78587_track_titles);
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio78587_track_descriptions);
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio78587_track_types);
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio78587_playlist.json");
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefreshIndicator();
	}

	private void resetSeekBar()
	{
		if (this.seekBar == null)
		{
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}
		if (this.seekBar != null)
		{
			this.seekBar.setProgress(0);
		}
		this.setCurrentTimeText("0:00");
	}

	/**
	 * Visibility is set back to VISIBLE so a blink stopped in its hidden phase does not leave the
	 * time label invisible.
	 */
	private void stopBlink()
	{
		if (this.blinkTimer != null && this.currentTimeView != null)
		{
			this.blinkTimer.stop();
			this.currentTimeView.setVisibility(0);
		}
	}

	/**
	 * The playlist is put in the manager's static slot before the service starts, because the SAVE
	 * intent only carries the file name.
	 */
	private void savePlaylist()
	{
		final Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio78587.PlaylistManager.action.SAVE", null, this, Radio78587_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio78587_playlist.json");
		Radio78587_PlaylistManager.setLoadedPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * Stores the first fully visible row, with -1 turned into 0 when no row is fully visible, plus
	 * the playback state and current index. commit writes synchronously, which matters because
	 * onPause calls this before the process may be killed.
	 */
	private void savePlaylistState()
	{
		if (this.layoutManager != null)
		{
			int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstCompletelyVisibleItemPosition == -1)
			{
				firstCompletelyVisibleItemPosition = 0;
			}
			final SharedPreferences preferences = this.getPreferences(0);
			if (preferences != null)
			{
				final SharedPreferences.Editor edit = preferences.edit();
				if (edit != null)
				{
					edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
					if (this.playlist != null)
					{
						edit.putString("playerState", this.playlist.playbackState.name());
						edit.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	private void setCurrentTimeText(final String text)
	{
		if (this.currentTimeView == null)
		{
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null)
		{
			this.currentTimeView.setText(text);
		}
	}

	/**
	 * Sets the order on both the activity's playlist and the service's, which can be different
	 * objects, then persists the enum name so a rebuilt playlist starts with the same order
	 * through getPlaylistOrder. An empty or null message shows no toast.
	 */
	private void setPlaylistOrder(final Playlist.ShuffleMode shuffleMode, final String message)
	{
		if (this.playlist != null)
		{
			this.playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist = null;
		if (this.audioService != null)
		{
			servicePlaylist = this.audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
		}
		final SharedPreferences playlistPrefs = this.getPlaylistPrefs();
		if (playlistPrefs != null)
		{
			final SharedPreferences.Editor edit = playlistPrefs.edit();
			if (edit != null)
			{
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			this.showToast(message);
		}
	}

	/**
	 * Same pattern as the order setter, but the service gets the mode through its setter and the
	 * name is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message)
	{
		if (this.audioService != null)
		{
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null)
		{
			this.playlist.repeatMode = repeatMode;
		}
		final SharedPreferences playlistPrefs = this.getPlaylistPrefs();
		if (playlistPrefs != null)
		{
			final SharedPreferences.Editor edit = playlistPrefs.edit();
			if (edit != null)
			{
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			this.showToast(message);
		}
	}

	/**
	 * trackIndex is the playlist index and soundType the sound type (1, 2 or 4). External storage
	 * must be mounted, the index valid and the track not a live stream. A ringtone also needs
	 * telephony.
	 * SetRingtoneService does the work and answers with RINGTONE_SET or ERROR broadcasts.
	 */
	private void setSoundAs(int trackIndex, final int soundType)
	{
		// "mounted" is the value of Environment.MEDIA_MOUNTED; otherwise a toast names the sound
		// type that cannot be set.
		if ("mounted".equals(Environment.getExternalStorageState()))
		{
			if (this.playlist != null)
			{
				AudioItem item;
				if (this.playlist.isValidIndex(trackIndex))
				{
					item = this.playlist.getItem(trackIndex);
				}
				else
				{
					item = null;
				}
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// Toast duration 1 is LENGTH_LONG. A live stream has no file to copy, so
						// it is refused before any service work.
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.soundTypeName(soundType) }), 1).show();
					}
					else if (!this.hasTelephony() && soundType == 1)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
					}
					else
					{
						// The item, the playlist folder and the sound type travel in the intent,
						// so the service needs no access to this activity.
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_TYPE", soundType);
						this.startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, 1).show();
			}
		}
		else
		{
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.soundTypeName(soundType) }), 1).show();
		}
	}

	private void setTrackTitle(final String title)
	{
		// statusText is updated even when the view is missing, so the title survives into saved
		// state and a later lookup.
		this.statusText = title;
		if (this.trackTitleView == null)
		{
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null)
		{
			this.trackTitleView.setText(title);
		}
	}

	private void showChoiceDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener)
	{
		// The same listener serves both buttons and tells them apart by the button value (-1
		// positive, -2 negative); back or an outside touch goes to the cancel listener.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	private void showToast(final String message)
	{
		if (message != null && message.length() > 0)
		{
			if (this.toast == null)
			{
				// Created once with empty text and duration 0 (LENGTH_SHORT), then reused with new
				// text each time.
				this.toast = Toast.makeText(this, "", 0);
			}
			if (this.toast != null)
			{
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * Ends the info fetch. The task and pending track are cleared at once, so a later cancel of
	 * the progress dialog finds nothing to stop; the dialog work is posted to the handler so a
	 * callback from a worker thread does not touch dialogs directly.
	 */
	private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo)
	{
		this.infoTask = null;
		this.pendingTrack = null;
		if (this.handler != null)
		{
			this.handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// The progress dialog is removed rather than dismissed, so onCreateDialog
					// builds it again for the next fetch.
					Radio78587.this.removeDialog(3);
					fillTrackInfo(Radio78587.this, audioItem, streamInfo);
					Radio78587.this.trackInfoScrollY = 0;
					Radio78587.this.showingTrackInfo = true;
					Radio78587.this.showDialog(2);
					Radio78587.this.hasChangedHtml(audioItem.uri);
				}
			});
		}
	}

	private void startBlink()
	{
		if (this.blinkTimer != null)
		{
			this.blinkTimer.start();
		}
	}

	/**
	 * Collapses the refresh item's action view and clears the deferred flag so a later menu
	 * creation does not restart the indicator.
	 */
	private void stopRefreshIndicator()
	{
		if (this.refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.progressStarted = false;
	}

	private String soundTypeName(final int soundType)
	{
		return this.getString(this.soundTypeResId(soundType));
	}

	/**
	 * Maps a sound type to its label: 1 ringtone, 2 notification sound, 4 alarm sound. Any other
	 * value, such as an action code 3 passed by mistake, throws IllegalArgumentException.
	 */
	private int soundTypeResId(final int soundType)
	{
		switch (soundType)
		{
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
			case 1:
			{
				return R.string.ringtone;
			}
			case 2:
			{
				return R.string.notification_sound;
			}
			case 4:
			{
				return R.string.alarm_sound;
			}
		}
	}

	/**
	 * If the menu exists the indicator expands now; otherwise progressStarted asks
	 * onCreateOptionsMenu to expand it once the refresh item is found.
	 */
	private void startRefreshIndicator()
	{
		if (this.refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.progressStarted = false;
		}
		else
		{
			this.progressStarted = true;
		}
	}

	/**
	 * Selects a track and asks the service to play it. The index is set on the playlist even when
	 * no item or service is available, so the selection still moves. The item is read through the
	 * adapter, so playlistView must already be set by onCreate.
	 */
	private void playTrack(final int trackIndex)
	{
		if (this.playlist != null)
		{
			this.playlist.setCurrentIndex(trackIndex);
		}
		AudioItem item = null;
		final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.playlistView.getAdapter();
		if (playlistAdapter != null)
		{
			item = playlistAdapter.getItem(trackIndex);
		}
		if (item != null && this.audioService != null)
		{
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
			this.audioService.setAutoStart(false);
			// The play intent targets the service's own class and action and carries the index;
			// TRACK_INDEX is the only extra.
			final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", trackIndex);
			this.startService(intent);
			// Clearing the cached title view makes the next refreshPlaybackUi rewrite the title
			// from the service.
			this.trackTitleView = null;
			if (!this.serviceBound)
			{
				this.serviceBinding = true;
				// When not bound yet, the same intent is used to bind; flag 1 is BIND_AUTO_CREATE,
				// and the connection callback then refreshes the screen.
				this.bindService(intent, this.audioServiceConnection, 1);
			}
			else
			{
				this.refreshPlaybackUi();
			}
		}
	}

	private void updatePlayPauseButtons(final boolean playing)
	{
		// Pause shows only while the service plays this playlist; any other case shows play.
		// Exactly one of the two is visible, the other GONE.
		final boolean playlistPlaying = this.isPlaylistPlaying();
		boolean showPause = false;
		if (playing && playlistPlaying)
		{
			showPause = true;
		}
		if (this.playButton == null)
		{
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null)
		{
			if (showPause)
			{
				this.playButton.setVisibility(View.GONE);
			}
			else
			{
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null)
		{
			if (showPause)
			{
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
	 * saved by savePlaylistState. Autoplay runs only when the service is stopped, or paused on
	 * another playlist, so a track of this list that is already playing or paused is not
	 * restarted.
	 */
	private void updatePlaylistView()
	{
		if (this.playlistView != null)
		{
			if (this.playlistView.getAdapter() == null)
			{
				this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio78587));
			}
			else
			{
				final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.playlistView.getAdapter();
				if (playlistAdapter != null)
				{
					playlistAdapter.setPlaylist(this.playlist);
				}
			}
			final SharedPreferences preferences = this.getPreferences(0);
			if (preferences != null)
			{
				final int listIndex = preferences.getInt("listIndex", 0);
				if (this.layoutManager != null)
				{
					this.layoutManager.scrollToPosition(listIndex);
				}
			}
			if (this.playlist != null && this.audioService != null)
			{
				if (this.autoPlayTrack >= 0)
				{
					final boolean sameList = this.playlist.matches(this.audioService.getPlaylist());
					if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameList))
					{
						this.playTrack(this.autoPlayTrack);
					}
					// The requested index is consumed whether or not it was played, so a later
					// update of the list does not start it.
					this.autoPlayTrack = -1;
				}
				else
				{
					// Without an index or the autoplay flag there is nothing to start.
					if (!this.autoPlayPending)
					{
						return;
					}
					final boolean sameList = this.playlist.matches(this.audioService.getPlaylist());
					if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameList))
					{
						this.playTrack(0);
					}
				}
				this.autoPlayPending = false;
			}
		}
	}

	@Override
	public final void onItemClick(final int position)
	{
		// Negative positions, such as -1 for a row no longer in the adapter, are ignored.
		if (position < 0)
		{
			return;
		}
		this.playTrack(position);
		getEventName();
		this.getActivityTitleForAnalytics();
		// Each play from this screen logs the same Radio, Play event with the screen name as
		// label.
		Analytics.logEvent("Radio", "Play", "Radio78587");
	}

	/**
	 * Builds a row's context menu. The group id carries the action and the item id the track
	 * index, which onContextItemSelected reads back; group 6 is track info. Info needs a non-null
	 * item, and the ringtone entry also needs telephony.
	 */
	@Override
	public final void onCreateTrackMenu(final ContextMenu contextMenu, final int trackIndex)
	{
		if (this.playlist != null && this.playlist.isValidIndex(trackIndex))
		{
			final AudioItem item = this.playlist.getItem(trackIndex);
			if (item != null)
			{
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneEnabled && this.hasTelephony())
			{
				contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationEnabled)
			{
				contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmEnabled)
			{
				contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled)
			{
				contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Radio78587_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// The parent screen is checked with the "material" key through the shared checker.
		return Radio78587.parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request code 50 comes from the write-settings screen opened by applyAfterSettingsPermission.
	 * If writing is now allowed and a pair is pending, the flow continues to the storage
	 * permission step; otherwise the pair is cleared. The result is always passed on to the
	 * superclass.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent)
	{
		if (requestCode == 50)
		{
			if (this.canWriteSettings())
			{
				if (this.pendingPermissionAction != -1 && this.pendingPermissionType != -1)
				{
					this.applyWithPermission(this.pendingPermissionAction, this.pendingPermissionType);
				}
			}
			else
			{
				this.pendingPermissionAction = -1;
				this.pendingPermissionType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the transport buttons and indicators by view id; a null view is ignored.
	 */
	@Override
	public void onClick(final View view)
	{
		if (view != null)
		{
			final int id = view.getId();
			if (id == R.id.play)
			{
				if (this.audioService != null)
				{
					// Play installs this playlist in the service and starts its current index, or
					// index 0 without a playlist, and also names the stream player type.
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
					final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					int trackIndex;
					if (this.playlist != null)
					{
						trackIndex = this.playlist.getCurrentIndex();
					}
					else
					{
						trackIndex = 0;
					}
					intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
					this.startService(intent);
					getEventName();
					this.getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio78587");
				}
			}
			else if (id == R.id.pause)
			{
				if (this.audioService != null)
				{
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (this.audioService != null)
				{
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// When the service holds this playlist, previous and next go to the service.
				// Otherwise only the local index moves and the rows redraw, so the selection
				// changes without starting playback.
				if (this.isPlaylistPlaying())
				{
					this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				}
				else if (this.playlist != null)
				{
					this.playlist.previous();
					final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, 1).show();
				}
			}
			else if (id == R.id.next)
			{
				if (this.isPlaylistPlaying())
				{
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				}
				else if (this.playlist != null)
				{
					this.playlist.advance(Playlist.AdvanceMode.MANUAL);
					final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, 1).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast
				// with the new state.
				if (this.getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					this.setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					this.setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
				// mode counts as OFF, so the first tap turns on repeat for one track.
				final Playlist.RepeatMode repeatMode = (this.playlist != null && this.playlist.repeatMode != null)
						? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode)
				{
					case OFF:
					{
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					}
					default:
					{
						break;
					}
				}
			}
		}
	}

	/**
	 * Dispatches context menu actions. An item id of -1 means the entry carries no track index and
	 * goes to the superclass, as do unknown groups. Handled groups return true even when a check
	 * fails and nothing is done.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem menuItem)
	{
		final int itemId = menuItem.getItemId();
		if (itemId != -1)
		{
			final int groupId = menuItem.getGroupId();
			if (groupId != 6)
			{
				switch (groupId)
				{
					// Group 19 deletes the cached copy of the track, directly through the bound
					// cache service or else through a DELETE intent.
					case 19:
					{
						if (this.playlist != null)
						{
							final AudioItem track = this.playlist.getItem(itemId);
							if (track != null)
							{
								if (this.audioCacheService != null)
								{
									this.audioCacheService.deleteCached(track.uri);
									return true;
								}
								final Intent deleteIntent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", track.uri);
								this.startService(deleteIntent);
								return true;
							}
						}
						break;
					}
					// Group 18 resets the saved progress of a track to 0. If that track is the
					// service's current one, playback is stopped first. The rows redraw only when
					// something changed.
					case 18:
					{
						if (this.audioService != null && this.playlist != null)
						{
							boolean changed = false;
							if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
							{
								this.audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
								this.audioService.setAutoStart(false);
								this.audioService.stopPlayback();
								if (this.audioCacheService != null)
								{
									this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
								}
								changed = true;
							}
							else if (this.audioCacheService != null)
							{
								this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
								changed = true;
							}
							if (changed)
							{
								final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
								if (adapter != null)
								{
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}
						break;
					}
					// Groups 17 and 16 stop or pause, and only when the chosen row is the
					// service's current track of this playlist; other rows fall through to a plain
					// true.
					case 17:
					{
						if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
						{
							this.audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
							this.audioService.setAutoStart(false);
							this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
							return true;
						}
						break;
					}
					case 16:
					{
						if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
						{
							this.audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
							this.audioService.setAutoStart(false);
							this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
							return true;
						}
						break;
					}
					// Groups 14 and 15 both play the chosen row.
					case 15:
					case 14:
					{
						this.playTrack(itemId);
						getEventName();
						this.getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio78587");
						return true;
					}
					// Group 13 cancels a download; it needs the bound cache service, as there is
					// no intent fallback.
					case 13:
					{
						if (this.playlist != null && this.audioCacheService != null)
						{
							final AudioItem track = this.playlist.getItem(itemId);
							if (track != null)
							{
								this.audioCacheService.cancelDownload(track.uri);
								return true;
							}
						}
						break;
					}
					// Group 12 downloads without playing. Only downloadable tracks that are not
					// live streams qualify, and AUTOPLAY is false on the fallback intent.
					case 12:
					{
						if (this.playlist != null)
						{
							final AudioItem track = this.playlist.getItem(itemId);
							if (track != null && track.isDownloadable() && !track.type.isLiveStream())
							{
								if (this.audioCacheService != null)
								{
									this.audioCacheService.download(track.uri);
									return true;
								}
								final Intent downloadIntent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", track.uri);
								downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", false);
								this.startService(downloadIntent);
								return true;
							}
						}
						break;
					}
					// Group 11 downloads and then plays. A PendingIntent to the service carries
					// the index, player type, playlist id, manager prefix, title and a nested
					// PendingIntent that reloads the saved playlist, so the service can start the
					// right track after the download even with this activity gone.
					case 11:
					{
						if (this.playlist != null)
						{
							final AudioItem track = this.playlist.getItem(itemId);
							if (track != null && track.isDownloadable() && !track.type.isLiveStream())
							{
								// Each PendingIntent takes a fresh request code from
								// IdGenerator.next(); PendingIntents with equal intents and the
								// same request code would otherwise be matched and reused.
								final int requestCode = IdGenerator.next();
								final Playlist currentPlaylist = this.playlist;
								final String title = track.title;
								final Intent playIntent = new Intent("com.mivorio.dev288282.app408032.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", itemId);
								playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
								if (currentPlaylist != null)
								{
									playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_ID", currentPlaylist.id);
								}
								playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_MANAGER_PREFIX", Radio78587_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty())
								{
									playIntent.putExtra("com.mivorio.dev288282.app408032.extra.TITLE", title);
								}
								final Intent loadIntent = Radio78587_PlaylistManager.createLoadIntent(this, "Radio78587_playlist.json");
								playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
								final PendingIntent play = PendingIntent.getService(this, requestCode, playIntent, 0);
								// A null PendingIntent leads to an error toast instead of a
								// download.
								if (play != null)
								{
									if (this.audioCacheService != null)
									{
										this.audioCacheService.enqueueDownload(track.uri, false, true, play);
									}
									else
									{
										final Intent downloadIntent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", track.uri);
										downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY_INTENT", play);
										this.startService(downloadIntent);
									}
									getEventName();
									this.getActivityTitleForAnalytics();
									Analytics.logEvent("Radio", "Play", "Radio78587");
									return true;
								}
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
								return true;
							}
						}
						break;
					}
					case 4:
					{
						if (this.shareEnabled)
						{
							Intent shareIntent = null;
							int errorRes = 0;
							if (this.playlist != null)
							{
								final AudioItem track = this.playlist.getItem(itemId);
								if (track != null)
								{
									String shareText;
									// An empty description falls back to the listening_to text
									// with the app name.
									if ((shareText = this.describeItem(track)).length() == 0)
									{
										shareText = this.getString(R.string.listening_to, new Object[] { AppNames.getName(this, this.themeId) });
									}
									shareIntent = new Intent("android.intent.action.SEND");
									shareIntent.setType("text/plain");
									shareIntent.putExtra("android.intent.extra.TEXT", shareText);
								}
								else
								{
									errorRes = R.string.error_could_not_get_selected_item;
								}
							}
							else
							{
								errorRes = R.string.error_no_playlist;
							}
							if (shareIntent != null)
							{
								this.startActivity(shareIntent);
							}
							else
							{
								Toast.makeText(this, errorRes, 1).show();
							}
						}
						break;
					}
					case 3:
					{
						// Groups 3, 2 and 1 set the alarm, notification or ringtone sound.
						// Write-settings access comes first; with it the flow goes straight to the
						// storage permission step, without it the user is sent to the settings
						// screen.
						if (this.alarmEnabled)
						{
							if (this.canWriteSettings())
							{
								this.applyWithPermission(3, itemId);
							}
							else
							{
								this.applyAfterSettingsPermission(3, itemId);
							}
						}
						break;
					}
					case 2:
					{
						if (this.notificationEnabled)
						{
							if (this.canWriteSettings())
							{
								this.applyWithPermission(2, itemId);
							}
							else
							{
								this.applyAfterSettingsPermission(2, itemId);
							}
						}
						break;
					}
					case 1:
					{
						if (this.ringtoneEnabled)
						{
							if (this.canWriteSettings())
							{
								this.applyWithPermission(1, itemId);
							}
							else
							{
								this.applyAfterSettingsPermission(1, itemId);
							}
						}
						break;
					}
					default:
					{
						return super.onContextItemSelected(menuItem);
					}
				}
			}
			else if (this.playlist != null)
			{
				// Group 6 records the track and opens progress dialog 3; onPrepareDialog for that
				// dialog starts the fetch.
				final AudioItem track = this.playlist.getItem(itemId);
				if (track != null)
				{
					track.type.isLiveStream();
					this.pendingTrack = track;
					this.showDialog(3);
				}
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	@Override
	public void onCreate(final Bundle bundle)
	{
		// Setup order matters: the control bar is inflated before the buttons are looked up, and
		// the list view exists before any playlist is shown.
		super.onCreate(bundle);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Radio78587_activity_title);
		final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated control layout keeps its own id; a failed
			// inflation hides the stub.
			viewStub.setInflatedId(-1);
			if (viewStub.inflate() == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null)
		{
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null)
		{
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null)
		{
			this.pauseButton.setOnClickListener(this);
		}
		if (this.stopButton == null)
		{
			this.stopButton = (ImageButton) this.findViewById(R.id.stop);
		}
		if (this.stopButton != null)
		{
			this.stopButton.setOnClickListener(this);
		}
		this.playlistView = (RecyclerView) this.findViewById(R.id.recycler);
		this.playlistView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.playlistView.setLayoutManager(this.layoutManager);
		if (this.themeId == -1)
		{
			this.themeId = AppNames.getDefaultId(this);
		}
		boolean restoringTrackInfo;
		if (bundle != null)
		{
			// A restored fetch in progress counts as restoring the info dialog, which later skips
			// the 24-hour cache age when loading the playlist.
			restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;
			this.lastFailedHtml = bundle.getString("LastBad7Html");
			this.pendingTrack = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			if (this.pendingTrack != null)
			{
				restoringTrackInfo = true;
			}
			this.trackInfoTitle = bundle.getString("TrackInfoTitle");
			this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			this.trackInfoArtist = bundle.getString("TrackInfoArtist");
			this.trackInfoYear = bundle.getString("TrackInfoYear");
			this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = bundle.getString("TrackInfoDescription");
			this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			this.statusText = bundle.getString("StatusText");
			if (this.statusText != null)
			{
				this.setTrackTitle(this.statusText);
			}
			this.progressStarted = bundle.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}
		final Intent intent = this.getIntent();
		if (intent != null && bundle == null)
		{
			// The autoplay index is only read on a fresh launch; a recreated activity must not
			// restart playback.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayPending = false;
		// If the playlist manager is idle, an expandable playlist is loaded from its saved copy,
		// otherwise it is built straight from the resource arrays and shown. If the manager is
		// busy, its broadcast delivers the playlist later, so only the flags are set and the
		// indicator shown during an expansion.
		if (!Radio78587_PlaylistManager.isLoading(this))
		{
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio78587_track_types, R.array.Radio78587_track_files);
			if (this.playlistExpandable)
			{
				this.needRefreshAction = true;
				this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else
			{
				final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio78587/radio_playlist_408032_288282_78587";
				final Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio78587_track_files, R.array.Radio78587_track_titles, R.array.Radio78587_track_descriptions, R.array.Radio78587_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = this.getPlaylistOrder();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = this.getClass().getName();
				this.playlist = resourceBuilder.build();
				this.updatePlaylistView();
			}
		}
		else
		{
			if (bundle == null)
			{
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio78587_track_types, R.array.Radio78587_track_files);
			}
			if (Radio78587_PlaylistManager.isExpanding(this))
			{
				this.startRefreshIndicator();
			}
		}
		// 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
		this.setVolumeControlStream(3);
		AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
		if (defaultDisplay != null)
		{
			this.displayRotation = defaultDisplay.getRotation();
		}
		// -1 makes applyThemeColors take the text color from the toolbar theme until a swatch
		// arrives.
		this.applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int id)
	{
		switch (id)
		{
			case 2:
			{
				// The track info view is kept in a field because onPrepareDialog fills it each
				// time the dialog is shown, not only when it is created.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int which)
					{
						// Both OK and cancel clear the flag, so a closed dialog is not restored
						// after recreation.
						Radio78587.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(final DialogInterface dialogInterface)
					{
						Radio78587.this.showingTrackInfo = false;
					}
				}).create();
			}
			case 3:
			{
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(final DialogInterface dialogInterface)
					{
						// Cancelling the progress dialog cancels the fetch and removes the dialog,
						// so the next info request builds a fresh one.
						if (Radio78587.this.infoTask != null)
						{
							Radio78587.this.infoTask.cancel(true);
							Radio78587.this.infoTask = null;
							Radio78587.this.pendingTrack = null;
							Radio78587.this.removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
			default:
			{
				return super.onCreateDialog(id);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		final MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if (this.shareAction)
		{
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				// 2 is SHOW_AS_ACTION_ALWAYS, keeping share in the toolbar instead of the overflow
				// menu.
				item.setShowAsAction(2);
				if (item != null)
				{
					item.setShowAsAction(2);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (this.needRefreshAction)
		{
			// The refresh item is remembered so the indicator can be expanded and collapsed; a
			// refresh started before the menu existed is shown now.
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressStarted)
			{
				this.startRefreshIndicator();
			}
		}
		else
		{
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// The fetch is cancelled and the blink stopped so neither runs against a destroyed
		// activity.
		if (this.infoTask != null)
		{
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		this.pendingTrack = null;
		if (this.blinkTimer != null)
		{
			this.blinkTimer.stop();
		}
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * refresh set to 1 means handled here; 0 passes the item to the superclass. The repeat items
	 * without a playlist, the shuffle items and unknown ids all set 0.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem)
	{
		int refresh;
		switch (menuItem.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, 1).show();
				refresh = 1;
				break;
			}
			case R.id.refresh:
			{
				// The list position is saved before the refresh so the rebuilt list scrolls back
				// to the same row.
				this.savePlaylistState();
				this.refreshPlaylist();
				getEventName();
				this.getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio78587");
				refresh = 1;
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (this.playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					refresh = 1;
					break;
				}
				refresh = 0;
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (this.playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					refresh = 1;
					break;
				}
				refresh = 0;
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (this.playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					refresh = 1;
					break;
				}
				refresh = 0;
				break;
			}
			// Share text priority: the service's now-playing text unless it is the no_track
			// string, plus the uri of a remote item; otherwise the description of the playlist's
			// current item; otherwise the listening_to text with the app name.
			case R.id.share:
			{
				String text = "";
				if (this.audioService != null && this.audioService.hasTrack())
				{
					final String title = this.audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track)))
					{
						text = this.getString(R.string.listening_to, new Object[] { title });
					}
					final AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (text.length() > 0)
						{
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				}
				else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
				{
					text = this.describeItem(this.playlist.getCurrentItem());
				}
				final String shareText = text.length() == 0 ? this.getString(R.string.listening_to, new Object[] { AppNames.getName(this, this.themeId) }) : text;
				final Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", shareText);
				this.startActivity(intent);
				refresh = 1;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				this.setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
				refresh = 0;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				this.setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
				refresh = 0;
				break;
			}
			case R.id.stop:
			{
				if (this.audioService != null)
				{
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				refresh = 1;
				break;
			}
			default:
			{
				refresh = 0;
				break;
			}
		}
		if (refresh == 0)
		{
			if (super.onOptionsItemSelected(menuItem))
			{
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The list position and track state are stored on every pause, so updatePlaylistView can
		// scroll back after a restart.
		this.savePlaylistState();
		this.configChanging = false;
	}

	/**
	 * For dialog 2 each optional row is shown or hidden from its field; for dialog 3 the fetch
	 * starts here, so it also restarts after recreation when the restored pendingTrack is set.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			if (this.showingTrackInfo && this.trackInfoView != null)
			{
				final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					String text;
					// A missing title shows the track_has_no_title string instead of an empty
					// heading.
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
					{
						text = this.trackInfoTitle;
					}
					else
					{
						text = this.getString(R.string.track_has_no_title);
					}
					titleText.setText(text);
				}
				final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}
				final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}
				final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}
				final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}
				final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the dialog has laid out the
							// description; scrolling earlier would be clamped to the empty
							// content.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, Radio78587.this.trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3)
		{
			// Live streams use a Shoutcast lookup, assets a file-descriptor task, and everything
			// else an HTTP task. Each reports through showTrackInfo, except file tags that were read.
			final AudioItem pendingTrack = this.pendingTrack;
			// Without a pending track there is nothing to fetch, and the progress dialog is
			// removed by a post.
			if (pendingTrack != null)
			{
				if (pendingTrack.type.isLiveStream())
				{
					// A stream whose lookup already failed is not queried again; its info shows
					// with an empty status at once.
					if (this.hasChangedHtml(pendingTrack.uri))
					{
						this.pendingTrack = pendingTrack;
						final StreamInfoTask2.LoadListener streamInfoCallback = new StreamInfoTask2.LoadListener()
						{
							@Override
							public final void onError(final String url, final int code)
							{
								// Remembers the failure so reopening info for this stream skips
								// the network; the empty result follows.
								Radio78587.this.lastFailedHtml = pendingTrack.uri;
							}

							@Override
							public final void onLoaded(final StreamInfo streamInfo)
							{
								// A successful lookup goes through showTrackInfo, which removes
								// the progress dialog and shows the status lines.
								Radio78587.this.showTrackInfo(pendingTrack, streamInfo);
							}
						};
						final StreamInfoTask2 shoutcastInfoTask = new StreamInfoTask2(streamInfoCallback);
						this.infoTask = shoutcastInfoTask;
						shoutcastInfoTask.execute(new String[] { pendingTrack.uri });
						return;
					}
					this.showTrackInfo(pendingTrack, StreamInfo.empty());
					return;
				}
				this.pendingTrack = pendingTrack;
				final TrackInfoCallback httpInfoCallback = new TrackInfoCallback()
				{
					@Override
					public final void onTrackInfo(final TrackInfo trackInfo)
					{
						// A null result still opens the dialog with the basic title and
						// description.
						if (trackInfo == null)
						{
							Radio78587.this.showTrackInfo(pendingTrack, StreamInfo.empty());
							return;
						}
						// A file has no stream status: its title, tags and description show.
						Radio78587.this.infoTask = null;
						Radio78587.this.pendingTrack = null;
						Radio78587.this.removeDialog(3);
						Radio78587.this.trackInfoTitle = pendingTrack.title;
						Radio78587.this.trackInfoShoutcast = "";
						Radio78587.this.trackInfoArtist = trackInfo.artist;
						Radio78587.this.trackInfoAlbum = trackInfo.album;
						Radio78587.this.trackInfoYear = trackInfo.year;
						Radio78587.this.trackInfoDescription = pendingTrack.description;
						Radio78587.this.trackInfoScrollY = 0;
						Radio78587.this.showingTrackInfo = true;
						Radio78587.this.showDialog(2);
					}
				};
				// Asset paths are resolved against the playlist folder when one is set. For
				// example, folder radio and uri a.mp3 open radio/a.mp3; a null or empty folder
				// uses the uri alone.
				if (pendingTrack.isAsset())
				{
					final AssetInfoTask assetInfoTask = new AssetInfoTask(httpInfoCallback);
					this.infoTask = assetInfoTask;
					try
					{
						final String uri = pendingTrack.uri;
						final String folder = this.playlist != null ? this.playlist.folder : null;
						final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
					}
					catch (IOException ex)
					{
						// When the asset cannot be opened, the dialog still appears with the item
						// title and description, because fillTrackInfo with a null status leaves
						// only those.
						ex.printStackTrace();
						this.infoTask = null;
						this.pendingTrack = null;
						if (this.handler != null)
						{
							this.handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									Radio78587.this.removeDialog(3);
									fillTrackInfo(Radio78587.this, pendingTrack, null);
									Radio78587.this.trackInfoScrollY = 0;
									Radio78587.this.showingTrackInfo = true;
									Radio78587.this.showDialog(2);
								}
							});
						}
					}
					return;
				}
				// Remaining tracks are read over HTTP and report through the same tag callback as
				// assets.
				final StreamInfoTask streamInfoTask = new StreamInfoTask(httpInfoCallback);
				this.infoTask = streamInfoTask;
				streamInfoTask.execute(new String[] { pendingTrack.uri });
				return;
			}
			if (this.handler != null)
			{
				this.handler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						Radio78587.this.removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the action code from applyWithPermission. A first result of 0
	 * (PERMISSION_GRANTED) sets the sound for the stored track index; an empty result array, as
	 * for an interrupted request, does nothing. The pending pair is cleared in all cases.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == 0)
				{
					this.setSoundAs(this.pendingPermissionType, 1);
				}
				break;
			}
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == 0)
				{
					this.setSoundAs(this.pendingPermissionType, 2);
				}
				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == 0)
				{
					this.setSoundAs(this.pendingPermissionType, 4);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		this.pendingPermissionAction = -1;
		this.pendingPermissionType = -1;
	}

	/**
	 * On return to the screen an expandable playlist is refreshed: an expanded but unsaved list is
	 * expanded again, and a saved one is reloaded under the 24-hour age limit.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (this.playlistExpandable)
		{
			AdManager.refresh();
			final PlaylistStatus readStatus = Radio78587_PlaylistManager.readStatus(this);
			if (readStatus == PlaylistStatus.EXPANDED)
			{
				this.refreshPlaylist();
				return;
			}
			if (readStatus == PlaylistStatus.SAVED)
			{
				this.loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change before the
		// superclass returns its retained object.
		this.configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		// The pending track is stored only when a fetch is running; onCreate treats its presence
		// as a running info flow.
		if (this.pendingTrack != null)
		{
			bundle.putParcelable("GettingTrackInfo", this.pendingTrack);
		}
		bundle.putString("LastBad7Html", this.lastFailedHtml);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The info dialog's scroll position is read live from its scroll view, because the field
		// only changes when new info is shown.
		if (this.showingTrackInfo && this.trackInfoView != null)
		{
			final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				this.trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", this.trackInfoTitle);
		bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		bundle.putString("TrackInfoArtist", this.trackInfoArtist);
		bundle.putString("TrackInfoYear", this.trackInfoYear);
		bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", this.trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", this.progressStarted);
		bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}

	/**
	 * Binds the service with a START intent for the stream player and registers receivers for
	 * playback, sound-setting and playlist-manager broadcasts. Each receiver is created only when
	 * its field is null, so an onStart without an onStop in between does not register it twice.
	 * The final refresh redraws controls when the service is already bound.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		this.playbackSource = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.serviceBinding)
		{
			this.serviceBinding = true;
			final Intent intent = new Intent("com.mivorio.dev288282.app408032.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
			this.bindService(intent, this.audioServiceConnection, 1);
		}
		if (this.audioServiceReceiver == null)
		{
			final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev288282.app408032.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
			}
		}
		if (this.ringtoneReceiver == null)
		{
			final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev288282.app408032.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
			}
		}
		if (this.playlistReceiver == null)
		{
			final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev288282.app408032.Radio78587.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev288282.app408032.Radio78587.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev288282.app408032.Radio78587.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev288282.app408032.Radio78587.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev288282.app408032.Radio78587.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
			}
		}
		this.refreshPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		// Mirrors onStart: the expandable playlist is saved unless a save is running, the service
		// is unbound, the receivers are unregistered, and the ticker is removed from the time
		// label. Cached title and seek bar views are dropped so they are looked up again later.
		super.onStop();
		if (this.playlistExpandable)
		{
			if (!Radio78587_PlaylistManager.isSaving(this))
			{
				this.savePlaylist();
			}
		}
		if (this.cacheTask != null)
		{
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
		if (this.serviceBound)
		{
			this.unbindService(this.audioServiceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.audioServiceReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.ringtoneReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		if (this.currentTimeView != null)
		{
			this.currentTimeView.removeCallbacks(this.progressTicker);
		}
		this.trackTitleView = null;
		this.seekBar = null;
		this.stopRefreshIndicator();
	}

	/**
	 * swatchColor is the toolbar color, with -1 meaning none. contentColor goes to
	 * applyThemeColors, where -1 means the color comes from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int contentColor)
	{
		if (swatchColor != -1)
		{
			this.toolbarColor = swatchColor;
			// The controls bar takes the toolbar color so both strips match.
			final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
			if (linearLayout != null)
			{
				linearLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyThemeColors(contentColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * The callbacks are declared here and created in the constructor; they live as long as the
	 * activity.
	 */
	private ServiceConnection audioServiceConnection;
	private ServiceConnection cacheServiceConnection;
	private BlinkTimer blinkTimer;
	private Runnable progressTicker;

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public SetRingtoneReceiver()
		{
		}

		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if (!"com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev288282.app408032.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receives the playlist manager's results. LOADED and EXPANDED take the playlist from the
	 * manager's static slot, force repeat OFF and keep the current shuffle order, then install and
	 * show it. NOT_LOADED triggers an expansion from the resource arrays, and an ERROR with status
	 * ERROR_EXPANDING stops the refresh indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public PlaylistManagerReceiver()
		{
		}

		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev288282.app408032.Radio78587.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean setService = false;
				// Checked before the playlist is replaced: the service gets the new list only if
				// it had none or held the old one, so a different playlist playing elsewhere is
				// left alone.
				if (Radio78587.this.audioService != null && (Radio78587.this.audioService.getPlaylist() == null || Radio78587.this.audioService.getPlaylist().matches(Radio78587.this.playlist)))
				{
					setService = true;
				}
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode playlistOrder = Radio78587.this.getPlaylistOrder();
				final Playlist loadedPlaylist = Radio78587_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					Radio78587.this.playlist = loadedPlaylist;
					Radio78587.this.playlist.repeatMode = repeatMode;
					Radio78587.this.playlist.shuffleMode = playlistOrder;
					Radio78587.this.applyPlaylist(Radio78587.this.playlist);
					Radio78587.this.updatePlaylistView();
					// A freshly loaded list is saved back at once, so the next load finds it under
					// the age limit.
					Radio78587.this.savePlaylist();
					if (setService)
					{
						Radio78587.this.audioService.setPlaylist(Radio78587.this.playlist);
						Radio78587.this.audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
					}
					Radio78587.this.refreshPlaybackUi();
					// A paused playback of this playlist starts the blink, since no state
					// broadcast will arrive for it.
					if (Radio78587.this.audioService != null && Radio78587.this.isPlaylistPlaying() && Radio78587.this.audioService.getState() == AudioService.PlaybackState.Paused)
					{
						Radio78587.this.startBlink();
					}
				}
				return;
			}
			if ("com.mivorio.dev288282.app408032.Radio78587.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				Radio78587.this.refreshPlaylist();
				return;
			}
			if ("com.mivorio.dev288282.app408032.Radio78587.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean setService = false;
				if (Radio78587.this.audioService != null && (Radio78587.this.audioService.getPlaylist() == null || Radio78587.this.audioService.getPlaylist().matches(Radio78587.this.playlist)))
				{
					setService = true;
				}
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode playlistOrder = Radio78587.this.getPlaylistOrder();
				final Playlist loadedPlaylist = Radio78587_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					Radio78587.this.playlist = loadedPlaylist;
					Radio78587.this.playlist.repeatMode = repeatMode;
					Radio78587.this.playlist.shuffleMode = playlistOrder;
					Radio78587.this.applyPlaylist(Radio78587.this.playlist);
					Radio78587.this.updatePlaylistView();
					if (setService)
					{
						Radio78587.this.audioService.setPlaylist(Radio78587.this.playlist);
						Radio78587.this.audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
					}
				}
				// The indicator stops even when the slot was empty, so a failed expansion does not
				// leave it spinning.
				Radio78587.this.stopRefreshIndicator();
				return;
			}
			if (!"com.mivorio.dev288282.app408032.Radio78587.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev288282.app408032.Radio78587.PlaylistManager.broadcast.ERROR".equals(action))
			{
				final String status = intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// The status extra holds a PlaylistStatus name; valueOf throws
					// IllegalArgumentException for a name that is not a constant.
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
						{
							break;
						}
						case ERROR_EXPANDING:
						{
							Radio78587.this.stopRefreshIndicator();
							return;
						}
						default:
						{
							return;
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public AudioCacheServiceReceiver()
		{
		}

		@Override
		public void onReceive(final Context context, final Intent intent)
		{
		}
	}

	/**
	 * Receives playback broadcasts and ignores all of them unless the service holds this playlist,
	 * so a list playing from another screen does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public AudioServiceReceiver()
		{
		}

		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if (!Radio78587.this.isPlaylistPlaying())
			{
				return;
			}
			if ("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED".equals(action))
			{
				final String state = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.STATE");
				intent.getIntExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", 0);
				// Preparing shows the pause button at once and zeroes the time; Stopped resets the
				// seek bar and blanks the title unless it already reads no_track; Playing restarts
				// the ticker through refreshPlaybackUi; Paused starts the blink. The rows redraw
				// after each state.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					case Preparing:
					{
						if (Radio78587.this.audioService != null)
						{
							Radio78587.this.setTrackTitle(Radio78587.this.audioService.getNowPlayingText());
						}
						Radio78587.this.updatePlayPauseButtons(true);
						Radio78587.this.stopBlink();
						if (Radio78587.this.seekBar != null)
						{
							Radio78587.this.seekBar.setProgress(0);
						}
						Radio78587.this.setCurrentTimeText("0:00");
						break;
					}
					case Stopped:
					{
						Radio78587.this.resetSeekBar();
						Radio78587.this.updatePlayPauseButtons(false);
						Radio78587.this.stopBlink();
						if (Radio78587.this.statusText != null && !Radio78587.this.statusText.equals(Radio78587.this.getString(R.string.no_track)))
						{
							Radio78587.this.setTrackTitle("");
						}
						break;
					}
					case Playing:
					{
						Radio78587.this.refreshPlaybackUi();
						Radio78587.this.updatePlayPauseButtons(true);
						Radio78587.this.stopBlink();
						break;
					}
					case Paused:
					{
						Radio78587.this.updatePlayPauseButtons(false);
						Radio78587.this.startBlink();
						break;
					}
					default:
					{
						break;
					}
				}
				final RecyclerView.Adapter adapter = Radio78587.this.playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// The service's SEEK_POSITION drives both the seek bar and the label, defaulting to 0
			// when the extra is missing.
			if ("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED".equals(action))
			{
				if (Radio78587.this.seekBar != null)
				{
					final int position = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
					Radio78587.this.seekBar.setProgress(position);
					Radio78587.this.setCurrentTimeText(TimeFormatter.format(position));
					return;
				}
				final int position = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
				Radio78587.this.setCurrentTimeText(TimeFormatter.format(position));
				return;
			}
			if ("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// A missing or empty text shows no_track. While the service is stopped, a
				// non-empty text is blanked unless the title already reads no_track.
				String text = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0)
				{
					if (Radio78587.this.audioService != null && Radio78587.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio78587.this.statusText != null && !Radio78587.this.statusText.equals(Radio78587.this.getString(R.string.no_track)))
					{
						text = "";
					}
				}
				else
				{
					text = Radio78587.this.getString(R.string.no_track);
				}
				Radio78587.this.setTrackTitle(text);
				return;
			}
			// ERROR broadcasts show the service's message as the title; TRACK_CHANGED needs no
			// handling here.
			if (!"com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev288282.app408032.broadcast.ERROR".equals(action))
			{
				final String message = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.ERROR_MESSAGE");
				if (message != null)
				{
					Radio78587.this.setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's records with the files on disk and the service's playback
	 * state, for every row of the playlist. doInBackground reports whether any record changed, and
	 * onPostExecute then redraws the list. The loops check isCancelled between rows, so onStop's
	 * cancel stops the work early.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Radio78587 activity;

		CacheSyncTask(final Radio78587 activity)
		{
			this.activity = activity;
		}

		@Override
		protected final Boolean doInBackground(final Void... params)
		{
			boolean changed = false;
			if (this.activity.playlist != null && this.activity.audioCacheService != null)
			{
				final boolean wifi = NetworkState.isWifi();
				final boolean connected = NetworkState.isConnected();
				if (this.activity.audioService != null)
				{
					final boolean playingThisPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
					AudioItem playingItem;
					if (playingThisPlaylist)
					{
						playingItem = this.activity.audioService.getCurrentItem();
					}
					else
					{
						// When the service plays another list, an empty item is the comparison
						// target, so no row can count as the one playing.
						playingItem = AudioItem.empty();
					}
					final int trackCount = this.activity.playlist.size();
					int i = 0;
					boolean listChanged = false;
					while (i < trackCount)
					{
						if (this.isCancelled())
						{
							break;
						}
						final AudioItem item = this.activity.playlist.getItem(i);
						if (item != null)
						{
							final String key = item.uri;
							final boolean playingThis = item.isSameAs(playingItem);
							if (this.activity.audioCacheService.isTracked(key))
							{
								final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(key);
								// A record flagged downloaded is unflagged when wifi is off or its
								// file is gone. A record in state DOWNLOADED but not flagged
								// becomes flagged if the file exists on wifi, or NONE otherwise.
								if (cacheItem.downloaded)
								{
									if (!wifi || !Radio78587.isCachedFile(this.activity, cacheItem.fileName))
									{
										this.activity.audioCacheService.setDownloaded(key, false);
										listChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (wifi && Radio78587.isCachedFile(this.activity, cacheItem.fileName))
									{
										this.activity.audioCacheService.setDownloaded(key, true);
									}
									else
									{
										this.activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
									}
									listChanged = true;
								}
								final CacheItem.CacheState cacheState = cacheItem.state;
								// A queued track starts downloading once a connection exists, if
								// it is downloadable and not a live stream. A row marked PLAYING
								// or STREAMING that is not the track now playing is set to
								// STOPPED.
								if (connected && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										this.activity.audioCacheService.download(item.uri);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !playingThis))
								{
									this.activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
									listChanged = true;
								}
							}
							// The row the service is playing gets STREAMING or PLAYING, or PAUSED
							// when paused; in any other service state its record is left
							// untouched.
							if (playingThisPlaylist && playingThis)
							{
								CacheItem.CacheState newState;
								if (this.activity.audioService.isPlaying())
								{
									if (this.activity.audioService.isStreaming())
									{
										newState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if (!this.activity.audioService.isPaused())
									{
										++i;
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								this.activity.audioCacheService.setStatus(key, newState);
								listChanged = true;
							}
						}
						++i;
					}
					changed = listChanged;
				}
				else
				{
					// Without a bound audio service only the downloaded flags and DOWNLOADED
					// states are reconciled; playback states are left alone.
					final int trackCount = this.activity.playlist.size();
					boolean listChanged = false;
					int j = 0;
					while (j < trackCount)
					{
						if (this.isCancelled())
						{
							break;
						}
						final AudioItem item = this.activity.playlist.getItem(j);
						if (item != null)
						{
							final String key = item.uri;
							if (this.activity.audioCacheService.isTracked(key))
							{
								final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(key);
								if (cacheItem.downloaded)
								{
									if (wifi && Radio78587.isCachedFile(this.activity, cacheItem.fileName))
									{
										++j;
										continue;
									}
									this.activity.audioCacheService.setDownloaded(key, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										++j;
										continue;
									}
									if (wifi && Radio78587.isCachedFile(this.activity, cacheItem.fileName))
									{
										this.activity.audioCacheService.setDownloaded(key, true);
									}
									else
									{
										this.activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
									}
								}
								listChanged = true;
							}
						}
						++j;
					}
					changed = listChanged;
				}
			}
			else if (this.activity.playlist != null)
			{
				final AudioCacheService audioCacheService = this.activity.audioCacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(final Boolean changed)
		{
			// A cancelled task or an unchanged result leaves the list as it is.
			if (!this.isCancelled() && changed && this.activity.playlistView != null)
			{
				final RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
