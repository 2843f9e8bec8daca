/*
 * Activity screen that lists a playlist of radio streams and audio tracks in a RecyclerView and
 * drives playback through a bound AudioService, sending it play, pause, stop, previous and next
 * intents. When the track resource arrays need expanding, a Radio136578_PlaylistManager service
 * loads, expands and saves a JSON playlist file and reports back through local broadcasts handled
 * by PlaylistManagerReceiver; otherwise the playlist is built directly from the arrays in
 * onCreate. onStart binds the audio service and registers three local receivers, and onStop saves
 * the playlist, unbinds and unregisters them again. Per-track context menus lead to ringtone
 * setting (gated by write-settings and storage permission), sharing, cache downloads and a
 * track-info dialog filled by background metadata tasks.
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
 * Displays a list of audio files in the current folder.
 * When an audio file is clicked, plays it.
 */
public class Radio136578 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackMenuListener {

    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the "material"
     * parent is reachable.
     */
    private static MivorioActivity.CompatChecker compatChecker = new MivorioActivity.CompatChecker();
    
    /**
     * -1 means no app name has been chosen yet; onCreate fills it from AppNames.getDefaultId, and
     * the share actions use it to build the fallback "listening to" text.
     */
    int appNameId = -1;
    /**
     * Color taken from the toolbar swatch in onToolbarSwatchReady and painted behind the music
     * controls.
     */
    private int toolbarColor;

    /**
     * Sound-setting request held while a permission dialog or the system settings screen is open:
     * 1, 2 and 3 map to ringtone, notification and alarm in requestSetSound and
     * onRequestPermissionsResult, and -1 means nothing is pending.
     */
    private int pendingType = -1;
    /**
     * Playlist position of the track whose sound is being set, paired with pendingType; both are
     * reset to -1 together on every completion or cancel path.
     */
    private int pendingIndex = -1;

    /**
     * Last text written to the track title view; saved in instance state so it is redrawn after
     * recreation, and compared with the no_track string when playback stops.
     */
    private String statusText;

    private static boolean enabled = true;

    /**
     * Playlist shown by the adapter. It can be replaced by the service's own instance when the two
     * match, or by the manager's playlist when a load or expand broadcast arrives.
     */
    private Playlist playlist;
    /**
     * True when the track arrays must be expanded by the playlist manager; it picks the loading
     * path in onCreate and gates the reload in onRestart and the file save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played once the service and the playlist are both available; every path
     * in this class that acts on it clears it afterwards.
     */
    private boolean playFirstPending;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private Sync syncTask;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    
    /**
     * Local broadcast manager obtained in onCreate; all three receivers are registered and
     * unregistered through it, so it must exist before onStart runs.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Receives state, position, now-playing text and error broadcasts from the audio service;
     * non-null exactly while registered between onStart and onStop.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Receives the outcome broadcasts of SetRingtoneService; registered in onStart and
     * unregistered in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Receives load, expand, save and error broadcasts from the playlist manager; registered in
     * onStart and unregistered in onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * List of tracks; onCreate looks it up and assumes it exists, since later code dereferences it
     * without a null check.
     */
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Overwritten in onStart from PodcastPreferences, so this initial value holds only until the
     * first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * ARGB white at alpha 0xdf (223 of 255, about 87 percent opaque); replaced by the theme or
     * swatch color in applyToolbarColors.
     */
    private int textColor = 0xdfffffff;
    /**
     * Starts equal to textColor and is recomputed in applyToolbarColors as the toolbar theme's
     * accent color.
     */
    private int controlColor = 0xdfffffff;

    /**
     * Refresh menu item, kept only while the menu shows it; startRefreshSpinner and
     * stopRefreshSpinner expand and collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Despite the name, true means a spinner has been requested but the menu item did not exist
     * yet; onCreateOptionsMenu starts the spinner when it sees this flag.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh item stays in the options menu; set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefresh;

    /** Track to play once the service is ready, or -1. */
    private int autoPlayTrack = -1;
    /**
     * Set by the service connection callbacks and cleared in onStop; decides whether playTrack
     * must bind and whether onStop must unbind.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so onStart does not bind a second time while a bind is
     * still pending; onStop clears it with serviceBound.
     */
    private boolean bindRequested = false;

    /**
     * The control views below are looked up lazily and cached; onStop sets trackTitle and seekBar
     * back to null so they are found again after the next start.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitle;
    private TextView timeCurrent;

    /**
     * Content view of the track-info dialog, inflated in onCreateDialog and filled in
     * onPrepareDialog from the trackInfo fields below.
     */
    private View trackInfoView;
    /**
     * True while the track-info dialog should be shown; the dialog's OK and cancel clear it, and
     * it is saved and restored across recreation.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo strings are the dialog's contents; they are written by the metadata callbacks
     * and by showTrackInfo, and all of them are saved in instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view, saved in onSaveInstanceState and reapplied in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Track whose metadata is being fetched; non-null only while a fetch is pending, and saved as
     * a parcelable so a recreated activity knows a fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream whose metadata fetch returned the empty StreamInfo; volatile
     * because it is written from the fetch callback and read on the main thread.
     */
    volatile String lastBadHtml;

    /**
     * A single Toast reused by showToast, so a new message replaces the visible one instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * These flags decide which context menu entries onCreateTrackMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * Service instance obtained from the binder; it stays set after a disconnect and is cleared
     * only in onDestroy.
     */
    private AudioService audioService;
    /**
     * Connection shared by the bind in onStart and the one in playTrack, so whichever happens
     * first delivers the service here.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName objectName, IBinder service) {
            // The binder carries a reference to the service; get() can return null, which is why
            // every use below checks audioService.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Draws the current title and time before any playlist reconciliation so the controls
            // reflect the service at once.
            updateNowPlaying();
            if (audioService != null) {
                // If the service is paused on this playlist, the time label starts blinking just
                // as a Paused broadcast would make it.
                if (isPlayingThisPlaylist()) {
                    AudioService.PlaybackState st = audioService.getState();
                    if (st == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // An idle service with no tracks is given this screen's playlist, in stream
                    // mode and without starting playback.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        audioService.setAutoStart(false);
                    } else {
                        // When the service already holds an equal playlist, the screen adopts the
                        // service's instance so both share current index and state, and the
                        // adapter is pointed at it.
                        if (playlist.matches(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                            audioService.setAutoStart(false);
                            PlaylistAdapter adapter =
                                    (PlaylistAdapter) recycler.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    // A track requested by the launching intent takes precedence over playing the
                    // first track, and both requests are cleared once one has been acted on.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        playFirstPending = false;
                    } else if (playFirstPending) {
                        playTrack(0);
                        playFirstPending = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName objectName) {
            // Only the bound flag is reset; audioService keeps its last value until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * Builds the share text for one track: the title, then album, artist and year in parentheses
     * in that order, each joined by ", " only when present. For title "Song", album "Hits", no
     * artist and year "1999" the inner text is "Song (Hits, 1999)". A remote track gets a space
     * and its URI appended. With no title the URI alone is used, and a null track gives an empty
     * title. The result is always wrapped in the listening_to string.
     */
    private String nowPlayingText(AudioItem track) {
        String title = "";
        if (track != null) {
            String name = track.title;
            if (name != null && name.length() > 0) {
                title = name;
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    StringBuilder sb = new StringBuilder(title);
                    sb.append(" (");
                    if (hasAlbum) {
                        sb.append(album);
                        if (hasArtist) {
                            sb.append(", ").append(artist);
                        }
                        if (hasYear) {
                            sb.append(", ").append(year);
                        }
                    } else if (hasArtist) {
                        sb.append(artist);
                        if (hasYear) {
                            sb.append(", ").append(year);
                        }
                    } else if (hasYear) {
                        sb.append(year);
                    }
                    sb.append(')');
                    title = sb.toString();
                }
                if (track.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += track.uri;
                }
            } else {
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    title = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Sets one of the three sounds for a track, asking for storage write permission first when it
     * is missing. The type and index are stored before asking so the permission callback can
     * finish the job; without a rationale the system prompt is shown directly, using the request
     * type as request code.
     */
    private void requestSetSound(int requestType, int index) {
        // save the index until we have write access
        this.pendingType = requestType;
        this.pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is pendingType, so onRequestPermissionsResult
                                // receives 1, 2 or 3 and picks the matching sound type.
                                ActivityCompat.requestPermissions(Radio136578.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            }
                            // The negative button shares this listener, so any button other than
                            // positive drops the pending request.
                            default: {
                                // "cancel"
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            // Permission is already held: 1 sets the ringtone, 2 the notification sound and 3 the
            // alarm; other values do nothing, and the pending request is cleared either way.
            switch (requestType) {
                case 1: {
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            this.pendingType = -1;
            this.pendingIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing the age limit in
     * milliseconds (onCreate passes 86,400,000 for 24 hours, or 0 when track info is shown or
     * being fetched). The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter triggers refreshPlaylist.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio136578.PlaylistManager.action.LOAD", null, Radio136578.this, Radio136578_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio136578_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows the info dialog for a live stream or as the fallback for a track. The task and pending
     * item are cleared first so instance state no longer records a fetch, and the UI work is
     * posted to the handler because callers may run off the main thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dismisses the progress dialog before the info dialog, whose contents
                    // onPrepareDialog reads from the fields set below.
                    removeDialog(3);
                    // StreamInfo.empty() is compared by identity, so it acts as one shared no-data
                    // value. With no data only the track title is shown and the stream section is
                    // blanked.
                    if (info == null || info == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // A current song title is appended after two line separators, e.g.
                        // "Station" followed by a blank line and then "Artist - Song".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder sb = new StringBuilder();
                        // A non-zero status shows as online; the listener counts and bitrate
                        // follow, one per line, with no separator after the last line.
                        sb.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator);
                        sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(lineSeparator);
                        sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator);
                        sb.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator);
                        sb.append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = sb.toString();
                    }
                    // Stream metadata has no artist, album or year, so those sections are emptied
                    // and hidden by onPrepareDialog.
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

    /**
     * Applies the order to both the screen's playlist and the service's, since they can be
     * separate instances, then saves its enum name under PLAYLIST_MODE with a synchronous commit.
     * Menu callers pass null text and so get no toast; the shuffle indicator passes a message.
     */
    private void setPlayOrder(Playlist.ShuffleMode order, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = order;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = order;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", order.name());
                ed.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Same pattern as setPlayOrder, except the service is updated through setRepeatMode rather
     * than a field, and the mode name is saved under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back or outside taps.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when the service is playing this
     * screen's playlist, so playback of another playlist leaves play visible.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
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

    /**
     * True when the URI is non-null and differs from the last stream URI whose fetch returned no
     * metadata; onPrepareDialog uses it to skip fetching that same page again.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Requires the cache service to be bound and a non-empty name, then checks whether the file at
     * the cache service's path for that name exists on disk.
     */
    private boolean cachedFileExists(String file) {
        return audioCacheService != null && file != null && file.length() > 0 && new File(audioCacheService.getCachedPath(file)).exists();
    }

    /**
     * Compares with Playlist.matches rather than identity, so an equal playlist held by the
     * service counts as this one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Order comes from the screen's playlist first, then from the service, and falls back to
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlayOrder() {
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
     * Sends the user to the system write-settings screen for this package with request code 50;
     * onActivityResult rechecks the permission there and either resumes requestSetSound with the
     * stored type and index or drops them.
     */
    private void requestWriteSettings(final int type, final int index) {
        // save the index until we have permission
        this.pendingType = type;
        this.pendingIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.mivorio.dev288282.app408032");
                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        // "cancel"
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * Before Android M the permission is granted at install time, so only M and later ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing telephony manager counts as having phone service; only PHONE_TYPE_NONE returns
     * false, which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping its current track.
     * If the service playlist matches neither the screen's playlist nor p, the service is left
     * unchanged; otherwise p takes the service's playback state before being set.
     */
    private void updateServicePlaylist(Playlist p) {
        // make sure the audio service has the new playlist
        if (audioService != null && p != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) Radio136578.this.playlist)) {
                    // playlists differ in ways that might be caused
                    // by a refresh that has removed or inserted tracks.
                    if (servicePlaylist.matches(p)) {
                        int currTrack = -1;
                        // the new playlist matches the other criteria, but does the current track match?
                        int trackIndex = servicePlaylist.getCurrentIndex();
                        boolean found = false;
                        if (trackIndex != -1) {
                            AudioItem refPlayingTrack = servicePlaylist.getItem(trackIndex);
                            AudioItem playingTrack = audioService.getCurrentItem();
                            if (AudioItem.areSame(refPlayingTrack, playingTrack)) {
                                currTrack = trackIndex;
                                found = true;
                            }
                        }
                        if (!found) {
                            AudioItem refPlayingTrack = audioService.getCurrentItem();
                            if (refPlayingTrack != null) {
                                currTrack = p.indexOf(refPlayingTrack);
                                if (currTrack == -1) {
                                    currTrack = p.indexOfUri(refPlayingTrack.uri);
                                }
                            }
                        }
                        // If no position was found, currTrack stays -1 and p keeps its own current
                        // index.
                        if (p.isValidIndex(currTrack)) {
                            p.setCurrentIndex(currTrack);
                        }
                    } else {
                        // the playlist items do not match in a way that
                        // preserves the current track.
                        return;
                    }
                }
                p.playbackState = audioService.getState();
            }
            audioService.setPlaylist(p);
            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
        }
    }

    /**
     * Empty or null messages are ignored; the single Toast is created on first use with an empty
     * text and then reused.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * With -1 (no swatch) the text color comes from the toolbar theme; otherwise the given color
     * is used. SRC_IN recolors the icons while keeping their shapes, and each view is looked up
     * afresh because the controls come from an inflated stub.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            textColor = swatchColor;
        }
        controlColor = textColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            controlColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(textColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(textColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and phone service for ringtones; each failure shows a long toast. On success
     * SetRingtoneService receives the item, the playlist folder and the type, and reports back by
     * broadcast.
     */
    private void setRingtone(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneService()) {
                            if (type == RingtoneManager.TYPE_RINGTONE) {
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        Intent intent = new Intent(Radio136578.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_ITEM", item);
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
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the time label lazily because it lives in the inflated controls layout and is not
     * cached before first use.
     */
    private void setTimeText(String text) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }

    /**
     * Negative positions are ignored, which covers the -1 a RecyclerView reports for a row with no
     * position.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio136578");
    }

    /**
     * Each entry uses a group id that onContextItemSelected switches on and the row position as
     * item id, which is how the handler learns the index. Track info is offered only when the item
     * exists, and ringtone only when allowed and the device has phone service.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService()) {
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

    /**
     * Makes the position current, hands the playlist to the service and starts it with the play
     * action and TRACK_INDEX. Nothing happens unless the adapter has an item at that position and
     * the service reference exists.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
            audioService.setAutoStart(false);
            Intent trackIntent = new Intent(audioService.getPlayAction(), null, Radio136578.this,
                    audioService.getClass());
            trackIntent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", position);
            // The service is started, not only bound, so playback can continue after onStop
            // unbinds.
            startService(trackIntent);
            // Clearing the cached title view makes updateNowPlaying look it up again and write the
            // new now-playing text, since it only sets the title when this field is null.
            trackTitle = null;
            // After a disconnect the connection is bound again; onServiceConnected then calls
            // updateNowPlaying, so it is called directly only when already bound.
            if (!serviceBound) {
                bindRequested = true;
                bindService(trackIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display string; any other value throws
     * IllegalArgumentException, and the callers here pass only the three shown types.
     */
    private String ringtoneTypeName(int typeMask) {
        int id;
        switch (typeMask) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + typeMask);
        }
        return getString(id);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Returns "radio_event".
     */
    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts an expansion: an empty playlist shell with path, current shuffle order, repeat OFF
     * and this class as owner becomes the manager's current playlist, and the manager fills it
     * from the four resource arrays and saves it afterwards. The refresh spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio136578.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio136578_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio136578.this);
        expander.path = "Radio136578/radio_playlist_408032_288282_136578";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlayOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The shell must be set before the service starts, since the manager works on its static
        // current playlist.
        Radio136578_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID", R.array.Radio136578_track_files);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio136578_track_titles);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio136578_track_descriptions);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio136578_track_types);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio136578_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio136578_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls, restores saved state and starts building the playlist; playback is
     * requested only later, once the service connects or the playlist arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio136578_activity_title);

        // The radio controls are inflated into the stub before any button is looked up, because
        // play, pause, stop and the time label live in that layout; NO_ID leaves the inflated root
        // with its own layout id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) {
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

        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Only the first creation picks a default name, as the field starts at -1.
        if (appNameId == -1) {
            appNameId = AppNames.getDefaultId(this);
        }

        boolean gettingTrackInfo = false;
        // Restores the dialog contents, the pending fetch and the menu flags so a rotation shows
        // the same dialog and spinner state.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Writes the saved title back into the title view directly, before the service is
                // bound.
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // auto-play a track requested by the launching intent
        Intent intent = getIntent();
        // The launch extra is read only on a fresh start, so a recreated activity does not play
        // the requested track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;

        // When the manager is idle, an expandable playlist is loaded from the saved file (its
        // broadcast fills the list), while a plain one is built from the arrays at once and shown.
        if (!Radio136578_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio136578_track_types,
                    R.array.Radio136578_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAge = 60 * 60 * 24 * 1000L; // 24 hours
                // With the track-info dialog shown or its fetch pending, the age limit drops from
                // 24 hours to 0.
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0L;
                }
                loadPlaylistFile(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio136578.this);
                expander.path = "Radio136578/radio_playlist_408032_288282_136578";
                Playlist.PlaylistExpander filled = expander
                        .withResources(this, R.array.Radio136578_track_files,
                                R.array.Radio136578_track_titles,
                                R.array.Radio136578_track_descriptions,
                                R.array.Radio136578_track_types);
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.shuffleMode = getPlayOrder();
                filled.repeatMode = Playlist.RepeatMode.OFF;
                filled.ownerClassName = getClass().getName();
                playlist = filled.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio136578_track_types,
                        R.array.Radio136578_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio136578_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Records the display rotation at creation time.
            rotation = display.getRotation();
        }

        // Themes the controls with default colors until onToolbarSwatchReady supplies a swatch.
        applyToolbarColors(-1);
    }

    /**
     * Request code 50 comes from requestWriteSettings. If write access was granted and a request
     * is pending it resumes through requestSetSound, which may still ask for storage permission;
     * otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    requestSetSound(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dialog 3 is an indeterminate progress dialog shown while metadata is fetched; cancelling it
     * cancels the task and removes it. Dialog 2 is the track-info dialog, and any other id goes to
     * the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 3: {
                ProgressDialog progress = new ProgressDialog(Radio136578.this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling only acts while a task is running; after a completed fetch
                        // the callbacks have already cleared infoTask.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            }
            case 2: {
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its children.
                trackInfoView = LayoutInflater.from(Radio136578.this).inflate(
                        R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Radio136578.this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                // Clearing the flag on OK or cancel keeps the dialog from being
                                // refilled and its scroll from being saved after it closes.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * Dialog 2 is refilled on every showing from the trackInfo fields; dialog 3 starts the
     * metadata fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Nothing is filled when the flag is false or the view was never inflated, so the
                // dialog keeps whatever it showed before.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String title = trackInfoTitle;
                        // An empty or missing title shows the track_has_no_title string instead.
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleTextView.setText(title);
                    }

                    View textView;

                    // Each section (artist, album, year, stream data, description) has a header, a
                    // divider and a text view; all three are shown only when the value is
                    // non-empty and hidden with GONE otherwise.
                    View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    TextView artistTextView = (TextView) textView;
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    TextView albumTextView = (TextView) textView;
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    TextView yearTextView = (TextView) textView;
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    TextView shoutcastTextView = (TextView) textView;
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    final TextView descriptionTextView = (TextView) textView;
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling earlier could be clamped to the old content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // trackInfoItem is set by the track-info menu entry and can also come back from
                // saved state, in which case the fetch starts again here.
                if (trackInfoItem != null) {
                    final AudioItem item = trackInfoItem;
                    // Live streams are fetched from their URI by StreamInfoTask2 unless that URI
                    // last returned no metadata, in which case only the title is shown.
                    if (item.type.isLiveStream()) {
                        final String html = item.uri;
                        if (isNewBadHtml(html)) {
                            trackInfoItem = item;
                            StreamInfoTask2 webFetcher = new StreamInfoTask2(new StreamInfoTask2.LoadListener() {
                                @Override
                                public void onLoaded(StreamInfo result) {
                                    // don't fetch a page again that contained no metadata.
                                    if (result != StreamInfo.empty()) {
                                        // A stream with data clears the remembered URI; an empty
                                        // result remembers this one so the next request for it
                                        // skips the fetch.
                                        lastBadHtml = null;
                                    } else {
                                        lastBadHtml = html;
                                    }
                                    showTrackInfo(item, result);
                                }
                            });
                            infoTask = webFetcher;
                            webFetcher.execute(html);
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        // Shared callback for asset and stream-file metadata: null info gives
                        // empty fields, an empty title falls back to the playlist title, and the
                        // dialog swap is posted to the main thread.
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                final String title = info != null ? info.title : "";
                                final String album = info != null ? info.album : "";
                                final String artist = info != null ? info.artist : "";
                                final String year = info != null ? info.year : "";
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        // Asset tracks are opened through the asset manager, prefixed with the
                        // playlist folder when one is set, e.g. folder "radio" and uri "a.mp3"
                        // give "radio/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask loader = new AssetInfoTask(listener);
                            infoTask = loader;
                            try {
                                String path = item.uri;
                                if (playlist != null
                                        && playlist.folder != null
                                        && !"".equals(playlist.folder)) {
                                    path = playlist.folder + "/" + path;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(path);
                                loader.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            showTrackInfo(item, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Non-asset tracks pass their URI to StreamInfoTask, which reports
                            // through the same callback.
                            String path = item.uri;
                            StreamInfoTask loader = new StreamInfoTask(listener);
                            infoTask = loader;
                            loader.execute(path);
                        }
                    }
                } else {
                    // With no pending track, the progress and info dialogs are both removed,
                    // posted so the removal does not happen while the dialog is being prepared.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                                removeDialog(2);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Records the text in statusText first so it is saved with instance state even when the view
     * cannot be found.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitle == null) {
            trackTitle = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitle != null) {
            trackTitle.setText(text);
        }
    }

    /**
     * The share item is pinned to the action bar when showShareAction is set and removed
     * otherwise. The refresh item is kept only when needRefresh is set, and a spinner requested
     * before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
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
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return compatChecker.isReachable(this, "material");
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise sets refreshSpinning
     * so onCreateOptionsMenu starts it later. E.g. onCreate during an expansion runs before the
     * menu exists, so the flag is set and the spinner appears once the menu is built.
     */
    private void startRefreshSpinner() {
        boolean needShow = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            needShow = false;
        }
        refreshSpinning = needShow;
    }

    /**
     * Collapses the spinner when the item exists and always clears the pending flag, so a later
     * menu rebuild does not restart it.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }


    /**
     * Items handled here set handled; the shuffle items leave it false, so the superclass also
     * receives them after the order has changed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(Radio136578.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.share: {
                String nowPlaying = "";
                // construct text for the currently-playing track or radio stream.
                if (audioService != null && audioService.hasTrack()) {
                    String name = audioService.getNowPlayingText();
                    if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, name);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlaying = nowPlayingText(audioItem);
                }

                // With no usable text, the app's name is shared as the thing being listened to.
                if (nowPlaying.length() == 0) {
                    String appName = AppNames.getName(this, appNameId);
                    nowPlaying = getString(R.string.listening_to, appName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expanding so refreshAdapter can restore it
                // when the new list arrives.
                savePlaylistState();
                refreshPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio136578");
                handled = true;
                break;
            }
            case R.id.stop: {
                // stop playback for real.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, Radio136578.this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlayOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat changes need a screen playlist; without one the item stays unhandled and
                // reaches the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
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
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play, pause and stop only work with a service reference;
     * previous and next control the service when it is playing this playlist, and otherwise only
     * move this playlist's selection and repaint the list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // start playing this playlist or track.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    Intent trackIntent = new Intent(audioService.getPlayAction(), null, Radio136578.this,
                            audioService.getClass());
                    // Plays from the playlist's current index, or from 0 when there is no
                    // playlist.
                    trackIntent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", playlist != null ?
                            playlist.getCurrentIndex() : 0);
                    trackIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
                    startService(trackIntent);
                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio136578");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, Radio136578.this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                // stop playback for real.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, Radio136578.this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null, Radio136578.this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio136578.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, Radio136578.this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio136578.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between sequential and shuffle, with a toast
                // naming the new state.
                Playlist.ShuffleMode mode = getPlayOrder();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlayOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a
                // missing playlist or mode counts as OFF.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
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
     * The item id is the row position set by onCreateTrackMenu and the group id selects the
     * action; items with id -1 go straight to the superclass. Every group handled here returns
     * true, whether or not its action ran.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Resets the track's saved progress to 0. When it is the current track of the
                // playlist the service is playing, playback is stopped first so it restarts from
                // the beginning.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean playingTracksPlaylist = playlist.matches(audioService.getPlaylist());
                        boolean isCurrent = false;
                        if (playingTracksPlaylist) {
                            isCurrent = playlist.isCurrentIndex(index);
                        }
                        // restart playback from beginning.
                        if (playingTracksPlaylist && isCurrent) {
                            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(index), 0);
                            }
                            handled = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(index), 0);
                                handled = true;
                            }
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Groups 1, 2 and 3 set the ringtone, notification and alarm sound; without
                // write-settings access the user is first sent to the system screen with the
                // request saved.
                case 1: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestSetSound(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                    handled = true;
                    break;
                }
                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestSetSound(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                    handled = true;
                    break;
                }
                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestSetSound(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                    handled = true;
                    break;
                }
                // Shares the selected row's text built by nowPlayingText, or the app name when
                // that text is empty.
                case 4: {
                    Intent shareIntent = null;
                    if (shareAllowed) {
                        AudioItem trackItem = null;
                        if (playlist != null) {
                            trackItem = playlist.getItem(index);
                            if (trackItem != null) {
                                String nowPlaying = nowPlayingText(trackItem);
                                if (nowPlaying.length() == 0) {
                                    String appName = AppNames.getName(this, appNameId);
                                    nowPlaying = getString(R.string.listening_to, appName);
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(Radio136578.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Radio136578.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (null != shareIntent) {
                            startActivity(shareIntent);
                            handled = true;
                        }
                    }
                    handled = true;
                    break;
                }
                // Queues a download of a downloadable, non-live track, with a pending play intent
                // that starts it once downloaded. That intent also carries a pending intent that
                // reloads the saved playlist file. Each pending intent gets its own request code
                // from IdGenerator.next().
                case 11: {
                    // Only downloadable tracks that are not live streams are queued.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = track.title;
                            Intent playIntent = new Intent("com.mivorio.dev288282.app408032.audio.action.PLAY",
                                    null, Radio136578.this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_MANAGER_PREFIX", Radio136578_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev288282.app408032.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio136578_PlaylistManager.createLoadIntent(this, "Radio136578_playlist.json");
                            // The load action gets a request code of its own, separate from the
                            // play intent's, so the two pending intents do not replace each other.
                            PendingIntent loadAction = PendingIntent.getService(this, IdGenerator.next(),
                                    loadIntent, 0);
                            playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_LOAD_INTENT",
                                    loadAction);
                            PendingIntent autoPlayPendingIntent = PendingIntent.getService(this,
                                    requestCode, playIntent, 0);
                            if (autoPlayPendingIntent != null) {
                                // With the cache service bound the download is queued directly;
                                // otherwise AudioCacheService is started with a DOWNLOAD intent
                                // carrying the URI, the autoplay flag and the same pending intent.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(track.uri, false, true, autoPlayPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", track.uri);
                                    downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                    startService(downloadIntent);
                                }
                                eventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio136578");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Downloads the track without autoplay, either directly or by starting the cache
                // service when it is not bound.
                case 12: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Cancelling a download needs the bound cache service; there is no intent fallback
                // here.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    handled = true;
                    break;
                }
                // Deletes the cached copy, falling back to a DELETE intent when the cache service
                // is not bound.
                case 19: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(track.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", track.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Both groups play the selected position.
                case 14:
                case 15: {
                    playTrack(index);
                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio136578");
                    handled = true;
                    break;
                }
                // Pauses only when this row is the current track of the playlist the service is
                // playing.
                case 16: {
                    if (audioService != null && playlist != null) {
                        boolean playingTracksPlaylist = playlist.matches(audioService.getPlaylist());
                        boolean isCurrent = false;
                        if (playingTracksPlaylist) {
                            isCurrent = playlist.isCurrentIndex(index);
                        }
                        if (playingTracksPlaylist && isCurrent) {
                            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                            audioService.setAutoStart(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                    null, Radio136578.this, audioService.getClass());
                            startService(pauseIntent);
                            handled = true;
                        }
                    }
                    handled = true;
                    break;
                }
                // Stops only when this row is the current track of the playlist the service is
                // playing.
                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean playingTracksPlaylist = playlist.matches(audioService.getPlaylist());
                        boolean isCurrent = false;
                        if (playingTracksPlaylist) {
                            isCurrent = playlist.isCurrentIndex(index);
                        }
                        if (playingTracksPlaylist && isCurrent) {
                            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                            audioService.setAutoStart(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                    null, Radio136578.this, audioService.getClass());
                            startService(stopIntent);
                            handled = true;
                        }
                    }
                    handled = true;
                    break;
                }
                // Stores the row's item and shows the progress dialog; preparing that dialog
                // starts the metadata fetch.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                }
                default: {
                    handled = super.onContextItemSelected(item);
                    break;
                }
            }
            return handled;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Cancels a running metadata fetch and the blink timer so neither calls back into a destroyed
     * screen, then drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves the list scroll position and playback state each time the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }

    /**
     * Only expandable playlists are refreshed: an EXPANDED status triggers a new expansion and a
     * SAVED status reloads the file with the 24-hour age limit; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio136578_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylistFile(60 * 60 * 24 * 1000L);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Redraws the position once and reposts itself every 1000 ms while the service is playing; it
     * posts through the seek bar when there is one and through the time label otherwise.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        String time = TimeFormatter.format(seekPos);
                        setTimeText(time);
                    } else {
                        // -1 means not playing any track
                        seekBar.setProgress(seekPos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        String time = TimeFormatter.format(seekPos);
                        setTimeText(time);
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrent.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Preferences file shared by name with other audio screens; mode 0 is MODE_PRIVATE. Shuffle
     * and repeat modes are stored here, apart from the per-activity file used for the scroll
     * position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev288282.app408032.AudioActivity", 0);
    }

    /**
     * Acts only when the service plays this playlist: sets the title if the view is not cached
     * yet, shows the position or "0:00", and restarts the one-second updater while playing. The
     * callbacks are removed before posting so only one update chain runs.
     */
    private void updateNowPlaying() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasTrack()) {
                    if (trackTitle == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPos = audioService.getPosition();
                    String time = "0:00";
                    if (seekPos != -1) {
                        time = TimeFormatter.format(seekPos);
                    }
                    setTimeText(time);
                    if (audioService.isPlaying()) {
                        if (timeCurrent != null) {
                            timeCurrent.removeCallbacks(progressUpdater);
                            timeCurrent.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info dialog contents, the pending fetch item, the menu flags and the title
     * text that onCreate restores; the dialog scroll is read from its view only while the dialog
     * is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service unless it is bound or a bind is pending, registers the three
     * receivers (each only when not already registered) and then redraws the now-playing state.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent bindIntent = new Intent("com.mivorio.dev288282.app408032.audio.action.START", null,
                    this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
            // BIND_AUTO_CREATE creates the service if needed; the connection callback then
            // reconciles playlists and plays any requested track.
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Every action here starts with the app package prefix; CATEGORY_DEFAULT is added so
            // broadcasts sent with that category still match.
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app408032." + "broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032." + "broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032." + "broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032." + "broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032." + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction(
                    "com.mivorio.dev288282.app408032.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.mivorio.dev288282.app408032.Radio136578.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "com.mivorio.dev288282.app408032.Radio136578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "com.mivorio.dev288282.app408032.Radio136578.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "com.mivorio.dev288282.app408032.Radio136578.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction(
                    "com.mivorio.dev288282.app408032.Radio136578.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        updateNowPlaying();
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
     * Applies playlist manager results to the screen; LOADED and EXPANDED both adopt the manager's
     * current playlist with repeat OFF and the current shuffle order.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev288282.app408032.Radio136578.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist field is replaced, because it compares the
                // service's playlist with the old one: the service takes the new list only if it
                // had none or held the old one.
                boolean setPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playOrder = getPlayOrder();
                Playlist newPlaylist = Radio136578_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;
                    updateServicePlaylist(playlist);
                    refreshAdapter();
                    // A loaded playlist is written back at once, which passes the adopted playlist
                    // to the manager as its current one.
                    savePlaylistFile();
                    if (setPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    }
                    updateNowPlaying();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            AudioService.PlaybackState st = audioService.getState();
                            if (st == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev288282.app408032.Radio136578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old file leads to a full expansion from the resource arrays.
                refreshPlaylist();
            } else if ("com.mivorio.dev288282.app408032.Radio136578.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for LOADED, but without a save because the expansion request
                // already asks the manager to save.
                boolean setPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playOrder = getPlayOrder();
                Playlist newPlaylist = Radio136578_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;
                    updateServicePlaylist(playlist);
                    refreshAdapter();
                    if (setPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.mivorio.dev288282.app408032.Radio136578.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev288282.app408032.Radio136578.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra(
                        "com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The STATUS extra is a PlaylistStatus enum name; valueOf throws
                    // IllegalArgumentException for any other string. Only an expanding error
                    // changes the screen, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Request codes 1 to 3 are the sound types stored by requestSetSound; an empty result array,
     * as for an interrupted request, sets nothing. The pending request is cleared for every code,
     * including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1 /* ringtone */: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2 /* notification sound */: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3 /* alarm sound */: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        this.pendingType = -1;
        this.pendingIndex = -1;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the sync task, unbinds, unregisters the receivers and stops the updater. The cached title
     * and seek bar views are cleared so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio136578_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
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
        if (timeCurrent != null) {
            timeCurrent.removeCallbacks(progressUpdater);
        }
        trackTitle = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * The manager saves its static current playlist, so this screen's playlist is set there before
     * the service is started.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio136578.PlaylistManager.action.SAVE", null, Radio136578.this, Radio136578_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio136578_playlist.json");
        Radio136578_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter the first time and later only swaps its playlist, then scrolls to the
     * index saved by savePlaylistState. With the service present, a requested track or the first
     * track is then played.
     */
    private void refreshAdapter() {
        if (recycler == null) {
            return;
        }
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter == null) {
            recycler.setAdapter(new PlaylistAdapter(this,
                    this, Radio136578.this, playlist, R.layout.audio_list_row_radio136578));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean usingNewPlaylist = playlist.matches(servicePlaylist);
                    // A stopped service always plays; a paused one plays only when it holds a
                    // different playlist. E.g. paused on this same list, the request is dropped
                    // without playing.
                    boolean play = audioService.isStopped();
                    if (!play && audioService.isPaused() && !usingNewPlaylist) {
                        play = true;
                    }
                    if (play) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean usingNewPlaylist = playlist.matches(servicePlaylist);
                    boolean play = audioService.isStopped();
                    if (!play && audioService.isPaused() && !usingNewPlaylist) {
                        play = true;
                    }
                    if (play) {
                        playTrack(0);
                    }
                    playFirstPending = false;
                }
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state name and current index, in this activity's own preferences.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * A swatch of -1 means no color, so the controls keep their background; darkMutedColor is
     * passed as the text color, where -1 again falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int darkMutedColor) {

        int color = swatchColor;

        if (color != -1) {
            toolbarColor = color;
            // configure the audio controls
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(darkMutedColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Background pass that reconciles the cache service's records with the files on disk and the
     * service's playback state, returning whether the list needs repainting. The activity field
     * must be set before execute, as doInBackground dereferences it at once.
     */
    final class Sync extends AsyncTask {

        Radio136578 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean repaint = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean online = NetworkState.isConnected();
                boolean readyForDownload = NetworkState.isWifi();
                if (activity.audioService != null) {
                    boolean playingTracksPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item stands in so no row
                    // counts as current.
                    AudioItem curTrack = playingTracksPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(curTrack);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(uri);
                                if (item.downloaded) {
                                    // A record marked downloaded is unmarked when offline or when
                                    // the cached file is gone.
                                    if (!(online && activity.cachedFileExists(item.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        repaint = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (online && activity.cachedFileExists(item.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    repaint = true;
                                }
                                CacheItem.CacheState status = item.state;
                                // Queued downloads start only on wifi and only for downloadable,
                                // non-live tracks.
                                if (readyForDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingTracksPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    repaint = true;
                                }
                            }
                            // The current track's mark follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and unchanged otherwise.
                            if (playingTracksPlaylist && isCurrent) {
                                CacheItem.CacheState status;
                                if (activity.audioService.isPlaying()) {
                                    status = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, status);
                                repaint = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded flags are reconciled; playback
                    // marks are left alone.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(uri);
                                if (item.downloaded) {
                                    if (online && activity.cachedFileExists(item.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (online && activity.cachedFileExists(item.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                repaint = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCache = activity.audioCacheService;
            }
            // The flag is boxed because this raw AsyncTask returns Object.
            return new Boolean(repaint);
        }


        @Override
        protected final void onPostExecute(Object result) {
            Boolean repaint = (Boolean) result;
            if (!isCancelled() && repaint && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Cache service reference set by cacheConnection; many actions fall back to starting
     * AudioCacheService by intent when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheLoader cacheBinding;

    /**
     * On connect the cache service switches to the shared cache file and then loads this screen's
     * own cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName component, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadFile("Radio136578_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread even
     * when the metadata callbacks arrive from a background task.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;

    /**
     * Each tick flips the time label between visible and invisible; it runs while playback is
     * paused, and every stop path sets the label visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (timeCurrent != null) {
                timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;

    /**
     * Broadcast receiver to respond to broadcasts from the audio player.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AudioService.PlaybackState state;
            String text;
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED".equals(action)) {
                    String name = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", 0);
                    // The STATE extra is a PlaybackState enum name; valueOf throws
                    // IllegalArgumentException for any other string.
                    state = AudioService.PlaybackState.valueOf(name);
                    switch (state) {
                        case Stopped: {
                            // Stopped resets the seek bar, time and buttons, stops blinking and
                            // blanks the title unless it already shows no_track.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayButtons(false);
                            if (blinker != null && timeCurrent != null) {
                                blinker.stop();
                                timeCurrent.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                                setTrackTitle(text);
                            }
                            break;
                        }
                        case Playing: {
                            updateNowPlaying();
                            updatePlayButtons(true);
                            if (blinker != null && timeCurrent != null) {
                                blinker.stop();
                                timeCurrent.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        case Paused: {
                            updatePlayButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        }
                        // Preparing shows the new title and the pause button right away and resets
                        // the position to zero until playback starts.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            if (blinker != null && timeCurrent != null) {
                                blinker.stop();
                                timeCurrent.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        }
                    }
                    // Every state change repaints the list so rows can show their new playback
                    // marks.
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED".equals(action)) {
                    // position changed broadcasts
                    if (seekBar != null) {
                        // The position is drawn both on the seek bar, when one is cached, and as
                        // formatted time text.
                        int pos = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        text = TimeFormatter.format(pos);
                        setTimeText(text);
                    } else {
                        int pos = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
                        text = TimeFormatter.format(pos);
                        setTimeText(text);
                    }
                } else if ("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track; while stopped, a non-empty text is replaced by an
                    // empty title unless the title already reads no_track.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if (!"com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev288282.app408032.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title text; TRACK_CHANGED broadcasts fall
                    // through without any action.
                    String error = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
