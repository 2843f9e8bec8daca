/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * keeping the play, pause and stop buttons, the time display and the track title in step with the
 * service's local broadcasts. The playlist is built straight from resource arrays, or, when it is
 * expandable, a playlist manager service loads, expands and saves it as a JSON file and reports
 * back through broadcasts that PlaylistManagerReceiver handles. onStart binds the service and
 * registers the receivers, and onStop undoes both. playerConnection either hands the activity's
 * playlist to the service or adopts the service's matching copy, then runs any pending auto-play.
 * Track context menus share items, show track info dialogs filled by background tasks, manage
 * cache downloads, and set a track as a ringtone, notification or alarm sound after write-settings
 * and storage permission checks.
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
import android.media.MediaMetadataRetriever;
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

public class Radio248357 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.OnTrackMenuListener {

  /**
   * Set by playerConnection when binding completes and cleared in onDestroy. Until the connection
   * arrives it is null, so nearly every method checks it before use.
   */
  private AudioService audioService;

  /**
   * Bundle keys written in onSaveInstanceState and read back in onCreate. A key must match on both
   * sides, or the value comes back as its default (false, 0 or null).
   */
  private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String EXTRA_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
  private static final String EXTRA_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
  private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String EXTRA_IS_EXPANDABLE = "PlaylistIsExpandable";
  private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String EXTRA_STATUS_TEXT = "StatusText";

  /**
   * Keys in the activity's private preferences, written by savePlaybackState. In this class only
   * PREF_LIST_INDEX is read back, by refreshTrackList, to restore the scroll position.
   */
  private static final String PREF_LIST_INDEX = "listIndex";
  private static final String PREF_PLAYER_STATE = "playerState";
  private static final String PREF_CURRENT_TRACK = "currentTrack";

  /**
   * Intent extra read only on a fresh launch. A value of 0 or more is the index of the track to
   * play once the service connects or the list is refreshed.
   */
  private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";

  /**
   * Keys for lastBadHtml and pendingItem, so a track info load in progress can be restarted after
   * recreation.
   */
  private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
  private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";

  /**
   * Group IDs for the track context menu. onCreateTrackMenu adds each item with one of these
   * groups and uses the track index as the item ID, and onContextItemSelected switches on the
   * group.
   */
  private static final int CONTEXT_GROUP_SET_RINGTONE = 1;
  private static final int CONTEXT_GROUP_SET_NOTIFICATION = 2;
  private static final int CONTEXT_GROUP_SET_ALARM = 3;
  private static final int CONTEXT_GROUP_SHARE = 4;
  private static final int CONTEXT_GROUP_TRACK_INFO = 6;

  /**
   * onContextItemSelected also switches on these values as group IDs. They start at 11, so they
   * stay clear of the CONTEXT_GROUP values 1 to 6, and a switch cannot have two equal case labels.
   */
  private static final int REQUEST_PLAYLIST_TRACK_DOWNLOAD = 11;
  private static final int REQUEST_PLAYLIST_TRACK_CACHE = 12;
  private static final int REQUEST_PLAYLIST_TRACK_CANCEL_CACHE = 13;
  private static final int REQUEST_PLAYLIST_TRACK_PLAY = 14;
  private static final int REQUEST_PLAYLIST_TRACK_RESUME = 15;
  private static final int REQUEST_PLAYLIST_TRACK_PAUSE = 16;
  private static final int REQUEST_PLAYLIST_TRACK_STOP = 17;
  private static final int REQUEST_PLAYLIST_TRACK_PROGRESS = 18;
  private static final int REQUEST_PLAYLIST_TRACK_DELETE = 19;

  /**
   * Permission request codes. They equal the matching CONTEXT_GROUP values and are kept in
   * permissionRequestCode. onRequestPermissionsResult switches on them to choose the
   * RingtoneManager type.
   */
  private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
  private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
  private static final int PERMISSION_REQUEST_SET_ALARM = 3;

  /**
   * Request code for the system write-settings screen opened with startActivityForResult.
   * onActivityResult matches it to continue or drop the pending ringtone request.
   */
  private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

  /**
   * Last text passed to setTrackTitle, saved and restored across recreation. The Stopped and
   * now-playing handlers compare it with the no_track string to decide whether to blank the title.
   */
  private String statusText;

  /**
   * Together with pendingTrackIndex, this holds a ringtone-type request across permission prompts.
   * -1 means nothing is pending, and every finishing, declining or cancelling path sets both back
   * to -1.
   */
  private int permissionRequestCode = -1;

  private int pendingTrackIndex = -1;

  /**
   * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
   */
  private static MivorioActivity.ParentChecker mivorioHelper = new MivorioActivity.ParentChecker();

  @Override
  protected boolean isDetailActivity() { return false; }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Replaced from PodcastPreferences on each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Start values only; applyToolbarTheme replaces themeColor and accentTextColor.
   */
  private int themeColor = -536870913;
  private int accentTextColor = -536870913;
  /**
   * -1 means not yet set. onCreate replaces it with AppNames.getDefaultId, and it is later passed
   * to AppNames.getName to build the fallback share text.
   */
  int accentColor = -1;

  /**
   * serviceBound is true from onServiceConnected until onStop or a disconnect.
   * serviceBindRequested stops a second bindService while one is still pending. onStart binds only
   * when both are false, and onStop resets both.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;

  /**
   * With these flags false, onCreateTrackMenu adds no ringtone, notification or alarm items, and
   * onContextItemSelected ignores those groups.
   */
  private boolean ringtoneMenuEnabled = false;
  private boolean notificationMenuEnabled = false;
  private boolean alarmMenuEnabled = false;

  private boolean shareMenuEnabled = true;

  /**
   * When true, onCreateOptionsMenu shows the share item as an always-visible action with an icon;
   * when false it removes the item.
   */
  private boolean showShareAction = true;

  /**
   * Flipped on every blinker tick. The tick shows the time view when this is true and hides it
   * when false.
   */
  private boolean blinkVisible = false;
  /**
   * A Handler built without a Looper uses the thread that creates the activity, the main thread,
   * so runnables posted from task callbacks run on the UI thread.
   */
  private final Handler handler = new Handler();

  /**
   * These view references are looked up lazily by setCurrentTime, setTrackTitle and
   * updatePlayPauseButtons. onStop nulls trackTitleView and seekBar, so the next use calls
   * findViewById again.
   */
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  /**
   * Display rotation recorded at the end of onCreate; -1 until then or when there is no display.
   */
  private int displayRotation = -1;

  private AudioServiceReceiver audioServiceReceiver;
  private LocalBroadcastManager broadcastManager;

  /**
   * True between onRetainCustomNonConfigurationInstance and the next onPause.
   */
  private boolean retainingInstance;

  /**
   * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item.
   * refreshInProgress records that the refresh action view should be expanded once the menu
   * exists.
   */
  private boolean needRefreshAction;
  private boolean refreshInProgress;
  private MenuItem refreshMenuItem;

  /**
   * True when the resource track types mark the playlist for expansion by the playlist manager. It
   * picks the loading path in onCreate and the reload and save steps in onRestart and onStop.
   */
  private boolean playlistExpandable;
  /**
   * Track index to auto-play, or -1 for none. autoPlayPending asks for track 0 instead. Both are
   * consumed by onServiceConnected or refreshTrackList, whichever first has both a playlist and a
   * service.
   */
  private int autoPlayTrack = -1;

  private boolean autoPlayPending;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * This reference may be swapped for the service's matching copy on connect, or for the manager's
   * current playlist when a LOADED or EXPANDED broadcast arrives.
   */
  private Playlist playlist;

  private PlaylistManagerReceiver playlistReceiver;

  private CacheLoader cacheLoader;

  /**
   * Content view of dialog 2, created in onCreateDialog. The trackInfo fields below are filled
   * before showDialog(2), drawn in onPrepareDialog, and saved across recreation.
   */
  private View trackInfoView;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  boolean showingTrackInfo;
  /**
   * Item whose info dialog 3 is loading. It is saved as a Parcelable, so a load in progress starts
   * again after recreation.
   */
  AudioItem pendingItem;
  /**
   * Background task that is fetching track info. It is cancelled when the progress dialog is
   * cancelled or in onDestroy.
   */
  TrackInfoTask trackInfoTask;
  /**
   * isNewTrackInfo compares a live stream URI with this value. If they are equal, stream info is
   * not fetched and empty info is shown.
   */
  volatile String lastBadHtml;

  /**
   * Set by cacheConnection. When it is null, the context menu paths fall back to starting
   * AudioCacheService with an intent.
   */
  private AudioCacheService audioCacheService;
  private boolean audioCacheBound;
  /**
   * Cancelled and dropped in onStop.
   */
  private PlaylistCacheTask cacheTask;

  private int toolbarColor;

  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared ParentChecker with the "material" key.
    return mivorioHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  // Defines callbacks for audio service binding, passed to bindService()
  private ServiceConnection playerConnection = new ServiceConnection() {

    // The order matters. audioService must be set before updateNowPlayingUi, which does nothing
    // while it is null. The playlists are then reconciled, and auto-play runs last so playTrack
    // uses the reconciled playlist.
    @Override
    public void onServiceConnected(ComponentName className,
          IBinder service) {
      // bound to the audio service, get its instance from the binder
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService)binder.serviceRef.get();
      serviceBound = true;
      updateNowPlayingUi();
      // Receivers are unregistered while the activity is stopped, so a pause that happened in the
      // meantime never reached AudioServiceReceiver. The blink is started here as the Paused
      // broadcast would have done.
      if ( (audioService != null) && (isPlayingThisPlaylist()) ) {
        if (audioService.getState() == AudioService.PlaybackState.Paused) {
          if (blinker != null) {
            blinker.start();
          }
        }
      }

      if ( (playlist != null) && (audioService != null) ) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // If the service has no playlist or an empty one, it takes this one without auto-starting.
        // If it holds a different, non-matching playlist, neither branch runs and the service
        // keeps its own.
        if ( (servicePlaylist == null) || (servicePlaylist.size() == 0) ) {
          audioService.setPlaylist(playlist);
          audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
          audioService.setAutoStart(false);
        } else if (playlist.matches(servicePlaylist)) {
          // the audio service holds this playlist, so switch to its copy
          playlist = servicePlaylist;
          audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
          audioService.setAutoStart(false);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            ((PlaylistAdapter)adapter).setPlaylist(servicePlaylist);
          }
        }
        // An explicit track index wins over autoPlayPending, which plays track 0. Both flags are
        // cleared, so the auto-play happens once.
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

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only the bound flag is cleared; the next onStart binds again.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // bound to the cache service, get its instance from the binder
      ServiceBinder binder = (ServiceBinder)service;
      audioCacheService = (AudioCacheService)binder.serviceRef.get();
      audioCacheBound = true;
      // Runs every time the cache connection is made: the service first switches to the shared
      // cache file, then loads this activity's own file.
      audioCacheService.switchFile("audio_cache.dat");
      audioCacheService.loadFile("Radio248357_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // audioCacheService keeps its last value here; only the bound flag and cacheLoader are
      // dropped.
      audioCacheBound = false;
      cacheLoader = null;
    }
  };

  // toggles the time display while playback is paused
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      // Each tick flips visibility. When blinkVisible is false the view is hidden and the flag
      // becomes true, so the next tick shows it again. While the view is null, the flag does not
      // change.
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
   * Reposts itself every 1000 ms only while the service reports playing, so the loop stops by
   * itself after a pause or stop, and updateNowPlayingUi restarts it. A position of -1 means none:
   * the time shows 0:00 and the bar gets -1, which SeekBar clamps to its minimum.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int currentPosition = audioService.getPosition();
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            setCurrentTime(TimeFormatter.format(currentPosition));
          } else {
            seekBar.setProgress(currentPosition);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          int currentPosition = audioService.getPosition();
          if (currentPosition != -1) {
            setCurrentTime(TimeFormatter.format(currentPosition));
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

  /**
   * Reacts to the service's local broadcasts only while the service holds a playlist that matches
   * this one, so playback of another playlist leaves this screen alone.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (! isPlayingThisPlaylist()) {
        // ignore as broadcast is for a different playlist
        return;
      }
      if ("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.STATE");
        intent.getIntExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", 0);
        // The STATE extra must name a PlaybackState constant. Enum.valueOf throws for a null or
        // unknown name.
        AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);

        switch (newState) {
          // The title comes from the service right away. The buttons switch to pause, the blinking
          // stops with the time left visible, and the bar and time restart from zero.
          case Preparing: {
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            if (blinker != null) {
              if (timeCurrentView != null) {
                blinker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          }

          case Playing: {
            // updateNowPlayingUi restarts the progress loop; the blink is stopped so the time
            // stays visible.
            updateNowPlayingUi();
            updatePlayPauseButtons(true);
            if (blinker != null) {
              if (timeCurrentView != null) {
                blinker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
            }
            break;
          }

          // Shows play again and starts the blink, which runs until the next Preparing, Playing or
          // Stopped state.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinker != null) {
              blinker.start();
            }
            break;

          case Stopped:
            // onStop nulls seekBar, so it is looked up again before being reset.
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            if (blinker != null) {
              if (timeCurrentView != null) {
                blinker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
            }
            // The title is blanked unless it already shows the no_track text. That message stays,
            // and any track name from before is cleared.
            if (statusText != null) {
              if (! statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
            }
            break;

          default:
            break;
        }
        // Rebinds every row so each one's play state matches the new service state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // A missing extra gives position 0, shown as the start of the track.
          int position = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        } else {
          int position = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
          setCurrentTime(TimeFormatter.format(position));
        }
      } else if ("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.NOW_PLAYING_TEXT");
        // Empty or missing text becomes the no_track string. If the service is stopped and the
        // title is not already no_track, the new text is blanked. For example, with statusText
        // "Song A" and an incoming "Song B" while stopped, the title becomes empty.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else {
          if (audioService != null) {
            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
              if (statusText != null) {
                if (!statusText.equals(getString(R.string.no_track))) {
                  text = "";
                }
              }
            }
          }
        }
        setTrackTitle(text);
      } else if ("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev288282.app408032.broadcast.ERROR".equals(action)) {
        // The error text takes the title slot; a broadcast without a message changes nothing.
        String msg = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.ERROR_MESSAGE");
        if (msg != null) {
          setTrackTitle(msg);
        }
      }
    }
  }

  /**
   * Registered in onStart and unregistered in onStop like the other receivers; null means not
   * registered.
   */
  private SetRingtoneReceiver ringtoneReceiver;
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev288282.app408032.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Receives results from the playlist manager service and swaps in the playlist it holds as
   * current. Load and expand share this path; a failed load triggers an expansion.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev288282.app408032.Radio248357.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        boolean addTracks = false;

        // hand the new playlist to the audio service if it has none or is already using this one
        if (audioService != null) {
          Playlist serviceList = audioService.getPlaylist();
          if (serviceList == null) {
            addTracks = true;
          } else if (serviceList.matches(playlist)) {
            addTracks = true;
          }
        }
        // Repeat is always reset to OFF. Shuffle comes from the old playlist, else from the
        // service, else SEQUENTIAL.
        Playlist.RepeatMode repeatMode = getRepeatModeDefault();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist defaultPlaylist = Radio248357_PlaylistManager.getCurrentPlaylist();
        if (defaultPlaylist != null) {
          playlist = defaultPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshTrackList();
          savePlaylist(); // saves playlist as JSON file for next time
          // addTracks can only be true when audioService was non-null above, so the dereference
          // here relies on that.
          if (addTracks) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
          }
          updateNowPlayingUi();
  
          if (audioService != null) {
            if (isPlayingThisPlaylist()) {
              if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                  blinker.start();
                }
              }
            }
          }
        }
      } else if ("com.mivorio.dev288282.app408032.Radio248357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Nothing could be loaded, so the playlist is built again from the resource arrays.
        Radio248357.this.expandPlaylist();
      } else if ("com.mivorio.dev288282.app408032.Radio248357.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same handover as a load, without a save here: expandPlaylist asks the manager to save
        // after expanding. The refresh action view is then collapsed and refreshInProgress
        // cleared.
        boolean addTracks = false;
        if (audioService != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          if ( (servicePlaylist == null) || (servicePlaylist.matches(playlist)) ) {
            addTracks = true;
          }
        }
        Playlist.RepeatMode repeatMode = getRepeatModeDefault();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist defaultPlaylist = Radio248357_PlaylistManager.getCurrentPlaylist();
        if (defaultPlaylist != null) {
          playlist = defaultPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshTrackList();
          if (addTracks) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
          }
        }
        startRefreshSpinner();
      } else if ("com.mivorio.dev288282.app408032.Radio248357.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.mivorio.dev288282.app408032.Radio248357.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING does
        // anything: it ends the refresh state the same way a successful expansion does.
        String reasonText = intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS");
        if (reasonText != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(reasonText);
          switch (status) {
            case ERROR_LOADING:
              break;
  
            case ERROR_SAVING:
              break;
  
            case ERROR_EXPANDING:
              startRefreshSpinner();
              break;
  
            default:
              break;
          }
        }
      }
    }
  }

  @Override
  protected void setContentView() {
    // Layout holding the music_controls stub, the recycler, the track title, the time text and the
    // ad container used below.
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Class names of the screens that count as this activity's parents, read from a resource
    // array.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio248357_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Must be ready before onStart registers the receivers.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio248357_activity_title);
    // The stub is replaced by the radio control bar. With NO_ID the inflated root keeps the ID
    // from its own layout instead of taking one from the stub.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(View.NO_ID);

      View view = stub.inflate();
      if (view == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Each labeled block finds a control button and routes its clicks to onClick.
    play: {
      if (playButton == null) {
        playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
        playButton.setOnClickListener(this);
      }
    }
    pause: {
      if (pauseButton == null) {
        pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
        pauseButton.setOnClickListener(this);
      }
    }
    stop: {
      if (stopButton == null) {
        stopButton = (ImageButton)findViewById(R.id.stop);
      }
      if (stopButton != null) {
        stopButton.setOnClickListener(this);
      }
    }

    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (accentColor == -1) {
      accentColor = AppNames.getDefaultId(this);
    }

    // True when the info dialog was showing or an info load was pending. It picks the max age
    // passed to loadPlaylist: 86,400,000 ms (24 hours) normally, and 0 when either was set. A
    // fresh launch always gets 24 hours.
    boolean haveGoodInfo = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
      haveGoodInfo = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
      pendingItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
      if (pendingItem != null) {
        haveGoodInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLLY, 0);

      status: {
        // Putting the saved title back also re-records statusText through setTrackTitle.
        statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
        if (statusText != null) {
          setTrackTitle(statusText);
        }
      }
      refreshInProgress = savedInstanceState.getBoolean(EXTRA_START_PROGRESS_WHEN_ACTION_READY);
      needRefreshAction = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(EXTRA_IS_EXPANDABLE);
    }

    Intent intent = getIntent();
    // Auto-play is read only on a fresh launch, so recreation, such as a rotation, does not start
    // the track again.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;
    // When the manager is idle, an expandable playlist is loaded from its JSON file and arrives
    // later by broadcast. Any other playlist is built here straight from the resource arrays and
    // shown at once.
    if (! Radio248357_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
            R.array.Radio248357_track_types,
            R.array.Radio248357_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        long maxAgeMillis = (!showingTrackInfo && !haveGoodInfo) ?
              86400000L :
              0L;
        loadPlaylist(maxAgeMillis);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio248357/radio_playlist_408032_288282_248357";
        Playlist.PlaylistExpander loaded = expander.withResources(this,
              R.array.Radio248357_track_files,
              R.array.Radio248357_track_titles,
              R.array.Radio248357_track_descriptions,
              R.array.Radio248357_track_types);
        loaded.source = Playlist.PlaylistSource.AUTOMATIC;
        loaded.shuffleMode = getPlaylistMode();
        loaded.repeatMode = Playlist.RepeatMode.OFF;
        loaded.ownerClassName = getClass().getName();
        playlist = loaded.build();
        refreshTrackList();
      }
    } else {
      // The manager is busy, so its result will arrive by broadcast; only the flags are set. While
      // expanding, stopRefreshSpinner expands the refresh action view, or marks it to be expanded
      // when the menu is created.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
              R.array.Radio248357_track_types,
              R.array.Radio248357_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Radio248357_PlaylistManager.isExpanding(this)) {
        stopRefreshSpinner();
      }
    }

    // Volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    // remember the current display rotation
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // -1 makes applyToolbarTheme take the text color from the toolbar theme.
    applyToolbarTheme(-1);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // The banner is loaded again when the delayed ad load fires.
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // On return from the write-settings screen: if writing is now allowed and a request is
    // pending, it goes on to the storage permission step. Otherwise the pending request is
    // dropped.
    if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        // when asked to let user write system settings, go ahead and write
        if ( (permissionRequestCode != -1) && (pendingTrackIndex != -1) ) {
          setRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
        }
      } else {
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists reload. An EXPANDED manager status leads to a new expansion, and
    // SAVED reloads the JSON with a 24-hour max age.
    if (playlistExpandable) {
      AdManager.refresh();

      PlaylistStatus status = Radio248357_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onStart() {
    super.onStart();

    // Re-read on each start, so a preference change made elsewhere applies here.
    playerType = PodcastPreferences.getPlayerType(this);

    // The bind intent carries the START action and the stream player type. BIND_AUTO_CREATE
    // creates the service if it isn't running, and the result arrives in playerConnection.
    if ( (! serviceBound) && (! serviceBindRequested) ) {
      serviceBindRequested = true;
      Intent intent = new Intent("com.mivorio.dev288282.app408032.audio.action.START", null, this,
            AudioService.class);
      intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered only while its field is null. onStop unregisters and nulls them,
    // so each start registers exactly once.
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev288282.app408032.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev288282.app408032.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev288282.app408032.Radio248357.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.mivorio.dev288282.app408032.Radio248357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev288282.app408032.Radio248357.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.dev288282.app408032.Radio248357.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev288282.app408032.Radio248357.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, intentFilter);
      }
    }

    // Refreshes the controls now if the service was already bound.
    updateNowPlayingUi();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Only written when a load is pending, so a null pendingItem restores as null.
    if (pendingItem != null) {
      outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
    }
    outState.putString(STATE_LAST_BAD7_HTML, lastBadHtml);
    outState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is showing. Otherwise the key
    // is not written, and onCreate restores the default 0.
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View childView = trackInfoView.findViewById(R.id.scrollview);
        if (childView != null) {
          int scrollY = childView.getScrollY();
          trackInfoScrollY = scrollY;
          outState.putInt(EXTRA_TRACK_INFO_SCROLLY, trackInfoScrollY);
        }
      }
    }
    outState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);
    outState.putBoolean(EXTRA_START_PROGRESS_WHEN_ACTION_READY, refreshInProgress);
    outState.putBoolean(EXTRA_NEED_REFRESH_ACTION, needRefreshAction);
    outState.putBoolean(EXTRA_IS_EXPANDABLE, playlistExpandable);
    outState.putString(EXTRA_STATUS_TEXT, statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  private static String getEventName() {
    // Always returns "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  private void savePlaybackState() {
    if (layoutManager != null) {
      // Stores the first fully visible row. -1, meaning no fully visible row, becomes 0. The
      // playlist's playback state name and current index are stored too, and commit writes them
      // right away.
      int startIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (startIndex == -1) {
        startIndex = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt(PREF_LIST_INDEX, startIndex);
          if (playlist != null) {
            editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
            editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saved on every pause, so the scroll position survives even when the activity is not
    // recreated.
    savePlaybackState();
    retainingInstance = false;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Set during a configuration change; onPause clears it again.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onStop() {
    super.onStop();

    if (playlistExpandable) {
      // Skipped while the manager is already saving or expanding, so two writes of the JSON file
      // don't overlap.
      if (! Radio248357_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Both bind flags are reset so the next onStart binds again.
    if (serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBindRequested = false;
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
    // Stops the progress loop posted through the time view.
    if (timeCurrentView != null) {
      timeCurrentView.removeCallbacks(progressUpdater);
    }
    clear: {
      // Dropped so the next setTrackTitle and Stopped handler find the views again.
      trackTitleView = null;
      seekBar = null;
    }
    startRefreshSpinner();
  }

  @Override
  protected void onDestroy() {
    // The info task is cancelled and the blink stopped before the activity goes away, so neither
    // keeps running against a destroyed screen.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingItem = null;
    if (blinker != null) {
      blinker.stop();
    }
    audioService = null;

    super.onDestroy();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (showShareAction) {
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

    // If refreshInProgress was set before the menu existed, stopRefreshSpinner now finds
    // refreshMenuItem, expands its action view and clears the flag.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshInProgress) {
        stopRefreshSpinner();
      }
    } else {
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
  protected Dialog onCreateDialog(int id) {
    // Dialog 2 is the track info sheet and dialog 3 the progress dialog shown while info loads.
    // Both are managed dialogs, so onPrepareDialog runs before each show.
    switch (id) {
      case 2: {
        LayoutInflater inflater = LayoutInflater.from(Radio248357.this);
        // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read its
        // scroll offset.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this)
              .setCancelable(true)
              .setView(trackInfoView)
              .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  // Clearing the flag on OK or cancel keeps the sheet from coming back after
                  // recreation.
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
      }
      case 3: {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling drops the task and the pending item. removeDialog destroys this managed
            // dialog, so the next showDialog(3) builds a new one.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        return dialog;
      }
    }
    return super.onCreateDialog(id);
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2: {
        // Runs only while showingTrackInfo is set. The title falls back to track_has_no_title, and
        // each other section shows its heading, divider and text only when its text is non-empty,
        // otherwise all three are GONE.
        if ( (showingTrackInfo) && (trackInfoView != null) ) {
          TextView textView;
          View heading;
          View line;

          View childView;

          childView = trackInfoView.findViewById(R.id.title_text);
          if (childView != null) {
            textView = (TextView)childView;
            String title = trackInfoTitle;
            if ( (title == null) || (title.length() == 0) ) {
              title = getString(R.string.track_has_no_title);
            }
            textView.setText(title);
          }

          heading = trackInfoView.findViewById(R.id.artist_heading);
          line = trackInfoView.findViewById(R.id.artist_line);
          childView = trackInfoView.findViewById(R.id.artist_text);
          if ( (trackInfoArtist != null) && (trackInfoArtist.length() > 0) ) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (childView != null) {
              textView = (TextView)childView;
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (childView != null) {
              childView.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          childView = trackInfoView.findViewById(R.id.album_text);
          if ( (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0) ) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (childView != null) {
              textView = (TextView)childView;
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (childView != null) {
              childView.setVisibility(View.GONE);
            }
          }
          
          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          childView = trackInfoView.findViewById(R.id.year_text);
          if ( (trackInfoYear != null) && (trackInfoYear.length() > 0) ) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (childView != null) {
              textView = (TextView)childView;
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (childView != null) {
              childView.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          childView = trackInfoView.findViewById(R.id.shoutcast_text);
          if ( (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0) ) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (childView != null) {
              textView = (TextView)childView;
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (childView != null) {
              childView.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          childView = trackInfoView.findViewById(R.id.description_text);
          if ( (trackInfoDescription != null) && (trackInfoDescription.length() > 0) ) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (childView != null) {
              textView = (TextView)childView;
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);

              // The saved scroll offset is applied through a posted runnable, after dialog
              // preparation ends. It is only restored when there is a description to scroll into.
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
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (childView != null) {
              childView.setVisibility(View.GONE);
            }
          }
        }
        break;
      }
      case 3: {
        final AudioItem prepareItem = pendingItem;
        if (prepareItem != null) {
          // Live streams take their own path. Unless the URI equals lastBadHtml, StreamInfoTask2
          // fetches stream info and hands it to showStreamInfo; for a URI equal to lastBadHtml,
          // empty info is shown at once.
          if (prepareItem.type.isLiveStream()) {
            if (isNewTrackInfo(prepareItem.uri)) {
              pendingItem = prepareItem;
              StreamInfoTask2.LoadListener listener = new StreamInfoTask2.LoadListener() {
                @Override
                public void onLoaded(StreamInfo streamInfo) {
                  showStreamInfo(prepareItem, streamInfo);
                }
              };
              StreamInfoTask2 streamInfoTask = new StreamInfoTask2(listener);
              trackInfoTask = streamInfoTask;
              streamInfoTask.execute(new String[] { prepareItem.uri });
            } else {
              showStreamInfo(prepareItem, StreamInfo.empty());
            }
            break;
          }
          pendingItem = prepareItem;
          // The listener runs once metadata extraction ends. Null tags mean extraction
          // failed, and only the item's title and description are shown.
          TrackInfoCallback prepareListener = new TrackInfoCallback() {
            @Override
            public void onTrackInfo(TrackInfo tags) {
              removeDialog(3);
              if (tags != null) {
                trackInfoTitle = null;
                trackInfoArtist = null;
                trackInfoAlbum = null;
                trackInfoYear = null;
                trackInfoDescription = null;

                // Tags are used only above API 10. On older devices, or for empty tags, title and
                // description come from the item and the other fields become empty strings. The
                // description is never taken from the tags.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                  String value;
                  value = tags.title;
                  if ( (value != null) && (value.length() > 0) ) {
                    trackInfoTitle = value;
                  }
                  value = tags.artist;
                  if ( (value != null) && (value.length() > 0) ) {
                    trackInfoArtist = value;
                  }
                  value = tags.album;
                  if ( (value != null) && (value.length() > 0) ) {
                    trackInfoAlbum = value;
                  }
                  value = tags.year;
                  if ( (value != null) && (value.length() > 0) ) {
                    trackInfoYear = value;
                  }
                }

                if (trackInfoTitle == null) {
                  trackInfoTitle = prepareItem.title;
                }
                if (trackInfoArtist == null) {
                  trackInfoArtist = "";
                }
                if (trackInfoAlbum == null) {
                  trackInfoAlbum = "";
                }
                if (trackInfoYear == null) {
                  trackInfoYear = "";
                }
                if (trackInfoDescription == null) {
                  trackInfoDescription = prepareItem.description;
                }

                // Non-stream items have no stream statistics; the scroll offset restarts at the
                // top.
                trackInfoShoutcast = "";
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
              } else {
                trackInfoTitle = prepareItem.title;
                trackInfoShoutcast = "";
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = prepareItem.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
              }
            }
          };
          if (prepareItem.isAsset()) {
            AssetInfoTask assetInfoTask = new AssetInfoTask(prepareListener);
            trackInfoTask = assetInfoTask;
            try {
              // Asset paths are relative to the playlist folder. A folder "radio" and a URI
              // "a.mp3" open "radio/a.mp3"; with a null or empty folder the URI is used as it is.
              String assetPath = prepareItem.uri;
              String path = playlist != null ? playlist.folder : null;
              if ( (path != null) && (! "".equals(path)) ) {
                assetPath = path + "/" + assetPath;
              }
              AssetFileDescriptor hAfd = getAssets().openFd(assetPath);
              assetInfoTask.execute(new AssetFileDescriptor[] { hAfd });
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(3);
                    trackInfoTitle = prepareItem.title;
                    trackInfoShoutcast = "";
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = prepareItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                  }
                });
              }
            }
          } else {
            // it's a remote audio file
            StreamInfoTask streamInfoTask = new StreamInfoTask(prepareListener);
            trackInfoTask = streamInfoTask;
            streamInfoTask.execute(new String[] { prepareItem.uri });
          }
        } else {
          // With no item to load, the progress dialog is removed in a posted runnable instead of
          // during its own preparation.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(3);
              }
            });
          }
        }
        break;
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    int id = item.getItemId();
    switch (id) {
      // The shuffle cases leave handled false, so the base class also sees the item and its result
      // is returned.
      case R.id.shuffle_mode_off: {
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      }
      case R.id.shuffle_mode_on: {
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      }
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      }
      case R.id.refresh: {
        // Stores the scroll position first; after the expansion broadcast, refreshTrackList
        // scrolls back to it.
        savePlaybackState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Refresh", "Radio248357");
        handled = true;
        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this,
                audioService.getClass()));
        }
        handled = true;
        break;
      }
      case R.id.share: {
        // If the service has a track, the text is listening_to with the now-playing text, unless
        // that is empty or no_track. A remote current item adds a space and its URI. Otherwise the
        // playlist's current item is described. An empty result falls back to the app's name.
        String shareText = "";
        String nowPlaying = "";
        if ( (audioService != null) && (audioService.hasTrack()) ) {
          nowPlaying = audioService.getNowPlayingText();
          if (nowPlaying != null) {
            if (nowPlaying.length() > 0) {
              if (! nowPlaying.equals(getString(R.string.no_track))) {
                shareText = getString(R.string.listening_to, nowPlaying);
              }
            }
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if ( (currentItem != null) && (currentItem.isRemote()) ) {
            if (shareText.length() > 0) {
              shareText += " ";
            }
            shareText += currentItem.uri;
          }
        } else {
          if (playlist != null) {
            int index = playlist.getCurrentIndex();
            if (index != -1) {
              AudioItem selectedItem = playlist.getCurrentItem();
              shareText = describeItem(selectedItem);
            }
          }
        }

        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to, AppNames.getName(this, accentColor));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");

        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(intent);
        handled = true;
        break;
      }
      default: {
        handled = false;
        break;
      }
    }
    // Unhandled items go to the base class, and its true result is passed on.
    if (! handled) {
      boolean result = super.onOptionsItemSelected(item);
      if (result) {
        return true;
      }
    } else {
      return true;
    }
    return false;
  }

  /**
   * -1 takes the text color from the toolbar theme; if the theme attribute is missing, themeColor
   * keeps its value. accentTextColor comes from the theme's accent with themeColor as the
   * fallback. SRC_IN tints each control icon with themeColor and keeps the icon's shape.
   */
  private void applyToolbarTheme(int color) {
    if (color == -1) {
      int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (resId != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
        themeColor = color;
      }
    } else {
      themeColor = color;
    }
    accentTextColor = themeColor;
    int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (resId != 0) {
      accentTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), themeColor);
    }
    ImageView imageView;
    imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = null;
    textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(themeColor);
    }
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(themeColor);
    }

    imageView = (ImageView)findViewById(R.id.stop);
    if (imageView != null) {
      imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
  }

  @Override
  protected void onToolbarSwatchReady(int actionBarColor, int toolBarTextColor) {
    // -1 means no swatch color, so the control bar keeps its background; the icons and texts are
    // still re-tinted.
    if (actionBarColor != -1) {
      toolbarColor = actionBarColor;
      LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarTheme(toolBarTextColor);
  }

  private SharedPreferences getAudioPrefs() {
    // Separate from the getPreferences file that holds the list position. PLAYLIST_MODE and
    // REPEAT_MODE are stored here.
    return getSharedPreferences("com.mivorio.dev288282.app408032.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Precedence: the activity's playlist, then the service, then SEQUENTIAL. A playlist whose
   * shuffleMode is null gives null.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode shuffleMode = null;
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  private static Playlist.RepeatMode getRepeatModeDefault() {
    return Playlist.RepeatMode.OFF;
  }

  /**
   * Updates the activity's playlist and the service's, which may be the same object, and stores
   * the mode name. shuffleMode must be non-null because name() is called on it. The toast appears
   * only for a non-empty message.
   */
  private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String statusMessage) {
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
    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (statusMessage != null && statusMessage.length() > 0) {
      showToast(statusMessage);
    }
  }

  /**
   * The service gets the mode through its setter, while the activity's playlist field is set
   * directly; the name is stored under REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (statusMessage != null && statusMessage.length() > 0) {
      showToast(statusMessage);
    }
  }

  // hands the given playlist to the audio service, keeping the service's current track selected
  private void syncServicePlaylist(Playlist newPlaylist) {
    if ( (audioService != null) && (newPlaylist != null) ) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // A different playlist object is handed over only if it matches the service's. Otherwise
        // the method returns and the service keeps its other playlist.
        if (servicePlaylist != newPlaylist) {
          if (! servicePlaylist.matches(newPlaylist)) {
            return;
          }
          // The service's index is reused while it still points at the service's current item. If
          // not, the current item is looked up in the new playlist by identity, then by URI. With
          // no current item the index is -1.
          int index = servicePlaylist.getCurrentIndex();
          if ( (index == -1) ||
                (! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) ) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          // An index of -1 or one outside the new playlist leaves its current index as it was.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        newPlaylist.playbackState = audioService.getState();
      }
      // Reached directly when the service has no playlist, so it simply takes the new one.
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View v) {
    if (v != null) {
      switch (v.getId()) {
        case R.id.play: {
          // The service always gets this playlist before the play intent, which carries the
          // playlist's current index, or 0 when there is no playlist.
          if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
            int startIndex = 0;
            if (playlist != null) {
              startIndex = playlist.getCurrentIndex();
            }
            Intent intent = new Intent(audioService.getPlayAction(),
                  null, this,
                  audioService.getClass());
            intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", startIndex);
            intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
            startService(intent);

            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio248357");
          }
          break;
        }

        case R.id.pause: {
          if (audioService != null) {
            startService(new Intent(audioService.getPauseAction(), null, this,
                audioService.getClass()));
          }
          break;
        }

        case R.id.next: {
          // While the service holds this playlist, next and previous go to the service. Otherwise
          // only the local selection moves and the rows are redrawn.
          if (isPlayingThisPlaylist()) {
            startService(new Intent(audioService.getNextAction(),
                  null, this,
                  audioService.getClass()));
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
          break;
        }

        case R.id.prev: {
          if (isPlayingThisPlaylist()) {
            startService(new Intent(audioService.getPreviousAction(),
                  null, this,
                  audioService.getClass()));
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
          break;
        }

        case R.id.indicator_shuffle: {
          if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          } else {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          }
          break;
        }

        case R.id.indicator_repeat: {
          // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or mode
          // counts as OFF.
          Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
          switch (repeatMode) {
            case OFF: {
              setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
              break;
            }
            case ONE_TRACK: {
              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
              break;
            }
            case ALL_TRACKS: {
              setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
              break;
            }
          }
          break;
        }

        case R.id.stop: {
          if (audioService != null) {
            startService(new Intent(audioService.getStopAction(), null, this,
                audioService.getClass()));
          }
          break;
        }
      }
    }
  }

  @Override
  public void onItemClick(final int trackIndex) {
    // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
    if (trackIndex < 0) {
      return;
    }

    playTrack(trackIndex);
    getEventName();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Radio", "Play", "Radio248357");
  }

  private void setCurrentTime(String text) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView)findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(text);
    }
  }

  private void setTrackTitle(String text) {
    // statusText is recorded even when the view is missing, so it is saved with the instance
    // state.
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  private void playTrack(int trackIndex) {
    AudioItem item = null;
    if (playlist != null) {
      // The adapter supplies the item. With no item or no service, the playlist's index still
      // changes but nothing plays.
      playlist.setCurrentIndex(trackIndex);
    }
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if (adapter != null) {
      item = ((PlaylistAdapter)adapter).getItem(trackIndex);
    }
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
        audioService.setAutoStart(false);
        Intent intent = new Intent(audioService.getPlayAction(),
              null, this,
              audioService.getClass());
        intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", trackIndex);
        startService(intent);
        // Clearing the cached view lets updateNowPlayingUi write the service's now-playing text,
        // because it sets the title only when trackTitleView is null.
        trackTitleView = null;
        // When unbound, the same play intent is used to bind, and onServiceConnected refreshes the
        // controls.
        if (! serviceBound) {
          serviceBindRequested = true;
          bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
          updateNowPlayingUi();
        }
      }
    }
  }

  private void updateNowPlayingUi() {
    if (audioService != null) {
      // Only for a matching playlist. The title is written only when trackTitleView is not cached,
      // so a message already shown through setTrackTitle, such as an error, is kept.
      if (isPlayingThisPlaylist()) {
        if (audioService.hasTrack()) {
          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int currentPosition = audioService.getPosition();
          if (currentPosition != -1) {
            setCurrentTime(TimeFormatter.format(currentPosition));
          } else {
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            if (timeCurrentView != null) {
              // Removing before posting keeps exactly one pending update loop.
              timeCurrentView.removeCallbacks(progressUpdater);
              timeCurrentView.postDelayed(progressUpdater, 1000);
            }
          }
        } else {
          setCurrentTime("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }

  private void updatePlayPauseButtons(boolean isPlaying) {
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      // Pause is shown only while playing this playlist; in every other case play is shown.
      if (isPlaying && isPlayingThisPlaylist()) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaying && isPlayingThisPlaylist()) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private boolean isPlayingThisPlaylist() {
    // True whenever the service holds a matching playlist, whether it is playing, paused or
    // stopped.
    return (audioService != null) && (playlist != null) &&
          (playlist.matches(audioService.getPlaylist()));
  }

  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      // One Toast is reused and given new text, so quick messages replace each other instead of
      // queuing.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  // builds the "listening to" text that is shared for an item
  private String describeItem(AudioItem item) {
    String name = "";
    if (item != null) {
      name = item.title;
      if (name != null && name.length() > 0) {
        String description = item.description;
        String artist = item.artist;
        String album = item.album;
        boolean haveDescription = ((description != null) && (description.length() > 0));
        boolean haveArtist = ((artist != null) && (artist.length() > 0));
        boolean haveAlbum = ((album != null) && (album.length() > 0));
        // Any description, artist and album are added in brackets in that order. Title "T" with
        // description "D" and album "A" gives "T (D, A)". A remote item then gets a space and its
        // URI. An item without a title uses only its URI, or nothing.
        if (haveDescription || haveArtist || haveAlbum) {
          name += " (";
          if (haveDescription) {
            name += description;
            if (haveArtist) {
              name += ", " + artist;
            }
            if (haveAlbum) {
              name += ", " + album;
            }
          } else if (haveArtist) {
            name += artist;
            if (haveAlbum) {
              name += ", " + album;
            }
          } else if (haveAlbum) {
            name += album;
          }
          name += ")";
        }
        if (item.isRemote()) {
          if (name.length() > 0) {
            name += " ";
          }
          name += item.uri;
        }
      } else {
        name = "";
        if ( (item.uri != null) && (item.uri.length() > 0) ) {
          name = item.uri;
        }
      }
    }
    String eventText = getString(R.string.listening_to, name);
    return eventText;
  }

  private static boolean enabled = true;

  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    // The item ID is the track index, and the group picks the action. An ID of -1 goes straight to
    // the base class.
    int trackIndex = menuItem.getItemId();
    if (trackIndex != -1) {
      switch (menuItem.getGroupId()) {
        case CONTEXT_GROUP_SET_RINGTONE: {
          if (ringtoneMenuEnabled) {
            // Writing system settings is checked first; setRingtoneWithPermission then checks
            // storage.
            if (canWriteSettings()) {
              setRingtoneWithPermission(PERMISSION_REQUEST_SET_RINGTONE, trackIndex);
            } else {
              showWriteSettingsRationale(PERMISSION_REQUEST_SET_RINGTONE, trackIndex);
            }
          }
          break;
        }

        case CONTEXT_GROUP_SET_NOTIFICATION: {
          if (notificationMenuEnabled) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(PERMISSION_REQUEST_SET_NOTIFICATION, trackIndex);
            } else {
              showWriteSettingsRationale(PERMISSION_REQUEST_SET_NOTIFICATION, trackIndex);
            }
          }
          break;
        }

        case CONTEXT_GROUP_SET_ALARM: {
          if (alarmMenuEnabled) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(PERMISSION_REQUEST_SET_ALARM, trackIndex);
            } else {
              showWriteSettingsRationale(PERMISSION_REQUEST_SET_ALARM, trackIndex);
            }
          }
          break;
        }

        case CONTEXT_GROUP_SHARE: {
          if (shareMenuEnabled) {
            Intent intent = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(trackIndex);
              if (audioItem != null) {
                String shareText = describeItem(audioItem);
                if (shareText.length() == 0) {
                  shareText = getString(R.string.listening_to, AppNames.getName(this, accentColor));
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
          break;
        }

        case CONTEXT_GROUP_TRACK_INFO: {
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(trackIndex);
            if (selectedItem != null) {
              selectedItem.type.isLiveStream();
              // Showing dialog 3 makes onPrepareDialog start the info load for pendingItem.
              pendingItem = selectedItem;
              showDialog(3);
            }
          }
          break;
        }

        case REQUEST_PLAYLIST_TRACK_DOWNLOAD: {
          if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // Only downloadable non-stream items. Each PendingIntent gets a fresh IdGenerator
            // request code, so requests with otherwise equal intents are not merged. The play
            // intent carries the playlist ID, the manager prefix, the title and a PendingIntent
            // that reloads the playlist JSON.
            if ( (item != null) && (item.isDownloadable()) && (! item.type.isLiveStream()) ) {
              int requestCode = IdGenerator.next();
              Playlist currentPlaylist = playlist;
              String name = item.title;
              Intent intent = new Intent("com.mivorio.dev288282.app408032.audio.action.PLAY",
                    null, this,
                    AudioService.class);
              intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", trackIndex);
              intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
              if ( (currentPlaylist != null) ) {
                intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_ID", currentPlaylist.id);
              }
              intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_MANAGER_PREFIX",
                    Radio248357_PlaylistManager.getActionPrefix());
              if ( (name != null) && (! name.isEmpty()) ) {
                intent.putExtra("com.mivorio.dev288282.app408032.extra.TITLE", name);
              }
              Intent unmarshalIntent = Radio248357_PlaylistManager.createLoadIntent(
                    this, "Radio248357_playlist.json");
              intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, IdGenerator.next(), unmarshalIntent, 0));
              PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
              if (playIntent != null) {
                // The bound cache service queues the download directly; when unbound, the DOWNLOAD
                // action is started with autoplay and the play PendingIntent.
                if (audioCacheService != null) {
                  audioCacheService.enqueueDownload(item.uri, false, true, playIntent);
                } else {
                  Intent downloadIntent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", item.uri);
                  downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY_INTENT", playIntent);
                  startService(downloadIntent);
                }
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio248357");
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        }

        case REQUEST_PLAYLIST_TRACK_CACHE: {
          if ( (playlist != null) ) {
            AudioItem item = playlist.getItem(trackIndex);
            if ( (item != null) && (item.isDownloadable()) && (! item.type.isLiveStream()) ) {
              // Same as download but without autoplay.
              if ( (audioCacheService != null) ) {
                audioCacheService.download(item.uri);
              } else {
                Intent intent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", item.uri);
                intent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          break;
        }

        case REQUEST_PLAYLIST_TRACK_CANCEL_CACHE: {
          // Cancelling needs the bound cache service; without it nothing happens.
          if ( (playlist != null) && (audioCacheService != null) ) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
              audioCacheService.cancelDownload(item.uri);
            }
          }
          break;
        }

        case REQUEST_PLAYLIST_TRACK_PLAY:
        case REQUEST_PLAYLIST_TRACK_RESUME: {
          playTrack(trackIndex);
          getEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Radio", "Play", "Radio248357");
          break;
        }

        case REQUEST_PLAYLIST_TRACK_PAUSE: {
          if ( (audioService != null) && (playlist != null) ) {
            // Pause and stop act only when the service holds this playlist and this track is its
            // current one.
            if ( (playlist.matches(audioService.getPlaylist())) &&
                  (playlist.isCurrentIndex(trackIndex)) ) {
              audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
              audioService.setAutoStart(false);
              Intent intent = new Intent(audioService.getPauseAction(),
                    null, this,
                    audioService.getClass());
              startService(intent);
            }
          }
          break;
        }

        case REQUEST_PLAYLIST_TRACK_STOP: {
          if ( (audioService != null) && (playlist != null) ) {
            if ( (playlist.matches(audioService.getPlaylist())) &&
                  (playlist.isCurrentIndex(trackIndex)) ) {
              audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
              audioService.setAutoStart(false);
              Intent intent = new Intent(audioService.getStopAction(),
                    null, this,
                    audioService.getClass());
              startService(intent);
            }
          }
          break;
        }

        case REQUEST_PLAYLIST_TRACK_PROGRESS: {
          if ( (audioService != null) && (playlist != null) ) {
            boolean needsRefresh = false;
            // Resets the track's stored progress to 0. If it is the track now selected in the
            // service, playback stops first. Rows are redrawn only when something changed.
            if ( (playlist.matches(audioService.getPlaylist())) &&
                  (playlist.isCurrentIndex(trackIndex)) ) {
              audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
              audioService.setAutoStart(false);
              audioService.stopPlayback();
              if (audioCacheService != null) {
                audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
              }
              needsRefresh = true;
            } else {
              if (audioCacheService != null) {
                audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                needsRefresh = true;
              }
            }
            if (needsRefresh) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        }

        case REQUEST_PLAYLIST_TRACK_DELETE: {
          if ( (playlist != null) ) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
              if ( (audioCacheService != null) ) {
                audioCacheService.deleteCached(item.uri);
              } else {
                Intent intent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DELETE",
                      null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", item.uri);
                startService(intent);
              }
            }
          }
          break;
        }

        default:
          // Unknown groups go to the base class; handled groups return true.
          return super.onContextItemSelected(menuItem);
      }
      return true;
    }
    return super.onContextItemSelected(menuItem);
  }

  @Override
  public void onCreateTrackMenu(ContextMenu contextMenu, int trackIndex) {
    // An invalid index adds nothing. The info entry needs a non-null item, and the ringtone entry
    // also needs telephony.
    if ( (playlist != null) && (playlist.isValidIndex(trackIndex)) ) {
      AudioItem audioItem = playlist.getItem(trackIndex);
      if  (audioItem != null) {
        String name = audioItem.title;
        contextMenu.setHeaderTitle(name);
        contextMenu.add(CONTEXT_GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
      } else {
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneMenuEnabled) {
        if (hasTelephony()) {
          contextMenu.add(CONTEXT_GROUP_SET_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
      }
      if (notificationMenuEnabled) {
        contextMenu.add(CONTEXT_GROUP_SET_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        contextMenu.add(CONTEXT_GROUP_SET_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        contextMenu.add(CONTEXT_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
      }
    }
  }

  private boolean hasTelephony() {
    // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
    boolean has = false;
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager != null) {
      int phoneType = telephonyManager.getPhoneType();
      if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
        has = true;
      }
    } else {
      has = true;
    }
    return has;
  }

  private void setRingtoneWithPermission(int requestId, int trackIndex) {
    // The request is recorded first, so the dialog or permission callbacks can act on it later.
    permissionRequestCode = requestId;
    pendingTrackIndex = trackIndex;
    int storagePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (storagePermission != PackageManager.PERMISSION_GRANTED) {
      // If a rationale is due, a confirm dialog runs first: OK requests the permission with the
      // stored code, and any other outcome drops the request. Otherwise permission is requested
      // directly, and onRequestPermissionsResult continues.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_NEGATIVE:
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;

                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Radio248357.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                    break;

                  default:
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
              }
            });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestId);
      return;
    }
    // Storage is already granted, so the sound is set at once and the pending request cleared.
    switch (requestId) {
      case PERMISSION_REQUEST_SET_RINGTONE:
        setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case PERMISSION_REQUEST_SET_NOTIFICATION:
        setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case PERMISSION_REQUEST_SET_ALARM:
        setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
    }
    permissionRequestCode = -1;
    pendingTrackIndex = -1;
  }

  private boolean canWriteSettings() {
    boolean canWrite = true;
    // Below API 23 there is no write-settings check, so it counts as allowed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }

  private void showWriteSettingsRationale(final int requestId, final int trackIndex) {
    this.permissionRequestCode = requestId;
    this.pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            Intent intent;
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE:
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
                break;

              case DialogInterface.BUTTON_POSITIVE:
                // Opens the system write-settings screen for this app; onActivityResult continues
                // the request.
                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.mivorio.dev288282.app408032"));
                startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                break;

              default:
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener cancelListener) {
    // Both buttons share one listener, which tells them apart by the which argument.
    new AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, onClickListener)
      .setNegativeButton(android.R.string.cancel, onClickListener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case PERMISSION_REQUEST_SET_RINGTONE:
        // An empty result array, as from an interrupted request, counts as a denial.
        if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case PERMISSION_REQUEST_SET_NOTIFICATION:
        if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case PERMISSION_REQUEST_SET_ALARM:
        if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // The pending request is cleared after any result, including codes handed to the base class.
    permissionRequestCode = -1;
    pendingTrackIndex = -1;
  }

  private void setAsSound(int trackIndex, int type) {
    String state = Environment.getExternalStorageState();
    // Checks in order: storage mounted, playlist present, valid index, not a live stream, and
    // telephony for ringtones. Only then does SetRingtoneService get the item, the folder and the
    // type.
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      AudioItem audioItem = null;
      if (playlist != null) {
        if (playlist.isValidIndex(trackIndex)) {
          audioItem = playlist.getItem(trackIndex);
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        return;
      }
      if (audioItem != null) {
        if (audioItem.type.isLiveStream()) {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        } else {
          if ( (! hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE) ) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        }
      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  private String getSoundTypeName(int type) {
    int stringId = 0;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        stringId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        stringId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        stringId = R.string.alarm_sound;
        break;
      default:
        // Only the three RingtoneManager types used in this class are accepted; any other type
        // throws.
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(stringId);
  }

  private void startRefreshSpinner() {
    if (refreshMenuItem != null) {
      // Collapses the refresh action view and clears refreshInProgress, ending the refresh state.
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }

    refreshInProgress = false;
  }

  private void stopRefreshSpinner() {
    // if the menu item is not there yet, remember to update it once the menu is created
    boolean startRefresh = true;
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      startRefresh = false;
    }

    // refreshInProgress ends up true only when there was no menu item to expand, so
    // onCreateOptionsMenu applies it later.
    refreshInProgress = startRefresh;
  }

  private boolean isNewTrackInfo(String uri) {
    boolean result = false;
    if (uri != null) {
      // A null URI counts as not new. A URI equal to lastBadHtml is also not new, and its info is
      // not fetched.
      result = ! uri.equals(lastBadHtml);
    }
    return result;
  }

  private void showStreamInfo(final AudioItem item, final StreamInfo streamInfo) {
    // The task and pending item are cleared at once. The dialog swap is posted to the main thread,
    // because this can be called from the task's callback.
    trackInfoTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          setStreamTrackInfo(item, streamInfo);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewTrackInfo(item.uri);
        }
      });
    }
  }

  private void setStreamTrackInfo(AudioItem item, StreamInfo streamInfo) {
    String shoutcast;
    // Compares by identity with StreamInfo.empty(). For real info, the title is the item title, a
    // blank line and the song title. The statistics text lists status (non-zero means online),
    // current and unique listeners, peak, max and bitrate, one per line.
    if ( (streamInfo != null) && (streamInfo != StreamInfo.empty()) ) {
      String format = System.getProperty("line.separator");
      trackInfoTitle = streamInfo.getSongTitle().length() > 0 ?
            item.title + format + format + streamInfo.getSongTitle() :
            item.title;
      shoutcast = new StringBuilder()
            .append(getString(streamInfo.status != 0 ?
                  R.string.metadata_status_online :
                  R.string.metadata_status_offline)).append(format)
            .append(getString(R.string.metadata_current_listeners,
                  Integer.valueOf(streamInfo.currentListeners),
                  Integer.valueOf(streamInfo.uniqueListeners))).append(format)
            .append(getString(R.string.metadata_peak_listeners,
                  Integer.valueOf(streamInfo.peakListeners))).append(format)
            .append(getString(R.string.metadata_max_listeners,
                  Integer.valueOf(streamInfo.maxListeners))).append(format)
            .append(getString(R.string.metadata_bitrate,
                  Integer.valueOf(streamInfo.bitrate))).toString();
    } else {
      trackInfoTitle = item.title;
      shoutcast = "";
    }
    trackInfoShoutcast = shoutcast;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  private boolean isCacheFilePresent(String fileName) {
    // True only when the cache service is bound, the name is non-empty and the cached file exists
    // on disk.
    return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
          new File(audioCacheService.getCachedPath(fileName)).exists();
  }

  private void expandPlaylist() {
    Intent createPlaylistIntent = new Intent("com.mivorio.dev288282.app408032.Radio248357.PlaylistManager.action.EXPAND",
          null, getApplicationContext(), Radio248357_PlaylistManager.class);

    // The manager's current playlist is set before the service starts, so it can fill that
    // playlist from the resource arrays. SAVE_AFTER_EXPANDING makes it write the JSON file
    // afterwards.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio248357/radio_playlist_408032_288282_248357";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.ownerClassName = getClass().getName();
    Radio248357_PlaylistManager.setCurrentPlaylist(expander.build());

    createPlaylistIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID",
          R.array.Radio248357_track_files);
    createPlaylistIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID",
          R.array.Radio248357_track_titles);
    createPlaylistIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
          R.array.Radio248357_track_descriptions);
    createPlaylistIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID",
          R.array.Radio248357_track_types);
    createPlaylistIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME",
          "Radio248357_playlist.json");
    createPlaylistIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(createPlaylistIntent);
    // Expands the refresh action view, or marks it for onCreateOptionsMenu, until an EXPANDED or
    // ERROR_EXPANDING broadcast collapses it.
    stopRefreshSpinner();
  }

  private void loadPlaylist(long maxAgeMillis) {
    Intent cachePlaylistIntent = new Intent("com.mivorio.dev288282.app408032.Radio248357.PlaylistManager.action.LOAD",
          null, this, Radio248357_PlaylistManager.class);

    cachePlaylistIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME",
          "Radio248357_playlist.json");
    // Max age in milliseconds: 86,400,000 from onCreate and onRestart, and 0 from onCreate when
    // track info was showing or loading.
    cachePlaylistIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(cachePlaylistIntent);
  }

  private void savePlaylist() {
    Intent savePlaylistIntent = new Intent("com.mivorio.dev288282.app408032.Radio248357.PlaylistManager.action.SAVE",
          null, this, Radio248357_PlaylistManager.class);

    savePlaylistIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME",
          "Radio248357_playlist.json");
    // The manager's current playlist is set first, so the save writes this playlist.
    Radio248357_PlaylistManager.setCurrentPlaylist(playlist);
    startService(savePlaylistIntent);
  }

  private void refreshTrackList() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      // The first call creates the adapter, with this activity as its click and menu listener;
      // later calls just give it the new playlist.
      recyclerView.setAdapter(new PlaylistAdapter(this,
            this,
            this,
            playlist,
            R.layout.audio_list_row_radio248357));
    } else {
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        ((PlaylistAdapter)adapter).setPlaylist(playlist);
      }
    }

    // Scrolls back to the row stored by savePlaybackState, or to row 0.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int index = prefs.getInt(PREF_LIST_INDEX, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
    if ( (playlist != null) && (audioService != null) ) {
      // Auto-play runs only when the service is stopped, or paused on another playlist.
      // autoPlayTrack is used up either way. Example: the service is paused on this same playlist,
      // so nothing plays and the index is still reset to -1.
      if (autoPlayTrack >= 0) {
        boolean servicePlaylist = playlist.matches(audioService.getPlaylist());
        // only auto-play when the service is stopped, or paused on another playlist
        if ( (audioService.isStopped()) || ((audioService.isPaused()) && (! servicePlaylist)) ) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (autoPlayPending) {
        boolean servicePlaylist = playlist.matches(audioService.getPlaylist());
        if ( (audioService.isStopped()) || ((audioService.isPaused()) && (! servicePlaylist)) ) {
          playTrack(0);
        }
      } else {
        // Nothing was requested, so autoPlayPending is left as it is.
        return;
      }
      autoPlayPending = false;
    }
  }

  /**
   * Brings cache flags into line with the files and the network on a background thread. activity
   * must be set before execute, because it is used without a check. Returns TRUE when any flag
   * changed, so onPostExecute redraws the list.
   */
  final class PlaylistCacheTask extends AsyncTask {
    Radio248357 activity;

    @Override
    protected void onCancelled() {
    }

    @Override
    protected Object doInBackground(Object[] params) {
      boolean needsRefresh = false;
      if ( (activity.playlist != null) && (activity.audioCacheService != null) ) {
        boolean isConnected = NetworkState.isConnected();
        boolean isWifiOnline = NetworkState.isWifi();
        if (activity.audioService != null) {
          boolean isServicePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
          AudioItem selectedItem;
          if (isServicePlaylist) {
            selectedItem = activity.audioService.getCurrentItem();
          } else {
            selectedItem = AudioItem.empty();
          }
          int c = activity.playlist.size();
          for (int i = 0; i < c; i++) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }
            String audioItemUri = item.uri;
            boolean isSelected = item.isSameAs(selectedItem);
            if (activity.audioCacheService.isTracked(audioItemUri)) {
              CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioItemUri);
              // A downloaded flag holds only while connected and with the file present; otherwise
              // it is cleared. A DOWNLOADED state without the flag either gains the flag, when
              // online with the file there, or falls back to NONE.
              if (cacheItem.downloaded) {
                if (! (isConnected && activity.isCacheFilePresent(cacheItem.fileName))) {
                  activity.audioCacheService.setDownloaded(audioItemUri, false);
                  needsRefresh = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                if (isConnected && activity.isCacheFilePresent(cacheItem.fileName)) {
                  activity.audioCacheService.setDownloaded(audioItemUri, true);
                } else {
                  activity.audioCacheService.setStatus(audioItemUri, CacheItem.CacheState.NONE);
                }
                needsRefresh = true;
              }
              CacheItem.CacheState cacheState = cacheItem.state;
              // Queued items start downloading on Wi-Fi. A PLAYING or STREAMING item that is not
              // the service's selected item is marked STOPPED.
              if (isWifiOnline && (cacheState == CacheItem.CacheState.QUEUED)) {
                if ( (item.isDownloadable() && (! item.type.isLiveStream()) ) ) {
                  activity.audioCacheService.download(item.uri);
                }
              } else if (
                    ((cacheState == CacheItem.CacheState.PLAYING) ||
                     (cacheState == CacheItem.CacheState.STREAMING)) &&
                    ((! isServicePlaylist) || (! isSelected)) ) {
                activity.audioCacheService.setStatus(audioItemUri, CacheItem.CacheState.STOPPED);
                needsRefresh = true;
              }
            }
            // The service's selected item gets its live state: STREAMING or PLAYING while playing,
            // PAUSED while paused. A stopped item is skipped and keeps its status.
            if (isServicePlaylist && isSelected) {
              CacheItem.CacheState cacheState;
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  cacheState = CacheItem.CacheState.STREAMING;
                } else {
                  cacheState = CacheItem.CacheState.PLAYING;
                }
              } else if (activity.audioService.isPaused()) {
                cacheState = CacheItem.CacheState.PAUSED;
              } else {
                continue;
              }
              activity.audioCacheService.setStatus(audioItemUri, cacheState);
              needsRefresh = true;
            }
          }
        } else {
          // With no service bound, only the downloaded flags are checked against the files and the
          // network.
          int c = activity.playlist.size();
          for (int i = 0; i < c; i++) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }
            String audioItemUri = item.uri;
            if (activity.audioCacheService.isTracked(audioItemUri)) {
              CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioItemUri);
              if (cacheItem.downloaded) {
                if (isConnected && activity.isCacheFilePresent(cacheItem.fileName)) {
                  continue;
                }
                activity.audioCacheService.setDownloaded(audioItemUri, false);
              } else {
                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                  continue;
                }
                if (isConnected && activity.isCacheFilePresent(cacheItem.fileName)) {
                  activity.audioCacheService.setDownloaded(audioItemUri, true);
                } else {
                  activity.audioCacheService.setStatus(audioItemUri, CacheItem.CacheState.NONE);
                }
              }
              needsRefresh = true;
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService audioCacheService = activity.audioCacheService;
      }
      return new Boolean(needsRefresh);
    }

    @Override
    protected void onPostExecute(Object result) {
      Boolean refreshList = (Boolean)result;
      // The list is redrawn only when the task was not cancelled and something changed.
      if ( (! isCancelled()) && (refreshList) && (activity.recyclerView != null) ) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

}
