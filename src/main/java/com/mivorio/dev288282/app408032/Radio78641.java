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
 * Acts as the control bar's click listener and as PlaylistAdapter's row click and row context menu
 * listener; setupPlaylistList passes this activity into the adapter for those roles.
 */
public class Radio78641 extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.OnTrackMenuListener {

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; GET_TRACK_INFO_DIALOG is the
     * progress dialog whose preparation starts the lookup, and SHOW_TRACK_INFO_DIALOG displays the
     * result once the lookup callback has filled the trackInfo fields.
     */
    private static final int SHOW_TRACK_INFO_DIALOG = 2;
    private static final int GET_TRACK_INFO_DIALOG = 3;

    /**
     * These three values serve both as the runtime permission request codes and as the pending
     * type kept in pendingRingtoneType; requestStorageThenSetSound and onRequestPermissionsResult
     * each map them to the matching RingtoneManager type, since they are not the RingtoneManager
     * constants themselves.
     */
    private static final int RINGTONE_WRITE_STORAGE_REQUEST = 1;
    private static final int NOTIFICATION_WRITE_STORAGE_REQUEST = 2;
    private static final int ALARM_WRITE_STORAGE_REQUEST = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsThenSet;
     * onActivityResult matches it to continue or drop the pending sound request.
     */
    private static final int CHANGE_SOUND_SETTINGS_REQUEST = 50;

    private static boolean enabled = true;

    private static ParentChecker themeChecker = new ParentChecker();

    /**
     * Resource id of the app label used in share text fallbacks; -1 means not yet resolved, and
     * onCreate fills it from AppNames.getDefaultId.
     */
    int appLabelRes = -1;

    private boolean retainingInstance;

    /**
     * Set as soon as a bind is started so that onStart does not issue a second bindService while
     * the first is still connecting; onStop clears it together with serviceBound after unbinding.
     */
    private boolean serviceBindRequested;
    private boolean serviceBound;

    /**
     * startProgressWhenReady records that the refresh animation was asked for before the refresh
     * menu item existed, so onCreateOptionsMenu can start it later; needRefreshAction decides
     * whether the refresh item stays in the menu. Both survive recreation through the saved
     * instance state.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;

    /**
     * The list shown by the adapter; PlaylistManagerReceiver replaces it after load or expansion,
     * and onServiceConnected swaps in the service's own instance when the two match so that
     * current index and state are shared.
     */
    private Playlist playlist;

    // Set when the first track should start playing once the service and playlist are ready.
    private boolean autoPlayPending;

    // Track to play once the service is connected, or -1.
    private int autoPlayTrack = -1;

    private AudioService audioService;
    private boolean cacheBound;

    // The text last shown in the track title view.
    private String statusText;

    // Ringtone request kept while waiting for a permission.
    private int pendingRingtoneType = -1;
    private int pendingRingtoneTrack = -1;

    boolean showingTrackInfo;

    /**
     * Refreshed from PodcastPreferences in every onStart so that a preference changed elsewhere is
     * picked up when the activity becomes visible again.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    // Dialog variables used to display track info.
    volatile String lastBadHtml;
    /**
     * Track whose info is being looked up; it is non-null while the progress dialog is pending and
     * is saved as a parcelable, so a recreated activity sees trackInfoPending in onCreate. The
     * lookup callbacks and the cancel listener reset it to null.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it; the lookup callbacks set it back to null before showing the result.
     */
    TrackInfoTask trackInfoTask;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the details dialog's ScrollView, captured in onSaveInstanceState while the
     * dialog shows and reapplied by onPrepareDialog after layout; a fresh result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Content view of the details dialog, inflated in onCreateDialog and searched by
     * onPrepareDialog and onSaveInstanceState for the fields and the scroll position.
     */
    private View trackInfoView;

    /**
     * One Toast reused by showToast, so that repeated shuffle or repeat toggles replace the shown
     * text instead of queuing a new toast per tap.
     */
    private Toast toast = null;

    /**
     * Both start as white with alpha 0xdf (about 87% opacity) until applyToolbarTheme overwrites
     * them; textColor tints the control icons and texts, and tintColor is derived from the theme's
     * accent color with textColor as fallback.
     */
    private int textColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;

    private int toolbarSwatchColor;

    /**
     * Gate which entries onCreateTrackMenu adds and which groups onContextItemSelected acts on;
     * with these initial values only track info and share are offered. shareIconShown decides in
     * onCreateOptionsMenu whether the share action is pinned to the toolbar or removed.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareIconShown = true;

    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when the resource arrays describe a playlist the manager can expand; it selects the
     * manager path in onCreate, the reload in onRestart and the save in onStop, and is kept across
     * recreation.
     */
    private boolean playlistExpandable;

    private LocalBroadcastManager localBroadcast;

    private boolean timerVisible = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from lookup callbacks run their dialog and view work on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Cancelled and dropped in onStop so a background pass over the cache does not outlive the
     * visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService cacheService;
    private CacheLoader cacheLoader;

    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Views are looked up lazily and cached here; onStop sets trackTitleView and seekBar back to
     * null so they are found again after the activity returns.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    /**
     * Connection to the player service, used both by the bind in onStart and by playTrack when it
     * is not yet bound.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder and its serviceRef dereferenced; the null checks
            // that follow allow for get() returning null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Returns early unless the service is already playing our playlist, so this only
            // refreshes title, time and buttons for a session that belongs to this list.
            updatePlaybackState();
            if (audioService != null) {
                // A service that was left paused on our playlist resumes the blinking time
                // display, matching what the Paused broadcast would have done while the activity
                // was away.
                if (isOurPlaylistActive()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }
            // Reconciles the two playlists: a service without a playlist, or with an empty one,
            // receives ours; a service holding a matching playlist keeps its own instance and this
            // activity and its adapter adopt it, so current index and state are shared. A service
            // playing a different, non-matching playlist is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    audioService.setAutoStart(false);

                } else {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit AutoPlayTrack from the launch intent wins over autoPlayPending,
                // which plays track 0. Both flags are cleared afterwards so a later reconnect does
                // not start playback again; if the adapter is not set yet, playTrack returns
                // without starting and the request is still cleared.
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
        public void onServiceDisconnected(ComponentName className) {
            // Clears only serviceBound; audioService keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * Connection for the audio cache service; once connected, cachedFileExists, CacheSyncTask and
     * the cache context menu groups use cacheService directly instead of sending start intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // switchFile runs before loadFile, with two different data file names passed in that
            // order.
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadFile("Radio78641_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Disconnect clears the bound flag and the loader reference but keeps cacheService.
            cacheLoader = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time view: when timerVisible is true it shows the view and then
            // becomes false, so successive ticks alternate visible and invisible. Paused starts
            // the timer; Preparing, Playing and Stopped stop it and force the view visible so it
            // is not left hidden mid-blink.
            if (timeCurrentView != null) {
                if (timerVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                timerVisible = !timerVisible;
            }
        }
    } );

    /**
     * Reschedules itself every 1000 ms only while the service reports playing, so the loop ends by
     * itself after pause or stop. It posts on the seek bar when one exists and otherwise on the
     * time view; updatePlaybackState removes any pending copy before posting so only one chain
     * runs.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // getPosition returns -1 when there is no position; the time then reads 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        // pos is -1 here; ProgressBar clamps a progress below its minimum, so the
                        // bar shows empty.
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);

                } else {

                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        String timeString = TimeFormatter.format(pos);
                        setTimeText(timeString);
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressUpdater, 1000);

                }
            }
        }
    } ;

    /**
     * Builds the share text for a track: title followed by whichever of artist, album and year are
     * non-empty in parentheses, then the uri for remote items, all wrapped in the listening_to
     * format. For title Song, artist Band, empty album and year 1999 the inner text is "Song
     * (Band, 1999)"; with only album Live it is "Song (Live)". A track without a title uses its
     * uri alone, and a null item yields the format applied to an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist, haveAlbum, haveYear;
                haveArtist = artist != null && artist.length() > 0;
                haveAlbum = album != null && album.length() > 0;
                haveYear = year != null && year.length() > 0;

                text = item.title;
                if (haveArtist || haveAlbum || haveYear) {
                    text = item.title + " (";
                    if (haveArtist) {
                        text += artist;
                        if (haveAlbum) {
                            text += ", " + album;
                        }
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (haveAlbum) {
                            text += album;
                            if (haveYear) {
                                text += ", " + year;
                            }
                        } else { // just the year
                            if (haveYear) {
                                text += year;
                            }
                        }
                    }
                    text += ")";
                }
                // Remote items add their uri after a space so the shared text points at the
                // stream.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the pending type and track first because every exit path that waits on the user
     * (rationale dialog, permission prompt) finishes in a callback that reads them back. When
     * storage write permission is already granted (checkSelfPermission returns 0,
     * PERMISSION_GRANTED) the sound is set at once and the pending values are cleared.
     */
    private void requestStorageThenSetSound(int type, int track) {
        pendingRingtoneType = type;
        pendingRingtoneTrack = track;

        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {

                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The same listener serves both buttons, so which tells them
                                // apart; anything but OK drops the pending request so a later
                                // result callback does not act on it.
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // The pending type doubles as the request code, so
                                        // onRequestPermissionsResult can tell which sound type was
                                        // being set.
                                        ActivityCompat.requestPermissions(Radio78641.this,
                                                new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRingtoneType);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingRingtoneTrack = -1;
                                        break;
                                }
                            }
                        };

                // Back-button cancellation clears the pending request the same way as the Cancel
                // button.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingRingtoneTrack = -1;
                    }
                };

                showConfirmDialog(message, listener, cancelListener);

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                        type);
            }
        } else {
            // Maps the request code to the RingtoneManager type; a type outside the three codes
            // does nothing here apart from the pending values being cleared below.
            switch (type) {
                case RINGTONE_WRITE_STORAGE_REQUEST:
                    setRingtoneFromTrack(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_WRITE_STORAGE_REQUEST:
                    setRingtoneFromTrack(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_WRITE_STORAGE_REQUEST:
                    setRingtoneFromTrack(track, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRingtoneType = -1;
            pendingRingtoneTrack = -1;
        }
    }

    /**
     * Checks preconditions in order and stops with a toast at the first failure: external storage
     * mounted ("mounted" is the value of Environment.MEDIA_MOUNTED), playlist present, valid item,
     * not a live stream, and for the ringtone type a phone-capable device. The work itself is
     * handed to SetRingtoneService, whose result broadcasts reach SetRingtoneReceiver.
     */
    private void setRingtoneFromTrack(int track, int type) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        // getItem is only called for an index the playlist accepts, so an out-of-range track ends
        // in the could-not-get-item toast rather than an exception here.
        if (playlist.isValidIndex(track))
            item = playlist.getItem(track);
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Only the ringtone type needs telephony; notification and alarm sounds pass this check on
        // devices without a phone radio.
        if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // The service receives the item, the playlist's folder and the RingtoneManager type as
        // extras.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Applies the shuffle mode to this activity's playlist and to the service's playlist object,
     * which may be the same instance, then persists the enum name under PLAYLIST_MODE. commit
     * writes synchronously; the toast appears only for a non-empty message, and the options menu
     * path passes null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String prefValue = mode.name();
                editor.putString("PLAYLIST_MODE", prefValue);
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Same pattern as setShuffleMode for repeat: the service gets the mode through setRepeatMode,
     * our playlist through its field, and the enum name is persisted under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE; the preferences file name is fixed and does not depend on
     * this class name.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivorio.dev288282.app408032.AudioActivity", 0);
    }

    /**
     * mode starts as null, so the block always runs; the result comes from our playlist first
     * (returned as is, which may itself be null), then from the service, and only with neither
     * present is SEQUENTIAL used.
     */
    private Playlist.ShuffleMode getPlaybackShuffleMode() {
        Playlist.ShuffleMode mode = null;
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
     * Shows a message with two buttons that share one click listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onOK, DialogInterface.OnCancelListener onCancel) {
        // The negative button is wired to onOK as well, so that listener must branch on which;
        // cancelling with the back key goes to onCancel instead.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onOK)
                .setNegativeButton(android.R.string.cancel, onOK)
                .setOnCancelListener(onCancel);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The pause button shows only while playing our own playlist; if the service is playing
     * another list, the flag is forced false and the play button shows. Exactly one of the two
     * buttons is visible after each call.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (!isPlaying || !isOurPlaylistActive())
            isPlaying = false;

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True when html is non-null and differs from lastBadHtml; it only compares and does not
     * record the value. With lastBadHtml null, every non-null uri counts as new.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * A cache record's file name is resolved through cacheService.getCachedPath before checking
     * the disk; without a bound cache service, or with a null or empty name, the answer is false.
     */
    private boolean cachedFileExists(String name) {
        return cacheService != null && name != null && name.length() > 0
                && new File(cacheService.getCachedPath(name)).exists();
    }

    /**
     * Called from the lookup callbacks, possibly off the main thread; clearing trackInfoTask and
     * trackInfoItem first means the cancel listener and onSaveInstanceState no longer treat the
     * lookup as pending. The dialog work is posted to the main-thread handler.
     */
    void showTrackInfoDialog(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next
                    // GET_TRACK_INFO_DIALOG request creates a new dialog instance.
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    // Fill in all the data. Check for empty fields happens in onPrepareDialog.
                    String shoutcastStatus;
                    // info equal to null or to the object StreamInfo.empty() returns takes the
                    // else branch, which leaves only the item title and no status section.
                    if (info != null && info != StreamInfo.empty()) {
                        String sep = System.getProperty("line.separator");

                        String songTitle = info.getSongTitle();
                        // A known song title is placed two line separators below the station
                        // title; for title Station and song Tune the dialog shows Station, a blank
                        // line, then Tune.
                        if (songTitle.length() > 0)
                            trackInfoTitle = item.title + sep + sep + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // Status reads online when info.status is non-zero, then current and
                        // unique listeners, peak, maximum and bitrate, each on its own line.
                        shoutcastStatus = getString(
                                info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline )
                                + sep
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + sep
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + sep
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + sep
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastStatus = "";
                    }
                    trackInfoShoutcast = shoutcastStatus;
                    // Artist, album and year are emptied so onPrepareDialog hides those sections
                    // for stream results.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog creates the dialog once through onCreateDialog, and
                    // onPrepareDialog fills it from these fields on every show.
                    Radio78641.this.showDialog(SHOW_TRACK_INFO_DIALOG);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text is still saved in
     * onSaveInstanceState and restored in onCreate.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String time) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * 0xffffffff (opaque white) means use the toolbar theme's text color; onCreate passes it, and
     * an opaque white coming from onToolbarSwatchReady is treated the same way. If the theme
     * attribute resolves to 0, textColor keeps its current value.
     */
    private void applyToolbarTheme(int baseColor) {
        int resId;
        if (baseColor == 0xffffffff) {
            resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                baseColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                textColor = baseColor;
            }
        } else {
            textColor = baseColor;
        }

        tintColor = textColor;
        // tintColor is stored as the theme's accent color, with textColor as the fallback handed
        // to getAccentColor.
        resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), textColor);
        }
        ImageView img;
        // SRC_IN keeps each icon's alpha shape and replaces its color with textColor; play, pause
        // and stop icons and the title and time texts all take the same color.
        img = (ImageView)findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(textColor);
        }
        TextView time = (TextView)findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(textColor);
        }
        img = (ImageView)findViewById(R.id.stop);
        if (img != null) {
            img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the current index on our playlist before handing it to the service, so the service
     * starts at that position. Nothing is sent to the service when audioService is null, but the
     * index change remains.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        // The adapter item acts as the guard: without an adapter or with no item at position, the
        // method returns after the index update and nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = adapter.getItem(position);
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
            audioService.setAutoStart(false);
            // The play intent is built from the service's own action and class, with the index as
            // TRACK_INDEX, and sent with startService so playback continues after this activity
            // unbinds.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", position);
            startService(intent);

            // Force the title to be looked up again from the service.
            trackTitleView = null;

            // When not yet bound, the same play intent is used for bindService and
            // onServiceConnected refreshes the UI; otherwise the UI is refreshed now, and because
            // trackTitleView was just nulled updatePlaybackState reads the title again.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackState();
            }
        }
    }

    /**
     * Only the three RingtoneManager types are valid; any other value throws
     * IllegalArgumentException. The callers in this class pass only those three.
     */
    private String getSoundTypeName(int type) {
        int id;
        switch (type) {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
        }
        return getString(id);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev288282.app408032.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies player broadcasts to the control bar; the first check drops every broadcast while
     * the service is not playing our playlist, so another list's playback does not change this
     * screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!Radio78641.this.isOurPlaylistActive()) {
                // not our playlist, ignore it
                return;
            }
            if ("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must be an exact PlaybackState name; Enum.valueOf throws for
                // null or any other string.
                String state = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.STATE");
                intent.getIntExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button, stops the blink with the time visible, and
                    // resets progress and time to zero while the title comes from the service's
                    // now-playing text.
                    case Preparing:
                        if (null != audioService) {
                            String mediaTitle = audioService.getNowPlayingText();
                            setTrackTitle(mediaTitle);
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    // Stopped resets progress, time and buttons and clears the title, except when
                    // the title already shows the no_track placeholder, which is kept.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) Radio78641.this.findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Playing refreshes through updatePlaybackState, which also restarts the
                    // one-second progress loop.
                    case Playing:
                        updatePlaybackState();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused keeps the reached position and starts blinking the time instead.
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Just pause, don't reset progress
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after any state change so rows can reflect the current
                // track's state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String seekText = TimeFormatter.format(seekPosition);
                    setTimeText(seekText);
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track placeholder. While the service is stopped, a
                // real text is turned into an empty title unless the title currently shows the
                // placeholder, in which case the new text replaces it.
                String text = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.NOW_PLAYING_TEXT");
                if (null == text || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev288282.app408032.broadcast.ERROR".equals(action)) {
                // An error message from the service replaces the title; a broadcast without a
                // message leaves the title unchanged.
                String error = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.ERROR_MESSAGE");
                if (null != error)
                    setTrackTitle(error);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int id = view.getId();
        // Play hands our playlist to the service and starts at the playlist's current index, or 0
        // when there is no playlist; without a bound service the tap does nothing.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = AudioService.PLAYER_TYPE_STREAM;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null)
                    trackIndex = playlist.getCurrentIndex();
                intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
                startService(intent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                // Logs a fixed category, action and label after the start request.
                Analytics.logEvent("Radio", "Play", "Radio78641");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is playing our list, the service moves to the previous track;
            // otherwise only the local selection moves and the list is redrawn.
            // isOurPlaylistActive being true guarantees audioService is non-null here.
            if (isOurPlaylistActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    // Select the previous item
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isOurPlaylistActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    // Select the next item
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles: SEQUENTIAL becomes SHUFFLE, and any other current mode, including null,
            // becomes SEQUENTIAL.
            if (getPlaybackShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or mode
            // counts as OFF, so the first tap turns on single-track repeat.
            switch(playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Back from the write-settings screen the result code is ignored and canWriteSettings is
        // checked again. If the permission is now held and both pending values are set, the flow
        // continues with the storage permission step; otherwise the request is dropped. super runs
        // for every request code.
        switch (requestCode) {
            case CHANGE_SOUND_SETTINGS_REQUEST:
                if (canWriteSettings()) {
                    // Continue with the request that was waiting for this permission.
                    if (pendingRingtoneType != -1 && pendingRingtoneTrack != -1) {
                        requestStorageThenSetSound(pendingRingtoneType, pendingRingtoneTrack);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingRingtoneTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
            return;
        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio78641");
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        // Nothing is added for an invalid row. Each entry uses the row position as its item id and
        // a group number as the action: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
        // sound, 4 share.
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires a device with telephony, matching the check in
        // setRingtoneFromTrack.
        if (ringtoneAllowed && isPhoneCapable())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationAllowed)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmAllowed)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareAllowed)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    /**
     * Also handles groups 11 to 19, which onCreateTrackMenu does not add. Any group that ends in
     * break still reports the item as consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position set by onCreateTrackMenu; -1 goes to the
        // superclass.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);
        AudioItem trackItem = null;
        switch (item.getGroupId()) {
            // Track info stores the item and shows the progress dialog; onPrepareDialog then
            // starts the lookup that fills the details dialog.
            case 6:
                if (playlist != null) {
                    AudioItem itemA = playlist.getItem(position);
                    if (itemA != null) {
                        itemA.type.isLiveStream();
                        trackInfoItem = itemA;
                        showDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
                break;
            // Share uses the same text builder as the options menu share for a single row, falling
            // back to the listening_to text with the app name when the built text is empty.
            case 4:
                if (!shareAllowed)
                    break;
                Intent shareIntent = null;
                String text = null;
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        text = buildNowPlayingText(trackItem);
                        if (text.length() == 0)
                            text = getString(R.string.listening_to, AppNames.getName(this, appLabelRes));
                        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                    return true;
                }
                break;
            // Ringtone: with write-settings permission already held, go straight to the storage
            // permission step; otherwise ask for write settings first and let onActivityResult
            // resume. Both paths report the item as consumed.
            case 1:
                if (!ringtoneAllowed)
                    break;
                if (canWriteSettings()) {
                    requestStorageThenSetSound(RINGTONE_WRITE_STORAGE_REQUEST, position);
                    return true;
                }
                requestWriteSettingsThenSet(RINGTONE_WRITE_STORAGE_REQUEST, position);
                return true;
            // Notification sound follows the same two-step permission flow as the ringtone group.
            case 2:
                if (!notificationAllowed)
                    break;
                if (canWriteSettings()) {
                    requestStorageThenSetSound(NOTIFICATION_WRITE_STORAGE_REQUEST, position);
                    return true;
                }
                requestWriteSettingsThenSet(NOTIFICATION_WRITE_STORAGE_REQUEST, position);
                return true;
            // Alarm sound follows the same two-step permission flow.
            case 3:
                if (!alarmAllowed)
                    break;
                if (canWriteSettings()) {
                    requestStorageThenSetSound(ALARM_WRITE_STORAGE_REQUEST, position);
                    return true;
                }
                requestWriteSettingsThenSet(ALARM_WRITE_STORAGE_REQUEST, position);
                return true;
            // Groups 14 and 15 start playback of the row the same way a row tap does.
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio78641");
                return true;
            case 16:
                // Pause is sent only when the service holds our playlist and the row is its
                // current track.
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                                audioService.setAutoStart(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                                return true;
                            }
                        }
                    }
                }
                break;
            case 17:
                // Stop follows the same condition as pause: our playlist on the service and the
                // row being the current track.
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                                audioService.setAutoStart(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                                return true;
                            }
                        }
                    }
                }
                break;
            case 18:
                // Stops playback if the row is the current track of our playlist and resets the
                // cached progress for its uri to 0; otherwise the progress is reset whenever the
                // cache service is bound. found prevents a second reset, and the list is redrawn
                // so the row shows the change.
                if (audioService != null) {
                    if (playlist != null) {
                        boolean found = false;
                        if (playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                found = true;
                                audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                                audioService.setAutoStart(false);
                                audioService.stopPlayback();
                                if (cacheService != null) {
                                    cacheService.setProgress2(playlist.getUri(position), 0);
                                }
                            }
                        }
                        if (!found && cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(position), 0);
                            found = true;
                        }
                        if (found) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                }
                break;
            case 13:
                // Cancels a running or queued download identified by the row's uri; needs a bound
                // cache service.
                if (playlist != null && cacheService != null) {
                    AudioItem itemA = playlist.getItem(position);
                    if (itemA != null) {
                        cacheService.cancelDownload(itemA.uri);
                        return true;
                    }
                }
                break;
            case 19:
                // Deletes the cached file for the row, directly through the bound cache service
                // or, when unbound, by starting AudioCacheService with the DELETE action and the
                // uri.
                if (playlist != null) {
                    AudioItem itemA = playlist.getItem(position);
                    if (itemA != null) {
                        Intent intent;
                        if (cacheService != null) {
                            cacheService.deleteCached(itemA.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", itemA.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            case 12:
                // Downloads only items that are downloadable and not live streams, through the
                // bound service or a DOWNLOAD start intent with AUTOPLAY false.
                if (playlist != null) {
                    trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        if (trackItem.isDownloadable()) {
                            if (!trackItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(trackItem.uri);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", trackItem.uri);
                                    intent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                                return true;
                            }
                        }
                    }
                }
                break;
            case 11:
                // Download then play: builds a PendingIntent that starts AudioService with a PLAY
                // action for this row and this playlist, and gives it to the download so it fires
                // when the file is ready.
                if (playlist != null) {
                    trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        if (trackItem.isDownloadable()) {
                            if (!trackItem.type.isLiveStream()) {
                                // Each PendingIntent gets its own IdGenerator request code because
                                // PendingIntent.getService with flags 0 reuses an existing one
                                // whose intent matches and whose request code is equal, and extras
                                // are not part of that match; distinct codes keep the extras built
                                // here.
                                int notifId = IdGenerator.next();
                                Playlist p = playlist;
                                String title = trackItem.title;
                                Intent playIntent = new Intent("com.mivorio.dev288282.app408032.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
                                if (p != null)
                                    playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_ID", p.id);
                                playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_MANAGER_PREFIX", Radio78641_PlaylistManager.getPrefix());
                                if (title != null && !title.isEmpty())
                                    playIntent.putExtra("com.mivorio.dev288282.app408032.extra.TITLE", title);
                                String filename = "Radio78641_playlist.json";
                                // The nested PendingIntent lets the player load the saved playlist
                                // JSON through the manager when it runs without this activity's
                                // playlist in memory.
                                Intent nestedIntent = Radio78641_PlaylistManager.createLoadIntent(this, filename);
                                playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this,
                                                IdGenerator.next(),
                                                nestedIntent,
                                                0));
                                PendingIntent playPending = PendingIntent.getService(this, notifId, playIntent, 0);
                                // If no PendingIntent is available the user sees a toast and the
                                // item still counts as consumed.
                                if (playPending != null) {
                                    if (cacheService != null) {
                                        cacheService.enqueueDownload(trackItem.uri, false, true, playPending);
                                    } else {
                                        Intent intent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", trackItem.uri);
                                        intent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY_INTENT", playPending);
                                        startService(intent);
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio78641");
                                return true;
                            }
                        }
                    }
                }
                break;
            default:
                // Groups not handled above go to the superclass.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio78641_activity_title);

        // The control bar is inflated from a ViewStub; setInflatedId(-1), which is View.NO_ID,
        // leaves the inflated layout with its own id. The play, pause and stop buttons are looked
        // up only after inflation.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // recyclerView must exist in the layout; playTrack, setupPlaylistList and the receivers
        // use it without further null checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Retrieve app label resource for sharing
        if (appLabelRes == -1) {
            appLabelRes = AppNames.getDefaultId(this);
        }

        // True when a track info dialog is shown or being prepared.
        boolean trackInfoPending;
        // trackInfoPending becomes true when the details dialog was showing or a lookup item was
        // saved; onCreate then loads the playlist with a max age of 0 instead of one day.
        if (state != null) {
            trackInfoPending = state.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // Each key read here must match the key written in onSaveInstanceState exactly,
            // including this spelling.
            lastBadHtml = state.getString("LastBad7Html");
            trackInfoItem = (AudioItem) state.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                trackInfoPending = true;
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // The launch extras are read only on a fresh start, so a rotation does not request
        // auto-play again.
        if (intent != null && state == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is already loading or expanding, no new request is sent; the result
        // arrives through PlaylistManagerReceiver. On a fresh start both needRefreshAction and
        // playlistExpandable get the expandability of the resource arrays.
        if (Radio78641_PlaylistManager.isLoadingOrExpanding(this)) {
            if (state == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio78641_track_types, R.array.Radio78641_track_files);
            }
            if (Radio78641_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // An expandable list is loaded from the saved JSON; the refresh action stays available
            // for a manual re-scan.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio78641_track_types, R.array.Radio78641_track_files);
            if (playlistExpandable) {
                needRefreshAction = true; // so user can re-scan manually

                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                final long millisecondsPerDay = 24 * 60 * 60 * 1000L;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? millisecondsPerDay : 0L);
            } else {
                // A non-expandable list is built directly from the files, titles, descriptions and
                // types arrays and shown at once, without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio78641/radio_playlist_408032_288282_78641";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio78641_track_files, R.array.Radio78641_track_titles, R.array.Radio78641_track_descriptions, R.array.Radio78641_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                // On a new activity instance playlist and audioService are both still null here,
                // so getPlaybackShuffleMode yields SEQUENTIAL.
                resourceExpander.shuffleMode = getPlaybackShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                setupPlaylistList();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
            displayRotation = defaultDisplay.getRotation();

        // Opaque white asks applyToolbarTheme to take the theme's toolbar text color until a
        // swatch color arrives.
        applyToolbarTheme(0xffffffff);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The details dialog keeps its inflated view in trackInfoView for onPrepareDialog; OK
            // and cancel both clear showingTrackInfo so a saved state does not reopen it.
            case SHOW_TRACK_INFO_DIALOG: {
                    trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                    Dialog dialog = new AlertDialog.Builder(this).setCancelable(true)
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

                    return dialog;
                }
            case GET_TRACK_INFO_DIALOG: {
                    // The indeterminate progress dialog cancels the lookup only while a task
                    // exists, and removes itself so the next request creates a new dialog.
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(GET_TRACK_INFO_DIALOG);
                            }
                        }
                    });
                    return dialog;
                }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is either pinned to the toolbar with its icon or removed from the menu.
        if (shareIconShown) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set; an animation requested
        // before the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels a running lookup and stops the blink timer so neither acts on a destroyed
        // activity; unbinding already happened in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean result = false;
        // Refresh saves the list position first, then asks the manager to expand the playlist
        // again.
        if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
        } else if (itemId == R.id.refresh) {
            savePosition();
            expandPlaylist();
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio78641");
            result = true;

        } else if (itemId == R.id.repeat_mode_all) {
            // Repeat menu items need a playlist; without one result stays false and the superclass
            // gets the item.
            if (playlist != null) {
                Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(newMode, null);
                result = true;
            }
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
                setRepeatMode(newMode, null);
                result = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(newMode, null);
                result = true;
            }
        } else if (itemId == R.id.share) {

            String prefix = "";
            AudioItem nowPlaying = null;

            // Share prefers the service's now-playing text, skipping the no_track placeholder,
            // plus the current item's uri when it is remote.
            boolean usingService = audioService != null && audioService.hasTrack();
            if (usingService) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0) {
                    if (!title.equals(getString(R.string.no_track)))
                        prefix = getString(R.string.listening_to, title);
                }

                // Add the track address to the text, if it has one.
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (prefix.length() > 0)
                        prefix += " ";
                    prefix += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                nowPlaying = playlist.getCurrentItem();
                prefix = buildNowPlayingText(nowPlaying);
            }

            if (prefix.length() == 0)
                prefix = getString(R.string.listening_to, AppNames.getName(this, appLabelRes));

            Intent shareIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, prefix);

            startActivity(shareIntent);

            result = true;
        } else if (itemId == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(newMode, null);
        } else if (itemId == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(newMode, null);
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            result = true;
        }

        if (!result) {
            if (super.onOptionsItemSelected(item))
                return true;

            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case SHOW_TRACK_INFO_DIALOG:
            // Fills the details dialog only while showingTrackInfo is set; each section's heading,
            // separator and text are shown only when its value is non-empty, and the title falls
            // back to track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {

                TextView tv;
                View view, sep;

                tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null)
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                view = trackInfoView.findViewById(R.id.artist_heading);
                sep = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (sep != null)
                        sep.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (sep != null)
                        sep.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                view = trackInfoView.findViewById(R.id.album_heading);
                sep = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (sep != null)
                        sep.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (sep != null)
                        sep.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                sep = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (sep != null)
                        sep.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (sep != null)
                        sep.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                sep = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (sep != null)
                        sep.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (sep != null)
                        sep.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                sep = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (sep != null)
                        sep.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text; scrolling earlier would have no height to move through.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (sep != null)
                        sep.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
            }
            break;
        case GET_TRACK_INFO_DIALOG:
            // item is captured as a final local so the callbacks keep working after trackInfoItem
            // is reset.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams ask the stream server for status when the uri differs from
                // lastBadHtml; otherwise the dialog opens at once with empty stream info.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoTask2.LoadListener listener = new StreamInfoTask2.LoadListener() {
                            @Override
                            public void onLoaded(StreamInfo info) {
                                showTrackInfoDialog(item, info);
                            }
                        };
                        StreamInfoTask2 streamTask = new StreamInfoTask2(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute( new String[] { item.uri } );
                    } else {
                        showTrackInfoDialog(item, StreamInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        // The tags arrive as one TrackInfo; a file that could not be read has none.
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // A file whose tags cannot be read passes null, which hides artist,
                            // album and year and falls back to the item title.
                            if (info == null) {
                                onTrackInfo(null, null, null, null);
                            } else {
                                onTrackInfo(info.title, info.artist, info.album, info.year);
                            }
                        }

                        // May run off the main thread; the UI updates are posted to the handler.
                        public void onTrackInfo(final String title, final String artist, final String album, final String year) {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(GET_TRACK_INFO_DIALOG);
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(SHOW_TRACK_INFO_DIALOG);
                                }
                            });
                        }
                    };
                    // Assets are opened as AssetFileDescriptor on this thread and passed to
                    // AssetInfoTask; other uris go to StreamInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            // Asset files live under playlist.folder when it is set. For example,
                            // folder "music" and uri "a.mp3" open "music/a.mp3".
                            String dir = playlist != null ? playlist.folder : null;
                            if (dir != null && !"".equals(dir))
                                fileName = dir + "/" + fileName;
                            // openFd works only for assets stored uncompressed; when it throws,
                            // the catch below removes the progress dialog and shows the dialog
                            // without tags.
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            assetTask.execute(new AssetFileDescriptor[] { afd } );
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GET_TRACK_INFO_DIALOG);
                                        StreamInfo info = StreamInfo.empty();
                                        showTrackInfoDialog(item, info);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] { item.uri } );
                    }
                }
            } else {
                // With no item to look up, the progress dialog is removed on the next main-thread
                // pass.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GET_TRACK_INFO_DIALOG);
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults[0] == 0 is PERMISSION_GRANTED; an empty array counts as denied. The sound
        // type comes from the request code and the track from pendingRingtoneTrack.
        switch (requestCode) {
            case RINGTONE_WRITE_STORAGE_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setRingtoneFromTrack(pendingRingtoneTrack, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_WRITE_STORAGE_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setRingtoneFromTrack(pendingRingtoneTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_WRITE_STORAGE_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setRingtoneFromTrack(pendingRingtoneTrack, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including codes handed to the
        // superclass.
        pendingRingtoneType = -1;
        pendingRingtoneTrack = -1;
    }

    /**
     * Background pass that reconciles cache records with files on disk and with the player's
     * state; radio must be assigned before execute, and the returned Boolean tells onPostExecute
     * whether to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Radio78641 radio;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updated = false;
            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if (radio.playlist == null || radio.cacheService == null) {
                if (radio.playlist != null) {
                    AudioCacheService cache = radio.cacheService;
                }
                return new Boolean(updated);
            }
            // Queued downloads are started only while the network is connected.
            boolean downloadAllowed = NetworkState.isConnected();

            if (radio.audioService != null) {
                // When the service plays another playlist, items are compared against
                // AudioItem.empty() instead of the service's current item.
                boolean isPlayingPlaylist = radio.playlist.matches(radio.audioService.getPlaylist());
                AudioItem currentTrack;
                if (isPlayingPlaylist)
                    currentTrack = radio.audioService.getCurrentItem();
                else
                    currentTrack = AudioItem.empty();
                int count = radio.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = radio.playlist.getItem(i);
                    if (item == null)
                        continue;
                    String uri = item.uri;
                    boolean isCurrentTrack = item.isSameAs(currentTrack);
                    if (radio.cacheService.isTracked(uri)) {
                        CacheItem ci = radio.cacheService.getCacheItem(uri);
                        // A record marked downloaded whose file is gone loses the flag; a record
                        // in DOWNLOADED state without the flag gets the flag when the file exists,
                        // or falls back to NONE when it does not.
                        if (ci.downloaded) {
                            // A record marked downloaded whose file is missing loses the flag.
                            if (!radio.cachedFileExists(ci.fileName)) {
                                // No longer in cache
                                radio.cacheService.setDownloaded(uri, false);
                                updated = true;
                            }
                        } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                            if (radio.cachedFileExists(ci.fileName)) {
                                radio.cacheService.setDownloaded(uri, true);
                            } else {
                                radio.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                            updated = true;
                        }
                        CacheItem.CacheState status = ci.state;
                        if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                radio.cacheService.download(item.uri);
                            }
                        } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                && (!isPlayingPlaylist || !isCurrentTrack)) {
                            radio.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                            updated = true;
                        }
                    }
                    // The current track's status follows the player: STREAMING or PLAYING while
                    // playing depending on isStreaming, PAUSED while paused. This runs whether or
                    // not the uri was tracked.
                    if (isPlayingPlaylist && isCurrentTrack) {
                        if (radio.audioService.isPlaying()) {
                            if (radio.audioService.isStreaming()) {
                                radio.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                            } else {
                                radio.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                            }
                            updated = true;
                        } else if (radio.audioService.isPaused()) {
                            radio.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            updated = true;
                        }
                    }
                }
            } else {
                // Without a player service only the downloaded flag is reconciled with the files;
                // updated is set for each tracked record that reached a change.
                int count = radio.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = radio.playlist.getItem(i);
                    if (item == null)
                        continue;
                    String uri = item.uri;
                    if (radio.cacheService.isTracked(uri)) {
                        CacheItem ci = radio.cacheService.getCacheItem(uri);
                        if (ci.downloaded) {
                            if (radio.cachedFileExists(ci.fileName))
                                continue;
                            // No longer in cache
                            radio.cacheService.setDownloaded(uri, false);
                        } else {
                            if (ci.state != CacheItem.CacheState.DOWNLOADED)
                                continue;
                            if (radio.cachedFileExists(ci.fileName)) {
                                radio.cacheService.setDownloaded(uri, true);
                            } else {
                                radio.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        updated = true;
                    }
                }
            }
            return new Boolean(updated);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean updated = (Boolean)result;
            // A cancelled task does not touch the list, even if it changed records.
            if (!isCancelled()) {
                if (updated && null != radio.recyclerView) {
                        RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable list, an EXPANDED status expands again and a SAVED status reloads with
        // a one-day max age; other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus ps = Radio78641_PlaylistManager.getStatus(this);
            if (ps == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (ps == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is retained across a configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The lookup item is saved only while a lookup is pending, so a restore without it does
        // not restart one.
        if (trackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it shows; otherwise no
        // scroll key is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // User may have changed preference.
        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev288282.app408032.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;

        // Receivers register with LocalBroadcastManager, so only broadcasts sent inside this
        // process reach them; the null checks stop a second registration.
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev288282.app408032.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev288282.app408032.Radio78641.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio78641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio78641.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio78641.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio78641.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcast.registerReceiver(playlistReceiver, filter);
        }

        // Before the service connects this call returns early; onServiceConnected repeats it.
        updatePlaybackState();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding it.
        if (playlistExpandable && !Radio78641_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding clears both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Stops the progress loop posted on the time view.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // These views are dropped so they are found again after the activity returns.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int toolbarTextColor) {
        // -1 means no swatch color; otherwise the control bar takes the toolbar swatch as
        // background, and the text color is applied through applyToolbarTheme.
        if (toolbarSwatchColor != -1) {
            this.toolbarSwatchColor = toolbarSwatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarSwatchColor);
            }
        }
        applyToolbarTheme(toolbarTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio78641_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    // Hands a newly loaded playlist to the audio service, keeping the service's current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service has no playlist, newPlaylist is installed directly. If the service
        // already holds this object, only its playback state is copied. A different but matching
        // playlist inherits the current track.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.matches(newPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when it still points at the service's current
                    // item; otherwise the current item is searched in the new list, by item and
                    // then by uri. For example, index 3 still holding the current track keeps 3;
                    // otherwise a match at position 5 sets 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(current.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index the new list does not accept, including -1, leaves its current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
        }
    }

    /**
     * Receives the manager's broadcasts for this playlist and swaps the loaded or expanded list
     * into the activity, the adapter and the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev288282.app408032.Radio78641.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // resume is decided against the old playlist, before it is replaced below.
                boolean resume = false;
                if (audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    if (svcPlaylist == null || svcPlaylist.matches(playlist))
                        resume = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // The shuffle mode is read before playlist is replaced, so it carries over from
                // the previous list; repeat is reset to OFF.
                Playlist.ShuffleMode shuffleMode = getPlaybackShuffleMode();

                Playlist loaded = Radio78641_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupPlaylistList();
                    // The freshly loaded list is saved back to the JSON file.
                    savePlaylist();

                    if (resume) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    }
                    updatePlaybackState();

                    if (null != audioService) {
                        if (isOurPlaylistActive()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null)
                                    blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev288282.app408032.Radio78641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was available, so the list is rebuilt from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev288282.app408032.Radio78641.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean resume = false;
                if (audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    if (svcPlaylist == null || svcPlaylist.matches(playlist))
                        resume = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackShuffleMode();

                // An expansion is treated like a load, except that no save is sent here because
                // the expand request already asked the manager to save afterwards; the refresh
                // animation stops whether or not a playlist arrived.
                Playlist expanded = Radio78641_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupPlaylistList();

                    if (resume) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev288282.app408032.Radio78641.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev288282.app408032.Radio78641.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus name, because valueOf throws for any
                // other string; only ERROR_EXPANDING changes the screen, by stopping the refresh
                // animation.
                String statusString = intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status;
                    status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING: {
                                stopRefreshAnimation();
                                break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Seeds the manager's current playlist from the path, source, modes and owner, then asks the
     * manager to expand it from the four resource arrays and save the result to the JSON file.
     */
    private void expandPlaylist() {
        Context context = getApplicationContext();
        Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio78641.PlaylistManager.action.EXPAND",
                null, context, Radio78641_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio78641/radio_playlist_408032_288282_78641";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaybackShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio78641_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID", R.array.Radio78641_track_files);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio78641_track_titles);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio78641_track_descriptions);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio78641_track_types);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio78641_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The animation starts now if the menu item exists, or once onCreateOptionsMenu builds it.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter once and afterwards only gives it the new playlist, then scrolls to the
     * saved listIndex, 0 when none was saved.
     */
    private void setupPlaylistList() {
        if (null == recyclerView)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio78641));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int selectedItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(selectedItem);
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so auto-play starts when the service is stopped, or
                // when it is paused on a different playlist; paused on this same list it does not.
                // The flags are cleared either way.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON if it is no older than maxAgeMillis; callers pass
     * one day or 0. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Context context = this;
        Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio78641.PlaylistManager.action.LOAD", null, context, Radio78641_PlaylistManager.class);
        String filename = "Radio78641_playlist.json";
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        context.startService(intent);
    }

    private void savePlaylist() {
        Context context = this;
        // The manager writes the playlist to the same JSON file that loadPlaylist and the
        // download-then-play intent read.
        Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio78641.PlaylistManager.action.SAVE", null, context, Radio78641_PlaylistManager.class);
        String filename = "Radio78641_playlist.json";
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", filename);
        // The playlist to save is handed over through the manager's static field.
        Radio78641_PlaylistManager.setCurrentPlaylist(playlist);
        context.startService(intent);
    }

    private void savePosition() {
        // Remember the position we were at
        if (layoutManager != null) {
            // The first fully visible row is saved; NO_POSITION (-1), for example in an empty
            // list, is stored as 0. getPreferences(0) is this activity's own private preferences
            // file.
            int visibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visibleItem == RecyclerView.NO_POSITION)
                visibleItem = 0;
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", visibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isOurPlaylistActive() {
        // True only when the service and our playlist both exist and the service's playlist
        // matches ours.
        boolean audioInitialized = (audioService != null);
        if (!audioInitialized)
            return false;
        else {
            boolean playlistInitialized = (playlist != null);
            if (!playlistInitialized)
                return false;
            Playlist svcPlaylist = audioService.getPlaylist();
            return (playlist.matches(svcPlaylist));
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 WRITE_SETTINGS is granted at install time, so only newer releases need
        // Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    private boolean isPhoneCapable() {
        // A device reporting PHONE_TYPE_NONE, such as a Wi-Fi-only tablet, is not phone capable; a
        // missing TelephonyManager counts as capable.
        TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (null == telManager || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            return true;
        return false;
    }

    // Starts the refresh animation now, or once the menu item exists.
    private void startRefreshAnimation() {
        // startProgressWhenReady is true exactly when the menu item is missing, so
        // onCreateOptionsMenu starts the deferred animation.
        startProgressWhenReady = (refreshMenuItem == null);
        if (refreshMenuItem != null)
            MenuItemCompat.expandActionView(refreshMenuItem);
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text == null || text.length() == 0)
            return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    private static String getAnalyticsEvent() {
        // "Radio" lowercased with the default locale gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Stores the pending request, then offers the system screen for allowing system-settings
     * changes; onActivityResult with CHANGE_SOUND_SETTINGS_REQUEST resumes with the storage step.
     */
    private void requestWriteSettingsThenSet(int type, int track) {
        pendingRingtoneType = type;
        pendingRingtoneTrack = track;

        // Ask the user to allow changing system settings; storage permission is requested afterwards.
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package URI makes the settings screen open on this app's
                                // entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev288282.app408032"));
                                startActivityForResult(intent, CHANGE_SOUND_SETTINGS_REQUEST);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingRingtoneTrack = -1;
                                break;
                        }
                    }
                };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingRingtoneTrack = -1;
            }
        };

        showConfirmDialog(message, listener, cancelListener);
    }

    private void updatePlaybackState() {
        // Only a service playing our playlist updates the screen.
        if (null == audioService || !isOurPlaylistActive()) {
            return;
        }

        if (audioService.hasTrack()) {
            // The title is read from the service only when trackTitleView is null, as after onStop
            // or playTrack cleared it.
            if (trackTitleView == null) {
                String mediaTitle = audioService.getNowPlayingText();
                setTrackTitle(mediaTitle);
            }
            String timeString;
            int msecs = audioService.getPosition();
            if (msecs != -1)
                timeString = TimeFormatter.format(msecs);
            else
                timeString = "0:00";

            setTimeText(timeString);

            if (audioService.isPlaying() && timeCurrentView != null) {
                // Removing before posting keeps a single progress loop when this runs several
                // times while playing.
                timeCurrentView.removeCallbacks(progressUpdater);
                timeCurrentView.postDelayed(progressUpdater, 1000);
            }
        } else {
            setTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

}
