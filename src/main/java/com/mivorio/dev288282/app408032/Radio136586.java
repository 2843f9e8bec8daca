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

/**
 * Radio screen. It shows the playlist and drives AudioService with play, pause and stop intents.
 * It loads and saves the playlist through Radio136586_PlaylistManager, and handles per-track menus
 * for sounds, sharing and track info.
 */
public class Radio136586
    extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackMenuListener
{
    private static boolean initialized = true;

    private static MivorioActivity.ParentChecker sharedHelper = new MivorioActivity.ParentChecker();

    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    private LinearLayoutManager layoutManager;

    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton, stopButton;

    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    protected RecyclerView recyclerView;
    private Playlist playlist;
    private MenuItem refreshItem;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean cacheBound;
    private PlayerType playbackType = PlayerType.STREAM;
    private View trackInfoView;
    boolean showingTrackInfo;
    /**
     * A themeStyle of -1 means not yet resolved; onCreate fills it in once.
     */
    int trackInfoScrollY, themeStyle = -1;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
            trackInfoDescription;
    private String statusText;
    /**
     * The track whose info lookup is in progress. It is saved and restored across recreation.
     */
    AudioItem pendingTrack;
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last stream whose query failed. That stream is not queried again until some query
     * succeeds.
     */
    volatile String lastBadHtml;
    /**
     * A value of -1 in either field means no sound request is pending. Both fields are always set
     * together and cleared together.
     */
    private int pendingRequestCode = -1, pendingPermissionIndex = -1;
    private Toast toast = null;
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_SOUND_PERMISSION = 2;
    private static final int REQUEST_ALARM_SOUND_PERMISSION = 3;
    /**
     * This is the request code for the system write-settings screen. Its result comes back through
     * onActivityResult, while codes 1 to 3 come back through onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    private int toolbarColor, toolbarTextColor = 0xDFFFFFFF, toolbarTextColorAlt = 0xDFFFFFFF;
    private CacheLoader serviceTask;
    private boolean playlistExpandable,
            autoPlayPending,
            retainingInstance,
            startProgressPending,
            needRefreshAction,
            ringtoneAllowed = false,
            notificationAllowed = false,
            alarmAllowed = false,
            shareAllowed = true,
            shareVisible = true,
            blinkVisible = false;
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, where -1 means none. It is used once and
     * then reset.
     */
    private int autoPlayTrack = -1;
    private static final int MENU_GETTING_TRACK_INFO_DIALOG = 3;
    private static final int MENU_TRACK_INFO_DIALOG = 2;
    private ServiceConnection playlistServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Update the views
            isTimeShown();
            updateNowPlaying();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Make sure the player is initialized with the current playlist, etc.
            if (playlist != null && audioService != null) {
                // When the service already holds a non-empty list that matches this screen's list,
                // that instance is adopted, so the rows show the service's own current track and
                // state. An empty or missing service list gets this screen's list instead.
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.matches(currentPlaylist)) {
                        playlist = currentPlaylist;
                        // The same value 3 goes in the PLAYER_TYPE extra of the play intents this
                        // screen sends.
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        audioService.setAutoStart(isCachingSupported());
                        isCachingSupported();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    audioService.setAutoStart(isCachingSupported());
                }
                isCachingSupported();

                // Now, if we were receiving the autoPlayTrack intent extra item
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes here; audioService itself is cleared in onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadFile("Radio136586_cache.dat");
            isCachingSupported();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            serviceTask = null;
            isCachingSupported();
        }
    };
    // Toggles the time text on and off while playback is paused
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                // The flag flips after each tick, so the text alternates between shown and hidden.
                // stopBlinking forces it back to visible.
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and elapsed time once a second. It re-posts itself only while the
     * service reports playing, so the loop ends by itself on pause or stop; updateNowPlaying
     * starts it again.
     */
    private Runnable progressRunner = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                int position;
                String timeText;

                if (seekBar != null) {
                    position = audioService.getPosition();
                    // A position of -1 means the service has no position yet, and the time then
                    // reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                        setTimeText(timeText);
                    } else {
                        seekBar.setProgress(position);
                        timeText = "0:00";
                        setTimeText(timeText);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunner, 1000);
                    }
                    return;
                }

                isTimeShown();
                position = audioService.getPosition();
                if (position != -1) {
                    timeText = TimeFormatter.format(position);
                    setTimeText(timeText);
                } else {
                    timeText = "0:00";
                    setTimeText(timeText);
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressRunner, 1000);
                }
            }
        }
    };

    private static boolean isSeekBarShown() {
        return false;
    }

    private static boolean isTimeShown() {
        return true;
    }

    private static boolean isNowPlayingShown() {
        return true;
    }

    private static boolean isCachingSupported() {
        return false;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio136586_activity_title);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                // Back from the system write-settings screen, the request that sent the user there
                // is replayed, now going through the storage permission check.
                if (pendingRequestCode != -1 && pendingPermissionIndex != -1) {
                    requestRingtoneSet(pendingRequestCode, pendingPermissionIndex);
                }
            } else {
                // Writing is still not allowed, so the pending request is dropped.
                pendingRequestCode = -1;
                pendingPermissionIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // The runtime check for writing system settings exists only from Android 6.0 (API 23);
        // earlier versions report true here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Checks the external storage permission, asking for it if needed, and then sets the
     * selected track as ringtone, notification or alarm sound.
     */
    private void requestRingtoneSet(int requestCode, int ringtoneIndex) {
        // These are stored before anything else. When the permission has to be requested, the
        // grant arrives in onRequestPermissionsResult, which reads pendingPermissionIndex to know
        // which track to use.
        pendingRequestCode = requestCode;
        pendingPermissionIndex = ringtoneIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // An explanation is shown first when the system asks for one. Only the positive button
            // goes on to the real permission request; any other button, or cancelling, drops the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionAlert(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio136586.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPermissionIndex = -1;
                            }
                        });
                return;
            }
            // No explanation is needed, so the permission is asked for directly. The result comes
            // back in onRequestPermissionsResult under this request code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        // The request code also selects the sound type: 1 is ringtone, 2 is notification, 3 is
        // alarm. Any other code does nothing but still clears the pending pair.
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION:
                setAsRingtone(ringtoneIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION_SOUND_PERMISSION:
                setAsRingtone(ringtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM_SOUND_PERMISSION:
                setAsRingtone(ringtoneIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingPermissionIndex = -1;
    }

    private void requestWriteSettingsPermission(int requestCode, int ringtoneIndex) {
        pendingRequestCode = requestCode;
        pendingPermissionIndex = ringtoneIndex;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionAlert(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens the write-settings page for this app's own package. The
                                // answer comes back in onActivityResult under
                                // REQUEST_WRITE_SETTINGS_PERMISSION.
                                intent.setData(Uri.parse("package:com.mivorio.dev288282.app408032"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionIndex = -1;
                    }
                });
    }

    private void showPermissionAlert(String message, DialogInterface.OnClickListener positiveClickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, positiveClickListener)
            .setNegativeButton(android.R.string.cancel, positiveClickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio136586");
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        // Nothing is added for a missing playlist or an out-of-range position.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group ids choose the action in onContextItemSelected, and the item id carries
                // the playlist position: 6 is track info, 1 ringtone, 2 notification, 3 alarm, 4
                // share.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone is offered only on devices with a phone radio. Notification and alarm
            // sounds have no such requirement.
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
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Responds to clicks on the player controls.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Set this so it knows we got this playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio136586.this, audioService.getClass());
                    // Play starts at the list's current track, or at track 0 when there is no
                    // playlist.
                    playIntent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio136586");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio136586.this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio136586.this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it is on this playlist. Otherwise
                // only this screen's cursor moves, and the rows are redrawn to show it.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Radio136586.this, audioService.getClass());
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
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, Radio136586.this, audioService.getClass());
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
                if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                switch ((playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : getDefaultRepeatMode()) {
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
    }

    /**
     * Responds to the release of the context menu (long-press menu), handling the options
     * for ringtone, notification, alarm, share and track info.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position set in onCreateTrackMenu. An id of -1 marks an item
        // that is not a track, and it goes to the superclass.
        int pos = item.getItemId();

        if (pos != -1) {
            int group = item.getGroupId();
            // Group 6 (track info) is handled at the end; every other group goes through the
            // switch.
            if (group != 6) {
                Intent shareIntent = null;
                boolean handled = false;

                menuGroups:
                switch (group) {
                    // Ringtone
                    case 1:
                        // The ability to write system settings is checked first. The storage
                        // permission is checked afterwards, in requestRingtoneSet, either directly
                        // or after the user returns from the settings screen.
                        if (ringtoneAllowed) {
                            if (canWriteSettings()) {
                                requestRingtoneSet(REQUEST_RINGTONE_PERMISSION, pos);
                            } else {
                                requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, pos);
                            }
                        }
                        break;
                    // Notification sound
                    case 2:
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                requestRingtoneSet(REQUEST_NOTIFICATION_SOUND_PERMISSION, pos);
                            } else {
                                requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND_PERMISSION, pos);
                            }
                        }
                        break;
                    // Alarm sound
                    case 3:
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                requestRingtoneSet(REQUEST_ALARM_SOUND_PERMISSION, pos);
                            } else {
                                requestWriteSettingsPermission(REQUEST_ALARM_SOUND_PERMISSION, pos);
                            }
                        }
                        break;
                    // Share
                    case 4:
                        if (shareAllowed) {
                            if (playlist != null) {
                                AudioItem touchedItem = playlist.getItem(pos);
                                if (touchedItem != null) {
                                    String nowPlaying = getNowPlayingText(touchedItem);
                                    if (nowPlaying.length() == 0) {
                                        String name = AppNames.getName(this, themeStyle);
                                        nowPlaying = getString(R.string.listening_to, name);
                                    }
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        break;

                    default:
                        switch (group) {
                            // Download and play
                            case 11:
                                if (playlist != null) {
                                    AudioItem track = playlist.getItem(pos);
                                    // Live streams and items that cannot be downloaded are never
                                    // queued.
                                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                        // Each PendingIntent gets its own request code. Extras are
                                        // not part of intent equality, so with flags 0 a second
                                        // play intent for another track under a reused code would
                                        // return the earlier one with its old TRACK_INDEX.
                                        int playIntentRequestCode = IdGenerator.next();

                                        Playlist currentPlaylist = playlist;
                                        String title = track.title;
                                        Intent playIntent = new Intent("com.mivorio.dev288282.app408032.audio.action.PLAY", null, Radio136586.this, AudioService.class);
                                        playIntent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", pos);
                                        playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_MANAGER_PREFIX", Radio136586_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.mivorio.dev288282.app408032.extra.TITLE", title);
                                        }
                                        // The play intent carries a pending intent that loads this
                                        // screen's playlist file, along with the playlist id and
                                        // the manager prefix.
                                        Intent playlistLoadIntent = Radio136586_PlaylistManager.createLoadIntent(this, "Radio136586_playlist.json");
                                        playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                                        PendingIntent pendingIntent = PendingIntent.getService(this, playIntentRequestCode, playIntent, 0);
                                        if (pendingIntent != null) {
                                            // With the cache service bound, the download is queued
                                            // directly. Otherwise the same request goes by intent
                                            // to AudioCacheService, with the play intent attached
                                            // as AUTOPLAY_INTENT.
                                            if (audioCacheService != null) {
                                                audioCacheService.enqueueDownload(track.uri, false, true, pendingIntent);
                                                break;
                                            }
                                            Intent intent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", track.uri);
                                            intent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", true);
                                            intent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY_INTENT", pendingIntent);
                                            startService(intent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break menuGroups;

                            // Download
                            case 12:
                                if (playlist != null) {
                                    AudioItem track = playlist.getItem(pos);
                                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                        if (audioCacheService != null) {
                                            audioCacheService.download(track.uri);
                                            return true;
                                        }
                                        Intent intent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", track.uri);
                                        intent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", false);
                                        startService(intent);
                                        return true;
                                    }
                                }
                                break menuGroups;

                            // Cancel download
                            case 13:
                                // Cancelling needs the bound cache service; there is no intent
                                // fallback here.
                                if (playlist != null && audioCacheService != null) {
                                    AudioItem track = playlist.getItem(pos);
                                    if (track != null) {
                                        audioCacheService.cancelDownload(track.uri);
                                        return true;
                                    }
                                }
                                break menuGroups;

                            // Play
                            case 14:
                            case 15:
                                playTrack(pos);
                                break;

                            // Pause
                            case 16:
                                // Pause and stop act only on a playable track of the list the
                                // service is playing.
                                if (audioService != null && playlist != null
                                        && playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(pos)) {
                                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                                    audioService.setAutoStart(false);

                                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio136586.this, audioService.getClass());
                                    startService(pauseIntent);
                                    return true;
                                }
                                break menuGroups;

                            // Stop
                            case 17:
                                if (audioService != null && playlist != null
                                        && playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(pos)) {
                                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                                    audioService.setAutoStart(false);

                                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio136586.this, audioService.getClass());
                                    startService(stopIntent);
                                    return true;
                                }
                                break menuGroups;

                            // Reset progress
                            case 18:
                                if (audioService != null && playlist != null) {
                                    // Playback is reset only when the service is on this list and
                                    // the track is playable. Whenever the cache service is bound,
                                    // the cached progress is set to 0 either way.
                                    boolean playable = playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(pos);
                                    if (playable) {
                                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                                        audioService.setAutoStart(false);

                                        audioService.stopPlayback();

                                        // Set the progress in the cache
                                        if (audioCacheService != null) {
                                            audioCacheService.setProgress2(playlist.getUri(pos), 0);
                                        }

                                        handled = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.setProgress2(playlist.getUri(pos), 0);
                                        handled = true;
                                    }

                                    if (handled) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            // Without an adapter this falls through to break
                                            // menuGroups, which still returns true.
                                            return true;
                                        }
                                    }
                                }
                                break menuGroups;

                            // Delete cached file
                            case 19:
                                if (playlist != null) {
                                    AudioItem track = playlist.getItem(pos);
                                    if (track != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteCached(track.uri);
                                            return true;
                                        }
                                        Intent intent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", track.uri);
                                        startService(intent);
                                        return true;
                                    }
                                }
                                break menuGroups;

                            default:
                                return super.onContextItemSelected(item);
                        }
                        // Only a plain break out of the inner switch reaches this point (cases 11,
                        // 14 and 15), so only those log the play event. Every break menuGroups
                        // jumps past it to the return true at the end of the method.
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio136586");
                        return true;
                }
            } else if (playlist != null) {
                // Get track info
                AudioItem track = playlist.getItem(pos);
                if (track != null) {
                    track.type.isLiveStream();
                    // pendingTrack must be set before showDialog, because onPrepareDialog reads it
                    // to choose which lookup to run.
                    pendingTrack = track;
                    showDialog(MENU_GETTING_TRACK_INFO_DIALOG);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds "title (album, artist, year)", leaving out empty parts, then appends the URI when the
     * item allows sharing it. Example: title "Song", no album, artist "Band", year "1999" gives
     * "Song (Band, 1999)". With no title, the URI is used alone whatever shouldShareUri says. The
     * result is always wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            text = item.title;
            boolean showAlbum = item.album != null && item.album.length() > 0;
            boolean showArtist = item.artist != null && item.artist.length() > 0;
            boolean showYear = item.year != null && item.year.length() > 0;
            if (showAlbum || showArtist || showYear) {
                text += " (";
                if (showAlbum) {
                    text += item.album;
                    if (showArtist) {
                        text += ", " + item.artist;
                    }
                    if (showYear) {
                        text += ", " + item.year;
                    }
                } else if (showArtist) {
                    text += item.artist;
                    if (showYear) {
                        text += ", " + item.year;
                    }
                } else if (showYear) {
                    text += item.year;
                }
                text += ")";
            }

            if (item.isRemote()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            text = item.uri;
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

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
        return sharedHelper.isReachable(this, "material");
    }

    private SharedPreferences getPrefs() {
        // One preferences file under an AudioActivity name holds PLAYLIST_MODE and REPEAT_MODE.
        // The list position and current track go instead to this activity's own getPreferences
        // file.
        return getSharedPreferences("com.mivorio.dev288282.app408032.AudioActivity", 0);
    }

    private Playlist.ShuffleMode getPlaylistOrder() {
        Playlist.ShuffleMode playOrder = null;

        if (playOrder == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            playOrder = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return playOrder;
    }

    /**
     * Sets the shuffle mode of the playlists and stores it in the preferences.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The service may hold a different Playlist instance from this screen, so both lists are
        // updated.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist serviceList;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        } else {
            serviceList = null;
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the change synchronously on this thread.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode of the player and the playlist and stores it in the preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One Toast is reused, so quick repeated taps replace its text instead of queueing one toast
     * per tap.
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

    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Does nothing unless the service is on this playlist.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is set only when trackTitleView is null. playTrack and onStop clear
                // that field to force a refresh here, and setTrackTitle looks the view up again.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seekPosition = audioService.getPosition();
                setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");

                // The progress loop is started only while playing, since it stops itself
                // otherwise.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Start the timer
                    timeCurrentView.removeCallbacks(progressRunner);
                    timeCurrentView.postDelayed(progressRunner, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Before the options menu exists there is no item to animate. The request is remembered in
     * startProgressPending and replayed by onCreateOptionsMenu.
     */
    private void updateRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // This is cleared even when there is no menu item, so a start that was still pending is
        // cancelled too.
        startProgressPending = false;
    }

    private void startBlinking() {
        if (blinkRunner != null) {
            blinkRunner.start();
        }
    }

    private void stopBlinking() {
        // Visibility is forced back on because the blink may have stopped on its hidden phase.
        if (blinkRunner != null && timeCurrentView != null) {
            blinkRunner.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The lookup is cancelled and dropped together with pendingTrack, so no lookup is left
        // tied to this activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        if (blinkRunner != null) {
            blinkRunner.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        retainingInstance = false;
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio136586.PlaylistManager.action.SAVE", null,
                this, Radio136586_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio136586_playlist.json");
        // The playlist goes to the manager through the static setCurrentPlaylist, not through the
        // intent, so it has to be set before the service is started.
        Radio136586_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void savePlaybackPosition() {
        if (layoutManager != null) {
            // This is the first fully visible row. It is NO_POSITION (-1) when no row is fully
            // visible, and is then stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            // These are per-activity preferences, read back by refreshList under listIndex.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefEditor = prefs.edit();
                if (prefEditor != null) {
                    prefEditor.putInt("listIndex", position);

                    if (playlist != null) {
                        prefEditor.putString("playerState", playlist.playbackState.name());
                        prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefEditor.commit();
                }
            }
        }
    }

    /**
     * Sets up the player controls and the list, restores the saved state and loads the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio136586_activity_title);

        ViewStub musicStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, which lets the inflated layout keep the id it declares.
            musicStub.setInflatedId(-1);
            View inflated = musicStub.inflate();
            if (inflated == null) {
                musicStub.setVisibility(View.GONE);
            }
        }

        // Get our ImageButton views and set the click listeners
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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeStyle == -1) {
            themeStyle = AppNames.getDefaultId(this);
        }

        boolean delayLoading;
        if (savedInstanceState != null) {
            // If a track-info dialog was showing, or a lookup was in progress, when the state was
            // saved, the load below asks for a max age of 0 instead of one day.
            delayLoading = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = delayLoading;
            // The key is spelled LastBad7Html here and in onSaveInstanceState; the two must stay
            // the same.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                delayLoading = true;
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

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            delayLoading = false;
        }

        // First check for a pending action intent that came in.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the manager is already loading, no second load is started; PlaylistManagerReceiver
        // picks up its result.
        if (!Radio136586_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio136586_track_types, R.array.Radio136586_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAge;
                if (showingTrackInfo || delayLoading) {
                    maxAge = 0;
                } else {
                    // One day is 24 × 60 × 60 × 1000 = 86,400,000 ms.
                    maxAge = 86400000L;
                }
                startPlaylistLoad(maxAge);
            } else {
                // A list that cannot be expanded is built here from the resource arrays and shown
                // at once, without the playlist manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio136586/radio_playlist_408032_288282_136586";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio136586_track_files,
                        R.array.Radio136586_track_titles,
                        R.array.Radio136586_track_descriptions,
                        R.array.Radio136586_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistOrder();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // Without saved state these flags were never restored, so they are worked out again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio136586_track_types, R.array.Radio136586_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion that is still running keeps the refresh spinner going across
            // recreation.
            if (Radio136586_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ( (WindowManager) getSystemService(Context.WINDOW_SERVICE) )
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means the text colour is taken from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void loadPlaylistFromResources() {
        // Ask the playlist manager to expand the resource playlist and save it afterwards
        Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio136586.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio136586_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio136586/radio_playlist_408032_288282_136586";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The built playlist goes to the manager through the static setter, while the resource
        // array ids travel in the intent.
        Radio136586_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID", R.array.Radio136586_track_files);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio136586_track_titles);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio136586_track_descriptions);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio136586_track_types);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio136586_playlist.json");
        // The manager saves after expanding, which is why the PLAYLIST_EXPANDED handler does not
        // call savePlaylist.
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // This starts the spinner. PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        updateRefreshItem();
    }

    /**
     * maxAge is in milliseconds and is passed to the manager as MAX_AGE_MILLISECS. Callers pass 0
     * or one day (86,400,000).
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio136586.PlaylistManager.action.LOAD", null,
                this, Radio136586_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio136586_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Sets up or updates the list adapter, restores the list position and handles a pending
     * auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // Set up the recyclerView
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio136586));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Here we set the position in the list from SharedPreferences
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 when nothing was saved.
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            boolean matches;
            if (autoPlayTrack >= 0) {
                matches = playlist.matches(audioService.getPlaylist());
                if (audioService.hasTrack() || audioService.isPaused() && !matches || audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                }
                // autoPlayTrack is cleared after one attempt, whether or not the track played.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                matches = playlist.matches(audioService.getPlaylist());
                if (audioService.hasTrack() || audioService.isPaused() && !matches) {
                    playTrack(0);
                }
            } else {
                // With nothing to auto-play, the method ends here.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Moves this playlist's cursor to index. When the adapter has an item there and the service
     * object exists, it hands the list to the service and asks it to play that index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", index);
            startService(playIntent);
            // This is cleared so that updateNowPlaying sets the title of the new track.
            trackTitleView = null;
            if (!serviceBound) {
                // serviceStarting keeps onStart from binding a second time before the connection
                // arrives. The title update then happens in onServiceConnected instead of below.
                serviceStarting = true;
                bindService(playIntent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the current track position of
     * the service's playlist when it is the same list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // A service list that is neither the new list itself nor a match of it belongs to
                // another screen. It is left untouched and the new list is not handed over.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept while it still points at the item actually
                    // playing. Otherwise the playing item is searched in the new list, first as an
                    // item, then by its URI.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // When nothing is found (-1), the new list keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so the rows can show it.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        // The keys written here must match the reads in onCreate.
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the dialog is up; otherwise onCreate reads the
        // default of 0.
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // The item is kept so the refresh spinner can be started later. A start requested
            // before the menu existed is replayed now.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                updateRefreshItem();
            }
        } else {
            refreshItem = null;
            // Refresh only applies to an expandable playlist.
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackPosition();
                loadPlaylistFromResources();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio136586");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }

                // Falls back to the app name when nothing is known about the track.
                if (text.length() == 0) {
                    String name = AppNames.getName(this, themeStyle);
                    text = getString(R.string.listening_to, name);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio136586.this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case MENU_TRACK_INFO_DIALOG:
                // Each section is hidden, together with its heading and divider, when its text is
                // empty, so the dialog shows only fields that have values.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }

                    View artistTitleText = trackInfoView.findViewById(R.id.artist_heading);
                    View artistTitleLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistTitleText != null) {
                            artistTitleText.setVisibility(View.VISIBLE);
                        }
                        if (artistTitleLine != null) {
                            artistTitleLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistTitleText != null) {
                            artistTitleText.setVisibility(View.GONE);
                        }
                        if (artistTitleLine != null) {
                            artistTitleLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumTitleText = trackInfoView.findViewById(R.id.album_heading);
                    View albumTitleLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumTitleText != null) {
                            albumTitleText.setVisibility(View.VISIBLE);
                        }
                        if (albumTitleLine != null) {
                            albumTitleLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumTitleText != null) {
                            albumTitleText.setVisibility(View.GONE);
                        }
                        if (albumTitleLine != null) {
                            albumTitleLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearTitleText = trackInfoView.findViewById(R.id.year_heading);
                    View yearTitleLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearTitleText != null) {
                            yearTitleText.setVisibility(View.VISIBLE);
                        }
                        if (yearTitleLine != null) {
                            yearTitleLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearTitleText != null) {
                            yearTitleText.setVisibility(View.GONE);
                        }
                        if (yearTitleLine != null) {
                            yearTitleLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastTitleText = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastTitleLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastTitleText != null) {
                            shoutcastTitleText.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTitleLine != null) {
                            shoutcastTitleLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastTitleText != null) {
                            shoutcastTitleText.setVisibility(View.GONE);
                        }
                        if (shoutcastTitleLine != null) {
                            shoutcastTitleLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descTitleText = trackInfoView.findViewById(R.id.description_heading);
                    View descTitleLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descTitleText != null) {
                            descTitleText.setVisibility(View.VISIBLE);
                        }
                        if (descTitleLine != null) {
                            descTitleLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the text is laid out.
                                // ScrollView clamps scrollTo to the current content height, so an
                                // earlier call would be cut short.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descTitleText != null) {
                            descTitleText.setVisibility(View.GONE);
                        }
                        if (descTitleLine != null) {
                            descTitleLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }

                    return;
                }
                break;
            case MENU_GETTING_TRACK_INFO_DIALOG: {
                AudioItem item = pendingTrack;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Skip the stream status query for a stream that failed before
                        if (isDifferentTrack(item.uri)) {
                            pendingTrack = item;
                            TrackLoadListener listener = new TrackLoadListener(this, item);
                            StreamInfoTask2 task = new StreamInfoTask2(listener);
                            trackInfoTask = task;
                            task.execute(new String[] {item.uri});
                        } else {
                            // For the same stream that failed last time, or a null URI, the dialog
                            // opens with the item's own data and no query is made.
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingTrack = item;
                        TrackInfoListener listener = new TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset paths are taken relative to the playlist's asset folder
                                // when it has one. For example, folder "radio" and uri "a.mp3"
                                // give "radio/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[] {descriptor});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;
                                // The error dialog is posted instead of shown from inside
                                // onPrepareDialog, which is still preparing the progress dialog.
                                if (handler != null) {
                                    handler.post(new TrackErrorRunnable(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[] {item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new NoTrackRunnable(this));
                    }
                }

                break;
            }
            default:
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case MENU_GETTING_TRACK_INFO_DIALOG:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        // Cancelling the progress dialog stops the lookup and removes the dialog,
                        // so the next request builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(MENU_GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return dialog;
            case MENU_TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di, int which) {
                                // The flag is cleared on close so the dialog is not brought back
                                // after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION:
                // An empty grantResults array means the request was interrupted, so it counts as
                // refused.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SOUND_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared for every code, granted or not, so a later request starts
        // fresh.
        pendingRequestCode = -1;
        pendingPermissionIndex = -1;
    }

    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Binds to the audio service and registers the broadcast receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playbackType = PodcastPreferences.getPlayerType(this);

        // Binding happens once; serviceStarting blocks a second bind until onStop resets it.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent playIntent = new Intent("com.mivorio.dev288282.app408032.audio.action.START", null, Radio136586.this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
            bindService(playIntent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start and removed in onStop. The null checks keep a
        // repeated onStart from registering it twice.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app408032.Radio136586.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio136586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio136586.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio136586.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio136586.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the controls up to date with anything that happened while stopped, if the service
        // is already bound.
        updateNowPlaying();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // An expanded list is expanded again from resources. A saved one is loaded with a max age
        // of one day (86,400,000 ms).
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Radio136586_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                loadPlaylistFromResources();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The save is skipped while the manager is already saving, so two saves do not run at
        // once.
        if (playlistExpandable && !Radio136586_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(playlistServiceConnection);
            serviceBound = false;
            serviceStarting = false;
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
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunner);
        }
        // These views are looked up again after a restart instead of being kept.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setAsRingtone(int position, int type) {
        String state = Environment.getExternalStorageState();

        // The sound file needs mounted external storage. Live streams are refused, and a ringtone
        // needs a phone radio, while notification and alarm sounds do not.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(Radio136586.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasTelephony() {
        TelephonyManager phone = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // Without a TelephonyManager the device is treated as having telephony; only
        // PHONE_TYPE_NONE counts as no phone.
        return phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types used in this class are accepted.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    @Override
    protected void onToolbarSwatchReady(int iconColor, int textColor) {
        // -1 means there is no swatch colour, so the controls bar keeps its background.
        if (iconColor != -1) {
            toolbarColor = iconColor;

            LinearLayout mediaBar = (LinearLayout) findViewById(R.id.music_controls);
            if (mediaBar != null) {
                mediaBar.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    private void applyToolbarTheme(int textColor) {
        if (textColor == -1) {
            int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleId));
            }
        } else {
            toolbarTextColor = textColor;
        }

        toolbarTextColorAlt = toolbarTextColor;
        int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            toolbarTextColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, styleId), toolbarTextColor);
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

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarTextColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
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
            String action = intent.getAction();
            if ("com.mivorio.dev288282.app408032.Radio136586.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This compares against the playlist held before this broadcast, so it must run
                // before playlist is replaced below.
                boolean matches = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    matches = true;
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

                // The manager hands the loaded list over through its static current playlist.
                Playlist currentPlaylist = Radio136586_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    // A freshly loaded list is written back at once. The expanded branch below
                    // skips this because the EXPAND request already asks the manager to save after
                    // expanding.
                    savePlaylist();

                    if (matches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    }

                    // Update the views
                    isSeekBarShown();
                    isTimeShown();
                    updateNowPlaying();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCachingSupported();
                }
            } else if ("com.mivorio.dev288282.app408032.Radio136586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                loadPlaylistFromResources();
            } else if ("com.mivorio.dev288282.app408032.Radio136586.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean matches = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    matches = true;
                }

                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

                Playlist currentPlaylist = Radio136586_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    if (matches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    }
                    isCachingSupported();
                }
                // The spinner is stopped even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev288282.app408032.Radio136586.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev288282.app408032.Radio136586.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStringValue = intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS");
                if (statusStringValue != null) {
                    // valueOf throws IllegalArgumentException for a status name it does not know.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStringValue);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingSupported();
        }
    }

    /**
     * Receives messages from the AudioService service when the state changes.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about a playlist other than this screen's are ignored, so they do not
            // touch these controls.
            boolean matchesPlayingList = isPlayingThisPlaylist();
            if (!matchesPlayingList) {
                return;
            }

            if ("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.STATE");
                intent.getIntExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; valueOf throws on null or on an
                // unknown name.
                AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(stateName);
                switch (audioState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared on stop, except when it already shows the no_track
                        // placeholder.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        isSeekBarShown();
                        isTimeShown();
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // Every state change redraws the rows.
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED".equals(action)) {
                int position;
                String timeText;
                if (seekBar != null) {
                    position = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    timeText = TimeFormatter.format(position);
                    setTimeText(timeText);
                } else {
                    isTimeShown();
                    position = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
                    timeText = TimeFormatter.format(position);
                    setTimeText(timeText);
                }
            } else if ("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingShown();
                String text = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. While the service is stopped, other
                // text is blanked instead, unless the title already shows the placeholder.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev288282.app408032.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void updatePlayPauseButtons(boolean playing) {
        if (playing) {
            // A playing state counts only when the service is on this playlist. Exactly one of the
            // play and pause buttons is visible.
            playing = isPlayingThisPlaylist();
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Synchronizes the current cache state with the displayed item states.
     * It does so by checking each item in the displayed list.
     */
    final class CacheSyncTask extends AsyncTask<Object,Object,Boolean> {
        /**
         * This must be set before execute, because doInBackground reads this activity's fields off
         * the main thread.
         */
        Radio136586 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean connected = NetworkState.isConnected();

                if (activity.audioService != null) {
                    boolean matchesPlayingList = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (matchesPlayingList) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int totalCount = activity.playlist.size();
                    // Cancellation is checked before each item, so a cancelled pass stops early.
                    for (int i = 0; i < totalCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.downloaded) {
                                    boolean cached = isCachedFile(activity, cacheItem.fileName);
                                    if (!cached) {
                                        activity.audioCacheService.setDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = isCachedFile(activity, cacheItem.fileName);
                                    if (cached) {
                                        activity.audioCacheService.setDownloaded(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Queued downloads are retried while connected. A PLAYING or
                                // STREAMING mark on any item other than the service's current one
                                // is set to STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    // Retry a queued download while connected
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!matchesPlayingList || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Mirror the state of the audio service for the current item
                            if (matchesPlayingList && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    // When the service is neither playing nor paused, the status
                                    // is left as it is and changed is not set.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // There is no audio service, so we can just do a quick check
                    int totalCount = activity.playlist.size();
                    for (int i = 0; i < totalCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.audioCacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.downloaded) {
                                    boolean cached = isCachedFile(activity, cacheItem.fileName);
                                    if (cached) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean cached = isCachedFile(activity, cacheItem.fileName);
                                    if (cached) {
                                        activity.audioCacheService.setDownloaded(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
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
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // The rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Returns false for a null or empty path, or when the cache service is gone.
     */
    private static boolean isCachedFile(Radio136586 activity, String localPath) {
        return activity.audioCacheService != null && localPath != null && localPath.length() > 0
                && new File(activity.audioCacheService.getCachedPath(localPath)).exists();
    }

    /**
     * Receives the result of an asset or non-stream lookup. The task references are dropped at
     * once, and the dialog work is posted to the main thread through the activity's handler.
     */
    final class TrackInfoListener implements TrackInfoCallback {
        AudioItem item;
        Radio136586 activity;

        public TrackInfoListener(Radio136586 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /** The tag task gives null when the file could not be read. */
        @Override
        public void onTrackInfo(TrackInfo info) {
            if (info != null) {
                trackInfoTaskComplete(info.title, info.album, info.artist, info.year);
            } else {
                trackInfoTaskFailed();
            }
        }

        public void trackInfoTaskComplete(final String title, final String album, final String artist, final String year) {
            activity.trackInfoTask = null;
            activity.pendingTrack = null;
            if (activity.handler != null) {
                activity.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        activity.removeDialog(MENU_GETTING_TRACK_INFO_DIALOG);
                        // Falls back to the item's title when the lookup gave none.
                        activity.trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                        activity.trackInfoAlbum = album;
                        activity.trackInfoArtist = artist;
                        activity.trackInfoYear = year;
                        // Empty stream text hides the stream section in onPrepareDialog.
                        activity.trackInfoShoutcast = "";
                        activity.trackInfoDescription = item.description;
                        activity.trackInfoScrollY = 0;
                        activity.showingTrackInfo = true;
                        activity.showDialog(MENU_TRACK_INFO_DIALOG);
                    }
                });
            }
        }

        public void trackInfoTaskFailed() {
            activity.trackInfoTask = null;
            activity.pendingTrack = null;
            if (activity.handler != null) {
                activity.handler.post(new TrackErrorRunnable(activity, item));
            }
        }
    }

    /**
     * Returns true only for a non-null name that differs from the last stream that failed. A null
     * name therefore counts as not different, and its query is skipped.
     */
    private boolean isDifferentTrack(String filename) {
        boolean differentTrack = false;
        if (filename != null) {
            differentTrack = !filename.equals(lastBadHtml);
        }
        return differentTrack;
    }

    private void showTrackInfo(final AudioItem item, final StreamInfo result) {
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(MENU_GETTING_TRACK_INFO_DIALOG);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(MENU_TRACK_INFO_DIALOG);
                    isDifferentTrack(item.uri);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, StreamInfo result) {
        String shoutcastText;
        // Example: item title "Station" with current song "Song" gives "Station", two line
        // separators, then "Song"; with no current song the title is used alone. A stream status
        // of 0 is shown as offline, and anything else as online.
        if (result != null && result != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = (result.getSongTitle().length() > 0)
                    ? item.title + lineSeparator + lineSeparator + result.getSongTitle()
                    : item.title;
            shoutcastText = getString(result.status != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator + getString(R.string.metadata_current_listeners,
                        Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))
                    + lineSeparator + getString(R.string.metadata_peak_listeners,
                        Integer.valueOf(result.peakListeners))
                    + lineSeparator + getString(R.string.metadata_max_listeners,
                        Integer.valueOf(result.maxListeners))
                    + lineSeparator + getString(R.string.metadata_bitrate,
                        Integer.valueOf(result.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are cleared so values from an earlier track are not shown.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * After a failed lookup, shows the info dialog with only the item's own title and description.
     */
    final class TrackErrorRunnable implements Runnable {
        AudioItem item;
        Radio136586 activity;

        public TrackErrorRunnable(Radio136586 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            activity.removeDialog(MENU_GETTING_TRACK_INFO_DIALOG);
            activity.setTrackInfo(item, StreamInfo.empty());
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(MENU_TRACK_INFO_DIALOG);
        }
    }

    final class NoTrackRunnable implements Runnable {
        Radio136586 activity;

        public NoTrackRunnable(Radio136586 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.removeDialog(MENU_GETTING_TRACK_INFO_DIALOG);
            Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    final class TrackLoadListener implements StreamInfoTask2.LoadListener {
        AudioItem item;
        Radio136586 activity;

        public TrackLoadListener(Radio136586 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /** A failed lookup reports onError first; the empty result that follows it is not shown again. */
        @Override
        public void onLoaded(StreamInfo result) {
            if (result != StreamInfo.empty()) {
                loadTaskComplete(result);
            }
        }

        @Override
        public void onError(String url, int code) {
            loadTaskFailed(url);
        }

        public void loadTaskComplete(StreamInfo result) {
            // A successful query clears the failure mark, so the next lookup of any stream runs.
            activity.lastBadHtml = null;
            activity.showTrackInfo(item, result);
        }

        public void loadTaskFailed(String url) {
            // Remember the stream so it is not queried again
            activity.lastBadHtml = url;
            activity.showTrackInfo(item, StreamInfo.empty());
        }
    }
}
