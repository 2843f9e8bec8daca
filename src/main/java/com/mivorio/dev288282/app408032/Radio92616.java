/*
 * Drives a radio screen that lists a playlist in a RecyclerView and controls playback through a
 * bound AudioService. The playlist either comes from a saved JSON file, loaded, saved and
 * re-expanded by Radio92616_PlaylistManager through started-service intents whose results come
 * back as local broadcasts, or is built in onCreate from the track resource arrays when they are
 * not expandable. onStart binds the audio service and registers three local receivers, and onStop
 * saves the playlist, unbinds and unregisters them. As a result, the fields audioService, playlist
 * and the cached views are shared by the receivers, click handlers and lifecycle callbacks, and
 * each of them checks for null. A track's context menu leads to playback, sharing, ringtone
 * setting behind write-settings and storage permission checks, cache actions, and a track info
 * dialog filled by background info tasks.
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

/**
 * Activity for one radio playlist; it acts as its own click listener for the transport buttons and
 * as the adapter's row-click and context-menu callback, so every row action comes back through
 * onItemClick, onCreateTrackMenu and onContextItemSelected.
 */
public class Radio92616 extends MivorioActivity
    implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.OnTrackMenuListener {

    /**
     * Starts at -1 as a sentinel; onCreate swaps -1 for AppNames.getDefaultId, and the id is then
     * used only to name the app in share text when no track text can be built.
     */
    int appId = -1;
    /**
     * Static, so every instance shares one checker; only isParentReachable uses it, with the
     * "material" key.
     */
    private static MivorioActivity.CompatChecker compatChecker = new MivorioActivity.CompatChecker();
    private static boolean flag = true;
    /**
     * Request in progress between permission steps: type 1 is ringtone, 2 notification sound, 3
     * alarm sound, and pendingIndex is the playlist row. Both go back to -1 once the request
     * finishes, is refused or is cancelled, and onActivityResult resumes only when both are not
     * -1.
     */
    private int pendingPermission = -1;
    private int pendingIndex = -1;

    /**
     * Reset in onStart from PodcastPreferences; the playback intents and service calls in this
     * class pass AudioService.PLAYER_TYPE_STREAM directly instead of reading this field.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // This group of values gets saved in onSaveInstanceState, and restored in onCreate.
    private boolean refreshing;
    /**
     * Whether the options menu keeps its refresh item; onCreateOptionsMenu removes the item when
     * this is false and also sets refreshItem to null, which in turn makes startRefresh defer
     * progress.
     */
    private boolean refreshable;
    /**
     * True when the track resources can be expanded into a playlist file; it selects the
     * load/save/expand path in onCreate, onRestart and onStop instead of building the list
     * directly from resources.
     */
    private boolean playlistExpandable;

    /**
     * Filled only from onToolbarSwatchReady when the swatch has a color, and then painted as the
     * background of the music controls layout.
     */
    private int toolbarColor;
    /**
     * Both colors are replaced by applyToolbarColor, which onCreate calls with -1 before the
     * screen is shown.
     */
    private int textColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * Last text given to setTrackTitle; it is kept even when the title view is missing, so
     * onSaveInstanceState can store it and onCreate can put it back.
     */
    private String statusText;

    /**
     * When true, track 0 is played once both playlist and service exist; onCreate clears it, and
     * updateList and onServiceConnected reset it after acting.
     */
    private boolean autoPlayPending;
    /**
     * Row to play automatically, read from the launch intent's "AutoPlayTrack" extra; -1 means
     * none. Whichever of updateList or onServiceConnected first finds both playlist and service
     * uses it and sets it back to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Content and state of the track info dialog (id 2); onPrepareDialog reads these strings, and
     * all of them are saved in onSaveInstanceState and read again in onCreate, so the dialog
     * survives a rotation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Inflated in onCreateDialog for dialog 2; onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll view's position.
     */
    private View trackInfoView;

    /**
     * Item whose info lookup is running while dialog 3 is open. Setting it to null makes the
     * loader callbacks report isCancelled, so clearing it is how a lookup is abandoned.
     */
    AudioItem pendingItem;
    /**
     * One Toast reused by showToast, so a new shuffle or repeat message replaces the one already
     * on screen instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Loader now fetching track info; cleared when a result is shown, the progress dialog is
     * cancelled or the activity is destroyed, and the callbacks treat null as cancelled.
     */
    TrackInfoTask infoTask;
    /**
     * Stream URI for which no info lookup is made; isNewSource compares against it. Declared
     * volatile so a write on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms; passed to loadPlaylist as the oldest saved playlist the
     * manager should accept.
     */
    private static final int MAX_PLAYLIST_AGE = 24 * 60 * 60 * 1000;    // 24 hours

    /**
     * Per-screen switches for the track context menu: with the first three false,
     * onCreateTrackMenu adds no ringtone, notification or alarm entries and onContextItemSelected
     * ignores those groups.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;    // Sharing URLs is allowed by default.
    /**
     * Controls the toolbar share action only; shareAllowed controls the per-track share entry.
     */
    private boolean shareEnabled = true;

    /**
     * audioBound is true from onServiceConnected until onStop or onServiceDisconnected;
     * bindRequested covers the gap between bindService and the connection callback, so onStart
     * does not bind twice.
     */
    private boolean audioBound = false;
    /**
     * Set before each bindService call and cleared in onStop after unbinding, so the next onStart
     * binds again.
     */
    private boolean bindRequested = false;
    /**
     * Tracks the cache service connection and is set only by cacheConnection's callbacks.
     */
    private boolean cacheBound;

    /**
     * Visibility phase for the blinking time view; flipped by the blinker's runnable on each tick.
     */
    private boolean blinkOn = false;
    /**
     * Created when the activity is constructed, so its posts run on the main thread; info
     * callbacks post dialog changes through it.
     */
    private final Handler uiHandler = new Handler();

    /**
     * The refresh action item, present only after onCreateOptionsMenu has run with refreshable
     * true; while null, startRefresh records the request in refreshing instead.
     */
    private MenuItem refreshItem;
    /**
     * Each receiver is created and registered in onStart only when null, and unregistered and
     * nulled in onStop, so at most one of each is registered at a time.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * The list shown on screen; it can be replaced by the service's matching instance in
     * onServiceConnected, or by the manager's result in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Cache sync task; onStop cancels it, and the task checks isCancelled in its loops and before
     * touching the list.
     */
    private CacheSyncTask loadTask;
    private CacheLoader cacheBinding;
    private AudioCacheService audioCacheService;
    private AudioService audioService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Looked up only by resetSeekBar and set to null in onStop; while null, progress updates go to
     * the time text alone.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Set when the activity hands over a non-configuration instance and cleared in onPause.
     */
    private boolean retaining;

    /**
     * Fixed feature switches for this screen: caching off, seek bar off, time display on,
     * now-playing text on. Most calls to them discard the result; isCachingEnabled's false value
     * reaches setAutoStart in onServiceConnected.
     */
    private static boolean isCachingEnabled() {
        return false;
    }

    private static boolean usesSeekBar() {
        return false;
    }

    private static boolean usesTimeDisplay() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist. maxAge is in
     * milliseconds: onCreate passes 0 when restoring a dialog or pending lookup so a fresh list is
     * requested, and 86,400,000 otherwise. The answer comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter starts refreshPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        // Load the saved playlist.
        Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio92616.PlaylistManager.action.LOAD", null, this, Radio92616_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio92616_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist travels to the manager through the static setCurrentPlaylist slot, so the slot
     * must be filled before startService sends the SAVE action that reads it.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio92616.PlaylistManager.action.SAVE", null, this, Radio92616_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio92616_playlist.json");
        Radio92616_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the track resource arrays in the manager service. A playlist
     * carrying path, source and play order is placed in the shared slot first, then the EXPAND
     * intent names the four resource arrays and asks for a save afterwards. The result arrives as
     * PLAYLIST_EXPANDED, which PlaylistManagerReceiver applies before stopping the refresh
     * progress.
     */
    private void refreshPlaylist() {
        // Re-expand playlist from files.
        Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio92616.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio92616_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio92616/radio_playlist_408032_288282_92616";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // Keeps the current shuffle setting across the rebuild, while repeat goes back to OFF for
        // the new list.
        expander.shuffleMode = getPlayOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Playlist p = expander.build();
        Radio92616_PlaylistManager.setCurrentPlaylist(p);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID", R.array.Radio92616_track_files);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio92616_track_titles);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio92616_track_descriptions);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio92616_track_types);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio92616_playlist.json");
        // With this extra set, the manager saves the expanded list itself, which is why the
        // EXPANDED handler does not call savePlaylist.
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefresh();
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view. Without a menu item yet,
     * refreshing is set so onCreateOptionsMenu starts the progress later; refreshing is also saved
     * across rotation under "StartProgressWhenActionReady".
     */
    private void startRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshing = false;
        } else {
            // Remember to start the progress once the menu item exists.
            refreshing = true;
        }
    }

    /**
     * Collapses the progress view when the item exists and clears refreshing in either case, so a
     * rotation after stopping does not restart progress.
     */
    private void stopRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshing = false;
    }

    /**
     * Shuffle mode by priority: the on-screen playlist's mode, else the service's mode, else
     * SEQUENTIAL. ret starts as null, so the inner block runs on every call.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode ret = null;
        if (ret == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            ret = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return ret;
    }

    /**
     * Named preferences file holding the persisted play order ("PLAYLIST_MODE") and repeat mode
     * ("REPEAT_MODE"); the scroll position instead goes to getPreferences, a separate per-activity
     * file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev288282.app408032.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Shows the current playlist and restores scroll position, then handles any pending auto-play.
     * The adapter is created once and reused afterwards, so the RecyclerView keeps its adapter
     * when the list is replaced.
     */
    private void updateList() {
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio92616));
        } else {
            // Preserve adapter, fill with new list
            PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Preserve scroll position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // Reads the row saved by savePosition under "listIndex"; 0 when nothing was saved, so a
        // first run opens at the top.
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play needs both the list and a bound service; if either is missing the request
        // stays pending for onServiceConnected.
        if (playlist != null && audioService != null) {
            // Plays only when the service is stopped, or paused on another playlist, so a running
            // stream or a paused one on this list is left alone. For example, autoPlayTrack 3 with
            // the service paused on this same list plays nothing, and autoPlayTrack still goes
            // back to -1.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    // Stopped, or paused and showing wrong playlist.
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    // Stopped, or paused and showing wrong playlist.
                    playTrack(0);
                }
            }
            // Cleared only inside this block, so a pending request with no service bound yet
            // survives until onServiceConnected.
            autoPlayPending = false;
        }

    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE reports no phone, which
     * is what keeps the ringtone option off devices without telephony.
     */
    private boolean hasPhone() {
        TelephonyManager man = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return man == null || man.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds a row's context menu. The group id carries the action (1 ringtone, 2 notification, 3
     * alarm, 4 share, 6 track info) and the item id carries the row position, which
     * onContextItemSelected reads back. Invalid positions get no entries at all.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && hasPhone()) {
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

    /**
     * Runs the action chosen in a row's context menu. The group id picks the action and the item
     * id is the playlist row; an item id of -1 is not a row entry and goes to the superclass. Most
     * cases return true directly, while the play and download cases break out to log a play event.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Row entries carry their position as the item id, so -1 marks an item that did not come
        // from onCreateTrackMenu.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        Intent i = null;
        Intent controlIntent;
        Intent cacheIntent;
        int group = item.getGroupId();
        // Groups 1 to 6 come from onCreateTrackMenu; groups 11 to 19 cover download, cache and
        // playback control for the same row id.
        switch (group) {
            case 1:     // ringtone
                if (ringtoneAllowed) {
                    // Sound changes need two grants in order: write-settings first (checked only
                    // on API 23 and later), then storage permission inside setSoundWithPermission.
                    // When write-settings is missing, the type and row are stored and
                    // onActivityResult resumes with them.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                return true;
            case 2:     // notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                return true;
            case 3:     // alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                return true;
            case 4:     // share
                if (shareAllowed) {
                    // resourceId holds the error toast to show when no item is found; with an
                    // item, a plain-text ACTION_SEND intent carries the listening text instead.
                    AudioItem audioItem = null;
                    int resourceId = -1;
                    if (playlist == null) {
                        resourceId = R.string.error_no_playlist;
                    } else {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem == null) {
                            resourceId = R.string.error_could_not_get_selected_item;
                        } else {
                            String listeningText = buildListeningText(audioItem);
                            // Falls back to naming the app when buildListeningText yields an empty
                            // string.
                            if (listeningText.length() == 0) {
                                listeningText = getString(R.string.listening_to, AppNames.getName(this, appId));
                            }
                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, listeningText);
                        }
                    }
                    if (audioItem == null) {
                        Toast.makeText(this, resourceId, Toast.LENGTH_LONG).show();
                    }
                    if (i != null) {
                        startActivity(i);
                    }
                }
                return true;
            case 6:     // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        // Dialog 3 is the progress dialog; its onPrepareDialog starts the info
                        // lookup for pendingItem, so pendingItem must be set before this call.
                        showDialog(3);
                    }
                }
                return true;
            case 11:    // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator.next().
                        // Two PendingIntents for the same service and action would otherwise be
                        // treated as one, and the later extras could be lost.
                        int requestCode = IdGenerator.next();
                        Playlist p = playlist;
                        String title = audioItem.title;

                        // A PLAY intent for this row, wrapped below as a PendingIntent and handed
                        // to the cache service as its autoplay action after the download.
                        controlIntent = new Intent("com.mivorio.dev288282.app408032.audio.action.PLAY", null, this, AudioService.class);
                        controlIntent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", itemId);
                        controlIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
                        if (p != null) {
                            controlIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_ID", p.id);
                        }
                        controlIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_MANAGER_PREFIX", Radio92616_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            controlIntent.putExtra("com.mivorio.dev288282.app408032.extra.TITLE", title);
                        }
                        // The manager's load intent for the same JSON file goes along as a second
                        // PendingIntent with its own IdGenerator request code.
                        Intent pl = Radio92616_PlaylistManager.createLoadIntent(this, "Radio92616_playlist.json");
                        controlIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), pl, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, controlIntent, 0);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service takes the download directly; otherwise a DOWNLOAD
                        // intent with AUTOPLAY true starts the service carrying the same
                        // PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                        } else {
                            cacheIntent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY_INTENT", pendingIntent);
                            this.startService(cacheIntent);
                        }
                        // break instead of return, so a queued download is logged as a play event
                        // below; a non-downloadable item or live stream returns true without
                        // logging.
                        break;
                    }
                }
                return true;
            // Same routing as download but without autoplay: a direct download call, or a DOWNLOAD
            // intent with AUTOPLAY false.
            case 12:    // cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            cacheIntent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            case 13:    // cancel download
                // Cancelling needs a bound cache service; unlike download and delete, there is no
                // intent fallback when it is not bound.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            // Groups 14 and 15 both play the row and then fall through to the analytics logging
            // after the switch.
            case 14:
            case 15:    // play
                playTrack(itemId);
                break;
            case 16:    // pause
                if (audioService != null && playlist != null) {
                    // Pause acts only when the service holds this playlist and the row is its
                    // current track, so pausing any other row has no effect.
                    boolean mine = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (mine) {
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        audioService.setAutoStart(false);

                        controlIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(controlIntent);
                    }
                }
                return true;
            case 17:    // stop
                if (audioService != null && playlist != null) {
                    boolean mine = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (mine) {
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        audioService.setAutoStart(false);

                        controlIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(controlIntent);
                    }
                }
                return true;
            case 18:    // clear cached progress
                // Resets the row's saved progress to 0. For the current track the service is
                // stopped first; for another row only the cache record changes. The list is
                // redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean mine = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (mine) {
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        audioService.setAutoStart(false);
                        // Stopping before clearing means the reset position is not written over by
                        // the track that was playing.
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
                        // recycler is set in onCreate, so it is expected to exist here.
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:    // delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            cacheIntent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        // Reached only from cases that break out of the switch: play (14, 15) and a started
        // download (11).
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio92616");
        return true;
    }

    /**
     * Builds share text from an item: the title with artist, album and year in parentheses,
     * separated by commas, for those present, then the URI for remote items. For example title
     * "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". With no title only the URI
     * is used. The result fills the listening_to format string.
     */
    private String buildListeningText(AudioItem audioItem) {
        String songTitle = "";
        if (audioItem != null) {
            songTitle = audioItem.title;
            if (songTitle != null && songTitle.length() > 0) {
                boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
                boolean hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
                boolean hasYear = audioItem.year != null && audioItem.year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    songTitle += " (";
                    if (hasArtist) {
                        songTitle += audioItem.artist;
                        if (hasAlbum) {
                            songTitle += ", " + audioItem.album;
                        }
                        if (hasYear) {
                            songTitle += ", " + audioItem.year;
                        }
                    } else if (hasAlbum) {
                        songTitle += audioItem.album;
                        if (hasYear) {
                            songTitle += ", " + audioItem.year;
                        }
                    } else {
                        if (hasYear) {
                            songTitle += audioItem.year;
                        }
                    }
                    songTitle += ")";
                }
                // Remote items also carry their URI, with a space added only if text came before
                // it.
                if (audioItem.isRemote()) {
                    if (songTitle.length() > 0) {
                        songTitle += " ";
                    }
                    songTitle += audioItem.uri;
                }
            } else {
                // Untitled items fall back to the URI, or to an empty string when there is none.
                songTitle = "";
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    songTitle = audioItem.uri;
                }
            }
        }
        // Even an empty songTitle is wrapped by listening_to, so the result is the format text
        // with an empty argument rather than an empty string.
        return getString(R.string.listening_to, songTitle);
    }

    /**
     * Hands a playlist to the service while keeping the service's current track. If the service
     * holds a different playlist that does not match, nothing changes. If it matches, the new
     * list's current index is set to the service's current item, and the playback state is copied
     * before the new list is installed.
     */
    private void applyPlaylist(Playlist newerPlaylist) {
        if (audioService == null || newerPlaylist == null) {
            return;
        }
        Playlist oldPlaylist = audioService.getPlaylist();
        // With no playlist in the service, the new list is installed as it is, with no index or
        // state copied.
        if (oldPlaylist != null) {
            Playlist.prepare();
            // The same object needs no index remapping; only the state copy below applies.
            if (oldPlaylist != newerPlaylist) {
                if (!oldPlaylist.matches(newerPlaylist)) {
                    return;
                }
                // The old list's index is kept when its item is the one the service is playing.
                // Otherwise the service's current item is searched in the new list, first by
                // equality and then by URI, and -1 leaves the new list's index unchanged. For
                // example, the playing item found at row 5 sets index 5.
                int newTrackIndex = oldPlaylist.getCurrentIndex();
                if (newTrackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(newTrackIndex), audioService.getCurrentItem())) {
                    AudioItem oldTrack = audioService.getCurrentItem();
                    if (oldTrack != null) {
                        newTrackIndex = newerPlaylist.indexOf(oldTrack);
                        if (newTrackIndex == -1) {
                            newTrackIndex = newerPlaylist.indexOfUri(oldTrack.uri);
                        }
                    } else {
                        newTrackIndex = -1;
                    }
                }
                if (newerPlaylist.isValidIndex(newTrackIndex)) {
                    newerPlaylist.setCurrentIndex(newTrackIndex);
                }
            }
            // Copies the service's playback state into the list so the rows can show it.
            newerPlaylist.playbackState = audioService.getState();
        }
        // Installed in every case that gets past the early returns, and the stream player type is
        // set with it.
        audioService.setPlaylist(newerPlaylist);
        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
    }

    /**
     * Transport controls. Play hands this list to the service first, pause and stop send service
     * actions, and previous and next go through the service only when it holds this list;
     * otherwise they move the local cursor and redraw. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();

        // Play installs this playlist in the service before sending the play action, so the
        // service plays the on-screen list even if it held another one.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = AudioService.PLAYER_TYPE_STREAM;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays the list's current row, or row 0 when no playlist exists yet.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);

                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio92616");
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
            // isPlayingPlaylist also guarantees audioService is not null for the intent below.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                // When the service is on another list, previous and next only move this list's
                // current row and redraw it.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
            if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlayOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // A missing playlist or repeat mode counts as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode oldMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (oldMode) {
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

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other value throws
     * IllegalArgumentException, and callers in this class pass only the three types handled.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
        }
        return getString(id);
    }

    /**
     * Sets a row's sound as ringtone, notification or alarm, with checks in this order: external
     * storage mounted, playlist present, row valid, not a live stream, and a phone present when
     * the type is ringtone. On success SetRingtoneService gets the item, the playlist folder and
     * the type, and reports back to SetRingtoneReceiver.
     */
    private void setRingtone(int listIndex, int type) {
        // The sound is handled through external storage, so nothing is attempted unless it is
        // mounted.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        if (playlist != null) {
            if (playlist.isValidIndex(listIndex)) {
                audioItem = playlist.getItem(listIndex);
            }
            if (audioItem != null) {
                // Live streams have no file to copy, so they are refused with the type named in
                // the toast.
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // The folder goes with the item because asset names are stored relative to it.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies a repeat mode to the service and the on-screen list, then persists its enum name
     * under "REPEAT_MODE". A null or empty message skips the toast, as the options menu does.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the value is on disk before this method returns.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies a shuffle mode to both the on-screen list and the service's list, which may be the
     * same object, then persists its name under "PLAYLIST_MODE" and shows the message if not
     * empty.
     */
    private void setPlayOrder(Playlist.ShuffleMode order, String message) {
        if (playlist != null) {
            playlist.shuffleMode = order;
        }
        // The service's list is updated too, because after rebinding it can be a separate object
        // from this.playlist.
        Playlist potentialPlaylist = null;

        if (audioService != null) {
            potentialPlaylist = audioService.getPlaylist();
        }
        if (potentialPlaylist != null) {
            potentialPlaylist.shuffleMode = order;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Plays a row. The current index moves even if the method then returns early for a missing
     * adapter item or service. The list is installed and the play intent sent; if not bound yet,
     * the same intent is used to bind, otherwise the UI is refreshed at once.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        RecyclerView.Adapter adapter = recycler.getAdapter();
        // The adapter's item confirms the row exists; recycler must already be set by onCreate.
        AudioItem audioItem = adapter != null ? ((PlaylistAdapter)adapter).getItem(trackIndex) : null;
        if (audioItem == null || audioService == null) {
            return;
        }

        // autoStart is turned off here, so the explicit play intent below is what starts playback.
        audioService.setPlaylist(playlist);
        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
        audioService.setAutoStart(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", trackIndex);
        startService(intent);

        // Dropping the cached title view makes refreshUi call setTrackTitle again, which looks the
        // view up and writes the new track's text.
        trackTitleView = null;
        // Binding with the play intent lets onServiceConnected finish the UI update once the
        // service is available.
        if (!audioBound) {
            bindRequested = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        } else {
            refreshUi();
        }
    }

    /**
     * Row tap: negative indexes, such as a missing adapter position, are ignored; otherwise the
     * row plays and a play event is logged.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio92616");
    }

    /**
     * Sets up the controls, list and playlist. Saved state is read first because it decides
     * whether the saved playlist may be reused. The playlist is then loaded through the manager,
     * built from resources, or left to a load or expansion already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the receivers on this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio92616_activity_title);

        // The controls layout is swapped into the stub before the buttons are looked up, since the
        // play, pause and stop ids live in that layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);     // Don't set an inflated id.
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons may already be cached, so the lookups run only for null fields, and each found
        // button routes clicks to onClick.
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

        // The layout is expected to contain the list; it is used without a null check from here
        // on.
        recycler = (RecyclerView)findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Keeps an id set earlier; only the -1 sentinel is replaced.
        if (appId == -1) {
            appId = AppNames.getDefaultId(this);
        }
        // Set when the track info dialog was showing or an info lookup was pending at save time;
        // the playlist is then loaded with max age 0. For example, a rotation while the progress
        // dialog is open restores pendingItem and requests a fresh list.
        boolean weNeedRegeneratePlaylist = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            weNeedRegeneratePlaylist = showingTrackInfo;
            // The keys read here must match the ones written in onSaveInstanceState, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                weNeedRegeneratePlaylist = true;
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
                // Restores the status line text as soon as the controls exist.
                setTrackTitle(statusText);
            }
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so recreating after rotation does not
        // repeat the auto-play.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            final boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Only autoPlayTrack from the intent can trigger auto-play from this start.
        autoPlayPending = false;

        // When the manager is not already loading or expanding, this screen starts its own load or
        // builds the list directly.
        if (!Radio92616_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio92616_track_types, R.array.Radio92616_track_files);
            if (playlistExpandable) {
                refreshable = true;
                // A restored dialog or pending lookup passes 0 as the max age; otherwise a saved
                // list up to 24 hours old is accepted.
                loadPlaylist(!showingTrackInfo && !weNeedRegeneratePlaylist ? MAX_PLAYLIST_AGE : 0);
            } else {
                // Create playlist from the static track resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio92616/radio_playlist_408032_288282_92616";
                // Non-expandable lists are built here from the four resource arrays, and
                // updateList shows them at once; auto-play waits for the service if it is not
                // bound yet.
                expander = expander.withResources(this, R.array.Radio92616_track_files, R.array.Radio92616_track_titles, R.array.Radio92616_track_descriptions, R.array.Radio92616_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlayOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();
                updateList();
            }
        } else {
            // A restored instance keeps its saved flags, while a fresh one computes them while the
            // manager is still busy.
            if (savedInstanceState == null) {
                refreshable = playlistExpandable = Playlist.isExpandable(this, R.array.Radio92616_track_types, R.array.Radio92616_track_files);
            }
            // An expansion already in progress shows refresh progress; the EXPANDED broadcast
            // stops it.
            if (Radio92616_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Rotation is read from the window manager's default display.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 selects the theme's toolbar text color until a palette swatch arrives in
        // onToolbarSwatchReady.
        applyToolbarColor(-1);
    }

    /**
     * Cancels any info lookup and clears pendingItem so the loader callbacks see themselves as
     * cancelled, stops the blink timer, and drops the service reference; unbinding itself happens
     * in onStop.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        stopBlink();
        // Dropped here rather than in onStop, which only unbinds.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Binds the audio service unless a bind is already bound or requested, registers the three
     * local receivers, and refreshes the UI. refreshUi does nothing until the service connects,
     * and onServiceConnected then refreshes it again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Read from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested blocks a second bind during the interval before onServiceConnected sets
        // audioBound.
        if (!audioBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev288282.app408032.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, matching onStop, which
        // unregisters and nulls it.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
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
        // Playlist results from the manager: loaded, not loaded, saved, expanded and error.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app408032.Radio92616.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio92616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio92616.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio92616.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio92616.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Reflects a state that may have changed while stopped, if the service is already
        // connected.
        refreshUi();
    }

    /**
     * On returning from stopped with an expandable list, the manager's status decides the next
     * step: EXPANDED runs the expansion again, SAVED reloads with the 24-hour limit, and any other
     * status does nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            // Read from the manager for this context, so it reflects the save started in onStop.
            PlaylistStatus status = Radio92616_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_PLAYLIST_AGE);
            }
        }
    }

    /**
     * True only when the service is bound and its playlist matches the one shown here; receivers
     * and controls use it to ignore playback of other lists.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Shows a short message through the shared Toast; null or empty messages are dropped.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created once with empty text and then re-texted, so repeated messages reuse one
            // Toast.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets up the options menu. The share item is forced into the toolbar when sharing is enabled,
     * or removed otherwise. The refresh item is kept only for refreshable lists, and a deferred
     * refresh request is started here once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The inner null check repeats the outer one, so the show-as-action flag is applied before
        // the icon is set.
        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Refresh progress that was requested before the menu existed starts here.
        if (refreshable) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                startRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass overload receives the inflater and menu and decides the return value.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Handles toolbar actions. Stop, refresh, go-to-current, the repeat choices with a playlist,
     * and share mark themselves handled; the shuffle choices update the order but leave handled
     * false, so those items also reach the superclass. The method returns false only when the
     * superclass declines an unhandled item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode order;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        String message = null;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // Scroll position is saved before the refresh so updateList can restore it when
                // the expanded list arrives.
                savePosition();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio92616");
                handled = true;
                break;
            case R.id.goto_current_track:
                // Doesn't work on Radio.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // message stays null for menu choices, so setPlayOrder and setRepeatMode show no toast
            // here.
            case R.id.shuffle_mode_on:
                order = Playlist.ShuffleMode.SHUFFLE;
                setPlayOrder(order, message);
                break;
            case R.id.shuffle_mode_off:
                order = Playlist.ShuffleMode.SEQUENTIAL;
                setPlayOrder(order, message);
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, message);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, message);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, message);
                    handled = true;
                }
                break;
            // Share text priority: the service's now-playing text, unless empty or equal to
            // no_track, plus the URI of a remote item; else the on-screen list's current item;
            // else the app name.
            case R.id.share:
                String listeningText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder does not count as a real title, so it is never
                    // shared as the thing being listened to.
                    boolean knownTitle = title != null && title.length() > 0 && !title.equals(getString(R.string.no_track));
                    if (knownTitle) {
                        listeningText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    // For remote items the stream URI follows the title, separated by a space.
                    if (audioItem != null && audioItem.isRemote()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // With no service track, the list's current item supplies the text through
                    // buildListeningText.
                    AudioItem audioItem = playlist.getCurrentItem();
                    listeningText = buildListeningText(audioItem);
                }
                // Empty text falls back to naming the app, so the share intent has text in every
                // case.
                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, AppNames.getName(this, appId));
                }
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(i);
                handled = true;
                break;
        }
        // Unhandled items go to the superclass, and its false result is passed back.
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Saves an expandable playlist unless the manager is busy, cancels the cache sync task,
     * unbinds the service and unregisters the receivers. It then stops the progress ticks and
     * drops the cached title and seek bar views so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding; an expansion already saves its result
        // itself.
        if (playlistExpandable && !Radio92616_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        // Both flags are reset, so the next onStart binds again.
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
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
        // The progress ticks are posted on the time view, so they are removed from that same view.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // Clearing the title view makes the next refreshUi rewrite the title.
        trackTitleView = null;
        seekBar = null;
        stopRefresh();
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, under "listIndex",
     * plus the list's playback state name and current row. updateList reads back only "listIndex".
     */
    private void savePosition() {
        if (layoutManager == null) {
            return;
        }
        // NO_POSITION, for example on an empty list, is stored as row 0.
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION) {
            position = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putInt("listIndex", position);
                // Playback state and current row are written only when a list exists.
                if (playlist != null) {
                    edit.putString("playerState", playlist.playbackState.name());
                    edit.putInt("currentTrack", playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }
    }

    /**
     * Creates the managed dialogs: id 2 shows track info and id 3 shows progress while info loads.
     * Any other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(this)).setCancelable(true).setView(trackInfoView)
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
                    }).create();
                break;
            // Cancelling the progress dialog abandons the lookup: the task is cancelled and both
            // task and pendingItem are cleared, which the loader callbacks report as cancelled.
            // removeDialog discards the dialog, so the next showDialog(3) creates it again.
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only acts when a task is running; with no task the cancel leaves
                        // pendingItem unchanged.
                        if (Radio92616.this.infoTask != null) {
                            Radio92616.this.infoTask.cancel(true);
                            Radio92616.this.infoTask = null;
                            Radio92616.this.pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                return super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Fills a dialog each time it is shown: track info for id 2, and the lookup start for id 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        View textBox;
        View labelBox;
        View labelLine;

        switch (id) {
            case 2:
                // Fills the track info view from the trackInfo fields, only while showingTrackInfo
                // is set.
                if (showingTrackInfo && trackInfoView != null) {
                    // An empty or missing title shows the track_has_no_title text instead.
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    labelBox = trackInfoView.findViewById(R.id.artist_heading);
                    labelLine = trackInfoView.findViewById(R.id.artist_line);
                    textBox = trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section (artist, album, year, stream status, description)
                    // hides its heading, divider and text together when empty and shows all three
                    // otherwise; the same pattern repeats below.
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (labelBox != null) {
                            labelBox.setVisibility(View.GONE);
                        }
                        if (labelLine != null) {
                            labelLine.setVisibility(View.GONE);
                        }
                        if (textBox != null) {
                            textBox.setVisibility(View.GONE);
                        }
                    } else {
                        if (labelBox != null) {
                            labelBox.setVisibility(View.VISIBLE);
                        }
                        if (labelLine != null) {
                            labelLine.setVisibility(View.VISIBLE);
                        }
                        if (textBox != null) {
                            ((TextView)textBox).setText(trackInfoArtist);
                            textBox.setVisibility(View.VISIBLE);
                        }
                    }
                    labelBox = trackInfoView.findViewById(R.id.album_heading);
                    labelLine = trackInfoView.findViewById(R.id.album_line);
                    textBox = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (labelBox != null) {
                            labelBox.setVisibility(View.GONE);
                        }
                        if (labelLine != null) {
                            labelLine.setVisibility(View.GONE);
                        }
                        if (textBox != null) {
                            textBox.setVisibility(View.GONE);
                        }
                    } else {
                        if (labelBox != null) {
                            labelBox.setVisibility(View.VISIBLE);
                        }
                        if (labelLine != null) {
                            labelLine.setVisibility(View.VISIBLE);
                        }
                        if (textBox != null) {
                            ((TextView)textBox).setText(trackInfoAlbum);
                            textBox.setVisibility(View.VISIBLE);
                        }
                    }
                    labelBox = trackInfoView.findViewById(R.id.year_heading);
                    labelLine = trackInfoView.findViewById(R.id.year_line);
                    textBox = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (labelBox != null) {
                            labelBox.setVisibility(View.GONE);
                        }
                        if (labelLine != null) {
                            labelLine.setVisibility(View.GONE);
                        }
                        if (textBox != null) {
                            textBox.setVisibility(View.GONE);
                        }
                    } else {
                        if (labelBox != null) {
                            labelBox.setVisibility(View.VISIBLE);
                        }
                        if (labelLine != null) {
                            labelLine.setVisibility(View.VISIBLE);
                        }
                        if (textBox != null) {
                            ((TextView)textBox).setText(trackInfoYear);
                            textBox.setVisibility(View.VISIBLE);
                        }
                    }
                    // The stream status section holds the multi-line text that fillTrackInfo
                    // builds from the stream info.
                    labelBox = trackInfoView.findViewById(R.id.shoutcast_heading);
                    labelLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textBox = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        if (labelBox != null) {
                            labelBox.setVisibility(View.GONE);
                        }
                        if (labelLine != null) {
                            labelLine.setVisibility(View.GONE);
                        }
                        if (textBox != null) {
                            textBox.setVisibility(View.GONE);
                        }
                    } else {
                        if (labelBox != null) {
                            labelBox.setVisibility(View.VISIBLE);
                        }
                        if (labelLine != null) {
                            labelLine.setVisibility(View.VISIBLE);
                        }
                        if (textBox != null) {
                            ((TextView)textBox).setText(trackInfoShoutcast);
                            textBox.setVisibility(View.VISIBLE);
                        }
                    }
                    labelBox = trackInfoView.findViewById(R.id.description_heading);
                    labelLine = trackInfoView.findViewById(R.id.description_line);
                    textBox = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        if (labelBox != null) {
                            labelBox.setVisibility(View.GONE);
                        }
                        if (labelLine != null) {
                            labelLine.setVisibility(View.GONE);
                        }
                        if (textBox != null) {
                            textBox.setVisibility(View.GONE);
                        }
                    } else {
                        if (labelBox != null) {
                            labelBox.setVisibility(View.VISIBLE);
                        }
                        if (labelLine != null) {
                            labelLine.setVisibility(View.VISIBLE);
                        }
                        if (textBox != null) {
                            ((TextView)textBox).setText(trackInfoDescription);
                            textBox.setVisibility(View.VISIBLE);
                            // The saved scroll position is restored only when a description is
                            // present.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the view is laid out; scrolling
                                // before layout would have nothing to scroll.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            case 3:
                // Dialog 3 is the "getting track info" progress dialog. It starts an info loader
                // for pendingItem: streams through StreamInfoTask2, assets through AssetInfoTask
                // and other items through StreamInfoTask. A stream whose URI equals lastBadHtml is
                // not fetched again and shows empty info. With no pending item, the dialog removes
                // itself on the next UI pass.
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    // Live streams take the stream info path; other items take the tag-reading
                    // path.
                    boolean isStream = audioItem.type.isLiveStream();
                    if (isStream) {
                        // A URI equal to lastBadHtml, or a null URI, skips the request and shows
                        // empty info at once.
                        if (isNewSource(audioItem.uri)) {
                            pendingItem = audioItem;
                            // The stream result goes to showTrackInfo, which clears the task and
                            // item and builds the dialog text on the UI thread.
                            StreamInfoTask2.LoadListener caller = new StreamInfoTask2.LoadListener() {
                                @Override
                                public void onLoaded(StreamInfo info) {
                                    showTrackInfo(audioItem, info);
                                }

                                // The loader can check this to stop early once the screen no
                                // longer wants the result.
                                public boolean isCancelled() {
                                    // The lookup counts as cancelled once the pending item
                                    // or the task reference is cleared. This happens in
                                    // showTrackInfo, in the progress dialog's cancel handler and
                                    // in onDestroy.
                                    return pendingItem == null || infoTask == null || infoTask.isCancelled();
                                }
                            };
                            StreamInfoTask2 task = new StreamInfoTask2(caller);
                            infoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        } else {
                            // Empty info shows only the item title and description.
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    } else {
                        // Items that are not streams have tags read either from a bundled asset
                        // file or from the URI.
                        pendingItem = audioItem;
                        TrackInfoCallback caller = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // A null result falls back to the same empty-info path as streams.
                                if (info == null) {
                                    showTrackInfo(audioItem, StreamInfo.empty());
                                    return;
                                }
                                // The file's tags fill artist, album and year.
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(3);
                                trackInfoTitle = audioItem.title;
                                trackInfoShoutcast = "";
                                trackInfoArtist = info.artist;
                                trackInfoAlbum = info.album;
                                trackInfoYear = info.year;
                                trackInfoDescription = audioItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }

                            public boolean isCancelled() {
                                return pendingItem == null || infoTask == null || infoTask.isCancelled();
                            }
                        };
                        // Asset items are opened through the AssetManager; the descriptor goes to
                        // AssetInfoTask.
                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(caller);
                            infoTask = task;
                            try {
                                // Assets are stored under the playlist folder when one is set:
                                // folder "music" and uri "a.mp3" open "music/a.mp3".
                                String filename = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                // Dialog changes are posted to the main thread handler rather than
                                // done inline.
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            fillTrackInfo(audioItem, null);
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(caller);
                            infoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the button id it is
     * given; cancelling the dialog goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks storage permission before setting a sound. The type and row are stored first so the
     * permission result can resume them. The request code is the type itself (1, 2 or 3), matched
     * in onRequestPermissionsResult. With permission already held, the sound is set at once and
     * the pending values cleared.
     */
    private void setSoundWithPermission(int type, final int index) {
        pendingPermission = type;
        pendingIndex = index;

        // Asked for only when not yet granted; a rationale dialog comes first when the system says
        // one should be shown.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user (asynchronously).
                // Then after the user sees the explanation, try again.
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermission is used as the request code, so the result
                                // arrives with the type.
                                ActivityCompat.requestPermissions(Radio92616.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermission);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermission = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermission = -1;
                        pendingIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, clickListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Type 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION, 3 to TYPE_ALARM, in the same
            // order onRequestPermissionsResult uses.
            switch (type) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after acting, so a later settings result does not repeat the action.
            pendingPermission = -1;
            pendingIndex = -1;
        }
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePosition();
        retaining = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Request codes 1 to 3 are the sound types from setSoundWithPermission. An empty grantResults,
     * as when the request is interrupted, counts as denied. The pending values are cleared after
     * every result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Only the first result is checked, since one permission is requested.
            case 1:
                // Was permission granted?
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            // Other request codes belong to the superclass.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermission = -1;
        pendingIndex = -1;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. If the grant
     * now holds, the stored sound request resumes through setSoundWithPermission, which still
     * checks storage permission. Otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intentData) {
        if (requestCode == 50) {    // request MANAGE_WRITE_SETTINGS
            // The result code is not used; canWriteSettings is checked again directly.
            if (canWriteSettings()) {
                // Got permission!
                if (pendingPermission != -1 && pendingIndex != -1) {
                    setSoundWithPermission(pendingPermission, pendingIndex);
                }
            } else {
                pendingPermission = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intentData);
    }

    /**
     * Below API 23 there is no runtime write-settings grant, so this reports true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Stores the sound request, then explains why write-settings access is needed. OK opens the
     * system screen for this package with request code 50; Cancel or dismissing clears the
     * request.
     */
    private void requestWriteSettings(int type, final int index) {
        pendingPermission = type;
        pendingIndex = index;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opened for result so onActivityResult can check the grant on return.
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev288282.app408032"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermission = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermission = -1;
                pendingIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, clickListener, cancelListener);
    }

    /**
     * Returns "radio_event": "Radio" in lower case plus the suffix.
     */
    private static String getEventName() {
        return ("Radio").toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio92616_activity_title);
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Whether the parent screen can be reached is decided by the shared checker with the
     * "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        String compat = "material";

        return compatChecker.isReachable(this, compat);
    }

    @Override
    protected void onUserLeaveHint()  {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Set when a non-configuration instance is handed over and cleared again in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called when a palette swatch is ready. A toolbar color of -1 leaves the controls background
     * alone; dominantVibrant is passed on, and -1 there falls back to the theme text color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int dominantVibrant) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        // The text and icon tint follow the swatch even when the background color is unchanged.
        applyToolbarColor(dominantVibrant);
    }

    /**
     * A late ad load places the banner in the same container onCreate uses.
     */
    @Override
    public void onDelayedAdLoad()  {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the dialog and status state that onCreate reads back, under the same keys. The pending
     * lookup item is stored only when present, and the info scroll position only while the dialog
     * is showing and its scroll view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured here because the dialog view is rebuilt after recreation.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Refresh flags survive recreation so progress can resume once the new menu exists.
        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", refreshable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Reference comparison with StreamInfo.empty() treats the shared empty result like null, so
     * only the item title is shown. Otherwise the stream title goes two line breaks below the item
     * title, and the listener and bitrate lines are built for the stream section. A nonzero status
     * means online.
     */
    private void fillTrackInfo(AudioItem audioItem, StreamInfo info) {
        // A null result or the shared empty instance shows only the item's title with no stream
        // section.
        if (info == null || info == StreamInfo.empty()) {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        } else {
            // Uses the platform line separator between the item title and the stream's song title.
            String newline = System.getProperty("line.separator");
            trackInfoTitle = audioItem.title;
            // An empty song title adds nothing, so the title stays as the item's own.
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle += newline + newline + info.getSongTitle();
            }
            // Five lines: online or offline (a nonzero status means online), current and unique
            // listeners, peak listeners, maximum listeners and bitrate.
            trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                getString(R.string.metadata_bitrate, info.bitrate);

        }
        // Stream info carries no artist, album or year, so they are blanked and onPrepareDialog
        // hides those sections.
        trackInfoAlbum = trackInfoArtist = trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * A null source counts as not new, so stream info is not requested for an item without a URI.
     */
    private boolean isNewSource(String src) {
        return src != null && !src.equals(lastBadHtml);
    }

    /**
     * Ends a lookup with a result. The task and pendingItem are cleared first, so the callbacks
     * report cancelled at once. The dialog work is posted to the main thread handler: the progress
     * dialog is removed, the fields filled, the scroll reset to the top, and the info dialog
     * shown.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo info) {
        // Clearing these before posting stops a second result from the same lookup from counting
        // as live.
        infoTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            // removeDialog before showDialog(2) keeps the progress and info dialogs from being on
            // screen together.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(audioItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewSource(audioItem.uri);
                }
            });
        }
    }

    /**
     * Starts the blinking time display only when the blinker and time view both exist, and makes
     * the view visible first.
     */
    private void startBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops the timer; the view stays in whatever visibility the last tick left it.
     */
    private void stopBlink() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Updates the playback time once per second while the service is playing, writing to the seek
     * bar and time text, or to the time text alone when no seek bar was found. A position of -1
     * shows "0:00". It posts itself again only while playing, so pausing ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // -1 marks an unknown position; the seek bar is still set to it while the text
                    // shows "0:00".
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    // Reposted on the seek bar in this branch, and on the time view in the other.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    usesTimeDisplay();
                    // Without a seek bar only the text changes; this branch posts on
                    // currentTimeView.
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Brings the controls in line with the service, but only when the service holds this playlist.
     * The title is rewritten only after trackTitleView has been cleared, the time is shown, the
     * per-second updater is restarted while playing, and the play and pause buttons are swapped.
     */
    private void refreshUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                // A cached title view means the title is already current, so the now-playing text
                // is not fetched again.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String seekTime = position != -1 ? TimeFormatter.format(position) : "0:00";
                setCurrentTime(seekTime);
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Removing before posting keeps a single tick chain, however often
                        // refreshUi runs while playing.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTime("0:00");
            }
            // The button swap runs whether or not the service has a track.
            boolean isPlaying = audioService.isPlaying();
            setPlayPauseVisible(isPlaying);
        }
    }

    /**
     * Records the text in statusText for saving, finds the title view on first use, and sets the
     * text when the view exists.
     */
    private void setTrackTitle(String message) {
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    /**
     * Finds the time view on first use and caches it; the progress updater and blinker rely on
     * this field.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Shows pause and hides play only when playing and the service holds this list; in every other
     * case play is shown and pause hidden.
     */
    private void setPlayPauseVisible(boolean isPlaying) {
        boolean isMyStream = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isMyStream) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isMyStream) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Finds the seek bar on first use, sets it to 0 and resets the time text to "0:00".
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Reports whether the cache service's path for the given name exists on disk; without a bound
     * cache service or with an empty name it reports false.
     */
    private boolean hasCachedFile(String fromUri) {
        if (audioCacheService == null || fromUri == null || fromUri.length() == 0) {
            return false;
        }
        String path = audioCacheService.getCachedPath(fromUri);
        File file = new File(path);
        return file.exists();
    }

    /**
     * Colors the controls. vibrantColor -1 takes the text color from the toolbar theme, otherwise
     * the vibrant color is used. The accent color is derived from the theme and the text color and
     * then stored. Play, pause and stop are tinted and the title and time text recolored.
     */
    private void applyToolbarColor(int vibrantColor) {
        int theme;

        // With no theme found (0), the text color keeps its previous value.
        if (vibrantColor == -1) {
            theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            textColor = vibrantColor;
        }
        // The accent color starts as the text color and keeps it when no theme is found.
        accentColor = textColor;
        theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), textColor);
        }

        // Local lookups are used here, so the tint applies even before the button fields are
        // filled.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(textColor);
        }
        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Each tick flips the time view between visible and invisible; the interval is set by
     * BlinkTimer. Nothing happens while the view is missing.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Handles results from the playlist manager. A loaded or expanded list replaces the shown one
     * and goes to the service, a load that failed starts an expansion, and an expansion error
     * stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Loaded list: whether the service should take it is decided before the playlist field
            // is replaced, comparing the service's list with the one shown until now. Repeat goes
            // back to OFF, shuffle keeps the current order, the list is written back through
            // savePlaylist, and the UI refreshes.
            if ("com.mivorio.dev288282.app408032.Radio92616.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Apply new playlist.
                // It might be the same one. Don't assume it's newer.
                boolean retain = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode order = getPlayOrder();

                // The manager passes the result through its static current playlist slot, not in
                // the intent.
                Playlist p = Radio92616_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = order;
                    applyPlaylist(playlist);
                    updateList();
                    // Saved again so the file holds the shuffle and repeat values just set.
                    savePlaylist();
                    // A service holding no list or a matching one takes the new instance, so both
                    // share the same index and state.
                    if (retain) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    }
                    usesSeekBar();
                    usesTimeDisplay();
                    refreshUi();
                    // A paused stream on this list should not blink, so the blinker started by
                    // earlier state changes is stopped.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        stopBlink();
                    }
                    isCachingEnabled();
                }
            } else if ("com.mivorio.dev288282.app408032.Radio92616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list, or one too old, so the list is rebuilt from resources.
                refreshPlaylist();
            } else if ("com.mivorio.dev288282.app408032.Radio92616.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Apply new playlist.
                // It might be the same one. Don't assume it's newer.
                boolean isSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Expanded list: the same steps as a load, without saving, since the expansion
                // intent already asked the manager to save. The refresh progress stops whether or
                // not a list arrived.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode order = getPlayOrder();

                Playlist p = Radio92616_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = order;
                    applyPlaylist(playlist);
                    updateList();
                    // isSamePlaylist was computed before the playlist field changed, as in the
                    // loaded case.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    }
                    isCachingEnabled();
                }
                // Runs even when the slot was empty, so the progress does not keep spinning.
                stopRefresh();
            } else if ("com.mivorio.dev288282.app408032.Radio92616.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev288282.app408032.Radio92616.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Errors carry a PlaylistStatus name; load and save errors are left as they are,
                // and only an expansion error stops the progress.
                String statusText = intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws on a name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    if (status == PlaylistStatus.ERROR_LOADING || status == PlaylistStatus.ERROR_SAVING) {
                    } else if (status == PlaylistStatus.ERROR_EXPANDING) {
                        stopRefresh();
                    }
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's result and error broadcasts; both are received with no
     * action taken.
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

    /**
     * Follows the audio service's broadcasts, but only while the service holds this playlist, so
     * playback of other lists leaves this screen unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Checked before any action is inspected, so every broadcast type is ignored while
            // another list plays.
            if (!isPlayingPlaylist()) {
                return;
            }
            // A state change updates the title, buttons, blink and time, then redraws the list so
            // row indicators follow the state.
            if ("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.STATE");
                intent.getIntExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", 0);

                // The STATE extra must be a PlaybackState constant name. valueOf throws on any other
                // string and on null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button and blinks the time until playback starts;
                    // the position is reset to 0.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        startBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        usesSeekBar();
                        usesTimeDisplay();
                        refreshUi();
                        setPlayPauseVisible(true);
                        startBlink();
                        break;
                    // Paused stops the blink and shows the play button.
                    case Paused:
                        setPlayPauseVisible(false);
                        stopBlink();
                        break;
                    // Stopped resets the position, shows play and starts blinking.
                    case Stopped:
                        resetSeekBar();
                        setPlayPauseVisible(false);
                        startBlink();
                        // The title is cleared unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates carry milliseconds-style positions as ints, defaulting to 0
                // when the extra is absent, and go to the seek bar when one was found.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    usesTimeDisplay();
                    int position = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String nowPlaying = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while stopped, any other text is replaced by an empty
                // title unless the status line is no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev288282.app408032.broadcast.ERROR".equals(action)) {
                // The error text replaces the title; a missing message changes nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives cache broadcasts and only calls the fixed caching switch.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }
    }

    /**
     * Runs off the main thread and brings each playlist item's cache record into line with files
     * on disk and the current playback. A downloaded flag survives only while the cached file
     * exists. Records marked PLAYING or STREAMING for anything other than the
     * current item become STOPPED. The loop checks isCancelled on every item so onStop can end it
     * early.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the activity's playlist and services
         * through it.
         */
        Radio92616 owner;

        @Override
        protected Object doInBackground(Object[] ignored) {
            boolean wasChanged = false;

            // Works only with a playlist and a bound cache service; otherwise it returns false.
            if (owner.playlist != null && owner.audioCacheService != null) {
                // Queued downloads start only while the network is connected.
                boolean canAutoDownload = NetworkState.isConnected();

                // With the audio service bound, playback state is also synced; without it only the
                // downloaded flags are.
                if (owner.audioService != null) {
                    boolean isPlaying = owner.playlist.matches(owner.audioService.getPlaylist());
                    // When another list is playing, AudioItem.empty() stands in, so no row matches
                    // the current item.
                    AudioItem currentAudio = isPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    // Checked on each row, so cancelling from onStop ends the loop at the next
                    // row.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean matches = audioItem.isSameAs(currentAudio);

                            // Only rows with a cache record are reconciled; untracked rows skip
                            // straight to the playback check.
                            if (owner.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                // A downloaded flag whose file is gone is cleared. A DOWNLOADED
                                // state without the flag either gains the flag when the file
                                // exists or goes back to NONE.
                                if (cacheItem.downloaded) {
                                    boolean isDownloaded = owner.hasCachedFile(cacheItem.fileName);
                                    if (!isDownloaded) {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        wasChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // hasCachedFile is given the record's file name, and the
                                    // service resolves it to a path.
                                    boolean isDownloaded = owner.hasCachedFile(cacheItem.fileName);
                                    if (isDownloaded) {
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    wasChanged = true;
                                }
                                // The state is read from the record fetched at the top of this
                                // row.
                                CacheItem.CacheState status = cacheItem.state;
                                // QUEUED rows start downloading only when connected and when the
                                // item is downloadable and not a live stream.
                                if (canAutoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        owner.audioCacheService.download(audioItem.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING record for a row that is not the
                                    // current item is set to STOPPED.
                                    if (!isPlaying || !matches) {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        wasChanged = true;
                                    }
                                }
                            }
                            // The current row is marked STREAMING or PLAYING while playing,
                            // depending on the service, and PAUSED while paused.
                            if (isPlaying && matches) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    wasChanged = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    wasChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only downloaded flags are reconciled; rows whose
                    // records need no change are skipped with continue.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (owner.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                // A flagged row whose file exists needs no change; one whose file
                                // is gone loses its flag.
                                if (cacheItem.downloaded) {
                                    boolean isDownloaded = owner.hasCachedFile(cacheItem.fileName);
                                    if (isDownloaded) {
                                        continue;
                                    }
                                    owner.audioCacheService.setDownloaded(uri, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isDownloaded = owner.hasCachedFile(cacheItem.fileName);
                                    if (isDownloaded) {
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                wasChanged = true;
                            }
                        }
                    }
                }
            } else {
                // Without a cache service no records are touched and the result stays false.
                if (owner.playlist != null) {
                    AudioCacheService cacheService = owner.audioCacheService;
                }
            }
            // The result is boxed for the untyped AsyncTask and unboxed in onPostExecute.
            return new Boolean(wasChanged);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread, which makes it the place to redraw the list.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean wasChanged = (Boolean)result;
            // The rows are redrawn only when a record changed and the task was not cancelled.
            if (!isCancelled() && wasChanged && owner.recycler != null) {
                RecyclerView.Adapter adapter = owner.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Connection to the audio service. On connect it stores the service, refreshes the controls,
     * and then shares playlists. An empty service takes this list, and a matching service list
     * replaces this one, so both point to one object. Pending auto-play requests run last.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder exposes the service through serviceRef; the null checks below let a null
            // result through without work.
            ServiceBinder binder = (ServiceBinder)iBinder;
            audioService = (AudioService)binder.serviceRef.get();

            audioBound = true;
            usesTimeDisplay();
            refreshUi();

            // A paused stream on this list stops the blink.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                stopBlink();
            }
            // Playlist sharing and auto-play need both the on-screen list and the service.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // An empty or missing service list takes this one, with autoStart set from the
                // caching switch.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    audioService.setAutoStart(isCachingEnabled());
                } else if (playlist.matches(currentPlaylist)) {
                    // The service's instance replaces the local one so index and playback state
                    // are shared; the adapter is pointed at it too.
                    playlist = currentPlaylist;
                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    audioService.setAutoStart(isCachingEnabled());
                    isCachingEnabled();
                    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
                isCachingEnabled();

                // A row from the launch intent takes priority over the pending first-track
                // request, and both are cleared.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                // Plays row 0 when only the general request is pending.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only audioBound is cleared; audioService and bindRequested keep their values until
        // onStop or onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            audioBound = false;
        }
    };

    /**
     * Connection to the cache service: it stores the service, marks it bound and selects this
     * screen's cache data.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder)iBinder;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();

            cacheBound = true;
            // The service switches to the shared cache file first and then loads this screen's own
            // file, in that order.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadFile("Radio92616_cache.dat");
            isCachingEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheBinding = null;
            isCachingEnabled();
        }
    };
}
