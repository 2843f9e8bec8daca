/*
 * Drives a radio playlist screen: it shows the tracks of a Playlist in a RecyclerView, binds to
 * AudioService, sends it play, pause, stop, previous and next commands as service intents, and
 * redraws its controls from the local broadcasts that service sends back. The playlist is either
 * built from resource arrays at once or arrives asynchronously through Radio92621_PlaylistManager,
 * which loads, expands and saves it and hands the result over through its static loaded-playlist
 * slot plus a broadcast. Per-track context menu actions set ringtones through a chain of
 * permission steps, share, download or delete cached copies via AudioCacheService, and open a
 * track info dialog filled by background metadata tasks. The service binding and the receivers are
 * set up in onStart and torn down in onStop, so callbacks that touch audioService have to allow
 * for it being null.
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
 * Activity for one radio playlist; it is its own click listener for the transport buttons and the
 * adapter's row-click and row-menu listener, so the adapter calls back into onItemClick and
 * onCreateTrackMenu.
 */
public class Radio92621 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackMenuListener
{
    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached under the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private LocalBroadcastManager broadcastManager;
    private int toolbarColor;
    /**
     * Tint for the transport icons and the title and time text; applyToolbarTheme replaces this
     * initial value when the toolbar theme resolves or a swatch color arrives.
     */
    private int themeColor = -536870913;
    private int themeColorAlt = -536870913;
    /**
     * Last text put in the track title, kept even while the view reference is dropped; it is saved
     * across recreation and compared with the no_track string to decide whether a stop or a
     * stopped service should blank the title.
     */
    private String statusText;

    /**
     * Inflated content of the track info dialog (id 2); onPrepareDialog fills it and
     * onSaveInstanceState reads the scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info content, captured while the dialog shows and reapplied
     * once the dialog is laid out; it is reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * These strings hold what the track info dialog displays; they are filled by fillTrackInfo or
     * by the file-tag callback, saved and restored with the instance state, and a null or empty
     * value hides the matching section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched while the progress dialog (id 3) is up; it is saved as a
     * Parcelable so the fetch can restart after recreation, and null means there is nothing to
     * fetch.
     */
    AudioItem pendingTrack;
    /**
     * Running metadata fetch, kept so cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * Compared by isNewHtml: a live stream whose URI equals this value gets empty info instead of
     * a new fetch. It is saved and restored under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * True while the track info dialog should be visible; onPrepareDialog fills the dialog only
     * when it is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Whether the playlist goes through the playlist manager service rather than being built
     * directly from resources; it selects the load path in onCreate and controls saving in onStop
     * and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set and no explicit track was requested, the first row starts once both the service and
     * the list are ready.
     */
    private boolean autoPlayPending;
    /**
     * Set while the activity hands over a non-configuration instance and cleared again on every
     * pause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;

    /**
     * Remembers a request to show the refresh progress made before the options menu, and so
     * refreshItem, existed; onCreateOptionsMenu replays it.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps its refresh item; when false the item is removed and
     * refreshItem stays null, which turns the refresh progress calls into flag updates only.
     */
    private boolean needRefreshAction;

    /**
     * List shown by the adapter and, once reconciled, possibly the very object the audio service
     * plays; it is replaced whole when the manager reports a loaded or expanded list or when the
     * service already holds a matching copy.
     */
    private Playlist playlist;
    private CacheLoader cacheTask;
    private CacheSyncTask cacheSyncTask;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Id passed to AppNames; -1 means unset, and onCreate replaces it with AppNames.getDefaultId
     * before any use.
     */
    int accentColor = -1;

    /**
     * Pending ringtone action carried between the asynchronous permission steps: 1 ringtone, 2
     * notification sound, 3 alarm sound, -1 none. It doubles as the permission request code so
     * onRequestPermissionsResult can tell the three apart.
     */
    private int permissionType = -1;
    /**
     * Playlist row the pending ringtone action applies to, or -1; it is cleared together with
     * permissionType whenever the chain finishes, is declined or is cancelled.
     */
    private int permissionIndex = -1;

    private PlayerType playbackMode = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * True from onServiceConnected until unbinding in onStop or a disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called so a later onStart does not bind a second time while
     * the connection is still pending; onStop clears it when it unbinds.
     */
    private boolean serviceBindRequested = false;

    private boolean cacheBound;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * Visibility the blink callback applies next; it flips on every tick so the time label
     * alternates between shown and hidden.
     */
    private boolean blinkState = false;
    /**
     * Bound to the looper of the thread that constructs the activity, so runnables posted from the
     * metadata callbacks run there after the current callback returns.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Row to start once the service and list are ready, taken from the launching intent's
     * "AutoPlayTrack" extra on a fresh start; -1 means none, and it is set back to -1 after use so
     * the request fires once.
     */
    private int autoPlayTrack = -1;

    // Receiver for messages from the audio service
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handles the audio service's local broadcasts; all of them are dropped unless the service
         * is playing a list that matches this one, so playback started from another list cannot
         * change these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // If another playlist is playing, ignore messages
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // A state change redraws the transport controls; the state arrives as the enum
            // constant's name in a string extra and is turned back with valueOf, which throws for
            // a missing or unknown name.
            if ("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue;
                AudioService.PlaybackState state;

                // Parse the state
                stateValue =
                        intent.getStringExtra("com.mivorio.dev288282.app408032.extra.STATE");
                intent.getIntExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", 0);
                state = AudioService.PlaybackState.valueOf(stateValue);
                switch (state) {
                    // Playing: redraw from the service, show the pause button and stop any pause
                    // blinking, leaving the time label visible.
                    case Playing:
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Stopped: the seek bar reference is dropped in onStop, so it is looked up
                    // again before it and the time text are reset to zero.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked only when it shows something other than the
                        // no_track text, so a screen that never had a track keeps that message
                        // after a stop.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Paused shows the play button and starts blinking the time label until the
                    // next state change stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // Preparing takes the title from the service at once, shows the pause button
                    // and resets the seek bar and time to zero for the track about to start.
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
                        setCurrentTime("0:00");
                        break;
                }

                // Rows are redrawn after every state change so they reflect the service's new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED".equals(action)) {
                // If we have a seekbar, update it
                if (seekBar != null) {
                    // The position extra defaults to 0; the same value moves the seek bar, when
                    // there is one, and is formatted for the time label.
                    int position = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }

            } else if ("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.NOW_PLAYING_TEXT");
                // An empty or missing text falls back to the no_track string; otherwise a stopped
                // service blanks the title unless it already reads no_track, the same rule as the
                // Stopped case above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped && statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);

            } else if ("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do

            } else if ("com.mivorio.dev288282.app408032.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the service's message; a missing message leaves
                // the title as it is.
                String errorMessage = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Receiver for messages from the audio cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // Receiver for messages from the ringtone service
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev288282.app408032.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    // Receiver for messages from the playlist manager service
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles the playlist manager service's broadcasts; the new list itself does not travel
         * in the intent but is read from Radio92621_PlaylistManager.getLoadedPlaylist().
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Loaded: first decide whether the service plays this screen's list, while the
            // playlist field still holds the old list; a service with no playlist also counts, so
            // the fresh list is then handed to it.
            if ("com.mivorio.dev288282.app408032.Radio92621.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                Playlist loadedPlaylist;
                boolean isAudioServicePlaying;

                // Remember whether the service was playing a file that is in this playlist
                isAudioServicePlaying = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist)));

                // Apply the default repeat mode and the current shuffle mode
                repeatMode = Playlist.RepeatMode.OFF;
                // Read before the field is replaced, so the shuffle mode of the previous list, or
                // else the service's, or else SEQUENTIAL, carries over to the new list while
                // repeat is reset to OFF.
                shuffleMode = getPlaylistShuffleMode();
                loadedPlaylist = Radio92621_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Aligning the new list with the service comes first, so its current index
                    // already points at the playing track when the adapter is refreshed.
                    syncPlaylistToService(loadedPlaylist);

                    refreshList();
                    // Saving the loaded list also puts it into the manager's loaded-playlist slot.
                    savePlaylist();

                    // Only when the service was playing this list, or had none, does it take the
                    // new object, so playback of a different list is left untouched.
                    if (isAudioServicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    }
                    syncPlaybackUi();

                    // A freshly loaded screen has no blink running, so a service paused on this
                    // list restarts it here.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }

            } else if ("com.mivorio.dev288282.app408032.Radio92621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist not loaded. Expand it
                expandPlaylist();

            } else if ("com.mivorio.dev288282.app408032.Radio92621.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expanded: the same hand-over as the loaded case, except that nothing is saved
                // here, because expandPlaylist asked the manager to save after expanding.
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                Playlist newPlaylist;
                boolean isServicePlaying;

                isServicePlaying = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist)));

                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getPlaylistShuffleMode();
                newPlaylist = Radio92621_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistToService(newPlaylist);
                    refreshList();

                    if (isServicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    }
                }
                // The refresh progress is hidden even when no list came back, so the spinner
                // cannot stay up.
                hideRefreshAction();

            } else if ("com.mivorio.dev288282.app408032.Radio92621.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do

            } else if ("com.mivorio.dev288282.app408032.Radio92621.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue;
                PlaylistStatus status;

                // Only an expansion error is acted on, by stopping the refresh progress; loading
                // and saving errors are ignored. A missing status extra skips the switch, while a
                // name outside PlaylistStatus makes valueOf throw.
                statusValue = intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /** Track service status */
    private ServiceConnection playlistConnection = new ServiceConnection()
    {
        // On binding, keep the service object, redraw from its state and reconcile playlists; a
        // pending autoplay request is served here because before this there was no service to send
        // it to.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Grab the service pointer
            ServiceBinder audioBinder = (ServiceBinder)binder;
            // The binder carries a reference to the service; the null checks below allow for get()
            // returning nothing.
            audioService = (AudioService)audioBinder.serviceRef.get();
            serviceBound = true;

            syncPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist;
                servicePlaylist = audioService.getPlaylist();
                // An empty or absent service playlist receives this screen's list without starting
                // playback.
                if ((servicePlaylist == null || servicePlaylist.size() == 0)) {
                    // The service has no playlist. Copy this list to the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // The service already has this playlist; use its copy
                    playlist = servicePlaylist;
                    // When the lists match, the service's copy replaces the local one so both
                    // sides share one object, which makes the identity check in
                    // syncPlaylistToService hold later; the adapter is pointed at that copy too.
                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track from the launching intent wins over the start-at-first-row
                // request; both are cleared so the start happens once.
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
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // On connect, keep the cache service, select "audio_cache.dat" and then load this screen's
        // own cache file; on disconnect the bound flag and the cache task are dropped.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            ServiceBinder audioCacheBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)audioCacheBinder.serviceRef.get();
            cacheBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadFile("Radio92621_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheTask = null;
        }
    };

    /** Blink the play indicator */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        // Blink tick: applies blinkState to the time label and then flips it, so successive ticks
        // alternate visible and invisible; BlinkTimer decides how often it runs.
        @Override
        public void run()
        {
            if (timeCurrentView != null) {
                int visible = blinkState ? View.VISIBLE : View.INVISIBLE;
                timeCurrentView.setVisibility(visible);
                blinkState = !blinkState;
            }
        }
    });

    /** Runnable callback for the progress timer */
    private Runnable progressRunnable = new Runnable()
    {
        // Polls the service while it plays; each run reposts itself after 1000 ms only if the
        // service is still playing, so the chain ends by itself after a pause or stop.
        @Override
        public void run()
        {
            int currentPosition;
            String currentPositionString;

            if (audioService != null) {
                if (seekBar != null) {
                    currentPosition = audioService.getPosition();
                    // A position of -1 is treated as no position, and the label then shows 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentPositionString = TimeFormatter.format(currentPosition);
                        setCurrentTime(currentPositionString);
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Repeat every second
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    // Without a seek bar only the time label is updated, and the next run is
                    // posted on that label instead.
                    currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        currentPositionString = TimeFormatter.format(currentPosition);
                        setCurrentTime(currentPositionString);
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Repeat every second
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    // onClick listeners
    @Override
    public void onClick(View v)
    {
        // Transport and toggle buttons, dispatched by view id; a null view is ignored.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Start playing
                if (audioService != null) {
                    // Play hands this list to the service and starts its current row, or row 0
                    // when there is no list; from then on the service drives playback and reports
                    // back by broadcast.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    // Each play path in this class logs this same "Radio" / "Play" analytics
                    // event.
                    Analytics.logEvent("Radio", "Play", "Radio92621");
                }

            } else if (id == R.id.pause) {
                // Pause and stop only send the action; the buttons change once the service
                // broadcasts its new state.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.prev) {
                // When this list is the one playing, the service changes track so playback
                // follows; otherwise only the local selection moves and the rows are redrawn,
                // without starting anything. isPlayingThisPlaylist also guarantees audioService is
                // non-null in the first branch.
                if (isPlayingThisPlaylist()) {
                    // Pass to the service if this list is playing
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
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
                    // Pass to the service if this list is playing
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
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
                // The shuffle toggle flips between SEQUENTIAL and SHUFFLE based on the current
                // effective mode and announces the result with a toast.
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no list or no
                // mode set it starts from OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeat = (playlist != null && playlist.repeatMode != null) ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    // ItemClickListener interface
    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        // Analytics
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio92621");
    }

    // OnTrackMenuListener interface
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position)
    {
        // Builds the long-press menu for one row. Each entry's item id is the row index and its
        // group id is the action, which is how onContextItemSelected gets both back: 6 track info,
        // 1 ringtone, 2 notification sound, 3 alarm sound, 4 share.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the row has an item; otherwise only the generic
            // header is set.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone is offered only on devices with telephony, the same condition setRingtone
        // enforces for TYPE_RINGTONE.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio92621_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    // Write settings permission function
    private boolean canWriteSettings()
    {
        // Before API 23 (M) writing system settings needed no runtime grant, so the check passes
        // there unconditionally.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    // Storage permission function (used for setting ringtones)
    private void requestRingtonePermission(int ringtoneType, int index)
    {
        // Storage step of the ringtone chain. The action and row are stored first because the
        // rationale dialog and the permission request both complete asynchronously and read them
        // back from these fields.
        permissionType = ringtoneType;
        permissionIndex = index;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Not granted yet: explain first when the system says a rationale should be shown, which
        // follows an earlier denial, or ask directly; either way the request code is the action
        // type.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The user has not granted permission. Check to see if they've already decided.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener;

                // The user has denied permission in the past.
                // Tell them why this permission is necessary before we ask for permission
                onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending action type (1, 2 or 3), which
                                // onRequestPermissionsResult maps back to a RingtoneManager type.
                                ActivityCompat.requestPermissions(Radio92621.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // User declined the request. Reset
                                permissionType = -1;
                                permissionIndex = -1;
                                break;
                            default:
                                // Dialog canceled
                                permissionType = -1;
                                permissionIndex = -1;
                                break;
                        }
                    }
                };
                // Declining, dismissing or cancelling the rationale all reset the pending action,
                // so a later grant does not act on a stale row.
                showPermissionDialog(getString(R.string.file_save_permission_request), onClickListener,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // User canceled. Reset
                                permissionType = -1;
                                permissionIndex = -1;
                            }
                        });

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }
        else {
            // The permission has already been granted. Just do the action
            switch (permissionType) {
                // Already granted: act at once. Example: type 2 with row 5 calls setRingtone(5,
                // RingtoneManager.TYPE_NOTIFICATION); any other type does nothing. The pending
                // state is cleared afterwards either way.
                case 1:
                    setRingtone(permissionIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(permissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(permissionIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionType = -1;
            permissionIndex = -1;
        }
        return;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code requestWriteSettingsPermission gives the system write-settings
        // screen; the result code is not used, only whether write access now exists.
        if (requestCode == 50) {
            // Write settings permission was requested. Check to see if it was set
            if (canWriteSettings()) {
                // With access granted, the chain continues with the storage step for the
                // remembered action and row; without it the pending action is dropped.
                if (permissionType != -1 && permissionIndex != -1) {
                    requestRingtonePermission(permissionType, permissionIndex);
                }
            } else {
                // User did not grant permission
                permissionType = -1;
                permissionIndex = -1;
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
     * Handles row menu picks, with the row index in the item id and the action in the group id; an
     * item id of -1 carries no row and goes straight to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index;
        boolean playing;
        boolean updateRecycler;

        index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        // Records whether the cancel action changed cache progress and so needs a redraw.
        updateRecycler = false;
        switch (item.getGroupId()) {
            // Ringtone types 1 to 3 share one path: with system-settings write access go straight
            // to the storage step, otherwise ask for write-settings access first. The matching
            // allow flag has to be on, else nothing happens.
            case 1:
                // Ringtone context menu option
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                    return true;
                }
                break;

            case 2:
                // Notification sound context menu option
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                    return true;
                }
                break;

            case 3:
                // Alarm sound context menu option
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                    return true;
                }
                break;

            // Groups 14 and 15 both play the row immediately and log the play event.
            case 14:
            case 15:
                // Play
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio92621");
                return true;

            // Track info remembers the row's item in pendingTrack and opens the progress dialog;
            // onPrepareDialog then starts the fetch for it.
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrack = audioItem;
                        showDialog(3);
                    }
                }
                return true;

            // Share builds text from the row's own item, not from what the service is playing, and
            // sends it as a text/plain ACTION_SEND intent; a missing list or item shows a toast
            // instead.
            case 4:
                if (shareAllowed) {
                    Intent intent;
                    String text;

                    intent = null;
                    text = "";
                    if (playlist != null) {
                        // index is the adapter row number, which matches the playlist layout
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            text = buildShareText(audioItem);
                            if (text.length() == 0) {
                                // Deal with a missing Now Playing message
                                text = getString(R.string.listening_to, AppNames.getName(this, accentColor));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // Pause, stop and cancel (16, 17, 18) check that this row is the current track of a
            // list matching the service's list; for any other row pause and stop do nothing.
            case 16:
                // Pause
                if (audioService != null && playlist != null) {
                    playing = (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index));
                    if (playing) {
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

            case 17:
                // Stop
                if (audioService != null && playlist != null) {
                    playing = (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index));
                    if (playing) {
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

            case 18:
                // Cancel
                if (audioService != null && playlist != null) {
                    playing = (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index));
                    if (playing) {
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        audioService.setAutoStart(false);
                        // Cancel stops playback directly on the service object rather than by
                        // intent, then resets the row's cache progress to 0; for a row that is not
                        // playing, only the progress reset is done.
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(index), 0);
                        }
                        updateRecycler = true;
                    } else if (audioCacheService != null) {
                        // Stop the download
                        audioCacheService.setProgress2(playlist.getUri(index), 0);
                        updateRecycler = true;
                    }
                    // The redraw and the early true result depend on an adapter existing; without
                    // one the case falls through to the final return.
                    if (updateRecycler) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Download (12) queues the file without autoplay; live streams and items that are not
            // downloadable are skipped. A bound cache service is called directly, otherwise an
            // intent starts the cache service with the same request.
            case 12:
                // Download. Queue the track but don't autoplay it
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            // Download-and-play (11) packages a play command as a PendingIntent and gives it to
            // the cache service, so starting the track does not depend on this activity still
            // existing.
            case 11:
                // Download the track and play it when the download completes
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode;
                        PendingIntent pendingIntent;
                        Intent playIntent;
                        Playlist servicePlaylist;
                        String title;

                        // Each PendingIntent gets its own request code from IdGenerator; with
                        // flags 0, a PendingIntent matching an existing one in intent and request
                        // code would return that existing one instead of a new one.
                        requestCode = IdGenerator.next();
                        // Autoplay intent
                        servicePlaylist = playlist;
                        title = audioItem.title;
                        playIntent = new Intent("com.mivorio.dev288282.app408032.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
                        // The play intent carries what the service needs to rebuild the list by
                        // itself: track index, player type, playlist id, manager prefix, an
                        // optional title and a nested PendingIntent that loads the saved playlist
                        // file.
                        if (servicePlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_ID", servicePlaylist.id);
                        }

                        playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio92621_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev288282.app408032.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio92621_PlaylistManager.createLoadIntent(this, "Radio92621_playlist.json");
                        playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        loadIntent, 0));

                        pendingIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        if (pendingIntent == null) {
                            // The pending intent is null if the service could not be started
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service takes the URI and the PendingIntent directly;
                        // otherwise a DOWNLOAD intent carries them with AUTOPLAY set to true.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                        } else {
                            Intent intent
                                    = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio92621");
                        return true;
                    }
                }
                break;

            // Cancel-download (13) needs both a list and a bound cache service; without them the
            // pick falls through to the final return.
            case 13:
                // Cancel the download of the track
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            // Delete (19) removes the cached copy directly, or via a DELETE intent when the cache
            // service is not bound.
            case 19:
                // Delete the downloaded track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            // Unknown groups are left to the superclass.
            default:
                return super.onContextItemSelected(item);
        }
        // Groups whose condition fails break to here and are still reported as handled.
        return true;
    }

    /**
     * Builds the controls and list, restores dialog and refresh state, then chooses how the
     * playlist is obtained.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Intent intent;

        super.onCreate(savedInstanceState);
        // onStart and onStop register and unregister all receivers through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio92621_activity_title);

        // Inflate the radio controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is swapped into the music_controls stub; -1 is View.NO_ID, so the
        // inflated root keeps the id its own layout gives it. If inflation yields nothing the stub
        // is hidden.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up lazily here and in updatePlayPauseButtons; this activity handles
        // all three clicks.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not alter its own size, so it can
        // skip re-measuring itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore the saved state
        boolean isTrackInfoShowing = false;

        if (accentColor == -1) {
            accentColor = AppNames.getDefaultId(this);
        }
        // Restore dialog, title and refresh state under the same keys onSaveInstanceState writes.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            isTrackInfoShowing = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch still in progress also counts as showing track info, which later shortens
            // the playlist's maximum age.
            if (pendingTrack != null) {
                isTrackInfoShowing = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is reapplied at once, before any service broadcast arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Do this check after reading savedInstanceState
        intent = getIntent();
        // Autoplay is read only on a fresh start; after recreation savedInstanceState is non-null,
        // so a rotation does not restart the requested track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is already working on this list, nothing new is started; the flags come
        // from saved state or are recomputed on a fresh start.
        boolean playlistActive = Radio92621_PlaylistManager.isLoading(this);

        if (!playlistActive) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio92621_track_types, R.array.Radio92621_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum age of the stored playlist passed to the manager: 86400000 ms is one
                // day, reduced to 0 while track info is showing or being fetched.
                long maxAge = ((showingTrackInfo || isTrackInfoShowing) ? 0L : 86400000L);
                loadPlaylist(maxAge);
            } else {
                // A non-expandable list is built synchronously from the track resource arrays,
                // with the current shuffle mode and repeat OFF, and shown at once.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.path = "Radio92621/radio_playlist_408032_288282_92621";
                Playlist.PlaylistExpander trackExpander = expander.withResources(this,
                        R.array.Radio92621_track_files, R.array.Radio92621_track_titles,
                        R.array.Radio92621_track_descriptions, R.array.Radio92621_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getPlaylistShuffleMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.ownerClassName = getClass().getName();

                // Just expand here
                playlist = trackExpander.build();
                refreshList();
            }
        } else {
            // Fresh start while the manager is busy: recompute expandability, which also decides
            // whether the menu keeps its refresh item.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Radio92621_track_types, R.array.Radio92621_track_files);
            }

            // Show the refresh progress while the playlist is being expanded
            if (Radio92621_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 means no swatch color yet, so the icons and text take the toolbar theme's colors.
        applyToolbarTheme(-1);
    }

    /**
     * Managed dialogs: 2 is the track info dialog, 3 the indeterminate progress shown while info
     * is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // The dialog's view is kept in trackInfoView so onPrepareDialog can refill it each
                // time it is shown; OK and cancel both clear showingTrackInfo.
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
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
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog,
                        // so the next showDialog(3) builds a new one and onPrepareDialog starts a
                        // new fetch; when no task is running nothing is reset.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(3);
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
     * Share becomes an always-visible action when shareVisible is set and is removed otherwise;
     * the refresh item exists only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // A refresh request made before the menu existed is applied now that refreshItem is
            // known.
            if (refreshPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any fetch and stops blinking so no callback touches the activity after it is gone;
     * audioService is dropped last.
     */
    @Override
    protected void onDestroy()
    {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;

        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items that return directly count as handled; the shuffle items break with handled still
     * false, so the superclass sees them as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id;
        boolean handled;

        handled = false;
        id = item.getItemId();
        switch (id) {
            case R.id.refresh:
                // The list position is saved before expansion, since refreshList restores it from
                // preferences afterwards.
                savePosition();
                expandPlaylist();

                // Analytics
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio92621");
                return true;

            case R.id.stop:
                // Stop button
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                return true;

            // Menu shuffle and repeat entries pass no message, so no toast appears for them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat entries need a list; without one they fall through to the superclass.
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

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Share from the menu prefers the service's loaded track, whatever list it came from:
            // "listening to" plus its now-playing text, with the item's URI appended for remote
            // items. Without a service track it uses this list's current item; if no text results,
            // the app name is used.
            case R.id.share:
                Intent intent;
                AudioItem audioItem;
                String text;

                text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared.
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        audioItem = playlist.getCurrentItem();
                        text = buildShareText(audioItem);
                    }
                }
                if (text.length() == 0) {
                    // Deal with a missing Listening to message
                    text = getString(R.string.listening_to, AppNames.getName(this, accentColor));
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                return true;
        }
        // Unhandled items go to the superclass and its result is returned.
        if (!handled) {
            boolean superCalled;

            superCalled = super.onOptionsItemSelected(item);
            if (superCalled) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The scroll row and playback state are saved on every pause, so refreshList can restore
        // them later.
        savePosition();

        retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields and, for dialog 3, starts the metadata fetch for
     * pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        View view;

        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Nothing is filled unless the dialog is meant to be showing and its view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                view = trackInfoView;

                // A missing or empty title shows the track_has_no_title text.
                TextView titleTextView = (TextView)view.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText (
                            (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                    trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeadingView = view.findViewById(R.id.artist_heading);
                View artistLineView = view.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)view.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, status, description) follows one
                // rule: heading, divider and text are visible when the value is non-empty and GONE
                // otherwise. Example: an empty year hides all three year views.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = view.findViewById(R.id.album_heading);
                View albumLineView = view.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)view.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = view.findViewById(R.id.year_heading);
                View yearLineView = view.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)view.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                // This section shows the stream status lines built by fillTrackInfo; file tags
                // leave it empty, which hides it.
                View shoutcastHeadingView = view.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = view.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)view.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = view.findViewById(R.id.description_heading);
                View descriptionLineView = view.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)view.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // Restore the scroll position
                        final ScrollView scrollView = (ScrollView)view.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out the
                            // new text; an earlier scroll could be clamped to the old content
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                // The item is captured in a final local because the asynchronous callbacks below
                // use it after pendingTrack may have been cleared.
                final AudioItem moduleFile = pendingTrack;
                // With no track to fetch, the dialog is removed, posted so this happens after the
                // current show completes.
                if (moduleFile == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    return;
                }

                // Create a new metadata task to start downloading the info
                if (moduleFile.type.isLiveStream()) {
                    // Don't download the HTML again
                    if (!isNewHtml(moduleFile.uri)) {
                        // Live stream whose URI equals lastBadHtml: skip the fetch and show title
                        // and description only.
                        showTrackInfo(moduleFile, StreamInfo.empty());
                        return;
                    }

                    pendingTrack = moduleFile;
                    // For live streams StreamInfoTask2 fetches StreamInfo for the URI, and its
                    // result goes through showTrackInfo and fillTrackInfo.
                    StreamInfoTask2 streamInfoTask = new StreamInfoTask2(new StreamInfoTask2.LoadListener() {
                        @Override
                        public void onLoaded(StreamInfo streamInfo) {
                            showTrackInfo(moduleFile, streamInfo);
                        }
                    });
                    metadataTask = streamInfoTask;
                    streamInfoTask.execute(moduleFile.uri);
                    return;
                }

                pendingTrack = moduleFile;
                // For files the callback fills artist, album and year from the tags; a null result
                // falls back to the empty-info path used for streams.
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo trackInfo) {
                        if (trackInfo == null) {
                            showTrackInfo(moduleFile, StreamInfo.empty());
                            return;
                        }
                        // The file's tags fill artist, album and year.
                        metadataTask = null;
                        pendingTrack = null;
                        // Dialog 3 is removed before dialog 2 is shown, so only one of them is on
                        // screen.
                        removeDialog(3);
                        trackInfoTitle = moduleFile.title;
                        // Files have no stream status, so that section is hidden.
                        trackInfoShoutcast = "";
                        trackInfoArtist = trackInfo.artist;
                        trackInfoAlbum = trackInfo.album;
                        trackInfoYear = trackInfo.year;
                        trackInfoDescription = moduleFile.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                // Assets are opened through the AssetManager, prefixed with the playlist folder
                // when one is set. Example: folder "radio" and URI "a.mp3" open "radio/a.mp3";
                // with no or empty folder just "a.mp3".
                if (moduleFile.isAsset()) {
                    // No URL means it's an asset
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    metadataTask = assetInfoTask;
                    try {
                        String fileName = moduleFile.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String filePath = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                        AssetFileDescriptor afd = getAssets().openFd(filePath);
                        assetInfoTask.execute(afd);
                    } catch (IOException e) {
                        // If the asset cannot be opened, the fetch is abandoned and the empty info
                        // is shown via the handler, so the user still gets title and description.
                        e.printStackTrace();

                        metadataTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(moduleFile, StreamInfo.empty());
                                }
                            });
                        }
                    }
                    return;
                }

                // Read the metadata of a remote audio file
                StreamInfoTask remoteInfoTask = new StreamInfoTask(listener);
                // Remote files: StreamInfoTask reads the tags from the URI and reports through the
                // same callback.
                metadataTask = remoteInfoTask;
                remoteInfoTask.execute(moduleFile.uri);
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Last permission step of the ringtone chain. The request code is the action type from
     * requestRingtonePermission; an empty result array, as for an interrupted request, counts as
     * denied. The pending action is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            // Other request codes belong to the superclass.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionType = -1;
        permissionIndex = -1;
    }

    /**
     * On returning from the background, an expandable list follows the manager's stored status:
     * EXPANDED starts a new expansion, SAVED a load accepting a list up to one day old; other
     * statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            PlaylistStatus status;

            AdManager.refresh();
            // Check to see if the playlist manager status has changed
            status = Radio92621_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    /**
     * Marks that a configuration change is keeping an instance; what is retained is left to the
     * superclass.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back; pendingTrack is stored only while a fetch is running,
     * so a restored null means none.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        View trackInfoScrollView;

        super.onSaveInstanceState(savedInstanceState);

        // Save info about the last track info tried
        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        // Was track info displayed?
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view only while the dialog shows; otherwise
        // the key is left out and onCreate defaults it to 0.
        if (showingTrackInfo && trackInfoView != null) {
            trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save the track info
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // refreshPending is stored under "StartProgressWhenActionReady" so a spinner request made
        // before the menu existed survives recreation.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service and registers three local receivers; each step is guarded so
     * repeated onStart calls do not bind or register twice, and onStop undoes all of it.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        // The player type preference is read again on every start.
        playbackMode = PodcastPreferences.getPlayerType(this);
        Intent intent;

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            // BIND_AUTO_CREATE creates the service if needed; the result arrives in
            // playlistConnection.onServiceConnected.
            intent = new Intent("com.mivorio.dev288282.app408032.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
            bindService(intent, playlistConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.ERROR");
            // The actions listed in these filters must match the strings the receivers compare; an
            // action missing from a filter never reaches its branch.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev288282.app408032.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev288282.app408032.Radio92621.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio92621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio92621.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio92621.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio92621.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Redraws from the service if it is already bound; a first bind redraws in
        // onServiceConnected instead.
        syncPlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving, then undoes what onStart set
     * up. Dropping trackTitleView and seekBar forces fresh lookups later and makes the next
     * syncPlaybackUi take the title from the service.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Radio92621_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Stop the cache sync task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playlistConnection);
            serviceBound = false;
            // Clearing serviceBindRequested lets the next onStart bind again.
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Stops the position polling started by syncPlaybackUi.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }

        trackTitleView = null;
        seekBar = null;

        // Collapsing the refresh view also clears refreshPending.
        hideRefreshAction();
    }

    /**
     * A swatch color of -1 means none; the controls background is then left as is and only the
     * theme colors are reapplied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleColor)
    {
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(swatchTitleColor);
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
     * Builds "listening to" text for one item: the title plus, in parentheses, whichever of album,
     * artist and year are non-empty, comma-separated in that order, then the URI for remote items.
     * Example: title "Song", artist "X", year "1999", no album gives "Song (X, 1999)". Without a
     * title the URI alone is used; with neither, the string resource is filled with "".
     */
    private String buildShareText(AudioItem audioItem)
    {
        String trackTitle;
        String text;

        text = "";
        if (audioItem != null) {
            trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                // Append the album, artist and year, if they exist
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean albumPresent = (album != null && album.length() > 0);
                boolean artistPresent = (artist != null && artist.length() > 0);
                boolean yearPresent = (year != null && year.length() > 0);

                text = trackTitle;
                if (albumPresent || artistPresent || yearPresent) {
                    text += " (";
                    if (albumPresent) {
                        text += album;
                        if (artistPresent) {
                            text += ", " + artist;
                            if (yearPresent) {
                                text += ", " + year;
                            }
                        } else if (yearPresent) {
                            text += ", " + year;
                        }
                    } else if (artistPresent) {
                        text += artist;
                        if (yearPresent) {
                            text += ", " + year;
                        }
                    } else if (yearPresent) {
                        text += year;
                    }
                    text += ")";
                }
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else {
                trackTitle = audioItem.uri;
                if (trackTitle != null && trackTitle.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Final step of the ringtone chain: checks the request and hands the item to
     * SetRingtoneService. It needs mounted external storage, a list, a valid row, a non-live item
     * and, for TYPE_RINGTONE, telephony; each failure shows its own toast.
     */
    private void setRingtone(int itemIndex, int ringtoneType)
    {
        String ringtoneTypeName;
        AudioItem ringtoneItem;
        boolean isSdCardPresent;
        Intent intent;

        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        isSdCardPresent = "mounted".equals(Environment.getExternalStorageState());
        if (isSdCardPresent) {
            if (playlist != null) {
                ringtoneItem = null;
                if (playlist.isValidIndex(itemIndex)) {
                    ringtoneItem = playlist.getItem(itemIndex);
                }
                if (ringtoneItem != null) {
                    if (ringtoneItem.type.isLiveStream()) {
                        // Can't make a live stream a ringtone!
                        ringtoneTypeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Ringtones can't be set on devices without telephony
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service gets the item, the playlist folder and the RingtoneManager
                        // type; its RINGTONE_SET or ERROR broadcast comes back to
                        // SetRingtoneReceiver.
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
                        intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Tints the play, pause and stop icons and the title and time text. With swatchTitleColor -1
     * the text color of the toolbar theme is used when that attribute resolves; otherwise the
     * previous color stays.
     */
    private void applyToolbarTheme(int swatchTitleColor)
    {
        ImageView iv;
        TextView textView;
        int toolbarThemeResId;

        // Without a swatch color, take the color from the toolbar theme
        if (swatchTitleColor == -1) {
            toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        } else {
            themeColor = swatchTitleColor;
        }
        // themeColorAlt starts as themeColor and becomes the theme's accent color, with themeColor
        // as fallback, when the toolbar theme resolves.
        themeColorAlt = themeColor;
        toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            themeColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeResId),
                    themeColor);
        }

        iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            // SRC_IN keeps each icon's shape and replaces its color with themeColor.
            iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        iv = (ImageView)findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Makes the service and a new list agree before the service receives it. A service holding a
     * different, non-matching list is left alone and nothing changes; a matching list has its
     * current index moved to the playing track and takes the service's state, then the service
     * receives it. With no service list, the list is handed over directly.
     */
    private void syncPlaylistToService(Playlist playlist)
    {
        Playlist servicePlaylist;

        if (audioService != null && playlist != null) {
            servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                AudioItem audioItem;
                int index;

                Playlist.prepare();
                // This compares the service's list by identity with the argument. When the service
                // already holds that very object, no index remapping is needed and only the state
                // copy and hand-over below run.
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.matches(playlist)) {
                        // Media playing, but it's not this list. Don't change the list
                        return;
                    }

                    // Same list. Keep the track that the service is playing selected
                    index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only while it still points at the item
                    // being played; otherwise the new list is searched, first by item, then by
                    // URI. Example: service index 3 holds a different item and the playing item is
                    // at row 5 of the new list, so the new current index becomes 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Try to match the item, then the file name
                        index = -1;
                        audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = playlist.indexOf(audioItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(audioItem.uri);
                            }
                        }
                    }
                    // An index that is not valid for the new list, including -1 when neither
                    // search finds the item, leaves its current index unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so savePosition stores it with the new list.
                playlist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(playlist);
            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
        }
    }

    /**
     * Saves the first fully visible row, the list's playback state name and its current row to
     * this activity's private preferences; refreshList reads "listIndex" back.
     */
    private void savePosition()
    {
        int index;
        SharedPreferences prefs;
        SharedPreferences.Editor ed;

        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, as with an empty list, and is stored as 0.
            if (index == -1) {
                index = 0;
            }

            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously and returns only when the write is done.
                    ed.commit();
                }
            }
        }
    }

    /**
     * Asks the manager service to save the list; the list object goes through the manager's static
     * slot, which is set before the service starts so it is there when the save runs.
     */
    private void savePlaylist()
    {
        Intent intent;

        intent = new Intent("com.mivorio.dev288282.app408032.Radio92621.PlaylistManager.action.SAVE", null,
                this, Radio92621_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio92621_playlist.json");

        Radio92621_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Records and shows the title; the view is looked up lazily because onStop and playTrack drop
     * the reference.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Lazy lookup of the time label; the label also hosts the position polling posts.
     */
    private void setCurrentTime(String text)
    {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Applies the mode to both the local list and the service's list, which may be one object,
     * persists it in getPrefs() under "PLAYLIST_MODE", and shows a toast only for a non-empty
     * message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        Playlist servicePlaylist;
        SharedPreferences prefs;
        SharedPreferences.Editor ed;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        // Save the new mode
        prefs = getPrefs();
        if (prefs != null) {
            ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat goes to the service through its setter rather than through its playlist, and is
     * persisted under "REPEAT_MODE"; the local list is updated too, since the repeat toggle reads
     * it back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        SharedPreferences prefs;
        SharedPreferences.Editor ed;

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        prefs = getPrefs();
        if (prefs != null) {
            ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Preferences opened by a fixed name, unlike the per-activity preferences used for the scroll
     * position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev288282.app408032.AudioActivity", 0);
    }

    /**
     * Write-settings step of the ringtone chain, reached only on API 23 and later: explain, then
     * open the system screen where the user can grant this app write access to system settings.
     * The result returns to onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int index)
    {
        permissionType = ringtoneType;
        permissionIndex = index;

        DialogInterface.OnClickListener onClickListener;

        // Tell the user why we need the WRITE_SETTINGS permission
        onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent;
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Open the system settings page for this app
                        intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings screen directly on this app's entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev288282.app408032"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // User declined the request. Reset
                        permissionType = -1;
                        permissionIndex = -1;
                        break;
                    default:
                        // Dialog canceled
                        permissionType = -1;
                        permissionIndex = -1;
                        break;
                }
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), onClickListener,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // User canceled. Reset
                        permissionType = -1;
                        permissionIndex = -1;
                    }
                });
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; a null URI never triggers a fetch.
     */
    private boolean isNewHtml(String trackUrl)
    {
        return (trackUrl != null && !trackUrl.equals(lastBadHtml));
    }

    /**
     * One listener serves both buttons and tells them apart by the which value; back or
     * outside-tap cancels go to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * True only when the service exists, a list is loaded, and that list matches the service's
     * list.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Pause is shown only when playing and the service's list is this one; play is shown
     * otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean useTwoElements;

        useTwoElements = (isPlaying && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(useTwoElements ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(useTwoElements ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Selects the row, then, if the adapter has an item there and the service is known, hands the
     * list to the service and sends a play intent for that row; the UI updates when the service's
     * broadcasts arrive.
     */
    private void playTrack(int trackIndex)
    {
        Intent intent;
        AudioItem audioItem;

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        audioItem = null;
        // The item comes from the adapter, so without an adapter nothing is played, although the
        // list's current index has already moved.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }
        if (audioItem != null && audioService != null) {
            // Transfer playlist control to the media service. The UI is updated
            // from the received broadcast messages
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
            audioService.setAutoStart(false);

            intent = new Intent(
                    audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", trackIndex);

            startService(intent);
            // Dropping the title view makes the next syncPlaybackUi take the new now-playing text
            // from the service.
            trackTitleView = null;
            // If not bound, bind again with the same play intent; otherwise redraw right away.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playlistConnection, BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    /**
     * Redraws title, time and buttons from the service, but only while it plays this list; while
     * playing it also restarts the position polling.
     */
    private void syncPlaybackUi()
    {
        boolean isPlaying;
        String timeText;
        int position;

        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                // Only update if we're playing a file that is in this list
                if (audioService.hasTrack()) {
                    // The title is refreshed only when the view reference was dropped, so a title
                    // set by a recent broadcast is not overwritten.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    position = audioService.getPosition();
                    timeText = (position != -1) ?
                            TimeFormatter.format(position) : "0:00";
                    setCurrentTime(timeText);
                    if (audioService.isPlaying() && timeCurrentView != null) {
                        // Repeat every second
                        timeCurrentView.removeCallbacks(progressRunnable);
                        // Removing before posting keeps a single polling chain even when this runs
                        // repeatedly.
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    setCurrentTime("0:00");
                }
                isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
        }
    }

    /**
     * Asks the manager to load the saved list, accepting one no older than maxAgeMillis; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent;

        intent = new Intent("com.mivorio.dev288282.app408032.Radio92621.PlaylistManager.action.LOAD", null,
                this, Radio92621_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio92621_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Asks the manager to rebuild the list from the track resource arrays and save it afterwards;
     * the answer arrives as PLAYLIST_EXPANDED or an ERROR status, and the refresh progress shows
     * until then.
     */
    private void expandPlaylist()
    {
        Intent intent;

        intent = new Intent("com.mivorio.dev288282.app408032.Radio92621.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio92621_PlaylistManager.class);
        // The expander's list, carrying path, source, modes and owner, is placed in the manager's
        // static slot before the service starts, while the resource ids travel in the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio92621/radio_playlist_408032_288282_92621";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio92621_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio92621_track_files);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio92621_track_titles);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio92621_track_descriptions);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio92621_track_types);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio92621_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter once and afterwards only swaps its list, restores the saved scroll row,
     * then serves a pending autoplay when both list and service are ready.
     */
    private void refreshList()
    {
        SharedPreferences prefs;
        int index;

        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_radio92621);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // Without a list or a service, autoplay stays pending; onServiceConnected serves it later.
        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayTrack >= 0) {
            boolean isPlayingThisList;

            isPlayingThisList = playlist.matches(audioService.getPlaylist());
            // Autoplay never interrupts: it starts only when the service is stopped, or paused on
            // another list. Example: paused on this list, nothing starts; paused on a different
            // list, the requested row starts.
            if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisList)) {
                playTrack(autoPlayTrack);
            }
            // The explicit request is used up even when it started nothing.
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            boolean isPlayingThisList;

            isPlayingThisList = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisList)) {
                playTrack(0);
            }
        } else {
            return;
        }
        autoPlayPending = false;
    }

    /**
     * Effective shuffle mode: the local list's mode, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Clears the fetch state and then, through the handler, swaps the progress dialog for the
     * filled track info dialog, with the scroll reset for the new content.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        metadataTask = null;
        pendingTrack = null;
        if (handler != null) {
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    Radio92621.this.removeDialog(3);
                    fillTrackInfo(audioItem, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            };
            handler.post(runnable);
        }
    }

    /**
     * Fills the dialog fields for a stream. With real StreamInfo the title gets the current song
     * after a blank line, e.g. "Station", blank line, "Song", and the status text lists online or
     * offline, listeners, peak, maximum and bitrate on separate lines; otherwise only title and
     * description. Artist, album and year are always emptied, which hides those sections.
     */
    private void fillTrackInfo(AudioItem audioItem, StreamInfo streamInfo)
    {
        String shoutcastText;

        // The comparison is by identity with StreamInfo.empty(), so only that returned instance
        // counts as empty.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            if (streamInfo.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + separator + separator + streamInfo.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            // Any non-zero status reads as online.
            shoutcastText = getString(streamInfo.status
                    != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + separator + getString(R.string.metadata_current_listeners,
                    Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)) + separator
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)) + separator
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)) + separator
                    + getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * One Toast is reused, so quick toggles replace its text instead of queueing messages; empty
     * text shows nothing.
     */
    private void showToast(String text)
    {
        if (text == null || text.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Name of a RingtoneManager type for messages; other values throw IllegalArgumentException.
     * This class only passes TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String ringtoneTypeName;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    /**
     * True unless the device reports PHONE_TYPE_NONE; a missing TelephonyManager counts as having
     * telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Shows the refresh progress by expanding the refresh item's action view; if the menu is not
     * built yet, the request is kept in refreshPending.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Collapses the progress view if present and always drops any pending request.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * True only with a bound cache service and a non-empty name whose cached path exists on disk.
     */
    private boolean cachedFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Background pass that reconciles the cache service's records with the files on disk and with
     * the player, then redraws the list if anything changed. It reads the activity's fields
     * through radio, which has to be set before execution.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio92621 radio;

        /**
         * Runs off the main thread, so it only reads and updates the services; the redraw is left
         * to onPostExecute.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean downloadAllowed;
            boolean updated;
            CacheItem.CacheState cacheState;
            String fileName;
            boolean isPlayingThisItem;
            boolean isPlayingThisList;
            int count;
            int index;
            AudioItem item;
            CacheItem cacheItem;

            Playlist playlist = radio.playlist;
            updated = false;
            if (playlist != null && radio.audioCacheService != null) {
                // Queued downloads start only while a network connection exists.
                downloadAllowed = NetworkState.isConnected();
                if (radio.audioService != null) {
                    isPlayingThisList = radio.playlist.matches(radio.audioService.getPlaylist());
                    // When another list is playing, the current item is AudioItem.empty(), so
                    // isSameAs matches no row.
                    AudioItem serviceAudioItem = isPlayingThisList ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    count = radio.playlist.size();
                    for (index = 0; index < count; index++) {
                        if (isCancelled()) {
                            break;
                        }
                        item = radio.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        fileName = item.uri;
                        isPlayingThisItem = item.isSameAs(serviceAudioItem);
                        if (radio.audioCacheService.isTracked(fileName)) {
                            cacheItem = radio.audioCacheService.getCacheItem(fileName);
                            // A record marked downloaded whose file has vanished is marked not
                            // downloaded; a record in DOWNLOADED state without the flag gets the
                            // flag if the file exists, or is reset to NONE if it does not.
                            if (cacheItem.downloaded) {
                                if (!radio.cachedFileExists(cacheItem.fileName)) {
                                    radio.audioCacheService.setDownloaded(fileName, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (radio.cachedFileExists(cacheItem.fileName)) {
                                    radio.audioCacheService.setDownloaded(fileName, true);
                                } else {
                                    radio.audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }

                            cacheState = cacheItem.state;
                            // Queued items are downloaded when allowed and downloadable; a PLAYING
                            // or STREAMING record for an item the service is not playing is set to
                            // STOPPED.
                            if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    radio.audioCacheService.download(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!isPlayingThisList || !isPlayingThisItem)) {
                                radio.audioCacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }

                        // The item the service is playing is marked STREAMING or PLAYING while it
                        // plays and PAUSED when paused, whether or not the cache service already
                        // tracked it.
                        if (isPlayingThisList && isPlayingThisItem) {
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    radio.audioCacheService.setStatus(fileName, CacheItem.CacheState.STREAMING);
                                } else {
                                    radio.audioCacheService.setStatus(fileName, CacheItem.CacheState.PLAYING);
                                }
                                updated = true;
                            } else if (radio.audioService.isPaused()) {
                                radio.audioCacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run.
                    count = radio.playlist.size();
                    for (index = 0; index < count; index++) {
                        if (isCancelled()) {
                            break;
                        }
                        item = radio.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        fileName = item.uri;
                        if (radio.audioCacheService.isTracked(fileName)) {
                            cacheItem = radio.audioCacheService.getCacheItem(fileName);
                            if (cacheItem.downloaded) {
                                if (!radio.cachedFileExists(cacheItem.fileName)) {
                                    radio.audioCacheService.setDownloaded(fileName, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (radio.cachedFileExists(cacheItem.fileName)) {
                                    radio.audioCacheService.setDownloaded(fileName, true);
                                } else {
                                    radio.audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService audioCacheService = radio.audioCacheService;
            }
            // The boolean result tells onPostExecute whether a redraw is needed.
            return new Boolean(updated);
        }

        /**
         * Runs on the main thread, where the adapter may be touched.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean updated;
            RecyclerView.Adapter adapter;

            updated = (Boolean)result;
            // A cancelled task never redraws.
            if (!isCancelled() && updated.booleanValue() && radio.recyclerView != null) {
                adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
