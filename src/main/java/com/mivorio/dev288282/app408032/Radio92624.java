/*
 * Runs a radio list screen: it shows a playlist in a RecyclerView, drives playback by sending
 * intents to AudioService, and mirrors that service's state in the play, pause, time and title
 * views. The playlist is built straight from resource arrays, or, when expandable, comes from
 * Radio92624_PlaylistManager, which loads, expands and saves it in the background and answers with
 * local broadcasts handled by PlaylistManagerReceiver. A bound AudioService connection, opened in
 * onStart and closed in onStop, is the channel through which the playlist is passed back and forth
 * so both sides agree on the current track. Track context menus set ringtones through a chain of
 * permission steps, share text, manage cached copies through AudioCacheService, and open a track
 * info dialog filled by background lookup tasks, whose state survives recreation through the saved
 * bundle.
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

public class Radio92624 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackMenuListener {
    /**
     * Obtained in onCreate. The three receivers are registered with it in onStart and unregistered
     * in onStop, so they only hear in-process broadcasts while the activity is started.
     */
    private LocalBroadcastManager localBroadcast;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and set back to null when the refresh
     * action is not needed; showRefreshSpinner relies on that null to defer the spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner was requested before the options menu existed; onCreateOptionsMenu then
     * expands the refresh item. It is also carried across recreation in the saved bundle.
     */
    private boolean progressWhenReady;
    /**
     * Set only for an expandable playlist, and it decides whether the refresh item stays in the
     * options menu or is removed.
     */
    private boolean needRefreshAction;
    private ImageButton stopButton;
    /**
     * Inflated body of dialog 2, kept so onPrepareDialog can fill its fields and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private CacheLoader infoDialogData;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Scroll offset of the description in dialog 2, captured in onSaveInstanceState and reapplied
     * once the dialog lays out; each new lookup resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what dialog 2 shows. A lookup result fills them, onPrepareDialog
     * reads them, and a null or empty one hides its whole section; all are saved and restored with
     * the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while dialog 2 is open; both dialog buttons clear it, and in onCreate a saved true
     * value changes the playlist load age to 0.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched; set before dialog 3 is shown and cleared when the lookup
     * ends or is cancelled. A non-null value in the saved bundle means a lookup was in flight.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task, held so cancelling dialog 3 or onDestroy can cancel it; each listener
     * clears it when its result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last live item whose lookup returned StreamInfo.empty(); a live item with that
     * uri skips the fetch. Volatile so a write from another thread is seen on the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; whichever of the
     * service connection or setupList runs with both playlist and service ready consumes it once.
     */
    private int autoPlayTrack;
    /**
     * Request to start track 0 once both the playlist and the service are ready; onCreate sets it
     * false and each consumer clears it after use.
     */
    private boolean autoPlayOnLoad;
    /**
     * True from a bindService call until onStop, so onStart does not issue a second bind while the
     * first connection is still pending.
     */
    private boolean serviceBinding;
    /**
     * Whether the playlist comes from the playlist manager rather than straight from resource
     * arrays; it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * One instance shared by every activity of this class; isParentReachable asks it about the
     * "material" parent.
     */
    private static MivorioActivity.CompatChecker parentLookup = new MivorioActivity.CompatChecker();
    /**
     * The bound AudioService, null before the connection arrives and after onDestroy; almost every
     * playback path checks it before use.
     */
    private AudioService audioService;
    private boolean serviceBound;
    /**
     * Menu group and track index of a ringtone request, held across the permission dialogs and the
     * system settings screen; -1 in both means nothing is pending.
     */
    private int pendingGroupId;
    private int pendingItemId;
    /**
     * Gates for the ringtone, notification, alarm and share entries, read when the track menu is
     * built and checked again when an entry is chosen.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareVisible;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * The playlist shown in the list; it can be replaced by the service's own matching instance or
     * by the one the playlist manager delivers.
     */
    private Playlist playlist;
    private PlayerType playbackMode;
    private Toast toast;
    /**
     * themeColor tints the player controls and themeAccent is derived from it; applyThemeColors
     * sets both.
     */
    private int themeColor;
    private int themeAccent;
    /**
     * Current phase of the blinking time label, flipped on every blinker tick.
     */
    private boolean titleBlinkOn;

    /**
     * Last text placed in the title, kept even when the view is absent so it survives recreation
     * and so Stopped handling can tell whether the title already reads no_track.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Passed to AppNames to build the fallback share text; -1 until onCreate takes
     * AppNames.getDefaultId.
     */
    int accentColor;
    private Radio92624.CacheSyncTask cacheTask;
    /**
     * Display rotation read in onCreate; stays -1 when the display could not be obtained.
     */
    private int rotation;

    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the
     * activity; lookup callbacks route their dialog changes through it.
     */
    private final Handler handler;

    public Radio92624() {
        super();
        this.titleBlinkOn = false;
        // A value of -1 marks accentColor, autoPlayTrack and both pending ringtone fields as
        // unset, and later code tests for exactly -1. The player type starts as STREAM until
        // onStart reads the preference.
        this.accentColor = -1;
        this.autoPlayTrack = -1;
        this.pendingGroupId = -1;
        this.pendingItemId = -1;
        this.playbackMode = PlayerType.STREAM;
        this.toast = null;
        this.themeColor = -536870913; // 0xDFFFFFFF
        this.themeAccent = -536870913; // 0xDFFFFFFF
        this.shareAllowed = true;
        this.shareVisible = true;
        this.rotation = -1;
        this.handler = new Handler();
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            // The controls are synced first so they reflect whatever the service is already doing
            // before the playlist is reconciled below.
            syncPlayerUi();
            // A paused service that holds this list's playlist restarts the blinker, so the time
            // label flashes after reconnection.
            if (audioService != null && isCurrentPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                // If the service already has a non-empty playlist that matches this one, the
                // service's instance replaces ours so both share one current index and state, and
                // the adapter is repointed at it; a non-matching playlist is left alone. If the
                // service has none or an empty one, ours is handed over.
                final Playlist playlist = audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (Radio92624.this.playlist.matches(playlist)) {
                        Radio92624.this.playlist = playlist;
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        audioService.setAutoStart(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(Radio92624.this.playlist);
                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    audioService.setAutoStart(false);
                }
                // Pending autoplay is consumed here once the playlist is in place. An explicit
                // track index takes priority over autoPlayOnLoad, and both flags are cleared so a
                // later reconnection does not replay the track.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnLoad = false;
                }
                else if (autoPlayOnLoad) {
                    playTrack(0);
                    autoPlayOnLoad = false;
                    return;
                }
            }
        }

        public void onServiceDisconnected(final ComponentName componentName) {
            // Only the bound flag is cleared here; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            // On every connection the cache service gets two files in this order: switchFile with
            // the shared cache file name, then loadFile with this activity's own file.
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadFile("Radio92624_cache.dat");
        }

        public void onServiceDisconnected(final ComponentName componentName) {
            // A disconnect drops infoDialogData along with the bound flag, while cacheService
            // keeps its last reference.
            cacheBound = false;
            infoDialogData = null;
        }
    };

    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each run flips the time label between visible and invisible and then flips the
            // phase, so two runs make one blink; how often it runs is decided by BlinkTimer.
            // Nothing happens until the time view has been looked up.
            if (timeCurrentView != null) {
                TextView textView;
                if (titleBlinkOn) {
                    textView = timeCurrentView;
                    textView.setVisibility(View.VISIBLE);
                }
                else {
                    textView = timeCurrentView;
                    textView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Copies the service position into the seek bar and the time label, then reposts
            // itself one second later while the service is playing, so the chain ends by itself
            // once playback stops. A position of -1 shows 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio92624.this.progressRunnable, 1000L);
                    }
                }
                else {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(Radio92624.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the text shared for one item. A non-empty title gets any non-empty artist, album and
     * year appended in parentheses, comma-separated in that order; for example title "Song", no
     * artist, album "Live", year "1999" gives "Song (Live, 1999)". With no title the uri alone is
     * used. The result always goes through the listening_to format, even when nothing was found.
     */
    private String describeTrack(final AudioItem audioItem) {
        String listening = "";
        boolean haveArtist = false;
        boolean haveAlbum = false;
        boolean haveYear = false;
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                if (artist != null && artist.length() > 0) {
                    haveArtist = true;
                }
                if (album != null && album.length() > 0) {
                    haveAlbum = true;
                }
                if (year != null && year.length() > 0) {
                    haveYear = true;
                }
                if (haveArtist || haveAlbum || haveYear) {
                    String titleWithDetails = title + " (";
                    if (haveArtist) {
                        titleWithDetails = titleWithDetails + artist;
                        if (haveAlbum) {
                            titleWithDetails = titleWithDetails + ", " + album;
                        }
                        if (haveYear) {
                            titleWithDetails = titleWithDetails + ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        titleWithDetails = titleWithDetails + album;
                        if (haveYear) {
                            titleWithDetails = titleWithDetails + ", " + year;
                        }
                    }
                    else if (haveYear) {
                        titleWithDetails = titleWithDetails + year;
                    }
                    title = titleWithDetails + ")";
                }
                // A remote item then adds a space and its uri after the title, so title "Song" and
                // uri U give "Song U"; a local item uses the title alone.
                if (audioItem.isRemote()) {
                    listening = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                }
                else {
                    listening = title;
                }
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                listening = audioItem.uri;
            }
        }
        return this.getString(R.string.listening_to, listening);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the cache service maps that name to; CacheSyncTask uses it to reconcile download flags
     * with the disk.
     */
    private boolean hasCachedFile(final String path) {
        return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getCachedPath(path)).exists();
    }

    /**
     * group is the context-menu group (1 ringtone, 2 notification, 3 alarm) and itemId is the
     * track index. The group also serves as the permission request code, so
     * onRequestPermissionsResult can map the answer back. Both are held in pendingGroupId and
     * pendingItemId until the request ends.
     */
    private void setRingtoneWithPermission(final int group, final int itemId) {
        this.pendingGroupId = group;
        this.pendingItemId = itemId;
        // Without storage permission, a rationale dialog is shown first when the system asks for
        // one, otherwise the request goes straight out; either way the answer arrives in
        // onRequestPermissionsResult under the group as request code.
        if (ContextCompat.checkSelfPermission((Context)this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialogInterface, final int n) {
                        switch (n) {
                            // -1 is the positive button; any other button drops the pending
                            // request, as does dismissing the dialog.
                            case -1: {
                                ActivityCompat.requestPermissions(Radio92624.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio92624.this.pendingGroupId);
                                return;
                            }
                            default: {
                                Radio92624.this.pendingGroupId = -1;
                                Radio92624.this.pendingItemId = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialogInterface) {
                        Radio92624.this.pendingGroupId = -1;
                        Radio92624.this.pendingItemId = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, group);
            }
        }
        else {
            // With permission already held the action runs now; group 3 maps to type 4 because
            // setAsRingtone and ringtoneTypeName use 1, 2 and 4. The pending fields are cleared
            // here since no callback will follow.
            switch (group) {
                case 1: {
                    this.setAsRingtone(itemId, 1);
                    break;
                }
                case 2: {
                    this.setAsRingtone(itemId, 2);
                    break;
                }
                case 3: {
                    this.setAsRingtone(itemId, 4);
                    break;
                }
            }
            this.pendingGroupId = -1;
            this.pendingItemId = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing a maximum age in
     * milliseconds: onCreate passes one day (24 × 60 × 60 × 1000 = 86,400,000) or 0, and onRestart
     * one day. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(final long n) {
        final Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio92624.PlaylistManager.action.LOAD", (Uri)null, (Context)this, (Class)Radio92624_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio92624_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS", n);
        this.startService(intent);
    }

    /**
     * Fills the track info fields from a stream lookup and opens dialog 2. The task and pending
     * item are cleared first so the lookup counts as finished; the dialog work is posted to the
     * handler, where dialog 3 is removed before dialog 2 is shown.
     */
    private void showTrackInfo(final AudioItem pendingItem, final StreamInfo result) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    Radio92624.this.removeDialog(3);
                    final String lineSeparator = System.getProperty("line.separator");
                    // Compared by reference, so only the instance returned by StreamInfo.empty()
                    // counts as having no data.
                    if (result != null && result != StreamInfo.empty()) {
                        String title = null;
                        if (result.getSongTitle().length() > 0) {
                            // With a song title, the title becomes the track title, a blank
                            // line, then the song title.
                            title = pendingItem.title + lineSeparator + lineSeparator + result.getSongTitle();
                        }
                        else {
                            title = pendingItem.title;
                        }
                        String getOnlineString;
                        // A non-zero status counts as online. The stats block is five lines joined
                        // with the system line separator: status, current with unique listeners,
                        // peak, maximum and bitrate.
                        if (result.status != 0) {
                            getOnlineString = Radio92624.this.getString(R.string.metadata_status_online);
                        }
                        else {
                            getOnlineString = Radio92624.this.getString(R.string.metadata_status_offline);
                        }
                        final StringBuilder sb = new StringBuilder();
                        final String append = sb.append(getOnlineString).append(lineSeparator).append(Radio92624.this.getString(R.string.metadata_current_listeners, new Object[] { result.currentListeners, result.uniqueListeners })).append(lineSeparator).append(Radio92624.this.getString(R.string.metadata_peak_listeners, new Object[] { result.peakListeners })).append(lineSeparator).append(Radio92624.this.getString(R.string.metadata_max_listeners, new Object[] { result.maxListeners })).append(lineSeparator).append(Radio92624.this.getString(R.string.metadata_bitrate, new Object[] { result.bitrate })).toString();
                        Radio92624.this.trackInfoTitle = title;
                        Radio92624.this.trackInfoShoutcast = append;
                    }
                    else {
                        Radio92624.this.trackInfoTitle = pendingItem.title;
                        Radio92624.this.trackInfoShoutcast = "";
                    }
                    // Stream lookups carry no artist, album or year, so those fields are emptied
                    // and onPrepareDialog hides their sections; the scroll offset is reset for the
                    // new content.
                    Radio92624.this.trackInfoArtist = "";
                    Radio92624.this.trackInfoAlbum = "";
                    Radio92624.this.trackInfoYear = "";
                    Radio92624.this.trackInfoDescription = pendingItem.description;
                    Radio92624.this.trackInfoScrollY = 0;
                    Radio92624.this.showingTrackInfo = true;
                    Radio92624.this.showDialog(2);
                    Radio92624.this.isNewBadHtml(pendingItem.uri);
                }
            });
        }
    }

    /**
     * Writes the mode into this playlist and into the service's playlist, which may be separate
     * objects, then persists it under PLAYLIST_MODE with a synchronous commit. A non-empty message
     * is toasted; the options menu passes null to stay silent.
     */
    private void setShuffleMode(final Playlist.ShuffleMode playOrder, final String s) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = playOrder;
        }
        Playlist playlist;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = playOrder;
        }
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", playOrder.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * Same pattern for repeat: the service is told through setRepeatMode, the activity's playlist
     * gets the field, REPEAT_MODE is persisted, and a non-empty message is toasted.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * One listener serves both buttons, and callers tell them apart by the button code, -1 meaning
     * OK. Dismissing the dialog without a button goes to the cancel listener instead.
     */
    private void showPermissionDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder((Context)this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Pause is shown while playing and play otherwise, but playback only counts when the service
     * holds this list's playlist. Views are looked up on first use and skipped if the layout lacks
     * them.
     */
    private void updatePlayPauseButtons(final boolean b) {
        final boolean playing = b && this.isCurrentPlaylistActive();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the uri is non-null and differs from the last live uri whose lookup failed; a null
     * uri counts as not new.
     */
    private boolean isNewBadHtml(final String s) {
        return s != null && !s.equals(this.lastBadHtml);
    }

    /**
     * A single Toast is reused with its text replaced, so rapid messages replace one another
     * instead of queueing; empty text is ignored. Duration 0 is LENGTH_SHORT.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText((Context)this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Used when system settings can't be written: OK opens the system write-settings screen for
     * this package with request code 50, and onActivityResult resumes from the pending fields.
     * Cancel or dismissal clears them.
     */
    private void requestWriteSettingsPermission(final int group, final int itemId) {
        this.pendingGroupId = group;
        this.pendingItemId = itemId;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialogInterface, final int n) {
                switch (n) {
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev288282.app408032"));
                        Radio92624.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Radio92624.this.pendingGroupId = -1;
                        Radio92624.this.pendingItemId = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(final DialogInterface dialogInterface) {
                Radio92624.this.pendingGroupId = -1;
                Radio92624.this.pendingItemId = -1;
            }
        });
    }

    /**
     * A colour of -1 means take the toolbar theme's text colour; when no toolbar theme is set, the
     * previous themeColor stays. The accent starts equal to the colour and becomes the theme's
     * accent when a theme exists. Play, pause and stop are tinted with SRC_IN, and title and time
     * text are recoloured.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            final int themeResId = ThemeUtils.getThemeResId((Context)this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext((Context)this, themeResId));
                this.themeColor = themeColor;
            }
        }
        else {
            this.themeColor = themeColor;
        }
        this.themeAccent = this.themeColor;
        final int themeResId = ThemeUtils.getThemeResId((Context)this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.themeAccent = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext((Context)this, themeResId), this.themeColor);
        }
        final ImageView playImage = (ImageView)this.findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImage = (ImageView)this.findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = (TextView)this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.themeColor);
        }
        final TextView timeText = (TextView)this.findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(this.themeColor);
        }
        final ImageView stopImage = (ImageView)this.findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * index is a track index and type is 1, 2 or 4; ringtoneTypeName throws for any other
     * type. Checks run in order: external storage mounted, playlist present, index valid, item not
     * live. Each failure ends in a long toast and nothing is sent to the service.
     */
    private void setAsRingtone(final int index, final int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(index)) {
                    audioItem = this.playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText((Context)this, (CharSequence)this.getString(R.string.unable_to_set_live_stream, new Object[] { this.ringtoneTypeName(type) }), 1).show();
                    }
                    else if (this.hasTelephony() || type != 1) {
                        // Type 1 needs telephony, while notification and alarm types go through
                        // without it. The service receives the item, the playlist's folder and the
                        // type, and reports back with a RINGTONE_SET or ERROR broadcast.
                        final Intent intent = new Intent((Context)this, (Class)SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                    else {
                        Toast.makeText((Context)this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                    }
                }
                else {
                    Toast.makeText((Context)this, R.string.error_could_not_get_selected_item, 1).show();
                }
            }
            else {
                Toast.makeText((Context)this, R.string.error_no_playlist, 1).show();
            }
        }
        else {
            Toast.makeText((Context)this, (CharSequence)this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.ringtoneTypeName(type) }), 1).show();
        }
    }

    /**
     * The time view is looked up on first use and cached; unlike the title view, onStop does not
     * reset it.
     */
    private void setTimeText(final String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * Moves the playlist to index n, then, when the adapter has an item there and the service is
     * connected, hands the playlist over and sends the play action with that index. With no
     * service nothing is sent, though the playlist index has already moved.
     */
    private void playTrack(final int n) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(n);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem itemAt = null;
        if (playlistAdapter != null) {
            itemAt = playlistAdapter.getItem(n);
        }
        if (itemAt != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
            this.audioService.setAutoStart(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, (Context)this, (Class)this.audioService.getClass());
            intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", n);
            this.startService(intent);
            // Clearing the title reference makes syncPlayerUi fetch the new now-playing text. A
            // dropped binding is re-established with the same intent; otherwise the UI syncs at
            // once.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, 1);
            }
            else {
                this.syncPlayerUi();
            }
        }
    }

    /**
     * The text is stored before the view is touched, so it is kept for the bundle even when the
     * layout has no title view.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Maps the type codes 1, 2 and 4 to display names; any other value throws
     * IllegalArgumentException. The default case sits first, but the switch still matches the
     * three codes by value.
     */
    private String ringtoneTypeName(final int type) {
        int nameId = 0;
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case 1: {
                nameId = R.string.ringtone;
                break;
            }
            case 2: {
                nameId = R.string.notification_sound;
                break;
            }
            case 4: {
                nameId = R.string.alarm_sound;
                break;
            }
        }
        return this.getString(nameId);
    }

    /**
     * Returns "radio_event", lower-cased with the default locale.
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds a playlist description without resource contents, publishes it through the manager's
     * static current playlist, and asks the manager to expand it from the four resource arrays and
     * save the result to the JSON file. The spinner shown here is hidden on PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio92624.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), (Class)Radio92624_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander((Context)this);
        playlistExpander.path = "Radio92624/radio_playlist_408032_288282_92624";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        // A newly built playlist gets repeat OFF while shuffle keeps whatever getShuffleMode
        // reports now.
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = this.getClass().getName();
        Radio92624_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID", R.array.Radio92624_track_files);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio92624_track_titles);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio92624_track_descriptions);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio92624_track_types);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio92624_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshSpinner();
    }

    /**
     * Attaches the adapter on the first call and repoints it at the current playlist afterwards,
     * scrolls to the saved list index, then runs pending autoplay. Autoplay needs both a playlist
     * and a connected service; if either is missing the flags stay set for the service connection
     * to consume.
     */
    private void setupList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter((Context)this, (PlaylistAdapter.ItemClickListener)this, (PlaylistAdapter.OnTrackMenuListener)this, this.playlist, R.layout.audio_list_row_radio92624));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                // Autoplay takes over only when the service is stopped or is paused on a
                // different playlist; a service playing something else is left alone.
                // autoPlayTrack is cleared either way.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                // With nothing pending the method ends here and autoPlayOnLoad is left as it is.
                if (!this.autoPlayOnLoad) {
                    return;
                }
                final boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayOnLoad = false;
        }
    }

    /**
     * Named preference file that holds PLAYLIST_MODE and REPEAT_MODE; it is separate from the
     * getPreferences file that stores the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev288282.app408032.AudioActivity", 0);
    }

    /**
     * Priority is this playlist's mode, then the service's, then SEQUENTIAL when neither exists. A
     * playlist that exists with a null mode yields null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode sequential = null;
        if (sequential == null) {
            if (this.playlist != null) {
                sequential = this.playlist.shuffleMode;
            }
            else {
                sequential = Playlist.ShuffleMode.SEQUENTIAL;
                if (this.audioService != null) {
                    sequential = this.audioService.getShuffleMode();
                }
            }
        }
        return sequential;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (a single row taller
     * than the screen gives -1, stored as 0), plus, with a playlist, its playback state name and
     * current index. Nothing is stored before onCreate creates the layout manager.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition;
            if ((firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * The single test for whether this list owns the service: true only when both exist and
     * Playlist.matches says the service's playlist is this one. Receivers and UI sync stop early
     * when it fails.
     */
    private boolean isCurrentPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no write-settings grant to ask for, so access is taken as held.
     */
    private boolean canWriteSettings() {
        boolean system = true;
        if (Build.VERSION.SDK_INT >= 23) {
            system = Settings.System.canWrite((Context)this);
        }
        return system;
    }

    /**
     * A missing TelephonyManager counts as having telephony; otherwise phone type 0
     * (PHONE_TYPE_NONE) means none, which hides the ringtone entry and blocks type 1.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expands the refresh item as a spinner when the menu exists; otherwise records the request so
     * onCreateOptionsMenu applies it.
     */
    private void showRefreshSpinner() {
        boolean progressWhenReady = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            progressWhenReady = false;
        }
        this.progressWhenReady = progressWhenReady;
    }

    /**
     * The deferred request is cleared even when no menu exists yet, so a menu created later does
     * not show a stale spinner.
     */
    private void hideRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * Acts only when the service holds this playlist. The title is refreshed only when its view
     * reference is null, which playTrack and onStop force; the progress chain is removed before
     * reposting so at most one copy runs.
     */
    private void syncPlayerUi() {
        if (this.audioService != null && this.isCurrentPlaylistActive()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                String format;
                if (position != -1) {
                    format = TimeFormatter.format(position);
                }
                else {
                    format = "0:00";
                }
                this.setTimeText(format);
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.removeCallbacks(this.progressRunnable);
                    this.timeCurrentView.postDelayed(this.progressRunnable, 1000L);
                }
            }
            else {
                this.setTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The playlist is published through the manager's static slot before SAVE starts, since the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio92624.PlaylistManager.action.SAVE", (Uri)null, (Context)this, (Class)Radio92624_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio92624_playlist.json");
        Radio92624_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    public final void onItemClick(final int n) {
        // A negative position means no row, so nothing plays.
        if (n < 0) {
            return;
        }
        this.playTrack(n);
        getAnalyticsEvent();
        this.getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio92624");
    }

    @Override
    public final void onCreateTrackMenu(final ContextMenu contextMenu, final int n) {
        // Every entry uses the track index as its id and a group for the action: 6 info, 1
        // ringtone, 2 notification, 3 alarm, 4 share; onContextItemSelected switches on that
        // group. Info needs a non-null item, ringtone also needs telephony, and an invalid index
        // leaves the menu empty.
        if (this.playlist != null && this.playlist.isValidIndex(n)) {
            final AudioItem itemAt = this.playlist.getItem(n);
            if (itemAt != null) {
                contextMenu.setHeaderTitle(itemAt.title);
                contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && this.hasTelephony()) {
                contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
            }
        }
    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio92624_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return Radio92624.parentLookup.isReachable((Context)this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If access is
     * now held and a request is pending, the flow resumes at the storage permission step; without
     * access the pending request is dropped. The superclass sees every result.
     */
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingGroupId != -1 && this.pendingItemId != -1) {
                    this.setRingtoneWithPermission(this.pendingGroupId, this.pendingItemId);
                }
            }
            else {
                this.pendingGroupId = -1;
                this.pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                // Play hands the playlist to the service and starts it at the playlist's current
                // index, or 0 without a playlist; nothing happens before the service connects.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, (Context)this, (Class)this.audioService.getClass());
                    int currentIndex;
                    if (this.playlist != null) {
                        currentIndex = this.playlist.getCurrentIndex();
                    }
                    else {
                        currentIndex = 0;
                    }
                    intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
                    this.startService(intent);
                    getAnalyticsEvent();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio92624");
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, (Context)this, (Class)this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, (Context)this, (Class)this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service is playing another list, previous and next only move this
                // list's current index and redraw the rows, so the next play starts from there.
                if (this.isCurrentPlaylistActive()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), (Uri)null, (Context)this, (Class)this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText((Context)this, R.string.error_no_playlist, 1).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isCurrentPlaylistActive()) {
                    this.startService(new Intent(this.audioService.getNextAction(), (Uri)null, (Context)this, (Class)this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText((Context)this, R.string.error_no_playlist, 1).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // A null repeat mode counts as OFF; each tap cycles OFF, ONE_TRACK, ALL_TRACKS and
                // back to OFF, toasting the new mode.
                final Playlist.RepeatMode repeatMode = (this.playlist != null && this.playlist.repeatMode != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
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
     * Dispatches on the group set when the menu was built, with the item id as track index; an id
     * of -1 and unknown groups go to the superclass. Handled groups return true even when their
     * checks fail and nothing happens.
     */
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        switch (groupId) {
            // Track info stores the item as pendingItem and shows dialog 3; onPrepareDialog for
            // dialog 3 then chooses and starts the lookup task.
            case 6: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        item.type.isLiveStream();
                        this.pendingItem = item;
                        this.showDialog(3);
                    }
                }
                return true;
            }
            // Ringtone, notification and alarm share one chain: with write-settings access they go
            // straight to the storage permission step, without it through the system settings
            // screen first.
            case 1: {
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(1, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;
            }
            case 2: {
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(2, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;
            }
            case 3: {
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(3, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;
            }
            // Share text comes from describeTrack, falling back to a listening_to line with the
            // app name when that text is empty.
            case 4: {
                if (this.shareAllowed) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String listeningTo;
                            if ((listeningTo = this.describeTrack(item)).length() == 0) {
                                listeningTo = this.getString(R.string.listening_to, new Object[] { AppNames.getName((Context)this, this.accentColor) });
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", listeningTo);
                        }
                        else {
                            Toast.makeText((Context)this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    }
                    else {
                        Toast.makeText((Context)this, R.string.error_no_playlist, 1).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                return true;
            }
            // Downloads a downloadable, non-live item and plays it afterwards. The play intent
            // carries the index, player type, playlist id, manager prefix, title and a nested
            // PendingIntent that reloads the saved playlist. A bound cache service queues the
            // download directly; otherwise a DOWNLOAD intent starts the service with the same
            // autoplay intent.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Two codes from IdGenerator.next keep the load and play PendingIntents
                        // distinct, because PendingIntents that differ only in extras resolve to
                        // the same one.
                        final int next = IdGenerator.next();
                        final Playlist playlist = this.playlist;
                        final String title = item.title;
                        final Intent intent = new Intent("com.mivorio.dev288282.app408032.audio.action.PLAY", (Uri)null, (Context)this, (Class)AudioService.class);
                        intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
                        if (playlist != null) {
                            intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_MANAGER_PREFIX", Radio92624_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev288282.app408032.extra.TITLE", title);
                        }
                        // The nested load intent points at the same JSON file name that
                        // savePlaylist writes.
                        final Intent loadIntent = Radio92624_PlaylistManager.createLoadIntent((Context)this, "Radio92624_playlist.json");
                        intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService((Context)this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent pendingIntent = PendingIntent.getService((Context)this, next, intent, 0);
                        if (pendingIntent != null) {
                            if (this.cacheService != null) {
                                this.cacheService.enqueueDownload(item.uri, false, true, pendingIntent);
                            }
                            else {
                                final Intent downloadIntent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), (Class)AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            this.getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio92624");
                        }
                        else {
                            Toast.makeText((Context)this, R.string.error_unable_to_start_audio_service, 1).show();
                        }
                    }
                }
                return true;
            }
            // Same download without autoplay; live and non-downloadable items are ignored.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(item.uri);
                        }
                        else {
                            final Intent intent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), (Class)AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
                return true;
            }
            // Cancelling needs the bound cache service; with none, this group does nothing.
            case 13: {
                if (this.playlist != null && this.cacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.uri);
                    }
                }
                return true;
            }
            // Both groups simply play the chosen track.
            case 14:
            case 15: {
                this.playTrack(itemId);
                getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio92624");
                return true;
            }
            // Pause and stop apply only when the service holds this playlist and the chosen row is
            // its current track, so the entry on any other row does nothing.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, (Context)this, (Class)this.audioService.getClass()));
                }
                return true;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, (Context)this, (Class)this.audioService.getClass()));
                }
                return true;
            }
            // Resets the item's saved progress to 0. For the service's current track on this
            // playlist playback stops first; for any other item the reset needs the cache service.
            // The list is redrawn only when something changed.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        this.audioService.setAutoStart(false);
                        this.audioService.stopPlayback();
                        if (this.cacheService != null) {
                            this.cacheService.setProgress2(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (this.cacheService != null) {
                        this.cacheService.setProgress2(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // The cached copy is deleted through the bound service or, when unbound, through a
            // DELETE intent.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCached(item.uri);
                        }
                        else {
                            final Intent intent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), (Class)AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", item.uri);
                            this.startService(intent);
                        }
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
    }

    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcast = LocalBroadcastManager.getInstance((Context)this);
        this.setToolbarTitle(R.string.Radio92624_activity_title);
        // The radio controls layout goes into the stub; an inflated id of -1 (View.NO_ID) lets the
        // inflated root keep its own id. The stub is hidden if inflation yields nothing.
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener((View.OnClickListener)this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener((View.OnClickListener)this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener((View.OnClickListener)this);
        }
        // The layout is expected to contain the recycler view; setHasFixedSize says item changes
        // do not resize the view itself.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager((Context)this);
        this.recyclerView.setLayoutManager((RecyclerView.LayoutManager)this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AppNames.getDefaultId((Context)this);
        }
        // The local flag also becomes true when a lookup was in flight, so a playlist load started
        // below uses age 0 in both cases.
        boolean showingTrackInfo = false;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = this.showingTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        // AutoPlayTrack is read only on a fresh start; after recreation the bundle is present and
        // the track is not replayed.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayOnLoad = false;
        // When the manager is idle, an expandable playlist is loaded from the saved JSON and the
        // refresh action enabled, with the result arriving by broadcast; otherwise the playlist is
        // built now from resource arrays and shown. When the manager is busy nothing new starts,
        // and the running job's broadcast delivers the playlist.
        if (!Radio92624_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable((Context)this, R.array.Radio92624_track_types, R.array.Radio92624_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long n;
                // The maximum age is one day normally and 0 when track info was showing or being
                // fetched.
                if (!this.showingTrackInfo && !showingTrackInfo) {
                    n = 86400000L;
                }
                else {
                    n = 0L;
                }
                this.startPlaylistLoad(n);
            }
            else {
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander((Context)this);
                playlistExpander.path = "Radio92624/radio_playlist_408032_288282_92624";
                final Playlist.PlaylistExpander withResources = playlistExpander.withResources((Context)this, R.array.Radio92624_track_files, R.array.Radio92624_track_titles, R.array.Radio92624_track_descriptions, R.array.Radio92624_track_types);
                withResources.source = Playlist.PlaylistSource.AUTOMATIC;
                withResources.shuffleMode = this.getShuffleMode();
                withResources.repeatMode = Playlist.RepeatMode.OFF;
                withResources.ownerClassName = this.getClass().getName();
                this.playlist = withResources.build();
                this.setupList();
            }
        }
        else {
            // Without saved state the expandable flags are computed here; with it they were
            // already restored from the bundle above.
            if (bundle == null) {
                this.needRefreshAction = (this.playlistExpandable = Playlist.isExpandable((Context)this, R.array.Radio92624_track_types, R.array.Radio92624_track_files));
            }
            if (Radio92624_PlaylistManager.isExpanding(this)) {
                this.showRefreshSpinner();
            }
        }
        // Stream 3 is STREAM_MUSIC, so the volume keys control music volume while this screen is
        // in front.
        this.setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // -1 tells applyThemeColors to take the colour from the toolbar theme;
        // onToolbarSwatchReady may recolour later.
        this.applyThemeColors(-1);
    }

    // Dialog 2 shows the track info, dialog 3 is the progress shown while it loads.
    protected Dialog onCreateDialog(final int n) {
        switch (n) {
            default: {
                return super.onCreateDialog(n);
            }
            case 2: {
                // The view is kept so onPrepareDialog can fill it each time the dialog is shown.
                this.trackInfoView = LayoutInflater.from((Context)this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder((Context)this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialogInterface, final int n) {
                        // OK and cancel both clear showingTrackInfo, so a later instance save does
                        // not reopen the dialog.
                        Radio92624.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialogInterface) {
                        Radio92624.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog((Context)this);
                progressDialog.setMessage((CharSequence)this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling stops the running lookup, forgets the item and removes the
                        // dialog, so the next show builds it anew and onPrepareDialog starts a
                        // fresh lookup.
                        if (Radio92624.this.infoTask != null) {
                            Radio92624.this.infoTask.cancel(true);
                            Radio92624.this.infoTask = null;
                            Radio92624.this.pendingItem = null;
                            Radio92624.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }

    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is shown as an always-visible action (2 is SHOW_AS_ACTION_ALWAYS) or removed. The
        // refresh item is kept only when needRefreshAction is set, and a spinner requested before
        // the menu existed is applied now.
        if (this.shareVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
            }
            if (item != null) {
                item.setShowAsAction(2);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.showRefreshSpinner();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Loads the banner again into the content ad layout once the superclass signals a delayed ad
     * load.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * The lookup task is cancelled and the blinker stopped so neither keeps acting on a destroyed
     * activity, and the service reference is dropped.
     */
    protected void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        if (this.blinker != null) {
            this.blinker.stop();
        }
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Items that leave b false, including both shuffle items, still change state here and then
     * reach the superclass; items that set it true are consumed.
     */
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean b;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText((Context)this, R.string.no_current_track, 1).show();
                b = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first because the list is rebuilt when the expanded
                // playlist arrives.
                this.savePosition();
                this.expandPlaylist();
                getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio92624");
                b = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String)null);
                    b = true;
                    break;
                }
                b = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, (String)null);
                    b = true;
                    break;
                }
                b = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String)null);
                    b = true;
                    break;
                }
                b = false;
                break;
            }
            // Share prefers the service's now-playing text unless it is the no_track text, adding
            // the uri for a remote item. Without a service track it describes this playlist's
            // current item; if still empty, the app name fallback is used.
            case R.id.share: {
                String message = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String currentTitle = this.audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(this.getString(R.string.no_track))) {
                        message = this.getString(R.string.listening_to, new Object[] { currentTitle });
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    message = this.describeTrack(this.playlist.getCurrentItem());
                }
                String shareText;
                if (message.length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[] { AppNames.getName((Context)this, this.accentColor) });
                }
                else {
                    shareText = message;
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                b = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, (String)null);
                b = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, (String)null);
                b = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, (Context)this, (Class)this.audioService.getClass()));
                }
                b = true;
                break;
            }
            default: {
                b = false;
                break;
            }
        }
        if (!b) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * The list position and playback index are saved on every pause, so setupList can restore the
     * scroll after recreation or a refresh.
     */
    protected void onPause() {
        super.onPause();
        this.savePosition();
        this.retainingInstance = false;
    }

    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section (artist, album, year, stream stats, description) shows its heading,
            // divider and text when its field is non-empty and hides all three otherwise; a
            // missing title shows the track_has_no_title text.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String trackInfoTitle = this.trackInfoTitle;
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        trackInfoTitle = this.getString(R.string.track_has_no_title);
                    }
                    textView.setText((CharSequence)trackInfoTitle);
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText((CharSequence)this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText((CharSequence)this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText((CharSequence)this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText((CharSequence)this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText((CharSequence)this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted because the text was just set and the scroll
                            // view has not laid it out yet, so an immediate scroll could be
                            // clamped.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, Radio92624.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // For dialog 3, the lookup starts here. Non-live assets are read through a file
            // descriptor, other non-live items through StreamInfoTask, and live items through
            // StreamInfoTask2. infoTask holds the running task so cancelling the dialog or onDestroy
            // can stop it.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (!item.type.isLiveStream()) {
                    this.pendingItem = item;
                    final Radio92624.ShowInfoTaskListener taskListener = new Radio92624.ShowInfoTaskListener(item);
                    if (item.isAsset()) {
                        final AssetInfoTask assetInfoLoader = new AssetInfoTask(taskListener);
                        this.infoTask = assetInfoLoader;
                        try {
                            String uri = item.uri;
                            // The asset path joins the playlist folder and the uri, so folder
                            // "music" and uri "a.mp3" give "music/a.mp3"; with no folder the uri
                            // is used alone.
                            String audioFolder = this.playlist != null ? this.playlist.folder : null;
                            String path;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                path = audioFolder + "/" + uri;
                            }
                            else {
                                path = uri;
                            }
                            assetInfoLoader.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            this.infoTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    public void run() {
                                        Radio92624.this.removeDialog(3);
                                        Radio92624.this.showTrackInfo(item, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        final StreamInfoTask channelLoader = new StreamInfoTask(taskListener);
                        this.infoTask = channelLoader;
                        channelLoader.execute(new String[] { item.uri });
                    }
                }
                else if (this.isNewBadHtml(item.uri)) {
                    this.pendingItem = item;
                    final Radio92624.LoadTaskListener loadTaskListener = new Radio92624.LoadTaskListener(item);
                    final StreamInfoTask2 mediaFetcher = new StreamInfoTask2(loadTaskListener);
                    this.infoTask = mediaFetcher;
                    mediaFetcher.execute(new String[] { item.uri });
                }
                else {
                    // A live uri that already failed is not fetched again, and empty info is shown
                    // at once.
                    this.showTrackInfo(item, StreamInfo.empty());
                }
            }
            else if (this.handler != null) {
                // With nothing to look up, the dialog is removed on the next handler turn, since
                // it is in the middle of being prepared.
                this.handler.post(new Runnable() {
                    public void run() {
                        Radio92624.this.removeDialog(3);
                    }
                });
            }
        }
    }

    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the menu groups sent by setRingtoneWithPermission, and group 3 maps to
     * alarm type 4. A first result of 0 (PERMISSION_GRANTED) means granted; an empty array means
     * the request was interrupted. The pending request is cleared in every case, unrelated codes
     * included.
     */
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingItemId, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingItemId, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingItemId, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingGroupId = -1;
        this.pendingItemId = -1;
    }

    /**
     * Coming back from the background re-runs the manager step for an expandable list: an EXPANDED
     * status expands again and a SAVED one reloads with a one-day age; other statuses do nothing.
     */
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Radio92624_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
            }
        }
    }

    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated with a retained instance; onPause clears the flag
     * again.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the lookup and dialog state that onCreate reads back. The scroll offset is read from
     * the live dialog only while it shows; otherwise it is not written and onCreate restores 0.
     */
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    protected void onStart() {
        super.onStart();
        // The preferred player type is re-read on every start.
        this.playbackMode = PodcastPreferences.getPlayerType((Context)this);
        // Binding happens only when neither bound nor already binding; flag 1 is BIND_AUTO_CREATE,
        // so the service is created if needed, and playerConnection completes the setup.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("com.mivorio.dev288282.app408032.audio.action.START", (Uri)null, (Context)this, (Class)AudioService.class);
            intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
            this.bindService(intent, this.playerConnection, 1);
        }
        // Each receiver is registered once and kept until onStop, which nulls it so the next start
        // registers a fresh one.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev288282.app408032.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcast.registerReceiver((BroadcastReceiver)this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev288282.app408032.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcast.registerReceiver((BroadcastReceiver)this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev288282.app408032.Radio92624.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev288282.app408032.Radio92624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev288282.app408032.Radio92624.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev288282.app408032.Radio92624.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev288282.app408032.Radio92624.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcast.registerReceiver((BroadcastReceiver)this.playlistReceiver, intentFilter);
            }
        }
        // Syncing now covers the case where the service connection is still live from an earlier
        // start.
        this.syncPlayerUi();
    }

    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (this.playlistExpandable && !Radio92624_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinding resets both flags so the next onStart binds again.
        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcast.unregisterReceiver((BroadcastReceiver)this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcast.unregisterReceiver((BroadcastReceiver)this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcast.unregisterReceiver((BroadcastReceiver)this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Stopping the progress chain keeps it from updating views while the activity is hidden.
        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressRunnable);
        }
        // View references are reset so they are looked up again on next use, and the spinner is
        // collapsed.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshSpinner();
    }

    /**
     * A toolbar colour of -1 leaves the controls background as it is; n goes to applyThemeColors,
     * where -1 again means take the theme's colour.
     */
    protected void onToolbarSwatchReady(final int toolbarColor, final int n) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(n);
    }

    protected void onUserLeaveHint() {
    }

    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev288282.app408032.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Every broadcast is dropped unless the service holds this list's playlist, so another
            // list's playback does not reach these controls.
            if (!Radio92624.this.isCurrentPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.STATE");
                intent.getIntExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", 0);
                // valueOf requires the STATE extra to be an exact PlaybackState name; a null or
                // unknown name throws.
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    // Paused: the play button returns and the time label starts blinking.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    // Playing: title and progress chain resync, the pause button shows, and
                    // blinking stops with the label left visible.
                    case Playing: {
                        syncPlayerUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Stopped: seek bar and time go back to zero, blinking stops, and the title is
                    // cleared unless it already reads no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)Radio92624.this.findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Radio92624.this.setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                            break;
                        }
                        break;
                    }
                    // Preparing: the new track's text shows and the controls act as playing before
                    // audio starts, with progress at 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            Radio92624.this.setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Radio92624.this.setTimeText("0:00");
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // The list is redrawn after every state change so row indicators follow the
                // service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED".equals(action)) {
                // Position comes from the SEEK_POSITION extra, 0 when missing.
                if (seekBar != null) {
                    final int intExtra = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(intExtra);
                    Radio92624.this.setTimeText(TimeFormatter.format(intExtra));
                }
                else {
                    Radio92624.this.setTimeText(TimeFormatter.format(intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0)));
                }
            }
            else if ("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty now-playing text becomes no_track. While the service is stopped and the
                // title is not no_track, the text is blanked, so a stopped service sending "Song"
                // over the title "Song" gives "". Otherwise the text is used as sent.
                String newTitle = null;
                final String nowPlaying = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    newTitle = Radio92624.this.getString(R.string.no_track);
                }
                else {
                    newTitle = nowPlaying;
                    if (audioService != null) {
                        newTitle = nowPlaying;
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            newTitle = nowPlaying;
                            if (statusText != null) {
                                newTitle = nowPlaying;
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    newTitle = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(newTitle);
            }
            else if (!"com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev288282.app408032.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED needs nothing here; an ERROR broadcast with a message shows it in
                // the title.
                final String errorMessage = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio92624.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev288282.app408032.Radio92624.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean b;
                // Decided before the playlist is replaced: the service takes the new playlist only
                // if it has none or its playlist matches the old one, so another list's playback
                // is left alone.
                if (Radio92624.this.audioService != null && (Radio92624.this.audioService.getPlaylist() == null || Radio92624.this.audioService.getPlaylist().matches(Radio92624.this.playlist))) {
                    b = true;
                }
                else {
                    b = false;
                }
                // A loaded playlist always gets repeat OFF and keeps the current shuffle mode.
                final Playlist.RepeatMode rm = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = Radio92624.this.getShuffleMode();
                final Playlist currentPlaylist = Radio92624_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Radio92624.this.playlist = currentPlaylist;
                    Radio92624.this.playlist.repeatMode = rm;
                    Radio92624.this.playlist.shuffleMode = shuffleMode;
                    // syncTrackInfo copies the service's position into the new playlist before
                    // setupList shows it and runs autoplay, and before the playlist is saved back.
                    this.syncTrackInfo(Radio92624.this.playlist);
                    Radio92624.this.setupList();
                    Radio92624.this.savePlaylist();
                    if (b) {
                        Radio92624.this.audioService.setPlaylist(Radio92624.this.playlist);
                        Radio92624.this.audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    }
                    Radio92624.this.syncPlayerUi();
                    if (Radio92624.this.audioService != null && Radio92624.this.isCurrentPlaylistActive() && Radio92624.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio92624.this.blinker != null) {
                        Radio92624.this.blinker.start();
                    }
                }
            }
            else if ("com.mivorio.dev288282.app408032.Radio92624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is expanded from resources instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev288282.app408032.Radio92624.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as loading, except nothing is saved here because the expand request already
                // asked the manager to save; the spinner is hidden whether or not a playlist came
                // back.
                boolean b;
                if (Radio92624.this.audioService != null && (Radio92624.this.audioService.getPlaylist() == null || Radio92624.this.audioService.getPlaylist().matches(Radio92624.this.playlist))) {
                    b = true;
                }
                else {
                    b = false;
                }
                final Playlist.RepeatMode rm = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = Radio92624.this.getShuffleMode();
                final Playlist currentPlaylist = Radio92624_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Radio92624.this.playlist = currentPlaylist;
                    Radio92624.this.playlist.repeatMode = rm;
                    Radio92624.this.playlist.shuffleMode = shuffleMode;
                    this.syncTrackInfo(Radio92624.this.playlist);
                    Radio92624.this.setupList();
                    if (b) {
                        Radio92624.this.audioService.setPlaylist(Radio92624.this.playlist);
                        Radio92624.this.audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    }
                }
                Radio92624.this.hideRefreshSpinner();
            }
            else if (!"com.mivorio.dev288282.app408032.Radio92624.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev288282.app408032.Radio92624.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING hides the spinner; valueOf throws on a status name it does
                // not know.
                final String stringExtra = intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_EXPANDING: {
                            Radio92624.this.hideRefreshSpinner();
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
         * Carries the service's position over into a newly loaded playlist. If the service's
         * playlist is neither the new one nor the same playlist as it, this returns and the
         * service keeps its own playlist.
         */
        private void syncTrackInfo(final Playlist newPlaylist) {
            if (audioService != null && newPlaylist != null) {
                final Playlist oldPlaylist = audioService.getPlaylist();
                if (oldPlaylist != null) {
                    Playlist.prepare();
                    // When the service already holds this very object, only the playback state is
                    // copied.
                    if (oldPlaylist != newPlaylist) {
                        if (!oldPlaylist.matches(newPlaylist)) {
                            return;
                        }
                        // The old index is kept if its item is still the service's current item;
                        // otherwise that item is searched for in the new playlist with indexOf,
                        // then by uri. For example, old index -1 while the service plays X, and X
                        // at 5 in the new list, gives 5. If nothing is found the new index stays
                        // unchanged.
                        int trackIndex = oldPlaylist.getCurrentIndex();
                        if (trackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                            final AudioItem audioItem = audioService.getCurrentItem();
                            if (audioItem != null) {
                                trackIndex = newPlaylist.indexOf(audioItem);
                                if (trackIndex == -1) {
                                    trackIndex = newPlaylist.indexOfUri(audioItem.uri);
                                }
                            }
                            else {
                                trackIndex = -1;
                            }
                        }
                        if (newPlaylist.isValidIndex(trackIndex)) {
                            newPlaylist.setCurrentIndex(trackIndex);
                        }
                    }
                    // The playback state is copied even when no index was found.
                    newPlaylist.playbackState = audioService.getState();
                }
                // Even with no old playlist, the service is given the new one.
                audioService.setPlaylist(newPlaylist);
                audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
            }
        }
    }

    /**
     * Reconciles the cache records of every item in the host's playlist on a background thread and
     * reports whether any record changed. host must be set before execute, since it is read
     * without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio92624 host;

        @Override
        protected final void onCancelled() {
        }

        protected final Object doInBackground(final Object[] array) {
            final Playlist playlist = this.host.playlist;
            boolean changed = false;
            // Without a playlist and a bound cache service nothing is checked and the result is
            // false.
            if (playlist != null && this.host.cacheService != null) {
                final boolean online = NetworkState.isConnected();
                if (this.host.audioService != null) {
                    final boolean samePlaylist = this.host.playlist.matches(this.host.audioService.getPlaylist());
                    AudioItem currentItem;
                    // Off this playlist a placeholder from AudioItem.empty() is compared instead
                    // of the service's item, and samePlaylist is also checked wherever that
                    // comparison matters.
                    if (samePlaylist) {
                        currentItem = this.host.audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }
                    final int size = this.host.playlist.size();
                    // The loop tests isCancelled on every pass, so a cancel from onStop ends it
                    // between items.
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = this.host.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean matches = item.isSameAs(currentItem);
                            if (this.host.cacheService.isTracked(uri)) {
                                final CacheItem cacheItem = this.host.cacheService.getCacheItem(uri);
                                // A local entry stays downloaded only with its file present;
                                // otherwise it is marked not downloaded.
                                if (cacheItem.downloaded) {
                                    if (!this.host.hasCachedFile(cacheItem.fileName)) {
                                        this.host.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED remote entry is confirmed with its file
                                    // present, else reset to NONE. Either outcome counts as a
                                    // change.
                                    if (this.host.hasCachedFile(cacheItem.fileName)) {
                                        this.host.cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        this.host.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only while online, and live or
                                // non-downloadable ones are skipped.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.host.cacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !matches)) {
                                    // A row still marked playing or streaming that is no longer
                                    // the service's current track is set to STOPPED.
                                    this.host.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the live service; a track neither playing nor paused keeps its
                            // status.
                            if (samePlaylist && matches) {
                                CacheItem.CacheState playStatus;
                                if (this.host.audioService.isPlaying()) {
                                    if (this.host.audioService.isStreaming()) {
                                        playStatus = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        playStatus = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!this.host.audioService.isPaused()) {
                                        continue;
                                    }
                                    playStatus = CacheItem.CacheState.PAUSED;
                                }
                                this.host.cacheService.setStatus(uri, playStatus);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run, and each tracked record whose
                    // download state was corrected counts as a change.
                    final int size = this.host.playlist.size();
                    for (int j = 0; j < size && !this.isCancelled(); ++j) {
                        final AudioItem item = this.host.playlist.getItem(j);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.host.cacheService.isTracked(uri)) {
                                final CacheItem cacheItem = this.host.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (this.host.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.host.cacheService.setDownloaded(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (this.host.hasCachedFile(cacheItem.fileName)) {
                                        this.host.cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        this.host.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.host.playlist != null) {
                final AudioCacheService cacheService = this.host.cacheService;
            }
            return new Boolean(changed);
        }

        /**
         * The list is redrawn only when the task was not cancelled and at least one record
         * changed.
         */
        protected final void onPostExecute(final Object o) {
            final Boolean changed = (Boolean)o;
            if (!this.isCancelled() && changed && this.host.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Listener for StreamInfoTask2 lookups on live items.
     */
    private final class LoadTaskListener implements StreamInfoTask2.LoadListener {
        /**
         * Set by the latest status update; true means the item's stream uri was replaced and the
         * playlist should be saved.
         */
        private boolean savePlaylist;
        private AudioItem item;

        private LoadTaskListener(final AudioItem item) {
            this.item = item;
        }

        /**
         * Runs when the live lookup ends. An empty result records the uri in lastBadHtml so the
         * next request for it skips the fetch; the row is refreshed, the playlist saved if the
         * stream uri changed, and the dialog swap posted to the handler.
         */
        public final void onLoaded(final StreamInfo loadResult) {
            Radio92624.this.pendingItem = null;
            Radio92624.this.infoTask = null;
            if (loadResult == StreamInfo.empty()) {
                Radio92624.this.lastBadHtml = this.item.uri;
            }
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)Radio92624.this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                final int indexOf = Radio92624.this.playlist.indexOf(this.item);
                if (indexOf != -1) {
                    if (this.savePlaylist) {
                        Radio92624.this.savePlaylist();
                    }
                    playlistAdapter.notifyItemChanged(indexOf);
                }
            }
            if (Radio92624.this.handler != null) {
                Radio92624.this.handler.post(new Runnable() {
                    public void run() {
                        Radio92624.this.removeDialog(3);
                        Radio92624.this.showTrackInfo(LoadTaskListener.this.item, loadResult);
                    }
                });
            }
        }

        public final void onUpdateProgress(final int n, final int n2) {
        }

        /**
         * A true flag means s is a stream uri to store in the item; the flag is kept for onLoaded.
         */
        public final void onUpdateStatus(final String s, final boolean savePlaylist) {
            this.savePlaylist = savePlaylist;
            if (savePlaylist) {
                this.item.setStreamUri(s);
            }
        }
    }

    final class ShowInfoTaskListener implements TrackInfoCallback {
        private AudioItem item;

        private ShowInfoTaskListener(AudioItem audioItem) {
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            // Ends a file or asset lookup: clears the task, refreshes the row, then on the handler
            // closes dialog 3 and shows dialog 2. A null result falls back to the empty stream
            // info.
            pendingItem = null;
            infoTask = null;
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                int n = playlist.indexOf(this.item);
                if (n != -1) {
                    playlistAdapter.notifyItemChanged(n);
                }
            }
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        if (trackInfo == null) {
                            showTrackInfo(item, StreamInfo.empty());
                            return;
                        }
                        // A file's tags fill artist, album and year.
                        trackInfoTitle = item.title;
                        // Files carry no stream stats, so that section is emptied and hidden.
                        trackInfoShoutcast = "";
                        trackInfoArtist = trackInfo.artist;
                        trackInfoAlbum = trackInfo.album;
                        trackInfoYear = trackInfo.year;
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                });
            }
        }

        public final void onUpdateProgress(int n, int n2) {
        }
    }
}
