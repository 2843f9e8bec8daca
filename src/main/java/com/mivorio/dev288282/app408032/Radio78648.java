/*
 * Runs a radio playlist screen. It lists stations in a RecyclerView, drives the bound AudioService
 * with play, pause, stop, previous and next intents, and redraws the title, elapsed time and
 * play/pause buttons from the service's local broadcasts. The playlist is either built at once
 * from resource arrays or loaded, expanded and saved by Radio78648_PlaylistManager, whose results
 * arrive as broadcasts that replace the playlist field and pass it to the service. onStart binds
 * the service and registers the receivers, and onStop saves, unbinds and unregisters them, so most
 * service-facing code checks audioService for null and isPlaybackActive before acting. A per-track
 * context menu sends ringtone, notification and alarm requests through the write-settings and
 * storage permission steps, and also offers sharing, track info fetched behind a progress dialog,
 * and cache download, cancel, delete and progress-reset actions.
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
 * UI for the radio audio activity.
 */

public class Radio78648 extends MivorioActivity implements 
	View.OnClickListener,
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.OnTrackMenuListener {

	private static boolean trackListEnabled = true;
	
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * with the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	
	/**
	 * Request codes for the storage permission. The same values are kept in
	 * pendingPermissionRequest and are matched both in requestStoragePermission's switch and in
	 * onRequestPermissionsResult, so all three places must stay in step.
	 */
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
	
	/**
	 * Request code for the system write-settings screen started from
	 * requestWriteSettingsPermission; onActivityResult matches it to resume the pending sound
	 * request.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
	
	/**
	 * Ids for the managed dialogs: showDialog makes onCreateDialog build each one once and
	 * onPrepareDialog fill it on every show, until removeDialog discards it.
	 */
	private static final int DIALOG_TRACK_INFO_ID = 2;
	private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;

	private int toolbarColor;
	/**
	 * Last text passed to setTitleText. It is saved in instance state, restored in onCreate, and
	 * compared with the no_track string to decide whether the title should be blanked.
	 */
	private String statusText;
	
	// Service binding for playback actions...
	private AudioService audioService;
	/**
	 * Each of these receivers is created and registered in onStart and unregistered and set to
	 * null in onStop, so null means not registered.
	 */
	private AudioServiceReceiver audioReceiver;
	private boolean cacheServiceBound;
	/**
	 * May be null whenever the cache service is not bound; most cache actions then fall back to
	 * starting AudioCacheService with an explicit intent.
	 */
	private AudioCacheService audioCacheService;
	protected SetRingtoneReceiver ringtoneReceiver;
	protected PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Background reconciliation of cache entries; cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;
	
	/**
	 * Inflated by onCreateDialog for the track info dialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info description, saved and restored so a recreated dialog
	 * reopens at the same place; set to 0 for each new track.
	 */
	int trackInfoScrollY;
	/**
	 * Contents of the track info dialog. They are filled by setTrackInfo or by the tag callback in
	 * onPrepareDialog and persisted in instance state, so the dialog can be redrawn after
	 * recreation without fetching again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. Non-null only between choosing track info and the fetch
	 * finishing or being cancelled; it is saved as a parcelable so a recreated activity restarts
	 * the fetch.
	 */
	AudioItem pendingItem;
	/**
	 * The running fetch, kept so cancelling the progress dialog or destroying the activity can
	 * cancel it.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Checked by isNewBadUrl; a live stream whose URI equals it is shown with empty stream info
	 * without starting a fetch.
	 */
	volatile String lastBadUrl;
	
	/**
	 * True when the playlist is built by the playlist manager service. It decides whether onStop
	 * saves the playlist file and onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, track 0 is played as soon as both the service and the adapter are ready; onCreate
	 * clears it and the consumers reset it after use.
	 */
	private boolean autoPlayPending;
	/**
	 * Set while the activity is handing over a non-configuration instance and cleared again in
	 * onPause.
	 */
	private boolean retainingInstance;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Refresh menu item, kept only when needRefreshAction is true; refreshPending records a
	 * spinner request made before the menu existed.
	 */
	private MenuItem refreshItem;
	private boolean refreshPending;
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog should be shown; both dialog buttons and cancel clear it,
	 * and it is saved across recreation.
	 */
	boolean showingTrackInfo;
	
	/**
	 * The activity's playlist. It may be replaced by the service's matching instance on connect or
	 * by the manager's playlist on a load or expand broadcast, so code should not keep references
	 * to an older one.
	 */
	private Playlist playlist;
	private CacheLoader cacheHelper;
	
	/*
	 * Views displaying state...
	 */
	
	private SeekBar seekBar;
	/**
	 * Views found lazily by setTimeText, setTitleText and updatePlayPauseVisibility. onStop sets
	 * the title view and seek bar back to null so they are looked up again.
	 */
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton; 
	
	/**
	 * -1 means not resolved yet; onCreate replaces it with AppNames.getDefaultId before it is used
	 * as the share fallback.
	 */
	int appIconRes = -1;
	
	/**
	 * -1 means no request is pending. pendingPermissionType holds the track index passed in, not a
	 * sound type, and both are cleared on every denial, cancel and completion path.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionType = -1;

	/**
	 * Refreshed from PodcastPreferences each time onStart runs.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * One Toast reused by showToast, so a new message replaces the one on screen instead of
	 * queuing behind it.
	 */
	private Toast toast = null;

	/**
	 * Defaults that hold until applyThemeColors sets them from the theme or the toolbar swatch.
	 */
	private int accentColor = 0xdfffffff;
	private int darkAccentColor = 0xdfffffff;

	/**
	 * serviceBound is set by the connection callback; serviceBindRequested stops onStart from
	 * binding again while a bind from onStart or playFile is still pending. onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	/**
	 * Feature switches: onCreateTrackMenu adds an entry only for an enabled feature, and
	 * onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	
	/**
	 * Phase of the blink; the blinker runnable flips it on each tick.
	 */
	private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted here run on the thread that created it; task
     * callbacks use it to change dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed once,
	 * either in onServiceConnected or in updateAdapter, whichever first finds both a playlist and
	 * a service.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection playerConnection = new ServiceConnection() {

		// Runs when the AudioService bind completes. It syncs the UI with the service, reconciles
		// the two playlists and then carries out any pending auto-play. Auto-play comes last
		// because playFile needs the adapter and the service's playlist to be settled.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service; get() may return null, and the later
			// checks guard against that.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			showsElapsedTime();
			refreshNowPlayingUi();
			// A service paused on this playlist shows the elapsed time blinking, the same as after
			// a Paused broadcast.
			if(audioService != null && isPlaybackActive()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if(playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist != null && servicePlaylist.size() != 0) {
					// When the service already holds a matching playlist, the activity adopts that
					// instance so the current index and state are shared instead of copied, and
					// the adapter is pointed at it.
					if(playlist.matches(servicePlaylist)) {
						// take over the service's copy of this playlist
						playlist = servicePlaylist;
						audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
						audioService.setAutoStart(isDebugEnabled());
						isDebugEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service has no playlist or an empty one, so it is given the activity's
					// playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
					audioService.setAutoStart(isDebugEnabled());
				}
				isDebugEnabled();
				// An explicit track from the intent wins over autoPlayPending; the early return
				// keeps track 0 from being played as well.
				if(autoPlayTrack >= 0) {
					playFile(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if(autoPlayPending) {
					playFile(0);
					autoPlayPending = false;
				}
			}
		}

		// The system calls this when the service's process goes away. Only the flag is cleared;
		// the bind stays registered, so the system may connect again later.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		// Once the cache service is bound, its file is switched and loaded with fixed names before
		// anything reads cache items.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.loadFile("Radio78648_cache.dat");
			isDebugEnabled();
		}

		// Losing the cache service also drops cacheHelper, which depends on it.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheHelper = null;
			isDebugEnabled();
		}
	};

	/**
	 * Each tick flips the elapsed-time view. With blinkVisible starting false, the first tick
	 * hides the view and sets the flag, and the second tick shows it again. BlinkTimer decides the
	 * tick period; stopBlinking leaves the view visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(
			new Runnable() {

				@Override
				public void run() {
					if(currentTimeView != null) {
						if(blinkVisible) {
							currentTimeView.setVisibility(View.VISIBLE);
						} else {
							currentTimeView.setVisibility(View.INVISIBLE);
						}
						
						blinkVisible = !blinkVisible;
					}
				}
			});

	private Runnable progressUpdater = new Runnable() {
		
		// Polls the service's position about once a second and shows it on the seek bar and time
		// text. It reposts itself only while the service reports playing, so the chain ends by
		// itself on pause or stop and refreshNowPlayingUi has to start it again.
		@Override
		public void run() {
			if(audioService == null) {
				return;
			}
			
			int position;
			if(seekBar != null) {
				position = audioService.getPosition();
				// A position of -1 means the service has none, so the text shows "0:00" instead of
				// a formatted time.
				if(position != -1) {
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setTimeText("0:00");
				}
				
				if(audioService.isPlaying()) {
					// The repost goes on the seek bar here and on the time view in the other
					// branch; onStop and refreshNowPlayingUi remove the callback only from the
					// time view.
					seekBar.postDelayed(this, 1000L);
				}
				
			} else {
				showsElapsedTime();
				position = audioService.getPosition();
				if(position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				
				if(audioService.isPlaying()) {
					currentTimeView.postDelayed(this, 1000L);
				}
			}
		}
	};

    /**
     * Builds the share and label text "title (artist, album, year)" with absent parts left out,
     * then wraps it in the listening_to string. For example, title "Song", artist "A", no album
     * and year "1999" gives "Song (A, 1999)". An item without a title falls back to its URI, and a
     * null item gives an empty label.
     */
    private String formatTrackLabel(AudioItem audioItem) {
	    	String labelText = "";

	    	if(audioItem != null
	    			&& audioItem.title != null
	    			&& audioItem.title.length() > 0) {
	    		// get subtitle parts from item.
	    		String artist = audioItem.artist;
	    		String album = audioItem.album;
	    		String year = audioItem.year;    		
	    		boolean hasArtist = artist != null && artist.length() > 0;
	    		boolean hasAlbum = album != null && album.length() > 0;
	    		boolean hasYear = year != null && year.length() > 0;
	    		
	    		labelText = audioItem.title;
	    		// Parentheses are added only when at least one of artist, album or year is
	    		// non-empty, and the nested branches make sure no part starts with a comma.
	    		if(hasArtist || hasAlbum || hasYear) {
	    			labelText += " (";
	    			
	    			if(hasArtist) {
	    				labelText += artist;
	    				if(hasAlbum) {
	    					labelText += ", " + album;
	    					if(hasYear) {
	    						labelText += ", " + year;
	    					}
	    				} else {
	    					if(hasYear) {
	    						labelText += ", " + year;
	    					}
	    				}
	    			} else {
	    				if(hasAlbum) {
	    					labelText += album;
	    					if(hasYear) {
	    						labelText += ", " + year;
	    					}
	    				} else {
	    					if(hasYear) {
	    						labelText += year;
	    					}
	    				}
	    			}
	    			
	    			labelText += ")";
	    		}
	    		
	    		// Remote items also carry their URI after a space, so a shared stream label
	    		// includes the address.
	    		if(audioItem.isRemote()) {
	    			if(labelText.length() > 0) {
	    				labelText += " ";
	    			}
	    			labelText += audioItem.uri;
	    		}
	    	} else if(audioItem != null
	    			&& audioItem.uri != null
					&& audioItem.uri.length() > 0) {
				labelText = audioItem.uri;
	    	}
	    		    	
	    	return getString(R.string.listening_to, labelText);
    }

	/**
	 * Records the request, then either asks for WRITE_EXTERNAL_STORAGE (with a rationale dialog
	 * first when Android says one should be shown) or, when already granted, applies the sound at
	 * once. An asked-for request completes in onRequestPermissionsResult, which reads the pending
	 * fields saved here, so they must be set before any dialog appears.
	 */
	private void requestStoragePermission(int requestCode, int trackIndex) {
		pendingPermissionRequest = requestCode;
		pendingPermissionType = trackIndex;
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch(which) {
								case DialogInterface.BUTTON_NEGATIVE:
									pendingPermissionRequest = -1;
									pendingPermissionType = -1;
									return;
								case DialogInterface.BUTTON_POSITIVE:
									// The stored pendingPermissionRequest is the request code, so
									// onRequestPermissionsResult can tell which sound type was
									// wanted.
									ActivityCompat.requestPermissions(
											Radio78648.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingPermissionRequest);
									return;
								default:
									pendingPermissionRequest = -1;
									pendingPermissionType = -1;
									return;
								}
							}
						},
						new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(
					this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			return;
		}

		// Permission is already held: the sound is applied directly and the pending fields are
		// cleared, since no result callback will come.
		switch(requestCode) {
		case PERMISSION_REQUEST_RINGTONE:
			setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case PERMISSION_REQUEST_NOTIFICATION_SOUND:
			setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case PERMISSION_REQUEST_ALARM_SOUND:
			setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	/**
	 * Shows an explanation and, on OK, opens the system screen that lets this package change
	 * system settings. The result returns to onActivityResult with
	 * REQUEST_WRITE_SETTINGS_PERMISSION, which uses the pending fields saved here to go on to the
	 * storage permission.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingPermissionRequest = requestCode;
		pendingPermissionType = trackIndex;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionRequest = -1;
							pendingPermissionType = -1;
							return;
						case DialogInterface.BUTTON_POSITIVE:
							// The data URI names this application's package, so the settings
							// screen opens on its entry.
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.mivorio.dev288282.app408032"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
							return;
						default:
							pendingPermissionRequest = -1;
							pendingPermissionType = -1;
							return;
						}
					}
				},
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
					}
				});
	}

	/**
	 * Moves the playlist cursor, then, if the adapter has an item at that index and the service is
	 * bound, hands the playlist to the service and sends its play action with the track index.
	 * Without a bound service nothing is sent. When not yet bound it binds with the same intent
	 * and returns, leaving the UI refresh to onServiceConnected.
	 */
	private void playFile(int trackIndex) {
		if(playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		
		PlaylistAdapter adapter =
				(PlaylistAdapter)recyclerView.getAdapter();
		// The item is taken from the adapter, so an index outside its list ends the call without
		// playing.
		AudioItem audioItem = adapter != null ?
				adapter.getItem(trackIndex) : null;
		
		if(audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
			audioService.setAutoStart(false);

			Intent serviceIntent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			serviceIntent.putExtra(
					"com.mivorio.dev288282.app408032.extra.TRACK_INDEX",
					trackIndex);
			startService(serviceIntent); 
			// Clearing the cached title view makes refreshNowPlayingUi set the title again, since
			// it writes the title only while that reference is null.
			trackTitleView = null;

			// bind to the service so we can get updates...
			if(!this.serviceBound) {
				this.serviceBindRequested = true;
				this.bindService(
						serviceIntent,
						this.playerConnection,
						Context.BIND_AUTO_CREATE);
				return;
			}
			refreshNowPlayingUi();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display label for messages. Any other type throws
	 * IllegalArgumentException; the callers here pass only the three handled types.
	 */
	private String getSoundTypeName(int soundType) {
		final int resId;
		switch(soundType) {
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
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		
		return getString(resId);
	}
	
	/**
	 * A negative index means no track and is ignored; otherwise the track plays and a play event
	 * is logged.
	 */
	@Override
	public final void onItemClick(int track) {
		
		if(track < 0) {
			return;
		}

		playFile(track);
		
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio78648");
	}

	/**
	 * Builds the long-press menu for one track. The group id names the action (6 info, 1 ringtone,
	 * 2 notification, 3 alarm, 4 share) and the item id carries the track index, which
	 * onContextItemSelected reads back. An invalid index yields no menu entries.
	 */
	@Override
	public final void onCreateTrackMenu(
			ContextMenu contextMenu,
			int trackIndex) {
		if(playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}

		AudioItem audioItem = playlist.getItem(trackIndex);
		if(audioItem != null) {
			contextMenu.setHeaderTitle(audioItem.title);
			contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
		} else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also needs telephony; hasTelephony counts an unavailable
		// TelephonyManager as having it.
		if(ringtoneEnabled && hasTelephony()) {
			contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
		}
		
		if(notificationEnabled) {
			contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
		}
		
		if(alarmEnabled) {
			contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
		}
		
		if(shareEnabled) {
			contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
		}
	
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio78648_activity_title);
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

	@Override
	protected boolean isParentReachable() {
		
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Only the write-settings result is handled. If the setting is now writable and a sound
	 * request is pending, it goes on to the storage permission; otherwise the pending request is
	 * dropped. Every result still reaches super.
	 */
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		if(requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
			if(canWriteSettings()) {
				if(pendingPermissionRequest != -1 && pendingPermissionType != -1) {
					requestStoragePermission(pendingPermissionRequest, pendingPermissionType);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		
		super.onBackPressed();
	}

	/**
	 * Dispatches the control buttons by view id. Play, pause and stop need a bound service and
	 * send it intents. Previous and next go to the service only while it plays this playlist;
	 * otherwise they move the local cursor and redraw the list. The shuffle and repeat indicators
	 * change the stored modes.
	 */
	@Override
	public void onClick(View view) {
		if(view == null) {
			return;
		}
		
		int viewId = view.getId();
		if(viewId == R.id.play) {
			if(this.audioService == null) {
				return;
			}
			
			// Play hands over the activity's playlist and resumes from its current index, or 0
			// when there is no playlist.
			audioService.setPlaylist(playlist);
			audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
			
			Intent serviceIntent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			serviceIntent.putExtra(
					"com.mivorio.dev288282.app408032.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);
			serviceIntent.putExtra(
					"com.mivorio.dev288282.app408032.extra.PLAYER_TYPE",
					3);
			
			startService(serviceIntent);

			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Play", "Radio78648");
			
		} else if(viewId == R.id.pause) {
			if(this.audioService == null) {
				return;
			}

			Intent serviceIntent = new Intent(
					audioService.getPauseAction(),
					null,
					this,
					audioService.getClass());
			startService(serviceIntent); 
			
		} else if(viewId == R.id.stop) {
			if(this.audioService == null) {
				return;
			}

			Intent serviceIntent = new Intent(
					audioService.getStopAction(),
					null,
					this,
					audioService.getClass());
			startService(serviceIntent); 
			
		} else if(viewId == R.id.prev) {
			// Previous and next go through the service only when it plays this playlist; otherwise
			// only the list's highlighted position changes and nothing starts playing.
			if(isPlaybackActive()) {
				Intent serviceIntent = new Intent(
						audioService.getPreviousAction(),
						null,
						this,
						audioService.getClass());
				startService(serviceIntent); 
				
			} else if(playlist != null) {
				playlist.previous();
				 
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
				
			} else {
				Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			
		} else if(viewId == R.id.next) {
			if(isPlaybackActive()) {
				Intent serviceIntent = new Intent(
						audioService.getNextAction(),
						null,
						this,
						audioService.getClass());
				startService(serviceIntent); 
				
			} else if(playlist != null) {
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
				
			} else {
				Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				
			}
		} else if(viewId == R.id.indicator_shuffle) {
			
			// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches back
			// to sequential.
			if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			
		} else if(viewId == R.id.indicator_repeat) {
			// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; a missing playlist or null repeat mode
			// counts as OFF, so the first tap turns on single-track repeat.
			Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ?
					playlist.repeatMode : Playlist.RepeatMode.OFF;
			
			switch(mode) {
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


	/**
	 * Carries out a context-menu choice. The item id is the track index set in onCreateTrackMenu
	 * and the group id picks the action. Groups 1 to 3 need write-settings access before storage
	 * permission, so they start with whichever step is missing.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		int trackIndex = item.getItemId();
		
		// -1 means the item did not come from a track menu, so the choice is passed to the base
		// class.
		if(trackIndex == -1) {
			// cannot determine track...
			return super.onContextItemSelected(item);
		}
		
		switch(item.getGroupId()) {
		case 1:
			if(ringtoneEnabled) {
				if(canWriteSettings()) {
					requestStoragePermission(
							PERMISSION_REQUEST_RINGTONE,
							trackIndex);
				} else {
					requestWriteSettingsPermission(
							PERMISSION_REQUEST_RINGTONE,
							trackIndex);
				}
				
				return true;
			}
			break;	
		case 2:
			if(notificationEnabled) {
				if(canWriteSettings()) {
					requestStoragePermission(
							PERMISSION_REQUEST_NOTIFICATION_SOUND,
							trackIndex);
				} else {
					requestWriteSettingsPermission(
							PERMISSION_REQUEST_NOTIFICATION_SOUND,
							trackIndex);
				}
				
				return true;
			}
			break;
		case 3:
			if(alarmEnabled) {
				if(canWriteSettings()) {
					requestStoragePermission(
							PERMISSION_REQUEST_ALARM_SOUND,
							trackIndex);
				} else {
					requestWriteSettingsPermission(
							PERMISSION_REQUEST_ALARM_SOUND,
							trackIndex);
				}
				
				return true;
			}
			break;
		// Sharing uses formatTrackLabel, or the app name when that is empty. A missing item or
		// playlist shows a toast instead of opening a chooser.
		case 4:
			if(shareEnabled) {
				Intent shareIntent = null;
	
				int errorResId;
				if(this.playlist != null) {
					AudioItem selectedAudioItem = playlist.getItem(trackIndex);
					if(selectedAudioItem != null) {
						String info = formatTrackLabel(selectedAudioItem);
						if(info.length() == 0) {
							info = getString(
									R.string.listening_to,
									AppNames.getName(this, appIconRes));
						}
						
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, info);
					} else {
						errorResId = R.string.error_could_not_get_selected_item;
						
						Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
					}
				} else {
					errorResId = R.string.error_no_playlist;
					
					Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
				}
				
				if(shareIntent != null) {
					startActivity(shareIntent);
					
					return true;
				}
			}
			break;
		
		// Only records the item and shows the progress dialog; the fetch itself starts in
		// onPrepareDialog when that dialog is prepared.
		case 6: // track info
			if(playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if(audioItem != null) {
					audioItem.type.isLiveStream();
					this.pendingItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO_ID);
				}
			}
			break;

		// Queues a download that plays the track when it completes. The play intent is wrapped in
		// a PendingIntent with a fresh request code from IdGenerator, so each request stays a
		// separate PendingIntent instead of matching an earlier one.
		case 11: {
			// download the track and play it once it is cached
			if(playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					int requestCode = IdGenerator.next();
					Playlist currentPlaylist = this.playlist;
					String title = audioItem.title;
					Intent playIntent = new Intent(
							"com.mivorio.dev288282.app408032.audio.action.PLAY",
							null,
							this,
							AudioService.class);
					playIntent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
					if(currentPlaylist != null) {
						playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra(
							"com.mivorio.dev288282.app408032.extra.PLAYLIST_MANAGER_PREFIX",
							Radio78648_PlaylistManager.getKeyPrefix());
					if(title != null && !title.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev288282.app408032.extra.TITLE", title);
					}
					// A second PendingIntent carries the request to reload the saved playlist
					// file, with its own fresh request code.
					Intent loadIntent = Radio78648_PlaylistManager.createLoadIntent(this, "Radio78648_playlist.json");
					playIntent.putExtra(
							"com.mivorio.dev288282.app408032.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if(playPendingIntent == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
					// With the cache service bound the download is queued directly; otherwise the
					// same request is sent to AudioCacheService as a DOWNLOAD intent with
					// auto-play extras.
					if(audioCacheService != null) {
						audioCacheService.enqueueDownload(audioItem.uri, false, true, playPendingIntent);
					} else {
						Intent downloadIntent = new Intent(
								"com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY_INTENT", playPendingIntent);
						startService(downloadIntent);
					}

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio78648");
					return true;
				}
			}
			break;
		}
			
		// Download only: the same path as group 11 but with auto-play off and no play intent.
		case 12: {
			if(playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if(audioCacheService != null) {
						audioCacheService.download(audioItem.uri);
						return true;
					}
					Intent downloadIntent = new Intent(
							"com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD",
							null,
							getApplicationContext(),
							AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", audioItem.uri);
					downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", false);
					startService(downloadIntent);
					return true;
				}
			}
			break;
		}
			
		// Cancelling needs the bound cache service; without one the choice falls through and
		// nothing is cancelled.
		case 13: {
			if(playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if(audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
					return true;
				}
			}
			break;
		}
			
		case 14:
		case 15:
			playFile(trackIndex);
			
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Play", "Radio78648");
			
			return true;
		
		// Acts only on the track the service is playing from this playlist; for any other track
		// the choice does nothing.
		case 16: {
			// pause the current track
			if(audioService == null || playlist == null
					|| !playlist.matches(audioService.getPlaylist())
					|| !playlist.isCurrentIndex(trackIndex)) {
				break;
			}
			
			audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
			audioService.setAutoStart(false);
			
			Intent serviceIntent = new Intent(
					audioService.getPauseAction(),
					null,
					this,
					audioService.getClass());
			startService(serviceIntent);
			
			return true;
		}
			
		case 17: {
			// stop the current track
			if(audioService == null || playlist == null
					|| !playlist.matches(audioService.getPlaylist())
					|| !playlist.isCurrentIndex(trackIndex)) {
				break;
			}
			
			audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
			audioService.setAutoStart(false);
			
			Intent serviceIntent = new Intent(
					audioService.getStopAction(),
					null,
					this,
					audioService.getClass());
			startService(serviceIntent);
			
			return true;
		}
			
		// Resets the saved position of a track. The current track is stopped in the service first.
		// Without a bound cache service a non-current track is left untouched, and even the
		// current one keeps its stored position.
		case 18: {
			// remove the track
			if(audioService == null || playlist == null) {
				break;
			}

			boolean isCurrentTrack = playlist.matches(audioService.getPlaylist())
					&& playlist.isCurrentIndex(trackIndex);
			
			boolean audioServiceUpdated = false;
			// The track being played is released from the service before its position is reset.
			if(isCurrentTrack) {
				audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
				audioService.setAutoStart(false);
				audioService.stopPlayback();

				if(audioCacheService != null) {
					// The stored position is reset only with a bound cache service.
					audioCacheService.setProgress2(
							playlist.getUri(trackIndex),
							0);
				}
				
				audioServiceUpdated = true;
			} else if(audioCacheService != null) {
				audioCacheService.setProgress2(
						playlist.getUri(trackIndex),
						0);
				audioServiceUpdated = true;
			}
			
			if(audioServiceUpdated) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
					return true;
				}
			}
			break;
		}

		// Deletes the cached copy, directly through the bound cache service or else with a DELETE
		// intent to AudioCacheService.
		case 19: {
			// delete the cached file
			if(playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if(audioItem != null) {
					if(audioCacheService != null) {
						audioCacheService.deleteCached(audioItem.uri);
						return true;
					}
					Intent deleteIntent = new Intent(
							"com.mivorio.dev288282.app408032.AudioCache.action.DELETE",
							null,
							getApplicationContext(),
							AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", audioItem.uri);
					startService(deleteIntent);
					return true;
				}
			}
			break;
		}

		// Group ids not handled above go to the base class.
		default:
			return super.onContextItemSelected(item);
		}
		
		// Handled groups that reach here through break still report the choice as consumed, even
		// when they took no action.
		return true;
	}

	/**
	 * Sets up the controls and the list, restores the dialog, refresh and title state from the
	 * bundle, takes auto-play from the intent on a fresh start, and then either builds the
	 * playlist at once from resources or asks the playlist manager to load it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio78648_activity_title);
		
		// The stub is replaced by the radio controls layout; if inflating returns nothing, the
		// stub is hidden so it takes no space.
		final ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if(musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			musicControls.setInflatedId(-1);
			final View controls = musicControls.inflate();
			if(controls == null) {
				musicControls.setVisibility(View.GONE);
			}
		}
			
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}				
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if(stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if(stopButton != null) {
			stopButton.setOnClickListener(this);
		}						
		
		// Fixed size lets the RecyclerView skip remeasuring itself when adapter contents change.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(this.appIconRes == -1) {
			this.appIconRes = AppNames.getDefaultId(this);
		}
		
		// True when the track info dialog was open or its fetch was still running at save time; it
		// turns off the saved-playlist age limit below.
		boolean trackInfoPending;
		if(savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = trackInfoPending;
			this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pending item means the fetch must be redone, which happens when the
			// progress dialog is shown again and onPrepareDialog runs.
			if(this.pendingItem != null) {
				trackInfoPending = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			this.statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				this.setTitleText(statusText);
			}
			this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		
		Intent intent = getIntent();
		// Auto-play is read only on a fresh start, so recreation after rotation does not restart a
		// track.
		if(intent != null && savedInstanceState == null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		this.autoPlayPending = false;
		// If the manager is already loading or expanding, its result broadcast will supply the
		// playlist. Otherwise, an expandable playlist is loaded from its saved file with a maximum
		// age of 86,400,000 ms (24 × 60 × 60 × 1000, one day), and a fixed playlist is built from
		// the resource arrays and shown at once.
		if(!Radio78648_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Radio78648_track_types,
					R.array.Radio78648_track_files);
			
			if(this.playlistExpandable) {
				this.needRefreshAction = true;
				
				// a saved playlist up to a day old is used, unless track info is being restored
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Radio78648/radio_playlist_408032_288282_78648";
				
				Playlist.PlaylistExpander loadedExpander = playlistExpander.withResources(
												this,
												R.array.Radio78648_track_files,
												R.array.Radio78648_track_titles,
												R.array.Radio78648_track_descriptions,
												R.array.Radio78648_track_types);

				// The built playlist starts with the stored shuffle mode, repeat off, and this
				// class's name as owner.
				loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				loadedExpander.shuffleMode = getPlaylistMode();
				loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
				loadedExpander.ownerClassName = this.getClass().getName();

				this.playlist = loadedExpander.build();
				updateAdapter();
			}
		} else {
			// While the manager is busy, the flags are recomputed only on a fresh start; a
			// recreation keeps the restored ones.
			if(savedInstanceState == null) {
				this.needRefreshAction =
						this.playlistExpandable =
							Playlist.isExpandable(
									this,
									R.array.Radio78648_track_types,
									R.array.Radio78648_track_files);
			}

			if(Radio78648_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadBanner(
				this,
				(LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			displayRotation = display.getRotation();
		}
		// -1 asks applyThemeColors to take the colors from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Builds the managed dialogs. Closing the track info dialog in any way clears
	 * showingTrackInfo. Cancelling the progress dialog cancels the running fetch and removes the
	 * dialog, so the next showDialog builds a new one and onPrepareDialog starts a new fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		switch(dialogId) {
		case DIALOG_TRACK_INFO_ID:
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info,
					null);
			final Dialog trackInfoDialog =
					new AlertDialog.Builder(this)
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
			return trackInfoDialog;
		case DIALOG_GETTING_TRACK_INFO_ID:
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					if(metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingItem = null;
						
						removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
					}
				}
			});
			return progressDialog;
		default:
			return super.onCreateDialog(dialogId);
		}
	}
	
	/**
	 * Shows share as an icon action when enabled and removes it otherwise. The refresh item is
	 * kept only while needRefreshAction is set; a spinner request made before the menu existed
	 * (refreshPending) is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if(shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			
			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if(this.needRefreshAction) {
			this.refreshItem = menu.findItem(R.id.refresh);

			if(this.refreshPending) {
				showRefreshAction();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(
				inflater,
				menu,
				true);
	}

	@Override
	public void onDelayedAdLoad() {

		super.onDelayedAdLoad();

		AdManager.loadBanner(
				this,
				(LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any fetch and drops the pending item and service reference before the base class
	 * tears down.
	 */
	@Override
	protected void onDestroy() {
		
		if(this.metadataTask != null) {
			this.metadataTask.cancel(true);
			this.metadataTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles the options menu. Refresh saves the list position, then asks the manager to expand
	 * the playlist again. The repeat items need a playlist. Share prefers the service's
	 * now-playing text and stream URI, falls back to the current playlist item, and finally to the
	 * app name. The shuffle items break and so also reach super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;

			case R.id.refresh:
				
				savePlaybackState();
				
				reloadPlaylist();
				
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio78648");
				
				return true;
				
			case R.id.repeat_mode_all:
				
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					return true;
				}
				
				break;
				
			case R.id.repeat_mode_off:
				
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					return true;
				}
				
				break;
				
			case R.id.repeat_mode_single:
				
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					return true;
				}
				
				break;
				
			case R.id.share: {
				String info = "";
				if(this.audioService != null
						&& this.audioService.hasTrack()) {
					// get status text and audio item...
					String trackInfo = this.audioService.getNowPlayingText();
					
					// The service's placeholder for no track is not shared as a title.
					if(trackInfo != null && trackInfo.length() > 0
							&& !trackInfo.equals(getString(R.string.no_track))) {
						info = getString(R.string.listening_to, trackInfo);
					}
	
					AudioItem audioItem = audioService.getCurrentItem();
					if(audioItem != null
							&& audioItem.isRemote()) {
						if(info.length() > 0) {
							info = info + " ";
						}
						info = info + audioItem.uri;
					}
				} else if(playlist != null
						&& playlist.getCurrentIndex() != -1) {
					info = formatTrackLabel(playlist.getCurrentItem());
				}
				
				if(info.length() == 0) {
					info = getString(
							R.string.listening_to,
							AppNames.getName(this, this.appIconRes));
				}
	
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, info);
				
				startActivity(shareIntent);
				return true;
			}
				
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
	
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
				
			case R.id.stop:
	
				if(audioService != null) {
					Intent serviceIntent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(serviceIntent); 
				}
				
				return true;

			default:
				break;
		}
		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position and playback state each time the activity leaves the foreground,
	 * and clears the retain flag.
	 */
	@Override
	protected void onPause() {
		
		super.onPause();
		savePlaybackState();
		this.retainingInstance = false;
	}

	/**
	 * Preparing the progress dialog is what starts the metadata fetch for pendingItem. Live
	 * streams use StreamInfoTask2, assets use AssetInfoTask, and other URIs use StreamInfoTask; all
	 * report through showTrackInfo, except file tags that were read, which fill the dialog at once.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		// The base class runs first so its setup of the dialog is done before it is filled or the
		// fetch starts.
		super.onPrepareDialog(dialogId, dialog);
		
		switch(dialogId) {
		case DIALOG_GETTING_TRACK_INFO_ID:
			final AudioItem pending = this.pendingItem;
			if(pending != null) {
				if(pending.type.isLiveStream()) {
					// A live stream whose URI equals lastBadUrl, or a null URI, gets empty stream
					// info at once with no network fetch.
					if(!this.isNewBadUrl(pending.uri)) {
						showTrackInfo(pending, StreamInfo.empty());
					} else {
						this.pendingItem = pending;
						StreamInfoTask2.LoadListener trackInfoListener = new StreamInfoTask2.LoadListener() {
							
							@Override
							public void onLoaded(StreamInfo streamInfo) {
								showTrackInfo(pending, streamInfo);
							}
						};
						StreamInfoTask2 mediaFetcher = new StreamInfoTask2(
								trackInfoListener);
						this.metadataTask = mediaFetcher;
						mediaFetcher.execute(new String[]{pending.uri});
					}
				} else {
					this.pendingItem = pending;
					TrackInfoCallback trackInfoListener = new TrackInfoCallback() {
						
						@Override
						public void onTrackInfo(TrackInfo trackInfo) {
							// No tags could be read, so the dialog falls back to the empty
							// stream-info layout through showTrackInfo.
							if(trackInfo == null) {
								showTrackInfo(pending, StreamInfo.empty());
								return;
							}
							// The file's tags fill artist, album and year.
							metadataTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
							trackInfoTitle = pending.title;
							trackInfoShoutcast = "";
							trackInfoArtist = trackInfo.artist;
							trackInfoAlbum = trackInfo.album;
							trackInfoYear = trackInfo.year;
							trackInfoDescription = pending.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO_ID);
						}
					};
					// Assets are read by file descriptor; a playlist folder is put in front of the
					// name, so folder "radio" and URI "a.mp3" open "radio/a.mp3".
					if(pending.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
						this.metadataTask = assetInfoTask;
						try {
							String fileName = pending.uri;
							String folder = this.playlist != null ? this.playlist.folder : null;
							String fileNameOrUri = folder != null && !"".equals(folder) ?
									folder + "/" + fileName : fileName;
							assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileNameOrUri)});
						} catch (IOException e) {
							e.printStackTrace();
							
							this.metadataTask = null;
							pendingItem = null;
							
							if(this.handler != null) {
								this.handler.post(
										new Runnable() {
	
											@Override
											public void run() {
												removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
												showToast(pending.uri);
											}
										});
							}
						}
					} else {
						StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoListener);
						this.metadataTask = streamInfoTask;
						streamInfoTask.execute(new String[]{pending.uri});
					}
				}
			} else if(this.handler != null) {
				this.handler.post(
						new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
							}
						});
			}
			break;
		// Fills the track info dialog only while showingTrackInfo is set. The title falls back to
		// track_has_no_title. Each of the artist, album, year, stream-info and description
		// sections shows its heading, divider and text only when its value is non-empty, and is
		// GONE otherwise.
		case DIALOG_TRACK_INFO_ID:
			if(this.showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(titleView != null) {
					titleView.setText(
							trackInfoTitle != null && trackInfoTitle.length() > 0 ?
									trackInfoTitle : getString(R.string.track_has_no_title));
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if(artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if(artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if(albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if(albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0) {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if(yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if(yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if(shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if(shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if(descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							// Scrolling is posted so it runs after the new text has been laid out,
							// when the saved offset can be reached.
							scrollView.post(new Runnable() {
								@Override
						        public void run() {
						            scrollView.scrollTo(0, trackInfoScrollY);
						        }
						    });
						}
					}
				} else {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if(descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A grant for one of the three sound codes applies that sound type to the track index kept in
	 * pendingPermissionType; a denial applies nothing. The pending fields are cleared afterwards
	 * for every code, including ones passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode, 
			String[] permissions, 
            int[] grantResults) {
		switch(requestCode) {
		case PERMISSION_REQUEST_RINGTONE :
			if (grantResults.length > 0
	                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneOrSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case PERMISSION_REQUEST_NOTIFICATION_SOUND :
			if (grantResults.length > 0
	                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneOrSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case PERMISSION_REQUEST_ALARM_SOUND :
			if (grantResults.length > 0
	                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneOrSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default :
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	/**
	 * For manager-built playlists, refreshes ads and follows the manager's stored status: EXPANDED
	 * expands again from resources, and SAVED reloads the file if it is at most one day old.
	 */
	@Override
	protected void onRestart() {
		
		super.onRestart();
		
		if(this.playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio78648_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				reloadPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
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
	 * Marks that a non-configuration instance is being kept; onPause clears the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back. The scroll offset is written only while the track
	 * info dialog is showing; otherwise onCreate restores the default of 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if(this.pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		outState.putString("LastBad7Html", this.lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if(this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}
	
	/**
	 * Reads the player type, binds the audio service if no bind is active or pending, registers
	 * the three local receivers once each, and redraws the now-playing area from any service that
	 * is already bound.
	 */
	@Override
	protected void onStart() {
		
		super.onStart();
		
		this.playerType = PodcastPreferences.getPlayerType(this);

		// playFile can also bind, so serviceBindRequested keeps a second bind from being made
		// while the first connection is still pending.
		if(!this.serviceBound && !this.serviceBindRequested) {
			this.serviceBindRequested = true;
			Intent bindIntent = new Intent(
					"com.mivorio.dev288282.app408032.audio.action.START",
					null,
					this,
					AudioService.class);

			bindIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
			this.bindService(
					bindIntent, this.playerConnection,
					Context.BIND_AUTO_CREATE);
		}

		if(audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev288282.app408032.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null) {
				this.broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		if(ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev288282.app408032.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if(playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev288282.app408032.Radio78648.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev288282.app408032.Radio78648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev288282.app408032.Radio78648.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev288282.app408032.Radio78648.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev288282.app408032.Radio78648.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) {
				this.broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		
		refreshNowPlayingUi();
	}
	
	/**
	 * Saves a manager-built playlist unless the manager is already saving or expanding, cancels
	 * cache syncing, unbinds, unregisters the receivers and stops the blink and progress updates.
	 * The cached title and seek bar views are dropped so onStart looks them up again.
	 */
	@Override
	protected void onStop() {
		
		super.onStop();

		if(this.playlistExpandable && !Radio78648_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}
		
		if(this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
		
		if(this.serviceBound) {
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceBindRequested = false;
		}

		if(audioReceiver != null) {
			this.broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if(ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		stopBlinking();

		if(this.currentTimeView != null) {
			this.currentTimeView.removeCallbacks(this.progressUpdater);
		}

		// With the title view reference cleared, the next refreshNowPlayingUi writes the title
		// again.
		trackTitleView = null;
		seekBar = null;
		
		hideRefreshAction();
	}	

	/**
	 * -1 means no toolbar color was found, so the controls bar keeps its color; the accent color
	 * is still applied to the buttons and text.
	 */
	@Override
	protected void onToolbarSwatchReady(
			int toolbarAndControlsColor,
			int accentColor) {
		if(toolbarAndControlsColor != -1) {
			this.toolbarColor = toolbarAndControlsColor;
			
			LinearLayout controlsBar = (LinearLayout)findViewById(R.id.music_controls);
			if(controlsBar != null) {
				controlsBar.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {
		
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if(!"com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev288282.app408032.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies the playlist manager's results. LOADED and EXPANDED adopt the manager's current
	 * playlist, reapply the shuffle mode and this class's fixed repeat mode, carry the service's
	 * position over and rebind the adapter. NOT_LOADED falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.mivorio.dev288282.app408032.Radio78648.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced: the service is updated only if it has
				// no playlist or plays one matching the old playlist.
				boolean playbackActive = audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().matches(playlist));
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio78648_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null) {
					Radio78648.this.playlist = loadedPlaylist;
					
					Radio78648.this.playlist.repeatMode = repeatMode;
					Radio78648.this.playlist.shuffleMode = shuffleMode;
					
					maintainPlayState(Radio78648.this.playlist);
					
					updateAdapter();
					// Only after a load is the playlist saved here; after an expand,
					// reloadPlaylist has already asked the manager to save.
					savePlaylistFile();
					
					if(playbackActive) {
						Radio78648.this.audioService.setPlaylist(Radio78648.this.playlist);
						Radio78648.this.audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
					}
					usesAudioCache();
					showsElapsedTime();
					refreshNowPlayingUi();
					if(audioService != null && isPlaybackActive()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
					isDebugEnabled();
				}
				return;
			}
			if("com.mivorio.dev288282.app408032.Radio78648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the playlist is rebuilt from the resource arrays.
				reloadPlaylist();
				return;
			}
			if("com.mivorio.dev288282.app408032.Radio78648.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playbackActive = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist));
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist expandedPlaylist = Radio78648_PlaylistManager.getCurrentPlaylist();
				if(expandedPlaylist != null) {
					Radio78648.this.playlist = expandedPlaylist;
					
					Radio78648.this.playlist.repeatMode = repeatMode;
					Radio78648.this.playlist.shuffleMode = shuffleMode;
					
					maintainPlayState(Radio78648.this.playlist);
					
					updateAdapter();
					
					if(playbackActive) {
						Radio78648.this.audioService.setPlaylist(Radio78648.this.playlist);
						Radio78648.this.audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
					}
					isDebugEnabled();
				}
				// The refresh spinner is hidden even when the manager returns no playlist.
				hideRefreshAction();
				return;
			}
			// ERROR broadcasts carry a status name. valueOf throws IllegalArgumentException for a
			// name that is not a PlaylistStatus. Only ERROR_EXPANDING changes the screen, by
			// hiding the refresh spinner.
			if(!"com.mivorio.dev288282.app408032.Radio78648.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev288282.app408032.Radio78648.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS");
				if(statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					
					switch(status) {
					case ERROR_SAVING :
					case ERROR_LOADING :
						break;
					case ERROR_EXPANDING :
						hideRefreshAction();
						return;
					default :
						return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isDebugEnabled();
		}
	}
	
	/**
	 * Mirrors AudioService broadcasts onto the controls, ignoring them all unless the service is
	 * playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if(!isPlaybackActive()) {
				return;
			}
			if("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.STATE");
				intent.getIntExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", 0);

				// valueOf needs the exact enum name; a missing or unknown state extra throws.
				switch(AudioService.PlaybackState.valueOf(stateName)) {
				case Preparing:
					if(audioService != null) {
						setTitleText(audioService.getNowPlayingText());
					}
					
					updatePlayPauseVisibility(true);
					stopBlinking();
					
					if(seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				// Stopped resets the progress and shows play; the title is blanked unless it
				// already reads no_track.
				case Stopped:
					resetProgress();
					
					updatePlayPauseVisibility(false);
					stopBlinking();

					if(statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTitleText("");
					}
					break;
				case Playing:
					usesAudioCache();
					showsElapsedTime();
					refreshNowPlayingUi();
					
					updatePlayPauseVisibility(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseVisibility(false);
					startBlinking();
					break;
				default:
					break;
				}
				
				// Every state change redraws the list so row indicators follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// Moves the seek bar when it exists and always updates the time text; a missing
			// position extra counts as 0.
			if("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
					return;
				}
				showsElapsedTime();
				int position = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
				setTimeText(TimeFormatter.format(position));
				return;
			}
			// An empty text becomes no_track. A non-empty text is blanked while the service is
			// stopped and the title does not already read no_track.
			if("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				showsNowPlayingText();
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.NOW_PLAYING_TEXT");
				
				if(nowPlayingText != null && nowPlayingText.length() != 0) {
					if(audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = getString(R.string.no_track);
				}
				
				setTitleText(nowPlayingText);
				return;
			}
			// Only ERROR broadcasts change the title here, and only when they carry a message.
			if(!"com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev288282.app408032.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.ERROR_MESSAGE");
				if(errorMessage != null) {
					setTitleText(errorMessage);
				}
			}
		}
	}

	/**
	 * Runs in the background to bring each tracked cache entry in line with the files on disk, the
	 * network and the service's player state, returning whether any entry changed so onPostExecute
	 * can redraw the list. The loops check isCancelled on every item, so cancelling in onStop ends
	 * them early.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio78648 activity;
		
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			
			if(playlist != null
					&& activity.audioCacheService != null) {
				// check each item's cache status against the files and the player state
				boolean canStream = NetworkState.isWifi();
				boolean canDownload = NetworkState.isConnected();
				
				if(activity.audioService != null) {
					// playingTrack is the service's current item only when the service plays this
					// playlist; otherwise AudioItem.empty() stands in for comparison.
					boolean playing = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem playingTrack = playing ?
							activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					changed = false;
					for(int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if(audioItem == null) {
							continue;
						}
						String trackName = audioItem.uri;
						boolean trackIsPlaying = audioItem.isSameAs(playingTrack);
						
						if(activity.audioCacheService.isTracked(trackName)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackName);
							// A downloaded flag whose file is missing, or seen off Wi-Fi, is
							// cleared. An entry in DOWNLOADED state without the flag gets the flag
							// when its file is present and is reset to NONE otherwise.
							if(cacheItem.downloaded) {
								if(!(canStream && activity.cachedFileExists(cacheItem.fileName))) {
									activity.audioCacheService.setDownloaded(trackName, false);
									changed = true;
								}
							} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if(canStream && activity.cachedFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setDownloaded(trackName, true);
								} else {
									activity.audioCacheService.setStatus(trackName, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							
							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued entries start downloading once connected, if the item is
							// downloadable and not a live stream. A PLAYING or STREAMING entry for
							// a track the service is not playing is marked STOPPED.
							if(canDownload
									&& cacheState == CacheItem.CacheState.QUEUED) {
								if(audioItem.isDownloadable()
										&& !audioItem.type.isLiveStream()) {
									activity.audioCacheService.download(audioItem.uri);
								}
							} else if((cacheState == CacheItem.CacheState.PLAYING
									|| cacheState == CacheItem.CacheState.STREAMING)
									&& (!playing || !trackIsPlaying)) {
								activity.audioCacheService.setStatus(trackName, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						
						// The track the service is playing gets STREAMING or PLAYING from the
						// service's own state, or PAUSED.
						if(playing && trackIsPlaying) {
							if(activity.audioService.isPlaying()) {
								if(activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(trackName, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setStatus(trackName, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if(activity.audioService.isPaused()) {
								activity.audioCacheService.setStatus(trackName, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without a service only the downloaded flags are reconciled; entries that are
					// already consistent are skipped with continue and do not count as changes.
					int trackCount = activity.playlist.size();
					changed = false;
					for(int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if(audioItem == null) {
							continue;
						}
						
						String trackName = audioItem.uri;

						if(activity.audioCacheService.isTracked(trackName)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackName);
							if(cacheItem.downloaded) {
								if(canStream && activity.cachedFileExists(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setDownloaded(trackName, false);
							} else {
								if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if(canStream && activity.cachedFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setDownloaded(trackName, true);
								} else {
									activity.audioCacheService.setStatus(trackName, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			} else if(activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws the list only when the task finished uncancelled and reported a change.
		 */
		@Override
		protected final void onPostExecute(Object results) {
			Boolean changed = (Boolean)results;
			if(!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}	
	}

	/**
	 * With -1 the accent is the toolbar theme's text color when that theme attribute resolves,
	 * otherwise the current value is kept; any other value is used directly. The accent then tints
	 * the play, pause and stop icons and colors the title and time text.
	 */
	private void applyThemeColors(int toolbarAndControlsColor) {
		if(toolbarAndControlsColor == -1) {
			int styleRes = ThemeUtils.getThemeResId(this,
					R.attr.toolbar_theme);
			if(styleRes != 0) {
				Context context = ThemeUtils.getThemedContext(this, styleRes);
				accentColor = ThemeUtils.getTextColor(context);
			}
		} else {
			accentColor = toolbarAndControlsColor;
		}

		darkAccentColor = accentColor;
		int styleRes = ThemeUtils.getThemeResId(this,
				R.attr.toolbar_theme);
		if(styleRes != 0) {
			Context context = ThemeUtils.getThemedContext(this, styleRes);
			darkAccentColor = ThemeUtils.getAccentColor(context, accentColor);
		}
		
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if(imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if(imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if(textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if(textView != null) {
			textView.setTextColor(accentColor);
		}
		imageView = (ImageView)findViewById(R.id.stop);
		if(imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
	 * and telephony for ringtones. The first failure shows a toast. When all pass,
	 * SetRingtoneService is started with the item, the playlist folder and the RingtoneManager
	 * type.
	 */
	private void setRingtoneOrSound(
			int trackIndex,
			int type) {
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if(playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(trackIndex)
							? playlist.getItem(trackIndex) : null;
				if(audioItem != null) {
					if(!audioItem.type.isLiveStream()) {
						if(!hasTelephony()
								&& type == RingtoneManager.TYPE_RINGTONE) {
							// don't allow setting a ringtone without a phone
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(
									this,
									SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					} else {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sets the mode on the activity's playlist and on the service's (possibly the same object),
	 * then stores the mode name in the shared audio preferences. commit writes synchronously
	 * before returning. A null or empty message shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

		if(this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
		}
		Playlist playlist = this.audioService != null ?
				this.audioService.getPlaylist() : null;
		if(playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		
		SharedPreferences localPrefs = getAppPreferences();
		if(localPrefs != null) {
			SharedPreferences.Editor editor = localPrefs.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service gets the repeat mode through its setter, the activity's playlist through its
	 * field, and the name is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

		if(this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		
		if(this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		
		SharedPreferences localPrefs = getAppPreferences();
		if(localPrefs != null) {
			SharedPreferences.Editor editor = localPrefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * statusText is updated even when the title view cannot be found, so the text still survives
	 * instance saving.
	 */
	private void setTitleText(String titleText) {
		this.statusText = titleText;
		if(this.trackTitleView == null) {
			this.trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		
		if(this.trackTitleView != null) {
			this.trackTitleView.setText(titleText);
		}
	}

	private void setTimeText(String elapsedTimeString) {
		if(this.currentTimeView == null) {
			this.currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if(this.currentTimeView != null) {
			this.currentTimeView.setText(elapsedTimeString);
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; cancelling the
	 * dialog calls the separate cancel listener.
	 */
	private void showPermissionDialog(
			String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}
	
	/**
	 * Expands the refresh action view when the menu item exists. Otherwise refreshPending stays
	 * set so onCreateOptionsMenu can apply it once the item is created.
	 */
	private void showRefreshAction() {
		if(this.refreshItem != null) {
			MenuItemCompat.expandActionView(
					this.refreshItem);
		}
		// remembered until the options menu provides the refresh item
		this.refreshPending = this.refreshItem == null;
	}

	private void hideRefreshAction() {
		if(this.refreshItem != null) {
			MenuItemCompat.collapseActionView(
					this.refreshItem);
		}
		this.refreshPending = false;
	}

	/**
	 * Clears the fetch state at once, then posts the dialog switch to the handler so it runs on
	 * the handler's thread whichever thread delivered the result. Without the handler nothing is
	 * shown.
	 */
	private void showTrackInfo(
			final AudioItem audioItem,
			final StreamInfo streamInfo) {
		
		metadataTask = null;
		pendingItem = null;
		if(this.handler != null) {
			this.handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
					setTrackInfo(audioItem, streamInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO_ID);
					isNewBadUrl(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Builds the dialog text from stream info. Any StreamInfo other than the one
	 * StreamInfo.empty() returns adds the song under the station title with a blank line between,
	 * for example "Station", blank line, "Song", plus status, listener, peak, max and bitrate
	 * lines. Artist, album and year are cleared so their sections hide.
	 */
	private void setTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
		String info;
		if(streamInfo != null && streamInfo != StreamInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = streamInfo.getSongTitle().length() > 0 ?
					audioItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle()
					: audioItem.title;
			info = getString(
					streamInfo.status != 0 ?
							R.string.metadata_status_online
							: R.string.metadata_status_offline) + lineSeparator
					+ getString(R.string.metadata_current_listeners,
							Integer.valueOf(streamInfo.currentListeners),
							Integer.valueOf(streamInfo.uniqueListeners)) + lineSeparator
					+ getString(R.string.metadata_peak_listeners,
							Integer.valueOf(streamInfo.peakListeners)) + lineSeparator
					+ getString(R.string.metadata_max_listeners,
							Integer.valueOf(streamInfo.maxListeners)) + lineSeparator
					+ getString(R.string.metadata_bitrate,
							Integer.valueOf(streamInfo.bitrate));
		} else {
			trackInfoTitle = audioItem.title;
			info = "";
		}
		
		trackInfoShoutcast = info;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}
	
	/**
	 * Null or empty text is ignored; otherwise the shared toast's text is replaced and shown.
	 */
	private void showToast(String toastString) {
		if(toastString != null && toastString.length() > 0) {
			if(this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(this.toast != null) {
				this.toast.setText(toastString);
				this.toast.show();
			}
		}
	}

	/**
	 * Asks the manager to load the saved playlist file if it is at most maxAgeMillis old; 0 is
	 * passed while track info is being restored. The outcome arrives as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent serviceIntent = new Intent(
				"com.mivorio.dev288282.app408032.Radio78648.PlaylistManager.action.LOAD",
				null,
				this,
				Radio78648_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio78648_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		
		startService(serviceIntent);
	}

	/**
	 * The playlist goes to the manager through its static current playlist, set before the SAVE
	 * intent is sent so the service reads it from there.
	 */
	private void savePlaylistFile() {
		Intent serviceIntent = new Intent(
				"com.mivorio.dev288282.app408032.Radio78648.PlaylistManager.action.SAVE",
				null,
				this,
				Radio78648_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio78648_playlist.json");
		Radio78648_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * Creates the adapter on first use or hands the current playlist to the existing one, scrolls
	 * to the row saved by savePlaybackState, and consumes auto-play. It plays when the service is
	 * stopped, or paused on a different playlist; && binds tighter than ||, so a service paused on
	 * this playlist is left alone.
	 */
	private void updateAdapter() {
		if(recyclerView == null) {
			return;
		}
		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_radio78648));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences localPrefs = getPreferences(0);
		if(localPrefs != null) {
			int index = localPrefs.getInt("listIndex", 0);
			if(this.layoutManager != null) {
				this.layoutManager.scrollToPosition(index);
			}
		}

		if(playlist != null && audioService != null) {
			if(autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if(audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playFile(autoPlayTrack);
				}
				// The requested track is dropped even when playback was not started, so it never
				// plays later.
				autoPlayTrack = -1;
			} else {
				if(!autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if(audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playFile(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Preferences shared under a fixed name, holding the shuffle and repeat modes.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.mivorio.dev288282.app408032.AudioActivity", 0);
	}

	/**
	 * Takes the activity playlist's mode first, then the service's, and defaults to SEQUENTIAL
	 * only when neither exists.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if(shuffleMode == null) {
			if(playlist != null) {
				return playlist.shuffleMode;
			}
			if(audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Gives the service a new playlist without losing its position. If the service holds a
	 * different object that matches, the current index is kept when it still points at the
	 * service's current item; otherwise that item is searched for in the new playlist by identity,
	 * then by URI. A non-matching playlist returns before the service is changed.
	 */
	private void maintainPlayState(Playlist newPlaylist) {
		if(audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.prepare();
				if(servicePlaylist != newPlaylist) {
					if(!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// carry the current track over to the new playlist
					int index = servicePlaylist.getCurrentIndex();
					if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if(index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if(newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes over the service's playback state so saving and redrawing
				// report it correctly.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
		}
	}

	/**
	 * True only with a bound cache service and a non-empty name whose cached path exists on disk.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null
				&& fileName != null
				&& fileName.length() > 0
				&& new File(audioCacheService.getCachedPath(fileName)).exists();
	}

	/**
	 * Redraws the now-playing area only while the service plays this playlist. The title is
	 * written only while the title view reference is null. Any queued progress update is removed
	 * before a new one is posted, so at most one update chain runs.
	 */
	private void refreshNowPlayingUi() {
		if(this.audioService != null && isPlaybackActive()) {
			if(this.audioService.hasTrack()) {
				if(trackTitleView == null) {
					setTitleText(this.audioService.getNowPlayingText());
				}
				int position = this.audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if(this.audioService.isPlaying() && this.currentTimeView != null) {
					this.currentTimeView.removeCallbacks(this.progressUpdater);
					this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			
			updatePlayPauseVisibility(this.audioService.isPlaying());
		}
	}

	/**
	 * Playing shows pause and hides play only when the caller asks for it and the service plays
	 * this playlist; every other case shows play and hides pause.
	 */
	private void updatePlayPauseVisibility(boolean isVisible) {
		boolean activePlayback = isVisible && isPlaybackActive();
		
		if(this.playButton == null) {
			this.playButton = (ImageButton)findViewById(R.id.play);
		}
		if(this.playButton != null) {
			if(activePlayback) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if(this.pauseButton == null) {
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(this.pauseButton != null) {
			if(activePlayback) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void startBlinking() {
		if(blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Only stops when the time view exists, and then leaves it visible whatever phase the blink
	 * was in.
	 */
	private void stopBlinking() {
		if(blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Finds the seek bar if needed, then puts both the bar and the time text back to zero.
	 */
	private void resetProgress() {
		if(seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if(seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Puts an empty playlist with path, shuffle mode, repeat off and owner into the manager's
	 * static slot, then sends EXPAND with the resource array ids and the save-after-expanding
	 * flag. The result comes back as PLAYLIST_EXPANDED, which hides the spinner shown here.
	 */
	private void reloadPlaylist() {		
		
		Intent serviceIntent = new Intent(
				"com.mivorio.dev288282.app408032.Radio78648.PlaylistManager.action.EXPAND",
				null,
				this.getApplicationContext(),
				Radio78648_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio78648/radio_playlist_408032_288282_78648";

		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();

		Radio78648_PlaylistManager.setCurrentPlaylist(expander.build());
		serviceIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID", R.array.Radio78648_track_files);
		serviceIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio78648_track_titles);
		serviceIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio78648_track_descriptions);
		serviceIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio78648_track_types);
		serviceIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio78648_playlist.json");
		serviceIntent.putExtra(
				"com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		
		startService(serviceIntent);
		
		showRefreshAction();
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
	 * state name and current index, in this activity's private preferences. updateAdapter reads
	 * the row back.
	 */
	private void savePlaybackState() {
		
		if(this.layoutManager != null) {
			int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if(index == -1) {
				index = 0;
			}
			SharedPreferences localPrefs = this.getPreferences(0);
			if(localPrefs != null) {
				SharedPreferences.Editor editor = localPrefs.edit();
				if(editor != null) {
					editor.putInt("listIndex", index);
					
					if(this.playlist != null) {
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
			
		}
	}

	/**
	 * Central check used before sending or reflecting playback: the service is bound and its
	 * playlist matches the activity's.
	 */
	private boolean isPlaybackActive() {
		return this.audioService != null
				&& this.playlist != null
				&& this.playlist.matches(this.audioService.getPlaylist());
	}

	/**
	 * From Android 6.0 changing system sound settings needs the user's explicit grant; earlier
	 * versions count as allowed.
	 */
	private boolean canWriteSettings() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony, so only a device reporting
	 * PHONE_TYPE_NONE is refused ringtones.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Lowercases the type name, giving "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * False for a null URI or one equal to lastBadUrl, which makes onPrepareDialog skip the stream
	 * fetch.
	 */
	private boolean isNewBadUrl(String urlString) {
		return urlString != null
				&& !urlString.equals(this.lastBadUrl);
	}

	/**
	 * Fixed switches for this screen: no audio cache, elapsed time and now-playing text shown,
	 * debug off.
	 */
	private static boolean usesAudioCache() {
		return false;
	}

	private static boolean showsElapsedTime() {
		return true;
	}

	private static boolean showsNowPlayingText() {
		return true;
	}

	private static boolean isDebugEnabled() {
		return false;
	}

	/**
	 * Fixed to OFF, so playlists adopted from the manager always start with repeat off.
	 */
	private static Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

}
