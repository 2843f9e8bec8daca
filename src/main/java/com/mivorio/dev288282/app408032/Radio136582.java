/*
 * Shows a radio playlist and drives playback through a bound AudioService, sending start intents
 * for play, pause, stop, previous and next. The playlist is either built at once from track
 * resource arrays or obtained through Radio136582_PlaylistManager, whose load, expand and save
 * results arrive as local broadcasts; PlaylistManagerReceiver then swaps in the new list, hands it
 * to the service and repoints the adapter. Track info runs through progress dialog 3, whose
 * preparation starts a loader whose listener ends in showTrackInfo or fills the trackInfo fields
 * and opens dialog 2. Ringtone actions chain a write-settings check, a storage permission and
 * SetRingtoneService, with pendingPermissionType and pendingTrackIndex carrying the request
 * between callbacks. onStart binds and registers receivers, and onStop saves, unbinds and
 * unregisters them.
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
 * Radio screen. It lists the playlist and drives AudioService through intents and a binding. It
 * keeps AudioCacheService track states in step, loads and expands playlists through
 * Radio136582_PlaylistManager, and reacts to their local broadcasts.
 */
public class Radio136582 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackMenuListener {

    private static boolean enabled = true;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * under the "material" key.
     */
    private static CompatChecker parentChecker = new CompatChecker();

    /**
     * Set in onCreate. All three receivers register and unregister through this local manager, so
     * they receive only broadcasts sent inside this app.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart creates
     * and registers it, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True between the cache connection's connect and disconnect callbacks.
     */
    private boolean cacheBound;

    /**
     * Last toolbar colour other than -1 reported by onToolbarSwatchReady; it is used as the
     * background of the controls container.
     */
    private int toolbarColor;
    protected LinearLayoutManager layoutManager;

    /**
     * Cached lazily by setTrackTitle. While it is null, the next updatePlaybackUi writes the
     * service's now-playing text into the title, so nulling it forces one title refresh.
     */
    private TextView trackTitleView;

    /**
     * Cancelled and cleared in onStop, which stops its loop between tracks.
     */
    private CacheSyncTask cacheTask;

    /**
     * Found in onCreate and then used without null checks by playTrack, the prev and next buttons,
     * the context actions and the audio receiver, so those paths assume onCreate has already run.
     */
    protected RecyclerView recyclerView;

    /**
     * Text for track info dialog 2. showTrackInfo and the helper listeners fill these fields,
     * onPrepareDialog reads them into the view, and onSaveInstanceState stores each one, so a
     * recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose track info is being fetched. It is set when dialog 3 is requested, cleared when a
     * result or failure arrives or the progress dialog is cancelled, and saved as
     * "GettingTrackInfo" while set.
     */
    AudioItem pendingInfoItem;

    /**
     * Loader running for pendingInfoItem. It is kept so that cancelling dialog 3 or destroying the
     * activity can cancel it with interruption.
     */
    TrackInfoTask infoTask;
    /**
     * Restored from "LastBad7Html" and written back there on save. isNewHtml refuses a url equal
     * to it, so onPrepareDialog shows the empty stream result for that url instead of fetching it.
     */
    volatile String streamErrorMessage;

    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps the refresh item. onCreate sets it from expandability, and it
     * is saved as "NeedRefreshAction" so a recreated menu matches.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * True when the track resources call for expansion by the playlist manager. It chooses between
     * loading through the manager and building the list directly in onCreate, and it gates the
     * reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played at the first point where both the playlist and the bound
     * service exist; refreshAdapter and audioConnection both clear it after acting on it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    /**
     * True while dialog 2 should show track info. Its OK button and cancel clear it,
     * onPrepareDialog fills the view only while it is true, and a restored true value makes
     * onCreate load the list with max age 0.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. It can be replaced by the service's matching object on connect
     * and by every loaded or expanded list, and the adapter is repointed at the new object each
     * time.
     */
    private Playlist playlist;

    /**
     * Set when cacheConnection connects. While it is null, the cache actions fall back to intents
     * sent to AudioCacheService.
     */
    private AudioCacheService cacheService;
    /**
     * Set when audioConnection connects and cleared only in onDestroy. Most controls and menu
     * actions do nothing while it is null.
     */
    private AudioService audioService;

    /**
     * Looked up lazily from the inflated controls and reused, both for click wiring and for the
     * play and pause visibility switch.
     */
    private ImageButton pauseButton;
    private ImageButton playButton;
    private ImageButton stopButton;

    /**
     * Looked up only by the Stopped branch of the audio receiver and cleared in onStop. While it
     * is null, the progress ticker posts through timeCurrentView and position broadcasts update
     * only the time text.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by setTimeText. It carries the ticker when there is no seek bar, and it is
     * the view the blinker shows and hides.
     */
    private TextView timeCurrentView;

    /**
     * -1 until onCreate picks the default app name id; shares fall back to that name when no track
     * text is available.
     */
    int appNameRes = -1;
    /**
     * -1 means no permission request is pending. It is always set and cleared together with
     * pendingTrackIndex.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * textColor tints the play, pause and stop icons and colours the title and time texts;
     * accentColor is derived from it in applyToolbarColor.
     */
    private int textColor;
    private int accentColor;

    /**
     * Display rotation recorded in onCreate, left at -1 when no display was returned.
     */
    private int lastRotation = -1;
    /**
     * -1 means there is no explicit autoplay track.
     */
    private int autoPlayTrack;

    /**
     * These flags decide which context menu entries appear and whether the matching action runs.
     * The constructor sets ringtone, notification and alarm to false and share to true, the same
     * as these initialisers.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed = true;

    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * Last text passed to setTrackTitle, kept even when no title view exists. It is compared with
     * the "no track" label on stop and saved as "StatusText".
     */
    private String statusText;

    /**
     * serviceBound follows audioConnection's callbacks; serviceStarted marks that a bind request
     * was already made and is still outstanding or active.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Handles the AudioCacheService binding; cacheService and cacheBound are set only from its
     * callbacks.
     */
    private ServiceConnection cacheConnection;

    private ServiceConnection audioConnection;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader serviceTask;

    /**
     * Content view of the current dialog 2, inflated in onCreateDialog. onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    int trackInfoScrollY;
    /**
     * Keeps the share item as an always-shown action; false removes it from the options menu.
     */
    private boolean shareVisible = true;

    /**
     * Toggles the time view's visibility on each tick while started. It is started on Preparing,
     * Playing and Stopped, and stopped on Paused, on a paused connect and in onDestroy.
     */
    private BlinkTimer blinker;
    /**
     * Visibility the next blink tick applies; it flips after every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Bound to the looper of the thread that constructs the activity, so work posted from
     * showTrackInfo and onPrepareDialog runs there.
     */
    private final Handler handler = new Handler();

    private Runnable progressUpdater;

    /**
     * Sets the field defaults and builds the ticker, blinker and both service connections before
     * onCreate, so they already exist when onStart first binds.
     */
    public Radio136582() {
        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        shareAllowed = true;
        autoPlayTrack = -1;
        autoPlayPending = false;
        showingTrackInfo = false;
        retainingInstance = false;
        // Ticks once a second while the service plays, reposting itself, and stops by itself when
        // playback stops. The post goes through the seek bar if there is one, otherwise through
        // the time view. A position of -1 shows as "0:00".
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null && seekBar != null) {
                    int position = audioService.getPosition();
                    seekBar.setProgress(position);
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                } else if (audioService != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000L);
                    }
                }
            }
        };
        // Text and accent colours start equal; applyToolbarColor replaces both once the toolbar
        // colours are known.
        int textColor = -536870913;
        this.textColor = textColor;
        accentColor = textColor;
        serviceBound = false;
        serviceStarted = false;
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The binder must be a ServiceBinder whose serviceRef holds the cache service; any
                // other binder type would throw ClassCastException here.
                cacheService = ((AudioCacheService) ((ServiceBinder) service).serviceRef.
                        get());
                cacheBound = true;
                cacheService.switchFile("audio_cache.dat");
                cacheService.loadFile("Radio136582_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                Radio136582.this.serviceTask = null;
            }
        };
        audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                audioService = ((AudioService) ((ServiceBinder) service).serviceRef.
                        get());
                // serviceBound is set before anything else, so a playTrack call made later in this
                // callback refreshes the UI directly instead of binding a second time.
                serviceBound = true;
                // The title, time and buttons are synced with the service before the playlist is
                // reconciled below.
                updatePlaybackUi();
                // A paused service playing this list stops the blink, so the time view stays in
                // whatever visibility the last tick left it.
                if ((audioService != null) && (isPlayingPlaylist())
                        && (audioService.getState() == AudioService.PlaybackState.Paused)
                        && (blinker != null)) {
                    blinker.stop();
                }
                if ((playlist != null) && (audioService != null)) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A missing or empty service list counts as no list, and this screen's
                    // playlist is handed over instead.
                    if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                        // When the service already plays a matching list, its object is adopted,
                        // so the current index and state it holds survive. The adapter is pointed
                        // at that same object.
                        if (playlist.matches(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                            audioService.setAutoStart(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        audioService.setAutoStart(false);
                    }
                    // An explicit track from the starting intent wins over autoPlayPending. The
                    // return skips the pending check, so that flag is cleared here as well. Both
                    // are reset so that a later reconnect does not start playback again.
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
            public final void onServiceDisconnected(ComponentName name) {
                // Only serviceBound is cleared here; audioService keeps its last value until
                // onDestroy clears it.
                serviceBound = false;
            }
        };
        playButton = null;
        pauseButton = null;
        stopButton = null;
        // The tick does nothing until the time view has been found. Example: with blinkVisible
        // false the view is hidden and the flag becomes true, and the next tick shows it and sets
        // the flag back to false.
        blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (timeCurrentView != null) {
                    if (blinkVisible) {
                        timeCurrentView.setVisibility(View.VISIBLE);
                    } else {
                        timeCurrentView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = (!blinkVisible);
                }
            }
        });
        return;
    }

    /**
     * Builds the "listening to" text used for sharing. Known artist, album and year follow the
     * title in brackets, in that order, separated by commas. Example: title "Song", artist "A",
     * year "1999" and no album give "Song (A, 1999)". Without a title the url is used, and with
     * neither, an empty value is formatted in.
     */
    private String getTrackDescription(AudioItem item) {
        String res = "";
        if (item != null) {
            String title = item.title;
            // A missing title falls back to the url alone, with no bracket and no subtitle
            // handling; an item with neither leaves res empty.
            if ((title == null) || (title.length() <= 0)) {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    res = item.uri;
                }
            } else {
                String text = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // The bracket is opened only when at least one field is present, so a bare title
                // never gets "()".
                if (hasArtist || hasAlbum || hasYear) {
                    text = new StringBuilder().append(text).append(" (").toString();
                    // The artist leads when present, and album and year follow with ", ". Without
                    // an artist, the first present field opens the bracket with no comma. Example:
                    // title "Song", album "B" and year "2001" give "Song (B, 2001)".
                    if (hasArtist) {
                        text = new StringBuilder().append(text).append(artist).toString();
                        if (hasAlbum) {
                            text = new StringBuilder().append(text).append(", ").append(album).toString();
                        }
                        if (hasYear) {
                            text = new StringBuilder().append(text).append(", ").append(year).toString();
                        }
                    } else if (hasAlbum) {
                        text = new StringBuilder().append(text).append(album).toString();
                        if (hasYear) {
                            text = new StringBuilder().append(text).append(", ").append(year).toString();
                        }
                    } else if (hasYear) {
                        text = new StringBuilder().append(text).append(year).toString();
                    }
                    text = new StringBuilder().append(text).append(")").toString();
                }
                // For items with a subtitle, the url is appended after a space.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = new StringBuilder().append(text).append(" ").toString();
                    }
                    res = new StringBuilder().append(text).append(item.uri).toString();
                } else {
                    res = text;
                }
            }
        }
        return getString(R.string.listening_to, new Object[]{res});
    }

    /**
     * Runs the storage-permission step before setting a ringtone type. Types 1, 2 and 3 stand for
     * ringtone, notification and alarm. Once the permission is held, the call goes straight to
     * setAsRingtone.
     */
    private void ensureStoragePermission(int type, int trackIndex) {
        // These are stored before anything else. The dialog buttons, onRequestPermissionsResult
        // and onActivityResult read them later, and every exit path resets both to -1.
        this.pendingPermissionType = type;
        this.pendingTrackIndex = trackIndex;
        // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs while writing to storage is
        // not yet granted.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // The platform reports true after an earlier denial without "don't ask again"; the
            // explanation dialog then goes first. Otherwise the system prompt is shown straight
            // away.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Any button value other than the two named ones is treated like a decline
                        // and drops the request.
                        switch (which) {
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                return;
                            case -2:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                return;
                            case -1:
                                // -1 and -2 are the dialog's positive and negative buttons. The
                                // request code is the pending type (1, 2 or 3), and
                                // onRequestPermissionsResult switches on it.
                                ActivityCompat.requestPermissions(Radio136582.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                        }
                    }
                };
                // Back or a touch outside cancels the dialog without a button, which also drops
                // the request.
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, onClick, onCancel);
            } else {
                // The type doubles as the request code, and onRequestPermissionsResult maps it to
                // the ringtone type with the stored index.
                ActivityCompat.requestPermissions
                        (this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Type 3 maps to ringtone type 4, while types 1 and 2 pass through. Example: an alarm
            // request (type 3) for track 5 calls setAsRingtone(5, 4). Any other type does nothing
            // but still clears the pending fields.
            switch (type) {
                default:
                    break;
                case 1:
                    setAsRingtone(trackIndex, 1);
                    break;
                case 2:
                    setAsRingtone(trackIndex, 2);
                    break;
                case 3:
                    setAsRingtone(trackIndex, 4);
                    break;
            }
            // Reached only when the permission was already held, so the request is complete and
            // the pending fields are freed.
            this.pendingPermissionType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Builds the playlist with the fixed storage key, play order and owner, and publishes it
     * through setCurrentPlaylist before the service starts. The intent passes the track resource
     * arrays and the file name, and asks for a save afterwards. Progress starts at once and stops
     * on PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio136582.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio136582_PlaylistManager.class);

        // This template carries no track resources; the arrays travel as intent extras instead,
        // unlike the direct build in onCreate.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio136582/radio_playlist_408032_288282_136582";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // The current play order is carried into the template, and repeat is fixed at OFF, as it
        // is again when the expanded list arrives.
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist builtPlaylist = expander.build();
        Radio136582_PlaylistManager.setCurrentPlaylist(builtPlaylist);

        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID", R.array.Radio136582_track_files);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio136582_track_titles);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio136582_track_descriptions);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio136582_track_types);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio136582_playlist.json");
        // The same file name is used by loadPlaylist and savePlaylist, so all three actions work
        // on one stored list.
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and repoints it afterwards, restores the saved scroll
     * row, then carries out an autoplay request once both playlist and service exist. It runs
     * after the direct build in onCreate and after every loaded or expanded list.
     */
    private void refreshAdapter() {
        boolean isSameAsCurrent;
        // Returns before onCreate has found the list view, leaving any autoplay request in place.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The activity serves as the context, the item click listener and the track menu
            // listener.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio136582);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // getPreferences is this activity's own private file, the same one savePlaybackState
        // writes.
        SharedPreferences store = this.getPreferences(Context.MODE_PRIVATE);
        if (store != null) {
            // This is the row saved by savePlaybackState under "listIndex"; it is 0 on the first
            // start.
            int listIndex = store.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Without a playlist or a bound service, both autoplay requests are kept for
        // audioConnection to act on when it connects.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                isSameAsCurrent = playlist.matches(audioService.getPlaylist());
                // Autoplay starts a track only while the service is still loading, is stopped, or
                // is paused on a different list. A track already playing or paused in this list is
                // not restarted. The request is cleared either way.
                if ((audioService.isPreparing()) || ((audioService.isPaused()) && (!isSameAsCurrent))
                        || (audioService.isStopped())) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With neither an explicit track nor a pending request, the method ends here and
                // autoPlayPending is left untouched.
                if (!autoPlayPending) {
                    return;
                }
                isSameAsCurrent = playlist.matches(audioService.getPlaylist());
                // Unlike an explicit track, the pending request does not start track 0 when the
                // service is stopped.
                if ((audioService.isPreparing()) || ((audioService.isPaused()) && (!isSameAsCurrent))) {
                    playTrack(0);
                }
            }
            // Reached only after one of the two requests was evaluated, so a request is used at
            // most once even when it played nothing.
            autoPlayPending = false;
        }
    }

    /**
     * A named file, separate from the per-activity store that savePlaybackState uses;
     * setPlaylistMode and setRepeatMode write the play order and repeat mode here.
     */
    private SharedPreferences getPreferencesStore() {
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev288282.app408032.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * The title and type feed the analytics base class; getAnalyticsEvent lower-cases the same
     * type string.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio136582_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistmode = null;
        if (playlistmode == null) {
            // This screen's list wins over the service's. SEQUENTIAL is the fallback when neither
            // exists, for example before the first load and before binding.
            if (playlist != null) {
                playlistmode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistmode = audioService.getShuffleMode();
            } else {
                playlistmode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistmode;
    }

    /**
     * Stores the first fully visible row, plus the playlist's state name and current index when a
     * list exists, in this activity's preferences. It runs on pause and before a refresh, and
     * saves nothing before layoutManager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list. 0 is stored instead, so refreshAdapter never scrolls to
            // -1.
            if (firstIndex == -1) {
                firstIndex = 0;
            }

            SharedPreferences store = getPreferences(Context.MODE_PRIVATE);
            if (store != null) {
                // Nothing is written when the editor cannot be obtained, so the previous row and
                // state remain.
                SharedPreferences.Editor editor = store.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Parent screens are listed as class names in a string array resource.
     */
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
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Lists are compared with matches rather than by identity, so a separate but matching object
     * counts. It is false while the service or the playlist is missing, and many UI updates and
     * all audio broadcasts depend on it.
     */
    private boolean isPlayingPlaylist() {
        boolean isPlayingPlaylist = false;
        if ((audioService != null) && (this.playlist != null)) {
            Playlist currentPlaylist = this.audioService.getPlaylist();
            isPlayingPlaylist = this.playlist.matches(currentPlaylist);
        }
        return isPlayingPlaylist;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Returns true when no TelephonyManager is returned. It is false only on devices whose phone
     * type is PHONE_TYPE_NONE.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the refresh item is not in the menu yet, the request is remembered in refreshInProgress.
     * onCreateOptionsMenu replays it, and onSaveInstanceState keeps it as
     * "StartProgressWhenActionReady".
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * This always clears the remembered flag, so a stop that arrives before the menu exists
     * cancels a remembered start.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Syncs title, time, ticker and buttons with the service, but only while the service plays
     * this screen's list; otherwise nothing on screen changes.
     */
    private void updatePlaybackUi() {
        if ((audioService != null) && (isPlayingPlaylist())) {
            if (audioService.hasTrack()) {
                // Only a cleared reference (playTrack and onStop clear it) triggers a title write
                // here. setTrackTitle caches the view again, so later calls leave the title alone.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int i = audioService.getPosition();
                if (i != -1) {
                    setTimeText(TimeFormatter.format(i));
                } else {
                    setTimeText("0:00");
                }

                // Removing the ticker before posting keeps a single one-second chain running
                // however often this is called. It is posted only when the time view exists, which
                // setTimeText above has just tried to look up.
                if ((audioService.isPlaying()) && (timeCurrentView != null)) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            // The buttons are updated whether or not the service has a track.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Returns false for a null url and for the url held in streamErrorMessage, so that url is not
     * fetched
     * again.
     */
    private boolean isNewHtml(String url) {
        boolean newHtml;
        if ((url != null) && (!url.equals(streamErrorMessage))) {
            newHtml = true;
        } else {
            newHtml = false;
        }
        return newHtml;
    }

    /**
     * maxAge is in milliseconds. 86400000 = 24 × 60 × 60 × 1000, which is one day. onCreate passes
     * 0 when a track info dialog is being restored.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio136582.PlaylistManager.action.LOAD", null, this, Radio136582_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio136582_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        // No result is returned here; PlaylistManagerReceiver takes the manager's list on
        // PLAYLIST_LOADED and starts an expansion on PLAYLIST_NOT_LOADED.
        startService(intent);
    }

    /**
     * The index is stored in the playlist first, and then the item is taken from the adapter at
     * that same position. recyclerView must already exist. Without an item or a service, nothing
     * plays.
     */
    private void playTrack(int index) {
        PlaylistAdapter adapter = null;
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem start = null;
        if (adapter != null) {
            // The index was stored in the playlist before this lookup, so a null item still moves
            // the list's current index even though nothing plays.
            start = adapter.getItem(index);
        }

        if ((start != null) && (audioService != null)) {
            // The service is given this screen's list on every play, so a play always switches the
            // service over to it.
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
            audioService.setAutoStart(false);
            // The play action and the target class are taken from the bound service instance.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing this reference makes the next updatePlaybackUi look the view up again and
            // write the service's track title. updatePlaybackUi sets the title only while this
            // reference is null.
            trackTitleView = null;

            // When the service is not bound yet, the same play intent is used to bind.
            // audioConnection then refreshes the UI on connect, and serviceStarted keeps onStart
            // from binding a second time.
            if (serviceBound) {
                updatePlaybackUi();
            } else {
                serviceStarted = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Publishes this playlist through setCurrentPlaylist before the SAVE starts. It uses the same
     * file name as load and expand.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio136582.PlaylistManager.action.SAVE", null, this, Radio136582_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio136582_playlist.json");
        Radio136582_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which value (-1
     * positive, -2 negative); a cancel goes to the separate listener.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener l, DialogInterface.OnCancelListener c) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, l).setNegativeButton(android.R.string.cancel, l).setOnCancelListener(c).create().show();
    }

    /** Ends the request before a track-info helper fills in the fields. */
    void resetTrackInfo() {
        infoTask = null;
        pendingInfoItem = null;
    }

    /** The filled-in dialog opens scrolled to the top. */
    void applyTrackInfo() {
        trackInfoScrollY = 0;
    }

    /** The dialog needs nothing more before it shows. */
    void refreshTrackInfoState() {
    }

    /**
     * Clears the task and pending item before posting, so cancelling the progress dialog no longer
     * reaches a finished task. The posted work closes progress dialog 3, fills the fields read by
     * onPrepareDialog, and opens dialog 2. Artist, album and year are always blanked here, so
     * those rows stay hidden.
     */
    void showTrackInfo(final AudioItem forItem, final StreamInfo load) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            // The dialog changes are posted to the handler's looper rather than run on the
            // caller's stack.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    boolean isOnline;
                    String metadata;
                    String promptMeta = "";
                    // With no result, or the empty result, only the item's title is shown, with no
                    // metadata section.
                    if ((load != null) && (load != StreamInfo.empty())) {
                        // A status of 0 is shown as offline and any other value as online.
                        isOnline = load.status != 0;
                        String newln = System.getProperty("line.separator");
                        String info = forItem.title;
                        // A song is added only when its title is non-empty. Example: item "Jazz
                        // FM" and song "Blue" give "Jazz FM", an empty line, then "Blue".
                        if (load.getSongTitle().length() > 0) {
                            info = info + newln + newln + load.getSongTitle();
                        }

                        metadata = getString(R.string.metadata_status_online);
                        if (!isOnline) {
                            metadata = getString(R.string.metadata_status_offline);
                        }

                        // The block holds the status line, then current and unique listeners,
                        // peak, max and bitrate, each on its own line. Only the bitrate line has
                        // no trailing separator.
                        metadata = metadata + newln;
                        metadata = metadata + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(load.currentListeners), Integer.valueOf(load.uniqueListeners)}) + newln;
                        metadata = metadata + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(load.peakListeners)}) + newln;
                        metadata = metadata + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(load.maxListeners)}) + newln;
                        metadata = metadata + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(load.bitrate)});
                        trackInfoTitle = info;
                    } else {
                        trackInfoTitle = forItem.title;
                        metadata = promptMeta;
                    }
                    // An empty metadata string hides the whole shoutcast section in
                    // onPrepareDialog.
                    trackInfoShoutcast = metadata;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = forItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog reuses the dialog created earlier, and onPrepareDialog refills
                    // its view from these fields on every show.
                    showDialog(2);
                    isNewHtml(forItem.uri);
                }
            });
        }
    }

    /**
     * The mode is set on both this screen's list and the service's list, since they can be
     * separate objects. It is saved as the enum name under "PLAYLIST_MODE" in the shared
     * "AudioActivity" preferences file. A null or empty prompt changes the mode silently, as the
     * options menu does.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String prompt) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPreferencesStore();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((prompt != null) && (prompt.length() > 0)) {
            showToast(prompt);
        }
    }

    /**
     * Same pattern as setPlaylistMode, under "REPEAT_MODE". The service is told through
     * setRepeatMode, not through its playlist object.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String prompt) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPreferencesStore();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((prompt != null) && (prompt.length() > 0)) {
            showToast(prompt);
        }
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track when it plays the same list.
    private void attachPlaylistToService(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds this screen's current playlist, no index is
                // remapped. Only the playback state is copied before the new list is handed in.
                if (!servicePlaylist.matches((Object) playlist)) {
                    // A service playing some other list keeps that list: the method returns
                    // without calling setPlaylist.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The stored index is kept only while it still points at the item the service
                    // plays. Otherwise the item is looked up in the new list, first as an item and
                    // then by its file url. If neither lookup finds it, index stays -1,
                    // isValidIndex rejects it, and the new list keeps its own current index.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Example: the service's list has current index 2 and still plays the
                            // item at 2, so 2 is kept and set on the new list unchanged. Only when
                            // index 2 no longer holds the playing item is that item looked up, say
                            // found at 4, and 4 is used.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's state is carried into the new list, so the screen and the service
                // agree on playing or paused after the swap.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position is ignored, so playTrack only ever receives 0 or more from a row
        // click.
        if (position < 0) {
            return;
        }
        playTrack(position);
        String analyticsEvent = getAnalyticsEvent();
        String activityTitle = getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio136582");
    }

    /**
     * Each entry uses its group id as the action and its item id as the track position.
     * onContextItemSelected switches on the group, so the numbers here and there must agree: 1
     * ringtone, 2 notification, 3 alarm, 4 share, 6 track info. Nothing is added for an invalid
     * position.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                String title = item.title;
                menu.setHeaderTitle(title);
                // Track info is offered only for a non-null item, while the ringtone,
                // notification, alarm and share entries are added either way.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony.
            boolean showRingtone = (ringtoneAllowed) && (hasPhoneService());
            if (showRingtone) {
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
     * Play hands this screen's list and current index to the service, while pause and stop send
     * plain actions; each of the three has no effect while no service is bound. Prev and next act
     * on the service or on the local cursor, and the shuffle and repeat indicators cycle their
     * modes with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Handing the list over first means play always plays this screen's list, even if
                // the service held another one.
                audioService.setPlaylist(playlist);
                audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.
                        getClass());
                // Without a playlist, track 0 is requested.
                intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
                startService(intent);
                String analyticsEvent = getAnalyticsEvent();
                String activityTitle = getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio136582");
                return;
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }
        } else if (id == R.id.prev) {
            // When the service plays this list, prev and next go to the service. Otherwise only
            // the local cursor moves and the rows redraw, with no playback.
            if (isPlayingPlaylist()) {
                // isPlayingPlaylist is true only with a bound service, so audioService is non-null
                // on this path.
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }
            // The moved cursor also changes what the play button sends next, since play passes the
            // playlist's current index.
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the button behaves as
            // a two-way toggle.
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString
                    (R.string.audio_shuffle_is_off));
            return;
        } else if (id == R.id.indicator_repeat) {
            // The cycle is OFF, ONE_TRACK, ALL_TRACKS, then OFF again, and a missing playlist or
            // repeat mode counts as OFF. Example: OFF becomes ONE_TRACK with the
            // repeating-current-song toast.
            Playlist.RepeatMode mode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                default:
                    return;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    return;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    return;
            }
        }
    }

    /**
     * The item id carries the track position, and -1 goes to super. Groups 1 to 4 and 6 are the
     * entries from onCreateTrackMenu. Groups 11 to 19 act on the cache and the player. Unknown
     * groups also go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        AudioItem track;
        // Groups 11 to 19 and 1 to 4 are handled in the inner switch under the default branch;
        // only group 6 has its own outer case.
        switch (groupId) {
            default:
                String event;
                String activityTitle;
                switch (groupId) {
                    default:
                        return super.onContextItemSelected(item);
                    // Both 14 and 15 play the chosen track, log a play event and return true.
                    case 14:
                    case 15:
                        playTrack(index);
                        event = getAnalyticsEvent();
                        activityTitle = getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio136582");
                        return true;
                    case 16:
                        // Pause and stop (16 and 17) are sent only when the service plays this
                        // list and the track can play. Otherwise the item is consumed with no
                        // effect.
                        if ((audioService != null) && (playlist != null) &&
                                (playlist.matches(audioService.getPlaylist())) && (playlist.isValidIndex(index))) {
                            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                        return true;
                    case 17:
                        if ((audioService != null) && (playlist != null) &&
                                (playlist.matches(audioService.getPlaylist())) && (playlist.isValidIndex(index))) {
                            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                        return true;
                    case 18:
                        // Without a bound service group 18 does nothing, even when the cache
                        // service could have reset the progress.
                        if ((audioService != null) && (playlist != null)) {
                            boolean matches;
                            // The track's cache progress goes back to 0. When the service plays
                            // this list, its queued next track is cleared first. Rows redraw only
                            // when a reset happened.
                            if ((playlist.matches(audioService.getPlaylist())) && (playlist.isValidIndex(index))) {
                                audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                                audioService.setAutoStart(false);
                                audioService.stopPlayback();
                                if (cacheService != null) {
                                    cacheService.setProgress2(playlist.getUri(index), 0);
                                }
                                matches = true;
                            } else if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(index), 0);
                                matches = true;
                            } else {
                                matches = false;
                            }
                            RecyclerView.Adapter adapter;
                            if (matches) {
                                adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        return true;
                    case 19:
                        if (playlist != null) {
                            // A missing item is consumed without any message.
                            track = playlist.getItem(index);
                            if (track != null) {
                                if (cacheService != null) {
                                    // Deletion goes through the bound cache service when there is
                                    // one, otherwise through a DELETE intent to AudioCacheService
                                    // carrying the url.
                                    cacheService.deleteCached(track.uri);
                                    return true;
                                }
                                Intent intent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", track.uri);
                                startService(intent);
                                return true;
                            }
                        }
                        return true;
                    case 11:
                        if (playlist != null) {
                            track = playlist.getItem(index);
                            if ((track != null) && (track.isDownloadable()) && (!track.type.isLiveStream())) {
                                // Streams and unplayable items are skipped. Two codes from
                                // IdGenerator.next keep the play and load PendingIntents
                                // apart, because PendingIntents with the same code and equal
                                // intents are the same object. The play intent is handed to the
                                // download as its autoplay intent.
                                int nextCode = IdGenerator.next();
                                Playlist currentPlaylist = this.playlist;
                                String trackTitle = track.title;
                                Intent playIntent = new Intent("com.mivorio.dev288282.app408032.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_MANAGER_PREFIX", Radio136582_PlaylistManager.getActionPrefix());
                                if ((trackTitle != null) && (!trackTitle.isEmpty())) {
                                    playIntent.putExtra("com.mivorio.dev288282.app408032.extra.TITLE", trackTitle);
                                }
                                Intent loadIntent = Radio136582_PlaylistManager.createLoadIntent(this, "Radio136582_playlist.json");
                                playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent pending = PendingIntent.getService(this, nextCode, playIntent, 0);
                                if (pending != null) {
                                    if (cacheService != null) {
                                        cacheService.enqueueDownload(track.uri, false, true, pending);
                                    } else {
                                        Intent serviceIntent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", track.uri);
                                        serviceIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", true);
                                        serviceIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY_INTENT", pending);
                                        startService(serviceIntent);
                                    }
                                    event = getAnalyticsEvent();
                                    activityTitle = getActivityTitleForAnalytics();
                                    Analytics.logEvent("Radio", "Play", "Radio136582");
                                    return true;
                                }
                                // A null PendingIntent shows the audio-service error and starts no
                                // download.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        return true;
                    // Same eligibility as group 11, but a plain download with autoplay off and no
                    // play intent attached.
                    case 12:
                        if (playlist != null) {
                            track = playlist.getItem(index);
                            if ((track != null) && (track.isDownloadable()) && (!track.type.isLiveStream())) {
                                if (cacheService != null) {
                                    cacheService.download(track.uri);
                                } else {
                                    String action = "com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD";
                                    Context con = getApplicationContext();
                                    Class<?> conClass = AudioCacheService.class;
                                    Intent intent = new Intent(action, null, con, conClass);
                                    intent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                                return true;
                            }
                        }
                        return true;
                    // Cancelling goes only through the bound cache service; without it the item is
                    // consumed and nothing is sent.
                    case 13:
                        AudioItem trackItem = null;
                        if ((playlist == null) || (cacheService == null)) {
                            return true;
                        }
                        trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                        return true;
                    case 1:
                        // Settings write access is checked first. Without it the user is sent to
                        // the system page, and onActivityResult continues with the storage
                        // permission.
                        if (ringtoneAllowed) {
                            if (canWriteSettings()) {
                                ensureStoragePermission(1, index);
                            } else {
                                requestWriteSettingsPermission(1, index);
                            }
                        }
                        return true;
                    case 2:
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                ensureStoragePermission(2, index);
                            } else {
                                requestWriteSettingsPermission(2, index);
                            }
                        }
                        return true;
                    case 3:
                        // Example: group 3 with item id 7 and no write access calls
                        // requestWriteSettingsPermission(3, 7); once access is granted on the
                        // settings page, onActivityResult continues with
                        // ensureStoragePermission(3, 7), which ends in setAsRingtone(7, 4).
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                ensureStoragePermission(3, index);
                            } else {
                                requestWriteSettingsPermission(3, index);
                            }
                        }
                        return true;
                    case 4:
                        if (shareAllowed) {
                            // Share needs both a playlist and an item at the position; each
                            // missing piece is reported by its own toast and nothing is shared.
                            Intent share = null;
                            if (playlist != null) {
                                AudioItem shareItem = playlist.getItem(index);
                                if (shareItem != null) {
                                    String title = getTrackDescription(shareItem);
                                    // When the description is empty, the app name is shared
                                    // instead.
                                    String shareText = title.length() == 0
                                            ? getString(R.string.listening_to, AppNames.getName(this, appNameRes)) : title;
                                    share = new Intent("android.intent.action.SEND");
                                    share.setType("text/plain");
                                    share.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (share != null) {
                                startActivity(share);
                            }
                        }
                        return true;
                }
            // Every branch of the inner switch above returns, so only group 6 reaches this case.
            case 6:
                if (playlist != null) {
                    track = playlist.getItem(index);
                    if (track != null) {
                        track.type.isLiveStream();
                        // The item is kept in pendingInfoItem, and dialog 3 is shown.
                        // onPrepareDialog for id 3 starts the loader that fits the item's source.
                        pendingInfoItem = track;
                        showDialog(3);
                    }
                }
                return true;
        }
    }

    /**
     * Order matters here. The controls and buttons are wired first, then the list view, then saved
     * state is restored. Only after that is the playlist loaded or built, since refreshAdapter
     * needs recyclerView and the restored flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manager must exist before onStart registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio136582_activity_title);

        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            controls.setInflatedId(-1);
            // A ViewStub can be inflated only once, since it leaves the hierarchy, so the controls
            // are inflated here and nowhere else.
            View inflated = controls.inflate();
            if (inflated == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // These lookups need the inflated controls, which is why they follow the stub.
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

        // recyclerView is used right away without a check, so the layout is expected to contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size tells RecyclerView that adapter changes do not change the list view's own
        // size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            // The default app name id is picked once and reused by shares that have no other text.
            appNameRes = AppNames.getDefaultId(this);
        }
        boolean restoredTrackInfo = false;
        // These keys must match the ones written in onSaveInstanceState, including "LastBad7Html"
        // and "GettingTrackInfo".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            streamErrorMessage = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means a track info load was under way. It makes the playlist
            // reload with max age 0.
            restoredTrackInfo = pendingInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // A missing scroll offset restores as 0, the top of the dialog.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // A refresh started before recreation but before the menu existed is replayed when the
            // new menu is built.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startingIntent = getIntent();
        // Only a fresh start reads the autoplay extra; after recreation autoPlayTrack keeps the
        // constructor's -1.
        if ((startingIntent != null) && (savedInstanceState == null)) {
            // -1 means no autoplay. A value of 0 or more is played once the playlist and the
            // service are both ready, in refreshAdapter or audioConnection.
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = startingIntent.getBooleanExtra("fromNotification", false);
        }
        // autoPlayPending is reset on every creation, including after recreation.
        autoPlayPending = false;

        // While the playlist manager is loading, no second load is started. The flags are
        // recomputed only on a fresh start, because a restored state already carries them.
        if (!Radio136582_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio136582_track_types, R.array.Radio136582_track_files);
            if (playlistExpandable) {
                // An expandable list gets the refresh item and is loaded through the manager
                // rather than built here.
                needRefreshAction = true;
                long loadMaxAge;
                // When a track info dialog is open or being loaded, the list loads with max age 0
                // instead of one day.
                if ((!showingTrackInfo) && (!restoredTrackInfo)) {
                    loadMaxAge = 86400000L;
                } else {
                    loadMaxAge = 0L;
                }
                loadPlaylist(loadMaxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same storage key is used in expandPlaylist, so both paths store under one
                // key.
                expander.path = "Radio136582/radio_playlist_408032_288282_136582";
                expander = expander.withResources(this, R.array.Radio136582_track_files,
                        R.array.Radio136582_track_titles, R.array.Radio136582_track_descriptions, R.array.Radio136582_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                // A directly built list needs no round trip through the manager, so it is shown at
                // once.
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio136582_track_types,
                        R.array.Radio136582_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already running brings the refresh indicator back, or remembers it
            // until the menu exists.
            if (Radio136582_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        setVolumeControlStream(3);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 means no swatch colour. applyToolbarColor then takes the toolbar theme's primary
        // colour.
        int toolbarSwatchColor = -1;
        applyToolbarColor(toolbarSwatchColor);
        return;
    }

    /**
     * Dialog 2 is the track info view. It is inflated each time it is created, filled by
     * onPrepareDialog, and closing or cancelling it clears showingTrackInfo. Id 3 falls through to
     * the progress dialog. Cancelling that cancels infoTask and removes the dialog, so it is
     * rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            default:
                return super.onCreateDialog(id);
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // Both OK and cancel clear showingTrackInfo, which onSaveInstanceState stores and
                // onCreate uses to choose the load age.
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
        }
        ProgressDialog progress = new ProgressDialog(this);
        String GETTING_TRACK_INFO = getString(R.string.getting_track_info);
        progress.setMessage(GETTING_TRACK_INFO);
        boolean indeterminate = true;
        progress.setIndeterminate(indeterminate);
        // A cancel with no task running leaves the dialog cached and pendingInfoItem set.
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                if (infoTask != null) {
                    infoTask.cancel(true);
                    infoTask = null;
                    pendingInfoItem = null;
                    removeDialog(3);
                }
            }
        });
        return progress;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is promoted to an always-shown action with its own icon.
        if (shareVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
                share.setShowAsAction(2);
                if (share != null) {
                    share.setShowAsAction(2);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Refresh shows only for expandable playlists. A refresh started before the menu existed
        // is replayed here.
        if (needRefreshAction) {
            // The item is kept so that starting and stopping progress can expand and collapse its
            // action view later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean superResult = super.onCreateOptionsMenu(inflater, menu, true);
        return superResult;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
    }

    /**
     * The info task is cancelled before the activity goes, and the service reference is dropped.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        // Stopping the blinker ends its ticks on the time view.
        if (blinker != null) {
            blinker.stop();
        }
        // With audioService cleared, later callbacks on this instance skip their service work.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode mode;
        Playlist.ShuffleMode order;
        String title;
        boolean handled = false;
        switch (item.getItemId()) {
            // The scroll position is saved before expanding, so refreshAdapter can restore it when
            // the expanded list arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                title = getAnalyticsEvent();
                String activityTitle = getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio136582");
                handled = true;
                break;
            // The menu's stop sends the stop action when a service is bound, and the item counts
            // as handled either way.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // This item only shows the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The shuffle items leave handled false, so super.onOptionsItemSelected also receives
            // them. The repeat items count as handled only when a playlist exists.
            case R.id.shuffle_mode_off:
                order = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(order, null);
                break;
            case R.id.shuffle_mode_on:
                order = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(order, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            // The share text is the service's track title (unless it is the "no track" label),
            // plus the item url for items with a subtitle. Otherwise it is the current playlist
            // item's description, and with nothing at all, the app name.
            case R.id.share:
                String shareText = "";
                // A bound service with a track wins over the playlist, even when it plays a
                // different list.
                if ((audioService != null) && (audioService.hasTrack())) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0)) {
                        String noTrack = getString(R.string.no_track);
                        if (!trackTitle.equals(noTrack)) {
                            shareText = getString(R.string.listening_to, new Object[]{trackTitle});
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isRemote())) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem cur = playlist.getCurrentItem();
                    shareText = getTrackDescription(cur);
                }
                // The app name is the last fallback, so the SEND intent always carries some text.
                if (shareText.length() == 0) {
                    String appName = AppNames.getName(this, appNameRes);
                    shareText = getString(R.string.listening_to, new Object[]{appName});
                }
                Intent share = new Intent("android.intent.action.SEND");
                share.setType("text/plain");
                share.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(share);
                handled = true;
        }
        if (handled) {
            return true;
        }
        boolean superResult = super.onOptionsItemSelected(item);
        return superResult;
    }

    @Override
    protected void onPause() {
        // The scroll row is saved on every pause, so refreshAdapter can restore it even if the
        // activity is later killed.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Id 2 fills the track info view from the trackInfo fields. Id 3 starts the loader for
     * pendingInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // A dialog 2 prepared while showingTrackInfo is false, or before its view exists, is
            // left unchanged.
            if ((!showingTrackInfo) || (trackInfoView == null)) {
                return;
            }
            // Each section (artist, album, year, shoutcast, description) shows its heading, line
            // and text only when the text is non-empty. Otherwise all three are GONE.
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                String title = null;
                // An empty or missing title falls back to the no-title text, so the title row is
                // never blank.
                if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                    title = trackInfoTitle;
                } else {
                    title = getString(R.string.track_has_no_title);
                }
                titleText.setText(title);
            }

            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }


            View descheadingView = trackInfoView.findViewById(R.id.description_heading);
            View desclineView = trackInfoView.findViewById(R.id.description_line);
            TextView desctextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (descheadingView != null) {
                    descheadingView.setVisibility(View.VISIBLE);
                }
                if (desclineView != null) {
                    desclineView.setVisibility(View.VISIBLE);
                }
                if (desctextView != null) {
                    desctextView.setText(trackInfoDescription);
                    desctextView.setVisibility(View.VISIBLE);
                    // The saved offset is applied only when a description exists, since the scroll
                    // view is looked up inside that branch.
                    ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (sv != null) {
                        final ScrollView finalsv = sv;
                        // The scroll is posted so it runs after layout has measured the new text.
                        // An earlier scrollTo would be limited by the old content height.
                        sv.post(new Runnable() {
                            @Override
                            public final void run() {
                                finalsv.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descheadingView != null) {
                    descheadingView.setVisibility(View.GONE);
                }
                if (desclineView != null) {
                    desclineView.setVisibility(View.GONE);
                }
                if (desctextView != null) {
                    desctextView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            AudioItem useItem = pendingInfoItem;
            if (useItem != null) {
                // Streams and other items use different loaders, and each one is kept in infoTask
                // so a cancel of dialog 3 can stop it.
                boolean isStream = useItem.type.isLiveStream();
                // For streams, a url other than streamErrorMessage is fetched with StreamInfoTask2.
                // For that url, the empty result shows the title only.
                if (isStream) {
                    boolean isnewhtml = isNewHtml(useItem.uri);
                    if (isnewhtml) {
                        // pendingInfoItem is set again so the instance state keeps the item while
                        // the fetch runs.
                        pendingInfoItem = useItem;
                        Radio136582$15 silistener = new Radio136582$15(this, useItem);
                        StreamInfoTask2 mediafetcher = new StreamInfoTask2(silistener);
                        infoTask = mediafetcher;
                        mediafetcher.execute(new String[]{useItem.uri});
                        return;
                    }

                    StreamInfo emptyload = StreamInfo.empty();
                    showTrackInfo(useItem, emptyload);
                    return;
                }

                // Non-stream items go to AssetInfoTask when bundled as assets and to
                // StreamInfoTask otherwise; both report to the same listener built with this
                // activity and the item.
                boolean isasset = useItem.isAsset();
                pendingInfoItem = useItem;
                Radio136582$16 tilistener = new Radio136582$16(this, useItem);
                AssetInfoTask assetloader = null;
                StreamInfoTask channelloader = null;

                if (isasset) {
                    assetloader = new AssetInfoTask(tilistener);
                    infoTask = assetloader;
                    try {
                        String assetName = useItem.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // Assets in a playlist folder are opened as "folder/name". Example: folder
                        // "audio" and url "a.mp3" open "audio/a.mp3".
                        if ((folder != null) && (!"".equals(folder))) {
                            assetName = folder + "/" + assetName;
                        }
                        // openFd throws an IOException for a missing asset, and also for one
                        // stored compressed, which leads to the catch below.
                        AssetFileDescriptor asset = getAssets().openFd(assetName);
                        assetloader.execute(new AssetFileDescriptor[]{asset});
                    } catch (IOException e) {
                        // When the asset cannot be opened, the task and pending item are dropped
                        // and the failure is reported through the handler.
                        e.printStackTrace();
                        infoTask = null;
                        pendingInfoItem = null;
                        if (handler != null) {
                            handler.post(new Radio136582$17(this, useItem));
                        }
                    }
                } else {
                    channelloader = new StreamInfoTask(tilistener);
                    infoTask = channelloader;
                    channelloader.execute(new String[]{useItem.uri});
                }

            } else {
                // With no pending item, a Radio136582$18 runnable built with this activity is
                // posted instead of starting a loader.
                if (handler != null) {
                    handler.post(new Radio136582$18(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean prepared = super.onPrepareOptionsMenu(menu);
        return prepared;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case 1:
                // An empty grantResults counts as a denial. A first result of 0 means granted.
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    // The track index comes from the pending field, because the request code
                    // carries only the type.
                    setAsRingtone(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    setAsRingtone(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    setAsRingtone(pendingTrackIndex, 4);
                }
                break;
        }
        // The pending fields are cleared for every request code, including the ones passed on to
        // super.
        pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
        return;
    }

    /**
     * Applies only to expandable playlists. An EXPANDED status runs expansion again, and a SAVED
     * one reloads with a one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio136582_PlaylistManager.getStatus(this);
            // Any other status starts nothing here.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        Object instance = super.onRetainCustomNonConfigurationInstance();
        return instance;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only while a load runs, so a restore without it does not
        // reload with max age 0.
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        // Written even when null; the restore then reads null back.
        outState.putString("LastBad7Html", streamErrorMessage);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog, and saved only while that dialog shows.
        // On restore it defaults to 0.
        if ((showingTrackInfo) && (trackInfoView != null)) {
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
        // The refresh flags are saved so onCreate can rebuild the menu state without asking the
        // manager again.
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        return;

    }

    @Override
    protected void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);
        // serviceStarted prevents a second bindService while a bind from playTrack or an earlier
        // onStart is still pending. onStop resets both flags after unbinding.
        if (!serviceBound) {
            if (!serviceStarted) {
                serviceStarted = true;
                // BIND_AUTO_CREATE creates the audio service if needed; audioConnection then sets
                // audioService and reconciles the playlist.
                Intent start = new Intent("com.mivorio.dev288282.app408032.audio.action.START", null, this, AudioService.class);
                start.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
                bindService(start, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Receivers are created and registered once per start and set to null in onStop, so these
        // null checks prevent double registration.
        if (audioReceiver == null) {
            // Five audio-service actions go to AudioServiceReceiver, while the ringtone and
            // playlist-manager actions get their own receivers below.
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev288282.app408032.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app408032.Radio136582.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio136582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio136582.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio136582.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio136582.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls when the service is already bound; otherwise the connect callback
        // does this later.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Expandable playlists are saved on every stop, unless a save is already running.
        if ((playlistExpandable) && (!Radio136582_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        // Cancelling with interruption stops the background sync, and AsyncTask then calls
        // onCancelled instead of onPostExecute.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceStarted is reset together with serviceBound, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Removing the ticker stops the one-second updates while the screen is hidden.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // Dropping these references makes later updates look the views up again. It also triggers
        // the title write in updatePlaybackUi.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh indicator and drops any remembered start.
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int contentColor) {
        // -1 means no toolbar colour, so the controls background is left alone, but the content
        // colour is still applied.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
            if (container != null) {
                int color = this.toolbarColor;
                container.setBackgroundColor(color);
            }
        }
        applyToolbarColor(contentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Checks run in this order: external storage mounted, a valid item, not a stream, and a phone
     * present for type 1. SetRingtoneService gets the item, the playlist folder and the type (1
     * ringtone, 2 notification, 4 alarm).
     */
    private void setAsRingtone(int index, int type) {
        // The state is compared with "mounted", the value of Environment.MEDIA_MOUNTED, so
        // read-only or missing storage both refuse with a toast naming the type.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist != null) {
            // An invalid index leaves item null and ends in the could-not-get-item toast.
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
                    return;
                }
                boolean hasPhone = hasPhoneService();
                if (!hasPhone) {
                    // Notification and alarm sounds are allowed without telephony; only the
                    // ringtone is refused.
                    if (type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                // The item and the playlist folder are sent together; onPrepareDialog uses the
                // same folder as a prefix for asset names.
                intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any type other than 1, 2 or 4 throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Looks the time view up on first use and caches it, and does nothing when the layout has
     * none.
     */
    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * The type name is lower-cased, so "Radio" gives "radio_event".
     */
    private static String getAnalyticsEvent() {
        String type = "Radio";
        String eventName = new StringBuilder().append(type.toLowerCase()).append("_event").
                toString();
        return eventName;
    }

    /**
     * statusText is saved in the instance state and written back into the title after recreation.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission uses for the system settings page.
        // With write access now granted, the stored type and index continue into the storage
        // check; without it, the pending request is dropped.
        if (requestCode == 50) {
            boolean canWriteSettings = canWriteSettings();
            if (canWriteSettings) {
                // Both pending fields must still be set, so a request already dropped by a dialog
                // is not resumed.
                if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
                    ensureStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        // super runs for every request code, after the write-settings handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * One Toast is reused, so quick toggles replace the text instead of queueing several toasts.
     */
    private void showToast(String prompt) {
        if ((prompt == null) || (prompt.length() <= 0)) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(prompt);
            toast.show();
        }
    }

    /**
     * -1 means no colour was given. The toolbar theme's primary colour is then used when the theme
     * resolves; otherwise textColor keeps its value. The accent derives from that theme and
     * textColor. The play, pause and stop icons are tinted with SRC_IN, and the title and time
     * texts are coloured.
     */
    private void applyToolbarColor(int contentColor) {
        if (contentColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                contentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                textColor = contentColor;
            }
        } else {
            textColor = contentColor;
        }

        accentColor = textColor;
        int tt = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (tt != 0) {
            // Without a toolbar theme the accent stays equal to textColor.
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, tt), textColor);
        }

        ImageView playBtn = (ImageView) findViewById(R.id.play);
        if (playBtn != null) {
            int iconColor = textColor;
            PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
            playBtn.setColorFilter(iconColor, mode);
        }

        ImageView pauseBtn = (ImageView) findViewById(R.id.pause);
        if (pauseBtn != null) {
            int iconColor = textColor;
            PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
            pauseBtn.setColorFilter(iconColor, mode);
        }

        TextView trackText = (TextView) findViewById(R.id.track_title);
        if (trackText != null) {
            contentColor = textColor;
            trackText.setTextColor(contentColor);
        }

        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            contentColor = textColor;
            timeText.setTextColor(contentColor);
        }

        ImageView stopBtn = (ImageView) findViewById(R.id.stop);
        if (stopBtn != null) {
            contentColor = textColor;
            PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
            stopBtn.setColorFilter(contentColor, mode);
        }
    }

    /**
     * Pause shows only while this screen's list is playing. Exactly one of play and pause is
     * visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = (playing) && (isPlayingPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks for the system write-settings access first, keeping the type and index for
     * onActivityResult. Declining or cancelling clears them.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        this.pendingPermissionType = type;
        this.pendingTrackIndex = index;

        String prompt = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // -2 is the negative button, and any value other than -1 also drops the
                    // request.
                    case -2:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package uri opens this app's own write-settings page. The result
                        // comes back to onActivityResult with code 50.
                        intent.setData(Uri.parse("package:com.mivorio.dev288282.app408032"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(prompt, onClick, onCancel);
    }

    /**
     * Receives the audio service's local broadcasts while the activity is started, and mirrors
     * them in the title, time, seek bar, buttons, blinker and rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while the service plays a different list.
            if (!isPlayingPlaylist()) {
                return;
            } else if ("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a null or unknown name, so the STATE extra must carry an
                // exact PlayerState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                // Every state sets the play and pause buttons; Preparing, Stopped and Playing
                // start the blink, and Paused stops it.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if ((blinker != null) && (timeCurrentView != null)) {
                            blinker.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // Only this branch looks the seek bar up, so position updates reach it
                        // after the first stop.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if ((blinker != null) && (timeCurrentView != null)) {
                            blinker.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // The title is cleared on stop, unless it already shows the "no track"
                        // label.
                        if (statusText != null) {
                            String noTrackLabel = getString(R.string.no_track);
                            if (!statusText.equals(noTrackLabel)) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    case Playing:
                        // updatePlaybackUi restarts the one-second ticker now that the service
                        // plays.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if ((blinker != null) && (timeCurrentView != null)) {
                            blinker.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Paused shows play again and freezes the blink in its current phase.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.stop();
                        }
                        break;
                    default:
                        break;
                }
                // The rows redraw after every state change, including states with no branch above.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is 0 when the extra is missing.
                    int position = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.NOW_PLAYING_TEXT");
                if ((newText != null) && (newText.length() != 0)) {
                    // While stopped, a new now-playing text becomes an empty title, unless the "no
                    // track" label is showing. An empty or missing text becomes that label.
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        newText = "";
                    }
                } else {
                    newText = getString(R.string.no_track);
                }
                setTrackTitle(newText);
            } else if ("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev288282.app408032.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET".
                    equals(action)) {
                return;
            }
            if ("com.mivorio.dev288282.app408032.SetRingtoneService.ERROR".
                    equals(action)) {
                return;
            }
        }
    }

    /**
     * Turns the playlist manager's broadcasts into screen state: a loaded or expanded list
     * replaces playlist and goes to the service and the adapter, a missing stored list starts an
     * expansion, and an expansion error stops the progress indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev288282.app408032.Radio136582.PlaylistManager.broadcast.PLAYLIST_LOADED".
                    equals(action)) {
                boolean setService = false;
                // This match test runs before playlist is replaced below. It therefore compares
                // the service's list with the list this screen showed until now. It is also true
                // when the service holds no list yet.
                if ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)))) {
                    setService = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager hands the loaded list over through getCurrentPlaylist. Repeat is
                // reset to OFF, and the play order is taken from getPlaylistMode.
                Playlist newPlaylist = Radio136582_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service receives the list before refreshAdapter runs, so an autoplay
                    // there already finds the new list in the service.
                    attachPlaylistToService(playlist);
                    refreshAdapter();
                    // After a load, the list is saved right back.
                    savePlaylist();
                    if (setService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    }
                    // After the swap the UI is synced, and a paused player stops the blink, as on
                    // connect.
                    updatePlaybackUi();
                    if ((audioService != null) && (isPlayingPlaylist())) {
                        AudioService.PlaybackState playerState = audioService.getState();
                        if ((playerState == AudioService.PlaybackState.Paused) && (blinker != null)) {
                            blinker.stop();
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev288282.app408032.Radio136582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
                    equals(action)) {
                // With no stored list, the list is expanded from the track resources.
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev288282.app408032.Radio136582.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
                    equals(action)) {
                boolean setService = false;
                // This is the same test as for a loaded list. It is decided against the old
                // playlist, before the expanded one takes its place.
                if ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)))) {
                    setService = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio136582_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshAdapter();
                    if (setService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    }
                }
                // Progress stops even when no expanded list came through.
                stopRefreshProgress();
                return;
            }
            // A finished save, and save or load errors, change nothing on this screen.
            if ("com.mivorio.dev288282.app408032.Radio136582.PlaylistManager.broadcast.PLAYLIST_SAVED".
                    equals(action)) {

            } else if ("com.mivorio.dev288282.app408032.Radio136582.PlaylistManager.broadcast.ERROR".
                    equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on an unknown status name. Only ERROR_EXPANDING stops
                    // progress.
                    PlaylistStatus psu = PlaylistStatus.valueOf(status);
                    switch (psu) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    // Reconciles the cache state of every playlist track with the files on disk and the player's state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * activity must be set before execute. The result is true when any cache state changed,
         * and only then does onPostExecute redraw the list.
         */
        Radio136582 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * The cancel flag is checked between tracks, so a cancel from onStop ends the loop after
         * the current track.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                // Network state matters only for starting queued downloads.
                boolean canData = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean inList = activity.playlist.matches(activity.audioService.getPlaylist());
                    // For a different list no track is current, so each track is compared against
                    // AudioItem.empty().
                    AudioItem currItem = inList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    int trackIndex = 0;
                    while ((trackIndex < trackCount) && (!isCancelled())) {
                        AudioItem track = activity.playlist.getItem(trackIndex);
                        if (track != null) {
                            String url = track.uri;
                            boolean isCurrent = track.isSameAs(currItem);
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheInfo = activity.cacheService.getCacheItem(url);
                                // A cached flag whose file is not confirmed is cleared. A
                                // DOWNLOADED state is either confirmed or reset to NONE.
                                if (cacheInfo.downloaded) {
                                    boolean exists = false;
                                    if ((activity.cacheService != null) &&
                                            (cacheInfo.fileName != null) && (cacheInfo.fileName.length() > 0)) {
                                        String filePath = activity.cacheService.getCachedPath(cacheInfo.fileName);
                                        exists = new File(filePath).exists();
                                    }
                                    if (!exists) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if ((activity.cacheService != null) &&
                                            (cacheInfo.fileName != null) && (cacheInfo.fileName.length() > 0)) {
                                        String filePath = activity.cacheService.getCachedPath(cacheInfo.fileName);
                                        exists = new File(filePath).exists();
                                    }
                                    if (exists) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheInfo.state;
                                // Queued downloads start only while online, and never for streams
                                // or unplayable items.
                                if ((canData) && (state == CacheItem.CacheState.QUEUED)) {
                                    if ((track.isDownloadable()) && (!track.type.isLiveStream())) {
                                        activity.cacheService.download(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING state left on a track that is not the
                                    // service's current one is demoted to STOPPED.
                                    if ((!inList) || (!isCurrent)) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track takes its state from the player: STREAMING or
                            // PLAYING while playing, PAUSED when paused.
                            if ((inList) && (isCurrent)) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                        trackIndex++;
                    }
                } else {
                    // Without a bound player, only the file checks run.
                    int trackCount = activity.playlist.size();
                    int trackIndex = 0;
                    boolean exists;
                    while ((trackIndex < trackCount) && (!isCancelled())) {
                        AudioItem track = activity.playlist.getItem(trackIndex);
                        if (track != null) {
                            String url = track.uri;
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheInfo = activity.cacheService.getCacheItem(url);
                                if (cacheInfo.downloaded) {
                                    exists = false;
                                    if ((activity.cacheService != null) &&
                                            (cacheInfo.fileName != null) && (cacheInfo.fileName.length() > 0)) {
                                        String filePath = activity.cacheService.getCachedPath(cacheInfo.fileName);
                                        exists = new File(filePath).exists();
                                    }
                                    if (!exists) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                    exists = false;
                                    if ((activity.cacheService != null) &&
                                            (cacheInfo.fileName != null) && (cacheInfo.fileName.length() > 0)) {
                                        String filePath = activity.cacheService.getCachedPath(cacheInfo.fileName);
                                        exists = new File(filePath).exists();
                                    }
                                    if (exists) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                        trackIndex++;
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cache = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Nothing is redrawn after a cancel, or when no state changed.
            if ((isCancelled()) || (!changed)) {
                return;
            }
            // onPostExecute runs on the main thread, where the adapter may be told to redraw.
            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
