/*
 * Runs a radio-style playlist screen. It shows the tracks in a RecyclerView and controls a bound
 * AudioService by sending it start-service intents. It also keeps the list in step with a playlist
 * manager service that loads, expands and saves the list as a JSON file. onStart binds the player
 * and registers three local broadcast receivers, and onStop undoes both, so broadcast updates only
 * arrive between those two calls. The playlist field is shared by the receivers, the service
 * connection, the menus and the background cache-sync task. Whenever the player's list matches
 * that field, the code hands the player this same list object.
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
 * Serves as the click listener for the control buttons and as the adapter's row-click and row-menu
 * listener; refreshPlaylistAdapter passes this activity three times when it builds the adapter.
 */
public class Radio136574 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackMenuListener {

    /**
     * Handles the playlist manager's broadcasts for the five actions registered in onStart. When a
     * list is loaded or expanded, it swaps the new list in, reapplies the shuffle and repeat
     * modes, and hands the list to the player if the player had this list or no list at all.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev288282.app408032.Radio136574.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Stays false when no player is bound, which keeps the audioService.setPlaylist
                // call further down from running on a null service.
                boolean playingThisList = false;
                Playlist.ShuffleMode shuffleMode;
                Playlist.RepeatMode repeatMode;
                Playlist newList;

                // The check must run before playlist is replaced below, because matches compares
                // the player's list with the list this screen has shown until now, not with the
                // new one.
                if (audioService != null) {
                    Playlist activePlaylist = audioService.getPlaylist();

                    // We can sync the played track list with the loaded list if
                    // the player's list is null or matches this playlist.
                    playingThisList = (activePlaylist == null) || activePlaylist.matches(playlist);
                }

                // Repeat and shuffle modes for the new playlist
                repeatMode = getDefaultRepeatMode();
                // Read before playlist is replaced, so getPlaylistMode returns the old list's
                // shuffle mode and carries it onto the new list, while repeat always restarts at
                // OFF through getDefaultRepeatMode.
                shuffleMode = getPlaylistMode();

                // The manager keeps the loaded list in a static slot that this class also writes
                // in expandPlaylist and savePlaylist. A null result means there is nothing to swap
                // in, and the screen stays as it was.
                newList = Radio136574_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;

                    // Restore repeat and shuffle info
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Aligns the new list's current index and playback state with what the player
                    // is doing, and gives the list to the player unless the player holds a
                    // different, non-matching list; this happens before the adapter and the saved
                    // file see the list.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    // Writes the swapped-in list, with the reapplied modes, back through the
                    // manager so it becomes the stored copy.
                    savePlaylist();

                    if (playingThisList) {
                        // Set the new list in the service since it is the same as the played list
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    }

                    // Update step with current playing information.
                    updateNowPlayingUi();

                    // A paused player sends no position updates, so the time text blinks instead.
                    // The blinker starts only when the bound player is paused on this list.
                    if ((audioService != null) && isPlayingThisPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startTimeBlinker();
                    }
                }
            } else if ("com.mivorio.dev288282.app408032.Radio136574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to rebuilding the list from the resource arrays through
                // the manager's expand action.
                expandPlaylist();
            } else if ("com.mivorio.dev288282.app408032.Radio136574.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Follows the same swap steps as PLAYLIST_LOADED, including working out the
                // playing state before playlist is replaced.
                boolean playingThisList = false;

                if (audioService != null) {
                    Playlist activePlaylist = audioService.getPlaylist();

                    // We can sync the played track list with the loaded list if
                    // the player's list is null or matches this playlist.
                    playingThisList = (activePlaylist == null) || activePlaylist.matches(playlist);
                }

                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newList = Radio136574_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;

                    // Restore repeat and shuffle info
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // There is no savePlaylist call here, because the expand request built in
                    // expandPlaylist already sets SAVE_AFTER_EXPANDING for the manager.
                    refreshPlaylistAdapter();

                    if (playingThisList) {
                        // Set the new list in the service since it is the same as the played list
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    }
                }

                // Remove progress indicator from overflow menu
                hideRefreshAction();
            } else if ("com.mivorio.dev288282.app408032.Radio136574.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev288282.app408032.Radio136574.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Get the error message
                String errorType = intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS");
                // A missing STATUS extra skips all handling. A present extra must name a
                // PlaylistStatus constant, because Enum.valueOf throws IllegalArgumentException
                // for any other text.
                if (errorType != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorType);

                    switch (status) {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        // Nothing to do
                        break;

                    case ERROR_EXPANDING:
                        // Remove progress indicator from overflow menu
                        hideRefreshAction();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Listens for the ringtone service's two result actions. Both are accepted and ignored, so
     * setting a ringtone gives no feedback on this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev288282.app408032.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns player broadcasts into UI changes. Every broadcast is dropped unless the bound player
     * is playing this screen's list, so playback started elsewhere never touches these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.STATE");
                intent.getIntExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name, because valueOf throws
                // NullPointerException on null and IllegalArgumentException on unknown text.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState) {
                    // Preparing already shows the pause button and sets the seek bar and the time
                    // to zero before any position update arrives.
                    case Preparing:
                        // Show current track title
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Reflect play state in button
                        updatePlayPauseButtons(true);

                        // Reset the seek bar and time indicator
                        stopTimeBlinker();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // resetProgress looks the seek bar up again if onStop has cleared it, and sets
                    // the time text back to "0:00".
                    case Stopped:
                        resetProgress();

                        // Reflect play state in button
                        updatePlayPauseButtons(false);

                        // Reset the time indicator
                        stopTimeBlinker();

                        // The title is blanked unless it already shows the no-track string, so
                        // that string survives a stop. A null statusText leaves the title
                        // unchanged.
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // updateNowPlayingUi also restarts the once-a-second progress updater while
                    // the player is playing.
                    case Playing:
                        updateNowPlayingUi();

                        // Reflect play state in button
                        updatePlayPauseButtons(true);

                        // Stop blinker
                        stopTimeBlinker();
                        break;

                    // Paused leaves the seek bar where it is and blinks the time text until a
                    // Playing, Preparing or Stopped state calls stopTimeBlinker.
                    case Paused:
                        // Reflect play state in button
                        updatePlayPauseButtons(false);

                        // Start blinking
                        startTimeBlinker();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION extra reads as 0. Without a seek bar, which onStop sets
                // to null, only the time text is updated.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);

                    // Update the seek bar and time indicator
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(position));
                }
            } else if ("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.NOW_PLAYING_TEXT");
                // Empty or missing text is shown as the no-track string. When the player is
                // stopped, non-empty text becomes a blank title, except when the title is null or
                // already shows the no-track string; in that case the new text is shown.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev288282.app408032.broadcast.ERROR".equals(action)) {
                // A missing message leaves the current title in place; otherwise the error text
                // replaces the title until the next state or text broadcast.
                String errorMessage = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Compares, off the main thread, the cache service's records for each playlist item with the
     * cache files on disk and with the player's current item. onPostExecute redraws the list only
     * when a record changed.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * The screen whose playlist, services and cache-file check the task reads. It must be set
         * before execute, because every step goes through it.
         */
        Radio136574 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a non-null Boolean, so the cast and the unboxing in
            // the condition cannot throw.
            Boolean changed = (Boolean)result;

            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            // For each item, check the existence of its cache file.
            if ((playlist != null) && (activity.audioCacheService != null)) {
                // Both network flags are read once per run, so every item in this pass is judged
                // against the same connection state even if the network changes midway.
                boolean networkAvailable = NetworkState.isConnected();
                boolean unmeteredNetworkAvailable = NetworkState.isWifi();

                if (activity.audioService != null) {
                    boolean playingThisList = activity.playlist.matches(activity.audioService.getPlaylist());
                    // Items are compared with the player's current item only when the player holds
                    // this list; otherwise they are compared with AudioItem.empty().
                    AudioItem playingItem = (playingThisList) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();

                    changed = false;

                    // The loop checks isCancelled on every pass, so the cancel(true) in onStop
                    // ends it between items. Null items are skipped without touching their
                    // records.
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean isThisItemPlaying = item.isSameAs(playingItem);

                        // If this item is in the cache database, update the cache info.
                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                            // Two records say a file is cached: the downloaded flag and the
                            // DOWNLOADED state. A set flag whose file is missing is cleared and
                            // counted as a change, and so is one checked with no network, because
                            // the check needs both. A DOWNLOADED state without the flag is always
                            // settled and counted: the flag is set if the file exists with the
                            // network up, otherwise the state drops to NONE.
                            if (cacheItem.downloaded) {
                                // Check for existence of cache file.
                                if (!(networkAvailable && activity.cacheFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Downloaded - Check for existence of cache file.
                                if (networkAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            // A QUEUED item starts downloading only on an unmetered network, and
                            // only when it is downloadable and not a live stream. Starting the
                            // download does not set changed.
                            CacheItem.CacheState cacheState = cacheItem.state;

                            // Get the last status of this item. If it was Queued, see if we
                            // need it yet.
                            if (unmeteredNetworkAvailable && (cacheState == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                    (cacheState == CacheItem.CacheState.STREAMING)) {
                                // A PLAYING or STREAMING record for any row other than the
                                // player's current item on this list is set to STOPPED, so at most
                                // the current row keeps a playing state.
                                if (!playingThisList || !isThisItemPlaying) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // If this item is playing, set its cache state based on playing state.
                        if (playingThisList && isThisItemPlaying) {
                            // The current item's record is then overwritten from the live player:
                            // STREAMING or PLAYING while it plays, PAUSED while it is paused. A
                            // stopped player leaves the record as it is. This step runs even for
                            // items the cache service does not track.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player there is no current item, so only the two file checks
                    // run. The continue statements skip records that are already consistent, so
                    // changed is set only after a real update.
                    int trackCount = activity.playlist.size();

                    changed = false;

                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;

                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                            if (cacheItem.downloaded) {
                                // Check for existence of cache file.
                                if (networkAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                    continue;
                                }

                                activity.audioCacheService.setDownloaded(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                // Check for existence of cache file.
                                if (networkAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }

                            changed = true;
                        }
                    }
                }
            }

            // Boxed because the AsyncTask is untyped; onPostExecute casts it back and unboxes it.
            return new Boolean(changed);
        }
    }

    /**
     * Yields "radio_event"; toLowerCase uses the default locale, which leaves these letters
     * unchanged.
     */
    private static final String getEventName() {
        return ("Radio".toLowerCase() + "_event");
    }

    private static boolean initialized = true;
    /**
     * Shared by all instances; isParentReachable asks it about the "material" key for this
     * activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Also used by savePreferences and refreshPlaylistAdapter to save the first fully visible row
     * and scroll back to it after the list is rebuilt.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Cancelled and cleared in onStop, so a sync never outlives the started state.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The last text passed to setTrackTitle. It is kept even while the title view is gone, so it
     * can be saved in the instance state and compared with the no-track string.
     */
    private String statusText;
    /**
     * A stream URL that hasNewHtml treats as having nothing new to parse; it is saved and restored
     * across recreation under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * Set when the refresh progress should show but the menu item does not exist yet;
     * onCreateOptionsMenu then starts the progress.
     */
    private boolean progressWhenReady;
    private boolean retainingInstance;
    /**
     * The content view of the track-info dialog, created in onCreateDialog case 2 and filled on
     * each onPrepareDialog; onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The list this screen shows. After onServiceConnected or a manager broadcast, it can be the
     * same object that the player holds.
     */
    private Playlist playlist;
    private CacheLoader dialogTask;
    /**
     * Null until cacheConnection reports the service. While it is null, the download and delete
     * actions fall back to start-service intents.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Looked up lazily by setTimeText and reused afterwards by the blinker, the progress updater
     * and stopTimeBlinker.
     */
    private TextView timeCurrentView;
    /**
     * The refresh item, present only when needRefreshAction was true while the menu was built;
     * otherwise null, and progress requests are deferred.
     */
    private MenuItem refreshItem;
    protected RecyclerView recyclerView;
    /**
     * Cleared in onStop and playTrack so that setTrackTitle looks it up again. updateNowPlayingUi
     * writes the title only while this field is null.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * The toolbar swatch color last applied as the background of the controls bar.
     */
    private int swatchColor;
    /**
     * The starting text and tint values are replaced by applyThemeColors at the end of onCreate
     * and again when the toolbar swatch is ready.
     */
    private int textColor;
    private int tintColor;
    /**
     * Together with serviceBound, this keeps onStart from binding twice while a bind is pending.
     * onStop clears both flags only after a completed bind.
     */
    private boolean serviceBinding;
    private boolean serviceBound;
    /**
     * These switches decide which track-menu items onCreateTrackMenu adds and which groups
     * onContextItemSelected acts on. The constructor enables only sharing.
     */
    private boolean ringtoneEnabled;
    private boolean notificationSoundEnabled;
    private boolean alarmSoundEnabled;
    private boolean shareEnabled;
    /**
     * Decides in onCreateOptionsMenu whether Share is pinned to the app bar or removed from the
     * menu.
     */
    private boolean shareActionShown;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The group id of the action waiting on a permission (1 ringtone, 2 notification, 3 alarm),
     * with permissionTrackIndex as its row. A value of -1 in both fields means nothing is pending.
     */
    private int permissionRequestCode;
    private int permissionTrackIndex;
    /**
     * One Toast is reused, so a new message from showToast replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType;
    /**
     * Null until playerConnection connects, and set back to null in onDestroy. It can still hold
     * the old service after onServiceDisconnected.
     */
    private AudioService audioService;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Drives the blinking of the time text while playback is paused; the same instance is started,
     * stopped and finally stopped again in onDestroy.
     */
    private BlinkTimer timeBlinker;
    /**
     * The visibility the blinker applies on its next tick; it is flipped after each tick.
     */
    private boolean timeBlinkVisible;
    /**
     * True when the track resources are expanded by the manager service rather than built in
     * place; it is saved and restored across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps its refresh item; it is set only for expandable lists.
     */
    private boolean needRefreshAction;
    /**
     * Created with the activity on the main thread, so runnables posted to it run there after the
     * current callback returns.
     */
    private final Handler uiHandler = new Handler();
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int rotation;
    /**
     * The row index from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever of
     * onServiceConnected and refreshPlaylistAdapter can serve it first consumes it.
     */
    private int autoPlayTrack;
    /**
     * Asks for row 0 to play once the player connects. onCreate resets it to false, and both
     * playback paths clear it after use.
     */
    private boolean playFirstOnConnect;
    /**
     * Self-rescheduling runnable that pulls the player position once a second; see the
     * constructor.
     */
    private Runnable progressUpdater;

    /**
     * The connections, the blinker and the progress runnable are built once per instance, so
     * onStart, onStop and updateNowPlayingUi pass the same objects to bind, unbind, post and
     * removeCallbacks.
     */
    public Radio136574() {
        super();
        // -1 means no theme color yet; onCreate replaces it with AppNames.getDefaultId.
        this.themeColor = -1;
        this.textColor = -536870913;
        this.tintColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneEnabled = false;
        this.notificationSoundEnabled = false;
        this.alarmSoundEnabled = false;
        this.shareEnabled = true;
        this.shareActionShown = true;
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.timeBlinkVisible = false;
        this.rotation = -1;
        this.autoPlayTrack = -1;
        // Receives the AudioService when the bind from onStart or playTrack completes, and
        // reconciles the player's list with this screen's list.
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // The binder carries the service through serviceRef. A null result leaves
                // audioService null, and the list handoff below is then skipped.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                serviceBound = true;

                // Initialize playing state indicators
                updateNowPlayingUi();

                // A player that is already paused on this list gets the blinking time text
                // straight away.
                if ((audioService != null) && isPlayingThisPlaylist() &&
                        (audioService.getState() == AudioService.PlaybackState.Paused)) {
                    startTimeBlinker();
                }

                if ((playlist != null) && (audioService != null)) {
                    // Three cases follow. A player with no list or an empty list takes this
                    // screen's list without auto-starting. A player already on a matching list
                    // keeps its list, and this screen adopts it so both share one object. A player
                    // on a different list is left alone.
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        // Service doesn't have a list or has an empty list so set the service list.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        audioService.setAutoStart(false);
                    } else if (playlist.matches(servicePlaylist)) {
                        // Replace our list with the service's.
                        playlist = servicePlaylist;

                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        audioService.setAutoStart(false);

                        // Update the adapter with the new list.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // If we got an autoPlay request from startup, play that track.
                    // Consume the autoPlay and playFirstOnConnect state.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);

                        // The autoplay request wins over playFirstOnConnect, and both are cleared
                        // so a reconnect does not replay the track.
                        autoPlayTrack = -1;
                        playFirstOnConnect = false;
                    } else if (playFirstOnConnect) {
                        // If we got a playFirst, play item 0.
                        playTrack(0);

                        playFirstOnConnect = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Only the bound flag changes; audioService keeps pointing at the old service
                // until onDestroy clears it.
                serviceBound = false;
            }
        };
        // Receives the AudioCacheService and tells it which cache files to use, first with
        // switchFile and then with loadFile.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
                cacheBound = true;

                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.loadFile("Radio136574_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                cacheBound = false;
                // Dropping dialogTask here releases the loader together with the disconnected
                // cache service.
                dialogTask = null;
            }
        };
        // Each tick shows or hides the time text and flips the flag, so two ticks make one full
        // blink. Nothing happens before the time view has been found.
        this.timeBlinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (timeCurrentView != null) {
                    timeCurrentView.setVisibility((timeBlinkVisible) ? View.VISIBLE : View.INVISIBLE);
                    timeBlinkVisible = !timeBlinkVisible;
                }
            }
        });
        // Reads the player position once a second while playing; a position of -1 shows "0:00".
        // The runnable reschedules itself only while isPlaying is true, so a pause or stop ends
        // the chain without an explicit cancel.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService == null) {
                    return;
                }

                if (seekBar != null) {
                    // The player is still playing. Keep the progress indicator active.
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Schedule the next update while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Without a seek bar the chain is posted on timeCurrentView instead, which is
                    // the view onStop removes callbacks from.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(formatTime(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Schedule the next update while playing.
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        };
    }

    /**
     * A negative position, such as RecyclerView.NO_POSITION (-1), is ignored, and no analytics
     * event is logged.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        // Save to Analytics
        String event = Radio136574.getEventName();
        String key = Radio136574.this.getActivityTitleForAnalytics();
        String category = "Radio";
        // Logged with a fixed category, action and label; the same call appears for every play
        // path in this class.
        Analytics.logEvent(category, "Play", "Radio136574");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return (getString(R.string.Radio136574_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ("Radio");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            // Play hands this screen's list to the player first, then asks it to play the list's
            // current index, or index 0 when there is no list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = AudioService.PLAYER_TYPE_STREAM;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
                startService(intent);

                // Save to Analytics
                String event = Radio136574.getEventName();
                String key = Radio136574.this.getActivityTitleForAnalytics();
                String category = "Radio";
                Analytics.logEvent(category, "Play", "Radio136574");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the player holds this list, the service steps back. Otherwise only the local
            // cursor moves and the rows are redrawn, and nothing starts playing.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
            // Toggles between two modes: sequential becomes shuffle, and any other mode becomes
            // sequential. The choice is saved to preferences and a toast is shown.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // A missing list or a null mode counts as OFF, so the first tap then gives ONE_TRACK.
            // The cycle is OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
            Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF;

            // Cycle to the next repeat mode.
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // A track menu item carries the track position as its item id and the action as its group
        // id; see onCreateTrackMenu. An id of -1 belongs to another menu and goes to the superclass.
        int position = item.getItemId();

        if (position == -1) {
            return (super.onContextItemSelected(item));
        }

        // Set by the actions that start playback, so that one analytics event is logged after the
        // switch.
        boolean trackStarted = false;

        switch (item.getGroupId()) {
            case 1: {
                // Ringtone, notification and alarm (groups 1 to 3) first need the write-settings
                // permission. Without it the settings screen is offered, and the action resumes in
                // onActivityResult. A disabled action breaks out of the switch and still returns
                // true.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }

                    return (true);
                }

                break;
            }

            case 2: {
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                    return (true);
                }

                break;
            }

            case 3: {
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            setAudioWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                        return (true);
                    }

                    break;
                }

            case 4:
            {
                // Shares the row's text as plain text through ACTION_SEND. A missing list or item
                // shows a toast, and the item is still reported as handled.
                if (shareEnabled) {
                    Intent sendIntent = null;

                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);

                        if (audioItem != null) {
                            // buildNowPlayingText wraps its text in the listening_to string; the
                            // app name is used only when that result is empty.
                            String nowPlaying = buildNowPlayingText(audioItem);

                            if (nowPlaying.length() == 0) {
                                String appName = AppNames.getName(this, themeColor);
                                nowPlaying = getString(R.string.listening_to, appName);
                            }

                            sendIntent = new Intent();

                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            // Show error
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Show error
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                        return (true);
                    }
                }

                break;
            }

            // Storing pendingItem and showing dialog 3 starts the fetch: onPrepareDialog case 3
            // reads pendingItem and launches the matching info task.
            case 6: {
                // Track info
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);

                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }

                break;
            }

            // Download, then autoplay. The cache service receives a PendingIntent that starts
            // AudioService on this row, carrying the playlist id, the manager prefix, the row
            // title and a second PendingIntent that reloads the playlist file if needed.
            case 11: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);

                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Create a pending intent to autoplay the cached item when it is downloaded.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;

                        String categoryName = audioItem.title;

                        Intent autoPlayIntent = new Intent("com.mivorio.dev288282.app408032.audio.action.PLAY", null,
                                this, AudioService.class);
                        autoPlayIntent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", position);
                        autoPlayIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
                        if (playlist != null) {
                            autoPlayIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_ID", playlist.id);
                        }

                        autoPlayIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio136574_PlaylistManager.getActionPrefix());

                        if ((categoryName != null) && !categoryName.isEmpty()) {
                            autoPlayIntent.putExtra("com.mivorio.dev288282.app408032.extra.TITLE", categoryName);
                        }

                        // Create a pending intent that will load the playlist if necessary.
                        Intent loadIntent = Radio136574_PlaylistManager.createLoadIntent(this, "Radio136574_playlist.json");
                        // The two PendingIntents get separate request codes from IdGenerator,
                        // because PendingIntents with the same component, action and request code
                        // would be treated as the same one.
                        autoPlayIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService
                                (this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(this,
                                requestCode, autoPlayIntent, 0);
                        if (autoPlayPendingIntent != null) {
                            if (audioCacheService != null) {
                                // If the cache service is bound, call the method directly.
                                audioCacheService.enqueueDownload(audioItem.uri, false, true, autoPlayPendingIntent);
                            } else {
                                // Otherwise create an intent to start the service.
                                Intent intent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                startService(intent);
                            }
                            trackStarted = true;
                        } else {
                            // Show error
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast
                                    .LENGTH_LONG).show();
                            return (true);
                        }
                    }
                }

                break;
            }

            // A plain download without autoplay. Only downloadable, non-live rows qualify; any
            // other row breaks out of the switch and still returns true.
            case 12: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);

                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // If the cache service is bound, call the method directly.
                            audioCacheService.download(audioItem.uri);
                        } else {
                            // Otherwise create an intent to start the service.
                            Intent intent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", false);
                            startService(intent);
                        }

                        return (true);
                    }
                }

                break;
            }

            // Cancelling needs the bound cache service, and there is no intent fallback, so with
            // the service unbound the item is still reported as handled.
            case 13: {
                if ((this.playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = this.playlist.getItem(position);

                    if (audioItem != null) {
                        // If the cache service is bound, call the method directly.
                        audioCacheService.cancelDownload(audioItem.uri);
                        return (true);
                    }
                }

                break;
            }

            // Groups 14 and 15 both play the row and count as one play event for analytics.
            case 14:
            case 15: {
                playTrack(position);
                trackStarted = true;
                break;
            }

            // Pause (16) and stop (17) act only when the row is the player's current track on this
            // list; any other row breaks out of the switch.
            case 16: {
                boolean isCurrentList = (audioService != null) && (playlist != null) &&
                        playlist.matches(audioService.getPlaylist());

                if (isCurrentList && playlist.isCurrentIndex(position)) {
                    // This item is playing.
                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    audioService.setAutoStart(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                    return (true);
                }

                break;
            }

            case 17: {
                boolean isCurrentList = (audioService != null) && (playlist != null) &&
                        playlist.matches(audioService.getPlaylist());

                if (isCurrentList && playlist.isCurrentIndex(position)) {
                    // This item is playing.
                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    audioService.setAutoStart(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                    return (true);
                }

                break;
            }

            // Resets the row's saved progress to 0 through setProgress2. If the row is the one
            // playing, playback stops first. The rows are redrawn only when one of these steps
            // ran.
            case 18: {
                if ((audioService != null) && (playlist != null)) {
                    boolean handled = false;

                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        // This item is playing.
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(this.playlist.getUri(position), 0);
                        }
                        handled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(this.playlist.getUri(position), 0);
                        handled = true;
                    }

                    if (handled) {
                        RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                        if (recyclerViewAdapter != null) {
                            recyclerViewAdapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            // Deletes the row's cached file, directly when the cache service is bound and through
            // a DELETE intent otherwise.
            case 19: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            // If the cache service is bound, call the method directly.
                            audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            // Otherwise create an intent to start the service.
                            Intent intent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }

                        return (true);
                    }
                }

                break;
            }

            // Any group this switch does not know goes to the superclass.
            default:
                return (super.onContextItemSelected(item));
        }

        if (trackStarted) {
            // Save to Analytics
            String event = Radio136574.getEventName();
            String key = Radio136574.this.getActivityTitleForAnalytics();
            String category = "Radio";
            Analytics.logEvent(category, "Play", "Radio136574");
        }

        // Reached for every handled group and also for known groups whose conditions failed, so
        // those items never reach the superclass.
        return (true);
    }

    /**
     * Sets up the controls and the list, restores the saved state, then builds or requests the
     * playlist depending on the manager's status and on whether the list must be expanded.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isReconnecting = false;

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio136574_activity_title);

        // Inflate button-bar controls.
        ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlStub != null) {
            // The control layout goes into the stub before the buttons are looked up.
            // setInflatedId(-1) leaves the inflated view's own id unchanged.
            controlStub.setLayoutResource(R.layout.radio_controls);
            controlStub.setInflatedId(-1);

            View stubView = controlStub.inflate();
            if (stubView == null) {
                // If there are no control buttons, make the controls collapse to 0.
                controlStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if it is not known yet, and every one found gets this
        // activity as its click listener.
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

        // Create and configure the RecyclerView
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Declares that item changes do not change the RecyclerView's own size, which lets it skip
        // a relayout when rows change.
        recyclerView.setHasFixedSize(true);

        // Set the layout manager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 from the constructor means no color has been chosen, so the app's default id is
        // taken.
        if (themeColor == -1) {
            themeColor = AppNames.getDefaultId(this);
        }

        // Restore state variables
        if (savedInstanceState != null) {
            // An open info dialog or a pending info fetch marks this start as a reconnect, which
            // later forces a playlist load with a maximum age of 0.
            isReconnecting = savedInstanceState.getBoolean("ShowingTrackInfo");

            showingTrackInfo = isReconnecting;
            // The key "LastBad7Html" is used both here and in onSaveInstanceState, and the two
            // must stay identical.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                isReconnecting = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restoring the title through setTrackTitle also refills statusText and the title
            // view.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Process auto-play and play first intent values.
        Intent intent = getIntent();
        // The AutoPlayTrack extra is read only on a fresh launch. After recreation
        // savedInstanceState is non-null, so the same request is not played again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnConnect = false;

        // If the manager is already loading or expanding, its broadcast will deliver the list, so
        // only the refresh state is set up here.
        if (!Radio136574_PlaylistManager.isLoadingOrExpanding(this)) {
            // A list that is not expandable is built directly from four parallel resource arrays:
            // files, titles, descriptions and types.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio136574_track_types,
                    R.array.Radio136574_track_files);

            if (!playlistExpandable) {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio136574/radio_playlist_408032_288282_136574";

                expander = expander.withResources(this, R.array.Radio136574_track_files, R.array.Radio136574_track_titles,
                        R.array.Radio136574_track_descriptions, R.array.Radio136574_track_types);

                // Create default playlist.
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;

                expander.ownerClassName = getClass().getName();

                // Create an instance of the playlist class.
                playlist = expander.build();

                refreshPlaylistAdapter();
            } else {
                // This will add a refresh icon to the action bar or overflow menu
                needRefreshAction = true;

                // 60 * 60 * 1000 * 24 = 86,400,000 ms, one day; the product stays well inside int
                // range before it is widened to long.
                long maxAgeMillis = 60 * 60 * 1000 * 24;
                if (showingTrackInfo || isReconnecting) {
                    maxAgeMillis = 0;
                }
                loadPlaylistFile(maxAgeMillis);
            }
        } else {
            // Without a saved state, the expandable flag is worked out again, because
            // playlistExpandable was not restored.
            if (savedInstanceState == null) {
                // Without a saved instance state, check again whether the playlist is expandable.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio136574_track_types,
                        R.array.Radio136574_track_files);

                // This will add a refresh icon to the action bar or overflow menu
                needRefreshAction = playlistExpandable;
            }

            // While expanding, the refresh progress is requested. Without a menu yet,
            // updateRefreshAction only sets progressWhenReady.
            if (Radio136574_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        // Detect display rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay can return null, and then rotation stays -1.
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the text color from the toolbar theme;
        // onToolbarSwatchReady later applies the real content color.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows the track info and dialog 3 is the progress spinner shown while that info is
     * fetched. Both dismiss paths of dialog 2 clear showingTrackInfo, which onSaveInstanceState
     * records.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

            case 3: {
                // Getting track info progress dialog
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the spinner stops the fetch with interruption, forgets pendingItem
                // and discards the managed dialog, so the next showDialog(3) builds a new one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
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

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is pinned to the app bar when shareActionShown is true. Refresh is kept only when
     * needRefreshAction is true, and its item is stored so later calls can show progress on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        int icon;

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // If there is a Share action, show it in the App Bar.
        if (shareActionShown) {
            android.view.MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                    icon = R.drawable.ic_share_black_24dp;

                    menuItem.setIcon(icon);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        //Show the Refresh action and progress if necessary.
        if (needRefreshAction) {
            // Kept so that updateRefreshAction and hideRefreshAction can expand and collapse its
            // action view. A progress request made before the menu existed is honoured right away.
            refreshItem = menu.findItem(R.id.refresh);

            // Show progress icon if necessary.
            if (progressWhenReady) {
                // Start the progress icon
                updateRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(inflater, menu, true));
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * Cancels the info task with interruption and stops the blinker. audioService is only dropped
     * here, because unbinding already happens in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        if (timeBlinker != null) {
            timeBlinker.stop();
        }

        audioService = null;

        super.onDestroy();
    }

    /**
     * Items this switch handles return true. Unhandled items, and the shuffle items, get whatever
     * the superclass returns.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;

        switch (item.getItemId()) {

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;
            }

            // Saving first stores the first visible row, which refreshPlaylistAdapter scrolls back
            // to once the expanded list arrives.
            case R.id.refresh: {
                // Save the current state.
                savePreferences();

                // Show the progress action in the overflow menu and expand the playlist.
                expandPlaylist();

                // Save to Analytics
                String event = Radio136574.getEventName();
                String key = Radio136574.this.getActivityTitleForAnalytics();
                String category = "Radio";
                Analytics.logEvent(category, "Refresh", "Radio136574");

                break;
            }

            // The three repeat items need a playlist; without one, they are passed to the
            // superclass.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    isHandled = false;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    isHandled = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    isHandled = false;
                }
                break;
            }

            // With a player track, the text is listening_to around the player's now-playing text,
            // plus the URI for remote items. For example, now-playing text "Song" with a remote
            // item gives the listening_to string for "Song", a space, then the URI. Without a
            // player track, the screen's current item is used instead.
            case R.id.share: {
                String nowPlaying = "";

                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();

                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0) &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, nowPlayingText);
                    }

                    // Append the link of the current item.
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem audioItem = playlist.getCurrentItem();

                        nowPlaying = buildNowPlayingText(audioItem);
                    }
                }

                // If nothing was found, the app name fills the listening_to string, so the shared
                // text is never blank.
                if (nowPlaying.length() == 0) {
                    String appName = AppNames.getName(this, themeColor);
                    nowPlaying = getString(R.string.listening_to, appName);
                }

                Intent sendIntent = new Intent();

                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);

                break;
            }

            // The mode is applied, but isHandled stays false, so the superclass is also offered
            // the item and its result is returned.
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                isHandled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                isHandled = false;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent;

                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            default:
                isHandled = false;
        }

        if (!isHandled) {
            if (super.onOptionsItemSelected(item)) {
                return (true);
            } else {
                return (false);
            }
        }

        return (true);
    }

    /**
     * Saves the list position and the playback state every time the screen leaves the foreground,
     * and resets the retained-instance flag.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePreferences();
        this.retainingInstance = false;
    }

    /**
     * Case 2 fills the info dialog from the trackInfo fields, and case 3 starts the fetch that
     * fills those fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Each optional field shows its heading, divider and text only when it is
                // non-empty; an empty or null value hides all three. The title always shows, with
                // a placeholder when it is empty.
                if (this.showingTrackInfo && (trackInfoView != null)) {
                    // Initialize the dialog fields.
                    TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        final String titleUnknown = getString(R.string.track_has_no_title);

                        titleTextView.setText((this.trackInfoTitle != null &&
                                this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : titleUnknown);
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById
                            (R.id.artist_text);

                    if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(this.trackInfoArtist);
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

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById
                            (R.id.album_text);

                    if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(this.trackInfoAlbum);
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

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById
                            (R.id.year_text);

                    if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(this.trackInfoYear);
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

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById
                            (R.id.shoutcast_text);

                    if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(this.trackInfoShoutcast);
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

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)trackInfoView.findViewById
                            (R.id.description_text);

                    if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(this.trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // Set the scroll position of the text box.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById
                                    (R.id.scrollview);
                            // The scroll is posted so that it runs after this prepare call, once
                            // the view holds its new text; trackInfoScrollY restores the position
                            // saved in onSaveInstanceState.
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
                }
                break;
            }

            case 3: {
                // Runs on every showDialog(3), including the one made when a recreated activity
                // shows its managed dialogs again.
                final AudioItem trackInfoItem = pendingItem;

                // With nothing pending, the spinner is removed from a posted runnable instead of
                // from inside its own prepare call.
                if (trackInfoItem == null) {
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                           });
                    }
                    break;
                }

                // Live streams are parsed by StreamInfoTask2 only when hasNewHtml allows it;
                // otherwise the dialog opens with StreamInfo.empty(), showing just the title and
                // description.
                if (trackInfoItem.type.isLiveStream()) {
                    // Verify that there is something to parse.
                    if (hasNewHtml(trackInfoItem.uri)) {
                        // Start AsyncTask
                        pendingItem = trackInfoItem;
                        StreamInfoTask2 task = new StreamInfoTask2(new StreamInfoTask2.LoadListener() {
                            @Override
                            public final void onLoaded(StreamInfo info) {
                                showTrackInfo(trackInfoItem, info);
                            }
                        });

                        trackInfoTask = task;
                        task.execute(trackInfoItem.uri);
                    } else {
                        showTrackInfo(trackInfoItem, StreamInfo.empty());
                    }
                } else {
                    pendingItem = trackInfoItem;

                    final TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(TrackInfo info) {
                            // A null result opens the dialog with empty stream info through
                            // showTrackInfo, which also clears the task and pendingItem.
                            if (info == null) {
                                showTrackInfo(trackInfoItem, StreamInfo.empty());
                                return;
                            }
                            // A file's tags fill artist, album and year.
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                            trackInfoTitle = trackInfoItem.title;
                            trackInfoShoutcast = "";
                            trackInfoArtist = info.artist;
                            trackInfoAlbum = info.album;
                            trackInfoYear = info.year;
                            trackInfoDescription = trackInfoItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };

                    // Assets are read through a file descriptor from the AssetManager; any other
                    // file or URL goes to StreamInfoTask. Both report to the same listener.
                    if (trackInfoItem.isAsset()) {
                        // Assets use the AssetInfoTask
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;

                        try {
                            String relativeFilename = trackInfoItem.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            String assetFilename = relativeFilename;

                            // The asset path is folder/uri when the playlist has a non-empty
                            // folder, else the uri alone; for example folder "music" and uri
                            // "a.mp3" give "music/a.mp3".
                            if ((assetFolder != null) && !("".equals(assetFolder))) {
                                assetFilename = assetFolder + "/" + relativeFilename;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(assetFilename);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();

                            // An asset that cannot be opened still opens the dialog, through a
                            // posted runnable, with only the title and description.
                            trackInfoTask = null;
                            pendingItem = null;

                            // Display the dialog with the title but no shoutcast info.
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(trackInfoItem, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Streams use the StreamInfoTask
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(trackInfoItem.uri);
                    }
                }
                break;
            }
        }

        return;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return (super.onPrepareOptionsMenu(menu));
    }

    /**
     * Request codes 1, 2 and 3 are the group ids passed to requestPermissions and map to the
     * ringtone, notification and alarm types. A denial, or an empty result after a cancelled
     * request, only clears the pending request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAudioAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAudioAsRingtone(permissionTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAudioAsRingtone(permissionTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Consume the request.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed on return. An EXPANDED manager status triggers a new
        // expansion, and a SAVED status reloads the file with a one-day maximum age.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio136574_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 60 * 60 * 1000 * 24;
                loadPlaylistFile(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a retained instance was requested for a configuration change; onPause sets
        // the flag back to false.
        this.retainingInstance = true;

        return(super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * Saves the info-dialog state and the refresh flags that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only when non-null; onCreate treats its presence as a fetch to reconnect to.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Get the scroll position of the text box.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollViewDescription = trackInfoView.findViewById(R.id.scrollview);

            if (scrollViewDescription != null) {
                trackInfoScrollY = scrollViewDescription.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // These are set when the Stream info is fetched.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player if needed and registers the three receivers, so state broadcasts reach the
     * screen only while it is started.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read startup preferences.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service.
        if (!serviceBound && !serviceBinding) {
            // Set before bindService so that a second onStart, or playTrack, does not bind again
            // while the connection is pending.
            serviceBinding = true;

            // BIND_AUTO_CREATE creates the service if it is not running; the connection callbacks
            // arrive later on the main thread.
            Intent intent = new Intent("com.mivorio.dev288282.app408032.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);

            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Register to handle messages from the audio service.
        if (audioServiceReceiver == null) {
            // Set an intent filter to receive broadcasts from the audio service.
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Receivers are created and registered only while null, and onStop unregisters and
            // nulls them, so each start registers one of each.
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // Bind the receiver to this activity.
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register to handle messages from the SetRingtone service.
        if (setRingtoneReceiver == null) {
            // Set an intent filter to receive broadcasts from the service.
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev288282.app408032.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                // Bind the receiver to this activity.
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register to handle messages from the playlist manager service.
        if (playlistManagerReceiver == null) {
            // Set an intent filter to receive broadcasts from the service.
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev288282.app408032.Radio136574.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio136574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio136574.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio136574.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio136574.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                // Bind the receiver to this activity.
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Initialize playing state indicators
        updateNowPlayingUi();
    }

    /**
     * Saves the list if allowed, cancels the cache sync, unbinds the player, unregisters the
     * receivers and stops the progress chain, undoing what onStart set up.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // If the playlist manager is not running, save the playlist.
        if (playlistExpandable && !Radio136574_PlaylistManager.isSavingOrExpanding(this)) {
            // Saves only when the manager is neither saving nor expanding, so this write does not
            // overlap one already under way.
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unregister from Service message intents.
        if (serviceBound) {
            // Unbinds with the same playerConnection instance that bindService used, which
            // unbindService requires.
            unbindService(playerConnection);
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

        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // Clear track title on return to UI.
        trackTitleView = null;
        // Clearing these makes setTrackTitle and resetProgress look the views up again, and lets
        // updateNowPlayingUi rewrite the title on the next start.
        seekBar = null;

        // Stop the Refresh action.
        hideRefreshAction();
    }

    /**
     * Each added item uses the action as its group id and the row position as its item id, which
     * onContextItemSelected reads back. Invalid positions add nothing, and the ringtone item needs
     * telephony.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu contextMenu, final int position) {
        if ((playlist == null) || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(position);

        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Show relevant menu items.
        if (ringtoneEnabled && hasTelephony()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * A color of -1 means there is no swatch: the controls background stays, but the text and
     * icons still get contentColor.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int contentColor)
    {
        if (color != -1) {
            // Color the controls background.
            swatchColor = color;

            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColors(contentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the title, then the non-empty album, artist and year in parentheses separated by
     * commas, then the URI for remote items, all wrapped in listening_to. Example: title "Song",
     * album "Live" and year "1999" give "Song (Live, 1999)". Without a title, the URI alone is
     * used; a null item gives an empty inner text.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if ((title != null) && (title.length() > 0)) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = ((album != null) && album.length() > 0);
                boolean hasArtist = ((artist != null) && artist.length() > 0);
                boolean hasYear = ((year != null) && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying = title + " (";

                    if (hasAlbum) {
                        nowPlaying += album;

                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }

                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying += artist;

                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }

                // Append the link of the item.
                if (audioItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }

                    nowPlaying += audioItem.uri;
                }
            } else {
                // Get the name of the current link.
                title = audioItem.uri;

                if ((title != null) && (title.length() > 0)) {
                    nowPlaying = audioItem.uri;
                }
            }
        }

        return (getString(R.string.listening_to, nowPlaying));
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return (false);
    }

    @Override
    protected boolean isDetailActivity() {
        return (false);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return (true);
    }

    /**
     * Stores the pending action, then checks WRITE_EXTERNAL_STORAGE. If it is granted, the action
     * runs at once and the pending state is cleared. Otherwise the permission is requested, after
     * an explanation dialog when the platform suggests one, and onRequestPermissionsResult
     * finishes the action with the stored row.
     */
    private void setAudioWithPermission(int audioType, int position) {
        boolean granted = false;

        permissionRequestCode = audioType;
        permissionTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user, then request the permission again.
                int description = R.string.file_save_permission_request;

                showConfirmDialog(getString(description),
                    // OK
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            switch (button) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // permissionRequestCode equals audioType here, so the result
                                    // comes back under code 1, 2 or 3.
                                    ActivityCompat.requestPermissions(Radio136574.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    permissionRequestCode = -1;
                                    permissionTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    // Cancel
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                        }
                    }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        audioType);
            }
        } else {
            granted = true;
        }

        if (granted) {
            switch (audioType) {
                case 1:
                    setAudioAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAudioAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAudioAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Consume the request.
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * True only with a bound player and a screen list that matches the player's list; this check
     * decides whether the controls and broadcasts act on the player.
     */
    private boolean isPlayingThisPlaylist() {
        if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist())) {
            return (true);
        }
        return (false);
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package with request
     * code 50; onActivityResult checks the permission again. Cancel or the negative button clears
     * the pending action.
     */
    private void requestWriteSettingsPermission(int audioType, int position) {
        permissionRequestCode = audioType;
        permissionTrackIndex = position;

        String description = getString(R.string.write_settings_permission_request);

        showConfirmDialog(description,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int button) {
                    switch (button) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev288282.app408032"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Before API 23, writing system settings needs no runtime grant, so the method reports true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return (Settings.System.canWrite(this));
        }

        return (true);
    }

    /**
     * After the settings screen, a granted permission replays the stored action through
     * setAudioWithPermission, which may still ask for storage access.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the write settings permission screen.
        if (requestCode == 50) {
            boolean granted = canWriteSettings();

            if (granted) {
                if ((permissionRequestCode != -1) && (permissionTrackIndex != -1)) {
                    setAudioWithPermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                // Consume the request.
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Checks, in order: external storage mounted, a playlist present, a valid row, not a live
     * stream, and telephony for the ringtone type. Each failure shows a toast. The work goes to
     * SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
     */
    private void setAudioAsRingtone(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            Playlist playlist = this.playlist;

            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }

                if (audioItem != null) {
                    // Check for live stream - can't set them as ringtone.
                    if (audioItem.type.isLiveStream()) {
                        String ringtoneTypeName = getRingtoneTypeName(ringtoneType);

                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName),
                                Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    // Show error
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                // Show error
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneTypeName = getRingtoneTypeName(ringtoneType);

            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                        ringtoneTypeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up on first use; a layout without it makes the call do nothing.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Sets the list's current index, then reads the row from the adapter. Nothing plays without an
     * adapter item and a player. The player gets this list with autostart off, and a play intent
     * carrying the index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(position) : null;

        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", position);
            startService(intent);

            // View will be recreated, so this reference will be invalid.
            trackTitleView = null;

            // audioService can be non-null while serviceBound is false after a disconnect; the
            // play intent is then reused to bind again.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                // Update UI while service gets bound.
                updateNowPlayingUi();
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text can still be saved and
     * restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Accepts only the three RingtoneManager types used in this class; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int ringtoneTypeId = 0;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeId = R.string.alarm_sound;
                break;
            default:
                throw (new IllegalArgumentException("Invalid type: " + ringtoneType));
        }

        return (getString(ringtoneTypeId));
    }

    /**
     * Puts a list built from the expander settings into the manager's shared slot, then asks the
     * manager to expand the resource arrays into Radio136574_playlist.json and save it. The answer
     * arrives as PLAYLIST_EXPANDED or ERROR, which hide the refresh progress started here.
     */
    private void expandPlaylist() {
        // Create an intent with the expand action and the playlist creation parameters.
        Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio136574.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Radio136574_PlaylistManager.class);

        // Create default playlist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path =
                "Radio136574/radio_playlist_408032_288282_136574";

        expander.source = Playlist.PlaylistSource.AUTOMATIC;

        expander.shuffleMode = this.getPlaylistMode();

        expander.repeatMode = Playlist.RepeatMode.OFF;

        // Set the creator of the playlist.
        expander.ownerClassName = getClass().getName();
        Radio136574_PlaylistManager.setCurrentPlaylist(expander.build());

        // Add the playlist creation parameters to the service's intent.
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio136574_track_files);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio136574_track_titles);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio136574_track_descriptions);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio136574_track_types);

        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME",
                "Radio136574_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        updateRefreshAction();
    }

    /**
     * Asks the manager to load the JSON file with the given maximum age; PlaylistManagerReceiver
     * handles the LOADED and NOT_LOADED replies.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        // Create an intent with the load action and playlist parameters.
        Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio136574.PlaylistManager.action.LOAD", null, this,
                Radio136574_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio136574_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Delegates to the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        boolean hasParent = parentChecker.isReachable(this, "material");

        return (hasParent);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    /**
     * Creates the adapter on first use and afterwards swaps its list. It then scrolls to the row
     * saved as listIndex (0 if none) and serves a pending autoplay. The autoplay fires only when
     * the player is stopped, or paused on another list, and the request is cleared either way.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // Initialize the adapter and provide a data set object.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio136574);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Get the current state
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                // Keep the current displayed item at the top of the list while refreshing.
                layoutManager.scrollToPosition(index);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playingThisList = playlist.matches(audioService.getPlaylist());

                // This track came from a startup autoPlay, so if the player is idle,
                // start that track.
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstOnConnect) {
                boolean playingThisList = playlist.matches(audioService.getPlaylist());

                // This track came from a startup playFirst, so if the player is idle,
                // start the first track.
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisList)) {
                    playTrack(0);
                }
            } else {
                // With no autoplay or play-first request pending, the method ends here.
                return;
            }

            playFirstOnConnect = false;
        }
    }

    /**
     * A named preferences file for the shuffle and repeat modes, separate from the
     * activity-private getPreferences store that holds listIndex, playerState and currentTrack.
     */
    private SharedPreferences getPrefs() {
        return (getSharedPreferences("com.mivorio.dev288282.app408032.AudioActivity",
                Context.MODE_PRIVATE));
    }

    /**
     * Falls back from the screen's list to the player's mode, then to SEQUENTIAL. A null mode
     * field on the list is returned as it is.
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

        return (shuffleMode);
    }

    /**
     * Every new or reloaded list starts with repeat OFF; only setRepeatMode changes it afterwards.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return (Playlist.RepeatMode.OFF);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the list's
     * playback state name and current index; commit writes synchronously. Without a layout manager
     * nothing is saved.
     */
    private void savePreferences() {
        // Get the current state to restore after refresh.
        LinearLayoutManager layoutManager = this.layoutManager;
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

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
     * Applies the mode to the screen's list and to the player's list, which may be the same
     * object, then saves it as PLAYLIST_MODE and shows the optional toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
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

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Sends the mode to the player and the screen's list, saves it as REPEAT_MODE and shows the
     * optional toast; a null toast stays silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Without a player or a list nothing happens. A player without a list simply receives this
     * one.
     */
    private void syncServicePlaylist(Playlist audioList) {
        if ((audioService != null) && (audioList != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                // If it is the same object, only the playback state is copied. A different list
                // that does not match returns early and leaves the player's list untouched.
                if (servicePlaylist != audioList) {
                    if (!servicePlaylist.matches(audioList)) {
                        return;
                    }

                    // The new list is the same as the playing list, so sync things up.
                    int playingIndex = servicePlaylist.getCurrentIndex();

                    // If the player's recorded index no longer points at its current item, the
                    // item is looked up in the new list with indexOf and then by URI. Example:
                    // index 4 does not hold the playing item, and that item sits at row 2 of the
                    // new list, so the index becomes 2.
                    if ((playingIndex == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
                        // Find the current item in the new list
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            playingIndex = audioList.indexOf(playingItem);
                            if (playingIndex == -1) {
                                playingIndex = audioList.indexOfUri(playingItem.uri);
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }

                    // An index that is still -1 or out of range leaves the new list's cursor where
                    // it was.
                    if (audioList.isValidIndex(playingIndex)) {
                        // Set the current item in the new list
                        audioList.setCurrentIndex(playingIndex);
                    }
                }

                audioList.playbackState = audioService.getState();
            }

            // Set the new current list in the service
            audioService.setPlaylist(audioList);
            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
        }
    }

    private void showTrackInfo(final AudioItem audioItem, final StreamInfo info) {
        trackInfoTask = null;
        pendingItem = null;

        // Posting keeps the spinner removal, the field updates and the showing of the info dialog
        // together as one step on the main thread.
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(audioItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Fills the fields that onPrepareDialog case 2 reads from a stream's info, or only the title
     * and description when there is no info.
     */
    private void setTrackInfo(AudioItem audioItem, StreamInfo info) {
        String shoutcastText;

        // Real info is any non-null value other than the object returned by StreamInfo.empty().
        // The title then gets the song title after two line separators, and the shoutcast text
        // lists status, listeners, peak, maximum and bitrate, one per line. A non-zero status
        // means online.
        if ((info != null) && (info != StreamInfo.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = (info.getSongTitle().length() > 0) ?
                    audioItem.title + lineSeparator + lineSeparator + info.getSongTitle() :
                    audioItem.title;

            // Status, listeners, peak, maximum and bitrate
            shoutcastText = getString((info.status != 0) ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
                    + getString(R.string.metadata_bitrate, info.bitrate);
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
     * The same click listener serves OK and Cancel; callers tell them apart by the button
     * argument. Dismissing the dialog outside its buttons calls the cancel listener.
     */
    private void showConfirmDialog(String description,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(description);
        builder.setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener);
        android.support.v7.app.AlertDialog create = builder.create();
        create.show();
    }

    /**
     * Exactly one of play and pause is visible; playback on another list counts as not playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();

        // Hide the play button if playing.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Show the pause button if playing.
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE means none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony = (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return (hasTelephony);
    }

    /**
     * False without the cache service or with a null or empty name; otherwise checks the path the
     * service resolves.
     */
    private boolean cacheFileExists(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Positions of -1 are not passed here by the callers in this class; they show "0:00" instead.
     */
    private static String formatTime(int position) {
        return (TimeFormatter.format(position));
    }

    private void startTimeBlinker() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Also forces the time text visible, so stopping mid-blink never leaves it hidden. Before the
     * time view is found, nothing happens.
     */
    private void stopTimeBlinker() {
        if ((timeBlinker != null) && (timeCurrentView != null)) {
            timeBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Expands the refresh item's action view. If the item does not exist yet, progressWhenReady
     * defers the expansion to onCreateOptionsMenu.
     */
    private void updateRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh item's action view if it exists, and always cancels any deferred
     * progress request.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Acts only when the player holds this list. The title is written only while trackTitleView is
     * null. The progress chain is removed before it is posted again, so at most one runs on
     * timeCurrentView.
     */
    private void updateNowPlayingUi() {
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                String durationText = (position != -1) ? TimeFormatter.format(position) : "0:00";
                setTimeText(durationText);

                // If the player is still playing, keep the progress indicator timer active.
                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    // Schedule the update if playing.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            // Reflect play state in buttons
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        // Save the playlist.
        Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio136574.PlaylistManager.action.SAVE", null, this,
                Radio136574_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME",
                "Radio136574_playlist.json");
        // The manager reads the list from its shared slot, so setCurrentPlaylist must come before
        // the SAVE intent starts the service.
        Radio136574_PlaylistManager.setCurrentPlaylist(this.playlist);

        startService(intent);
    }

    /**
     * With -1, the text color comes from the toolbar theme if one is set, otherwise it stays as
     * before. The tint uses the theme accent over that text color. The play, pause and stop icons
     * and the title and time views all get the text color.
     */
    private void applyThemeColors(int themeColor) {
        // Allow an explicit color to override the style's color.
        if (themeColor == -1) {
            {
                int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
                if (themeId != 0) {
                    themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                    textColor = themeColor;
                }
            }
        } else {
            textColor = themeColor;
        }

        tintColor = textColor;

        {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId),
                        textColor);
            }
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(textColor);
        }

        ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Null or empty messages are ignored; the shared Toast is created once with empty text and
     * then given each new message.
     */
    private void showToast(String mesg) {
        if ((mesg == null) || (mesg.length() <= 0)) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(mesg);
            toast.show();
        }
    }

    /**
     * True for any non-null URL other than lastBadHtml; null, or exactly that URL, gives false.
     */
    private boolean hasNewHtml(String url) {
        if ((url != null) && !url.equals(lastBadHtml)) {
            return (true);
        }

        return (false);
    }

    /**
     * Passed to AppNames.getName; it is -1 until onCreate takes AppNames.getDefaultId.
     */
    int themeColor;
    /**
     * These info fields are filled by setTrackInfo or by the file-tag callback, shown by
     * onPrepareDialog case 2 and saved across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The description's scroll offset, captured in onSaveInstanceState and reset to 0 whenever new
     * info is shown.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched; it is non-null only while a fetch is pending, and
     * saved so a recreated activity can resume the fetch.
     */
    AudioItem pendingItem;
    /**
     * True while the info dialog is open; it is cleared by its OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * The running info task, cancelled on spinner cancel and in onDestroy, and set to null once
     * results arrive.
     */
    TrackInfoTask trackInfoTask;
}
