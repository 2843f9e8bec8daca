/*
 * Runs a radio playlist screen: it lists tracks in a RecyclerView, binds AudioService to play,
 * pause, stop and step, and mirrors the service's state in the buttons, title line and elapsed
 * time. The list is built from resource arrays or, when expandable, requested from
 * Radio92612_PlaylistManager through service intents, with results returning as local broadcasts
 * to PlaylistManagerReceiver. AudioServiceReceiver acts only while the service holds a list
 * matching this one, and onStart and onStop pair the binding with the receiver registrations.
 * Long-pressing a row offers track info, sharing, and setting the track as a ringtone,
 * notification or alarm sound behind permission checks.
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

public class Radio92612 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackMenuListener {

    /**
     * Ids for the managed-dialog API. Choosing track info shows the progress dialog (3), whose
     * onPrepareDialog starts the fetch; the fetch result removes it and shows the detail dialog
     * (2).
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    // Context menu groups
    private static final int GROUP_RINGTONE = 1;
    /**
     * Each context-menu entry is added with its group id and with the playlist index as its item
     * id, so onContextItemSelected reads the action from getGroupId() and the row from
     * getItemId().
     */
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_MEDIA_INFO = 6;
    /**
     * The download, cache, cancel and delete groups call the cache service directly when
     * audioCacheService is set, and otherwise send explicit intents to AudioCacheService.
     */
    private static final int GROUP_DOWNLOAD = 11;
    private static final int GROUP_CACHE = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    /**
     * Play and resume share one path through playTrack; pause, stop and clear-progress act on the
     * service only when it holds this list and the index is valid.
     */
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_RESUME = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_CLEAR_PROGRESS = 18;
    private static final int GROUP_DELETE = 19;

    private static boolean defaultEnabled = true;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True while the detail dialog is up. Its OK and cancel listeners clear it, and it is saved in
     * the bundle so a recreated activity shows the dialog again and loads the playlist with a max
     * age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the detail dialog's ScrollView. It is read from the live view in
     * onSaveInstanceState, reapplied by a posted scrollTo in onPrepareDialog, and reset to 0 for
     * each newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the detail dialog; onPrepareDialog hides each section whose string is null or
     * empty. showTrackInfo blanks artist, album and year for streams, while the tag callback fills
     * them from TrackInfo.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line status summary (online state, listeners, peak, maximum, bitrate) built by
     * showTrackInfo from StreamInfo; it is empty for tracks whose info comes from file tags.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /*package*/ volatile String lastBadHtml;
    /**
     * Fetch in progress. It is cancelled with interruption when the progress dialog is cancelled
     * or the activity is destroyed, and showTrackInfo and the tag callback clear it once a result
     * arrives.
     */
    TrackInfoTask trackInfoTask;
    /*package*/ AudioItem pendingItem;
    /**
     * -1 means not yet resolved; onCreate replaces it with AppNames.getDefaultId, and both share
     * paths use it to name the app when no track text is available.
     */
    int appIndex = -1;

    /**
     * Last text given to setTitleText. It is saved and restored so the title survives recreation,
     * and it is compared with the no_track string to decide whether a stopped player should blank
     * the title.
     */
    private String statusText;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * List the screen shows. On connect it may be replaced by the service's matching copy, and on
     * load or expand by the manager's list, so its identity can change while matches() stays true.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheLoader cacheLoader;
    /**
     * Refresh action from the options menu. It is null until the menu is built and whenever the
     * refresh action has been removed; the refresh animation expands or collapses its action view.
     */
    private MenuItem refreshItem;

    /**
     * Remembers a refresh animation requested before refreshItem existed; onCreateOptionsMenu
     * starts it once the item is found, and the flag is saved in the bundle.
     */
    private boolean startProgressWhenReady;


    private int toolbarColor;
    private int tintColor = 0xDFFFFFFF;
    private int darkTintColor = 0xDFFFFFFF;
    /**
     * Decides whether the options menu keeps the refresh item; it is set when the playlist is
     * expandable and restored from the bundle.
     */
    private boolean needRefreshAction;

    private AudioServiceReceiver audioReceiver;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager localBroadcastManager;

    private SeekBar seekBar;

    private TextView currentTimeView;

    /**
     * Set as soon as bindService is issued, so onStart does not bind a second time before
     * onServiceConnected sets serviceBound; onStop clears both after unbinding.
     */
    private boolean bindStarted = false;

    /**
     * These flags gate both the entries added in onCreateTrackMenu and the matching cases in
     * onContextItemSelected; a selection whose flag is off breaks out of the switch and reaches
     * the final return true without acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShare = true;
    private boolean retaining;
    /**
     * Asks for track 0 once the service is available. onCreate sets it to false, and every
     * autoplay attempt clears it afterwards.
     */
    private boolean autoPlayFirst;
    /**
     * True when the resource arrays describe a playlist that Radio92612_PlaylistManager must
     * expand; it drives loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;

    /**
     * Flipped by each blink tick, so the time view alternates between visible and invisible while
     * playback is paused.
     */
    private boolean blinkOn = false;
    private CacheSyncTask cacheSyncTask;

    /**
     * Handler created on the main thread with the activity; fetch results and error paths post
     * through it so the dialog and field changes run on the UI thread.
     */
    private final Handler handler = new Handler();

    private AudioService audioService;
    private boolean serviceBound = false;

    private TextView trackTitleView;
    private int lastRotation = -1;
    /**
     * Index from the launching intent's AutoPlayTrack extra, or -1. onServiceConnected or
     * refreshList consumes it once and resets it, so the same track is not started again.
     */
    private int autoPlayTrack = -1;
    /**
     * Content view inflated for the detail dialog. It is kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View infoView;

    /**
     * Bound in onStart and playTrack. On connect it adopts or hands over the playlist and then
     * performs any pending autoplay, so autoplay requests wait until this callback runs.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // serviceRef.get() can yield null, so every later step checks audioService before
            // using it; serviceBound is still set so that onStop unbinds.
            audioService = (AudioService) binder.serviceRef.get();

            serviceBound = true;

            // Buttons and time are drawn from the service's current state before the playlist
            // handover below.
            refreshPlaybackUi();

            // Reconnecting to a paused service restarts the blinking time display, just as a
            // Paused broadcast does.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                // Restore blinking state
                if (blinkTimer != null) blinkTimer.start();
            }

            if (playlist != null && audioService != null) {
                // When the service holds a non-empty list that does not match ours, neither branch
                // runs: the service keeps its list, and isPlayingThisPlaylist stays false, so this
                // screen ignores playback broadcasts.
                Playlist pl = audioService.getPlaylist();
                if (pl == null || pl.size() == 0) {
                    // the service has no playlist yet, or it's empty, so pass our playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    audioService.setAutoStart(false);
                }
                else if (playlist.matches(pl)) {
                    // the service already holds the same playlist, so use its copy
                    playlist = pl;
                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    audioService.setAutoStart(false);
                    PlaylistAdapter ad;
                    RecyclerView rv = recyclerView;
                    ad = (PlaylistAdapter) rv.getAdapter();
                    if (ad != null) {
                        ad.setPlaylist(pl);
                    }
                }

                // An explicit track from the launching intent wins over autoPlayFirst; both flags
                // are cleared so that a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();

            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadFile("Radio92612_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Each tick flips the time view's visibility and returns early when the view was never looked
     * up. Whoever stops the timer also forces the view VISIBLE so the time is not left hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView == null) {
                return;
            }
            if (blinkOn) {
                currentTimeView.setVisibility(View.VISIBLE);
            } else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkOn = !blinkOn;
        }
    });

    /**
     * Updates the position every 1000 ms and schedules itself again. It writes the position to the
     * seek bar when one is cached and always to the time text, and it posts itself again only
     * while the service reports playing, so the chain ends on pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int updateMillis = 1000;
                int position = audioService.getPosition();
                String text;
                // A position of -1 means no known position, and the time text then shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    text = TimeFormatter.format(position);
                    setTimeText(text);
                } else {
                    seekBar.setProgress(position);
                    text = "0:00";
                    setTimeText(text);
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, updateMillis);
                }
            } else {
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Produces "radio_event" by lowercasing "Radio" and appending "_event".
     */
    private static String eventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    /*package*/ void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Called by the fetch callbacks and error paths. It clears the pending fetch at once, then
        // posts the dialog work to handler. Info that is null or equal to StreamInfo.empty()
        // yields the item title alone and an empty status block.
        pendingItem = null;
        trackInfoTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog, rather than dismiss, discards the progress dialog, so
                    // onCreateDialog builds a new one the next time it is requested.
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    String s = "";
                    // The comparison with StreamInfo.empty() is by reference; the error and
                    // repeated-source paths pass exactly that value.
                    if (info != null && info != StreamInfo.empty()) {
                        final String nl = System.getProperty("line.separator");
                        // Example: item title "Station" with song title "Song" gives "Station",
                        // two line separators, then "Song"; an empty song title leaves just
                        // "Station".
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + nl + nl + info.getSongTitle() : item.title;
                        // A nonzero status reads as online. Each following line formats listener
                        // counts, peak, maximum and bitrate through string resources, joined by
                        // the platform line separator.
                        s = getString(info.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + nl +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = s;

                    // Stream info carries no tags, so artist, album and year are blanked; this
                    // hides those sections instead of showing values left over from an earlier
                    // track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog runs onPrepareDialog, which fills the sections from the fields
                    // set above, so the assignments must come first.
                    showDialog(TRACK_INFO_DIALOG);

                    isNewSource(item.uri);
                }
            });
        }
    }

    /**
     * Negative positions such as -1 are ignored. A valid tap starts that track and logs a Play
     * event.
     */
    @Override
    public void onItemClick(int pos) {
        if (pos < 0) {
            return;
        }
        playTrack(pos);
        eventPrefix();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio92612");
    }

    /**
     * Builds the long-press menu for row i only when i is a valid playlist index, and every entry
     * uses i as its item id. The header falls back to a generic title when the item is null, and
     * track info is offered only for a non-null item.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu contextMenu, int i) {
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(GROUP_MEDIA_INFO, i, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices that isCellular() counts as phones;
            // setRingtone repeats this check because the permission flow can reach it later.
            if (ringtoneAllowed && isCellular()) {
                contextMenu.add(GROUP_RINGTONE, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextMenu.add(GROUP_NOTIFICATION, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(GROUP_ALARM, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(GROUP_SHARE, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id, with the playlist index in the item id. Item id -1 and unknown
     * groups go to super. Every known group returns true, even when a guard fails and it breaks
     * out, so such selections are consumed without any effect.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int i = menuItem.getItemId();
        if (i == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            case GROUP_SHARE: {
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            // describeItem builds "listening to" text from the title, artist,
                            // album, year and, for remote items, the URI; the app-name text is the
                            // fallback when that result is empty.
                            String msgStr = describeItem(item);
                            if (msgStr.length() == 0) {
                                msgStr = getString(R.string.listening_to, AppNames.getName(this, appIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, msgStr);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            }
            case GROUP_RINGTONE: {
                if (ringtoneAllowed) {
                    // On Android M and later, changing ringtones needs WRITE_SETTINGS granted in
                    // system settings; before M canWriteSettings returns true and applySetting
                    // runs directly.
                    if (canWriteSettings()) {
                        // applySetting may still stop to ask for storage permission; pendingType
                        // and pendingPosition carry the request through either permission round
                        // trip.
                        applySetting(REQUEST_SET_RINGTONE, i);
                    }
                    else {
                        requestWriteSettings(REQUEST_SET_RINGTONE, i);
                    }
                    return true;
                }
                break;
            }
            case GROUP_NOTIFICATION: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        applySetting(REQUEST_SET_NOTIFICATION, i);
                    }
                    else {
                        requestWriteSettings(REQUEST_SET_NOTIFICATION, i);
                    }
                    return true;
                }
                break;
            }
            case GROUP_ALARM: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        applySetting(REQUEST_SET_ALARM, i);
                    }
                    else {
                        requestWriteSettings(REQUEST_SET_ALARM, i);
                    }
                    return true;
                }
                break;
            }
            case GROUP_MEDIA_INFO: {
                // Stores the item and shows the progress dialog. The fetch itself starts in
                // onPrepareDialog, which also lets a recreated activity restart it from the
                // restored pendingItem.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        item.type.isLiveStream();
                        pendingItem = item;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
                break;
            }
            case GROUP_PLAY:
            case GROUP_RESUME: {
                playTrack(i);
                eventPrefix();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio92612");
                return true;
            }
            case GROUP_PAUSE: {
                // The pause intent is sent only when the service is on this list, so this screen's
                // menu cannot pause playback of another list; the stop case below uses the same
                // guard.
                if (audioService != null && playlist != null && isPlayingThisPlaylist() && playlist.isValidIndex(i)) {
                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }
            case GROUP_STOP: {
                if (audioService != null && playlist != null && isPlayingThisPlaylist() && playlist.isValidIndex(i)) {
                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }
            // Clear progress first stops playback when the service is on this list, then sets the
            // cache's stored progress for the track URI to 0 and redraws the rows. Both branches
            // need audioService, even the one that only touches the cache.
            case GROUP_CLEAR_PROGRESS: {
                boolean clearAdapter = false;
                if (audioService != null && playlist != null) {
                    if (isPlayingThisPlaylist() && playlist.isValidIndex(i)) {
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(i), 0);
                        }
                        clearAdapter = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(i), 0);
                        clearAdapter = true;
                    }

                    if (clearAdapter) {
                        RecyclerView rv = recyclerView;
                        RecyclerView.Adapter ad = rv.getAdapter();
                        if (ad != null) {
                            ad.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            case GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(i);
                    // Downloads apply only to downloadable items that are not live streams. The
                    // cache side receives a PendingIntent that starts AudioService at this track
                    // with this playlist.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // A fresh request code keeps each PendingIntent distinct. PendingIntent
                        // matching ignores extras, so reusing a code with an otherwise equal
                        // intent would return an existing PendingIntent with its old track index.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = item.title;
                        // Build an Intent to start the playback service with the selected track
                        Intent intent = new Intent("com.mivorio.dev288282.app408032.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", i);
                        intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
                        if (playlist != null) {
                            intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_ID", playlist.name);
                        }
                        intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio92612_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev288282.app408032.extra.TITLE", title);
                        }
                        // Also pass the intent to load the playlist from the playlist manager
                        Intent loadIntent = Radio92612_PlaylistManager.createLoadIntent(this,
                                "Radio92612_playlist.json");
                        // The load intent for Radio92612_playlist.json is wrapped in its own
                        // PendingIntent, with its own fresh code, and passed to the playback
                        // service as an extra.
                        PendingIntent pendingLoad = PendingIntent.getService(this,
                                IdGenerator.next(), loadIntent, 0);
                        intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_LOAD_INTENT", pendingLoad);

                        PendingIntent playIntent = PendingIntent.getService(this, requestCode,
                                intent, 0);
                        if (playIntent != null) {
                            // With audioCacheService set, the download is queued directly with the
                            // play PendingIntent; otherwise an explicit DOWNLOAD intent carrying
                            // FROM_URI, AUTOPLAY true and the same PendingIntent goes to
                            // AudioCacheService.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(item.uri, false, true,
                                        playIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }
                            eventPrefix();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio92612");
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }
            case GROUP_CANCEL_DOWNLOAD: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;
            }
            // Caching differs from downloading only in autoplay: no play PendingIntent is built,
            // and the fallback intent sends AUTOPLAY false.
            case GROUP_CACHE: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(i);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri);
                            return true;
                        } else {
                            Intent intent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            }
            // Delete needs only a non-null item; the cached copy is removed through
            // audioCacheService or through a DELETE intent carrying the URI.
            case GROUP_DELETE: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(item.uri);
                            return true;
                        } else {
                            Intent intent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", item.uri);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * Order matters: the controls, the RecyclerView and its layout manager must exist before any
     * playlist is built, because the non-expandable branch calls refreshList at once, which
     * attaches the adapter and scrolls to the saved row.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio92612_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of -1 (View.NO_ID) leaves the inflated layout with its own ids, so
            // play, pause and stop are found by their ids afterwards.
            controlsStub.setInflatedId(-1);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appIndex == -1) {
            appIndex = AppNames.getDefaultId(this);
        }

        // restoringTrackInfo becomes true when the detail dialog was up or a fetch was pending;
        // the playlist load below then uses a max age of 0 instead of a day.
        boolean restoringTrackInfo = false;
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }

            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Intent extras are read only on a fresh start. After recreation the bundle path runs
        // instead, so a rotation does not start the requested track again.
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // While the manager is already loading or expanding, no new request is sent, and its
        // pending broadcast delivers the list. A fresh start recomputes expandability so the
        // refresh action appears, and an expansion in progress starts the refresh animation.
        if (Radio92612_PlaylistManager.isLoadingOrExpanding(this)) {
            if (bundle == null) {
                // the PlaylistManager is busy, so check again whether the playlist is expandable
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio92612_track_types,
                        R.array.Radio92612_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio92612_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio92612_track_types,
                    R.array.Radio92612_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; the value goes to the manager as MAX_AGE_MILLISECS for
                // the saved playlist file.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo
                        ? 86400000L : 0L);
            }
            else {
                // A non-expandable list is built synchronously from the four resource arrays, with
                // repeat off and the current shuffle mode; ownerClassName records this activity's
                // class.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio92612/radio_playlist_408032_288282_92612";
                builder = builder.withResources(this, R.array.Radio92612_track_files, R.array.Radio92612_track_titles,
                        R.array.Radio92612_track_descriptions, R.array.Radio92612_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take the tint from the toolbar theme until
        // onToolbarSwatchReady supplies a color.
        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A null TelephonyManager also counts as cellular, so the method returns false only when the
     * device reports PHONE_TYPE_NONE.
     */
    private boolean isCellular() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Treated as cellular unless the phone type is NONE.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Redraws the controls from the bound service and does nothing when the service is absent or
     * on another list. The title is taken from the service only while trackTitleView is null,
     * which is the case after onStop or playTrack clears it; setTitleText then caches the view, so
     * later calls leave the title to broadcasts.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                String text = pos != -1 ? TimeFormatter.format(pos) : "0:00";
                setTimeText(text);
                // Removing before posting keeps a single update chain running, even though this
                // method is called from connect, start and state broadcasts.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Shows pause and hides play only when isPlaying is passed and the service is on this list;
     * otherwise play is shown and pause hidden. The stop button's visibility is not changed.
     */
    private void updateControls(boolean isPlaying) {
        boolean playing = false;
        if (isPlaying && isPlayingThisPlaylist()) {
            playing = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * Compares with matches() rather than by identity, so a rebuilt copy of the same playlist
     * still counts. It does not check whether audio is actually playing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Resolves the file name to the cache service's path and checks the file system; it returns
     * false when audioCacheService is null or the name is null or empty.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * Gives the service newPlaylist while keeping the service's current track. If the service
     * holds a different list that does not match, it returns without touching it; if the service
     * has no list, newPlaylist is installed as it is.
     */
    private void applyPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (current != newPlaylist) {
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    // keep the track the service is on as the current one
                    int index = current.getCurrentIndex();
                    // Example: the service's list has index -1 and the service plays URI U.
                    // newPlaylist.indexOf finds no equal item, indexOfUri(U) returns 5, and
                    // newPlaylist moves to 5. When neither lookup finds the track, newPlaylist
                    // keeps its own index.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list also takes the service's playback state, so rows drawn from it show
                // that state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
        }
    }

    /**
     * Attaches a PlaylistAdapter on the first call and later only swaps its playlist. It then
     * scrolls to the listIndex saved by savePosition and, when audioService is set, tries any
     * pending autoplay.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter ad = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio92612);
            recyclerView.setAdapter(ad);
        }
        else {
            RecyclerView rv = recyclerView;
            PlaylistAdapter ad = (PlaylistAdapter) rv.getAdapter();
            if (ad != null) {
                ad.setPlaylist(playlist);
            }
        }

        int listIndex;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            boolean wouldAutoStart = false;
            if (autoPlayTrack >= 0) {
                // play the track requested by the starting intent
                Playlist sl = audioService.getPlaylist();
                boolean fromIntent = playlist.matches(sl);
                // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                // !fromIntent). An auto-start happens while the service is stopped, or when it is
                // paused on a different list.
                wouldAutoStart = audioService.isStopped() || audioService.isPaused() && !fromIntent;
                if (wouldAutoStart) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst) {
                // play the first track
                Playlist sl = audioService.getPlaylist();
                boolean fromIntent = playlist.matches(sl);
                // For autoPlayFirst the test is isPreparing() || (isPaused() && !fromIntent).
                // Whether or not it starts track 0, the flag is cleared at the end so the attempt
                // is not repeated.
                wouldAutoStart = audioService.isPreparing() || audioService.isPaused() && !fromIntent;
                if (wouldAutoStart) {
                    playTrack(0);
                }
            }
            else {
                // With no pending autoplay the method ends here and leaves autoPlayFirst
                // untouched.
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Moves the playlist cursor, then looks up the item through the adapter and stops when it is
     * null. With a service it pushes this playlist and its settings before the PLAY intent
     * carrying TRACK_INDEX; if not yet bound, the same intent is used to bind and the UI refresh
     * waits for onServiceConnected. With no service only the cursor moves.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        RecyclerView rv = recyclerView;
        PlaylistAdapter ad = (PlaylistAdapter) rv.getAdapter();
        AudioItem item = ad != null ? ad.getItem(index) : null;
        if (item == null) {
            return;
        }

        if (audioService != null) {

            // make sure the service has these settings before starting the intent
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
            audioService.setAutoStart(false);

            // make sure we don't try to restore any ui when the service is rebound
            trackTitleView = null;

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", index);
            startService(intent);
            if (!serviceBound) {
                bindStarted = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Asks Radio92612_PlaylistManager to load the saved Radio92612_playlist.json, passing
     * maxAgeMillis along. The answer arrives at PlaylistManagerReceiver as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which triggers an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio92612.PlaylistManager.action.LOAD",
                null, this, Radio92612_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio92612_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible and -1 comes back) together
     * with the playlist's state and current index in this activity's private preferences. Nothing
     * is stored without a layout manager, and commit writes synchronously.
     */
    private void savePosition() {
        int position = 0;
        if (layoutManager != null) {
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * Applies the mode to the service, to this playlist and to the REPEAT_MODE preference, then
     * shows the toast if one was given; the menu callers pass null for no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = preferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shuffle is stored on the playlists, not sent to the service: this list and the service's
     * list are both updated, and after adoption they may be the same object. The choice is saved
     * under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist pl = audioService != null ? audioService.getPlaylist() : null;
        if (pl != null) {
            pl.shuffleMode = mode;
        }
        SharedPreferences prefs = preferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private SharedPreferences preferences() {
        // Repeat and shuffle modes go into the shared preferences file
        // "com.mivorio.dev288282.app408032.AudioActivity".
        return getSharedPreferences("com.mivorio.dev288282" + ".app408032" + "." + "AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Records the request, then either asks for WRITE_EXTERNAL_STORAGE and returns, or applies the
     * sound type at once and clears the pending pair. The permission request code is the type
     * itself (1, 2 or 3), which onRequestPermissionsResult switches on to finish the same action.
     */
    private void applySetting(int type, int position) {
        pendingType = type;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
                // With a rationale, the request starts only after OK; Cancel or dismissing the
                // dialog clears the pending pair, so no later callback acts on it.
                showRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Radio92612.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
            return;
        }
        // Maps the request type to the matching RingtoneManager constant. Unknown types do
        // nothing, but the pending pair is still cleared below.
        switch (type) {
            case REQUEST_SET_RINGTONE: {
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case REQUEST_SET_NOTIFICATION: {
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case REQUEST_SET_ALARM: {
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(Radio92612.this);
    }

    /**
     * -1 in either field means no sound change is waiting; both fields are set together and
     * cleared together.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    /**
     * These values also serve as the permission request codes sent by applySetting, which
     * onRequestPermissionsResult matches; any other code goes to super there.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    /**
     * Activity-result code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Explains the need, then on OK opens the system write-settings page for this package. On
     * return, onActivityResult checks canWriteSettings again rather than reading a result code.
     */
    private void requestWriteSettings(int type, int position) {
        pendingType = type;
        pendingPosition = position;

        showRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev288282.app408032"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * The result code is not used; the permission is checked again. When it is granted, the
     * pending change resumes through applySetting, which may still ask for storage permission;
     * otherwise the pending pair is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingPosition != -1) {
                    applySetting(pendingType, pendingPosition);
                }
            }
            else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Finishes a change started by applySetting, using pendingPosition. A refusal or empty result
     * leaves the sound unchanged, and the pending pair is cleared afterwards in every case,
     * including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_SET_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_SET_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument; the
     * back key or an outside touch goes to the cancel listener.
     */
    private void showRationale(String message,
                               DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Prefers this playlist's mode, then the service's, and uses SEQUENTIAL when neither a
     * playlist nor a service exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            mode = playlist != null ? playlist.shuffleMode :
                    audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Starts an expansion. A bare builder with path, source, modes and owner goes into the manager
     * through setPlaylist before the EXPAND intent, whose extras name the four resource arrays and
     * the file to save to afterwards. The reply PLAYLIST_EXPANDED, or an ERROR_EXPANDING error,
     * stops the animation started here.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio92612.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio92612_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio92612/radio_playlist_408032_288282_92612";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Radio92612_PlaylistManager.setPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID", R.array.Radio92612_track_files);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio92612_track_titles);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio92612_track_descriptions);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio92612_track_types);

        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio92612_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Refuses with a toast when external storage is not mounted, there is no playlist or item, the
     * item is a live stream, or a ringtone is requested on a non-cellular device. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtone(int pos, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    else if (!isCellular() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio92612.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setRingtoneIntent);
                } else {
                    Toast.makeText(Radio92612.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio92612.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        }
        else {
            Toast.makeText(Radio92612.this,
                    getString(R.string.unable_to_set_no_external_storage, typeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have labels; any other value throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String typeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators. Play, pause and stop
     * need a service reference and do nothing without one.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The playlist's current index is sent as TRACK_INDEX, or 0 when there is no
                // playlist.
                intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
                startService(intent);
                eventPrefix();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio92612");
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
            // When the service holds this list it changes tracks itself. Otherwise only the local
            // cursor moves and the rows are redrawn to show the new current item.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView rv = recyclerView;
                RecyclerView.Adapter ad = rv.getAdapter();
                if (ad != null) {
                    ad.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView rv = recyclerView;
                RecyclerView.Adapter ad = rv.getAdapter();
                if (ad != null) {
                    ad.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL switches to SEQUENTIAL, so the button toggles between
            // the two.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles through OFF, ONE_TRACK and ALL_TRACKS and back. A missing playlist or
            // mode counts as OFF, so the first tap then selects ONE_TRACK.
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so it can still be saved and
     * compared. The view is looked up once and cached until onStop or playTrack clears it.
     */
    private void setTitleText(String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Looks up and caches the time view on first use; the text is dropped when the layout has no
     * such view.
     */
    private void setTimeText(String timeRemaining) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeRemaining);
        }
    }

    /**
     * Registered with the local broadcast manager in onStart and removed in onStop. The early
     * return means updates apply only while the bound service holds a list matching this screen's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // ignore updates from a service that is playing a different list than the one we're viewing
                return;
            }
            if ("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.STATE");
                intent.getIntExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", 0);
                // valueOf needs an exact PlaybackState name: a missing extra throws
                // NullPointerException and an unknown name throws IllegalArgumentException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Preparing already shows the pause button, stops the blinking, and resets the
                    // seek bar and time to zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        // The seek bar is looked up here when no seek bar is cached, so later
                        // progress updates can move it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControls(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    }
                    case Playing: {
                        // refreshPlaybackUi restarts the progress chain that ended when playback
                        // last paused or stopped.
                        refreshPlaybackUi();
                        updateControls(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused starts the blink timer; the other states stop it and force the time
                    // visible.
                    case Paused: {
                        updateControls(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // After any state change all rows are redrawn so they reflect the new state.
                RecyclerView rv = recyclerView;
                RecyclerView.Adapter ad = rv.getAdapter();
                if (ad != null) {
                    ad.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION defaults to 0; TimeFormatter formats the value for the time text.
                int position;
                if (seekBar != null) {
                    position = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    position = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no_track string. A real text that arrives
                // while the service is stopped becomes blank when the title currently shows
                // something other than no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        // clear a shown title once playback is stopped
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTitleText(text);
            }
            else if ("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev288282.app408032.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTitleText(msg);
                }
            }
        }
    }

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
     * Handles the manager's replies. LOADED and EXPANDED both take
     * Radio92612_PlaylistManager.getPlaylist(), reset repeat to OFF, keep the current shuffle mode
     * and push the list to the service; LOADED also saves it back, and EXPANDED ends the refresh
     * animation whether or not a list came back.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev288282.app408032.Radio92612.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old one. It is true when the service had no list or the old list matched, and in
                // that case the service is given the new list below without further checks.
                boolean fromLoaded = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                // Read before the swap, so the shuffle choice made on the old list carries over to
                // the new one.
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist pl = Radio92612_PlaylistManager.getPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;
                    applyPlaylistToService(playlist);
                    refreshList();
                    saveExpandedPlaylist();

                    if (fromLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // Restore blinking state
                        if (blinkTimer != null) blinkTimer.start();
                    }
                }
            }
            else if ("com.mivorio.dev288282.app408032.Radio92612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A PLAYLIST_NOT_LOADED reply leads to a fresh expansion from the resource arrays.
                refreshPlaylist();
            }
            else if ("com.mivorio.dev288282.app408032.Radio92612.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean fromExpanded = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist pl = Radio92612_PlaylistManager.getPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;
                    applyPlaylistToService(playlist);
                    refreshList();

                    if (fromExpanded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev288282.app408032.Radio92612.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev288282.app408032.Radio92612.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing STATUS extra ends the handling; a present one must be an exact
                // PlaylistStatus name or valueOf throws. Only ERROR_EXPANDING has an effect, which
                // is to stop the refresh animation.
                String statusStr = intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS");
                PlaylistStatus status = null;
                if (statusStr != null) {
                    status = PlaylistStatus.valueOf(statusStr);
                }
                else {
                    return;
                }
                switch (status) {
                    case ERROR_EXPANDING: {
                        stopRefreshAnimation();
                        break;
                    }
                    case ERROR_SAVING: {
                        break;
                    }
                    case ERROR_LOADING: {
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Matches the cache service's records for each playlist row with the files on disk and with
     * the service's playback, in the background, and returns whether anything changed. It reaches
     * the activity through owner, which must be set before execute. Each loop checks isCancelled,
     * so the cancel(true) in onStop ends it between rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio92612 owner;

        @Override
        protected final Object doInBackground(Object[] objArr) {
            Playlist playlist = owner.playlist;
            boolean changed = false;
            if (playlist != null && owner.audioCacheService != null) {
                // Both network flags are read once per run, so every row is judged against the
                // same state.
                boolean wifi = NetworkState.isWifi();
                boolean connected = NetworkState.isConnected();
                if (owner.audioService != null) {
                    boolean sameList = owner.playlist.matches(owner.audioService.getPlaylist());
                    // When the service is on another list, AudioItem.empty() is used as the
                    // current item, so no row here compares as current.
                    AudioItem currentItem = sameList ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (owner.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                // A downloaded flag is kept only on Wi-Fi with the cached file
                                // present. Example: wifi false with the file on disk still calls
                                // setDownloaded(uri, false).
                                if (cacheItem.downloaded) {
                                    if (!(wifi && owner.cachedFileExists(cacheItem.fileName))) {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifi && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads resume when any connection exists and the item
                                // is downloadable and not live. A PLAYING or STREAMING record for
                                // a row that is not the service's current track is set to STOPPED.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameList || !isCurrent)) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other service state skips
                            // the row without marking a change.
                            if (sameList && isCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    owner.audioCacheService.setStatus(uri, owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the downloaded-flag check runs, and playback
                    // states are left as they are.
                    int count = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (wifi && owner.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifi && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cache = owner.audioCacheService;
            }
            return new Boolean(changed);
        }

        /**
         * onPostExecute runs on the UI thread; the list is redrawn only when the run was not
         * cancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean anyChanged = (Boolean) obj;
            if (!isCancelled() && anyChanged && owner.recyclerView != null) {
                RecyclerView.Adapter ad = owner.recyclerView.getAdapter();
                if (ad != null) {
                    ad.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists, and otherwise sets
     * startProgressWhenReady so onCreateOptionsMenu starts the animation later. Example: called
     * from onCreate before the menu is inflated, it only sets the flag.
     */
    private void startRefreshAnimation() {
        boolean t = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            t = false;
        }
        startProgressWhenReady = t;
    }

    /**
     * Collapses the action view when it exists and always drops any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The list is handed to Radio92612_PlaylistManager.setPlaylist before the SAVE intent, which
     * itself carries only the file name.
     */
    private void saveExpandedPlaylist() {
        Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio92612.PlaylistManager.action.SAVE",
                null, this, Radio92612_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio92612_playlist.json");
        Radio92612_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio92612_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Creates the two managed dialogs and passes other ids to super. The detail dialog keeps
     * infoView for later filling and clears showingTrackInfo on OK or cancel; cancelling the
     * progress dialog stops the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG: {
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(infoView)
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
                        });
                return builder.create();
            }
            case TRACK_INFO_PROGRESS_DIALOG: {
                android.app.ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // cancel(true) interrupts the fetch, and removeDialog discards this dialog
                        // so a later request builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Inflates the radio menu and then adjusts it. Share is either pinned as an always-visible
     * icon or removed, according to showShare. Refresh is kept only when needRefreshAction is set,
     * and a deferred refresh animation then starts because refreshItem now exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShare) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Cases that set handled return true without consulting super; the shuffle cases leave handled
     * false, so their return value comes from super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.share: {
                String msgStr = "";
                // With a track in the service, the share text is "listening to" plus the
                // now-playing text (left out when it equals no_track), followed by the URI for
                // remote items. Without one, the playlist's current item is described. Example: an
                // empty title with a remote URI U gives just U.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        String noTrack = getString(R.string.no_track);
                        if (!title.equals(noTrack)) {
                            msgStr = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (msgStr.length() > 0) {
                            msgStr += " ";
                        }
                        msgStr += item.uri;
                    }
                } else if (playlist != null) {
                    int pos = playlist.getCurrentIndex();
                    if (pos != -1) {
                        AudioItem item = playlist.getCurrentItem();
                        msgStr = describeItem(item);
                    }
                }
                if (msgStr.length() == 0) {
                    msgStr = getString(R.string.listening_to, AppNames.getName(this, appIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msgStr);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Saving the scroll position first lets refreshList scroll back to the same row once
            // the expanded list arrives.
            case R.id.refresh: {
                savePosition();
                refreshPlaylist();

                eventPrefix();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio92612");

                handled = true;
                break;
            }
        }
        if (handled || super.onOptionsItemSelected(menuItem)) {
            return true;
        }
        return false;
    }

    /**
     * Builds the share text for one item. With a title, artist, album and year follow in
     * parentheses in that order, separated by commas, and a remote item adds its URI after a
     * space; without a title the URI alone is used. Example: title T, album B and year Y with no
     * artist give "T (B, Y)", then wrapped in the listening_to format.
     */
    private String describeItem(AudioItem item) {
        String msgStr = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    msgStr = item.title + " (";
                    if (hasArtist) {
                        msgStr += item.artist;
                        if (hasAlbum) {
                            msgStr += ", " + item.album;
                        }
                        if (hasYear) {
                            msgStr += ", " + item.year;
                        }
                    } else if (hasAlbum) {
                        msgStr += item.album;
                        if (hasYear) {
                            msgStr += ", " + item.year;
                        }
                    } else if (hasYear) {
                        msgStr += item.year;
                    }
                    msgStr = msgStr + ")";
                } else {
                    msgStr = item.title;
                }
                if (item.isRemote()) {
                    msgStr += msgStr.length() > 0 ? " " : "";
                    msgStr = msgStr + item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                msgStr = item.uri;
            }
        }
        msgStr = getString(R.string.listening_to, msgStr);
        return msgStr;
    }

    /**
     * Cancels any fetch and drops the service reference; the binding itself was released in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * For expandable lists, coming back to the screen refreshes ads and follows the manager's
     * status: EXPANDED starts a new expansion, SAVED a reload with a one-day age limit, and other
     * statuses leave the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio92612_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * The scroll position and playback state are saved on every pause, so refreshList can restore
     * the row later.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePosition();

        retaining = false;
    }

    /**
     * Runs on each showDialog. For the detail dialog it fills the title and five sections from the
     * fields, hiding any section whose text is empty. For the progress dialog it starts the fetch
     * that suits pendingItem: StreamInfoTask2 for live streams, AssetInfoTask for assets, and
     * StreamInfoTask for other tracks.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG: {
                if (showingTrackInfo && infoView != null) {
                    TextView titleView = (TextView) infoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // A missing or empty title shows the track_has_no_title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistLabel = infoView.findViewById(R.id.artist_heading);
                    View artistView = infoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumLabel = infoView.findViewById(R.id.album_heading);
                    View albumView = infoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) infoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumLabel != null) {
                            albumLabel.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumLabel != null) {
                            albumLabel.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearLabel = infoView.findViewById(R.id.year_heading);
                    View yearView = infoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) infoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearLabel != null) {
                            yearLabel.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearLabel != null) {
                            yearLabel.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastLabel = infoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastView = infoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastLabel != null) {
                            shoutcastLabel.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastLabel != null) {
                            shoutcastLabel.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionLabel = infoView.findViewById(R.id.description_heading);
                    View descriptionView = infoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionLabel != null) {
                            descriptionLabel.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so that it runs after the newly set text has
                            // been laid out.
                            final ScrollView scroll = (ScrollView) infoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionLabel != null) {
                            descriptionLabel.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }

                }
                break;
            }
            case TRACK_INFO_PROGRESS_DIALOG: {

                // When pendingItem is null there is nothing to fetch; the removal is posted so
                // that it runs after this prepare call returns.
                final AudioItem item = pendingItem;
                if (item != null) {

                    if (item.type.isLiveStream()) {

                        // A null URI, or one equal to lastBadHtml, gets empty info at once instead
                        // of a network fetch.
                        if (!isNewSource(item.uri)) {
                            showTrackInfo(item, StreamInfo.empty());
                            break;
                        }

                        pendingItem = item;
                        StreamInfoTask2.LoadListener callback = new StreamInfoTask2.LoadListener() {
                            @Override
                            public void onLoaded(StreamInfo info) {
                                showTrackInfo(item, info);
                            }
                        };

                        StreamInfoTask2 task = new StreamInfoTask2(callback);
                        trackInfoTask = task;
                        String[] uriArr = {item.uri};
                        task.execute(uriArr);
                        break;
                    }

                    pendingItem = item;
                    // Shared by the asset and stream-tag paths. A null TrackInfo falls back to the
                    // stream view with empty info; otherwise the dialog shows the item title, the
                    // description, and artist, album and year from the tags, with no status block.
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            if (info == null) {
                                showTrackInfo(item, StreamInfo.empty());
                                return;
                            }
                            // The file's tags fill artist, album and year.
                            pendingItem = null;
                            trackInfoTask = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                            trackInfoArtist = info.artist;
                            trackInfoAlbum = info.album;
                            trackInfoYear = info.year;
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(TRACK_INFO_DIALOG);
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String assetPath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder when one is set.
                            // Example: folder "radio" and uri "a.mp3" open "radio/a.mp3"; an empty
                            // folder opens "a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // An asset that cannot be opened clears the fetch state and posts a
                            // detail dialog with empty info, which also removes the progress
                            // dialog.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                        break;
                    }

                    StreamInfoTask task = new StreamInfoTask(callback);
                    trackInfoTask = task;
                    String[] uriArr = {item.uri};
                    task.execute(uriArr);
                }
                else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                            }
                        });
                    }
                    return;
                }
                break;
            }
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; a null lastBadHtml makes every
     * non-null URI count as new.
     */
    private boolean isNewSource(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back. The scroll offset is taken from the live ScrollView
     * only while the detail dialog is showing; otherwise the key is absent and onCreate's default
     * of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            View view = infoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds with a START intent and BIND_AUTO_CREATE, which creates the service when it is not
     * running, then registers the three local receivers, each guarded by a null check so they are
     * not registered twice. The final refresh draws state from a connection that already exists; a
     * new connection refreshes again in onServiceConnected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindStarted) {
            bindStarted = true;
            Intent intent = new Intent("com.mivorio.dev288282.app408032.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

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
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app408032.Radio92612.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio92612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio92612.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio92612.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio92612.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Reverses onStart: it saves an expandable list unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds, unregisters the receivers, leaves the time
     * visible with no pending updates, and drops cached views so they are looked up again after a
     * restart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio92612_PlaylistManager.isSavingOrExpanding(this)) {
            saveExpandedPlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindStarted is reset together with serviceBound, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindStarted = false;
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

        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }

        // Clearing trackTitleView makes refreshPlaybackUi take the title from the service on the
        // next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    private Toast toast = null;

    /**
     * Creates one Toast on first use and reuses it, replacing its text on each call; null or empty
     * text shows nothing.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * A toolbar color of -1 leaves the controls background unchanged. The content color is passed
     * on for tinting, where -1 again means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int contentColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(contentColor);
    }

    /**
     * Takes tintColor from contentColor or, for -1, from the toolbar theme's text color, keeping
     * the default 0xDFFFFFFF when the theme attribute does not resolve; darkTintColor takes the
     * theme's accent color. The tint is applied to the play, pause and stop icons and to the title
     * and time text.
     */
    private void applyToolbarTheme(int contentColor) {
        if (contentColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                contentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                tintColor = contentColor;
            }
        }
        else {
            tintColor = contentColor;
        }

        darkTintColor = tintColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            darkTintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), tintColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackView = (TextView) findViewById(R.id.track_title);
        if (trackView != null) {
            trackView.setTextColor(tintColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(tintColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }
}
