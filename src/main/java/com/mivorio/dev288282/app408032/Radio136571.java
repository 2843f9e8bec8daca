/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives a
 * separately bound AudioService by sending it action intents while mirroring its state, position
 * and now-playing text from local broadcasts. The playlist is either built directly from resource
 * arrays or, when Playlist.isExpandable says so, obtained from Radio136571_PlaylistManager, which
 * loads, expands and saves a JSON file and answers with broadcasts handled by
 * PlaylistManagerReceiver; the list object itself is passed through that manager's static current
 * playlist. onStart binds the audio service and registers the three receivers, and onStop saves,
 * unbinds and unregisters them, so UI updates only arrive between those calls. Per-track context
 * menus add track info dialogs, sharing, cache downloads and ringtone setting, with a
 * settings-then-storage permission round trip tracked in pendingType and pendingIndex.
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
 * Serves as the click listener for the transport buttons and as the row-click and track-menu
 * listener of the PlaylistAdapter that refreshList creates, so adapter callbacks land in
 * onItemClick and onCreateTrackMenu here.
 */
public class Radio136571 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackMenuListener {

    /**
     * Holds a PlaylistAdapter once refreshList has run; several handlers cast its adapter to
     * PlaylistAdapter or call notifyDataSetChanged on it to redraw the play-state indicators.
     */
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Set only in onServiceConnected from the binder and null before the first connection, so
     * callers guard it with a null test or with isPlayingThisPlaylist.
     */
    private AudioService audioService;
    private CacheLoader cacheLoader;
    /**
     * Looked up lazily and dropped in onStop, so it is found again when the activity returns; the
     * receivers and progressUpdater tolerate it being null.
     */
    private SeekBar seekBar;
    /**
     * Found lazily by setTimeText; the blinker flips this view's visibility while playback is
     * paused, so code that stops blinking sets it back to VISIBLE.
     */
    private TextView timeView;
    /**
     * Cached by setTrackTitle and cleared in onStop and playTrack; syncPlayerUi only re-reads the
     * now-playing text while this is null.
     */
    private TextView trackTitleView;
    /**
     * -1 means not yet chosen; onCreate replaces it with AppNames.getDefaultId, and the share
     * actions use it to name the app when there is no track text.
     */
    int appNameId = -1;
    /**
     * Sound type code (1 ringtone, 2 notification, 3 alarm) waiting on a permission step; -1 means
     * nothing pending. It survives the trip through the system write-settings screen and is reset
     * after every permission result.
     */
    private int pendingType = -1;
    /**
     * Track position that pendingType applies to; onRequestPermissionsResult passes it to
     * setRingtone, and it is cleared together with pendingType.
     */
    private int pendingIndex = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Assigned only by cacheConnection; while it is null the download and delete actions fall back
     * to sending intents to AudioCacheService instead of calling it.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text passed to setTrackTitle; saved with the instance state, shown again in onCreate,
     * and compared with the no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    /**
     * Keeps the refresh menu item; onCreateOptionsMenu removes the item when this is false. Set
     * true for expandable playlists and carried across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Replaced by applyColor in onCreate when the toolbar theme attribute resolves; if it does
     * not, applyColor keeps this value.
     */
    private int themeColor = -536870913;
    /**
     * Derived from themeColor by applyColor through the themed toolbar context.
     */
    private int accentColor = -536870913;
    /**
     * Set by onToolbarSwatchReady and used as the background of the controls layout.
     */
    private int swatchColor;
    /**
     * True between onServiceConnected and unbinding in onStop or a service disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared in onStop, so onStart does not issue a second
     * bind while the first connection is still pending.
     */
    private boolean serviceBinding = false;
    /**
     * Gates the ringtone entry in onCreateTrackMenu and its handler in onContextItemSelected; the
     * notification and alarm flags below work the same way, and share is the only one initialised
     * to true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private static boolean sFirstRun = true;
    /**
     * Phase of the blink cycle, flipped on each blinker tick.
     */
    private boolean blinkOn = false;
    /**
     * Bound to the looper of the thread that constructs the activity, the main thread, so track
     * info results posted through it update views and dialogs there.
     */
    private final Handler handler = new Handler();
    /**
     * Root view of the track info dialog (id 2); filled in onPrepareDialog and read in
     * onSaveInstanceState for its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text, saved with the instance state and reapplied when the
     * dialog is prepared; reset to 0 whenever new info arrives.
     */
    int trackInfoScrollY;
    /**
     * These trackInfo strings are the content of dialog 2; a null or empty field hides its
     * section, and all of them are saved and restored so a recreated activity shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched for dialog 3; restored after recreation so the fetch can
     * start again, and its presence makes onCreate load the playlist with a zero max age.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; cancelled when the progress dialog is cancelled and nulled when a
     * result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Live stream URI that isNotLastBad compares against; when an item's URI equals it, no stream
     * fetch is started and empty info is shown.
     */
    volatile String lastBadUrl;
    /**
     * Chosen by Playlist.isExpandable from the track types and files arrays; true routes the list
     * through the playlist manager service, false builds it directly in onCreate. It also decides
     * whether onStop saves and onRestart reloads.
     */
    private boolean expandable;
    /**
     * autoPlayTrack comes from the AutoPlayTrack extra on a fresh start and is consumed once, by
     * whichever of onServiceConnected and refreshList first sees both service and playlist; -1
     * means none.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * Set when the system retains a non-configuration instance and cleared in onPause.
     */
    private boolean retaining;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private Playlist playlist;
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Refresh menu item whose action view is expanded as a progress indicator; null before the
     * menu exists or when refresh is removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a startProgress call made before refreshItem existed, so onCreateOptionsMenu can
     * start the indicator then. It is saved with the instance state, so a rotation during
     * expansion keeps the indicator.
     */
    private boolean startProgressWhenReady;
    /**
     * True while dialog 2 should be visible; set when new info arrives and cleared by the dialog's
     * OK button or cancel.
     */
    boolean showingTrackInfo;
    /**
     * One Toast reused by showToast, so quickly repeated mode changes replace the text rather than
     * queue several toasts.
     */
    private Toast toast = null;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio136571_activity_title);
    }

    /**
     * Lowercases the literal and appends a suffix, giving "radio_event".
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Inflates audio_main; onCreate expects it to hold the music_controls stub, the recycler and
     * the ad layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Receiver to detect state changes in the media player
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are dropped unless the service is playing this activity's playlist, so
            // playback of another list never changes these controls.
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }
            // The STATE extra carries an AudioService.PlaybackState name; valueOf rejects a null
            // or unknown name with an exception.
            if ("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.STATE");
                intent.getIntExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);

                switch (state) {
                    // A new track is loading: the title is taken from the service, the pause
                    // button shown, blinking stopped with the time forced visible, and the
                    // position reset to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            // Set blink time to "on"
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        // The bar may have been cleared in onStop, so it is looked up again before
                        // being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            // Set blink time to "on"
                            timeView.setVisibility(View.VISIBLE);
                        }
                        // Example: with statusText "Station A" the title becomes empty; when it
                        // already equals the no_track string it is left as is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // syncPlayerUi restarts the once-per-second progressUpdater and refreshes
                        // the time text.
                        syncPlayerUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            // Set blink time to "on"
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused keeps the position on screen but makes it flash through the blinker.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Refresh the list so that it reflects the new state
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Null or empty text becomes the no_track string. Non-empty text that arrives
                // while the service is stopped is blanked unless the title already shows no_track;
                // for example, stopped with statusText "Station A" and text "Song" gives "".
                String title;
                title = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.NOW_PLAYING_TEXT");
                if (title != null && title.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes need no handling here
            } else if ("com.mivorio.dev288282.app408032.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title; a missing message leaves the title
                // unchanged.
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
     * Reconciles the cache service's per-item records with the files on disk and with the player's
     * state off the main thread, and returns whether any record changed so onPostExecute can
     * redraw the list. The activity field is dereferenced without a check, so it must be assigned
     * before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio136571 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Any status change sets this; it becomes the boxed result.
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Network state is sampled once for the whole pass.
                boolean isWifi = NetworkState.isWifi();
                boolean isConnected = NetworkState.isConnected();
                // With a player bound, the pass also marks the current item's playing state;
                // without one it only repairs the downloaded flags.
                if (activity.audioService != null) {
                    boolean isThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

                    // currentItem only matters when isThisPlaylist is true, because both later
                    // tests that use isThisItem also test isThisPlaylist.
                    AudioItem currentItem = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // The loop exits early once the task is cancelled, as onStop does.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            boolean isThisItem = item.isSameAs(currentItem);
                            // Untracked items skip the download repair and queue steps but can
                            // still receive a playing state below.
                            if (activity.audioCacheService.isTracked(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);
                                // A pinned item whose file can't be confirmed is marked not
                                // downloaded.
                                if (cacheItem.downloaded) {
                                    // Example: an item flagged downloaded whose cached file is
                                    // gone has its flag cleared and counts as a change; if the
                                    // file still exists nothing changes.
                                    boolean isDownloaded = loadCachedStatus(isWifi, activity, cacheItem);
                                    if (!isDownloaded) {
                                        activity.audioCacheService.setDownloaded(fileName, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = loadCachedStatus(isWifi, activity, cacheItem);
                                    if (isCached) {
                                        activity.audioCacheService.setDownloaded(fileName, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are sent to download again only while connected,
                                // and only when downloadable and not a live stream.
                                if (isConnected && state == CacheItem.CacheState.QUEUED) {
                                    // Queue download if the item is cacheable and not live
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    if (!isThisPlaylist || !isThisItem) {
                                        activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // Past this point only the player's current item of this list is
                            // handled.
                            if (!isThisPlaylist || !isThisItem) {
                                continue;
                            }
                            CacheItem.CacheState newState;
                            // Example: the player is paused on this list's third item, so that
                            // item's state becomes PAUSED and changed is set; if the player is
                            // neither playing nor paused the item keeps its state.
                            if (activity.audioService.isPlaying()) {
                                newState = activity.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING;
                            } else if (activity.audioService.isPaused()) {
                                newState = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            activity.audioCacheService.setStatus(fileName, newState);
                            changed = true;
                        }
                    }
                } else {
                    // Without a player only the downloaded-flag repair runs, by the same rules as
                    // above.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String fileName = item.uri;
                        if (activity.audioCacheService.isTracked(fileName)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);
                            if (cacheItem.downloaded) {
                                boolean isDownloaded = loadCachedStatus(isWifi, activity, cacheItem);
                                if (!isDownloaded) {
                                    activity.audioCacheService.setDownloaded(fileName, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isCached = loadCachedStatus(isWifi, activity, cacheItem);
                                if (isCached) {
                                    activity.audioCacheService.setDownloaded(fileName, true);
                                } else {
                                    activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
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
        protected void onPostExecute(Object result) {
            // A cancelled task leaves the list alone; any change triggers a full adapter redraw.
            boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recycler != null) {
                        RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Replies from the playlist manager service: LOADED and EXPANDED install its current
            // playlist, NOT_LOADED falls back to expanding, and ERROR may end the progress
            // indicator.
            String action = intent.getAction();

            if ("com.mivorio.dev288282.app408032.Radio136571.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, because afterwards matches would compare
                // against the new list. True when the service has no playlist yet or plays a list
                // matching the old one.
                boolean wasThisPlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                // Repeat is reset to OFF while shuffle comes from getShuffleMode, which still
                // reads the old list here.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The list arrives through the manager's static current playlist; null leaves the
                // activity's list unchanged.
                Playlist newPlaylist = Radio136571_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs before refreshList so the new list already carries the player's current
                    // index and playback state when the rows are drawn.
                    syncServicePlaylist(playlist);

                    refreshList();
                    // Writes the loaded list back through the manager, which also sets it as the
                    // manager's current playlist.
                    savePlaylistToFile();

                    if (wasThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    }

                    syncPlayerUi();
                    // The blinker is restarted when the player is paused on this list, as
                    // onServiceConnected also does.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev288282.app408032.Radio136571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: the list is rebuilt from resources, which also starts the
                // progress indicator.
                expandPlaylist();
            } else if ("com.mivorio.dev288282.app408032.Radio136571.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Mirrors the LOADED branch but does not save, since the expand request already
                // asks the manager to save after expanding.
                boolean wasThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio136571_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (wasThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    }
                }

                // Runs even when no list arrived, so the indicator always stops on this reply.
                stopProgress();
            } else if ("com.mivorio.dev288282.app408032.Radio136571.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev288282.app408032.Radio136571.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra holds a PlaylistStatus name; only ERROR_EXPANDING ends the
                // progress indicator, and loading and saving errors are ignored here.
                String name = intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS");
                if (name != null) {

                    PlaylistStatus status = PlaylistStatus.valueOf(name);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the current track if the service plays the same list
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service and a list.
        if (audioService != null && newPlaylist != null) {
            Playlist playerPlaylist = audioService.getPlaylist();
            // When the service holds no list, the new list is handed over as is, without copying
            // an index or a state.
            if (playerPlaylist != null) {
                Playlist.prepare();
                // The same instance only needs its playback state refreshed. A different instance
                // replaces the service's list only when it matches; a non-matching list returns
                // here and the service keeps its own.
                if (playerPlaylist != newPlaylist) {
                    if (!playerPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service list's index is trusted only if the item there is still the
                    // service's current item; otherwise that item is searched in the new list,
                    // first as an object, then by URI. Example: index 4 now holds another item and
                    // the current item sits at 2 in the new list, so 2 is used.
                    int index = playerPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(playerPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own index in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the player's state so the rows show playing or paused correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
        }
    }

    /**
     * True only with a bound cache service, a non-empty file name and an existing file at the
     * cached path.
     */
    private static boolean loadCachedStatus(boolean isWifi, Radio136571 activity, CacheItem cacheItem) {
        // The checks run in order, so getCachedPath is only reached with a bound service and a
        // non-empty file name.
        return activity.audioCacheService != null
                && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                && (new File(activity.audioCacheService.getCachedPath(cacheItem.fileName))).exists();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio136571_activity_title);

        // The controls stub is inflated with radio_controls; NO_ID leaves the inflated root with
        // the id given in that layout, and the stub is hidden if inflation yields nothing.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Listeners are wired here; the play and pause lookups are repeated lazily in
        // updatePlayPauseButtons.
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


        // The recycler is required: it is used without a null check.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppNames.getDefaultId(this);
        }

        // Restoring state; the title is shown again at once, so the controls show the last status
        // before the service reconnects.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys must match those written in onSaveInstanceState.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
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

            // Restores a progress request that onCreateOptionsMenu applies once the refresh item
            // exists.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // The autoplay extra is read only on a fresh start, so recreation does not replay it; -1
        // means no autoplay.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If a load or expansion is already running, no new request is sent and this instance
        // waits for the manager's reply broadcast instead.
        if (Radio136571_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // expandable is recomputed only on a fresh start; after recreation the saved value
                // is kept.
                expandable = Playlist.isExpandable(Radio136571.this,
                        R.array.Radio136571_track_types, R.array.Radio136571_track_files);
                needRefreshAction = expandable;
            }

            // startProgress only records the request while the menu does not exist yet.
            if (Radio136571_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        } else {
            expandable = Playlist.isExpandable(Radio136571.this,
                    R.array.Radio136571_track_types,
                    R.array.Radio136571_track_files);
            if (expandable) {
                needRefreshAction = true;

                // The max age is 0 while the track info dialog is showing or pending, otherwise
                // one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
                loadPlaylist(showingTrackInfo || pendingItem != null ? 0 : (24 * 60 * 60 * 1000L));
            } else {
                // Non-expandable lists are built synchronously from the four resource arrays. On a
                // fresh start both playlist and audioService are still null here, so
                // getShuffleMode yields SEQUENTIAL.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio136571/radio_playlist_408032_288282_136571";

                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Radio136571_track_files, R.array.Radio136571_track_titles,
                        R.array.Radio136571_track_descriptions, R.array.Radio136571_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                refreshList();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes applyColor take its color from the toolbar theme.
        applyColor(-1);
    }

    /**
     * Asks the manager service to load the saved JSON file; the answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which is only received between onStart and
     * onStop.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio136571.PlaylistManager.action.LOAD",
                null,
                this, Radio136571_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio136571_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Refreshed on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if needed; serviceBinding keeps a second bind from
        // being issued while this one is pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev288282.app408032.audio.action.START",
                    null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // them, so each start registers them once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app408032.Radio136571.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio136571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio136571.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio136571.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio136571.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Takes effect only when audioService is set; onServiceConnected calls it again after
        // binding.
        syncPlayerUi();
    }

    private void syncPlayerUi() {
        // Leaves the controls alone unless the service is playing this list.
        if (audioService != null && isPlayingThisPlaylist()) {

            if (audioService.hasTrack()) {
                // The title is re-read only when the cached title view was dropped, as onStop and
                // playTrack do.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                // A position of -1 is shown as 0:00.
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying() && timeView != null) {
                    // Removing before posting keeps repeated calls from stacking several
                    // one-second loops.
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Example: while the service plays a different list, visible is false, so play is shown
        // and pause hidden even though audio is running.
        boolean visible = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding.
        if (expandable && !Radio136571_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again; audioService keeps its last
        // reference.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // The time view is made visible so the next start does not begin in the hidden blink
        // phase.
        if (blinker != null) {
            blinker.stop();
        }
        if (timeView != null) {
            timeView.setVisibility(View.VISIBLE);
            timeView.removeCallbacks(progressUpdater);
        }
        // Cached views are dropped and looked up again on demand.
        trackTitleView = null;
        seekBar = null;

        // Also clears a deferred progress request.
        stopProgress();
    }

    /**
     * The list is handed to the manager through its static setter before the SAVE intent is
     * started, so the service saves this instance.
     */
    private void savePlaylistToFile() {
        // Save playlist to file
        Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio136571.PlaylistManager.action.SAVE",
                null,
                this, Radio136571_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio136571_playlist.json");
        Radio136571_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service; the checks below allow for get
            // returning null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            syncPlayerUi();
            // A player already paused on this list resumes the blinking display.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist playing = audioService.getPlaylist();
                // If the service holds no list it receives this one without autostart; if it holds
                // a matching list, the activity adopts the service's instance so both share index
                // and state; a different non-empty list is left untouched.
                if (playing == null || playing.size() == 0 || playlist.matches(playing)) {
                    if (playing == null || playing.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        audioService.setAutoStart(false);
                    } else {
                        playlist = playing;
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        audioService.setAutoStart(false);
                        // Same playlist: adopt the instance held by the service
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playing);
                        }
                    }
                }
                // A pending autoplay track is played once and then cleared.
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
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays set.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // On connect the service first switches to the shared cache file, then loads this
            // activity's own cache file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadFile("Radio136571_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag and the loader reference; audioCacheService keeps its value.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Each tick shows the time view when blinkOn is true and hides it otherwise, then flips the
     * flag; callers that stop the blinker make the view visible themselves.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                if (blinkOn) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Updates the position and reposts itself after one second only while the service is playing,
     * so the loop ends by itself on pause or stop. It posts through the seek bar when one exists
     * and through the time view otherwise.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Looks the view up on first use; does nothing when the layout lacks time_current.
     */
    private void setTimeText(String time) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(time);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.play:
                // Play switches the service to this list and starts it at this list's current
                // index, or 0 without a list, even if the service was playing another list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
                    startService(intent);

                    // Logs a Play event; the two calls before it only compute strings.
                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio136571");
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    // Pause and stop go through startService with the service's own action strings
                    // rather than direct method calls.
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.prev:
                // While the service plays this list it changes track itself; otherwise only this
                // list's current index moves and the rows are redrawn, so the next play starts
                // there.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);

                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Toggles between SEQUENTIAL and SHUFFLE, storing the choice and showing a toast.
            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat: {

                // Cycles OFF, ONE_TRACK, ALL_TRACKS, OFF. Without a list the cycle starts from
                // OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            }
        }
    }

    /**
     * Applies the mode to the service and to this list, stores it under REPEAT_MODE with a
     * synchronous commit, and shows the message unless it is null or empty, as it is for menu
     * choices.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSettings();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates both this list and the service's list, which can be a different instance, then
     * stores the mode under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist playerPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getSettings();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Mode 0 is MODE_PRIVATE.
     */
    private SharedPreferences getSettings() {
        return getSharedPreferences("com.mivorio.dev288282.app408032.AudioActivity", 0);
    }

    /**
     * Precedence: this list's mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Reuses one Toast, setting its text each time; null or empty messages are ignored.
     */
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
     * The same listener receives both the OK and the Cancel button, so callers switch on the
     * button id, as both callers do; dismissing with back or an outside touch calls
     * cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener positiveListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The list's index is set first so the service receives the list pointing at the chosen track.
     * Nothing is sent when there is no adapter, no item at that position or no service.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Dropping the cached title view makes syncPlayerUi pull the new now-playing text.
            trackTitleView = null;

            // If the service is not bound yet, the play intent is also used to bind; otherwise the
            // controls are synced at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlayerUi();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is enabled the share action is always shown in the toolbar; otherwise it is
        // removed.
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

        // The refresh item is kept only for lists that need it; a progress request made before the
        // menu existed is applied now that refreshItem is set.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Non-expandable lists stop after the superclass call. For expandable ones the ad is
        // refreshed and the manager's status decides: EXPANDED triggers a new expansion, SAVED a
        // reload with a one-day max age, and any other status nothing.
        if (expandable) {
            AdManager.refresh();
        } else {
            return;
        }

        PlaylistStatus status = Radio136571_PlaylistManager.getStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(24 * 60 * 60 * 1000L);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position and a playback snapshot are saved each time the activity pauses.
        saveListState();
        retaining = false;
    }

    private void saveListState() {
        if (layoutManager == null) {
            return;
        }
        // First fully visible row; NO_POSITION, for example with an empty list, is stored as 0.
        // refreshList reads it back as listIndex.
        int firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstItemIndex == RecyclerView.NO_POSITION) {
            firstItemIndex = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstItemIndex);
                // The playback state name and current index are saved only when a list exists.
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // pendingItem is stored only when set; on restore the missing key yields null.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is showing with its view; otherwise
        // the key is not written and onCreate restores 0.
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
        outState.putBoolean("PlaylistIsExpandable", expandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Must equal the request code used in requestWriteSettings.
        final int REQUEST_CODE_WRITE_SETTINGS = 50;

        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                // Granted: the stored sound request continues with the storage permission check.
                // Refused: the request is dropped.
                if (canWriteSettings()) {
                    int type = pendingType;
                    int index = pendingIndex;
                    if (type != -1 && index != -1) {
                        setSoundWithPermission(type, index);
                    }
                } else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types that setSoundWithPermission passes to
        // requestPermissions; a grant continues with pendingIndex, while a denial or empty result
        // does nothing.
        switch (requestCode) {
            case 1:
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission denied
                    break;
                }
                setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission denied
                    break;
                }
                setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission denied
                    break;
                }
                setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are cleared after every result, including other request codes.
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that state is being retained across a configuration change; onPause clears it.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows the track info view and dialog 3 the indeterminate progress shown while
        // fetching; each is created once and refilled by onPrepareDialog on every showDialog.
        final Dialog dialog;

        switch(id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // OK and cancel both clear showingTrackInfo, which is saved with the instance
                // state.
                dialog = new AlertDialog.Builder(this)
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
                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the fetch and removes the dialog, so the next
                        // showDialog(3) builds it again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Null counts as bad. Example: with lastBadUrl null, any non-null URI passes.
     */
    private boolean isNotLastBad(String html) {
        return html != null && !html.equals(lastBadUrl);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2: {

                // Nothing is filled unless the dialog is meant to show and its view was inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title falls back to the track_has_no_title string.
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // Each of the following sections shows its heading, divider line and text only
                // when its string is non-empty, and hides all three otherwise.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // Holds the stream statistics built by showTrackInfo; file-tag results set it to
                // an empty string, which hides the section.
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out,
                        // restoring trackInfoScrollY, which is 0 for fresh info.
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
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case 3: {
                // Dialog 3 starts a fetch for pendingItem each time it is prepared.
                final AudioItem item = pendingItem;
                // Without a pending item, for example after a fetch finished, the dialog is
                // removed through a post instead of during preparation.
                if (item == null) {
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

                // Files get tag info through a TrackInfoCallback; live streams get server
                // statistics in the else branch.
                if (!item.type.isLiveStream()) {
                    pendingItem = item;
                    final String url = item.uri;
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // A null result falls back to the stream path with empty info, which
                            // shows only the title and description.
                            if (info == null) {
                                showTrackInfo(item, StreamInfo.empty());
                                return;
                            }
                            // A file's tags fill artist, album and year.
                            trackInfoTask = null;
                            pendingItem = null;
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
                    };
                    // Assets are opened by file descriptor, with the playlist folder prefixed when
                    // set: folder "radio" and URI "a.mp3" give "radio/a.mp3". An IOException
                    // clears the fetch state and posts removal of the dialog with an error toast.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = url;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(fileName);
                            assetTask.execute(descriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Radio136571.this, getString(R.string.error_fetching_track_info, url),
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Other non-live items are read through StreamInfoTask with their URI.
                        StreamInfoTask remoteTask = new StreamInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(url);
                    }
                } else {
                    // Live streams fetch statistics unless the URI equals lastBadUrl, in which
                    // case empty info is shown at once.
                    if (isNotLastBad(item.uri)) {
                        final String url = item.uri;
                        pendingItem = item;
                        StreamInfoTask2.LoadListener listener = new StreamInfoTask2.LoadListener() {
                            @Override
                            public void onLoaded(StreamInfo info) {
                                trackInfoTask = null;
                                pendingItem = null;
                                showTrackInfo(item, info);
                            }
                        };
                        StreamInfoTask2 streamTask = new StreamInfoTask2(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(url);
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                }
                break;
            }
        }

    }

    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Fetch state is cleared at once; the dialog work is posted to the main-thread handler.
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String message;
                    // The empty sentinel is compared by identity, so only the instance returned by
                    // StreamInfo.empty counts as no info.
                    if (info != null && info != StreamInfo.empty()) {
                        String delim = System.getProperty("line.separator");
                        // Example: item title "Station" and song "Tune" give "Station", two line
                        // separators, then "Tune"; an empty song title leaves just "Station".
                        trackInfoTitle = info.getSongTitle().length() > 0
                                ? item.title + delim + delim + info.getSongTitle()
                                : item.title;

                        // A non-zero status reads as online.
                        String statusString = info.status != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);

                        // Five lines joined by the line separator: status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate.
                        message = statusString + delim +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + delim +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + delim +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + delim +
                                getString(R.string.metadata_bitrate, info.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                        message = "";
                    }
                    trackInfoShoutcast = message;
                    // Tag fields are cleared so values from a previous file do not show for a
                    // stream.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNotLastBad(item.uri);
                }
            });
        }
    }

    private boolean isPlayingThisPlaylist() {
        Playlist playerPlaylist =
                audioService != null ? audioService.getPlaylist() : null;
        // Needs a bound service and a list; whether the lists match is decided by
        // Playlist.matches.
        return audioService != null
                && playlist != null
                && playlist.matches(playerPlaylist);
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when the view is missing, so the text still reaches the saved
        // instance state.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id carries the track position, as onCreateTrackMenu passes it to menu.add, and
        // the group id selects the action. An id of -1 goes to the superclass.
        int order = item.getItemId();
        if (order == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            case 1: // Ringtone
                // Sound entries act only when enabled; on API 23 and later without write-settings
                // access the user is asked first and the request is kept pending.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, order);
                    } else {
                        requestWriteSettings(1, order);
                    }
                }
                return true;
            case 2: // Notification Sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, order);
                    } else {
                        requestWriteSettings(2, order);
                    }
                }
                return true;
            case 3: // Alarm Sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, order);
                    } else {
                        requestWriteSettings(3, order);
                    }
                }
                return true;
            case 4: // Share
                // Sharing sends a plain-text ACTION_SEND with the formatted track text, or shows
                // an error toast when the list or item is missing.
                if (shareEnabled) {
                    String message;
                    Intent intent;
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(order);
                        if (playlistItem != null) {
                            message = formatNowPlaying(playlistItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppNames.getName(this, appNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            intent = null;

                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        intent = null;
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            case 6: // Track info
                // Storing the track and showing dialog 3 is enough, since onPrepareDialog starts
                // the fetch.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(order);
                    if (track != null) {
                        track.type.isLiveStream();
                        pendingItem = track;
                        showDialog(3);
                    }
                }
                return true;
            case 11: // Queue download and play
                if (playlist != null) {
                    AudioItem track = playlist.getItem(order);
                    // Queue download and play: a play intent for this track is wrapped in a
                    // PendingIntent and handed to the cache service with the download, carrying
                    // the playlist id, the manager's action prefix, the title and a second
                    // PendingIntent that reloads the playlist file.
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Separate request codes from IdGenerator keep the two PendingIntents
                        // distinct.
                        int id = IdGenerator.next();
                        Playlist list = playlist;
                        String title = track.title;
                        Intent intent = new Intent("com.mivorio.dev288282.app408032.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", order);
                        intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
                        if (list != null) {
                            intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_ID", list.id);
                        }
                        intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio136571_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev288282.app408032.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio136571_PlaylistManager.createLoadIntent(
                                this, "Radio136571_playlist.json");
                        intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, id, intent, 0);

                        if (service != null) {
                            // With the cache service bound, the download is enqueued directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY true carries the same
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(track.uri, false, true, service);
                            } else {
                                Intent i = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", track.uri);
                                i.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", true);
                                i.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY_INTENT", service);
                                startService(i);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        buildEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio136571");
                        return true;
                    }
                }
                return true;
            case 12: // Download to cache
                if (playlist != null) {
                    AudioItem track = playlist.getItem(order);
                    // Download only, so AUTOPLAY is false when the request goes through an intent.
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri);
                        } else {
                            Intent i = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", track.uri);
                            i.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", false);
                            startService(i);
                        }
                        return true;
                    }
                }
                return true;
            case 13: // Cancel download
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(order);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
                return true;
            // Both ids play the track and log a Play event.
            case 14:
            case 15: // Play track
                playTrack(order);
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio136571");
                return true;
            case 16: // Pause
                // Pause and stop act only when the service plays this list and the position is
                // valid; the position itself is not sent.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(order)) {
                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    audioService.setAutoStart(false);
                    Intent i = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(i);
                    return true;
                }
                return true;
            case 17: // Stop
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(order)) {
                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    audioService.setAutoStart(false);
                    Intent i = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(i);
                    return true;
                }
                return true;
            case 18: // Reset progress
                // When this list is playing, playback is stopped first, then the stored progress
                // for the item's URI is reset to 0 and the rows redrawn; for another list only the
                // progress is reset, which needs the cache service.
                if (audioService != null && playlist != null) {
                    boolean emitEvent = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(order)) {
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(order), 0);
                        }
                        emitEvent = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(order), 0);
                        emitEvent = true;
                    }
                    if (emitEvent) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19: // Delete from storage
                // Deletes the cached file directly or through a DELETE intent.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(order);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(track.uri);
                        } else {
                            Intent i = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", track.uri);
                            startService(i);
                        }
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds "title (album, artist, year)" skipping missing parts, appends the URI for remote
     * items, uses the URI alone when there is no title, and wraps the result in listening_to.
     * Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)".
     */
    private String formatNowPlaying(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title.concat(", ").concat(year);
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title = title.concat(", ").concat(year);
                        }
                    } else {
                        if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                message = title;
                if (item.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                message = item.uri;
            }
        }
        message = getString(R.string.listening_to, message);
        return message;
    }

    private void requestWriteSettings(int type, int index) {
        // Must equal the request code checked in onActivityResult.
        final int REQUEST_CODE_WRITE_SETTINGS = 50;

        // The request is stored before the dialog so onActivityResult can continue it; Cancel or
        // dismissal clears it.
        pendingType = type;
        pendingIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen where the user grants this package
                                // write-settings access; the result comes back to
                                // onActivityResult.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev288282.app408032"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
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
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Before API 23 write-settings access needs no runtime grant.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private void setSoundWithPermission(int type, int index) {
        // Stores the request for the permission callback, then checks WRITE_EXTERNAL_STORAGE: a
        // rationale dialog is shown when the system suggests one, otherwise the permission is
        // requested at once, with the sound type as request code.
        pendingType = type;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio136571.this,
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
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Already granted: type 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to
            // TYPE_ALARM, and the pending request is cleared.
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

    private void setRingtone(int index, int type) {
        // Checks run in order, each failure showing a toast: mounted external storage, a list, a
        // valid item, not a live stream, and a phone radio when setting a ringtone. The work
        // itself is done by SetRingtoneService.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist != null && playlist.isValidIndex(index) ? playlist.getItem(index) : null;

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony()) {
            if (type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                return;
            }
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        // The item, the playlist folder and the RingtoneManager type travel as extras.
        intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    private String getSoundTypeName(int type) {
        // Only the three RingtoneManager types are accepted; any other value throws.
        int nameResId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameResId);
    }

    private boolean hasTelephony() {
        // Defaults to true when the telephony service is unavailable; only PHONE_TYPE_NONE counts
        // as no telephony.
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    private void expandPlaylist() {
        // Uses the application context for the service intent.
        Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio136571.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(), Radio136571_PlaylistManager.class);
        // The manager's current playlist is seeded with a list built from path, source, modes and
        // owner only; the resource array ids tell the manager how to fill it, and the reply
        // arrives as PLAYLIST_EXPANDED or ERROR.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio136571/radio_playlist_408032_288282_136571";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio136571_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio136571_track_files);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio136571_track_titles);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio136571_track_descriptions);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio136571_track_types);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio136571_playlist.json");
        // Asks the manager to save the expanded list, which is why the EXPANDED handler does not
        // save.
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shows the refresh indicator now, or once the menu exists.
        startProgress();
    }

    private void refreshList() {
        // The adapter is created once with this activity's row layout; later calls only swap in
        // the current list.
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            int layoutId = R.layout.audio_list_row_radio136571;
            recycler.setAdapter(new PlaylistAdapter(Radio136571.this, this, this, playlist, layoutId));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll position comes from listIndex saved by saveListState, 0 if none.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int scrollPos = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPos);
            }
        }

        // Autoplay from refreshList starts only when the service is stopped, or is paused on a
        // different list, so it never interrupts this list's own paused or playing track.
        if (playlist != null && audioService != null) {
            // autoPlayTrack is cleared whether or not playback started, so it fires at most once.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing pending: returns without touching the flags.
                return;
            }
            autoPlayPending = false;
        }
    }

    private void applyColor(int color) {
        // -1 takes the toolbar theme's text color; if the theme attribute is missing, themeColor
        // keeps its previous value.
        if (color == -1) {
            int layoutResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (layoutResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, layoutResId));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        // The accent defaults to themeColor and is replaced by the theme's accent when the
        // attribute resolves.
        accentColor = themeColor;
        int layoutResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (layoutResId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, layoutResId), themeColor);
        }
        // The play, pause and stop icons are tinted with SRC_IN, and the title and time texts
        // colored, all with themeColor.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(themeColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int themeColor, int titleTextColor) {
        // -1 means no swatch color, leaving the background unchanged; the title text color is then
        // applied, where -1 again means the theme's text color.
        if (themeColor != -1) {
            swatchColor = themeColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(swatchColor);
            }
        }
        applyColor(titleTextColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // One static checker is shared by all instances.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items left unconsumed go to the superclass, whose answer is returned.
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Always answers with a no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                consumed = true;
                break;
            case R.id.shuffle_mode_on:
            {
                // Shuffle items change the mode without a toast and are still passed on to the
                // superclass.
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                consumed = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                consumed = false;
                break;
            }
            case R.id.repeat_mode_off:
                // Repeat items are consumed only when a list exists; otherwise the superclass sees
                // them.
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    consumed = true;
                }
                break;
            case R.id.refresh:
                // Saving the list position first lets refreshList scroll back after expanding.
                saveListState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio136571");
                consumed = true;
                break;
            case R.id.share: {
                String message = "";
                // The share text comes from the service's now-playing text, ignoring the no_track
                // placeholder, plus the URI of a remote current item; without a loaded track it
                // uses this list's current item, and an empty result falls back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = formatNowPlaying(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppNames.getName(this, appNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                consumed = true;
                break;
            }
        }

        if (!consumed) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    private void startProgress() {
        // Expanding the refresh item's action view serves as the indicator; without the item the
        // request is remembered for onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopProgress() {
        // Also clears a remembered request.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    // Callbacks from PlaylistAdapter
    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; others play the track and log a Play event.
        if (position < 0) {
            return;
        }
        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio136571");
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        // Each entry's item id is the track position and its group id selects the action in
        // onContextItemSelected; nothing is added for an invalid position.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for a non-null item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, which setRingtone checks again.
            if (ringtoneEnabled && hasTelephony()) {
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
