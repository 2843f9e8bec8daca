/*
 * Shows a radio playlist as a list with play, pause and stop controls, drives playback through a
 * bound AudioService and keeps the list, buttons, title and elapsed time in step with the player's
 * local broadcasts. The playlist is either built at once from resource arrays or, when it can be
 * expanded, loaded or expanded by Radio136568_PlaylistManager, which hands its result back through
 * a static current-playlist slot and announces it with a broadcast that PlaylistManagerReceiver
 * handles. onStart binds the player and registers three receivers and onStop undoes both, so
 * broadcasts reach this activity only between those two calls. The playlist field and audioService
 * are shared by nearly every method, and isCurrentPlaying, which checks that the service holds a
 * matching playlist, decides whether player state is shown at all. Per-track context actions set
 * ringtones after a two-step permission flow, share text, run cache downloads and open a track
 * info dialog filled by background tasks.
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
import android.content.res.Resources;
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
import android.text.format.DateUtils;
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
 * The playlist adapter reports taps through onItemClick and builds each row's context menu through
 * onCreateTrackMenu, while onClick serves the play, pause and stop buttons wired up in onCreate,
 * so one activity instance is the listener for both the list and the controls.
 */
public class Radio136568 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackMenuListener {
  private static boolean enabled = true;
  /**
   * Static, so every instance of this activity shares one checker; isParentReachable passes it
   * this activity and the "material" key.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  private int swatchColor;         // Background color of the music controls
  private boolean serviceBound;    // Player service was successfully bound
  private boolean serviceStarted = false;  // Binding to the player service has been started

  /**
   * Obtained in onCreate; onStart registers the receivers with it and onStop unregisters them, so
   * it must be set before the first onStart.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * Null until playerConnection connects and set back to null in onDestroy; unbinding in onStop
   * does not clear it, so it can still point at the service while serviceBound is false, which is
   * why callers test it for null rather than testing serviceBound.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * Both are set only by cacheConnection; every caller falls back to sending an intent to
   * AudioCacheService, or does nothing, when cacheService is null.
   */
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private CacheLoader metadataTask;
  private CacheSyncTask cacheTask;

  private View trackInfoView;
  /**
   * Mirrors the text last put in the title view, even when that view is missing;
   * AudioServiceReceiver compares it with the no_track string, and it survives recreation under
   * the key "StatusText".
   */
  private String statusText;
  private TextView titleView;
  private TextView currentTimeView;
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  boolean showingTrackInfo;  // We're showing info about an item in the dialog
  int trackInfoScrollY;      // Scroll position of track info dialog
  /**
   * Content for track info dialog 2: each is filled before showDialog(2), read by onPrepareDialog,
   * and saved and restored across recreation; an empty or null value hides that section of the
   * dialog.
   */
  String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
  AudioItem trackInfoItem;   // We're getting info about this item
  /**
   * The metadata task now running for the track info progress dialog; it is cancelled when that
   * dialog is cancelled and in onDestroy, and cleared when a result or error arrives.
   */
  TrackInfoTask infoTask;
  /**
   * Uri of the last live stream whose metadata load failed; isNewHtml compares against it so the
   * same stream is not fetched again, and it is saved under the key "LastBad7Html".
   */
  volatile String lastBadHtml;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private Playlist playlist;
  private boolean playlistExpandable;  // Playlist might need to be expanded (find all music files in the folder)
  private boolean progressRunning;  // Refresh progress indicator is running
  private MenuItem refreshItem;  // Action bar menu item for 'refresh' button
  private boolean needRefreshAction;  // Playlist needs to be refreshed

  private boolean autoPlay;        // Automatically start playlist when ready
  /**
   * Position to start playing once both the playlist and the player service are ready, taken from
   * the "AutoPlayTrack" intent extra; -1 means none, and whichever of onServiceConnected and
   * refreshList sees both ready first consumes it and resets it to -1.
   */
  private int autoPlayTrack = -1;  // Automatically start playing a specific track when ready
  /**
   * Set true in onRetainCustomNonConfigurationInstance, which runs only when the activity is
   * recreated for a configuration change, and reset to false in onPause.
   */
  private boolean configChanging;  // The activity is being restarted because of a configuration change

  /**
   * Created with the activity on the main thread, so runnables posted to it by the track info
   * callbacks run on the main thread, where dialogs may be shown and removed.
   */
  private final Handler handler = new Handler();
  /**
   * Rotation of the default display when onCreate ran; -1 until then or when no display was
   * available.
   */
  private int initialRotationValue = -1;

  /**
   * Flips on every blinker tick; the time text is visible when the tick sees it true, hidden when
   * false.
   */
  private boolean blinkToggle = false;

  /**
   * -1 until onCreate replaces it with AppNames.getDefaultId; the share fallback passes it back to
   * AppNames.getName.
   */
  int defaultColor = -1;
  /**
   * Replaced by applyToolbarColor, which onCreate calls; tintColor is then derived from it.
   */
  private int toolbarColor = -536870913;
  private int tintColor = -536870913;

  /**
   * Reloaded from PodcastPreferences on every onStart.
   */
  private PlayerType playMode = PlayerType.STREAM;
  /**
   * One Toast is created on first use and reused by showToast, so a new message replaces the one
   * on screen instead of queueing behind it.
   */
  private Toast toast = null;

  private int pendingRequest = -1;  // Permission request to perform once permission is granted
  // The track position to perform the pending request on
  private int pendingAction = -1;

  /**
   * With these defaults onCreateTrackMenu adds only the track info and share entries, and
   * onContextItemSelected ignores groups 1 to 3 even if they arrive.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareVisible = true;


  /**
   * On connect, reconciles this activity's playlist with whatever the service already holds, then
   * starts any requested auto play; autoplay waits until here because playTrack needs
   * audioService.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // This is called when the connection with the service has been established
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      // Runs before the playlist reconciliation, so controls first reflect the service's state as
      // matched against the playlist this activity had.
      refreshPlayerState();

      // A service reconnected while paused gets the blinking time text straight away; the
      // AudioServiceReceiver Paused case would not fire again for a pause that already happened.
      if (audioService != null && isCurrentPlaying()) {
        if (audioService.getState() == AudioService.PlaybackState.Paused)
          if (blinker != null) blinker.start();
      }

      // Three outcomes: a service with no or an empty playlist is given this one without auto
      // start; a service holding a matching list (matches, not identity) hands its copy back so
      // the current index and playback state kept by the service win; a service playing some other
      // list is left alone.
      if (playlist != null && audioService != null) {
          Playlist p = audioService.getPlaylist();
          if (p == null || p.size() == 0) {
            // Audio service has never had a playlist, use this one
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
            audioService.setAutoStart(false);
          } else if (playlist.matches(p)) {
            // Extract updated playlist info that changed since we last closed
            playlist = p;
            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
            audioService.setAutoStart(false);
            // The adapter still holds the old playlist object, so it is pointed at the adopted one
            // for rows to show the service's current track.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(p);
          }
        // A specific track takes precedence over plain auto play; both flags are cleared so
        // refreshList will not start playback a second time.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlay = false;
        } else if (autoPlay) {
          playTrack(0);
          autoPlay = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag changes; audioService keeps its last reference.
      serviceBound = false;
    }
  };


  /**
   * The cache service is first switched to the shared "audio_cache.dat" file and then told to load
   * this activity's own cache file, in that order.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // This is called when the connection with the service has been established
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;
      cacheService.switchFile("audio_cache.dat");
      cacheService.loadFile("Radio136568_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // Drops the metadata task reference together with the connection.
      metadataTask = null;
    }
  };


  // Blinks the time text while playback is paused
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      // Without the time view nothing toggles; INVISIBLE keeps the text's layout space so the
      // controls do not shift on each tick.
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkToggle ? View.VISIBLE : View.INVISIBLE);
        blinkToggle = !blinkToggle;
      }
    }
  });

  /**
   * Updates the seek bar and time text once and reschedules itself every 1000 ms only while the
   * service reports playing, so it stops on its own after a pause or stop; refreshPlayerState
   * removes pending copies before posting so at most one chain normally runs.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int pos = audioService.getPosition();
          // A position of -1 means the service has none, shown as "0:00"; any other value is
          // formatted with TimeFormatter.
          if (pos != -1) {
            seekBar.setProgress(pos);
            setTimeText(TimeFormatter.format(pos));
          } else {
            seekBar.setProgress(pos);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
        } else {
          int pos = audioService.getPosition();
          if (pos != -1) {
            setTimeText(TimeFormatter.format(pos));
          } else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) currentTimeView.postDelayed(progressUpdater, 1000);
        }  // if
      }  // if
    }  // run
  };


  // Build the text shared for an item: title, details in parentheses and the url of remote items
  private String buildNowPlayingText(AudioItem item) {
    // Details are added only when at least one of artist, album or year is present. For title
    // "Song", artist "A", no album, year "1999" the text becomes "Song (A, 1999)"; with only album
    // "B" and year "1999" it is "Song (B, 1999)"; with only the year, "Song (1999)".
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          String details = title + " (";
          if (hasArtist) {
            details = details + artist;
            if (hasAlbum) details = details + ", " + album;
            if (hasYear) details = details + ", " + year;
          } else if (!hasAlbum) {
            if (hasYear) details = details + year;
          } else {
            details = details + album;
            if (hasYear) details = details + ", " + year;
          }
          title = details + ")";
        }
        // Remote items get their uri after a space, so "Song (A)" becomes "Song (A) <uri>"; a
        // local item keeps only the title. With an empty title the uri alone is used, and with
        // neither the empty string is passed to the listening_to format.
        text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      } else {
        String url = item.uri;
        if (url != null && url.length() > 0) text = item.uri;
      }
    }
    return getString(R.string.listening_to, text);
  }  // buildNowPlayingText


  /**
   * Stores the request and playlist position first so the dialog callbacks and
   * onRequestPermissionsResult can act later. Three paths follow: show a rationale dialog, request
   * storage permission directly, or, when it is already granted, set the sound at once and clear
   * the pending state. Request codes 1, 2 and 3 stand for ringtone, notification and alarm, the
   * same numbers as the context menu groups and the onRequestPermissionsResult cases.
   */
  private void setAsWithPermission(int requestCode, int action) {
    pendingRequest = requestCode;
    pendingAction = action;
    // Check for permission
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // Ask for permission, let this method fall through
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Show a dialog giving explanation
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // pendingRequest still holds the requestCode stored at the top, so the result
                // comes back to onRequestPermissionsResult under the same code.
                ActivityCompat.requestPermissions(Radio136568.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequest);
                break;
              case DialogInterface.BUTTON_NEGATIVE:  // User cancelled request
              default:
                // Cancel and any other button drop the pending request, so a later permission
                // result finds nothing to act on.
                pendingRequest = -1;
                pendingAction = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {

          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingRequest = -1;
            pendingAction = -1;
          }

        });
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    } else {
      // Already have permission, perform the action instead of requesting
      switch (requestCode) {
        // The position travels as the action argument and is interpreted by setAsRingtone as a
        // playlist index.
        case 1:
          setAsRingtone(action, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsRingtone(action, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsRingtone(action, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }  // switch

      // Cleared only on the already-granted path; the asynchronous paths leave the state for
      // onRequestPermissionsResult or the dialog callbacks to clear.
      pendingRequest = -1;
      pendingAction = -1;
    }
  }  // setAsWithPermission


  /**
   * Asks the playlist manager service to read the saved JSON playlist, passing the maximum age it
   * accepts in milliseconds; the answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
   * broadcast, and the latter makes the receiver expand the playlist instead.
   */
  private void loadPlaylist(long maxAgeMillisecs) {
    Intent service = new Intent("com.mivorio.dev288282.app408032.Radio136568.PlaylistManager.action.LOAD", null, this, Radio136568_PlaylistManager.class);
    service.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio136568_playlist.json");
    service.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    startService(service);
  }


  /**
   * Clears the task and item references at once, then does the dialog work through the handler, so
   * it can be called from the metadata task callbacks and the dialogs still change on the main
   * thread.
   */
  private void showTrackInfo(final AudioItem item, final StreamInfo note) {
    infoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          // Progress dialog 3 is removed before dialog 2 is shown, so both never stay up together.
          removeDialog(3);
          // StreamInfo.empty() is compared by identity and means no stream details.
          if (note != null && note != StreamInfo.empty()) {
            String eol = System.getProperty("line.separator");
            // A non-empty song title goes below the item title after a blank line: item "Station"
            // with song "Tune" gives "Station", an empty line, then "Tune".
            trackInfoTitle = note.getSongTitle().length() > 0? item.title + eol + eol + note.getSongTitle() : item.title;
            // A status of 0 shows offline and any other value online, followed by listener counts,
            // peak, maximum and bitrate, one per line.
            trackInfoShoutcast = (note.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + eol +
              getString(R.string.metadata_current_listeners, note.currentListeners, note.uniqueListeners) + eol +
              getString(R.string.metadata_peak_listeners, note.peakListeners) + eol +
              getString(R.string.metadata_max_listeners, note.maxListeners) + eol +
              getString(R.string.metadata_bitrate, note.bitrate);
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          // Stream metadata supplies no artist, album or year, so those sections are emptied and
          // onPrepareDialog hides them.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewHtml(item.uri);
        }
      });
    }
  }


  /**
   * Applies the mode both to this activity's playlist and to the service's playlist, which can be
   * a different object, and persists its name under "PLAYLIST_MODE" in the shared preferences
   * file; the toast appears only for a non-empty message, and menu callers pass null.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
    if (playlist != null) playlist.shuffleMode = mode;
    Playlist p = null;
    if (audioService != null) p = audioService.getPlaylist();
    if (p != null) p.shuffleMode = mode;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor ed = prefs.edit();
      if (ed != null) {
        ed.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously, so the value is on disk before the toast appears.
        ed.commit();
      }
    }  // if -- prefs
    if (msg != null && msg.length() > 0) showToast(msg);
  }  // setPlaylistMode


  /**
   * Same pattern as setPlaylistMode, but the service is updated through setRepeatMode and the name
   * is stored under "REPEAT_MODE".
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
    if (audioService != null) audioService.setRepeatMode(mode);
    if (playlist != null) playlist.repeatMode = mode;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor ed = prefs.edit();
      if (ed != null) {
        ed.putString("REPEAT_MODE", mode.name());
        ed.commit();
      }
    }  // if -- prefs
    if (msg != null && msg.length() > 0) showToast(msg);
  }  // setRepeatMode


  // Carry the player's current item and state over to a newly loaded playlist
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist p = audioService.getPlaylist();
      if (p != null) {
        // Playlist.prepare() is called before the service's list is compared with the new one.
        Playlist.prepare();
        // When the service already holds this very list, the index is not copied; only the
        // playback state is carried over.
        if (p != newPlaylist) {
          // A different list than the one the service plays is not touched here and is never
          // handed to the service by this method.
          if (!p.matches(newPlaylist)) return;
          // If the service's own index still points at the item it reports as current, that index
          // is copied. Otherwise the current item is looked up in the new list, first as an item
          // and then by uri: for example, when index 3 no longer holds the playing item X, and X
          // sits at index 5 of the new list, 5 is used.
          int current = p.getCurrentIndex();

          // Use the same current item
          if (current == -1 || !AudioItem.areSame(p.getItem(current), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              current = newPlaylist.indexOf(item);
              if (current == -1) current = newPlaylist.indexOfUri(item.uri);
            } else
              current = -1;
          }
          // -1 or an index beyond the new list leaves the new list's current index as it was.
          if (newPlaylist.isValidIndex(current)) newPlaylist.setCurrentIndex(current);
        }
        // Copied even when the service already holds this very object, so the list always shows
        // the service's playback state.
        newPlaylist.playbackState = audioService.getState();
      }
      // Reached when the service had no playlist or held a matching one; the former gets the new
      // list without any copied state.
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
    }
  }  // syncServicePlaylist


  /**
   * One listener serves both buttons and tells them apart by the which argument; the cancel
   * listener covers dismissal by back press or touching outside.
   */
  private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel) {
    new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancel).create().show();
  }


  private void updateControls(boolean playing) {
    boolean isCurrentPlaying;

    // Pause shows only when the service is playing this activity's playlist; playback of another
    // playlist still shows play.
    isCurrentPlaying = playing && isCurrentPlaying();

    // The button is looked up lazily because onCreate may not have found it; if the layout lacks
    // it, the step does nothing.
    if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null) {
      playButton.setVisibility(isCurrentPlaying? View.GONE : View.VISIBLE);
    }

    if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setVisibility(isCurrentPlaying? View.VISIBLE : View.GONE);
    }
  }  // updateControls


  /**
   * Returns false for a null uri and otherwise true unless the uri equals the last failed one:
   * with lastBadHtml "u1", "u1" gives false and "u2" gives true.
   */
  private boolean isNewHtml(String uri) {
    boolean newHtml = false;
    if (uri != null) {
      newHtml = !uri.equals(lastBadHtml);
    }
    return newHtml;
  }  // isNewHtml


  /**
   * Stores the pending request like setAsWithPermission, then on OK opens the system screen that
   * grants this package the write-settings permission; onActivityResult catches request code 50
   * and resumes from there.
   */
  private void requestWriteSettingsPermission(int requestCode, int action) {
    pendingRequest = requestCode;
    pendingAction = action;
    // Show a dialog giving explanation
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package: uri makes the settings screen open on this app's own entry.
            intent.setData(Uri.parse("package:com.mivorio.dev288282.app408032"));
            startActivityForResult(intent, 50);
            break;
          case DialogInterface.BUTTON_NEGATIVE:  // User cancelled request
          default:
            pendingRequest = -1;
            pendingAction = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {

      @Override
      public final void onCancel(DialogInterface dialog) {
        pendingRequest = -1;
        pendingAction = -1;
      }

    });
  }  // requestWriteSettingsPermission


  /**
   * Write-settings permission needs a user grant only from API 23; below that the declared
   * permission is enough.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= 23)
      return Settings.System.canWrite(this);
    else
      return true;    // We already have permission since we're on an old version of the OS
  }  // canWriteSettings


  /**
   * Null and empty messages are ignored.
   */
  private void showToast(String msg) {
    if (msg != null) {
      if (msg.length() > 0) {
        if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
          toast.setText(msg);
          toast.show();
        }
      }
    }
  }  // showToast


  private void applyToolbarColor(int toolbarColor) {
    // -1 asks for the colour to be taken from the toolbar theme's text colour; when the theme
    // attribute resolves to 0 the previous toolbarColor stays.
    if (toolbarColor == -1) {
      int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (id != 0) {
        toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, id));
        this.toolbarColor = toolbarColor;
      }
    } else
      this.toolbarColor = toolbarColor;
    // tintColor starts equal to the toolbar colour and is replaced by the theme accent colour
    // whenever the theme resolves.
    tintColor = this.toolbarColor;

    int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (id != 0) {
      Context themed = ThemeUtils.getThemedContext(this, id);
      tintColor = ThemeUtils.getAccentColor(themed, this.toolbarColor);
    }

    // Set tint for buttons/icons
    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
    TextView t = (TextView)findViewById(R.id.track_title);
    if (t != null) t.setTextColor(this.toolbarColor);
    t = (TextView)findViewById(R.id.time_current);
    if (t != null) t.setTextColor(this.toolbarColor);
    imageView = (ImageView)findViewById(R.id.stop);
    if (imageView != null) imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);

  }  // applyToolbarColor


  /**
   * action is a playlist position. Checks run in order: external storage mounted, a playlist
   * present, a valid index, not a live stream, and for the ringtone type a phone radio; only then
   * is SetRingtoneService started with the item, the playlist folder and the sound type, and its
   * outcome is broadcast to SetRingtoneReceiver.
   */
  private void setAsRingtone(int action, int type) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      AudioItem item = null;
      if (playlist != null) {
        if (playlist.isValidIndex(action))
          item = playlist.getItem(action);
        else
          item = null;
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        return;
      }
      if (item != null) {
        if (item.type.isLiveStream()) {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
        } else {
          // Notification and alarm sounds are allowed on devices without telephony; only the
          // ringtone type is refused.
          if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent service = new Intent(this, SetRingtoneService.class);
            service.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_ITEM", item);
            service.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            service.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_TYPE", type);
            startService(service);
          }
        }
      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
    }
  }  // setAsRingtone


  private boolean hasTelephony() {
    TelephonyManager mgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having telephony; otherwise any phone type other than
    // NONE does.
    return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;  // Cell phone
  }


  /**
   * Takes results out of the playlist manager's static current-playlist slot and clears the slot
   * right away, so the same result is never applied twice.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // For PLAYLIST_LOADED, sameList is worked out before the playlist field is replaced: true
      // when the service holds no playlist or one matching the old list.
      if ("com.mivorio.dev288282.app408032.Radio136568.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Current playlist has been loaded, refresh list with new one
        boolean sameList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

        // Keep playlist source, shuffle and repeat mode of current playlist
        Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        // Repeat and shuffle come from the old list (OFF when none) so the loaded list does not
        // bring back stale modes.
        Playlist.ShuffleMode shuffle = getPlaylistMode();
        Playlist p = Radio136568_PlaylistManager.getCurrentPlaylist();
        Radio136568_PlaylistManager.setCurrentPlaylist(null);
        if (p != null) {
          playlist = p;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          // Order matters: syncServicePlaylist copies the current index and state from the
          // service, refreshList then redraws with them, and savePlaylist writes the result back
          // and puts this list into the manager's slot again.
          syncServicePlaylist(playlist);
          refreshList();
          savePlaylist();
          // When the service played the old list or none, it now plays the new object, so later
          // matches checks compare the same list.
          if (sameList) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
          }
          refreshPlayerState();

          // As in onServiceConnected, a paused service needs the blinker started here because no
          // new Paused broadcast will come.
          if (audioService != null && isCurrentPlaying()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused)
              if (blinker != null) blinker.start();
          }
        }
      } else if ("com.mivorio.dev288282.app408032.Radio136568.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved playlist, so it is rebuilt from the resource arrays; the result comes
        // back as PLAYLIST_EXPANDED.
        expandPlaylist();
      } else if ("com.mivorio.dev288282.app408032.Radio136568.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Current playlist has been expanded, refresh list with new one
        boolean sameList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

        // Keep playlist source, shuffle and repeat mode of current playlist
        Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        // PLAYLIST_EXPANDED mirrors PLAYLIST_LOADED except that no save is sent, since
        // expandPlaylist asked the service to save after expanding, and the refresh spinner stops
        // even when the slot was empty.
        Playlist.ShuffleMode shuffle = getPlaylistMode();
        Playlist p = Radio136568_PlaylistManager.getCurrentPlaylist();
        Radio136568_PlaylistManager.setCurrentPlaylist(null);
        if (p != null) {
          playlist = p;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          syncServicePlaylist(playlist);
          refreshList();
          if (sameList) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
          }
        }
        hideRefreshProgress();
      } else if ("com.mivorio.dev288282.app408032.Radio136568.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Current playlist has been saved
      } else if ("com.mivorio.dev288282.app408032.Radio136568.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status travels as an enum name; Enum.valueOf throws IllegalArgumentException for a
        // name PlaylistStatus does not define.
        String text = intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS");
        if (text != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(text);
          switch (status) {
            // Only an expansion failure has an effect here, stopping the refresh spinner; loading
            // and saving errors are ignored.
            case ERROR_EXPANDING:
              hideRefreshProgress();
              break;
            case ERROR_LOADING:
              break;
            case ERROR_SAVING:
              break;
            default:
              break;
          }  // switch
        }  // if
      }  // if
    }

  }


  /**
   * This receiver reacts to broadcasts from the player.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    /**
     * Every broadcast is dropped unless the service is playing this activity's playlist, so
     * another list's playback never changes these controls.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // If currently playing this activity's playlist then process notifications from it
      if (!isCurrentPlaying()) return;

      if ("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED".equals(action)) {
        // Service player type has changed state

        String sState = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.STATE");
        intent.getIntExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", 0);
        // valueOf needs an exact PlaybackState name in the STATE extra.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sState);
        switch (state) {
          // Preparing shows the service's now-playing text and the pause button, stops any
          // blinking and resets progress to zero before playback starts.
          case Preparing:
            if (audioService != null) showStatus(audioService.getNowPlayingText());
            updateControls(true);
            if (blinker != null && currentTimeView != null) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) seekBar.setProgress(0);
            setTimeText("0:00");
            break;
          // Playing re-reads the full player state, which also restarts the progress updater.
          case Playing:
            {
              refreshPlayerState();

              updateControls(true);
              if (blinker != null && currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
            }
            break;
          // Paused shows play and blinks the time text; the progress updater stops by itself
          // because isPlaying is now false.
          case Paused:
            updateControls(false);
            if (blinker != null) blinker.start();
            break;
          // The seek bar may have been dropped in onStop, so it is looked up again before being
          // reset.
          case Stopped:
            if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
            if (seekBar != null) seekBar.setProgress(0);
            setTimeText("0:00");
            updateControls(false);
            if (blinker != null && currentTimeView != null) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            // The title is blanked on stop unless it already shows the no_track text.
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
              showStatus("");
            break;
          default:
            break;
        }  // switch -- state

        // Rows are redrawn after every state change so the list's play indicators follow the
        // player.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter!= null) adapter.notifyDataSetChanged();
      } else if ("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED".equals(action)) {
        // A missing SEEK_POSITION extra counts as 0, shown as "0:00".
        if (seekBar != null) {
          int pos = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
          seekBar.setProgress(pos);
          setTimeText(TimeFormatter.format(pos));
        } else {
          int pos = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(pos));
        }  // if -- seek bar
      } else if ("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String title = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.NOW_PLAYING_TEXT");
        // An empty or missing text becomes no_track. While stopped, a real title is replaced by an
        // empty string unless the status already shows no_track, so a stopped player does not
        // revive the last title.
        if (title != null && title.length() != 0) {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
            // We're stopped, don't show now playing text even if we have it
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) title = "";
          }
        } else
          title = getString(R.string.no_track);
        showStatus(title);
      } else if ("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED".equals(action)) {
        // Player service has changed tracks in the playlist
      } else if ("com.mivorio.dev288282.app408032.broadcast.ERROR".equals(action)) {
        // A null error message leaves the status unchanged.
        String title = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.ERROR_MESSAGE");
        if (title != null) showStatus(title);
      }  // if -- action
    }

  }  // inner class AudioServiceReceiver


  /**
   * Receives the results from SetRingtoneService
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Both outcomes are received but produce no visible feedback here.
      if ("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // Successfully set the ringtone (or notification sound or alarm)
      } else if ("com.mivorio.dev288282.app408032.SetRingtoneService.ERROR".equals(action)) {
        // An error occurred setting the ringtone (or notification sound or alarm)
      }
    }

  }  // inner class SetRingtoneReceiver


  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    /**
     * Registered nowhere in this activity; the handler has no body.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      // Cache changes need no handling here
    }

  }


  /**
   * Reconciles the cache service's records for each playlist item with the files on disk and with
   * the player's state, returning a Boolean that says whether any record changed; onPostExecute
   * redraws the list only then. The activity field must be set before execute, because
   * doInBackground dereferences it with no null check.
   */
  final class CacheSyncTask extends AsyncTask {

    Radio136568 activity;      // Activity whose playlist is checked against the cache


    @Override
    protected final Object doInBackground(Object[] args) {
      boolean found = false;      // At least one item's cache state changed

      // Without a playlist or a bound cache service nothing is checked and false is returned.
      if (activity.playlist != null && activity.cacheService != null) {
        // Read once per run; a connection change during the loop is not seen.
        boolean online = NetworkState.isConnected();

        if (activity.audioService != null) {
          // The service's current item is only considered when it plays a matching list; otherwise
          // AudioItem.empty() is compared against and currentPlaylist stays false, so the
          // play-state branch is skipped.
          boolean currentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
          AudioItem current = currentPlaylist? activity.audioService.getCurrentItem() : AudioItem.empty();

          int trackCount = activity.playlist.size();
          for (int i = 0; i < trackCount; i++) {
            // Cancellation is checked before each item, so onStop's cancel ends the loop at the
            // next item.
            if (isCancelled()) break;   // Task has been cancelled
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String key = item.uri;
              boolean currentItem = item.isSameAs(current);

              // Get current cached state to compare against actual state
              if (activity.cacheService.isTracked(key)) {
                // Items the cache service does not track are only touched by the play-state step
                // below.
                CacheItem cacheItem = activity.cacheService.getCacheItem(key);

                // Check that current cache state is reasonable
                if (cacheItem.downloaded) {
                  // exists is false when the file is missing on disk, so such an item is then
                  // marked not downloaded.
                  boolean exists = activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getCachedPath(cacheItem.fileName))).exists();

                  // A record marked downloaded whose file is missing, or whose file name is empty,
                  // is marked not downloaded.
                  if (!exists) {
                    activity.cacheService.setDownloaded(key, false);
                    found = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // The state says DOWNLOADED but the flag does not: the flag is set when the file
                  // exists, otherwise the state drops to NONE; either way a change is counted.
                  boolean exists = activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getCachedPath(cacheItem.fileName))).exists();

                  if (exists)
                    activity.cacheService.setDownloaded(key, true);
                  else
                    activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                  found = true;
                }  // if

                // currentState is taken from the cacheItem read earlier, so the updates made above
                // do not affect the checks below.
                CacheItem.CacheState currentState = cacheItem.state;

                // Restart a queued download
                if (online && currentState == CacheItem.CacheState.QUEUED) {
                  // Queued downloads are restarted only while online and only for downloadable
                  // items that are not live streams.
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.cacheService.download(key);
                  }
                }  // if -- QUEUED

                if (currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) {
                  // One of these is an active player, make sure this is actually the current item
                  if (!currentPlaylist || !currentItem) {
                    // A PLAYING or STREAMING record on anything but the service's current item of
                    // this playlist is left over, so it becomes STOPPED.
                    activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                    found = true;
                  }
                }
              }
              // Show the current play state in the cache file
              if (currentPlaylist && currentItem) {
                // The current item's record is set to STREAMING or PLAYING while playing and to
                // PAUSED while paused; a stopped current item is left as it is.
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming())
                    activity.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                  else
                    activity.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                  found = true;
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                  found = true;
                }
              }
            }
          }  // for -- each track

        } else {  // No player service so update state from presence of files in cache folder
          // Without a player service only the downloaded-file checks run; queued downloads and
          // play states are left untouched.
          int trackCount = activity.playlist.size();
          for (int i = 0; i < trackCount; i++) {
            if (isCancelled()) break;   // Task has been cancelled
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String key = item.uri;
              // Get current cached state to compare against actual state
              if (activity.cacheService.isTracked(key)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(key);

                // Check that current cache state is reasonable
                if (cacheItem.downloaded) {
                  boolean exists = activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getCachedPath(cacheItem.fileName))).exists();

                  if (!exists) {
                    activity.cacheService.setDownloaded(key, false);
                    found = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean exists = activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getCachedPath(cacheItem.fileName))).exists();

                  if (exists)
                    activity.cacheService.setDownloaded(key, true);
                  else
                    activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                  found = true;
                }  // if
              }
            }
          }  // for -- each track
        }
      }  // if -- valid playlist and caching is in use
      else if (activity.playlist != null) {
        AudioCacheService cache = activity.cacheService;
      }
      // Boxed because the raw AsyncTask passes results as Object.
      return new Boolean(found);
    }  // doInBackground


    @Override
    protected final void onCancelled() {
    }  // onCancelled


    @Override
    protected final void onPostExecute(Object result) {
      boolean refreshList = ((Boolean)result).booleanValue();
      // A cancelled task, or a recycler view already gone, does not redraw the list.
      if (!isCancelled() && refreshList && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
    }

  }  // inner class CacheSyncTask


  // Set the time text to the specified String,
  // creating missing views if required.
  private void setTimeText(String time) {
    // The view is looked up lazily and may be null again after onStop; if the layout lacks it, the
    // call does nothing.
    if (currentTimeView == null)
      currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setText(time);
  }  // setTimeText


  private void playTrack(int pos) {
    // The playlist's index is set before the service receives the list, so the list it gets
    // already points at pos.
    if (playlist != null) playlist.setCurrentIndex(pos);
    // The item comes from the adapter, so nothing plays when no adapter has been set yet or the
    // service is not connected.
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = adapter != null? adapter.getItem(pos) : null;

    // startService with TRACK_INDEX starts playback and keeps the service running after this
    // activity unbinds; when not yet bound, the same intent is used to bind and playback is picked
    // up in onServiceConnected.
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
      audioService.setAutoStart(false);
      Intent startIntent = new Intent(audioService.getPlayAction(), null, Radio136568.this, audioService.getClass());
      startIntent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", pos);
      startService(startIntent);

      // Dropping the title view reference makes refreshPlayerState look it up again and show the
      // new now-playing text, since it only sets the status when titleView is null.
      titleView = null;

      if (!serviceBound) {
        serviceStarted = true;
        bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
      } else
        refreshPlayerState();
    }
  }


  // Set the title text to the specified String,
  // creating missing views if required.
  private void showStatus(String text) {
    // statusText is stored even when no title view exists, so onSaveInstanceState and the receiver
    // still see it.
    statusText = text;
    if (titleView == null)
      titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null)
      titleView.setText(text);
  }  // showStatus


  private String getRingtoneLabel(int type) {
    String label = "";
    switch (type) {
      case RingtoneManager.TYPE_ALARM:
        label = getString(R.string.alarm_sound);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        label = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_RINGTONE:
        label = getString(R.string.ringtone);
        break;
      default:
        // Only the three RingtoneManager types are valid; callers in this class pass only those.
        throw new IllegalArgumentException("Invalid type: " + type);
    }  // switch
    return label;
  }  // getRingtoneLabel

  private static String getEventPrefix() {
    // Yields "radio_event": "Radio" lower-cased followed by "_event".
    return ("Radio").toLowerCase() + "_event";
  }


  /**
   * Builds a playlist shell with path, source, modes and owner class, places it in the manager's
   * static slot, and asks the manager service to fill it from the four resource arrays and save it
   * afterwards; the result arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and the refresh
   * spinner runs until then.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio136568.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio136568_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.path = "Radio136568/radio_playlist_408032_288282_136568";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    // Repeat starts OFF; the receiver later copies the mode of the list being replaced onto the
    // result.
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.ownerClassName = getClass().getName();
    // The slot must be filled before startService, because the manager service reads the shell
    // from it.
    Radio136568_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID", R.array.Radio136568_track_files);
    intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio136568_track_titles);
    intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio136568_track_descriptions);
    intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio136568_track_types);
    intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio136568_playlist.json");
    intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    showRefreshProgress();
  }  // expandPlaylist


  @Override
  public final void onItemClick(int pos) {
    // A negative position plays nothing and logs nothing.
    if (pos < 0) return;

    playTrack(pos);
    // Log the event
    String prefix = getEventPrefix();
    String action = getActivityTitleForAnalytics();
    String label = "Radio136568";
    // Each tap that reaches playTrack logs one "Play" event, even when playTrack itself finds
    // nothing to play.
    Analytics.logEvent("Radio", "Play", label);
  }  // onItemClick


  @Override
  public final void onCreateTrackMenu(ContextMenu menu, int pos) {
    // Each entry uses its group id as the action and the row position as its item id, which
    // onContextItemSelected decodes: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info.
    if (playlist != null && playlist.isValidIndex(pos)) {
      AudioItem item = playlist.getItem(pos);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        // Track info is offered only when the item exists; a null item gets a generic header but
        // the other entries are still added.
        menu.add(6, pos, 0, R.string.audio_context_menu_track_info);  // GROUP_TRACK_INFO
      } else
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      // The ringtone entry also requires a phone radio, matching the check in setAsRingtone.
      if (ringtoneEnabled && hasTelephony())
        menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
      if (notificationEnabled)
        menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
      if (alarmEnabled)
        menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
      if (shareEnabled)
        menu.add(4, pos, 0, R.string.audio_context_menu_share);
    }
  }


  /*
   *  Return the name to send to analytics to identify this activity
   */
  @Override
  protected String getActivityTitleForAnalytics() {
    // The title string resource doubles as the analytics name.
    return getString(R.string.Radio136568_activity_title);
  }

  /*
   *  Return the activity type to send to analytics
   */
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  /*
   *  Return false if this activity does not need to handle custom tinting
   */
  @Override
  protected boolean getHandleCustomWindowColor() { return false; }

  /**
   *  Get the array of all parent activities
   */
  @Override
  public String[] getParentClassNamesArray() {
    Resources res = getResources();
    // Parent activity class names come from a string array resource.
    return res.getStringArray(R.array.activity_000_classes);
  }

  /*
   *  Return true if this is a detail activity
   */
  @Override
  protected boolean isDetailActivity() { return false; }

  /*
   *  Return true if the parent objects are reachable
   */
  @Override
  protected boolean isParentReachable() {
    // Reachability is delegated to the shared checker with the "material" key.
    return parentChecker.isReachable(this, "material");
  }

  /*
   *  Return true if the toolbar is enabled for this activity
   */
  @Override
  protected boolean isToolbarEnabled() { return true; }


  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    // Request code 50 is the write-settings screen from requestWriteSettingsPermission. If the
    // grant was given and a request is pending, setAsWithPermission continues, which may still ask
    // for storage permission; otherwise the pending state is dropped.
    if (request == 50) {
      if (canWriteSettings()) {
        if (pendingRequest != -1 && pendingAction != -1) {
          setAsWithPermission(pendingRequest, pendingAction);
        }
      } else {
        // Clear pending operation status
        pendingRequest = -1;
        pendingAction = -1;
      }
    }
    super.onActivityResult(request, result, data);
  }  // onActivityResult


  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }


  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      // Play hands the playlist to the service and starts at its current index, or 0 without a
      // playlist; unlike playTrack it also sends the player type.
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
          Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          startIntent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", playlist != null? playlist.getCurrentIndex() : 0);
          startIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
          startService(startIntent);

          // Log the event
          String prefix = getEventPrefix();
          String action = getActivityTitleForAnalytics();
          String label = "Radio136568";
          Analytics.logEvent("Radio", "Play", label);
        }
      } else if (id == R.id.pause) {
        if (audioService != null)
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      } else if (id == R.id.stop) {
        if (audioService != null)
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      } else if (id == R.id.prev) {
        // isCurrentPlaying also guarantees audioService is non-null. When the service plays
        // another list, previous only moves this playlist's index and redraws, without playing
        // anything.
        if (isCurrentPlaying())
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        } else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      } else if (id == R.id.next) {
        if (isCurrentPlaying())
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        else if (playlist != null) {
          // Same as previous, using a MANUAL advance on the local list.
          playlist.advance(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        } else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      } else if (id == R.id.indicator_shuffle) {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast for each.
        if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist it
        // starts from OFF.
        switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          default:
            break;
        }
      }
    }
  }  // onClick


  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    int action = menuItem.getItemId();
    // An item id of -1 carries no position, so the superclass handles it.
    if (action == -1) return super.onContextItemSelected(menuItem);

    Intent intent = null;
    boolean logPlay = false;  // Log a play event after handling the item
    boolean contentUpdated;
    // The group id picks the action and the item id is the playlist position. This matches
    // onCreateTrackMenu, which adds items as (group, pos).
    int id = menuItem.getGroupId();
    // The group id picks the action and the item id, held in action, is the playlist position.
    switch (id) {
      case 1:
        // Setting a sound needs two grants: write settings first, then storage; with write
        // settings already granted it goes straight to setAsWithPermission.
        if (ringtoneEnabled) {
          // Set file as the default ringtone
          if (canWriteSettings())
            setAsWithPermission(1, action);
          else
            requestWriteSettingsPermission(1, action);
        }
        break;
      case 2:
        if (notificationEnabled) {
          // Set file as the default notification sound
          if (canWriteSettings())
            setAsWithPermission(2, action);
          else
            requestWriteSettingsPermission(2, action);
        }
        break;
      case 3:
        if (alarmEnabled) {
          // Set file as the default alarm bell
          if (canWriteSettings())
            setAsWithPermission(3, action);
          else
            requestWriteSettingsPermission(3, action);
        }
        break;
      case 4:
        if (shareEnabled) {
          if (playlist != null) {
            AudioItem item = playlist.getItem(action);
            if (item != null) {
              String text = buildNowPlayingText(item);
              // The listening_to fallback uses the app name looked up with defaultColor.
              if (text.length() == 0) text = getString(R.string.listening_to, AppNames.getName(this, defaultColor));
              // Start sharing activity
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, text);
            } else
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          } else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          if (intent != null) startActivity(intent);
        }
        break;
      // Shows progress dialog 3 with trackInfoItem set; onPrepareDialog then starts the metadata
      // task for that item.
      case 6:  // GROUP_TRACK_INFO
        if (playlist != null) {
          AudioItem item = playlist.getItem(action);
          if (item != null) {
            item.type.isLiveStream();
            trackInfoItem = item;
            showDialog(3);
          }
        }
        break;
      // Download and play: the cache service downloads the item and then fires a PendingIntent
      // that starts AudioService playing that index. The play intent carries the playlist id, the
      // manager's preferences prefix, the title and a second PendingIntent that reloads the saved
      // playlist.
      case 11:
        // Download and play
        if (playlist != null) {
          AudioItem item = playlist.getItem(action);
          if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
            // Each PendingIntent gets its own IdGenerator request code; PendingIntents with equal
            // request codes and equal intents are matched as one, so distinct codes keep them
            // apart.
            int requestId = IdGenerator.next();
            Playlist p = playlist;
            String title = item.title;
            Intent playIntent = new Intent("com.mivorio.dev288282.app408032.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", action);
            playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
            if (p != null) playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_ID", p.id);
            playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_MANAGER_PREFIX", Radio136568_PlaylistManager.getPrefsName());
            if (title != null && !title.isEmpty()) playIntent.putExtra("com.mivorio.dev288282.app408032.extra.TITLE", title);
            Intent service = Radio136568_PlaylistManager.createLoadIntent(this, "Radio136568_playlist.json");
            PendingIntent plIntent = PendingIntent.getService(this, IdGenerator.next(), service, 0);
            playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_LOAD_INTENT", plIntent);
            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
            if (autoPlayIntent != null) {
              // A bound cache service takes the PendingIntent directly; otherwise a DOWNLOAD
              // intent with AUTOPLAY true carries it.
              if (cacheService != null)
                cacheService.enqueueDownload(item.uri, false, true, autoPlayIntent);
              else {
                Intent download = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                download.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", item.uri);
                download.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", true);
                download.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY_INTENT", autoPlayIntent);
                startService(download);
              }
              logPlay = true;
            } else {  // Cannot start audio service
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      // Download only, with AUTOPLAY false when sent as an intent; live streams and
      // non-downloadable items are skipped.
      case 12:
        // Download
        if (playlist != null) {
          AudioItem item = playlist.getItem(action);
          if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
            if (cacheService != null) {
              cacheService.download(item.uri);
            } else {
              intent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", item.uri);
              intent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;
      // Cancelling needs a bound cache service; there is no intent fallback.
      case 13:
        // Cancel download
        if (playlist != null && cacheService != null) {
          AudioItem item = playlist.getItem(action);
          if (item != null) {
            cacheService.cancelDownload(item.uri);
          }
        }
        break;
      // Groups 14 and 15 both play the track and log a play event.
      case 14:
      case 15:
        // Play
        playTrack(action);
        logPlay = true;
        break;
      // Pause and stop act only when the service plays this list and the position is valid; the
      // position itself is not sent to the service.
      case 16:
        // Pause
        if (audioService != null && playlist != null &&
            playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(action)) {
          audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
          audioService.setAutoStart(false);
          Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(startIntent);
        }
        break;
      case 17:
        // Stop
        if (audioService != null && playlist != null &&
            playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(action)) {
          audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
          audioService.setAutoStart(false);
          Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(startIntent);
        }
        break;
      // Reset stops playback when the service plays this list, and in either case zeroes the
      // stored progress through a bound cache service; the list redraws only when something was
      // changed.
      case 18:
        // Reset to resume later
        if (audioService != null && playlist != null) {
          if (playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(action)) {
            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
            audioService.setAutoStart(false);
            audioService.stopPlayback();
            if (cacheService != null) cacheService.setProgress2(playlist.getUri(action), 0);
            contentUpdated = true;
          } else if (cacheService != null) {
            cacheService.setProgress2(playlist.getUri(action), 0);
            contentUpdated = true;
          } else
            contentUpdated = false;

          if (contentUpdated) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      // Delete the cached file, through the bound service or a DELETE intent.
      case 19:
        // Delete file from cache
        if (playlist != null) {
          AudioItem item = playlist.getItem(action);
          if (item != null) {
            if (cacheService != null)
              cacheService.deleteCached(item.uri);
            else {
              intent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", item.uri);
              startService(intent);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(menuItem);
    }  // switch

    if (logPlay) {
      // Log the event
      String prefix = getEventPrefix();
      String title = getActivityTitleForAnalytics();
      String label = "Radio136568";
      Analytics.logEvent("Radio", "Play", label);
    }
    // Every group the switch recognises reports the item as handled, even when its conditions
    // blocked the action.
    return true;
  }  // onContextItemSelected


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Must come before onStart, which registers receivers with this manager.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio136568_activity_title);

    // Inflate the radio controls into the stub
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    // The stub is filled with the radio controls layout; the buttons, time and title views are
    // found only after inflation.
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      // -1 is View.NO_ID, so the inflated layout keeps its own id instead of taking a new one.
      stub.setInflatedId(-1);
      View inflatedView = stub.inflate();
      if (inflatedView == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // The play, pause and stop buttons all route to onClick.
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

    // defaultColor holds the value from AppNames.getDefaultId, later passed back to AppNames.getName
    // for share text.
    if (defaultColor == -1)
      defaultColor = AppNames.getDefaultId(this);

    // True when a metadata fetch was running at save time; it makes the saved playlist be
    // requested with a maximum age of 0.
    boolean getTrackInfo = false;
    // Restore variables
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // The keys read here must match those written in onSaveInstanceState.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) getTrackInfo = true;

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // The restored status text is shown at once, before the service reconnects.
      if (statusText != null) showStatus(statusText);

      // "StartProgressWhenActionReady" restores whether the spinner should start once the refresh
      // menu item exists.
      progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    boolean fromNotification = false;
    Intent intent = getIntent();
    // Intent extras are read only on a fresh start; after recreation autoPlayTrack stays -1.
    if (intent != null && savedInstanceState == null) {
      // Get the track to play
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    // Auto play happens only on a fresh start that did not come from a notification.
    autoPlay = savedInstanceState == null && !fromNotification;

    // While the manager is already loading or expanding, no new request is sent; its broadcast
    // will deliver the playlist, and the spinner is shown if it is expanding.
    if (!Radio136568_PlaylistManager.isLoadingOrExpanding(this)) {
      // Expandable playlists are loaded from the saved file, accepting one up to
      // DateUtils.DAY_IN_MILLIS (86,400,000 ms) old, or with a maximum age of 0 when a track info
      // dialog was open or loading; otherwise the list is built here from the resource arrays and
      // shown at once.
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio136568_track_types, R.array.Radio136568_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        long maxAge = showingTrackInfo || getTrackInfo? 0 : DateUtils.DAY_IN_MILLIS;
        loadPlaylist(maxAge);
      } else {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio136568/radio_playlist_408032_288282_136568";
        builder = builder.withResources(this, R.array.Radio136568_track_files, R.array.Radio136568_track_titles, R.array.Radio136568_track_descriptions, R.array.Radio136568_track_types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        playlist = builder.build();
        refreshList();
      }
    } else {
      // After recreation the restored flags stay; only a fresh start recomputes them.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio136568_track_types, R.array.Radio136568_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Radio136568_PlaylistManager.isExpanding(this))
        showRefreshProgress();
    }

    // Make the volume keys control music playback
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // The banner is loaded here and again in onDelayedAdLoad.
    LinearLayout bannerView = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, bannerView);

    // Remember the initial screen rotation
    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    // getDefaultDisplay may return null, in which case the rotation stays -1.
    Display display = wm.getDefaultDisplay();

    if (display != null)
      initialRotationValue = display.getRotation();

    // -1 makes applyToolbarColor take the colour from the toolbar theme until onToolbarSwatchReady
    // supplies one.
    applyToolbarColor(-1);
  }  // onCreate


  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;

    // Managed dialogs: id 2 is the track info dialog and id 3 the progress dialog. Each is created
    // once and reused until removeDialog discards it, and onPrepareDialog fills it before every
    // showing.
    switch (id) {
      case 2:
        // Create view used when showing track info dialog
        {
          // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its child views.
          trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

          // Set up the dialog with the layout just created
          dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
              // Both OK and cancel clear showingTrackInfo so the dialog is not restored after
              // recreation.
              showingTrackInfo = false;
            }
          }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
              showingTrackInfo = false;
            }
          }).create();
        }
        break;
      case 3:
        // Create progress dialog used while getting track info
        {
          final ProgressDialog progress = new ProgressDialog(this);
          progress.setMessage(getString(R.string.getting_track_info));
          progress.setIndeterminate(true);
          progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
              // Cancelling the progress dialog stops the running fetch and discards the dialog so
              // the next request builds a fresh one.
              if (infoTask != null) {
                infoTask.cancel(true);
                infoTask = null;
                trackInfoItem = null;
                removeDialog(3);
              }
            }  // onCancel
          });
          dialog = progress;
        }
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }  // switch
    return dialog;
  }  // onCreateDialog


  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    // Adjust the 'share' item to match the share setting
    if (shareVisible) {
      // Share stays visible as an action with its icon when shareVisible is set, and is removed
      // otherwise.
      MenuItem item = menu.findItem(R.id.share);
      if (item != null)  {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null)  {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item exists only while the playlist needs refreshing; its reference is kept so
    // the spinner can expand its action view.
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);  // Get reference for showing spinner
      // showRefreshProgress called before the menu existed left progressRunning true; now that the
      // item exists the spinner is started.
      if (progressRunning) {
        showRefreshProgress();  // Start animation now on action bar button
      }
    } else {
      refreshItem = null;
      // Hide the refresh button if no longer needed
      menu.removeItem(R.id.refresh);
    }

    // Calls the three-argument onCreateOptionsMenu of the superclass.
    return super.onCreateOptionsMenu(inflater, menu, true);
  }  // onCreateOptionsMenu


  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout bannerView = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, bannerView);
  }


  @Override
  protected void onDestroy() {
    // The running fetch is cancelled so its callbacks do not act on a destroyed activity.
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    trackInfoItem = null;

    audioService = null;

    super.onDestroy();
  }  // onDestroy


  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;

    switch (item.getItemId()) {
      // Always shows the no_current_track toast.
      case R.id.goto_current_track:
        // Go to current audio track
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      // Saves the list position first, then re-expands the playlist from its resources and logs a
      // "Refresh" event.
      case R.id.refresh:
        // Rebuild current playlist from folder
        savePrefs();
        expandPlaylist();

        // Log the event
        String prefix = getEventPrefix();
        String action = getActivityTitleForAnalytics();
        String label = "Radio136568";
        Analytics.logEvent("Radio", "Refresh", label);

        handled = true;
        break;
      // Repeat options count as handled only with a playlist; otherwise the superclass gets them.
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        } else
          handled = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        } else
          handled = false;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        } else
          handled = false;
        break;
      case R.id.share:
        // Share the current audio item with a friend
        String text = "";
        // With a track in the service, the text is listening_to plus the now-playing title, unless
        // that title is empty or no_track; a remote current item adds its uri after a space. A
        // title "News" and remote uri u gives the listening_to text for "News", a space and u.
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) text = getString(R.string.listening_to, title);
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) text = text + (text.length() == 0? "" : " ") + currentItem.uri;
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          // Without a service track, the playlist's current item supplies the text.
          text = buildNowPlayingText(playlist.getCurrentItem());
        }
        if (text.length() == 0) text = getString(R.string.listening_to, AppNames.getName(this, defaultColor));

        // Start sharing activity
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);

        startActivity(intent);
        handled = true;
        break;
      // Shuffle options return false after applying the mode, so the superclass also sees them.
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      // Stop is sent to the service only when connected but always counts as handled.
      case R.id.stop:
        // Stop playback and playlist
        if (audioService != null)
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        handled = true;
        break;
      default:
        handled = false;
        break;
    }  // switch

    // If activity did not handle the option, allow app to try
    if (!handled) {
      // Items this activity did not handle fall to the superclass.
      if (super.onOptionsItemSelected(item)) {
        handled = true;
      } else
        handled = false;
    }
    return handled;
  }  // onOptionsItemSelected


  @Override
  protected void onPause() {
    super.onPause();
    // List position, playback state and current track are saved each time the activity leaves the
    // foreground.
    savePrefs();

    configChanging = false;
  }  // onPause


  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    // Dialog 2 is filled from the trackInfo fields: each of artist, album, year, stream info and
    // description shows its heading, line and text when non-empty and hides all three otherwise;
    // an empty title shows track_has_no_title.
    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (text != null) text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        text = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (text != null) {
            text.setText(trackInfoArtist);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (text != null) text.setVisibility(View.GONE);
        }

        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        text = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (text != null) {
            text.setText(trackInfoAlbum);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (text != null) text.setVisibility(View.GONE);
        }

        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        text = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (text != null) {
            text.setText(trackInfoYear);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (text != null) text.setVisibility(View.GONE);
        }

        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (text != null) {
            text.setText(trackInfoShoutcast);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (text != null) text.setVisibility(View.GONE);
        }

        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        text = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (text != null) {
            text.setText(trackInfoDescription);
            text.setVisibility(View.VISIBLE);

            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posted so the scroll happens after the description has been laid out; scrolling
              // earlier would not reach trackInfoScrollY.
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }  // if
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (text != null) text.setVisibility(View.GONE);
        }
      }  // if
    } else if (id == 3) {  // Progress Dialog
      // Dialog 3 starts the fetch for trackInfoItem: stream metadata for live streams, tags from
      // an asset file descriptor for assets, and tags read by StreamInfoTask for other items.
      final AudioItem item = trackInfoItem;

      if (item != null) {
        // A live stream whose uri failed last time is not fetched again; the dialog is shown at
        // once with StreamInfo.empty().
        if (item.type.isLiveStream()) {
          // Fetch metadata from stream in background
          if (isNewHtml(item.uri)) {
            // trackInfoItem stays set while the fetch runs so onSaveInstanceState can save it.
            trackInfoItem = item;
            StreamInfoTask2.LoadListener observer = new StreamInfoTask2.LoadListener() {

              public final void onLoaded(StreamInfo note) {
                trackInfoItem = null;
                showTrackInfo(item, note);
              }

              public final void onError(String msg, int code) {
                trackInfoItem = null;
                // Remembering the failed uri makes isNewHtml skip it next time.
                lastBadHtml = item.uri;

                // Abort the task and remove the dialog
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public final void run() {
                      removeDialog(3);
                      trackInfoTitle = item.title;
                      trackInfoArtist = "";
                      trackInfoAlbum = "";
                      trackInfoShoutcast = "";
                      trackInfoDescription = item.description;
                      trackInfoScrollY = 0;
                      showingTrackInfo = true;
                      showDialog(2);
                    }
                  });
                }  // if
              }
            };
            StreamInfoTask2 task = new StreamInfoTask2(observer);
            infoTask = task;
            task.execute(item.uri);
          } else
            showTrackInfo(item, StreamInfo.empty());
        } else {
          // Search file for tags in background
          trackInfoItem = item;
          TrackInfoCallback observer = new TrackInfoCallback() {

            public final void onTrackInfo(TrackInfo info) {
              trackInfoItem = null;
              // A null result is shown like an empty stream result.
              if (info == null) {
                showTrackInfo(item, StreamInfo.empty());
                return;
              }
              // A file's tags fill artist, album and year.
              infoTask = null;
              // Tags supply artist, album and year; the stream info section stays empty.
              removeDialog(3);
              trackInfoTitle = item.title;
              trackInfoShoutcast = "";
              trackInfoArtist = info.artist;
              trackInfoAlbum = info.album;
              trackInfoYear = info.year;
              trackInfoDescription = item.description;
              trackInfoScrollY = 0;
              showingTrackInfo = true;
              showDialog(2);
            }

            public final void downloadError(String msg) {
              // Abort the task and remove the dialog
              infoTask = null;
              trackInfoItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public final void run() {
                    removeDialog(3);
                    trackInfoTitle = item.title;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                  }
                });
              }  // if
            }
          };
          if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(observer);
            infoTask = task;
            try {
              String source = item.uri;
              // A non-empty playlist folder prefixes the asset path: folder "music" and uri
              // "a.mp3" open "music/a.mp3".
              String folder = playlist != null ? playlist.folder : null;

              // Build asset path
              if (folder != null && !"".equals(folder)) source = folder + "/" + source;

              // openFd throws IOException for a missing asset, which leads to the catch below
              // showing the dialog without tags.
              task.execute(getAssets().openFd(source));
            } catch (IOException e) {
              e.printStackTrace();
              // Abort the task and remove the dialog
              infoTask = null;
              trackInfoItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public final void run() {
                    removeDialog(3);
                    trackInfoTitle = item.title;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                  }
                });
              }  // if
            }
          } else {
            StreamInfoTask task = new StreamInfoTask(observer);
            infoTask = task;
            task.execute(item.uri);
          }
        }
      } else {
        // With no item to fetch, the progress dialog is removed straight away.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public final void run() {
              removeDialog(3);
            }
          });
        }  // if
      }  // else
    }  // if
  }  // onPrepareDialog


  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }  // onPrepareOptionsMenu


  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    // Codes 1 to 3 come from setAsWithPermission and set the sound only when the first result is
    // granted; an empty result array means the request was cancelled.
    switch (requestCode) {
      case 1:
        // If request is cancelled, the result arrays are empty
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Permission was granted, set it
          setAsRingtone(pendingAction, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Permission was granted, set it
          setAsRingtone(pendingAction, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Permission was granted, set it
          setAsRingtone(pendingAction, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }  // switch

    // Clear pending operation status
    pendingRequest = -1;
    // Pending state is cleared after every result, including those passed to the superclass.
    pendingAction = -1;
  }


  @Override
  protected void onRestart() {
    super.onRestart();

    // Only expandable playlists are refreshed on restart: an EXPANDED status re-expands, a SAVED
    // status reloads the saved file accepting up to one day of age, and other statuses do nothing.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Radio136568_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        long maxAge = DateUtils.DAY_IN_MILLIS;
        loadPlaylist(maxAge);
      }
    }
  }  // onRestart


  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }  // onRestoreInstanceState


  @Override
  protected void onResume() {
    super.onResume();
  }  // onResume


  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Runs only when the activity is recreated for a configuration change.
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }


  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // A running fetch's item is saved so onCreate knows a fetch was under way.
    if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // Scroll position is read from the dialog only while it shows; otherwise it is not written and
    // onCreate restores 0.
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
          trackInfoScrollY = scrollView.getScrollY();
          outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    // Saved under "StartProgressWhenActionReady", the key onCreate reads back.
    outState.putBoolean("StartProgressWhenActionReady", progressRunning);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }  // onSaveInstanceState


  @Override
  protected void onStart() {
    super.onStart();

    // The player type preference is reread on every start.
    playMode = PodcastPreferences.getPlayerType(this);

    // Bind to the audio service if it has not already been bound to
    if (!serviceBound && !serviceStarted) {
      // serviceStarted is set before binding so a second onStart or playTrack does not bind again
      // while the connection is pending; onStop clears it only when unbinding.
      serviceStarted = true;
      // Binding with the START action and stream player type creates the service if needed;
      // playback state reaches this activity through playerConnection.
      Intent startIntent = new Intent("com.mivorio.dev288282.app408032.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
      bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // Create the player service status receiver
    if (audioReceiver == null) {
      // Each receiver is created and registered only when null, so repeated onStart calls without
      // onStop do not double-register.
      IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev288282.app408032.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
    }  // if

    // Create the receiver to show notifications from SetRingtoneService
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev288282.app408032.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
    }  // if

    // Create the receiver for broadcasts from the playlist manager
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app408032.Radio136568.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev288282.app408032.Radio136568.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev288282.app408032.Radio136568.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev288282.app408032.Radio136568.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev288282.app408032.Radio136568.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
    }  // if

    // Controls are refreshed with whatever service reference remains from an earlier binding; a
    // new binding refreshes again in onServiceConnected.
    refreshPlayerState();
  }  // onStart


  @Override
  protected void onStop() {
    super.onStop();

    // Send a message to playlist manager service to write out the playlist file
    if (playlistExpandable && !Radio136568_PlaylistManager.isSavingOrExpanding(this))
      savePlaylist();

    // Stop the cache task
    if (cacheTask != null) {
      // Cancelling makes the cache task stop at its next item and skip its list redraw.
      cacheTask.cancel(true);
      cacheTask = null;
    }  // if

    // Disconnect from the player service
    if (serviceBound) {
      // Unbinding resets both flags so the next onStart binds again.
      unbindService(playerConnection);
      serviceBound = false;
      serviceStarted = false;
    }

    // Unregister the player service receiver to stop notifications
    if (audioReceiver != null) {
      // Receivers are dropped so no broadcast touches the stopped activity; onStart recreates
      // them.
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    // Unregister the ringtone receiver
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    // Unregister the playlist manager receiver
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // The blinker stops and the time text is left visible for the next start.
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
    // Removes pending progress updates posted on the time view.
    if (currentTimeView != null) currentTimeView.removeCallbacks(progressUpdater);

    // View references are dropped and looked up again lazily when next needed.
    titleView = null;

    seekBar = null;

    // A running spinner collapses; progressRunning becomes false.
    hideRefreshProgress();
  }


  @Override
  protected void onToolbarSwatchReady(int color, int textColor) {
    // -1 means no swatch colour; the controls background then stays and only the text colour is
    // applied.
    if (color != -1) {
      swatchColor = color;
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null) layout.setBackgroundColor(swatchColor);
    }
    applyToolbarColor(textColor);
  }  // onToolbarSwatchReady


  @Override
  protected void onUserLeaveHint() {}


  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }


  /**
   * Collapses the refresh action view when the menu item exists and always clears progressRunning.
   */
  private void hideRefreshProgress() {
    if (refreshItem != null) MenuItemCompat.collapseActionView(refreshItem);
    progressRunning = false;
  }  // hideRefreshProgress


  private void refreshList() {
    if (recyclerView == null) return;

    // The adapter is created once, with this activity as its listeners and the radio row layout;
    // later calls only swap its playlist.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(Radio136568.this, Radio136568.this, Radio136568.this, playlist, R.layout.audio_list_row_radio136568));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) adapter.setPlaylist(playlist);
    }

    // Restores the first fully visible row saved by savePrefs, defaulting to the top.
    SharedPreferences prefs = getPreferences(0);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);

      if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
    }

    // Start the auto play function
    if (playlist != null && audioService != null) {
      // Auto play runs only once both the playlist and the service exist; otherwise the flags wait
      // for onServiceConnected.
      if (autoPlayTrack >= 0) {
        Playlist p = audioService.getPlaylist();
        // A requested track plays when the service is stopped, or paused on another list;
        // autoPlayTrack is cleared either way, so a request refused here is not retried.
        boolean currentPlaylist = playlist.matches(p);
        // Reads as isStopped() || (isPaused() && !currentPlaylist).
        if (audioService.isStopped() ||
          audioService.isPaused() && !currentPlaylist)
          playTrack(autoPlayTrack);
        autoPlayTrack = -1;
      } else if (autoPlay) {
        // Plain auto play starts track 0 when the service has a track, or is paused on another
        // list; autoPlay is cleared only on this path and the track path, since the final else
        // returns before the reset.
        Playlist p = audioService.getPlaylist();
        boolean currentPlaylist = playlist.matches(p);
        if (audioService.hasTrack() ||
          audioService.isPaused() && !currentPlaylist)
          playTrack(0);
      } else return;
      autoPlay = false;
    }  // if
  }  // refreshList


  /**
   * A shared preferences file for the shuffle and repeat modes, separate from getPreferences(0),
   * which holds this activity's list position and track state.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.dev288282.app408032.AudioActivity", MODE_PRIVATE);
  }


  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode mode = null;

    // The mode comes from this playlist first, then from the service, and is SEQUENTIAL with
    // neither.
    if (mode == null) {
      if (playlist != null)
        mode = playlist.shuffleMode;
      else if (audioService != null)
        mode = audioService.getShuffleMode();
      else
        mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }  // getPlaylistMode


  /**
   * Save the list position and playlist state
   */
  private void savePrefs() {
    // Nothing is saved until the layout manager exists.
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, which is
      // stored as 0.
      if (listIndex == -1) listIndex = 0;
      SharedPreferences prefs = getPreferences(0);
      if (prefs != null) {
        SharedPreferences.Editor ed = prefs.edit();
        if (ed != null) {
          ed.putInt("listIndex", listIndex);
          if (playlist != null) {
            ed.putString("playerState", playlist.playbackState.name());
            ed.putInt("currentTrack", playlist.getCurrentIndex());
          }
          ed.commit();
        }
      }
    }
  }  // savePrefs


  /**
   * Uses matches rather than identity, so a separately loaded copy of the same playlist still
   * counts as the one playing.
   */
  private boolean isCurrentPlaying() {
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }


  private void savePlaylist() {
    Intent service = new Intent("com.mivorio.dev288282.app408032.Radio136568.PlaylistManager.action.SAVE", null, this, Radio136568_PlaylistManager.class);
    service.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio136568_playlist.json");
    // The manager service reads the playlist to save from its static slot, so the slot is filled
    // before the service starts.
    Radio136568_PlaylistManager.setCurrentPlaylist(playlist);
    startService(service);
  }  // savePlaylist


  private void showRefreshProgress() {
    if (refreshItem != null)
      MenuItemCompat.expandActionView(refreshItem);
    // progressRunning ends up true only when the menu item did not exist yet, so it means the
    // spinner still has to be started; onCreateOptionsMenu starts it once the item appears.
    progressRunning = refreshItem == null;
  }  // showRefreshProgress


  /**
   * Only a service playing this playlist updates the controls; otherwise they keep their last
   * state.
   */
  private void refreshPlayerState() {
    if (audioService != null && isCurrentPlaying()) {
      // Show the state of the audio service in the player controls
      if (audioService.hasTrack()) {
        // The status is set only when the title view is not yet known, which playTrack and onStop
        // force by clearing the reference.
        if (titleView == null) {
          showStatus(audioService.getNowPlayingText());
        }
        // A position of -1 shows "0:00"; while playing, the updater is removed before posting so
        // only one one-second chain runs.
        int pos = audioService.getPosition();
        String durationText = pos != -1? TimeFormatter.format(pos) : "0:00";
        setTimeText(durationText);
        if (audioService.isPlaying()) {
          if (currentTimeView != null) currentTimeView.removeCallbacks(progressUpdater);
          if (currentTimeView != null) currentTimeView.postDelayed(progressUpdater, 1000);
        }
      } else {
        String durationText = "0:00";
        setTimeText(durationText);
      }

      // The buttons follow isPlaying: pause while playing, play otherwise.
      updateControls(audioService.isPlaying());
    }
  }  // refreshPlayerState

}
