/*
 * Runs a radio playlist screen: it binds to AudioService for playback and AudioCacheService for
 * downloads, and asks Radio136576_PlaylistManager to load, expand or save the playlist. Results
 * come back as local broadcasts, which the inner receivers turn into playlist swaps and UI
 * updates. onCreate builds the views and requests or builds the playlist. onStart binds the audio
 * service and registers the receivers, and onStop saves, unbinds and unregisters them. Track
 * context menus encode the action in the group id and the track index in the item id, and they
 * lead to ringtone setting, sharing, cache work or an asynchronous track-info lookup shown through
 * managed dialogs.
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
 * Serves as the click listener for the transport buttons and, through the PlaylistAdapter
 * callbacks, for row taps and row context menus, so every playback request funnels into playTrack
 * or an intent to AudioService.
 */
public class Radio136576 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance; isParentReachable queries it with the
     * "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	// Request codes for requestPermissions()
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 1;
	/**
	 * Codes 1 to 3 also record which kind of sound to set. setAudioWithPermission and
	 * onRequestPermissionsResult switch on them to pick RingtoneManager.TYPE_RINGTONE,
	 * TYPE_NOTIFICATION or TYPE_ALARM, so their values must stay distinct.
	 */
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
	/**
	 * Used with startActivityForResult for the system write-settings screen, and kept apart from 1
	 * to 3 so onActivityResult can recognise that return.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Ids for the managed showDialog calls. Showing DIALOG_PROGRESS also starts the info lookup,
	 * because onPrepareDialog launches it from pendingTrack.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_PROGRESS = 3;

	/**
	 * The pair describes one pending sound request: pendingPermissionX holds a request code from 1
	 * to 3, and pendingRingtoneType holds the playlist index of the track, despite its name. A
	 * value of -1 means nothing is pending, and each permission path resets both once it finishes
	 * or is refused.
	 */
	private int pendingPermissionX = -1;
	private int pendingRingtoneType = -1;

	/**
	 * Overwritten in onStart from PodcastPreferences, so this initial value matters only before
	 * the first onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// Toasts
	private Toast toast = null;

    /**
     * Set from the dark swatch colour in onToolbarSwatchReady and painted onto the music controls
     * background.
     */
    private int toolbarColor;
    /**
     * Starts as a fixed ARGB value, and applyThemeColors replaces it with the theme or swatch text
     * colour.
     */
    private int textColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * A value of -1 means unset. onCreate replaces it with AppNames.getDefaultId, and it is passed
     * to AppNames.getName for the fallback share text.
     */
    int themeColor = -1;

    /**
     * Mirrors the text last written to the title view through setTrackTitle. It is saved in the
     * bundle, so the title survives recreation, and it is compared with the no_track string when
     * playback stops.
     */
    private String statusText;

    // Services
	private AudioService audioService;
    /**
     * Both references are filled by the ServiceConnection callbacks. Every use checks for null,
     * because a service may not be connected yet.
     */
    private AudioCacheService audioCacheService;
	private boolean serviceBound = false;
	/**
	 * Set before bindService in onStart, so a second onStart does not bind again while the first
	 * bind is still pending. onStop clears it only when the service had been bound.
	 */
	private boolean serviceBinding = false;
	private boolean cacheBound;

	// Broadcast Receivers
	private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is non-null exactly while it is registered with broadcastManager. onStart
     * creates and registers it, and onStop unregisters it and sets it back to null.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
	/** Local broadcast manager. */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheLoader cacheTask;

	/** Pending cache sync task, if any. */
	private CacheSyncTask cacheSyncTask;

	/**
	 * These flags gate both the context menu entries in onCreateTrackMenu and the matching
	 * branches in onContextItemSelected, so a disabled action is neither offered nor run.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Flipped on each blinker tick to alternate the time view between visible and invisible while
	 * playback is paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the UI thread. Task callbacks post dialog and field changes
	 * through it, so that work runs on that thread.
	 */
	private final Handler handler = new Handler();

	// Track info dialog
	private View trackInfoView;
	/**
	 * These fields hold the content of DIALOG_TRACK_INFO. onPrepareDialog reads them, a section
	 * with an empty value is hidden, and onSaveInstanceState and onCreate carry them across
	 * recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// Track info fetching
	AudioItem pendingTrack;
	/**
	 * pendingTrack is non-null while a lookup is in flight, and it is saved as a parcelable so a
	 * recreated activity can resume it. pendingTask is kept so the progress dialog's cancel and
	 * onDestroy can stop it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * isNewHtml compares a track URI against this value, and a lookup is skipped when they are
	 * equal. The value is saved under the "LastBad7Html" key, and being volatile, a write made on
	 * one thread is seen by reads on other threads.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the playlist resources need expansion by the manager. In that case playlists are
	 * loaded, expanded and saved through the manager service instead of being built inline.
	 */
	private boolean playlistExpandable;
	/**
	 * autoPlayTrack, when 0 or more, asks for that index to play once the playlist and the service
	 * are both ready. autoPlayPending asks for track 0, and onServiceConnected and
	 * refreshPlaylistView clear each request after acting on it.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	private int rotation = -1;
	private int autoPlayTrack = -1;// Track index to play

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh-spinner request made before the refresh menu item existed.
	 * onCreateOptionsMenu starts the animation when this is set.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
	 * playlists and is saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be visible. The dialog's ok and cancel handlers
	 * clear it, and onCreate reuses it to choose a zero max age when reloading the playlist.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// Called once the bind completes. It refreshes the UI, and it reconciles this screen's
		// playlist with the one the service already holds before any pending autoplay runs, so a
		// playing session is not replaced needlessly.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Unwraps the service through the binder's reference. Later code guards against a null
			// result.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();

			if(audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// There are three cases. If the service holds a non-empty matching playlist, its copy
			// is adopted so both sides share one index and state. If it holds none or an empty
			// one, ours is handed over. If it holds a different non-empty playlist, it is left
			// alone.
			if(playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist != null && servicePlaylist.size() != 0) {
					if(playlist.matches(servicePlaylist)) {
						// If it's the same, use the service's copy.
						playlist = servicePlaylist;
						audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if(adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
					audioService.setAutoStart(false);
				}

				// An explicit autoplay index from the launching intent wins over autoPlayPending
				// and clears both requests, so track 0 is not started as well.
				if(autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if(autoPlayPending) {
					playTrack(0);// Play the first track in the synchronized playlist.
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		// On connect the service is pointed at "audio_cache.dat" and then asked to load
		// "Radio136576_cache.dat", in that order, before any cache action uses it.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.loadFile("Radio136576_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheTask = null;// Release the pointer
		}
	};

	/**
	 * Each tick toggles the time view between visible and invisible. stopBlinking forces it back
	 * to visible, so the time never stays hidden after a pause ends.
	 */
	private BlinkTimer blinker = new BlinkTimer(
        new Runnable() {
            @Override
            public final void run() {
                if(currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        }
	);

	/**
	 * Polls the playback position and reposts itself every 1000 ms while the service reports
	 * playing, so the loop ends by itself at the first tick after playback stops. A position of -1
	 * shows "0:00". When no seek bar is cached, the loop runs on currentTimeView's message queue
	 * instead.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if(audioService != null) {
				if(seekBar != null) {
					int progress = audioService.getPosition();
					if(progress != -1) {
						seekBar.setProgress(progress);
						setTimeText(TimeFormatter.format(progress));
					}
					else {
						seekBar.setProgress(progress);
						setTimeText("0:00");
					}
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				int progress = audioService.getPosition();
				if(progress != -1) {
					setTimeText(TimeFormatter.format(progress));
				}
				else {
					setTimeText("0:00");
				}
				if(audioService.isPlaying()) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds the share text for a track. With title "Song", artist "Band", no album and year
	 * "1999", it yields "Song (Band, 1999)". A remote track then gains a space and its URI. With
	 * no title the URI alone is used, and with neither the empty string is formatted. The result
	 * is wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem track) {
		String text = "";
		if(track != null) {
			String title = track.title;
			if(title != null && title.length() > 0) {
				String artist = track.artist;
				String album = track.album;
				String year = track.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if(hasArtist || hasAlbum || hasYear) {
					// Add title (artist, album, year)
					text = title + " (";
					if(hasArtist) {
						text = text + artist;
						if(hasAlbum) text = text + ", " + album;
						if(hasYear) text = text + ", " + year;
					}
					else if(hasAlbum) {
						text = text + album;
						if(hasYear) text = text + ", " + year;
					}
					else if(hasYear) {
						text = text + year;
					}
					title = text + ")";
				}
				if(track.isRemote()) {
					if(title.length() > 0) title = title + " ";
					title = title + track.uri;
				}
				text = title;
			}
			else {
				String uri = track.uri;
				if(uri != null && uri.length() > 0) text = track.uri;
			}
		}
		return getString(R.string.listening_to, text);
	}

	private static String getAnalyticsEventName() {
		// Produces "radio_event" by lowercasing the type name.
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * A color of -1 means no swatch colour: the text colour then comes from the toolbar_theme
	 * attribute when present, and otherwise keeps its current value. The accent colour defaults to
	 * the text colour and is replaced by the themed accent when the attribute exists. The play,
	 * pause and stop icons are then tinted, and the title and time views recoloured.
	 */
	private void applyThemeColors(int color) {
        // Used to set text colors in the app bar to match other apps.
		if(color == -1) {
			// Get the default theme color
			int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if(themeAttr != 0) {
				themeAttr = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
				textColor = themeAttr;
			}
		}
		else textColor = color;

		// Default to the text color.
		accentColor = textColor;
		// Try to load the accent color for the bar
		int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if(themeAttr != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeAttr), textColor);
		}

		{
			ImageView stopButton = (ImageView) findViewById(R.id.play);
			if(stopButton != null) stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		{
			ImageView stopButton = (ImageView) findViewById(R.id.pause);
			if(stopButton != null) stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		{
			// Set the text color for the title and time
			TextView textView = (TextView) findViewById(R.id.track_title);
			if(textView != null) textView.setTextColor(textColor);
		}
		{
			// Set the text color for the title and time
			TextView textView = (TextView) findViewById(R.id.time_current);
			if(textView != null) textView.setTextColor(textColor);
		}
		{
			ImageView stopButton = (ImageView) findViewById(R.id.stop);
			if(stopButton != null) stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

    private boolean canWriteSettings() {
    	// Before API 23 there is no runtime grant for WRITE_SETTINGS, so the check returns true
    	// and callers go straight to the storage permission step.
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		// On Marshmallow+, you need to request the WRITE_SETTINGS permission.
    		return Settings.System.canWrite(this);
    	}
    	return true;
    }

	/**
	 * Starts a full expansion. An empty PlaylistExpander shell carrying the path, source and modes
	 * is published through setCurrentPlaylist, and an EXPAND intent passes the resource array ids,
	 * the JSON filename and a save-after flag. The result arrives as PLAYLIST_EXPANDED or as ERROR
	 * with ERROR_EXPANDING, and both stop the refresh animation started here.
	 */
	private void expandPlaylist() {
		Intent playlistIntent = new Intent("com.mivorio.dev288282.app408032.Radio136576.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio136576_PlaylistManager.class);

		Playlist.PlaylistExpander bob = new Playlist.PlaylistExpander(this);
		bob.path = "Radio136576/radio_playlist_408032_288282_136576";
		bob.source = Playlist.PlaylistSource.AUTOMATIC;// Expanded from playlist resources in code.
		bob.shuffleMode = getShuffleMode();
		bob.repeatMode = Playlist.RepeatMode.OFF;
		bob.ownerClassName = this.getClass().getName();
		Radio136576_PlaylistManager.setCurrentPlaylist(bob.build());

		playlistIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID", R.array.Radio136576_track_files);
		playlistIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio136576_track_titles);
		playlistIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio136576_track_descriptions);
		playlistIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio136576_track_types);
		playlistIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio136576_playlist.json");
		playlistIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(playlistIntent);

		startRefreshAnimation();
	}

	/**
	 * Row taps come here with the adapter position. Negative positions are ignored before
	 * playTrack and the analytics "Play" event.
	 */
	@Override
	public final void onItemClick(int index) {
		if(index < 0) return;

		// Play function
		playTrack(index);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio136576");
	}

	/**
	 * Each menu entry encodes its action as the group id and the row position as the item id, and
	 * onContextItemSelected decodes both. An invalid position adds nothing. A null item still gets
	 * a generic header, but it gets no track-info entry.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu contextMenu, int position) {
		if(playlist != null && playlist.isValidIndex(position)) {
			AudioItem track = playlist.getItem(position);
			if(track != null)  {
				contextMenu.setHeaderTitle(track.title);
				// Group 6 = trackInfo
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a telephony-capable device, matching the check in
			// setRingtoneOf.
			if(ringtoneEnabled && hasTelephony()) {
				// Group 1 = ringtone
				contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationEnabled) {
				// Group 2 = notification sound
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmEnabled) {
				// Group 3 = alarm sound
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareEnabled) {
				// Group 4 = share
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio136576_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
        // This Activity does not handle the custom window color on its own.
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

	/**
	 * Returns true if the toolbar is enabled.
	 *
	 * @return true if the toolbar is enabled (default)
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Runs on return from the system write-settings screen. If the grant now holds, the stored
	 * sound request resumes through the storage-permission step, and otherwise the pending pair is
	 * cleared. Every result still reaches super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if(canWriteSettings()) {
					// Go back to pending ringtone activity
					if(pendingPermissionX != -1 && pendingRingtoneType != -1) {
						setAudioWithPermission(pendingPermissionX, pendingRingtoneType);
					}
				}
				else {
					pendingPermissionX = -1;
					pendingRingtoneType = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    /**
     * Handles the transport buttons. The pause, stop and play buttons need a connected service.
     * Prev and next send commands to the service only when it is playing this playlist, and
     * otherwise they move the local selection and redraw the list. Shuffle toggles between
     * SEQUENTIAL and SHUFFLE.
     */
    @Override
	public void onClick(View v) {
		if(v == null) return;
		int id = v.getId();
		if(id == R.id.play) {
			if(audioService == null) return;
			// Play first hands this playlist to the service and then sends the play action with
			// the playlist's current index, or 0 when there is no playlist, so the service always
			// plays from this screen's list.
			audioService.setPlaylist(this.playlist);
			audioService.playerType = AudioService.PLAYER_TYPE_STREAM;

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			int index = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
			playIntent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", index);
			playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
			startService(playIntent);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Play", "Radio136576");
		}
		else if(id == R.id.pause) {
			if(audioService == null) return;
			Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(pauseIntent);
		}
		else if(id == R.id.stop) {
			if(audioService == null) return;
			Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(stopIntent);
		}
		else if(id == R.id.prev) {
			if(this.isPlaybackActive()) {
				Intent stopIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			else if(this.playlist != null) {
				this.playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if(id == R.id.next) {
			if(this.isPlaybackActive()) {
				Intent stopIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			else if(this.playlist != null) {
				this.playlist.advance(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if(id == R.id.indicator_shuffle) {
			if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if(id == R.id.indicator_repeat) {
			// Change repeat mode each time the button is clicked.
			Playlist.RepeatMode rm = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			// Each click moves the repeat mode one step around the cycle OFF to ONE_TRACK to
			// ALL_TRACKS and back to OFF. A null playlist or mode counts as OFF, so the first
			// click selects ONE_TRACK.
			switch (rm) {
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					return;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					return;
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					return;
				default:
			}
		}
	}

	/**
	 * The group id picks the action and the item id is the track index. An item id of -1 or an
	 * unknown group goes to super. A known group returns true even when its guard fails and it
	 * only breaks, and it logs a "Play" event when the flag `track` was set.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean track = false;// Log a "Play" event after the action

		int index = menuItem.getItemId();
		if(index == -1) return super.onContextItemSelected(menuItem);
		int group = menuItem.getGroupId();
		switch (group) {
			case 1:
				// Set ringtone
				if(ringtoneEnabled) {
					// When settings can already be written, the storage permission is checked
					// next. Otherwise the user is first asked to grant WRITE_SETTINGS, and
					// onActivityResult picks the request back up.
					if(canWriteSettings()) setAudioWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE, index);
					else requestWriteSettingsAndSetRingtone(REQUEST_WRITE_EXTERNAL_STORAGE, index);
					return true;
				}
				break;
			case 2:
				// Notification sound
				if(notificationEnabled) {
					if(canWriteSettings()) setAudioWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
					else requestWriteSettingsAndSetRingtone(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
					return true;
				}
				break;
			case 3:
				// Alarm sound
				if(alarmEnabled) {
					if(canWriteSettings()) setAudioWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, index);
					else requestWriteSettingsAndSetRingtone(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, index);
					return true;
				}
				break;
			case 4:
				// Share
				if(shareEnabled) {
					Intent shareIntent = null;
					if(this.playlist == null) {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					else {
						AudioItem trackItem = this.playlist.getItem(index);
						if(trackItem == null) {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else {
							// A null playlist or missing item shows a toast and leaves shareIntent
							// null, so no chooser is started.
							String text = describeTrack(trackItem);
							// If there's no text, just say "Listening to app-name"
							if(text.length() == 0) {
								text = getString(R.string.listening_to, AppNames.getName(this, themeColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
					}

					if(shareIntent != null) {
						startActivity(shareIntent);
						return true;
					}
				}
				break;
			case 6:
				// Track info
				if(this.playlist != null) {
					AudioItem trackItem = this.playlist.getItem(index);
					if(trackItem != null) {
						trackItem.type.isLiveStream();
						// The dialog's onPrepareDialog starts the lookup for pendingTrack, so the
						// field must be set before showDialog.
						pendingTrack = trackItem;
						showDialog(DIALOG_PROGRESS);
					}
				}
				break;
			case 11:
				// Stream from cache
				if(this.playlist != null) {
					AudioItem trackItem = this.playlist.getItem(index);
					if(trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
						// The pending intent is executed after the track is downloaded.
						int requestCode = IdGenerator.next();
						// The play action is wrapped in a PendingIntent that the cache service
						// fires after the download finishes. A second PendingIntent that reloads
						// the saved playlist travels inside it. Each gets its own IdGenerator
						// request code, so the system does not merge them with an earlier
						// PendingIntent whose intent compares equal but carries other extras.
						Playlist currentPlaylist = this.playlist;
						String audioTitle = trackItem.title;

						Intent playIntent = new Intent("com.mivorio.dev288282.app408032.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
						if(currentPlaylist != null) playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_ID", currentPlaylist.id);
						playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_MANAGER_PREFIX", Radio136576_PlaylistManager.getActionPrefix());
						if(audioTitle != null && !audioTitle.isEmpty()) playIntent.putExtra("com.mivorio.dev288282.app408032.extra.TITLE", audioTitle);

						Intent loadIntent = Radio136576_PlaylistManager.createLoadIntent(this, "Radio136576_playlist.json");
						playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent intent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if(intent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// A bound cache service is called directly. Otherwise the same download is
						// requested by starting the service with the DOWNLOAD action and the
						// autoplay intent as extras.
						if(audioCacheService != null) {
							// Download in the background and autoplay when downloaded.
							audioCacheService.enqueueDownload(trackItem.uri, false, true, intent);
						}
						else {
							// The service is not bound. Use a Service Intent.
							Intent downloadIntent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", trackItem.uri);
							downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY_INTENT", intent);
							startService(downloadIntent);
						}
						track = true;
					}
				}
				break;
			case 12:
				// Add to cache
				if(this.playlist != null) {
					AudioItem trackItem = this.playlist.getItem(index);
					// Live streams and items that are not downloadable are skipped. The download
					// is not set to autoplay in either path.
					if(trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
						if(audioCacheService != null) {
							audioCacheService.download(trackItem.uri);
							return true;
						}
						// The service is not bound. Use a Service Intent.
						Intent downloadIntent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", trackItem.uri);
						downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				break;
			case 13:
				// Cancel download
				if(this.playlist != null && audioCacheService != null) {
					AudioItem trackItem = this.playlist.getItem(index);
					if(trackItem != null) {
						audioCacheService.cancelDownload(trackItem.uri);
						return true;
					}
				}
				break;
			case 14:
			case 15:
				playTrack(index);
				track = true;
				break;
			case 16:
				// Pause
				if(audioService != null && this.playlist != null && this.playlist.matches(audioService.getPlaylist()) && this.playlist.isValidIndex(index)) {
					audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
					audioService.setAutoStart(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
					return true;
				}
				break;
			case 17:
				// Stop
				if(audioService != null && this.playlist != null && this.playlist.matches(audioService.getPlaylist()) && this.playlist.isValidIndex(index)) {
					audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
					audioService.setAutoStart(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
					return true;
				}
				break;
			case 18:
				// Reset
				if(audioService != null && this.playlist != null) {
					boolean changed = false;
					if(this.playlist.matches(audioService.getPlaylist()) && this.playlist.isValidIndex(index)) {
						audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if(audioCacheService != null) audioCacheService.setProgress2(this.playlist.getUri(index), 0);
						changed = true;
					}
					else if(audioCacheService != null) {
						audioCacheService.setProgress2(this.playlist.getUri(index), 0);
						changed = true;
					}
					if(changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case 19:
				// Delete from cache
				if(this.playlist != null) {
					AudioItem trackItem = this.playlist.getItem(index);
					if(trackItem != null) {
						if(audioCacheService != null) {
							audioCacheService.deleteCached(trackItem.uri);
							return true;
						}
						// The service is not bound. Use a Service Intent.
						Intent deleteIntent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", trackItem.uri);
						startService(deleteIntent);
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}

		if(track) {
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
	        Analytics.logEvent("Radio", "Play", "Radio136576");
		}

		return true;
	}

    /**
     * Builds the controls and the list, restores the saved state, then either asks the manager to
     * load the playlist or builds it inline from resources. It finishes by setting the volume
     * stream, loading the banner and applying the theme colours.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio136576_activity_title);

		// The radio controls live in a ViewStub. If inflation returns no view, the stub is hidden.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if(viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(0xFFFFFFFF);
			View view = viewStub.inflate();
			if(view == null) viewStub.setVisibility(View.GONE);
		}
		// These lookups come after the stub is inflated, so buttons from the radio_controls layout
		// can be found.
		if(playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if(playButton != null) playButton.setOnClickListener(this);
		if(pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if(pauseButton != null) pauseButton.setOnClickListener(this);
		if(stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
		if(stopButton != null) stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(themeColor == -1) {
			themeColor = AppNames.getDefaultId(this);
		}

		// The local `autoPlay` becomes true when the track info dialog was open or a lookup was
		// pending. Further down, that choice makes the cached playlist load use a max age of 0
		// instead of 86400000 ms.
		boolean autoPlay = false;
		if(savedInstanceState != null) {
			autoPlay = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = autoPlay;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if(this.pendingTrack != null) autoPlay = true;// A flag so we don't immediately download the playlist

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) setTrackTitle(statusText);

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();
		// The launch extras are read only on a fresh start, so a recreated activity does not
		// replay the AutoPlayTrack request.
		if(intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// While the manager is already loading or expanding, no new request is sent, because its
		// broadcast will deliver the playlist. The refresh spinner is shown only for an expansion.
		if(Radio136576_PlaylistManager.isLoadingOrExpanding(this)) {
			if(savedInstanceState == null) {
				// The playlist manager is doing work.
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio136576_track_types, R.array.Radio136576_track_files);
				this.needRefreshAction = playlistExpandable;// Show refresh button if the playlist is expandable
			}
			if(Radio136576_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		else {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio136576_track_types, R.array.Radio136576_track_files);
			if(playlistExpandable) {
				this.needRefreshAction = true;
				boolean hasTrackInfo = showingTrackInfo;
				if(!hasTrackInfo) hasTrackInfo = autoPlay;
                long maxAge = hasTrackInfo ? 0L : 86400000L;
				loadPlaylistCached(maxAge);
			}
			else {
				// A playlist that needs no expansion is built here directly from the resource
				// arrays and shown at once, without the manager service.
				Playlist.PlaylistExpander bob = new Playlist.PlaylistExpander(this);
				bob.path = "Radio136576/radio_playlist_408032_288282_136576";// Unique string for playlist
				bob = bob.withResources(this, R.array.Radio136576_track_files, R.array.Radio136576_track_titles, R.array.Radio136576_track_descriptions,
						R.array.Radio136576_track_types);
				bob.source = Playlist.PlaylistSource.AUTOMATIC;// Expanded from playlist resources in code.
				bob.shuffleMode = getShuffleMode();
				bob.repeatMode = Playlist.RepeatMode.OFF;
				bob.ownerClassName = this.getClass().getName();
				this.playlist = bob.build();

				refreshPlaylistView();
			}
		}

		// Hardware volume keys adjust stream 3, the value of AudioManager.STREAM_MUSIC, while this
		// screen is in front.
		setVolumeControlStream(3);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Look up orientation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Records the display rotation.
		if(display != null) {
			rotation = display.getRotation();
		}

		// Apply the theme colors to any resolved controls.
		this.applyThemeColors(-1);
	}

	/**
	 * trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can read its
	 * scroll offset. Dismissing the info dialog through ok or cancel clears showingTrackInfo.
	 * Cancelling the progress dialog cancels the running lookup and drops the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				// Create the dialog that displays the track info.
				return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, 
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			case DIALOG_PROGRESS:
				// Create a progress window, set it to indeterminate and then return it.
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if(pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrack = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				return dialog;
			default:
				break;
		}
		return super.onCreateDialog(id);
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When the share action is enabled, the share item is pinned to the action bar and given
        // its icon, and otherwise it is removed.
        if(shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
        }
		else menu.removeItem(R.id.share);

	    // The refresh item is kept only when needRefreshAction is set. If an animation was
	    // requested before this item existed, it starts now.
	    if(needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
		    if(progressWhenReady) startRefreshAnimation();
	    }
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

	    return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

	/**
	 * The lookup is cancelled before the activity goes, and the blinker is stopped so its runnable
	 * no longer touches the time view.
	 */
	@Override
	protected void onDestroy() {
		if(pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrack = null;
		if(blinker != null) {
			blinker.stop();
		}
		this.audioService = null;

		super.onDestroy();
	}

	/**
	 * Items that set handled to true return true. The others, including both shuffle items, also
	 * go to super, and super's result decides the return value.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
	       case R.id.shuffle_mode_off:
	    	  // Turn off shuffle
	    	  setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		      break;
	       case R.id.shuffle_mode_on:
	    	   setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
	    	  break;
	       case R.id.repeat_mode_off:
	   		if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
	   		  handled = true;
	   		}
	    	  break;
	       case R.id.repeat_mode_all:
	   		if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	   		  handled = true;
	   		}
	    	  break;
	       case R.id.repeat_mode_single:
	   		if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	   		  handled = true;
	   		}
	    	  break;
	       case R.id.refresh:
	            // The list position is saved before expanding, so refreshPlaylistView can scroll
	            // back to it once the expanded playlist arrives.
	            savePlaybackState();
	    	  expandPlaylist();

	    	  getAnalyticsEventName();
	    	  getActivityTitleForAnalytics();
	    	  Analytics.logEvent("Radio", "Refresh", "Radio136576");
	   		handled = true;
		      break;
	       case R.id.stop:
	    		if(audioService != null) {
	    			Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	    			startService(stopIntent);
	    		}
	   		handled = true;
		      break;
	       case R.id.goto_current_track:
	        	handled = true;
	    	  Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	    	  break;
		   case R.id.share:
			   String text = "";

			   // Prefers the service's now-playing text, ignoring the no_track placeholder, and
			   // appends the URI for remote items. Without a service track it falls back to
			   // describing the playlist's current item, and finally to the app name.
			   if(audioService != null && audioService.hasTrack()) {
				   String trackName = audioService.getNowPlayingText();
				   if(trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
					   text = getString(R.string.listening_to, trackName);
				   }
				   // If there's anything more than just the title, add it
				   AudioItem track = audioService.getCurrentItem();
				   if(track != null && track.isRemote()) {
					   if(text.length() > 0) text += " ";
					   text += track.uri;
				   }
			   }
			   else if(playlist != null && playlist.getCurrentIndex() != -1) {
				   text = this.describeTrack(playlist.getCurrentItem());
			   }

			   if(text.length() == 0) {
				   // If there's no text, just say "Listening to app-name"
				   text = getString(R.string.listening_to, AppNames.getName(this, themeColor));
			   }

			   Intent shareIntent = new Intent(Intent.ACTION_SEND);
			   shareIntent.setType("text/plain");
			   shareIntent.putExtra(Intent.EXTRA_TEXT, text);

			   startActivity(shareIntent);
		   	handled = true;
			   break;
        }
        if(!handled) {
            if(!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the scroll position and the playback state each time the screen leaves the
		// foreground.
		savePlaybackState();

		retainingInstance = false;
	}

    /**
     * For DIALOG_TRACK_INFO, fills the retained view from the trackInfo fields and hides each
     * heading, line and text trio whose value is empty. For DIALOG_PROGRESS, starts the lookup for
     * pendingTrack.
     */
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				// Nothing is filled unless showingTrackInfo is set and the view from
				// onCreateDialog exists.
				if(showingTrackInfo && trackInfoView != null) {
					// Set title
					{
						TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
						if(view != null) view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
								getString(R.string.track_has_no_title));
					}
					// set content
					{
						View headingView = trackInfoView.findViewById(R.id.artist_heading);
						View lineView = trackInfoView.findViewById(R.id.artist_line);
						TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if(headingView != null) headingView.setVisibility(View.VISIBLE);
							if(lineView != null) lineView.setVisibility(View.VISIBLE);
							if(textView != null) {
								textView.setText(trackInfoArtist);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else {
							if(headingView != null) headingView.setVisibility(View.GONE);
							if(lineView != null) lineView.setVisibility(View.GONE);
							if(textView != null) textView.setVisibility(View.GONE);
						}
					}
					{
						View headingView = trackInfoView.findViewById(R.id.album_heading);
						View lineView = trackInfoView.findViewById(R.id.album_line);
						TextView textView = (TextView) trackInfoView.findViewById(R.id.album_text);
						if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if(headingView != null) headingView.setVisibility(View.VISIBLE);
							if(lineView != null) lineView.setVisibility(View.VISIBLE);
							if(textView != null) {
								textView.setText(trackInfoAlbum);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else {
							if(headingView != null) headingView.setVisibility(View.GONE);
							if(lineView != null) lineView.setVisibility(View.GONE);
							if(textView != null) textView.setVisibility(View.GONE);
						}
					}
					{
						View headingView = trackInfoView.findViewById(R.id.year_heading);
						View lineView = trackInfoView.findViewById(R.id.year_line);
						TextView textView = (TextView) trackInfoView.findViewById(R.id.year_text);
						if(trackInfoYear != null && trackInfoYear.length() > 0) {
							if(headingView != null) headingView.setVisibility(View.VISIBLE);
							if(lineView != null) lineView.setVisibility(View.VISIBLE);
							if(textView != null) {
								textView.setText(trackInfoYear);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else {
							if(headingView != null) headingView.setVisibility(View.GONE);
							if(lineView != null) lineView.setVisibility(View.GONE);
							if(textView != null) textView.setVisibility(View.GONE);
						}
					}
					{
						View headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
						View lineView = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if(headingView != null) headingView.setVisibility(View.VISIBLE);
							if(lineView != null) lineView.setVisibility(View.VISIBLE);
							if(textView != null) {
								textView.setText(trackInfoShoutcast);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else {
							if(headingView != null) headingView.setVisibility(View.GONE);
							if(lineView != null) lineView.setVisibility(View.GONE);
							if(textView != null) textView.setVisibility(View.GONE);
						}
					}
					{
						View headingView = trackInfoView.findViewById(R.id.description_heading);
						View lineView = trackInfoView.findViewById(R.id.description_line);
						TextView textView = (TextView) trackInfoView.findViewById(R.id.description_text);
						if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if(headingView != null) headingView.setVisibility(View.VISIBLE);
							if(lineView != null) lineView.setVisibility(View.VISIBLE);
							if(textView != null) {
								textView.setText(trackInfoDescription);
								textView.setVisibility(View.VISIBLE);

								// Restore scroll position
	                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								// The scroll restore is posted so it runs after the dialog has
								// laid out its text. Scrolling earlier would have no content
								// height to scroll through.
								if(scrollView != null) {
									scrollView.post(
	                                    new Runnable() {
	                                        @Override
	                                        public final void run() {
	                                            scrollView.scrollTo(0, trackInfoScrollY);
	                                        }
	                                    }
	                                );
								}
							}
						}
						else {
							if(headingView != null) headingView.setVisibility(View.GONE);
							if(lineView != null) lineView.setVisibility(View.GONE);
							if(textView != null) textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_PROGRESS:
                // Starts the lookup matching the track: live streams use StreamInfoTask2, assets
                // an AssetInfoTask on an opened file descriptor, and other files a StreamInfoTask.
                // Each result but a file's tags goes through postTrackInfo.
                final AudioItem track = pendingTrack;
				if(track != null) {
					// For a live stream, the StreamInfoTask2 lookup runs only when the URI differs
					// from lastBadHtml. Otherwise empty info is posted straight away, which shows
					// the dialog with the track's own title and description.
					if(track.type.isLiveStream()) {
						// Stream info task.
						if(isNewHtml(track.uri)) {
							pendingTrack = track;
							StreamInfoTask2.LoadListener listener = new StreamInfoTask2.LoadListener() {
								@Override
								public void onLoaded(StreamInfo info) {
									postTrackInfo(track, info);
								}
							};
							StreamInfoTask2 streamTask = new StreamInfoTask2(listener);
							pendingTask = streamTask;
							streamTask.execute(new String[]{track.uri});
						}
						else postTrackInfo(track, StreamInfo.empty());
					}
					else {
						pendingTrack = track;
						TrackInfoCallback listener = new TrackInfoCallback() {
							@Override
							public void onTrackInfo(TrackInfo trackInfo) {
                                // A null result is shown as empty stream info. A real result fills
                                // artist, album and year from the file's tags and clears the
                                // stream section, then swaps the progress dialog for the info
                                // dialog.
                                if(trackInfo == null) {
                                    postTrackInfo(track, StreamInfo.empty());
                                    return;
                                }
                                // The file's tags fill artist, album and year.
                                pendingTask = null;
                                pendingTrack = null;
                                removeDialog(DIALOG_PROGRESS);
                                trackInfoTitle = track.title;
                                trackInfoShoutcast = "";
                                trackInfoArtist = trackInfo.artist;
                                trackInfoAlbum = trackInfo.album;
                                trackInfoYear = trackInfo.year;
                                trackInfoDescription = track.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
							}
						};
						if(track.isAsset()) {
							// Asset stream info task.
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							pendingTask = assetTask;
							try {
								// You need a slash between the root and the actual content.
								String path = track.uri;
								// Assets are opened relative to the playlist folder when one is
								// set. For example, folder "music" and URI "a.mp3" open
								// "music/a.mp3".
								String root = playlist != null ? playlist.folder : null;
								if(root != null && !"".equals(root)) path = root + "/" + track.uri;
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							}
							catch(IOException e) {
                                // If the asset cannot be opened, the pending state is cleared, and
                                // a posted runnable swaps the progress dialog for the info dialog
                                // with the fields as they stood.
                                e.printStackTrace();
								pendingTask = null;
								pendingTrack = null;
                                if(handler != null) {
                                    handler.post(
                                        new Runnable() {
                                            @Override
                                            public final void run() {
                                            	removeDialog(DIALOG_PROGRESS);// Remove the "Getting info" dialog.

                                            	showDialog(DIALOG_TRACK_INFO);
                                            	isNewHtml(track.uri);
                                            }
                                        }
                                    );
                                }
							}
						}
						else {
							// Async file stream info task.
							StreamInfoTask fileTask = new StreamInfoTask(listener);
							pendingTask = fileTask;
							fileTask.execute(new String[]{track.uri});
						}
					}
				}
				else {
                    // With no pending track, the progress dialog is removed through a posted
                    // runnable, so the removal runs after onPrepareDialog returns.
                    if(handler != null) {
                        handler.post(
                            new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_PROGRESS);
                                }
                            }
                        );
                    }
				}
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Completes a storage permission request. pendingRingtoneType holds the track index, and the
	 * request code picks the sound type. A refusal sets nothing. Unknown codes go to super, and
	 * the pending pair is always cleared afterwards.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case REQUEST_WRITE_EXTERNAL_STORAGE:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission has been granted
					setRingtoneOf(this.pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission has been granted
					setRingtoneOf(this.pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission has been granted
					setRingtoneOf(this.pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionX = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Only expandable playlists are refreshed. An EXPANDED status from the manager triggers a new
	 * expansion, and a SAVED status reloads the file if it is older than 24 hours (86400000 ms).
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
        if(playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio136576_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED) {
                // Reload the playlist if it's older than 24 hours.
                loadPlaylistCached(86400000L);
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
     * Marks that the instance is being retained for a configuration change. onPause resets the
     * flag.
     */
    @Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back. The scroll offset is taken from the live dialog
	 * view only while the info dialog is showing; otherwise the key is left out and onCreate
	 * defaults it to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if(this.pendingTrack != null) outState.putParcelable("GettingTrackInfo", this.pendingTrack);

		// Last bad HTML
		outState.putString("LastBad7Html", lastBadHtml);

		// showingTrackInfo
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if(view != null) {
				trackInfoScrollY = view.getScrollY();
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

		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Reads the player type, binds the audio service with a START intent unless it is bound or a
	 * bind is already underway, and registers the three local receivers. It then redraws the
	 * playback UI from whatever the service already reports.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if(!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent playIntent = new Intent("com.mivorio.dev288282.app408032.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
			bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Register for "Now playing" broadcasts
		if(audioServiceReceiver == null) {
			// These are the service broadcasts AudioServiceReceiver handles. The STATE, POSITION,
			// NOW_PLAYING_TEXT and ERROR actions drive its UI updates.
			final IntentFilter i = new IntentFilter("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED");
			i.addAction("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED");
			i.addAction("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED");
			i.addAction("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED");
			i.addAction("com.mivorio.dev288282.app408032.broadcast.ERROR");
			i.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, i);
			}
		}

		if(setRingtoneReceiver == null) {
			final IntentFilter i = new IntentFilter("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET");
			i.addAction("com.mivorio.dev288282.app408032.SetRingtoneService.ERROR");
			i.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, i);
			}
		}

		if(playlistManagerReceiver == null) {
			final IntentFilter i = new IntentFilter("com.mivorio.dev288282.app408032.Radio136576.PlaylistManager.broadcast.PLAYLIST_LOADED");
			i.addAction("com.mivorio.dev288282.app408032.Radio136576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			i.addAction("com.mivorio.dev288282.app408032.Radio136576.PlaylistManager.broadcast.PLAYLIST_SAVED");
			i.addAction("com.mivorio.dev288282.app408032.Radio136576.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			i.addAction("com.mivorio.dev288282.app408032.Radio136576.PlaylistManager.broadcast.ERROR");
			i.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, i);
			}
		}

		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding, so a second write does not overlap that work.
		if(playlistExpandable) {
			if(!Radio136576_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
		}

		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding resets both flags, so the next onStart binds again.
		if(serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if(audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if(playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if(this.currentTimeView != null) {
			this.currentTimeView.removeCallbacks(progressUpdater);
		}

		// The cached views are dropped so the next use looks them up afresh. For the title view
		// this also makes updatePlaybackUi write the title again.
		this.trackTitleView = null;
		this.seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * A darkColor of -1 means no dark colour, and the controls background is left as it is. The
	 * light colour always goes to applyThemeColors, where -1 falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int darkColor, int lightColor) {
		if(darkColor != -1) {
			this.toolbarColor = darkColor;
			// Apply a background colors to the audio player.
			LinearLayout ad = (LinearLayout) findViewById(R.id.music_controls);
			if(ad != null) ad.setBackgroundColor(this.toolbarColor);
		}
		this.applyThemeColors(lightColor);
    }

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
    }

	/**
	 * Runs the checks in order: mounted external storage, a playlist, a valid index with an item,
	 * not a live stream, and telephony for ringtones. Each failure shows a toast and returns.
	 * Otherwise SetRingtoneService gets the item, the folder and the type, and replies through
	 * SetRingtoneReceiver.
	 */
	private void setRingtoneOf(int index, int type) {
		String state = Environment.getExternalStorageState();
		if(!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		Playlist playList = this.playlist;
		if(playList == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem track = null;
		if(playList.isValidIndex(index)) {
			track = playList.getItem(index);
		}
		if(track == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if(track.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
		ringtoneIntent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_ITEM", track);
		ringtoneIntent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_FOLDER", playList.folder);
		ringtoneIntent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_TYPE", type);
		startService(ringtoneIntent);
	}

	/**
	 * The time view is looked up lazily and cached, so the callers work before and after onStop
	 * clears the cached views.
	 */
	private void setTimeText(String text) {
		if(this.currentTimeView == null) {
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if(currentTimeView != null)  {
			currentTimeView.setText(text);
		}
	}

	private void setTrackTitle(String text) {
		// statusText is updated even when no title view exists, so saved state and later checks
		// see the latest text.
		this.statusText = text;
		if(this.trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Returns true if the given HTML differs from the last bad HTML.
	 */
	private boolean isNewHtml(String html) {
		// A null URI counts as not new, so no lookup starts for it.
		return(html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Asks the manager to load the saved JSON playlist, passing the age limit in milliseconds. The
	 * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an
	 * expansion.
	 */
	private void loadPlaylistCached(long maxAge) {
		Intent playlistIntent = new Intent("com.mivorio.dev288282.app408032.Radio136576.PlaylistManager.action.LOAD", null, this, Radio136576_PlaylistManager.class);
		playlistIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio136576_playlist.json");
		playlistIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(playlistIntent);
	}

	/**
	 * Applies the shuffle mode to both the local and the service playlists, so they do not drift
	 * apart. It persists the mode name under PLAYLIST_MODE with a synchronous commit, and toasts
	 * the message if one is given.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if(playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if(audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sends the repeat mode to the service, sets it on the local playlist, and persists its name
	 * under REPEAT_MODE in the same preferences file as the shuffle mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if(audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if(playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	// Save the list position and playback state to the preferences.
    private void savePlaybackState() {
        // Stores the first fully visible row, with -1 mapped to 0, and the playlist's playback
        // state and current index in the activity-private preferences. refreshPlaylistView reads
        // listIndex back to restore the scroll position.
        if(layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == -1) index = 0;// If no items are visible, set index to head.

            // Now store that value to shared preferences.
            SharedPreferences pref = getPreferences(0);
            if(pref != null) {
                SharedPreferences.Editor prefsEditor = pref.edit();
                if(prefsEditor != null) {
                    prefsEditor.putInt("listIndex", index);
                    if(playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

	/**
	 * Called from lookup callbacks. The pending fields are cleared at once so a cancel no longer
	 * targets the task, and the dialog work is posted to the handler.
	 */
	private void postTrackInfo(final AudioItem track, final StreamInfo info) {
		this.pendingTask = null;
		this.pendingTrack = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS);// Remove the "Getting info" dialog.

                    String shoutcast = "";
                    // A real result puts the stream's song title under the track title after a
                    // blank line, and builds the stream section from status, listener counts and
                    // bitrate. A non-zero status reads as online. Empty info keeps the plain track
                    // title and an empty stream section.
                    if (info != null && info != StreamInfo.empty()) {
						String newLine = System.getProperty("line.separator");

                        trackInfoTitle = info.getSongTitle().length() > 0 ? track.title + newLine + newLine +
                                info.getSongTitle() : track.title;

                        shoutcast =
                                getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                        newLine +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                        newLine +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = track.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Stream results carry no tags, so artist, album and year are blanked and
                    // those sections hide in onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(track.uri);
                }
            });
        }
    }

	/**
	 * Creates the adapter on first use and afterwards swaps in the current playlist, then scrolls
	 * to the saved listIndex. Pending autoplay is considered only once both the playlist and the
	 * service exist.
	 */
	private void refreshPlaylistView() {
		if(recyclerView == null) return;
		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio136576));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		final SharedPreferences pref = getPreferences(0);
		if(pref != null) {
			final int index = pref.getInt("listIndex", 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		// Autoplay only takes over when the service is stopped, or is paused on a different
		// playlist. While audioService is null nothing is cleared, so onServiceConnected can
		// handle the pending request instead.
		if(playlist != null && audioService != null) {
			// An explicit index plays only when the service is stopped, or is paused on another
			// playlist. Either way the request is then cleared, so with the service paused on this
			// same playlist the index is dropped without playing.
			if(autoPlayTrack >= 0) {
				boolean same = playlist.matches(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !same)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if(autoPlayPending) {
				boolean same = playlist.matches(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !same)) {
					playTrack(0);
				}
			}
			else return;
			autoPlayPending = false;
		}
	}

	// Synchronizes the service's playlist with a newly loaded one.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Points the service at a freshly loaded playlist while keeping its current track and
		// state. A null service or a null new playlist changes nothing.
		if(audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.prepare();
				// If the service's playlist matches neither the visible playlist nor the new one,
				// the service is left untouched and the method returns before setPlaylist.
				if(!servicePlaylist.matches((Object) playlist)) {
					if(!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// Does the selected index point to the same item in both lists?
					int i = servicePlaylist.getCurrentIndex();
					// The service's index is kept when it still points at its current item.
					// Otherwise the current item is looked up in the new list, first by item and
					// then by URI. For example, if the item now sits at position 5, the new list's
					// index becomes 5. An index that is not found, -1, is not applied.
					if(i == -1 || !AudioItem.areSame(servicePlaylist.getItem(i), audioService.getCurrentItem())) {
						AudioItem track = audioService.getCurrentItem();
						if(track != null) {
							i = newPlaylist.indexOf(track);
							if(i == -1) {
								// Check for a URI
								i = newPlaylist.indexOfUri(track.uri);
							}
						}
						else i = -1;
					}
					if(newPlaylist.isValidIndex(i)) {
						newPlaylist.setCurrentIndex(i);
					}
				}
				// The new playlist takes on the service's playback state, so row states stay right
				// after the swap.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
		}
	}

	/**
	 * False for a missing cache service or an empty path. Otherwise the service maps the path to a
	 * cache file, and the result is whether that file is on disk.
	 */
	private boolean cachedFileExists(String path) {
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachedPath(path)).exists();
	}

	private void startBlinking() {
		if(blinker != null) {
			blinker.start();
		}
	}

	private void stopBlinking() {
		// Stopping also forces the time view visible, in case a blink tick left it hidden.
		if(blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Clears the seek bar, looked up lazily, and shows "0:00".
	 */
	private void resetProgress() {
		if(seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar != null) seekBar.setProgress(0);
		setTimeText("0:00");
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows instead of play only when the caller says playing and the service is running
		// this screen's playlist, so another screen's playback leaves play visible here.
		boolean playingReallyPlaying = playing && isPlaybackActive();
		if(playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if(playButton != null) {
			if(playingReallyPlaying) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}
		if(pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if(pauseButton != null) {
			if(playingReallyPlaying) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves both buttons and tells them apart by its `which` argument. The
		// cancel listener covers back-press or outside-touch dismissal.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private boolean isPlaybackActive() {
		// True when the service is connected and holds a playlist matching the visible one. Most
		// UI updates and service commands here depend on this check.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Stores the pending pair first, because the answer comes back later through onActivityResult.
	 * Accepting opens the write-settings page for this package with REQUEST_WRITE_SETTINGS.
	 * Declining or cancelling clears the pair.
	 */
	private void requestWriteSettingsAndSetRingtone(int permissionType, int index) {
		pendingPermissionX = permissionType;
		pendingRingtoneType = index;
		// Display an alert box explaining the importance of the permission
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev288282.app408032"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionX = -1;
						pendingRingtoneType = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionX = -1;
				pendingRingtoneType = -1;
			}
		});
	}

	/**
	 * Stores the request so the asynchronous permission result can finish it. If storage access is
	 * already granted, the matching sound is set immediately and the pair is cleared. Otherwise a
	 * rationale dialog or a direct request goes out, with the type code doubling as the request
	 * code.
	 */
	private void setAudioWithPermission(int ringtoneType, int ringtoneIndex) {
		pendingPermissionX = ringtoneType;
		pendingRingtoneType = ringtoneIndex;
		// WRITE_EXTERNAL_STORAGE permission is required to set audio files.
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The rationale path asks again with the stored pendingPermissionX, so
			// onRequestPermissionsResult receives the same code from 1 to 3.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Display an alert box explaining the importance of the permission
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio136576.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionX);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionX = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionX = -1;
						pendingRingtoneType = -1;
					}
				});
				return;
			}
			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			return;
		}

		switch (ringtoneType) {
			case REQUEST_WRITE_EXTERNAL_STORAGE:
				setRingtoneOf(ringtoneIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
				setRingtoneOf(ringtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
				setRingtoneOf(ringtoneIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		pendingPermissionX = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts. Any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				return getString(R.string.ringtone);
			}
			case RingtoneManager.TYPE_ALARM: {
				return getString(R.string.alarm_sound);
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				return getString(R.string.notification_sound);
			}
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * A named preferences file holding the shuffle and repeat modes. It is separate from
	 * getPreferences(0), which holds the list position and playback state.
	 */
	private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev288282.app408032.AudioActivity", 0);
    }

	private Playlist.ShuffleMode getShuffleMode() {
		// Falls back through the visible playlist's mode and then the service's mode, and ends at
		// SEQUENTIAL when neither exists.
		Playlist.ShuffleMode result = null;
		if(result != null) return result;
		Playlist pl = this.playlist;
		if(pl != null) return pl.shuffleMode;
		if(audioService != null) return audioService.getShuffleMode();
		return Playlist.ShuffleMode.SEQUENTIAL;
	}

	private boolean hasTelephony() {
		// A missing TelephonyManager counts as telephony being present. Only a phone type of NONE
		// returns false.
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Selects the index locally, then needs both an adapter item at that index and a connected
	 * service. It hands the service this playlist and sends the play action with the index; with
	 * either missing, nothing is sent.
	 */
	private void playTrack(int index) {
		if(this.playlist != null) playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if(track != null && audioService != null) {
			audioService.setPlaylist(this.playlist);
			audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the cached title view makes updatePlaybackUi write the new now-playing
			// text, because it sets the title only when that view is not cached.
			this.trackTitleView = null;
			if(!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the one showing instead of queuing behind it.
	 */
	private void showToast(String text) {
		if(text != null && text.length() > 0) {
			if(toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if(toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * The manager reads the playlist from its static holder, so setCurrentPlaylist must run before
	 * the SAVE intent is started.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev288282.app408032.Radio136576.PlaylistManager.action.SAVE", null, this, Radio136576_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio136576_playlist.json");
		Radio136576_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(saveIntent);
	}

	/**
	 * When the refresh item does not exist yet, the request is recorded in progressWhenReady, and
	 * onCreateOptionsMenu starts the animation once the item exists.
	 */
	private void startRefreshAnimation() {
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		this.progressWhenReady = false;
	}

	/**
	 * Redraws from the service only when it is playing this playlist. It shows the title when the
	 * title view is not cached and the current time, and restarts the one-second progress loop
	 * after removing any queued run, so two loops never tick at once.
	 */
	private void updatePlaybackUi() {
		if(audioService != null && isPlaybackActive()) {
			if(audioService.hasTrack()) {
				if(this.trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int progress = this.audioService.getPosition();
				setTimeText(progress != -1 ? TimeFormatter.format(progress) : "0:00");
				if(audioService.isPlaying() && this.currentTimeView != null) {
					this.currentTimeView.removeCallbacks(progressUpdater);
					this.currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
			else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Receives the service's outcome broadcasts. Both the success and the error branch currently
	 * take no action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if("com.mivorio.dev288282.app408032.SetRingtoneService.ERROR".equals(action)) {
			}
		}

	}

	/**
	 * Applies playlist manager results. LOADED and EXPANDED replace the visible playlist, reset
	 * repeat to OFF, keep the shuffle mode, sync the service and refresh the list. NOT_LOADED
	 * falls back to expanding, and an ERROR with ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev288282.app408032.Radio136576.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether the service had no playlist or the old visible one is captured before
				// `playlist` is replaced. In that case the service is then pointed at the new
				// playlist directly.
				boolean servicePlaylistIsVisiblePlaylist = false;
				if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
					servicePlaylistIsVisiblePlaylist = true;
				}
				Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

				// Read an updated playlist from the manager
				Playlist loadedPlaylist = Radio136576_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();

					// A freshly loaded playlist is saved straight back. The EXPANDED branch below
					// does not save, since the expansion request already asked the manager to
					// save.
					savePlaylist();

					if(servicePlaylistIsVisiblePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
					}

					updatePlaybackUi();

					if(audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			else if("com.mivorio.dev288282.app408032.Radio136576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Try expanding.
				expandPlaylist();
			}
			else if("com.mivorio.dev288282.app408032.Radio136576.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean servicePlaylistIsVisiblePlaylist = false;
				if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
					servicePlaylistIsVisiblePlaylist = true;
				}
				Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

				// Read an updated playlist from the manager
				Playlist loadedPlaylist = Radio136576_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();

					if(servicePlaylistIsVisiblePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
					}
				}
				// The spinner stops even when no playlist came back, so a failed expansion does
				// not leave it running.
				stopRefreshAnimation();// Set it back
			}
			else if("com.mivorio.dev288282.app408032.Radio136576.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if("com.mivorio.dev288282.app408032.Radio136576.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS");
				if(status != null) {
					// The STATUS extra must name a PlaylistStatus constant, because valueOf throws
					// IllegalArgumentException for any other string. A missing extra skips the
					// switch.
					PlaylistStatus fixedStatus = PlaylistStatus.valueOf(status);
					switch (fixedStatus) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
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
	 * Mirrors service broadcasts into the controls. Every action is ignored unless the service is
	 * playing this screen's playlist, so another screen's playback leaves this UI alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!isPlaybackActive()) {
				// Don't update state unless the playlist is displayed.
				return;
			}

			if("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.STATE");
				intent.getIntExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant, because valueOf throws for
				// unknown names. Preparing and Playing show pause and stop the blink, Paused
				// starts it, and Stopped resets progress and clears the title. Each state change
				// redraws the rows.
				switch(AudioService.PlaybackState.valueOf(state)) {
				case Preparing:
					if(audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if(seekBar != null) seekBar.setProgress(0);
					setTimeText("0:00");
					break;
				case Stopped:
					// A track can be stopped after it is played, or if loading fails.
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					// Stopping clears the title unless it already shows the no_track placeholder.
					if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updatePlaybackUi();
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

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) adapter.notifyDataSetChanged();
			}
			else if("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED".equals(action)) {
				// The position goes to the seek bar when one is cached, and to the time text in
				// both cases.
				if(seekBar != null) {
					final int position = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else {
					final int position = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no_track placeholder. Text arriving while the service is
				// stopped is replaced by a blank title, unless the title already shows the
				// placeholder.
				if(text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else if(audioService != null) {
					if(audioService.getState() == AudioService.PlaybackState.Stopped) {
						if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
							// Show a blank description if stopped.
							text = "";
						}
					}
				}
				setTrackTitle(text);
			}
			else if("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if("com.mivorio.dev288282.app408032.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.ERROR_MESSAGE");
				if(errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Check for cache changes.
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * A background pass that reconciles the cache service's records with the files on disk and
		 * with the service's playback state for each playlist track. It returns whether anything
		 * changed. activity must be assigned before execute, since every step reads through it.
		 */
		Radio136576 activity;

		@Override
		protected final Boolean doInBackground(Void... args) {
			boolean changed = false;
			if(this.activity.playlist != null && this.activity.audioCacheService != null) {
				boolean onLine = NetworkState.isConnected();

				AudioService audioService = this.activity.audioService;
				if(audioService != null) {
					// currentTrack is the service's item only when the service plays this
					// playlist. Otherwise AudioItem.empty() stands in, so isSameAs does not pick a
					// current row.
					boolean usePlaylist = this.activity.playlist.matches(audioService.getPlaylist());
					AudioItem currentTrack = usePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					int end = activity.playlist.size();
					for(int i = 0; i < end && !this.isCancelled(); i++) {
						AudioItem track = this.activity.playlist.getItem(i);
						if(track != null) {
							String uri = track.uri;
							boolean currentItem = track.isSameAs(currentTrack);

							// if the item is tracked.
							if(this.activity.audioCacheService.isTracked(uri)) {
								// A record with the downloaded flag but no file loses the flag. A
								// DOWNLOADED state gains the flag when the file exists, and is
								// reset to NONE when it does not.
								CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);

								// If it's pinned, then just make sure the file exists.
								if(cacheItem.downloaded) {
									if(!this.activity.cachedFileExists(cacheItem.fileName)) {
										this.activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if(this.activity.cachedFileExists(cacheItem.fileName)) {
										this.activity.audioCacheService.setDownloaded(uri, true);
									}
									else {
										this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// While online, QUEUED items that are downloadable and not live
								// are handed to download. A PLAYING or STREAMING record that is
								// not the current track is marked STOPPED.
								if(onLine && cacheState == CacheItem.CacheState.QUEUED) {
									if(track.isDownloadable() && !track.type.isLiveStream()) {
										this.activity.audioCacheService.download(track.uri);
									}
								}
								else if((cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) && (!usePlaylist || !currentItem)) {
									// Stop the item if it is playing or streaming and it is not the current track.
									this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track's record is set to STREAMING, PLAYING or PAUSED
							// from the service. When the service is neither playing nor paused,
							// `continue` leaves the record as it was.
							if(usePlaylist && currentItem) {
								// Update the playing status to show whether it's streaming, playing or paused.
								CacheItem.CacheState status;
								if(audioService.isPlaying()) {
									if(audioService.isStreaming()) {
										status = CacheItem.CacheState.STREAMING;
									}
									else {
										status = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									if(!audioService.isPaused()) {
										continue;
									}
									status = CacheItem.CacheState.PAUSED;
								}
								this.activity.audioCacheService.setStatus(uri, status);
								changed = true;
							}
						}
					}
				}
				else {
					// Without a service, the pass does only the file reconciliation, skipping
					// tracks whose records already agree with the disk.
					int end = activity.playlist.size();
					for(int i = 0; i < end && !this.isCancelled(); i++) {
						AudioItem track = this.activity.playlist.getItem(i);
						if(track != null) {
							String uri = track.uri;
							if(this.activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
								if(cacheItem.downloaded) {
									if(this.activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									this.activity.audioCacheService.setDownloaded(uri, false);
								}
								else {
									if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if(this.activity.cachedFileExists(cacheItem.fileName)) {
										this.activity.audioCacheService.setDownloaded(uri, true);
									}
									else {
										this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if(this.activity.playlist != null) {
				AudioCacheService audioCacheService = this.activity.audioCacheService;
			}
			// The boxed result reaches onPostExecute, which redraws the list only when it is true.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * A cancelled task does not redraw, and neither does a run that found no changes or has no
		 * list.
		 */
		@Override
		protected final void onPostExecute(Boolean value) {
			if(!this.isCancelled() && value && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if(adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}
}
