/*
 * Runs one radio playlist screen: it shows the tracks in a RecyclerView and drives a bound
 * AudioService by sending it intents, then mirrors the service's state back into the title,
 * elapsed time and play/pause buttons. onCreate either builds the playlist at once from resource
 * arrays or asks Radio136570_PlaylistManager to load or expand it; that service answers with local
 * broadcasts that PlaylistManagerReceiver handles, and the playlist itself travels through the
 * manager's static current playlist. onStart binds the audio service and registers three local
 * receivers, and onStop undoes all of this. playerConnection decides whether the service takes
 * this screen's playlist or this screen adopts the service's matching one, and it runs any pending
 * auto-play. Context-menu choices lead into a chain of permission dialogs, the system
 * write-settings screen and permission results before a ringtone is set, or into two dialogs (id 3
 * while track info is fetched, id 2 to show it).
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
 * This activity is the click listener for the transport buttons and also the adapter's item-click
 * and track-menu listener; refreshAdapter passes this same object to PlaylistAdapter for each of
 * those roles.
 */
public class Radio136570 extends MivorioActivity
    implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.OnTrackMenuListener
{
    private static boolean enabled = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Holds the last non-(-1) colour from onToolbarSwatchReady, which is painted behind the music
     * controls bar.
     */
    private int toolbarColor;

    // UI widgets and data
    private AudioCacheService audioCacheService;
    /**
     * Set in playerConnection.onServiceConnected from the binder's serviceRef and cleared only in
     * onDestroy. Nearly every use is null-checked, because clicks and broadcasts can arrive before
     * the bind completes.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while registered: onStart registers only when this is null, and onStop
     * unregisters it and nulls it, so repeated start/stop cycles never register it twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared by cacheServiceConnection as the cache service connects and disconnects.
     */
    private boolean cacheBound;
    /**
     * Cancelled and dropped in onStop so a background sync can't outlive the visible screen.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated when dialog 2 is created. onPrepareDialog fills its fields and onSaveInstanceState
     * reads its scroll offset from it.
     */
    private View infoView;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState captures it and
     * onCreate restores it, onPrepareDialog applies it in a posted scrollTo, and it is reset to 0
     * whenever fresh info is shown.
     */
    int infoScrollY;
    /**
     * The trackInfo strings are what dialog 2 displays. showTrackInfo or the TrackInfoCallback
     * fills them, and they are saved and restored so a dialog reopened after recreation shows the
     * same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before showDialog(3), read by
     * onPrepareDialog to start the lookup, saved as a parcelable while a lookup is running, and
     * cleared once the info is shown or the lookup is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info task. The progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * isNewBadHtml compares a stream URI against this value; when they are equal, onPrepareDialog
     * skips the network lookup and shows plain info at once. It is saved under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;     // true if current playlist is expandable
    private boolean autoPlayPending;        // true to start playing when activity is started
    private boolean retainedInstance;       // true if there was an instance saved across a config change
    /**
     * Assigned in onCreate. The receivers, onClick and several helpers call
     * recyclerView.getAdapter() without a null check, so they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu runs with needRefreshAction set. While it is null,
     * showRefreshProgress only records startProgressWhenReady instead of animating.
     */
    private MenuItem refreshItem;           // for animating the refresh button
    /**
     * Saved and restored across recreation; onCreateOptionsMenu reads it to start the animation
     * once the refresh item exists.
     */
    private boolean startProgressWhenReady; // true if refresh animation is to start appearing
    private boolean needRefreshAction;      // true if the options menu needs the refresh action
    /**
     * Set just before showDialog(2) and cleared by that dialog's OK button or its cancel.
     * onPrepareDialog fills the views only while it is true, and onSaveInstanceState captures the
     * scroll offset only while it is true.
     */
    boolean showingTrackInfo;               // true if dialog is currently showing

    // Playlist state
    private Playlist playlist;
    private CacheLoader cacheConnection;
    /**
     * These view references are looked up lazily by setTimeText, setTrackTitle and
     * setPlayPauseVisible. onStop nulls seekBar and trackTitleView, so they are found again on the
     * next start.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means unset; onCreate replaces it with AppNames' default id. It picks the app name used
     * in the share-text fallback.
     */
    int appNameIndex = -1;
    /**
     * -1 in both fields means no ringtone request is pending. Together they carry the request code
     * (1 ringtone, 2 notification, 3 alarm) and the playlist index across the rationale dialog,
     * the settings screen and the permission result, and every outcome resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Re-read from PodcastPreferences at each onStart.
     */
    private PlayerType podcastPrefs = PlayerType.STREAM;
    /**
     * Created on first use by showToast and then reused, so consecutive mode messages go through
     * one Toast object.
     */
    private Toast toast = null;
    /**
     * Placeholder until applyThemeColor runs at the end of onCreate and replaces both colours.
     */
    private int themeColor = -536870913;
    private int themeColorAccent = -536870913;

    /**
     * serviceBound is true from onServiceConnected until onStop unbinds or the service
     * disconnects. serviceBindRequested stops onStart and playTrack from binding again while a
     * bind is outstanding; onStop resets it only when the bind had completed.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    // Context menu options
    private boolean ringtoneEnabled = false;
    /**
     * Each of these flags gates both the entry added in onCreateTrackMenu and its handling in
     * onContextItemSelected. The ringtone entry additionally needs isPhone(), and only sharing is
     * on by default.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;
    /**
     * The last text passed to setTrackTitle, kept even when no view exists. It is saved and
     * restored, and the receiver compares it with the no_track string to decide whether to blank
     * the title once playback stops.
     */
    private String statusText;

    // Misc.
    private boolean infoBlinkOn = false;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity. Task
     * callbacks use it to post dialog work to that thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation recorded once in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Set from the "AutoPlayTrack" intent extra only on a fresh create. Whichever of
     * playerConnection or refreshAdapter first runs with both a playlist and a bound service
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;         // if >= 0, then forces this track to begin autoplaying
    private PlaylistManagerReceiver playlistReceiver;

    //**********************************************************************
    // Inner Classes
    //**********************************************************************

    /**
     * Handles communication with the cache module.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected (ComponentName className, IBinder serviceBinder) {
            // The binder is a ServiceBinder whose serviceRef yields the running cache service.
            // switchFile is called before loadFile on every connect, and the cache task and
            // isCachedFileAvailable need this reference to be set.
            audioCacheService = (AudioCacheService)((ServiceBinder)serviceBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadFile("Radio136570_cache.dat");
        }

        @Override
        public void onServiceDisconnected (ComponentName className) {
            cacheBound = false;
            cacheConnection = null;
        }
    };

    /**
     * Handles communication with the cache service module.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
        }
    }

    /**
     * Handles behavior when the listening state changes.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            // Registered in onStart for five actions through the local broadcast manager. Every
            // broadcast is ignored unless this screen's playlist matches the one the service is
            // playing, so another screen's playback leaves this one untouched.
            String action = intent.getAction();
            AudioService.PlaybackState state;

            if (!isPlayingPlaylist()) return;

            if ("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must be the exact name of a PlaybackState constant; Enum.valueOf
                // throws on a missing or unknown name.
                state = AudioService.PlaybackState.valueOf(
                    intent.getStringExtra("com.mivorio.dev288282.app408032.extra.STATE"));
                intent.getIntExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", 0);

                switch (state) {
                // A new track is starting: the title is updated, the pause button shows, blinking
                // stops with the time left visible, and the seek bar and time reset to zero.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    setPlayPauseVisible(true);
                    if (blinkTask != null && timeCurrentView != null) {
                        blinkTask.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
                // While paused, the elapsed-time text blinks through blinkTask instead of staying
                // visible.
                case Paused:
                    setPlayPauseVisible(false);
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                    break;
                // updatePlaybackUi also restarts the once-a-second progressRunnable for the new
                // playing state.
                case Playing:
                    updatePlaybackUi();
                    setPlayPauseVisible(true);
                    if (blinkTask != null && timeCurrentView != null) {
                        blinkTask.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    break;
                // The seek bar is looked up again here because onStop nulls it. The title is
                // blanked unless it already shows the no_track text, so a "no track" message stays
                // on screen after a stop.
                case Stopped:
                    if (seekBar == null)
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setTimeText("0:00");
                    setPlayPauseVisible(false);
                    if (blinkTask != null && timeCurrentView != null) {
                        blinkTask.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;
                default:
                    break;
                }
                // Redrawn after every state change so the rows can reflect the new state of the
                // playing item.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED".equals(action)) {
                // The time text follows every position broadcast; the seek bar moves only when one
                // has been found.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                }
                else {
                    int seekPos = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or null text becomes the no_track string. If the service is stopped and
                // the title isn't already no_track, the text is blanked instead: stopped with
                // status "Song A" and an incoming "Song A" gives an empty title.
                String text = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev288282.app408032.broadcast.ERROR".equals(action)) {
                // The error message takes the title's place; a null message leaves the previous
                // title.
                String errorMsg = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.ERROR_MESSAGE");
                if (errorMsg != null)
                    setTrackTitle(errorMsg);
            }
        }
    }

    /**
     * Handles service connection when binding is complete. Starts playback of the
     * auto-play track, if one was requested.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Once bound, this refreshes the controls, then decides which playlist object both sides
        // share. If the service has none, it gets ours; if its playlist matches ours, this screen
        // adopts the service's object and points the adapter at it; if it holds another playlist,
        // the service is left alone. A pending auto-play runs last.
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinderService) {
            audioService = (AudioService)((ServiceBinder)serviceBinderService).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();
            if (audioService != null) {
                // Repeats the Paused handling for a state the service was already in when the bind
                // completed, so a paused track blinks straight away.
                if (isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTask != null)
                        blinkTask.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A null or empty service playlist means the service is free to take this one,
                // with stream playback and autostart off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    audioService.setAutoStart(false);
                }
                else if (playlist.matches(servicePlaylist)) {
                    // Adopting the service's instance means index or state changes made through
                    // the service show up directly in this list.
                    playlist = servicePlaylist;
                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                // An explicit track from the intent wins over autoPlayPending. Both flags are
                // consumed here, so refreshAdapter won't start the track a second time; for
                // example AutoPlayTrack=3 plays index 3 once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Handles the blinking of the UI items.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run () {
            // Each run applies infoBlinkOn and then flips it, so successive runs alternate between
            // visible and invisible. The code that stops blinking forces the view visible
            // afterwards, because the last run may have hidden it.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility((infoBlinkOn) ? View.VISIBLE : View.INVISIBLE);
                infoBlinkOn = !infoBlinkOn;
            }
        }
    });

    /**
     * Updates the seek bar progress if it is visible.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every 1000 ms while the service is playing and stops reposting once
            // it isn't. A position of -1 means no position, shown as 0:00. It is posted on the
            // seek bar when one exists, otherwise on the time view.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1)
                        setTimeText(TimeFormatter.format(position));
                    else
                        setTimeText("0:00");
                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Broadcast receiver for set ringtone events.
     */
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
     * Broadcast receiver for playlist manager events.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the results of requests sent by startPlaylistLoad, requestPlaylistExpand and
         * savePlaylist. The playlist isn't in the intent; it is read from the manager's static
         * getCurrentPlaylist.
         */
        @Override
        public void onReceive(Context context,
            Intent intent)
        {
            String action;

            action = intent.getAction();
            if ("com.mivorio.dev288282.app408032.Radio136570.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True when the service has no playlist or already plays one matching the playlist
                // being replaced, which is when it may safely be handed the new object. It is
                // computed before the playlist field is swapped.
                boolean isPlaying = false;

                if (audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)))
                    isPlaying = true;
                // A loaded playlist always starts with repeat off and the current shuffle mode,
                // whatever modes it was saved with.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistModeOrDefault();
                // A null result leaves the current playlist, list and service untouched.
                Playlist loadedPlaylist = Radio136570_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service gets the loaded playlist first, then the list is rebound, then
                    // the copy with its reset modes is written back through the manager.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();
                    // When the service was free or on the same playlist before the swap, it
                    // receives the new object and stream type regardless of how
                    // syncServicePlaylist returned.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null)
                                blinkTask.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev288282.app408032.Radio136570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Without a loaded copy, the playlist is rebuilt by expansion, which also starts
                // the refresh animation.
                requestPlaylistExpand();
            }
            else if ("com.mivorio.dev288282.app408032.Radio136570.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, but without savePlaylist, since requestPlaylistExpand
                // already asks the manager to save after expanding. The refresh animation is
                // stopped even when no playlist arrives.
                boolean isPlaying = false;

                if (audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)))
                    isPlaying = true;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistModeOrDefault();
                Playlist expandedPlaylist = Radio136570_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    }
                }
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev288282.app408032.Radio136570.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev288282.app408032.Radio136570.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant, or valueOf throws. Only an
                // expansion error stops the refresh animation.
                String statusString;
                PlaylistStatus status;

                statusString = intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // A missing STATUS extra skips this switch entirely.
                    status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;
                    case ERROR_LOADING:
                        break;
                    case ERROR_SAVING:
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Synchronizes downloaded files with the current playlist.
     */
    final class CacheSyncTask
        extends AsyncTask
    {
        /**
         * The task runs over the playlist on a background thread, reconciling the cache service's
         * records with the files on disk and with the player's live state. It returns whether any
         * record changed, and onPostExecute redraws the list only then. It reads this activity
         * field's playlist and services from the background thread, so the field must be assigned
         * before execute.
         */
        Radio136570 activity;

        @Override
        protected final Object doInBackground (Object[] unused) {
            return doInBackground_();
        }

        private final Boolean doInBackground_ () {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Queued downloads are resumed only while the network is connected.
                boolean isAutoDownload = NetworkState.isConnected();

                if (activity.audioService != null) {
                    // The current item is taken from the service only when it plays this playlist;
                    // otherwise AudioItem.empty() serves as the comparison item.
                    boolean isPlayingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem =
                        (isPlayingPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();

                    // Cancellation from onStop ends the loop early, and only the changes made so
                    // far stay.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // Reconciles in both directions. Flagged downloaded but the file
                                // is gone: the flag is cleared. State DOWNLOADED without the flag:
                                // the flag is set if the file exists, otherwise the state drops to
                                // NONE.
                                if (cacheItem.downloaded) {
                                    if (!activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        // was local, but now doesn't exist; revert to default path
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    else            // marked downloaded, but the file is gone; mark non-downloaded
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                // Read from the same CacheItem object that was fetched before the
                                // updates above.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items keep downloading only if they can be downloaded and
                                // aren't live streams.
                                if (isAutoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    // keep queued items downloading
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!isPlayingPlaylist || !isCurrentItem)) {
                                    // A PLAYING or STREAMING mark on anything other than the
                                    // current item of the playing playlist is stale, so it is
                                    // reset to STOPPED.
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's status is rewritten from the live service state
                            // on every run. While audio plays or is paused, changed is therefore
                            // set each time and the list redraws after each sync.
                            if (isPlayingPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service only file reconciliation happens and playback
                    // marks are left alone; the continue statements skip counting items that
                    // needed no fix.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (activity.isCachedFileAvailable(cacheItem.fileName))
                                        continue;
                                    // was local, but now doesn't exist; revert to default path
                                    activity.audioCacheService.setDownloaded(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    else
                                    {   // marked downloaded, but the file is gone; mark non-downloaded
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                // Without a cache service nothing is reconciled, and the task reports no change.
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() { }

        @Override
        protected final void onPostExecute (final Object result) {
            onPostExecute_((Boolean)result);
        }

        /**
         * Nothing is redrawn when the task was cancelled, nothing changed, or the list view is
         * gone.
         */
        private final void onPostExecute_ (Boolean changed) {
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    //**********************************************************************
    // Methods
    //**********************************************************************

    //------------------------------------------------------------------------------
    // Pointing back to parent
    //------------------------------------------------------------------------------

    @Override
    public String[] getParentClassNamesArray () {
        // The possible parent activities come from the activity_000_classes string array resource.
        Resources r = getResources();
        String[] a = null;
        a = r.getStringArray(R.array.activity_000_classes);

        return a;
    }

    @Override
    protected boolean isParentReachable () {
        boolean reachable = false;
        // Delegates to the shared static checker with the key "material".
        reachable = parentChecker.isReachable(this, "material");

        return reachable;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getActivityTitleForAnalytics () { return getString(R.string.Radio136570_activity_title); }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getActivityTypeForAnalytics () { return "Radio"; }

    @Override
    protected boolean getHandleCustomWindowColor () { return false; }

    @Override
    protected boolean isDetailActivity () { return false; }

    @Override
    protected boolean isToolbarEnabled () { return true; }

    //------------------------------------------------------------------------------
    // Playlist item callbacks
    //------------------------------------------------------------------------------

    /**
     * Plays the tapped playlist item.
     * @param index     Index of the tapped item.
     */
    @Override
    public final void onItemClick (int index) {
        // Negative indexes (RecyclerView reports -1 for no position) are ignored. Every accepted
        // tap plays the track and logs a Radio/Play analytics event.
        if (index < 0)
            return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio136570");
    }

    /**
     * Fills the context menu of a playlist item.
     * @param menu      Context menu.
     * @param index     Index of the item.
     */
    @Override
    public final void onCreateTrackMenu (ContextMenu menu, int index) {
        // Every entry uses the playlist index as its item id and the action as its group id (6
        // info, 1 ringtone, 2 notification, 3 alarm, 4 share); onContextItemSelected decodes both.
        // Track info is offered only when the item exists, and nothing is added for an invalid
        // index.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneEnabled && isPhone())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    //------------------------------------------------------------------------------
    // Action bar / dropdown / tab handling
    //------------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onToolbarSwatchReady (int defaultColor,
        int tintColor)
    {
        // -1 means no swatch colour, so the controls' background is left as it was. The tint is
        // always passed on, and applyThemeColor treats -1 as "take the colour from the toolbar
        // theme".
        if (defaultColor != -1) {
            toolbarColor = defaultColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyThemeColor(tintColor);
    }

    //------------------------------------------------------------------------------
    // Permissions handling
    //------------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRequestPermissionsResult (int requestCode,
        String[] permissions,
        int[] grantResults)
    {
        // The request codes are those set by requestRingtonePermission, and the item index comes
        // from pendingItemIndex because the result doesn't carry it. An empty grantResults array
        // means the request was interrupted, which is treated like a denial.
        switch (requestCode) {
        case 1:             // ringtone
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:             // notification sound
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:             // alarm sound
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // Cleared for every request code, including the ones passed to super.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Checks permission to write ringtone, notification sound, or alarm sound, and requests it if needed.
     * @param requestCode   Permission request code.
     * @param index         Playlist item index.
     */
    private void requestRingtonePermission (int requestCode,
        int index)
    {
        // Stores the code and index first, so the asynchronous outcomes (dialog buttons, the
        // permission result, onActivityResult) can find them. With storage permission already
        // granted the sound is set immediately. Otherwise this returns after showing the rationale
        // dialog or starting the system request, and onRequestPermissionsResult completes the
        // work.
        String[] permissions = { android.Manifest.permission.WRITE_EXTERNAL_STORAGE };

        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick (DialogInterface dialog,
                        int which)
                    {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            String[] permissions = { android.Manifest.permission.WRITE_EXTERNAL_STORAGE };

                            // Uses pendingRequestCode rather than the outer requestCode, so the
                            // request carries whatever is pending when the user taps OK.
                            ActivityCompat.requestPermissions(Radio136570.this, permissions, pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel (DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                showToastDialogForRingtone(message, listener, cancelListener);
            }
            else
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            return;
        }
        // Permission is already held, so the chosen sound is applied straight away with the stored
        // index.
        switch (requestCode) {
        case 1:     // ringtone
            setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:     // notification sound
            setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:     // alarm sound
            setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the user to allow modifying settings, and opens the system screen for it if accepted.
     * @param type      Request code of the ringtone type.
     * @param index     Ringtone index (corresponds to playlist position).
     */
    private void requestWriteSettingsPermission (int type,
        int index)
    {
        // The first step of a two-step chain. The user is sent to the system write-settings screen
        // under request 50, and onActivityResult then continues into requestRingtonePermission
        // with the stored code and index. The type here is the 1/2/3 request code, not a
        // RingtoneManager type.
        String message;
        DialogInterface.OnClickListener listener;
        DialogInterface.OnCancelListener cancelListener;

        pendingRequestCode = type;
        pendingItemIndex = index;
        message = getString(R.string.write_settings_permission_request);
        listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick (DialogInterface dialog,
                int which)
            {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // The package: URI opens the write-settings page for this app's package.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev288282.app408032"));
                    startActivityForResult(intent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                    break;
                default:
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                    break;
                }
            }
        };
        cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel (DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        showToastDialogForRingtone(message, listener, cancelListener);
    }

    /**
     * Shows a permission explanation dialog.
     * @param message           Message to show.
     * @param listener          Button listener.
     * @param cancelListener    Cancel listener.
     */
    private void showToastDialogForRingtone (String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which tells them apart by the which argument. A back
        // press or outside tap reaches the cancel listener instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    //------------------------------------------------------------------------------
    // Activity handling
    //------------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult (int requestCode,
        int resultCode,
        Intent data)
    {
        // On return from the settings screen the chain continues only if writing is now allowed
        // and both pending values are still set; otherwise the pending request is dropped.
        // canWriteSettings returns true below API 23.
        switch (requestCode) {
        case 50:        // request write settings
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1)
                    requestRingtonePermission(pendingRequestCode, pendingItemIndex);
            }
            else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
            break;
        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed () {
        super.onBackPressed();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick (View v) {
        // Play gives the service this playlist and starts PLAY at the playlist's current index, or
        // 0 without a playlist. Previous and next go through the service only when it is playing
        // this playlist; otherwise they move the local index and redraw the list without starting
        // playback.
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio136570");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes: SEQUENTIAL becomes SHUFFLE and anything else
                // becomes SEQUENTIAL, with a matching toast.
                Playlist.ShuffleMode mode = getPlaylistModeOrDefault();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    mode = Playlist.ShuffleMode.SHUFFLE;
                else
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                if (mode == Playlist.ShuffleMode.SHUFFLE)
                    setPlaylistMode(mode, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(mode, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. Without a playlist the mode is taken
                // as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onContextItemSelected (MenuItem item) {
        // The item id is the playlist index set by onCreateTrackMenu, and the group id picks the
        // action. Group 6 is handled first and returns true even when nothing could be shown;
        // groups 11 to 19 are also handled here, and unknown groups go to super.
        int itemId = item.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        if (groupId == 6) {     // track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    // Opens the progress dialog; onPrepareDialog starts the info lookup for
                    // pendingItem.
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
        case 1:     // ringtone
            if (ringtoneEnabled) {
                // Below API 23, or when writing is already allowed, this goes straight to the
                // storage permission; otherwise the settings screen is visited first.
                if (canWriteSettings())
                    requestRingtonePermission(1, itemId);
                else
                    requestWriteSettingsPermission(1, itemId);
            }
            break;
        case 2:     // notification sound
            if (notificationEnabled) {
                if (canWriteSettings())
                    requestRingtonePermission(2, itemId);
                else
                    requestWriteSettingsPermission(2, itemId);
            }
            break;
        case 3:     // alarm sound
            if (alarmEnabled) {
                if (canWriteSettings())
                    requestRingtonePermission(3, itemId);
                else
                    requestWriteSettingsPermission(3, itemId);
            }
            break;
        case 4:     // share
            if (shareEnabled) {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        String text = buildListeningText(audioItem);
                        // Shares the item's listening text as text/plain through the system
                        // chooser.
                        String shareText = (text.length() == 0)
                            ? getString(R.string.listening_to, AppNames.getName(this, appNameIndex)) : text;
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    }
                    else
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                if (intent != null)
                    startActivity(intent);
            }
            break;
        case 11:    // download and play
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // Builds a PLAY intent for this track plus a PendingIntent that reloads the
                    // saved playlist, and hands them to the cache service to fire once the
                    // download finishes. Each PendingIntent gets its own request code from
                    // IdGenerator. Live streams and items that can't be downloaded fall through to
                    // break.
                    int requestCode = IdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String title = audioItem.title;
                    Intent playIntent = new Intent("com.mivorio.dev288282.app408032.audio.action.PLAY",
                        null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
                    if (currentPlaylist != null)
                        playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_ID", currentPlaylist.id);
                    playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio136570_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty())
                        playIntent.putExtra("com.mivorio.dev288282.app408032.extra.TITLE", title);
                    Intent loadIntent = Radio136570_PlaylistManager.createLoadIntent(this, "Radio136570_playlist.json");
                    playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (service != null) {
                        // With the cache service bound, the download is queued directly; otherwise
                        // the cache service is started with a DOWNLOAD intent that carries the
                        // same autoplay PendingIntent.
                        if (audioCacheService != null)
                            audioCacheService.enqueueDownload(audioItem.uri, false, true, service);
                        else {
                            Intent downloadIntent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY_INTENT", service);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio136570");
                        return true;
                    }
                    // Reached only when no PendingIntent could be created; the item is still
                    // reported as handled.
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
            }
            break;
        case 12:    // download
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                // Downloads without autoplay, directly through the bound cache service or by
                // starting it with AUTOPLAY false.
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri);
                        return true;
                    }
                    Intent downloadIntent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                    return true;
                }
            }
            break;
        case 13:    // cancel download
            // Needs the bound cache service; without it nothing happens and the item still counts
            // as handled.
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                    return true;
                }
            }
            break;
        case 14:
        // Groups 14 and 15 both play the item at this index.
        case 15:    // play
            playTrack(itemId);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio136570");
            break;
        case 16:    // pause
            // Pause and stop act only on the current track of the playlist the service is playing;
            // for any other row the selection is consumed with no effect.
            if (audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                audioService.setAutoStart(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                return true;
            }
            break;
        case 17:    // stop
            if (audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                audioService.setAutoStart(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                return true;
            }
            break;
        case 18:
            if (audioService != null && playlist != null) {
                boolean changed = false;
                // For the track that is playing, playback stops before the cache record is given
                // 0. For any other row only the record changes, and only with a bound cache
                // service. The list is redrawn only if something was changed.
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    audioService.setAutoStart(false);
                    audioService.stopPlayback();
                    if (audioCacheService != null)
                        audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                    changed = true;
                }
                else if (audioCacheService != null) {
                    audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;
        case 19:    // delete download
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCached(audioItem.uri);
                        return true;
                    }
                    Intent deleteIntent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", audioItem.uri);
                    startService(deleteIntent);
                    return true;
                }
            }
            break;
        default:
            // Handled groups end at the final return true, so only unknown groups reach super.
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate (Bundle savedInstanceState) {
        // The order matters: the controls stub is inflated before the buttons are looked up, the
        // list is set up before refreshAdapter can run, and saved state is restored before the
        // playlist branch reads showingTrackInfo.
        super.onCreate(savedInstanceState);

        // Set up broadcast manager
        //**************************
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set up initial layout
        //***********************
        setToolbarTitle(R.string.Radio136570_activity_title);

        // Connect to music controls
        //***************************
        // The stub may be missing from the layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With -1 as the inflated id, the inflated layout keeps its own root id.
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if (view == null)
                stub.setVisibility(View.GONE);
        }
        // The buttons are wired only if the inflated controls contain them.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);
        // Set up recycler view with adapter
        //***********************************
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when the playlist contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Process arguments
        //*******************
        if (appNameIndex == -1)
            appNameIndex = AppNames.getDefaultId(this);
        // True when a track-info lookup was still running when state was saved.
        boolean isTrackInfoFromInstance = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                isTrackInfoFromInstance = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Extras are read only on a fresh create, so a rotation doesn't replay the auto-play.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager isn't already loading, an expandable playlist is loaded from its saved
        // copy. The maximum age is 86400000 ms (one day) on a normal launch and 0 when a
        // track-info dialog or lookup is being restored.
        if (!Radio136570_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio136570_track_types,
                R.array.Radio136570_track_files);
            if (playlistExpandable) {           // compressed expandable playlist
                needRefreshAction = true;
                long ageMillis = 0;
                if (!showingTrackInfo && !isTrackInfoFromInstance)
                    ageMillis = 86400000L;
                startPlaylistLoad(ageMillis);
            }
            else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once, with repeat off and the current shuffle mode.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio136570/radio_playlist_408032_288282_136570";
                expander = expander.withResources(this,
                    R.array.Radio136570_track_files,
                    R.array.Radio136570_track_titles,
                    R.array.Radio136570_track_descriptions,
                    R.array.Radio136570_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistModeOrDefault();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        }
        else {
            // The manager is busy, so its result will arrive through PlaylistManagerReceiver.
            // Expandability is recomputed only on a fresh create, because after recreation it came
            // from the saved state; the spinner is shown if an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio136570_track_types,
                    R.array.Radio136570_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio136570_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 makes applyThemeColor take its colour from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Dialog onCreateDialog (int id) {
        // Dialog 2 is the track info view; its contents are filled in onPrepareDialog each time it
        // is shown. Dialog 3 is the progress spinner; cancelling it cancels the task and removes
        // the dialog, so the next showDialog(3) builds a new one and restarts the lookup.
        Dialog dialog = null;

        switch (id) {
        case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            infoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setCancelable(true).setView(infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick (DialogInterface dialog,
                    int which)
                {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel (DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            }).create();
            break;
        case 3:     // dialog shown when gathering track info
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel (DialogInterface dialog) {
                    // Only acts when a task is running; otherwise cancelling just dismisses the
                    // dialog, and the cached instance is reused.
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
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
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        // Share is forced into the toolbar, or removed when shareAsAction is off. Refresh is kept
        // only when needRefreshAction is set, and a spinner requested before the menu existed is
        // started now that refreshItem is available.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareAsAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshProgress();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * {@inheritDoc} Loads ad into view after delay.
     */
    @Override
    public void onDelayedAdLoad () {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy () {
        // Cancels any running info lookup and drops the service reference; the bind itself was
        // already released in onStop.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    //------------------------------------------------------------------------------
    // Menu handling
    //------------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        // Refresh saves the scroll and playback state and then re-expands the playlist. The
        // shuffle items return handled=false after changing the mode, so super also sees them. The
        // repeat items pass to super when there is no playlist.
        boolean handled;

        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
            savePlaybackState();
            requestPlaylistExpand();
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio136570");
            handled = true;
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            else
                handled = false;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            else
                handled = false;
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            else
                handled = false;
            break;
        case R.id.share: {
            // With a track in the service, the text is "listening to" plus the now-playing text,
            // followed by the URI for remote items. Otherwise the local current item's listening
            // text is used, and with nothing at all the app name is used.
            String text = "";
            if (audioService != null && audioService.hasTrack()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0
                    && !nowPlaying.equals(getString(R.string.no_track)))
                    text = getString(R.string.listening_to, nowPlaying);
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (text.length() > 0)
                        text = text + " ";
                    text = text + currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
                text = buildListeningText(playlist.getCurrentItem());
            String shareText = (text.length() == 0)
                ? getString(R.string.listening_to, AppNames.getName(this, appNameIndex)) : text;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled = true;
            break;
        }
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.stop:
            // Stop is reported as handled even when the service isn't bound.
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            handled = true;
            break;
        default:
            handled = false;
            break;
        }
        if (!handled)
            return super.onOptionsItemSelected(item);
        return true;
    }

    //------------------------------------------------------------------------------
    // Lifecycle and dialog handling
    //------------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause () {
        // Saves the list position and playback state on every pause, so refreshAdapter can restore
        // the scroll position later.
        super.onPause();
        savePlaybackState();

        retainedInstance = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPrepareDialog (int id,
        Dialog dialog)
    {
        // For dialog 2, the title falls back to track_has_no_title, and each optional section
        // (artist, album, year, stream info, description) shows its heading, divider and text only
        // when its value is non-empty, otherwise all three are GONE. The scroll restore is posted
        // so it runs after the dialog has laid out.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && infoView != null) {
                TextView titleText = (TextView)infoView.findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                {
                    View artistHeading = infoView.findViewById(R.id.artist_heading);
                    View artistLine = infoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)infoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }
                }
                {
                    View albumHeading = infoView.findViewById(R.id.album_heading);
                    View albumLine = infoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)infoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }
                }
                {
                    View yearHeading = infoView.findViewById(R.id.year_heading);
                    View yearLine = infoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)infoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }
                }
                {
                    View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)infoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }
                }
                {
                    View descHeading = infoView.findViewById(R.id.description_heading);
                    View descLine = infoView.findViewById(R.id.description_line);
                    TextView descText = (TextView)infoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descHeading != null)
                            descHeading.setVisibility(View.VISIBLE);
                        if (descLine != null)
                            descLine.setVisibility(View.VISIBLE);
                        if (descText != null) {
                            descText.setText(trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);

                            // The saved offset is applied only when a description is shown, since
                            // that is the section that makes the view scroll.
                            final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run () {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                        }
                    }
                    else {
                        if (descHeading != null)
                            descHeading.setVisibility(View.GONE);
                        if (descLine != null)
                            descLine.setVisibility(View.GONE);
                        if (descText != null)
                            descText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // For dialog 3, the lookup for pendingItem starts here. Live streams use
            // StreamInfoTask2 unless their URI equals lastBadHtml, assets use AssetInfoTask on a
            // descriptor opened in the playlist folder, and everything else uses StreamInfoTask.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {    // is stream
                    // A URI equal to lastBadHtml skips the network request and shows the item's
                    // own info at once.
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask2.LoadListener streamListener = new StreamInfoTask2.LoadListener() {
                            public void onCancelled () {
                            }

                            @Override
                            public void onLoaded (StreamInfo streamInfo) {
                                showTrackInfo(item, streamInfo);
                            }
                        };
                        StreamInfoTask2 task = new StreamInfoTask2(streamListener);
                        pendingTask = task;
                        task.execute(new String[] { item.uri });
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }

                pendingItem = item;
                TrackInfoCallback listener = new TrackInfoCallback() {
                    public void onCancelled () {
                        pendingTask = null;
                        pendingItem = null;
                    }

                    @Override
                    public void onTrackInfo (TrackInfo trackInfo) {
                        // A null result is shown like a stream without metadata: title and
                        // description only.
                        if (trackInfo == null) {
                            showTrackInfo(item, StreamInfo.empty());
                            return;
                        }
                        // A file's tags fill artist, album and year.
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(3);
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                        trackInfoArtist = trackInfo.artist;
                        trackInfoAlbum = trackInfo.album;
                        trackInfoYear = trackInfo.year;
                        trackInfoDescription = item.description;
                        infoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                if (item.isAsset()) {      // asset
                    AssetInfoTask task = new AssetInfoTask(listener);
                    pendingTask = task;
                    try {
                        String assetName = item.uri;
                        // An asset inside a playlist folder is opened by joined path: folder
                        // "radio" with URI "a.mp3" opens "radio/a.mp3".
                        String folderPart = playlist != null ? playlist.folder : null;
                        if (folderPart != null && !"".equals(folderPart))
                            assetName = folderPart + "/" + assetName;
                        AssetFileDescriptor afd = getAssets().openFd(assetName);
                        task.execute(new AssetFileDescriptor[] { afd });
                    }
                    catch (IOException ioe) {
                        // If the asset can't be opened, the item's plain info is shown instead,
                        // posted so it runs after onPrepareDialog returns.
                        ioe.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (uiHandler != null)
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run () {
                                    showTrackInfo(item, StreamInfo.empty());
                                }
                            });
                    }
                    return;
                }
                // Items that are neither live streams nor assets are read by URI with
                // StreamInfoTask, through the same callback.
                StreamInfoTask task = new StreamInfoTask(listener);     // file or stream
                pendingTask = task;
                task.execute(new String[] { item.uri });
                return;
            }

            // With no pending item there is nothing to look up, so the spinner is removed, posted
            // so it runs after the dialog has been prepared.
            if (uiHandler != null)
                uiHandler.post(new Runnable() {
                    @Override
                    public void run () {
                        removeDialog(3);
                    }
                });
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    //------------------------------------------------------------------------------
    // State-saving handling
    //------------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onRestart () {
        super.onRestart();
        // Only expandable playlists are refreshed on return to this screen: an EXPANDED manager
        // state triggers a new expansion, and a SAVED state loads the saved copy if it is at most
        // one day old.
        if (playlistExpandable) {
            AdManager.refresh();
            switch (Radio136570_PlaylistManager.getStatus(this)) {
            case EXPANDED:
                requestPlaylistExpand();
                break;
            case SAVED:
                startPlaylistLoad(86400000L);
                break;
            default:
                break;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume () {
        super.onResume();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        // Marks that this instance is being retained across a configuration change; the next
        // onPause clears the mark.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);

        // The keys here must match those read in onCreate. pendingItem is stored only while a
        // lookup is running, which is what lets onCreate know one was interrupted.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the open dialog; when no dialog is open, no offset
        // is saved and onCreate falls back to 0.
        if (showingTrackInfo && infoView != null) {
            View view = infoView.findViewById(R.id.scrollview);
            if (view != null) {
                infoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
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

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStart () {
        // Binds the audio service unless a bind is already done or requested, and registers the
        // three local receivers if they are absent. The closing updatePlaybackUi acts only when
        // audioService is already set, because the bind completes asynchronously.
        super.onStart();

        // Bind to the audio service
        //***************************
        podcastPrefs = PodcastPreferences.getPlayerType(this);
        // The bind intent carries the START action and stream player type; BIND_AUTO_CREATE
        // creates the service if it isn't running.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent playIntent = new Intent(
                "com.mivorio.dev288282.app408032.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Register receivers
        //********************
        if (audioServiceReceiver == null) {
            // These five actions are the ones AudioServiceReceiver checks; CATEGORY_DEFAULT is
            // added to the filter.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev288282.app408032.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev288282.app408032.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev288282.app408032.Radio136570.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev288282.app408032.Radio136570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev288282.app408032.Radio136570.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev288282.app408032.Radio136570.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev288282.app408032.Radio136570.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // Finish the starting process
        //******************************
        updatePlaybackUi();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStop () {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving it.
        if (playlistExpandable && !Radio136570_PlaylistManager.isSaving(this))
            savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds only after a completed bind, and then also allows onStart to bind again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        // Stops blinking with the time visible and removes pending progress updates from the time
        // view.
        if (blinkTask != null && timeCurrentView != null) {
            blinkTask.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        if (timeCurrentView != null)
            timeCurrentView.removeCallbacks(progressRunnable);
        // Dropping these view references makes setTrackTitle and updatePlaybackUi look them up
        // again on the next start; updatePlaybackUi refreshes the title only while trackTitleView
        // is null.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint () {
    }

    //**********************************************************************
    // Protected Methods
    //**********************************************************************

    /**
     * Sets the content view to the main layout.
     */
    @Override
    protected void setContentView () {
        // Loads the audio_main layout as this activity's content.
        setContentView(R.layout.audio_main);
    }

    //**********************************************************************
    // Private Methods
    //**********************************************************************

    /**
     * Applies a color scheme to main widgets.
     * @param color     Theme color number, or -1 to take it from the toolbar theme.
     */
    private void applyThemeColor (int color) {
        if (color == -1) {
            // With -1 the colour is the toolbar theme's text colour, used only if the
            // toolbar_theme attribute resolves to a theme. The accent starts equal to themeColor
            // and is replaced when that theme resolves.
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0)
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
        }
        else
            themeColor = color;
        themeColorAccent = themeColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0)
            themeColorAccent = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), themeColor);
        // SRC_IN tinting keeps each icon's shape and replaces its colours with themeColor.
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null)
            playImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null)
            pauseImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null)
            titleText.setTextColor(themeColor);
        TextView timeText = (TextView)findViewById(R.id.time_current);
        if (timeText != null)
            timeText.setTextColor(themeColor);
        ImageView stopImage = (ImageView)findViewById(R.id.stop);
        if (stopImage != null)
            stopImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Builds and returns a message indicating which item is currently being played.
     * @param audioItem     Current audio item.
     * @return Listening text.
     */
    private String buildListeningText (AudioItem audioItem) {
        // A title with details becomes, for example, album "Hits" and artist "Band" with title
        // "Song" → "Song (Hits, Band)", and remote items get " " plus their URI appended. Without
        // a title the URI alone is used, and the result is always passed through the listening_to
        // string.
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);   // got album
                boolean hasArtist = (artist != null && artist.length() > 0);// got artist
                boolean hasYear = (year != null && year.length() > 0);      // got year
                // Details are joined in the order album, artist, year, each present part separated
                // by ", ".
                if (hasAlbum || hasArtist || hasYear) {
                    String info = title + " (";
                    if (hasAlbum) {
                        info += album;
                        if (hasArtist)
                            info += ", " + artist;
                        if (hasYear)
                            info += ", " + year;
                    }
                    else if (hasArtist) {
                        info += artist;
                        if (hasYear)
                            info += ", " + year;
                    }
                    else if (hasYear)
                        info += year;
                    title = info + ")";
                }
                if (audioItem.isRemote())
                    title = ((title.length() > 0) ? title + " " : title) + audioItem.uri;
                text = title;
            }
            else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0)
                    text = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    //------------------------------------------------------------------------------
    // Misc. client-specific functions
    //------------------------------------------------------------------------------

    /**
     * Builds and returns the name of the event (all lower-case).
     */
    private static String getEventName () {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Requests the expanding of a compressed playlist. This must be called from within an activity.
     */
    private void requestPlaylistExpand () {
        // Seeds the manager's static current playlist with a playlist built only from path, modes
        // and owner; unlike in onCreate, the resource arrays go to the manager as id extras. The
        // manager is asked to save the result, the EXPANDED broadcast delivers it, and the spinner
        // runs until then.
        Intent intent = new Intent(
            "com.mivorio.dev288282.app408032.Radio136570.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio136570_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio136570/radio_playlist_408032_288282_136570";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistModeOrDefault();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio136570_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID", R.array.Radio136570_track_files);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio136570_track_titles);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio136570_track_descriptions);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio136570_track_types);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio136570_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    //------------------------------------------------------------------------------
    // Playback handling
    //------------------------------------------------------------------------------

    /**
     * Stops the refresh progress animation.
     */
    private void hideRefreshProgress () {
        // Clearing startProgressWhenReady keeps a later onCreateOptionsMenu from restarting the
        // spinner.
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    /**
     * Determines if the playlist is the currently-playing playlist.
     * @return True if yes, false if not.
     */
    private boolean isPlayingPlaylist () {
        // False while unbound, without a playlist, or when the service plays a playlist that
        // doesn't match this one.
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Hands the given playlist to the audio service, carrying over the current track and
     * player state if the service is already playing the same playlist.
     * @param newPlaylist   Playlist to hand over.
     */
    private void syncServicePlaylist (Playlist newPlaylist) {
        // Hands a freshly loaded or expanded playlist to the audio service. When the service
        // already holds a playlist, two things carry over: its current track and its playback
        // state. If the service holds a different playlist (matches is false), this returns
        // without handing anything over, so the service keeps what it was playing.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The receiver callers assign the playlist field to the new playlist before
                // calling, so for them this test and the next one compare the same object; when
                // the service's playlist matches, the index step is skipped and only the playback
                // state is copied.
                if (!servicePlaylist.matches((Object)playlist)) {
                    if (!servicePlaylist.matches(newPlaylist))
                        return;
                    // The service's index is reused only if it points at the item the service is
                    // actually on. Otherwise the item is searched in the new playlist, first as an
                    // item and then by URI; with no current item the index becomes -1 and is not
                    // applied.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }
                    // An index of -1 or one out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The state is copied whenever the service holds a playlist, including on the path
                // that skips the index step.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
        }
    }

    /**
     * Jumps to the specified playlist track and starts playing. Sends a message to the
     * audio service, possibly starting the service if it isn't already running.
     * @param index             Index of track into playlist.
     */
    private void playTrack (int index) {
        // The local index changes even without a service. Playback starts only when both the
        // adapter and the service exist. If no bind is in place, the play intent itself is used to
        // bind; otherwise the controls are refreshed at once.
        PlaylistAdapter adapter;
        Intent intent;
        AudioItem audioItem;

        if (playlist != null)
            playlist.setCurrentIndex(index);
        adapter = (PlaylistAdapter)recyclerView.getAdapter();
        audioItem = (adapter != null) ? adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
            audioService.setAutoStart(false);
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", index);
            startService(intent);

            // Nulling the title view makes updatePlaybackUi set the title again from the service's
            // now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updatePlaybackUi();
        }
    }

    /**
     * Updates the track title, elapsed time and play/pause buttons from the audio service.
     */
    private void updatePlaybackUi () {
        // Acts only when this screen's playlist is the one playing. The title is refreshed only
        // while trackTitleView is null, and the pending progressRunnable is removed before being
        // reposted, so at most one copy is queued on the time view.
        String timeString;
        int position;

        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                position = audioService.getPosition();
                timeString = (position != -1) ? TimeFormatter.format(position) : "0:00";
                setTimeText(timeString);

                if (audioService.isPlaying()) {      // if currently playing
                    if (timeCurrentView != null)
                        timeCurrentView.removeCallbacks(progressRunnable);
                    if (timeCurrentView != null)
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
            else
                setTimeText("0:00");
            // Exactly one of play and pause ends up visible, matching whether the service is
            // playing.
            setPlayPauseVisible(audioService.isPlaying());
        }
    }

    /**
     * Sets the visibility of the play and pause buttons.
     * @param show      True to show the pause button while this playlist plays, false to show the play button.
     */
    private void setPlayPauseVisible (boolean show) {
        // Pause shows only when asked to and this playlist is the one playing; in every other case
        // the play button shows.
        boolean playing = show && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (!playing)
                pauseButton.setVisibility(View.GONE);
            else
                pauseButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the text string that shows elapsed time.
     * @param text      Elapsed time.
     */
    private void setTimeText (String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * Sets the text view that shows the track title.
     * @param text      Track title.
     */
    private void setTrackTitle (String text) {
        // statusText is stored before any view lookup, so it is saved even when the title view
        // doesn't exist.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    //------------------------------------------------------------------------------
    // UI handling
    //------------------------------------------------------------------------------

    /**
     * Refreshes the playlist adapter, either by creating a new one or by telling
     * the existing adapter to update.
     */
    private void refreshAdapter () {
        // Creates the adapter on first use and later only swaps its playlist. It restores the
        // scroll position saved by savePlaybackState, then runs a pending auto-play, but only if
        // the service is stopped or paused on another playlist.
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this,
                playlist, R.layout.audio_list_row_radio136570));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // getPreferences is private to this activity, unlike getPrefs, which is shared by name.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
        if (playlist != null && audioService != null) {
            boolean isPlayingSame;
            if (autoPlayTrack >= 0) {
                isPlayingSame = playlist.matches(audioService.getPlaylist());
                // For example, a service paused on this same playlist isn't restarted, but both
                // auto-play flags are still cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingSame))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                isPlayingSame = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingSame))
                    playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    /**
     * Starts the refresh progress animation, or remembers to start it once the menu item exists.
     */
    private void showRefreshProgress () {
        boolean startLater;
        // With no refresh item yet the start is deferred, and onCreateOptionsMenu performs it.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startLater = false;
        }
        else
            startLater = true;
        startProgressWhenReady = startLater;
    }

    //------------------------------------------------------------------------------
    // Field accessors
    //------------------------------------------------------------------------------

    /**
     * Retrieves the shared preferences for the app. If they don't exist, they are created.
     * @return Shared preferences object.
     */
    private SharedPreferences getPrefs () {
        // A fixed file name, so every activity using it sees the same PLAYLIST_MODE and
        // REPEAT_MODE values.
        return getSharedPreferences("com.mivorio.dev288282.app408032.AudioActivity",
            MODE_PRIVATE);
    }

    //------------------------------------------------------------------------------
    // Flag handling
    //------------------------------------------------------------------------------

    /**
     * Determines if the passed HTML differs from the last bad HTML.
     * @param html          HTML to check.
     * @return True if the HTML is not null and differs from the last bad HTML.
     */
    private boolean isNewBadHtml (String html) {
        // Callers pass a stream URI. It counts as new only when it is non-null and differs from
        // lastBadHtml; a null lastBadHtml makes every non-null URI new.
        if (html == null || html.equals(lastBadHtml))
            return false;
        return true;
    }

    /**
     * Determines if the app may modify system settings.
     * @return True if settings may be written.
     */
    private boolean canWriteSettings () {
        // Settings.System.canWrite exists from API 23; earlier releases grant writing settings at
        // install time, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * Determines if the device has a phone. Returns true unless the device reports that
     * it has no phone at all.
     * @return True if the device is (or might be) a phone.
     */
    private boolean isPhone () {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service is treated as a phone, so ringtone options stay available.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Determines if a cached file exists for the given path.
     * @param path      Cached file path.
     * @return True if the file exists.
     */
    private boolean isCachedFileAvailable (String path) {
        // False without a bound cache service or with an empty name; otherwise the name is
        // resolved to a full path through the cache service and checked on disk.
        return audioCacheService != null && path != null && path.length() > 0
            && new File(audioCacheService.getCachedPath(path)).exists();
    }

    //------------------------------------------------------------------------------
    // Track info
    //------------------------------------------------------------------------------

    /**
     * Shows track info dialog, first cancelling the progress dialog.
     * @param item          Audio item.
     * @param streamInfo    Shoutcast info.
     */
    private void showTrackInfo (final AudioItem item,
        final StreamInfo streamInfo)
    {
        // Clears the pending lookup at once, then posts the dialog work to uiHandler, because the
        // task callbacks that call this may not run on the UI thread.
        pendingTask = null;
        pendingItem = null;
        if (uiHandler != null)
            uiHandler.post(new Runnable() {
                @Override
                public void run () {
                    String line, info;

                    removeDialog(3);
                    String sep = System.getProperty("line.separator");
                    String title;
                    // StreamInfo.empty() is compared by reference, so only that exact instance (or
                    // null) means no stream metadata.
                    if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                        title = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        // With a song title the dialog title becomes the item title, a blank line,
                        // then the song title; an empty song title leaves the item title alone.
                        title = streamInfo.getSongTitle();
                        if (title.length() > 0)
                            title = item.title + sep + sep + title;
                        else
                            title = item.title;
                        // The stream block lists, one per line, online or offline status (from a
                        // non-zero status), current and unique listeners, peak, maximum and
                        // bitrate.
                        line = getString(streamInfo.status != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline);
                        info = line + sep;
                        line = getString(R.string.metadata_current_listeners,
                            streamInfo.currentListeners, streamInfo.uniqueListeners);
                        info = info + line + sep;
                        line = getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
                        info = info + line + sep;
                        line = getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
                        info = info + line + sep;
                        line = getString(R.string.metadata_bitrate, streamInfo.bitrate);
                        info = info + line;
                        trackInfoShoutcast = info;
                    }
                    trackInfoTitle = title;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
    }

    //------------------------------------------------------------------------------
    // Playlist handling
    //------------------------------------------------------------------------------

    /**
     * Initiates loading of a saved playlist and populating the adapter.
     * @param maxAge        Maximum allowed age of saved playlist.
     */
    private void startPlaylistLoad (long maxAge) {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
        // PlaylistManagerReceiver handles.
        Intent intent = new Intent(
            "com.mivorio.dev288282.app408032.Radio136570.PlaylistManager.action.LOAD", null,
            this, Radio136570_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio136570_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Returns the shuffle mode, which is always sequential here.
     * @return Playlist mode.
     */
    private Playlist.ShuffleMode getPlaylistModeOrDefault () {
        // The playlist's mode, else the service's, else sequential.
        Playlist.ShuffleMode mode = null;
        // mode starts null, so this branch always runs: the playlist's mode wins, then the
        // service's, and sequential is the last fallback.
        if (mode == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the playlist to device storage.
     */
    private void savePlaylist () {
        // The manager takes the playlist from its static current playlist, so that is set before
        // the SAVE request is started.
        Intent intent = new Intent(
            "com.mivorio.dev288282.app408032.Radio136570.PlaylistManager.action.SAVE", null,
            this, Radio136570_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio136570_playlist.json");
        Radio136570_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Saves the list scroll position, player state and current track to preferences.
     */
    private void savePlaybackState () {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        int index;

        if (layoutManager != null) {
            // The first fully visible row is saved, or 0 when none is fully visible. Nothing is
            // saved before onCreate has created the layout manager.
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState",
                            playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the pause
                    // completes.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Saves a new playlist mode in the shared preferences.
     * @param mode      New playlist mode.
     * @param message   Message for Toast to display. If null or empty, no message is shown.
     */
    private void setPlaylistMode (Playlist.ShuffleMode mode,
        String message)
    {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        // The local and service playlists may be separate objects, so each gets the mode before it
        // is stored under PLAYLIST_MODE in the shared preferences.
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;
        prefs = getPrefs();
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Saves a new repeat mode and sends a message to the media player to actually change it.
     * It also notifies the user by showing a message on-screen.
     * @param mode      New repeat mode.
     * @param message   Message for Toast to display. If null or empty, no message is shown.
     */
    private void setRepeatMode (Playlist.RepeatMode mode,
        String message)
    {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        // The service is told through setRepeatMode, while the local playlist gets the field
        // directly; the mode is stored under REPEAT_MODE.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        prefs = getPrefs();
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Shows a short message in a Toast UI item.
     * @param message   Message to display in Toast item.
     */
    private void showToast (String message) {
        if (message != null && message.length() > 0) {
            // The single Toast is created with empty text and then retargeted for each message.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    //------------------------------------------------------------------------------
    // MediaStore handling
    //------------------------------------------------------------------------------

    /**
     * Confirms that external storage is available and sets the passed audio item as a ringtone,
     * notification sound, or alarm sound (depending on the value of the passed type).
     * @param index         Playlist item index.
     * @param type          Ringtone type to set.
     */
    private void setRingtoneFromItem (int index,
        int type)
    {
        Playlist playlist;
        AudioItem audioItem;

        // Checks run in order: storage mounted, a playlist present, a valid index, not a live
        // stream, and for ringtones a phone. Each failure shows its own toast, and success hands
        // off to SetRingtoneService.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            playlist = this.playlist;
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            audioItem = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(
                        R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                        Toast.LENGTH_LONG).show();
                    return;
                }
                if (!isPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                    return;
                }
                // The service receives the item, the playlist folder and the RingtoneManager type;
                // its outcome comes back through the broadcasts SetRingtoneReceiver is registered
                // for.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
                return;
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    //------------------------------------------------------------------------------
    // Miscellaneous helper functions
    //------------------------------------------------------------------------------

    /**
     * Gets the corresponding string resource for a Ringtone type.
     * @param type      Ringtone type.
     * @return Resource string corresponding to the type.
     * @throws IllegalArgumentException if a type is passed in that isn't supported.
     */
    private String getRingtoneTypeName (int type) {
        int resource;

        // Only the three RingtoneManager types have names. The callers here pass only those, since
        // the 1/2/3 request codes are mapped to types before this is reached.
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            resource = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resource = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resource = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resource);
    }
}
