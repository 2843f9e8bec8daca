/*
 * Shows a radio playlist built from resource arrays and lets the user play, pause, stop, skip and
 * pick its tracks through a bound AudioService, whose broadcasts keep the title, elapsed time,
 * play/pause buttons and list rows in step. Between onStart and onStop it holds the service
 * binding and three local broadcast receivers: one for playback state, one for ringtone results
 * and one for Radio136580_PlaylistManager results. When the playlist is expandable, that manager
 * service loads or expands it and the activity swaps it in when the result broadcast arrives;
 * otherwise onCreate builds it at once. Row context menus lead to a track info dialog, ringtone
 * setting behind a write-settings then storage permission chain, sharing and cache requests.
 * Dialog and pending-request state live in fields that onSaveInstanceState writes and onCreate
 * reads back under the same keys.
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
 * The activity is its own click listener for the control buttons. Through the PlaylistAdapter
 * interfaces it also receives row taps (onItemClick) and builds each row's context menu
 * (onCreateTrackMenu). refreshList hands this activity to the adapter as those listeners.
 */
public class Radio136580 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackMenuListener {

    /**
     * Shared by all instances; only isParentReachable uses it, asking whether the "material"
     * parent can be reached.
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();
    private static boolean enabled = true;

    /**
     * Created in onCreate and not replaced afterwards; refreshList attaches the adapter, and
     * several handlers reach the adapter through it to redraw rows after a state change.
     */
    protected RecyclerView recyclerView;
    /**
     * Also the source of the scroll position: savePlaybackState stores its first fully visible row
     * under "listIndex" and refreshList scrolls back to that row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The list the activity shows and sends to the service. It stays null until onCreate builds it
     * or a playlist manager broadcast supplies one, so each use sits behind a null check.
     * onServiceConnected may replace it with the service's own matching instance, so both sides
     * then share one current index.
     */
    private Playlist playlist;
    /**
     * Found in onCreate or later by updatePlayButtons, which makes the play and pause buttons swap
     * visibility.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet chosen; onCreate fills it from AppNames.getDefaultId, and the share actions
     * pass it to AppNames.getName for the fallback "listening to" text.
     */
    int accentColor = -1;
    /**
     * Colour used to tint the control icons and the title and time labels; applyToolbarTheme
     * overwrites this start value when the theme or a toolbar swatch supplies one.
     */
    private int toolbarThemeColor = 0xdfffffff;
    private int toolbarTextColor = 0xdfffffff;
    /**
     * Cached views: onStop nulls trackTitleView and seekBar so they are found again after a
     * restart, and setTrackTitle, resetProgress and setCurrentTimeText look them up lazily.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * Set only by serviceConnection; it can stay non-null after a disconnect, because
     * onServiceDisconnected clears only serviceBound.
     */
    private AudioService audioService;
    /**
     * Used when non-null; most cache actions fall back to a service intent while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * serviceBinding turns true before bindService is called, so onStart does not bind a second
     * time while a connection is pending; onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The visibility the next blinker tick applies to the elapsed-time label, flipped after every
     * tick.
     */
    private boolean blinkVisible = false;
    // Toggles the elapsed-time label on and off while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick applies blinkVisible and then flips it, so successive ticks alternate between
        // visible and invisible; nothing happens until the label has been looked up into
        // timeCurrentView.
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * These three flags gate both the context menu entries added in onCreateTrackMenu and the
     * matching branches of onContextItemSelected, so an entry is neither shown nor acted on while
     * its flag is false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Sharing is on by default; shareMenuVisible separately decides whether the toolbar share item
     * stays in the options menu.
     */
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Pending ringtone request (1 ringtone, 2 notification, 3 alarm) and the row position it
     * applies to. Both are kept across the write-settings screen and the runtime permission
     * prompt. -1 in either means nothing is pending, and each branch that ends a request resets
     * both.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestExtra = -1;
    /**
     * Each receiver field doubles as a registered flag: onStart registers only when it is null,
     * and onStop unregisters and nulls it.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; onStart and onStop use it to register and unregister the three
     * receivers, so it must be set before the first onStart.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Last swatch background colour, painted onto the control bar by onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Non-null only while the refresh item is in the options menu; updateRefreshMenu expands its
     * action view to show progress and stopRefreshAnimation collapses it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Cancelled and dropped in onStop, so a sync does not outlive the visible activity.
     */
    private Radio136580.CacheSyncTask syncTask;
    private CacheLoader cacheStatusTask;
    /**
     * The inflated body of the track info dialog (id 2); onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * These fields hold what the track info dialog shows. showTrackInfo or the tag callback fills
     * them and onPrepareDialog reads them. They are saved and restored with the instance, so the
     * dialog can be rebuilt with the same text and scroll after recreation.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose details are being looked up, and the task doing it. Both are cleared when a
     * result arrives, the lookup fails or the progress dialog is cancelled. pendingTrack is also
     * saved, so a lookup in progress restarts after recreation.
     */
    AudioItem pendingTrack;
    TrackInfoTask pendingTask;
    /**
     * Compared by isNewBadHtml: a live stream whose uri equals this value skips the network lookup
     * and shows empty stream info. Being volatile, a write from another thread is seen here; it is
     * saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must load or
     * expand instead of one built in place.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once the service and playlist are ready; onServiceConnected and
     * refreshList clear it when they act on it.
     */
    private boolean refreshPending;
    /**
     * Set when refresh progress was asked for before the refresh menu item existed, so
     * onCreateOptionsMenu starts it then; saved as "StartProgressWhenActionReady".
     */
    private boolean progressActive;
    /**
     * Whether the options menu keeps the refresh item; saved as "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. onServiceConnected or
     * refreshList consumes it once and resets it, so the track is not restarted later.
     */
    private int autoPlayTrack = -1;
    /**
     * Last text given to setTrackTitle; saved so the title line can be restored before the service
     * reconnects.
     */
    private String statusText;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Re-read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Connection for the bound AudioService. onStart binds it, and so does playTrack when no
     * binding exists; onStop unbinds it.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        // Once connected, the UI is synced first and then the two playlists are reconciled. If the
        // service holds a non-empty playlist that matches this one, the activity adopts the
        // service's instance and gives it to the adapter. If the service has none or an empty one,
        // this playlist is handed over, and a non-matching non-empty one is left alone. Finally a
        // pending auto-play track, or else a pending refresh, starts playing.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; the null checks below cover the case
            // where it yields nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            syncPlaybackUi();
            // Only a pause on this activity's playlist makes the elapsed time blink.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // setAutoStart(false) is applied on both branches before any playTrack
                        // call below.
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
                // An auto-play index wins over a pending refresh; both flags are cleared here so
                // refreshList will not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService. On connect the service first switches to "audio_cache.dat"
     * and then loads "Radio136580_cache.dat", in that order. On disconnect the cache status task
     * reference is dropped as well.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadFile("Radio136580_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheStatusTask = null;
        }
    };
    /**
     * Polls the service once a second while it plays. Each run shows the position and posts itself
     * again with a 1000 ms delay only while isPlaying still holds, so the chain ends by itself on
     * pause or stop. A position of -1 shows "0:00". It posts on the seek bar when one exists and
     * on the time label otherwise.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there; used to defer dialog changes out of dialog preparation and task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen.
     */
    private Toast toast = null;

    /**
     * The share item is kept as an action with an icon when shareMenuVisible is true and removed
     * otherwise. The refresh item is kept only when refreshNeeded, and its reference is stored so
     * progress can be shown in it. Progress asked for before the menu existed (progressActive)
     * starts now, and the base three-argument overload finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive)
                updateRefreshMenu();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle choices change the mode but leave handled false, so they also reach the base class;
     * repeat choices count as handled only when a playlist exists. Refresh saves the list position
     * and playback state, starts a fresh expansion and logs the event. Stop sends the service's
     * stop action as a service intent. Any item left unhandled goes to the base implementation.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio136580");
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent si = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(si);
                }
                handled = true;
                break;
            // Share text prefers the service: its now-playing text, unless it is the no_track
            // placeholder, wrapped in listening_to, then the uri of a remote current item. For
            // example, title "Morning" and a remote uri U give listening_to("Morning") + " " + U.
            // Without a service track, the playlist's current item is described instead, and an
            // empty result falls back to the app name.
            case R.id.share: {
                String msg = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (msg.length() > 0)
                            msg += " ";
                        msg += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    msg = describeTrack(currentItem);
                }
                if (msg.length() == 0)
                    msg = getString(R.string.listening_to,
                            AppNames.getName(this, accentColor));
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
                handled = true;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(item) ? true : false;
        }
        return true;
    }

    /**
     * 50 is the request code requestWriteSettingsPermission uses for the system write-settings
     * screen. On return, if settings are now writable and a ringtone request is pending, the chain
     * moves on to the storage permission step; if not, the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestExtra != -1)
                    requestStoragePermission(permissionRequestCode, permissionRequestExtra);
            } else {
                permissionRequestCode = -1;
                permissionRequestExtra = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dialog 2 is the track info dialog: its view is kept in trackInfoView for onPrepareDialog,
     * and both OK and cancel clear showingTrackInfo so it is not reopened after recreation. Dialog
     * 3 is an indeterminate progress dialog shown during a lookup. Cancelling it cancels the
     * pending task and removes the dialog, so the next showDialog(3) builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return (new AlertDialog.Builder(this))
                        .setCancelable(true)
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
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs each time a managed dialog is shown. For dialog 2 it copies the trackInfo fields into
     * the view; for dialog 3 it starts the lookup for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or missing title shows the track_has_no_title text instead.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, the trackInfoShoutcast block and description each
                    // follow one rule. When the value is null or empty, the heading, separator
                    // line and text are all GONE; otherwise all three are VISIBLE and the text is
                    // set. Each view is looked up and checked for null, so a layout without one of
                    // them still works.
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Scrolling is posted so it runs after the dialog has laid out the new
                            // description; trackInfoScrollY is 0 after a fresh lookup and the
                            // saved offset after recreation.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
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
            // Starts the lookup for pendingTrack each time the progress dialog is shown. Results
            // but a file's tags arrive through showTrackInfo, which swaps this dialog for the info dialog.
            case 3:
                // Copied into a final local because pendingTrack can be cleared while the
                // asynchronous callbacks below still need the item.
                final AudioItem localTrack = pendingTrack;
                if (localTrack != null) {
                    String trackUri = localTrack.uri;
                    // Live streams go to StreamInfoTask2 unless their uri equals lastBadHtml; in
                    // that case empty stream info is shown at once without a network request.
                    if (localTrack.type.isLiveStream()) {
                        if (isNewBadHtml(trackUri)) {
                            pendingTrack = localTrack;
                            StreamInfoTask2.LoadListener listener = new StreamInfoTask2.LoadListener() {
                                @Override
                                public void onLoaded(final StreamInfo info) {
                                    showTrackInfo(localTrack, info);
                                }
                            };
                            StreamInfoTask2 streamTask = new StreamInfoTask2(listener);
                            pendingTask = streamTask;
                            streamTask.execute(new String[]{trackUri});
                        } else {
                            showTrackInfo(localTrack, StreamInfo.empty());
                        }
                    } else {
                        pendingTrack = localTrack;
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                // A null result still closes the progress dialog through
                                // showTrackInfo, with an empty info object.
                                if (info == null) {
                                    showTrackInfo(localTrack, StreamInfo.empty());
                                    return;
                                }
                                // The file's tags fill artist, album and year.
                                pendingTask = null;
                                pendingTrack = null;
                                removeDialog(3);
                                trackInfoTitle = localTrack.title;
                                trackInfoShoutcast = "";
                                trackInfoArtist = info.artist;
                                trackInfoAlbum = info.album;
                                trackInfoYear = info.year;
                                trackInfoDescription = localTrack.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        // Assets are opened relative to the playlist folder when one is set:
                        // folder "radio" and uri "a.mp3" open "radio/a.mp3". With no folder, the
                        // uri is used as the asset path.
                        if (localTrack.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            pendingTask = assetTask;
                            try {
                                String fileName = trackUri;
                                String folderName = playlist != null ? playlist.folder : null;
                                if (folderName != null && !"".equals(folderName))
                                    fileName = folderName + "/" + fileName;
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(localTrack, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Tracks that are neither live streams nor assets are read by
                            // StreamInfoTask from their uri, with the same tag callback.
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            pendingTask = streamTask;
                            streamTask.execute(new String[]{trackUri});
                        }
                    }
                } else {
                    // With no track to look up, the progress dialog is removed on a later pass of
                    // the main loop instead of from inside its own preparation.
                    if (handler != null) {
                        handler.post(new Runnable() {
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
     * Supplies audio_main as the content layout for the base activity.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Each time the activity leaves the foreground, the list position and playback state are
     * stored so refreshList can scroll back later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * When the playlist is expandable, returning to the activity refreshes ads and follows the
     * manager's saved status. EXPANDED starts a new expansion, and SAVED reloads the saved file
     * with a maximum age of 86,400,000 ms (24 hours). Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio136580_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * The service is bound only if no binding exists or is pending, and the start intent carries
     * the stream player type. Each receiver is created and registered only when its field is null.
     * onStop nulls those fields, so a start after a stop registers them again without duplicates.
     * The closing syncPlaybackUi updates the controls if a connected service is already playing
     * this playlist.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent si = new Intent("com.mivorio.dev288282.app408032.audio.action.START", null, this, AudioService.class);
            si.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
            bindService(si, serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev288282.app408032.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app408032.Radio136580.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio136580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio136580.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio136580.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio136580.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        syncPlaybackUi();
    }

    /**
     * Tear-down mirrors onStart. An expandable playlist is saved unless the manager is already
     * saving or expanding it; the cache sync is cancelled, blinking stops, the service is unbound
     * and all three receivers are unregistered and cleared. Pending progress polling is removed,
     * and the cached title and seek bar views are dropped so they are looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio136580_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        stopBlinking();
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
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
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
     * Parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    /**
     * The empty body means the base activity's reaction to the user leaving is not run for this
     * screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * After the base class, the banner is loaded into contentAdLayout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio136580_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Builds the controls and list and restores saved dialog and menu state. It then obtains the
     * playlist in one of three ways: ask the manager to load it, build it directly from resource
     * arrays, or, when the manager is already busy, wait for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio136580_activity_title);
        // The controls layout is inflated into the music_controls stub; passing -1 as the inflated
        // id keeps the id from the layout, and the stub is hidden if inflation gives no view.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(-1);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only when not already known and are wired to onClick; missing
        // buttons are skipped.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1)
            accentColor = AppNames.getDefaultId(this);
        boolean newTrackInfoDescription = false;
        // showingTrackInfo, a pending lookup track and the dialog texts come back from the saved
        // state. newTrackInfoDescription becomes true when the info dialog was open or a lookup
        // was in progress. It switches the maximum age passed to loadPlaylist below from
        // 86,400,000 ms to 0.
        if (savedInstanceState != null) {
            newTrackInfoDescription = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = newTrackInfoDescription;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
                newTrackInfoDescription = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown right away, so the line is not blank until the service
            // reconnects.
            if (statusText != null)
                setTrackTitle(statusText);
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The auto-play index is read only on a fresh start, so recreation after a rotation does
        // not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;
        // When the manager is idle, an expandable playlist is loaded from its saved file;
        // otherwise it is built now from the four resource arrays and shown. When the manager is
        // already loading or expanding, the result arrives as a broadcast. In that case only the
        // menu flags are derived (on a fresh start), and progress is shown if an expansion is
        // running.
        if (!Radio136580_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio136580_track_types,
                    R.array.Radio136580_track_files
            );
            if (playlistExpandable) {
                refreshNeeded = true;
                // Worked values: with the info dialog open or a lookup pending the maximum age is
                // 0; otherwise it is 86,400,000 ms, which is 24 hours.
                long ms = showingTrackInfo || newTrackInfoDescription ? 0 : 86400000L;
                loadPlaylist(ms);
            } else {
                // Nothing in this call has set playlist or audioService yet, so getPlaylistMode
                // yields SEQUENTIAL here; repeat always starts OFF.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio136580/radio_playlist_408032_288282_136580";
                builder = builder.withResources(this,
                        R.array.Radio136580_track_files,
                        R.array.Radio136580_track_titles,
                        R.array.Radio136580_track_descriptions,
                        R.array.Radio136580_track_types
                );
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio136580_track_types,
                        R.array.Radio136580_track_files
                );
                refreshNeeded = playlistExpandable;
            }
            if (Radio136580_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Only the rotation is kept; the display is read once here.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();
        // -1 asks applyToolbarTheme to take the text colour from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * A background of -1 means the swatch has no colour, and the control bar keeps its own; the
     * text colour is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(textColor);
    }

    /**
     * The parameter toolbarTextColor shadows the field, so the field is written through
     * this.toolbarTextColor. With -1, the colour comes from the toolbar theme's text colour when
     * the theme attribute resolves; otherwise toolbarThemeColor keeps its previous value. Any
     * other value is used as given. The field then takes the theme's accent colour, with
     * toolbarThemeColor as fallback. Icons are tinted with SRC_IN, which keeps each icon's shape
     * and replaces its colours.
     */
    private void applyToolbarTheme(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            int resid = ThemeUtils.getThemeResId(
                    this, R.attr.toolbar_theme);
            if (resid != 0) {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resid));
                toolbarThemeColor = toolbarTextColor;
            }
        } else {
            toolbarThemeColor = toolbarTextColor;
        }
        this.toolbarTextColor = toolbarThemeColor;
        int resid = ThemeUtils.getThemeResId(this,
                R.attr.toolbar_theme);
        if (resid != 0) {
            this.toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resid), toolbarThemeColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null)
            playImage.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null)
            pauseImage.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(toolbarThemeColor);
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(toolbarThemeColor);
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null)
            stopImage.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Keys here must match the reads in onCreate. The scroll offset is taken live from the
     * dialog's scroll view only while the info dialog is showing; otherwise it is not written and
     * onCreate falls back to 0. pendingTrack is written only when a lookup is in progress.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * The label is looked up on first use; if the layout has none, the text is dropped.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * statusText is recorded even when no title view exists, so the text survives instance saving.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Play gives the service this playlist and starts it at the playlist's current index, or 0
     * with no playlist. Previous and next go to the service when it is playing this playlist.
     * Otherwise they only move the local cursor and redraw the rows, with a toast when there is no
     * playlist. Shuffle toggles sequential and shuffle, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        Intent si = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());

                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        si.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", trackIndex);
                        si.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
                        startService(si);

                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio136580");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent si = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(si);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent si = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(si);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent si = new Intent(audioService.getPreviousAction(), null, this,
                                audioService.getClass());
                        startService(si);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            // With the service not on this list, only the local cursor moves, and
                            // the redraw marks the new current row.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent si = new Intent(audioService.getNextAction(), null, this,
                                audioService.getClass());
                        startService(si);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceMode.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode mode = getPlaylistMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    // A missing playlist or repeat mode counts as OFF, so the first tap selects
                    // ONE_TRACK.
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * The first fully visible row is stored; -1, meaning no row is fully visible, is stored as 0.
     * With a playlist, its playback state name and current index are stored as well.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;
            // getPreferences(0) opens this activity's private preferences; refreshList reads
            // "listIndex" back from the same file, and commit writes synchronously before the
            // caller returns.
            SharedPreferences prefs = getPreferences(0);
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
     * Negative positions are ignored; others start the row's track through playTrack and log a
     * play event.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio136580");
    }

    /**
     * Each entry's group id names the action, and its item id carries the row position for
     * onContextItemSelected to read back. Group 6 is track info (only for a non-null item), 1
     * ringtone (only with telephony), 2 notification sound, 3 alarm sound and 4 share. An invalid
     * position yields an empty menu.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony())
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            if (shareAllowed) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the row position and the group id the action; id -1 goes to the base class.
     * Groups 1 to 3 start the ringtone chain only when their allowed flag is set. They ask for
     * write-settings access first when settings are not writable, and otherwise go straight to the
     * storage permission step; the group number travels on as permissionRequestCode.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemPosition = menuItem.getItemId();
        if (itemPosition == -1)
            return super.onContextItemSelected(menuItem);
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings())
                        requestStoragePermission(1, itemPosition);
                    else
                        requestWriteSettingsPermission(1, itemPosition);
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings())
                        requestStoragePermission(2, itemPosition);
                    else
                        requestWriteSettingsPermission(2, itemPosition);
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings())
                        requestStoragePermission(3, itemPosition);
                    else
                        requestWriteSettingsPermission(3, itemPosition);
                }
                break;
            // The row's description is sent as plain text with ACTION_SEND; a missing item or
            // playlist only shows a toast.
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemPosition);
                        if (item != null) {
                            String msg = describeTrack(item);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, AppNames.getName(this, accentColor));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Download then play: a PLAY intent for AudioService is wrapped in a PendingIntent and
            // handed to the cache as the autoplay intent. It carries the track index, playlist id,
            // manager action prefix, title and a pending intent that reloads
            // "Radio136580_playlist.json". A bound cache service queues it directly; otherwise the
            // same request goes out as a DOWNLOAD service intent. Live streams and
            // non-downloadable items are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemPosition);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from IdGenerator.next(). The system
                        // matches PendingIntents by intent and request code but not extras, so
                        // with flags 0 a reused code would return an earlier one still holding its
                        // old track index.
                        int pendingRequestId = IdGenerator.next();
                        Playlist savedPlaylist = playlist;
                        String title = item.title;
                        Intent si = new Intent("com.mivorio.dev288282.app408032.audio.action.PLAY", null, this, AudioService.class);
                        si.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", itemPosition);
                        si.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
                        if (savedPlaylist != null) {
                            si.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_ID", savedPlaylist.id);
                        }
                        si.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_MANAGER_PREFIX", Radio136580_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            si.putExtra("com.mivorio.dev288282.app408032.extra.TITLE", title);
                        }
                        // Pending intent for reloading the saved playlist file, also given its own
                        // request code.
                        Intent savedPlaylistIntent = Radio136580_PlaylistManager.buildLoadIntent(this, "Radio136580_playlist.json");
                        si.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), savedPlaylistIntent, 0));
                        PendingIntent resumePendingIntent = PendingIntent.getService(this, pendingRequestId, si, 0);
                        if (resumePendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(item.uri, false, true, resumePendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI",
                                        item.uri);
                                downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY_INTENT", resumePendingIntent);
                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio136580");
                    }
                }
                break;
            // Download only, with AUTOPLAY false when the request goes out as an intent.
            case 12: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemPosition);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI",
                                    item.uri);
                            downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            // Cancelling is only done through the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem item = playlist.getItem(itemPosition);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemPosition);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio136580");
                break;
            // Pause (16) and stop (17) act only when the row is the current track of the playlist
            // the service holds, so a row for another track or list cannot pause or stop unrelated
            // playback.
            case 16:
                if (audioService != null
                        && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemPosition)) {
                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    audioService.setAutoStart(false);
                    Intent si = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(si);
                }
                break;
            case 17:
                if (audioService != null
                        && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemPosition)) {
                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    audioService.setAutoStart(false);
                    Intent si = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(si);
                }
                break;
            // Resets the stored progress of the row's uri to 0, stopping playback first when the
            // row is the service's current track. The rows are redrawn when playback was stopped
            // or the progress reset. Neither happens without a bound cache service unless the row
            // is the current track.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean playThis = false;
                    boolean reset = false;
                    if (playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemPosition)) {
                        playThis = true;
                    }
                    if (playThis) {
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        audioService.setAutoStart(false);
                        // Stopped directly through the bound service object rather than by a stop
                        // intent.
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                            audioCacheService.setProgress2(playlist.getUri(itemPosition), 0);
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(itemPosition), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the row's cached file through the bound cache service, or through a DELETE
            // service intent when none is bound.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemPosition);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(item.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI",
                                    item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // The row becomes pendingTrack and dialog 3 is shown; its onPrepareDialog starts the
            // lookup.
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemPosition);
                    if (item != null) {
                        item.type.isLiveStream();
                        pendingTrack = item;
                        showDialog(3);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * The mode goes to both this playlist and the service's playlist, which can be separate
     * objects. It is stored as "PLAYLIST_MODE" in the shared AudioActivity preferences, and a null
     * or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist audioServicePlaylist = audioService != null ? audioService
                .getPlaylist() : null;
        if (audioServicePlaylist != null)
            audioServicePlaylist.shuffleMode = mode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Like setShuffleMode, but the service takes the mode through setRepeatMode and it is stored
     * as "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences prefs = getPrefs();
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
     * Precedence: this playlist's mode, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Empty messages are ignored; the single toast is created on first use and then only has its
     * text replaced.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * False whenever the service is not connected or no playlist exists; otherwise
     * Playlist.matches decides.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * A named, private preferences file shared with any code that opens the same name, unlike
     * getPreferences, which belongs to this activity alone.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev288282.app408032.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Pause shows only when the service is playing this playlist; in every other case play shows.
     * For example, with the service playing a different playlist, isPlaying is true but play stays
     * visible.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean playingThisPlaylist = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Second step of the ringtone chain; the request is recorded first so the prompt callbacks and
     * onRequestPermissionsResult can find it. Without WRITE_EXTERNAL_STORAGE, the permission is
     * requested, after a confirm dialog when the system advises a rationale; declining or
     * cancelling drops the request. With it, request codes 1, 2 and 3 map to ringtone types 1, 2
     * and 4, and the request is cleared.
     */
    private void requestStoragePermission(final int requestCode, final int extra) {
        permissionRequestCode = requestCode;
        permissionRequestExtra = extra;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio136580.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode
                                        );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionRequestExtra = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                permissionRequestCode = -1;
                                permissionRequestExtra = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsRingtone(extra, 1);
                    break;
                case 2:
                    setAsRingtone(extra, 2);
                    break;
                case 3:
                    setAsRingtone(extra, 4);
                    break;
            }
            permissionRequestCode = -1;
            permissionRequestExtra = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog dialog = (new AlertDialog.Builder(this))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        dialog.show();
    }

    /**
     * Request codes 1 to 3 map to types 1, 2 and 4 as in requestStoragePermission and use the
     * stored row position; the pending request is cleared on every path, including denial and
     * other codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestExtra, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestExtra, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestExtra, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestCode = -1;
        permissionRequestExtra = -1;
    }

    /**
     * Before Android M there is no runtime write-settings grant, so settings count as writable.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        else
            canWrite = true;
        return canWrite;
    }

    /**
     * First step of the ringtone chain: after confirmation it opens the system write-settings
     * screen for this package with request code 50, and onActivityResult continues from there.
     * Declining or cancelling drops the request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int extra) {
        permissionRequestCode = requestCode;
        permissionRequestExtra = extra;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings
                                        .ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev288282.app408032"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionRequestExtra = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        permissionRequestExtra = -1;
                    }
                });
    }

    /**
     * Only PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager counts as present.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony = true;
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            hasTelephony = false;
        return hasTelephony;
    }

    /**
     * Checks run in order: external storage must be "mounted", a playlist must exist, the position
     * must be valid and the item must not be a live stream. A type 1 (ringtone) request also needs
     * telephony. Each failure shows its own toast. On success SetRingtoneService receives the
     * item, the playlist folder and the type, and reports through the broadcasts
     * SetRingtoneReceiver listens for.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        boolean mounted = "mounted".equals(Environment.getExternalStorageState());
        if (mounted) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Acts only when the service is playing this playlist. The title is refetched only while
     * trackTitleView is null, as after onStop or playTrack drops it. While playing, any pending
     * progressRunnable is removed before one is posted, so only one polling chain runs. The
     * buttons follow isPlaying.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int pos = audioService.getPosition();
                // -1 means the service has no position and shows as "0:00".
                String posString = pos != -1 ? TimeFormatter.format(pos) : "0:00";
                setCurrentTimeText(posString);
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressRunnable);
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * The label is made visible again so a stop never leaves it hidden mid-blink; nothing happens
     * before the label has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Sets the bar to 0 and the label to "0:00", looking the bar up if onStop dropped it.
     */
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
     * False unless the cache service is bound and the name is non-empty; otherwise the cached path
     * is checked on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    // Keeps the current track position when the service is already playing the newly loaded playlist.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                // If the service's playlist matches playlist, the index search is skipped; if it
                // matches neither playlist nor newPlaylist, nothing changes.
                if (!audioServicePlaylist.matches((Object) playlist)) {
                    if (!audioServicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int trackIndex = audioServicePlaylist.getCurrentIndex();
                    // The service's own index is kept when its item still equals the service's
                    // current item. Otherwise the current item is searched in newPlaylist, first
                    // by item and then by uri. For example, if the item at index 3 differs after a
                    // reload, the track is found by uri at its new position. An index that is
                    // still -1 or out of range leaves newPlaylist's index unchanged.
                    if (trackIndex == -1
                            || !AudioItem.areSame(audioServicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem audioServiceItem = audioService.getCurrentItem();
                        if (audioServiceItem != null) {
                            trackIndex = newPlaylist.indexOf(audioServiceItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(audioServiceItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's playback state is copied so savePlaybackState stores what the
                // service reports.
                newPlaylist.playbackState = audioService.getState();
            }
            // newPlaylist goes to the service whenever the service is connected, even when it held
            // no playlist, unless the early return above was taken.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
        }
    }

    /**
     * The manager first receives a playlist with the path, source, shuffle mode, repeat OFF and
     * owner set. Then comes an EXPAND request carrying the four resource array ids, the file name
     * and a request to save afterwards. Refresh progress starts now and stops on PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio136580.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio136580_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio136580/radio_playlist_408032_288282_136580";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio136580_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio136580_track_files);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio136580_track_titles);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio136580_track_descriptions);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio136580_track_types);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME",
                "Radio136580_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshMenu();
    }

    /**
     * The manager answers PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the receiver expands the
     * playlist on the latter.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio136580.PlaylistManager.action.LOAD",
                null, this, Radio136580_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME",
                "Radio136580_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * The intent carries only the file name; the playlist itself is handed over through
     * setCurrentPlaylist before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio136580.PlaylistManager.action.SAVE",
                null, this, Radio136580_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME",
                "Radio136580_playlist.json");
        Radio136580_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Maps ringtone types 1, 2 and 4 to display names; any other value throws
     * IllegalArgumentException. setAsRingtone is only called with these three values here.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Worked example: a local file with title "News", artist "X" and album "Y" gives
     * listening_to("News (X, Y)"); a remote item also gets " " plus its uri appended. An item with
     * no title is described by its uri alone. The result is always wrapped in the listening_to
     * string.
     */
    private String describeTrack(AudioItem item) {
        String itemDescription = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                title = item.uri;
                if (title != null && title.length() > 0)
                    itemDescription = item.uri;
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    String attributes = title + " (";
                    if (haveArtist) {
                        attributes += artist;
                        if (haveAlbum) {
                            attributes += ", " + album;
                        }
                        if (haveYear)
                            attributes += ", " + year;
                    } else if (haveAlbum) {
                        attributes += album;
                        if (haveYear)
                            attributes += ", " + year;
                    } else if (haveYear) {
                        attributes += year;
                    }
                    attributes += ")";
                    title = attributes;
                }
                if (item.isRemote()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                itemDescription = title;
            }
        }
        return getString(R.string.listening_to, itemDescription);
    }

    /**
     * The local index is set first so the list and the service agree on the current track. The
     * item is fetched through the adapter at that position, and nothing is sent without it or
     * without a service. The play intent also binds when no binding exists; once bound, the UI is
     * synced at once. trackTitleView is dropped so syncPlaybackUi fetches the new title.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
            audioService.setAutoStart(false);
            Intent si = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            si.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", position);
            startService(si);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(si, serviceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    /**
     * On the first call the adapter is created, with this activity as click and menu listener;
     * later calls only give it the new playlist. The saved row is then scrolled to. A pending
     * auto-play index, or else a pending refresh, starts playback only when the service is stopped
     * or paused on another playlist. The auto-play index is cleared either way.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_radio136580);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayTrack >= 0) {
            boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
            // Example: paused on this playlist means no restart, so the user's paused position is
            // kept; stopped, or paused on another list, calls playTrack.
            if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (refreshPending) {
            boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                playTrack(0);
            }
        } else {
            return;
        }
        refreshPending = false;
    }

    /**
     * Every broadcast is ignored unless the service is playing this playlist, so playback from
     * another screen never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
            if ("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.STATE");
                intent.getIntExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlaybackState constant, since
                // valueOf throws for any other string.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                // Preparing shows the new title and the pause button and zeroes progress; Playing
                // resyncs, which restarts polling. Paused shows play and starts blinking. Stopped
                // zeroes progress and blanks the title unless it shows the no_track text. Rows are
                // redrawn after each state.
                switch (state) {
                    case Preparing: {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;
                    case Playing:
                        syncPlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra is in milliseconds and defaults to 0.
                    int audioDurationMilliseconds = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(audioDurationMilliseconds);
                    setCurrentTimeText(TimeFormatter.format(audioDurationMilliseconds));
                } else {
                    int audioDurationMilliseconds = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(audioDurationMilliseconds));
                }
            } else if ("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.NOW_PLAYING_TEXT");
                // An empty title shows the no_track text. While the service is stopped, a
                // non-empty title is blanked unless the line already shows no_track.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev288282.app408032.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title line; a missing message leaves it as
                // it is.
                String msg = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk, the network state and the
     * service's playback, off the main thread. If any record changed, the rows are redrawn
     * afterwards. Cancellation is checked before each item.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Read by doInBackground without a check, so it must be assigned before execute.
         */
        Radio136580 activity;

        @Override
        protected Boolean doInBackground(Void... args) {
            Playlist currentPlaylist = activity.playlist;
            boolean dataChanged = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean connected = NetworkState.isConnected();
                boolean wifi = NetworkState.isWifi();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, a placeholder item stands in, and
                    // the per-item playback updates further down are skipped because
                    // playingThisPlaylist is false.
                    AudioItem playingItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean playingThis = item.isSameAs(playingItem);
                            if (activity.audioCacheService.isTracked(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                // A downloaded record is marked not downloaded when the device is
                                // offline or its file is missing. A record in DOWNLOADED state
                                // gains the downloaded flag when online with the file present, and
                                // falls back to NONE otherwise. For example, being offline with
                                // the file on disk still clears the flag.
                                if (cacheItem.downloaded) {
                                    if (!(connected && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(key, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (connected && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(key, true);
                                    } else {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // On Wi-Fi, queued items that can be downloaded and are not live
                                // streams start downloading; a PLAYING or STREAMING record that is
                                // not the service's current track of this playlist becomes
                                // STOPPED.
                                if (wifi && cacheState == CacheItem.CacheState.QUEUED) {
                                    boolean canStream = item.isDownloadable() && !item.type.isLiveStream();
                                    if (canStream) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!playingThisPlaylist || !playingThis) {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }
                            // The current track of this playlist is marked STREAMING or PLAYING
                            // while it plays and PAUSED while paused.
                            if (playingThisPlaylist && playingThis) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                    dataChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.audioCacheService.isTracked(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                if (cacheItem.downloaded) {
                                    if (!(connected && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(key, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (connected && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(key, true);
                                    } else {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(dataChanged);
        }

        @Override
        protected void onPostExecute(Boolean modified) {
            // Rows are redrawn only for an uncancelled run that changed something, and only while
            // the list exists.
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Receives playlist manager results and swaps the new playlist into the activity and, where
     * the service already follows this list, into the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev288282.app408032.Radio136580.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean setService = false;
                // Decided before playlist is replaced, so the match is against the list the
                // service may already hold: the service takes the new one only if it has none or
                // has the old one.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    setService = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the replacement, so the new playlist keeps the previous shuffle
                // mode; repeat always resets to OFF.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio136580_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order: sync the current track with the service, redraw, write the list back
                    // to its file, give it to the service, then refresh the controls and blinking.
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (setService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    }
                    syncPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev288282.app408032.Radio136580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is expanded from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev288282.app408032.Radio136580.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same swap as for a loaded playlist, without saving here, since
                // expandPlaylist asked the manager to save after expanding; refresh progress ends
                // either way.
                boolean setService = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    setService = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio136580_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    if (setService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev288282.app408032.Radio136580.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev288282.app408032.Radio136580.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error ends refresh progress; saving and loading errors are
                // ignored.
                String stateString = intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS");
                if (stateString != null) {
                    // The STATUS extra must be a PlaylistStatus constant name, as valueOf throws
                    // for any other string; a missing extra is skipped.
                    PlaylistStatus status = PlaylistStatus.valueOf(stateString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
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
     * With the refresh item present, its action view is expanded to show progress and
     * progressActive becomes false. Without it, progressActive becomes true, so
     * onCreateOptionsMenu starts progress once the item exists. When called from onCreate, before
     * the menu is built, it therefore only sets the flag.
     */
    private void updateRefreshMenu() {
        boolean see = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            see = true;
        }
        progressActive = see;
    }

    /**
     * Clears the flag whether or not the item exists, so a later menu build does not restart
     * progress.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml. For example, with lastBadHtml
     * null any non-null uri gives true, and a null uri always gives false.
     */
    private boolean isNewBadHtml(String lastUriUsed) {
        boolean result = false;
        if (lastUriUsed != null) {
            if (!lastUriUsed.equals(lastBadHtml))
                result = true;
        }
        return result;
    }

    /**
     * Pending lookup state is cleared at once; the dialog swap is posted to the main thread, so it
     * runs after the current callback returns.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Data counts only when info is neither null nor the StreamInfo.empty()
                    // instance, compared by identity. The song title is added after a blank line,
                    // so "Station" with song "Tune" becomes "Station", two line separators, then
                    // "Tune". The status block lists online or offline (non-zero status is
                    // online), listeners, peak, maximum and bitrate, one per line.
                    if (info != null && info != StreamInfo.empty()) {
                        String crlf = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + crlf + crlf + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = getString(info.status != 0 ?
                                R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + crlf
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + crlf
                                + getString(R.string.metadata_peak_listeners,
                                info.peakListeners) + crlf
                                + getString(R.string.metadata_max_listeners,
                                info.maxListeners) + crlf
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream info carries no tags, so artist, album and year are emptied and their
                    // sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }
}
