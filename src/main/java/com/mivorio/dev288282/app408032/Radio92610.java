/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * sending play, pause, stop, next and previous as started-service intents. The playlist is either
 * built at once from resource arrays in onCreate or loaded and expanded by
 * Radio92610_PlaylistManager. That manager reports back through local broadcasts and hands the
 * result over through its static current playlist. onStart binds the audio service and registers
 * three local receivers, and onStop saves, unbinds and unregisters them, so service updates reach
 * the UI only between those two calls. Context and options menus lead to track info dialogs filled
 * by async loaders, to sharing, to cache downloads, and to setting a track as a system sound. That
 * last path keeps a pending request code and track index across dialogs, the system settings
 * screen and permission callbacks.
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

// Activity for radio playback
public class Radio92610 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackMenuListener
{
	private static boolean enabled = true;

	/**
	 * Shared by every instance of the activity. isParentReachable asks it whether the parent is
	 * reachable for the "material" key.
	 */
	private static MivorioActivity.ParentChecker
		parentChecker = new MivorioActivity.ParentChecker();

	// Menu entry for setting the default ringtone from a track
	private static final int MENU_SET_AS_RINGTONE = 1;

	// Menu entry for setting the notification sound from a track
	private static final int MENU_SET_AS_NOTIFICATION_SOUND = 2;

	// Menu entry for setting the alarm sound from a track
	private static final int MENU_SET_AS_ALARM_SOUND = 3;

	// Menu entry for sharing a track
	private static final int MENU_SHARE = 4;

	// Menu entry for viewing track info
	private static final int MENU_TRACK_INFO = 6;

	// Menu entry for downloading a file and playing it
	private static final int MENU_PLAY_BUFFERED_ITEM = 11;

	// Menu entry for completely downloading a file
	private static final int MENU_DOWNLOAD_ITEM = 12;
	
	// Menu entry for cancelling a download
	private static final int MENU_CANCEL_DOWNLOAD = 13;

	// Menu entries for playing a track
	private static final int MENU_PLAY_ITEM = 14;
	/**
	 * Handled exactly like MENU_PLAY_ITEM: onContextItemSelected calls playTrack with the menu
	 * item's id as the track index.
	 */
	private static final int MENU_STREAM_ITEM = 15;

	// Menu entry for pausing the playing track
	private static final int MENU_PAUSE_ITEM = 16;

	// Menu entry for stopping the playing track
	private static final int MENU_STOP_ITEM = 17;

	// Menu entry for stopping a track and resetting its cache entry
	private static final int MENU_RESET_ITEM = 18;
	
	// Menu entry for deleting a file from the cache
	private static final int MENU_DELETE_CACHED = 19;
	
	// Dialog for showing track info
	private static final int DIALOG_TRACK_INFO = 2;
	
	// Dialog for showing progress while the track info is read
	private static final int DIALOG_GETTING_STREAM_INFO = 3;

	/**
	 * These codes serve as the setWhich selector in setSoundWithPermission and as the request code
	 * given to requestPermissions, so onRequestPermissionsResult can map them back to a
	 * RingtoneManager type. They share values 1 to 3 with the menu group ids, but the two sets
	 * never meet.
	 */
	private static final int MY_PERMISSIONS_REQUEST_SET_RINGTONE = 1;
	private static final int MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;

	/**
	 * Request code for the system write-settings screen. onActivityResult matches it and resumes
	 * the pending sound request.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * Written to audioService.playerType and to the PLAYER_TYPE extra on each play path, so the
	 * service treats every track from this activity as a stream.
	 */
	private static final int PLAYER_TYPE_STREAM = 3;

	/**
	 * The one file name given to the playlist manager for load, save and expand, so all three act
	 * on the same stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Radio92610_playlist.json";

	/**
	 * Holds the REPEAT_MODE and PLAYLIST_MODE choices. The list scroll position goes to
	 * getPreferences instead, which is private to this activity.
	 */
	private static final String SHARED_PREFERENCES_NAME = "com.mivorio.dev288282.app408032.AudioActivity";

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms. It is passed as the maximum playlist age to
	 * loadPlaylist on a normal start and on restart.
	 */
	private static final long FULL_DAY = 86400000L;
	
	/**
	 * The playlist shown in the list. It is replaced when the manager broadcasts a loaded or
	 * expanded playlist, and by the service's own object when onServiceConnected finds that both
	 * match.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Set from the resource arrays in onCreate. When true, the playlist comes from the manager, is
	 * saved in onStop and may be reloaded or re-expanded in onRestart.
	 */
	private boolean playlistExpandable;
	
	private CacheLoader cacheListener;
	
	/**
	 * True while the track info dialog is up. It is kept across recreation, and onCreate then
	 * loads the playlist with a maximum age of 0 instead of a day.
	 */
	boolean showingTrackInfo;
	private TextView trackTitleView;
	private ImageButton playButton, pauseButton, stopButton;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	
	/**
	 * These flags gate both adding the entries in onCreateTrackMenu and acting on them in
	 * onContextItemSelected. With these values only sharing is offered.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * When false, onCreateOptionsMenu removes the share item. Otherwise it pins the item to the
	 * toolbar.
	 */
	private boolean shareVisible = true;
	
	/**
	 * The receivers are registered in onStart and unregistered and nulled in onStop. The null
	 * checks in onStart keep a receiver from being registered twice.
	 */
	private LocalBroadcastManager localBroadcaster;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private boolean autoPlayPending;	// Autoplay after playlist is created or loaded
	/**
	 * Set by showRefreshSpinner when the refresh item does not exist yet. onCreateOptionsMenu
	 * starts the spinner once the item has been inflated.
	 */
	private boolean progressPending;	// Start progress when action ready
	private boolean refreshPending;		// Need refresh action
	/**
	 * Non-null only when refreshPending was true at menu creation, so the spinner calls do nothing
	 * for playlists that cannot be refreshed.
	 */
	private MenuItem refreshItem;

	private AudioService audioService;
	/**
	 * serviceStarting is set before bindService and blocks a second bind until the connection
	 * arrives. onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;

	/**
	 * Filled in by cacheConnection. Download and delete fall back to starting AudioCacheService
	 * with an intent when it is null, while cancel and reset need it connected.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Set when the instance is retained for a configuration change and cleared in onPause.
	 */
	private boolean configChanging;

	/**
	 * Created once and reused through setText, so a new message replaces the one on screen instead
	 * of queuing behind it.
	 */
	private Toast toast = null;
	
	// Item whose info is being read
	AudioItem trackInfoItem;
	
	// Text shown as the track title
	private String statusText;
	
	// AsyncTask for getting track info
	TrackInfoTask streamInfoTask2;
	/**
	 * A running cache sync task. onStop cancels it so it no longer updates this activity's list.
	 */
	private CacheSyncTask2 cacheTask;

	// Parts of the message text
	String trackInfoTitle, trackInfoShoutcast, trackInfoDescription, trackInfoAlbum, trackInfoArtist, trackInfoYear;
	
	/**
	 * -1 means not yet resolved. onCreate fills in the default from AppNames, and the share
	 * fallbacks use it for the text.
	 */
	int appNameId = -1;
	private int toolbarColor;
	/**
	 * Defaults until applyThemeColor replaces them, either from the toolbar theme or from the
	 * color given by onToolbarSwatchReady.
	 */
	private int themeColor = 0xdfffffff;

	private int tintColor = 0xdfffffff;

	/**
	 * Used to post dialog changes from loader callbacks and from inside onPrepareDialog, so they
	 * run after the current call returns.
	 */
	private final Handler uiHandler = new Handler();
	
	/**
	 * Scroll offset of the track info description. onSaveInstanceState records it, onCreate
	 * restores it, and onPrepareDialog applies it after layout.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	
	private int displayRotation = -1;	// Current display rotation
	
	/**
	 * Track index from the starting intent's "AutoPlayTrack" extra, or -1 for none.
	 * refreshPlaylistView or onServiceConnected uses it once and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	// Sound type request waiting for a permission
	private int pendingRequestCode = -1;
	/**
	 * These two are set before any permission dialog and reset to -1 when the user cancels or
	 * declines, or after the request is finished.
	 */
	private int pendingTrackIndex = -1;

	// Last stream URL that could not be reached
	volatile String lastBadUrl;
	
	// Adds the items for the context menu associated with trackIndex.
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
		// The menu group id selects the action and the item id carries the track index, which
		// onContextItemSelected reads back. An invalid index adds nothing. A null item still gets
		// the sound and share entries, but with a generic header and no info entry.
		AudioItem item;
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			
			// Check if it is allowed to be set as a ringtone in this activity.
			// Then check if it is possible, i.e. this is a phone.
			if (ringtoneAllowed && hasTelephony())
				menu.add(MENU_SET_AS_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(MENU_SET_AS_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(MENU_SET_AS_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(MENU_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}
	
	// Implementation of PlaylistAdapter.ItemClickListener
	@Override
	public final void onItemClick(int track) {
		// A negative index, such as a click on a row with no position, is ignored before anything
		// touches the playlist or the service.
		if (track < 0)
			return;
		playTrack(track);
		
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio92610");
	}

	// Code to check if need to dynamically add the back button
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	// Implementation of MivorioActivity
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio92610_activity_title);
	}
	
	// Implementation of MivorioActivity
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	// Implementation of MivorioActivity
	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from a string array resource, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	// Implemetation of MivorioActivity
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * "Radio".toLowerCase() gives "radio", so the result is always "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	// Fixed switches of this activity
	private static boolean isCacheEnabled() {
		return false;
	}

	private static boolean isTimeVisible() {
		return true;
	}

	private static boolean isSeekEnabled() {
		return false;
	}

	private static boolean isNowPlayingTextEnabled() {
		return true;
	}

	/**
	 * Applied each time the manager delivers a loaded or expanded playlist, so repeat goes back to
	 * OFF whatever that playlist held.
	 */
	private static Playlist.RepeatMode getRepeatModeDefault() {
		return Playlist.RepeatMode.OFF;
	}
	
	/**
	 * Maps the three RingtoneManager types to display strings for error toasts. Any other value
	 * throws IllegalArgumentException, and the callers here pass only those three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int stringId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(stringId);
	}
	
	/**
	 * True only when a service is connected, this activity has a playlist, and the service is
	 * playing a playlist that matches it. The receivers and the controls rely on this, so they
	 * ignore playback of another list.
	 */
	private boolean isPlaybackActive() {
		return audioService != null && playlist != null &&
			playlist.matches(audioService.getPlaylist());
	}

	/**
	 * A missing TelephonyManager counts as telephony being present. Only a phone type of NONE
	 * gives false, which hides the ringtone entry and blocks setting a ringtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The activity playlist's shuffle mode wins, then the service's mode, and SEQUENTIAL only when
	 * neither object exists.
	 */
	private Playlist.ShuffleMode getPlaybackMode() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * The mode is applied to the service and to the activity playlist, then stored by name under
	 * REPEAT_MODE with a synchronous commit. The options menu passes a null msg, so no toast is
	 * shown there.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0)
			showToast(msg);
	}
	
	/**
	 * The service's playlist object is updated as well, because after onServiceConnected or a
	 * playlist sync it may not be the activity's object. The mode is stored by name under
	 * PLAYLIST_MODE.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
		if (playlist != null)
			playlist.shuffleMode = mode;
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = mode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	/**
	 * Builds "title (album, artist, year)", leaving out empty parts, and adds the uri for remote
	 * items. For example, title Song, no album, artist Band, year 1999 and a remote item give
	 * "Song (Band, 1999)" followed by a space and the uri. Without a title only the uri is used,
	 * and a null item gives an empty argument to the listening_to string.
	 */
	private String buildListeningText(AudioItem item) {
		String listening = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				String temp = title;
				if (haveAlbum || haveArtist || haveYear) {
					temp = temp + " (";
					if (haveAlbum) {
						temp += album;
						if (haveArtist)
							temp += ", " + artist;
						if (haveYear)
							temp += ", " + year;
					} else {	// No album
						if (haveArtist) {
							temp += artist;
							if (haveYear)
								temp += ", " + year;
						} else if (haveYear)
							temp += year;
					}
					temp += ")";
				}
				// Add the link if it can be shared
				if (item.isRemote()) {
					if (temp.length() > 0)
						temp += " ";
					temp += item.uri;
				}

				listening = temp;
			} else {
				String trackSource = item.uri;
				if (trackSource != null && trackSource.length() > 0)
					listening = item.uri;
			}
		}
		return getString(R.string.listening_to, listening);
	}

	/**
	 * Null or empty messages are dropped. Otherwise the single cached Toast gets new text and is
	 * shown again.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Only one bad URL is remembered. If two unreachable streams are queried in turn, each query
	 * sees the other URL stored and fetches again.
	 */
	private boolean isNewBadUrl(String url) {
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * Stores the pending request, then asks whether to open the system write-settings screen. On
	 * OK the screen opens with WRITE_SETTINGS_REQUEST_CODE and onActivityResult continues the
	 * request. Cancel, a back press or any other button clears the pending request.
	 */
	private void requestWriteSettingsPermission(final int setWhich, final int trackIndex) {
		pendingRequestCode = setWhich;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens the settings page for this app rather than the
						// general list.
						intent.setData(Uri.parse("package:com.mivorio.dev288282.app408032"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * The same listener is used for both buttons and tells them apart by the which argument it
	 * receives.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
										DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * Before API 23 there is no separate write-settings grant, so true is returned without a
	 * check.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= 23)
			canWrite = Settings.System.canWrite(this);
		return canWrite;
	}

	/**
	 * Second step of setting a sound, run after write-settings access is confirmed. Without
	 * storage permission it asks directly, or first explains through a dialog, using setWhich as
	 * the request code, and onRequestPermissionsResult finishes the job with pendingTrackIndex.
	 * With permission it maps setWhich to a RingtoneManager type, calls setAsRingtone at once and
	 * clears the pending state. An unknown setWhich only clears it.
	 */
	private void setSoundWithPermission(int setWhich, int trackIndex) {
		pendingRequestCode = setWhich;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestCode is read when the button is pressed. It still
								// holds setWhich unless another request replaced it while the
								// dialog was open.
								ActivityCompat.requestPermissions(Radio92610.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						setWhich);
		} else
		{
			int type;
			switch (setWhich) {
				case MY_PERMISSIONS_REQUEST_SET_RINGTONE:
					type = RingtoneManager.TYPE_RINGTONE;
					setAsRingtone(trackIndex, type);
					break;
				case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
					type = RingtoneManager.TYPE_NOTIFICATION;
					setAsRingtone(trackIndex, type);
					break;
				case MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND:
					type = RingtoneManager.TYPE_ALARM;
					setAsRingtone(trackIndex, type);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Records the first fully visible row, the playback state name and the current track in the
	 * activity's private preferences. refreshPlaylistView reads "listIndex" back to restore
	 * scrolling.
	 */
	private void savePlaylistIndex() {
		// Save the current list scroll position.
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// The layout manager returns -1 when no row is fully visible, for example with an
			// empty list, so 0 is stored instead.
			if (index == -1)
				index = 0;

			// Save the list index.
			SharedPreferences.Editor pe = null;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
				pe = prefs.edit();
			if (pe != null) {
				pe.putInt("listIndex", index);
				Playlist playlist = this.playlist;
				if (playlist != null) {
					pe.putString("playerState", playlist.playbackState.name());
					pe.putInt("currentTrack", playlist.getCurrentIndex());
				}
				pe.commit();
			}
		}
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(SHARED_PREFERENCES_NAME,
			Context.MODE_PRIVATE);
	}

	/**
	 * The playlist goes to the manager through its static setter rather than the intent, so the
	 * setter must be called before startService.
	 */
	private void savePlaylist() {
		// Spawn a service to save the playlist
		Intent saveIntent = new Intent("com.mivorio.dev288282.app408032.Radio92610.PlaylistManager.action.SAVE", null, this, Radio92610_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio92610_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Puts an empty playlist carrying the owner, path and modes into the manager, then sends the
	 * resource ids of the file, title, description and type arrays. The manager saves after
	 * expanding and broadcasts PLAYLIST_EXPANDED or an ERROR status. Either one hides the spinner
	 * started here.
	 */
	private void expandPlaylist() {
		// Spawn a service to expand the playlist.
		Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio92610.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio92610_PlaylistManager.class);
		Playlist.PlaylistExpander x = new Playlist.PlaylistExpander(this);
		x.path = "Radio92610/radio_playlist_408032_288282_92610";
		x.source = Playlist.PlaylistSource.AUTOMATIC;
		x.shuffleMode = getPlaybackMode();
		x.repeatMode = Playlist.RepeatMode.OFF;
		x.ownerClassName = getClass().getName();
		// Copy the playlist to the manager so it doesn't have to be serialized to an intent.
		Radio92610_PlaylistManager.setCurrentPlaylist(x.build());
		
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID", R.array.Radio92610_track_files);
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio92610_track_titles);
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio92610_track_descriptions);
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio92610_track_types);
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		showRefreshSpinner();
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
	 * PlaylistManagerReceiver turns into an expand.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// Spawn a service to load the playlist.
		Intent loadIntent = new Intent("com.mivorio.dev288282.app408032.Radio92610.PlaylistManager.action.LOAD", null, this, Radio92610_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	private void setTrackTime(String text) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	/**
	 * statusText is kept even when the view is missing, so the title can be saved in
	 * onSaveInstanceState and put back in onCreate.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Marks the track as current and takes its item from the adapter. It does nothing when that
	 * item is null or no service is connected. The recyclerView must already exist. A started play
	 * intent carries the index, and a bind is made only if the service is not yet bound. Otherwise
	 * the UI is refreshed at once.
	 */
	private void playTrack(int location) {
		AudioItem item = null;
		if (playlist != null)
			playlist.setCurrentIndex(location);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
			item = adapter.getItem(location);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE_STREAM;
			audioService.setAutoStart(false);	// Streaming
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", location);
			startService(intent);
			// Clearing the cached view makes the next updatePlaybackUi call reload the title from
			// the service's now-playing text.
			trackTitleView = null;
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else
				updatePlaybackUi();
		}
	}

	/**
	 * Play and pause take turns. Pause shows only when playing is true and this activity's
	 * playlist is the active one, so playback of another list shows play.
	 */
	private void updateControls(boolean playing) {
		boolean controlsVisible = playing && isPlaybackActive();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (controlsVisible)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
			
		// The play button displays only one or the other.
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (controlsVisible)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs only while this playlist is active. A position of -1 shows "0:00". While playing, an
	 * earlier progressUpdater post is removed before a new one is queued one second later, so only
	 * one update chain runs.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlaybackActive()) {
			boolean playing = audioService.hasTrack();
			if (playing) {
				String title = null;
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int pos = audioService.getPosition();
				if (pos != -1) {
					title = TimeFormatter.format(pos);
				} else {
					title = "0:00";
				}
				setTrackTime(title);

				boolean isPlaying = audioService.isPlaying();
				if (isPlaying && timeCurrentView != null) {
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTrackTime("0:00");
			}
			updateControls(audioService.isPlaying());
		}
	}
	
	/**
	 * The first call creates the adapter and later calls swap its playlist. The saved "listIndex"
	 * scroll position is then restored. The autoplay decision needs a connected service. Without
	 * one, autoPlayTrack and autoPlayPending stay set for onServiceConnected.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null)
			return;
		
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
				playlist,
				R.layout.audio_list_row_radio92610));
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}

		// Determine if want to autoplay after looking at playlist.
		Playlist p = playlist;
		if (p != null) {
			if (audioService != null) {
				boolean samePlaylist = p.matches(audioService.getPlaylist());
				if (autoPlayTrack >= 0) {
					// Explicitly autoplay the track that was requested when the activity started.
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
				} else if (autoPlayPending) {
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
						playTrack(0);
				} else
					return;
				autoPlayPending = false;
			}
		}
	}

	// Sync the audioService with a new Playlist.
	private void syncServicePlaylist(Playlist p) {
		if (audioService != null && p != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches((Object) playlist)) {
					if (!servicePlaylist.matches(p))
						return;
					int activeTrack = servicePlaylist.getCurrentIndex();
					// Suppose the service says index 3 but its current item is not item 3, for
					// example after the list was rebuilt. The index is then found again by
					// searching p.
					if (activeTrack == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(activeTrack), audioService.getCurrentItem())) {
						AudioItem serviceTrackInfo = audioService.getCurrentItem();
						if (serviceTrackInfo != null) {
							activeTrack = p.indexOf(serviceTrackInfo);
							if (activeTrack == -1)
								activeTrack = p.indexOfUri(serviceTrackInfo.uri);
						} else
							activeTrack = -1;
					}
					// Copy from AudioService
					if (p.isValidIndex(activeTrack))
						p.setCurrentIndex(activeTrack);
				}
				// The service's playback state is copied into p so that p shows the state of the
				// track that is playing.
				p.playbackState = audioService.getState();
			}
			audioService.setPlaylist(p);
			audioService.playerType = PLAYER_TYPE_STREAM;
		}
	}


	// Implementation of View.OnClickListener
	@Override
	public void onClick(View v) {
		if (v == null)
			return;
		// Each control sends a started intent to the service rather than calling it directly. Only
		// the play control also resets the service's playlist and player type first.
		int id = v.getId();
		
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_TYPE_STREAM;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int track = 0;
				if (playlist != null)
					track = playlist.getCurrentIndex();
				// The playlist's current index is sent, or 0 when there is no playlist.
				intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", track);
				intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio92610");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this,
					audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,
					audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When this list is not the one playing, previous and next only move the playlist's
			// selection and redraw the rows. Nothing is started.
			if (isPlaybackActive()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this,
					audioService.getClass());
				startService(intent);
			} else {
				Playlist p = playlist;
				if (p != null) {
					p.previous();
					RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlaybackActive()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this,
					audioService.getClass());
				startService(intent);
			} else {
				Playlist p = playlist;
				if (p != null) {
					p.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between the two shuffle modes, reading the current one through
			// getPlaybackMode, so a missing playlist still falls back to the service's mode.
			if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				String message = getString(R.string.audio_shuffle_is_on);
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, message);
			} else {
				String message = getString(R.string.audio_shuffle_is_off);
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, message);
			}
		} else if (id == R.id.indicator_repeat) {
			String message;
			// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. No playlist, or a null repeat mode,
			// counts as OFF, so the first press selects ONE_TRACK.
			switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
				case OFF:
					message = getString(R.string.repeating_current_song);
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
					break;
				case ONE_TRACK:
					message = getString(R.string.repeating_all_songs);
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
					break;
				case ALL_TRACKS:
					message = getString(R.string.repeat_is_off);
					setRepeatMode(Playlist.RepeatMode.OFF, message);
					break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code from the settings screen is ignored. Access is checked again with
		// canWriteSettings, and the stored request resumes only if both pending values are set.
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index placed by onCreateTrackMenu, and the group id selects the
		// action. Every group handled here returns true, and unknown groups go to the parent
		// class.
		int itemId = item.getItemId();
		AudioItem m;
		if (itemId == -1)
			return super.onContextItemSelected(item);
		switch (item.getGroupId()) {
			case MENU_TRACK_INFO:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// Showing the progress dialog is the trigger. Its onPrepareDialog starts
						// the loader for trackInfoItem.
						trackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_STREAM_INFO);
					}
				}
				break;
			case MENU_SET_AS_RINGTONE:
				if (ringtoneAllowed) {
					if (canWriteSettings())
					    setSoundWithPermission(MY_PERMISSIONS_REQUEST_SET_RINGTONE, itemId);
					else
						requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_SET_RINGTONE, itemId);
				}
				break;
			case MENU_SET_AS_NOTIFICATION_SOUND:
				if (notificationAllowed) {
					if (canWriteSettings())
					    setSoundWithPermission(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, itemId);
					else
						requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, itemId);
				}
				break;
			case MENU_SET_AS_ALARM_SOUND:
				if (alarmAllowed) {
					if (canWriteSettings())
					    setSoundWithPermission(MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND, itemId);
					else
						requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND, itemId);
				}
				break;
			case MENU_SHARE:
				if (shareAllowed) {
					Intent intent = null;
					Playlist plist = playlist;
					if (plist != null) {
						m = plist.getItem(itemId);
						if (m != null) {
							String message = buildListeningText(m);
							// If the built text is empty, the share falls back to the app's name
							// inside the listening_to string.
							if (message.length() == 0)
								message = getString(R.string.listening_to, AppNames.getName(this, appNameId));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (intent != null)
						startActivity(intent);
				}
				break;
			// Only remote items that are not live streams can be buffered. The play request is
			// wrapped in a PendingIntent that the cache fires after the download finishes. It
			// carries the playlist id, the manager's action prefix, the title and a second
			// PendingIntent that reloads the playlist file.
			case MENU_PLAY_BUFFERED_ITEM:
				// Download the file and play it.
				if (playlist != null) {
					m = playlist.getItem(itemId);
					if (m != null && m.isRemote() && !m.type.isLiveStream()) {
						AudioItem bufferedItem = m;
						// Intents that differ only in their extras count as the same PendingIntent
						// on Android. A fresh request code from IdGenerator keeps each buffered
						// play from reusing an earlier one's extras.
						int requestCode = IdGenerator.next();
						Playlist playlistRef = playlist;
						String title = bufferedItem.title;
						Intent streamIntent = new Intent("com.mivorio.dev288282.app408032.audio.action.PLAY", null, this, AudioService.class);
						streamIntent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", itemId);
						streamIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
						if (playlistRef != null)
							streamIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_ID", playlistRef.id);
						streamIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_MANAGER_PREFIX", Radio92610_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							streamIntent.putExtra("com.mivorio.dev288282.app408032.extra.TITLE", title);

						Intent loadIntent = Radio92610_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						streamIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
							IdGenerator.next(), loadIntent, 0));
						
						PendingIntent pendingIntent = PendingIntent.getService(this,
							requestCode, streamIntent, 0);
						if (pendingIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							break;
						}
						// The cache service is called directly when connected. Otherwise
						// AudioCacheService is started with the uri, AUTOPLAY set to true and the
						// PendingIntent to fire.
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(bufferedItem.uri, false, true, pendingIntent);
						} else {
							Intent intent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", bufferedItem.uri);
							intent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio92610");
					}
				}
				break;
			case MENU_DOWNLOAD_ITEM:
				// Download the file.
				if (playlist != null) {
					m = playlist.getItem(itemId);
					// Same conditions as buffering, but the download gets no play action, either
					// directly or through AUTOPLAY false.
					if (m != null && m.isRemote() && !m.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(m.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", m.uri);
							intent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case MENU_CANCEL_DOWNLOAD:
				// Cancelling works only through a connected cache service. There is no intent
				// fallback.
				if (playlist != null && audioCacheService != null) {
					m = playlist.getItem(itemId);
					if (m != null)
						audioCacheService.cancelDownload(m.uri);
				}
				break;
			case MENU_PLAY_ITEM:
			case MENU_STREAM_ITEM:
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio92610");
				break;
			case MENU_PAUSE_ITEM:
				// Pause and stop act only when the selected row is the current track of the
				// playlist the service is playing. Other rows are ignored.
				if (audioService != null && playlist != null &&
					playlist.matches(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(itemId)) {
					audioService.playerType = PLAYER_TYPE_STREAM;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
					startService(intent);
				}
				break;
			case MENU_STOP_ITEM:
				if (audioService != null && playlist != null &&
					playlist.matches(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(itemId)) {
					audioService.playerType = PLAYER_TYPE_STREAM;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
					startService(intent);
				}
				break;
			case MENU_RESET_ITEM:
				if (audioService != null && playlist != null) {
					boolean updated = false;
					// For the track that is playing, playback stops and its cache progress goes
					// back to 0. Any other track only has its progress reset, which needs the
					// cache service. The rows are redrawn only if something changed.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = PLAYER_TYPE_STREAM;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (audioCacheService != null)
							audioCacheService.setProgress2(playlist.getUri(itemId), 0);
						updated = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(itemId), 0);
						updated = true;
					}
					if (updated) {
						RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case MENU_DELETE_CACHED:
				// Remove the file from cache.
				if (playlist != null) {
					m = playlist.getItem(itemId);
					if (m != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(m.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", m.uri);
							startService(intent);
						}
					}
				}
				break;
			// default case - fall through to the parent class implementation
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The steps follow this order because the buttons live in the inflated controls layout.
		// The stub must be inflated before findViewById can return them.
		super.onCreate(savedInstanceState);

		localBroadcaster = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio92610_activity_title);
		
		// Initialize the controls for the toolbar.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			
			// Inflate the ViewStub and get the layout as a View.
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// recyclerView is used without null checks in playTrack, onClick and the receivers, so the
		// layout must provide R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		
		// Use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);
		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (appNameId == -1)
			appNameId = AppNames.getDefaultId(this);

		boolean gettingTrackInfo = false;
			
		// Restore state
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = trackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Check if started with an "autoplay" intent.
		Intent startIntent = getIntent();
		// Autoplay is read only on a fresh start, so a rotation does not start the requested track
		// again.
		if (startIntent != null && savedInstanceState == null) {
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// If there is a playlist file, load the last one and check if it is still valid.
		// If there isn't a playlist, build one.
		if (!Radio92610_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio92610_track_types,
				R.array.Radio92610_track_files);
			if (playlistExpandable) {
				refreshPending = true;
				// A track info dialog that was open or loading forces a maximum age of 0.
				// Otherwise a stored playlist up to one day old (86,400,000 ms) is accepted.
				long ttl = showingTrackInfo || gettingTrackInfo ? 0 : FULL_DAY;
				loadPlaylist(ttl);
			} else {
				Playlist.PlaylistExpander x = new Playlist.PlaylistExpander(this);
				x.path = "Radio92610/radio_playlist_408032_288282_92610";
				Playlist.PlaylistExpander expander = x.withResources(this, R.array.Radio92610_track_files, R.array.Radio92610_track_titles, R.array.Radio92610_track_descriptions, R.array.Radio92610_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaybackMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio92610_track_types,
					R.array.Radio92610_track_files);
				refreshPending = playlistExpandable;
			}
			if (Radio92610_PlaylistManager.isExpanding(this))
				showRefreshSpinner();
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adContainer);

		WindowManager windowService = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowService.getDefaultDisplay();
		if (display != null)
			displayRotation  = display.getRotation();

		// -1 makes applyThemeColor take the color from the toolbar theme.
		applyThemeColor(-1);
	}

	/**
	 * With -1, the text color of the toolbar theme becomes themeColor if that theme resolves (id
	 * not 0). Otherwise the previous value stays. As an int color, -1 is also opaque white, so a
	 * swatch color of white takes this same path. tintColor starts as themeColor and becomes the
	 * theme's accent color. Only themeColor is applied below, as an SRC_IN filter on the icons and
	 * as the text color.
	 */
	private void applyThemeColor(int themeColor) {
		if (themeColor == -1) {
			int themeId;
			themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				Context themed = ThemeUtils.getThemedContext(this, themeId);
				themeColor = ThemeUtils.getTextColor(themed);

				this.themeColor = themeColor;
			}
		} else
			this.themeColor = themeColor;
		tintColor = this.themeColor;
		int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (id != 0) {
			Context themeAccent = ThemeUtils.getThemedContext(this, id);
			tintColor = ThemeUtils.getAccentColor(themeAccent, this.themeColor);
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null)
			playImage.setColorFilter(this.themeColor, android.graphics.PorterDuff.Mode.SRC_IN);

		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null)
			pauseImage.setColorFilter(this.themeColor, android.graphics.PorterDuff.Mode.SRC_IN);

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(this.themeColor);

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(this.themeColor);

		ImageView stopImage = (ImageView) findViewById(R.id.stop);
		if (stopImage != null)
			stopImage.setColorFilter(this.themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// These dialogs are managed by showDialog and removeDialog. The info view is inflated once
		// and kept in trackInfoView, so onPrepareDialog and onSaveInstanceState can reach its
		// fields.
		switch (id) {
			// Dialog for displaying the track info
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK and cancel both clear showingTrackInfo, so the dialog is not rebuilt
						// after recreation.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();

			// Show a dialog while getting the info
			case DIALOG_GETTING_STREAM_INFO:
			{
				ProgressDialog alertDialog = new ProgressDialog(this);
				alertDialog.setMessage(getString(R.string.getting_track_info));
				alertDialog.setIndeterminate(true);
				alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling acts only while a loader exists. The loader is stopped and
						// the state cleared, and removeDialog drops the managed instance so it is
						// not shown again after recreation.
						TrackInfoTask task = streamInfoTask2;
						if (task != null) {
							task.cancel(true);
							streamInfoTask2 = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_STREAM_INFO);
						}
					}
				});
				return alertDialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is pinned to the toolbar with an explicit icon. When sharing is hidden,
		// it is removed.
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

		// The refresh item stays only for refreshable playlists. A spinner requested before the
		// menu existed is started now, which also clears progressPending.
		if (refreshPending) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending)
				showRefreshSpinner();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Hands over to the parent's three-argument variant instead of the standard super call.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	// Starts the refresh progress, or remembers to start it once the menu item exists.
	private void showRefreshSpinner() {
		// Example: expandPlaylist in onCreate runs before the menu exists, so progressPending
		// becomes true and onCreateOptionsMenu starts the spinner later.
		if (refreshItem != null)
			MenuItemCompat.expandActionView(refreshItem);
		progressPending = refreshItem == null;
	}

	private void hideRefreshSpinner() {
		if (refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);
		progressPending = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adContainer);
	}

	@Override
	protected void onDestroy() {
		// Only the info loader is cancelled here. The service binding is released earlier in
		// onStop, and the reference is dropped now.
		TrackInfoTask task = streamInfoTask2;
		if (task != null) {
			task.cancel(true);
			streamInfoTask2 = null;
		}
		trackInfoItem = null;
		audioService = null;
		
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		
		switch (itemId) {
			// This item always shows the no-current-track message and does not scroll.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
				
			// The shuffle items leave handled false, so the parent class also sees them and its
			// result is returned.
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
				
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
				
			// The repeat items count as handled only when there is a playlist. Otherwise they pass
			// to the parent class.
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			// The scroll position is saved before the playlist is rebuilt, so refreshPlaylistView
			// can restore it when PLAYLIST_EXPANDED arrives.
			case R.id.refresh:
				savePlaylistIndex();
				expandPlaylist();
				
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio92610");

				handled = true;
				break;
			case R.id.share: {
				String message = "";
				// With a track in the service, the now-playing text is used unless it equals the
				// no-track placeholder, and a remote item's uri is appended. Without one, the text
				// is built from the playlist's current item. An empty result falls back to the
				// app's name.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
						!title.equals(getString(R.string.no_track)))
						message = getString(R.string.listening_to, title);
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (message.length() > 0)
							message += " ";
						message += currentItem.uri;
					}
				} else {
					if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
						AudioItem currentItem = this.playlist.getCurrentItem();
						message = buildListeningText(currentItem);
					}
				}
				if (message.length() == 0)
					message = getString(R.string.listening_to, AppNames.getName(this, appNameId));
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(share);
				handled = true;
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
		}
		
		if (!handled) {
			if (super.onOptionsItemSelected(item))
				return true;
			else
				return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The scroll position and playback state are saved on each pause, so they survive even if
		// the process ends while in the background.
		savePlaylistIndex();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		// Each section (artist, album, year, stream, description) shows its heading, divider and
		// text only when its string is non-empty. Otherwise all three are hidden. A missing title
		// is replaced by the no-title string.
		if (id == DIALOG_TRACK_INFO) {
			if (!showingTrackInfo || trackInfoView == null)
				return;

			TextView v = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (v != null)
				v.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
					trackInfoTitle :
					getString(R.string.track_has_no_title));
			TextView tv;
			View heading;
			View line;

			heading = trackInfoView.findViewById(R.id.artist_heading);
			line = trackInfoView.findViewById(R.id.artist_line);
			tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoArtist);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			tv = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoAlbum);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			tv = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoYear);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoShoutcast);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			tv = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoDescription);
					tv.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The saved scroll offset is applied in a post, after the text has been
						// laid out, because scrolling earlier would be limited by the old content
						// height.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
			}
		} else if (id == DIALOG_GETTING_STREAM_INFO) {
			// Start a task that reads the info of the selected track.
			// If assets dir, use AssetManager and FileDescriptor to read it.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// Check if the host was previously known to be bad.
					if (isNewBadUrl(item.uri)) {
						trackInfoItem = item;
						StreamInfoTask2.LoadListener listener = new StreamInfoTask2.LoadListener() {
							@Override
							public void onLoaded(StreamInfo info) {
								// Only a null or empty result marks the URL as bad. A later
								// successful request for another URL does not clear it.
								if (info == null || info == StreamInfo.empty())
									lastBadUrl = item.uri;
								showTrackInfo(item, info);
							}
						};
						StreamInfoTask2 streamLoader = new StreamInfoTask2(listener);
						streamInfoTask2 = streamLoader;
						streamLoader.execute(item.uri);
						return;
					}
					// Report that this host is unreachable.
					showTrackInfo(item, StreamInfo.empty());
					return;
				}
				trackInfoItem = item;
				TrackInfoCallback listener = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						// A null result is shown like an empty stream, so artist, album and year
						// are blank.
						if (info == null) {
							showTrackInfo(item, StreamInfo.empty());
							return;
						}
						// The file's tags fill artist, album and year.
						streamInfoTask2 = null;
						trackInfoItem = null;
						removeDialog(DIALOG_GETTING_STREAM_INFO);
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
						trackInfoArtist = info.artist;
						trackInfoAlbum = info.album;
						trackInfoYear = info.year;
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
					}
				};
				if (item.isAsset()) {
					AssetInfoTask assetLoader = new AssetInfoTask(listener);
					streamInfoTask2 = assetLoader;
					try {
						// Check the location of the file, subdir or main dir
						String trackSource = item.uri;
						String base = playlist != null ? playlist.folder : null;
						// The playlist folder is prefixed when set, for example folder "music" and
						// uri "a.mp3" give "music/a.mp3". Otherwise the asset is opened from the
						// root.
						if (base != null && !"".equals(base))
							trackSource = base + "/" + trackSource;
						AssetFileDescriptor fd = getAssets().openFd(trackSource);
						assetLoader.execute(fd);
						return;
					} catch (IOException e) {
						e.printStackTrace();
						streamInfoTask2 = null;
						trackInfoItem = null;
						if (uiHandler != null)
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(item, null);
								}
							});
						return;
					}
				}
				StreamInfoTask task = new StreamInfoTask(listener);
				streamInfoTask2 = task;
				String trackSource = item.uri;
				task.execute(trackSource);
				return;
			}
			// Without an item there is nothing to read. The progress dialog is removed in a post,
			// after the current show call has finished.
			if (uiHandler != null)
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_STREAM_INFO);
					}
				});
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code gives the sound type. The sound is set for pendingTrackIndex only when
		// the first result is granted. Pending state is cleared afterwards in every case,
		// including denial and codes passed to the parent class.
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case MY_PERMISSIONS_REQUEST_SET_RINGTONE:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Checks run in this order: storage mounted, playlist present, valid index, not a live stream,
	 * and telephony for the ringtone type. Each failure shows a toast and stops. The work is done
	 * by SetRingtoneService, which gets the item, its folder and the type.
	 */
	private void setAsRingtone(int track, int type) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG)
					.show();
			return;
		}
		Playlist plist = playlist;
		if (plist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = null;
		if (plist.isValidIndex(track))
			item = plist.getItem(track);
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this,
					R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_FOLDER", plist.folder);
		intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only manager-backed playlists are refreshed here. An EXPANDED status expands again and
		// SAVED reloads with a one-day maximum age. Any other status does nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio92610_PlaylistManager.readStatus(Radio92610.this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(FULL_DAY);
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
		// Marks this instance as being kept across a configuration change. onPause clears the
		// flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// trackInfoItem is saved only while a read is running. onCreate treats its presence as
		// "info was being fetched".
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The description's scroll offset is captured only while the info dialog is shown.
		// Otherwise the last stored value is saved.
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
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshPending);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// One bind per start. serviceStarting stays true until onStop, so a second onStart before
		// the connection arrives does not bind again.
		if (!serviceBound && !serviceStarting) {
			// Bind to AudioService.
			serviceStarting = true;
			Intent intent = new Intent("com.mivorio.dev288282.app408032.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev288282.app408032.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcaster.registerReceiver(audioServiceReceiver, audioServiceFilter);
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev288282.app408032.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcaster.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}
		
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev288282.app408032.Radio92610.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev288282.app408032.Radio92610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev288282.app408032.Radio92610.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev288282.app408032.Radio92610.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev288282.app408032.Radio92610.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcaster.registerReceiver(playlistReceiver, playlistFilter);
		}
		
		// Uses whatever service reference is held. It does nothing until the service is connected
		// and playing this list.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist in its current state if:
		// 1) Playlist is expandable, implying that the current playlist was generated from the audio assets.
		// 2) The playlist manager isn't expanding the playlist now.
		if (playlistExpandable && !Radio92610_PlaylistManager.isExpanding(this))
			savePlaylist();
		
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcaster.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			localBroadcaster.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			localBroadcaster.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The blinker is stopped and the time left visible, so it is not hidden when the activity
		// comes back.
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}

		if (timeCurrentView != null)
			timeCurrentView.removeCallbacks(progressUpdater);
		
		// The cached views are dropped so they are looked up again, and the first updatePlaybackUi
		// after a restart reloads the title.
		trackTitleView = null;

		seekBar = null;

		hideRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int seenColor, int rgb) {
		// A seenColor of -1 means no color was found, and the controls bar keeps its background.
		// rgb still goes to applyThemeColor.
		if (seenColor != -1) {
			toolbarColor = seenColor;
			LinearLayout toolbar = (LinearLayout) findViewById(R.id.music_controls);
			if (toolbar != null)
				toolbar.setBackgroundColor(toolbarColor);
		}
		applyThemeColor(rgb);
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast is ignored unless the service is playing this activity's playlist.
			String action = intent.getAction();
			
			// Ignore notifications if this playlist isn't the one being played.
			if (!isPlaybackActive())
				return;

			String text;
			if ("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED".equals(action)) {
				String playbackState = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.STATE");
				intent.getIntExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or names no PlaybackState.
				switch (AudioService.PlaybackState.valueOf(playbackState)) {
					// Preparing may mean a new track. The title is refreshed, pause is shown, the
					// time is fixed and the position is reset to 0.
					case Preparing:
						// Update labels in case active track has changed
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updateControls(true);
						
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
							seekBar.setProgress(0);
						setTrackTime("0:00");
						break;
					// When paused, the play button returns and the blinker starts flashing the
					// current time.
					case Paused:
						updateControls(false);
						if (blinker != null)
							blinker.start();
						break;
					// When playing, updatePlaybackUi restarts the one-second progress chain and
					// blinking stops.
					case Playing:
						isSeekEnabled();
						isTimeVisible();
						updatePlaybackUi();
						
						updateControls(true);
						
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					// When stopped, the position is reset and play is shown. The title is cleared
					// unless it already shows the no-track text.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);

						setTrackTime("0:00");
							
						updateControls(false);
						
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					
					default:
						break;
				}
				// The rows are redrawn after each state change, so any row showing playback state
				// reflects the new state.
				RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED".equals(action)) {
				text = null;
				if (seekBar != null) {
					// The position extra defaults to 0 and is formatted by TimeFormatter for the
					// time label.
					int position = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
	
					text = TimeFormatter.format(position);
					setTrackTime(text);
				} else {
					isTimeVisible();
					int position = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
					text = TimeFormatter.format(position);
					setTrackTime(text);
				}
			} else if ("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingTextEnabled();
				text = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no-track string. A non-empty text that arrives after a stop
				// is blanked, unless the title already shows the no-track text.
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track)))
						text = "";
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("com.mivorio.dev288282.app408032.broadcast.ERROR".equals(action)) {
				// An error message from the service takes the title's place.
				String message = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheEnabled();
		}
	}
	
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Marks the service bound, refreshes the UI and starts the blinker if this list is
			// paused. It then decides which playlist object the activity and the service share.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			
			isTimeVisible();
			updatePlaybackUi();
			
			if (audioService != null && isPlaybackActive() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null)
					blinker.start();
			}

			if (playlist != null && audioService != null) {
				// Test if the service is already playing this playlist.
				// If it is, the current track must stay playing.
				// If not, the playlist must be passed to the service.
				Playlist serviceList = audioService.getPlaylist();
				// A service without tracks is given the activity's playlist. One with a matching
				// list keeps playing, and the activity switches to the service's object. A
				// different non-empty list is left alone.
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_STREAM;
					audioService.setAutoStart(isCacheEnabled());
				} else if (playlist.matches(serviceList)) {
					// From here the activity, the adapter and the service hold the same Playlist
					// object, so mode changes made through one are seen by all.
					playlist = serviceList;
					audioService.playerType = PLAYER_TYPE_STREAM;
					audioService.setAutoStart(isCacheEnabled());
					isCacheEnabled();
					PlaylistAdapter adapter =
						(PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(serviceList);
				}
				isCacheEnabled();
				// Pending autoplay runs here because refreshPlaylistView could not act before the
				// service was connected.
				if (autoPlayTrack >= 0) {
					// Play the requested track then clear it.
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
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// When connected, the shared cache file is selected first and then this activity's own
			// cache file is loaded.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;

			// Set up the cache files for this activity.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.loadFile("Radio92610_cache.dat");
			isCacheEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheListener = null;
			isCacheEnabled();
		}
	};

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev288282.app408032.Radio92610.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, because it compares the service's list
				// with the outgoing playlist. A service with no list also counts as the same.
				boolean samePlaylist = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeat = getRepeatModeDefault();
				// Read before the assignment, so the outgoing playlist's shuffle mode carries over
				// to the new one, while repeat resets to the default.
				Playlist.ShuffleMode shuffle = getPlaybackMode();
				// Copy the playlist from the static member
				Playlist newPlaylist = Radio92610_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);

					refreshPlaylistView();

					// The loaded playlist is saved back at once, together with its new modes and
					// synced position.
					savePlaylist();

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_STREAM;
					}
					
					isSeekEnabled();
					isTimeVisible();
					updatePlaybackUi();

					if (audioService != null && isPlaybackActive() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null)
							blinker.start();
					}
					isCacheEnabled();
				}
			} else if ("com.mivorio.dev288282.app408032.Radio92610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Ask the manager to start expanding the playlist.
				expandPlaylist();
			} else if ("com.mivorio.dev288282.app408032.Radio92610.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Do nothing
			} else if ("com.mivorio.dev288282.app408032.Radio92610.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handover as for a loaded playlist, but without saving, because the manager
				// was asked to save after expanding. The spinner is hidden whether or not a
				// playlist arrived.
				boolean samePlaylist = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeat = getRepeatModeDefault();
				Playlist.ShuffleMode shuffle = getPlaybackMode();
				// Copy the playlist from the static member
				Playlist newPlaylist = Radio92610_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					
					refreshPlaylistView();

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_STREAM;
					}
					isCacheEnabled();
				}
				hideRefreshSpinner();
			} else if ("com.mivorio.dev288282.app408032.Radio92610.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws on an unknown status name. Only ERROR_EXPANDING needs work
					// here: hiding the spinner started by expandPlaylist.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
						case ERROR_SAVING:
						case ERROR_LOADING:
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

	// Blinks the current time while paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// blinkOn starts false, so the first tick hides the time and the ticks then alternate
			// shown and hidden.
			if (timeCurrentView != null) {
				if (blinkOn)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	
	private boolean blinkOn = false;
	
	// Provides current time and seek position.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reschedules itself one second later while the service is playing, through the
			// seekbar if one exists or else through the time view. The chain ends once playback
			// stops. A position of -1 shows "0:00".
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setTrackTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setTrackTime("0:00");
					}
					
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else {
					// Without a seekbar only the current time is updated.
					isTimeVisible();
					int pos = audioService.getPosition();
					if (pos != -1) {
						setTrackTime(TimeFormatter.format(pos));
					} else {
						setTrackTime("0:00");
					}
					
					if (audioService.isPlaying())
						timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	// Brings the cache states of the playlist items up to date.
	final class CacheSyncTask2 extends AsyncTask<Object, Void, Boolean> {
		/**
		 * Must be set before execute, because doInBackground reads the playlist and services
		 * through it without a null check.
		 */
		Radio92610 radio;

		@Override
		protected void onPostExecute(Boolean updated) {
			// A cancelled task leaves the list alone. Otherwise the rows are redrawn only when the
			// background pass changed some cache state.
			if (isCancelled())
				return;
			
			if (updated && radio.recyclerView != null) {
				RecyclerView.Adapter<?> adapter = radio.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			// Checks each tracked playlist item against the cache. A download counts as cached
			// only while the network is connected and its file exists. Queued items start
			// downloading on Wi-Fi. PLAYING or STREAMING marks move to STOPPED unless the item is
			// the active one. Without a service, only the file checks run.
			Playlist p = radio.playlist;
			boolean updated = false;
			if (p != null && radio.audioCacheService != null) {
				boolean connected = NetworkState.isConnected();
				boolean wifiConnected = NetworkState.isWifi();

				if (radio.audioService != null) {
					boolean isActive = radio.playlist.matches(radio.audioService.getPlaylist());
					// When this list is not the one playing, a placeholder item is compared
					// instead of the service's current item.
					AudioItem serviceTrackInfo = isActive ? radio.audioService.getCurrentItem() : AudioItem.empty();
					for (int i = 0, count = radio.playlist.size(); i < count && !isCancelled(); i++) {
						AudioItem item = radio.playlist.getItem(i);
						if (item == null)
							continue;
						String track = item.uri;
						boolean isActiveItem = item.isSameAs(serviceTrackInfo);
						
						if (radio.audioCacheService.isTracked(track)) {
							CacheItem cacheInfo = radio.audioCacheService.getCacheItem(track);
							if (cacheInfo.downloaded) {
								boolean isCached = connected && (radio.audioCacheService != null &&
									cacheInfo.fileName != null && cacheInfo.fileName.length() > 0 &&
									new File(radio.audioCacheService.getCachedPath(cacheInfo.fileName)).exists());
								if (!isCached) {
									radio.audioCacheService.setDownloaded(track, false);
									updated = true;
								}
							} else {
								// Assume not cached unless the info says it is and the file really exists.
								if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isCached = connected && (radio.audioCacheService != null &&
										cacheInfo.fileName != null && cacheInfo.fileName.length() > 0 &&
										new File(radio.audioCacheService.getCachedPath(cacheInfo.fileName)).exists());
									if (isCached)
										radio.audioCacheService.setDownloaded(track, true);
									else
										radio.audioCacheService.setStatus(track, CacheItem.CacheState.NONE);
									updated = true;
								}
							}

							// Check for queued downloads
							CacheItem.CacheState status = cacheInfo.state;
							if (wifiConnected && status == CacheItem.CacheState.QUEUED) {
								if (item.isRemote() && !item.type.isLiveStream())
									radio.audioCacheService.download(item.uri);
							} else if (status == CacheItem.CacheState.PLAYING ||
								status == CacheItem.CacheState.STREAMING) {
								// This item is not the active item, mark it as stopped.
								if (!isActive || !isActiveItem) {
									radio.audioCacheService.setStatus(track, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
						}
						// The active item's state is taken from the service: STREAMING or PLAYING
						// while playing, PAUSED when paused. A stopped service writes nothing.
						if (isActive && isActiveItem) {
							// This is the active item, set its playback state.
							if (radio.audioService.isPlaying()) {
								if (radio.audioService.isStreaming())
									radio.audioCacheService.setStatus(track, CacheItem.CacheState.STREAMING);
								else
									radio.audioCacheService.setStatus(track, CacheItem.CacheState.PLAYING);
								updated = true;
							} else if (radio.audioService.isPaused()) {
								radio.audioCacheService.setStatus(track, CacheItem.CacheState.PAUSED);
								updated = true;
							}
						}
					}
				} else {
					// Cache is set but not service, assume stopped state.
					for (int i = 0, count = radio.playlist.size(); i < count && !isCancelled(); i++) {
						AudioItem item = radio.playlist.getItem(i);
						if (item == null)
							continue;
						String track = item.uri;
						if (radio.audioCacheService.isTracked(track)) {
							CacheItem cacheInfo = radio.audioCacheService.getCacheItem(track);
							if (cacheInfo.downloaded) {
								boolean isCached = connected && (radio.audioCacheService != null &&
									cacheInfo.fileName != null && cacheInfo.fileName.length() > 0 &&
									new File(radio.audioCacheService.getCachedPath(cacheInfo.fileName)).exists());
								if (!isCached) {
									radio.audioCacheService.setDownloaded(track, false);
									updated = true;
								}
							} else {
								// Assume not cached unless the info says it is and the file really exists.
								if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isCached = connected && (radio.audioCacheService != null &&
										cacheInfo.fileName != null && cacheInfo.fileName.length() > 0 &&
										new File(radio.audioCacheService.getCachedPath(cacheInfo.fileName)).exists());
									if (isCached)
										radio.audioCacheService.setDownloaded(track, true);
									else
										radio.audioCacheService.setStatus(track, CacheItem.CacheState.NONE);
									updated = true;
								}
							}
						}
					}
				}
			}
			return updated;
		}
	}
	
	/**
	 * The loader state is cleared at once, but all dialog work is posted to the UI handler,
	 * because loader callbacks can arrive outside the UI flow. The null and empty results, the
	 * latter checked by reference, show only the title and description. Artist, album and year are
	 * always blank on this path.
	 */
	private void showTrackInfo(final AudioItem activeItem, final StreamInfo streamInfo) {
		streamInfoTask2 = null;
		trackInfoItem = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_STREAM_INFO);

					if (streamInfo != null && streamInfo != StreamInfo.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						// A song title is placed after two line separators. For example, item
						// title Station with song Tune gives "Station", a blank line, then "Tune".
						trackInfoTitle = streamInfo.getSongTitle().length() > 0 ?
								activeItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle() :
								activeItem.title;

						// A non-zero stream status counts as online. The stream section lists that
						// status, then the current and unique listeners, peak, maximum and
						// bitrate, one per line.
						String statusText = getString(streamInfo.status != 0 ? R.string.metadata_status_online :
								R.string.metadata_status_offline);
						trackInfoShoutcast = statusText + lineSeparator +
								getString(R.string.metadata_current_listeners,
										Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)) + lineSeparator +
								getString(R.string.metadata_peak_listeners,
										Integer.valueOf(streamInfo.peakListeners)) + lineSeparator +
								getString(R.string.metadata_max_listeners,
										Integer.valueOf(streamInfo.maxListeners)) + lineSeparator +
								getString(R.string.metadata_bitrate,
										Integer.valueOf(streamInfo.bitrate));
					} else {
						trackInfoTitle = activeItem.title;
						trackInfoShoutcast = "";	// Nothing shown without stream info
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = activeItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewBadUrl(activeItem.uri);
				}
			});
		}
	}
}
