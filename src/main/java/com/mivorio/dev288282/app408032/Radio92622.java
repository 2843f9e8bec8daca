/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * a controls strip, long-press track actions, a track-info dialog and share text. The playlist is
 * either built at once from resource arrays or requested from Radio92622_PlaylistManager, whose
 * load, expand and save results arrive as local broadcasts. Playback state reaches the activity
 * the same way from the service, and the shown playlist is swapped for the service's own instance
 * whenever the two match. onStart binds the service and registers the three receivers; onStop
 * saves state, unbinds and unregisters them, so broadcasts only reach a started activity. Setting
 * a ringtone, notification or alarm sound runs through write-settings and storage permission steps
 * that carry the choice in pendingRingtoneType and pendingItemIndex until setRingtone hands it to
 * SetRingtoneService, while track info is fetched by a background task started from
 * onPrepareDialog.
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

public class Radio92622 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackMenuListener {

    /**
     * Last text given to setTrackTitle. It is saved in the bundle, shown again by onCreate, and
     * compared with the no_track placeholder by the service receiver.
     */
    private String statusText;
    /**
     * A live-stream uri equal to this value gets no stream-info request (see
     * differsFromLastBadHtml). It is kept across recreation, and volatile makes a write from one
     * thread visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * Whether the playlist comes from the manager rather than being built in onCreate. It gates
     * the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Asks for row 0 to be played once both the playlist and the service are ready. It is cleared
     * when the request is served.
     */
    private boolean autoPlayPending;
    /**
     * True after onRetainCustomNonConfigurationInstance, until the next onPause clears it.
     */
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The refresh menu item while the options menu keeps it. It is null before the menu exists or
     * when the refresh action has been removed.
     */
    private MenuItem refreshItem;
    /**
     * Set when a spinner was requested before refreshItem existed, so that onCreateOptionsMenu can
     * start it later. It is saved in the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action. onCreate sets it when the playlist is
     * manager-backed.
     */
    private boolean needRefreshAction;
    private boolean audioCacheBound;
    /**
     * Set only by audioCacheConnection. While it is null, cache actions either fall back to
     * intents sent to AudioCacheService or are skipped.
     */
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistReceiver;

    private static boolean flagEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it.
     */
    private static MivorioActivity.ParentChecker compatChecker =
            new MivorioActivity.ParentChecker();

    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType mediaSourceType =
            PlayerType.STREAM;

    private CacheLoader cacheBinding;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheRefreshTask cacheRefreshTask;

    /**
     * Keys in the activity's own preferences file, written by savePlaybackState. updateList reads
     * PREF_LIST_INDEX back to restore the scroll row.
     */
    private final static String PREF_LIST_INDEX = "listIndex";
    private final static String PREF_CURRENT_TRACK = "currentTrack";
    private final static String PREF_PLAYER_STATE = "playerState";

    private final static String TAG = "Radio92622";

    /**
     * Managed dialog ids for the info dialog and its progress dialog. They are passed to
     * showDialog and removeDialog and are matched in onCreateDialog and onPrepareDialog.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Runtime permission request codes, one per sound type. The same numbers travel as the pending
     * ringtone type and are mapped to RingtoneManager types 1, 2 and 4 before setRingtone runs.
     */
    private final static int REQUEST_RINGTONE_PERMISSION = 1;
    private final static int REQUEST_NOTIFICATION_PERMISSION = 2;
    private final static int REQUEST_ALARM_PERMISSION = 3;

    /**
     * The sound choice that is waiting on a permission step. A value of -1 in both fields means
     * nothing is pending.
     */
    private int pendingItemIndex = -1;
    private int pendingRingtoneType = -1;

    private int toolbarColor;

    /**
     * Bundle keys for the track-info dialog, the status line and the refresh flags.
     * onSaveInstanceState writes them and onCreate reads them.
     */
    private final static String SAVED_INSTANCE_LAST_BAD7_HTML = "LastBad7Html";
    private final static String SAVED_INSTANCE_TRACK_INFO = "ShowingTrackInfo";
    private final static String SAVED_INSTANCE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_INSTANCE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_INSTANCE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_INSTANCE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_INSTANCE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_INSTANCE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_INSTANCE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String SAVED_INSTANCE_TRACK_INFO_TRACK = "GettingTrackInfo";
    private final static String SAVED_INSTANCE_STATUS_TEXT = "StatusText";
    private final static String SAVED_INSTANCE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private final static String SAVED_INSTANCE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private final static String SAVED_INSTANCE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Holds -1 until onCreate replaces it with AppNames.getDefaultId. It is passed to
     * AppNames.getName for the fallback share text.
     */
    int appColor = -1;
    /**
     * Row requested by the launching intent's AutoPlayTrack extra; -1 means none. It is reset once
     * served, whether or not it was actually played.
     */
    private int autoPlayTrack = -1;

    /**
     * Starting value that is kept until applyToolbarTheme resolves a color from the toolbar theme
     * or a swatch.
     */
    private int toolbarTextColorPrimary = -536870913;
    private int toolbarTextColorSecondary = -536870913;

    /**
     * The running info lookup, so that the progress dialog's cancel and onDestroy can stop it. It
     * is null when no lookup is running.
     */
    TrackInfoTask infoTask;
    /**
     * Track whose info is being fetched. It is non-null only between the request and the result,
     * and it is saved so a recreated activity restarts the lookup.
     */
    AudioItem infoTrack;
    /**
     * Vertical offset of the info dialog's scroll view. It is saved across recreation, applied in
     * onPrepareDialog, and reset to 0 for each new lookup.
     */
    int trackInfoScrollY;

    /**
     * Text for the info dialog's sections. It is saved in the bundle so that a restored dialog
     * shows the same content.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    /**
     * True while the info dialog is up. onCreate restores it, and onSaveInstanceState reads the
     * dialog's scroll offset only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog; null until the info dialog has first been built.
     */
    private View trackInfoView;
    /**
     * The list being shown. When it matches the service's list, it is the same instance the
     * service plays. It is replaced on service connection and on manager results.
     */
    private Playlist playlist;
    private AudioService audioService;
    /**
     * serviceBound is set by onServiceConnected. serviceBindRequested covers the gap between
     * bindService and that callback, which stops a second bind.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * A single reusable toast for mode changes, created on first use by showToast.
     */
    private Toast toast = null;
    /**
     * These flags decide which sound and share entries onCreateTrackMenu offers. shareMenuEnabled
     * controls the toolbar share item.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Phase of the blink: whether the next tick shows the time view.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so runnables posted to it run on that thread. The lookup
     * callbacks use it for dialog and toast work.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Positions below zero, such as RecyclerView.NO_POSITION (-1), are ignored. Any other position
     * goes to playTrackAt and is logged as a Play event.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", TAG);
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id names the action (1 ringtone,
     * 2 notification sound, 3 alarm sound, 4 share, 6 track info), and its item id is the row
     * position, which onContextItemSelected reads back as the track index. An index the playlist
     * rejects gets no entries. A null track still gets a generic header and the sound and share
     * entries, but no info entry.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, as judged by hasTelephony.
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio92622_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static ParentChecker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return compatChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the one requestWriteSettingsPermission uses when it opens the system
     * write-settings screen. On return the grant is checked again and resultCode is ignored. If
     * the grant is there and a choice is pending, the flow continues into the storage-permission
     * step; otherwise the pending choice is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes taps on the transport buttons and on the shuffle and repeat indicators. Play, pause
     * and stop are started-service intents built from the bound instance's action strings, so they
     * do nothing until the service has connected.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            // The service takes this playlist before the play intent is sent, so the TRACK_INDEX
            // extra refers to it. With no playlist the index falls back to 0.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                int startIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                serviceIntent.putExtra(
                        "com.mivorio.dev288282.app408032.extra.TRACK_INDEX",
                        startIndex);
                serviceIntent.putExtra(
                        "com.mivorio.dev288282.app408032.extra.PLAYER_TYPE",
                        3);

                startService(serviceIntent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", TAG);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.prev) {
            // When the service is on this playlist, the service moves the track itself. Otherwise
            // only the local current index moves and the list is redrawn, so the next Play starts
            // from the new row. Next does the same with a MANUAL advance.
            if (isCurrentPlaylistPlaying()) {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(serviceIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(serviceIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between two states. Any mode other than SEQUENTIAL counts as on, so
            // a tap then switches to SEQUENTIAL.
            Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
            if (oldShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or mode
            // counts as OFF, so the first tap selects ONE_TRACK and shows its toast.
            Playlist.RepeatMode oldRepeatMode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (oldRepeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * For every group handled here, the item id is the track index and the group id is the action.
     * Each listed group returns true even when its guard skips the work, and unknown groups go to
     * the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // An item id of -1 carries no track index, so it is passed to the base class.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        switch(item.getGroupId()) {
            // Sound groups 1 to 3 pass their group number as the ringtone type. On API 23 and
            // later the write-settings grant comes first, through requestWriteSettingsPermission
            // and onActivityResult, and setRingtoneWithPermission then handles the storage
            // permission. For example, group 2 with write access already granted calls
            // setRingtoneWithPermission(2, id), which ends in setRingtone(id, 2), a notification
            // sound.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                break;
            }

            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                break;
            }

            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                break;
            }

            // Share sends a plain-text ACTION_SEND built by describeTrack for the chosen row,
            // falling back to the app-name text when that is empty. A null playlist or track only
            // shows a toast and starts no activity.
            case 4: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(id);
                        if (track != null) {
                            String text = describeTrack(track);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppNames.getName(this, appColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            // Track info only records the track and opens the progress dialog. The lookup itself
            // starts in onPrepareDialog, which reads infoTrack.
            case 6: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        track.type.isLiveStream();
                        infoTrack = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }

            // Download-then-play skips live streams and tracks that are not downloadable.
            case 11: // Download
            {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Start download here. Play track when downloaded.
                        int playPendingIntentId = IdGenerator.next();

                        Playlist playlistCopy = playlist;
                        String resourceName = track.title;
                        // The play intent that fires after the download carries the track index,
                        // player type 3, this playlist's id, the manager's action prefix and, when
                        // the title is non-empty, the track title as TITLE.
                        Intent playbackIntent = new Intent(
                                "com.mivorio.dev288282.app408032.audio.action.PLAY",
                                null, this,
                                AudioService.class);

                        playbackIntent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX",
                                id);
                        playbackIntent.putExtra(
                                "com.mivorio.dev288282.app408032.extra.PLAYER_TYPE",
                                3);

                        if (playlistCopy != null) {
                            playbackIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_ID",
                                    playlistCopy.id);
                        }

                        playbackIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio92622_PlaylistManager.getActionPrefix());

                        // Use the track title as title
                        if (resourceName != null && !resourceName.isEmpty()) {
                            playbackIntent.putExtra("com.mivorio.dev288282.app408032.extra.TITLE",
                                    resourceName);
                        }

                        // A load intent for the saved playlist file is wrapped in its own
                        // PendingIntent and attached to the play intent as PLAYLIST_LOAD_INTENT.
                        Intent loadPlaylistIntent = Radio92622_PlaylistManager.createLoadIntent(this,
                                "Radio92622_playlist.json");
                        // Each PendingIntent gets a fresh request code from IdGenerator, so each
                        // is a separate PendingIntent rather than a match for an earlier one with
                        // an equal intent.
                        int notifyPendingId = IdGenerator.next();
                        PendingIntent notifyIntent =
                                PendingIntent.getService(
                                        this,
                                        notifyPendingId,
                                        loadPlaylistIntent,
                                        0);
                        playbackIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_LOAD_INTENT",
                                notifyIntent);

                        PendingIntent pendingIntent;
                        pendingIntent = PendingIntent.getService(
                                this,
                                playPendingIntentId,
                                playbackIntent,
                                0);

                        // With the cache service bound, the download is queued on it directly.
                        // Otherwise the same request goes to AudioCacheService as a DOWNLOAD
                        // intent with AUTOPLAY set and the play PendingIntent attached. If
                        // getService yields null, the method returns here with a toast and no
                        // analytics event.
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(
                                        track.uri,
                                        false,
                                        true,
                                        pendingIntent);
                            } else {
                                // Start download
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev288282.app408032.extra.FROM_URI",
                                        track.uri);

                                // Handle play pending intent
                                downloadIntent.putExtra(
                                        "com.mivorio.dev288282.app408032.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev288282.app408032.extra.AUTOPLAY_INTENT",
                                        pendingIntent);

                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                    .show();
                            return true;
                        }

                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", TAG);
                    }
                }
                break;
            }

            // Queues the same kind of download as group 11, but with AUTOPLAY false and no play
            // intent.
            case 12: // Add to downloads
            {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri);
                        } else {
                            // Queue download
                            Intent intent = new Intent(
                                    "com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI",
                                    track.uri);

                            intent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: // Remove from downloads
            {
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            }

            // Groups 14 and 15 both start the chosen row.
            case 14: // Play
            case 15: {
                playTrackAt(id);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", TAG);
                break;
            }

            // Pause and stop act only when the service holds this playlist and the chosen row is
            // its current index. Otherwise the service keeps playing whatever it has.
            case 16: // Pause
            {
                if (audioService != null && playlist != null) {
                    boolean isSelectedTrackPlaying = false;
                    if (playlist.matches(audioService.getPlaylist())) {
                        isSelectedTrackPlaying = playlist.isCurrentIndex(
                                id);
                    }

                    if (isSelectedTrackPlaying) {
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        audioService.setAutoStart(false);

                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            }

            case 17: // Stop
            {
                if (audioService != null && playlist != null) {
                    boolean isSelectedTrackPlaying = false;
                    if (playlist.matches(audioService.getPlaylist())) {
                        isSelectedTrackPlaying = playlist.isCurrentIndex(
                                id);
                    }

                    if (isSelectedTrackPlaying) {
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        audioService.setAutoStart(false);

                        Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            }

            // Removing from the device resets the cached progress for the row's uri to 0 through
            // setProgress2, after first stopping playback if that row is the one playing. The list
            // is redrawn only when something changed, and unless the row was playing that needs
            // the cache service.
            case 18: // Remove from device
            {
                boolean shouldUpdateList = false;
                if (audioService != null && playlist != null) {
                    boolean isSelectedTrackPlaying = false;
                    if (playlist.matches(audioService.getPlaylist())) {
                        isSelectedTrackPlaying = playlist.isCurrentIndex(
                                id);
                    }

                    if (isSelectedTrackPlaying) {
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        audioService.setAutoStart(false);

                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            String uri = playlist.getUri(id);
                            audioCacheService.setProgress2(
                                    uri,
                                    0);
                        }
                        shouldUpdateList = true;
                    } else {
                        if (audioCacheService != null) {
                            String uri = playlist.getUri(id);
                            audioCacheService.setProgress2(
                                    uri,
                                    0);
                            shouldUpdateList = true;
                        }
                    }

                    if (shouldUpdateList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the cached copy, either directly on the bound cache service or through a
            // DELETE intent when it is not bound.
            case 19: // Remove download
            {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(track.uri);
                        } else {
                            Intent deleteCacheIntent = new Intent(
                                    "com.mivorio.dev288282.app408032.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            deleteCacheIntent.putExtra(
                                    "com.mivorio.dev288282.app408032.extra.FROM_URI",
                                    track.uri);

                            startService(deleteCacheIntent);
                        }
                    }
                }
                break;
            }

            default: // Unknown menu group
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the controls and the list, restores dialog and status state, and then either builds
     * the playlist directly or asks the playlist manager for it. The manager's answer arrives
     * later through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio92622_activity_title);

        // The stub is replaced by radio_controls. NO_ID lets the inflated root keep the id from
        // its own layout, and if inflation yields nothing the stub is hidden.
        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.radio_controls);
            musicStub.setInflatedId(View.NO_ID);
            if (musicStub.inflate() == null) {
                musicStub.setVisibility(View.GONE);
            }
        }

        // A button that was already looked up is kept, and each one found routes its clicks to
        // onClick.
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

        // The layout must contain R.id.recycler, because it is used without a null check here and
        // in later methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // Only the initial -1 is replaced; any other value is kept.
        if (appColor == -1) {
            appColor = AppNames.getDefaultId(this);
        }

        // gettingTrackInfo ends up true when the info dialog was showing, or when a saved
        // infoTrack shows a lookup was still running. In either case the playlist max age below
        // drops to 0.
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean(
                    SAVED_INSTANCE_TRACK_INFO);
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString(
                    SAVED_INSTANCE_LAST_BAD7_HTML);
            infoTrack = (AudioItem) savedInstanceState.getParcelable(
                    SAVED_INSTANCE_TRACK_INFO_TRACK);
            if (infoTrack != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(
                    SAVED_INSTANCE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(
                    SAVED_INSTANCE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(
                    SAVED_INSTANCE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(
                    SAVED_INSTANCE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(
                    SAVED_INSTANCE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(
                    SAVED_INSTANCE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(
                    SAVED_INSTANCE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(
                    SAVED_INSTANCE_STATUS_TEXT);
            // A saved status line is shown again at once, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(
                    SAVED_INSTANCE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(
                    SAVED_INSTANCE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(
                    SAVED_INSTANCE_PLAYLIST_IS_EXPANDABLE);
        } else {
            gettingTrackInfo = false;
        }

        Intent startIntent = getIntent();
        // AutoPlayTrack is read only on a fresh start, so recreating the activity after a rotation
        // does not restart that track.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra(
                    "AutoPlayTrack",
                    -1);
            startIntent.getBooleanExtra(
                    "fromNotification",
                    false);
        }

        // autoPlayPending starts false; only updateList and the service connection consume it.
        autoPlayPending = false;

        // If playlist manager was destroyed while loading or expanding, no
        // notifications will be sent when playlist is finished so we need to
        // resume update as appropriate here.
        if (!Radio92622_PlaylistManager.isLoadingOrExpanding(this)) {
            // Playlist.isExpandable decides from the track-type and file arrays whether the
            // manager path is used. On that path loadPlaylist receives a one-day limit,
            // 24*60*60*1000 = 86,400,000 ms, or 0 when an info dialog is being restored.
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Radio92622_track_types,
                            R.array.Radio92622_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(
                        (!showingTrackInfo && !gettingTrackInfo) ? 24*60*60*1000L
                                : 0L);
            } else {
                // Otherwise the playlist is built synchronously from the file, title, description
                // and type arrays, with repeat OFF and the current shuffle mode, and shown at
                // once.
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.path = "Radio92622/radio_playlist_408032_288282_92622";
                Playlist.PlaylistExpander trackBuilder = playlistBuilder.withResources(
                        this,
                        R.array.Radio92622_track_files,
                        R.array.Radio92622_track_titles,
                        R.array.Radio92622_track_descriptions,
                        R.array.Radio92622_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();

                playlist = trackBuilder.build();
                updateList();
            }
        } else {
            // The manager is already busy. On a fresh start only the flags are worked out again,
            // because a recreated activity has already restored them from the bundle. The spinner
            // restarts while an expansion runs, and the result broadcast finishes the job.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Radio92622_track_types,
                                R.array.Radio92622_track_files);

                needRefreshAction = playlistExpandable;
            }
            if (Radio92622_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, ll);

        WindowManager windowManager = (WindowManager) getSystemService(
                Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // Left at -1 when no default display is returned.
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take the text color from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * The managed-dialog API builds each id once and calls onPrepareDialog on every showDialog, so
     * content that changes is filled there, not here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing either way clears showingTrackInfo, so
                                // onSaveInstanceState no longer asks for the dialog to come back.
                                Radio92622.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Radio92622.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running lookup and removes the dialog so the next request
                // builds a fresh one. With no task running, the cancel only dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            infoTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With sharing on, the share item is forced into the toolbar with its icon; otherwise it
        // is removed.
        if (shareMenuEnabled) {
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

        // refreshItem is set only when the refresh action is kept. A spinner requested before the
        // menu existed (startProgressWhenReady) starts here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Ends with the base class's three-argument overload, passing the inflater and true.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Loads the banner again into the content ad container after the base class handles the
     * delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, ll);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the lookup keeps its callback from opening dialogs on a destroyed activity.
        // The service reference is dropped so nothing here reaches the service afterwards.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        infoTrack = null;

        if (blinkController != null) {
            blinkController.stop();
        }

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled starts true. Cases that set it false, and unknown ids, are offered to the base
        // class, and any item the base class accepts counts as handled.
        boolean handled = true;

        switch (item.getItemId()) {
            // The repeat items need a playlist. Menu changes pass no text, so no toast appears.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newMode, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode newMode =
                            Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newMode, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newMode, null);
                } else {
                    handled = false;
                }
                break;
            }

            // The shuffle items change the mode and still pass the item on to the base class.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newMode, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newMode, null);
                handled = false;
                break;
            }

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                break;

            // The scroll position and playback state are saved before the manager is asked to
            // expand the playlist again.
            case R.id.refresh:
                savePlaybackState();
                refreshPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", TAG);
                break;

            case R.id.stop: {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }

            // The share text comes first from the service: its now-playing text, unless empty or
            // the no_track placeholder, wrapped in listening_to, followed by the uri of a remote
            // current item. Without a service track, the playlist's current item is described
            // instead. An empty result falls back to listening_to with AppNames.getName, for
            // example when there is neither a service track nor a playlist.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0 && !track.equals(
                            getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, track);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentTrack.uri;
                    }
                } else {
                    if (playlist != null) {
                        int playlistIndex = playlist.getCurrentIndex();
                        if (playlistIndex != -1) {
                            AudioItem track = playlist.getCurrentItem();
                            text = describeTrack(track);
                        }
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppNames.getName(this, appColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }

            default:
                handled = false;
                break;
        }

        if (!handled && super.onOptionsItemSelected(item)) {
            handled = true;
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // State is saved on every pause so that updateList can restore the scroll row even after
        // the process ends.
        savePlaybackState();

        configRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // The fields are filled only while showingTrackInfo is set and the view exists. An
            // empty title falls back to the track_has_no_title text.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(
                        R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(
                                getString(R.string.track_has_no_title));
                    }
                }

                // Each optional section (artist, album, year, trackInfoShoutcast, description)
                // shows its heading, line and text only when its value is non-empty. Otherwise all
                // three are hidden.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                                R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out. Scrolling at once would be limited by the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // A null infoTrack ends with a posted error toast and no lookup.
            final AudioItem trackToUse = infoTrack;
            if (trackToUse == null) {
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Radio92622.this,
                                    R.string.error_getting_track_info,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
                return;
            }

            // For a live stream whose URI equals lastBadHtml, no request is made and the dialog
            // shows the title only, using StreamInfo.empty().
            if (trackToUse.type.isLiveStream()) {
                if (differsFromLastBadHtml(trackToUse.uri)) {
                    // The task is kept in infoTask so that the progress dialog's cancel and
                    // onDestroy can stop it.
                    infoTrack = trackToUse;
                    StreamInfoTask2.LoadListener listener =
                            new StreamInfoTask2.LoadListener() {
                                @Override
                                public void onLoaded(
                                        StreamInfo streamInfo) {
                                    showTrackInfo(trackToUse, streamInfo);
                                }
                            };
                    StreamInfoTask2 streamInfoTask = new StreamInfoTask2(listener);
                    infoTask = streamInfoTask;
                    streamInfoTask.execute(new String[]{trackToUse.uri});
                } else {
                    showTrackInfo(trackToUse, StreamInfo.empty());
                }
            } else {
                infoTrack = trackToUse;
                // Non-live tracks read tags. A null result shows the title-only dialog through
                // showTrackInfo. A result fills artist, album and year from the tags, clears the
                // lookup state and opens the dialog directly.
                TrackInfoCallback listener =
                        new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(
                                    TrackInfo trackInfo) {
                                if (trackInfo == null) {
                                    showTrackInfo(trackToUse, StreamInfo.empty());
                                    return;
                                }
                                // A file's tags fill artist, album and year.
                                infoTask = null;
                                infoTrack = null;
                                Radio92622.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                trackInfoTitle = trackToUse.title;
                                trackInfoShoutcast = "";
                                trackInfoArtist = trackInfo.artist;
                                trackInfoAlbum = trackInfo.album;
                                trackInfoYear = trackInfo.year;
                                trackInfoDescription = trackToUse.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                Radio92622.this.showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                // Packaged assets are read through a file descriptor from the asset manager. Any
                // other track goes to StreamInfoTask by uri.
                if (trackToUse.isAsset()) {
                    AssetInfoTask assetInfoTask =
                            new AssetInfoTask(listener);
                    infoTask = assetInfoTask;
                    try {
                        // Asset paths are relative to the playlist's audio folder when one is set;
                        // for example, folder "audio" and uri "a.mp3" give "audio/a.mp3".
                        String path = trackToUse.uri;
                        String assetFolder = playlist != null ? playlist.folder : null;
                        if (assetFolder != null && !"".equals(assetFolder)) {
                            path = assetFolder + "/" + path;
                        }
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        infoTask = null;
                        infoTrack = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Radio92622.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    Toast.makeText(Radio92622.this,
                                            R.string.error_getting_track_info,
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                } else {
                    StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                    infoTask = streamInfoTask;
                    streamInfoTask.execute(new String[]{trackToUse.uri});
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes here are the ringtone types that setRingtoneWithPermission used: 1, 2 and
     * 3. A grant maps them to RingtoneManager types 1 (ringtone), 2 (notification) and 4 (alarm)
     * for setRingtone, while a denial or an empty result does nothing. The pending choice is
     * cleared after every result, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION: // Ringtone
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, 1);
                }
                break;

            case REQUEST_NOTIFICATION_PERMISSION: // Notification
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, 2);
                }
                break;

            case REQUEST_ALARM_PERMISSION: // Alarm
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(
                        requestCode,
                        permissions,
                        grantResults);
        }

        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only a manager-backed playlist is synchronised again. A stored status of EXPANDED
        // triggers a new expansion, SAVED triggers a reload with the one-day limit, and any other
        // status leaves the list as it is.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio92622_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24*60*60*1000L);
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
        // Marks that the instance is being retained across a configuration change; onPause resets
        // the flag.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // infoTrack is saved only while a lookup is running, and onCreate treats its presence as a
        // sign that the progress dialog was up.
        if (infoTrack != null) {
            outState.putParcelable(SAVED_INSTANCE_TRACK_INFO_TRACK,
                    infoTrack);
        }

        outState.putString(SAVED_INSTANCE_LAST_BAD7_HTML,
                lastBadHtml);

        outState.putBoolean(SAVED_INSTANCE_TRACK_INFO,
                showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing. Otherwise no
        // offset is saved, and it restores as 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt(SAVED_INSTANCE_TRACK_INFO_SCROLL_Y,
                        trackInfoScrollY);
            }
        }
        outState.putString(SAVED_INSTANCE_TRACK_INFO_TITLE,
                trackInfoTitle);
        outState.putString(SAVED_INSTANCE_TRACK_INFO_ALBUM,
                trackInfoAlbum);
        outState.putString(SAVED_INSTANCE_TRACK_INFO_ARTIST,
                trackInfoArtist);
        outState.putString(SAVED_INSTANCE_TRACK_INFO_YEAR,
                trackInfoYear);
        outState.putString(SAVED_INSTANCE_TRACK_INFO_SHOUTCAST,
                trackInfoShoutcast);
        outState.putString(SAVED_INSTANCE_TRACK_INFO_DESCRIPTION,
                trackInfoDescription);

        outState.putBoolean(
                SAVED_INSTANCE_START_PROGRESS_WHEN_ACTION_READY,
                startProgressWhenReady);
        outState.putBoolean(SAVED_INSTANCE_NEED_REFRESH_ACTION,
                needRefreshAction);
        outState.putBoolean(SAVED_INSTANCE_PLAYLIST_IS_EXPANDABLE,
                playlistExpandable);
        outState.putString(SAVED_INSTANCE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // mediaSourceType is read again from preferences on each start.
        mediaSourceType = PodcastPreferences.getPlayerType(this);

        // Binds at most once per start/stop cycle. serviceBindRequested covers the gap before
        // onServiceConnected sets serviceBound, and onStop clears both flags.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev288282.app408032.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra(
                    "com.mivorio.dev288282.app408032.extra.PLAYER_TYPE",
                    3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // nulls the field, so each start registers a fresh one. All three use
        // LocalBroadcastManager, so only broadcasts sent through it inside this app arrive.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev288282.app408032.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app408032.Radio92622.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio92622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio92622.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio92622.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio92622.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls now if a service reference is left from an earlier start. On a
        // first start this waits for onServiceConnected.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A manager-backed playlist is saved unless the manager is already saving or expanding, in
        // which case this save is skipped.
        if (playlistExpandable) {
            if (!Radio92622_PlaylistManager.isSavingOrExpanding(
                    this)) {
                savePlaylist();
            }
        }

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Unbinding resets both binding flags so that the next onStart binds again. audioService
        // itself is kept.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Removes any pending progress ticks posted on the time view.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // Dropping the cached title view makes the next updatePlaybackUi write the service's
        // now-playing text again. The seek bar is looked up again when resetProgress runs.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Called from the lookup callbacks. The dialog work is posted to mainHandler so it runs on the
     * activity's thread. Without stream info only the title is shown. With it, the song title
     * follows after two line separators: "Jazz" and "Tune" give "Jazz", a blank line, then "Tune".
     * A status block follows: status 0 means offline and any other value online, then listener
     * counts and bitrate. That block goes to trackInfoShoutcast, and artist, album and year are
     * cleared.
     */
    private void showTrackInfo(final AudioItem track, final StreamInfo streamInfo) {
        infoTask = null;
        infoTrack = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    String description;

                    Radio92622.this.removeDialog(
                            DIALOG_GETTING_TRACK_INFO);

                    if (streamInfo == null ||
                            streamInfo == StreamInfo.empty()) {
                        trackInfoTitle = track.title;
                        description = "";
                    } else {
                        String crlf = System.getProperty("line.separator");
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle =
                                    track.title + crlf + crlf +
                                            streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle =
                                    track.title;
                        }

                        description =
                                getString((streamInfo.status == 0) ? R.string.metadata_status_offline
                                        : R.string.metadata_status_online);
                        description +=
                                crlf +
                                        getString(R.string.metadata_current_listeners,
                                                streamInfo.currentListeners,
                                                streamInfo.uniqueListeners);

                        description +=
                                crlf +
                                        getString(R.string.metadata_peak_listeners,
                                                streamInfo.peakListeners);
                        description +=
                                crlf +
                                        getString(R.string.metadata_max_listeners,
                                                streamInfo.maxListeners);
                        description +=
                                crlf +
                                        getString(R.string.metadata_bitrate,
                                                streamInfo.bitrate);
                    }

                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription =
                            track.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Radio92622.this.showDialog(
                            DIALOG_TRACK_INFO);
                    differsFromLastBadHtml(
                            track.uri);
                }
            });
        }
    }

    /**
     * One Toast is reused, so a quick series of taps replaces the text instead of queueing several
     * toasts. Empty or null text is ignored.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Shows exactly one of play and pause. Pause is shown only when playing is true and the
     * service is on this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPauseButton = playing && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(showPauseButton ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(showPauseButton ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Maps the RingtoneManager types 1, 2 and 4 to display names. Any other value throws
     * IllegalArgumentException, so callers must pass a RingtoneManager type, not a request code.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;

        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " +
                        ringtoneType);
        }

        return getString(resId);
    }

    /**
     * Lowercases the category and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Holds the repeat and shuffle choices under REPEAT_MODE and PLAYLIST_MODE. The list position
     * and playback state go to the activity's own getPreferences file instead.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(
                "com.mivorio.dev288282.app408032.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Takes the mode from the shown playlist first, then from the service, and falls back to
     * SEQUENTIAL when neither is set or the one consulted reports null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
        }
        if (mode == null) {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Asks the playlist manager to expand the resource arrays into a playlist and to save it to
     * the JSON file afterwards. A template carrying the path, source, shuffle and repeat settings
     * is handed over through setCurrentPlaylist before the service starts. The result arrives as
     * PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and either one stops the spinner
     * started here.
     */
    private void refreshPlaylist() {
        Intent refreshIntent = new Intent("com.mivorio.dev288282.app408032.Radio92622.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio92622_PlaylistManager.class);

        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.path = "Radio92622/radio_playlist_408032_288282_92622";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClassName = getClass().getName();

        Radio92622_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        refreshIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio92622_track_files);
        refreshIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio92622_track_titles);
        refreshIntent.putExtra(
                "com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio92622_track_descriptions);
        refreshIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio92622_track_types);
        refreshIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME",
                "Radio92622_playlist.json");
        refreshIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(refreshIntent);
        startRefreshAnimation();
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it sets
     * startProgressWhenReady so that onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred request, so a menu built afterwards shows no spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * True only for a non-null uri that is not equal to lastBadHtml. For example, uri "a" with
     * lastBadHtml null gives true, while a null uri gives false.
     */
    private boolean differsFromLastBadHtml(String uri) {
        boolean differs = false;
        if (uri != null) {
            if (!uri.equals(lastBadHtml)) {
                differs = true;
            }
        }

        return differs;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible. With a playlist it
     * also stores the playback state name and the current index. commit writes synchronously, so
     * the values are stored before the method returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            // Save current list index and playlist state
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, index);

                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(
                                PREF_CURRENT_TRACK,
                                playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The adapter is created once and afterwards only given the new playlist, so the RecyclerView
     * keeps the same adapter across reloads.
     */
    private void updateList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio92622));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the row saved by savePlaybackState; with nothing saved the list starts at 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Restore previous position
            int index = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play needs both a playlist and the service; otherwise the request waits for
        // onServiceConnected. An explicit autoPlayTrack takes precedence over autoPlayPending,
        // which plays row 0. Playback starts only when the service is stopped, or paused on a
        // different playlist, so a paused track of this list is not restarted. autoPlayTrack is
        // cleared either way.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist playingList = audioService.getPlaylist();
                boolean currentPlaylistIsPlaying =
                        playlist.matches(playingList);

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !currentPlaylistIsPlaying)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending request the method returns here.
                if (!autoPlayPending) {
                    return;
                }
                Playlist playingList = audioService.getPlaylist();
                boolean currentPlaylistIsPlaying =
                        playlist.matches(playingList);

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !currentPlaylistIsPlaying)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * The result is true whenever the service's playlist matches this one, whatever the playback
     * state. It is false while either the service or the playlist is unset.
     */
    private boolean isCurrentPlaylistPlaying() {
        if (audioService != null && playlist != null) {
            Playlist playingList = audioService.getPlaylist();

            return playlist.matches(playingList);
        }

        return false;
    }

    /**
     * Needs the bound cache service and a non-empty name. Existence is checked at the path the
     * service reports for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    // Brings the service's playlist in line with a newly loaded or expanded one
    private void syncServicePlaylist(Playlist toList) {
        if (audioService != null && toList != null) {
            Playlist fromList = audioService.getPlaylist();
            if (fromList != null) {
                Playlist.prepare();
                // If the service's list is neither the new one nor the same playlist as it, the
                // service is working on another playlist. In that case the method returns before
                // setPlaylist and leaves the service untouched.
                if (fromList != toList) {
                    if (!fromList.matches(toList)) {
                        return;
                    }
                    // The old current index is kept when it still points at the service's current
                    // item. Otherwise the item is looked up in the new list, first as an object
                    // and then by uri. For example, a current track now at row 5 of the new list
                    // makes row 5 current. A track that is not found gives -1, and the new list
                    // keeps its own index.
                    int index = fromList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(fromList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            // Find this track in new list
                            index = toList.indexOf(currentTrack);
                            if (index == -1) {
                                index = toList.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (toList.isValidIndex(index)) {
                        toList.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's playback state before the service is
                // switched to it.
                toList.playbackState = audioService.getState();
            }

            // A service with no playlist is given this one directly.
            audioService.setPlaylist(toList);
            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
        }
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Blinking may have stopped in its hidden phase, so the time view is made visible again.
     */
    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Marks the chosen row as current. When the adapter has an item there and the service is
     * known, it gives the service this playlist and sends a play intent for that index; with no
     * service only the index moves. trackTitleView is cleared so updatePlaybackUi writes the title
     * for the new track. When not yet bound, the same intent is used to bind, and
     * onServiceConnected refreshes the controls.
     */
    private void playTrackAt(int selectedIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(selectedIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null) {
            selectedItem = adapter.getItem(
                    selectedIndex);
        }

        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
            audioService.setAutoStart(false);

            int startIndex = selectedIndex;

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            serviceIntent.putExtra(
                    "com.mivorio.dev288282.app408032.extra.TRACK_INDEX",
                    startIndex);

            startService(serviceIntent);

            trackTitleView = null;

            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * A color of -1 means the text color is taken from the toolbar theme;
     * if no toolbar theme resolves, the previous primary color stays. The secondary
     * color is recomputed whenever a theme background exists. Only play, pause, stop and the two
     * text views are tinted.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int toolbarTheme =
                    ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                // Use theme color as default
                Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
                int defaultColor = ThemeUtils.getTextColor(toolbarContext);
                toolbarTextColorPrimary = defaultColor;
            }
        } else {
            toolbarTextColorPrimary = color;
        }

        // The secondary color starts as the primary one, so without a toolbar theme both colors
        // match.
        toolbarTextColorSecondary = toolbarTextColorPrimary;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context themeContext = ThemeUtils.getThemedContext(this, toolbarTheme);
            toolbarTextColorSecondary =
                    ThemeUtils.getAccentColor(themeContext, toolbarTextColorPrimary);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColorPrimary, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColorPrimary, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarTextColorPrimary);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTextColorPrimary);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColorPrimary, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A missing telephony manager counts as having a phone. Only a reported PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony =
                telephonyManager == null ||
                        telephonyManager.getPhoneType() !=
                                TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephony;
    }

    /**
     * Before API 23 (M) there is no runtime check for writing system settings, so the result is
     * true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Stores the choice first so that the dialog and permission callbacks can resume it. Without
     * the storage permission it asks for it, showing the rationale dialog first when Android
     * advises one, and uses the ringtone type as the request code, which
     * onRequestPermissionsResult maps back. With the permission it maps types 1, 2 and 3 to
     * RingtoneManager types 1, 2 and 4 and calls setRingtone; any other type does nothing. The
     * pending choice is cleared on this direct path.
     */
    private void setRingtoneWithPermission(
            int ringtoneType,
            int itemIndex) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio92622.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRingtoneType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    ringtoneType);
            return;
        }

        switch (ringtoneType) {
            case REQUEST_RINGTONE_PERMISSION:
                setRingtone(itemIndex, 1);
                break;

            case REQUEST_NOTIFICATION_PERMISSION:
                setRingtone(itemIndex, 2);
                break;

            case REQUEST_ALARM_PERMISSION:
                setRingtone(itemIndex, 4);
                break;

            default:
                break;
        }

        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Explains the need and, on OK, opens the system write-settings screen for this package with
     * request code 50, which onActivityResult picks up. Cancel, any other button or dismissal
     * drops the pending choice.
     */
    private void requestWriteSettingsPermission(
            int ringtoneType,
            int itemIndex) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemIndex;

        String message =
                getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener onClickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:com.mivorio.dev288282.app408032"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

        DialogInterface.OnCancelListener onCancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                };

        showPermissionDialog(
                message,
                onClickListener,
                onCancelListener);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * A title bar color of -1 keeps the controls' current background. The text color goes to
     * applyToolbarTheme, where -1 means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int titleBarColor, int titleBarTextColor) {
        if (titleBarColor != -1) {
            toolbarColor = titleBarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(
                        toolbarColor);
            }
        }

        applyToolbarTheme(titleBarTextColor);
    }

    /**
     * With a title present, album, artist and year follow in parentheses, separated by commas,
     * with empty ones skipped. For example, title "Song", album "A", an empty artist and year
     * "2001" give "Song (A, 2001)". A remote track then gets its uri after a space, and without a
     * title the uri alone is used. The result is wrapped in the listening_to string in every case,
     * including a null track.
     */
    private String describeTrack(AudioItem track) {
        String text = "";
        if (track != null) {
            String name = track.title;
            boolean namePresent = (name != null && name.length() > 0);
            if (namePresent) {
                text = name;
                String albumName = track.album;
                String artistName = track.artist;
                String publisherName = track.year;
                boolean gotAlbumName = (albumName != null && albumName.length() > 0);
                boolean gotArtistName = (artistName != null && artistName.length() > 0);
                boolean gotPublisherName = (publisherName != null &&
                        publisherName.length() > 0);
                if (gotAlbumName || gotArtistName || gotPublisherName) {
                    text += " (";
                    if (gotAlbumName) {
                        text += albumName;
                        if (gotArtistName) {
                            text += ", " + artistName;
                            if (gotPublisherName) {
                                text += ", " + publisherName;
                            }
                        } else if (gotPublisherName) {
                            text += ", " + publisherName;
                        }
                    } else if (gotArtistName) {
                        text += artistName;
                        if (gotPublisherName) {
                            text += ", " + publisherName;
                        }
                    } else if (gotPublisherName) {
                        text += publisherName;
                    }

                    text += ")";
                }

                if (track.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += track.uri;
                }
            } else {
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    text = track.uri;
                }
            }
        }

        text = getString(R.string.listening_to, text);

        return text;
    }

    /**
     * The type is a RingtoneManager type. The checks run in this order: external storage mounted,
     * playlist present, index valid, not a live stream, and for a ringtone a phone radio; each
     * failure shows a toast. The work is then done by SetRingtoneService, which is given the item,
     * the playlist folder and the type.
     */
    private void setRingtone(int selectedIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(selectedIndex)) {
                    selectedItem = playlist.getItem(selectedIndex);
                }

                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent serviceIntent = new Intent(this,
                            SetRingtoneService.class);

                    serviceIntent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_ITEM",
                            selectedItem);
                    serviceIntent.putExtra(
                            "com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    serviceIntent.putExtra(
                            "com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_TYPE",
                            type);

                    startService(serviceIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies the mode to the service and to this playlist, then stores it under REPEAT_MODE. A
     * toast appears only for non-empty text, which the menu handlers do not pass.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        // Update preferences
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Sets the mode on this playlist and on the service's playlist separately, since the two can
     * be different objects, then stores it under PLAYLIST_MODE.
     */
    private void setShuffleMode(
            Playlist.ShuffleMode newMode,
            String text) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }

        Playlist playingList =
                (audioService != null) ? audioService.getPlaylist() : null;
        if (playingList != null) {
            playingList.shuffleMode = newMode;
        }

        // Update preferences
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved and shown
     * again after recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the manager to read the JSON file, passing maxAgeMillisecs as its MAX_AGE_MILLISECS
     * extra. The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an
     * expansion.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent loadIntent = new Intent(
                "com.mivorio.dev288282.app408032.Radio92622.PlaylistManager.action.LOAD",
                null,
                this,
                Radio92622_PlaylistManager.class);

        loadIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME",
                "Radio92622_playlist.json");
        loadIntent.putExtra(
                "com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);

        startService(loadIntent);
    }

    /**
     * The playlist is handed over through the manager's static setCurrentPlaylist before the SAVE
     * intent starts, so the manager has this list when it handles the save.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev288282.app408032.Radio92622.PlaylistManager.action.SAVE",
                null,
                this,
                Radio92622_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME",
                "Radio92622_playlist.json");

        Radio92622_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Acts only when the service is on this playlist. The title is written only after the cached
     * view was cleared, so ordinary refreshes keep the current text, and a position of -1 shows
     * 0:00. While playing, any pending tick is removed before a new one is posted one second
     * later, so a single progressUpdater chain runs.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isCurrentPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                String posText = (position != -1)
                        ? TimeFormatter.format(position) : "0:00";

                setCurrentTimeText(posText);

                boolean playing = audioService.isPlaying();

                if (playing && currentTimeView != null) {
                    int delay = 1000;
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(
                            progressUpdater,
                            delay);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
    }

    /**
     * Audio service connection
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // The binder's serviceRef yields the AudioService instance that all playback calls here
        // use.
        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder binder) {
            // get service
            audioService = (AudioService) ((ServiceBinder) binder)
                    .serviceRef.get();

            serviceBound = true;

            updatePlaybackUi();

            // Paused playback of this playlist starts the blinking time display again.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getState() ==
                        AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            // Ensure the service and the list use the same playlist
            if (playlist != null && audioService != null) {
                Playlist playingList =
                        audioService.getPlaylist();
                // An empty service takes this playlist. A matching one replaces the shown
                // playlist, so both share index and state, and the adapter must be pointed at the
                // new instance. A non-matching list is left playing while the display keeps its
                // own.
                if (playingList == null || playingList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    audioService.setAutoStart(false);
                } else {
                    // See if playing list matches current display list
                    boolean listsMatch = playlist.matches(playingList);
                    if (listsMatch) {
                        // Lists match. Use playing list.
                        playlist = playingList;

                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        audioService.setAutoStart(false);

                        // Need to refresh adapter since playlist instance was replaced
                        PlaylistAdapter playlistAdapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playingList);
                        }
                    }
                }

                // Any auto-play request that was waiting for the service is served here: the
                // explicit track first, otherwise row 0. Unlike updateList, this plays whatever
                // the service's current state is.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
            }
        }

        // Only the bound flag is cleared; audioService still points at the old instance.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Brings cache records in line with the files on disk and with the current playback, working
     * in the background, and redraws the list when anything changed. activity must be set before
     * execute, because every step reads through it.
     */
    final class CacheRefreshTask extends AsyncTask {
        Radio92622 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean bool = (Boolean) obj;
            // Only a finished, uncancelled run that changed something triggers a redraw.
            if (!isCancelled() && bool.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] objArr) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Nothing is checked without a playlist and a bound cache service. The loops stop
            // early once the task is cancelled.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean downloadAllowed = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean isPlayingList = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlayingList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A record marked downloaded whose file is gone is marked not
                                // downloaded. A DOWNLOADED state without the flag gets the flag
                                // when the file exists; otherwise its state goes back to NONE.
                                if (cacheItem.downloaded) {
                                    if (!activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads start only with a network connection and only
                                // for downloadable, non-live tracks. A row still marked as playing
                                // or streaming that is not the service's current track becomes
                                // STOPPED.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingList || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track of this playlist gets STREAMING or PLAYING while
                            // playing and PAUSED while paused. A stopped service leaves its state
                            // as it is.
                            if (isPlayingList && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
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
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return Boolean.valueOf(changed);
        }
    }

    /**
     * Keeps the cache service instance, then calls switchFile with audio_cache.dat and loadFile
     * with Radio92622_cache.dat, in that order. Disconnecting clears the bound flag and
     * cacheBinding.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder)
                    .serviceRef.get();
            audioCacheBound = true;

            audioCacheService
                    .switchFile("audio_cache.dat");
            audioCacheService.loadFile(
                    "Radio92622_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            audioCacheBound = false;
            cacheBinding = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcast listener to detect changes in audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        /**
         * Every broadcast is ignored while the service is on a different playlist, so playback
         * from elsewhere does not change these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra(
                        "com.mivorio.dev288282.app408032.extra.STATE");
                intent.getIntExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", 0);

                // valueOf throws for a missing or unknown state name, so the service must send a
                // PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title and the pause button, stops blinking, and
                    // zeroes the progress.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    }

                    // On stop the title is cleared unless it already shows the no_track
                    // placeholder.
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);

                        stopBlinking();

                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // Playing restarts the progress ticks through updatePlaybackUi.
                    case Playing: {
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);

                        startBlinking();
                        break;
                    }

                    default:
                        break;
                }

                // The list is redrawn so that the row indicators follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED".equals(action)) {
                // The position goes to the seek bar when one is cached, and to the time text in
                // both cases; a missing extra counts as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev288282.app408032.extra.SEEK_POSITION",
                            0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev288282.app408032.extra.SEEK_POSITION",
                            0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra(
                        "com.mivorio.dev288282.app408032.extra.NOW_PLAYING_TEXT");

                // Empty text shows the no_track placeholder. Non-empty text that arrives while the
                // service is stopped and a real title is showing becomes empty instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState state =
                                audioService.getState();

                        if (state == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(
                                        getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);
            } else if ("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev288282.app408032.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("com.mivorio.dev288282.app408032.extra.ERROR_MESSAGE");
                // A non-null error message replaces the title line.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev288282.app408032.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Broadcast listener for playlist manager results
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // autoPlay is decided before the playlist is replaced. It is true when the service has
            // no list or its list matches the one shown so far.
            if ("com.mivorio.dev288282.app408032.Radio92622.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean autoPlay = false;
                if (audioService != null) {
                    Playlist playingList = audioService.getPlaylist();
                    if (playingList == null ||
                            playingList.matches(playlist)) {
                        autoPlay = true;
                    }
                }

                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // The loaded list comes from the manager's static slot. It gets repeat OFF and
                // keeps the current shuffle mode, and is then synchronised with the service,
                // shown, and saved back.
                Playlist pl = Radio92622_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    updateList();
                    savePlaylist();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() ==
                                AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.mivorio.dev288282.app408032.Radio92622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                    action)) {
                // With no usable saved file, the playlist is expanded from the resources instead.
                refreshPlaylist();
            } else if ("com.mivorio.dev288282.app408032.Radio92622.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
                    action)) {
                // An expansion is handled like a load but without saving, because refreshPlaylist
                // already asks the manager to save after expanding. The spinner stops even when no
                // playlist came back.
                boolean autoPlay = false;
                if (audioService != null) {
                    Playlist playingList = audioService.getPlaylist();
                    if (playingList == null ||
                            playingList.matches(playlist)) {
                        autoPlay = true;
                    }
                }
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist pl = Radio92622_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist =
                            pl;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    updateList();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev288282.app408032.Radio92622.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do; playlist is stored in manager.
            } else if ("com.mivorio.dev288282.app408032.Radio92622.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing status name is ignored; otherwise valueOf requires a PlaylistStatus
                // name. Only an expansion error stops the spinner.
                String statusName = intent.getStringExtra(
                        "com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Shows the service position once a second while the service plays, and stops rescheduling as
     * soon as it does not. It posts itself on the seek bar when one is cached and on the time view
     * otherwise. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String posText = TimeFormatter.format(position);
                        setCurrentTimeText(posText);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Keep updating while playing
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        String posText = TimeFormatter.format(position);
                        setCurrentTimeText(posText);
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick flips the time view between visible and invisible. startBlinking and stopBlinking
     * drive the timer, and stopBlinking restores visibility.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
}
