/*
 * Shows a fixed list of radio stations in a RecyclerView and controls playback through a bound
 * AudioService, sending it commands as start-service intents and following its state through local
 * broadcasts. When the resource arrays mark the playlist as expandable, Radio92619_PlaylistManager
 * loads, expands and saves it as a separate service, and hands it back through a static getter
 * once a broadcast arrives; otherwise the list is built directly in onCreate. Most transport and
 * menu actions talk to the service only when playlist.matches() the service's own playlist, so a
 * service busy with another list is left alone. onStart binds and registers receivers, and onStop
 * unbinds, unregisters and clears cached views, so these two calls bracket all live service
 * traffic. A per-track context menu opens track-info dialogs, sets a track as a system sound after
 * storage and write-settings permissions, shares text, and drives the audio cache.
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
 * The activity is its own click listener for the transport buttons and also both PlaylistAdapter
 * callbacks, so setupRecyclerAdapter passes this to the adapter in all three roles.
 */
public class Radio92619 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackMenuListener
{
  /**
   * Shared by every instance; isParentReachable is the only code here that reads it, and it passes
   * the key "material".
   */
  private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
  private static boolean enabledByDefault = true;

  /**
   * These three request codes serve as context-menu group ids, as the action stored in
   * pendingPermissionRequest, and as runtime-permission request codes, so onContextItemSelected
   * and onRequestPermissionsResult both switch on them and their values must stay distinct from
   * the other group ids 4, 6 and 11 to 19.
   */
  private static final int PERMISSION_RINGTONE = 1;
  private static final int PERMISSION_NOTIFICATION_SOUND = 2;
  private static final int PERMISSION_ALARM_SOUND = 3;
  /**
   * Request code for the system write-settings screen; onActivityResult matches on it to resume
   * the pending sound action.
   */
  private static final int ACTIVITY_MANAGE_WRITE_SETTINGS = 50;
  /**
   * Ids for the activity's managed dialogs (showDialog, onCreateDialog, onPrepareDialog). Dialog
   * ids and permission request codes are separate namespaces, so sharing the value 2 with
   * PERMISSION_NOTIFICATION_SOUND causes no clash.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Built as "radio" plus "_event"; getEventName returns it.
   */
  private static final String FLURRY_EVENT_NAME = "Radio".toLowerCase() + "_event";

  /**
   * Category and action strings passed to Analytics.logEvent for plays and refreshes.
   */
  private static final String KEY_ACTIVITY_TYPE = "Radio";
  private static final String PLAYTYPE_PLAY = "Play";
  private static final String PLAYTYPE_REFRESH = "Refresh";

  /**
   * -1 means unset; onCreate replaces it with AppNames.getDefaultId, and the share fallback text
   * passes it to AppNames.getName.
   */
  int accentColor = -1;

  private int toolbarColor;
  /**
   * Mostly opaque white; it is the default tint until applyThemeColor reads a colour from the
   * toolbar theme or a palette swatch.
   */
  private int themeColor = 0xDFFFFFFF;
  private int toolbarThemeColor = 0xDFFFFFFF;
  /**
   * Last text handed to setTrackTitle. It is saved in the instance state and compared with the
   * no_track string to decide whether a stop should blank the title.
   */
  private String statusText;

  /**
   * Set when playerConnection connects and nulled in onDestroy. Every use checks it for null,
   * because commands sent before binding finishes would have no target.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean audioCacheBound;
  /**
   * Set when cacheConnection connects. Cache menu actions fall back to starting AudioCacheService
   * with an intent when it is null.
   */
  private AudioCacheService audioCacheService;
  /**
   * Each receiver is non-null exactly while it is registered: onStart creates and registers it,
   * onStop unregisters and nulls it, and the null test stops a second registration.
   */
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;

  /**
   * Cancelled and dropped in onStop.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Root view of the track-info dialog, inflated in onCreateDialog and read by onPrepareDialog and
   * onSaveInstanceState.
   */
  private View trackInfoView;
  /**
   * The values shown in the track-info dialog. They are saved in and restored from the instance
   * state, so a recreated activity can refill the dialog without a second lookup.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched; non-null only while a lookup is pending. If it survives
   * recreation, onCreate reloads the playlist with a max age of zero.
   */
  AudioItem gettingTrackItem;
  /**
   * Lookup now in flight; the waiting dialog's cancel listener and onDestroy both cancel it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * A live stream whose uri equals this value skips the network lookup and shows empty stream
   * info.
   */
  volatile String lastBadHtml;

  /**
   * True when the resource arrays make the playlist expandable. In that case onStop saves the list
   * through the manager and onRestart reloads or re-expands it.
   */
  private boolean playlistExpandable;

  /**
   * When true, track 0 plays once both the playlist and the service are available; autoPlayTrack
   * takes precedence over it.
   */
  private boolean autoPlayPending;
  /**
   * Set while the activity hands over a non-configuration instance and reset in onPause.
   */
  private boolean retainingConfig;
  /**
   * Action and track index kept across the asynchronous permission and settings round trips; -1 in
   * both means nothing is pending.
   */
  private int pendingPermissionRequest = -1;
  private int pendingPermissionValue = -1;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The refresh menu item shows progress through its action view. progressStarted remembers a
   * spinner that was requested before the menu existed, and onCreateOptionsMenu replays it.
   */
  private MenuItem refreshMenuItem;
  private boolean progressStarted;

  /**
   * Whether the refresh item stays in the options menu; it is only kept for expandable playlists.
   */
  private boolean needRefreshAction;

  /**
   * True while the track-info dialog is up; both ways of closing the dialog reset it.
   */
  boolean showingTrackInfo;

  private Playlist playlist;

  /**
   * Cleared when the cache service disconnects.
   */
  private CacheLoader pendingDialog;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  /**
   * Read from PodcastPreferences in onStart. The intents sent from here always name
   * PLAYER_TYPE_STREAM regardless.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  private boolean serviceConnected = false;
  private boolean serviceBindStarted = false;
  private boolean ringtoneEnabled = false;
  private boolean notificationSoundEnabled = false;
  private boolean alarmSoundEnabled = false;

  private boolean shareEnabled = true;
  private boolean shareMenuVisible = true;

  private boolean timeVisible = false;
  /**
   * Created with the activity on the main thread, so task callbacks post dialog work through it
   * back onto the UI thread.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index taken from the launching intent's "AutoPlayTrack" extra, or -1. Whichever of
   * onServiceConnected and setupRecyclerAdapter first runs with both a playlist and a service
   * consumes it once.
   */
  private int autoPlayTrack = -1;

  /**
   * The binder is a ServiceBinder whose serviceRef.get() returns the AudioService; the null checks
   * that follow cover a null reference from that call.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceConnected = true;
      // Refreshes the controls first, so a service that is already playing our list shows its
      // title, time and pause button at once.
      refreshPlaybackUi();
      if (audioService != null && isPlaylistInService())
      {
        // A service found paused on this list starts the blinking time display, the same cue the
        // Paused broadcast gives.
        if (audioService.getState() == AudioService.PlaybackState.Paused)
        {
          if (blinkHandler != null)
          {
            blinkHandler.start();
          }
        }
      }
      if (playlist != null && audioService != null)
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        // The service has no list of its own, so it adopts ours. Auto start is turned off, so
        // nothing plays until a play intent arrives.
        if (servicePlaylist == null || servicePlaylist.size() == 0)
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
          audioService.setAutoStart(false);
        }
        else
        if (playlist.matches(servicePlaylist))
        {
          playlist = servicePlaylist;
          audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
          audioService.setAutoStart(false);
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.setPlaylist(servicePlaylist);
          }
        }
        // An explicit track from the launching intent wins over autoPlayPending. Both are cleared
        // so a later reconnect does not start playback again. Unlike setupRecyclerAdapter, this
        // path does not check whether the service is already busy.
        if (autoPlayTrack >= 0)
        {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else
        if (autoPlayPending)
        {
          playTrack(0);
          autoPlayPending = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      // Only the flag is cleared; audioService keeps its old reference until onDestroy.
      serviceConnected = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      audioCacheBound = true;
      audioCacheService.switchFile("audio_cache.dat");
      audioCacheService.loadFile("Radio92619_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      audioCacheBound = false;
      pendingDialog = null;
    }
  };

  /**
   * Each tick flips timeVisible and applies it, so the elapsed time blinks while playback is
   * paused. The Preparing, Stopped and Playing broadcasts stop the timer and force the view
   * visible again.
   */
  private BlinkTimer blinkHandler = new BlinkTimer(
      new Runnable()
      {
        @Override
        public void run()
        {
          if (timeCurrentView != null)
          {
            timeCurrentView.setVisibility(timeVisible ? TextView.VISIBLE : TextView.INVISIBLE);
            timeVisible = !timeVisible;
          }
        }
      });

  /**
   * Updates the seek bar and the elapsed time from the service once a second, and reposts itself
   * only while the service reports it is playing, so the ticks stop by themselves on pause or
   * stop. A position of -1 shows as "0:00".
   */
  private Runnable progressRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int position = audioService.getPosition();
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else
          {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        }
        else
        {
          int position = audioService.getPosition();
          if (position != -1)
          {
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else
          {
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying())
          {
            timeCurrentView.postDelayed(progressRunnable, 1000);
          }
        }
      }
    }
  };

  /**
   * Brings the cache service's records for this playlist into line with the files on disk and with
   * what the service is playing. doInBackground returns a Boolean telling whether anything was
   * updated, and onPostExecute redraws the list only in that case. owner must be set before
   * execute, because it is dereferenced without a null check.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Radio92619 owner;

    @Override
    protected final Object doInBackground(Object[] args)
    {
      boolean changed = false;
      // With no playlist or no bound cache service there is nothing to check, and the result is
      // false.
      if (owner.playlist != null && owner.audioCacheService != null)
      {
        // Connectivity is read once per run and gates the start of queued downloads.
        boolean online = NetworkState.isConnected();
        if (owner.audioService != null)
        {
          // isPlaying here means the service holds this playlist, not that audio is running. When
          // it does not, currentItem is an empty placeholder, so isCurrentItem stays false for
          // every row.
          boolean isPlaying = owner.playlist.matches(owner.audioService.getPlaylist());
          AudioItem currentItem = isPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();
          int size = owner.playlist.size();
          // The loop ends early once the task is cancelled; onPostExecute ignores a cancelled
          // result anyway.
          for (int i = 0; i < size && !isCancelled(); i++)
          {
            AudioItem item = owner.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              boolean isCurrentItem = item.isSameAs(currentItem);
              if (owner.audioCacheService.isTracked(uri))
              {
                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                if (cacheItem.downloaded)
                {
                  // A pinned file that is no longer on disk is marked not downloaded.
                  boolean exists = owner.isCachedFile(cacheItem.fileName);
                  if (!exists)
                  {
                    owner.audioCacheService.setDownloaded(uri, false);
                    changed = true;
                  }
                }
                else
                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  // A downloaded entry is marked downloaded again if its file is still there, or
                  // reset to NONE otherwise. Either way the list is refreshed.
                  if (owner.isCachedFile(cacheItem.fileName))
                  {
                    owner.audioCacheService.setDownloaded(uri, true);
                  }
                  else
                  {
                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState status = cacheItem.state;
                // Queued downloads start only when the device is online and the item is
                // downloadable and not a live stream. Offline, the else branch runs instead and
                // only touches PLAYING and STREAMING records, so queued items stay queued.
                if (online && status == CacheItem.CacheState.QUEUED)
                {
                  if (item.isDownloadable() && !item.type.isLiveStream())
                  {
                    owner.audioCacheService.download(item.uri);
                  }
                }
                else
                {
                  // Any record still marked PLAYING or STREAMING becomes STOPPED unless it is the
                  // service's current item on this list. This clears stale marks left by earlier
                  // playback.
                  if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                  {
                    if (!isPlaying || !isCurrentItem)
                    {
                      owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                      changed = true;
                    }
                  }
                }
              }
              // The service's current item on this list gets its live state whether or not it is
              // tracked, for example STREAMING while a stream plays or PAUSED while paused. Any
              // other service state skips the update through continue.
              if (isPlaying && isCurrentItem)
              {
                CacheItem.CacheState curState = CacheItem.CacheState.NONE;
                if (owner.audioService.isPlaying())
                {
                  curState =
                    owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                }
                else
                if (owner.audioService.isPaused())
                {
                  curState = CacheItem.CacheState.PAUSED;
                }
                else
                {
                  continue;
                }
                owner.audioCacheService.setStatus(uri, curState);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without the audio service only the disk checks run: no download starts and no playback
          // state is written.
          int size = owner.playlist.size();
          for (int i = 0; i < size && !isCancelled(); i++)
          {
            AudioItem item = owner.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              if (owner.audioCacheService.isTracked(uri))
              {
                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                if (cacheItem.downloaded)
                {
                  boolean exists = owner.isCachedFile(cacheItem.fileName);
                  if (exists)
                  {
                    // A downloaded record whose file still exists needs no change, so continue
                    // skips setting the changed flag.
                    continue;
                  }
                  owner.audioCacheService.setDownloaded(uri, false);
                }
                else
                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (owner.isCachedFile(cacheItem.fileName))
                  {
                    owner.audioCacheService.setDownloaded(uri, true);
                  }
                  else
                  {
                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                else
                {
                  // Records neither downloaded nor in the DOWNLOADED state are left alone and do
                  // not count as a change.
                  continue;
                }
                changed = true;
              }
            }
          }
        }
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onPostExecute(Object obj)
    {
      Boolean changed = (Boolean) obj;
      // A cancelled task or an unchanged run leaves the list as it is.
      if (!isCancelled() && changed && owner.recyclerView != null)
      {
        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }

    /**
     * Nothing to release on cancellation; AsyncTask calls this instead of onPostExecute once a
     * task is cancelled.
     */
    @Override
    protected final void onCancelled()
    {
    }
  }

  /**
   * Builds the text for sharing a track. With a title it gives the title followed by the non-empty
   * parts of artist, album and year in parentheses, joined by ", ", plus the uri for remote items.
   * Title "Song" with artist "A" and year "1999" gives "Song (A, 1999)". Without a title the uri
   * alone is used. The text is always wrapped in the listening_to string, so a null item still
   * yields that string around an empty body.
   */
  private String describeItem(AudioItem item)
  {
    StringBuilder builder = new StringBuilder();
    if (item != null)
    {
      String title = item.title;
      if (title != null && title.length() > 0)
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        builder.append(title);
        if (hasArtist || hasAlbum || hasYear)
        {
          builder.append(" (");
          if (hasArtist)
          {
            builder.append(artist);
            if (hasAlbum)
            {
              builder.append(", ").append(album);
            }
            if (hasYear)
            {
              builder.append(", ").append(year);
            }
          }
          else
          {
            if (hasAlbum)
            {
              builder.append(album);
              if (hasYear)
              {
                builder.append(", ").append(year);
              }
            }
            else
            {
              if (hasYear)
              {
                builder.append(year);
              }
            }
          }
          builder.append(")");
        }
        if (item.isRemote())
        {
          builder.append(" ").append(item.uri);
        }
      }
      else
      {
        String uri = item.uri;

        if (uri != null && uri.length() > 0)
        {
          builder.append(item.uri);
        }
      }
    }
    return getString(R.string.listening_to, builder.toString());
  }

  /**
   * Stores the action and index first so the asynchronous callbacks know what to finish. If
   * storage permission is already granted, the sound is set at once and the pending values are
   * cleared. If a rationale should be shown, a confirm dialog asks first. Otherwise the system
   * request goes out directly with the action as its request code, which
   * onRequestPermissionsResult maps back to a sound type.
   */
  private void requestWritePermission(int action, int index)
  {
    pendingPermissionRequest = action;
    pendingPermissionValue = index;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        DialogInterface.OnClickListener onClickListener =
          new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              switch (which)
              {
                case DialogInterface.BUTTON_POSITIVE:
                  // Reads pendingPermissionRequest when the button is pressed, so the request code
                  // is still the action stored above.
                  ActivityCompat.requestPermissions(Radio92619.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingPermissionRequest);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                // The same listener handles OK and Cancel, so every other button drops the pending
                // action.
                default:
                  pendingPermissionRequest = -1;
                  pendingPermissionValue = -1;
              }
            }
          };
        DialogInterface.OnCancelListener onCancelListener =
          new DialogInterface.OnCancelListener()
          {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
              pendingPermissionRequest = -1;
              pendingPermissionValue = -1;
            }
          };
        showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
        return;
      }
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
      return;
    }
    // Maps the stored action to a RingtoneManager type; any other action sets nothing, and the
    // pending values are still cleared below.
    switch (action)
    {
      case PERMISSION_RINGTONE:
        setAsSound(index, RingtoneManager.TYPE_RINGTONE);
        break;

      case PERMISSION_NOTIFICATION_SOUND:
        setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
        break;

      case PERMISSION_ALARM_SOUND:
        setAsSound(index, RingtoneManager.TYPE_ALARM);
        break;
    }
    pendingPermissionRequest = -1;
    pendingPermissionValue = -1;
  }

  /**
   * On API 23 and later, changing system sounds needs the user to grant write-settings access on a
   * system screen. OK opens that screen for this package and waits for a result, and
   * onActivityResult then continues to the storage-permission step with the stored action and
   * index.
   */
  private void requestWriteSettingsPermission(int action, int index)
  {
    pendingPermissionRequest = action;
    pendingPermissionValue = index;
    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The screen reads the target package from the data uri, so this must be the app's own
            // package name.
            intent.setData(Uri.parse("package:com.mivorio.dev288282.app408032"));
            startActivityForResult(intent, ACTIVITY_MANAGE_WRITE_SETTINGS);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingPermissionRequest = -1;
            pendingPermissionValue = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        pendingPermissionRequest = -1;
        pendingPermissionValue = -1;
      }
    };

    showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
  }

  /**
   * Asks Radio92619_PlaylistManager to load the saved JSON playlist, passing maxAge in
   * milliseconds. Callers pass 86400000, which is one day, or 0 when a track-info lookup has to be
   * restored. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   */
  private void loadPlaylistService(long maxAge)
  {
    Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio92619.PlaylistManager.action.LOAD", null,
        Radio92619.this, Radio92619_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio92619_playlist.json");
    intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Acts only when the service holds this playlist, so a service playing another list never
   * changes these controls. The title is taken from the service only while trackTitleView is
   * unresolved; setTrackTitle resolves it, and playTrack and onStop reset it to force one more
   * refresh.
   */
  private void refreshPlaybackUi()
  {
    if (audioService != null && isPlaylistInService())
    {
      if (audioService.hasTrack())
      {
        if (trackTitleView == null)
        {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        if (position != -1)
        {
          setCurrentTimeText(TimeFormatter.format(position));
        }
        else
        {
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying())
        {
          if (timeCurrentView != null)
          {
            // Removing before posting keeps at most one progress tick queued, however often this
            // runs.
            timeCurrentView.removeCallbacks(progressRunnable);
            timeCurrentView.postDelayed(progressRunnable, 1000);
          }
        }
      }
      else
      {
        setCurrentTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * Collapses the refresh item's progress view and clears the flag, so a rebuilt menu does not
   * show the spinner again.
   */
  private void stopProgressIndicator()
  {
    if (refreshMenuItem != null)
    {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressStarted = false;
  }

  /**
   * Shows exactly one of play and pause. Pause appears only when audio is playing from this
   * activity's list, and the button views are looked up lazily.
   */
  private void updatePlayPauseButtons(boolean isPlaying)
  {
    boolean shouldPause = isPlaying && isPlaylistInService();
    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      if (shouldPause)
      {
        playButton.setVisibility(View.GONE);
      }
      else
      {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      if (shouldPause)
      {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * The guard most controls use: true only when a service is bound and its playlist matches ours.
   */
  private boolean isPlaylistInService()
  {
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  /**
   * Callers pass a cache record's file name, which getCachedPath resolves to a path. The result is
   * false when no cache service is bound or the name is null or empty.
   */
  private boolean isCachedFile(String uri)
  {
    return audioCacheService != null && uri != null && uri.length() > 0
        && new File(audioCacheService.getCachedPath(uri)).exists();
  }

  private boolean isDifferentFromLastBad(String url)
  {
    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * OK and Cancel share one listener, which tells them apart by the button id. Dismissing with
   * back or outside the dialog calls onCancel instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener onConfirm,
      DialogInterface.OnCancelListener onCancel)
  {
    new AlertDialog.Builder(this)
    .setMessage(message)
    .setPositiveButton(android.R.string.ok, onConfirm)
    .setNegativeButton(android.R.string.cancel, onConfirm)
    .setOnCancelListener(onCancel)
    .create().show();
  }

  /**
   * Applies the mode to the service and the local list, then commits its name under REPEAT_MODE in
   * the shared preferences. The toast appears only for a non-empty message: the indicator button
   * passes text, the options menu passes null.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null)
    {
      playlist.repeatMode = mode;
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  /**
   * Sets the mode on the local list and on the service's list, which may be the same object, then
   * commits the name under PLAYLIST_MODE.
   */
  private void setPlaylistMode(Playlist.ShuffleMode playMode, String message)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = playMode;
    }

    Playlist servicePlaylist;
    if (audioService != null)
    {
      servicePlaylist = audioService.getPlaylist();
    }
    else
    {
      servicePlaylist = null;
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = playMode;
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", playMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  /**
   * Gives the service a freshly loaded list without losing its place. If the service holds a list
   * that does not match, it is kept and nothing changes. For a matching list the service's current
   * index is kept when it still points at the service's current item; otherwise the item is looked
   * up in the new list by item and then by uri. If the service holds no list, the new one is
   * handed over without copying any state.
   */
  private void applyPlaylistToService(Playlist newPlaylist)
  {
    if (audioService != null && newPlaylist != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepare();
        if (servicePlaylist != newPlaylist)
        {
          if (!servicePlaylist.matches(newPlaylist))
          {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // Example: the old list's index is -1, and the current item's uri is at position 3 of
          // the new list. The new list's current index becomes 3.
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1)
              {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          // An index that is not valid, such as -1, leaves the new list's own current index in
          // place.
          if (newPlaylist.isValidIndex(index))
          {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new list takes the service's playback state, so rows and saved state show it
        // correctly.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
    }
  }

  private void setCurrentTimeText(String text)
  {
    // The view is found on first use and cached. onStop does not reset it, so the cached view
    // stays in use after a stop.
    if (timeCurrentView == null)
    {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null)
    {
      timeCurrentView.setText(text);
    }
  }

  private void setTrackTitle(String title)
  {
    // statusText is recorded even when the view is absent, so the text can still be saved and
    // restored.
    statusText = title;
    if (trackTitleView == null)
    {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null)
    {
      trackTitleView.setText(title);
    }
  }

  /**
   * Moves the local current index first, then gets the item through the adapter. With no item or
   * no service it returns, and only that local index has moved. Otherwise it hands the service
   * this list, sends a play intent carrying the index, and resets trackTitleView so the next
   * refresh takes the new title. When the service is not yet connected, the same intent is also
   * used to bind.
   */
  private void playTrack(int position)
  {
    if (playlist != null)
    {
      playlist.setCurrentIndex(position);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null)
    {
      item = adapter.getItem(position);
    }
    if (item == null || audioService == null)
    {
      return;
    }
    audioService.setPlaylist(playlist);
    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
    audioService.setAutoStart(false);
    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", position);
    startService(intent);
    trackTitleView = null;
    if (!serviceConnected)
    {
      serviceBindStarted = true;
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    else
    {
      refreshPlaybackUi();
    }
  }

  /**
   * Only the three RingtoneManager types used here are accepted; anything else throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int soundType)
  {
    String type = "";
    switch (soundType)
    {
      case RingtoneManager.TYPE_RINGTONE:
        type = getString(R.string.ringtone);
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        type = getString(R.string.notification_sound);
        break;

      case RingtoneManager.TYPE_ALARM:
        type = getString(R.string.alarm_sound);
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    return type;
  }

  /**
   * Reuses one Toast, so a new message replaces the one on screen instead of queuing behind it.
   */
  private void showToast(String text)
  {
    if (text != null && text.length() > 0)
    {
      if (toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(text);
        toast.show();
      }
    }
  }

  private static String getEventName()
  {
    return FLURRY_EVENT_NAME;
  }

  /**
   * Builds a playlist shell with the path, shuffle mode and repeat OFF, and passes it to the
   * manager through its static setter before starting the service, which receives the resource
   * array ids used to fill the list. The manager is told to save after expanding, and the result
   * arrives as PLAYLIST_EXPANDED. The refresh spinner starts at once or is deferred until the menu
   * exists.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio92619.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio92619_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio92619/radio_playlist_408032_288282_92619";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.ownerClassName = this.getClass().getName();
    Radio92619_PlaylistManager.setCurrentPlaylist(expander.build());

    intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID", R.array.Radio92619_track_files);
    intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio92619_track_titles);
    intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio92619_track_descriptions);
    intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio92619_track_types);
    intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio92619_playlist.json");
    intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    updateRefreshMenuItem();
  }

  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio92619.PlaylistManager.action.SAVE", null, this,
        Radio92619_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio92619_playlist.json");
    // The static handoff has to come before startService so the manager saves this list.
    Radio92619_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Creates the adapter on the first call and swaps in the new list afterwards. It restores the
   * scroll position saved under listIndex, then plays the requested track if the service is not
   * busy. autoPlayTrack is cleared even when playback is skipped, so an auto-play request gets
   * only one chance.
   */
  private void setupRecyclerAdapter()
  {
    if (recyclerView == null)
    {
      return;
    }
    if (recyclerView.getAdapter() == null)
    {
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio92619);
      recyclerView.setAdapter(adapter);
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null)
    {
      int itemIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(itemIndex);
      }
    }
    if (playlist != null && audioService != null)
    {
      if (autoPlayTrack >= 0)
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        boolean sameList = playlist.matches(servicePlaylist);
        // Starts only when the service is idle or paused on another list.
        // Playback already under way, or paused on this same list, is never interrupted.
        if (!audioService.isPreparing() && !audioService.isPlaying() && !(audioService.isPaused() && sameList))
        {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else
      if (autoPlayPending)
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        boolean sameList = playlist.matches(servicePlaylist);
        // The same idle check as above, applied to the first track.
        if (!audioService.isPreparing() && !audioService.isPlaying() && !(audioService.isPaused() && sameList))
        {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  /**
   * Shared preference file for repeat and shuffle modes. The scroll position and playback state go
   * to the activity-private file from getPreferences instead.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.mivorio.dev288282.app408032.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Prefers the local list's mode, then the service's, and falls back to SEQUENTIAL only when
   * neither exists.
   */
  private Playlist.ShuffleMode getPlaylistMode()
  {
    Playlist.ShuffleMode shuffleMode = null;
    if (shuffleMode == null)
    {
      if (playlist != null)
      {
        return playlist.shuffleMode;
      }
      if (audioService != null)
      {
        return audioService.getShuffleMode();
      }
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  /**
   * Before API 23 writing system settings needed no runtime grant, so this reports true.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= 23)
    {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio92619_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return KEY_ACTIVITY_TYPE;
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    // Delegates to the shared helper with the fixed key "material".
    return activityHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * When the user comes back from the write-settings screen with access granted and an action
   * still pending, the storage-permission step runs next. If access was refused, the pending
   * action is dropped. Every request code still reaches super.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode)
    {
      case ACTIVITY_MANAGE_WRITE_SETTINGS:
        if (canWriteSettings())
        {
          if (pendingPermissionRequest != -1 && pendingPermissionValue != -1)
          {
            requestWritePermission(pendingPermissionRequest, pendingPermissionValue);
          }
        }
        else
        {
          pendingPermissionRequest = -1;
          pendingPermissionValue = -1;
        }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Play always gives the service this list and starts its current index, or 0 without a list,
   * even if the service held another list. Pause and stop go to the service unconditionally.
   * Previous and next go to the service only when it holds this list; otherwise they move the
   * local index and redraw the rows, and with no list they show an error toast.
   */
  @Override
  public void onClick(View view)
  {
    if (view == null)
    {
      return;
    }
    if (view.getId() == R.id.play)
    {
      if (audioService == null)
      {
        return;
      }
      audioService.setPlaylist(playlist);
      audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
      intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", trackIndex);
      intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
      startService(intent);
      getEventName();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Radio", "Play", "Radio92619");
    }
    else
    if (view.getId() == R.id.pause)
    {
      if (audioService == null)
      {
        return;
      }
      Intent intent = new Intent(audioService.getPauseAction(), null, this,
          audioService.getClass());
      startService(intent);
    }
    else
    if (view.getId() == R.id.stop)
    {
      if (audioService == null)
      {
        return;
      }
      Intent intent = new Intent(audioService.getStopAction(), null, this,
          audioService.getClass());
      startService(intent);
    }
    else
    if (view.getId() == R.id.prev)
    {
      if (isPlaylistInService())
      {
        Intent intent = new Intent(audioService.getPreviousAction(), null, this,
            audioService.getClass());
        startService(intent);
      }
      else
      if (playlist != null)
      {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        return;
      }
    }
    else
    if (view.getId() == R.id.next)
    {
      if (isPlaylistInService())
      {
        Intent intent = new Intent(audioService.getNextAction(), null, this,
            audioService.getClass());
        startService(intent);
      }
      else
      if (playlist != null)
      {
        playlist.advance(Playlist.AdvanceMode.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        return;
      }
    }
    else
    if (view.getId() == R.id.indicator_shuffle)
    {
      // Toggles between the two shuffle modes and announces the new one.
      Playlist.ShuffleMode nextPlayMode =
          getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? Playlist.ShuffleMode.SHUFFLE
              : Playlist.ShuffleMode.SEQUENTIAL;
      int messageId = nextPlayMode == Playlist.ShuffleMode.SHUFFLE ?
          R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off;
      setPlaylistMode(nextPlayMode, getString(messageId));
    }
    else
    if (view.getId() == R.id.indicator_repeat)
    {
      // Cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing list or mode
      // counts as OFF, so the first press selects ONE_TRACK.
      Playlist.RepeatMode nextRepeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (nextRepeatMode)
      {
        case OFF:
          nextRepeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(nextRepeatMode, getString(R.string.repeating_current_song));
          break;

        case ONE_TRACK:
          nextRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(nextRepeatMode, getString(R.string.repeating_all_songs));
          break;

        case ALL_TRACKS:
          nextRepeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(nextRepeatMode, getString(R.string.repeat_is_off));
          break;
      }
    }
  }

  /**
   * Negative positions, such as an adapter's no-position value, are ignored.
   */
  @Override
  public final void onItemClick(int position)
  {
    if (position < 0)
    {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
    Analytics.logEvent(KEY_ACTIVITY_TYPE, PLAYTYPE_PLAY, "Radio92619");
  }

  /**
   * Needs mounted external storage, a valid track, a track that is not a live stream, and
   * telephony support for ringtones. SetRingtoneService then receives the item, the playlist
   * folder and the sound type. Each failed check shows a long toast naming the problem.
   */
  private void setAsSound(int position, int soundType)
  {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state))
    {
      if (playlist != null)
      {
        AudioItem item = null;
        if (playlist.isValidIndex(position))
        {
          item = playlist.getItem(position);
        }
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
          {
            Toast.makeText(this,
                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_TYPE", soundType);
          startService(intent);
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      return;
    }
    Toast.makeText(this,
        getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
  }

  /**
   * Each entry's item id is the track position and its group id is the action, which is how
   * onContextItemSelected decodes them. Track info appears only for an existing item, and the
   * ringtone entry also requires telephony support.
   */
  @Override
  public final void onCreateTrackMenu(ContextMenu menu, int position)
  {
    if (playlist == null || !playlist.isValidIndex(position))
    {
      return;
    }
    AudioItem audioItem = playlist.getItem(position);
    if (audioItem != null)
    {
      menu.setHeaderTitle(audioItem.title);
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }
    else
    {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if (ringtoneEnabled && hasTelephony())
    {
      menu.add(PERMISSION_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationSoundEnabled)
    {
      menu.add(PERMISSION_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmSoundEnabled)
    {
      menu.add(PERMISSION_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareEnabled)
    {
      menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * The item id carries the track index and the group id the action; an id of -1 goes to super.
   * Only the download-and-play and play cases leave the switch by break and reach the analytics
   * log at the end. Every other case returns early.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int index = item.getItemId();
    if (index == -1)
    {
      return super.onContextItemSelected(item);
    }
    int group = item.getGroupId();
    switch (group)
    {
      // Each sound action checks write-settings access first and storage permission second, and
      // requestWriteSettingsPermission later resumes into requestWritePermission.
      case PERMISSION_RINGTONE:
        if (ringtoneEnabled)
        {
          if (canWriteSettings())
          {
            requestWritePermission(PERMISSION_RINGTONE, index);
          }
          else
          {
            requestWriteSettingsPermission(PERMISSION_RINGTONE, index);
          }
        }
        return true;

      case PERMISSION_NOTIFICATION_SOUND:
        if (notificationSoundEnabled)
        {
          if (canWriteSettings())
          {
            requestWritePermission(PERMISSION_NOTIFICATION_SOUND, index);
          }
          else
          {
            requestWriteSettingsPermission(PERMISSION_NOTIFICATION_SOUND, index);
          }
        }
        return true;

      case PERMISSION_ALARM_SOUND:
        if (alarmSoundEnabled)
        {
          if (canWriteSettings())
          {
            requestWritePermission(PERMISSION_ALARM_SOUND, index);
          }
          else
          {
            requestWriteSettingsPermission(PERMISSION_ALARM_SOUND, index);
          }
        }
        return true;

      // Shares describeItem's text as plain text, or shows a toast when the list or item is
      // missing.
      case 4:
        if (shareEnabled)
        {
          int messageId = -1;
          Intent sendIntent = null;
          if (playlist != null)
          {
            AudioItem selItem = playlist.getItem(index);
            if (selItem != null)
            {
              String text = describeItem(selItem);
              if (text.length() == 0)
              {
                text = getString(R.string.listening_to, AppNames.getName(this, accentColor));
              }
              sendIntent = new Intent(Intent.ACTION_SEND);
              sendIntent.setType("text/plain");
              sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            }
            else
            {
              messageId = R.string.error_could_not_get_selected_item;
            }
          }
          else
          {
            messageId = R.string.error_no_playlist;
          }
          if (sendIntent != null)
          {
            startActivity(sendIntent);
          }
          else
          if (messageId != -1)
          {
            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
          }
        }
        return true;

      // Stores the item and shows the waiting dialog; onPrepareDialog starts the actual lookup.
      case 6:
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null)
          {
            audioItem.type.isLiveStream();
            gettingTrackItem = audioItem;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        return true;

      // Queues a download whose completion sends a PendingIntent to play this track. That intent
      // carries the track index, the playlist id, the manager's action prefix, the title, and a
      // second PendingIntent that reloads the saved playlist. Both get fresh request codes from
      // IdGenerator, because PendingIntents that differ only in extras would otherwise be treated
      // as one.
      case 11:
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
          {
            int requestId = IdGenerator.next();
            Playlist currentPlaylist = playlist;
            String title = audioItem.title;
            Intent pendingDialog = new Intent("com.mivorio.dev288282.app408032.audio.action.PLAY", null, this,
                AudioService.class);
            pendingDialog.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", index);
            pendingDialog.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
            if (currentPlaylist != null)
            {
              pendingDialog.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            pendingDialog.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_MANAGER_PREFIX",
                Radio92619_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty())
            {
              pendingDialog.putExtra("com.mivorio.dev288282.app408032.extra.TITLE", title);
            }
            Intent loadIntent = Radio92619_PlaylistManager.createLoadIntent(this, "Radio92619_playlist.json");
            pendingDialog.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent pendingIntent =
              PendingIntent.getService(this, requestId, pendingDialog, 0);
            if (pendingIntent == null)
            {
              Toast.makeText(this,
                  R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
            // With no bound cache service, the same download is requested by intent with the
            // autoplay extras.
            if (audioCacheService != null)
            {
              audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
            }
            else
            {
              Intent cacheIntent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", audioItem.uri);
              cacheIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", true);
              cacheIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY_INTENT", pendingIntent);
              startService(cacheIntent);
            }
            break;
          }
        }
        return true;

      // Downloads without autoplay, through the bound service or by intent.
      case 12:
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
          {
            if (audioCacheService != null)
            {
              audioCacheService.download(audioItem.uri);
            }
            else
            {
              Intent cacheIntent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", audioItem.uri);
              cacheIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", false);
              startService(cacheIntent);
            }
          }
        }
        return true;

      // Cancelling needs the bound cache service; without it nothing happens.
      case 13:
        if (playlist != null && audioCacheService != null)
        {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null)
          {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        return true;

      case 14:
      case 15:
        playTrack(index);
        break;

      // Pause and stop act only when the service holds this list and the index is valid. The index
      // itself is not sent, so the command applies to whatever the service is playing.
      case 16:
        if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
            && playlist.isValidIndex(index))
        {
          audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
          audioService.setAutoStart(false);
          Intent intent = new Intent(audioService.getPauseAction(), null, this,
              audioService.getClass());
          startService(intent);
        }
        return true;

      case 17:
        if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
            && playlist.isValidIndex(index))
        {
          audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
          audioService.setAutoStart(false);
          Intent intent = new Intent(audioService.getStopAction(), null, this,
              audioService.getClass());
          startService(intent);
        }
        return true;

      // Resets the saved progress of the track to 0. If the service holds this list, playback
      // stops first. The rows are redrawn whenever a reset happened.
      case 18:
        if (audioService != null && playlist != null)
        {
          boolean clearBookmark = playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(index);
          if (clearBookmark)
          {
            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
            audioService.setAutoStart(false);
            audioService.stopPlayback();
            if (audioCacheService != null)
            {
              audioCacheService.setProgress2(playlist.getUri(index), 0);
            }
            clearBookmark = true;
          }
          else
          {
            if (audioCacheService != null)
            {
              audioCacheService.setProgress2(playlist.getUri(index), 0);
              clearBookmark = true;
            }
            else
            {
              clearBookmark = false;
            }
          }
          if (clearBookmark)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
        }
        return true;

      // Deletes the track's cached file through the bound service, or by intent when none is
      // bound.
      case 19:
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null)
          {
            if (audioCacheService != null)
            {
              audioCacheService.deleteCached(audioItem.uri);
            }
            else
            {
              Intent cacheIntent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", audioItem.uri);
              startService(cacheIntent);
            }
          }
        }
        return true;

      default:
        return super.onContextItemSelected(item);
    }
    getEventName();
    getActivityTitleForAnalytics();
    Analytics.logEvent(KEY_ACTIVITY_TYPE, PLAYTYPE_PLAY, "Radio92619");
    return true;
  }

  /**
   * The share item is forced into the action bar when visible and removed otherwise. The refresh
   * item is kept only for expandable playlists, and a spinner requested before the menu existed
   * starts now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inglorious_basterds = getMenuInflater();
    inglorious_basterds.inflate(R.menu.radio_list_options_menu, menu);
    if (shareMenuVisible)
    {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null)
      {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMenuItem != null)
        {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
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
      if (progressStarted)
      {
        updateRefreshMenuItem();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inglorious_basterds, menu, true);
  }

  /**
   * Order matters: super first, then the controls stub, the buttons and the RecyclerView, then
   * saved state, then the playlist. If the manager is not already loading, an expandable list is
   * loaded from its saved file and any other list is built from resources and shown at once. If
   * the manager is already loading, the activity waits for its broadcast, and a fresh start only
   * recomputes expandability.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio92619_activity_title);
    ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
    if (musicControls != null)
    {
      musicControls.setLayoutResource(R.layout.radio_controls);
      // NO_ID lets the inflated root keep the id given in its own layout.
      musicControls.setInflatedId(View.NO_ID);
      View controls = musicControls.inflate();
      if (controls == null)
      {
        musicControls.setVisibility(View.GONE);
      }
    }
    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null)
    {
      stopButton = (ImageButton) findViewById(R.id.stop);
    }
    if (stopButton != null)
    {
      stopButton.setOnClickListener(this);
    }
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Row changes do not change the RecyclerView's own size, so layout can skip remeasuring it.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (accentColor == -1)
    {
      accentColor = AppNames.getDefaultId(this);
    }
    boolean hasArt = false;
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // These keys must match those written in onSaveInstanceState, including "LastBad7Html".
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      hasArt = gettingTrackItem != null;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
      {
        setTrackTitle(statusText);
      }
      progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent startIntent = getIntent();
    // The auto-play extra is read only on a fresh start, so recreating the activity does not
    // replay it.
    if (startIntent != null && savedInstanceState == null)
    {
      autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
      startIntent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;
    if (!Radio92619_PlaylistManager.isLoading(this))
    {
      playlistExpandable =
          Playlist.isExpandable(this, R.array.Radio92619_track_types, R.array.Radio92619_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        // A max age of zero is passed when a track-info dialog was showing or a lookup was
        // pending; a day-old saved list is accepted otherwise.
        loadPlaylistService(showingTrackInfo || hasArt ? 0L : 86400000L);
      }
      else
      {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio92619/radio_playlist_408032_288282_92619";
        Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio92619_track_files,
            R.array.Radio92619_track_titles, R.array.Radio92619_track_descriptions, R.array.Radio92619_track_types);
        resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceExpander.shuffleMode = getPlaylistMode();
        resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
        resourceExpander.ownerClassName = this.getClass().getName();
        playlist = resourceExpander.build();
        setupRecyclerAdapter();
      }
    }
    else
    {
      if (savedInstanceState == null)
      {
        playlistExpandable =
            Playlist.isExpandable(this, R.array.Radio92619_track_types, R.array.Radio92619_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Radio92619_PlaylistManager.isExpanding(this))
      {
        updateRefreshMenuItem();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, contentAdLayout);

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
    {
      displayRotation = display.getRotation();
    }

    // -1 makes applyThemeColor take its colours from the toolbar theme until a palette swatch
    // arrives.
    applyThemeColor(-1);
  }

  /**
   * Both ways of dismissing the track-info dialog clear showingTrackInfo. Cancelling the waiting
   * dialog cancels the lookup and removes the dialog, so the next showDialog builds and prepares
   * it afresh; it does this only while a task is recorded.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
      case DIALOG_TRACK_INFO:
        {
          LayoutInflater inflater = LayoutInflater.from(this);
          trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
          AlertDialog.Builder builder = new AlertDialog.Builder(this);
          AlertDialog dialog = builder
          .setCancelable(true)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dlg, int which)
            {
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener()
          {
            @Override
            public void onCancel(DialogInterface dlg)
            {
              showingTrackInfo = false;
            }
          })
          .create();
          return dialog;
        }

      case DIALOG_GETTING_TRACK_INFO:
        {
          ProgressDialog progressDialog = new ProgressDialog(this);
          progressDialog.setMessage(getString(R.string.getting_track_info));
          progressDialog.setIndeterminate(true);
          progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
          {
            @Override
            public void onCancel(DialogInterface dlg)
            {
              if (trackInfoTask != null)
              {
                trackInfoTask.cancel(true);
                trackInfoTask = null;
                gettingTrackItem = null;
                removeDialog(DIALOG_GETTING_TRACK_INFO);
              }
            }
          });
          return progressDialog;
        }

      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, contentAdLayout);
  }

  /**
   * Cancels any lookup and the blink timer so neither reaches the destroyed activity.
   */
  @Override
  protected void onDestroy()
  {
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackItem = null;
    if (blinkHandler != null)
    {
      blinkHandler.stop();
    }
    audioService = null;
    super.onDestroy();
  }

  /**
   * Repeat items need a playlist. The shuffle items leave handled false, so super also receives
   * them. Refresh saves the scroll position and playback state before re-expanding. Stop sends the
   * stop action whenever a service is bound.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    switch (item.getItemId())
    {
      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_off:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;

      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;

      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;

      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      case R.id.refresh:
        savePlaybackState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent(KEY_ACTIVITY_TYPE, PLAYTYPE_REFRESH, "Radio92619");
        handled = true;
        break;

      case R.id.share:
        // Share text prefers the service's now-playing title unless it is the no_track
        // placeholder, adding the uri for a remote item, for example the listening_to text with
        // "X", then " " and the uri. Without a service track it uses the local current item, and
        // with nothing at all it names the app.
        String shareBody = "";
        if (audioService != null && audioService.hasTrack())
        {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0)
          {
            String playingMessage = Radio92619.this.getString(R.string.no_track);
            if (!title.equals(playingMessage))
            {
              shareBody = Radio92619.this.getString(R.string.listening_to, title);
            }
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote())
          {
            shareBody += shareBody.length() > 0 ? " " : "";
            shareBody += currentItem.uri;
          }
        }
        else
        if (playlist != null && playlist.getCurrentIndex() != -1)
        {
          AudioItem currentTrack = playlist.getCurrentItem();
          shareBody = describeItem(currentTrack);
        }
        if (shareBody.length() == 0)
        {
          shareBody = getString(R.string.listening_to, AppNames.getName(this, accentColor));
        }
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
        startActivity(sharingIntent);
        handled = true;
        break;

      case R.id.stop:
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
    }
    if (!handled)
    {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    savePlaybackState();
    retainingConfig = false;
  }

  /**
   * Stores the first fully visible row, with -1 stored as 0, together with the playlist's playback
   * state name and current index. setupRecyclerAdapter reads listIndex back.
   */
  private void savePlaybackState()
  {
    if (layoutManager != null)
    {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1)
      {
        index = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", index);
          if (playlist != null)
          {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * For the track-info dialog, each section's heading, rule and text are shown only when its value
   * is non-empty and hidden otherwise. The description's scroll position is restored in a posted
   * runnable, because scrolling has no effect before the view is laid out.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO)
    {
      if (showingTrackInfo && trackInfoView != null)
      {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
        {
          titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
              : getString(R.string.track_has_no_title));
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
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
            artistText.setText(trackInfoArtist);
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
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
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
            albumText.setText(trackInfoAlbum);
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
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0)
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
            yearText.setText(trackInfoYear);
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
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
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
            shoutcastText.setText(trackInfoShoutcast);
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
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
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
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (sv != null)
            {
              sv.post(
                new Runnable()
                {
                  @Override
                  public void run()
                  {
                    sv.scrollTo(0, trackInfoScrollY);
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
    else
    if (id == DIALOG_GETTING_TRACK_INFO)
    {
      // Preparing the waiting dialog starts the lookup for gettingTrackItem, and every outcome
      // ends in startTrackInfo, in the file's tags shown, or in removing the dialog.
      final AudioItem item = gettingTrackItem;
      if (item != null)
      {
        // Live streams fetch stream info unless their uri equals lastBadHtml, in which case empty
        // info goes straight to startTrackInfo.
        if (item.type.isLiveStream())
        {
          if (isDifferentFromLastBad(item.uri))
          {
            gettingTrackItem = item;
            StreamInfoTask2.LoadListener listener =
                new StreamInfoTask2.LoadListener()
                {
                  @Override
                  public void onLoaded(StreamInfo info)
                  {
                    startTrackInfo(item, info);
                  }
                };
            StreamInfoTask2 streamInfoTask = new StreamInfoTask2(listener);
            trackInfoTask = streamInfoTask;
            streamInfoTask.execute(new String[]{item.uri});
          }
          else
          {
            startTrackInfo(item, StreamInfo.empty());
          }
        }
        else
        {
          // Other tracks read their tags, either from an asset file descriptor or by opening the
          // uri.
          gettingTrackItem = item;
          TrackInfoCallback listener =
              new TrackInfoCallback()
              {
                @Override
                public void onTrackInfo(TrackInfo info)
                {
                  // A null result falls back to startTrackInfo with empty info, which shows only
                  // the title and description.
                  if (info == null)
                  {
                    startTrackInfo(item, StreamInfo.empty());
                    return;
                  }
                  // The file's tags fill artist, album and year.
                  trackInfoTask = null;
                  gettingTrackItem = null;
                  removeDialog(DIALOG_GETTING_TRACK_INFO);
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
          if (item.isAsset())
          {
            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
            trackInfoTask = assetInfoTask;
            try
            {
              String uri = item.uri;
              String folder = playlist != null ? playlist.folder : null;
              // The playlist folder prefixes the asset name when set: folder "music" and uri
              // "a.mp3" open "music/a.mp3".
              String assetUrl = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
              assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetUrl)});
            }
            catch (IOException e)
            {
              // openFd throws for a missing or compressed asset. The fallback is posted, so it
              // runs after onPrepareDialog returns.
              e.printStackTrace();
              trackInfoTask = null;
              gettingTrackItem = null;
              if (handler != null)
              {
                handler.post(
                    new Runnable()
                    {
                      @Override
                      public void run()
                      {
                        startTrackInfo(item, StreamInfo.empty());
                      }
                    });
              }
            }
          }
          else
          {
            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
            trackInfoTask = streamInfoTask;
            streamInfoTask.execute(new String[]{item.uri});
          }
        }
      }
      else
      if (handler != null)
      {
        // With no item to look up, the waiting dialog is removed once preparation finishes.
        handler.post(
          new Runnable()
          {
            @Override
            public void run()
            {
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          });
      }
    }
  }

  /**
   * Task callbacks may call this, so the task references are cleared at once and all dialog work
   * is posted to the handler. Info is treated as empty by reference to StreamInfo.empty(). Real
   * info puts the song on its own paragraph after the item title, for example "Station", a blank
   * line, then "Song", and adds lines for online status, listeners, peak, maximum and bitrate.
   */
  private void startTrackInfo(final AudioItem item, final StreamInfo info)
  {
    trackInfoTask = null;
    gettingTrackItem = null;
    if (handler != null)
    {
      handler.post(
        new Runnable()
        {
          @Override
          public void run()
          {
            removeDialog(DIALOG_GETTING_TRACK_INFO);
            String metaData;
            if (info != null && info != StreamInfo.empty())
            {
              String lineSep = System.getProperty("line.separator");
              trackInfoTitle = info.getSongTitle().length() > 0
                  ? item.title + lineSep + lineSep + info.getSongTitle() : item.title;
              metaData = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                  + lineSep
                  + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                  + lineSep
                  + getString(R.string.metadata_peak_listeners, info.peakListeners)
                  + lineSep
                  + getString(R.string.metadata_max_listeners, info.maxListeners)
                  + lineSep
                  + getString(R.string.metadata_bitrate, info.bitrate);
            }
            else
            {
              trackInfoTitle = item.title;
              metaData = "";
            }
            trackInfoShoutcast = metaData;
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = item.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(DIALOG_TRACK_INFO);
            isDifferentFromLastBad(item.uri);
          }
        });
    }
  }

  /**
   * Expands the spinner now if the menu item exists; otherwise progressStarted records the request
   * for onCreateOptionsMenu.
   */
  private void updateRefreshMenuItem()
  {
    boolean startProgress = true;
    if (refreshMenuItem != null)
    {
      MenuItemCompat.expandActionView(refreshMenuItem);
      startProgress = false;
    }
    progressStarted = startProgress;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The request code is the stored action. If the first result is granted, the sound is set for
   * the stored index. A refusal does nothing, and the pending values are cleared in either case.
   */
  @Override
  public void onRequestPermissionsResult (int requestCode,
      String permissions[], int[] grantResults) {
    switch(requestCode) {
      case PERMISSION_RINGTONE:
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPermissionValue, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case PERMISSION_NOTIFICATION_SOUND:
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPermissionValue, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case PERMISSION_ALARM_SOUND:
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPermissionValue, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingPermissionRequest = -1;
    pendingPermissionValue = -1;
  }

  /**
   * Only expandable lists are refreshed on return. EXPANDED status leads to a new expansion and
   * SAVED status to a reload accepting a day-old file; other statuses change nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus playlistStatus = Radio92619_PlaylistManager.readStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else
      if (playlistStatus == PlaylistStatus.SAVED)
      {
        loadPlaylistService(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The dialog's scroll offset is captured only while it is showing. Every key here mirrors a read
   * in onCreate.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (gettingTrackItem != null)
    {
      outState.putParcelable("GettingTrackInfo", gettingTrackItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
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
    outState.putBoolean("StartProgressWhenActionReady", progressStarted);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds at most once until the connection is released, using the START action. All three
   * receivers go through LocalBroadcastManager, so only broadcasts from this process arrive. The
   * final refresh does nothing until the service is bound.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceConnected && !serviceBindStarted)
    {
      serviceBindStarted = true;
      Intent intent = new Intent("com.mivorio.dev288282.app408032.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev288282.app408032.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
      {
        localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }
    if (setRingtoneReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev288282.app408032.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
      {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }
    if (playlistManagerReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter(
          "com.mivorio.dev288282.app408032.Radio92619.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.mivorio.dev288282.app408032.Radio92619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev288282.app408032.Radio92619.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.dev288282.app408032.Radio92619.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev288282.app408032.Radio92619.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
      {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }
    refreshPlaybackUi();
  }

  /**
   * Saves an expandable list unless the manager is already saving, then cancels the sync task.
   * Unbinding happens only when connected. The cached title and seek bar views are reset so the
   * next start finds them again, and the progress tick and spinner are stopped.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if (playlistExpandable && !Radio92619_PlaylistManager.isSaving(this))
    {
      savePlaylist();
    }
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (serviceConnected)
    {
      unbindService(playerConnection);
      serviceConnected = false;
      serviceBindStarted = false;
    }
    if (audioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    if (timeCurrentView != null)
    {
      timeCurrentView.removeCallbacks(progressRunnable);
    }
    trackTitleView = null;
    seekBar = null;
    stopProgressIndicator();
  }

  /**
   * -1 as the bar swatch means none arrived. The text swatch goes to applyThemeColor, where -1
   * means the colour comes from the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int barSwatch, int bodyTextSwatch)
  {
    if (barSwatch != -1)
    {
      toolbarColor = barSwatch;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null)
      {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColor(bodyTextSwatch);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * With -1 the colour is read from the toolbar theme's text colour; if the theme attribute is
   * missing, the previous themeColor is kept. The play, pause and stop icons and both text views
   * are tinted with it.
   */
  private void applyThemeColor(int color)
  {
    if (color == -1)
    {
      int themeAttrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeAttrId != 0)
      {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttrId));
        themeColor = color;
      }
    }
    else
    {
      themeColor = color;
    }
    toolbarThemeColor = themeColor;
    int toolbarThemeAttrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (toolbarThemeAttrId != 0)
    {
      toolbarThemeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeAttrId), themeColor);
    }
    ImageView playImageView = (ImageView) findViewById(R.id.play);
    if (playImageView != null)
    {
      playImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pausemageView = (ImageView) findViewById(R.id.pause);
    if (pausemageView != null)
    {
      pausemageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null)
    {
      trackTitleView.setTextColor(themeColor);
    }
    TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
    if (timeCurrentView != null)
    {
      timeCurrentView.setTextColor(themeColor);
    }
    ImageView stopImageView = (ImageView) findViewById(R.id.stop);
    if (stopImageView != null)
    {
      stopImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * A missing TelephonyManager counts as telephony present. PHONE_TYPE_NONE means the device has
   * no voice radio, as on Wi-Fi-only devices.
   */
  private boolean hasTelephony()
  {
    TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Broadcasts are ignored unless the service holds this playlist. For STATE_CHANGED the state
   * string must be a PlaybackState name, since valueOf throws for null or unknown names. Preparing
   * and Playing show pause and a steady time; Paused starts the blink; Stopped resets the progress
   * and blanks a real title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlaylistInService())
      {
        return;
      }
      if ("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED".equals(action))
      {
        String playerState = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.STATE");
        intent.getIntExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", 0);
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playerState);
        switch (state)
        {
          case Preparing:
            if (audioService != null)
            {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            if (blinkHandler != null && timeCurrentView != null)
            {
              blinkHandler.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;

          case Stopped:
            if (seekBar == null)
            {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            if (blinkHandler != null && timeCurrentView != null)
            {
              blinkHandler.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
            {
              setTrackTitle("");
            }
            break;

          case Playing:
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            if (blinkHandler != null && timeCurrentView != null)
            {
              blinkHandler.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            break;

          case Paused:
            updatePlayPauseButtons(false);
            if (blinkHandler != null)
            {
              blinkHandler.start();
            }
            break;

          default:
            break;
        }
        // The rows are redrawn after every state change so each shows the current playback state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else
      if ("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          int seekPosition = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormatter.format(seekPosition));
        }
        else
        {
          int seekPosition = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
          setCurrentTimeText(TimeFormatter.format(seekPosition));
        }
      }
      else
      if ("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        // An empty text becomes the no_track string. A real text that arrives after a stop, while
        // a real title is still shown, blanks the title instead.
        String text = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.NOW_PLAYING_TEXT");
        if (text == null || text.length() == 0)
        {
          text = getString(R.string.no_track);
        }
        else
        {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track)))
          {
            text = "";
          }
        }
        setTrackTitle(text);
      }
      else
      if (!"com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED".equals(action)
          && "com.mivorio.dev288282.app408032.broadcast.ERROR".equals(action))
      {
        String message = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.ERROR_MESSAGE");
        if (message != null)
        {
          setTrackTitle(message);
        }
      }
    }
  }

  /**
   * On LOADED and EXPANDED the activity takes the manager's current playlist, forces repeat to OFF
   * and keeps the previous shuffle mode, which is read before the list is replaced.
   * playlistMatches is also computed against the old list. NOT_LOADED triggers an expansion, and
   * only an ERROR_EXPANDING status stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev288282.app408032.Radio92619.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        boolean playlistMatches = audioService != null && (audioService.getPlaylist() == null
          || audioService.getPlaylist().matches(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode oldPlaylistMode = getPlaylistMode();
        Playlist servicePlaylist = Radio92619_PlaylistManager.getCurrentPlaylist();
        if (servicePlaylist != null)
        {
          playlist = servicePlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = oldPlaylistMode;
          applyPlaylistToService(playlist);
          setupRecyclerAdapter();
          savePlaylist();
          if (playlistMatches)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
          }
          refreshPlaybackUi();
          if (audioService != null && isPlaylistInService())
          {
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
              if (blinkHandler != null)
              {
                blinkHandler.start();
              }
            }
          }
        }
      }
      else
      if ("com.mivorio.dev288282.app408032.Radio92619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        expandPlaylist();
      }
      else
      if ("com.mivorio.dev288282.app408032.Radio92619.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean playlistMatches = audioService != null && (audioService.getPlaylist() == null
          || audioService.getPlaylist().matches(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode oldPlaylistMode = getPlaylistMode();
        Playlist servicePlaylist = Radio92619_PlaylistManager.getCurrentPlaylist();
        if (servicePlaylist != null)
        {
          playlist = servicePlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = oldPlaylistMode;
          applyPlaylistToService(playlist);
          setupRecyclerAdapter();
          if (playlistMatches)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
          }
        }
        stopProgressIndicator();
      }
      else
      if (!"com.mivorio.dev288282.app408032.Radio92619.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.mivorio.dev288282.app408032.Radio92619.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusName = intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS");
        if (statusName != null)
        {
          // valueOf throws if the status extra is not a PlaylistStatus name.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
          switch (playlistStatus)
          {
            case ERROR_EXPANDING:
              stopProgressIndicator();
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

}
