/*
 * Runs a radio station list screen. It builds or loads a Playlist, shows it in a RecyclerView, and
 * drives playback by sending action intents to AudioService, which it also binds to so that both
 * sides can hold one Playlist object. Playback changes come back as local broadcasts for
 * AudioServiceReceiver. Radio92613_PlaylistManager loads, expands and saves the list, passes it
 * through a static slot and answers with broadcasts for PlaylistManagerReceiver. Track context
 * menus start ringtone, share, cache and track-info actions, and ringtone actions chain permission
 * requests through pendingPermissionCode and pendingPermissionSource. onStart binds and registers
 * receivers, and onStop saves, unbinds and unregisters them.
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

/**
 * Takes taps on the transport buttons through onClick, taps on list rows through onItemClick, and
 * long-press track menus through onCreateTrackMenu. The PlaylistAdapter created in refreshList is
 * given this activity for both of its listener roles.
 */
public class Radio92613 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackMenuListener {
    /**
     * Ids for the managed dialogs used with showDialog and removeDialog. The progress dialog with
     * id 3 stays up while metadata loads. It is removed just before dialog 2 opens with the
     * result.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    private static boolean controlsEnabled = true;
    /**
     * Shared by every instance of this activity. isParentReachable passes it this activity and the
     * "material" key.
     */
    private static MivorioActivity.ParentChecker appActivityHelper = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Holds the last text passed to setTrackTitle, kept even when no title view was found. It is
     * saved under StatusText and restored in onCreate. AudioServiceReceiver compares it with the
     * no_track string to decide whether to blank the title.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Stays null until cacheConnection connects. Download and delete actions fall back to starting
     * AudioCacheService with an intent when it is null. Cancel needs it and otherwise does
     * nothing.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation task. onStop cancels it and clears the reference, and its
     * onPostExecute skips the redraw once it is cancelled.
     */
    private CacheSyncTask cacheTask;
    /**
     * Root view of the inflated track info dialog. It is created in onCreateDialog, used by
     * onPrepareDialog to fill the sections, and used by onSaveInstanceState to read the scroll
     * offset.
     */
    private View trackInfoView;
    /**
     * Data shown by the track info dialog. setTrackInfo and the metadata callbacks fill these
     * fields, and onPrepareDialog reads them. onSaveInstanceState stores each one under its own
     * key, so a recreated activity can show the same dialog without loading again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being looked up. The track-info menu entry sets it before showing
     * the progress dialog, and onPrepareDialog reads it to pick a loader. It is saved as
     * GettingTrackInfo, and a non-null value on restore makes onCreate treat track info as being
     * restored.
     */
    AudioItem pendingTrack;
    /**
     * Lookup task for pendingTrack. It is cancelled when the progress dialog is cancelled and in
     * onDestroy. The completion paths clear it before posting the dialog switch.
     */
    TrackInfoTask pendingTask;
    /**
     * Stream uri whose last info lookup gave nothing. The stream-info load callback writes it, and
     * volatile makes that write visible to later reads on other threads. It is kept across
     * recreation under LastBad7Html.
     */
    volatile String lastFailedUrl;
    /**
     * True when the track resources say the playlist must be expanded by
     * Radio92613_PlaylistManager. It decides whether onCreate and onRestart ask the manager to
     * load, and whether onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next point that has both a playlist and a service starts track 0 and clears
     * the flag. That point is onServiceConnected or refreshList. onCreate resets it to false.
     */
    private boolean refreshPending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh indicator was requested before refreshMenuItem existed.
     * onCreateOptionsMenu shows the indicator once the item is found. It is saved as
     * StartProgressWhenActionReady.
     */
    private boolean progressStarted;
    /**
     * Whether the options menu keeps the refresh item. It is set when the playlist is expandable
     * and saved as NeedRefreshAction.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be on screen. Both ways of closing that dialog clear
     * it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheLoader cacheCallback;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate replaces it with AppNames.getDefaultId. It is then passed to
     * AppNames.getName for share text.
     */
    int defaultColor = -1;
    /**
     * Pending ringtone request. The code is the context menu group (1 ringtone, 2 notification, 3
     * alarm) and the source is the playlist index. -1 in either means nothing is pending, and each
     * refusal or completed grant resets both.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionSource = -1;
    /**
     * Read again from PodcastPreferences each time onStart runs.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Colors derived by setToolbarColor. They tint the play, pause and stop buttons and the title
     * and time texts. onCreate calls setToolbarColor(-1), which replaces these starting values
     * from the theme.
     */
    private int toolbarThemeColor = -536870913;
    private int toolbarSwatchColor = -536870913;
    /**
     * serviceBound is set on connect and cleared on disconnect or unbind. serviceBinding marks
     * that bindService was already called, so onStart does not bind again while a connection is on
     * its way. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the track menu. Each one decides whether onCreateTrackMenu adds its entry and
     * whether onContextItemSelected acts on that entry. The ringtone entry also needs
     * hasTelephony.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the paused-time blink. Each tick shows or hides the time text according to this
     * flag, then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created together with the activity, so it posts to the main thread. Task callbacks use it to
     * switch dialogs there.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, read only on a fresh start.
     * onServiceConnected or refreshList consumes it once both a playlist and the service exist,
     * then resets it to -1, so it is tried only once.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection used by onStart and playTrack. On connect it reconciles the activity's playlist
     * with the one the service already holds, and only then handles autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // ServiceBinder holds the service behind a reference object, and get() can return
            // null. That is why the following steps check audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            isRadio();
            refreshPlaybackUi();
            // If the service is paused on this playlist, the blinking time display resumes right
            // away instead of waiting for a state broadcast.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                // If the service already has a non-empty list that matches ours, its object is
                // adopted so both sides share its current index and state. If it has no list or an
                // empty one, ours is handed over. A non-matching service list is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        audioService.setAutoStart(usesAudioCache());
                        usesAudioCache();
                        PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistadapter != null) {
                            playlistadapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    audioService.setAutoStart(usesAudioCache());
                }
                usesAudioCache();
                // Autoplay takes priority over refreshPending. Both are consumed here, so
                // refreshList will not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                    return;
                }
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Connection for the cache service. On each connect it sets the cache file names in this
     * order. On disconnect it drops the loader callback along with the bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadFile("Radio92613_cache.dat");
            usesAudioCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheCallback = null;
            usesAudioCache();
        }
    };
    /**
     * Blink body that BlinkTimer runs while playback is paused. With blinkVisible false, the first
     * tick hides the time text and the next tick shows it again. stopBlinking leaves the text
     * visible.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service position once a second while it plays. Each run sets the time text, and
     * the seek bar when one was found, then reschedules itself only if the service still reports
     * playing, so the loop ends on pause or stop. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int i = audioService.getPosition();
                    if (i != -1) {
                        seekBar.setProgress(i);
                        setTimeText(formatTime(i));
                    } else {
                        seekBar.setProgress(i);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                isRadio();
                int i = audioService.getPosition();
                if (i != -1)
                    setTimeText(formatTime(i));
                else
                    setTimeText("0:00");
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text for an item. With title Song, artist A, year 1999 and no album, the text
     * is Song (A, 1999), and a remote item gets a space and its uri added. With no title the uri
     * alone is used, and the result goes into the listening_to string.
     */
    private String buildListeningText(AudioItem audioitem) {
        String listening = "";
        if (audioitem != null) {
            String title = audioitem.title;
            if (title != null && title.length() > 0) {
                String artist = audioitem.artist;
                String album = audioitem.album;
                String year = audioitem.year;
                boolean haveArtist;
                boolean haveAlbum;
                boolean haveYear;
                if (artist != null && artist.length() > 0)
                    haveArtist = true;
                else
                    haveArtist = false;
                if (album != null && album.length() > 0)
                    haveAlbum = true;
                else
                    haveAlbum = false;
                if (year != null && year.length() > 0)
                    haveYear = true;
                else
                    haveYear = false;
                if (haveArtist || haveAlbum || haveYear) {
                    String titleWithDetails = title + " (";
                    if (haveArtist) {
                        titleWithDetails += artist;
                        if (haveAlbum) {
                            titleWithDetails = titleWithDetails + ", " + album;
                        }
                        if (haveYear) {
                            titleWithDetails = titleWithDetails + ", " + year;
                        }
                    } else if (haveAlbum) {
                        titleWithDetails += album;
                        if (haveYear) {
                            titleWithDetails = titleWithDetails + ", " + year;
                        }
                    } else if (haveYear) {
                        titleWithDetails += year;
                    }
                    title = titleWithDetails + ")";
                }
                listening = title;
                if (audioitem.isRemote())
                    listening = (title.length() <= 0 ? title : title + " ") + audioitem.uri;
            } else {
                String uri = audioitem.uri;
                if (uri != null && uri.length() > 0) {
                    listening = audioitem.uri;
                }
            }
        }
        return getString(R.string.listening_to, listening);
    }

    /**
     * Runs a ringtone action once storage write permission is held. i is the request code 1, 2 or
     * 3, mapping to setAsSound types 1, 2 and 4, and j is the playlist index. Both are stored
     * first, because the rationale dialog or onRequestPermissionsResult may finish the work later.
     */
    private void handleStoragePermission(int i, int j) {
        pendingPermissionCode = i;
        pendingPermissionSource = j;
        // Any value other than 0, which is PERMISSION_GRANTED, means the permission is still
        // missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // When a rationale is due, the user is asked first. -1 is the positive button and
                // requests the permission with the stored code. -2, any other button, or a cancel
                // clears the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialoginterface, int k) {
                        switch (k) {
                            case -1:
                                ActivityCompat.requestPermissions(Radio92613.this, new String[]{
                                        "android.permission.WRITE_EXTERNAL_STORAGE"
                                }, pendingPermissionCode);
                                break;

                            case -2:
                            default:
                                pendingPermissionCode = -1;
                                pendingPermissionSource = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialoginterface) {
                        pendingPermissionCode = -1;
                        pendingPermissionSource = -1;
                    }
                });
                return;
            }
            // Without a rationale, the system prompt is requested directly.
            // onRequestPermissionsResult then completes or drops the pending request.
            ActivityCompat.requestPermissions(this, new String[]{
                    "android.permission.WRITE_EXTERNAL_STORAGE"
            }, i);
            return;
        }
        // The permission is already held, so the action runs now and the pending state is cleared.
        switch (i) {
            case 1:
                setAsSound(j, 1);
                break;

            case 2:
                setAsSound(j, 2);
                break;

            case 3:
                setAsSound(j, 4);
                break;

            default:
                break;
        }

        pendingPermissionCode = -1;
        pendingPermissionSource = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, with an age limit in
     * milliseconds. Callers pass 86400000, which is one day, or 0. The outcome arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio92613.PlaylistManager.action.LOAD", null, this,
                Radio92613_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio92613_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Final step of a stream lookup. The pending fields are cleared at once. The dialog switch is
     * posted to the main-thread handler because the caller may be a task callback.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is shown. The scroll
                    // offset restarts at 0, so a new track opens at the top.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewFailedUrl(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, which may
     * be the same object, then stores the mode name under PLAYLIST_MODE. The shuffle button passes
     * a message to show; options menu items pass null and change the mode silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode shufflemode, String s) {
        if (playlist != null) {
            playlist.shuffleMode = shufflemode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shufflemode;
        }
        SharedPreferences sharedpreferences = getPreferences3();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    /**
     * Same pattern as setShuffleMode for the repeat mode, stored under REPEAT_MODE. The service
     * receives it through setRepeatMode instead of a direct field write.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String s) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatmode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatmode;
        }
        SharedPreferences sharedpreferences = getPreferences3();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    /**
     * StreamInfo.empty() is compared by identity, as a shared "no data" instance. With song
     * "Foo" the title becomes the item title, two line separators, then "Foo". Artist, album and
     * year are reset to "" here, and callers fill them in afterwards.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcastText;
        if (info != null && info != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            // The status line reads online when status is non-zero and offline when it is 0. It is
            // followed by current and unique listeners, peak, maximum and bitrate, one per line.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * One listener receives both the OK and the Cancel clicks, so it must tell them apart by the
     * button argument. The cancel listener covers back-press and touches outside the dialog.
     */
    private void showConfirmDialog(String s, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener) {
        new AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * Shows pause and hides play only when flag is true and the service is on this playlist;
     * otherwise play is shown. The buttons are looked up lazily because the controls come from a
     * ViewStub.
     */
    private void updatePlayPauseButtons(boolean flag) {
        int i;
        if (flag && isPlayingThisPlaylist()) {
            i = 1;
        } else {
            i = 0;
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            if (i != 0)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            if (i != 0)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    private static boolean isPodcast() {
        return false;
    }

    /**
     * Returns false for a null or empty name, or before the cache service connects. Otherwise it
     * asks the cache service for the full path and checks that the file exists.
     */
    private boolean isCachedFilePresent(String s) {
        return audioCacheService != null && s != null && s.length() > 0 && new File(audioCacheService.getCachedPath(s)).exists();
    }

    // Skips metadata lookups for a stream URL that already failed.
    private boolean isNewFailedUrl(String s) {
        return (s != null && !s.equals(lastFailedUrl));
    }

    private static String formatTime(int i) {
        return TimeFormatter.format(i);
    }

    /**
     * Explains why system settings access is needed. On OK it opens the write-settings screen for
     * this package with request code 50, and onActivityResult takes the pending request from
     * there. Any other answer clears the request.
     */
    private void requestWriteSettingsPermission(int i, int j) {
        pendingPermissionCode = i;
        pendingPermissionSource = j;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialoginterface, int k) {
                switch (k) {
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev288282.app408032"));
                        startActivityForResult(intent, 50);
                        break;

                    case -2:
                    default:
                        pendingPermissionCode = -1;
                        pendingPermissionSource = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialoginterface) {
                pendingPermissionCode = -1;
                pendingPermissionSource = -1;
            }
        });
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its place. If the service's list
     * is a different object that matches, the current index is carried over. A non-matching
     * service list is left untouched and the method returns early.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (currentPlaylist != newPlaylist) {
                    if (!currentPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The old index is trusted only if its item is the one the service plays.
                    // Otherwise the item is searched by equality, then by uri. If the service
                    // plays item X at index 3 and X sits at index 5 in the new list, the new
                    // list's current index becomes 5.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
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
                // The new list takes over the service's playback state, so list rows and later
                // saves reflect the service.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
        }
    }

    /**
     * Reuses one Toast, so quick successive messages replace the text on screen instead of
     * queueing. Duration 0 is Toast.LENGTH_SHORT.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", 0);
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    private static boolean isRadio() {
        return true;
    }

    /**
     * color -1 means the tint is taken from the toolbar theme's text color; with no toolbar theme
     * the previous tint stays. The swatch color then becomes the theme's accent, falling back to
     * the tint. The tint is applied to the control buttons and texts.
     */
    private void setToolbarColor(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                toolbarThemeColor = color;
            }
        } else {
            toolbarThemeColor = color;
        }
        toolbarSwatchColor = toolbarThemeColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            toolbarSwatchColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), toolbarThemeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarThemeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarThemeColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Starts SetRingtoneService to set track i as ringtone (type 1), notification sound (2) or
     * alarm (4). The checks run in order: external storage mounted, playlist present, index valid,
     * item not a live stream, and a telephony device for ringtones. Each failure shows a long
     * toast (duration 1 is LENGTH_LONG) and stops.
     */
    private void setAsSound(int i, int j) {
        String state = Environment.getExternalStorageState();
        if ("mounted".equals(state)) {
            if (playlist != null) {
                AudioItem audioitem;
                if (playlist.isValidIndex(i))
                    audioitem = playlist.getItem(i);
                else
                    audioitem = null;
                if (audioitem != null) {
                    if (audioitem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(j)), 1).show();
                        return;
                    }
                    if (!hasTelephony() && j == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_ITEM", audioitem);
                    intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_TYPE", j);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(j)), 1).show();
    }

    private void setTimeText(String s) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(s);
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    /**
     * Makes track i current, gives the service this playlist, and sends a play intent carrying the
     * index. The item comes from the adapter, so nothing happens if the adapter has no item at i
     * or audioService is null.
     */
    private void playTrack(int i) {
        if (playlist != null)
            playlist.setCurrentIndex(i);
        PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioitem = null;
        if (playlistadapter != null)
            audioitem = playlistadapter.getItem(i);
        if (audioitem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", i);
            startService(intent);
            // Clearing the cached title view makes the next refreshPlaybackUi fetch the new
            // now-playing text, since it sets the title only while this view is null.
            trackTitleView = null;
            // If the connection is gone, the service is bound again (flag 1 is BIND_AUTO_CREATE)
            // and onServiceConnected refreshes the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, 1);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Stores the text in statusText before touching the view, so the value survives in saved state
     * even when the title view does not exist.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(s);
    }

    private static boolean usesAudioCache() {
        return false;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps ringtone types 1, 2 and 4 to display names. Any other value throws, so callers must
     * pass only these three.
     */
    private String getRingtoneTypeName(int i) {
        int j;
        switch (i) {
            case 1:
                j = R.string.ringtone;
                break;
            case 2:
                j = R.string.notification_sound;
                break;
            case 4:
                j = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + i);
        }
        return getString(j);
    }

    /**
     * Builds the lowercase event name, radio_event.
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from resources through the manager service. The base playlist is
     * published with setCurrentPlaylist before the service starts. The resource array ids name the
     * files, titles, descriptions and types. The list is saved after expanding, and the refresh
     * indicator stays on until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio92613.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio92613_PlaylistManager.class);
        Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
        playlistexpander.path = "Radio92613/radio_playlist_408032_288282_92613";
        playlistexpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistexpander.shuffleMode = getPlaylistMode();
        playlistexpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistexpander.ownerClassName = getClass().getName();
        Playlist basePlaylist = playlistexpander.build();
        Radio92613_PlaylistManager.setCurrentPlaylist(basePlaylist);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID", R.array.Radio92613_track_files);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio92613_track_titles);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio92613_track_descriptions);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio92613_track_types);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio92613_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Shows the current playlist, creating the adapter the first time and otherwise swapping its
     * playlist. It then scrolls to the listIndex saved by savePlaybackState. Finally it may start
     * a pending autoplay track or, when refreshPending is set, track 0.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio92613));
        } else {
            PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistadapter != null)
                playlistadapter.setPlaylist(playlist);
        }
        SharedPreferences sharedpreferences = getPreferences(0);
        if (sharedpreferences != null) {
            int i = sharedpreferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(i);
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // Playback starts only if the service is stopped, or paused on a different list,
                // since && binds tighter than ||. A session playing or paused on this list is not
                // interrupted. Paused on the same list means no play, but autoPlayTrack is still
                // reset.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!refreshPending) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            refreshPending = false;
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from the
     * activity's own getPreferences(0) file, which holds listIndex, playerState and currentTrack.
     */
    private SharedPreferences getPreferences3() {
        return getSharedPreferences("com.mivorio.dev288282.app408032.AudioActivity", 0);
    }

    /**
     * Picks the shuffle mode from the activity's playlist first, then from the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible. It also saves the
     * playlist's playback state name and current index into the activity's own preferences, and
     * refreshList reads listIndex back.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1)
                i = 0;
            SharedPreferences sharedpreferences = getPreferences(0);
            if (sharedpreferences != null) {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", i);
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
     * True only when the service is connected, a playlist is loaded, and the service's playlist
     * matches it. Most UI updates are gated on this.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Forces the time text visible after stopping, so it is not left hidden mid-blink.
     */
    private void stopBlinking() {
        if (blinkRunnable != null && timeCurrentView != null) {
            blinkRunnable.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Settings.System.canWrite exists from API 23, so older devices return true.
     */
    private boolean canWriteSettings() {
        boolean flag = true;
        if (Build.VERSION.SDK_INT >= 23)
            flag = Settings.System.canWrite(this);
        return flag;
    }

    /**
     * Returns true when the phone type is anything other than 0, which is PHONE_TYPE_NONE, and
     * also when no TelephonyManager is returned. Only a device that reports no phone type gets
     * false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonymanager = (TelephonyManager) getSystemService("phone");
        boolean flag = false;
        if (telephonymanager != null) {
            int i = telephonymanager.getPhoneType();
            flag = false;
            if (i != 0)
                flag = true;
        } else {
            flag = true;
        }
        return flag;
    }

    /**
     * If the refresh item exists, its action view is expanded now and the flag is cleared.
     * Otherwise progressStarted keeps the request for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        boolean flag;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            flag = false;
        } else {
            flag = true;
        }
        progressStarted = flag;
    }

    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    private void hideRefreshItem() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        progressStarted = false;
    }

    /**
     * Updates the title, time and buttons from the service, but only when it is on this playlist.
     * The title is set only while the cached title view is null, which playTrack and onStop
     * arrange.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int i = audioService.getPosition();
                setTimeText(i != -1 ? TimeFormatter.format(i) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing the callback before posting keeps a single polling loop, even if
                    // this runs several times while playing.
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes the current playlist through the manager's static slot, then asks the manager to
     * write it to the playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio92613.PlaylistManager.action.SAVE", null, this,
                Radio92613_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio92613_playlist.json");
        Radio92613_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkRunnable != null) {
            blinkRunnable.start();
        }
    }

    /**
     * Negative positions are ignored. Any other row starts playback and logs a Play event.
     */
    @Override
    public final void onItemClick(int i) {
        if (i < 0)
            return;
        playTrack(i);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio92613");
    }

    /**
     * Builds the long-press menu for row i with groups 6 (info), 1 (ringtone), 2 (notification), 3
     * (alarm) and 4 (share). An invalid index gives an empty menu, and the info entry needs a
     * non-null item.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu contextmenu, int i) {
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem item = playlist.getItem(i);
            int titleResId;
            if (item != null) {
                contextmenu.setHeaderTitle(item.title);
                contextmenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                titleResId = R.string.audio_context_menu_ringtone;
                contextmenu.add(1, i, 0, titleResId);
            }
            if (notificationAllowed) {
                titleResId = R.string.audio_context_menu_notification_sound;
                contextmenu.add(2, i, 0, titleResId);
            }
            if (alarmAllowed) {
                titleResId = R.string.audio_context_menu_alarm_sound;
                contextmenu.add(3, i, 0, titleResId);
            }
            if (shareAllowed) {
                titleResId = R.string.audio_context_menu_share;
                contextmenu.add(4, i, 0, titleResId);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio92613_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        return appActivityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen. The code re-checks
     * canWriteSettings instead of reading the result code. When access was granted and a request
     * is pending, the storage permission step follows; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int i, int j, Intent intent) {
        if (i == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingPermissionSource != -1)
                    handleStoragePermission(pendingPermissionCode, pendingPermissionSource);
            } else {
                pendingPermissionCode = -1;
                pendingPermissionSource = -1;
            }
        }
        super.onActivityResult(i, j, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Play hands this playlist to the service and plays
     * its current index, or 0 with no playlist. Prev and next go to the service only when it is on
     * this playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio92613");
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
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                // Without the service on this list, only the playlist's own cursor moves, and the
                // adapter is notified so the rows redraw for the new current index.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and announces the new state with
                // a toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or
                // mode counts as OFF.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * The menu group id selects the action and the item id carries the playlist index, as set in
     * onCreateTrackMenu. Item id -1 is not one of the track entries and goes to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
        int i = menuitem.getItemId();
        if (i == -1)
            return super.onContextItemSelected(menuitem);
        int j = menuitem.getGroupId();
        // Group 6 stores the item and shows the progress dialog. onPrepareDialog then starts the
        // lookup for pendingTrack.
        if (j == 6) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(i);
                if (item != null) {
                    item.type.isLiveStream();
                    pendingTrack = item;
                    showDialog(GETTING_TRACK_INFO_DIALOG);
                }
            }
            return true;
        }
        AudioItem item;
        // Ringtone groups 1 to 3 need system settings write access first, then storage permission.
        // For example, group 2 on row 4 with settings access calls handleStoragePermission(2, 4),
        // which ends in setAsSound(4, 2) once storage is granted.
        switch (j) {
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(1, i);
                        return true;
                    }
                    requestWriteSettingsPermission(1, i);
                    return true;
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(2, i);
                        return true;
                    }
                    requestWriteSettingsPermission(2, i);
                    return true;
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(3, i);
                        return true;
                    }
                    requestWriteSettingsPermission(3, i);
                    return true;
                }
                break;

            // Share sends plain text through ACTION_SEND. The variant naming the app is used only
            // when the built text is empty.
            case 4:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        item = playlist.getItem(i);
                        if (item != null) {
                            String s = buildListeningText(item);
                            String text = s.length() == 0
                                    ? getString(R.string.listening_to, AppNames.getName(this, defaultColor)) : s;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // Download then play, for downloadable non-live items only. A play intent for this
            // track goes to the cache service as a PendingIntent, with another PendingIntent that
            // reloads the playlist file. Each gets its own request code from IdGenerator, because
            // extras do not make intents distinct and equal codes would reuse one PendingIntent.
            case 11:
                if (playlist != null) {
                    item = playlist.getItem(i);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        int resultCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String itemTitle = item.title;
                        // Targets AudioService and its PLAY action by name, so building the intent
                        // does not depend on audioService being connected.
                        Intent playIntent = new Intent("com.mivorio.dev288282.app408032.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", i);
                        playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio92613_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev288282.app408032.extra.TITLE", itemTitle);
                        }
                        Intent loadIntent = Radio92613_PlaylistManager.createLoadIntent(this, "Radio92613_playlist.json");
                        playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, resultCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(item.uri, false, true, autoplayIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio92613");
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                        return true;
                    }
                }
                break;

            // Download only. The connected cache service is called directly; otherwise the service
            // is started with a DOWNLOAD intent and AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    item = playlist.getItem(i);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri);
                            return true;
                        }
                        Intent cacheIntent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", item.uri);
                        cacheIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;

            // Cancelling needs the connected cache service. Without it the case breaks and still
            // returns true.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    item = playlist.getItem(i);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;

            // Groups 14 and 15 both play the row and log it.
            case 14:
            case 15:
                playTrack(i);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio92613");
                return true;

            // Pause (16) and stop (17) act only when the row is the service's current track on
            // this playlist.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            // Group 18 stops the current track and resets its stored progress to 0, or only resets
            // progress for any other row. Rows are redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(i), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(i), 0);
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

            // Group 19 deletes the cached file, directly or through a DELETE intent.
            case 19:
                if (playlist != null) {
                    item = playlist.getItem(i);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(item.uri);
                            return true;
                        }
                        Intent cacheIntent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", item.uri);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;

            // Unknown groups go to the base class. Known groups that could not act break out and
            // return true.
            default:
                return super.onContextItemSelected(menuitem);
        }
        return true;
    }

    /**
     * Sets up views and state, then chooses how to get the playlist. The controls stub is inflated
     * before the buttons are looked up, and the recycler and layout manager exist before
     * refreshList can run. Saved state is restored before the load decision, which depends on the
     * restored track-info flags.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio92613_activity_title);
        // The controls layout lives in a ViewStub. setInflatedId(-1) lets the inflated view keep
        // its own id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        // defaultColor is replaced only while it still holds -1.
        if (defaultColor == -1) {
            defaultColor = AppNames.getDefaultId(this);
        }
        boolean restoringTrackInfo;
        // Restores dialog content, status text and menu flags. restoringTrackInfo ends up true if
        // the info dialog was showing or a lookup was in progress.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastFailedUrl = bundle.getString("LastBad7Html");
            pendingTrack = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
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
                setTrackTitle(statusText);
            }
            progressStarted = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // AutoPlayTrack is read only on a fresh start, so recreation does not replay it.
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;
        // With the manager idle, an expandable list is loaded from file with a one-day limit, or 0
        // while track info is shown or restored. A plain list is built straight from the resource
        // arrays and shown at once. With the manager busy, its broadcast supplies the list later.
        if (!Radio92613_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio92613_track_types, R.array.Radio92613_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
                playlistexpander.path = "Radio92613/radio_playlist_408032_288282_92613";
                Playlist.PlaylistExpander loadedExpander = playlistexpander.withResources(this, R.array.Radio92613_track_files,
                        R.array.Radio92613_track_titles, R.array.Radio92613_track_descriptions,
                        R.array.Radio92613_track_types);
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = getPlaylistMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.ownerClassName = getClass().getName();
                playlist = loadedExpander.build();
                refreshList();
            }
        } else {
            if (bundle == null) {
                // On a fresh start while the manager is busy, the expandable flag is computed from
                // resources. On recreation the saved value stays.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio92613_track_types,
                        R.array.Radio92613_track_files);
            }
            if (Radio92613_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this
        // screen.
        setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes setToolbarColor take the tint from the theme until onToolbarSwatchReady
        // supplies a color.
        setToolbarColor(-1);
    }

    /**
     * Creates each managed dialog once; onPrepareDialog fills its content later. Both ways of
     * closing the info dialog clear showingTrackInfo, so it is not restored afterwards.
     */
    @Override
    protected Dialog onCreateDialog(int i) {
        switch (i) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialoginterface, int j) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialoginterface) {
                        showingTrackInfo = false;
                    }
                }).create();

            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressdialog = new ProgressDialog(this);
                progressdialog.setMessage(getString(R.string.getting_track_info));
                progressdialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running lookup and forgets the track,
                // but only when a task is recorded.
                progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialoginterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return progressdialog;

            default:
                return super.onCreateDialog(i);
        }
    }

    /**
     * Inflates the menu and, when share is enabled, forces it onto the action bar (2 is
     * SHOW_AS_ACTION_ALWAYS). The refresh item is kept only when needRefreshAction is set. A
     * refresh indicator requested earlier is shown now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStarted)
                showRefreshItem();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the info lookup and drops the service reference. Unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * flag true means this method handled the item, and false lets the base class try. The shuffle
     * items set flag false after changing the mode, so the base class also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        boolean flag = true;
        switch (menuitem.getItemId()) {

            default:
                flag = false;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                break;

            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio92613");
                break;

            case R.id.repeat_mode_all:
                if (playlist == null) {
                    flag = false;
                } else {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist == null) {
                    flag = false;
                } else {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist == null) {
                    flag = false;
                } else {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            // Share text prefers the service's now-playing text, skipping the no_track
            // placeholder, plus the uri of a remote item. Without a service track it describes the
            // playlist's current item. If the text is still empty, it names the app.
            case R.id.share:
                String s = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        s = getString(R.string.listening_to, nowPlaying);
                    AudioItem audioitem = audioService.getCurrentItem();
                    if (audioitem != null && audioitem.isRemote()) {
                        if (s.length() > 0)
                            s = s + " ";
                        s = s + audioitem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    s = buildListeningText(playlist.getCurrentItem());
                }
                String text = s.length() == 0
                        ? getString(R.string.listening_to, AppNames.getName(this, defaultColor)) : s;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                flag = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                flag = false;
                break;

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
        }
        if (flag || super.onOptionsItemSelected(menuitem))
            return true;
        else
            return false;
    }

    /**
     * Saves scroll position and player state each time the screen leaves the foreground, and
     * clears the mark set by onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Runs each time a managed dialog is shown, including when a recreated activity shows it
     * again. For the info dialog, each section appears only if its text is non-empty. For the
     * progress dialog it starts the lookup for pendingTrack, so a saved pendingTrack restarts the
     * lookup after recreation.
     */
    @Override
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);
        if (i == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the description
                        // height is known.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (i == GETTING_TRACK_INFO_DIALOG) {
            final AudioItem track = pendingTrack;
            if (track != null) {
                // Live streams use the stream info loader unless this uri is the one that failed
                // last. In that case the dialog opens at once with empty info. A null or empty
                // result stores the uri in lastFailedUrl.
                if (track.type.isLiveStream()) {
                    if (isNewFailedUrl(track.uri)) {
                        pendingTrack = track;
                        StreamInfoTask2 shoutcastTask = new StreamInfoTask2(new StreamInfoTask2.LoadListener() {
                            @Override
                            public void onLoaded(StreamInfo info) {
                                if (info == null || info == StreamInfo.empty()) {
                                    lastFailedUrl = track.uri;
                                }
                                showTrackInfo(track, info);
                            }
                        });
                        pendingTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{track.uri});
                        return;
                    }
                    showTrackInfo(track, StreamInfo.empty());
                    return;
                }
                pendingTrack = track;
                // Shared callback for the asset and stream metadata loaders. It clears pending
                // state, then posts the switch to the info dialog and fills artist, album and year
                // over the blanks set by setTrackInfo.
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo metadata) {
                        pendingTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                                    setTrackInfo(track, null);
                                    if (metadata != null) {
                                        trackInfoAlbum = metadata.album;
                                        trackInfoArtist = metadata.artist;
                                        trackInfoYear = metadata.year;
                                    }
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG);
                                }
                            });
                        }
                    }
                };
                // Asset tracks are opened from app assets, prefixed with the playlist folder when
                // that is non-empty: folder radio and uri a.mp3 give radio/a.mp3. If opening
                // fails, the dialog still shows the item's own title and description.
                if (track.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    pendingTask = assetTask;
                    try {
                        String uri = track.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                                    setTrackInfo(track, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask streamTask = new StreamInfoTask(listener);
                pendingTask = streamTask;
                streamTask.execute(new String[]{track.uri});
                return;
            }
            // With no pending track, the progress dialog is just removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes a storage request made by handleStoragePermission. A result of 0 is
     * PERMISSION_GRANTED, and codes 1, 2 and 3 map to types 1, 2 and 4. An empty results array
     * counts as refused, and pending state is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int i, String as[], int ai[]) {
        switch (i) {
            case 1:
                if (ai.length > 0 && ai[0] == 0)
                    setAsSound(pendingPermissionSource, 1);
                break;
            case 2:
                if (ai.length > 0 && ai[0] == 0)
                    setAsSound(pendingPermissionSource, 2);
                break;
            case 3:
                if (ai.length > 0 && ai[0] == 0)
                    setAsSound(pendingPermissionSource, 4);
                break;
            default:
                super.onRequestPermissionsResult(i, as, ai);
                break;
        }
        pendingPermissionCode = -1;
        pendingPermissionSource = -1;
    }

    /**
     * Only for an expandable list. Status EXPANDED starts a new expansion, and status SAVED
     * reloads with the one-day limit. Any other status does nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio92613_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle instanceState) {
        super.onRestoreInstanceState(instanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores dialog content, lookup state and menu flags for onCreate. The scroll offset is read
     * from the live dialog only while it is showing. Otherwise TrackInfoScrollY is not written,
     * and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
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
        outState.putBoolean("StartProgressWhenActionReady", progressStarted);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService unless it is already bound or binding (flag 1 is BIND_AUTO_CREATE). It
     * registers the three local receivers, each only if its field is null, then refreshes the
     * playback UI.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent svc = new Intent("com.mivorio.dev288282.app408032.audio.action.START",
                    null, this, AudioService.class);
            svc.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
            bindService(svc, serviceConnection, 1);
        }
        if (audioServiceReceiver == null) {
            IntentFilter playingFilter = new IntentFilter("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED");
            playingFilter.addAction("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playingFilter.addAction("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED");
            playingFilter.addAction("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED");
            playingFilter.addAction("com.mivorio.dev288282.app408032.broadcast.ERROR");
            playingFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, playingFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev288282.app408032.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev288282.app408032.Radio92613.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev288282.app408032.Radio92613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev288282.app408032.Radio92613.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev288282.app408032.Radio92613.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev288282.app408032.Radio92613.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Mirrors onStart. The playlist is saved unless the manager is already saving or expanding.
     * The cache task is cancelled, the service is unbound, the receivers are removed and their
     * fields nulled so the next onStart registers them again, and blinking and polling stop.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio92613_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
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
        stopBlinking();
        if (timeCurrentView != null)
            timeCurrentView.removeCallbacks(progressRunnable);
        // Dropping the cached views makes the next start look them up again, and lets
        // refreshPlaybackUi set the title afresh.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * mainColor -1 leaves the controls background unchanged. The swatch color always goes to
     * setToolbarColor, where -1 means the theme default.
     */
    @Override
    protected void onToolbarSwatchReady(int mainColor, int swatchColor) {
        if (mainColor != -1) {
            toolbarColor = mainColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        setToolbarColor(swatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev288282.app408032.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies results from the playlist manager. LOADED and EXPANDED both swap in the manager's
     * current playlist. NOT_LOADED falls back to building the list by expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlaying = false;

            if ("com.mivorio.dev288282.app408032.Radio92613.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap. It is true when the service has no playlist or its
                // playlist matches the current one, and in that case the new list is also pushed
                // to the service.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    isPlaying = true;
                }
                // Repeat resets to OFF. The shuffle mode is read before the list is replaced, so
                // the old list's mode carries over.
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newlist = Radio92613_PlaylistManager.getCurrentPlaylist();
                if (newlist != null) {
                    playlist = newlist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing first gives the new list the service's index and state. Only then is
                    // the list redrawn and saved back to file.
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    }
                    isPodcast();
                    isRadio();
                    refreshPlaybackUi();
                    // Resumes blinking if the service is paused on the new list.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    usesAudioCache();
                }
                return;
            }
            if ("com.mivorio.dev288282.app408032.Radio92613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same swap as LOADED but without saving here, because expandPlaylist already asked
            // the manager to save after expanding. The refresh indicator is hidden either way.
            if ("com.mivorio.dev288282.app408032.Radio92613.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    isPlaying = true;
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newlist = Radio92613_PlaylistManager.getCurrentPlaylist();
                if (newlist != null) {
                    playlist = newlist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    }
                    usesAudioCache();
                }
                hideRefreshItem();
                return;
            }
            // ERROR broadcasts carry a PlaylistStatus name, and valueOf throws if the name is not
            // one of its constants. Only an expansion error changes the UI, by hiding the refresh
            // indicator.
            if (!"com.mivorio.dev288282.app408032.Radio92613.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev288282.app408032.Radio92613.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            usesAudioCache();
        }
    }

    /**
     * Turns AudioService broadcasts into UI updates. Every broadcast is ignored unless the service
     * is on this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
            if ("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.STATE");
                intent.getIntExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, since valueOf throws
                // otherwise. Preparing and Playing show pause and stop blinking. Stopped resets
                // progress and shows play, and Paused shows play and starts blinking. The rows are
                // redrawn after any state.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked on stop unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        isPodcast();
                        isRadio();
                        refreshPlaybackUi();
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
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            // Uses the SEEK_POSITION extra, 0 when absent, for the seek bar when one exists and
            // for the time text.
            if ("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int i = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(i);
                    setTimeText(formatTime(i));
                    return;
                }
                isRadio();
                int i = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
                setTimeText(formatTime(i));
                return;
            }
            // Missing or empty text becomes the no_track string. Non-empty text is blanked while
            // the service is stopped, unless the title already shows no_track.
            if ("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String s = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.NOW_PLAYING_TEXT");
                if (s != null && s.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        s = "";
                    }
                } else {
                    s = getString(R.string.no_track);
                }
                setTrackTitle(s);
                return;
            }
            // On ERROR the service's message replaces the title.
            if (!"com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev288282.app408032.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Background pass that brings cache records in line with the files on disk and with what the
     * service is playing. It returns whether any record changed. onPostExecute redraws the rows
     * only in that case, and only if the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object aobj[]) {
            Playlist currentPlaylist = playlist;
            boolean changed = false;
            if (currentPlaylist != null && audioCacheService != null) {
                // cacheAvailable gates the on-disk checks and canDownload gates starting queued
                // downloads. Both come from NetworkState.isConnected.
                boolean cacheAvailable = NetworkState.isConnected();
                boolean canDownload = NetworkState.isConnected();
                if (audioService != null) {
                    // With a service, each tracked item is checked. A downloaded flag without its
                    // file is cleared. A DOWNLOADED state without the flag becomes downloaded or
                    // NONE, depending on the file. Queued downloadable non-live items start
                    // downloading. PLAYING or STREAMING records that are not the service's current
                    // item become STOPPED.
                    boolean playingThis = playlist.matches(audioService.getPlaylist());
                    AudioItem currentItem = playingThis ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    for (int j = 0; j < count && !isCancelled(); j++) {
                        AudioItem item = playlist.getItem(j);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(cacheAvailable && isCachedFilePresent(cacheItem.fileName))) {
                                        audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && isCachedFilePresent(cacheItem.fileName))
                                        audioCacheService.setDownloaded(uri, true);
                                    else
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState cachestate = cacheItem.state;
                                if (canDownload && cachestate == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri);
                                    }
                                } else if ((cachestate == CacheItem.CacheState.PLAYING || cachestate == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the service. If the service is neither playing nor paused, that
                            // record is left as it is.
                            if (playingThis && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        service = audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    service = audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run. Items whose record already
                    // agrees with the disk are skipped without marking a change.
                    int k = playlist.size();
                    changed = false;
                    for (int l = 0; l < k && !isCancelled(); l++) {
                        AudioItem item = playlist.getItem(l);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheAvailable && isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && isCachedFilePresent(cacheItem.fileName))
                                        audioCacheService.setDownloaded(uri, true);
                                    else
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean changed = (Boolean) obj;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
