package com.mivorio.dev288282.app408032;

import android.Manifest;
import android.support.v4.content.ContextCompat;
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

public class Radio78590 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackMenuListener {
  /**
   * Request codes for the three sound kinds. Each value is passed to
   * ActivityCompat.requestPermissions, read back in onRequestPermissionsResult, and stored in
   * pendingPermissionRequest while the storage and settings permission steps run.
   * setSoundWithPermission maps 1, 2 and 3 to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and
   * TYPE_ALARM.
   */
  final private static int RINGTONE_PERMISSION_REQUEST_CODE = 1;
  final private static int NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE = 2;
  final private static int ALARM_SOUND_PERMISSION_REQUEST_CODE = 3;
  /**
   * Request code for the system write-settings screen opened by requestSettingsPermission.
   * onActivityResult matches it to resume the stored sound request.
   */
  final private static int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

  /**
   * Resource id of the app name used in share text. -1 means unset, and onCreate then replaces it
   * with AppNames.getDefaultId.
   */
  int appNameResId = -1;
  private int toolbarColor;
  /**
   * The sound request code and track index waiting on a permission round trip. -1 in either means
   * nothing is pending. Both are reset once the result arrives or the user declines or cancels a
   * dialog.
   */
  private int pendingPermissionRequest = -1;
  private int pendingPermissionTrack = -1;
  /**
   * Overwritten in every onStart from PodcastPreferences.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Any running sync task is cancelled and dropped in onStop.
   */
  private CacheSyncTask cacheTask;

  /**
   * One Toast reused by showToast, so a new message replaces the shown text instead of queueing
   * another toast.
   */
  private Toast toast = null;
  /**
   * Colors set by applyThemeColor. themeColor tints the play, pause and stop icons and the title
   * and time texts.
   */
  private int themeAccentColor = -536870913;
  private int themeColor = -536870913;

  /**
   * Assigned in onCreate and then treated as non-null. playTrack, onClick and the receivers call
   * getAdapter on it without checking.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The playlist shown in the list. onServiceConnected swaps it for the service's own instance
   * when the two match, and the playlist manager receiver swaps it for the loaded or expanded
   * playlist.
   */
  private Playlist playlist;
  /**
   * True when the playlist goes through Radio78590_PlaylistManager instead of being built
   * directly. It decides whether onStop saves and whether onRestart reloads or re-expands, and it
   * is kept across recreation.
   */
  private boolean playlistExpandable;
  /**
   * serviceBindRequested stops onStart from calling bindService again while a bind is already in
   * flight. onStop resets both flags after unbinding, so the next onStart binds afresh.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  /**
   * When true, the first track is played once the service connects or the adapter is refreshed.
   * onCreate sets it false.
   */
  private boolean resumePending;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is consumed by
   * onServiceConnected or refreshAdapter, whichever sees a usable service and playlist first, and
   * is then reset to -1.
   */
  private int autoPlayTrack = -1;

  /**
   * Last text passed to setTrackTitle. It is saved across recreation, and the Stopped handling
   * uses it to tell whether a message other than the no-track placeholder is showing.
   */
  private String statusText;
  private boolean cacheServiceBound;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private TextView trackTitleView;
  private SeekBar seekBar;
  private TextView timeCurrentView;

  /**
   * Gates for context menu entries in onCreateTrackMenu and for their handlers in
   * onContextItemSelected. With these defaults, sharing is offered and the ringtone, notification
   * and alarm entries are not.
   */
  private boolean ringtoneMenuEnabled = false;
  private boolean notificationMenuEnabled = false;
  private boolean alarmMenuEnabled = false;
  private boolean shareMenuEnabled = true;
  /**
   * Decides in onCreateOptionsMenu whether the share action stays in the toolbar or is removed.
   */
  private boolean shareActionVisible = true;
  private boolean retainingInstance;

  /**
   * State of the track info dialog (id 2) and of the lookup behind the progress dialog (id 3).
   * trackInfoItem is the item being looked up, trackInfoTask the running lookup, and the trackInfo
   * strings the dialog's fields. onSaveInstanceState stores them so the dialog can be rebuilt
   * after recreation.
   */
  boolean showingTrackInfo;
  int trackInfoScrollY;
  AudioItem trackInfoItem;
  private View trackInfoView;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  TrackInfoTask trackInfoTask;
  /**
   * Saved and restored with the instance state. hasChangedTrackInfo compares a live stream's uri
   * against it to decide whether to fetch stream info again.
   */
  volatile String lastTrackInfoHtml;

  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Flipped on each blink tick, so the time label alternates between visible and invisible while
   * playback is paused.
   */
  private boolean timeBlinkOn = false;
  private CacheLoader trackInfoDialogTask;

  /**
   * Obtained in onCreate. onStart relies on it to register the receivers and onStop to unregister
   * them.
   */
  private LocalBroadcastManager localBroadcastManager;

  /**
   * Refresh action from the options menu. It is null until onCreateOptionsMenu runs, or when that
   * menu dropped the refresh item.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records that refresh progress was requested before refreshMenuItem existed.
   * onCreateOptionsMenu then starts the progress once the item is found.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps the refresh item. It is set when the playlist is expandable and
   * kept across recreation.
   */
  private boolean needRefreshAction;
  /**
   * Taken from the binder in onServiceConnected and cleared only in onDestroy. After onStop
   * unbinds, it can still be non-null while serviceBound is false.
   */
  private AudioService audioService;
  private AudioCacheService audioCacheService;

  /**
   * Created while the activity is constructed, so posted runnables run on the UI thread. The
   * lookup callbacks use it to defer dialog changes.
   */
  final private Handler handler = new Handler();
  /**
   * Each tick flips the time label's visibility. The service state handlers start the timer on
   * pause and stop it on play, prepare and stop, then force the label visible.
   */
  final private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (timeCurrentView != null) {
        timeCurrentView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
        timeBlinkOn = !timeBlinkOn;
      }
    }
  });

  /**
   * Polls the service position and shows it as a time text. It reposts itself every 1000 ms only
   * while the service reports playing, so the loop ends by itself on pause or stop. A position of
   * -1 shows "0:00". Without a seek bar it is posted on the time label, which is the view onStop
   * and updateNowPlayingUi remove callbacks from.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          }
          else {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else {
          int position = audioService.getPosition();
          if (position != -1) {
            setTimeText(TimeFormatter.format(position));
          }
          else {
            setTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            timeCurrentView.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Runs when the bind from onStart or playTrack completes. It adopts the service, refreshes the
   * controls, and restarts the blink if this playlist is paused. It then reconciles playlists: a
   * matching non-empty playlist already in the service replaces the local one, so both share one
   * instance and its current index. An empty or absent one receives the local playlist, and a
   * different non-empty one is left alone. Any pending autoplay or resume plays last.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // The binder carries a reference to the service. The result is null-checked before it is
      // used further down.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;

      updateNowPlayingUi();

      // Start the blink timer if this playlist is paused in the service
      if (audioService != null && isPlayingThisPlaylist()) {
        if (audioService.getState() == AudioService.PlaybackState.Paused) {
          if (blinkTimer != null) {
            blinkTimer.start();
          }
        }
      }

      if (playlist != null && audioService != null) {
        Playlist oldPlaylist = audioService.getPlaylist();
        if (oldPlaylist != null && oldPlaylist.size() != 0) {
          // The service's instance is kept, so its current track and state carry over and the
          // adapter is pointed at it.
          if (playlist.matches(oldPlaylist)) {
            playlist = oldPlaylist;

            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
            audioService.setAutoStart(false);

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(oldPlaylist);
            }
          }
        }
        else {
          audioService.setPlaylist(playlist);
          audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
          audioService.setAutoStart(false);
        }

        // An autoplay index from the launching intent wins over a pending resume. Both are cleared
        // so playback starts only once.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          resumePending = false;
        }
        else if (resumePending) {
          playTrack(0);
          resumePending = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  /**
   * On connect, the cache service is switched to its shared cache file and then loads this
   * screen's own cache file. On disconnect, the track info loader reference is dropped.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheServiceBound = true;
      audioCacheService.switchFile("audio_cache.dat");
      audioCacheService.loadFile("Radio78590_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      trackInfoDialogTask = null;
    }
  };

  /**
   * Plays the tapped row and logs a play event. Negative positions, such as a row no longer bound
   * to the adapter, are ignored.
   */
  @Override
  public void onItemClick(int position) {
    if (position < 0) {
      return;
    }

    playTrack(position);

    getEventName();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Radio", "Play", "Radio78590");
  }

  /**
   * Builds the long-press menu for one row. The group id selects the action and the item id
   * carries the track index, and onContextItemSelected reads both back: 6 track info, 1 ringtone,
   * 2 notification sound, 3 alarm sound, 4 share. The ringtone entry also needs hasPhoneService to
   * report a telephony device.
   */
  @Override
  public void onCreateTrackMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneMenuEnabled && hasPhoneService()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio78590_activity_title);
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
   * Class names of possible parent screens, read from a string array resource.
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  static private boolean enabled = true;

  /**
   * Delegates to the shared static checker with the key "material".
   */
  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  static private MivorioActivity.CompatChecker parentChecker = new MivorioActivity.CompatChecker();

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Return from the system write-settings screen. The result code is ignored and the permission is
   * checked again. If it is granted, the stored request continues through setSoundWithPermission,
   * which still needs storage permission. Otherwise the pending pair is cleared.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
      if (canWriteSettings()) {
        // Execute the pending operation
        if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
          setSoundWithPermission(pendingPermissionRequest, pendingPermissionTrack);
        }
      }
      else {
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Repeat mode forced on every playlist that arrives from the playlist manager, replacing
   * whatever mode the manager's copy had.
   */
  static protected Playlist.RepeatMode RepeatModeDefault() {
    return Playlist.RepeatMode.OFF;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Handles the control bar. Play hands the playlist to the service and starts it at the
   * playlist's current index, or at 0 without a playlist. Pause and stop send the service's own
   * action strings to its class, so they need the bound service only for those names.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
          startService(intent);

          getEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Radio", "Play", "Radio78590");
        }
      }
      else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.prev) {
        // When the service is playing this playlist, the service moves to the previous track.
        // Otherwise only the local selection moves and the list redraws, without starting
        // playback. Next below works the same way.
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
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle) {
        // Toggles between the two shuffle modes, based on getPlaybackMode.
        if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat) {
        // The next mode follows the cycle OFF, ONE_TRACK, ALL_TRACKS, counted from the
        // playlist's current mode.
        Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

  /**
   * Dispatches context menu picks by group id, using the item id as the track index. Items with id
   * -1 carry no track and go straight to the superclass. Groups 11 to 19 are per-row cache and
   * playback commands, and unknown groups also reach the superclass. Each handled group returns
   * true, even when a check skipped the action.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }

    switch (item.getGroupId()) {
      // Stores the item and shows the progress dialog. onPrepareDialog for id 3 then starts the
      // actual lookup.
      case 6:
        if (playlist != null) {
          AudioItem trackItem = playlist.getItem(itemId);
          if (trackItem != null) {
            trackItem.type.isLiveStream();
            trackInfoItem = trackItem;
            showDialog(3);
          }
        }
        return true;
      // When write-settings is already granted, which canWriteSettings reports for every version
      // below Android M, this goes straight to the storage permission step. Otherwise the settings
      // permission is asked for first, and onActivityResult continues.
      case 1:
        if (ringtoneMenuEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(RINGTONE_PERMISSION_REQUEST_CODE, itemId);
          }
          else {
            requestSettingsPermission(RINGTONE_PERMISSION_REQUEST_CODE, itemId);
          }
        }
        return true;
      case 2:
        if (notificationMenuEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, itemId);
          }
          else {
            requestSettingsPermission(NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, itemId);
          }
        }
        return true;
      case 3:
        if (alarmMenuEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(ALARM_SOUND_PERMISSION_REQUEST_CODE, itemId);
          }
          else {
            requestSettingsPermission(ALARM_SOUND_PERMISSION_REQUEST_CODE, itemId);
          }
        }
        return true;
      case 4:
        if (shareMenuEnabled) {
          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(itemId);
            if (trackItem != null) {
              String msg = buildListeningText(trackItem);
              // Falls back to a generic message naming the app when the built text is empty.
              if (msg.length() == 0) {
                msg = getString(R.string.listening_to, AppNames.getName(this, appNameResId));
              }

              Intent shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
              startActivity(shareIntent);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        return true;
      // Queues a download that starts playback when it finishes. Live streams and items that are
      // not downloadable are skipped. The PendingIntent wraps a PLAY intent with the track index,
      // player type, playlist id, manager prefix, an optional title, and a nested PendingIntent
      // that reloads the playlist file. Fresh request codes from IdGenerator keep each
      // PendingIntent distinct, since PendingIntent matching ignores extras.
      case 11:
        if (playlist != null) {
          AudioItem trackItem = playlist.getItem(itemId);
          if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
            int requestCode = IdGenerator.next();
            Playlist currentPlaylist = playlist;
            String title = trackItem.title;

            Intent playIntent = new Intent("com.mivorio.dev288282.app408032.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_MANAGER_PREFIX", Radio78590_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.mivorio.dev288282.app408032.extra.TITLE", title);
            }

            Intent loadIntent = Radio78590_PlaylistManager.createLoadIntent(this, "Radio78590_playlist.json");
            playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (autoplayIntent == null) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }

            // Uses the bound cache service directly. Without it, a DOWNLOAD intent with AUTOPLAY
            // set carries the same PendingIntent.
            if (audioCacheService != null) {
              audioCacheService.enqueueDownload(trackItem.uri, false, true, autoplayIntent);
            }
            else {
              Intent downloadIntent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", trackItem.uri);
              downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY_INTENT", autoplayIntent);
              startService(downloadIntent);
            }

            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio78590");
          }
        }
        return true;
      // Plain download without autoplay, with the same item checks as group 11.
      case 12:
        if (playlist != null) {
          AudioItem trackItem = playlist.getItem(itemId);
          if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.download(trackItem.uri);
              return true;
            }
            Intent downloadIntent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", trackItem.uri);
            downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", false);
            startService(downloadIntent);
          }
        }
        return true;
      // Cancelling needs the cache service's connection. Without it, nothing happens.
      case 13:
        if (playlist != null && audioCacheService != null) {
          AudioItem trackItem = playlist.getItem(itemId);
          if (trackItem != null) {
            audioCacheService.cancelDownload(trackItem.uri);
          }
        }
        return true;
      case 14:
      case 15:
        playTrack(itemId);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio78590");
        return true;
      // Pause and stop from a row act only when that row is the current track of the playlist the
      // service is playing. Picks on any other row are ignored.
      case 16:
        if (audioService != null && playlist != null
            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
          audioService.setAutoStart(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        return true;
      case 17:
        if (audioService != null && playlist != null
            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
          audioService.setAutoStart(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        return true;
      // Resets the track's stored progress to 0. If it is the current track of the service's
      // matching playlist, playback is stopped first. The list redraws only when something
      // changed, which needs either that case or a connected cache service.
      case 18:
        if (audioService != null && playlist != null) {
          boolean changed = false;
          if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
            audioService.setAutoStart(false);
            audioService.stopPlayback();
            if (audioCacheService != null) {
              audioCacheService.setProgress2(playlist.getUri(itemId), 0);
            }
            changed = true;
          }
          else if (audioCacheService != null) {
            audioCacheService.setProgress2(playlist.getUri(itemId), 0);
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
      // Deletes the cached copy, through the connected cache service or else through a DELETE
      // intent.
      case 19:
        if (playlist != null) {
          AudioItem trackItem = playlist.getItem(itemId);
          if (trackItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCached(trackItem.uri);
              return true;
            }
            Intent deleteIntent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", trackItem.uri);
            startService(deleteIntent);
          }
        }
        return true;
      default:
        return super.onContextItemSelected(item);
    }
  }

  /**
   * Sets up the screen in order. It inflates the control bar into its stub, wires the buttons,
   * prepares the list, restores saved state and reads the autoplay extra. It then picks the
   * playlist source. If the manager is already loading or expanding, it waits for the manager's
   * broadcast. An expandable playlist is loaded from the saved file. Any other playlist is built
   * at once from resource arrays.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio78590_activity_title);

    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      // -1 is View.NO_ID, so the inflated layout keeps its own root id.
      stub.setInflatedId(-1);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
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
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    boolean gettingTrackInfo = false;

    if (appNameResId == -1) {
      appNameResId = AppNames.getDefaultId(this);
    }

    // Keys here must match those written in onSaveInstanceState. A restored trackInfoItem means a
    // lookup was in progress when the activity was destroyed.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) {
        gettingTrackInfo = true;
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

    Intent intent = getIntent();
    // Read only on first creation, so recreation after a rotation does not start the autoplay
    // again.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    resumePending = false;

    // Check if we have a playlist
    boolean loadPlaylist = false;

    // A manager operation is already running. On first creation, expandability is still computed
    // so the refresh action appears. Progress shows only while expanding. The playlist arrives
    // later through PlaylistManagerReceiver.
    if (Radio78590_PlaylistManager.isLoadingOrExpanding(this)) {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(
            this,
            R.array.Radio78590_track_types,
            R.array.Radio78590_track_files
        );
        if (playlistExpandable) {
          needRefreshAction = true;
        }
      }

      if (Radio78590_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }
    else {
      playlistExpandable = Playlist.isExpandable(
              this,
              R.array.Radio78590_track_types,
              R.array.Radio78590_track_files
      );
      if (playlistExpandable) {
        loadPlaylist = true;
        needRefreshAction = true;
      }
      else {
        // Non-expandable path: the playlist is built at once from the four resource arrays and
        // shown. Here the playlist and the service are both still unset, so getPlaybackMode yields
        // SEQUENTIAL, and repeat is forced OFF.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio78590/radio_playlist_408032_288282_78590";
        expander = expander.withResources(
                this,
                R.array.Radio78590_track_files,
                R.array.Radio78590_track_titles,
                R.array.Radio78590_track_descriptions,
                R.array.Radio78590_track_types
        );
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        playlist = expander.build();

        refreshAdapter();
      }
    }

    if (loadPlaylist) {
      boolean recentLoad = false;
      if (showingTrackInfo || gettingTrackInfo) {
          recentLoad = true;
      }

      // The max age is 0 when a track info dialog was showing or being fetched. Otherwise it is
      // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
      loadPlaylist(recentLoad ? 0 : 1000 * 60 * 60 * 24);
    }

    // Makes the hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, adLayout);

    // Stores the display rotation in displayRotation.
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 asks applyThemeColor to derive the color from the toolbar theme. onToolbarSwatchReady
    // applies it again with a real accent later.
    applyThemeColor(-1);
  }

  /**
   * Dialog 2 holds the track info layout. It is created once, and onPrepareDialog refills it each
   * time it is shown. Dialog 3 is the progress shown during a lookup. Cancelling it stops the
   * lookup and removes the dialog so a fresh one is built next time. Both buttons of dialog 2
   * clear showingTrackInfo.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case 2:
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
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
      case 3:
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        return dialog;
    }
    return super.onCreateDialog(id);
  }

  /**
   * The share action is forced into the toolbar with its icon when shareActionVisible is set. The
   * refresh item is kept only when needRefreshAction is set, and refreshMenuItem is captured so
   * progress requested earlier can start now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();

    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (shareActionVisible) {
      MenuItem shareAction = menu.findItem(R.id.share);
      if (shareAction != null) {
        shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        MenuItem shareItem = shareAction;
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshProgress();
      }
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

    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, adLayout);
  }

  /**
   * Cancels any running lookup, stops the blink timer and drops the service reference. Unbinding
   * has already happened in onStop.
   */
  @Override
  protected void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;

    if (blinkTimer != null) {
      blinkTimer.stop();
    }

    audioService = null;

    super.onDestroy();
  }

  /**
   * Items marked handled return true at once. Unhandled items, including the two shuffle items
   * that change the mode but leave handled false, go on to the superclass, whose result is
   * returned.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        saveListPosition();
        refreshPlaylist();

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Refresh", "Radio78590");
        handled = true;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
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
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      // Prefers the service's now-playing text, unless it is the no-track placeholder, and appends
      // the uri for a remote item. Without a service track, it describes the local playlist's
      // current item. If both give nothing, it falls back to a generic message naming the app.
      case R.id.share:
        String msg = "";
        if (audioService != null && audioService.hasTrack()) {
          String text = audioService.getNowPlayingText();
          if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
            msg = getString(R.string.listening_to, text);
          }

          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
              if (msg.length() > 0) {
                  msg += " ";
              }
              msg += currentItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem audioItem = playlist.getCurrentItem();

          msg = buildListeningText(audioItem);
        }

        if (msg.length() == 0) {
          msg = getString(R.string.listening_to, AppNames.getName(this, appNameResId));
        }

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
        startActivity(shareIntent);

        handled = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }

        handled = true;
        break;
      default:
        break;
    }

    if (!handled) {
      // Let the superclass handle unrecognized actions
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
    }
    else {
      return true;
    }

    return false;
  }

  /**
   * Saves the list scroll position and the playback index on every pause, and clears the retain
   * flag set by onRetainCustomNonConfigurationInstance.
   */
  @Override
  protected void onPause() {
    super.onPause();
    saveListPosition();
    retainingInstance = false;
  }

  /**
   * For dialog 2, the fields are copied into the view. Artist, album, year, stream info and
   * description each show their heading, divider and text only when the string is non-empty, and
   * otherwise hide all three. For dialog 3, this is where the lookup starts.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (tv != null) {
          String text;
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            text = trackInfoTitle;
          }
          else {
            text = getString(R.string.track_has_no_title);
          }

          tv.setText(text);
        }

        View headingView = trackInfoView.findViewById(R.id.artist_heading);
        View lineView = trackInfoView.findViewById(R.id.artist_line);
        tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoArtist);
            tv.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }

        headingView = trackInfoView.findViewById(R.id.album_heading);
        lineView = trackInfoView.findViewById(R.id.album_line);
        tv = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoAlbum);
            tv.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }

        headingView = trackInfoView.findViewById(R.id.year_heading);
        lineView = trackInfoView.findViewById(R.id.year_line);
        tv = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoYear);
            tv.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }

        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
        tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoShoutcast);
            tv.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }

        headingView = trackInfoView.findViewById(R.id.description_heading);
        lineView = trackInfoView.findViewById(R.id.description_line);
        tv = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoDescription);
            tv.setVisibility(View.VISIBLE);

            // The scroll is posted so it runs after the dialog lays out the new text. Scrolling
            // earlier would be limited by the old content height.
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
        }
        else {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }

      }
    }
    else if (id == 3) {
      // Chooses a lookup by item kind. For a live stream, StreamInfoTask2 runs when
      // hasChangedTrackInfo is true. Otherwise an empty StreamInfo is shown at once. An asset
      // reads its tags from an asset file descriptor, and anything else goes through
      // StreamInfoTask on the uri. Every route ends in showTrackInfoDialog or onTrackInfo, which
      // remove dialog 3 and show dialog 2.
      final AudioItem item = trackInfoItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          if (hasChangedTrackInfo(item.uri)) {
            trackInfoItem = item;

            StreamInfoTask2.LoadListener listener = new StreamInfoTask2.LoadListener() {
              @Override
              public void onLoaded(StreamInfo result) {
                showTrackInfoDialog(item, result);
              }
            };

            StreamInfoTask2 mediaFetcher = new StreamInfoTask2(listener);
            trackInfoTask = mediaFetcher;
            mediaFetcher.execute(item.uri);
            return;
          }

          showTrackInfoDialog(item, StreamInfo.empty());
          return;
        }

        trackInfoItem = item;

        TrackInfoCallback listener = new TrackInfoCallback() {
          @Override
          public void onTrackInfo(TrackInfo result) {
            // With no tag data, this falls back to the stream-info dialog with an empty result,
            // which shows only the title and description.
            if (result == null) {
              showTrackInfoDialog(item, StreamInfo.empty());
              return;
            }
            // The file's tags fill artist, album and year.
            trackInfoTask = null;
            trackInfoItem = null;
            removeDialog(3);
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
            trackInfoArtist = result.artist;
            trackInfoAlbum = result.album;
            trackInfoYear = result.year;
            trackInfoDescription = item.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(2);
          }
        };

        if (item.isAsset()) {
          AssetInfoTask assetInfoLoader = new AssetInfoTask(listener);
          trackInfoTask = assetInfoLoader;

          try {
            String path = item.uri;
            // Asset paths are relative to the playlist folder. For example, folder "music" and uri
            // "a.mp3" give "music/a.mp3", while a null or empty folder leaves the uri unchanged.
            String folder = playlist != null ? playlist.folder : null;
            if (folder != null && !"".equals(folder)) {
              path = folder + "/" + path;
            }
            assetInfoLoader.execute(getAssets().openFd(path));
            return;
          }
          catch (IOException e) {
            e.printStackTrace();
            trackInfoTask = null;
            trackInfoItem = null;

            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public void run() {
                  removeDialog(3);
                  Toast.makeText(Radio78590.this, R.string.track_has_no_info, Toast.LENGTH_SHORT).show();
                }
              });
            }
            return;
          }
        }

        StreamInfoTask channelLoader = new StreamInfoTask(listener);
        trackInfoTask = channelLoader;
        channelLoader.execute(item.uri);
        return;
      }

      // No item to look up, for example after a restore without one. The progress dialog is
      // removed and a toast is shown, the same way as for a failed asset.
      if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            removeDialog(3);
            Toast.makeText(Radio78590.this, R.string.track_has_no_info, Toast.LENGTH_SHORT).show();
          }
        });
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Outcome of the storage permission request for a sound. Empty grant results mean the request
   * was cancelled. The pending pair is cleared in every case, including codes passed on to the
   * superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case RINGTONE_PERMISSION_REQUEST_CODE:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case ALARM_SOUND_PERMISSION_REQUEST_CODE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingPermissionRequest = -1;
    pendingPermissionTrack = -1;
  }

  /**
   * Only expandable playlists are refreshed. A stored EXPANDED status triggers a new expansion.
   * SAVED reloads the saved file with a max age of 86,400,000 ms, one day. Other statuses do
   * nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.refresh();

      PlaylistStatus status = Radio78590_PlaylistManager.getStoredStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        refreshPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(1000 * 60 * 60 * 24);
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
    // Marks that the activity is being recreated for a configuration change. onPause clears the
    // flag again.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * trackInfoItem is written only while a lookup is pending, so its presence on restore marks a
   * lookup to resume. The dialog's current scroll offset is read from the live view so the
   * description reopens where the user left it.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    outState.putString("LastBad7Html", lastTrackInfoHtml);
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

    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  /**
   * Binds with a START intent and the stream player type. BIND_AUTO_CREATE creates the service if
   * it is not running. Each receiver is registered only while its field is null, and onStop
   * unregisters it and nulls the field again, so a start-stop pair registers each receiver once.
   * The controls are refreshed at the end, which has no effect until the service is connected.
   */
  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !serviceBindRequested) {
      serviceBindRequested = true;
      Intent intent = new Intent("com.mivorio.dev288282.app408032.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      // Intent filter to receive broadcasts from the audio service
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev288282.app408032.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }

    if (setRingtoneReceiver == null) {
      // Intent filter to receive broadcasts from the ringtone service
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev288282.app408032.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      // Intent filter to receive broadcasts from the playlist manager
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev288282.app408032.Radio78590.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.mivorio.dev288282.app408032.Radio78590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev288282.app408032.Radio78590.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.dev288282.app408032.Radio78590.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev288282.app408032.Radio78590.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }

    updateNowPlayingUi();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Saving is skipped while the manager is already saving or expanding.
    if (playlistExpandable) {
      if (!Radio78590_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Resetting both flags lets the next onStart bind again. audioService itself keeps its
    // reference here.
    if (serviceBound) {
      unbindService(audioServiceConnection);
      serviceBound = false;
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

    // Stops the position polling loop, then drops the cached title view and seek bar so they are
    // looked up again after restart.
    if (timeCurrentView != null) {
      timeCurrentView.removeCallbacks(progressUpdater);
    }

    trackTitleView = null;
    seekBar = null;
    hideRefreshProgress();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * A base color of -1 leaves the control bar's background unchanged. The accent goes to
   * applyThemeColor, where -1 means derive the color from the toolbar theme.
   */
  @Override
  protected void onToolbarSwatchReady(int baseColor, int accentColor) {
    if (baseColor != -1) {
      toolbarColor = baseColor;
      LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(toolbarColor);
      }
    }

    applyThemeColor(accentColor);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  private static String getEventName() {
    // Yields "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Handles the playlist manager's results. LOADED and EXPANDED replace the local playlist with
   * the manager's current one, force the default repeat mode, keep the current shuffle mode, pass
   * the playlist to the service and rebind the adapter. LOADED also saves, refreshes the controls
   * and restarts the blink on pause. EXPANDED and expansion errors end the refresh progress.
   * NOT_LOADED starts an expansion from resources.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev288282.app408032.Radio78590.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        boolean resync = false;
        if (audioService != null) {
          // Decided against the old local playlist, before it is replaced. It is true when the
          // service has no playlist or holds one matching the old list.
          if (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) {
            resync = true;
          }
        }

        // Restore the playlist
        Playlist.RepeatMode repeatMode = RepeatModeDefault();
        Playlist.ShuffleMode playOrder = getPlaybackMode();
        Playlist newPlaylist = Radio78590_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = playOrder;

          // Hands the new playlist to the service while keeping the service's current track
          // selected. The resync branch below sets the playlist again when resync was decided
          // true.
          syncServicePlaylist(playlist);

          refreshAdapter();
          savePlaylist();
          if (resync) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
          }
          updateNowPlayingUi();

          if (audioService != null) {
            if (isPlayingThisPlaylist()) {
              if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                  blinkTimer.start();
                }
              }
            }
          }
        }
      }
      else if ("com.mivorio.dev288282.app408032.Radio78590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved playlist yet; expand the playlist
        refreshPlaylist();
      }
      else if ("com.mivorio.dev288282.app408032.Radio78590.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean resync = false;
        if (audioService != null) {
          if (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) {
            resync = true;
          }
        }

        // Restore the playlist
        Playlist.RepeatMode repeatMode = RepeatModeDefault();
        Playlist.ShuffleMode playOrder = getPlaybackMode();
        Playlist newPlaylist = Radio78590_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = playOrder;

          syncServicePlaylist(playlist);

          refreshAdapter();
          if (resync) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
          }
        }
        hideRefreshProgress();
      }
      else if ("com.mivorio.dev288282.app408032.Radio78590.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.mivorio.dev288282.app408032.Radio78590.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS");
        if (status != null) {
          // valueOf throws IllegalArgumentException for a status name that is not a constant of
          // PlaylistStatus.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            case ERROR_EXPANDING:
              hideRefreshProgress();
              break;
            case ERROR_LOADING:
              break;
            case ERROR_SAVING:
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
      }
      else if ("com.mivorio.dev288282.app408032.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Mirrors AudioService broadcasts into the controls, but only while the service is playing this
   * playlist. STATE_CHANGED sets the buttons, blink, seek bar and title for each state, then
   * redraws the list so row indicators follow. POSITION_CHANGED updates the seek bar and time.
   * NOW_PLAYING_TEXT_CHANGED replaces empty text with the no-track placeholder. ERROR shows the
   * message as the title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingThisPlaylist()) {
        return;
      }

      if ("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED".equals(action)) {
          String stateValue = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.STATE");
          intent.getIntExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", 0);
          AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
          switch (state) {
            case Playing:
              updateNowPlayingUi();
              updatePlayPauseButtons(true);
              if (blinkTimer != null && timeCurrentView != null) {
                blinkTimer.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
              break;
            case Preparing:
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }
              updatePlayPauseButtons(true);
              if (blinkTimer != null && timeCurrentView != null) {
                blinkTimer.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setTimeText("0:00");
              break;
            case Paused:
              updatePlayPauseButtons(false);
              if (blinkTimer != null) {
                blinkTimer.start();
              }
              break;
            case Stopped:
              // onStop nulls seekBar, so it is looked up again here before being reset.
              if (seekBar == null) {
                seekBar = (SeekBar)findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setTimeText("0:00");
              updatePlayPauseButtons(false);
              if (blinkTimer != null && timeCurrentView != null) {
                blinkTimer.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
              // If there's an error message currently set, reset the track title to empty.
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
              break;
          }

          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else if ("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            int position = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          }
          else {
            int position = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
            setTimeText(TimeFormatter.format(position));
          }
        }
        else if ("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String text = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.NOW_PLAYING_TEXT");
          if (text == null || text.length() == 0) {
            text = getString(R.string.no_track);
          }
          else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              text = "";
            }
          }

          setTrackTitle(text);
        }
        else if ("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED".equals(action)) {
        }
        else if ("com.mivorio.dev288282.app408032.broadcast.ERROR".equals(action)) {
          String message = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.ERROR_MESSAGE");
          if (message != null) {
            setTrackTitle(message);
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
   * Builds the share sentence for one item. Artist, album and year are joined by commas inside
   * parentheses. For example, title "Song", artist "A", no album and year "1999" give "Song (A,
   * 1999)". Remote items append a space and the uri. An item without a title falls back to its
   * uri. The text is always wrapped in the listening_to string, even when it is empty.
   */
  private String buildListeningText(AudioItem audioItem) {
    String text = "";
    if (audioItem != null) {
      if (audioItem.title != null && audioItem.title.length() > 0) {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String track = audioItem.year;

        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasTrack = track != null && track.length() > 0;

        text = audioItem.title;
        if (hasArtist || hasAlbum || hasTrack) {
          text += " (";
          if (hasArtist) {
            text += artist;
            if (hasAlbum) {
              text += ", " + album;
            }
            if (hasTrack) {
              text += ", " + track;
            }
          }
          else if (hasAlbum) {
            text += album;
            if (hasTrack) {
              text += ", " + track;
            }
          }
          else {
            if (hasTrack) {
              text += track;
            }
          }
          text += ")";
        }

        if (audioItem.isRemote()) {
          if (text.length() > 0) {
            text += " ";
          }
          text += audioItem.uri;
        }
      }
      else {
        if (audioItem.uri != null && audioItem.uri.length() > 0) {
          text = audioItem.uri;
        }
      }
    }

    return getString(R.string.listening_to, text);
  }

  /**
   * Below Android M (API 23) there is no runtime write-settings permission, so this reports true.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    else {
      return true;
    }
  }

  /**
   * Reports a telephony device unless TelephonyManager says PHONE_TYPE_NONE. When no
   * TelephonyManager is available, it counts as having one.
   */
  private boolean hasPhoneService() {
    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (manager != null) {
      if (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
        return true;
      }
      return false;
    }

    return true;
  }

  /**
   * Asks the manager to load the saved playlist file no older than startupMillis. The outcome
   * arrives as a LOADED, NOT_LOADED or ERROR broadcast.
   */
  private void loadPlaylist(long startupMillis) {
    Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio78590.PlaylistManager.action.LOAD", null, this, Radio78590_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio78590_playlist.json");
    intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS", startupMillis);
    startService(intent);
  }

  /**
   * True only for a non-null value that differs from lastTrackInfoHtml. A null value gives false.
   */
  private boolean hasChangedTrackInfo(String html) {
    return html != null && !html.equals(lastTrackInfoHtml);
  }

  /**
   * True only when the cache service is available, the name is non-empty and the file exists at
   * the path the cache service maps it to.
   */
  private boolean isCachedFileAvailable(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getCachedPath(fileName)).exists();
  }

  // Hands the new playlist to the service, keeping the service's current track selected
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Without a service or a new playlist, nothing happens. When the service holds no playlist,
    // the new one is handed over as is.
    if (audioService != null && newPlaylist != null) {
      Playlist oldPlaylist = audioService.getPlaylist();
      if (oldPlaylist != null) {
        Playlist.prepare();
        // The index is remapped only when the service holds a different object than
        // newPlaylist. If the service's list is not the same playlist at all, the method
        // returns without handing anything over, so another list keeps playing untouched.
        if (oldPlaylist != newPlaylist) {
          if (!oldPlaylist.matches(newPlaylist)) {
            return;
          }

          // The old index is kept only if it still points at the service's current item. Otherwise
          // the service's item is searched in the new list, first as an item and then by uri. For
          // example, if the playing item moved from index 3 to 5, indexOf returns 5. An index that
          // is invalid in the new list leaves its current index unchanged.
          int position = oldPlaylist.getCurrentIndex();
          if (position == -1 || !AudioItem.areSame(oldPlaylist.getItem(position), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              position = newPlaylist.indexOf(currentItem);
              if (position == -1) {
                position = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else {
              position = -1;
            }
          }
          if (newPlaylist.isValidIndex(position)) {
            newPlaylist.setCurrentIndex(position);
          }
        }

        // Copies the service's state so row indicators in the new list show the right playing or
        // paused status.
        newPlaylist.playbackState = audioService.getState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
    }
  }

  /**
   * Sets themeColor from the argument, or for -1 from the toolbar theme's text color. If no
   * toolbar theme is found, the previous themeColor stays. The accent is taken from the themed
   * context, with themeColor as the fallback. Only themeColor is applied, to the play, pause and
   * stop icons and to the title and time texts.
   */
  private void applyThemeColor(int color) {
    if (color == -1) {
      int themeResId = ThemeUtils.getThemeResId(
          this,
          R.attr.toolbar_theme
      );

      if (themeResId != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
        themeColor = color;
      }
    }
    else {
      themeColor = color;
    }

    themeAccentColor = themeColor;

    int themeResId = ThemeUtils.getThemeResId(
        this,
        R.attr.toolbar_theme
    );

    if (themeResId != 0) {
      themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), themeColor);
    }

    ImageView playIcon = (ImageView) findViewById(R.id.play);
    if (playIcon != null) {
      playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
    if (pauseIcon != null) {
      pauseIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(themeColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(themeColor);
    }

    ImageView stopIcon = (ImageView) findViewById(R.id.stop);
    if (stopIcon != null) {
      stopIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Stores the pending pair, then explains the request in a dialog. OK opens the system
   * write-settings page for this package and returns through onActivityResult. Cancel, any other
   * button or dismissing the dialog clears the pair.
   */
  private void requestSettingsPermission(final int requestCode, final int trackNumber) {
    pendingPermissionRequest = requestCode;
    pendingPermissionTrack = trackNumber;

    showPermissionDialog(
      getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                  case DialogInterface.BUTTON_POSITIVE: {
                      Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                      intent.setData(Uri.parse("package:com.mivorio.dev288282.app408032"));
                      startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                      break;
                  }
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                      pendingPermissionRequest = -1;
                      pendingPermissionTrack = -1;
                      break;
              }
          }
      },
      new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
              pendingPermissionRequest = -1;
              pendingPermissionTrack = -1;
          }
      });
  }

  /**
   * Applies the mode to the service, to the local playlist and to the audio preferences under
   * REPEAT_MODE. commit writes synchronously. A toast shows only when a message is given, so
   * options-menu choices that pass null change the mode silently.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    // Display message if available
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Sets the mode on both the local playlist and the service's playlist, which may be the same
   * object. The name is stored under PLAYLIST_MODE and a toast shows when a message is given.
   */
  private void setShuffleMode(Playlist.ShuffleMode playOrder, String message) {
    if (playlist != null) {
      playlist.shuffleMode = playOrder;
    }

    Playlist oldPlaylist = null;
    if (audioService != null) {
      oldPlaylist = audioService.getPlaylist();
    }

    if (oldPlaylist != null) {
      oldPlaylist.shuffleMode = playOrder;
    }

    // Save the value
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", playOrder.name());
        editor.commit();
      }
    }

    // Display message if available
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Shared ending for stream lookups. The lookup state is cleared at once. The dialog swap is
   * posted to the handler, where the progress dialog is removed, the fields are filled and the
   * info dialog is shown. For streams, artist, album and year are always blank and stream
   * statistics go in the shoutcast field.
   */
  private void showTrackInfoDialog(final AudioItem item, final StreamInfo result) {
    trackInfoTask = null;
    trackInfoItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);

          String text;
          // The result is compared with StreamInfo.empty() by reference. A non-zero status reads
          // as online, and each metadata line ends with the platform line separator.
          if (result != null && result != StreamInfo.empty()) {
              String lineSeparator = System.getProperty("line.separator");

              // For example, item title "Station" and song "Tune" give "Station", two line
              // separators, then "Tune". With an empty song title, only the item title is used.
              if (result.getSongTitle().length() > 0) {
                  trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
              } else {
                  trackInfoTitle = item.title;
              }

              text = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
              text += lineSeparator;

              text += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
              text += lineSeparator;

              text += getString(R.string.metadata_peak_listeners, result.peakListeners);
              text += lineSeparator;

              text += getString(R.string.metadata_max_listeners, result.maxListeners);
              text += lineSeparator;

              text += getString(R.string.metadata_bitrate, result.bitrate);
          }
          else {
              trackInfoTitle = item.title;
              text = "";
          }

          trackInfoShoutcast = text;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;

          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(2);

          hasChangedTrackInfo(item.uri);
          }
      });
    }
  }

  /**
   * The same listener receives both the OK and Cancel buttons and branches on which button was
   * pressed. A separate listener handles dismissal without a button.
   */
  private void showPermissionDialog(
      String msg,
      DialogInterface.OnClickListener msbackListener,
      DialogInterface.OnCancelListener cancelListener
  ) {
    new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, msbackListener).setNegativeButton(android.R.string.cancel, msbackListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Checks in order that external storage is mounted, that there is a playlist, that the index is
   * valid, that the item is not a live stream, and for the ringtone type that the device has
   * telephony. Each failed check shows its own toast. If all pass, SetRingtoneService receives the
   * item, the playlist folder and the sound type, and its result is broadcast to
   * SetRingtoneReceiver.
   */
  private void setRingtone(int trackNumber, int ringtoneType) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        // Get the AudioItem
        AudioItem item = null;
        if (playlist.isValidIndex(trackNumber)) {
          item = playlist.getItem(trackNumber);
        }
        if (item != null) {
            if (!item.type.isLiveStream()) {
                if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                    // Copy the file to the location for setting ringtones
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setRingtoneIntent);
                }
                else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            }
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
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Records the pending pair first, so the permission callbacks know what to resume. Without
   * storage permission, either a rationale dialog asks before requesting, or the request goes out
   * directly, with the sound code as the request code. The result arrives in
   * onRequestPermissionsResult. With the permission already granted, the sound is applied now and
   * the pair is cleared.
   */
  private void setSoundWithPermission(int permissionType, int trackNumber) {
    pendingPermissionRequest = permissionType;
    pendingPermissionTrack = trackNumber;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE: {
                    ActivityCompat.requestPermissions(
                        Radio78590.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionRequest
                    );
                    break;
                  }
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
              }
            });
      }
      else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(
            this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            permissionType
        );
      }
    }
    else {
      switch (permissionType) {
        case RINGTONE_PERMISSION_REQUEST_CODE:
          setRingtone(trackNumber, RingtoneManager.TYPE_RINGTONE);
          break;
        case NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE:
          setRingtone(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case ALARM_SOUND_PERMISSION_REQUEST_CODE:
          setRingtone(trackNumber, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }

      pendingPermissionRequest = -1;
      pendingPermissionTrack = -1;
    }
  }

  /**
   * Finds the time label lazily and does nothing if the layout has none.
   */
  private void setTimeText(String position) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }

    if (timeCurrentView != null) {
      timeCurrentView.setText(position);
    }
  }

  private void setTrackTitle(String title) {
    // statusText is recorded even when the view is missing, so the text is saved and can be
    // restored later.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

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

  /**
   * Maps a RingtoneManager type to its display name. Any other value throws, but setRingtone, its
   * only caller, passes only the three types listed here.
   */
  private String getSoundTypeName(int soundType) {
    int soundResId;
    switch (soundType) {
      case RingtoneManager.TYPE_ALARM:
        soundResId = R.string.alarm_sound;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        soundResId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_RINGTONE:
        soundResId = R.string.ringtone;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }

    return getString(soundResId);
  }

  /**
   * Pause is shown only when playing and the service is on this playlist. Otherwise Play is shown,
   * so when both buttons exist exactly one is visible.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean showPause = playing && isPlayingThisPlaylist();

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Installs a bare playlist with path, modes and owner as the manager's current playlist. It then
   * asks the manager to expand it from the four resource arrays and save the result to the
   * playlist file. The result comes back as PLAYLIST_EXPANDED or ERROR, and the refresh progress
   * starts right away.
   */
  private void refreshPlaylist() {
    android.content.Intent playlistIntent = new android.content.Intent(
            "com.mivorio.dev288282.app408032.Radio78590.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Radio78590_PlaylistManager.class
    );

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio78590/radio_playlist_408032_288282_78590";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getPlaybackMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.ownerClassName = getClass().getName();
    Radio78590_PlaylistManager.setCurrentPlaylist(expander.build());

    playlistIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID", R.array.Radio78590_track_files);
    playlistIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio78590_track_titles);
    playlistIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio78590_track_descriptions);
    playlistIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio78590_track_types);

    playlistIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio78590_playlist.json");
    playlistIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(playlistIntent);
    showRefreshProgress();
  }

  /**
   * Collapses the refresh action and clears any deferred start, so a later menu rebuild does not
   * restart the progress.
   */
  private void hideRefreshProgress() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * The title is rewritten only while trackTitleView is null. playTrack and onStop clear that
   * view, so the title refreshes after those calls. The polling loop is removed before being
   * posted again so two loops never run at once.
   */
  private void updateNowPlayingUi() {
    // Synchronize the now-playing controls; only possible when the service is playing this playlist
    if (audioService != null) {
      if (isPlayingThisPlaylist()) {
        if (audioService.hasTrack()) {
          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          int position = audioService.getPosition();
          if (position != -1) {
            setTimeText(TimeFormatter.format(position));
          }
          else {
            setTimeText("0:00");
          }

          if (audioService.isPlaying()) {
              if (timeCurrentView != null) {
                  timeCurrentView.removeCallbacks(progressUpdater);
                  timeCurrentView.postDelayed(progressUpdater, 1000);
              }
          }
        }
        else {
          setTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
        }
    }
  }

  /**
   * Selects the index locally and takes the item from the adapter. Nothing is played when the
   * adapter has no item there or no service reference exists. When the reference survives an
   * unbind from onStop, the play intent is also used to bind again. Otherwise the controls refresh
   * at once.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = adapter.getItem(trackIndex);
    }

    if (item != null) {
      if (audioService != null) {
          audioService.setPlaylist(playlist);
        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
        audioService.setAutoStart(false);

          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", trackIndex);
          startService(intent);

          // Forces updateNowPlayingUi to rewrite the title for the new track.
          trackTitleView = null;

          if (!serviceBound) {
              serviceBindRequested = true;
              bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
          } else {
              updateNowPlayingUi();
          }
      }
    }

  }

  /**
   * Stores the first fully visible row under listIndex, using 0 when none is fully visible, and
   * refreshAdapter scrolls back to it. The playlist's playback state and current index are stored
   * alongside. commit writes synchronously.
   */
  private void saveListPosition() {
    if (layoutManager != null) {
      int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisiblePosition == -1) {
        firstVisiblePosition = 0;
      }

      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisiblePosition);

          if (playlist != null) {
            // Save the playlist's current position.
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  /**
   * The manager reads the playlist from its static holder, so setCurrentPlaylist must run before
   * the SAVE intent is started.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio78590.PlaylistManager.action.SAVE", null, this, Radio78590_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio78590_playlist.json");

    Radio78590_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Background pass over the playlist that reconciles cache records with the files on disk and the
   * service's playback. It reads everything through activity, which must be assigned before
   * execute. It returns true when any record changed, and onPostExecute then redraws the list.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    Radio78590 activity;

    @Override
    protected void onCancelled() {

    }

    @Override
    protected Boolean doInBackground(Void... unused) {
      boolean needUpdate = false;

      if (activity.playlist != null && activity.audioCacheService != null) {
        boolean hasNetwork = NetworkState.isConnected();
        boolean hasWifi = NetworkState.isWifi();

        if (activity.audioService != null) {
          // Synchronize playing and paused cache entries to match the service
          boolean inCurrentList = activity.playlist.matches(activity.audioService.getPlaylist());
          // When the service plays another list, an empty item stands in for the current one
          // during comparisons.
          AudioItem nowPlayingItem = inCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();

          int size = activity.playlist.size();
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String filePath = item.uri;
              boolean isCurrentTrack = item.isSameAs(nowPlayingItem);

              if (activity.audioCacheService.isTracked(filePath)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(filePath);
                // A downloaded flag is cleared unless there is a network and the cached file
                // exists. A record in DOWNLOADED state without the flag either gains the flag
                // under the same test or falls back to NONE.
                if (cacheItem.downloaded) {
                  if (!(hasNetwork && activity.isCachedFileAvailable(cacheItem.fileName))) {
                    activity.audioCacheService.setDownloaded(filePath, false);
                    needUpdate = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (hasNetwork && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.audioCacheService.setDownloaded(filePath, true);
                  }
                  else {
                    activity.audioCacheService.setStatus(filePath, CacheItem.CacheState.NONE);
                  }
                  needUpdate = true;
                }

                CacheItem.CacheState cacheState = cacheItem.state;

                // On Wi-Fi, queued downloadable non-live tracks start downloading. Otherwise, a
                // record marked playing or streaming that is not the service's current track is
                // set to STOPPED.
                if (hasWifi && cacheState == CacheItem.CacheState.QUEUED) {
                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                        activity.audioCacheService.download(item.uri);
                    }
                }
                else {
                    if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                        if (!inCurrentList || !isCurrentTrack) {
                            activity.audioCacheService.setStatus(filePath, CacheItem.CacheState.STOPPED);
                            needUpdate = true;
                        }
                    }
                }
              }

              // The service's current track is marked STREAMING, PLAYING or PAUSED to match the
              // service. In any other state the record is left as is and needUpdate is not set.
              if (inCurrentList && isCurrentTrack) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setStatus(filePath, CacheItem.CacheState.STREAMING);
                  }
                  else {
                    activity.audioCacheService.setStatus(filePath, CacheItem.CacheState.PLAYING);
                  }
                }
                else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setStatus(filePath, CacheItem.CacheState.PAUSED);
                }
                else {
                  continue;
                }
                needUpdate = true;
              }
            }
          }
        }
        else {
          // Without a service, only the download flags and DOWNLOADED states are reconciled.
          int size = activity.playlist.size();
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String filePath = item.uri;
              if (activity.audioCacheService.isTracked(filePath)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(filePath);
                if (cacheItem.downloaded) {
                  if (!(hasNetwork && activity.isCachedFileAvailable(cacheItem.fileName))) {
                    activity.audioCacheService.setDownloaded(filePath, false);
                    needUpdate = true;
                  }
                }
                else {
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    if (hasNetwork && activity.isCachedFileAvailable(cacheItem.fileName)) {
                      activity.audioCacheService.setDownloaded(filePath, true);
                    }
                    else {
                      activity.audioCacheService.setStatus(filePath, CacheItem.CacheState.NONE);
                    }

                    needUpdate = true;
                  }
                }
              }
            }
          }
        }
      }

      return new Boolean(needUpdate);
    }

    @Override
    protected void onPostExecute(Boolean needUpdate) {
      // The list redraws only if the task was not cancelled and some record changed.
      if (!isCancelled()) {
        if (needUpdate) {
          if (activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
    }
  }

  /**
   * Display rotation captured in onCreate, or -1 before that.
   */
  private int displayRotation = -1;

  /**
   * Attaches the adapter the first time, with this activity as the click and menu listener, and
   * later only swaps its playlist. It then restores the saved scroll row. With a service present,
   * it handles a pending autoplay or resume. It plays only when the service is stopped, or paused
   * on a different playlist, so playback of this list is never restarted. autoPlayTrack is
   * consumed even when nothing plays.
   */
  private void refreshAdapter() {
    if (recyclerView == null) {
      return;
    }

    RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
    if (recyclerAdapter == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio78590));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // Restore the last viewed list position
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      int selectedIndex = preferences.getInt("listIndex", 0);

      if (layoutManager != null) {
        layoutManager.scrollToPosition(selectedIndex);
      }
    }

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean inCurrentList = playlist.matches(audioService.getPlaylist());

        boolean stopped = audioService.isStopped();
        if (stopped || (audioService.isPaused() && !inCurrentList)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else {
        // Without a pending resume, this returns early, leaving resumePending untouched.
        if (!resumePending) {
          return;
        }

        boolean inCurrentList = playlist.matches(audioService.getPlaylist());

        boolean stopped = audioService.isStopped();
        if (stopped || (audioService.isPaused() && !inCurrentList)) {
          playTrack(0);
        }
      }

      resumePending = false;
    }
  }

  /**
   * Takes the local playlist's mode, otherwise the service's, otherwise SEQUENTIAL.
   */
  private Playlist.ShuffleMode getPlaybackMode() {
      Playlist.ShuffleMode playOrder = null;
      if (playOrder == null) {
          if (playlist != null) {
              playOrder = playlist.shuffleMode;
          }
          else {
              if (audioService != null) {
                  playOrder = audioService.getShuffleMode();
              }
              else {
                  playOrder = Playlist.ShuffleMode.SEQUENTIAL;
              }
          }
      }
    return playOrder;
  }

  /**
   * Preferences file shared with the repeat and shuffle settings written by setRepeatMode and
   * setShuffleMode.
   */
  private SharedPreferences getAudioPreferences() {
    return getSharedPreferences("com.mivorio.dev288282.app408032.AudioActivity", MODE_PRIVATE);
  }

  /**
   * True when the service and a local playlist exist and the local playlist matches the service's.
   * Whether anything is actually playing is not checked.
   */
  private boolean isPlayingThisPlaylist() {
    return (
        audioService != null &&
        playlist != null &&
            playlist.matches(audioService.getPlaylist())
    );
  }

  /**
   * Expands the refresh action now if it exists. Otherwise it sets startProgressWhenReady so
   * onCreateOptionsMenu starts the progress once the item exists.
   */
  private void showRefreshProgress() {
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    }
    else {
      startProgressWhenReady = true;
    }
  }
}
