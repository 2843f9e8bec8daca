/*
 * An Android screen that lists the tracks of a radio playlist, plays them through a bound
 * AudioService and shows the state of the current track in a small control bar. The playlist
 * either comes from Radio136569_PlaylistManager, which loads, expands and saves it in the
 * background and answers through local broadcasts, or it is built at once from resource arrays.
 * onStart binds the audio service and registers three receivers, and onStop saves the playlist,
 * unbinds and unregisters them. Between those calls, the playlist and audioService fields hold the
 * state shared by every handler. Track details go through two managed dialogs: dialog 3 shows
 * progress while a background task fetches data, then dialog 2 shows the result. Setting a track
 * as a ringtone first needs the system write-settings grant, then the storage permission, and only
 * then is the track handed to SetRingtoneService.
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
 * The three interfaces route input here: the play, pause and stop buttons reach onClick, a tap on
 * a playlist row reaches onItemClick, and a long press on a row reaches onCreateTrackMenu.
 */
public class Radio136569 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackMenuListener {
    // Context menu groups; the item id carries the track position
    private static final int MENU_RINGTONE = 1;
    /**
     * The ringtone, notification and alarm values do double duty as runtime-permission request
     * codes, in handleStoragePermission and in onRequestPermissionsResult, so the action survives
     * the round trip through the permission dialog.
     */
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    /**
     * onContextItemSelected handles the groups from here down, but onCreateTrackMenu adds
     * only track info, ringtone, notification, alarm and share entries.
     */
    private static final int MENU_DOWNLOAD = 11;
    private static final int MENU_DOWNLOAD_WITHOUT_PLAYING = 12;
    private static final int MENU_STOP_DOWNLOADING = 13;
    private static final int MENU_MOVE_TO_TOP = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESET_POSITION = 18;
    private static final int MENU_DELETE_CACHED = 19;
    /**
     * 24 × 60 × 60 × 1000 milliseconds. It is passed to loadPlaylist and reaches the playlist
     * manager service as its MAX_AGE_MILLISECS extra.
     */
    private static final long MILLISECS_PER_DAY = 86400000L;

    private static boolean ready = true;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Built with no arguments while the activity is constructed, so it posts to the main thread's
     * looper. Work arriving from background callbacks uses it to remove or show dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Set only in onServiceConnected and cleared in onDestroy. It stays null until binding
     * completes, which is why every caller checks it first.
     */
    private AudioService audioService;
    /**
     * The list the adapter shows. It can be replaced in four places: onCreate builds it,
     * onServiceConnected swaps in the service's matching instance, and both the loaded and the
     * expanded playlist-manager broadcasts replace it.
     */
    private Playlist playlist;
    /**
     * Non-null only when onCreateOptionsMenu kept the refresh entry. While it is null,
     * startRefreshProgress only records that the spinner is pending.
     */
    private MenuItem refreshItem;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private int initialRotation = -1;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry. It is saved and restored with
     * the instance state, so the menu looks the same after recreation.
     */
    private boolean refreshNeeded;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the manager
     * service. It controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private CacheLoader cacheListener;
    private LocalBroadcastManager broadcastManager;
    /**
     * serviceBound records a completed connection, while serviceBindingStarted blocks a second
     * bindService from onStart while the first is pending. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindingStarted = false;
    /**
     * Receives the audio service once bindService from onStart or playTrack completes. It then
     * reconciles the service's playlist with this screen's playlist and runs any queued autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be a ServiceBinder carrying a reference to the service.
            // The cast to AudioService holds only for the binding made with AudioService.class.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Refreshing before the playlists are reconciled only affects the display when the
            // service already plays a matching list, because refreshPlaybackUi returns early
            // otherwise.
            refreshPlaybackUi();
            // A paused service gets the blinking time display straight away, since no
            // STATE_CHANGED broadcast will arrive for a pause that happened earlier.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist player = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this screen's list without
                // starting playback, so the play button has something to play.
                if (player == null || player.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    audioService.setAutoStart(false);
                } else {
                    // When the service already holds an equivalent list, the screen adopts the
                    // service's instance. The current index and playback state are then shared,
                    // and the adapter is pointed at the same object so the rows show them.
                    if (playlist.matches(player)) {
                        playlist = player;
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adaptee = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adaptee != null) adaptee.setPlaylist(player);
                    }
                }
                // An explicit track from the launching intent wins over the pending flag. For
                // example, an AutoPlayTrack extra of 3 plays track 3 on the first connection. Both
                // markers are then reset, so a later rebind does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here. audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection for the audio cache service. On connect, it switches the service to its shared
     * data file before loading this screen's own cache file, and that order must be kept.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadFile("Radio136569_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Dropping cacheListener on disconnect ensures no stale listener outlives the service
            // that fed it.
            cacheBound = false;
            cacheListener = null;
        }
    };
    /**
     * Index of a track to start once the service and playlist are ready. The value -1 means none.
     * It is read from the launch intent only on a fresh start.
     */
    private int autoPlayTrack = -1;
    /**
     * The uri that isNewBadHtml compares against. A live stream whose uri equals it skips the
     * network metadata fetch. Saved under the key "LastBad7Html", which onCreate must read back
     * with the same spelling.
     */
    private volatile String lastBadHtml;
    /**
     * True while dialog 2 is on screen. The dialog's OK and cancel handlers clear it, and it is
     * saved across recreation so onPrepareDialog refills the restored dialog.
     */
    private boolean showingTrackInfo;
    /**
     * Set when startRefreshProgress runs before the options menu exists. onCreateOptionsMenu
     * starts the spinner as soon as the refresh item is available.
     */
    private boolean startProgressPending;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Background reconciliation of cache records. onStop cancels it so it does not outlive the
     * visible screen.
     */
    private CacheSyncTask cacheTask;

    /**
     * The visibility the next blink tick applies. Each tick flips it.
     */
    private boolean blinkVisible;
    private boolean autoPlayPending;
    /**
     * Each flag gates both the context-menu entry added in onCreateTrackMenu and its handling in
     * onContextItemSelected.
     */
    private boolean alarmAllowed = false;
    private boolean ringtoneAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;
    private boolean notificationAllowed = false;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs when the activity is being
     * recreated for a configuration change, and cleared again in onPause.
     */
    private boolean configChanging;

    /**
     * The inflated body of dialog 2. The trackInfo strings below fill its sections in
     * onPrepareDialog, and all of them are saved and restored with the instance state.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose details are being fetched. Non-null means dialog 3 is active, and onCreate
     * uses it to tell that a fetch was in progress before recreation.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;

    /**
     * The value -1 marks an unset theme, which onCreate replaces with AppNames.getDefaultId. The
     * share fallback passes it to AppNames.getName.
     */
    int themeColor = -1;
    /**
     * The code holds the pending MENU_ ringtone action and the type holds the track position. Both
     * use -1 for "no request pending". They carry the request across the settings screen and the
     * permission dialog, and are reset when the request completes or is declined.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so quick repeated toggles replace the text instead of
     * queuing separate messages.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Defaults that stay in place until applyToolbarTheme derives colors from the toolbar theme or
     * from the toolbar swatch.
     */
    private int toolbarTextColor = 0xdfffffff;
    private int accentTextColor = 0xdfffffff;
    /**
     * The last text given to setTrackTitle. It is kept even when the view is missing, and saved
     * across recreation. The stop handling compares it with the no-track text to decide whether to
     * clear the title.
     */
    private String statusText;
    // Toggles the time display while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // stopBlinking forces the view back to VISIBLE, so stopping mid-cycle never leaves
                // the time hidden.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Lowercases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getActivityEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Row taps play the tapped track. A negative position, such as the -1 a RecyclerView reports
     * for a row no longer bound, is ignored.
     */
    @Override
    public final void onItemClick(int adapterPosition) {
        if (adapterPosition < 0) return;
        playTrack(adapterPosition);
        getActivityEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio136569");
    }

    /**
     * Once-per-second display update while playing. Each run reads the service position and
     * reposts itself only if the service is still playing, so pausing or stopping ends the loop
     * without explicit removal. A position of -1 means none and shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the long-press menu for a row. The group id is the action and the item id is the row
     * position, which onContextItemSelected reads back. An invalid position yields an empty menu.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int adapterPosition) {
        if (playlist == null || !playlist.isValidIndex(adapterPosition)) return;
        AudioItem item = playlist.getItem(adapterPosition);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the row has an item. A missing item still gets the
            // generic header and the other entries.
            menu.add(MENU_TRACK_INFO, adapterPosition, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone needs both the flag and a phone radio, because hasTelephony reports false for
        // devices whose phone type is none.
        if (ringtoneAllowed && hasTelephony()) menu.add(MENU_RINGTONE, adapterPosition, 0, R.string.audio_context_menu_ringtone);
        if (notificationAllowed) menu.add(MENU_NOTIFICATION_SOUND, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
        if (alarmAllowed) menu.add(MENU_ALARM_SOUND, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
        if (shareAllowed) menu.add(MENU_SHARE, adapterPosition, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio136569_activity_title);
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
     * The names of this screen's parent activity classes come from a string-array resource, not
     * from code.
     */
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
     * Request code 50 is the one requestWriteSettingsPermission uses to open the system
     * write-settings screen. If the grant is now present, the stored ringtone request continues to
     * the storage-permission step. Otherwise the pending request is forgotten, because the user
     * came back without granting.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestType != -1)
                    handleStoragePermission(permissionRequestCode, permissionRequestType);
            } else {
                permissionRequestCode = -1;
                permissionRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons and the shuffle and repeat indicators. Play, pause and stop
     * go to the service as intents through startService, so the service keeps running after this
     * screen unbinds.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                Intent intent = new Intent(audioService.getPlayAction()).setClass(Radio136569.this, audioService.getClass());
                // Play resumes at the playlist's current index, or at 0 when there is no playlist.
                intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
                startService(intent);
                getActivityEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio136569");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction()).setClass(Radio136569.this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction()).setClass(Radio136569.this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Previous and next are delegated to the service only when it plays this list.
            // Otherwise only the local current index moves and the rows are redrawn to show the
            // new selection.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction()).setClass(Radio136569.this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter delegate = recyclerView.getAdapter();
                    if (delegate != null) delegate.notifyDataSetChanged();
                } else {
                    Toast.makeText(Radio136569.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction()).setClass(Radio136569.this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter delegate = recyclerView.getAdapter();
                    if (delegate != null) delegate.notifyDataSetChanged();
                } else {
                    Toast.makeText(Radio136569.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) { //Toggle shuffle
            // Shuffle flips between its two modes and announces the result with a toast.
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) { //Toggle repeat
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. With no
            // playlist, the cycle starts from OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : repeatModeDefault();
            switch (mode) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        //Item IDs hold the track position; group IDs hold the action
        int position = item.getItemId();
        // An id of -1 means the item was not built by onCreateTrackMenu, since every item
        // added there uses the adapter position as its id. Such items go to the superclass.
        if (position == -1) return super.onContextItemSelected(item);
        // One Intent variable is reused by the branches below. The share branch checks it for null
        // to tell whether an intent was built.
        Intent intent;
        switch (item.getGroupId()) {
            // Share text comes from describeNowPlaying for the selected row. When that yields
            // nothing, the app's name is used instead.
            case MENU_SHARE:
                if (shareAllowed) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            String nowPlaying = describeNowPlaying(track);
                            if (nowPlaying.length() == 0)
                                nowPlaying = getString(R.string.listening_to, AppNames.getName(Radio136569.this, themeColor));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else
                            Toast.makeText(Radio136569.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(Radio136569.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                // The break leads to the final return true, so the event counts as handled even
                // when nothing was shared.
                break;
            // Ringtone, notification and alarm share one flow. On API 23 and later, the
            // write-settings grant is checked first, and the storage permission is handled after
            // it. The row position travels along as the request type.
            case MENU_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(MENU_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(MENU_RINGTONE, position);
                    }
                    return true;
                }
                break;
            case MENU_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(MENU_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(MENU_NOTIFICATION_SOUND, position);
                    }
                    return true;
                }
                break;
            case MENU_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(MENU_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(MENU_ALARM_SOUND, position);
                    }
                    return true;
                }
                break;
            // Move-to-top has no separate behaviour here. Like play, it only starts the selected
            // track.
            case MENU_PLAY:
            case MENU_MOVE_TO_TOP:
                playTrack(position);
                getActivityEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio136569");
                break;
            // Only records the item and shows dialog 3. onPrepareDialog for that dialog starts the
            // actual fetch.
            case MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        track.type.isLiveStream();
                        pendingItem = track;
                        showDialog(3);
                    }
                }
                return true;
            // Downloads a track and plays it when finished. The play intent is wrapped in a
            // PendingIntent that the cache service fires on completion. It carries the track
            // index, playlist id, manager prefix, optional title and a second PendingIntent that
            // reloads the saved playlist.
            case MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator. With
                        // equal intents and equal codes, the system would reuse one PendingIntent,
                        // and the extras of one download would be lost to another.
                        int uniqueRequest = IdGenerator.next();
                        Playlist thisPlaylist = playlist;
                        String title = track.title;
                        intent = new Intent("com.mivorio.dev288282.app408032.audio.action.PLAY");
                        intent.setClass(this, AudioService.class);
                        intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
                        if (thisPlaylist != null)
                            intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_ID", thisPlaylist.id);
                        intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_MANAGER_PREFIX", Radio136569_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                            intent.putExtra("com.mivorio.dev288282.app408032.extra.TITLE", title);
                        Intent loadPlaylistIntent = Radio136569_PlaylistManager.createLoadIntent(Radio136569.this, "Radio136569_playlist.json");
                        intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Radio136569.this, IdGenerator.next(), loadPlaylistIntent, 0));
                        PendingIntent onComplete = PendingIntent.getService(Radio136569.this, uniqueRequest, intent, 0);
                        if (onComplete != null) {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent starts the service with the same uri and completion intent.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(track.uri, false, true, onComplete);
                            } else {
                                intent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD");
                                intent.setClass(getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY_INTENT", onComplete);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(Radio136569.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        getActivityEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio136569");
                        return true;
                    }
                }
                break;
            // Same download path without the completion intent, so nothing plays when it finishes.
            case MENU_DOWNLOAD_WITHOUT_PLAYING:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(track.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD");
                            intent.setClass(getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            // Cancelling has no intent fallback and needs a bound cache service.
            case MENU_STOP_DOWNLOADING:
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
                break;
            // Deleting a cached copy goes through the bound service when present, or through a
            // DELETE intent that starts it.
            case MENU_DELETE_CACHED:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(track.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DELETE");
                            intent.setClass(getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            // Pause and stop apply only to the row that is the service's current track in a
            // matching list. Any other row falls through to the final return true without effect.
            case MENU_PAUSE:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getPauseAction()).setClass(Radio136569.this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            case MENU_STOP:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getStopAction()).setClass(Radio136569.this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            // Resetting clears the stored progress of the row's uri to 0. When the row is the
            // current track of this list, playback is stopped first. Rows are redrawn only if
            // something was reset and an adapter exists.
            case MENU_RESET_POSITION:
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (cacheService != null) cacheService.setProgress2(playlist.getUri(position), 0);
                        refresh = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(position), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter delegate = recyclerView.getAdapter();
                        if (delegate != null) {
                            delegate.notifyDataSetChanged();
                            return true;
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
     * The setup order matters. The control bar stub is inflated before its buttons are looked up,
     * and the recycler is set up before any adapter is assigned. Saved state is restored before
     * the playlist is loaded, because the track-info flags choose the load age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio136569_activity_title);
        // The stub is replaced by the radio control layout. NO_ID leaves the inflated root with
        // the id it has in that layout.
        ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The button fields may be null when a layout lacks a control. Every later use checks for
        // null or looks the view up again.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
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

        if (themeColor == -1) themeColor = AppNames.getDefaultId(this);
        boolean gettingTrackInfo = false;
        // Keys must match those written in onSaveInstanceState. A restored pendingItem means a
        // track-info fetch was running when the activity was destroyed.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title text here means the control bar shows it before the service
            // reconnects.
            if (statusText != null) setTrackTitle(statusText);
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so rotating the screen does not start
        // the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded from its saved JSON with a
        // max age of one day, or 0 when a track-info dialog was showing or pending. A
        // non-expandable playlist is built synchronously from the resource arrays and shown at
        // once.
        if (!Radio136569_PlaylistManager.isLoading(Radio136569.this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio136569_track_types, R.array.Radio136569_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : MILLISECS_PER_DAY);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio136569/radio_playlist_408032_288282_136569";
                expander = expander.withResources(this, R.array.Radio136569_track_files, R.array.Radio136569_track_titles, R.array.Radio136569_track_descriptions, R.array.Radio136569_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                updateAdapter();
            }
        } else {
            // While the manager is busy, its completion broadcast will deliver the playlist. On a
            // fresh start, the expandable flag is computed here and also decides whether the
            // refresh entry appears. The spinner starts if an expansion is under way.
            if (savedInstanceState == null) {
                playlistExpandable = refreshNeeded = Playlist.isExpandable(this, R.array.Radio136569_track_types, R.array.Radio136569_track_files);
            }
            if (Radio136569_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(Radio136569.this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
        // -1 asks applyToolbarTheme to derive the text color from the toolbar theme attribute.
        applyToolbarTheme(-1);
    }

    /**
     * Tints the control bar views. textColor -1 means read the color from the toolbar_theme
     * attribute, if one is set; any other value is used as is. The accent color is then derived
     * from that theme with the text color as fallback.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            toolbarTextColor = textColor;
        }
        accentTextColor = toolbarTextColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), toolbarTextColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarTextColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(toolbarTextColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Dialog 2 shows track details around the inflated trackInfoView, and both OK and cancel clear
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel aborts the
     * fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progressDialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(Radio136569.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(Radio136569.this);
                builder = builder.setCancelable(true);
                AlertDialog.Builder infoBuilder = builder.setView(trackInfoView);
                infoBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                infoBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = infoBuilder.create();
                break;
            case 3:
                progressDialog = new ProgressDialog(Radio136569.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            // removeDialog discards the managed instance, so the next
                            // showDialog(3) goes through onCreateDialog and onPrepareDialog again
                            // and starts a new fetch.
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
     * Share is shown as an icon action when enabled, and removed otherwise. The refresh item is
     * kept only when refreshNeeded. Keeping it also lets a spinner requested before the menu
     * existed start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuShown) {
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
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) startRefreshProgress();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(Radio136569.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancelling the info task stops its callback from trying to show a dialog on a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Items left with handled false fall through to the superclass. This includes the two shuffle
     * entries, so they are seen by both.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Share prefers the service's now-playing text, unless it is the no-track text, and
            // appends the track uri for remote items. Without a service track, it describes the
            // playlist's current item. If both yield nothing, it names the app.
            case R.id.share:
                String nowPlaying = "";
                AudioItem track;
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    track = audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += track.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        track = playlist.getCurrentItem();
                        nowPlaying = describeNowPlaying(track);
                    }
                }
                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, AppNames.getName(Radio136569.this, themeColor));
                handled = true;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_on:
                // The shuffle menu entries pass no message, so setPlaylistMode changes the mode
                // without a toast.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The repeat entries do nothing without a playlist, and are then passed on to the
            // superclass as unhandled.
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
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction()).setClass(Radio136569.this, audioService.getClass()));
                }
                handled = true;
                break;
            // The scroll position is saved before expansion, so updateAdapter can scroll back to
            // it when the expanded list arrives.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getActivityEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio136569");
                handled = true;
                break;
            case R.id.goto_current_track:
                // This entry only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) return true;
            return false;
        }

        return true;
    }

    /**
     * Saves the scroll position and playlist state on every pause. Clearing configChanging ensures
     * it reads true only between a retain call and the next pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        configChanging = false;
    }

    /**
     * Fills a managed dialog just before it is shown. Dialog 2 gets the stored track-info strings,
     * and dialog 3 starts fetching them.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case 2:
                // Each section follows the same rule. A non-empty value shows its heading, rule
                // and text, while an empty or null value hides all three.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textTextView != null) {
                        textTextView.setText((trackInfoTitle == null || trackInfoTitle.length() == 0) ? getString(R.string.track_has_no_title) : trackInfoTitle);
                    }
                    final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistHorizontalRule = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
                        if (artistHorizontalRule != null) artistHorizontalRule.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
                        if (artistHorizontalRule != null) artistHorizontalRule.setVisibility(View.GONE);
                        if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                    }
                    final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    final View albumHorizontalRule = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
                        if (albumHorizontalRule != null) albumHorizontalRule.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
                        if (albumHorizontalRule != null) albumHorizontalRule.setVisibility(View.GONE);
                        if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                    }
                    final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    final View yearHorizontalRule = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
                        if (yearHorizontalRule != null) yearHorizontalRule.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
                        if (yearHorizontalRule != null) yearHorizontalRule.setVisibility(View.GONE);
                        if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                    }
                    final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastHorizontalRule = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
                        if (shoutcastHorizontalRule != null) shoutcastHorizontalRule.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
                        if (shoutcastHorizontalRule != null) shoutcastHorizontalRule.setVisibility(View.GONE);
                        if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                    }
                    final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionHorizontalRule = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
                        if (descriptionHorizontalRule != null) descriptionHorizontalRule.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog has been laid out,
                            // restoring the offset saved in onSaveInstanceState.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                            return;
                        }
                    } else {
                        if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
                        if (descriptionHorizontalRule != null) descriptionHorizontalRule.setVisibility(View.GONE);
                        if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            // Live streams use StreamInfoTask2 unless their uri matches lastBadHtml, in which case
            // empty info is shown at once. Other tracks read tags: assets through AssetInfoTask,
            // everything else through StreamInfoTask. Both tag readers report to the same
            // callback.
            case 3:
                if (pendingItem != null) {
                    final AudioItem finalItem = pendingItem;
                    if (finalItem.type.isLiveStream()) {
                        if (isNewBadHtml(finalItem.uri)) {
                            pendingItem = finalItem;
                            StreamInfoTask2.LoadListener listener = new StreamInfoTask2.LoadListener() {
                                @Override
                                public void onLoaded(StreamInfo info) {
                                    showTrackInfo(finalItem, info);
                                }
                            };
                            StreamInfoTask2 task = new StreamInfoTask2(listener);
                            infoTask = task;
                            task.execute(finalItem.uri);
                            return;
                        } else {
                            showTrackInfo(finalItem, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = finalItem;
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // A failed tag read still opens the details dialog, showing only
                                // the title and description through the stream path.
                                if (info == null) {
                                    showTrackInfo(finalItem, StreamInfo.empty());
                                    return;
                                }
                                // A file's tags fill artist, album and year.
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(3);
                                trackInfoTitle = finalItem.title;
                                trackInfoShoutcast = "";
                                trackInfoAlbum = info.album;
                                trackInfoArtist = info.artist;
                                trackInfoYear = info.year;
                                trackInfoDescription = finalItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        // Asset uris are relative to the playlist folder. For example, folder
                        // "music" and uri "a.mp3" open "music/a.mp3".
                        if (finalItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            try {
                                String uri = finalItem.uri;
                                String assetsFolder = playlist != null ? playlist.folder : null;
                                if (assetsFolder != null && !"".equals(assetsFolder))
                                    uri = assetsFolder + "/" + uri;
                                AssetFileDescriptor info = getAssets().openFd(uri);
                                task.execute(info);
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                // The cleanup is posted, so removing the dialog and showing the
                                // error toast happen after the current dialog preparation returns.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Radio136569.this, getString(R.string.error_getting_track_info_from, finalItem.uri), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                                return;
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            infoTask = task;
                            task.execute(finalItem.uri);
                        }
                    }
                    return;
                } else {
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the MENU_ actions passed to requestPermissions by
     * handleStoragePermission, and permissionRequestType still holds the track position. Only a
     * grant of the first permission proceeds. The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MENU_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionRequestType = -1;
    }

    /**
     * When returning to an expandable playlist, the manager's status decides what happens. An
     * expanded list is expanded again, and a saved one is reloaded with the one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio136569_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MILLISECS_PER_DAY);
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
     * Marks that the activity is being recreated for a configuration change. See configChanging.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key onCreate reads back. The dialog's scroll offset is taken from the live view
     * only while the details dialog is showing, and otherwise the last stored value is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Runs on every return to the foreground. It binds the audio service once, registers the
     * receivers only if they are absent, and refreshes the control bar. The receivers go through
     * LocalBroadcastManager, so only broadcasts sent inside this app reach them.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindingStarted) {
            serviceBindingStarted = true;
            // BIND_AUTO_CREATE creates the service if it is not running. The START action and
            // stream player type travel in the binding intent.
            Intent intent = new Intent("com.mivorio.dev288282.app408032.audio.action.START")
                    .setClass(Radio136569.this, AudioService.class);
            intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev288282.app408032.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, broadcastFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev288282.app408032.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter("com.mivorio.dev288282.app408032.Radio136569.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev288282.app408032.Radio136569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev288282.app408032.Radio136569.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.mivorio.dev288282.app408032.Radio136569.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.mivorio.dev288282.app408032.Radio136569.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
        }

        refreshPlaybackUi();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless a save is already running, cancels
     * the cache task, unbinds and resets both binding flags so onStart binds again, unregisters
     * all three receivers and stops the timers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio136569_PlaylistManager.isSaving(this))
            savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindingStarted = false;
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
        stopBlinking();
        if (timeView != null) {
            timeView.removeCallbacks(progressUpdater);
        }

        // Dropping the cached title view makes the next refreshPlaybackUi rewrite the title, since
        // it sets the title only when this field is null.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * A primary color of -1 means the swatch offered none, so the control bar background keeps its
     * color. The text tint is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int colorOnPrimary, int colorOnAccent) {
        if (colorOnPrimary != -1) {
            toolbarColor = colorOnPrimary;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(colorOnAccent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Listens for the RINGTONE_SET and ERROR broadcasts of the ringtone service, registered in
     * onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev288282.app408032.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * "This playlist" means an equivalent list by Playlist.matches, not the same object. It is
     * false while the service is unbound or no playlist exists.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. onPrepareDialog uses it to decide
     * whether a live stream's metadata is fetched.
     */
    private boolean isNewBadHtml(String result) {
        return (result != null && !result.equals(lastBadHtml));
    }

    /**
     * The mode comes from the first source available: the local playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            AudioService playServ = audioService;
            if (playServ != null) return playServ.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Loaded and expanded playlists always start with repeat OFF, as the receiver below sets it.
     */
    private static Playlist.RepeatMode repeatModeDefault() {
        return Playlist.RepeatMode.OFF;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Only stops when the time view has been found. Forcing VISIBLE keeps a stop mid-blink from
     * leaving the time hidden.
     */
    private void stopBlinking() {
        if (blinker != null && timeView != null) {
            blinker.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the "listening to" text. The title is followed by artist, album and year in
     * parentheses, with missing parts left out, and remote items add their uri. For example, title
     * "News", no artist, album "Daily" gives "News (Daily)". A track without a title is described
     * by its uri alone.
     */
    private String describeNowPlaying(AudioItem item) {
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
                // Remote tracks add a space and their uri after the title. Local tracks show the
                // title only.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Mirrors the audio service's broadcasts in the control bar. Broadcasts are ignored unless the
     * service plays an equivalent list. The STATE extra must name a PlaybackState constant,
     * because valueOf throws for null or unknown names.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;
            if ("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateName = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.STATE");
                intent.getIntExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(playbackStateName)) {
                    // A new track is starting: the title is updated, the pause button is shown and
                    // the time and seek bar are reset to zero.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updateControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        // refreshPlaybackUi restarts the once-per-second updater that keeps the
                        // time moving.
                        refreshPlaybackUi();
                        updateControls(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updateControls(false);
                        startBlinking();
                        break;
                    // The seek bar is looked up here if missing. The title is cleared unless it
                    // already shows the no-track text.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControls(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so they show the new state.
                RecyclerView.Adapter delegate = recyclerView.getAdapter();
                if (delegate != null) delegate.notifyDataSetChanged();
            } else if ("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                            nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev288282.app408032.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Applies the shuffle mode to both the local and the service playlist and stores it under
     * PLAYLIST_MODE. commit writes synchronously. A null or empty message skips the toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        AudioService playServ = audioService;
        Playlist player = null;
        if (playServ != null) player = audioService.getPlaylist();
        if (player != null) {
            player.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Same pattern for repeat, stored under REPEAT_MODE. The service is told through setRepeatMode
     * rather than through its playlist field.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Shared by name with other audio screens in the app, so shuffle and repeat choices carry over
     * between them.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivorio.dev288282.app408032.AudioActivity", MODE_PRIVATE);
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Receives the playlist manager's results. Loaded and expanded lists replace the screen's
     * playlist and are handed to the service. A list that could not be loaded triggers an
     * expansion. Only an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean keepServicePlaying;
            String action = intent.getAction();

            if ("com.mivorio.dev288282.app408032.Radio136569.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null) {
                    Playlist player = audioService.getPlaylist();
                    // Whether the service keeps playing is decided against the old playlist,
                    // before it is replaced. A service with no list counts as free to take the new
                    // one.
                    keepServicePlaying = (player == null || player.matches(playlist));
                } else {
                    keepServicePlaying = false;
                }

                // Both modes are read before the swap. getPlaylistMode therefore returns the old
                // list's shuffle mode, which carries over to the new list.
                Playlist.RepeatMode repeatMode = repeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio136569_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptServicePlaylist(playlist);
                    updateAdapter();
                    // A freshly loaded list is written back through the manager. The expanded case
                    // skips this, because its expand request already asks for a save.
                    savePlaylist();
                    if (audioService != null) {
                        if (keepServicePlaying) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        }
                    }

                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev288282.app408032.Radio136569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev288282.app408032.Radio136569.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    Playlist player = audioService.getPlaylist();
                    keepServicePlaying = (player == null || player.matches(playlist));
                } else {
                    keepServicePlaying = false;
                }

                Playlist.RepeatMode repeatMode = repeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio136569_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptServicePlaylist(playlist);
                    updateAdapter();
                    if (audioService != null) {
                        if (keepServicePlaying) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        }
                    }
                }

                stopRefreshProgress();
            } else if ("com.mivorio.dev288282.app408032.Radio136569.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant, because valueOf throws
                // otherwise.
                String playlistStatusName = intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS");
                if (playlistStatusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatusName);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the playlist to the service, keeping the service's current track when it already plays this list
    private void adoptServicePlaylist(Playlist target) {
        // When the service holds a different but equivalent list object, the target's current
        // index is set to the service's current track. The source's own index is used if it points
        // at that track. Otherwise the target is searched by item, then by uri. A non-equivalent
        // service list leaves the service untouched.
        if (audioService != null && target != null) {
            Playlist source = audioService.getPlaylist();
            if (source != null) {
                Playlist.prepare();
                if (source != target) {
                    if (!source.matches(target)) {
                        return;
                    }
                    int index = source.getCurrentIndex();
                    // For example, if the source's index is 4 and its item 4 is the service's
                    // current item, index 4 is kept. If not, a track found at 2 in the target by
                    // uri gives index 2.
                    if (index == -1 || !AudioItem.areSame(source.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = target.indexOf(current);
                            if (index == -1) {
                                index = target.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (target.isValidIndex(index)) {
                        target.setCurrentIndex(index);
                    }
                }
                // The target copies the service's playback state, so its rows show playing or
                // paused.
                target.playbackState = audioService.getState();
            }
            audioService.setPlaylist(target);
            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. setAsRingtone receives only the
     * three handled types. Any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameResId);
    }

    /**
     * Records the text even when the view is missing, so the text is saved with the instance state
     * and restored later.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    /**
     * The fetch state is cleared at once, while the dialog work runs through the handler. A stream
     * with metadata gets its song title after two line separators, plus a status block of listener
     * counts and bitrate. Otherwise only the item title shows.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // The comparison with StreamInfo.empty() is by identity, so only that exact
                    // instance counts as no metadata.
                    if (info == null || info == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newLine + newLine + info.getSongTitle() : item.title;
                        // A non-zero status reads as online and zero as offline.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Second step of the ringtone flow. The request is stored first, so dialog callbacks and
     * onRequestPermissionsResult can read it. Without storage permission, an explanation dialog
     * may come before the system request. With the permission, the MENU_ action is mapped to a
     * RingtoneManager type and applied immediately.
     */
    private void handleStoragePermission(int requestCode, int requestType) {
        permissionRequestCode = requestCode;
        permissionRequestType = requestType;
        boolean canWriteExternal = ContextCompat.checkSelfPermission(Radio136569.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!canWriteExternal) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio136569.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field, which still holds the
                                // action stored above when the user confirms.
                                ActivityCompat.requestPermissions(Radio136569.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                                break;
                        }
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Radio136569.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            int ringtoneType;
            switch (requestCode) {
                case MENU_RINGTONE:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setAsRingtone(requestType, ringtoneType);
                    break;
                case MENU_NOTIFICATION_SOUND:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setAsRingtone(requestType, ringtoneType);
                    break;
                case MENU_ALARM_SOUND:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setAsRingtone(requestType, ringtoneType);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionRequestType = -1;
        }
    }

    /**
     * One listener serves both buttons, so it tells them apart by the button constant it receives.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onYesNoListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onYesNoListener)
                .setNegativeButton(android.R.string.cancel, onYesNoListener)
                .setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    /**
     * Hands a track to SetRingtoneService, after checking several conditions: external storage
     * must be mounted, the playlist must exist, the index must be valid and the track must not be
     * a live stream. The ringtone type also needs a phone radio. The service reports back through
     * the broadcasts SetRingtoneReceiver listens for.
     */
    private void setAsRingtone(int itemIndex, int ringtoneType) {
        Playlist playlist;
        AudioItem track = null;
        boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (externalStorageAvailable) {
            playlist = this.playlist;
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    track = playlist.getItem(itemIndex);
                }
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_ITEM", track);
                            intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Below API 23 the write-settings permission comes with installation. From API 23 it must be
     * granted on the system settings screen.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * First step of the ringtone flow. It stores the request and asks for confirmation. Confirming
     * opens the system write-settings screen for this package with request code 50, which
     * onActivityResult handles.
     */
    private void requestWriteSettingsPermission(int requestCode, int requestType) {
        permissionRequestCode = requestCode;
        permissionRequestType = requestType;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev288282.app408032"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                        break;
                    default:
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                        break;
                }
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionRequestType = -1;
            }
        });
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the manager service to load the saved JSON playlist with the given max age. The outcome
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long refreshDelayInMs) {
        Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio136569.PlaylistManager.action.LOAD").setClass(this, Radio136569_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio136569_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshDelayInMs);
        startService(intent);
    }

    /**
     * Gives the manager a bare playlist with this screen's path and modes. The manager then
     * expands it from the four resource arrays and saves it afterwards. The spinner runs until the
     * EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio136569.PlaylistManager.action.EXPAND").setClass(getApplicationContext(), Radio136569_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio136569.this);
        expander.path = "Radio136569/radio_playlist_408032_288282_136569";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio136569_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID", R.array.Radio136569_track_files);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio136569_track_titles);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio136569_track_descriptions);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio136569_track_types);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio136569_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist later, then scrolls back
     * to the saved row. A pending autoplay runs only when the service is bound. It plays if the
     * service is stopped, or paused on another list, so a list paused here is not restarted. The
     * markers are cleared either way.
     */
    private void updateAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Radio136569.this, Radio136569.this, Radio136569.this, playlist, R.layout.audio_list_row_radio136569));
        } else {
            PlaylistAdapter adaptee = (PlaylistAdapter) recyclerView.getAdapter();
            if (adaptee != null) adaptee.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist player = audioService.getPlaylist();
                boolean isPlaylistOf = playlist.matches(player);
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistOf))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist player = audioService.getPlaylist();
                boolean isPlaylistOf = playlist.matches(player);
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistOf))
                    playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, together with the
     * playlist's playback state and current index. updateAdapter reads the row back as listIndex.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    Playlist playlist = this.playlist;
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The intent carries only the file name, so the playlist is passed through the manager's
     * static setter before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio136569.PlaylistManager.action.SAVE").setClass(Radio136569.this, Radio136569_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio136569_playlist.json");
        Radio136569_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only a phone type of NONE, as on
     * devices with no phone radio, returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) return true;
        int phoneType = tm.getPhoneType();
        return phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before the options menu exists, the request is only recorded, and onCreateOptionsMenu starts
     * the spinner later.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressPending = false;
    }

    /**
     * Updates the control bar only while the bound service plays an equivalent list. The updater
     * is removed before it is reposted, so repeated calls keep a single once-per-second loop
     * rather than stacking several.
     */
    private void refreshPlaybackUi() {
        if (audioService == null)
            return;

        if (!isPlayingThisPlaylist()) return;

        if (audioService.hasTrack()) {
            if (trackTitleView == null)
                setTrackTitle(audioService.getNowPlayingText());
            int seekPos = audioService.getPosition();
            setTimeText(seekPos != -1 ? TimeFormatter.format(seekPos) : "0:00");
            if (audioService.isPlaying() && timeView != null) timeView.removeCallbacks(progressUpdater);
            if (audioService.isPlaying() && timeView != null) timeView.postDelayed(progressUpdater, 1000);
        } else {
            setTimeText("0:00");
        }
        updateControls(audioService.isPlaying());
    }

    private void setTimeText(String timeString) {
        if (timeView == null)
            timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) timeView.setText(timeString);
    }

    /**
     * The pause button shows only while playing an equivalent list, and play shows in every other
     * case. The stop button is not changed here.
     */
    private void updateControls(boolean runningOrPending) {
        boolean playing = runningOrPending && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The local current index moves first, even when nothing can play. Playback needs both an
     * adapter item at that index and a known service. If the connection has dropped, the play
     * intent is also used to bind again, and onServiceConnected refreshes the display. Clearing
     * trackTitleView makes that refresh rewrite the title.
     */
    private void playTrack(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(itemIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction()).setClass(this, audioService.getClass());
            intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", itemIndex);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindingStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else
                refreshPlaybackUi();
        }
    }

    /**
     * True only when a cache service is present, the path is non-empty and a file exists at the
     * cache path the service gives for it.
     */
    private static boolean isCachedFile(Radio136569 host, String path) {
        return host.cacheService != null && path != null && path.length() > 0
                && new File(host.cacheService.getCachedPath(path)).exists();
    }

    /**
     * Background pass over the playlist that reconciles cache records with files on disk and with
     * the service's playback state. It returns whether any record changed, and onPostExecute then
     * redraws the rows. host must be set before execute, and cancellation is checked once per row.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio136569 host;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean anythingChanged = false;
            boolean playServiceAll;
            boolean isTrackMatch;
            CacheItem cached;
            Playlist list = host.playlist;
            if (list != null && host.cacheService != null) {
                boolean online = NetworkState.isConnected();
                boolean inWiFi = NetworkState.isWifi();
                if (host.audioService != null) {
                    playServiceAll = host.playlist.matches(host.audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in, so no row
                    // matches the service's current track.
                    AudioItem serviceItem = playServiceAll ? host.audioService.getCurrentItem() : AudioItem.empty();
                    int listSize = host.playlist.size();
                    for (int i = 0; i < listSize; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            isTrackMatch = item.isSameAs(serviceItem);
                            if (host.cacheService.isTracked(itemUri)) {
                                cached = host.cacheService.getCacheItem(itemUri);
                                if (cached.downloaded) {
                                    // A downloaded record stays valid only while its file exists
                                    // at the cache path. Otherwise it is marked not downloaded.
                                    boolean valid = isCachedFile(host, cached.fileName);
                                    if (!valid) {
                                        AudioCacheService audioCacheService = host.cacheService;
                                        audioCacheService.setDownloaded(itemUri, false);
                                        anythingChanged = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean valid = isCachedFile(host, cached.fileName);
                                    if (valid) {
                                        host.cacheService.setDownloaded(itemUri, true);
                                    } else {
                                        host.cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    anythingChanged = true;
                                }
                                CacheItem.CacheState cacheState = cached.state;
                                // Queued downloads start only on Wi-Fi, and only for downloadable
                                // tracks that are not live streams.
                                if (inWiFi && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        host.cacheService.download(item.uri);
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A record still marked playing or streaming that is not the
                                    // service's current track is set to STOPPED.
                                    if (!playServiceAll || !isTrackMatch) {
                                        host.cacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        anythingChanged = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the live service, whether or not the cache already tracked it.
                            if (playServiceAll && isTrackMatch) {
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.cacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        host.cacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    anythingChanged = true;
                                } else if (host.audioService.isPaused()) {
                                    host.cacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    anythingChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service, only file existence is reconciled. The continue
                    // statements skip rows whose record needs no change, so anythingChanged stays
                    // false for them.
                    int listSize = host.playlist.size();
                    for (int i = 0; i < listSize; i++) {
                        if (isCancelled()) break;

                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (host.cacheService.isTracked(itemUri)) {
                                CacheItem cacheItem = host.cacheService.getCacheItem(itemUri);
                                if (cacheItem.downloaded) {
                                    boolean valid = isCachedFile(host, cacheItem.fileName);
                                    if (valid) {
                                        continue;
                                    } else {
                                        host.cacheService.setDownloaded(itemUri, false);
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean valid = isCachedFile(host, cacheItem.fileName);
                                    if (valid) {
                                        host.cacheService.setDownloaded(itemUri, true);
                                    } else {
                                        host.cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                anythingChanged = true;
                            }
                        }
                    }
                }
            } else if (host.playlist != null) {
                AudioCacheService service = host.cacheService;
            }
            return Boolean.valueOf(anythingChanged);
        }

        /**
         * A cancelled or unchanged pass leaves the list as it is. Otherwise all rows are redrawn
         * to show the new cache states.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean anyChanged = (Boolean) o;
            if (!isCancelled() && anyChanged && host.recyclerView != null) {
                RecyclerView.Adapter delegate = host.recyclerView.getAdapter();
                if (delegate != null) {
                    delegate.notifyDataSetChanged();
                }
            }
        }
    }
}
