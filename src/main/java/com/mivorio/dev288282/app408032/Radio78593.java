/*
 * Shows a list of radio streams with playback controls and drives playback through a bound audio
 * service, a cache service and a playlist manager service. In onStart the activity binds the audio
 * service and registers local broadcast receivers. The connection callback either hands the
 * activity's playlist to the service or adopts the service's matching one, and the receivers keep
 * the title, elapsed time, buttons and list in step with the service. The playlist is either built
 * at once from resource arrays or loaded and expanded in the background by the playlist manager.
 * The manager returns its result through a static loaded-playlist slot and PLAYLIST_* broadcasts.
 * Most playback UI work depends on isPlaybackActive, which requires the activity's playlist to
 * match the playlist the service holds.
 */
package com.mivorio.dev288282.app408032;

import android.Manifest;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import android.text.format.DateUtils;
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
 * Displays the list of radio streams together with the playback controls.
 */
@SuppressWarnings({"deprecation", "WeakerAccess"})
public class Radio78593 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackMenuListener {

    // Managed dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog
    // and onPrepareDialog. The progress dialog is shown first, and the info dialog replaces it
    // once the background fetch reports back.
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean enabled = true;
    // Shared by every instance of this activity, because it is static; isParentReachable asks it
    // with the fixed key "material".
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    // The value -1 means no value has been chosen yet. onCreate replaces it with
    // AppNames.getDefaultId, and share actions pass it to AppNames.getName for the fallback
    // "listening to" text.
    int accentColor = -1;
    // Vertical scroll offset of the info dialog's scroll view. onSaveInstanceState reads it live
    // from the view, onCreate restores it, a newly fetched result resets it to 0, and
    // onPrepareDialog applies it with a posted scrollTo.
    int trackInfoScrollY;
    // These six trackInfo fields hold the info dialog's content between the fetch and
    // onPrepareDialog, and they survive rotation through the saved bundle. A null or empty field
    // hides that section's heading, line and text.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // The item whose info is being fetched. It is set before the progress dialog is shown, read by
    // onPrepareDialog to start the fetch, cleared when the result is shown or the fetch is
    // cancelled, and saved as the parcelable "GettingTrackInfo" so a rotation restarts the
    // request.
    AudioItem pendingItem;
    // The running info fetch. It is cancelled when the progress dialog is cancelled and in
    // onDestroy, and cleared by showTrackInfo once a result arrives.
    TrackInfoTask infoTask;
    // Saved and restored under "LastBad7Html". When a live stream's uri equals this value,
    // isBadHtmlChanged returns false and the info dialog is shown without stream statistics.
    volatile String lastBadHtml;
    // True while the info dialog is meant to be on screen. It is cleared by the dialog's OK button
    // or by cancelling it. When it is restored as true, onCreate loads the playlist with a max age
    // of 0.
    boolean showingTrackInfo;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int toolbarColor;
    // Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
    // "StatusText" and reapplied in onCreate, and the Stopped handling compares it with the
    // no_track string.
    private String statusText;
    // Taken from the binder in playerConnection's callback; stays null until the service connects
    // and is set to null again in onDestroy. Callers test it for null before using it.
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    // Cancelled and dropped in onStop.
    private Radio78593.CacheSyncTask syncTask;
    private View trackInfoView;

    // When true, the first track is started once both the playlist and the service are available,
    // in onServiceConnected or refreshList, and the flag is then cleared so this happens once.
    // onCreate starts it as false.
    private boolean autoPlayPending;
    // Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
    private boolean retainedInstance;
    // The refresh menu item, captured in onCreateOptionsMenu only when needRefresh is set and null
    // otherwise. While it is null, updateRefreshMenu can only record through progressStarted that
    // the action view is still to be expanded.
    private MenuItem refreshMenuItem;
    // Decides whether the refresh item stays in the options menu. It follows playlistExpandable
    // and is saved as "NeedRefreshAction".
    private boolean needRefresh;
    private Playlist playlist;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    // Replaced in every onStart by the value from PodcastPreferences.
    private PlayerType playerType = PlayerType.STREAM;

    // A single Toast is reused, so showToast replaces the text of the previous message instead of
    // creating a new toast each time.
    private Toast toast = null;
    // Default tint for the controls until applyThemeColors resolves the toolbar theme's text color
    // or receives a swatch color.
    private int themeColor = 0xDFFFFFFF;
    private int tintedColor = 0xDFFFFFFF;
    // serviceBound is true after a connection, and serviceBinding is true once a bind has been
    // requested. onStart binds only when both are false, and onStop clears both after unbinding.
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    // These flags gate both the context menu entries added in onCreateTrackMenu and their handling
    // in onContextItemSelected. Ringtone, notification and alarm start disabled, while share
    // starts enabled.
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
    // Toggled on each ticker run, so the elapsed-time view alternates between visible and
    // invisible.
    private boolean titleBlinkVisible = false;
    private int lastRotation = -1;
    // Track index taken from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
    // It is consumed and reset to -1 by whichever of onServiceConnected or refreshList first has
    // both a playlist and a service.
    private int autoPlayTrack = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder must be a ServiceBinder. The null checks below cover a null result from
            // serviceRef.get().
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist reconciliation below, so time and buttons follow the
            // service at once. It changes nothing until the service holds a playlist that matches
            // ours.
            updatePlaybackUi();
            // Reconnecting to a paused service of this playlist restarts the blinking elapsed time
            // that signals the pause.
            if (audioService != null && isPlaybackActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTicker(Radio78593.this);
            }

            // There are three cases. An empty service playlist receives ours. A matching service
            // playlist replaces ours, and the adapter is given it, so the current index and state
            // come from the service. A service playing some other list is left untouched. For
            // example, a service already streaming this screen's station keeps playing, and the
            // list highlights that station.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track from the launching intent wins over the first-track request,
                // and both are reset so the autoplay happens once per launch.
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
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared. audioService keeps its last reference and
            // serviceBinding stays as it was.
            serviceBound = false;
        }
    };

    private boolean cacheBound;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Same binder pattern as the player connection. The cast to AudioCacheService must
            // hold for the calls below.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;

            // The service is pointed at its cache file first and then loaded with this screen's
            // file name, and the two calls keep that order.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadFile("Radio78593_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // The cached info dialog holder is dropped together with the connection flag.
            infoDialogHolder = null;
        }
    };

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent screens come from the activity_000_classes resource
        // array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio78593_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Same category string that the Analytics.logEvent calls in this class use as their first
        // argument.
        return "Radio";
    }

    // Blinks the elapsed time while playback is paused
    private BlinkTimer ticker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                // Applies the current flag and then flips it. A paused screen therefore shows the
                // time on one tick and hides it on the next, and stopTicker makes it visible
                // again.
                timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    // Updates the seek bar and elapsed time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // With a seek bar, both the bar and the time text are updated. Without one, only the
            // text is. In both branches the runnable posts itself again one second later only
            // while the service reports playing, so pausing or stopping ends the chain.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the text then reads 0:00.
                    // ProgressBar clamps the -1 given to the bar to its minimum.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Path taken when no seek bar has been looked up. This layout reaches it unless
                // resetSeekBar found one.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    private SeekBar seekBar;
    // playlistExpandable records whether the track resources need the playlist manager
    // (Playlist.isExpandable). progressStarted records that the refresh action view should expand
    // once the menu item exists. Both are saved across rotation.
    private boolean playlistExpandable;
    private boolean progressStarted;
    private CacheLoader infoDialogHolder;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is delegated to the shared static checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    // Builds the share text for one item. Title "Jazz", artist "A" and year "1999" give "Jazz (A,
    // 1999)". A title alone stays bare. A missing title falls back to the uri. A remote item has "
    // " plus its uri appended. The result is always wrapped in the listening_to string, even for a
    // null item.
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean gotArtist = artist != null && artist.length() > 0;
                boolean gotAlbum = album != null && album.length() > 0;
                boolean gotYear = year != null && year.length() > 0;
                // The parenthesised part lists the non-empty fields in the order artist, album,
                // year, separated by ", ". An album and year without an artist give "(Album,
                // 1999)".
                if (gotArtist || gotAlbum || gotYear) {
                    title += " (";
                    if (gotArtist) {
                        title += artist;
                        if (gotAlbum) {
                            title += ", " + album;
                        }
                        if (gotYear) {
                            title += ", " + year;
                        }
                    } else if (gotAlbum) {
                        title += album;
                        if (gotYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (gotYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                text = title;
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    // Request code 50 is the write-settings screen opened by requestWriteSettings. If writing is
    // now allowed, the stored ringtone kind and track index go on to the storage-permission step.
    // Otherwise the pending request is dropped.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Created on the main thread with the activity, so runnables posted from task callbacks change
    // dialogs on the UI thread.
    private final Handler handler = new Handler();

    // While a ringtone action waits for permission, pendingRequestCode holds its kind (1 ringtone,
    // 2 notification, 3 alarm) and pendingRequestType holds the track index. Both are -1 when
    // nothing is pending.
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;

    // The second step of setting a sound. If storage writing is granted, it acts at once and
    // clears the pending state. Otherwise it asks for WRITE_EXTERNAL_STORAGE, first through a
    // confirm dialog when Android says a rationale should be shown. The answer arrives in
    // onRequestPermissionsResult with the kind as request code.
    private void setRingtoneWithPermission(final int ringtoneType, int trackIndex) {
        pendingRequestCode = ringtoneType;
        pendingRequestType = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The ringtone kind doubles as the permission request code, so
                                    // onRequestPermissionsResult can pick the matching
                                    // RingtoneManager type.
                                    ActivityCompat.requestPermissions(Radio78593.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingRequestType = -1;
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingRequestType = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
            }
        } else {
            // Kinds map as 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM. Any
            // other kind sets nothing, but the pending state is still cleared.
            switch (ringtoneType) {
                case 1:
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    // The first step when the app may not change system settings. The kind and track index are
    // stored, and a confirm dialog opens the system write-settings screen for this package. The
    // screen's result returns as request 50 in onActivityResult. Cancelling clears the pending
    // state.
    private void requestWriteSettings(int ringtoneType, int trackIndex) {
        pendingRequestCode = ringtoneType;
        pendingRequestType = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.mivorio.dev288282.app408032"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
            });
    }

    // The same listener serves OK and Cancel and tells them apart by the which argument. Back or
    // an outside touch goes to the cancel listener.
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    // Asks the playlist manager to load this screen's saved playlist file. maxAge is passed on as
    // MAX_AGE_MILLISECS: one day from onCreate and onRestart, or 0 when a restored info dialog is
    // involved. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio78593.PlaylistManager.action.LOAD", null, this,
            Radio78593_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio78593_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // Called by the fetch callbacks. The task and pending item are cleared at once, while the
    // dialog swap is posted to the handler. The progress dialog is removed, the fields are filled,
    // the scroll offset is reset and the info dialog is shown.
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(Radio78593.this, item, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isBadHtmlChanged(item.uri);
                }
            });
        }
    }

    // Static, so it writes into the activity passed in. With stream statistics, the title becomes
    // the station title, two line separators and the current song. For example, "Radio X" and song
    // "Tune" give "Radio X", a blank line, then "Tune". The statistics block holds status,
    // listeners, peak, maximum and bitrate lines.
    static void fillTrackInfo(Radio78593 radio, AudioItem item, StreamInfo streamInfo) {
        String shoutcastText;
        // The comparison with StreamInfo.empty() is by reference, so only that exact instance
        // counts as no statistics.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String newline = System.getProperty("line.separator");
            radio.trackInfoTitle = streamInfo.getSongTitle().length() > 0
                ? item.title + newline + newline + streamInfo.getSongTitle()
                : item.title;
            shoutcastText = new StringBuilder()
                .append(radio.getString(streamInfo.status != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
                .append(radio.getString(R.string.metadata_current_listeners,
                    streamInfo.currentListeners, streamInfo.uniqueListeners)).append(newline)
                .append(radio.getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)).append(newline)
                .append(radio.getString(R.string.metadata_max_listeners, streamInfo.maxListeners)).append(newline)
                .append(radio.getString(R.string.metadata_bitrate, streamInfo.bitrate)).toString();
        } else {
            radio.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        radio.trackInfoShoutcast = shoutcastText;
        // Streams carry no file tags, so artist, album and year are emptied and their sections
        // hide in onPrepareDialog.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoDescription = item.description;
    }

    // Writes the mode to our playlist, to the service's playlist when connected, and to the audio
    // preferences under PLAYLIST_MODE with a synchronous commit. A toast appears only for a
    // non-empty message, so the menu paths that pass null change the mode silently.
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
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
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Same pattern as setShuffleMode, but the service gets the mode through setRepeatMode and the
    // stored key is REPEAT_MODE.
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Pause is shown only when the state is playing and the service holds our playlist; otherwise
    // Play is shown. A service playing another screen's list therefore leaves this screen showing
    // Play.
    private void updateControls(boolean playing) {
        boolean showPause = playing && isPlaybackActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    // Returns false for a null url and for a url equal to lastBadHtml, and true otherwise.
    private boolean isBadHtmlChanged(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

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

    // The view is looked up once and then cached. onStop keeps this cache, unlike the title and
    // seek bar caches.
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    // statusText is updated even when the view cannot be found, so onSaveInstanceState still saves
    // the latest text.
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    // Sets the index on our playlist, then, only if the adapter has an item there and the service
    // is connected, hands the playlist to the service and starts it with TRACK_INDEX. recyclerView
    // must already exist. Clearing trackTitleView makes the next updatePlaybackUi read the title
    // from the service again. If the service is not bound yet, a bind is requested and the
    // connection callback refreshes the UI.
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    // Asks the playlist manager to rebuild the playlist from the resource arrays. The seed
    // playlist, holding the path, shuffle mode, repeat OFF and owner class, goes into the
    // manager's static slot before the service starts. The request asks the manager to save after
    // expanding, and the refresh action view is expanded until PLAYLIST_EXPANDED or an expand
    // error arrives.
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio78593.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio78593_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio78593/radio_playlist_408032_288282_78593";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio78593_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio78593_track_files);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio78593_track_titles);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio78593_track_descriptions);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio78593_track_types);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio78593_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshMenu();
    }

    // Creates the adapter on the first call and swaps the playlist in on later calls, then scrolls
    // to the saved listIndex. Autoplay starts a track only if the service is stopped, or paused on
    // a different playlist. For example, a service paused on this same playlist is left paused,
    // and the request is still consumed.
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio78593));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                // !samePlaylist).
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // The same preferences file holds PLAYLIST_MODE and REPEAT_MODE for the audio screens.
        return getSharedPreferences("com.mivorio.dev288282.app408032.AudioActivity", 0);
    }

    // Returns our playlist's mode when a playlist exists, otherwise the service's mode when
    // connected, otherwise SEQUENTIAL.
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    // Stores the first fully visible row as listIndex, with -1 for no such row mapped to 0, plus
    // the playlist's state name and current index, in this activity's private preferences.
    // refreshList later scrolls to listIndex. Nothing is written before the layout manager exists.
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // True only when both objects exist and the service's playlist matches ours. The receivers,
    // buttons and UI refreshes use it to ignore a service that is busy with another list.
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    // Makes the time view visible after stopping so a blink cannot leave it hidden. Nothing
    // happens while the time view has not been looked up.
    static void stopTicker(Radio78593 radio) {
        if (radio.ticker != null && radio.timeCurrentView != null) {
            radio.ticker.stop();
            radio.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    static void startTicker(Radio78593 radio) {
        if (radio.ticker != null) {
            radio.ticker.start();
        }
    }

    // Looks up the seek bar if needed, sets it to 0 and resets the time text to 0:00.
    static void resetSeekBar(Radio78593 radio) {
        if (radio.seekBar == null) {
            radio.seekBar = (SeekBar) radio.findViewById(R.id.seekbar);
        }
        if (radio.seekBar != null) {
            radio.seekBar.setProgress(0);
        }
        radio.setTimeText("0:00");
    }

    // A missing telephony manager counts as a phone. Only devices reporting PHONE_TYPE_NONE are
    // treated as non-phones, and they cannot set a ringtone.
    private boolean isCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Expands the refresh item's action view when the item exists and clears progressStarted.
    // Without the item, progressStarted is set so onCreateOptionsMenu calls this again once the
    // menu is built.
    private void updateRefreshMenu() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        progressStarted = pending;
    }

    // Collapses the action view if the item exists and always clears the pending flag, so a later
    // menu build does not expand it again.
    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStarted = false;
    }

    // Acts only while the service plays our playlist. The title is taken from the service only
    // when the cached title view is null, which is why playTrack and onStop clear it. Removing the
    // updater before posting it keeps a single once-a-second chain running.
    private void updatePlaybackUi() {
        if (audioService != null && isPlaybackActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    // Publishes the current playlist in the manager's static slot and asks the manager to save it
    // to this screen's file. Success comes back as PLAYLIST_SAVED.
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio78593.PlaylistManager.action.SAVE", null, this,
            Radio78593_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio78593_playlist.json");
        Radio78593_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    // Reconciles a freshly loaded playlist with the service. If the service holds our previous
    // list, only the playback state is copied. If it holds a list matching the new one, the
    // current index is recovered from the service's index when that entry is still the service's
    // current item, otherwise by finding the item and then its uri in the new list. A list
    // matching neither returns early; in every other case the new list is handed to the service.
    static void restorePlaylistState(Radio78593 radio, Playlist playlist) {
        if (radio.audioService != null && playlist != null) {
            Playlist current = radio.audioService.getPlaylist();
            if (current != null) {
                // Playlist.prepare() runs before the first matches call.
                Playlist.prepare();
                if (!current.matches((Object) radio.playlist)) {
                    if (!current.matches(playlist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), radio.audioService.getCurrentItem())) {
                        AudioItem item = radio.audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid for the new list, such as -1 when the item is
                    // gone, leaves the list's own current index unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playbackState = radio.audioService.getState();
            }
            radio.audioService.setPlaylist(playlist);
            radio.audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
        }
    }

    // Play hands our playlist to the service and starts it at the playlist's current index, or at
    // 0 without a playlist. Pause and stop send the service its own actions. These buttons do
    // nothing while the service is not connected.
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio78593");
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
                // When the service plays our list, it moves to the previous track itself.
                // Otherwise only our list's index moves and the rows are redrawn, with no playback
                // change.
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the effective mode from
                // getPlaylistMode, with a toast naming the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on)
                    );
                } else {
                    setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off)
                    );
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or a null
                // mode counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song)
                        );
                        break;

                    case ONE_TRACK:
                        setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs)
                        );
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off)
                        );
                        break;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative positions are ignored before any playback or analytics call.
        if (index < 0) return;

        playTrack(index);

        buildEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio78593");
    }

    // The item id is the track index that onCreateTrackMenu used when adding the entry, and the
    // group id selects the action. Groups 1 to 4 and 6 come from that menu; groups 11 to 19 are
    // handled here too. An id of -1 and unknown groups go to the superclass.
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Group 6 only records the item and shows the progress dialog. onPrepareDialog then starts
        // the fetch for pendingItem.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem track = playlist.getItem(itemId);
                if (track != null) {
                    track.type.isLiveStream();
                    pendingItem = track;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            // Each sound kind first checks whether system settings may be written. If not, the
            // write-settings screen is requested; if so, it goes straight to the
            // storage-permission step with kind 1, 2 or 3.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                    return true;
                }
                // With the flag off, this break still reaches the final return true, so the item
                // counts as handled.
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                    return true;
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                    return true;
                }
                break;

            case 4:
                // The share text falls back to "listening to" with the app name when the built
                // text is empty. A missing track or playlist shows an error toast, and nothing is
                // shared.
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            String text = buildNowPlayingText(track);
                            String shareText = text.length() == 0
                                ? getString(R.string.listening_to, AppNames.getName(this, accentColor)) : text;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            case 11:
                // Download the track and play it once it is cached
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Each PendingIntent here takes its own code from IdGenerator.next().
                        // With flags 0, a PendingIntent whose code and intent match an existing
                        // one comes back carrying the existing extras, such as another track
                        // index.
                        int requestCode = IdGenerator.next();
                        // The play intent carries the track index, player type, playlist id, the
                        // manager's action prefix and, if present, the title. The cache service
                        // fires it once the download completes.
                        Playlist list = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.mivorio.dev288282.app408032.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
                        if (list != null) {
                            playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio78593_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev288282.app408032.extra.TITLE", title);
                        }
                        // A playlist-load request for this screen's file travels inside the play
                        // intent as a second PendingIntent with its own request code.
                        Intent loadIntent = Radio78593_PlaylistManager.createLoadIntent(this, "Radio78593_playlist.json");
                        playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent == null) {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service takes the download and the play PendingIntent
                        // directly. Otherwise the same request goes out as a DOWNLOAD action
                        // intent carrying AUTOPLAY and AUTOPLAY_INTENT.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(track.uri, false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY_INTENT",
                                playPendingIntent);
                            startService(downloadIntent);
                        }
                        buildEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio78593");
                    }
                }
                break;

            case 12:
                // Download only
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // A bound cache service starts the download directly. Otherwise a DOWNLOAD
                        // intent with AUTOPLAY false is sent.
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", track.uri);
                        downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; without it, the item falls to the
                // final return true.
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
                break;

            case 14:
            // Groups 14 and 15 both play the track and log the same analytics event.
            case 15:
                playTrack(itemId);
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio78593");
                return true;

            case 16:
                // Pause and stop (group 17) act only when the item is the current track of the
                // playlist the service is playing. For any other row, nothing is sent.
                if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            case 18:
                // Resets a track's stored progress to 0. For the track the service is playing,
                // playback is stopped first. Rows are redrawn only if something changed and the
                // adapter exists.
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
                        audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 19:
                // Delete the cached file
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        // A bound cache service deletes the file directly. Otherwise a DELETE
                        // intent carrying the uri is sent.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(track.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", track.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    // The order matters: the controls stub is inflated before the buttons are looked up, the list
    // is set up before any refreshList, and saved state is restored before the playlist path is
    // chosen. A fresh start reads the autoplay extra. The playlist then comes from a manager that
    // is already running, from a background load, or is built at once from resources.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio78593_activity_title);

        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID, the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The audio_main layout must contain this RecyclerView. Several later paths call
        // recyclerView.getAdapter() without a null check.
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppNames.getDefaultId(this);
        }

        boolean gettingTrackInfo;
        // A restored dialog or pending fetch sets gettingTrackInfo, which later forces a max age
        // of 0 on the playlist load. A restored status text is put back in the title at once.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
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
            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        // Did we get here as the result of a notification?
        Intent intent = getIntent();
        // Read only on a fresh start, so a rotation does not repeat the autoplay request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // If the manager is already loading or expanding, no new request is sent. A fresh start
        // recomputes whether the list is expandable, and a running expansion expands the refresh
        // action view again.
        boolean isPlaylistManagerRunning = Radio78593_PlaylistManager.isLoadingOrExpanding(this);
        if (isPlaylistManagerRunning) {
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(
                        this,
                        R.array.Radio78593_track_types,
                        R.array.Radio78593_track_files
                    );
                needRefresh = playlistExpandable;
            }
            if (Radio78593_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        } else {
            playlistExpandable =
                Playlist.isExpandable(
                    this,
                    R.array.Radio78593_track_types,
                    R.array.Radio78593_track_files
                );
            if (playlistExpandable) {
                needRefresh = true;
                // Normally a one-day max age. With a track-info dialog open or pending, 0 is
                // passed instead.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // Create and display a playlist.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio78593/radio_playlist_408032_288282_78593";
                builder = builder.withResources(
                    this,
                    R.array.Radio78593_track_files,
                    R.array.Radio78593_track_titles,
                    R.array.Radio78593_track_descriptions,
                    R.array.Radio78593_track_types
                );
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshList();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the color from the toolbar theme.
        applyThemeColors(-1);
    }

    // Managed dialogs are built here once per id until removeDialog discards them. The info
    // dialog's view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState, and OK
    // or cancel clears showingTrackInfo.
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int i) {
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

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog
                        // only when a task is running.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced into the toolbar with its icon, or removed from the menu when
        // shareMenuVisible is false.
        if (shareMenuVisible) {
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
        // The refresh item is kept only for expandable playlists. A pending progressStarted is
        // replayed now that the item exists.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStarted) {
                updateRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Uses the superclass's three-argument overload with the inflater and true.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The fetch is cancelled and the ticker stopped so neither touches the activity after it
        // is destroyed.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        if (ticker != null) {
            ticker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode repeat;
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                // This item always shows the no_current_track toast.
                Toast.makeText(this,
                    R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position and playback state are saved before the rebuild so
                // refreshList can restore them.
                savePlaybackState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio78593");
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share: {
                // Prefers the service's now-playing text unless it is empty or equals no_track,
                // and appends the uri of a remote item. Without a service track, the playlist's
                // current item is used, and an empty result falls back to the app name.
                String playingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        playingText = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (playingText.length() > 0) {
                            playingText += " ";
                        }
                        playingText += item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    playingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (playingText.length() == 0) {
                    playingText = getString(R.string.listening_to, AppNames.getName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, playingText);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                // Both shuffle items leave handled false, so after the mode is set the item is
                // also passed to the superclass.
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause so refreshList can scroll back to it later.
        savePlaybackState();
        retainedInstance = false;
    }

    // For the info dialog, each of the five sections (title, artist, album, year, statistics,
    // description) is shown or hidden from the stored fields, with the title falling back to
    // track_has_no_title. For the progress dialog, the fetch for pendingItem starts here, so
    // showing that dialog is what triggers the request.
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                        ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the description text has been laid
                        // out. Otherwise the restored offset could exceed the content height at
                        // that moment.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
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
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }

            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // See if we have a pending request
            final AudioItem item = pendingItem;
            // With nothing pending, for example after an earlier removal, the progress dialog
            // removes itself through a posted call once it has been shown.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                return;
            }

            // Start the info request for this item
            if (item.type.isLiveStream()) {
                if (isBadHtmlChanged(item.uri)) {
                    pendingItem = item;
                    StreamInfoTask2 streamTask = new StreamInfoTask2(
                        new StreamInfoTask2.LoadListener() {
                            @Override
                            public void onLoaded(StreamInfo streamInfo) {
                                showTrackInfo(item, streamInfo);
                            }
                        });
                    infoTask = streamTask;
                    streamTask.execute(item.uri);
                } else {
                    showTrackInfo(item, StreamInfo.empty());
                }
                return;
            }

            pendingItem = item;
            // Non-stream items are read for file tags. A null result still shows the dialog with
            // title and description through showTrackInfo.
            TrackInfoCallback listener = new TrackInfoCallback() {
                @Override
                public void onTrackInfo(TrackInfo trackInfo) {
                    if (trackInfo == null) {
                        showTrackInfo(item, StreamInfo.empty());
                        return;
                    }
                    // The file's tags fill artist, album and year.
                    infoTask = null;
                    pendingItem = null;
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                    trackInfoArtist = trackInfo.artist;
                    trackInfoAlbum = trackInfo.album;
                    trackInfoYear = trackInfo.year;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            };
            // Asset items are opened through the AssetManager, other items by uri through
            // StreamInfoTask.
            if (item.isAsset()) {
                infoTask = new AssetInfoTask(listener);
                try {
                    String folder = playlist != null ? playlist.folder : null;
                    // The asset path is prefixed with the playlist folder. Folder "radio" and uri
                    // "a.mp3" give "radio/a.mp3", while a null or empty folder leaves the uri
                    // alone.
                    String fileName = folder == null || "".equals(folder) ?
                        item.uri
                        : folder + "/" + item.uri;
                    AssetFileDescriptor assetFd = getAssets().openFd(fileName);
                    ((AssetInfoTask) infoTask).execute(assetFd);
                } catch (IOException e) {
                    // When the asset cannot be opened, the request is dropped and the progress
                    // dialog removed, so no info dialog appears.
                    e.printStackTrace();

                    infoTask = null;
                    pendingItem = null;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
            } else {
                StreamInfoTask mediaTask = new StreamInfoTask(listener);
                infoTask = mediaTask;
                mediaTask.execute(item.uri);
            }
        }
    }

    // Adds entries only for a valid index. Each entry's item id is the track index, which
    // onContextItemSelected reads back. The ringtone entry also requires the device to report a
    // phone type.
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && isCellularPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    // Request codes 1 to 3 are the ringtone kinds from setRingtoneWithPermission, and
    // pendingRequestType supplies the track index. The pending state is cleared after every
    // result, including a denial and codes passed to the superclass.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {
        switch (requestCode) {
            case 1: {
                if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResult);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    // For expandable playlists only, the manager's last status decides the next step: EXPANDED
    // expands again, SAVED reloads with a one-day max age, and any other status starts nothing.
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio78593_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // The scroll offset is read live from the dialog's scroll view only while the dialog is shown.
    // Otherwise the last stored value is not written.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStarted);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    // Binds the audio service with a START action intent unless a bind is bound or requested, then
    // registers the three local receivers, each once per start. onStop unregisters them and resets
    // them to null. The final updatePlaybackUi covers a service that was already connected.
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev288282.app408032.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev288282.app408032.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev288282.app408032.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.mivorio.dev288282.app408032.Radio78593.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev288282.app408032.Radio78593.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev288282.app408032.Radio78593.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev288282.app408032.Radio78593.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev288282.app408032.Radio78593.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    }

    // Saves the playlist unless the manager is already saving or expanding, then cancels the sync
    // task, unbinds, unregisters the receivers and stops the time updater. The cached title view
    // and seek bar are dropped, and the refresh action view is collapsed.
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio78593_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // A null title view makes the next updatePlaybackUi read the title from the service again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshMenu();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int themeColor) {
        // A primary color of -1 leaves the controls background alone; the theme color is applied
        // in both cases.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            final LinearLayout audioControls = (LinearLayout) findViewById(R.id.music_controls);
            if (audioControls != null) {
                audioControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // -1 means the color is taken from the toolbar theme's text color. If the theme attribute is
    // missing, the previous themeColor stays. tintedColor becomes the theme's accent color,
    // falling back to themeColor, and play, pause, stop, title and time are tinted with
    // themeColor.
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor =
                    ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(
                            this,
                            toolbarTheme
                        )
                    );
                this.themeColor = themeColor;
            }
        } else {
            this.themeColor = themeColor;
        }
        tintedColor = this.themeColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintedColor = ThemeUtils.getAccentColor(
                ThemeUtils.getThemedContext(
                    this,
                    toolbarTheme
                ),
                this.themeColor
            );
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // Before API 23 there is no runtime check, so writing settings counts as allowed.
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    // Refuses when external storage is not mounted, the index is invalid, the item is a live
    // stream, or a ringtone is asked for on a device without a phone type. Each case shows a
    // toast. Otherwise SetRingtoneService gets the item, the playlist folder and the
    // RingtoneManager type.
    private void setRingtoneOfType(int trackIndex, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem sound = null;
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                sound = playlist.getItem(trackIndex);
            }
            if (sound != null) {
                if (sound.type.isLiveStream()) {
                    Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                        Toast.LENGTH_LONG).show();
                    return;
                }

                if (!isCellularPhone()) {
                    if (type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_ITEM", sound);
                intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this,
                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    // The type parameter is reused to hold the string resource id. Any value other than the three
    // RingtoneManager types throws IllegalArgumentException.
    private String ringtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                type = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                type = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                type = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(type);
    }

    // Returns "radio_event": the prefix "Radio" lower-cased plus "_event".
    private static String buildEventName() {
        String prefix = "Radio";
        return prefix.toLowerCase() + "_event";
    }

    // Reconciles cache records with the playlist and the service in the background and returns
    // whether anything changed. The radio field must be assigned before execute, because
    // doInBackground reads it without a check. The loops stop early once the task is cancelled.
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Radio78593 radio;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean changed = false;
            if (radio.playlist != null && radio.audioCacheService != null) {
                // downloadOnCellular holds NetworkState.isConnected(), and it gates starting
                // downloads for queued items.
                boolean wifi = NetworkState.isWifi();
                boolean downloadOnCellular = NetworkState.isConnected();
                if (radio.audioService != null) {
                    // Get the equivalent item in this playlist
                    boolean samePlaylist = radio.playlist.matches(radio.audioService.getPlaylist());
                    // For a different service playlist, the empty item makes sameTrack false for
                    // every row.
                    AudioItem serviceItem = samePlaylist
                        ? radio.audioService.getCurrentItem()
                        : AudioItem.empty();
                    int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameTrack = item.isSameAs(serviceItem);

                            if (radio.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                                // A downloaded flag survives only when on Wi-Fi and the cached
                                // file exists. In any other case the flag is cleared.
                                if (cacheItem.downloaded) {
                                    if (!(wifi && isFileCached(radio, cacheItem.fileName))) {
                                        radio.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifi && isFileCached(radio, cacheItem.fileName)) {
                                        radio.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloadable, non-stream items start downloading when
                                // connected. Otherwise a playing or streaming state on any track
                                // but the service's current one is reset to STOPPED.
                                if (downloadOnCellular && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && (!samePlaylist || !sameTrack)) {
                                    // Only the current track may stay in a playing/streaming state
                                    radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // If this is the current track, update its state
                            if (samePlaylist && sameTrack) {
                                CacheItem.CacheState newState;
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current track that is neither playing nor paused keeps its
                                    // state, and the loop moves on to the next item.
                                    if (!radio.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                radio.audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flag and DOWNLOADED state are
                    // reconciled. The changed flag is set whenever a record is altered.
                    int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (radio.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (wifi && isFileCached(radio, cacheItem.fileName)) {
                                        continue;
                                    }
                                    radio.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifi && isFileCached(radio, cacheItem.fileName)) {
                                        radio.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The boxed result is unboxed by onPostExecute, which redraws the list only when the
            // task was not cancelled and something changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed) {
                    // On the main thread, refresh the list
                    if (radio.recyclerView != null) {
                        RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    // The argument is a cache file name, despite its name. Returns false for a null or empty name
    // or an unbound cache service, otherwise whether the file at the service's cached path exists.
    static boolean isFileCached(Radio78593 radio, String uri) {
        boolean isCached = false;
        if (radio.audioCacheService != null && uri != null && uri.length() > 0) {
            isCached = new File(radio.audioCacheService.getCachedPath(uri)).exists();
        }
        return isCached;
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

    // Ignores every broadcast unless the service plays our playlist. STATE_CHANGED updates
    // controls, ticker and title, and then the list rows. POSITION_CHANGED updates time and bar,
    // NOW_PLAYING_TEXT_CHANGED updates the title, and ERROR puts the message in the title.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaybackActive()) {
                return;
            }
            if ("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.STATE");
                intent.getIntExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState constant; valueOf throws for
                // null or any other text.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows Pause early, stops blinking and resets bar and time before
                    // the new track's position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        stopTicker(Radio78593.this);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar(Radio78593.this);
                        updateControls(false);
                        stopTicker(Radio78593.this);
                        // A stop blanks the title unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updateControls(true);
                        stopTicker(Radio78593.this);
                        break;

                    // A pause shows Play and starts the blinking time.
                    case Paused:
                        updateControls(false);
                        startTicker(Radio78593.this);
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setTimeText(TimeFormatter.format(progress));
                    return;
                }
                int progress = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(progress));
                return;
            }
            // An empty or missing text becomes no_track. A non-empty text is blanked while the
            // service is stopped, unless the title already reads no_track.
            if ("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED is matched by the filter, but only ERROR changes the screen here; a
            // non-null message replaces the title.
            if (!"com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED".equals(action)
                && "com.mivorio.dev288282.app408032.broadcast.ERROR".equals(action)) {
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

    // Handles the playlist manager's results. LOADED and EXPANDED adopt the playlist from the
    // static slot and reconcile it with the service, NOT_LOADED starts an expansion, and an ERROR
    // status collapses the refresh action view only for ERROR_EXPANDING.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev288282.app408032.Radio78593.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Did we have a service active but not part of this playlist?
                boolean serviceIsOurs = audioService != null
                    && (
                    audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist)
                );
                // Repeat is reset to OFF, while shuffle is read before the swap, so the previous
                // list's mode carries over.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Radio78593_PlaylistManager.getLoadedPlaylist();

                if (loaded != null) {
                    playlist = loaded;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The state is restored before the list is redrawn so the row for the
                    // service's track shows as current, and the result is then saved to this
                    // screen's file.
                    restorePlaylistState(Radio78593.this, playlist);
                    refreshList();
                    savePlaylist();
                    if (serviceIsOurs) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    }

                    updatePlaybackUi();
                    // A loaded list that matches a paused service restarts the blinking time.
                    if (audioService != null && isPlaybackActive() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTicker(Radio78593.this);
                    }
                }

            } else if ("com.mivorio.dev288282.app408032.Radio78593.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
                // With nothing saved, or a saved list the manager would not return, the playlist
                // is rebuilt from resources.
                expandPlaylist();

            } else if ("com.mivorio.dev288282.app408032.Radio78593.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
                // Did we have a service active but not part of this playlist?
                boolean serviceIsOurs = audioService != null
                    && (
                    audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist)
                );
                // Same adoption as for LOADED, without a save here, because the expand request
                // already asked for SAVE_AFTER_EXPANDING.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Radio78593_PlaylistManager.getLoadedPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    restorePlaylistState(Radio78593.this, playlist);
                    refreshList();
                    if (serviceIsOurs) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    }
                }

                // Runs whether or not a playlist came back, so the refresh action view never stays
                // expanded after an expansion ends.
                hideRefreshMenu();

            } else if ("com.mivorio.dev288282.app408032.Radio78593.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)) {
                // Nothing to do once the playlist is saved

            } else if ("com.mivorio.dev288282.app408032.Radio78593.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must be a PlaylistStatus constant name for valueOf.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

}
