/*
 * Shows a radio playlist in a RecyclerView and controls a bound AudioService by sending it
 * start-service intents for play, pause, stop, previous and next. Play and pause buttons, a track
 * title and an elapsed-time label that blinks while paused follow the service's state. The
 * playlist is either built at once from string-array resources or, when expandable, loaded,
 * expanded and saved by Radio78603_PlaylistManager, which answers through local broadcasts.
 * onStart binds the service and registers the three receivers, and onStop saves, unbinds and
 * unregisters them, so broadcast handling only happens between those two calls. Long-pressing a
 * row offers a track-info lookup (managed dialogs 2 and 3), sharing, ringtone setting behind
 * permission prompts, and cache download actions, while CacheSyncTask matches cache records
 * against the files on disk.
 */
package com.mivorio.dev288282.app408032;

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
 * The activity is its own click listener for the control buttons, and refreshPlaylistView passes
 * it to the PlaylistAdapter constructor, which is how row taps reach onItemClick and row
 * long-presses reach onCreateTrackMenu and onContextItemSelected.
 */
public class Radio78603 extends MivorioActivity implements View.OnClickListener,
  PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackMenuListener {

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * the fixed theme name "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Seeds shareEnabled and shareMenuEnabled; because it is true, sharing is offered both in the
     * options menu and in each row's context menu.
     */
    private static boolean defaultEnabled = true;

    /**
     * The playlist this screen shows. It is replaced by PlaylistManager broadcasts and by
     * onServiceConnected, and isPlayingThisPlaylist compares it with the service's playlist
     * through matches to decide whether service events belong to this screen.
     */
    private Playlist playlist;
    private CacheLoader activeTrackInfo;

    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy; it stays null
     * between onCreate and the first connection, so the code checks it before each use.
     */
    private AudioService audioService;
    /**
     * Filled only when cacheConnection connects; while it is null, the cache menu actions fall
     * back to starting AudioCacheService with DOWNLOAD or DELETE intents carrying the item URI.
     */
    private AudioCacheService audioCacheService;
    /**
     * Read from PodcastPreferences in onStart; the intents and fields this class sends to the
     * service use AudioService.PLAYER_TYPE_STREAM.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * With these three flags false as initialised, onCreateTrackMenu adds no ringtone,
     * notification or alarm entries, and the handlers for groups 1 to 3 in onContextItemSelected
     * do nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = defaultEnabled;

    /**
     * onCreateOptionsMenu keeps the share action in the toolbar when this is true and removes the
     * share item from the menu otherwise.
     */
    private boolean shareMenuEnabled = defaultEnabled;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Cancelled and cleared in onStop so a cache pass doesn't keep running against a stopped
     * screen.
     */
    private CacheSyncTask cacheTask;

    /**
     * Obtained in onCreate; receivers registered here only get broadcasts sent inside this app
     * process through the same LocalBroadcastManager.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null only while registered: onStart creates and registers it when
     * null, and onStop unregisters it and sets it back to null, so one start never registers a
     * receiver twice.
     */
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Set by onCreateOptionsMenu only when the refresh action is kept; the spinner methods expand
     * or collapse its action view, and when it is null they just record the request in
     * progressStarted.
     */
    private MenuItem refreshMenuItem;
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * True when a spinner was asked for before the menu existed; onCreateOptionsMenu replays it
     * once refreshMenuItem is found, and it is saved in instance state so the request survives
     * recreation.
     */
    private boolean progressStarted;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable and is saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * -1 means not chosen yet; onCreate replaces it with AppNames.getDefaultId, and the share
     * actions pass it to AppNames.getName to build their fallback text.
     */
    int accentColor = -1;

    /**
     * Refreshes the seek bar and elapsed time from the service once per second. It reposts itself
     * on the seek bar when one exists, otherwise on the time label, and stops rescheduling as soon
     * as the service no longer reports playing. updatePlaybackUi starts it and onStop removes it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // getPosition returns -1 when there is no position; the label then shows
                    // "0:00" instead of a formatted time, while the seek bar gets the raw value.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    // Only a playing service keeps the loop going; after pause or stop the last
                    // value stays on screen until updatePlaybackUi starts the loop again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Receives AudioService broadcasts while the screen is started. It drops every event while the
     * service is on a different playlist, so another playlist's playback cannot change this
     * screen's controls or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED".equals(action)) {
                String stateVal = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.STATE");
                intent.getIntExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a null or unknown name, so the STATE extra must hold a
                // PlaybackState constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateVal);
                // Playing refreshes the whole playback UI and shows pause, Paused shows play and
                // starts blinking the time, Stopped zeroes the progress and shows play, and
                // Preparing shows the service's now-playing text with the time at zero.
                switch (state) {
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayControls(true);
                        stopBlinking();
                        break;
                    }

                    case Paused: {
                        updatePlayControls(false);
                        startBlinking();
                        break;
                    }

                    case Stopped: {
                        resetProgress();
                        updatePlayControls(false);
                        stopBlinking();
                        // The title is cleared on stop only when a real title is showing, so the
                        // no_track placeholder stays after a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    default:
                        break;
                }
                // Any state change redraws every row, so rows that depend on the current track or
                // play state are refreshed; recyclerView is set in onCreate and used here without
                // a null check.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes from the SEEK_POSITION extra, defaulting to 0, and goes
                // through TimeFormatter like the periodic updater, so both paths show the same
                // format.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no_track placeholder. When the service is
                // stopped and a real title is already showing, the new text is replaced by an
                // empty string, so the title stays blank after a stop rather than showing a stale
                // name.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                      statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }

                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev288282.app408032.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a broadcast without a message leaves
                // the title as it was.
                String msg = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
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
     * Builds share text for one item: the title, then album, artist and year in parentheses joined
     * by ", " with empty parts skipped, then the URI for remote items, all passed into the
     * listening_to format string. For title "Jazz", no album, artist "Ann", year "1999" and remote
     * URI "s1", the inner text is "Jazz (Ann, 1999) s1".
     */
    private String buildTrackText(AudioItem item) {
        // The builder is never null. A null item or a null title starts it empty, which sends
        // control to the URI fallback below.
        StringBuilder text = new StringBuilder(item != null && item.title != null ? item.title : "");
        if (text != null && !text.toString().isEmpty()) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean haveAlbum = (album != null && album.length() > 0);
            boolean haveArtist = (artist != null && artist.length() > 0);
            boolean haveYear = (year != null && year.length() > 0);

            // Parentheses are added only when at least one of album, artist or year is non-empty,
            // so a title with none of them stays bare.
            if (haveAlbum || haveArtist || haveYear) {
                text.append(" (");
                if (haveAlbum) {
                    text.append(album);
                    if (haveArtist) {
                        text.append(", ").append(artist);
                    }
                    if (haveYear) {
                        text.append(", ").append(year);
                    }
                } else if (haveArtist) {
                    text.append(artist);
                    if (haveYear) {
                        text.append(", ").append(year);
                    }
                } else if (haveYear) {
                    text.append(year);
                }
                text.append(")");
            }
            // item is non-null here, because reaching this branch needs a non-empty title, which
            // only a non-null item can give.
            if (item.isRemote()) {
                if (text.length() > 0) {
                    text.append(" ");
                }
                text.append(item.uri);
            }
        } else {
            // An untitled item falls back to its URI. A null item or an empty URI leaves the inner
            // text empty, and that empty text is still formatted through listening_to.
            text.append(item != null && item.uri != null && item.uri.length() > 0 ?
              item.uri : "");
        }
        return getString(R.string.listening_to, text.toString());
    }

    /**
     * Applies Radio78603_PlaylistManager results. Loaded and expanded playlists replace the shown
     * one and are handed to the service, a missing saved playlist triggers expansion, and
     * expansion errors hide the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev288282.app408032.Radio78603.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service counts as playing this
                // playlist when it has none or its playlist matches the old one, because after the
                // swap matches would be tested against the new object.
                boolean isPlaying = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if ((currentPlaylist == null) || currentPlaylist.matches(playlist)) {
                        isPlaying = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // getPlaylistMode reads the current playlist, so it must run before the assignment
                // below for the old shuffle mode to carry over to the new playlist; repeat is
                // reset to OFF.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio78603_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist moves the service's current track and playback state
                    // onto the new playlist and hands it over; the isPlaying branch below sets it
                    // again and is only reachable with a non-null service, since isPlaying starts
                    // false and is set only inside the null check.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.mivorio.dev288282.app408032.Radio78603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist was found, so the playlist is rebuilt from resources
                // and the manager saves it afterwards.
                expandPlaylist();
            } else if ("com.mivorio.dev288282.app408032.Radio78603.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as for a loaded playlist, without the explicit save, because
                // expandPlaylist already asked the manager to save after expanding; the spinner is
                // hidden even when no playlist came back.
                boolean isPlaying = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if ((currentPlaylist == null) || currentPlaylist.matches(playlist)) {
                        isPlaying = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio78603_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    }
                }
                hideRefreshSpinner();
            } else if ("com.mivorio.dev288282.app408032.Radio78603.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev288282.app408032.Radio78603.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name goes through PlaylistStatus.valueOf, which throws for an unknown
                // name; only an expansion error changes the UI, by hiding the spinner, while load
                // and save errors are ignored.
                String statusValue = intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }

                        case ERROR_EXPANDING: {
                            hideRefreshSpinner();
                            break;
                        }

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

    /**
     * The track-info fields are filled by showTrackInfo or by the TrackInfoCallback, read by
     * onPrepareDialog for dialog 2, and saved and restored through the instance state so the
     * dialog can be rebuilt after recreation.
     */
    String trackTitleText;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Vertical scroll of the track-info dialog, read from its scroll view in onSaveInstanceState
     * and reapplied by a post in onPrepareDialog after the text has been laid out.
     */
    int trackInfoScrollY;
    /**
     * Inflated again each time onCreateDialog builds dialog 2, and used by onPrepareDialog and
     * onSaveInstanceState to reach the dialog's views.
     */
    private View trackInfoView;
    /**
     * The item whose details are being fetched. It is non-null from the context-menu request until
     * the lookup finishes or is cancelled, and it is saved as a parcelable so a recreated activity
     * can restart the lookup when dialog 3 is prepared again.
     */
    AudioItem pendingItem;
    /**
     * The running lookup, kept so that cancelling the progress dialog or destroying the activity
     * can call cancel(true) on it.
     */
    TrackInfoTask pendingTask;
    /**
     * The stream URI whose details were last fetched. isNewHtml treats only a different non-null
     * URI as new, so asking again for the same stream shows the dialog at once, without listener
     * statistics. volatile makes a write from one thread visible to the others.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 should show details; its OK button and cancel listener clear it, and
     * onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStart binds only when both are false, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * A request to play the first track once both the service and the playlist exist; onCreate
     * resets it to false, and onServiceConnected or refreshPlaylistView clear it after acting on
     * it.
     */
    private boolean pendingAutoPlay;
    private boolean cacheBound;

    /**
     * The last text given to setTrackTitle. It is saved in instance state, shown again in
     * onCreate, and compared with the no_track placeholder when deciding whether to blank the
     * title.
     */
    private String statusText;

    private int toolbarTint = 0xDFFFFFFF;

    /**
     * Created while the activity is constructed, so it posts to the main thread; showTrackInfo and
     * the asset error path use it to touch dialogs from lookup callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Connects this screen to AudioService. Each connection refreshes the controls, reconciles the
     * service's playlist with the shown one, and carries out any pending auto-play request.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; the code below checks audioService
            // for null, so a cleared reference leaves the connection without effect.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            // If the service has no playlist or an empty one, it gets this screen's playlist with
            // auto-start off. If matches reports the two as the same, this screen takes the
            // service's instance so the current index and state shown come from the service, and
            // the adapter is switched to it.
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    audioService.setAutoStart(false);
                } else {
                    boolean differentContent = playlist.matches(svcPlaylist);
                    if (differentContent) {
                        playlist = svcPlaylist;
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                }
                // An AutoPlayTrack index from the launch intent takes precedence over
                // pendingAutoPlay. Both are cleared after one use, so reconnecting later does not
                // play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, it is first switched to audio_cache.dat and then given this
     * screen's own cache file to load; the two calls run in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadFile("Radio78603_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing activeTrackInfo drops the cache-derived state together with the connection.
            cacheBound = false;
            activeTrackInfo = null;
        }
    };

    /**
     * Each tick toggles the elapsed-time label. blinkVisible starts false, so the first tick hides
     * the label, the next shows it, and so on. It runs while playback is paused; stopBlinking puts
     * the label back to visible.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    private int colorValue = 0xDFFFFFFF;
    private Toast toast = null;
    private int rotation = -1;
    /**
     * The ringtone code (1 ringtone, 2 notification, 3 alarm) and the playlist index waiting for a
     * permission answer; -1 in either means nothing is pending. They are reset on decline or
     * cancel and after the request has been handled.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    private int toolbarColor;
    /**
     * Row index from the launch intent's AutoPlayTrack extra, or -1 for none; it is read only when
     * the activity starts without saved state.
     */
    private int autoPlayTrack = -1;

    /**
     * Stores the PLAYLIST_MODE and REPEAT_MODE choices; mode 0 is Context.MODE_PRIVATE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev288282.app408032.AudioActivity", 0);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio78603_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Records the first fully visible row plus the playlist's playback state and current index in
     * this activity's own preferences; refreshPlaylistView reads listIndex back to restore the
     * scroll. It runs in onPause and before a refresh.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example on an empty list, and that case is stored as row 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences state = getPreferences(0);
            if (state != null) {
                SharedPreferences.Editor editor = state.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns "radio_event": the lower-cased "Radio" plus the "_event" suffix.
     */
    private String getEventName() {
        StringBuilder name = new StringBuilder("Radio");
        return name.toString().toLowerCase() + "_event";
    }

    private void showConfirmDialog(String msg, DialogInterface.OnClickListener onClickListener,
      DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both buttons and tells them apart by the which argument, while
        // back-press or an outside tap reaches the separate cancel listener.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).
          setOnCancelListener(onCancelListener);
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }


    @Override
    protected boolean isParentReachable() {
        String theme = "material";
        return parentChecker.isReachable(this, theme);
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
     * True only when both the service and the playlist exist and the shown playlist matches the
     * service's. The receivers, updatePlaybackUi, updatePlayControls and previous/next all use
     * this to decide whether service events and controls apply here.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlaying = false;
        if (audioService != null && playlist != null) {
            if (playlist.matches(audioService.getPlaylist())) {
                isPlaying = true;
            }
        }
        return isPlaying;
    }

    /**
     * Creates the adapter on the first call and swaps its playlist on later calls, then restores
     * the saved scroll row and carries out a pending auto-play once the service is bound. It
     * returns at once when the list view does not exist yet.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
              playlist, R.layout.audio_list_row_radio78603);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The row saved by savePlaylistState is reapplied each time the list is rebuilt; 0 is used
        // when nothing was saved.
        SharedPreferences state = getPreferences(0);
        if (state != null) {
            int firstVisible = state.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }

        // Auto-play waits for both the playlist and the service; onServiceConnected handles the
        // same requests when the service connects after the playlist is ready.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean differentContent = true;
                Playlist audioPlaylist = audioService.getPlaylist();
                if (playlist.matches(audioPlaylist)) {
                    differentContent = false;
                }
                // Starts playback only when the service is stopped, or paused on another playlist.
                // If the service is playing anything, or paused on this same playlist, nothing is
                // started, so a running or paused session of this list is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && differentContent)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not playback started, so the launch request fires at most
                // once.
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean differentContent = true;
                Playlist audioPlaylist = audioService.getPlaylist();
                if (playlist.matches(audioPlaylist)) {
                    differentContent = false;
                }
                if (audioService.isStopped() || (audioService.isPaused() && differentContent)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Sets up the controls, list and ads, restores track-info and spinner state, and then either
     * builds the playlist from resources or asks the playlist manager for it; binding to the
     * service waits until onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio78603_activity_title);

        // The music_controls stub becomes the radio_controls layout. -1 is View.NO_ID, so the
        // inflated root keeps the id given in that layout.
        ViewStub playCtrlStub = (ViewStub) findViewById(R.id.music_controls);
        if (playCtrlStub != null) {
            playCtrlStub.setLayoutResource(R.layout.radio_controls);
            playCtrlStub.setInflatedId(-1);
            View theView = playCtrlStub.inflate();
            if (theView == null) {
                playCtrlStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up once and cached; updatePlayControls does the same lookup if they
        // are still null.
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

        // Assumed present in audio_main; later code such as playTrack and the receivers calls
        // getAdapter on it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppNames.getDefaultId(this);
        }

        boolean haveCustomState = false;
        // On recreation the track-info fields, title and spinner flags come back under the keys
        // written by onSaveInstanceState. A saved pendingItem marks a lookup that was in progress,
        // which also turns off reuse of the saved playlist below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                haveCustomState = true;
            }
            trackTitleText = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // AutoPlayTrack is read only on a fresh start, so recreating the activity after rotation
        // does not play the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // If the manager is not already loading, an expandable playlist is requested from it with
        // a maximum age, and any other playlist is built here from the resource arrays. If a load
        // is already running, its result arrives by broadcast, and only the flags and spinner are
        // set.
        if (!Radio78603_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio78603_track_types,
              R.array.Radio78603_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A freshly saved playlist is reused for a day unless a track info dialog is being restored.
                loadPlaylist(!showingTrackInfo && !haveCustomState ? 86400000L : 0L);
            } else {
                // The playlist is built at once from the track file, title, description and type
                // arrays, with repeat off. In onCreate both playlist and audioService are still
                // null, so getPlaylistMode gives SEQUENTIAL.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio78603/radio_playlist_408032_288282_78603";
                expander = expander.withResources(this, R.array.Radio78603_track_files,
                  R.array.Radio78603_track_titles, R.array.Radio78603_track_descriptions,
                  R.array.Radio78603_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // Flags are recomputed only on a fresh start; after recreation they came from the
            // saved state above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio78603_track_types,
                  R.array.Radio78603_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion shows the spinner; when the menu does not exist yet,
            // showRefreshSpinner sets progressStarted so the spinner appears once the menu is
            // built.
            if (Radio78603_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Volume keys change the music stream even while nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout reportLayout =
          (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, reportLayout);

        // Stores the display rotation at creation time in rotation.
        WindowManager windowMgr = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowMgr.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyThemeColor to take the text colour from the toolbar theme;
        // onToolbarSwatchReady calls it again with a real colour later.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout =
          (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }

    /**
     * Asks the playlist manager to read Radio78603_playlist.json and accept it only if it is no
     * older than maxAge milliseconds; 0 rejects any age. PlaylistManagerReceiver handles the
     * LOADED or NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev288282.app408032.Radio78603.PlaylistManager.action.LOAD", null,
          this, Radio78603_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME",
          "Radio78603_playlist.json");
        // 86400000 ms is 24 × 60 × 60 × 1000, the one-day limit used by onCreate and onRestart.
        loadIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Rebuilds the playlist from resources in the manager service: an empty playlist template with
     * path, modes and owner is stored as the manager's last playlist, and the resource ids for
     * files, titles, descriptions and types go in the intent. The manager saves the result
     * afterwards, and the spinner shows until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev288282.app408032.Radio78603.PlaylistManager.action.EXPAND", null,
          getApplicationContext(), Radio78603_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio78603/radio_playlist_408032_288282_78603";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        // The template is stored before startService is called, so it is already in place when the
        // EXPAND intent is delivered.
        Radio78603_PlaylistManager.setLastPlaylist(expander.build());

        expandIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID",
          R.array.Radio78603_track_files);
        expandIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID",
          R.array.Radio78603_track_titles);
        expandIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
          R.array.Radio78603_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID",
          R.array.Radio78603_track_types);
        expandIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME",
          "Radio78603_playlist.json");
        expandIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        showRefreshSpinner();
    }

    /**
     * With the menu built, the refresh item's action view is expanded at once; otherwise the
     * request is remembered in progressStarted for onCreateOptionsMenu to replay.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressStarted = false;
        } else {
            progressStarted = true;
        }
    }

    /**
     * Also clears progressStarted, so a later menu rebuild does not show the spinner again.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStarted = false;
    }

    /**
     * Inflates the radio menu, keeps the share action in the toolbar when sharing is enabled, and
     * keeps the refresh item only for expandable playlists, replaying a spinner requested earlier.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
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


        // refreshMenuItem is assigned before showRefreshSpinner runs, so the replay reaches the
        // expand branch and clears progressStarted.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStarted) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Goes through the base class's three-argument onCreateOptionsMenu with the inflater and
        // true.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Before Android 6.0 (API 23) the WRITE_SETTINGS permission is granted at install, so the
     * answer is true without asking the system.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Sets a playlist item as ringtone, notification or alarm sound once storage write permission
     * is present. The ringtone code is also the permission request code, so
     * onRequestPermissionsResult can map codes 1 to 3 back to a sound type, and pendingRequestArg
     * carries the row across the prompt.
     */
    private void setRingtoneWithPermission(int ringtoneType, int itemNumber) {
        pendingRequestCode = ringtoneType;
        pendingRequestArg = itemNumber;
        int permission = ContextCompat.checkSelfPermission(this,
          "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // The system asks for an explanation only after an earlier refusal; the explanation
            // dialog either forwards the request or clears the pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String promptMsg =
                  getString(R.string.file_save_permission_request);
                showConfirmDialog(promptMsg,
                  new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialogInput, int which) {
                          switch (which) {
                              case Dialog.BUTTON_POSITIVE: {
                                  ActivityCompat.requestPermissions(Radio78603.this, new String[]
                                    {"android.permission.WRITE_EXTERNAL_STORAGE"},
                                    pendingRequestCode);
                                  break;
                              }

                              case Dialog.BUTTON_NEGATIVE: {
                                  pendingRequestCode = -1;
                                  pendingRequestArg = -1;
                                  break;
                              }

                              default: {
                                  pendingRequestCode = -1;
                                  pendingRequestArg = -1;
                                  break;
                              }
                          }
                      }
                  },
                  new DialogInterface.OnCancelListener() {
                      @Override
                      public void onCancel(DialogInterface dialog) {
                          pendingRequestCode = -1;
                          pendingRequestArg = -1;
                      }
                  }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]
                    {"android.permission.WRITE_EXTERNAL_STORAGE"},
                  ringtoneType);
            }
        } else {
            // Codes 1, 2 and 3 become RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and
            // TYPE_ALARM (4). Code 3 cannot be passed on as is, because 3 is not the alarm type;
            // any other code does nothing.
            switch (ringtoneType) {
                case 1: {
                    setItemAsRingtone(itemNumber, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setItemAsRingtone(itemNumber, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setItemAsRingtone(itemNumber, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // Cleared here because the permission already existed, so no callback will arrive to
            // consume the pending values.
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Explains the need for the system write-settings permission, then opens the system screen for
     * this package with request code 50. onActivityResult picks the pending ringtone request up
     * again from there.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, int itemNumber) {
        pendingRequestCode = ringtoneType;
        pendingRequestArg = itemNumber;
        String promptMsg =
          getString(R.string.write_settings_permission_request);
        showConfirmDialog(promptMsg, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                      case Dialog.BUTTON_POSITIVE: {
                          Intent intent = new Intent(
                            Settings.ACTION_MANAGE_WRITE_SETTINGS);
                          // The data URI names this app's package, so the settings screen opens on
                          // this app's entry.
                          intent.setData(Uri.parse("package:com.mivorio.dev288282.app408032"));
                          startActivityForResult(intent, 50);
                          break;
                      }

                      case Dialog.BUTTON_NEGATIVE: {
                          pendingRequestCode = -1;
                          pendingRequestArg = -1;
                          break;
                      }

                      default: {
                          pendingRequestCode = -1;
                          pendingRequestArg = -1;
                          break;
                      }
                  }
              }
          },
          new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                  pendingRequestCode = -1;
                  pendingRequestArg = -1;
              }
          }
        );
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Takes a RingtoneManager type, not one of the 1 to 3 menu codes, and returns its label for
     * error toasts; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId = -1;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(resId);
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream, and, for a ringtone, that the device has
     * telephony. It then hands the item, its folder and the type to SetRingtoneService; each
     * failed check shows its own toast instead.
     */
    private void setItemAsRingtone(int itemNumber, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemNumber)) {
                    item = playlist.getItem(itemNumber);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(
                          R.string.unable_to_set_live_stream,
                          getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isCellularCapable() && ringtoneType ==
                      RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                          R.string.unable_to_set_ringtone_on_wifi,
                          Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_FOLDER",
                          playlist.folder);
                        intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_TYPE",
                          ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                      Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
              getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns false for null, and for the URI whose details were fetched last.
     */
    private boolean isNewHtml(String html) {
        boolean isNew = (html != null && !html.equals(lastBadHtml));
        return isNew;
    }

    /**
     * Clears the pending lookup at once, then on the main thread removes the progress dialog,
     * fills the track-info fields and shows dialog 2. Listener statistics are added only for a
     * non-null result that is a different object from StreamInfo.empty().
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo result) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    if (result != null && result != StreamInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        // The stream's song title follows the station title after two line
                        // separators, for example "Station", a blank line, then "Song".
                        if (result.getSongTitle().length() > 0) {
                            StringBuilder combined = new StringBuilder("");
                            combined.append(item.title).append(separator).append(separator);
                            combined.append(result.getSongTitle());
                            trackTitleText = combined.toString();
                        } else {
                            trackTitleText = item.title;
                        }
                        // Five lines: online when status is non-zero and offline otherwise,
                        // current and unique listeners, peak listeners, maximum listeners, then
                        // bitrate, joined with the system line separator.
                        shoutcast = getString(result.status != 0 ? R.string.metadata_status_online :
                            R.string.metadata_status_offline) +
                            separator +
                            getString(R.string.metadata_current_listeners, result.currentListeners,
                              result.uniqueListeners) +
                            separator +
                            getString(R.string.metadata_peak_listeners, result.peakListeners) +
                            separator +
                            getString(R.string.metadata_max_listeners, result.maxListeners) +
                            separator +
                            getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackTitleText = item.title;
                    }
                    trackShoutcast = shoutcast;
                    // A stream lookup gives no artist, album or year, so those are emptied and
                    // onPrepareDialog hides their rows.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Reuses one Toast object and only changes its text, so a quick run of shuffle or repeat
     * messages updates a single toast. Null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Managed dialogs: this builds each id once, until removeDialog discards it, and
     * onPrepareDialog fills it on each showDialog. Id 2 is the track-info alert and id 3 the
     * indeterminate progress shown during a lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).
                  inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this).
                  setCancelable(true).
                  setView(trackInfoView).
                  setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                          showingTrackInfo = false;
                      }
                  }).
                  setOnCancelListener(new DialogInterface.OnCancelListener() {
                      @Override
                      public void onCancel(DialogInterface dialog) {
                          showingTrackInfo = false;
                      }
                  });

                return dialogBuilder.create();
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog only acts when a lookup is running.
                        // removeDialog discards the dialog so the next showDialog(3) builds a new
                        // one and prepares it again.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }

            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * For dialog 2 this copies the stored fields into the views and hides the artist, album, year,
     * statistics and description rows when empty. For dialog 3 it starts the lookup for
     * pendingItem, which also restarts a lookup after recreation when the dialog is shown again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A missing or empty title is replaced by the track_has_no_title text
                        // rather than leaving the heading blank.
                        String tit = trackTitleText;
                        if (tit != null && tit.length() > 0) {
                        } else {
                            tit = getString(R.string.track_has_no_title);
                        }
                        textView.setText(tit);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView value = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (value != null) {
                            value.setText(trackArtist);
                            value.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (value != null) {
                            value.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    value = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (value != null) {
                            value.setText(trackAlbum);
                            value.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (value != null) {
                            value.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    value = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (value != null) {
                            value.setText(trackYear);
                            value.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (value != null) {
                            value.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    value = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (value != null) {
                            value.setText(trackShoutcast);
                            value.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (value != null) {
                            value.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    value = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (value != null) {
                            value.setText(trackDescription);
                            value.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the description text has been
                            // laid out; otherwise the scroll view could not yet reach the saved
                            // offset.
                            final ScrollView scrollView = (ScrollView)
                              trackInfoView.findViewById(R.id.scrollview);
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
                        if (value != null) {
                            value.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case 3: {
                // The item is taken into a final local, so each callback reports on the item it
                // was started for even if pendingItem changes meanwhile.
                final AudioItem newPendingItem = pendingItem;
                if (newPendingItem != null) {
                    // A live stream is queried for stream statistics unless it is the stream
                    // fetched last, in which case the dialog opens at once with the title and
                    // description only.
                    if (newPendingItem.type.isLiveStream()) {
                        if (isNewHtml(newPendingItem.uri)) {
                            pendingItem = newPendingItem;
                            StreamInfoTask2.LoadListener callback = new StreamInfoTask2.LoadListener() {
                                @Override
                                public void onLoaded(StreamInfo result) {
                                    String html = null;
                                    // Checked again on completion. If the URI is still new, the
                                    // result is kept and the URI is remembered. Otherwise the
                                    // result is replaced by the empty info and lastBadHtml becomes
                                    // null. Trace: with lastBadHtml null, a lookup for "s1" stores
                                    // "s1", and a second request for "s1" skips the network.
                                    if (isNewHtml(newPendingItem.uri)) {
                                        html = newPendingItem.uri;
                                    } else {
                                        result = StreamInfo.empty();
                                    }
                                    lastBadHtml = html;
                                    showTrackInfo(newPendingItem, result);
                                }

                            };
                            StreamInfoTask2 task = new StreamInfoTask2(callback);
                            pendingTask = task;
                            task.execute(newPendingItem.uri);
                        } else {
                            showTrackInfo(newPendingItem, StreamInfo.empty());
                        }
                    } else {
                        // Files and assets go through TrackInfoCallback, which reads artist, album
                        // and year from the file's tags; a null result falls back to the title and
                        // description only.
                        pendingItem = newPendingItem;
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                if (trackInfo == null) {
                                    showTrackInfo(newPendingItem, StreamInfo.empty());
                                    return;
                                }
                                // The file's tags fill artist, album and year.
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(3);
                                trackTitleText = newPendingItem.title;
                                trackShoutcast = "";
                                trackArtist = trackInfo.artist;
                                trackAlbum = trackInfo.album;
                                trackYear = trackInfo.year;
                                trackDescription = newPendingItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        // Asset paths are relative to the playlist folder when one is set: folder
                        // "a" and URI "b.mp3" open "a/b.mp3".
                        if (newPendingItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            pendingTask = assetInfoTask;
                            try {
                                String assetUrl = newPendingItem.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    assetUrl = audioFolder + "/" + assetUrl;
                                }
                                // AssetManager.openFd throws an IOException for assets it cannot
                                // map, for example compressed ones. The catch below then clears
                                // the lookup and closes the progress dialog without showing any
                                // details.
                                AssetFileDescriptor afd = this.getAssets().openFd(assetUrl);
                                assetInfoTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    // The removal is posted to the handler, so it runs after the
                                    // current showDialog call returns.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other non-stream items are read from their URI by StreamInfoTask,
                            // which reports through the same callback.
                            StreamInfoTask task = new StreamInfoTask(callback);
                            pendingTask = task;
                            task.execute(newPendingItem.uri);
                        }
                    }
                } else {
                    // With nothing to look up, for example after recreation without a pending
                    // item, the progress dialog is closed on the next main-thread turn.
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

    /**
     * Binds to the audio service, registers the service, ringtone and playlist-manager receivers,
     * and refreshes the controls; until the connection arrives, updatePlaybackUi has no service
     * and does nothing.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding starts only when neither bound nor already binding, so several onStart calls do
        // not create several connections.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev288282.app408032.audio.action.START", null, this,
              AudioService.class);
            intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
            // BIND_AUTO_CREATE creates the service if it is not running and keeps it alive while
            // this connection is bound.
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, filter);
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
            IntentFilter filter = new IntentFilter(
              "com.mivorio.dev288282.app408032.Radio78603.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio78603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio78603.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio78603.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio78603.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes from whatever service reference is still held; the full refresh follows in
        // onServiceConnected.
        updatePlaybackUi();
    }

    /**
     * Does nothing unless the service is on this playlist. With a track loaded it shows the title,
     * the elapsed time and a running updater; without one it shows "0:00". The play/pause buttons
     * follow isPlaying in both cases.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is fetched from the service only when the cached view is null, which
                // is the case after onStop and playTrack clear it.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                String timeStr = seekPosition != -1 ?
                  TimeFormatter.format(seekPosition) : "0:00";
                setCurrentTime(timeStr);
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing first keeps a single updater chain; without it each call would
                    // start another once-a-second loop.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayControls(audioService.isPlaying());
        }
    }

    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * The label is forced visible because stopping can happen while a blink has just hidden it.
     */
    private void stopBlinking() {
        if (blinkTask != null && timeCurrentView != null) {
            blinkTask.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up if needed, since onStop drops the cached reference.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    // Hands a reloaded playlist to the service while keeping the track it is currently on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no current service playlist, the new one is handed over as it is. If equals reports
        // them equal, only the playback state is copied. If matches reports a different playlist,
        // the method returns without handing over. Otherwise the service's current track is found
        // in the new list first.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.equals(newPlaylist)) {
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The old playlist's own index is used only when it points at the item the
                    // service is actually on; otherwise the item is searched in the new list by
                    // identity, then by URI.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index),
                      audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            // With no current item the index stays -1, which isValidIndex rejects,
                            // so the new playlist keeps its own current index.
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state lets the new playlist report Playing or Paused just as the
                // service does.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
        }
    }

    /**
     * Shows pause only while playing this screen's playlist, and play in every other case; the
     * stop button is not touched.
     */
    private void updatePlayControls(boolean playing) {
        boolean onPlaylist = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (onPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (onPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the title survives into saved
        // state and comes back in onCreate.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Plays a row: it moves the playlist's current index, hands the playlist to the service and
     * sends the play action with TRACK_INDEX. trackTitleView is cleared so the next
     * updatePlaybackUi reads the new title from the service.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter; without an adapter or a bound service nothing is sent,
        // though the playlist's current index has already moved.
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
            audioService.setAutoStart(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
              this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                // When the service is not bound, binding with the same intent makes
                // onServiceConnected refresh the UI once the connection arrives.
                bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void setCurrentTime(String timeStr) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeStr);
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
    protected void onPause() {
        super.onPause();
        // Saves the scroll row and playback index on each pause, before the screen may be stopped
        // or killed.
        savePlaylistState();
        retainingInstance = false;
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back; "LastBad7Html" is used under that exact name on
     * both sides.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken live from the dialog only while it is showing; otherwise the
        // key is not written and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitleText);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        // Saving the spinner flag lets a recreated screen show the spinner again through
        // onCreateOptionsMenu.
        outState.putBoolean("StartProgressWhenActionReady", progressStarted);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        // -1 means no swatch colour, and the controls keep their background; the text colour is
        // applied either way, and -1 there falls back to the toolbar theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsLayout =
              (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(swatchTextColor);
    }

    /**
     * Chooses the foreground colour for the playback controls: the given colour, or for -1 the
     * text colour of the toolbar theme, keeping the previous colorValue when the theme attribute
     * is missing. It then tints the play, pause and stop icons and colours the title and time
     * text.
     */
    private void applyThemeColor(int theme) {
        if (theme == -1) {
            int toolbarId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarId != 0) {
                theme = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarId));
                colorValue = theme;
            }
        } else {
            colorValue = theme;
        }
        toolbarTint = colorValue;
        // toolbarTint is the theme's accent colour for colorValue, or colorValue itself when no
        // toolbar theme is set.
        int toolbarId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarId != 0) {
            toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarId), colorValue);
        }

        ImageView imgView = (ImageView) findViewById(R.id.play);
        if (imgView != null) {
            // PorterDuff SRC_IN paints the colour only where the icon is opaque, so the icon keeps
            // its shape and takes on the new colour.
            imgView.setColorFilter(colorValue, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView) findViewById(R.id.pause);
        if (imgView != null) {
            imgView.setColorFilter(colorValue, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(colorValue);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(colorValue);
        }
        imgView = (ImageView) findViewById(R.id.stop);
        if (imgView != null) {
            imgView.setColorFilter(colorValue, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // The decision uses canWriteSettings rather than resultCode, so the answer comes from
            // the permission the system reports.
            if (canWriteSettings()) {
                // With the permission granted, the pending ringtone request goes on to the
                // storage-permission step; without it, the pending values are dropped.
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the ringtone codes from setRingtoneWithPermission, and
     * pendingRequestArg supplies the row. An empty grantResults array, as for an interrupted
     * request, sets nothing. Other codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] ==
                  PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] ==
                  PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] ==
                  PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Pending values are cleared after every result, including codes this screen did not
        // issue.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Handles repeat, shuffle, stop, share, refresh and go-to-current-track. Unhandled items, and
     * the two shuffle items, go to the base class, whose answer becomes the return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    handled = true;
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    handled = true;
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    handled = true;
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                }
                break;
            }

            // The shuffle cases leave handled false, so the base class also sees these items and
            // decides the return value.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(mode, null);
                break;
            }

            case R.id.stop: {
                handled = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                      audioService.getClass()));
                }
                break;
            }

            case R.id.share: {
                String text = "";
                // Prefers what the service is playing: its now-playing text unless that is the
                // no_track placeholder, plus the URI of a remote current item. Without a loaded
                // track it uses the playlist's current item, and with neither it uses the app
                // name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildTrackText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppNames.getName(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            // A refresh saves the scroll position, rebuilds the playlist through the manager and
            // logs a Refresh event.
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio78603");

                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            }
        }

        boolean result = false;
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                result = true;
            }
        } else {
            result = true;
        }

        return result;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this playlist to the service first, so the play action applies to this
            // list; the index is the playlist's current one, or 0 without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                      this, audioService.getClass());
                    serviceIntent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX",
                      playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
                    startService(serviceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio78603");
                }
            } else if (id == R.id.pause) {
                // Pause and stop go to the service whichever playlist it is on; without a service
                // the taps do nothing.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                      audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                      audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is on this playlist, previous and next go to the service;
                // otherwise only the highlighted row moves and the list is redrawn, without
                // starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                      audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                      audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE starting from the mode getPlaylistMode
                // reports, and confirms the new mode with a toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                      getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                      getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
                // repeat mode counts as OFF.
                switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                          getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                          getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                          getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored, such as RecyclerView.NO_POSITION (-1) for a row that is
        // no longer bound.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio78603");
    }

    /**
     * Stores the current playlist as the manager's last playlist and asks the manager to write it
     * to Radio78603_playlist.json; the PLAYLIST_SAVED answer needs no action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio78603.PlaylistManager.action.SAVE", null, this,
          Radio78603_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME",
          "Radio78603_playlist.json");
        Radio78603_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Counts the device as cellular unless telephony reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as capable.
     */
    private boolean isCellularCapable() {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            int pt = manager.getPhoneType();
            if (pt == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Each entry uses the row position as its item id and the action as its group id, which is how
     * onContextItemSelected knows both. Group 6 opens track info, groups 1 to 3 set sounds and
     * group 4 shares.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // The track-info entry is added only when the row has an item; the other
                    // entries depend only on the flags.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && isCellularCapable()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no row position here, so it goes to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info stores the item and shows dialog 3; onPrepareDialog then starts the lookup,
        // whose callback replaces the progress dialog with dialog 2.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        boolean logPlay = false;
        switch (groupId) {
            // Setting a sound needs two permissions: WRITE_SETTINGS is checked first, and on
            // Android 6.0 and later it is requested through the settings screen before the storage
            // permission step.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            }

            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            }

            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            }

            case 4: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = buildTrackText(audioItem);
                            // buildTrackText formats through listening_to; the app-name fallback
                            // applies only when that formatted result is itself empty.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                  AppNames.getName(this, accentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                              Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            // Downloads a non-live item and then plays it. A service PendingIntent that plays this
            // row of this playlist goes to the cache service, to be used once the download
            // finishes, and it carries a nested PendingIntent that can reload the playlist from
            // Radio78603_playlist.json.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from IdGenerator.next(). With
                        // flags 0, an equal intent under a reused code would return the existing
                        // PendingIntent with its old extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // The play intent carries the row index, player type, playlist id, the
                        // manager's action prefix and, when present, the title, so playback can
                        // start without this screen.
                        Intent playIntent = new Intent("com.mivorio.dev288282.app408032.audio.action.PLAY",
                          null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_ID",
                              currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_MANAGER_PREFIX",
                          Radio78603_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev288282.app408032.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio78603_PlaylistManager.createLoadIntent(this,
                          "Radio78603_playlist.json");
                        playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_LOAD_INTENT",
                          PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Without a PendingIntent the download is not queued, and a toast reports
                        // that the audio service could not be started.
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                              Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service gets the request directly; otherwise the same
                        // request goes out as a DOWNLOAD intent with AUTOPLAY true and the play
                        // PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri, false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD",
                              null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY_INTENT",
                              playPendingIntent);
                            startService(downloadIntent);
                        }
                        logPlay = true;
                    }
                }
                break;
            }

            // Same download path without autoplay, again limited to downloadable items that are
            // not live streams.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD",
                              null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }

            // Cancelling needs a bound cache service; without one the menu choice does nothing.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            // Both groups play the row through playTrack and are logged as plays.
            case 14:
            case 15: {
                playTrack(itemId);
                logPlay = true;
                break;
            }

            // Pause and stop act only when the service is on this playlist and this row is its
            // current track, so a long-press on another row cannot pause the wrong stream.
            case 16: {
                if (audioService != null && playlist != null
                  && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }

            case 17: {
                if (audioService != null && playlist != null
                  && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }

            // Resets the saved playback progress of a row to 0. If the row is the service's
            // current track, playback is stopped first; the list is redrawn only when something
            // changed.
            case 18: {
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
                    } else if (audioCacheService != null) {
                        // When the row is not playing, only the cache record needs resetting, and
                        // that requires a bound cache service.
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
                break;
            }

            // Deletes the cached copy of the item, directly through the bound cache service or
            // through a DELETE intent.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DELETE",
                              null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Only the play actions (groups 11, 14 and 15) are logged, after the switch.
        if (logPlay) {
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio78603");
        }
        return true;
    }

    /**
     * Takes the shuffle mode from the shown playlist, then from the service, and falls back to
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Applies the shuffle mode to both the shown and the service playlist, so the current and a
     * later queue agree, and stores its name under PLAYLIST_MODE. mode must not be null, since
     * mode.name() is called on it.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the repeat mode through setRepeatMode, the shown playlist through its
     * field, and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache pass,
     * unbinds the service, unregisters every receiver and stops the progress updater. Cached view
     * references are dropped so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio78603_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding only when bound; both flags are reset so onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // Clearing the title view makes updatePlaybackUi fetch the now-playing text again after
        // the next start.
        trackTitleView = null;
        seekBar = null;

        // Also clears progressStarted, so a stopped screen does not bring back a spinner for work
        // it no longer watches.
        hideRefreshSpinner();
    }


    /**
     * Cancels a running track-info lookup, stops the blink timer and drops the service reference
     * so no callback works on a destroyed screen.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        if (blinkTask != null) {
            blinkTask.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * Back from the background, an expandable playlist is refreshed: the manager's last status
     * EXPANDED triggers a new expansion, and SAVED reloads the file if it is at most a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus state = Radio78603_PlaylistManager.getStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Runs one pass over the playlist in the background, correcting cache records whose files are
     * missing or unmarked, requeuing queued downloads while connected, and copying the player's
     * state onto the current track's record. It returns true when anything changed, and
     * onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads playlist and services through it.
         */
        Radio78603 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            CacheItem cacheItem;
            boolean result = false;
            // Nothing is checked until both the playlist and the cache service exist.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Queued items are queued again only when downloads are allowed.
                boolean syncQueued = NetworkState.isConnected();
                // With a bound service the pass also matches play states; without one only files
                // are checked, in the loop further down. Queued downloads restart only when
                // NetworkState reports a connection.
                if (activity.audioService != null) {
                    boolean sameTrack = false;
                    AudioItem currentItem = null;
                    // When the service is on another playlist, AudioItem.empty() takes the place
                    // of the current item; sameTrack only matters together with samePlaylist.
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    if (samePlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int pos = 0;
                    int count = activity.playlist.size();
                    // isCancelled is checked before each item, so cancel(true) from onStop ends
                    // the pass early.
                    for (; pos < count && !isCancelled(); ++pos) {
                        AudioItem item = activity.playlist.getItem(pos);
                        if (item != null) {
                            String uri = item.uri;
                            sameTrack = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A record marked downloaded whose file name is empty or whose
                                // file is gone loses the mark. A DOWNLOADED state without the mark
                                // becomes NONE when the file is missing, and is marked downloaded
                                // when the file exists.
                                if (cacheItem.downloaded) {
                                    if (activity.audioCacheService == null ||
                                      cacheItem.fileName == null || cacheItem.fileName.length() == 0 ||
                                      !(new File(
                                        activity.audioCacheService.getCachedPath(cacheItem.fileName))).exists()) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state ==
                                  CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.audioCacheService == null ||
                                      cacheItem.fileName == null || cacheItem.fileName.length() == 0 ||
                                      !(new File(
                                        activity.audioCacheService.getCachedPath(cacheItem.fileName))).exists()) {
                                        activity.audioCacheService.setStatus(uri,
                                          CacheItem.CacheState.NONE);
                                        result = true;
                                    } else {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                        result = true;
                                    }
                                }
                                CacheItem.CacheState
                                  state = cacheItem.state;
                                // Queued entries are downloaded again only for downloadable
                                // non-live items. A PLAYING or STREAMING entry that is not the
                                // service's current track of this playlist becomes STOPPED.
                                if (syncQueued &&
                                  state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (state ==
                                  CacheItem.CacheState.PLAYING ||
                                  state ==
                                  CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !sameTrack) {
                                        activity.audioCacheService.setStatus(
                                          uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current track's record follows the live player: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped player leaves
                            // it unchanged.
                            if (samePlaylist && sameTrack) {
                                CacheItem.CacheState state;
                                AudioService s = activity.audioService;
                                boolean isPlaying = s.isPlaying();
                                if (isPlaying) {
                                    if (s.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                    activity.audioCacheService.setStatus(uri, state);
                                    result = true;
                                } else if (s.isPaused()) {
                                    activity.audioCacheService.setStatus(uri,
                                      CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, since no play state can be
                    // compared.
                    int pos = 0;
                    int count = activity.playlist.size();
                    for (; pos < count && !isCancelled(); ++pos) {
                        AudioItem item = activity.playlist.getItem(pos);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (activity.audioCacheService == null ||
                                      cacheItem.fileName == null || cacheItem.fileName.length() == 0 ||
                                      !(new File(
                                        activity.audioCacheService.getCachedPath(cacheItem.fileName))).exists()) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state ==
                                  CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.audioCacheService == null ||
                                      cacheItem.fileName == null || cacheItem.fileName.length() == 0 ||
                                      !(new File(
                                        activity.audioCacheService.getCachedPath(cacheItem.fileName))).exists()) {
                                        activity.audioCacheService.setStatus(uri,
                                          CacheItem.CacheState.NONE);
                                        result = true;
                                    } else {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needRefresh = (Boolean) result;
            // After cancellation, or when nothing changed, the list is left alone.
            if (!isCancelled()) {
                if (needRefresh && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
