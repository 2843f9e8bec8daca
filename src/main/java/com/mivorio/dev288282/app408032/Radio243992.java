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

/**
 * Listens for clicks on its own control buttons and receives row clicks and per-row context menu
 * requests from PlaylistAdapter, so one instance is the listener for all three interfaces.
 */
public class Radio243992 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackMenuListener {
    /**
     * Static, so every instance shares one checker; isParentReachable queries it with the key
     * "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean enabled = true;
    private int toolbarColor;
    /**
     * Set in onCreate; onStart and onStop register and unregister every receiver through it, so it
     * must exist before the first onStart.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * -1 means not fetched yet; onCreate fills it from AppNames.getDefaultId and it is later
     * passed to AppNames.getName to build the fallback share text.
     */
    int defaultColor = -1;
    /**
     * -1 in either field means no request is pending; otherwise they hold the context-menu group
     * (1 ringtone, 2 notification, 3 alarm) and track index while a permission dialog, permission
     * request or the settings screen is in flight, and every outcome resets both.
     */
    private int pendingRingtoneType = -1, pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Toast toast = null;
    /**
     * Start values only; applyThemeColor overwrites both from the theme or a palette swatch during
     * onCreate.
     */
    private int themeColor = 0xDFFFFFFF, toolbarTint = 0xDFFFFFFF;
    /**
     * serviceBound turns true in onServiceConnected; serviceBinding marks that bindService was
     * already called, so onStart does not bind twice while a connection is pending. onStop clears
     * both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound = false;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private Playlist playlist;
    private TextView currentTimeView;
    /**
     * Flipped by the blinker on each run so the time view alternates between visible and
     * invisible.
     */
    private boolean timeVisible = false;
    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * True while details dialog 2 is meant to be open; it is saved to the bundle and, on restore,
     * forces the playlist load to use a zero max age.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * These fields are the content of dialog 2; showTrackInfo or the TrackInfoCallback fill them,
     * onPrepareDialog reads them, and onSaveInstanceState writes them all so the dialog survives
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted from
     * lookup callbacks touch dialogs and views on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * The item whose details are being looked up while dialog 3 is shown; it is saved as
     * "GettingTrackInfo", and a non-null restored value counts as restoring mid-lookup.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * isNewUrl treats a URL equal to this value as already tried, so a live stream with that URL
     * skips the network lookup and gets empty info.
     */
    volatile String lastBadUrl;
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none; it is consumed
     * either when the service connects or in updateAdapter, and cleared after first use.
     */
    private int autoPlayTrack = -1;
    private CacheSyncTask cacheTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Decided from the track type and file arrays; true means the playlist lives in
     * Radio243992_PlaylistManager and is loaded, expanded and saved through it instead of being
     * built locally.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes that item when this
     * is false.
     */
    private boolean needRefreshAction;
    /**
     * Set when the refresh spinner was asked for before the menu existed, so onCreateOptionsMenu
     * can start it once refreshItem is available.
     */
    private boolean startProgressWhenReady;
    private boolean retainingInstance;
    private boolean pendingAutoPlay;
    /**
     * Null while the menu is not created yet or when the refresh item was removed;
     * showRefreshProgress and stopRefreshProgress check it.
     */
    private MenuItem refreshItem;
    private ImageButton playButton, pauseButton, stopButton;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing so it can be saved and
     * compared against the no-track string.
     */
    private String statusText;
    private CacheLoader serviceHelper;
    /**
     * Each run toggles the elapsed-time view; the blinker is started when playback pauses on this
     * playlist and stopped on Playing, Preparing, Stopped and in onDestroy, where the view is
     * forced visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                int visibility;
                // The visibility applied comes from the flag before it is flipped, so consecutive
                // runs alternate: visible, invisible, visible.
                if (timeVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Bound in onStart and in playTrack; on connection it reconciles this activity's playlist with
     * the one the service already holds.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder only carries a reference to the service; the result is checked for null
            // below before the service is used.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // updatePlaybackUi acts only when the service's playlist matches this one, so a
            // service busy with another list leaves the controls alone.
            updatePlaybackUi();
            if (audioService != null && isCurrentPlaylist()) {
                // Reconnecting to a paused service restores the blinking paused indicator that
                // onStop's teardown left out.
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist loaded = audioService.getPlaylist();
                // A service with no playlist or an empty one receives ours with auto start off, so
                // binding alone never starts audio.
                if (loaded == null || loaded.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(loaded)) {
                    // An equal playlist already in the service is adopted as this activity's
                    // instance, so the current index and playback state are shared, and the
                    // adapter is pointed at the same object. A different playlist leaves both
                    // sides untouched.
                    playlist = loaded;
                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(loaded);
                    }
                }
                // The launch request is played once and cleared so a later reconnect does not
                // replay it.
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
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference stays set until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection it keeps the cache service and calls switchFile with the shared cache file
     * name, then loadFile with this activity's own file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadFile("Radio243992_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Clears serviceHelper together with the bound flag.
            serviceHelper = null;
        }
    };

    /**
     * Refreshes the seek bar and elapsed time from the service position, then reschedules itself
     * one second later only while the service reports playing, so the loop ends by itself once
     * playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) return;
            if (seekBar != null) {
                int pos = audioService.getPosition();
                // A position of -1 means the service has none; the time shows "0:00" instead of a
                // formatted value.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Without a seek bar only the time text is updated, and the next tick is posted on
                // the time view instead.
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Title reported to analytics is the same string resource used for the toolbar.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio243992_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activities are the class names listed in a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Evaluates to "radio_event": "Radio" lowercased plus the suffix.
     */
    private static String getEventName() {
        return "Radio".toLowerCase()+"_event";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Everything below needs the views from the base class's content setup, so super.onCreate
        // runs first.
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio243992_activity_title);

        // The generic controls stub is swapped for the radio layout; with NO_ID the inflated root
        // keeps the id given in its own layout file.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            // If nothing was inflated the placeholder is hidden so it takes no space.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only when not already cached, and each is wired to onClick only if
        // the layout contains it.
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

        // The layout must contain the recycler; it is used without a null check here and in
        // playTrack.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Fetched once per instance; -1 marks the unset state.
        if (defaultColor == -1) {
            defaultColor = AppNames.getDefaultId(this);
        }

        // True only when recreation happens while a details lookup was pending; with
        // showingTrackInfo it decides the load's max age below.
        final boolean fromState;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            fromState = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the last title text immediately so it shows before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These three flags restore the refresh menu and spinner state that
            // onCreateOptionsMenu will apply.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            fromState = false;
        }

        final Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so a rotation does not trigger
        // playback a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // pendingAutoPlay starts false on every create, so track 0 is played only if something
        // sets it later.
        pendingAutoPlay = false;
        // When the playlist manager is already loading, the playlist arrives later through
        // PlaylistManagerReceiver and nothing is built here.
        if (!Radio243992_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio243992_track_types, R.array.Radio243992_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long limit;
                // Restoring an open or pending details dialog passes a max age of 0; otherwise 24
                // * 60 * 60 * 1000 = 86,400,000 ms, one day, is passed to the manager with the
                // load request.
                if (showingTrackInfo || fromState) {
                    limit = 0L;
                } else {
                    limit = (long)(24 * 60 * 60) * 1000L; // milliseconds in a day
                }
                loadPlaylist(limit);
            } else {
                // A playlist that cannot be expanded is built synchronously from the four resource
                // arrays and shown right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio243992/radio_playlist_408032_288282_243992";
                Playlist.PlaylistExpander loadedExpander = expander.withResources(this,
                        R.array.Radio243992_track_files, R.array.Radio243992_track_titles,
                        R.array.Radio243992_track_descriptions, R.array.Radio243992_track_types);
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                // In a fresh instance both playlist and audioService are still null here, so
                // getPlaylistMode yields SEQUENTIAL.
                loadedExpander.shuffleMode = getPlaylistMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.ownerClassName = getClass().getName();
                playlist = loadedExpander.build();
                updateAdapter();
            }
        } else {
            // On a fresh start during loading only the flags are computed; after recreation they
            // came from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio243992_track_types, R.array.Radio243992_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running shows the spinner; if the menu does not exist yet this
            // just sets startProgressWhenReady.
            if (Radio243992_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Only the rotation at creation time is recorded.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 selects the theme's toolbar text colour until a palette swatch arrives through
        // onToolbarSwatchReady.
        applyThemeColor(-1);
    }

    /**
     * The share action is always on the bar when enabled; the refresh item is kept only for
     * expandable playlists, and a spinner requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // The item is kept in a field so showRefreshProgress and stopRefreshProgress can
            // expand and collapse its action view later.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the base class's three-argument variant with the inflater and menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled tracks whether this method consumed the item; anything left false is passed to super
     * at the end.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The shuffle cases leave handled false, so after the mode changes the item is also
            // passed to super.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one the item falls through to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Stopping goes through a service intent with the service's stop action, not a direct
            // call.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // The list position and playback state are saved before the manager is asked to expand
            // the playlist again.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                handled = true;
                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio243992");
                break;
            // Share text comes from the service's now-playing text if the service has a track,
            // then from the playlist's current item, then from the app name.
            case R.id.share: {
                String description = "";
                // The no-track placeholder is never shared as a title; a remote current item
                // appends its URI after a space, so now-playing text T and URI U give the
                // formatted listening_to string with T, then " U".
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            description = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem track = playlist.getCurrentItem();
                    description = describeTrack(track);
                }
                // Falls back to the listening_to string formatted with the app name when nothing
                // else produced text.
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppNames.getName(this, defaultColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(sendIntent);
            }
            handled = true;
            break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Request codes 1, 2 and 3 are the context-menu group numbers that setTrackAsSound used as
     * permission request codes, mapped here to the matching RingtoneManager type.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty results array, which happens when the request is interrupted, counts as
                // a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Runs for every request code, including those passed to super, so pending state never
        // outlives a permission reply.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Before API 23 there is no runtime write-settings check, so it returns true; from API 23 it
     * asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean can = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        }
        return can;
    }

    /**
     * If no TelephonyManager is returned it assumes telephony is present; otherwise a phone type
     * of NONE means the device cannot take calls.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony = true;
        if (manager != null) {
            hasTelephony = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasTelephony;
    }

    /**
     * Negative indices are ignored; a valid row click starts that track and logs a play event.
     */
    @Override
    public void onItemClick(int index) {
        if (index >= 0) {
            playTrack(index);

            String eventName = getEventName();
            String activityTitle = getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio243992");
        }
    }

    /**
     * Each entry's group id encodes the action and its item id carries the track index, which
     * onContextItemSelected decodes; nothing is added for an invalid index.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu contextMenu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem track = playlist.getItem(itemIndex);
            if (track != null) {
                contextMenu.setHeaderTitle(track.title);
                // Track info (group 6) is offered only when the item itself could be fetched.
                contextMenu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone needs both the feature flag and a phone; notification, alarm and share
            // depend only on their flags.
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The menu item's id is the track index chosen in onCreateTrackMenu, and its group id picks
     * the action below.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemIndex = menuItem.getItemId();
        // An id of -1 is not a track entry and goes to super unchanged.
        if (itemIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        boolean logPlay = false;
        switch (menuItem.getGroupId()) {
            // Groups 1–3 first need write-settings access; without it the settings screen is
            // requested and the choice resumes from onActivityResult.
            case 1: // Set ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setTrackAsSound(1, itemIndex);
                    } else {
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                }
                break;
            case 2: // Set notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setTrackAsSound(2, itemIndex);
                    } else {
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                }
                break;
            case 3: // Set alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setTrackAsSound(3, itemIndex);
                    } else {
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                }
                break;
            case 4: // Share
                // A missing playlist or item gives an error toast and sends nothing.
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            String descr = describeTrack(item);
                            if (descr.length() == 0) {
                                descr = getString(R.string.listening_to, AppNames.getName(this, defaultColor));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, descr);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            case 6: // Show track info
                // Only records the item and opens progress dialog 3; onPrepareDialog starts the
                // actual lookup.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null) {
                        item.type.isLiveStream();
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;

            // Downloadable, non-live items get a play intent wrapped in a PendingIntent that fires
            // after the download; the intent carries track index, player type, playlist id,
            // manager prefix, title and a nested PendingIntent for reloading the playlist from its
            // JSON file.
            case 11: // Download and play when ready
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, because
                        // with flags 0 the system returns an existing PendingIntent for a matching
                        // intent and request code instead of a new one.
                        int requestId = IdGenerator.next();
                        Playlist relatedPlaylist = playlist;
                        String description = item.title;

                        Intent autoPlayIntent = new Intent("com.mivorio.dev288282.app408032.audio.action.PLAY",
                                null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", itemIndex);
                        autoPlayIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
                        if (relatedPlaylist != null) {
                            autoPlayIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_ID", relatedPlaylist.id);
                        }
                        autoPlayIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_MANAGER_PREFIX", Radio243992_PlaylistManager.getPrefix());
                        if (description != null && !description.isEmpty()) {
                            autoPlayIntent.putExtra("com.mivorio.dev288282.app408032.extra.TITLE", description);
                        }
                        Intent playlistIntent = Radio243992_PlaylistManager.getLoadIntent(this, "Radio243992_playlist.json");
                        autoPlayIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
                        // A null PendingIntent ends in an error toast and nothing is queued.
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId, autoPlayIntent, 0);

                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                // Add to the download queue; playback starts through the pending intent
                                audioCacheService.enqueueDownload(item.uri, false, true, pendingIntent);
                            } else {
                                // Without a bound cache service the download is requested by
                                // intent, carrying the same autoplay PendingIntent as an extra.
                                Intent downloadIntent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            logPlay = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12: // Download
                // Plain download for non-live downloadable items, through the bound service or a
                // DOWNLOAD intent.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null && item.isDownloadable()) {
                        boolean isLive = item.type.isLiveStream();
                        if (!isLive) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback here.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;

            case 14: // Play
            case 15:
                // Groups 14 and 15 both play the chosen track.
                playTrack(itemIndex);
                logPlay = true;
                break;

            case 16: { // Pause
                // Pause is sent only when the service holds this playlist and the chosen row is
                // its current track; other rows do nothing.
                boolean match = false;
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    match = (playlist.matches(servicePlaylist));
                    if (match) {
                        match = playlist.isCurrentIndex(itemIndex);
                    }
                    if (match) {
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }

            case 17: { // Stop
                boolean match = false;
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    match = (playlist.matches(servicePlaylist));
                    if (match) {
                        match = playlist.isCurrentIndex(itemIndex);
                    }
                    if (match) {
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }

            case 18: { // Reset
                // Resetting the current track also stops playback; any other track only has its
                // stored progress set to 0, which needs the bound cache service.
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    boolean match = false;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    match = (playlist.matches(servicePlaylist));
                    if (match) {
                        match = playlist.isCurrentIndex(itemIndex);
                    }
                    if (match) {
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(itemIndex), 0);
                        }
                        reset = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(itemIndex), 0);
                            reset = true;
                        }
                    }
                    if (reset) {
                        // Rows are redrawn only when something was actually reset.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19: // Delete download
                // Deletes the cached copy through the bound service or, failing that, a DELETE
                // intent.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(item.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        if (logPlay) {
            String eventName = getEventName();
            String activityTitle = getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio243992");
        }
        // Every group handled above reports the item as consumed, including cases where a guard
        // skipped the action.
        return true;
    }

    @Override
    public void onClick(View view) {
        // Views without a matching id fall through all branches and do nothing.
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands this playlist to the service before starting it, so the service plays
                // this list even if it held another one; the track index is the playlist's current
                // index, or 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
                startService(intent);
                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio243992");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // If the service is playing this list it moves tracks itself; otherwise only the local
            // selection moves and the rows are redrawn.
            if (isCurrentPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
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
            if (isCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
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
            // Toggles between the two shuffle modes and toasts the new state.
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // A missing playlist or mode counts as OFF; each click cycles OFF → ONE_TRACK →
            // ALL_TRACKS → OFF.
            Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Named preferences file for shuffle and repeat modes, separate from the activity-private
     * preferences used for list position.
     */
    private SharedPreferences getAudioPreferences() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev288282.app408032.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * The mode is applied to the local playlist and the service's playlist separately, since they
     * may be different objects, then stored by enum name.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String prompt) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                // commit writes synchronously before returning.
                editor.commit();
            }
        }
        if (prompt != null && prompt.length() > 0) {
            showToast(prompt);
        }
    }

    /**
     * Same pattern as the shuffle mode, but the service is told through setRepeatMode rather than
     * through its playlist object.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String prompt) {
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
        if (prompt != null && prompt.length() > 0) {
            showToast(prompt);
        }
    }

    /**
     * Builds the title with any present metadata in parentheses, then appends the URI for remote
     * items, and always returns the listening_to string formatted with the result.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String title = item.title;
                String artist = item.artist;
                String albumArtist = item.artist;
                String album = item.album;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbumArtist = (albumArtist != null && albumArtist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                // The parentheses appear only if one part is present; for example title "A" with
                // album "C" and no artist gives "A (C)".
                if (hasArtist || hasAlbumArtist || hasAlbum) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbumArtist) {
                            title = title + ", " + albumArtist;
                        }
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                    } else if (hasAlbumArtist) {
                        title = title + albumArtist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                    }
                    title = title + ")";
                }
                // title is non-empty in this branch, so a remote item reads title, a space, then
                // the URI.
                if (item.isRemote()) {
                    description = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    description = title;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                description = item.uri;
            }
        }
        return getString(R.string.listening_to, description);
    }

    // type is the context menu group: 1 ringtone, 2 notification sound, 3 alarm sound
    private void setTrackAsSound(int type, int trackIndex) {
        // Storage write permission is needed too; the choice is stored first because the
        // permission request and dialog answer arrive asynchronously.
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why we need to write to external storage
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The ringtone type doubles as the request code so
                                // onRequestPermissionsResult can map the answer back to the right
                                // sound type.
                                ActivityCompat.requestPermissions(Radio243992.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, or any button other than OK, drops the pending choice.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed; just request the permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission already held: act at once and clear the pending state, since no callback
            // will follow.
            switch (type) {
                case 1:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Only explains and opens the system screen; the choice resumes in onActivityResult when the
     * user returns.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the write-settings page for this app only.
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev288282.app408032"));
                        // Request code 50 is what onActivityResult checks for.
                        startActivityForResult(settingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // If access is now granted the stored choice re-enters setTrackAsSound, which goes on to
        // the storage permission check; if not, the choice is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setTrackAsSound(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    /**
     * The checks run in order — mounted external storage, a playlist, a valid index, not a live
     * stream, telephony for ringtones — and each failure shows its own toast. The work itself is
     * done by SetRingtoneService.
     */
    private void setTrackAs(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    describeRingtoneType(ringtoneType)), Toast.LENGTH_LONG).show();
        } else {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                describeRingtoneType(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setIntent = new Intent(this, SetRingtoneService.class);
                        setIntent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_ITEM", item);
                        setIntent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setIntent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setIntent);
                    }
                }
            }
        }
    }

    /**
     * Only the three RingtoneManager types are valid; any other value throws
     * IllegalArgumentException, and every caller in this class passes one of the three.
     */
    private String describeRingtoneType(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    private void showConfirmDialog(String prompt,
            DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one click listener that tells them apart by the which argument;
        // dismissing without a button goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(prompt)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * A null URL is never new; otherwise any URL other than lastBadUrl is.
     */
    private boolean isNewUrl(String url) {
        return (url != null && !url.equals(lastBadUrl));
    }

    /**
     * False whenever the cache service is not bound or the name is null or empty; otherwise it
     * checks the file at the service's cached path.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * The view is looked up lazily because onStop drops some cached views and the controls are
     * inflated from a stub.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is stored before the view lookup so the text is kept even when the view is
     * missing.
     */
    private void setTrackTitle(String prompt) {
        statusText = prompt;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(prompt);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Scroll position is read only while the details dialog is shown; every other field is
        // written each time, even when null.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Dialog 2 keeps its inflated view in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its children; OK or cancel clears showingTrackInfo.
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case 3: {
                // The id is copied into a final local so the cancel listener can remove the same
                // dialog.
                final int type = id;
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling mid-lookup stops the task and removes the dialog, so the next
                        // showDialog(3) builds a new one and starts a new lookup.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(type);
                        }
                    }
                });
                dialog = progress;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Each section's heading, divider and value are made visible only when its field is
            // non-empty, otherwise GONE; an empty title shows the no-title string.
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    View otherView;
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)?
                                        trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView valueText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (valueText != null) {
                            valueText.setText(trackInfoArtist);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    }

                    otherView = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    valueText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (otherView != null) {
                            otherView.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (valueText != null) {
                            valueText.setText(trackInfoAlbum);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (otherView != null) {
                            otherView.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    }

                    otherView = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    valueText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (otherView != null) {
                            otherView.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (valueText != null) {
                            valueText.setText(trackInfoYear);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (otherView != null) {
                            otherView.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    }

                    otherView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    valueText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (otherView != null) {
                            otherView.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (valueText != null) {
                            valueText.setText(trackInfoShoutcast);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (otherView != null) {
                            otherView.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    }

                    otherView = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    valueText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (otherView != null) {
                            otherView.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (valueText != null) {
                            valueText.setText(trackInfoDescription);
                            valueText.setVisibility(View.VISIBLE);
                            // The scroll is restored in a posted runnable so it runs after the
                            // dialog content is laid out.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (otherView != null) {
                            otherView.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Runs each time dialog 3 is shown: live streams go to StreamInfoTask2 unless the URL
            // is lastBadUrl, local assets to AssetInfoTask, other items to StreamInfoTask.
            case 3: // Get track or stream details
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    if (item.type.isLiveStream()) {
                        if (isNewUrl(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask2 task = new StreamInfoTask2(new StreamInfoTask2.LoadListener() {
                                @Override
                                public final void onLoaded(StreamInfo streamInfo) {
                                    postTrackInfo(item, streamInfo);
                                }
                            });
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // A URL already marked bad gets empty stream info at once, without a
                            // network request.
                            postTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        // Non-live items share one callback whether the tags come from an asset or
                        // a remote file.
                        pendingItem = item;
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public final void onTrackInfo(TrackInfo trackInfo) {
                                // No tags: the dialog still opens, with the item's own title and
                                // description and empty stream info.
                                if (trackInfo == null) {
                                    postTrackInfo(item, StreamInfo.empty());
                                    return;
                                }
                                // The file's tags fill artist, album and year.
                                infoTask = null;
                                pendingItem = null;
                                // Removing dialog 3 before showing dialog 2 swaps the progress
                                // dialog for the details.
                                removeDialog(3);
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                                trackInfoArtist = trackInfo.artist;
                                trackInfoAlbum = trackInfo.album;
                                trackInfoYear = trackInfo.year;
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            try {
                                String theAudioFolder = playlist != null ? playlist.folder : null;
                                String fullFilename = item.uri;
                                // The asset path is the playlist folder plus the item URI, so
                                // folder "f" and URI "a.mp3" open "f/a.mp3"; an empty or null
                                // folder uses the URI alone.
                                if (theAudioFolder != null && !"".equals(theAudioFolder)) {
                                    fullFilename = theAudioFolder + "/" + fullFilename;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(fullFilename)});
                            } catch (IOException e) {
                                // If the asset cannot be opened the details still appear with
                                // empty info, posted to the main thread.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            showTrackInfo(item, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    // Shown without a pending item, for example after a cancel, the progress
                    // dialog is removed in a posted runnable rather than during its own prepare
                    // call.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Lookup state is cleared at once, and the dialog swap runs through the main-thread handler.
     */
    private void postTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    showTrackInfo(item, streamInfo);
                }
            });
        }
    }

    /**
     * With real stream info the title is the item title, a blank line, then the current song, and
     * the status block lists online state, listeners, peak, maximum and bitrate one per line;
     * otherwise only title and description are set.
     */
    void showTrackInfo(AudioItem item, StreamInfo streamInfo) {
        String shoutcast;
        // Compared by identity with StreamInfo.empty(), so only that exact object counts as no
        // info.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = streamInfo.getSongTitle().length() > 0
                    ? item.title + newline + newline + streamInfo.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(streamInfo.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            streamInfo.currentListeners, streamInfo.uniqueListeners)).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)).append(newline)
                    .append(getString(R.string.metadata_max_listeners, streamInfo.maxListeners)).append(newline)
                    .append(getString(R.string.metadata_bitrate, streamInfo.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always blanked here, so only the description shows from the
        // item's metadata.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(2);
        isNewUrl(item.uri);
    }

    /**
     * One Toast is reused, so quick repeated toggles replace the text instead of queuing several
     * toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                Context context = this;
                toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The stored player type is read on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with a START intent and BIND_AUTO_CREATE, so the service is created if it is not
        // already running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev288282.app408032.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only if onStop has not left it in place, so
        // registration never doubles.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev288282.app408032.SetRingtoneService.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app408032.Radio243992.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio243992.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio243992.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio243992.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio243992.PlaylistManager.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshes controls from a service that was already bound; a new binding updates them
        // again in onServiceConnected.
        updatePlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // List position and playback state are persisted every time the activity leaves the
        // foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After a restart an expandable playlist is re-expanded if the manager's status is
        // EXPANDED, or reloaded with a max age of 24 * 60 * 60 * 1000 = 86,400,000 ms if it is
        // SAVED.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio243992_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000); // milliseconds in a day
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves the playlist through the manager unless a save is already running.
        if (playlistExpandable && !Radio243992_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Stops the one-second position refresh loop.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // Dropping the cached title view makes updatePlaybackUi set the title again after the next
        // start.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh spinner and clears the deferred spinner request.
        stopRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // Cancels any running details lookup so its callback does not open dialogs after
        // destruction.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        blinker.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the banner into the same container used in onCreate.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // Brings the cache state of each playlist item in line with the cached files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * doInBackground and onPostExecute read the activity through this field, so it must be
         * assigned before execute.
         */
        Radio243992 radio;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object objResult) {
            Boolean result = (Boolean)objResult;
            // Rows are redrawn only when the task finished uncancelled and changed at least one
            // cache state.
            if (!isCancelled() && result && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist radioPlaylist = radio.playlist;
            boolean updated = false;
            // With the player bound, cache states are matched against both the files on disk and
            // what is playing; without it only the downloaded flags are checked against the files.
            if (radioPlaylist != null && radio.audioCacheService != null) {
                boolean available = NetworkState.isConnected();
                boolean downloadAllowed = NetworkState.isWifi();
                if (radio.audioService != null) {
                    // currentItem is the empty item unless the service plays this playlist, so
                    // sameItem is then false for every row.
                    boolean playing = radio.playlist.matches(radio.audioService.getPlaylist());
                    AudioItem currentItem = playing ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = radio.playlist.size();
                    updated = false;
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean sameItem = item.isSameAs(currentItem);
                            if (radio.audioCacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(fromUri);
                                // A downloaded flag is kept only while the network is connected
                                // and the cached file exists; otherwise it is cleared.
                                if (cacheItem.downloaded) {
                                    if (!(available && radio.cachedFileExists(cacheItem.fileName))) {
                                        radio.audioCacheService.setDownloaded(fromUri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state with the flag unset sets the flag when
                                    // the file exists, else drops the state to NONE.
                                    if (available && radio.cachedFileExists(cacheItem.fileName)) {
                                        radio.audioCacheService.setDownloaded(fromUri, true);
                                    } else {
                                        radio.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only on Wi-Fi, and never for live
                                // streams or non-downloadable items.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playing || !sameItem)) {
                                    // A row still marked playing or streaming that is not the
                                    // service's current item is set back to STOPPED.
                                    radio.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The service's current item takes STREAMING, PLAYING or PAUSED from
                            // the live player state.
                            if (playing && sameItem) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = radio.playlist.size();
                    updated = false;
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (radio.audioCacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.downloaded) {
                                    // continue skips the updated flag, so rows whose files check
                                    // out cause no redraw.
                                    if (available && radio.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    radio.audioCacheService.setDownloaded(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (available && radio.cachedFileExists(cacheItem.fileName)) {
                                        radio.audioCacheService.setDownloaded(fromUri, true);
                                    } else {
                                        radio.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }
            // The result tells onPostExecute whether any state changed.
            return Boolean.valueOf(updated);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast it receives.
         */
        @Override
        public void onReceive(Context context, Intent receivedIntent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isCurr;

            String action = intent.getAction();
            // Broadcasts are ignored unless the service's playlist matches this one, so another
            // list's playback never changes these controls.
            isCurr = isCurrentPlaylist();
            if (!isCurr) return;

            if ("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED".equals(action)) {
                String receivedState = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.STATE");
                intent.getIntExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState constant name; Enum.valueOf throws on a
                // null or unknown name.
                switch (AudioService.PlaybackState.valueOf(receivedState)) {
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Pausing swaps to the play button and starts the blinking time display.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Preparing:
                        // Preparing resets the position to zero and shows the new title before
                        // playback begins.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // The seek bar is looked up here if needed; elsewhere it is only read.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is cleared unless it already shows the no-track text.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                }
                // Rows are redrawn after every state change so each row's play state follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates come pushed by the service in addition to the local one-second
                // loop.
                if (seekBar != null) {
                    int pos = 0;
                    pos = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty now-playing text becomes the no-track string; a text arriving while the
                // service is stopped is blanked unless the title already shows no-track.
                String status = null;
                status = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.NOW_PLAYING_TEXT");
                if (status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                status = "";
                            }
                        }
                    }
                }
                setTrackTitle(status);
            } else if (!"com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED".equals(action)) {
                // TRACK_CHANGED is ignored; ERROR shows the message in the title field when
                // present.
                if ("com.mivorio.dev288282.app408032.broadcast.ERROR".equals(action)) {
                    String status = null;
                    status = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.ERROR_MESSAGE");
                    if (status != null) {
                        setTrackTitle(status);
                    }
                }
            }
        }
    }

    /**
     * Applies playlists produced by the manager and reacts to its error states.
     */
    public class PlaylistManagerReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev288282.app408032.Radio243992.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // pendingSync is decided against the old playlist before it is replaced, so a
                // service that held no playlist or the previous one is moved to the new one.
                boolean pendingSync;
                if (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist))) {
                    pendingSync = true;
                } else {
                    pendingSync = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the replacement, so the new playlist inherits the current shuffle
                // mode; repeat always restarts at OFF.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist newList = Radio243992_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = (repeatMode);
                    playlist.shuffleMode = (shuffleMode);
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    // Save loaded playlist
                    savePlaylist();
                    if (pendingSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev288282.app408032.Radio243992.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the playlist from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev288282.app408032.Radio243992.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, without the extra save, and the spinner is stopped
                // afterwards.
                final Playlist newList;
                boolean pendingSync;
                if (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist))) {
                    pendingSync = true;
                } else {
                    pendingSync = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                newList = Radio243992_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = (repeatMode);
                    playlist.shuffleMode = (shuffleMode);
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    if (pendingSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    }
                }

                stopRefreshProgress();
            } else if ("com.mivorio.dev288282.app408032.Radio243992.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            } else if ("com.mivorio.dev288282.app408032.Radio243992.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local shadows the statusText field; only ERROR_EXPANDING changes anything,
                // by stopping the spinner.
                String statusText = intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The STATUS extra must be a PlaylistStatus constant name, or valueOf throws.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Neither result action changes the activity's state.
            String action = intent.getAction();
            if (!"com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev288282.app408032.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A service with no playlist, or whose playlist is this same object, simply receives it; a
        // different playlist that does not match leaves the service untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // If the service's own index is -1 or points at an item other than the one it
                    // is playing, the playing item is looked up in the new list by item, then by
                    // URI, so the selection follows what is actually playing.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index still -1, or out of range, leaves the new list's current index as
                    // it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's live state so the new list reports the same playback state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
        }
    }

    /**
     * Persists the first fully visible row, or 0 when none is fully visible, for updateAdapter to
     * scroll back to, plus the playback state name and current track.
     */
    protected void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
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

    @Override
    protected void onUserLeaveHint() {
        // Do nothing
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when playing and this playlist is the service's; in every
        // other case play shows, so exactly one of the two is visible.
        boolean showPause = (isPlaying) && isCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The adapter is created once and afterwards only gets the new playlist, so scroll state and
     * listeners carry over.
     */
    private void updateAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio243992));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the row saved by savePlaybackState, defaulting to 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // A requested track plays only if the service is stopped, or paused on another
            // playlist; it never interrupts active playback, and the request is cleared in every
            // case.
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean currentPlaylist = playlist.matches(servicePlaylist);
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused() && !currentPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean currentPlaylist = playlist.matches(servicePlaylist);
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused() && !currentPlaylist) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * False whenever the service is not bound or there is no local playlist.
     */
    private boolean isCurrentPlaylist() {
        return (audioService != null
                && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The index is set before the adapter lookup so the list and service agree on the
            // current track.
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        // Nothing is started without both an item at that index and a service reference.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);

            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the title view makes updatePlaybackUi write the new track's title.
            trackTitleView = null;
            // If the connection is gone the same play intent is used to bind again, and
            // onServiceConnected refreshes the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }


    /**
     * Puts an empty playlist built from the asset path into the manager as its current playlist,
     * then asks it to fill that playlist from the four resource arrays and save it to the JSON
     * file; the result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev288282.app408032.Radio243992.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio243992_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio243992/radio_playlist_408032_288282_243992";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;

        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        playlistExpander.shuffleMode = shuffleMode;
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();
        Playlist expanderPlaylist = playlistExpander.build();

        Radio243992_PlaylistManager.setCurrentPlaylist(expanderPlaylist);

        expandIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID", R.array.Radio243992_track_files);

        expandIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio243992_track_titles);

        expandIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio243992_track_descriptions);

        expandIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio243992_track_types);
        expandIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio243992_playlist.json");

        // Expanding and saving happen in one request, so the EXPANDED handler has no save of its
        // own.
        expandIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent playlistIntent = new Intent("com.mivorio.dev288282.app408032.Radio243992.PlaylistManager.action.LOAD", null, this, Radio243992_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio243992_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(playlistIntent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev288282.app408032.Radio243992.PlaylistManager.action.SAVE", null, this, Radio243992_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio243992_playlist.json");
        // The intent carries only the file name, so the playlist to save is handed over as the
        // manager's current playlist first.
        Radio243992_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Before the menu exists the request is remembered in startProgressWhenReady and applied in
     * onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        boolean needNotify = false;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        } else {
            needNotify = true;
        }
        startProgressWhenReady = needNotify;
    }

    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Order of precedence is the local playlist, then the service's shuffle mode, then SEQUENTIAL.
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

    private void updatePlaybackUi() {
        // Does nothing unless the service is playing this playlist; then title, time and
        // play/pause buttons follow the service.
        if (audioService != null && isCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is written only when the view is not cached, which playTrack and
                // onStop arrange by clearing it.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Removing first guarantees a single refresh chain even when this runs
                        // several times.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    protected void onToolbarSwatchReady(int unused, int used) {
        // -1 means no swatch; otherwise it colours the controls bar background. The second value
        // goes to applyThemeColor, where -1 means the theme default.
        if (unused != -1) {
            toolbarColor = unused;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(used);
    }

    private void applyThemeColor(int vibrant) {
        // -1 takes the text colour of the toolbar theme; any other value is used directly.
        if (vibrant == -1) {
            int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
            }
        } else {
            themeColor = vibrant;
        }
        toolbarTint = themeColor;

        // The tint is the theme's accent derived from themeColor, and stays equal to themeColor
        // when the theme attribute is missing.
        int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attr), themeColor);
        }

        // Play, pause and stop icons are recoloured with SRC_IN and both texts take the same
        // colour, so all controls match the toolbar.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(themeColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(themeColor);
        }

        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }
}
