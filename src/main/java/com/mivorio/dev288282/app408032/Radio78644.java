/*
 * Drives a radio station screen. A RecyclerView lists the playlist's stations. Transport buttons
 * and a per-row context menu send play, pause, stop, skip and cache requests to AudioService.
 * Local broadcasts from that service and from Radio78644_PlaylistManager flow back into the title,
 * the elapsed-time label, the buttons and the list rows. The activity binds to AudioService in
 * onStart and unbinds in onStop. Whenever the service's playlist matches this one, the same
 * Playlist object is shared so the current index and playback state stay in step. The playlist is
 * built straight from string-array resources or, when those need expanding, loaded, expanded and
 * saved by the manager service, which reports back by broadcast. Track info uses managed dialogs 3
 * (progress while a lookup runs) and 2 (the result), with their contents kept in fields that
 * survive recreation through the saved-instance bundle.
 */
package com.mivorio.dev288282.app408032;

import android.app.Dialog;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * The activity is itself the click listener for the transport buttons, the row-click listener for
 * PlaylistAdapter and the builder of each row's context menu, so all three kinds of input land in
 * methods of this class.
 */
public class Radio78644 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackMenuListener{
    /**
     * Holds -1 until onCreate replaces it with AppNames.getDefaultId; the share actions pass it to
     * AppNames.getName to build fallback text when no track text is available.
     */
    int stationNameRes = -1;

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context paramContext, Intent paramIntent)
        {
        }
    }

    /**
     * Registered in onStart on the LocalBroadcastManager for five service actions and unregistered
     * in onStop, so it only receives while the activity is started. It maps service events onto
     * the title, seek bar, time label, play/pause buttons and list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context paramContext, Intent paramIntent)
        {
            String str = paramIntent.getAction();
            // The service is shared with other screens, so events are dropped unless the service's
            // playlist matches this activity's; otherwise the controls here would mirror a
            // different screen's playback.
            if (!isPlayingPlaylist())
                return;
            if ("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED".equals(str)){
                String state = paramIntent.getStringExtra("com.mivorio.dev288282.app408032.extra.STATE");
                paramIntent.getIntExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws when the STATE extra is missing or is not one of the
                // PlaybackState constant names, so the service must send the exact constant name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    default:
                        break;
                    // Preparing shows the pause button early and resets the seek bar and label to
                    // the start. The blink timer may have left the label invisible mid-blink, so
                    // it is stopped and the label forced visible.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if ((blinkTimer != null) && (currentTimeView != null)) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Paused shows the play button and starts blinking the elapsed-time label; the
                    // blink stops again on the next Preparing, Playing or Stopped state.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    // refreshNowPlayingUi restarts the once-a-second progress updater, so position
                    // updates resume after a pause without waiting for a POSITION_CHANGED
                    // broadcast.
                    case Playing:
                        refreshNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if ((blinkTimer != null) && (currentTimeView != null)) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // The seek bar reference is dropped in onStop, so it is looked up again here.
                    // The title is cleared unless it already shows the no_track string, which
                    // keeps that placeholder visible after a stop.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if ((blinkTimer != null) && (currentTimeView != null)) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                            setTrackTitle("");
                        break;

                }
                // Any state change can alter a row's play indicator, so the whole list is redrawn.
                // recyclerView is set in onCreate before the receiver is registered in onStart.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED".equals(str)) {
                // The position extra feeds both the seek bar progress and the formatted label.
                // Without a seek bar, only the label is updated, and a missing extra counts as
                // position 0.
                if (seekBar != null) {
                    int i = paramIntent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(i);
                    setCurrentTimeText(TimeFormatter.format(i));
                } else {
                    int i = paramIntent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(i));
                }
            } else if ("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(str)) {
                String nowPlayingText = paramIntent.getStringExtra("com.mivorio.dev288282.app408032.extra.NOW_PLAYING_TEXT");
                // An empty or missing text falls back to the no_track string. While the service is
                // stopped, any other text is replaced by an empty title unless the title already
                // shows no_track. Example: stopped, title "Song A", new text "Song B" results in
                // an empty title.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED".equals(str)
                    && "com.mivorio.dev288282.app408032.broadcast.ERROR".equals(str)) {
                // This branch runs only for the ERROR action, because the negated TRACK_CHANGED
                // test is true whenever the action is ERROR. TRACK_CHANGED itself falls through
                // with no UI change, and a null message leaves the current title in place.
                String errorMessage = paramIntent.getStringExtra("com.mivorio.dev288282.app408032.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Reconciles cache entries with files on disk and with the service's current track off the UI
     * thread. It reads everything through its activity field and returns a Boolean telling
     * onPostExecute whether the list needs a redraw.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio78644 activity;

        @Override
        protected final Object doInBackground(Object[] paramArrayOfObject)
        {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // task reports no change.
            if ((playlist != null) && (activity.cacheService != null)) {
                boolean connected = NetworkState.isConnected();
                if (activity.audioService != null) {
                    // When the service plays a different playlist, AudioItem.empty() becomes the
                    // comparison target in place of the service's current item.
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int i = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked before every item, so cancel(true) from onStop ends
                    // the loop between items instead of finishing the whole playlist.
                    for (int j = 0; (j < i) && (!isCancelled()); j++)
                    {
                        AudioItem item = activity.playlist.getItem(j);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean sameTrack = item.isSameAs(currentItem);
                        // Only URIs the cache service already tracks have entries to reconcile;
                        // untracked items skip straight to the playback-status block below.
                        if (activity.cacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                // An entry flagged downloaded loses the flag when its cached file
                                // is gone.
                                if (!activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState localCacheState = cacheItem.state;

                            // Queued entries are handed to download only while the network is
                            // connected and only for downloadable items that are not live streams.
                            // Otherwise they stay queued for a later pass.
                            if ((connected) && (localCacheState == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.cacheService.download(item.uri);
                            } else if (((localCacheState == CacheItem.CacheState.PLAYING) || (localCacheState == CacheItem.CacheState.STREAMING))
                                    && ((!samePlaylist) || (!sameTrack))) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }

                        }
                        // For the service's current track, the cache status mirrors the service:
                        // STREAMING or PLAYING while it plays, PAUSED while paused. This runs
                        // whether or not the URI was already tracked.
                        if ((samePlaylist) && (sameTrack)) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int i = activity.playlist.size();
                    changed = false;
                    for (int j = 0; j < i && !isCancelled(); j++) {
                        AudioItem item = activity.playlist.getItem(j);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.cacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                if (activity.isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setDownloaded(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            // The result is boxed because the raw AsyncTask passes Object to onPostExecute, which
            // casts it back to Boolean.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * onPostExecute runs on the UI thread. The list is redrawn only when the task was not
         * cancelled, something changed and the RecyclerView still exists.
         */
        @Override
        protected final void onPostExecute(Object paramObject)
        {
            Boolean localBoolean = (Boolean)paramObject;
            if ((!isCancelled()) && (localBoolean.booleanValue()) && (activity.recyclerView != null))
            {
                RecyclerView.Adapter localObject = activity.recyclerView.getAdapter();
                if (localObject != null)
                    localObject.notifyDataSetChanged();
            }
        }
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * True when the track resources must be expanded by Radio78644_PlaylistManager. It decides
     * whether onStop saves the playlist and whether onRestart reloads or re-expands it, and it is
     * kept in the saved-instance bundle.
     */
    private boolean playlistExpandable;
    /**
     * Set when a non-configuration instance is retained and cleared again in onPause.
     */
    private boolean retainingInstance;
    private MenuItem refreshItem;
    /**
     * Records that the refresh animation was requested before the options menu existed;
     * onCreateOptionsMenu replays it once refreshItem is available.
     */
    private boolean refreshPending;
    /**
     * Decides whether the refresh menu item is kept; it is set when the playlist is expandable and
     * restored from the bundle.
     */
    private boolean needRefreshAction;
    private View trackInfoView;
    /**
     * Mirrors the text last given to setTrackTitle, even when the view is missing. It is saved in
     * the bundle and compared against the no_track string by the receiver.
     */
    private String statusText;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private int swatchColor;
    private boolean cacheBound;
    /**
     * Permission type (1 ringtone, 2 notification, 3 alarm) and row index waiting on a permission
     * step; -1 means nothing is pending. Both survive across confirm dialogs, the system settings
     * screen and the runtime permission callback.
     */
    private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;
    /**
     * Track info dialog state: whether dialog 2 is showing, the texts it displays and its scroll
     * offset. Each is written to and read from the saved-instance bundle so the dialog reappears
     * after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info lookup is in progress; non-null while progress dialog 3 is up. It is
     * saved as a Parcelable so a recreated activity still knows a lookup was running.
     */
    AudioItem pendingInfoItem;
    int trackInfoScrollY;
    /**
     * Compared against an item's URI by isNotLastBad before a live-stream info lookup. When they
     * are equal, the lookup is skipped and the dialog opens with empty stream info.
     */
    volatile String lastBadUrl;
    private CacheLoader cacheStatusHelper;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private Toast toast = null;
    private int themeColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * serviceBound becomes true only in the connection callback. serviceBindRequested stops a
     * second bindService while a bind is in flight. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * The context menu adds its ringtone, notification and alarm entries only when these flags are
     * set, and the share entry and share action only when the share flags are set.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Phase of the paused-state blink: each timer tick applies the current value to the label,
     * then flips it.
     */
    private boolean labelVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on that thread;
     * it is used to show and remove managed dialogs from lookup callbacks.
     */
    private final Handler handler = new Handler();
    private int initialRotationValue = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start. It
     * is consumed once, by whichever of updatePlaylistView or the service connection sees both
     * playlist and service first, then reset to -1.
     */
    private int autoPlayTrackIndex = -1;
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
        {
            // The binder exposes the service through serviceRef. audioService can still be null
            // after get(), which is why every step below checks it.
            audioService = (AudioService) ((ServiceBinder) paramIBinder).serviceRef.get();
            serviceBound = true;
            refreshNowPlayingUi();
            if ((audioService != null) && (isPlayingPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused) && (blinkTimer != null))
                blinkTimer.start();
            if ((playlist != null) && (audioService != null))
            {
                Playlist localPlaylist = audioService.getPlaylist();
                if ((localPlaylist != null) && (localPlaylist.size() != 0))
                {
                    // If the service already holds a non-empty playlist matching this one, the
                    // service's instance is adopted so both sides share the same current index and
                    // state. If the service has none or an empty one, this playlist is pushed. A
                    // different non-empty playlist is left alone.
                    if (playlist.matches(localPlaylist))
                    {
                        playlist = localPlaylist;
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        audioService.setAutoStart(false);
                        PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (localPlaylistAdapter != null)
                            localPlaylistAdapter.setPlaylist(localPlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    audioService.setAutoStart(false);
                }
                // An explicit autoplay index wins over needsPlaylistStart, and the early return
                // skips the start-from-zero path. Both flags are cleared so the play request fires
                // only once.
                if (autoPlayTrackIndex >= 0)
                {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    needsPlaylistStart = false;
                    return;
                }
                if (needsPlaylistStart) {
                    playTrack(0);
                    needsPlaylistStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName paramComponentName)
        {
            serviceBound = false;
        }
    };
    /**
     * When true, track 0 is started once both the playlist and the service are available;
     * updatePlaylistView and the service connection each check and clear it.
     */
    private boolean needsPlaylistStart;
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
        {
            // The cache service switches to its shared cache file before loading this activity's
            // own cache file.
            cacheService = (AudioCacheService) ((ServiceBinder) paramIBinder).serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadFile("Radio78644_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName paramComponentName)
        {
            cacheBound = false;
            // The cache status helper depends on the bound service, so it is dropped when the
            // connection is lost.
            cacheStatusHelper = null;
        }
    };
    TrackInfoTask infoTask;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheSyncTask;
    private AudioService audioService;
    // Toggles the elapsed-time label on and off while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick shows or hides the label according to labelVisible, then flips it, so
            // consecutive ticks alternate visible and invisible.
            if (currentTimeView != null) {
                if (labelVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                labelVisible = (!labelVisible);
            }
        }
    });
    /**
     * Polls the service position about once a second and reposts itself only while the service is
     * playing, so the loop ends on its own after pause or stop. It posts through the seek bar when
     * one exists, otherwise through the time label.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            int i;
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    i = audioService.getPosition();
                    // A position of -1 means no position is available, so the label shows "0:00"
                    // instead of a formatted time.
                    if (i != -1)
                    {
                        seekBar.setProgress(i);
                        setCurrentTimeText(TimeFormatter.format(i));
                    }else{
                        seekBar.setProgress(i);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                    return;
                }
                i = audioService.getPosition();
                if (i != -1)
                    setCurrentTimeText(TimeFormatter.format(i));
                else
                    setCurrentTimeText("0:00");
                if (audioService.isPlaying())
                    currentTimeView.postDelayed(progressUpdater, 1000L);
            }

        }
    };

    /**
     * First step of the storage permission chain. The pending type and index are stored before
     * anything else so later callbacks can resume. When the permission is missing, either a
     * rationale dialog is shown or the request goes out directly, with the permission type as
     * request code.
     */
    private void ensureStoragePermission(int permissionType, int itemIndex)
    {
        pendingPermissionType = permissionType;
        pendingItemIndex = itemIndex;
        // ContextCompat.checkSelfPermission returns 0 (PERMISSION_GRANTED) when the permission is
        // held, so any other value leads into the request path.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface paramDialogInterface, int paramInt)
                    {
                        // -1 is DialogInterface.BUTTON_POSITIVE and -2 BUTTON_NEGATIVE. On OK, the
                        // pending values are kept for onRequestPermissionsResult; any other
                        // outcome clears them.
                        switch (paramInt){
                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                return;

                            case -1:
                                ActivityCompat.requestPermissions(Radio78644.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionType);
                                break;
                            case -2:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }

                }
                        , new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface paramDialogInterface)
                    {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionType);
            return;
        }
        // With the permission already granted, the permission type maps to the sound type passed
        // to setAsSound: 1 to 1, 2 to 2, 3 to 4. Example: the alarm menu entry (type 3) calls
        // setAsSound(index, 4).
        switch (permissionType){
            default:
                break;
            case 1:
                setAsSound(itemIndex, 1);
                break;
            case 2:
                setAsSound(itemIndex, 2);
                break;
            case 3:
                setAsSound(itemIndex, 4);
                break;
        }
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener handles dismissal without a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * When the refresh menu item exists, its action view is expanded at once. Otherwise
     * refreshPending is set so onCreateOptionsMenu can start it once the menu is built.
     */
    private void startRefreshAnimation()
    {
        boolean bool = true;
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            bool = false;
        }
        refreshPending = bool;
    }

    /**
     * Collapses the action view if the item exists and always clears the pending request, so a
     * later menu rebuild does not restart the animation.
     */
    private void stopRefreshAnimation()
    {
        if(refreshItem != null){
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, accepting a copy no older than
     * paramLong milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long paramLong)
    {
        Intent localIntent = new Intent("com.mivorio.dev288282.app408032.Radio78644.PlaylistManager.action.LOAD", null, this, Radio78644_PlaylistManager.class);
        localIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio78644_playlist.json");
        localIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS", paramLong);
        startService(localIntent);
    }

    /**
     * Does nothing unless the service is playing this activity's playlist. The title is pulled
     * from the service only while trackTitleView is null, which happens after onStop or playTrack
     * drops it, so a fresh view always gets current text.
     */
    private void refreshNowPlayingUi()
    {
        if ((audioService != null) && (isPlayingPlaylist()))
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int i = audioService.getPosition();
                if (i == -1){
                    setCurrentTimeText("0:00");
                }else{
                    setCurrentTimeText(TimeFormatter.format(i));
                }

                if ((audioService.isPlaying()) && (currentTimeView != null))
                {
                    // Pending updater posts are removed before reposting so repeated refreshes do
                    // not stack several once-a-second loops on the label.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }else{
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }

    }

    /**
     * True only when the bound service's playlist matches this one; the receiver, play/pause
     * buttons, next/prev and refresh logic all gate on it.
     */
    private boolean isPlayingPlaylist()
    {
        boolean localboolean = false;
        if ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())))
            localboolean = true;
        return localboolean;
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise it checks
     * the file at the path the cache service returns for that name.
     */
    private boolean isCachedFilePresent(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Hands a freshly loaded or expanded playlist object to the service while carrying over where
     * playback is. If the service holds a different non-matching playlist, the method returns
     * without touching the service. If the service has no playlist, the new one is given directly.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                if (servicePlaylist != newPlaylist){
                    if (!servicePlaylist.matches(newPlaylist))
                        return;
                    // The service playlist's current index is reused when it still points at the
                    // service's current item. Otherwise the item is searched in the new playlist,
                    // first as an object, then by URI. Example: the index says 4, but the current
                    // item now sits at 6 in the new list, so index 6 is used.
                    int k = servicePlaylist.getCurrentIndex();
                    if ((k == -1) || (!AudioItem.areSame(servicePlaylist.getItem(k), audioService.getCurrentItem())))
                    {
                        AudioItem localAudioItem = audioService.getCurrentItem();
                        if (localAudioItem != null)
                        {
                            k = newPlaylist.indexOf(localAudioItem);
                            if (k == -1)
                                k = newPlaylist.indexOfUri(localAudioItem.uri);
                        }else{
                            k = -1;
                        }
                    }
                    // Only a valid index is applied, so a track missing from the new list leaves
                    // the new playlist's own current index unchanged.
                    if (newPlaylist.isValidIndex(k))
                        newPlaylist.setCurrentIndex(k);
                }
                // The playback state is copied even when both references are the same object, so
                // savePlaybackState later stores the service's real state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
        }
    }

    private void updatePlayPauseButtons(boolean paramBoolean)
    {

        // The pause button is shown only when playing is requested and the service is playing this
        // playlist. Otherwise the play button shows, so another screen's playback never shows
        // pause here.
        paramBoolean = (paramBoolean) && (isPlayingPlaylist());
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            if (paramBoolean){
                playButton.setVisibility(View.GONE);
            }else{
                playButton.setVisibility(View.VISIBLE);
            }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            if (paramBoolean){
                pauseButton.setVisibility(View.VISIBLE);
            }else{
                pauseButton.setVisibility(View.GONE);
            }

    }

    /**
     * True for a non-null URL that differs from lastBadUrl, and false for null. onPrepareDialog
     * uses it to decide whether a live-stream lookup runs.
     */
    private boolean isNotLastBad(String paramString)
    {
        boolean bool = false;
        if ((paramString != null) && (!paramString.equals(this.lastBadUrl)))
            bool = true;
        return bool;
    }

    /**
     * Receives the result of a live-stream lookup. Task references are cleared at once, then the
     * dialog work is posted to the handler so removing dialog 3 and showing dialog 2 happen on the
     * main thread whatever thread delivered the result.
     */
    private void showTrackInfoDialog(final AudioItem item, final StreamInfo streamInfo){
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null){
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    String shoutcast = "";
                    // StreamInfo.empty() is compared by reference, so only that exact placeholder
                    // counts as no stream data; any other StreamInfo fills the title and
                    // statistics.
                    if ((streamInfo != null) && (streamInfo != StreamInfo.empty()))
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty song title is placed under the station title after a blank
                        // line. Example: station "Jazz FM" and song "So What" give "Jazz FM", a
                        // blank line, then "So What".
                        if (streamInfo.getSongTitle().length() > 0)
                            trackInfoTitle = (item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle());
                        else
                            trackInfoTitle = item.title;
                        String onlineStatus;
                        if (streamInfo.status != 0)
                            onlineStatus = getString(R.string.metadata_status_online);
                        else
                            onlineStatus = getString(R.string.metadata_status_offline);

                        // The statistics block has five lines: online or offline status, current
                        // and unique listeners, peak, maximum and bitrate, each formatted through
                        // its string resource.
                        shoutcast = onlineStatus + lineSeparator + getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners) }) + lineSeparator + getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(streamInfo.peakListeners) }) + lineSeparator + getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(streamInfo.maxListeners) }) + lineSeparator + getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(streamInfo.bitrate) });
                    }else{
                        trackInfoTitle = item.title;
                    }

                    // Artist, album and year are blanked because stream lookups provide none.
                    // onPrepareDialog for dialog 2 then hides those sections.
                    trackInfoShoutcast = shoutcast;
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

    /**
     * Builds the share or now-playing sentence for an item. Without a title, the URI stands alone.
     * With one, any artist, album and year go in parentheses, comma separated, and remote items
     * get their URI appended. Example: title "Song", artist "Band", year "1999" gives "Song (Band,
     * 1999)". The result is wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem paramAudioItem)
    {
        String text = "";
        if (paramAudioItem != null)
        {
            String title = paramAudioItem.title;
            if ((title == null) || (title.length() <= 0))
            {
                String uri = paramAudioItem.uri;
                if ((uri != null) && (uri.length() > 0))
                    text = paramAudioItem.uri;
            }else{

                String artist = paramAudioItem.artist;
                String album = paramAudioItem.album;
                String year = paramAudioItem.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if ((hasArtist) || (hasAlbum) || (hasYear)){
                    title = title + " (";
                    if (hasArtist)
                    {
                        title = title + artist;
                        if (hasAlbum)
                            title = title + ", " + album;
                        if (hasYear)
                            title = title + ", " + year;
                    }else{
                        if (hasAlbum){
                            title = title + album;
                            if (hasYear)
                                title = title + ", " + year;
                        }else{
                            if (hasYear)
                                title = title + year;
                        }
                    }
                    title = title + ")";
                }
                if (paramAudioItem.isRemote()){
                    text = (title.length() > 0 ? title + " " : title) + paramAudioItem.uri;
                }else{
                    text = title;
                }
            }
        }
        return getString(R.string.listening_to, new Object[] { text });
    }

    /**
     * One Toast instance is reused, so a new message replaces the one on screen instead of
     * queueing behind it. Null or empty text shows nothing.
     */
    private void showToast(String paramString)
    {
        if ((paramString != null) && (paramString.length() > 0))
        {
            if (toast == null){
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null){
                toast.setText(paramString);
                toast.show();
            }
        }
    }

    /**
     * -1 means "derive from the toolbar theme": the themed text colour becomes themeColor, and
     * without a toolbar theme the previous themeColor stays. The chosen colour tints the play,
     * pause and stop icons and colours the title and time labels.
     */
    private void applyThemeColor(int paramInt)
    {
        if (paramInt == -1){
            int i = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (i != 0)
            {
                paramInt = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, i));
                themeColor = paramInt;
            }
        }else{
            themeColor = paramInt;
        }

        accentColor = themeColor;
        int j = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        // The accent colour is derived from the toolbar theme using themeColor as its base, and
        // falls back to themeColor itself when no toolbar theme attribute is set.
        if (j != 0)
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, j), themeColor);
        ImageView localImageView = (ImageView)findViewById(R.id.play);
        if (localImageView != null)
            localImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        localImageView = (ImageView)findViewById(R.id.pause);
        if (localImageView != null)
            localImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        TextView localTextView = (TextView)findViewById(R.id.track_title);
        if (localTextView != null)
            localTextView.setTextColor(themeColor);
        localTextView = (TextView)findViewById(R.id.time_current);
        if (localTextView != null)
            localTextView.setTextColor(themeColor);
        localImageView = (ImageView)findViewById(R.id.stop);
        if (localImageView != null)
            localImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

    }

    /**
     * Before API 23 there is no runtime write-settings grant, so the check passes; from API 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean bool = true;
        if (Build.VERSION.SDK_INT >= 23)
            bool = Settings.System.canWrite(this);
        return bool;
    }

    /**
     * Only the sound type codes 1, 2 and 4 have names; 3 and every other value throw
     * IllegalArgumentException, so callers must pass the mapped sound type, not the permission
     * type.
     */
    private String getSoundTypeName(int paramInt)
    {
        int i;
        switch (paramInt){
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + paramInt);
            case 1:
                i = R.string.ringtone;
                break;
            case 2:
                i = R.string.notification_sound;
                break;
            case 4:
                i = R.string.alarm_sound;
        }
        return getString(i);
    }

    /**
     * Stores the pending type and index, then asks for confirmation. On OK, the system
     * write-settings screen for this package opens with request code 50, and onActivityResult
     * continues the chain. Cancel or dismissal clears the pending values.
     */
    private void requestWriteSettingsPermission(int permissionType, int itemIndex)
    {
        pendingPermissionType = permissionType;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface paramDialogInterface, int paramInt)
            {

                switch (paramInt){
                    case -2:
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                        break;
                    case -1:
                        Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        localIntent.setData(Uri.parse("package:com.mivorio.dev288282.app408032"));
                        startActivityForResult(localIntent, 50);
                        return;
                    default:
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                        break;
                }


            }
        }
        , new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface paramDialogInterface)
            {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Treats the device as having a phone radio unless TelephonyManager reports type 0
     * (PHONE_TYPE_NONE). A missing TelephonyManager also counts as having one.
     */
    private boolean hasCellularRadio()
    {
        boolean bool = true;
        TelephonyManager localTelephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if ((localTelephonyManager != null) && (localTelephonyManager.getPhoneType() == 0))
            bool = false;
        return bool;
    }

    /**
     * Looks the label up lazily because onStop does not clear it but the layout may not have been
     * searched yet; without the view, the text is dropped.
     */
    private void setCurrentTimeText(String paramString)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(paramString);
    }

    /**
     * Checks in order: external storage mounted, a playlist exists, the index is valid, the item
     * exists, the item is not a live stream, and a ringtone (type 1) is not requested on a device
     * without a phone radio. Each failure shows a long toast, and on success SetRingtoneService
     * receives the item, playlist folder and sound type.
     */
    private void setAsSound(int itemIndex, int soundType)
    {
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex))
                    item = playlist.getItem(itemIndex);
                if (item != null)
                {
                    if (!item.type.isLiveStream())
                    {
                        if ((!hasCellularRadio()) && (soundType == 1))
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                            return;
                        }
                        Intent localIntent = new Intent(this, SetRingtoneService.class);
                        localIntent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_ITEM", item);
                        localIntent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        localIntent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(localIntent);
                        return;
                    }
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getSoundTypeName(soundType) }), 1).show();
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getSoundTypeName(soundType) }), 1).show();
    }

    /**
     * Moves the playlist cursor, then fetches the row item from the adapter; nothing is sent when
     * there is no adapter, no item or no service. startService delivers the play action with the
     * track index, and nulling trackTitleView makes the next refresh re-read the title.
     */
    private void playTrack(int paramInt)
    {
        if (playlist != null)
            playlist.setCurrentIndex(paramInt);
        PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem localObject = null;
        if (localPlaylistAdapter != null)
            localObject = localPlaylistAdapter.getItem(paramInt);
        if (localObject != null)
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                audioService.setAutoStart(false);
                Intent localIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                localIntent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", paramInt);
                startService(localIntent);
                trackTitleView = null;
                // Playing can happen before the connection callback, so the service is bound here
                // too when not yet bound; the callback then refreshes the UI. When already bound,
                // the refresh happens now.
                if (!serviceBound)
                {
                    serviceBindRequested = true;
                    bindService(localIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }else{
                    refreshNowPlayingUi();
                }
            }
    }

    /**
     * The first call creates the adapter, and later calls hand the current playlist to the
     * existing adapter. The list then scrolls to the saved listIndex, and any pending autoplay or
     * start-from-zero request is handled.
     */
    private void updatePlaylistView(){
        if(recyclerView == null){
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio78644));
        }else{
            PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (localPlaylistAdapter != null)
                localPlaylistAdapter.setPlaylist(playlist);
        }
        SharedPreferences localSharedPreferences = getPreferences(0);
        if (localSharedPreferences != null)
        {
            int i = localSharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(i);
        }
        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrackIndex >= 0){
                boolean a = playlist.matches(audioService.getPlaylist());

                // Autoplay only starts when the service is stopped, or paused on another playlist,
                // so it never interrupts playback of this playlist. Example: index 2 requested
                // while the service is paused on this playlist means no play, and the index is
                // still cleared.
                if ((audioService.isStopped()) || (((audioService.isPaused())) && (!a))){
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }else{

                // Without a start request there is nothing more to do, and needsPlaylistStart
                // stays unchanged.
                if(!needsPlaylistStart){
                    return;
                }
                boolean a = playlist.matches(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!a))){
                    playTrack(0);
                }

            }
            needsPlaylistStart = false;

        }

    }

    /**
     * The playlist is passed to the manager through its static holder before the SAVE intent is
     * sent, because the intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent localIntent = new Intent("com.mivorio.dev288282.app408032.Radio78644.PlaylistManager.action.SAVE", null, this, Radio78644_PlaylistManager.class);
        localIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio78644_playlist.json");
        Radio78644_PlaylistManager.setCurrentPlaylist(playlist);
        startService(localIntent);
    }

    /**
     * App-wide preferences file holding PLAYLIST_MODE and REPEAT_MODE. Scroll position and
     * playback state go to the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev288282.app408032.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Falls back from this playlist's shuffle mode to the service's mode, then to SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode localShuffleMode = null;
        if (localShuffleMode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            localShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return localShuffleMode;
    }

    /**
     * Sets the mode on this playlist and on the service's playlist, which may be the same object,
     * then persists it with commit, which writes synchronously. A toast appears only for non-empty
     * text.
     */
    private void setPlaylistMode(Playlist.ShuffleMode paramShuffleMode, String paramString)
    {
        if (playlist != null)
            playlist.shuffleMode = paramShuffleMode;
        Playlist localPlaylist = null;
        if (audioService != null)
            localPlaylist = audioService.getPlaylist();
        if (localPlaylist != null)
            localPlaylist.shuffleMode = paramShuffleMode;
        SharedPreferences localSharedPreferences = getPrefs();
        if (localSharedPreferences != null)
        {
            SharedPreferences.Editor localEditor = localSharedPreferences.edit();
            if (localEditor != null)
            {
                localEditor.putString("PLAYLIST_MODE", paramShuffleMode.name());
                localEditor.commit();
            }
        }
        if ((paramString != null) && (paramString.length() > 0))
            showToast(paramString);
    }

    /**
     * Pushes the repeat mode to the service and this playlist and persists it under REPEAT_MODE; a
     * null or empty message suppresses the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode paramRepeatMode, String paramString)
    {
        if (audioService != null)
            audioService.setRepeatMode(paramRepeatMode);
        if (playlist != null)
            playlist.repeatMode = paramRepeatMode;
        SharedPreferences localSharedPreferences = getPrefs();
        if (localSharedPreferences != null)
        {
            SharedPreferences.Editor localEditor = localSharedPreferences.edit();
            if (localEditor != null)
            {
                localEditor.putString("REPEAT_MODE", paramRepeatMode.name());
                localEditor.commit();
            }
        }
        if ((paramString != null) && (paramString.length() > 0))
            showToast(paramString);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, so updatePlaylistView
     * can scroll back. playerState and currentTrack are written only when a playlist exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1)
                i = 0;
            SharedPreferences localSharedPreferences = getPreferences(0);
            if (localSharedPreferences != null)
            {
                SharedPreferences.Editor localEditor = localSharedPreferences.edit();
                if (localEditor != null)
                {
                    localEditor.putInt("listIndex", i);
                    if (playlist != null)
                    {
                        localEditor.putString("playerState", playlist.playbackState.name());
                        localEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    localEditor.commit();
                }
            }
        }
    }

    /**
     * statusText is updated before the view lookup so the saved state keeps the text even when the
     * title view is not found.
     */
    private void setTrackTitle(String paramString)
    {
        statusText = paramString;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(paramString);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio78644_activity_title);
    }

    /**
     * Lower-cases "Radio" and appends a suffix, giving "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }


    /**
     * Handles the control buttons. Play hands this playlist to the service and starts at its
     * current index, or 0 with no playlist. Pause and stop just send the service action. All of
     * them need a bound service.
     */
    @Override
    public void onClick(View paramView)
    {
        if(paramView == null) {
            return;
        }
        int i = paramView.getId();
        switch (i){
            case R.id.play:
                if(audioService != null){
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    Intent localIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    localIntent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    localIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
                    startService(localIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio78644");
                }

            break;
            case R.id.pause:
                if(audioService != null){
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if(audioService != null){
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // While the service plays this playlist, next is delegated to it. Otherwise only the
            // local cursor advances and the list redraws, and playback does not start.
            case R.id.next:
                if(isPlayingPlaylist()){
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));

                }else{
                    if(playlist != null){
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }else{
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Same split as next: service action while it plays this playlist, otherwise the local
            // cursor steps back and the list redraws.
            case R.id.prev:
                if(isPlayingPlaylist()){
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }else{
                    if(playlist != null){
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }else{
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_repeat:
                // A missing playlist or repeat mode counts as OFF, and each press moves one step:
                // OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each.
                Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode){
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                }

            break;
            case R.id.indicator_shuffle:
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on getPlaylistMode, so the
                // service's mode decides when this activity has no playlist.
                if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
        }

    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context paramContext, Intent paramIntent){
            String str = paramIntent.getAction();
            if (!"com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET".equals(str))
            {
                "com.mivorio.dev288282.app408032.SetRingtoneService.ERROR".equals(str);
            }
        }


    }

    /**
     * Receives the playlist manager's results. A loaded or expanded playlist replaces the field,
     * is synced into the service and shown in the list; a failed load triggers expansion from
     * resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context paramContext, Intent paramIntent){

            String str = paramIntent.getAction();
            if ("com.mivorio.dev288282.app408032.Radio78644.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(str)){
                // Whether the service should take the new object is decided before the field is
                // replaced: only when the service has no playlist or holds one matching the old
                // playlist.
                boolean updateService = false;
                if ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist))))
                    updateService = true;
                // Repeat resets to OFF for every new playlist. Shuffle keeps the mode
                // getPlaylistMode returns from the old playlist or the service, read before the
                // field changes.
                Playlist.RepeatMode localRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist localPlaylist = Radio78644_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null)
                {
                    playlist = localPlaylist;
                    playlist.repeatMode = localRepeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    // A loaded playlist is saved straight back so the JSON file reflects the
                    // synced state and modes.
                    savePlaylist();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    }
                    refreshNowPlayingUi();
                    // After reloading, a paused service playing this playlist restarts the
                    // blinking label, since the UI was just rebuilt.
                    if ((audioService != null) &&
                            (isPlayingPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused) && (blinkTimer != null))
                        blinkTimer.start();
                }
            }else if ("com.mivorio.dev288282.app408032.Radio78644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(str)) {
                // No usable saved playlist, so the playlist is expanded from resources instead;
                // refreshPlaylist also starts the refresh animation.
                refreshPlaylist();
            } else if ("com.mivorio.dev288282.app408032.Radio78644.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(str)) {
                // Expansion follows the same steps as loading but skips the save, because the
                // expand intent asked the manager to save afterwards. The refresh animation stops
                // even when no playlist came back.
                boolean updateService = false;
                if ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist))))
                    updateService = true;
                Playlist.RepeatMode localRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist localPlaylist = Radio78644_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null)
                {
                    playlist = localPlaylist;
                    playlist.repeatMode = localRepeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    }

                }
                stopRefreshAnimation();

            }else if (!"com.mivorio.dev288282.app408032.Radio78644.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(str)
                    && "com.mivorio.dev288282.app408032.Radio78644.PlaylistManager.broadcast.ERROR".equals(str)){
                // The status names a PlaylistStatus constant, and valueOf throws for any other
                // text. Only ERROR_EXPANDING has visible handling: it stops the refresh animation.
                String status = paramIntent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS");
                if (status != null)
                    switch (PlaylistStatus.valueOf(status)){
                        default:
                            return;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                    }
            }

        }
    }

    /**
     * Sets up the controls and list, restores dialog and title state from the bundle, reads the
     * autoplay extra on a fresh start, then chooses how the playlist arrives: built directly,
     * loaded through the manager, or left to a manager operation already running.
     */
    @Override
    public void onCreate(Bundle paramBundle)
    {

        super.onCreate(paramBundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio78644_activity_title);

        ViewStub localViewStub = (ViewStub)findViewById(R.id.music_controls);
        if (localViewStub != null)
        {
            // The control bar stub is filled with radio_controls. setInflatedId(-1) (View.NO_ID)
            // lets the inflated layout keep its own root id.
            localViewStub.setLayoutResource(R.layout.radio_controls);
            localViewStub.setInflatedId(-1);
            if (localViewStub.inflate() == null)
                localViewStub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null){
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null){
            stopButton.setOnClickListener(this);
        }

        recyclerView = ((RecyclerView)findViewById(R.id.recycler));
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(stationNameRes == -1){
            stationNameRes = AppNames.getDefaultId(this);
        }

        boolean showingInfo;
        if(paramBundle != null){
            showingInfo = paramBundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadUrl = paramBundle.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) paramBundle.getParcelable("GettingTrackInfo");

            // A lookup in progress counts as showing info, so the playlist is loaded with a zero
            // maximum age below.
            if(pendingInfoItem != null)
                showingInfo = true;
            trackInfoTitle = paramBundle.getString("TrackInfoTitle");
            trackInfoAlbum = paramBundle.getString("TrackInfoAlbum");
            trackInfoArtist = paramBundle.getString("TrackInfoArtist");
            trackInfoYear = paramBundle.getString("TrackInfoYear");
            trackInfoShoutcast = paramBundle.getString("TrackInfoShoutcast");
            trackInfoDescription = paramBundle.getString("TrackInfoDescription");
            trackInfoScrollY = paramBundle.getInt("TrackInfoScrollY", 0);
            statusText = paramBundle.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);
            refreshPending = paramBundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = paramBundle.getBoolean("NeedRefreshAction");
            playlistExpandable = paramBundle.getBoolean("PlaylistIsExpandable");
        }else{
            showingInfo = false;
        }

        Intent localIntent = getIntent();
        // The autoplay extra is read only on a fresh start; after recreation, the bundle state
        // applies and the track is not started again.
        if ((localIntent != null) && (paramBundle == null))
        {
            autoPlayTrackIndex = localIntent.getIntExtra("AutoPlayTrack", -1);
            localIntent.getBooleanExtra("fromNotification", false);
        }
        needsPlaylistStart = false;

        // When the manager is idle, expandable resources go through the manager and everything
        // else is built here. When it is busy, only the flags are set and the result arrives by
        // broadcast.
        if(!Radio78644_PlaylistManager.isLoading(this)){
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio78644_track_types, R.array.Radio78644_track_files);
            if(playlistExpandable){
                needRefreshAction = true;
                // 86,400,000 ms is 24 × 60 × 60 × 1000, one day. While the info dialog or a lookup
                // is up, the age is 0.
                long l = 86400000L;
                if ((showingTrackInfo) || (showingInfo))
                    l = 0L;
                loadPlaylist(l);
            }else{
                // Plain resources are turned into a playlist in place: the track files, titles,
                // descriptions and types arrays, the current shuffle mode, repeat OFF and this
                // class as owner. The list then shows it at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio78644/radio_playlist_408032_288282_78644";
                Playlist.PlaylistExpander withTracks = playlistExpander.withResources(this, R.array.Radio78644_track_files, R.array.Radio78644_track_titles, R.array.Radio78644_track_descriptions, R.array.Radio78644_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getPlaylistMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.ownerClassName = getClass().getName();
                playlist = withTracks.build();
                updatePlaylistView();
            }
        }else{
            if (paramBundle == null)
            {
                // The flags are recomputed only on a fresh start; after recreation, the bundle
                // values restored above stay.
                boolean expandable = Playlist.isExpandable(this, R.array.Radio78644_track_types, R.array.Radio78644_track_files);
                playlistExpandable = expandable;
                needRefreshAction = expandable;
            }
            if (Radio78644_PlaylistManager.isExpanding(this))
                startRefreshAnimation();

        }

        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume on this
        // screen.
        setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if (display != null)
            initialRotationValue = display.getRotation();
        // Starts with the toolbar theme's text colour; onToolbarSwatchReady may replace it later
        // with a swatch colour.
        applyThemeColor(-1);

    }

    /**
     * Reads the player type, binds to the service unless a bind is already done or pending, and
     * registers the three local receivers. Null checks prevent double registration, and onStop
     * nulls them so the next start registers again.
     */
    @Override
    protected void onStart(){
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if ((!serviceBound) && (!serviceBindRequested)){
            serviceBindRequested = true;
            // The bind intent carries the START action and the stream player type;
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent localIntent = new Intent("com.mivorio.dev288282.app408032.audio.action.START", null, this, AudioService.class);
            localIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
            bindService(localIntent, audioConnection, BIND_AUTO_CREATE);
        }
        if (audioReceiver == null)
        {
            IntentFilter localIntentFilter = new IntentFilter("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED");
            localIntentFilter.addAction("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED");
            localIntentFilter.addAction("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED");
            localIntentFilter.addAction("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED");
            localIntentFilter.addAction("com.mivorio.dev288282.app408032.broadcast.ERROR");
            localIntentFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, localIntentFilter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter localIntentFilter = new IntentFilter("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET");
            localIntentFilter.addAction("com.mivorio.dev288282.app408032.SetRingtoneService.ERROR");
            localIntentFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, localIntentFilter);
        }
        if (playlistReceiver == null)
        {
            IntentFilter localIntentFilter = new IntentFilter("com.mivorio.dev288282.app408032.Radio78644.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localIntentFilter.addAction("com.mivorio.dev288282.app408032.Radio78644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localIntentFilter.addAction("com.mivorio.dev288282.app408032.Radio78644.PlaylistManager.broadcast.PLAYLIST_SAVED");
            localIntentFilter.addAction("com.mivorio.dev288282.app408032.Radio78644.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localIntentFilter.addAction("com.mivorio.dev288282.app408032.Radio78644.PlaylistManager.broadcast.ERROR");
            localIntentFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null){
                broadcastManager.registerReceiver(playlistReceiver, localIntentFilter);
            }
        }
        // Right after a fresh bind request the service is usually still null and this does
        // nothing; the connection callback performs the real refresh.
        refreshNowPlayingUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels any cache sync,
     * unbinds and unregisters. It also drops cached view references so they are looked up again
     * after restart.
     */
    @Override
    protected void onStop(){
        super.onStop();
        if ((playlistExpandable) && (!Radio78644_PlaylistManager.isSaving(this)))
            savePlaylist();
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound)
        {
            unbindService(this.audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(playlistReceiver);
            this.playlistReceiver = null;
        }
        // The progress loop posts through the time label, so its callbacks are removed here to
        // stop updates while the activity is not visible.
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();

    }

    @Override
    protected void onRestoreInstanceState(Bundle paramBundle)
    {
        super.onRestoreInstanceState(paramBundle);
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    /**
     * Only expandable playlists are refreshed on return. When the manager status is EXPANDED, the
     * playlist is expanded again; when it is SAVED, it is loaded with a one-day age limit; any
     * other status leaves things as they are.
     */
    @Override
    protected void onRestart(){
        super.onRestart();
        if (playlistExpandable){

            AdManager.refresh();
            PlaylistStatus localPlaylistStatus = Radio78644_PlaylistManager.getStatus(this);
            if (localPlaylistStatus == PlaylistStatus.EXPANDED){
                refreshPlaylist();
            }else{
                if (localPlaylistStatus == PlaylistStatus.SAVED)
                    loadPlaylist(86400000L);
            }

        }
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Scroll position and playback state are saved on every pause so updatePlaylistView can
        // restore the list position.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Flags that a non-configuration instance is being retained before delegating to the
        // superclass.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle paramBundle)
    {
        super.onSaveInstanceState(paramBundle);
        if (pendingInfoItem != null)
            paramBundle.putParcelable("GettingTrackInfo", pendingInfoItem);
        paramBundle.putString("LastBad7Html", lastBadUrl);
        paramBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The info dialog's scroll offset is read live from its ScrollView, so reopening after
        // recreation returns to the same spot.
        if ((showingTrackInfo) && (trackInfoView != null))
        {
            View localView = this.trackInfoView.findViewById(R.id.scrollview);
            if (localView != null)
            {
                trackInfoScrollY = localView.getScrollY();
                paramBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        paramBundle.putString("TrackInfoTitle", trackInfoTitle);
        paramBundle.putString("TrackInfoAlbum", trackInfoAlbum);
        paramBundle.putString("TrackInfoArtist", trackInfoArtist);
        paramBundle.putString("TrackInfoYear", trackInfoYear);
        paramBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        paramBundle.putString("TrackInfoDescription", trackInfoDescription);
        paramBundle.putBoolean("StartProgressWhenActionReady", refreshPending);
        paramBundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        paramBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        paramBundle.putString("StatusText", statusText);
    }

    /**
     * Share is pinned to the action bar or removed per shareVisible. The refresh item is kept only
     * when needRefreshAction is set, and then a pending animation is replayed now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu paramMenu)
    {

        MenuInflater localMenuInflater = getMenuInflater();
        localMenuInflater.inflate(R.menu.radio_list_options_menu, paramMenu);
        if (shareVisible){
            MenuItem localMenuItem = paramMenu.findItem(R.id.share);
            if (localMenuItem != null){
                localMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (localMenuItem != null)
                {
                    localMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    localMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }else{
            paramMenu.removeItem(R.id.share);
        }
        if(needRefreshAction){
            refreshItem = paramMenu.findItem(R.id.refresh);
            if (refreshPending){
                startRefreshAnimation();
            }
        }else{
            refreshItem = null;
            paramMenu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(localMenuInflater, paramMenu, true);

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The local flag tracks whether an item was handled here; unhandled ids go to the superclass.
     * The shuffle items leave it false, so after changing the mode they are also passed to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean a = false;
        String str = null;

        switch (item.getItemId())
        {

        case R.id.goto_current_track:{
            Toast.makeText(Radio78644.this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            a = true;
            break;
        }
        case R.id.repeat_mode_all:{
            if(playlist != null){
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                a = true;
            }
            break;
        }
        case R.id.repeat_mode_off:{
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                a = true;
            }
            break;
        }
        case R.id.repeat_mode_single:{
            if (playlist != null){
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, str);
                a = true;
            }
            break;
        }
        case R.id.shuffle_mode_off:{
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, str);
            break;
        }
        case R.id.shuffle_mode_on:{
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, str);
            break;
        }
        // With a track loaded, the text is listening_to with the service's now-playing text
        // (unless it equals no_track), followed by a space and the URI for remote items. Without a
        // service track, the playlist's current item is described. Example: text "Song" and remote
        // URI u give listening_to("Song") + " " + u.
        case R.id.share:{
            String message = "";
            if((audioService != null) && (audioService.hasTrack())){
                String nowPlaying = audioService.getNowPlayingText();
                if((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))){
                    message = getString(R.string.listening_to, new Object[] { nowPlaying });
                }
                AudioItem localAudioItem = audioService.getCurrentItem();
                if((localAudioItem != null) && (localAudioItem.isRemote())){
                    if(message.length() > 0){
                        message = message + " ";
                    }
                    message = message + localAudioItem.uri;
                }
            }else if((playlist != null) && (playlist.getCurrentIndex() != -1)){
                message = buildNowPlayingText(playlist.getCurrentItem());
            }
            String shareText = message;
            // When no track text was built, the station name from stationNameRes fills
            // listening_to instead.
            if(message.length() == 0){
                shareText = getString(R.string.listening_to, new Object[] { AppNames.getName(this, stationNameRes) });
            }
            Intent localIntent = new Intent("android.intent.action.SEND");
            localIntent.setType("text/plain");
            localIntent.putExtra("android.intent.extra.TEXT", shareText);
            startActivity(localIntent);
            a = true;
            break;
        }
        case R.id.refresh:{
            // The scroll position is saved before expanding so the rebuilt list scrolls back to
            // the same rows.
            savePlaybackState();
            refreshPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio78644");
            a = true;
            break;
        }
        case R.id.stop:{
            if(audioService != null){
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            a = true;
            break;
        }
        default:{
            a = false;
        }
        }
        if(!a){
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Seeds the manager with a playlist built from the path and current modes, and passes the
     * track resource array ids in the EXPAND intent. SAVE_AFTER_EXPANDING makes the manager write
     * the JSON file afterwards. The application context keeps the intent independent of this
     * activity.
     */
    private void refreshPlaylist(){
        Intent localIntent = new Intent("com.mivorio.dev288282.app408032.Radio78644.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio78644_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio78644/radio_playlist_408032_288282_78644";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();
        Radio78644_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        localIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID", R.array.Radio78644_track_files);
        localIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio78644_track_titles);
        localIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio78644_track_descriptions);
        localIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio78644_track_types);
        localIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio78644_playlist.json");
        localIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(localIntent);
        startRefreshAnimation();
    }

    /**
     * Negative indexes, which the adapter may pass for no position, are ignored; valid taps start
     * the track through playTrack.
     */
    @Override
    public final void onItemClick(int trackIndex){
        if (trackIndex < 0)
            return;
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio78644");
    }

    /**
     * Each entry uses its group id for the action and the row index as its item id, and
     * onContextItemSelected decodes both. The info entry (group 6) is added only when the item
     * exists, and ringtone also needs a phone radio.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu paramContextMenu, int paramInt)
    {
        if ((playlist != null) && (playlist.isValidIndex(paramInt))){

            AudioItem audioItem = playlist.getItem(paramInt);
            if(audioItem != null){
                paramContextMenu.setHeaderTitle(audioItem.title);
                paramContextMenu.add(6, paramInt, 0, R.string.audio_context_menu_track_info);
            }else{
                paramContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasCellularRadio())
                paramContextMenu.add(1, paramInt, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                paramContextMenu.add(2, paramInt, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                paramContextMenu.add(3, paramInt, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                paramContextMenu.add(4, paramInt, 0, R.string.audio_context_menu_share);

        }
    }

    /**
     * The item id carries the row index, so -1 means no row and goes to the superclass. Cases that
     * break out of the switch still reach the final return true, so the event counts as consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem paramMenuItem)
    {
        int j = paramMenuItem.getItemId();
        if (j == -1){
            return super.onContextItemSelected(paramMenuItem);
        }
        int i = paramMenuItem.getGroupId();
        // Info only records the item and shows progress dialog 3; onPrepareDialog for id 3 then
        // starts the actual lookup.
        if (i == 6){
            if(playlist != null){
                AudioItem infoItem = playlist.getItem(j);
                if(infoItem != null){
                    infoItem.type.isLiveStream();
                    pendingInfoItem = infoItem;
                    showDialog(3);
                }
            }
            return true;
        }
        // Groups 1 to 3 set a system sound. Without write-settings access, the chain first visits
        // the settings screen; otherwise it goes straight to the storage step, which in turn calls
        // setAsSound once that permission is granted.
        switch (i){
            case 1:
                if(ringtoneEnabled){
                    if (canWriteSettings()){
                        ensureStoragePermission(1, j);
                        return true;
                    }
                    requestWriteSettingsPermission(1, j);
                    return true;
                }
                break;
            case 2:
                if(notificationEnabled){
                    if(canWriteSettings()){
                        ensureStoragePermission(2, j);
                        return true;
                    }
                    requestWriteSettingsPermission(2, j);
                    return true;
                }
                break;
            case 3:
                if(alarmEnabled){
                    if(canWriteSettings()){
                        ensureStoragePermission(3, j);
                        return true;
                    }
                    requestWriteSettingsPermission(3, j);
                    return true;
                }
                break;
            // Shares the row's description from buildNowPlayingText as plain text; a missing
            // playlist or item shows a toast instead.
            case 4:
                if(shareEnabled){
                    Intent intent = null;
                    if(playlist != null){
                        AudioItem audioItem = playlist.getItem(j);
                        if(audioItem != null){
                            String shareText = buildNowPlayingText(audioItem);
                            if(shareText.length() == 0)
                                shareText = getString(R.string.listening_to, new Object[] { AppNames.getName(this, stationNameRes) });
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        }else{
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    }else{
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Download-then-play. A PendingIntent for PLAY carries the row index, playlist id,
            // manager prefix, title and a nested load PendingIntent for reloading the playlist.
            // Fresh IdGenerator request codes keep each PendingIntent from matching an earlier
            // one. Live streams and non-downloadable items are skipped.
            case 11:
                if(playlist != null){
                    AudioItem audioItem = playlist.getItem(j);
                    if((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())){
                        int reqCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String soundTitle = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev288282.app408032.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", j);
                        playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
                        if (currentPlaylist != null){
                            playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_MANAGER_PREFIX", Radio78644_PlaylistManager.getActionPrefix());
                        if ((soundTitle != null) && (!soundTitle.isEmpty()))
                        {
                            playIntent.putExtra("com.mivorio.dev288282.app408032.extra.TITLE", soundTitle);
                        }
                        Intent loadIntent = Radio78644_PlaylistManager.createLoadIntent(this, "Radio78644_playlist.json");
                        playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, reqCode, playIntent, 0);
                        if (pendingIntent == null){
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With a bound cache service, the download is queued directly with the
                        // play PendingIntent. Otherwise a DOWNLOAD intent with AUTOPLAY true
                        // carries the same PendingIntent to AudioCacheService.
                        if (cacheService != null){
                            cacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                        }else{
                            Intent downloadIntent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio78644");
                        return true;
                    }
                }
                break;
            // Download only, without autoplay, through the bound cache service or, when unbound, a
            // DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if(playlist != null){
                    AudioItem audioItem = playlist.getItem(j);
                    if((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())){
                        if (cacheService != null){
                            cacheService.download(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one, the selection only falls
            // through to the final return.
            case 13:
                if((playlist != null) && (cacheService != null)){
                    AudioItem audioItem = playlist.getItem(j);
                    if(audioItem != null){
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            // Both groups start the row through playTrack and log a play event.
            case 14:
            case 15:
                playTrack(j);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio78644");
                return true;
            // Pause is sent only when the row is the current track of this playlist in the
            // service, so pausing another row does nothing.
            case 16:
                if((audioService != null) && (playlist != null)) {
                    boolean b = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(j);
                    if(b){
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        return true;
                    }
                }
                break;
            case 17:
                if((audioService != null) && (playlist != null)){
                    boolean b = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(j);
                    if(b){
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        return true;
                    }

                }
                break;
            // For the current row, playback stops and the stored progress resets to 0. For any
            // other row, only the progress resets, and only with a bound cache service. The list
            // redraws when either happened.
            case 18:
                if ((audioService != null) && (playlist != null))
                {
                    boolean bool = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(j))
                    {
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (cacheService != null)
                            cacheService.setProgress2(playlist.getUri(j), 0);
                        bool = true;
                    }else if (cacheService != null)
                    {
                        cacheService.setProgress2(playlist.getUri(j), 0);
                        bool = true;
                    }
                    if (bool){
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null){
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }

                }
                break;
            // Deletes the cached copy through the bound cache service or, when unbound, a DELETE
            // intent to AudioCacheService.
            case 19:
                if(playlist != null){
                    AudioItem audioItem = playlist.getItem(j);
                    if(audioItem != null){
                        if (cacheService != null){
                            cacheService.deleteCached(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(paramMenuItem);

        }
        return true;
    }

    @Override
    protected void onUserLeaveHint(){
    }

    /**
     * Managed dialogs are built once per id and reused, with onPrepareDialog called before each
     * showing. Id 3 is an indeterminate progress dialog whose cancel kills the lookup; id 2 is the
     * info dialog whose view is kept in trackInfoView.
     */
    @Override
    protected Dialog onCreateDialog(int paramInt){

        switch (paramInt){

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));

                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {

                        // Cancelling stops the running lookup and removes dialog 3 so the next
                        // request builds a fresh one.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            Radio78644.this.removeDialog(3);

                        }

                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(paramInt);
            case 2:
                LayoutInflater localLayoutInflater = LayoutInflater.from(this);
                // trackInfoView is kept so onPrepareDialog can fill its sections and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = localLayoutInflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both clear showingTrackInfo so the dialog is not
                                // restored after recreation.
                                showingTrackInfo = false;
                            }
                        }
                ).setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }
                ).create();


        }

    }

    /**
     * For id 3, the lookup for pendingInfoItem starts: live streams use StreamInfoTask2, assets
     * use AssetInfoTask on an opened file descriptor, other URIs use StreamInfoTask. For id 2, the
     * stored info fields fill the dialog's sections.
     */
    @Override
    protected void onPrepareDialog(int paramInt, Dialog paramDialog){
        super.onPrepareDialog(paramInt, paramDialog);
        if(paramInt != 2){
            if(paramInt != 3)
                return;
            final AudioItem trackItem = pendingInfoItem;
            if(trackItem != null){
                if(trackItem.type.isLiveStream()){
                    // A live stream whose URL equals lastBadUrl skips the network lookup and shows
                    // the dialog at once with empty stream info.
                    if(isNotLastBad(trackItem.uri)){
                        pendingInfoItem = trackItem;

                        StreamInfoTask2 streamInfoTask = new StreamInfoTask2(new StreamInfoTask2.LoadListener()
                        {
                            @Override
                            public void onLoaded(StreamInfo streamInfo)
                            {
                                showTrackInfoDialog(trackItem, streamInfo);
                            }
                        });
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{trackItem.uri});
                        return;
                    }
                    showTrackInfoDialog(trackItem, StreamInfo.empty());
                    return;
                }
                pendingInfoItem = trackItem;

                TrackInfoCallback trackInfoListener = new TrackInfoCallback()
                {
                    // Every field is reset first so a previous track's artist, album or
                    // description never leaks in. A null result leaves only the title; otherwise
                    // the looked-up title goes below the item title after a blank line.
                    @Override
                    public void onTrackInfo(TrackInfo info)
                    {
                        infoTask = null;
                        pendingInfoItem = null;
                        removeDialog(3);
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = "";
                        trackInfoScrollY = 0;
                        if(info == null){
                            trackInfoTitle = trackItem.title;
                        }else{
                            String str = trackItem.title;
                            trackInfoTitle = str;
                            if((info.title != null) && (info.title.length() > 0)){
                                trackInfoTitle = str + System.getProperty("line.separator") + System.getProperty("line.separator") + info.title;
                            }
                            trackInfoArtist = info.artist;
                            trackInfoAlbum = info.album;
                            trackInfoYear = info.year;
                            trackInfoDescription = trackItem.description;
                        }
                        showingTrackInfo = true;
                        Radio78644.this.showDialog(2);
                    }
                };
                if (trackItem.isAsset()){
                    AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                    infoTask = assetInfoTask;
                    try
                    {
                        String str = trackItem.uri;
                        String audioFolder = (playlist != null) ? playlist.folder : null;
                        // The asset path is the playlist folder plus "/" plus the URI, or the URI
                        // alone when the folder is null or empty. Example: folder "audio" and URI
                        // "a.mp3" give "audio/a.mp3".
                        String assetPath = (audioFolder != null) && (!"".equals(audioFolder)) ? audioFolder + "/" + str : str;
                        assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        return;
                    }
                    catch (IOException localIOException)
                    {
                        // When the asset cannot be opened, the lookup state is cleared and the
                        // dialog removal and a toast with the URI are posted to the handler, so
                        // they run after the current prepare call.
                        localIOException.printStackTrace();
                        infoTask = null;
                        pendingInfoItem = null;
                        if (handler != null)
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Radio78644.this.removeDialog(3);
                                    showToast(trackItem.uri);
                                }
                            });
                        return;
                    }
                }

                StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoListener);
                infoTask = streamInfoTask;
                streamInfoTask.execute(new String[] { trackItem.uri });
                return;
            }
            // Without a pending item there is nothing to look up, so the progress dialog is
            // removed through a posted runnable after the current show completes.
            if (handler != null)
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                    }
                });
        }else{
            // Each of the artist, album, year, statistics and description sections shows its
            // heading, divider and text only when its field is non-empty; otherwise all three are
            // GONE. An empty title shows track_has_no_title.
            if((showingTrackInfo) && (trackInfoView != null)){
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleView != null){
                    if((trackInfoTitle != null) && (trackInfoTitle.length() > 0)){
                        titleView.setText(trackInfoTitle);
                    }else{
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if((trackInfoArtist != null) && (trackInfoArtist.length() > 0)){
                    if(heading != null){
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null){
                        line.setVisibility(View.VISIBLE);
                    }
                    if(text != null){
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }else{
                    if(heading != null){
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null){
                        line.setVisibility(View.GONE);
                    }
                    if(text != null){
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)){
                    if(heading != null){
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null){
                        line.setVisibility(View.VISIBLE);
                    }
                    if(text != null){
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }else{
                    if(heading != null){
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null){
                        line.setVisibility(View.GONE);
                    }
                    if(text != null){
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if((trackInfoYear != null) && (trackInfoYear.length() > 0)){
                    if(heading != null){
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null){
                        line.setVisibility(View.VISIBLE);
                    }
                    if(text != null){
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }else{
                    if(heading != null){
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null){
                        line.setVisibility(View.GONE);
                    }
                    if(text != null){
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)){
                    if(heading != null){
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null){
                        line.setVisibility(View.VISIBLE);
                    }
                    if(text != null){
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }else{
                    if(heading != null){
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null){
                        line.setVisibility(View.GONE);
                    }
                    if(text != null){
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if((trackInfoDescription != null) && (trackInfoDescription.length() > 0)){
                    if(heading != null){
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null){
                        line.setVisibility(View.VISIBLE);
                    }
                    if(text != null){
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable so it runs after
                        // the new text has been laid out.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null){
                            scrollView.post(new Runnable(){
                                @Override
                                public void run(){
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });

                        }
                    }
                }else{
                    if(heading != null){
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null){
                        line.setVisibility(View.GONE);
                    }
                    if(text != null){
                        text.setVisibility(View.GONE);
                    }
                }

            }
        }
    }

    /**
     * Cancels any running info lookup and stops the blink timer before the activity goes away;
     * audioService is nulled so no callback still reaches the service through this activity.
     */
    @Override
    protected void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        if (blinkTimer != null)
            blinkTimer.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * The request code equals the permission type set in ensureStoragePermission. Grant result 0
     * is PERMISSION_GRANTED. The row index comes from pendingItemIndex because the callback does
     * not carry it, and the pending state is cleared on every path.
     */
    @Override
    public void onRequestPermissionsResult(int paramInt, String[] paramArrayOfString, int[] paramArrayOfInt)
    {
        switch (paramInt){
            case 1:
                if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0))
                    setAsSound(pendingItemIndex, 1);
                break;
            case 2:
                if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0))
                    setAsSound(pendingItemIndex, 2);
                break;
            case 3:
                if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0))
                    setAsSound(pendingItemIndex, 4);
                break;
            default:
                super.onRequestPermissionsResult(paramInt, paramArrayOfString, paramArrayOfInt);
                break;
        }
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Request code 50 returns from the write-settings screen, and access is checked again. With
     * access and a recorded pending request, the chain moves on to the storage step; without
     * access, the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50){
            if (canWriteSettings()){
                if ((this.pendingPermissionType != -1) && (this.pendingItemIndex != -1))
                {
                    ensureStoragePermission(this.pendingPermissionType, this.pendingItemIndex);
                }
            }else{
                this.pendingPermissionType = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A toolbar colour of -1 means no swatch, and the control bar keeps its background. The
     * foreground colour goes to applyThemeColor, where -1 again means "use the theme's text
     * colour".
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int foregroundColor)
    {
        if (toolbarColor != -1)
        {
            swatchColor = toolbarColor;
            LinearLayout localLinearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (localLinearLayout != null)
                localLinearLayout.setBackgroundColor(swatchColor);
        }
        applyThemeColor(foregroundColor);
    }

}
