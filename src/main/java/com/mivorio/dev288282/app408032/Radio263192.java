/*
 * Shows a list of radio streams and controls their playback through a bound AudioService, which it
 * drives with service intents. It listens for the service's local broadcasts and updates the play
 * and pause buttons, the time label and the title when the service plays this activity's playlist.
 * The playlist is either built at once from array resources or loaded, expanded and saved by
 * Radio263192_PlaylistManager. The manager runs as a started service, takes and returns the
 * playlist through its static current-playlist slot, and reports back by local broadcast.
 * Long-pressing a track opens menus for a stream-info dialog, sharing, ringtone-type sounds (after
 * permission checks) and cache downloads through AudioCacheService. Binding and receiver
 * registration happen in onStart and are undone in onStop.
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

public class Radio263192
        extends MivorioActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.OnTrackMenuListener
{
    private static boolean sEnabled = true;
    /**
     * One checker shared by every instance; isParentReachable asks it whether the parent screen
     * for the "material" key can be reached from here.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // UI
    private AudioServiceReceiver audioReceiver;
    /**
     * Background reconciliation of cache states with files on disk; onStop cancels it with
     * interruption and drops the reference so it does not outlive the visible activity.
     */
    private CacheSyncTask       cacheSyncTask;

    // Ringtone
    private SetRingtoneReceiver         ringtoneReceiver;
    /**
     * Menu group of the sound request waiting on a permission (1 ringtone, 2 notification, 3
     * alarm), or -1 when nothing is waiting. It survives the trip to the system write-settings
     * screen and the permission prompt.
     */
    private int                         pendingRequestCode = -1;
    /**
     * Track index that goes with pendingRequestCode; both are reset to -1 together whenever the
     * request is carried out, refused or cancelled.
     */
    private int                         pendingRequestOption = -1;

    // Playlist
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Track to start on launch, read from the launching intent's "AutoPlayTrack" extra, or -1 for
     * none. It is consumed once, by refreshList or by onServiceConnected, whichever reaches it
     * first, and is then set back to -1.
     */
    private int             autoPlayTrack = -1;
    /**
     * Request to start the first track; onCreate clears it, and the autoplay paths clear it again
     * once it has been tried.
     */
    private boolean         autoPlayPending;
    /**
     * True when the track resources describe a playlist the manager must expand. It decides
     * whether the playlist goes through the manager's load, expand and save cycle or is built
     * directly in onCreate, and it is kept in the saved instance state.
     */
    private boolean         playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; it is set whenever the playlist is expandable
     * and is kept across recreation.
     */
    private boolean         needRefresh;
    /**
     * Menu item whose action view is expanded to show refresh progress; null before the menu
     * exists or when the menu has no refresh item.
     */
    private MenuItem        refreshItem;

    // Cache Downloads
    private AudioCacheService         audioCacheService;
    private CacheLoader               cacheLoader;
    private boolean                   cacheBound;

            /**
             * Resource id of the app name used in share text; -1 until onCreate fills in the
             * default.
             */
            int                         appNameRes = -1;
    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlayerType                  playerType = PlayerType.STREAM;
    /**
     * The activity's own playlist. It can be replaced by the service's instance when the two match
     * on connection, or by the playlist the manager loads or expands.
     */
    private Playlist                    playlist;
    protected RecyclerView              recyclerView;
    protected LinearLayoutManager       layoutManager;

    /**
     * Service instance taken from the binder on connection; it may stay set after a disconnect and
     * is cleared in onDestroy.
     */
    private AudioService        audioService;
    /**
     * True between a successful connection and onStop or a disconnect; onStop unbinds only when
     * this is set.
     */
    private boolean             audioBound = false;
    /**
     * Set as soon as bindService is called so that a second onStart before the connection arrives
     * does not bind again.
     */
    private boolean             bindRequested = false;
    private LocalBroadcastManager localBroadcast;
    private Toast               toast = null;
    // UI controls
    private TextView        timeCurrent;
    private TextView        trackTitle;
    /**
     * Last text given to setTrackTitle, even if no title view was found. It is saved across
     * recreation and compared with the no_track string to decide when to blank the title.
     */
    private String          statusText;
    private ImageButton     playButton;
    private ImageButton     pauseButton;
    private ImageButton     stopButton;
    private SeekBar         seekBar;

    // Info dialog
    private View            trackInfoView;
    /**
     * True while the track info dialog is showing; the dialog's OK and cancel handlers clear it,
     * and it also decides the maximum playlist age in onCreate.
     */
    boolean                 showingTrackInfo;
            /**
             * Vertical scroll of the info dialog, captured in onSaveInstanceState and restored
             * when the dialog is prepared again.
             */
            int             trackInfoScrollY;
            String          trackInfoTitle;
            String          trackInfoAlbum;
            String          trackInfoArtist;
            String          trackInfoYear;
            /**
             * Multi-line stream status text built by setTrackInfo; empty when no stream info was
             * found, which hides that section of the dialog.
             */
            String          trackInfoShoutcast;
            String          trackInfoDescription;
            /**
             * Track whose info is being fetched for the progress dialog. It is parcelled into the
             * saved state so a recreated activity knows a fetch was under way.
             */
            AudioItem       pendingTrack;
            /**
             * Running info fetch; cancelled when the progress dialog is cancelled and in
             * onDestroy.
             */
            TrackInfoTask   infoTask;
    /**
     * URL of the last live stream whose info page gave no status; shouldFetchInfo skips that URL.
     * Declared volatile so a write on one thread is seen by reads on another.
     */
    volatile String         lastBadHtml;

    // Context menu options
    private boolean             ringtoneEnabled = false;
    /**
     * These three flags start false, so onCreateTrackMenu leaves out the sound items and
     * onContextItemSelected does nothing for groups 1 to 3 while they stay false.
     */
    private boolean             notificationEnabled = false;
    private boolean             alarmEnabled = false;
    /**
     * Adds the share item to each track's context menu.
     */
    private boolean             shareEnabled = true;
    /**
     * Keeps the share item pinned in the toolbar; when false the item is removed from the options
     * menu.
     */
    private boolean             shareVisible = true;

    /**
     * Records a refresh-progress request made before refreshItem existed, so onCreateOptionsMenu
     * can replay it once the menu is built.
     */
    private boolean         progressPending;
    /**
     * Set while the system retains a non-configuration instance and cleared again in onPause.
     */
    private boolean         retainingInstance;

    // Blink
    private boolean         blinkOn = false;
    /**
     * Bound to the looper of the thread that constructs the activity; used to post dialog changes
     * so they run after the current callback returns.
     */
    private final Handler   handler = new Handler();
    /**
     * Makes the time label flash while playback is paused: each tick toggles its visibility. Every
     * state other than Paused stops the timer and forces the label visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrent != null)
            {
                // blinkOn starts false, so the first tick hides the label and the second shows it,
                // and the two alternate from then on.
                timeCurrent.setVisibility(blinkOn ? View.VISIBLE
                        : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });


    /**
     * Turns the audio service's local broadcasts into UI updates: the playback state drives the
     * buttons, the blink timer and the time label, and the position, now-playing text and error
     * broadcasts update the time and the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts about another playlist are dropped, so this screen's controls reflect
            // only its own streams.
            if (!isCurrentPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.STATE");
                intent.getIntExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for a name the enum lacks and
                // NullPointerException when the STATE extra is missing.
                switch (AudioService.PlaybackState.valueOf(stateStr))
                {
                    // Preparing: a track is on its way, so the pause button shows and the position
                    // resets to 0:00 before the first position update arrives.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrent != null)
                        {
                            blinkTimer.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Paused: shows the play button and starts flashing the time label until
                    // another state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;
                    // Playing: refreshPlaybackState re-reads the position and schedules the
                    // one-second progress loop.
                    case Playing:
                        isSeekBarEnabled();
                        isTimeDisplayEnabled();
                        refreshPlaybackState();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrent != null)
                        {
                            blinkTimer.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Stopped:
                        // onStop clears seekBar, so it is looked up again here; the lookup can
                        // still return null if the layout has no seek bar.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrent != null)
                        {
                            blinkTimer.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        // Blanks the title unless it already shows the no_track text, which stays
                        // visible after a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                }

                // Redraws every row so each one's playing or stopped look follows the new state;
                // recyclerView is set in onCreate and is not null-checked here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Position in the unit TimeFormatter expects, or 0 when the extra is missing;
                    // the seek bar and the label show the same value.
                    int position = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    // With no seek bar only the text label follows the position.
                    isTimeDisplayEnabled();
                    int position = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isNowPlayingEnabled();
                String text = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A non-empty text while the service is
                // stopped and the title is not already no_track shows a blank title instead, which
                // matches what the Stopped state leaves on screen.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                    audioService.getState() == AudioService.PlaybackState.Stopped &&
                    statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev288282.app408032.broadcast.ERROR".equals(action))
            {
                // A missing message leaves the current title in place.
                String errorMsg = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.ERROR_MESSAGE");
                if (errorMsg != null)
                {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }


    /**
     * Row tap handler: a negative index means no row and is ignored; otherwise the track is played
     * and a play event is logged.
     */
    @Override
    public void onItemClick(int index)
    {
        if (index < 0)
        {
            return;
        }

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio263192");
    }

    /**
     * Builds a row's context menu. Each item's group id names the action and its item id carries
     * the row index, which onContextItemSelected decodes. An invalid index gives an empty menu.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem track = playlist.getItem(index);
            if (track != null)
            {
                // The track info item (group 6) is offered only when the row has an item;
                // otherwise only the generic header is set.
                menu.setHeaderTitle(track.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtones need telephony, so the item is hidden on devices whose phone type is NONE.
            if (ringtoneEnabled && isPhone())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private static String getEventName()
    {
        // Lower-cases "Radio", giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    // Constant feature switches
    private static boolean isSeekBarEnabled()
    {
        return false;
    }

    private static boolean isTimeDisplayEnabled()
    {
        return true;
    }

    private static boolean isNowPlayingEnabled()
    {
        return true;
    }

    private static boolean isCacheEnabled()
    {
        return false;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // Falls back to OFF when there is no playlist or it has no mode set.
        return (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }


    /**
     * Asks the manager to rebuild the playlist from the array resources. A fresh playlist keeps
     * the current shuffle mode, turns repeat off and is placed in the manager's static slot. The
     * service then gets the resource ids and file name and is told to save after expanding. The
     * result arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio263192.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio263192_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.path = "Radio263192/radio_playlist_408032_288282_263192";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        // The slot has to be filled before startService, because the service reads the playlist
        // from it rather than from the intent.
        Radio263192_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio263192_track_files);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio263192_track_titles);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio263192_track_descriptions);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio263192_track_types);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio263192_playlist.json");

        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The application context is used in the intent, so the service does not depend on this
        // activity staying alive.
        startService(intent);

        // Show Progress
        startRefreshProgress();
    }


    /**
     * Shows the playlist in the list, restores the saved scroll position and then tries any
     * autoplay request once the service is bound. Without a recyclerView it does nothing.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        // The adapter is created once; later calls keep it and only swap in the new playlist.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_radio263192));

        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll index comes from the activity-private preferences written by saveListIndex,
        // and defaults to the top row.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null)
        {
            // Autoplay starts only if the service is stopped, or is paused on a different
            // playlist. The request is cleared either way, so it is attempted once.
            if (autoPlayTrack >= 0)
            {
                // This local shadows the field: playlist is the service's list, this.playlist is
                // the activity's.
                Playlist playlist = audioService.getPlaylist();
                boolean sameAs = this.playlist.matches(playlist);

                // For example, if the service is paused on another station's playlist, autoplay
                // takes over; if it is paused or playing this same playlist, nothing is
                // interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && !sameAs))
                {
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not the track started, so a request is attempted at most
                // once.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                Playlist playlist = audioService.getPlaylist();
                boolean sameAs = this.playlist.matches(playlist);

                if (audioService.isStopped() || (audioService.isPaused() && !sameAs))
                {
                    playTrack(0);
                }
            }
            else
            {
                // Do nothing
                return;
            }
            // Reached only from the two autoplay branches, so a pending request is dropped after
            // one attempt.
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs()
    {
        // A shared preferences file, separate from getPreferences, that holds the PLAYLIST_MODE
        // and REPEAT_MODE values written by applyShuffleMode and applyRepeatMode.
        final String PREFS_NAME = "com.mivorio.dev288282.app408032.AudioActivity";
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The playlist's mode, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // If a playlist exists its mode is returned even when that mode is null; the service and
        // SEQUENTIAL are consulted only when there is no playlist.
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null )
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row plus the playlist's playback state and current index to
     * the activity's preferences. commit writes synchronously, so the values are on disk before
     * the activity is paused or the list refreshed.
     */
    private void saveListIndex()
    {
        if (layoutManager == null)
        {
            return;
        }

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        // -1 means no row is fully visible, for example while the list is empty, and is stored as
        // row 0.
        if (index == -1)
        {
            index = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putInt("listIndex", index);
                if (playlist != null)
                {
                    ed.putString("playerState", playlist.playbackState.name());
                    ed.putInt("currentTrack", playlist.getCurrentIndex());
                }
                ed.commit();
            }
        }
    }

    private boolean isCurrentPlaylist()
    {
        // True only when the bound service holds a playlist that matches this activity's; this is
        // the gate for broadcasts, transport buttons and button states.
        return audioService != null &&
               playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean cachedFileExists(String path)
    {
        // Maps the cache entry's name through the cache service to a full path and checks that the
        // file exists; a null or empty name, or no cache service, gives false.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * Wires the activity to the audio service once bound. It first refreshes the controls, then
     * reconciles the two playlists, and finally runs any autoplay request.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The null checks that follow cover a service reference that is no longer available.
            Radio263192.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio263192.this.audioBound = true;

            isTimeDisplayEnabled();
            // Runs before the playlists are reconciled, so it updates the controls only if the
            // service is already on a matching playlist.
            refreshPlaybackState();

            if (Radio263192.this.audioService != null)
            {
                if (isCurrentPlaylist())
                {
                    if (Radio263192.this.audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (Radio263192.this.blinkTimer != null)
                        {
                            Radio263192.this.blinkTimer.start();
                        }
                    }
                }
            }

            if (Radio263192.this.playlist == null || Radio263192.this.audioService == null)
            {
                return;
            }

            Playlist playlist = Radio263192.this.audioService.getPlaylist();
            // A service with no playlist or an empty one takes this activity's list without
            // starting. A matching one is adopted, so both sides share one index and state. A
            // different one is left alone.
            if (playlist == null || playlist.size() == 0)
            {
                Radio263192.this.audioService.setPlaylist(Radio263192.this.playlist);
                Radio263192.this.audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                Radio263192.this.audioService.setAutoStart(false);
            }
            else if (Radio263192.this.playlist.matches(playlist))
            {
                // From here on the field and the service hold the same instance, so index changes
                // made by either are seen by both.
                Radio263192.this.playlist = playlist;
                Radio263192.this.audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                Radio263192.this.audioService.setAutoStart(false);
                isCacheEnabled();

                PlaylistAdapter adapter = (PlaylistAdapter)Radio263192.this.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }
            isCacheEnabled();

            // Unlike refreshList, this path starts the track without checking whether the service
            // is busy with another playlist.
            if (autoPlayTrack >= 0)
            {
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            }

            else if (autoPlayPending)
            {
                playTrack(0);
                autoPlayPending = false;
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; the audioService reference is kept until onDestroy.
            Radio263192.this.audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            Radio263192.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio263192.this.cacheBound = true;
            // The service first switches to the shared cache file and then loads this activity's
            // own file; the calls are made in that order.
            Radio263192.this.audioCacheService.switchFile("audio_cache.dat");
            Radio263192.this.audioCacheService.loadFile("Radio263192_cache.dat");
            isCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // The loader is dropped with the connection, since it belongs to the disconnected
            // service.
            Radio263192.this.cacheBound = false;
            Radio263192.this.cacheLoader = null;
            isCacheEnabled();
        }
    };

    private boolean canWriteSettings()
    {
        // From API 23 the WRITE_SETTINGS permission is granted by the user in system settings;
        // before that it is granted at install, so true is returned.
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    private boolean isPhone()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A null manager counts as a phone; only an explicit PHONE_TYPE_NONE, as on devices
        // without a cellular radio, gives false.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Tints the transport icons, the title and the time label. A colour of -1 means derive it from
     * the toolbar theme; any other value is used as is. titleColor comes from the theme's accent
     * colour, based on the icon colour.
     */
    private void applyToolbarColor(int accentColor)
    {
        if (accentColor == -1)
        {
            int attrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // With -1 and no toolbar theme attribute, iconColor keeps its previous value.
            if (attrId != 0)
            {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attrId));
                iconColor = accentColor;
            }
        }
        else
        {
            iconColor = accentColor;
        }

        // Defaults to the icon colour and is replaced below only when the toolbar theme attribute
        // resolves.
        titleColor = iconColor;

        int attrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (attrId != 0)
        {
            titleColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attrId), iconColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(iconColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(iconColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null)
        {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Starting tint for icons and text until applyToolbarColor resolves a theme or swatch colour.
     */
    private int iconColor = -0x20000001;

    private int titleColor = -0x20000001;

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

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names of screens that may act as this activity's parent, read from an array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio263192_activity_title);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the controls and the list, restores saved state, and then either starts a playlist
     * load or builds the playlist from resources. The steps run in that order because the load
     * decision reads the restored dialog flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        Intent intent;

        setToolbarTitle(R.string.Radio263192_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            // -1 equals View.NO_ID, so the inflated root keeps whatever id its own layout gives it
            // instead of taking a new one.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if (view == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already cached, and listeners are attached only to
        // buttons the layout provides.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The layout has to contain this view; later code such as playTrack and the state receiver
        // dereferences recyclerView without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the RecyclerView itself, which spares a full layout pass on
        // updates.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1)
        {
            // Resolved only while still -1, so a value set earlier is kept.
            appNameRes = AppNames.getDefaultId(this);
        }

        // True when the track info dialog was showing or being fetched
        boolean trackInfoActive = false;
        if (savedInstanceState != null)
        {
            // The keys read here must match the ones written in onSaveInstanceState, including
            // "LastBad7Html" and "GettingTrackInfo".
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoActive = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A parcelled track means an info fetch was in progress, which counts as an active
            // dialog for the load age chosen below.
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
            {
                trackInfoActive = true;
            }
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
                // Restores the title text at once, before the service connects and supplies its
                // own.
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        intent = getIntent();
        // The autoplay extra is read only on a fresh launch, so recreating the activity, for
        // example on rotation, does not restart the track.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, this activity decides how to get its playlist. When the
        // manager is already loading or expanding, only the flags are set and its broadcast fills
        // in the playlist later.
        if (!Radio263192_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio263192_track_types,
                    R.array.Radio263192_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // With no info dialog showing or being fetched, the saved file may be up to
                // 86400000 ms (24 hours) old; otherwise 0 is passed as the maximum age.
                boolean maxAgeOk = !showingTrackInfo && !trackInfoActive;
                loadPlaylist(maxAgeOk ? 86400000L : 0L);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the array resources and
                // shown at once, without a manager round trip or a saved file.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio263192/radio_playlist_408032_288282_263192";
                expander = expander.withResources(this,
                        R.array.Radio263192_track_files,
                        R.array.Radio263192_track_titles,
                        R.array.Radio263192_track_descriptions,
                        R.array.Radio263192_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();
                refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // Only on a fresh start; after recreation both flags were already restored from
                // the bundle.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio263192_track_types, R.array.Radio263192_track_files);
            }
            // An expansion already running shows its progress; a load in progress shows none.
            if (Radio263192_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            // Records the display rotation at creation.
            rotation = display.getRotation();
        }
        // Themed colours apply until onToolbarSwatchReady supplies swatch colours.
        applyToolbarColor(-1);
    }

    private int rotation = -1;

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the banner into the same container again after a delayed ad load.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    }

    /**
     * A receiver for broadcasts from the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCacheEnabled();
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport buttons and the shuffle and repeat indicators by view id. Play,
     * pause and stop act only while the service is bound, and all playback changes are sent to the
     * service as intents.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // The service is handed this playlist first, so the play request refers to its
                // items and starts at the current index, or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio263192");
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // When the service plays this playlist it moves the track itself; otherwise only the
            // local current index moves and the list is redrawn, without starting playback.
            if (isCurrentPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isCurrentPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; a missing playlist or
            // mode counts as OFF.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode
                    : Playlist.RepeatMode.OFF;
            switch (repeatMode)
            {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Binds to the audio service and registers the three local receivers, each only if not already
     * done. It then refreshes the controls, which does nothing until the service connects.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!audioBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev288282.app408032.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
            // BIND_AUTO_CREATE creates the service if needed; bindService does not call
            // onStartCommand, so the START action and extra reach the service only through onBind.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                // Local broadcasts only reach receivers in this process, and onStop unregisters
                // the receiver again.
                localBroadcast.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev288282.app408032.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            // The manager's actions carry a prefix naming this screen, so broadcasts from managers
            // for other screens do not reach this receiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app408032.Radio263192.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio263192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio263192.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio263192.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio263192.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackState();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are checked on return. A finished expansion is run again so
        // the list picks it up, and a saved playlist is reloaded if no more than 24 hours old.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio263192_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the scroll position before the activity can be stopped or killed.
        saveListIndex();
        retainingInstance = false;
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is busy with it, cancels
     * the sync task, unbinds, unregisters every receiver and stops the progress loop. The title
     * and seek bar references are dropped so they are looked up again when the views are next
     * needed.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Radio263192_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistFile();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioBound)
        {
            unbindService(audioConnection);
            audioBound = false;
            // Clearing bindRequested allows the next onStart to bind again.
            bindRequested = false;
        }
        if (audioReceiver != null)
        {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (timeCurrent != null)
        {
            // Removes progress callbacks queued on the time label, so no ticks run while stopped.
            timeCurrent.removeCallbacks(progressRunnable);
        }
        trackTitle = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Called when the activity is finally finished
    @Override
    protected void onDestroy()
    {
        // Cancels an info fetch in progress and stops the blink timer, so no callback touches
        // views after the activity is destroyed.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;

        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }

        // Drops the service reference; the unbind itself happened in onStop.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Writes the dialog, status and playlist flags under the same keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing and its view exists;
        // otherwise the last stored value is written through the fields below.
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Closes the progress dialog and shows the track info dialog.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        // Cleared before posting so that a cancel of the progress dialog in the meantime finds no
        // task to cancel.
        infoTask = null;
        pendingTrack = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Removes the progress dialog so it does not stay behind the info dialog, and
                    // so a later request creates it anew.
                    removeDialog(3);
                    setTrackInfo(item, info);
                    // A newly shown track starts at the top; only a restored dialog reuses a saved
                    // offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    shouldFetchInfo(item.uri);
                }
            });
        }

    }

    private void setTrackInfo(AudioItem item, StreamInfo info)
    {
        String shoutcast;

        // Stream info counts as present only if it is not the shared empty instance; the
        // comparison is by reference.
        if (info != null && info != StreamInfo.empty())
        {
            String eol = System.getProperty("line.separator");
            // With a song title the dialog title gets two line breaks: title "Jazz" and song
            // "Blue" give "Jazz", an empty line, then "Blue".
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + eol + eol + info.getSongTitle()
                    : item.title;

            // Show shoutcast info
            shoutcast = getString(info.status != 0
                                    ? R.string.metadata_status_online
                                    : R.string.metadata_status_offline);
            shoutcast += eol;

            // The lines are status, current and unique listeners, peak listeners, max listeners
            // and bitrate, joined with the platform line separator and formatted by string
            // resources.
            shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            shoutcast += eol;
            shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
            shoutcast += eol;
            shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
            shoutcast += eol;
            shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always blank here, so onPrepareDialog hides those sections of
        // the dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }


    /**
     * Dialog 2 is filled from the trackInfo fields, and each section is shown only when its text
     * is non-empty. Dialog 3 is the progress dialog; preparing it starts the fetch for
     * pendingTrack, which ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2: // Show track info
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView tv;

                    tv = trackInfoView.findViewById(R.id.title_text);
                    if (tv != null)
                    {
                        // A null or empty title shows the track_has_no_title string instead.
                        tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                                        ? trackInfoTitle
                                        : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) { tv.setText(trackInfoArtist); tv.setVisibility(View.VISIBLE); }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) { tv.setVisibility(View.GONE); }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) { tv.setText(trackInfoAlbum); tv.setVisibility(View.VISIBLE); }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) { tv.setVisibility(View.GONE); }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) { tv.setText(trackInfoYear); tv.setVisibility(View.VISIBLE);}
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) { tv.setVisibility(View.GONE); }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) { tv.setText(trackInfoShoutcast); tv.setVisibility(View.VISIBLE); }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) { tv.setVisibility(View.GONE); }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the scroll runs after the dialog has laid out its
                                // text; scrolling earlier would be clamped to the old content
                                // height.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) { tv.setVisibility(View.GONE); }
                    }
                }
                break;

            case 3: // Get Track Info
                final AudioItem track = pendingTrack;
                if (track != null)
                {
                    if (track.type.isLiveStream())
                    {
                        // A live stream's info page is fetched unless that URL came back empty
                        // before. A page that gives no status records the URL in lastBadHtml and
                        // shows the dialog without stream info.
                        if (shouldFetchInfo(track.uri))
                        {
                            // Kept in pendingTrack while the fetch runs, so the state can be saved
                            // if the activity is recreated.
                            pendingTrack = track;
                            StreamInfoTask2 task = new StreamInfoTask2(new StreamInfoTask2.LoadListener()
                            {
                                @Override
                                public void onLoaded(StreamInfo info)
                                {
                                    // Reference comparison with the shared empty instance, as in
                                    // setTrackInfo.
                                    if (info != StreamInfo.empty())
                                    {
                                        showTrackInfo(track, info);
                                    }
                                    else
                                    {
                                        // Recording the URL makes the next info request for this
                                        // stream open the dialog directly, without another fetch.
                                        lastBadHtml = track.uri;
                                        showTrackInfo(track, StreamInfo.empty());
                                    }
                                }
                            });
                            infoTask = task;
                            // The task is kept in infoTask so the progress dialog's cancel handler
                            // and onDestroy can stop it.
                            task.execute(new String[]{track.uri});
                        }
                        else
                        {
                            showTrackInfo(track, StreamInfo.empty());
                        }
                    }
                    else
                    {
                        pendingTrack = track;

                        // The callback opens the dialog with the item's own title and description
                        // and no stream section.
                        TrackInfoCallback listener = new TrackInfoCallback()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo)
                            {
                                showTrackInfo(track, StreamInfo.empty());
                            }
                        };

                        if (track.isAsset())
                        {
                            // Read the info from the bundled asset
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            infoTask = assetInfoTask;
                            try
                            {
                                // A playlist folder is prefixed: folder "radio" and uri "a.mp3"
                                // open the asset "radio/a.mp3".
                                String filename = track.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                {
                                    filename = folder + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException e)
                            {
                                // If the asset cannot be opened, the fetch state is cleared and
                                // the dialog is posted without stream info.
                                e.printStackTrace();
                                infoTask = null;
                                pendingTrack = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(track, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // Read the info from the track URL
                            StreamInfoTask task = new StreamInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[]{track.uri});
                        }
                    }
                }
                else
                {
                    // No track to get info for
                    if (handler != null)
                    {
                        // With no track the progress dialog is removed from a posted runnable, so
                        // the removal happens after the current prepare call returns.
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;

        }
    }

    // Show an unobtrusive status update
    private void showToast(String msg)
    {
        // A single Toast is reused, so a quick series of messages replaces the text instead of
        // queueing several toasts; null or empty messages are ignored.
        if (msg != null && msg.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(Radio263192.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }

    }

    private boolean shouldFetchInfo(String url)
    {
        // False for a null URL or for the URL recorded in lastBadHtml; for example "a" after "b"
        // failed gives true, and "b" again gives false.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Builds managed dialogs once per id; later showDialog calls reuse them and onPrepareDialog
     * fills them. Dialog 2 inflates trackInfoView, which onPrepareDialog and onSaveInstanceState
     * read.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2: // Show track info
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Both OK and cancel clear the flag, so onSaveInstanceState stops
                                // recording the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case 3: // Get Track Info
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);

                // Cancel the running task when the dialog is cancelled
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the fetch and forgets the track, and removeDialog makes
                        // the next request start with a newly created dialog.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs the action for a context item: the item id is the row index set in onCreateTrackMenu,
     * and the group id picks the action. An id of -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AudioItem track;
        boolean sameAs;
        Intent intent;
        int trackIndex = item.getItemId();

        if (trackIndex == -1)
        {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        switch (group)
        {
            case 1: // Ringtone
                if (ringtoneEnabled)
                {
                    // From API 23 without WRITE_SETTINGS the user is first sent to the system
                    // settings screen; the request resumes in onActivityResult under request code
                    // 50.
                    if (Build.VERSION.SDK_INT >= 23 && !canWriteSettings())
                    {
                        requestWriteSettings(1, trackIndex);
                    }
                    else
                    {
                        setRingtoneWithPermission(1, trackIndex);
                    }
                    return true;
                }
                // A disabled option breaks out of the switch and the method still returns true.
                break;

            case 2: // Notification sound
                if (notificationEnabled)
                {
                    if (Build.VERSION.SDK_INT >= 23 && !canWriteSettings())
                    {
                        requestWriteSettings(2, trackIndex);
                    }
                    else
                    {
                        setRingtoneWithPermission(2, trackIndex);
                    }
                    return true;
                }
                break;

            case 3: // Alarm sound
                if (alarmEnabled)
                {
                    if (Build.VERSION.SDK_INT >= 23 && !canWriteSettings())
                    {
                        requestWriteSettings(3, trackIndex);
                    }
                    else
                    {
                        setRingtoneWithPermission(3, trackIndex);
                    }
                    return true;
                }
                break;

            case 4: // Share
                if (shareEnabled)
                {
                    track = null;
                    intent = null;
                    if (playlist != null)
                    {
                        track = playlist.getItem(trackIndex);
                        if (track != null)
                        {
                            String nowPlaying = buildNowPlaying(track);
                            if (nowPlaying.length() == 0)
                            {
                                // An empty description is replaced by "listening to" with the
                                // app's name.
                                nowPlaying = getString(R.string.listening_to, AppNames.getName(this, appNameRes));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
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
                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            case 6: // TrackInfo
                if (playlist != null)
                {
                    track = playlist.getItem(trackIndex);
                    if (track != null)
                    {
                        track.type.isLiveStream();
                        // pendingTrack must be set before showDialog(3), since preparing that
                        // dialog reads it to start the fetch.
                        pendingTrack = track;
                        showDialog(3);
                    }
                }
                return true;

            case 11: // Download and play
                if (playlist != null)
                {
                    track = playlist.getItem(trackIndex);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream())
                    {
                        // A fresh request code keeps this PendingIntent distinct, so it does not
                        // replace one created earlier for another track with an equal intent.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = track.title;

                        Intent playIntent = new Intent("com.mivorio.dev288282.app408032.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
                        if (playlist != null)
                        {
                            playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio263192_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.mivorio.dev288282.app408032.extra.TITLE", title);
                        }

                        // A pending load of the saved playlist file travels with the play intent,
                        // so the service can reload the playlist when the download finishes.
                        Intent loadIntent = Radio263192_PlaylistManager.createLoadIntent(this, "Radio263192_playlist.json");
                        playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // Play the track once it has been downloaded
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null)
                        {
                            // A bound cache service queues the download directly; otherwise the
                            // same request is sent as a DOWNLOAD intent with the autoplay intent
                            // attached.
                            if (audioCacheService != null)
                            {
                                audioCacheService.enqueueDownload(track.uri, false, true, autoplayIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio263192");
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;

            case 12: // Download
                if (playlist != null)
                {
                    track = playlist.getItem(trackIndex);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream())
                    {
                        // Plain download without autoplay, sent directly when bound or by intent
                        // otherwise.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(track.uri);
                        }
                        else
                        {
                            intent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;

            case 13: // Abort Download
                // Cancelling needs the bound cache service; without it the item does nothing.
                if (playlist != null && audioCacheService != null)
                {
                    track = playlist.getItem(trackIndex);
                    if (track != null)
                    {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                return true;

            case 14: // Play
            case 15:
                // Groups 14 and 15 both start the row's track.
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio263192");
                return true;

            case 16: // Pause
                if (audioService != null && playlist != null)
                {
                    sameAs = playlist.matches(audioService.getPlaylist());
                    // Pause and stop act only when the service plays this playlist and the row is
                    // its current track; other rows are ignored.
                    if (sameAs && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getPauseAction(), null, Radio263192.this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;

            case 17: // Stop
                if (audioService != null && playlist != null)
                {
                    sameAs = playlist.matches(audioService.getPlaylist());
                    if (sameAs && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getStopAction(), null, Radio263192.this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;

            case 18: // Reset progress
                if (audioService != null && playlist != null)
                {
                    boolean progressSetOk = false;
                    sameAs = playlist.matches(audioService.getPlaylist());

                    // For the track now playing, playback is stopped before its stored progress is
                    // set to 0. For any other row only the progress is reset, and that needs the
                    // cache service.
                    if (sameAs && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        }
                        progressSetOk = true;
                    }
                    else
                    {
                        // Reset progress from highlighted track
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                            progressSetOk = true;
                        }
                    }

                    // The list is redrawn only when a progress value was actually reset.
                    if (progressSetOk)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                return true;

            case 19: // Delete cached file
                if (playlist != null)
                {
                    track = playlist.getItem(trackIndex);
                    if (track != null)
                    {
                        if (audioCacheService != null)
                        {
                            // A bound cache service deletes directly; otherwise a DELETE intent
                            // carries the track's URI.
                            audioCacheService.deleteCached(track.uri);
                        }
                        else
                        {
                            intent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the share text for one track, wrapped in the listening_to string. A track without a
     * title yields its URI. Otherwise its album, artist and year follow in parentheses, in that
     * order and comma-separated, and a remote track's URI is appended.
     */
    private String buildNowPlaying(AudioItem current)
    {
        String info = "";
        if (current != null)
        {
            String title = current.title;
            if (title == null || title.length() == 0)
            {
                String url = current.uri;
                if (url != null && url.length() > 0)
                {
                    info = current.uri;
                }
            }
            else
            {
                String album = current.album;
                String artist = current.artist;
                String year = current.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear)
                {
                    // For example title "Song", album "A", no artist and year "1999" give "Song
                    // (A, 1999)"; with none of the three the title stands alone.
                    info = title + " (";

                    if (hasAlbum)
                    {
                        info += album;

                        if (hasArtist)
                        {
                            info += ", " + artist;
                        }
                        if (hasYear)
                        {
                            info += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        info += artist;

                        if (hasYear)
                        {
                            info += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        info += year;
                    }

                    info += ")";
                }
                else
                {
                    info = title;
                }

                // Remote tracks add their URI after a space, so the shared text points at the
                // stream.
                if (current.isRemote())
                {
                    if (info.length() > 0) info += " ";
                    info += current.uri;
                }
            }
        }
        return getString(R.string.listening_to, info);
    }

    private void stopRefreshProgress()
    {
        // Collapsing the action view stops the refresh animation; progressPending is cleared even
        // when there is no item.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Updates the title, time and buttons from the service, but only when the service is on this
     * playlist. While playing it schedules the one-second progress loop.
     */
    private void refreshPlaybackState()
    {
        if (audioService != null && isCurrentPlaylist())
        {
            if (audioService.hasTrack())
            {
                // A null trackTitle, after onStop or playTrack, means the title has not been shown
                // since, so it is set from the service.
                if (trackTitle == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int progress = audioService.getPosition();
                // -1 means the service has no position yet and shows as 0:00.
                if (progress != -1)
                {
                    setTimeText(TimeFormatter.format(progress));
                }
                else
                {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    if (timeCurrent != null)
                    {
                        // Removing before posting keeps a single pending tick, so repeated
                        // refreshes do not start parallel loops.
                        timeCurrent.removeCallbacks(progressRunnable);
                        timeCurrent.postDelayed(progressRunnable, 1000);
                    }
                }
            }
            else
            {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean playingTrack)
    {
        // A playing service counts only if it is on this playlist; another screen's playback shows
        // the play button here.
        if (playingTrack)
        {
            playingTrack = isCurrentPlaylist();
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);

        }
        if (playButton != null)
        {
            if (playingTrack)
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
            pauseButton = (ImageButton)findViewById(R.id.pause);

        }
        if (pauseButton != null)
        {
            if (playingTrack)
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
     * Progress loop: reads the service position once a second and reposts itself while the service
     * is playing. It runs on the seek bar when there is one, otherwise on the time label, and
     * stops as soon as playback ends.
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
                    int progress = audioService.getPosition();
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    }
                    else
                    {
                        // -1 is passed through; ProgressBar clamps it to its minimum, so the bar
                        // shows empty.
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    isTimeDisplayEnabled();
                    int progress = audioService.getPosition();
                    if (progress != -1)
                    {
                        setTimeText(TimeFormatter.format(progress));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        timeCurrent.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };


    private void setTimeText(String timeString)
    {
        if (timeCurrent == null)
        {
            timeCurrent = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrent != null)
        {
            timeCurrent.setText(timeString);
        }
    }

    private void setTrackTitle(String text)
    {
        // Stored before the view lookup, so the text survives in saved state even when no title
        // view is found.
        statusText = text;
        if (trackTitle == null)
        {
            trackTitle = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitle != null)
        {
            trackTitle.setText(text);
        }
    }


    /**
     * Makes index current on the local playlist and sends the service a play request for it. The
     * item is taken from the adapter, so an index outside the list plays nothing. The service is
     * first given this playlist with autostart off.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        AudioItem audioItem = null;

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            audioItem = adapter.getItem(index);
        }
        if (audioItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", index);

                // Starting the service as well as binding to it keeps it running after this
                // activity unbinds in onStop.
                startService(intent);
                // Dropping the cached title view makes refreshPlaybackState reload the title from
                // the service.
                trackTitle = null;

                if (!audioBound)
                {
                    bindRequested = true;
                    // While not bound, the play intent itself is used to bind, and
                    // onServiceConnected then updates the controls.
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlaybackState();
                }
            }
        }
    }

    /**
     * Checks external-storage permission before setting a sound. With permission it acts at once
     * and clears the pending request. When Android asks for a rationale the user confirms first;
     * otherwise the permission is requested directly. The request code is the menu group (1 to 3),
     * which onRequestPermissionsResult maps back to a ringtone type.
     */
    private void setRingtoneWithPermission(int type, int trackIndex)
    {
        pendingRequestCode = type;
        pendingRequestOption = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED)
        {
            switch(type)
            {
                case 1: setRingtoneAction(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setRingtoneAction(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setRingtoneAction(trackIndex, RingtoneManager.TYPE_ALARM); break;
            }
            pendingRequestCode = -1;
            pendingRequestOption = -1;
        }
        else if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            String msg = getString(R.string.file_save_permission_request);
            showConfirm(msg,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dlg, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRequestCode still holds the type set at the start of
                                    // this method, so the permission request uses the same code 1
                                    // to 3.
                                    ActivityCompat.requestPermissions(Radio263192.this,
                                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingRequestOption = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dlg)
                        {
                            pendingRequestCode = -1;
                            pendingRequestOption = -1;
                        }
                    });
        }
        else
        {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
        }
    }

    private void setRingtoneAction(int trackIndex, int ringtoneType)
    {
        // The checks run in order: storage mounted, playlist present, valid track, not a live
        // stream, and a phone for ringtones. The first one that fails shows a toast and stops.
        if (!"mounted".equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem track = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (track == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (track.type.isLiveStream())
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The service gets the track, its folder and the ringtone type; its result arrives as a
        // RINGTONE_SET or ERROR broadcast.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_ITEM", track);
        intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Stores the request, then opens the system write-settings screen for this package if the user
     * agrees. Declining or cancelling clears the stored request.
     */
    private void requestWriteSettings(final int type, final int trackIndex)
    {
        pendingRequestCode = type;
        pendingRequestOption = trackIndex;
        String msg = getString(R.string.write_settings_permission_request);
        showConfirm(msg,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dlg, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev288282.app408032"));
                                // Request code 50 is matched in onActivityResult.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestOption = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dlg)
                    {
                        pendingRequestCode = -1;
                        pendingRequestOption = -1;
                    }
                });
    }

    /**
     * After the settings screen, a stored request is retried only if write access is now granted;
     * otherwise it is dropped. Retrying still goes through the storage permission check.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent)
    {
        switch (requestCode)
        {
            case 50: // Write settings
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingRequestOption != -1)
                    {
                        setRingtoneWithPermission(pendingRequestCode, pendingRequestOption);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingRequestOption = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    private void showConfirm(String message,
                             DialogInterface.OnClickListener clickListener,
                             DialogInterface.OnCancelListener cancelListener)
    {
        // One click listener serves both buttons and tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }


    /**
     * The granted permission carries out the stored track's sound request; the result code (1 to
     * 3) picks the ringtone type. The stored request is cleared afterwards whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneAction(pendingRequestOption, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneAction(pendingRequestOption, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneAction(pendingRequestOption, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestOption = -1;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Both the RINGTONE_SET and the ERROR broadcast are received, and neither branch
            // changes any state.
            String action = intent.getAction();
            if ("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev288282.app408032.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }


    private int toolbarColor;

    /**
     * A colour of -1 means no toolbar colour, which leaves the controls' background as it is. The
     * content button colour, which may itself be -1, is passed on to applyToolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int contentButtonColor)
    {
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;

            // The inflated controls' root is expected to carry the music_controls id, because the
            // stub keeps no id of its own.
            LinearLayout ve = (LinearLayout) findViewById(R.id.music_controls);
            if (ve != null)
            {
                ve.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColor(contentButtonColor);
    }


    /**
     * Brings the cache states of the playlist items in line with the files on disk
     * and the state of the audio service.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute, since doInBackground and onPostExecute dereference it
         * without a check.
         */
        Radio263192 radio;

        @Override
        protected void onCancelled()
        {

        }

        @Override
        protected void onPostExecute(Object o)
        {
            // The result is the Boolean from doInBackground; the list is redrawn only when
            // something changed and the task was not cancelled.
            boolean updated = (Boolean)o;
            if (!isCancelled() && updated)
            {
                if (radio.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * Walks the playlist and corrects each tracked cache entry, stopping between tracks once
         * cancelled. File checks are made only on Wi-Fi; otherwise fileOnDisk stays false, so
         * downloaded entries are marked not downloaded. With the audio service bound it also
         * resumes queued downloads and moves PLAYING or STREAMING to STOPPED for tracks not
         * current. It then copies the service's state onto the current track.
         */
        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean updated = false;
            if (radio.playlist != null && radio.audioCacheService != null)
            {
                boolean wifi = NetworkState.isWifi();
                boolean network = NetworkState.isConnected();

                if (radio.audioService != null)
                {
                    boolean inPlaylist = radio.playlist.matches(radio.audioService.getPlaylist());
                    // When the service is on another playlist the empty item is used as the
                    // current track for the comparisons below.
                    AudioItem currentTrack = inPlaylist
                            ? radio.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int playlistSize = radio.playlist.size();
                    for (int index = 0; index < playlistSize && !isCancelled(); index++)
                    {
                        AudioItem track = radio.playlist.getItem(index);

                        if (track != null)
                        {
                            String url = track.uri;
                            boolean isCurrentTrack = track.isSameAs(currentTrack);

                            if (radio.audioCacheService.isTracked(url))
                            {
                                // Marked as downloaded - clear the flag if the file is gone
                                CacheItem item = radio.audioCacheService.getCacheItem(url);
                                if (item.downloaded)
                                {
                                    boolean fileOnDisk = false;
                                    if (wifi)
                                    {
                                        fileOnDisk = radio.cachedFileExists(item.fileName);
                                    }
                                    if (!fileOnDisk)
                                    {
                                        radio.audioCacheService.setDownloaded(url, false);
                                        updated = true;
                                    }
                                }
                                else
                                {
                                    // We think it's cached - make sure the file really exists
                                    if (item.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean fileOnDisk = false;
                                        if (wifi)
                                        {
                                            fileOnDisk = radio.cachedFileExists(item.fileName);
                                        }
                                        if (fileOnDisk)
                                        {
                                            radio.audioCacheService.setDownloaded(url, true);
                                        }
                                        else
                                        {
                                            radio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        // A DOWNLOADED state is reported as changed in both
                                        // branches: it becomes downloaded or is reset to NONE.
                                        updated = true;
                                    }
                                }

                                // This state was read before the updates above, so the queued and
                                // playing checks below use the value from the start of this
                                // track's pass.
                                CacheItem.CacheState status = item.state;

                                // Resume queued downloads
                                if (network && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (track.isDownloadable() && !track.type.isLiveStream())
                                    {
                                        // Only downloadable, non-live tracks are resumed, and only
                                        // while a network is connected.
                                        radio.audioCacheService.download(track.uri);
                                    }
                                }
                                // Stop items that are no longer the current track
                                if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                {
                                    if (!(inPlaylist && isCurrentTrack))
                                    {
                                        radio.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // Mirror the audio service state on the current track
                            if (inPlaylist && isCurrentTrack)
                            {
                                if (radio.audioService.isPlaying())
                                {
                                    // A track the service streams is marked STREAMING; one played
                                    // from a file is marked PLAYING.
                                    CacheItem.CacheState status = radio.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                    radio.audioCacheService.setStatus(url, status);
                                    updated = true;
                                }
                                else if (radio.audioService.isPaused())
                                {
                                    radio.audioCacheService.setStatus(url,
                                            CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the downloaded flags are checked against the
                    // disk; play states are left as they are.
                    int playlistSize = radio.playlist.size();
                    for (int index = 0; index < playlistSize && !isCancelled(); index++)
                    {
                        AudioItem track = radio.playlist.getItem(index);

                        if (track != null)
                        {
                            String url = track.uri;

                            if (radio.audioCacheService.isTracked(url))
                            {
                                // Marked as downloaded - clear the flag if the file is gone
                                CacheItem item = radio.audioCacheService.getCacheItem(url);
                                if (item.downloaded)
                                {
                                    boolean fileOnDisk = false;
                                    if (wifi)
                                    {
                                        fileOnDisk = radio.cachedFileExists(item.fileName);
                                    }
                                    if (!fileOnDisk)
                                    {
                                        radio.audioCacheService.setDownloaded(url, false);
                                        updated = true;
                                    }
                                }
                                else
                                {
                                    // We think it's cached - make sure the file really exists
                                    if (item.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean fileOnDisk = false;
                                        if (wifi)
                                        {
                                            fileOnDisk = radio.cachedFileExists(item.fileName);
                                        }
                                        if (fileOnDisk)
                                        {
                                            radio.audioCacheService.setDownloaded(url, true);
                                        }
                                        else
                                        {
                                            radio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (radio.playlist != null)
            {
                AudioCacheService service = radio.audioCacheService;
            }

            // Boxed so that onPostExecute can unbox it as a Boolean.
            return new Boolean(updated);
        }
    }


    /**
     * Inflates the options menu, then pins or removes the share item and keeps the refresh item
     * only when needRefresh is set. A progress request made before the menu existed is replayed
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuItem item;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible)
        {
            item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefresh)
        {
            // The refresh item is kept in a field so start and stop of refresh progress can expand
            // and collapse it.
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                startRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * With the refresh item present, progress shows at once and nothing stays pending; without it,
     * progressPending records the request for onCreateOptionsMenu. Example: a refresh started
     * before the menu exists leaves progressPending true, and the first menu build expands the
     * item.
     */
    private void startRefreshProgress()
    {
        boolean progress = true;
        if (refreshItem != null)
        {
            progress = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        progressPending = progress;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent = null;

        int itemId = item.getItemId();
        boolean handled = false;

        switch (itemId)
        {
            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the playlist and
                // refreshList scrolls back to it.
                saveListIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio263192");
                return true;

            case R.id.stop:
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, Radio263192.this, audioService.getClass());
                    startService(intent);
                }
                return true;

            // The shuffle items break without setting handled, so they also go to the superclass
            // after the mode is applied.
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat items count as handled only when a playlist exists.
                if (playlist != null)
                {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;

            case R.id.share:
                String text = "";

                // Show what's currently playing, not what's currently selected
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote())
                    {
                        if (text.length() > 0) text += " ";
                        text += current.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem current = playlist.getCurrentItem();
                    text = buildNowPlaying(current);
                }
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, AppNames.getName(this, appNameRes));
                }

                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
        }

        if (handled)
        {
            return true;
        }

        // Anything not handled here goes to the superclass.
        return super.onOptionsItemSelected(item) ? true : false;
    }

    /**
     * Sets the mode on this playlist and on the service's playlist, which may be the same object,
     * then saves it as PLAYLIST_MODE. A null or empty message shows no toast.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String toastMsg)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }
        Playlist activePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (activePlaylist != null)
        {
            activePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0)
        {
            showToast(toastMsg);
        }
    }

    /**
     * Sets the mode on the service and the playlist and saves it as REPEAT_MODE. The menu items
     * pass null to skip the toast, while the indicator passes its message.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String toastMsg)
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
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0)
        {
            showToast(toastMsg);
        }
    }


    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Hands the loaded playlist to the audio service, keeping the service's
     * current track selected where possible.
     */
    private void syncWithAudioService(Playlist playlist)
    {
        // Does nothing unless the service and the playlist both exist. A different, non-matching
        // playlist on the service leaves the service untouched.
        if (audioService != null && playlist != null)
        {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null)
            {
                Playlist.prepare();
                // The same instance needs no index correction, only the state copy below.
                if (audioServicePlaylist != playlist)
                {
                    if (!audioServicePlaylist.matches(playlist))
                    {
                        return;
                    }
                    int audioServiceIndex = audioServicePlaylist.getCurrentIndex();
                    // The service index is trusted only if it points at the item the service
                    // reports as current. Otherwise the item is found in the new playlist by
                    // identity, then by URI. For example, with the service at index 2 holding "b",
                    // and "b" now at index 3 of the new list, the current index becomes 3.
                    if (audioServiceIndex == -1
                            || !AudioItem.areSame(audioServicePlaylist.getItem(audioServiceIndex), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            audioServiceIndex = playlist.indexOf(item);
                            if (audioServiceIndex == -1)
                            {
                                audioServiceIndex = playlist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            audioServiceIndex = -1;
                        }
                    }

                    // An index that was not found (-1) leaves the playlist's current index
                    // unchanged.
                    if (playlist.isValidIndex(audioServiceIndex))
                    {
                        playlist.setCurrentIndex(audioServiceIndex);
                    }
                }
                playlist.playbackState = audioService.getState();
            }
            // Reached when the service had no playlist or a matching one; the service then adopts
            // the new instance.
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
        }
    }

    // Playlist
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles the manager's results. A loaded or expanded playlist replaces this one, keeping
         * its repeat and shuffle modes. A failed load falls back to expanding, and an expansion
         * error stops the progress indicator.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            /**
             * LOAD
             */
            if ("com.mivorio.dev288282.app408032.Radio263192.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the field is replaced, so it compares the service with the old
                // playlist; a service with no playlist counts as the same.
                boolean isSameAsAudioService = audioService != null &&
                                              (audioService.getPlaylist() == null ||
                                               audioService.getPlaylist().matches(playlist));

                // Apply the current repeat and shuffle modes
                Playlist.RepeatMode exRepeatMode = getRepeatMode();
                // Read from the old playlist before the swap, so the user's modes carry over to
                // the loaded one.
                Playlist.ShuffleMode exShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio263192_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = exRepeatMode;
                    playlist.shuffleMode = exShuffleMode;

                    syncWithAudioService(playlist);

                    refreshList();
                    // Saves right after loading, with the loaded playlist placed in the manager's
                    // slot.
                    savePlaylistFile();

                    if (isSameAsAudioService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    }
                    isSeekBarEnabled();
                    isTimeDisplayEnabled();
                    refreshPlaybackState();
                    if (audioService != null)
                    {
                        if (isCurrentPlaylist())
                        {
                            // A track that was paused before the reload starts flashing its time
                            // again.
                            if (audioService.getState() == AudioService.PlaybackState.Paused)
                            {
                                if (blinkTimer != null)
                                {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                    isCacheEnabled();
                }
            }
            /**
             * LOAD Failed
             */
            else if ("com.mivorio.dev288282.app408032.Radio263192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, for example one older than the allowed age, so the
                // playlist is rebuilt from resources.
                expandPlaylist();
            }
            /**
             * EXPAND
             */
            else if ("com.mivorio.dev288282.app408032.Radio263192.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as a load, except the playlist is not saved here, since the expand
                // request already asked the manager to save.
                boolean isSameAsAudioService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));

                // Apply the current repeat and shuffle modes
                Playlist.RepeatMode exRepeatMode = getRepeatMode();
                Playlist.ShuffleMode exShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio263192_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = exRepeatMode;
                    playlist.shuffleMode = exShuffleMode;

                    syncWithAudioService(playlist);

                    refreshList();

                    if (isSameAsAudioService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    }
                    isCacheEnabled();
                }
                // Progress stops even when the manager supplied no playlist.
                stopRefreshProgress();
            }
            /**
             * SAVE
             */
            else if ("com.mivorio.dev288282.app408032.Radio263192.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev288282.app408032.Radio263192.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws IllegalArgumentException for a status name the enum lacks.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        {
                            break;
                        }
                        case ERROR_EXPANDING:
                        {
                            // Only an expansion error stops the refresh progress; save and load
                            // errors change nothing here.
                            stopRefreshProgress();
                            break;
                        }
                        case ERROR_LOADING:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Asks the manager to write the playlist to its JSON file. The manager reads the playlist from
     * the static slot, which must be filled before startService.
     */
    private void savePlaylistFile()
    {
        String filename = "Radio263192_playlist.json";
        Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio263192.PlaylistManager.action.SAVE",
                null,
                this,
                Radio263192_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", filename);

        // Always save current playlist
        Radio263192_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read the JSON file if it is no older than maxAgeMillis. The result
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter leads to an
     * expansion.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        String filename = "Radio263192_playlist.json";
        Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio263192.PlaylistManager.action.LOAD",
                null,
                this,
                Radio263192_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
}
