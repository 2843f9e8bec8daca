/*
 * Shows a list of radio tracks, drives playback through a bound audio service and offers per-track
 * actions such as track info, download, share and setting a track as a ringtone, notification or
 * alarm sound. On a fresh start, onCreate either builds the list straight from resource arrays or
 * asks the playlist manager service to load or expand it. That service answers with local
 * broadcasts, and PlaylistManagerReceiver adopts its shared playlist and hands it to the audio
 * service. onStart binds the audio service and registers three local receivers, and onStop undoes
 * both. AudioServiceReceiver and progressUpdater then keep the title, time, seek bar and
 * play/pause buttons current. The sound-setting actions pass through a write-settings step and a
 * storage-permission step, carrying the request in pendingType and pendingItemId, while track info
 * goes through a progress dialog whose background task opens the info dialog.
 */
package com.mivorio.dev288282.app408032;

import android.app.AlertDialog;
import android.support.v4.view.MenuItemCompat;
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

public class Radio78606 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackMenuListener {
	// context menu groups
	private static final int RINGTONE = 1;
	private static final int SOUND = 2;
	private static final int ALARM = 3;
	private static final int SHARE = 4;
	/**
	 * For every entry in these groups the menu group id selects the action and the menu item id
	 * carries the playlist index, so onContextItemSelected switches on the group and looks the
	 * track up by item id.
	 */
	private static final int TRACK_INFO = 6;
	private static final int PLAY_AND_DOWNLOAD = 11;
	private static final int DOWNLOAD = 12;
	private static final int CANCEL_DOWNLOAD = 13;
	private static final int PLAY = 14;
	private static final int PLAY_FROM_CACHE = 15;
	private static final int PAUSE = 16;
	private static final int STOP = 17;
	private static final int RESET_PROGRESS = 18;
	private static final int DELETE = 19;

	/**
	 * Ids for the managed showDialog API: showing the progress dialog (3) starts the lookup in
	 * onPrepareDialog, and the lookup's result opens the info dialog (2).
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * Each value serves as the permission request code, the pendingType value and the key that
	 * onRequestPermissionsResult maps to a RingtoneManager type, so the three uses must stay
	 * equal.
	 */
	private static final int RINGTONE_REQUEST_CODE = 1;
	private static final int NOTIFICATION_SOUND_REQUEST_CODE = 2;
	private static final int ALARM_SOUND_REQUEST_CODE = 3;
	/**
	 * Request code for the system write-settings screen, answered in onActivityResult; it must
	 * differ from the 1 to 3 sound codes because both reach the activity as request codes.
	 */
	private static final int FILE_WRITE_PERMISSION_FOR_SETTINGS_REQUEST = 50;

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	private static boolean retryEnabled = true;
	/**
	 * True when Playlist.isExpandable reports that the resource arrays need the playlist manager;
	 * it decides whether the list is loaded, expanded and saved through that service, and it
	 * survives recreation through the saved state.
	 */
	private boolean playlistExpandable;

	/**
	 * Static, so one checker is shared by every instance; only isParentReachable uses it.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	/**
	 * When set, updateList or onServiceConnected plays index 0 once the service is available;
	 * onCreate clears it on every start.
	 */
	private boolean autoPlayFirst;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean configChanging;
	/**
	 * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
	 * starts the spinner when it finds the item, and the flag is kept in the saved state.
	 */
	private boolean refreshSpinning;
	/**
	 * When false, onCreateOptionsMenu removes the refresh action entirely; it is true only for an
	 * expandable playlist.
	 */
	private boolean needRefresh;
	private MenuItem refreshItem;
	
	private int swatchColor;

	/**
	 * hasNewHtml treats this URL as known-bad, so a live stream with this URI gets an empty info
	 * sheet without a network lookup; it is kept in the saved state under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * These six strings are the content of the info dialog: they are filled before
	 * showDialog(DIALOG_TRACK_INFO), read in onPrepareDialog and saved so a recreated activity can
	 * rebuild the dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched: set by the context menu before the progress dialog opens,
	 * read in onPrepareDialog, and cleared when a result or an error arrives or the dialog is
	 * cancelled.
	 */
	AudioItem pendingTrack;
	/**
	 * Running lookup task; cancelling the progress dialog or destroying the activity cancels it
	 * with interruption.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Vertical scroll of the info dialog: captured from the view in onSaveInstanceState, reapplied
	 * through a posted scrollTo in onPrepareDialog and reset to 0 for each newly fetched track.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * True while the info dialog is open; OK and cancel clear it. It gates the refill in
	 * onPrepareDialog, and when restored as true, onCreate loads the playlist with a maximum age
	 * of 0.
	 */
	boolean showingTrackInfo;

	/**
	 * List shown in the view; replaced by the manager's shared playlist after a load or expansion,
	 * or by the service's own object when both match on connection.
	 */
	private Playlist playlist;
	private CacheLoader playbackHelper;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton stopButton;

	/**
	 * A pending sound request, where -1 means none; it carries the type and the track index across
	 * the rationale dialog, the system permission prompt and the settings screen, and every final
	 * path resets both to -1.
	 */
	private int pendingType = -1;
	private int pendingItemId = -1;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	/**
	 * Last text given to setTrackTitle, saved and restored so the title survives recreation; it is
	 * also compared with the no_track string to decide whether a stopped player blanks the title.
	 */
	private String statusText;
	/**
	 * One Toast is reused: showToast changes its text and shows it again instead of creating a new
	 * toast for each message.
	 */
	private Toast toast = null;
	/**
	 * -1 means not looked up yet; onCreate fills it from AppNames.getDefaultId, and share falls
	 * back to AppNames.getName with it when no track text exists.
	 */
	int defaultColor = -1;

	/**
	 * Overwritten by applyToolbarTheme, which onCreate and onToolbarSwatchReady call.
	 */
	private int textColor = -536870913;
	private int accentColor = -536870913;

	/**
	 * serviceStarted is set as soon as bindService is called, so a second onStart before the
	 * connection arrives does not bind again; onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;

	/**
	 * These flags gate both the context-menu entries and their handlers; with the values declared
	 * here only sharing is on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;

	/**
	 * Phase of the blinking time display, flipped on every tick of blinkController.
	 */
	private boolean blinkVisible = false;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Handler() binds to the looper of the thread that creates the activity, the main thread, so
	 * the task callbacks post their dialog work through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; updateList or
	 * onServiceConnected consumes it once and resets it.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Display rotation recorded at the end of onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Stores the request, then checks WRITE_EXTERNAL_STORAGE: if it is granted the sound is set at
	 * once, otherwise the permission is requested, after a rationale dialog when the system asks
	 * for one. The type doubles as the request code, so onRequestPermissionsResult receives the
	 * same number; for example type 2 comes back as code 2 and becomes TYPE_NOTIFICATION.
	 */
	private void requestStoragePermissionAndSet(int type, final int itemId) {
		this.pendingType = type;
		this.pendingItemId = itemId;

		// The pending fields are written before this check because the asynchronous paths read
		// them later instead of the parameters.
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The system reports that the user refused once before, so an explanation is shown
			// before the prompt.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onPositive = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the field, which still holds the type stored above, as the
								// request code.
								ActivityCompat.requestPermissions(Radio78606.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Cancel or any other button drops the request so a later
								// permission result cannot act on a stale index.
								pendingType = -1;
								pendingItemId = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingItemId = -1;
					}
				};
				showConfirmDialog(message, onPositive, onCancel);
			} else {
				// No rationale is needed, so the system prompt is shown directly.
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// Already granted: request codes 1, 2 and 3 map to the ringtone, notification and
			// alarm types; any other value does nothing.
			switch (type) {
				case RINGTONE_REQUEST_CODE:
					setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_SOUND_REQUEST_CODE:
					setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_SOUND_REQUEST_CODE:
					setAsSound(itemId, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// The request is complete, so the pending state is cleared here as well.
			pendingType = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON no older than maxAgeMillis; the
	 * outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio78606.PlaylistManager.action.LOAD", null, Radio78606.this, Radio78606_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio78606_playlist.json");
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Called from a background task's callback: the pending state is cleared at once, and the
	 * dialog work is posted to the main thread through the handler.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		pendingTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// removeDialog discards the managed progress dialog, so the next request
					// rebuilds it in onCreateDialog instead of reusing the old one.
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					setStreamTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Fills the info fields for a live stream. With real data, the title gets the current song
	 * after a blank line (title "Jazz" and song "Tune" give "Jazz", a blank line, then "Tune") and
	 * the status text lists the online state, listeners, peak, maximum and bitrate. Without data
	 * only the item's title is used and the status text stays empty.
	 */
	private void setStreamTrackInfo(AudioItem item, StreamInfo info) {
		String shoutcastText;
		// StreamInfo.empty() is compared by identity, so only that shared instance, or null,
		// counts as no data.
		if ((info != null) && (info != StreamInfo.empty())) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + separator + separator + info.getSongTitle() : item.title;
			// Each line comes from a formatted string resource; a non-zero status selects the
			// online text, and zero selects offline.
			shoutcastText = new StringBuilder()
					.append(getString((info.status != 0) ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are blanked so onPrepareDialog hides those sections of the
		// dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Applies the shuffle mode to the activity's list and to the service's list, which may be the
	 * same object, then saves its name under "PLAYLIST_MODE" with a synchronous commit; the toast
	 * appears only for a non-empty message.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null)
			playlist.shuffleMode = mode;
		Playlist serviceList;
		if (audioService != null)
			serviceList = audioService.getPlaylist();
		else
			serviceList = null;
		if (serviceList != null)
			serviceList.shuffleMode = mode;
		// The shared "AudioActivity" preference file, not this activity's private preferences,
		// holds the mode.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	/**
	 * Same pattern as setPlaylistMode, but the service is told through setRepeatMode and the name
	 * is stored under "REPEAT_MODE".
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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
		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	/**
	 * One listener serves both OK and Cancel, so the caller tells them apart by the which
	 * argument; back or a touch outside goes to onCancel instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
	}

	/**
	 * The pause button shows only while playing and while the service holds this activity's
	 * playlist; otherwise play shows. The buttons are looked up lazily because they come from an
	 * inflated stub.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	// Brings the service's playlist in line with a freshly loaded or expanded one.
	private void syncServicePlaylist(Playlist shared) {
		// Does nothing without a bound service or a playlist. When the service holds an equal but
		// separate list, its current track is carried over; when the lists do not match the method
		// returns early and the service keeps its own list. If the service has no list, the shared
		// list is installed directly.
		if ((audioService != null) && (shared != null)) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				// Called before any comparison takes place.
				Playlist.prepare();
				// The same object needs no index transfer; only the state and the installation
				// below apply.
				if (serviceList != shared) {
					// A different playlist in the service is left untouched: the method returns
					// before setPlaylist.
					if (!serviceList.matches(shared))
						return;
					// The service list's index is trusted only if it still points at the service's
					// current item; otherwise the item is searched in the new list, first as an
					// item and then by URI. Example: index 3 names track A while the service plays
					// B, which sits at position 5 in shared, so 5 is used.
					int index = serviceList.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = shared.indexOf(item);
							if (index == -1)
								index = shared.indexOfUri(item.uri);
						} else
							index = -1;
					}
					// An index of -1 or one outside the new list leaves shared's own current index
					// as it is.
					if (shared.isValidIndex(index))
						shared.setCurrentIndex(index);
				}
				// Copies the service's playback state so the list shows the right icon for the
				// current track.
				shared.playbackState = audioService.getState();
			}
			// Also marks the player as the stream type, as every other hand-over in this class
			// does.
			audioService.setPlaylist(shared);
			audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
		}
	}

	/**
	 * Negative indexes, such as an unbound adapter position, are ignored; otherwise the track
	 * plays and a "Play" event is logged.
	 */
	@Override
	public void onItemClick(int index) {
		if (index < 0)
			return;
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio78606");
	}

	/**
	 * Builds the long-press menu for one row. Entries are added only for a valid index, and the
	 * track-info entry needs a non-null item. Each menu item id is the row index, which
	 * onContextItemSelected later reads back.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int index) {
		if ((playlist != null) && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// The ringtone entry also needs telephony hardware, as reported by isPhoneAvailable.
			if (ringtoneEnabled && isPhoneAvailable())
				menu.add(RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(SOUND, index, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(SHARE, index, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * False when the cache service is not bound or the path is empty; otherwise the path is mapped
	 * to its cache location and checked on disk.
	 */
	private boolean isCachedFileAvailable(String path) {
		return (cacheService != null) && (path != null) && (path.length() > 0)
				&& new File(cacheService.getCachedPath(path)).exists();
	}

	/**
	 * Builds share text as title plus any artist, album and year in parentheses. Example: title
	 * "Song", artist "A" and year "1999" give "Song (A, 1999)", and a remote item adds a space and
	 * its URI. Without a title the URI alone is used, and the result is always wrapped in the
	 * listening_to format.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				// Only the fields that are present are joined with ", ", so album alone gives
				// "Song (B)".
				if (hasArtist || hasAlbum || hasYear) {
					String extra = title + " (";
					if (hasArtist) {
						extra += artist;
						extra += (hasAlbum ? ", " + album : "");
						if (hasYear)
							extra += ", " + year;
					} else if (hasAlbum) {
						extra += album;
						if (hasYear)
							extra += ", " +year;
					} else if (hasYear) {
						extra += year;
					}
					extra += ")";
					title = extra;
				}
				nowPlayingText = title;
				// Remote items get their URI appended so the shared text points at the stream.
				if (item.isRemote()) {
					nowPlayingText += (nowPlayingText.length() > 0 ? " " : "") + item.uri;
				}
			} else {
				// With no title, the URI stands in, and an empty URI leaves the text empty inside
				// the format.
				String fileName = item.uri;
				if ((fileName != null) && (fileName.length() > 0))
					nowPlayingText = item.uri;
			}
		}
		// The format wraps even an empty text, so the returned string depends on the resource.
		return getString(R.string.listening_to, nowPlayingText);
	}
	
	/**
	 * Starts a full rebuild through the playlist manager: a fresh playlist carrying this screen's
	 * folder, modes and owner is put in the manager's shared slot, then the EXPAND request carries
	 * the resource array ids and asks for a save afterwards. The reply is PLAYLIST_EXPANDED or
	 * ERROR, and both hide the spinner started here.
	 */
	private void expandPlaylist() {
		Intent expanderintent = new Intent("com.mivorio.dev288282.app408032.Radio78606.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio78606_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Radio78606/radio_playlist_408032_288282_78606";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getPlayMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.ownerClassName = getClass().getName();
		// The shared slot is filled before startService so the expansion works on this playlist
		// object.
		Radio78606_PlaylistManager.setSharedPlaylist(playlistExpander.build());

		// The four arrays are parallel per track: files, titles, descriptions and types.
		expanderintent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID", R.array.Radio78606_track_files);
		expanderintent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio78606_track_titles);
		expanderintent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio78606_track_descriptions);
		expanderintent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio78606_track_types);
		expanderintent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio78606_playlist.json");
		expanderintent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expanderintent);

		// If the options menu does not exist yet, the spinner is deferred through refreshSpinning.
		showRefreshProgress();
	}

	/**
	 * Binds the playlist to the view: the adapter is created on the first call and only swapped
	 * afterwards. The scroll position saved by savePlaybackState is restored, then any pending
	 * auto-play runs once the service is bound.
	 */
	private void updateList() {
		if (playlistView == null)
			return;
		// The adapter receives this activity as both its click listener and its track-menu
		// listener.
		if (playlistView.getAdapter() == null)
			playlistView.setAdapter(
					new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio78606));
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		// The private preferences of this activity hold "listIndex", separate from the shared file
		// used by getPrefs.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if ((playlist != null) && (audioService != null)) {
			// An explicit track from the intent comes before autoPlayFirst. Without a bound
			// service nothing here runs, and onServiceConnected handles auto-play later.
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
				// Starts playback only when the service is stopped, or when it is paused on another
				// playlist. A paused session of this same playlist is not restarted.
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
					playTrack(autoPlayTrack);
				// The requested track is consumed even when the service was already busy, so it
				// never plays later by surprise.
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
					playTrack(0);
			} else
				return;
			// Reached only when an auto-play branch ran; the final else returns early and leaves
			// autoPlayFirst set.
			autoPlayFirst = false;
		}
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Preference file shared across audio screens, where shuffle and repeat modes are stored.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev288282.app408032.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The mode comes from the activity's list first, then from the service, and SEQUENTIAL applies
	 * when neither exists.
	 */
	private Playlist.ShuffleMode getPlayMode() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Writes the first fully visible row (0 when none is fully visible), the playlist's playback
	 * state name and its current index to this activity's private preferences; nothing is written
	 * before the layout manager exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;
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

	/**
	 * Tests only that the service holds a matching playlist, not that anything is playing; false
	 * without a service or playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Before API 23 (M) there is no runtime write-settings permission, so true is returned.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWrite = Settings.System.canWrite(this);
		return canWrite;
	}

	/**
	 * Also true when no TelephonyManager is returned; false only for PHONE_TYPE_NONE.
	 */
	private boolean isPhoneAvailable() {
		boolean phoneAvailable = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			phoneAvailable = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return phoneAvailable;
	}

	/**
	 * Expands the refresh item's action view as a spinner, or, when the menu is not built yet,
	 * sets refreshSpinning so onCreateOptionsMenu starts it later.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			refreshSpinning = false;
		} else
			refreshSpinning = true;
	}

	/**
	 * The flag is cleared even when no menu item exists, so a deferred spinner is cancelled too.
	 */
	private void hideRefreshProgress() {
		if (refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);
		refreshSpinning = false;
	}

	/**
	 * Updates the controls only when the service holds this playlist. With a track loaded, the
	 * time is shown (-1 reads as "0:00") and, while playing, progressUpdater is rescheduled for
	 * one second later; without a track the time reads "0:00".
	 */
	private void refreshPlaybackUi() {
		if ((audioService != null) && isPlayingThisPlaylist()) {
			// The title is taken from the service only while no title view is cached; onStop and
			// playTrack clear that cache so the next refresh sets the title again.
			if (audioService.hasTrack()) {
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int rawPosition = audioService.getPosition();
				String text = ((rawPosition != -1) ? TimeFormatter.format(rawPosition) : "0:00");
				setTimeText(text);
				if (audioService.isPlaying()) {
					// Removing the callback first keeps a single pending updater, so repeated
					// refreshes do not stack one-second ticks.
					if (currentTimeView != null) {
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			} else
				setTimeText("0:00");
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Asks the manager to write the current list to "Radio78606_playlist.json"; the list travels
	 * through the shared slot, not through the intent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio78606.PlaylistManager.action.SAVE", null, Radio78606.this, Radio78606_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio78606_playlist.json");
		// Must precede startService, because the intent carries only the file name.
		Radio78606_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio78606_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Parent classes come from a string-array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the static checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Only the write-settings screen result is handled here; every request code still reaches
	 * super afterwards.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case FILE_WRITE_PERMISSION_FOR_SETTINGS_REQUEST:
				// The system screen reports no result code for this, so the permission is checked
				// again. When it is now granted and a request is pending, the flow continues with
				// the storage step; otherwise the request is dropped.
				if (canWriteSettings()) {
					if ((pendingType != -1) && (pendingItemId != -1))
						requestStoragePermissionAndSet(pendingType, pendingItemId);
				} else {
					pendingType = -1;
					pendingItemId = -1;
				}
				break;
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
	 * Handles the transport bar and the two mode indicators. Play hands this list to the service
	 * and starts it at the list's current index (0 without a list). Previous and next go through
	 * the service only when it holds this list; otherwise they move the list's own cursor and
	 * redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
	 */
	@Override
	public void onClick(View button) {
		if (button != null) {
			int id = button.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The list is installed before the play intent so the service plays this
					// screen's tracks.
					audioService.setPlaylist(playlist);
					audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio78606");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service holds this list it moves the track, so the activity and the
				// service stay in step.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					// The service is elsewhere: only the highlighted cursor moves, and the adapter
					// redraws to show it.
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Anything other than SEQUENTIAL counts as on, so the click turns shuffle off.
				if (getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (id == R.id.indicator_repeat) {
				// A missing list or repeat mode counts as OFF, so the first click selects
				// ONE_TRACK.
				Playlist.RepeatMode mode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
					default:
						break;
				}
			}
		}
		return;
	}

	/**
	 * Item id -1 has no track index and goes straight to super; otherwise the group picks the
	 * action, and unknown groups also go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent = null;
		int itemId = item.getItemId();
		// Unknown groups are not consumed and go to super.
		if (itemId == -1)
			return super.onContextItemSelected(item);
		switch (item.getGroupId()) {
			// Only the pending track is recorded here; the lookup starts in onPrepareDialog when
			// the progress dialog appears.
			case TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingTrack = audioItem;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				break;
			// Only downloadable items that are not live streams qualify. A bound cache service
			// downloads directly; otherwise an intent starts it with AUTOPLAY false.
			case DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// A bound cache service is called directly; the intent path below works
						// even before binding.
						if (cacheService != null) {
							cacheService.download(audioItem.uri);
						} else {
							intent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			// Downloads and then plays: a PLAY intent for this track and list id is wrapped in a
			// PendingIntent that the cache service fires when the download is done. A second
			// PendingIntent that reloads the saved playlist rides along, so the audio service can
			// rebuild the list if it must.
			case PLAY_AND_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// IdGenerator gives each PendingIntent its own request code, so separate
						// requests do not collapse into one PendingIntent.
						int requestCode = IdGenerator.next();
						Playlist shared = playlist;
						String title = audioItem.title;
						PendingIntent autoPlayIntent = null;
						Intent serviceIntent = new Intent("com.mivorio.dev288282.app408032.audio.action.PLAY", null, this, AudioService.class);
						serviceIntent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", itemId);
						serviceIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
						if (shared != null)
							serviceIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_ID", shared.id);
						serviceIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_MANAGER_PREFIX", Radio78606_PlaylistManager.getKeyPrefix());
						if ((title != null) && !title.isEmpty())
							serviceIntent.putExtra("com.mivorio.dev288282.app408032.extra.TITLE", title);
						// The reload intent points at the same JSON file that savePlaylist writes.
						Intent loadIntent = Radio78606_PlaylistManager.createLoadIntent(this, "Radio78606_playlist.json");
						autoPlayIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
						serviceIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_LOAD_INTENT", autoPlayIntent);
						// A null PendingIntent aborts with an error toast, and no download is
						// queued.
						PendingIntent serviceIntentPI = PendingIntent.getService(this, requestCode, serviceIntent, 0);
						if (serviceIntentPI != null) {
							// The enqueueDownload flags are passed as given; the intent path
							// states AUTOPLAY true explicitly.
							if (cacheService != null) {
								cacheService.enqueueDownload(audioItem.uri, false, true, serviceIntentPI);
							} else {
								intent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY_INTENT", serviceIntentPI);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Radio", "Play", "Radio78606");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Removes the cached copy either by direct call or through an intent to the cache
			// service.
			case DELETE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCached(audioItem.uri);
						} else {
							intent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; without it nothing happens.
			case CANCEL_DOWNLOAD:
				if ((playlist != null) && (cacheService != null)) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Sends the track's text through ACTION_SEND as plain text; an empty text falls back
			// to the app name inside the same format, and the chooser starts only when an intent
			// was built.
			case SHARE:
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String message = buildNowPlayingText(audioItem);
							if (message.length() == 0)
								message = getString(R.string.listening_to, AppNames.getName(this, defaultColor));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Pause and stop act only when the service holds this list and the index is valid;
			// autoStart is switched off before the intent is sent.
			case PAUSE:
				if (audioService != null) {
					if ((playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(itemId)) {
						audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
						audioService.setAutoStart(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			// Both entries use playTrack; any cached copy is handled by the service, not here.
			case PLAY:
			case PLAY_FROM_CACHE:
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio78606");
				break;
			case STOP:
				if (audioService != null) {
					if ((playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(itemId)) {
						audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
						audioService.setAutoStart(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			// If the service is playing this list the track is stopped first, then its saved
			// progress is set to 0; otherwise only the progress is cleared, which needs the cache
			// service. The list redraws only when something was reset.
			case RESET_PROGRESS:
				if ((audioService != null) && (playlist != null)) {
					boolean reset = false;
					// Stopping before the reset keeps the player from writing its position back
					// over the zero.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(itemId)) {
						audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (cacheService != null)
							cacheService.setProgress2(playlist.getUri(itemId), 0);
						reset = true;
					} else if (cacheService != null) {
						cacheService.setProgress2(playlist.getUri(itemId), 0);
						reset = true;
					}
					if (reset) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			// Each sound action needs write-settings access first; once that is available it
			// continues into the storage-permission step with its own request code.
			case SOUND:
				if (notificationEnabled) {
					if (canWriteSettings())
						requestStoragePermissionAndSet(NOTIFICATION_SOUND_REQUEST_CODE, itemId);
					else
						requestWriteSettingsPermission(NOTIFICATION_SOUND_REQUEST_CODE, itemId);
				}
				break;
			case ALARM:
				if (alarmEnabled) {
					if (canWriteSettings())
						requestStoragePermissionAndSet(ALARM_SOUND_REQUEST_CODE, itemId);
					else
						requestWriteSettingsPermission(ALARM_SOUND_REQUEST_CODE, itemId);
				}
				break;
			case RINGTONE:
				if (ringtoneEnabled) {
					if (canWriteSettings())
						requestStoragePermissionAndSet(RINGTONE_REQUEST_CODE, itemId);
					else
						requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, itemId);
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Every handled group consumes the click.
		return true;
	}

	/**
	 * Sets up the screen and chooses where the playlist comes from: restored state is read first,
	 * then the intent's auto-play track only on a fresh start. If the manager is already busy
	 * nothing is requested; an expandable list is loaded from its saved file; otherwise the list
	 * is built from the resource arrays on the spot.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio78606_activity_title);

		// The controls layout replaces the stub; NO_ID leaves the inflated root with the id from
		// its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// A failed inflate hides the stub so no empty area remains.
			stub.setInflatedId(ViewStub.NO_ID);
			if (stub.inflate() == null)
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

		// Layout manager and fixed size must be set before updateList attaches the adapter.
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// Done once per instance, before anything needs the fallback app name.
		if (defaultColor == -1)
			defaultColor = AppNames.getDefaultId(this);

		// Restores the track-info, refresh and status fields written in onSaveInstanceState; a
		// non-null status is shown at once.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo", false);
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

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
			// Restores a spinner request that onCreateOptionsMenu acts on when the menu is built.
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady", false);
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction", false);
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable", false);
		}

		Intent intent = getIntent();
		// Read only on a fresh start, so recreating the activity does not start the requested
		// track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Automatic play of the first track is off on every start.
		autoPlayFirst = false;

		// While the manager is already loading or expanding, no new request is sent; its broadcast
		// will deliver the list. Restored state keeps its own expandable flag.
		if (Radio78606_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio78606_track_types, R.array.Radio78606_track_files);
				needRefresh = playlistExpandable;
			}
			if (Radio78606_PlaylistManager.isExpanding(this)) { 
				showRefreshProgress();
			}
		} else {
			// Expandable lists are loaded from the saved JSON up to 86400000 ms (24 hours) old;
			// when the info dialog was open or pending the maximum age is 0.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio78606_track_types, R.array.Radio78606_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				loadPlaylist(((showingTrackInfo || pendingTrack != null) ? 0
						: 86400000L));
			} else {
				// Not expandable: the list is built here from the same four resource arrays, and
				// updateList attaches it directly without the manager.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Radio78606/radio_playlist_408032_288282_78606";
				playlistExpander = playlistExpander.withResources(this, R.array.Radio78606_track_files,
						R.array.Radio78606_track_titles, R.array.Radio78606_track_descriptions,
						R.array.Radio78606_track_types);
				playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistExpander.shuffleMode = getPlayMode();
				playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
				playlistExpander.ownerClassName = getClass().getName();
				playlist = playlistExpander.build();
				updateList();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layout);
		// The rotation is stored when a Display is available.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
		// -1 makes the control colors come from the toolbar theme.
		applyToolbarTheme(-1);
	}

	/**
	 * Builds the two managed dialogs once; their content is filled in onPrepareDialog each time
	 * they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Kept in a field because onPrepareDialog and onSaveInstanceState read the same
				// view.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			// Indeterminate dialog shown while a task fetches track info.
			case DIALOG_TRACK_INFO_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the task, clears the pending track and removes the
						// dialog so the next request builds a new one; without a task nothing
						// happens.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrack = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Share is pinned to the action bar with its icon, or removed when shareVisible is false.
	 * Refresh stays only while needRefresh, and a spinner deferred earlier starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The inner null check repeats the outer one.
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
		// refreshItem is stored so showRefreshProgress and hideRefreshProgress can reach the item
		// later.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
				showRefreshProgress();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean result = super.onCreateOptionsMenu(inflater, menu, true);
		return result;
	}

	/**
	 * Loads the banner into the content ad layout again after the base class's delayed ad step.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layout);
	}

	/**
	 * Cancels any lookup, stops blinking and drops the service reference before the base teardown.
	 */
	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrack = null;
		if (blinkController != null)
			blinkController.stop();
		// Only the reference is dropped; unbinding already took place in onStop.
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Returns true for handled items; the shuffle entries change the mode but leave handled false,
	 * so super also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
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
			// No playlist check here; setPlaylistMode copes with a missing list or service.
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			// This entry always shows the no_current_track message.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// Saves the list position first, then rebuilds the list through the manager and logs a
			// "Refresh" event.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio78606");
				handled = true;
				break;
			// Prefers the service's now-playing text unless it equals no_track, adding the URI for
			// remote items. Otherwise it uses the list's current item, and as a last resort the
			// app name inside the listening_to format.
			case R.id.share:
				String message = "";
				if ((audioService != null) && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					// The no_track placeholder is never shared as a title.
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
						message = getString(R.string.listening_to, title);
					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && audioItem.isRemote()) {
						message += (message.length() > 0 ? " " : "") + audioItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
					message = buildNowPlayingText(playlist.getCurrentItem());
				// An empty message falls back to the app name in the same format.
				if (message.length() == 0)
					message = getString(R.string.listening_to, AppNames.getName(this, defaultColor));
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				handled = true;
				break;
			default:
				break;
		}
		// Unhandled items go to super.
		if (!handled)
			handled = super.onOptionsItemSelected(item);
		return handled;
	}

	/**
	 * Saves the list position each time the screen leaves the foreground and clears the
	 * configuration-change flag.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		configChanging = false;
	}

	/**
	 * Runs before every display of a managed dialog. The info dialog is refilled from the
	 * trackInfo fields, and the progress dialog starts the lookup for pendingTrack.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Skipped unless the info dialog is meant to be open and its view exists.
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						String text = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle
								: getString(R.string.track_has_no_title);
						titleTextView.setText(text);
					}

					// Artist, album, year, status and description sections share one rule:
					// heading, divider and text appear together only when their text is non-empty,
					// and hide together otherwise.
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView view = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (view != null) {
							view.setText(trackInfoArtist);
							view.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (view != null)
							view.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					view = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (view != null) {
							view.setText(trackInfoAlbum);
							view.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (view != null)
							view.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					view = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (view != null) {
							view.setText(trackInfoYear);
							view.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (view != null)
							view.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (view != null) {
							view.setText(trackInfoShoutcast);
							view.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (view != null)
							view.setVisibility(View.GONE);
					}

					// Only the description section restores the scroll position, so the offset
					// applies only when a description exists.
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					view = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (view != null) {
							view.setText(trackInfoDescription);
							view.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after the new text has been laid
							// out; otherwise the offset could exceed the content height.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (view != null)
							view.setVisibility(View.GONE);
					}
				}
				break;
			// Three ways to get info: a live stream uses StreamInfoTask2 unless its URI equals
			// lastBadHtml; an asset is read through AssetInfoTask from an opened file descriptor;
			// any other URI goes to StreamInfoTask. Every way ends in a handler post that removes
			// this dialog.
			case DIALOG_TRACK_INFO_PROGRESS:
				AudioItem audioItem = pendingTrack;
				if (audioItem != null) {
					String url = null;
					// Live streams get listener data and a current song title instead of file
					// tags.
					if (audioItem.type.isLiveStream()) {
						// A URI equal to lastBadHtml skips the lookup and shows the empty info
						// sheet at once.
						if (hasNewHtml(audioItem.uri)) {
							pendingTrack = audioItem;
							final AudioItem item = audioItem;
							StreamInfoTask2.LoadListener callback = new StreamInfoTask2.LoadListener() {
								// A null result becomes StreamInfo.empty(), so showTrackInfo
								// always receives an object.
								public void onLoaded(final StreamInfo streamInfo) {
									showTrackInfo(item, ((streamInfo != null) ? streamInfo : StreamInfo.empty()));
								}
							};
							StreamInfoTask2 streamInfoTask = new StreamInfoTask2(callback);
							pendingTask = streamInfoTask;
							streamInfoTask.execute(audioItem.uri);
						} else {
							// Skipping the lookup still runs through showTrackInfo, so the
							// progress dialog is removed.
							showTrackInfo(audioItem, StreamInfo.empty());
						}
					} else {
						// The callback below may run on a worker thread, which is why it posts its
						// UI work.
						pendingTrack = audioItem;
						final AudioItem item = audioItem;
						TrackInfoCallback callback = new TrackInfoCallback() {
							@Override
							public void onTrackInfo(final TrackInfo trackInfo) {
								// Cleared before posting so a cancel in between finds no task left
								// to cancel.
								pendingTask = null;
								pendingTrack = null;
								if (handler != null) {
									handler.post(new Runnable() {
										public void run() {
											removeDialog(DIALOG_TRACK_INFO_PROGRESS);
											if (trackInfo != null) {
												// The album, when present, is appended to the title;
												// "Song" and album "Best" give "Song - Best".
												trackInfoTitle = item.title;
												if ((trackInfo.album != null) && (trackInfo.album.length() > 0))
													trackInfoTitle += " - " + trackInfo.album;
												trackInfoArtist = "";
												trackInfoAlbum = "";
												trackInfoYear = "";
												trackInfoShoutcast = "";
												trackInfoDescription = item.description;
												trackInfoScrollY = 0;
												showingTrackInfo = true;
												showDialog(DIALOG_TRACK_INFO);
												hasNewHtml(item.uri);
											} else {
												// A null result shows an error alert instead of the
												// info sheet.
												AlertDialog.Builder builder = new AlertDialog.Builder(Radio78606.this)
										 		.setIcon(android.R.drawable.ic_dialog_alert)
										 		.setTitle(R.string.error_dialog_title)
										 		.setMessage(R.string.track_info_not_available);
												builder.setNeutralButton(R.string.ok,  new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int id) {
														dialog.cancel();
													}
												});
												builder.create().show();
											}
										}
									});
								}
							}
						};
						// Assets cannot be read by URL, so an AssetFileDescriptor is opened here
						// and handed to the task.
						if (audioItem.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
							pendingTask = assetInfoTask;
							try {
								url = audioItem.uri;
								// A non-empty playlist folder is prefixed; folder "music" and URI
								// "a.mp3" open "music/a.mp3".
								String folder = (playlist != null) ? playlist.folder : null;
								if ((folder != null) && !"".equals(folder))
									url = folder + "/" + url;
								// openFd needs an asset stored uncompressed in the package;
								// failure lands in the IOException branch.
								AssetFileDescriptor afd = getAssets().openFd(url);
								assetInfoTask.execute(afd);
							} catch (IOException e) {
								e.printStackTrace();
								pendingTask = null;
								pendingTrack = null;
								if (handler != null) {
									handler.post(new Runnable() {
										public void run() {
											removeDialog(DIALOG_TRACK_INFO_PROGRESS);
											AlertDialog.Builder builder = new AlertDialog.Builder(Radio78606.this)
									 		.setIcon(android.R.drawable.ic_dialog_alert)
									 		.setTitle(R.string.error_dialog_title)
									 		.setMessage(R.string.track_info_not_available);
											builder.setNeutralButton(R.string.ok,  new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													dialog.cancel();
												}
											});
											builder.create().show();
										}									
									});
								}
							}
						} else {
							// All other URIs are read by StreamInfoTask.
							StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
							pendingTask = streamInfoTask;
							streamInfoTask.execute(audioItem.uri);
						}
					}
				} else if (handler != null) {
					// No pending track, for example after a restore without one: the progress
					// dialog is removed and the error alert shown.
					handler.post(new Runnable() {
						public void run() {
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
							AlertDialog.Builder builder = new AlertDialog.Builder(Radio78606.this)
					 		.setIcon(android.R.drawable.ic_dialog_alert)
					 		.setTitle(R.string.error_dialog_title)
					 		.setMessage(R.string.track_info_not_available);
							builder.setNeutralButton(R.string.ok,  new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
							builder.create().show();
						}									
					});
				}
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	/**
	 * Only the first grant result is checked, and the track comes from pendingItemId stored when
	 * the request began; other request codes go to super. The pending state is cleared in every
	 * case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_REQUEST_CODE:
				// A denied or empty result sets nothing.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_SOUND_REQUEST_CODE:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_SOUND_REQUEST_CODE:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared for every request code, including those handled by super.
		pendingType = -1;
		pendingItemId = -1;
	}

	/**
	 * On return to a stopped screen an expandable list is refreshed from the manager's recorded
	 * status: EXPANDED expands again, SAVED reloads files up to 24 hours old, and other statuses
	 * do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			// The status is read from the manager when needed instead of being held here.
			PlaylistStatus status = Radio78606_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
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

	/**
	 * Marks a configuration change before the base class returns its retained object.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves everything a recreated activity needs to rebuild the info dialog, the spinner and the
	 * title; the pending track is stored only when set.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);
		// Parcelable, so a lookup still running when the activity is torn down can be restarted
		// from onPrepareDialog.
		if (pendingTrack != null)
			savedState.putParcelable("GettingTrackInfo", pendingTrack);
		savedState.putString("LastBad7Html", lastBadHtml);
		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// the last known value is not written.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedState.putString("TrackInfoTitle", trackInfoTitle);
		savedState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedState.putString("TrackInfoArtist", trackInfoArtist);
		savedState.putString("TrackInfoYear", trackInfoYear);
		savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedState.putString("TrackInfoDescription", trackInfoDescription);

		// Saved under the names onCreate reads back, such as "StartProgressWhenActionReady" and
		// "NeedRefreshAction".
		savedState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		savedState.putBoolean("NeedRefreshAction", needRefresh);
		savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service once per start and registers the audio, ringtone and playlist
	 * receivers on the local broadcast manager; each receiver is created only while its field is
	 * null, so a repeat onStart cannot register twice. The controls are refreshed at the end.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// The player type preference is read again on every start.
		streamMode = PodcastPreferences.getPlayerType(this);

		// BIND_AUTO_CREATE creates the service if needed; serviceStarted blocks a second bind
		// before onServiceConnected sets serviceBound.
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;

			Intent intent = new Intent("com.mivorio.dev288282.app408032.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Receives the service's state, text, position, track and error broadcasts.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev288282.app408032.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}

		// Receives the two results of the set-ringtone service.
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev288282.app408032.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		// Receives load, save, expand and error results from the playlist manager.
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app408032.Radio78606.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev288282.app408032.Radio78606.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev288282.app408032.Radio78606.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev288282.app408032.Radio78606.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev288282.app408032.Radio78606.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		// With no service yet this does nothing; the connection callback refreshes again.
		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding, then cancels the
	 * cache task, unbinds the service, unregisters the three receivers and stops the progress
	 * ticks. The cached views are dropped so the next start looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Skipped while the manager is saving or expanding, so a second save request is not queued
		// on top.
		if (playlistExpandable && !Radio78606_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Both flags reset so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Stops pending time updates from the view's queue.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		// The title view and seek bar are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	// -1 derives the control color from the toolbar theme
	private void applyToolbarTheme(int accent) {
		// A theme without a toolbar style (id 0) leaves textColor unchanged.
		if (accent == -1) {
			int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (styleId != 0) {
				accent = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleId));
				textColor = accent;
			}
		} else
			textColor = accent;
		// The accent starts as the text color and is replaced by the toolbar theme's accent when
		// such a style exists, with textColor passed as its fallback.
		accentColor = textColor;
		// The parameter is reused here to hold the toolbar style id.
		accent = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (accent != 0)
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, accent), textColor);
		// Play, pause and stop are tinted with SRC_IN, which keeps each icon's shape and replaces
		// its color; the title and time text use the same color.
		ImageView button = (ImageView) findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(textColor);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(textColor);
		}
		button = (ImageView) findViewById(R.id.stop);
		if (button != null) {
			button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * A primary color of -1 leaves the control background as it is; the accent goes to
	 * applyToolbarTheme, where -1 again means derive it from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
		// The controls bar takes the swatch color behind the buttons.
		if (primaryColor != -1) {
			this.swatchColor = primaryColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(swatchColor);
		}
		applyToolbarTheme(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Handles the manager's replies. LOADED and EXPANDED adopt the shared playlist, reset repeat
	 * to OFF while keeping the shuffle mode, sync it into the service and rebind the list. LOADED
	 * also saves and refreshes the controls, EXPANDED hides the spinner, and NOT_LOADED starts an
	 * expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// playerPlaying is computed before the list is replaced: true when the service has no
			// list or its list matches the old one.
			if ("com.mivorio.dev288282.app408032.Radio78606.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// A service with no list counts as a match, so it receives the new list.
				boolean playerPlaying = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read while the old list is still in place, so its shuffle mode carries over to
				// the new list.
				Playlist.ShuffleMode shuffleMode = getPlayMode();
				Playlist shared = Radio78606_PlaylistManager.getSharedPlaylist();
				if (shared != null) {
					// The shared object itself becomes this screen's list; no copy is made here.
					playlist = shared;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Syncing first carries the service's current track and state into the new
					// list before the view redraws.
					syncServicePlaylist(playlist);
					updateList();
					// Saving right after loading writes the list back with the modes applied here.
					savePlaylist();
					// Installed again here so a service with no list also gets this one.
					if (playerPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
					}
					refreshPlaybackUi();
					// Stops the blink when the service is paused on this list.
					if ((audioService != null) && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkController != null)
								blinkController.stop();
						}
					}
				}
			} else if ("com.mivorio.dev288282.app408032.Radio78606.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved file was available, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev288282.app408032.Radio78606.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same hand-over as for LOADED, without the save and the control refresh; the
				// spinner is hidden either way.
				boolean playerPlaying = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlayMode();
				Playlist shared = Radio78606_PlaylistManager.getSharedPlaylist();
				if (shared != null) {
					playlist = shared;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateList();
					if (playerPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
					}
				}
				// Hidden even when no shared list arrived.
				hideRefreshProgress();
			} else if ("com.mivorio.dev288282.app408032.Radio78606.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev288282.app408032.Radio78606.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status name is turned back into the enum; only ERROR_EXPANDING needs action,
				// because only expansion shows a spinner.
				String playlistStatus = intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS");
				if (playlistStatus != null) {
					// valueOf needs a name that exists in PlaylistStatus.
					PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
					switch (status) {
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

	/**
	 * Background pass that brings cache records in line with files on disk and with playback. It
	 * returns whether anything changed so onPostExecute can redraw the list. The loops stop early
	 * once the task is cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

		CacheSyncTask() {
		}

		/**
		 * Runs on a worker thread but reads the activity's playlist and service fields directly.
		 */
		@Override
		protected Boolean doInBackground(Object... params) {
			// Set by any change of downloaded flag or status below.
			Boolean modified = false;
			if ((playlist != null) && (cacheService != null)) {
				// canPlay means any network.
				boolean canPlay = NetworkState.isConnected();
				// With a service, playback states are reconciled as well; without one only the
				// file checks in the second loop run.
				if (audioService != null) {
					boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
					// When the service holds another list, AudioItem.empty() stands in as the
					// current item for the comparison.
					AudioItem currentItem = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					for (int i = 0, size = playlist.size(); (i < size) && !isCancelled(); i++) {
						AudioItem listItem = playlist.getItem(i);
						if (listItem != null) {
							String url = listItem.uri;
							boolean isCurrentItem = listItem.isSameAs(currentItem);
							// Only tracks the cache service already follows are checked.
							if (cacheService.isTracked(url)) {
								CacheItem cacheItem = cacheService.getCacheItem(url);
								// Kept items are marked not downloaded when the file is missing.
								// Other DOWNLOADED items become NONE in that case.
								if (cacheItem.downloaded) {
									if (!isCachedFileAvailable(cacheItem.fileName)) {
										cacheService.setDownloaded(url, false);
										modified = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (isCachedFileAvailable(cacheItem.fileName))
										cacheService.setDownloaded(url, true);
									else
										cacheService.setStatus(url, CacheItem.CacheState.NONE);
									modified = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With a network, a QUEUED download is started for downloadable
								// items that are not live streams.
								if (canPlay && (state == CacheItem.CacheState.QUEUED)) {
									if (listItem.isDownloadable() && !listItem.type.isLiveStream())
										cacheService.download(listItem.uri);
								} else {
									// A track still marked PLAYING or STREAMING that is not the
									// service's current item becomes STOPPED.
									if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!isSamePlaylist || !isCurrentItem)) {
										cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										modified = true;
									}
								}
							}
							// The current item takes the live state: STREAMING or PLAYING while
							// playing, depending on isStreaming, and PAUSED while paused.
							if (isSamePlaylist && isCurrentItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming())
										cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									else
										cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									modified = true;
								} else if (audioService.isPaused()) {
									cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the downloaded flag and file presence are
					// reconciled.
					for (int i = 0, size = playlist.size(); (i < size) && !isCancelled(); i++) {
						AudioItem listItem = playlist.getItem(i);
						if (listItem != null) {
							String url = listItem.uri;
							if (cacheService.isTracked(url)) {
								CacheItem cacheItem = cacheService.getCacheItem(url);
								if (cacheItem.downloaded) {
									if (!isCachedFileAvailable(cacheItem.fileName)) {
										cacheService.setDownloaded(url, false);
										modified = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (isCachedFileAvailable(cacheItem.fileName))
										cacheService.setDownloaded(url, true);
									else
										cacheService.setStatus(url, CacheItem.CacheState.NONE);
									modified = true;
								}
							}
						}
					}
				}
			}
			// Boxed so AsyncTask can pass it to onPostExecute.
			return Boolean.valueOf(modified);
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * Runs on the main thread; redraws only when something changed and the task was not
		 * cancelled.
		 */
		@Override
		protected void onPostExecute(Boolean modified) {
			if (!isCancelled()) {
				if (modified && (playlistView != null)) {
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Ticks once per second while the service plays, writing the position to the seek bar and the
	 * time text; -1 shows as "0:00". It reschedules itself on the seek bar when one exists,
	 * otherwise on the time view, and stops once playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				// The seek bar is found only in the Stopped branch of AudioServiceReceiver and
				// cleared in onStop, so it is often null here.
				if (seekBar != null) {
					int rawPosition = audioService.getPosition();
					if (rawPosition != -1) {
						seekBar.setProgress(rawPosition);
						setTimeText(TimeFormatter.format(rawPosition));
					} else {
						seekBar.setProgress(rawPosition);
						setTimeText("0:00");
					}

					// Rescheduling only while playing ends the loop by itself when playback pauses
					// or stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					// Without a seek bar only the time text is updated.
					int rawPosition = audioService.getPosition();
					if (rawPosition != -1) {
						setTimeText(TimeFormatter.format(rawPosition));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Each tick flips the time text between visible and invisible; state broadcasts start the
	 * blinking, and pause, destroy and a paused connection stop it.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
				blinkVisible = (!blinkVisible);
			}
		}
	});

	/**
	 * Registered for the RINGTONE_SET and ERROR actions; neither branch does anything.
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
	 * Reacts to the audio service's broadcasts only while the service holds this playlist. State
	 * changes update the title, buttons, time, blinking and the list; position changes move the
	 * seek bar and time; text changes set the title; errors show their message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about another screen's playlist are ignored completely.
			if (!isPlayingThisPlaylist())
				return;
			if ("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.STATE");
				intent.getIntExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", 0);
				// The state name arrives as a string and is turned back into the enum.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					// Preparing shows the pause button and resets the time to "0:00" while the
					// time text blinks.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if (blinkController != null) {
							if (currentTimeView != null) {
								blinkController.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					// Stopped resets the bar and time, shows play and clears the title unless it
					// already reads no_track.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkController != null) {
							if (currentTimeView != null) {
								blinkController.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						// The no_track placeholder is kept; any other text is blanked.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					// Playing refreshes from the service, which also restarts the one-second
					// updater.
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						if (blinkController != null) {
							if (currentTimeView != null) {
								blinkController.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					// Paused stops the blinking, and the time stays as last shown.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkController != null)
							blinkController.stop();
						break;
					default:
						break;
				}
				// Every state change redraws the rows so the playing row's icon follows.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek bar is updated only when one has been found; the time text always is.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// A null or empty text shows no_track.
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.NOW_PLAYING_TEXT");
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
					nowPlayingText = getString(R.string.no_track);
				else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev288282.app408032.broadcast.ERROR".equals(action)) {
				// A null message leaves the title as it is.
				String errorMessage = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the saved state still holds the
	 * latest text.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * The time view is looked up lazily and cached until onStop.
	 */
	private void setTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * Explains the need for write-settings access, then opens the system screen for this package
	 * with startActivityForResult; onActivityResult continues with code 50. Cancel, back or the
	 * negative button drop the request.
	 */
	private void requestWriteSettingsPermission(int type, int itemId) {
		pendingType = type;
		pendingItemId = itemId;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onPositive = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The "package:" URI opens the setting for this app instead of the general
						// list.
						intent.setData(Uri.parse("package:com.mivorio.dev288282.app408032"));
						startActivityForResult(intent, FILE_WRITE_PERMISSION_FOR_SETTINGS_REQUEST);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingType = -1;
						pendingItemId = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingItemId = -1;
			}
		};
		showConfirmDialog(message, onPositive, onCancel);
	}

	/**
	 * Sends the track to SetRingtoneService only when external storage is mounted, the index is
	 * valid, the track is not a live stream and, for a ringtone, telephony exists. Every other
	 * case shows a toast naming the reason; the result returns through SetRingtoneReceiver.
	 */
	private void setAsSound(int itemId, int type) {
		Playlist playlist = this.playlist;
		// The external storage check comes first, so without storage no other condition is
		// examined.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(itemId))
					audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						// Notification and alarm sounds work without telephony; only the ringtone
						// needs it.
						if (isPhoneAvailable() || (type != RingtoneManager.TYPE_RINGTONE)) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
							return;
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Moves the list cursor, takes the item from the adapter and, with a bound service, installs
	 * this list and sends a play intent for the index. Without an adapter item or service nothing
	 * plays, though the cursor has already moved.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);
		// The item comes from the adapter, which holds the same list after updateList or
		// onServiceConnected.
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem audioItem = (adapter != null) ? adapter.getItem(index) : null;
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", index);
				startService(intent);
				// Forces refreshPlaybackUi to set the title again from the service.
				trackTitleView = null;
				// Binds with the play intent when not bound, and the connection refreshes the UI
				// later; otherwise the UI refreshes now.
				if (!serviceBound) {
					serviceStarted = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * False for a null URL or one equal to lastBadHtml, which makes the caller skip the live
	 * lookup.
	 */
	private boolean hasNewHtml(String url) {
		return (url != null) && !url.equals(lastBadHtml);
	}

	/**
	 * Label for the messages that name the sound type.
	 */
	private String getSoundTypeName(int type) {
		String label = null;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				label = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				label = getString(R.string.alarm_sound);
				break;
			default:
				// Only the three RingtoneManager types used in this class are accepted.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return label;
	}
	

	/**
	 * On connection the service is taken from the binder and the controls are refreshed. An empty
	 * service receives this list; a matching one has its list object adopted here so both share
	 * one instance; a different one is left alone. A pending auto-play then runs.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes the service through serviceRef.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			if ((audioService != null) && isPlayingThisPlaylist() &&
				(audioService.getState() == AudioService.PlaybackState.Paused)) {
				if (blinkController != null)
					blinkController.stop();
			}
			// Reconciliation needs both a list and the service; without a list, pending auto-play
			// also waits for updateList.
			if ((playlist != null) && (audioService != null)) {
				Playlist serviceList = audioService.getPlaylist();
				// A service with no list or an empty one adopts this screen's list.
				if ((serviceList == null) || (serviceList.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
					audioService.setAutoStart(false);
				} else  if (playlist.matches(serviceList)) {
					// The service's object replaces the local list so cursor and state changes
					// show in both.
					playlist = serviceList;
					audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(serviceList);
				}
				// An explicit track wins over autoPlayFirst; both are cleared after use.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		// Only the bound flag is cleared; the service reference stays until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * On connection the cache service switches to "audio_cache.dat" and then loads
	 * "Radio78606_cache.dat"; disconnection clears the bound flag and playbackHelper.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// The file switch runs before the load.
			cacheService.switchFile("audio_cache.dat");
			cacheService.loadFile("Radio78606_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			playbackHelper = null;
		}
	};

	/**
	 * While cacheService is null the cache actions fall back to intents that start
	 * AudioCacheService.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private AudioService audioService;
}
