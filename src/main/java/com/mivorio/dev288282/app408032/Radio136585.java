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

public class Radio136585 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.OnTrackMenuListener {
  private static boolean sEnabled = true;
  /**
   * One checker shared by every instance; isParentReachable passes it this activity and the string
   * "material" and returns its answer.
   */
  private static ParentChecker parentChecker = new ParentChecker();

  /**
   * Kept so refreshList can scroll back to the saved "listIndex" row and savePosition can read the
   * first fully visible row.
   */
  protected LinearLayoutManager layoutManager;
  protected RecyclerView recyclerView;

  /**
   * Ringtone request held while a permission prompt or the system settings screen is open; -1
   * means nothing is pending. Type 1 is ringtone, 2 notification and 3 alarm, and the type also
   * serves as the permission request code.
   */
  private int pendingType = -1;
  private int pendingIndex = -1;

  private PlayerType playerType = PlayerType.STREAM;

  /**
   * One Toast reused by showToast, so a new message sets the text of that Toast and shows it
   * again.
   */
  private Toast toast = null;

  /**
   * Tint for the play, pause and stop icons and the title and time text until applyTheme replaces
   * it with a themed or toolbar swatch color.
   */
  private int accentColor = 0xdfffffff;

  private int accentColor2 = 0xdfffffff;

  /**
   * serviceBinding is set as soon as bindService is called, so a second onStart before the
   * connection arrives does not bind again; onStop clears both flags after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;

  /**
   * The context menu adds the ringtone, notification and alarm entries, and onContextItemSelected
   * acts on them, only when these flags are true; as set here only the share entry is offered.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;

  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;

  /**
   * Taken from the binder in onServiceConnected and set to null in onDestroy; each use checks for
   * null, because broadcasts, clicks and menu callbacks can arrive before the connection.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  private CacheLoader cacheBinding;
  private boolean cacheBound;
  /**
   * Set only by cacheConnection; when it is null, the download, stream and delete actions start
   * AudioCacheService with an intent instead of calling it.
   */
  private AudioCacheService audioCacheService;
  private boolean blinkVisible = false;

  /**
   * Local broadcasts stay inside this process, and onStart and onStop register and unregister the
   * three receivers on this instance.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * Content of the track info dialog. It is written by the loader callbacks and saved in
   * onSaveInstanceState, so onCreate can restore it and onPrepareDialog can refill the dialog
   * after recreation.
   */
  private View trackInfoView;
  int trackInfoScrollY;
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  AudioItem gettingTrackItem;
  TrackInfoTask infoLoader;
  private CacheSyncTask cacheSyncTask;
  /**
   * URI of the last item whose info lookup failed; isNewHtml compares against it so a live stream
   * that just failed is not fetched again. volatile makes writes from the loader callbacks visible
   * to every thread that reads it.
   */
  volatile String lastBadHtml;

  /**
   * Created with the activity, so it posts onto that thread's looper; loader callbacks use it to
   * remove the progress dialog and show toasts.
   */
  private final Handler handler = new Handler();
  private int rotation = -1;

  private Playlist playlist;
  /**
   * Row to play on a fresh launch, read from the "AutoPlayTrack" extra; -1 means none.
   * onServiceConnected or refreshList consumes it and resets it to -1.
   */
  private int autoPlayTrack = -1;

  /**
   * Refresh action found in onCreateOptionsMenu when a refresh is offered; expanding its action
   * view shows progress and collapsing it ends the progress.
   */
  private MenuItem refreshItem;

  /**
   * When true and no autoPlayTrack is set, the first row is played once the service or the list
   * becomes ready; onCreate always starts it as false.
   */
  private boolean pendingAutoPlay;
  private boolean retainingInstance;

  private boolean playlistExpandable;
  private boolean needRefreshAction;
  /**
   * Records a refresh that began before the options menu existed, so onCreateOptionsMenu can show
   * the progress when the refresh item appears.
   */
  private boolean startProgressWhenReady;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  /**
   * Each tick flips the time readout between visible and invisible. It is started when the player
   * pauses on this list, and stopped, with the view made visible, on preparing, playing and
   * stopped.
   */
  private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (timeCurrentView != null) {
        timeCurrentView.setVisibility(blinkVisible ? TextView.VISIBLE : TextView.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  boolean showingTrackInfo;
  private int toolbarColor;
  /**
   * Polls the service position once a second and reposts itself only while the service reports
   * playing, so the loop ends without help when playback pauses or stops. A position of -1 means
   * no position and shows "0:00".
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int dur = audioService.getPosition();
          if (dur != -1) {
            seekBar.setProgress(dur);
            setTimeText(TimeFormatter.format(dur));
          }
          else {
            seekBar.setProgress(dur);
            setTimeText("0:00");
          }
          // Reposted on the seek bar when there is one, otherwise on the time view; updateControls
          // removes pending callbacks before posting, so only one loop runs.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        }
        else {
          int dur = audioService.getPosition();
          if (dur != -1) {
            setTimeText(TimeFormatter.format(dur));
          }
          else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            timeCurrentView.postDelayed(progressRunnable, 1000);
          }
        }
      }
    }
  };

  /**
   * Turns player broadcasts into control updates. Every broadcast is dropped unless this screen's
   * playlist matches the one the service holds, so a player busy with another list does not change
   * this screen.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingThisPlaylist()) return;
      if ("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.STATE");
        intent.getIntExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", 0);
        // Enum.valueOf throws when the STATE extra is missing or is not a PlaybackState name.
        switch (AudioService.PlaybackState.valueOf(state)) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPause(true);
            if (blinkController != null && timeCurrentView != null) {
              blinkController.stop();
              timeCurrentView.setVisibility(TextView.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          // The seek bar is looked up again here because onStop drops the cached reference.
          case Stopped:
            if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            updatePlayPause(false);
            if (blinkController != null && timeCurrentView != null) {
              blinkController.stop();
              timeCurrentView.setVisibility(TextView.VISIBLE);
            }
            // statusText holds the last title set; it is cleared only when it is not already the
            // no-track message, so that message stays on screen after a stop.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          // updateControls writes the time and restarts the progress loop, and the pause button
          // then replaces the play button.
          case Playing:
            updateControls();
            updatePlayPause(true);
            if (blinkController != null && timeCurrentView != null) {
              blinkController.stop();
              timeCurrentView.setVisibility(TextView.VISIBLE);
            }
            break;
          case Paused:
            updatePlayPause(false);
            if (blinkController != null) {
              blinkController.start();
            }
            break;
          default:
            break;
        }
        // Rebinds every row after any state change, so the rows are redrawn with the new playback
        // state.
        RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
        if (listAdapter != null) {
          listAdapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position is read the same way in both branches; without a seek bar only the time
          // text changes.
          int pos = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
          seekBar.setProgress(pos);
          setTimeText(TimeFormatter.format(pos));
        }
        else {
          int pos = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(pos));
        }
      }
      else if ("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String playing = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.NOW_PLAYING_TEXT");
        // An empty or missing text becomes the no-track message. When the service is stopped and
        // the title is not already that message, the title is blanked instead, which matches what
        // the Stopped case does.
        boolean hasText = playing != null && playing.length() != 0;
        if (!hasText) {
          playing = getString(R.string.no_track);
        }
        else if (audioService != null) {
          if (audioService.getState() == AudioService.PlaybackState.Stopped) {
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              playing = "";
            }
          }
        }
        setTrackTitle(playing);
      }
      else if ("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.mivorio.dev288282.app408032.broadcast.ERROR".equals(action)) {
        // A missing error message leaves the current title unchanged.
        String errorMessage = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }

  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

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
   * Receives the outcomes of the load, expand and save requests sent to
   * Radio136585_PlaylistManager. The new list itself is read from the manager's static current
   * playlist, not from the intent.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev288282.app408032.Radio136585.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Worked out before the playlist field is replaced, so it asks whether the service had no
        // list or was on the old one; only then does the service get the new list.
        boolean syncPlayer = audioService != null &&
            (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
        // A loaded list always starts with repeat off; shuffle comes from getShuffleMode, which
        // still sees the old list at this point.
        Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffle = getShuffleMode();
        Playlist newPlaylist = Radio136585_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          // syncPlaylist hands the list to the service when it is bound, then refreshList rebinds
          // the rows and may start a pending auto-play.
          syncPlaylist(playlist);
          refreshList();
          // Writes the loaded list back through the manager so the forced repeat and shuffle modes
          // are stored with it.
          savePlaylist();
          if (syncPlayer) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
          }
          updateControls();
          // The blink only restarts here, after the list has been swapped, because
          // isPlayingThisPlaylist compares the new list with the service's.
          if (audioService != null && isPlayingThisPlaylist() &&
              audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinkController != null) {
              blinkController.start();
            }
          }
        }
      }
      else if ("com.mivorio.dev288282.app408032.Radio136585.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved file could be used, so the list is rebuilt from the resource arrays and saved
        // by the expand request.
        expandPlaylist();
      }
      else if ("com.mivorio.dev288282.app408032.Radio136585.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean syncPlayer = audioService != null &&
            (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
        Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffle = getShuffleMode();
        Playlist newPlaylist = Radio136585_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          syncPlaylist(playlist);
          refreshList();
          if (syncPlayer) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
          }
        }
        // Runs even when the manager has no playlist, so the refresh progress always ends on this
        // broadcast.
        endRefresh();
      }
      else if ("com.mivorio.dev288282.app408032.Radio136585.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.mivorio.dev288282.app408032.Radio136585.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // Only an expand error ends the refresh progress; load and save errors leave the screen
          // as it is. A status name that is not a PlaylistStatus makes valueOf throw.
          switch (PlaylistStatus.valueOf(statusName)) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              endRefresh();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Background pass that reconciles cache records with the files on disk and with the player's
   * state for each playlist item; host must be set before execute. It returns a Boolean saying
   * whether any record changed, and onPostExecute redraws the list only then. The loop checks
   * isCancelled per item, so the cancel in onStop stops it early.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio136585 host;

    @Override
    protected Object doInBackground(Object[] objects) {

      boolean changed = false;

      Playlist playlist = host.playlist;
      // Nothing is checked without both a playlist and a connected cache service.
      if ((playlist != null && host.audioCacheService != null)) {

        // Connectivity matters only for starting queued downloads; the file checks run offline
        // too.
        boolean isOnline = NetworkState.isConnected();

        // Find if we're playing this playlist
        if (host.audioService != null) {

          // Get currently playing or cued item (if playing this playlist)
          boolean playingThisPlaylist =  host.playlist.matches(host.audioService.getPlaylist());
          // When the service plays another list, the empty item is compared instead; playingThis
          // is only ever used together with playingThisPlaylist, so its value does not matter
          // then.
          AudioItem playingItem = playingThisPlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();

          int count = host.playlist.size();
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem playlistItem = host.playlist.getItem(i);
            if (playlistItem != null) {
              String url = playlistItem.uri;
              boolean playingThis = playlistItem.isSameAs(playingItem);
              if (host.audioCacheService.isTracked(url)) {
                CacheItem cacheItem = host.audioCacheService.getCacheItem(url);
                // A record marked downloaded whose file is missing, or whose file name is null or
                // empty, is set back to not downloaded.
                if (cacheItem.downloaded) {
                  boolean fileExists = false;
                  // When the cached file is not found, fileExists stays false and a downloaded
                  // record is marked not downloaded.
                    if (host.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                      File cacheFile = new File(host.audioCacheService.getCachedPath(cacheItem.fileName));
                      if (cacheFile.exists()) {
                        fileExists = true;
                      }
                    }
                  if (!fileExists) {
                    host.audioCacheService.setDownloaded(url, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // The opposite mismatch: the state says downloaded but the flag does not. A
                  // present file sets the flag, a missing file resets the state to NONE, and
                  // either way counts as a change.
                  boolean fileExists = false;
                    if (host.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                      File cacheFile = new File(host.audioCacheService.getCachedPath(cacheItem.fileName));
                      if (cacheFile.exists()) {
                        fileExists = true;
                      }
                    }
                  if (fileExists) {
                    host.audioCacheService.setDownloaded(url, true);
                  }
                  else {
                    host.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                // Queued items start downloading only when online, and only for downloadable items
                // that are not live streams.
                if (isOnline && cacheState == CacheItem.CacheState.QUEUED) {
                  if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                    host.audioCacheService.download(playlistItem.uri);
                  }
                }
                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                  // A record still marked playing or streaming that is not the current item of the
                  // list being played is set to STOPPED.
                  if (!playingThisPlaylist || !playingThis) {
                    host.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }
              // The current item gets a state from the service: STREAMING or PLAYING while
              // playing, PAUSED while paused; in any other player state its record is left alone.
              if (playingThisPlaylist && playingThis) {
                CacheItem.CacheState newState = CacheItem.CacheState.NONE;
                boolean syncState = true;
                if (host.audioService.isPlaying()) {
                  if (host.audioService.isStreaming()) newState = CacheItem.CacheState.STREAMING;
                  else newState = CacheItem.CacheState.PLAYING;
                }
                else if (host.audioService.isPaused()) {
                  newState = CacheItem.CacheState.PAUSED;
                }
                else {
                  syncState = false;
                }
                if (syncState) {
                  host.audioCacheService.setStatus(url, newState);
                  changed = true;
                }
              }
            }
          }
        }
        else {
          // Without a bound player only the file checks run, so no playing, paused or stopped
          // states are written.
          int count = host.playlist.size();
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem item = host.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              if (host.audioCacheService.isTracked(url)) {
                CacheItem cacheItem = host.audioCacheService.getCacheItem(url);
                if (cacheItem.downloaded) {
                  boolean fileExists = false;
                    if (host.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                      File cacheFile = new File(host.audioCacheService.getCachedPath(cacheItem.fileName));
                      if (cacheFile.exists()) {
                        fileExists = true;
                      }
                    }
                  if (!fileExists) {
                    host.audioCacheService.setDownloaded(url, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean fileExists = false;
                    if (host.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                      File cacheFile = new File(host.audioCacheService.getCachedPath(cacheItem.fileName));
                      if (cacheFile.exists()) {
                        fileExists = true;
                      }
                    }
                  if (fileExists) {
                    host.audioCacheService.setDownloaded(url, true);
                  }
                  else {
                    host.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
              }
            }
          }
        }
      }
      else if (host.playlist != null) {
        AudioCacheService cacheService = host.audioCacheService;
      }
      // Boxed so the result can pass through the untyped AsyncTask into onPostExecute.
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean)result;
      // A cancelled task never touches the list, even if it finished its pass.
      if (!isCancelled() && changed && host.recyclerView != null) {
        RecyclerView.Adapter listAdapter = host.recyclerView.getAdapter();
        if (listAdapter != null) {
          listAdapter.notifyDataSetChanged();
        }
      }
    }

  }

  private ServiceConnection audioConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // The binder gives the service through serviceRef; audioService may still be null here,
      // which the following checks allow for.
      audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
      serviceBound = true;
      updateControls();
      if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinkController != null) {
          blinkController.start();
        }
      }
      // Playback state is mirrored above even without a playlist; the hand-over below needs both.
      if (playlist == null || audioService == null) return;
      Playlist playerPlaylist = audioService.getPlaylist();
      // A player with no list or an empty list gets this one with auto-start off, so nothing plays
      // until asked.
      if (playerPlaylist == null || playerPlaylist.size() == 0) {
        audioService.setPlaylist(playlist);
        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
        audioService.setAutoStart(false);
      }
      else {
        // When the player already holds a matching list, this screen adopts the player's instance
        // so the current index and state come from it. A player busy with a different list is left
        // untouched.
        if (playlist.matches(playerPlaylist)) {
          playlist = playerPlaylist;
          audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
          audioService.setAutoStart(false);
          PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (listAdapter != null) {
            listAdapter.setPlaylist(playerPlaylist);
          }
        }
      }
      // An explicit auto-play row wins over pendingAutoPlay; both are cleared so a later reconnect
      // does not play again.
      if (autoPlayTrack >= 0) {
        playTrack(autoPlayTrack);
        autoPlayTrack = -1;
        pendingAutoPlay = false;
      }
      else if (pendingAutoPlay) {
        playTrack(0);
        pendingAutoPlay = false;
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
      // The cache service is told to switchFile before loadFile is called with this screen's own
      // cache file name.
      audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
      cacheBound = true;
      audioCacheService.switchFile("audio_cache.dat");
      audioCacheService.loadFile("Radio136585_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheBinding = null;
    }

  };

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  int appNameId = -1;

  /**
   * Stores the request as pending, then either asks for the storage permission or, when it is
   * already granted, sets the sound at once and clears the pending state. Example: type 2 with
   * index 5 and permission granted calls setRingtone(5, TYPE_NOTIFICATION).
   */
  private void startSetRingtone(int type, int index) {
    pendingType = type;
    pendingIndex = index;
    // Without the permission, the request code is the type, so onRequestPermissionsResult can tell
    // ringtone, notification and alarm apart and use pendingIndex.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirm(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // Prompt the user once explanation has been shown
                ActivityCompat.requestPermissions(Radio136585.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingType);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingType = -1;
                pendingIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingType = -1;
            pendingIndex = -1;
          }
        });
      }
      else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      }
    }
    else {
      // Types other than 1, 2 and 3 fall through and only clear the pending state.
      switch (type) {
        case 1:
          setRingtone(index, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtone(index, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingType = -1;
      pendingIndex = -1;
    }
  }

  private String statusText;

  private void loadPlaylistFile(long maxAge) {
    // Asks the manager to load the saved JSON playlist; maxAge travels as the MAX_AGE_MILLISECS
    // extra. The result arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
    Intent loadPlaylist = new Intent(
        "com.mivorio.dev288282.app408032.Radio136585.PlaylistManager.action.LOAD",
        null,
        this,
        Radio136585_PlaylistManager.class);
    loadPlaylist.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio136585_playlist.json");
    loadPlaylist.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(loadPlaylist);
  }

  /**
   * Clears the loader fields at once, then posts the dialog work to the handler because the
   * callback may not run on the UI thread. The stream details fill the shoutcast section, while
   * artist, album and year are blanked.
   */
  private void showTrackInfo(final AudioItem item, final StreamInfo result) {
    infoLoader = null;
    gettingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_TRACK_INFO_PROGRESS);
          String streamInfo;
          // StreamInfo.empty() is compared by reference, so only that exact instance counts as no
          // data.
          if (result != null && result != StreamInfo.empty()) {
            String lineBreak = System.getProperty("line.separator");
            // The song title goes under the station title after a blank line; for example "Jazz
            // FM" with song "Tune" gives "Jazz FM", a blank line, then "Tune". An empty song title
            // leaves just the item title.
            trackTitle = result.getSongTitle().length() > 0 ? item.title + lineBreak + lineBreak + result.getSongTitle() : item.title;
            String current = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String currentListeners = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
            String peakListeners = getString(R.string.metadata_peak_listeners, result.peakListeners);
            String maxListeners = getString(R.string.metadata_max_listeners, result.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, result.bitrate);
            streamInfo = current + lineBreak + currentListeners + lineBreak + peakListeners + lineBreak +
                maxListeners + lineBreak + bitrate;
          }
          else {
            trackTitle = item.title;
            streamInfo = "";
          }
          trackShoutcast = streamInfo;
          trackArtist = "";
          trackAlbum = "";
          trackYear = "";
          trackDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Builds the share text for an item. Example: title "Song", album "Best", year "1999", no artist
   * gives "Song (Best, 1999)"; a remote item then gets a space and its URI. A missing title uses
   * the URI alone, and a null item still goes through listening_to with an empty string.
   */
  private String describeItem(AudioItem item) {
    String title = "";
    if (item != null) {
      title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;

        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        // The parenthesis is added only when at least one of album, artist or year is non-empty;
        // the parts are joined with ", " in album, artist, year order.
        if (hasAlbum || hasArtist || hasYear) {
          title += " (";
          if (hasAlbum) {
            title += album;
            if (hasArtist) title += ", " + artist;
            if (hasYear) title += ", " + year;
          }
          else if (hasArtist) {
            title += artist;
            if (hasYear) title += ", " + year;
          }
          else {
            if (hasYear) title += year;
          }
          title += ")";
        }
        if (item.isRemote()) {
          if (title.length() > 0) title += " ";
          title += item.uri;
        }
      }
      else {
        title = item.uri != null && item.uri.length() > 0 ? item.uri : "";
      }
    }
    return getString(R.string.listening_to, title);
  }

  /**
   * The list and the player's list may be different objects, so both are updated. The mode is
   * stored under PLAYLIST_MODE with a synchronous commit, and the toast is skipped for a null or
   * empty message.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffle, String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = shuffle;
    }
    Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (audioServicePlaylist != null) {
      audioServicePlaylist.shuffleMode = shuffle;
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString("PLAYLIST_MODE", shuffle.name());
        edit.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
  }

  /**
   * The player gets the mode through setRepeatMode, while the local list's field is set directly;
   * it is stored under REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode repeat, String toastMessage) {
    if (audioService != null) audioService.setRepeatMode(repeat);
    if (playlist != null) playlist.repeatMode = repeat;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString("REPEAT_MODE", repeat.name());
        edit.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
  }

  /**
   * OK and Cancel share one listener, which tells them apart by BUTTON_POSITIVE or
   * BUTTON_NEGATIVE; back or an outside tap goes to cancelListener.
   */
  private void showConfirm(String msg,
                           DialogInterface.OnClickListener listener,
                           DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(msg)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * The pause button shows only when playing and the service holds this list; in every other case
   * the play button shows. Both views are looked up on first use.
   */
  private void updatePlayPause(boolean isPlaying) {
    boolean showPause = isPlaying && isPlayingThisPlaylist();
    if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(ImageButton.GONE);
      }
      else {
        playButton.setVisibility(ImageButton.VISIBLE);
      }
    }
    if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(ImageButton.VISIBLE);
      }
      else {
        pauseButton.setVisibility(ImageButton.GONE);
      }
    }
  }

  /**
   * True for a non-null URI that differs from the last failed one; a null URI counts as not new.
   */
  private boolean isNewHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * On OK, opens the system screen that lets this package write settings; onActivityResult handles
   * request code 50 and retries the pending request if the permission was granted.
   */
  private void requestWriteSettings(int type, int index) {
    pendingType = type;
    pendingIndex = index;
    showConfirm(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev288282.app408032"));
            startActivityForResult(intent, 50);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingType = -1;
            pendingIndex = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingType = -1;
        pendingIndex = -1;
      }
    });
  }

  /**
   * Hands the given list to the player. When the player's list matches the given list but not the
   * field's list, the current index is restored first: the player's own index if it still points
   * at the playing item, otherwise the position of the playing item in the given list, found by
   * item and then by URI. The player's state is copied whenever it has a list.
   */
  private void syncPlaylist(Playlist playlist) {
    if (audioService != null && playlist != null) {
      Playlist currentPlaylist = audioService.getPlaylist();
      if (currentPlaylist != null) {
        Playlist.prepare();
        boolean samePlaylist = currentPlaylist.matches((Object)this.playlist);
        if (!samePlaylist) {
          boolean isMatchingPlaylist = currentPlaylist.matches(playlist);
          if (!isMatchingPlaylist) {
            return;
          }
          int indexToRestore = currentPlaylist.getCurrentIndex();
          // Example: the player's index is 3 but its item there is not the one playing; the
          // playing item is found at 5 in the given list, so index 5 is applied.
          if (indexToRestore == -1 || !AudioItem.areSame(currentPlaylist.getItem(indexToRestore), audioService.getCurrentItem())) {
            AudioItem nowPlaying = audioService.getCurrentItem();
            if (nowPlaying != null) {
              indexToRestore = playlist.indexOf(nowPlaying);
              if (indexToRestore == -1) {
                indexToRestore = playlist.indexOfUri(nowPlaying.uri);
              }
            }
            else {
              indexToRestore = -1;
            }
          }
          // A lookup that finds nothing returns -1, which isValidIndex rejects, leaving the list's
          // own index in place.
          if (playlist.isValidIndex(indexToRestore)) {
            playlist.setCurrentIndex(indexToRestore);
          }
        }
        playlist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(playlist);
      audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
    }
  }

  private TextView trackTitleView;
  private TextView timeCurrentView;
  private SeekBar seekBar;

  /**
   * Null or empty messages are ignored.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * A swatch color of -1 means none was given, so the toolbar theme's text color is used when the
   * theme resolves. SRC_IN keeps each icon's shape but paints it in accentColor.
   */
  private void applyTheme(int primarySwatchColor) {
    if (primarySwatchColor == -1) {
      int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeRes != 0) {
        accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
      }
    }
    else {
      accentColor = primarySwatchColor;
    }
    accentColor2 = accentColor;
    // accentColor2 starts as accentColor and takes the toolbar theme's accent when the theme
    // attribute resolves.
    int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (themeRes != 0) {
        accentColor2 = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeRes), accentColor);
    }
    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    TextView text = (TextView)findViewById(R.id.track_title);
    if (text != null) text.setTextColor(accentColor);
    text = (TextView)findViewById(R.id.time_current);
    if (text != null) text.setTextColor(accentColor);
    imageView = (ImageView)findViewById(R.id.stop);
    if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
  }

  /**
   * The checks run in order, and each one toasts and returns: external storage mounted, a
   * playlist, a valid item, not a live stream, and a phone for the ringtone type. Only then is
   * SetRingtoneService started with the item, the playlist folder and the type.
   */
  private void setRingtone(int index, int type) {
    String sdState = Environment.getExternalStorageState();
    if (!Environment.MEDIA_MOUNTED.equals(sdState)) {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(type)),
          Toast.LENGTH_LONG).show();
      return;
    }
    if (playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
    if (audioItem == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }
    if (audioItem.type.isLiveStream()) {
      Toast.makeText(this,
          getString(R.string.unable_to_set_live_stream, getRingtoneLabel(type)),
          Toast.LENGTH_LONG).show();
      return;
    }
    boolean isPhone = isPhone();
    if (!isPhone && type == RingtoneManager.TYPE_RINGTONE) {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }
    Intent ringtone = new Intent(this, SetRingtoneService.class);
    ringtone.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_ITEM", audioItem);
    ringtone.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    ringtone.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_TYPE", type);

    startService(ringtone);
  }

  /**
   * Only a TelephonyManager that reports PHONE_TYPE_NONE makes this false; a missing
   * TelephonyManager counts as a phone.
   */
  private boolean isPhone() {
    final TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    final boolean isPhone = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    return isPhone;
  }

  /**
   * Accepts only the three RingtoneManager types; any other type throws IllegalArgumentException.
   */
  private String getRingtoneLabel(int type) {
    int label;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE: label = R.string.ringtone; break;
      case RingtoneManager.TYPE_NOTIFICATION: label = R.string.notification_sound; break;
      case RingtoneManager.TYPE_ALARM: label = R.string.alarm_sound; break;
      default: throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(label);
  }

  private void setTimeText(String text) {
    if (timeCurrentView == null) timeCurrentView = (TextView)findViewById(R.id.time_current);
    if (timeCurrentView != null) timeCurrentView.setText(text);
  }

  /**
   * The index is set on the list before the service gets it, so the play intent's TRACK_INDEX and
   * the list agree. Nothing plays without a bound service or an adapter item at that index.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(index) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
      audioService.setAutoStart(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", index);
      startService(intent);
      // Dropping the cached title view makes the next updateControls write the service's
      // now-playing text into a freshly looked-up view.
      trackTitleView = null;
      // Binding here covers a play request made before the onStart bind connected; the connection
      // callback then refreshes the controls.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, audioConnection, BIND_AUTO_CREATE);
      }
      else {
        updateControls();
      }
    }
  }

  /**
   * statusText is recorded even when the view is missing, because the receivers compare it against
   * the no-track message.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Asks the manager to rebuild the list from the resource arrays named in the intent and then
   * save it to the JSON file; the result arrives as PLAYLIST_EXPANDED or as an ERROR broadcast
   * with ERROR_EXPANDING.
   */
  private void expandPlaylist() {
    Intent expandIntent = new Intent(
        "com.mivorio.dev288282.app408032.Radio136585.PlaylistManager.action.EXPAND",
        null,
        getApplicationContext(),
        Radio136585_PlaylistManager.class);
    // The expander is built without resources here; the manager receives the resource array ids
    // through the intent extras instead.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio136585/radio_playlist_408032_288282_136585";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.ownerClassName = getClass().getName();
    // Stored in the manager's static slot before the intent is sent, so the manager expands this
    // list with these modes and owner.
    Radio136585_PlaylistManager.setCurrentPlaylist(expander.build());
    expandIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID", R.array.Radio136585_track_files);
    expandIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio136585_track_titles);
    expandIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio136585_track_descriptions);
    expandIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio136585_track_types);
    expandIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio136585_playlist.json");
    expandIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    // Shows refresh progress now, or once the menu exists.
    updateRefreshSpinner();
  }

  /**
   * Creates the adapter the first time and swaps the list afterwards, scrolls to the saved row,
   * then handles a pending auto-play when both a list and a bound service exist.
   */
  private void refreshList() {
    if (recyclerView == null) return;

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(
          this,
          this,
          this,
          playlist,
          R.layout.audio_list_row_radio136585));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    // "listIndex" is the first fully visible row written by savePosition; it defaults to row 0.
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int scrollTo = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(scrollTo);
      }
    }
    // Without a list or a service the auto-play request is kept for onServiceConnected.
    if (playlist == null) return;
    if (audioService != null) {
      if (autoPlayTrack >= 0) {
        Playlist playerPlaylist = audioService.getPlaylist();
        boolean samePlaylist = playlist.matches(playerPlaylist);
        // Auto-play starts only when the player is active or stopped, or paused on another
        // playlist. A player paused on this list keeps its place. autoPlayTrack is cleared either
        // way.
        if (audioService.hasTrack() || (audioService.isPaused() && !samePlaylist) || audioService.isStopped()) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else if (pendingAutoPlay) {
        Playlist playerPlaylist = audioService.getPlaylist();
        boolean samePlaylist = playlist.matches(playerPlaylist);
        // A pending auto-play starts row 0 only when the player has a track or is paused on
        // another list, and the flag is cleared either way.
        if (audioService.hasTrack() || (audioService.isPaused() && !samePlaylist)) {
          playTrack(0);
        }
      }
      else {
        return;
      }
    }
    else {
      return;
    }
    pendingAutoPlay = false;
  }

  /**
   * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the activity
   * preferences that hold the list position.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.dev288282.app408032.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Takes the mode from the local list first, then from the player, and falls back to SEQUENTIAL;
   * the PLAYLIST_MODE preference is not read here.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = null;
    if (mode != null) return mode;
    if (playlist != null) {
      return playlist.shuffleMode;
    }
    if (audioService != null) {
      return audioService.getShuffleMode();
    }
    mode = Playlist.ShuffleMode.SEQUENTIAL;
    return mode;
  }

  /**
   * Saves the first fully visible row (NO_POSITION becomes 0), plus the list's playback state and
   * current index; playbackState must not be null whenever a list exists.
   */
  private void savePosition() {
    if (layoutManager != null) {
      int firstCompletelyVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstCompletelyVisible == RecyclerView.NO_POSITION) firstCompletelyVisible = 0;
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor edit = prefs.edit();
        if (edit != null) {
          edit.putInt("listIndex", firstCompletelyVisible);
          if (playlist != null) {
            edit.putString("playerState", playlist.playbackState.name());
            edit.putInt("currentTrack", playlist.getCurrentIndex());
          }
          edit.commit();
        }
      }
    }
  }

  /**
   * Also false while the service is unbound or no list exists.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  /**
   * Below Android 6.0 the write-settings permission is granted at install, so this is always true
   * there.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
        Settings.System.canWrite(this) : true;
  }

  /**
   * The SAVE intent carries only the file name; the list itself goes through the manager's static
   * slot set just before.
   */
  private void savePlaylist() {
    Intent savePlaylist = new Intent(
        "com.mivorio.dev288282.app408032.Radio136585.PlaylistManager.action.SAVE",
        null,
        this,
        Radio136585_PlaylistManager.class);
    savePlaylist.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio136585_playlist.json");
    Radio136585_PlaylistManager.setCurrentPlaylist(playlist);
    startService(savePlaylist);
  }

  // Starts the refresh progress now, or once the refresh action exists
  private void updateRefreshSpinner() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      startProgressWhenReady = false;
    }
    else startProgressWhenReady = true;
  }

  // Called by PlaylistAdapter
  @Override
  public void onItemClick(int i) {
    // Negative positions from the adapter are ignored; the analytics event is logged only for a
    // real row.
    if (i < 0) return;
    playTrack(i);
    getEventName();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Radio", "Play", "Radio136585");
  }

  // Called by PlaylistAdapter
  @Override
  public void onCreateTrackMenu(ContextMenu menu, int i) {
    // The row index becomes the menu item id and the action becomes the group id;
    // onContextItemSelected decodes both. Track info is offered only when the row has an item, and
    // ringtone also needs isPhone.
    Playlist playlist = this.playlist;
    if (playlist == null || !playlist.isValidIndex(i)) return;
    AudioItem item = playlist.getItem(i);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(MENU_GROUP_TRACK_INFO, i, 0, R.string.audio_context_menu_track_info);
    }
    else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if (ringtoneEnabled && isPhone()) {
      menu.add(MENU_GROUP_RINGTONE, i, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationEnabled) {
      menu.add(MENU_GROUP_NOTIFICATION_SOUND, i, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmEnabled) {
      menu.add(MENU_GROUP_ALARM_SOUND, i, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareEnabled) {
      menu.add(MENU_GROUP_SHARE, i, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * Also clears startProgressWhenReady so a later onCreateOptionsMenu does not restart the
   * progress.
   */
  private void endRefresh() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Passes this activity and "material" to the shared checker.
   */
  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio136585_activity_title);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Request 50 comes from requestWriteSettings. The permission is checked again rather than using
   * resultCode, and the request is retried only if both pending values are still set.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingType != -1 && pendingIndex != -1) startSetRingtone(pendingType, pendingIndex);
      }
      else {
        pendingType = -1;
        pendingIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Play resends the current list and its current index to the service. Prev and next go to the
   * service only when it holds this list; otherwise they just move the list's cursor and redraw,
   * or toast when there is no list.
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          // Unlike prev and next, play does not require the service to hold this list, so pressing
          // play switches the player to this list.
          audioService.setPlaylist(playlist);
          audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
          Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          play.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          play.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
          startService(play);
          getEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Radio", "Play", "Radio136585");
        }
      }
      else if (id == R.id.pause) {
        if (audioService != null) {
          Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pause);
        }
      }
      else if (id == R.id.stop) {
        if (audioService != null) {
          Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stop);
        }
      }
      else if (id == R.id.prev) {
        if (isPlayingThisPlaylist()) {
          Intent prev = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(prev);
        }
        else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
            if (listAdapter != null) listAdapter.notifyDataSetChanged();
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
          }
        }
      }
      else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(next);
        }
        else {
          if (playlist != null) {
            playlist.advance(Playlist.AdvanceMode.MANUAL);
            RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
            if (listAdapter != null) listAdapter.notifyDataSetChanged();
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
          }
        }
      }
      else if (id == R.id.indicator_shuffle) {
        // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as on and
        // switches back to SEQUENTIAL.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat) {
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a null list or mode counts as
        // OFF, so the first press picks ONE_TRACK.
        Playlist.RepeatMode repeat = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (repeat) {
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
   * Groups 1 to 6 are added by onCreateTrackMenu; the groups from 11 on are handled in
   * onContextItemSelected but not added in this class.
   */
  private final static int MENU_GROUP_RINGTONE = 1;
  private final static int MENU_GROUP_NOTIFICATION_SOUND = 2;
  private final static int MENU_GROUP_ALARM_SOUND = 3;
  private final static int MENU_GROUP_SHARE = 4;

  private final static int MENU_GROUP_TRACK_INFO = 6;

  final static int MENU_GROUP_DOWNLOAD = 11;
  final static int MENU_GROUP_STREAM = 12;
  final static int MENU_GROUP_CANCEL_DOWNLOAD = 13;
  final static int MENU_GROUP_PAUSE_DOWNLOAD = 14;
  final static int MENU_GROUP_CONTINUE_DOWNLOAD = 15;
  final static int MENU_GROUP_PAUSE_PLAYBACK = 16;
  final static int MENU_GROUP_STOP_PLAYBACK = 17;
  final static int MENU_GROUP_RESET_PLAYBACK_POSITION = 18;
  final static int MENU_GROUP_DELETE_FROM_CACHE = 19;

  /**
   * The item id carries the row index and the group id carries the action; an id of -1 and unknown
   * groups go to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int trackIndex = item.getItemId();
    if (trackIndex == -1) return super.onContextItemSelected(item);

    int menuGroupId = item.getGroupId();
    boolean ok = false;
    Intent share = null;
    switch (menuGroupId) {
      // Only records the item and opens the progress dialog; onPrepareDialog starts the lookup for
      // gettingTrackItem.
      case MENU_GROUP_TRACK_INFO: {
        if (playlist != null) {
          AudioItem track = playlist.getItem(trackIndex);
          if (track != null) {
            track.type.isLiveStream();
            gettingTrackItem = track;
            showDialog(DIALOG_TRACK_INFO_PROGRESS);
          }
        }
      }
      break;
      case MENU_GROUP_RINGTONE:
        // The write-settings permission is checked first; startSetRingtone then checks storage
        // permission. Each path keeps the type and row pending.
        if (ringtoneEnabled) {
          if (canWriteSettings()) startSetRingtone(1, trackIndex);
          else requestWriteSettings(1, trackIndex);
        }
        break;
      case MENU_GROUP_NOTIFICATION_SOUND:
        if (notificationEnabled) {
          if (canWriteSettings()) startSetRingtone(2, trackIndex);
          else requestWriteSettings(2, trackIndex);
        }
        break;
      case MENU_GROUP_ALARM_SOUND:
        if (alarmEnabled) {
          if (canWriteSettings()) startSetRingtone(3, trackIndex);
          else requestWriteSettings(3, trackIndex);
        }
        break;
      case MENU_GROUP_SHARE:
        // Returns true even when only an error toast was shown, so the superclass never sees this
        // selection.
        if (shareEnabled) {
          if (playlist != null) {
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null) {
              String title = describeItem(track);
              if (title.length() == 0) {
                title = getString(R.string.listening_to, AppNames.getName(this, appNameId));
              }
              share = new Intent(android.content.Intent.ACTION_SEND);
              share.setType("text/plain");
              share.putExtra(android.content.Intent.EXTRA_TEXT, title);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
          }
          if (share != null) startActivity(share);
          return true;
        }
        break;
      // Queues a download whose completion can start playback: the play intent carries the row,
      // player type, playlist id, the manager's action prefix, the title, and a PendingIntent that
      // starts the manager's load of the saved playlist file.
      case MENU_GROUP_DOWNLOAD:
        if (playlist != null) {
          AudioItem playlistItem = playlist.getItem(trackIndex);
          if (playlistItem != null) {
            if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
              // Both PendingIntents get their own request code from IdGenerator.next.
              // PendingIntents whose intents differ only in extras would otherwise be treated as
              // one, keeping the first extras.
              int requestCode = IdGenerator.next();

              Playlist playlist = this.playlist;
              AudioItem itemToPlay = playlistItem;

              // Playback intent handed to the download so it can start once cached
              Intent playIntent = new Intent("com.mivorio.dev288282.app408032.audio.action.PLAY", null, this, AudioService.class);
              // The row index is fixed in the play intent now, so it refers to this row in the
              // list as it is at this moment.
              playIntent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", trackIndex);
              playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
              if (playlist != null) {
                playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_ID", playlist.id);
              }
              playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_MANAGER_PREFIX", Radio136585_PlaylistManager.getActionPrefix());
              String title = itemToPlay.title;
              if (title != null && !title.isEmpty()) {
                playIntent.putExtra("com.mivorio.dev288282.app408032.extra.TITLE", title);
              }
              Intent loadPlaylistIntent = Radio136585_PlaylistManager.createLoadIntent(this, "Radio136585_playlist.json");
              playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

              PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

              if (playPendingIntent != null) {
                // The connected cache service gets the PendingIntent directly; otherwise a
                // DOWNLOAD intent with AUTOPLAY true carries it to AudioCacheService.
                if (audioCacheService != null) {
                  audioCacheService.enqueueDownload(playlistItem.uri, false, true, playPendingIntent);
                }
                else {
                  Intent download = new Intent(
                      "com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD",
                      null,
                      getApplicationContext(),
                      AudioCacheService.class);
                  download.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", playlistItem.uri);
                  download.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", true);
                  download.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY_INTENT", playPendingIntent);
                  startService(download);
                }
              }
              else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                return true;
              }
              getEventName();
              getActivityTitleForAnalytics();
              Analytics.logEvent("Radio", "Play", "Radio136585");
            }
          }
        }
        break;
      // Starts caching the item with no playback when the download finishes; AUTOPLAY false in the
      // fallback intent.
      case MENU_GROUP_STREAM:
        if (playlist != null) {
          AudioItem playlistItem = playlist.getItem(trackIndex);
          if (playlistItem != null) {
            if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.download(playlistItem.uri);
              }
              else {
                Intent download = new Intent(
                    "com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
                download.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", playlistItem.uri);
                download.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", false);
                startService(download);
              }
            }
          }
        }
        break;
      // Needs a connected cache service; there is no intent fallback for cancelling.
      case MENU_GROUP_CANCEL_DOWNLOAD:
        if (playlist != null && audioCacheService != null) {
          AudioItem playlistItem = playlist.getItem(trackIndex);
          if (playlistItem != null) {
            audioCacheService.cancelDownload(playlistItem.uri);
          }
        }
        break;
      // Both groups play the row through playTrack and log a play event.
      case MENU_GROUP_PAUSE_DOWNLOAD:
      case MENU_GROUP_CONTINUE_DOWNLOAD:
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio136585");
        break;
      // Pauses only when the service holds this list and the row is its current index; otherwise
      // the selection is consumed with no effect.
      case MENU_GROUP_PAUSE_PLAYBACK:
        if (audioService != null && playlist != null &&
            playlist.matches(audioService.getPlaylist()) &&
            playlist.isCurrentIndex(trackIndex)) {
          audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
          audioService.setAutoStart(false);
          Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pause);
        }
        break;
      case MENU_GROUP_STOP_PLAYBACK:
        if (audioService != null && playlist != null &&
            playlist.matches(audioService.getPlaylist()) &&
            playlist.isCurrentIndex(trackIndex)) {
          audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
          audioService.setAutoStart(false);
          Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stop);
        }
        break;
      // For the current row of the list being played, playback is stopped before the stored
      // progress is zeroed; for any other row only the progress is zeroed, which needs the cache
      // service.
      case MENU_GROUP_RESET_PLAYBACK_POSITION:
        if (audioService != null && playlist != null) {
          boolean isCurrentTrack = playlist.matches(audioService.getPlaylist());
          if (isCurrentTrack && playlist.isCurrentIndex(trackIndex)) {
            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
            audioService.setAutoStart(false);
            audioService.stopPlayback();
            if (audioCacheService != null) {
              audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
            }
            ok = true;
          }
          else if (audioCacheService != null){
            audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
            ok = true;
          }
          // The list is redrawn only when the reset happened.
          if (ok) {
            RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
            if (listAdapter != null) {
              listAdapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        break;
      // Falls back to a DELETE intent when no cache service is connected.
      case MENU_GROUP_DELETE_FROM_CACHE:
        if (playlist != null) {
          AudioItem playlistItem = playlist.getItem(trackIndex);
          if (playlistItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCached(playlistItem.uri);
            }
            else {
              Intent delete = new Intent(
                  "com.mivorio.dev288282.app408032.AudioCache.action.DELETE",
                  null,
                  getApplicationContext(),
                  AudioCacheService.class);
              delete.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", playlistItem.uri);
              startService(delete);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Ids for showDialog and removeDialog; onCreateDialog builds and onPrepareDialog fills each one.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

  /**
   * The steps depend on each other: the controls stub is inflated before the buttons are looked
   * up, saved state is restored before the load timeout is chosen, and a load or expand is started
   * only when the manager is not already busy.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio136585_activity_title);
    // Swaps the radio controls layout into the stub; if inflation yields nothing, the stub is
    // hidden.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      // With View.NO_ID the inflated layout keeps the id from its own layout file.
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null) playButton.setOnClickListener(this);
    if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null) pauseButton.setOnClickListener(this);
    if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
    if (stopButton != null) stopButton.setOnClickListener(this);
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Resolved once per instance; used when share text has to fall back to the app name.
    if (appNameId == -1) appNameId = AppNames.getDefaultId(this);

    boolean restoringTrackInfo;
    if (savedInstanceState != null) {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      gettingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      // A track info fetch in progress counts as restoring, so the playlist load below is sent
      // with a zero max age instead of a day.
      if (gettingTrackItem != null) restoringTrackInfo = true;
      trackTitle = savedInstanceState.getString("TrackInfoTitle");
      trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackArtist = savedInstanceState.getString("TrackInfoArtist");
      trackYear = savedInstanceState.getString("TrackInfoYear");
      trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) setTrackTitle(statusText);
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else {
      restoringTrackInfo = false;
    }

    Intent intent = getIntent();
    // Auto-play is read only on a fresh launch, so recreating the activity does not start the
    // track again.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    pendingAutoPlay = false;

    // A manager already loading or expanding will broadcast its result, so no second request is
    // sent.
    if (!Radio136585_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio136585_track_types, R.array.Radio136585_track_files);

      if (playlistExpandable) {
        needRefreshAction = true;
        // 86400000 ms is 24 hours; while track info is shown or being restored, 0 is passed
        // instead.
        boolean checkLoadTimeout = !showingTrackInfo && !restoringTrackInfo;
        long loadTimeout = checkLoadTimeout ? 86400000L : 0L;
        loadPlaylistFile(loadTimeout);
      }
      else {
        // Without expandable entries, the list is built directly from the resource arrays and
        // shown at once, with no manager round trip.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio136585/radio_playlist_408032_288282_136585";
        expander = expander.withResources(this, R.array.Radio136585_track_files, R.array.Radio136585_track_titles, R.array.Radio136585_track_descriptions, R.array.Radio136585_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        playlist = expander.build();
        refreshList();
      }
    }
    else {
      // On a fresh launch while the manager is busy the flags are computed here; after recreation
      // the saved flags are kept.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio136585_track_types, R.array.Radio136585_track_files);
        needRefreshAction = playlistExpandable;
      }
      // An expand already running gets its progress shown now or once the menu exists.
      if (Radio136585_PlaylistManager.isExpanding(this)) {
        updateRefreshSpinner();
      }
    }

    // Volume keys adjust the music stream while this screen is showing.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // The display rotation is stored in the rotation field when the display is available.
    WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }

    // Uses the toolbar theme's colors until onToolbarSwatchReady supplies a swatch.
    applyTheme(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case DIALOG_TRACK_INFO:
        LayoutInflater inflater = LayoutInflater.from(this);
        // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
        // read its scroll position.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this)
            .setCancelable(true)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // OK and cancel both clear the flag, so a closed dialog is not restored after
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
      case DIALOG_TRACK_INFO_PROGRESS:{
        String message = getString(R.string.getting_track_info);
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Only a running loader is cancelled and the dialog removed; with no loader the cancel
            // leaves the fields as they are.
            if (infoLoader != null) {
              infoLoader.cancel(true);
              infoLoader = null;
              gettingTrackItem = null;
              removeDialog(DIALOG_TRACK_INFO_PROGRESS);
            }
          }
        });
        return progressDialog;
      }
    }
    return super.onCreateDialog(id);
  }

  /**
   * Shows share as an action when enabled and removes it otherwise. The refresh item is kept only
   * when a refresh is offered; a refresh that started before the menu existed gets its progress
   * now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (shareMenuEnabled) {
      MenuItem share = menu.findItem(R.id.share);
      if (share != null) {
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (share != null) {
          share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          share.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        updateRefreshSpinner();
      }
    }
    else {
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

  /**
   * Cancels any track info loader, stops the blink and drops the service reference; unbinding
   * already happened in onStop.
   */
  @Override
  protected void onDestroy() {
    if (infoLoader != null) {
      infoLoader.cancel(true);
      infoLoader = null;
    }
    gettingTrackItem = null;
    if (blinkController != null) {
      blinkController.stop();
    }
    audioService = null;
    super.onDestroy();
  }

  /**
   * Items that set ok, or return directly, are consumed here; everything else, including the
   * shuffle items after they are applied, is passed on to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean ok = false;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        return true;
      case R.id.refresh:
      {
        // Saving the position first lets refreshList scroll back to the same row after the expand
        // finishes.
        savePosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Refresh", "Radio136585");
      }
      return true;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          return true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          return true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          return true;
        }
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.stop:
        if (audioService != null) {
          Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stop);
        }
        ok = true;
        break;
      // Uses the service's now-playing text when it has a track, otherwise describes the list's
      // current item, and falls back to the app name. Example: now playing "Tune" from a remote
      // item gives the listening_to text for "Tune", a space, then the item's URI.
      case R.id.share: {
        String title = "";
        if (audioService != null && audioService.hasTrack()) {
          title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            title = getString(R.string.listening_to, title);
          }
          else {
            title = "";
          }
          AudioItem current = audioService.getCurrentItem();
          if (current != null && current.isRemote()) {
            title += (title.length() > 0 ? " " : "") + current.uri;
          }
        }
        else if (playlist != null) {
          int currentIndex = playlist.getCurrentIndex();
          if (currentIndex != -1) {
            AudioItem currentItem = playlist.getCurrentItem();
            title = describeItem(currentItem);
          }
        }
        // Empty text here means the service had no usable now-playing text and no remote URI, or
        // there was no current item.
        if (title.length() == 0) {
          title = getString(R.string.listening_to, AppNames.getName(this, appNameId));
        }
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(android.content.Intent.EXTRA_TEXT, title);
        startActivity(share);
        ok = true;
      }
      break;
    }
    if (!ok) {
      if (super.onOptionsItemSelected(item)) return true;
      return false;
    }
    return true;
  }

  /**
   * Saves the list position on every pause so refreshList can return to it.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePosition();
    retainingInstance = false;
  }

  /**
   * For the info dialog, each of artist, album, year, shoutcast and description hides its heading,
   * divider and text when empty. For the progress dialog, it starts the lookup for
   * gettingTrackItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // The fields are filled only while showingTrackInfo is set and the dialog view exists.
    if (id == DIALOG_TRACK_INFO) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          textView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
        }
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackArtist != null && trackArtist.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackArtist);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackAlbum != null && trackAlbum.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackYear != null && trackYear.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackYear);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackShoutcast != null && trackShoutcast.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackDescription != null && trackDescription.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackDescription);
            textView.setVisibility(View.VISIBLE);
            // Posted so the scroll runs after layout has measured the new text; the saved offset
            // is restored only in this description branch.
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) scrollView.post(new Runnable() {
              @Override
              public void run() {
                scrollView.scrollTo(0, trackInfoScrollY);
              }});
          }
        }
        else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == DIALOG_TRACK_INFO_PROGRESS) {
      // Live streams are fetched as stream info unless this URI failed last time; other items are
      // read for tags, from assets or by URI. With no item, only a failure toast is posted.
      final AudioItem item = gettingTrackItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          if (isNewHtml(item.uri)) {
            gettingTrackItem = item;
            StreamInfoTask2 fetcher = new StreamInfoTask2(new StreamInfoTask2.LoadListener() {
              @Override
              public void onLoaded(StreamInfo extra) { boolean success = extra != StreamInfo.empty();
                if (success) {
                  showTrackInfo(item, extra);
                }
                else {
                  // Remembering the failed URI makes the next request for it show the dialog
                  // without fetching.
                  lastBadHtml = item.uri;
                  infoLoader = null;
                  gettingTrackItem = null;
                  if (handler != null) handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                      Toast.makeText(Radio136585.this, R.string.getting_track_info_failed1, Toast.LENGTH_LONG).show();
                    }
                  });
                }
              }
              public void onLoadCancelled() {
                infoLoader = null;
                gettingTrackItem = null;
                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
              }
            });
            infoLoader = fetcher;
            fetcher.execute(item.uri);
          }
          else {
            // For a URI that just failed, the dialog opens with an empty stream section instead of
            // fetching again.
            showTrackInfo(item, StreamInfo.empty());
          }
          return;
        }
        // Tag lookups share one callback: success fills artist, album and year and opens the
        // dialog, and failure records the URI and shows the first failure toast.
        gettingTrackItem = item;
        TrackInfoCallback listener = new TrackInfoCallback() {
          @Override
          public void onTrackInfo(TrackInfo extra) { boolean success = extra != null;
            if (success) {
              // The file's tags fill artist, album and year.
              infoLoader = null;
              gettingTrackItem = null;
              removeDialog(DIALOG_TRACK_INFO_PROGRESS);
              trackTitle = item.title;
              trackShoutcast = "";
              trackArtist = extra.artist;
              trackAlbum = extra.album;
              trackYear = extra.year;
              trackDescription = item.description;
              trackInfoScrollY = 0;
              showingTrackInfo = true;
              showDialog(DIALOG_TRACK_INFO);
            }
            else {
              lastBadHtml = item.uri;
              infoLoader = null;
              gettingTrackItem = null;
              if (handler != null) handler.post(new Runnable() {
                @Override
                public void run() {
                  removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                  Toast.makeText(Radio136585.this, R.string.getting_track_info_failed1, Toast.LENGTH_LONG).show();
                }});
            }
          }
          public void onLoadCancelled() {
            infoLoader = null;
            gettingTrackItem = null;
            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
          }
        };
        // Asset items are opened as file descriptors here, so an IOException is caught before any
        // task starts.
        if (item.isAsset()) {
          AssetInfoTask mfdt = new AssetInfoTask(listener);
          infoLoader = mfdt;
          try {
            String assetPath = item.uri;
            String folder = playlist != null ? playlist.folder : null;
            // A non-empty playlist folder is prefixed: folder "music" with URI "a.mp3" opens
            // "music/a.mp3".
            if (folder != null && !"".equals(folder)) assetPath = folder + "/" + assetPath;
            AssetFileDescriptor remoteFd = getAssets().openFd(assetPath);
            mfdt.execute(remoteFd);
          }
          catch (IOException ex) {
            ex.printStackTrace();
            infoLoader = null;
            gettingTrackItem = null;
            if (handler != null) handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                Toast.makeText(Radio136585.this, R.string.getting_track_info_failed2, Toast.LENGTH_LONG).show();
              }});
          }
        }
        else {
          // Any other item is read by its URI on a background task.
          StreamInfoTask mf = new StreamInfoTask(listener);
          infoLoader = mf;
          mf.execute(item.uri);
        }

      }
      else if (handler != null) handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_TRACK_INFO_PROGRESS);
          Toast.makeText(Radio136585.this, R.string.getting_track_info_failed3, Toast.LENGTH_LONG).show();
        }});
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Codes 1 to 3 come from startSetRingtone; an empty result array means the prompt was cancelled.
   * The pending request is cleared on every path, granted or not.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // If request is cancelled, the result arrays are empty.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingType = -1;
    pendingIndex = -1;
  }

  /**
   * Only expandable lists are reconsidered. An EXPANDED status runs the expand again, and a SAVED
   * status reloads the file with a one-day max age.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Radio136585_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        loadPlaylistFile(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle inState) {
    super.onRestoreInstanceState(inState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Marks a configuration change in progress; onPause clears the flag.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The keys here must match the ones onCreate reads, including "LastBad7Html" spelled as it is.
   * The dialog's scroll offset is read from the view only while it is shown.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The item whose info is still being fetched is saved so onCreate knows a fetch was in
    // progress.
    if (gettingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", gettingTrackItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scroll = trackInfoView.findViewById(R.id.scrollview);
      if (scroll != null) {
        trackInfoScrollY = scroll.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackTitle);
    outState.putString("TrackInfoAlbum", trackAlbum);
    outState.putString("TrackInfoArtist", trackArtist);
    outState.putString("TrackInfoYear", trackYear);
    outState.putString("TrackInfoShoutcast", trackShoutcast);
    outState.putString("TrackInfoDescription", trackDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds the service once and registers each receiver only if it is not already registered,
   * pairing with onStop, which unregisters and nulls them. updateControls then runs, and does
   * nothing until the connection arrives.
   */
  @Override
  protected void onStart() {
    super.onStart();
    // Reads the player type preference into the playerType field on every start.
    playerType = PodcastPreferences.getPlayerType(this);
    // The START intent tells the service the stream player type at bind time.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent service = new Intent(
          "com.mivorio.dev288282.app408032.audio.action.START",
          null,
          this,
          AudioService.class);
      service.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
      bindService(service, audioConnection, BIND_AUTO_CREATE);
    }
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev288282.app408032.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, filter);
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
      IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app408032.Radio136585.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev288282.app408032.Radio136585.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev288282.app408032.Radio136585.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev288282.app408032.Radio136585.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev288282.app408032.Radio136585.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    // Refreshes the controls when the service is already connected when onStart runs.
    updateControls();

  }

  /**
   * Changes nothing unless the service holds this list. It writes the time, restarts the
   * one-second loop while playing, and sets play or pause.
   */
  private void updateControls() {
    if (audioService != null && isPlayingThisPlaylist()) {
      if (audioService.hasTrack()) {
        // The title is written only when the cached view is gone, which happens after onStop or
        // playTrack, so a newer broadcast title is not overwritten.
        if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
        int pos = audioService.getPosition();
        if (pos != -1) {
          setTimeText(TimeFormatter.format(pos));
        }
        else {
          setTimeText("0:00");
        }
        // Removing first keeps a single loop even when this runs repeatedly.
        if (audioService.isPlaying()) {
          if (timeCurrentView != null) timeCurrentView.removeCallbacks(progressRunnable);
          if (timeCurrentView != null) timeCurrentView.postDelayed(progressRunnable, 1000);
        }
      }
      else {
        setTimeText("0:00");
      }
      updatePlayPause(audioService.isPlaying());
    }
  }

  /**
   * Undoes onStart: saves an expandable list, cancels the cache task, unbinds, unregisters the
   * receivers, stops the time loop and ends the refresh progress.
   */
  @Override
  protected void onStop() {
    super.onStop();
    // Saving is skipped while the manager is saving or expanding, to avoid a second request while
    // one is pending.
    if (playlistExpandable && !Radio136585_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    // Cancelling lets the cache task stop at its next item check and skip the list redraw.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbinding only when bound; a bind still pending keeps serviceBinding set.
    if (serviceBound) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBinding = false;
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
    // Stops the polling loop before the cached views are dropped.
    if (timeCurrentView != null) timeCurrentView.removeCallbacks(progressRunnable);
    // View references are dropped so they are looked up again after the next start.
    trackTitleView = null;
    seekBar = null;
    endRefresh();
  }

  /**
   * A primaryColor of -1 leaves the controls background unchanged; the swatch color is always
   * passed to applyTheme, where -1 means use the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int primaryColor, int primarySwatchColor) {
    if (primaryColor != -1) {
      toolbarColor = primaryColor;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    applyTheme(primarySwatchColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Sets the audio_main layout.
   */
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

}
