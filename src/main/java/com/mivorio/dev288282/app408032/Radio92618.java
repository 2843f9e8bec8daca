/*
 * Shows a radio playlist screen that drives a separate AudioService. The playlist comes from one
 * of two places: it is built directly from resource arrays, or, when those arrays say it must be
 * expanded, a playlist manager service loads it from a saved JSON file or expands and saves it,
 * then reports back by broadcast. Taps and menus become intents to the audio, cache, ringtone and
 * playlist manager services. Three LocalBroadcastManager receivers, registered in onStart and
 * removed in onStop, update the title, elapsed time, buttons and rows from what those services
 * report. Shuffle and repeat modes are kept in shared preferences, while the list scroll position
 * and playback state go into this activity's own preferences.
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
 * The activity is the click listener for the control buttons and also the PlaylistAdapter's
 * row-click and row-menu listener. The adapter built in refreshTrackList therefore sends taps to
 * onItemClick and long-press menus to onCreateTrackMenu.
 */
public class Radio92618 extends MivorioActivity implements
        View.OnClickListener, com.mivorio.dev288282.app408032.PlaylistAdapter.ItemClickListener,
        com.mivorio.dev288282.app408032.PlaylistAdapter.OnTrackMenuListener
{
    /**
     * Dialog id for the track information dialog, used with showDialog and removeDialog.
     * onCreateDialog inflates the dialog's view, and onPrepareDialog fills it from the trackInfo
     * fields each time the dialog is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog id for the indeterminate "getting track info" dialog. Preparing this dialog in
     * onPrepareDialog is what starts the metadata fetch for pendingItem.
     */
    private static final int DIALOG_PROGRESS = 3;
    /**
     * The control views are looked up by id the first time they are needed and cached. onStop sets
     * trackTitleView and seekBar back to null so they are looked up again later.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Holds the last text passed to setTrackTitle. It is saved as "StatusText", and the receiver
     * compares it with the no_track string to decide whether a stop or a new now-playing text
     * should blank the title.
     */
    private String statusText;
    /**
     * Starts at -1; onCreate then replaces it with AppNames.getDefaultId. Its value is passed to
     * AppNames.getName to build the fallback share text. The parameters of applyThemeColors and
     * onToolbarSwatchReady use the same name, so inside those methods it refers to the parameter
     * and not to this field.
     */
    int accentColor = -1;
    /**
     * Holds the ringtone request (1 ringtone, 2 notification, 3 alarm) and the track position that
     * are waiting on a permission step. -1 in both means nothing is pending. A decline, a cancel
     * or a completed request resets both values.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionValue = -1;
    private Playlist playlist;
    /**
     * Read from PodcastPreferences each time onStart runs.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast. A new message replaces the text of the toast already on
     * screen instead of queueing a second toast behind it.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Colour used for the control icons and the title text. applyThemeColors replaces it with the
     * toolbar theme's text colour or with an accent colour passed in.
     */
    private int defaultColor = -536870913;
    /**
     * Set in applyThemeColors from the toolbar theme's accent colour. When there is no toolbar
     * theme it falls back to defaultColor.
     */
    private int tintColor = -536870913;
    private static boolean enabled = true;
    private boolean cacheBound;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * serviceBound is true from onServiceConnected until unbind or disconnect. serviceStarting
     * marks a bindService call that is still in flight, so onStart and playTrack do not bind
     * twice. onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * These flags decide which entries onCreateTrackMenu adds to a row's menu.
     * onContextItemSelected checks the same flag again before acting, so a disabled action does
     * nothing even if its item is selected.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    /**
     * Set in onCreate. It registers the three receivers in onStart and unregisters them in onStop,
     * so broadcasts reach this screen only while it is started.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The blink runnable flips this flag on each run. The elapsed-time view is made visible when
     * the flag was true before the flip and invisible when it was false.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created on the thread that constructs the activity. Task callbacks post dialog changes
     * through it so that showDialog and removeDialog run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Shared by all instances because it is static. isParentReachable delegates to it.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    /**
     * True when the track resources say the playlist must be expanded by the manager service. It
     * decides whether onCreate loads from file, whether onRestart reloads and whether onStop
     * saves. It is kept across recreation as "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 plays once the service is bound and a playlist exists. The flag is cleared
     * after it is consumed, and onCreate always resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set to true when a non-configuration instance is retained, and cleared again in the next
     * onPause.
     */
    private boolean retainingInstance;
    private CacheLoader dialogTask;
    /**
     * The refresh action item, non-null only while the options menu holds it, which requires
     * needRefresh. Expanding its action view shows the loading spinner and collapsing it hides the
     * spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed. onCreateOptionsMenu shows the
     * spinner when this is set, and it is saved across recreation as
     * "StartProgressWhenActionReady".
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set whenever the playlist
     * is expandable.
     */
    private boolean needRefresh;
    /**
     * The display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is reset
     * to -1 the first time the service and a playlist are both available, whether or not the track
     * actually plays.
     */
    private int autoPlayTrack = -1;
    /**
     * onStop cancels this task and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * True while the track-info dialog should be on screen. It is saved so the dialog contents
     * survive recreation, and the OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * These fields hold what the track-info dialog shows. They live in fields so onPrepareDialog
     * can refill the views and onSaveInstanceState can save them. A null or empty field hides its
     * section of the dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched. It is non-null from the menu choice until
     * showTrackInfo or a failure clears it. It is saved as the Parcelable "GettingTrackInfo", and
     * restoring it makes onCreate choose a max age of 0 for the playlist load.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared by isNewTrackInfo against a stream uri. A live stream whose uri equals this value
     * skips the fetch and shows empty info. It is declared volatile and is saved and restored
     * under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Connection for the AudioService binding. On connect it takes the service from the binder,
     * brings the activity and service playlists into step in one direction or the other, and runs
     * any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is cast to ServiceBinder and the service is read from its serviceRef. If
            // that reference is empty, audioService becomes null and the null checks below skip
            // the playlist sync.
            audioService = (AudioService) ((com.mivorio.dev288282.app408032.ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // refreshPlaybackUi does nothing unless the service is running this playlist, so it is
            // safe to call before the sync below.
            refreshPlaybackUi();
            // A service found paused on this playlist restarts the blinking elapsed time, so
            // returning to the screen still shows the pause.
            if (audioService != null && isPlaybackActive())
            {
                AudioService.PlaybackState playbackState = audioService.getState();
                if (playbackState == AudioService.PlaybackState.Paused)
                {
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                // If the service has no list or an empty one, it is given this activity's playlist
                // without auto-start. If its list matches this one, the activity adopts the
                // service's instance so both share one object and one current index. A different
                // list in the service is left alone.
                if (serviceList == null || serviceList.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    audioService.setAutoStart(false);
                }
                else
                {
                    if (playlist.matches(serviceList))
                    {
                        playlist = serviceList;
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        audioService.setAutoStart(false);
                        // The adapter is pointed at the service's playlist object so the rows show
                        // its current index and state.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            ((com.mivorio.dev288282.app408032.PlaylistAdapter)adapter).setPlaylist(serviceList);
                        }
                    }
                }
                // An explicit autoPlayTrack takes priority over autoPlayPending. Both are cleared
                // after one play, so a later reconnect does not restart playback. Example: a
                // launch with AutoPlayTrack=4 plays index 4 and sets autoPlayTrack back to -1.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared here. audioService keeps its reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. On connect it stores the service and then calls switchFile
     * with the shared cache file name followed by loadFile with this screen's cache file name, in
     * that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((com.mivorio.dev288282.app408032.ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadFile("Radio92618_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // The dialog task reference is dropped together with the cache binding.
            dialogTask = null;
        }
    };

    /**
     * Each run flips the visibility of the elapsed-time view. The timer is started when playback
     * pauses. The receiver's Preparing, Playing and Stopped branches stop it and force the view
     * back to VISIBLE, so it never stays hidden; onDestroy also stops it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (timeCurrentView != null)
            {
                if (titleBlinkVisible)
                {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Reads the service position, shows it on the seek bar when one exists and as text, and
     * reposts itself 1000 ms later only while the service is playing, so the ticks stop on their
     * own after a pause or stop. A position of -1 is shown as "0:00" and is also written to the
     * seek bar unchanged.
     */
    private Runnable progressTicker = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int progress = audioService.getPosition();
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setTimeText(com.mivorio.dev288282.app408032.TimeFormatter.format(progress));
                    }
                    else
                    {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                }
                else
                {
                    // With no seek bar the tick is reposted on the time view, the same view that
                    // refreshPlaybackUi posts to and onStop removes callbacks from.
                    int progress = audioService.getPosition();
                    if (progress != -1)
                    {
                        setTimeText(com.mivorio.dev288282.app408032.TimeFormatter.format(progress));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text. The title comes first, then the non-empty artist, album and year
     * joined by ", " inside parentheses, then the uri for remote items. An item without a title
     * gives just its uri. Example: title "Song", artist "A", no album, year "1999", local item
     * gives "Song (A, 1999)". A null item still passes an empty label through the listening_to
     * format.
     */
    private String buildTrackLabel(AudioItem item)
    {
        String label = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                label = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part is added only when at least one of artist, album or year
                // is present, so a title with none of them carries no empty "()".
                if (hasArtist || hasAlbum || hasYear)
                {
                    label += " (";
                    if (hasArtist)
                    {
                        label += artist;
                        if (hasAlbum)
                        {
                            label += ", " + album;
                        }
                        if (hasYear)
                        {
                            label += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        label += album;
                        if (hasYear)
                        {
                            label += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        label += year;
                    }
                    label += ")";
                }
                // Remote items also get their uri after a space, so the shared text points at the
                // stream.
                if (item.isRemote())
                {
                    if (label.length() > 0)
                        label += " ";
                    label += item.uri;
                }
            }
            else
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    label = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * Records the pending request, then checks WRITE_EXTERNAL_STORAGE. If it is missing, the
     * method asks for it, showing a rationale dialog first when the platform says one is due. If
     * it is already granted, the sound is set at once and the pending pair is cleared. The request
     * code is the type (1, 2 or 3), which onRequestPermissionsResult maps back to a
     * RingtoneManager type.
     */
    private void requestStoragePermission(final int type, int pos)
    {
        pendingPermissionType = type;
        pendingPermissionValue = pos;
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // OK asks for the permission with the stored type as the request code. Cancel, any
                // other button or dismissing the dialog clears the pending pair so a stale
                // position cannot be used later.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio92618.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionValue = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingPermissionValue = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(
                        this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            // The types map as 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM. Any
            // other type sets nothing, but the pending pair is still cleared.
            switch (type)
            {
                case 1:
                    setAsRingtone(pos, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(pos, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionValue = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing a maximum age in
     * milliseconds. The reply arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * PlaylistManagerReceiver answers NOT_LOADED by expanding the playlist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent(
                "com.mivorio.dev288282.app408032.Radio92618.PlaylistManager.action.LOAD", null, this,
                Radio92618_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio92618_playlist.json");
        intent.putExtra(
                "com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Background task that compares each playlist item's cache record with the files on disk and
     * with what the player is doing. It returns Boolean true when any record changed so that
     * onPostExecute redraws the list. It reaches the activity through its radio field.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio92618 radio;

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // A cancelled task drops its result without touching the list.
            if (isCancelled())
                return;

            if (changed && radio.recyclerView != null)
            {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final Object doInBackground(Object[] distinct)
        {
            boolean changed = false;

            final Playlist workingPlaylist = radio.playlist;
            // Both a playlist and a bound cache service are needed. Without them nothing is
            // changed and false is returned.
            if (workingPlaylist != null && radio.audioCacheService != null)
            {
                // This connectivity result decides below whether queued items start downloading
                // during this pass.
                boolean mobileConnected = com.mivorio.dev288282.app408032.NetworkState.isConnected();
                AudioItem current;
                if (radio.audioService != null)
                {
                    final Playlist player = radio.audioService.getPlaylist();
                    boolean samePlaylist = workingPlaylist.matches(player);
                    // The player's current item is used only when the player runs this same
                    // playlist. Otherwise an empty item is the value compared against, so no row
                    // counts as current.
                    current = samePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    // The loop checks isCancelled on every step, so a cancel stops it part way
                    // through. Any changes already made stay in place.
                    for (int i = 0, n = radio.playlist.size(); i < n && !isCancelled(); i++)
                    {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean currentItem = item.isSameAs(current);
                            if (radio.audioCacheService.isTracked(url))
                            {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded)
                                {
                                    // A record marked cached is kept only while the record has a
                                    // non-empty path and that file exists. Otherwise it is flagged
                                    // as not downloaded.
                                    boolean isCached = radio.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(radio.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                    if (!isCached)
                                    {
                                        radio.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean isCached = radio.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(radio.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                    if (isCached)
                                    {
                                        radio.audioCacheService.setDownloaded(url, true);
                                    }
                                    else
                                    {
                                        radio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued item starts downloading only while the connectivity
                                // check is true, and only if it is downloadable and not a live
                                // stream.
                                if (mobileConnected && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        radio.audioCacheService.download(item.uri);
                                    }
                                }
                                else
                                {
                                    // A record left as PLAYING or STREAMING for an item the player
                                    // is not on is reset to STOPPED. Example: the player moves
                                    // from track 2 to track 3, and track 2's record still says
                                    // PLAYING, so it becomes STOPPED.
                                    if (state == CacheItem.CacheState.PLAYING
                                            || state == CacheItem.CacheState.STREAMING)
                                    {
                                        if (!samePlaylist || !currentItem)
                                        {
                                            radio.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The current item's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. This runs whether or not
                            // isTracked returned true for the uri.
                            if (samePlaylist && currentItem)
                            {
                                if (radio.audioService.isPlaying())
                                {
                                    if (radio.audioService.isStreaming())
                                    {
                                        radio.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        radio.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (radio.audioService.isPaused())
                                {
                                    radio.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the file checks run. Downloads whose file
                    // exists are skipped, and missing ones lose the downloaded flag.
                    // DOWNLOADED-state records are corrected as above, and every other record is
                    // skipped. changed is set only for records that were altered.
                    for (int i = 0, n = radio.playlist.size(); i < n && !isCancelled(); i++)
                    {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (radio.audioCacheService.isTracked(url))
                            {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded)
                                {
                                    boolean isCached = radio.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(radio.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                    if (isCached)
                                    {
                                        continue;
                                    }
                                    radio.audioCacheService.setDownloaded(url, false);
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean isCached = radio.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(radio.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                    if (isCached)
                                    {
                                        radio.audioCacheService.setDownloaded(url, true);
                                    }
                                    else
                                    {
                                        radio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                else
                                {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (radio.playlist != null)
            {
                AudioCacheService playlistCache = radio.audioCacheService;
            }
            return new Boolean(changed);
        }
    }

    /**
     * Task listeners call this method, possibly from a background thread, so it clears the pending
     * fields at once and posts all dialog work to the handler. Artist, album and year are blanked
     * so those sections hide in the dialog.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo metadata)
    {
        pendingTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_PROGRESS);
                    // metadata is compared by reference with StreamInfo.empty(), the value the
                    // listeners pass when there is no stream data. Real stream data adds the song
                    // title after two line breaks and builds a block of status, listener counts
                    // and bitrate.
                    if (metadata != null && metadata != StreamInfo.empty())
                    {
                        String lineBreak = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle += lineBreak + lineBreak + metadata.getSongTitle();
                        // A non-zero status selects the online text and zero selects the offline
                        // text. Each later part is placed on its own line.
                        trackInfoShoutcast = getString(metadata.status != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineBreak + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners)
                                + lineBreak + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners)
                                + lineBreak + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) + lineBreak + getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * Sets the shuffle mode on both the activity's playlist and the service's playlist, which may
     * be the same object. It then stores the mode name under "PLAYLIST_MODE" in the shared
     * playlist preferences. A non-empty message is shown as a toast; a null message shows nothing.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist player = audioService != null ? audioService.getPlaylist() : null;
        if (player != null)
        {
            player.shuffleMode = mode;
        }
        SharedPreferences prefs = getPlaylistPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is on disk before the method returns.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * The service gets the repeat mode through its setter, while the local playlist has its field
     * set directly. The mode name is stored under "REPEAT_MODE" in the same shared preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences prefs = getPlaylistPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Hands newPlaylist to the service, carrying over the service's playback state and, in one
     * case, its current track. The track is carried over only when the service's list does not
     * match the activity's playlist but does match newPlaylist. If the service's list matches
     * neither, the method returns without changing the service. If the service has no list,
     * newPlaylist is set without any carry-over.
     */
    private void setPlaylistCurrent(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist player = audioService.getPlaylist();
            if (player != null)
            {
                Playlist.prepare();
                if (!player.matches((Object) playlist))
                {
                    if (!player.matches(newPlaylist))
                    {
                        return;
                    }
                    // keep the track the service is playing selected in the new list
                    int index = player.getCurrentIndex();
                    // The service's index is kept while it still points at the service's current
                    // item. Otherwise the current item is searched for in the new list, first as
                    // an item and then by uri. Example: the service holds index 5, but its current
                    // item sits at index 2 in the new list, so indexOf returns 2.
                    if (index == -1 || !AudioItem.areSame(player.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index that was not found stays -1 and fails this check, so the new list
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The list takes the service's playback state so the rows show the same state the
                // player is in.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
        }
    }

    /**
     * Both buttons share one listener, which switches on the button code. Back or a touch outside
     * the dialog goes to cancelListener instead, so callers must clear their state in both places.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause in place of play only when playing is true and the service is running this
     * playlist. Otherwise play is shown. The buttons are looked up on first use, and whichever
     * ones are found get opposite visibility.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlaybackActive();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true for a non-null uri that differs from lastBadHtml. A null uri returns false.
     */
    private boolean isNewTrackInfo(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Null or empty messages are ignored. The Toast is created once with empty text and only has
     * its text replaced afterwards.
     */
    private void showToast(final String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Stores the pending pair and explains the request in a dialog. OK opens the system screen
     * that manages this package's write-settings access, using request code 50. onActivityResult
     * then checks canWriteSettings again and moves on to the storage step. The current grant is
     * not checked here, because callers use this method only when canWriteSettings returns false.
     */
    private void requestWriteSettingsPermission(int type, int pos)
    {
        pendingPermissionType = type;
        pendingPermissionValue = pos;
                showConfirmDialog(getString(R.string.write_settings_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        Intent permIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                        permIntent.setData(Uri.parse("package:com.mivorio.dev288282.app408032"));
                                        startActivityForResult(permIntent, 50);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionValue = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingPermissionValue = -1;
                            }
                        });
    }

    /**
     * The time view is looked up on first use. Text is dropped when the layout has no such view.
     */
    private void setTimeText(String s)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(s);
        }
    }

    /**
     * Resolves the control colour. A colour passed in is used as it is. onToolbarSwatchReady
     * passes through its accent argument and onCreate passes -1. tintColor starts as that colour
     * and is replaced by the toolbar theme's accent. The resolved colour is then applied to the
     * play, pause and stop icons and to the title and time text.
     */
    private void applyThemeColors(int accentColor)
    {
        // -1 takes the color from the toolbar theme
        if (accentColor == -1)
        {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                this.defaultColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            this.defaultColor = accentColor;
        }
        tintColor = defaultColor;
        int toolbarTheme = ThemeUtils.getThemeResId(
                this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.defaultColor);
        }
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null)
        {
            // SRC_IN keeps the icon's alpha shape and replaces its colours with the filter colour,
            // so each icon becomes a solid tint.
            button.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null)
        {
            button.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null)
        {
            title.setTextColor(this.defaultColor);
        }
        title = (TextView) findViewById(R.id.time_current);
        if (title != null)
        {
            title.setTextColor(this.defaultColor);
        }
        button = (ImageView) findViewById(R.id.stop);
        if (button != null)
        {
            button.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the position is
     * valid, the item is not a live stream, and telephony exists when a ringtone is requested. The
     * first failure shows a long toast. When all pass, the item, the playlist folder and the type
     * go to SetRingtoneService, whose results come back as broadcasts to SetRingtoneReceiver.
     */
    private void setAsRingtone(int pos, int type)
    {
        boolean available = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (!available)
        {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
        else if (playlist != null)
        {
            // An out-of-range position gives a null item, which takes the "could not get selected
            // item" branch.
            AudioItem item = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
            if (item == null)
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else if (item.type.isLiveStream())
            {
                String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
            else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
            {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else
            {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the text can still be saved and
     * restored.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Sets the playlist's current index and reads the item at the same position from the adapter.
     * A null item or no service stops here. Otherwise the service gets this playlist with
     * auto-start off and a play intent carrying TRACK_INDEX. trackTitleView is set to null so the
     * next refreshPlaybackUi writes the new now-playing text.
     */
    private void playTrack(int pos)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(pos);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = adapter != null
                ? ((com.mivorio.dev288282.app408032.PlaylistAdapter)adapter).getItem(pos) : null;
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                audioService.setAutoStart(false);
                Intent intent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(
                        "com.mivorio.dev288282.app408032.extra.TRACK_INDEX", pos);
                startService(intent);
                trackTitleView = null;
                // When not bound, the play intent is also used to bind, and onServiceConnected
                // refreshes the UI. When already bound, the UI is refreshed now.
                if (!serviceBound)
                {
                    serviceStarting = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException. setAsRingtone's callers pass only the three handled types.
     */
    private String getRingtoneTypeName(int type)
    {
        int stringResId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE: stringResId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: stringResId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: stringResId = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringResId);
    }

    /**
     * Returns "radio_event": the lower-cased activity type with "_event" added.
     */
    private static String getEventName()
    {
        String activityName = "Radio";
        activityName = activityName.toLowerCase();
        return activityName + "_event";
    }

    /**
     * Builds an empty playlist with PlaylistExpander using the current shuffle mode and repeat
     * OFF, and sets it as the manager's current playlist before sending EXPAND. The intent carries
     * the four track resource array ids and asks the manager to save after expanding. The spinner
     * stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
                "com.mivorio.dev288282.app408032.Radio92618.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio92618_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio92618/radio_playlist_408032_288282_92618";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio92618_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(
                "com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID", R.array.Radio92618_track_files);
        intent.putExtra(
                "com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio92618_track_titles);
        intent.putExtra(
                "com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio92618_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio92618_track_types);
        intent.putExtra(
                "com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio92618_playlist.json");
        intent.putExtra(
                "com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * On the first call it creates the adapter, with this activity as context and as both
     * listeners; later calls give the existing adapter the current playlist. It then scrolls to
     * the "listIndex" saved by savePlaybackState (0 by default) and, if the service is bound and a
     * playlist exists, resolves any pending auto-play.
     */
    private void refreshTrackList()
    {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
        {
            RecyclerView.Adapter adapter = new com.mivorio.dev288282.app408032.PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_radio92618);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                ((com.mivorio.dev288282.app408032.PlaylistAdapter)adapter).setPlaylist(playlist);
            }
        }
        // Mode 0 opens this activity's private preferences, the same file savePlaybackState
        // writes.
        SharedPreferences pref = getPreferences(0);
        if (pref != null)
        {
            int currentIndex = pref.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(currentIndex);
            }
        }
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                Playlist player = audioService.getPlaylist();
                boolean samePlaylist = playlist.matches(player);
                // Auto-play starts only when the service is stopped, or paused on a different
                // list, so a paused track of this list is not restarted. autoPlayTrack is cleared
                // whether or not it played.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                Playlist player = audioService.getPlaylist();
                boolean samePlaylist = playlist.matches(player);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
            }
            else return;
            // Reached only when an auto-play was requested. The "else return" above leaves
            // autoPlayPending untouched when there was nothing to do.
            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE. Any screen that opens the
     * same name reads the same values.
     */
    private SharedPreferences getPlaylistPrefs()
    {
        return getSharedPreferences("com.mivorio.dev288282.app408032.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Resolves the shuffle mode from the local playlist first, then from the service, then
     * defaults to SEQUENTIAL. A local playlist whose shuffleMode is null returns null. The local
     * variable starts as null, so the block always runs.
     */
    private Playlist.ShuffleMode getPlaybackMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row as "listIndex", using 0 when no row is fully visible. It
     * also saves the playlist's playback state name and current index. Nothing is saved without a
     * layout manager. It is called from onPause and before a refresh.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == RecyclerView.NO_POSITION)
                currentIndex = 0;
            SharedPreferences pref = getPreferences(0);
            if (pref != null)
            {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service exists and is running a playlist that matches this screen's. UI
     * updates and the audio receiver are gated on this check, so a service playing another
     * screen's list does not change this one.
     */
    private boolean isPlaybackActive()
    {
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * On API 23 and later this asks Settings.System.canWrite. Earlier versions grant the
     * permission at install time, so they return true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE counts as no
     * phone, which hides and blocks the ringtone option.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view to show the spinner.
     */
    private void showRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
        {
            // the menu is not ready yet; show the spinner once it is
            progressWhenReady = true;
        }
    }

    /**
     * The flag is cleared whether or not the item exists, so a spinner requested earlier is not
     * shown when the menu is built later.
     */
    private void hideRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Runs only when the service is running this playlist. With a track, the title is written only
     * if the title view is not yet cached (playTrack and onStop clear it), the time text is set,
     * and the one-second ticker restarts while playing. Without a track the time reads "0:00". The
     * play and pause buttons are updated in both cases.
     */
    private void refreshPlaybackUi()
    {
        if (audioService != null && isPlaybackActive())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1
                        ? com.mivorio.dev288282.app408032.TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying())
                {
                    if (timeCurrentView != null)
                    {
                        // Removing the callbacks first keeps a single ticker chain running.
                        // Without it, each refresh would add another chain and the time would
                        // update more than once a second.
                        timeCurrentView.removeCallbacks(progressTicker);
                        timeCurrentView.postDelayed(progressTicker, 1000);
                    }
                }
            }
            else
            {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Sets the activity's playlist as the manager's current playlist and then sends SAVE with the
     * JSON file name. The PLAYLIST_SAVED broadcast that follows needs no handling.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
                "com.mivorio.dev288282.app408032.Radio92618.PlaylistManager.action.SAVE", null, this,
                Radio92618_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio92618_playlist.json");
        Radio92618_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored. A valid tap plays
     * the track and logs a Play analytics event.
     */
    @Override
    public final void onItemClick(int x)
    {
        if (x < 0)
            return;
        playTrack(x);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio92618");
    }

    /**
     * The group id of each menu item encodes the action (1 ringtone, 2 notification, 3 alarm, 4
     * share, 6 info), and the item id carries the track position that onContextItemSelected reads
     * back. An invalid index adds nothing. A null item gets a generic header and no info entry.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int x)
    {
        if (playlist != null && playlist.isValidIndex(x))
        {
            AudioItem item = playlist.getItem(x);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, x, Menu.NONE, com.mivorio.dev288282.app408032.R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(com.mivorio.dev288282.app408032.R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, so it is hidden on devices whose phone type
            // is NONE.
            if (ringtoneMenuEnabled && hasTelephony())
            {
                menu.add(1, x, Menu.NONE, com.mivorio.dev288282.app408032.R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(2, x, Menu.NONE, com.mivorio.dev288282.app408032.R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(3, x, Menu.NONE, com.mivorio.dev288282.app408032.R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(4, x, Menu.NONE, com.mivorio.dev288282.app408032.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(
                R.string.Radio92618_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * The parent class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(com.mivorio.dev288282.app408032.R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared ParentChecker with the key "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the write-settings request from requestWriteSettingsPermission. If the
     * grant now holds and a request is pending, the flow continues to the storage permission step;
     * otherwise the pending pair is discarded. Every request code still reaches super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingPermissionValue != -1) {
                    requestStoragePermission(pendingPermissionType, pendingPermissionValue);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingPermissionValue = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play sends the service's play action with the current index and the stream player type;
     * pause and stop send their own actions. Prev and next go to the service when it is running
     * this playlist, otherwise they move the local index and redraw the rows. A null service makes
     * play, pause and stop do nothing.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The service gets this playlist before the play intent, so the index sent
                    // refers to this list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio92618");
                    return;
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlaybackActive())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
                else if (playlist != null)
                {
                    // Without the service on this list, only the local index moves, and the rows
                    // are redrawn to show it.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlaybackActive())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Any mode other than SEQUENTIAL, including null, switches to SEQUENTIAL, so the
                // button toggles between the two modes.
                Playlist.ShuffleMode mode = getPlaybackMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(
                            R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // A null repeat mode counts as OFF, so the cycle is OFF to ONE_TRACK to ALL_TRACKS
                // and back to OFF.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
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
            }
        }
    }

    /**
     * The item id is the track position; an id of -1 goes straight to super. Groups 1 to 3 check
     * write-settings access first, so setting a sound runs write settings, then storage
     * permission, then SetRingtoneService. A handled group that does nothing still returns true.
     * Only groups with no case reach super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int x = item.getItemId();
        if (x != -1)
        {
            int group = item.getGroupId();
            switch (group)
            {
                case 1:
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            // The group number doubles as the ringtone type code that
                            // requestStoragePermission maps to a RingtoneManager type.
                            requestStoragePermission(1, x);
                            return true;
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, x);
                            return true;
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(2, x);
                            return true;
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, x);
                            return true;
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(3, x);
                            return true;
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, x);
                            return true;
                        }
                    }
                    break;
                case 4:
                    {
                        if (shareMenuEnabled)
                        {
                            Intent intent = null;

                            if (playlist != null)
                            {
                                AudioItem selectedItem = playlist.getItem(x);
                                if (selectedItem != null)
                                {
                                    String label = buildTrackLabel(selectedItem);
                                    // A label of zero length falls back to "listening to" plus the
                                    // app name.
                                    if (label.length() == 0)
                                    {
                                        label = getString(R.string.listening_to, AppNames.getName(this, accentColor));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, label);
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null)
                            {
                                startActivity(intent);
                                return true;
                            }
                        }
                    }
                    break;
                case 6:
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(x);
                        if (selectedItem != null)
                        {
                            selectedItem.type.isLiveStream();
                            // Only the item is stored here. Showing DIALOG_PROGRESS makes
                            // onPrepareDialog start the matching fetch task.
                            pendingItem = selectedItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                case 11:
                    {
                        if (playlist != null)
                        {
                            AudioItem selectedItem = playlist.getItem(x);
                            if (selectedItem != null && selectedItem.isDownloadable()
                                    && !selectedItem.type.isLiveStream())
                            {
                                // Download followed by playback: the method builds a PLAY intent
                                // with the track index, playlist id, manager prefix, optional
                                // title and a PendingIntent that reloads the playlist. Each
                                // PendingIntent gets a fresh IdGenerator request code.
                                // PendingIntents that differ only in extras match one another, so
                                // with flag 0 an existing match would be reused with its old
                                // extras.
                                int id = IdGenerator.next();
                                final Playlist currentPlaylist = playlist;
                                String title = selectedItem.title;
                                Intent intent = new Intent("com.mivorio.dev288282.app408032.audio.action.PLAY",
                                        null, this, AudioService.class);
                                intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", x);
                                intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
                                if (currentPlaylist != null)
                                {
                                    intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }
                                intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_MANAGER_PREFIX",
                                                Radio92618_PlaylistManager.getPrefix());
                                if (title != null && !title.isEmpty())
                                {
                                    intent.putExtra("com.mivorio.dev288282.app408032.extra.TITLE", title);
                                }
                                Intent loadIntent = Radio92618_PlaylistManager.createLoadIntent(
                                        this, "Radio92618_playlist.json");
                                PendingIntent broadcast = PendingIntent.getService(
                                        this, IdGenerator.next(), loadIntent, 0);
                                intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_LOAD_INTENT", broadcast);
                                PendingIntent autoPlay
                                        = PendingIntent.getService(this, id, intent, 0);
                                String path = selectedItem.uri;
                                if (autoPlay != null)
                                {
                                    // A bound cache service queues the download with the play
                                    // PendingIntent. Otherwise a DOWNLOAD intent with AUTOPLAY set
                                    // carries it to the service.
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.enqueueDownload
                                                (path, false, true, autoPlay);
                                    }
                                    else
                                    {
                                        intent = new Intent(
                                                "com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", path);
                                        intent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY_INTENT", autoPlay);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Radio", "Play", "Radio92618");
                                    return true;
                                }
                                else
                                {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(x);
                        if (selectedItem != null && selectedItem.isDownloadable()
                                && !selectedItem.type.isLiveStream())
                        {
                            // A plain download uses the bound service when there is one and
                            // otherwise a DOWNLOAD intent with AUTOPLAY false. Non-downloadable
                            // items and live streams fall through to the shared return.
                            String trackUri = selectedItem.uri;
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(trackUri);
                                return true;
                            }
                            else
                            {
                                Intent intent = new Intent(
                                        "com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", trackUri);
                                intent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", false);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service. There is no intent fallback for this
                    // action.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem selectedItem = playlist.getItem(x);
                        if (selectedItem != null)
                        {
                            audioCacheService.cancelDownload(selectedItem.uri);
                            return true;
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(x);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio92618");
                    return true;
                // Pause and stop apply only when the service is running this playlist and the
                // position is valid, so a menu on this screen cannot pause another screen's
                // playback.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(x))
                    {
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(x))
                    {
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                // When the service is on this list, playback stops and the track's saved progress
                // resets to 0. When the service is on another list, only the progress resets. The
                // rows redraw after either.
                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean updated = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(x))
                        {
                            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress2(playlist.getUri(x), 0);
                            }
                            updated = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress2(playlist.getUri(x), 0);
                            updated = true;
                        }
                        if (updated)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(x);
                        if (selectedItem != null)
                        {
                            String trackUri = selectedItem.uri;
                            if (audioCacheService != null)
                            {
                                // Deleting a cached file uses the bound service when there is one,
                                // otherwise a DELETE intent carrying the uri.
                                audioCacheService.deleteCached(trackUri);
                                return true;
                            }
                            else
                            {
                                Intent intent = new Intent(
                                        "com.mivorio.dev288282.app408032.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", trackUri);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen in order: controls stub, button listeners, RecyclerView, restored state,
     * then the launch extra. The playlist is then obtained. If the manager is already loading or
     * expanding, the screen waits for its broadcast. An expandable playlist is loaded from file,
     * and any other playlist is built from resource arrays and shown at once. Volume, banner,
     * rotation and colours are set last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio92618_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if(stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1)
        {
            accentColor = AppNames.getDefaultId(this);
        }
        // This local shadows the field of the same name and is used only to choose the load age
        // below.
        boolean showingTrackInfo = false;
        boolean pendingTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // The keys must match the ones written in onSaveInstanceState; "LastBad7Html" is used
            // as spelled on both sides.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            pendingTrackInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Only a fresh launch reads AutoPlayTrack, so recreating the activity does not start the
        // track again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        if (!Radio92618_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio92618_track_types, R.array.Radio92618_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // The expression equals showingTrackInfo || pendingTrackInfo. The max age is 0
                // when the track-info dialog was open or a fetch was pending, and 86,400,000 ms
                // (24 hours) otherwise. Example: a rotation with the dialog open loads with 0.
                loadPlaylist(!(!showingTrackInfo && !pendingTrackInfo) ? 0L : 86400000L);
            }
            else
            {
                // Playlists that need no expansion are built straight from the four resource
                // arrays. The list is shown at once and the manager service is not involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio92618/radio_playlist_408032_288282_92618";
                expander = expander.withResources(this, R.array.Radio92618_track_files, R.array.Radio92618_track_titles,
                                R.array.Radio92618_track_descriptions, R.array.Radio92618_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaybackMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshTrackList();
            }
        }
        else
        {
            // While the manager is busy, a fresh launch still works out whether the playlist is
            // expandable so the refresh item is kept. A restored activity already has both flags
            // from the bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio92618_track_types, R.array.Radio92618_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio92618_PlaylistManager.isExpanding(this))
            {
                showRefreshSpinner();
            }
        }
        // Sends the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(com.mivorio.dev288282.app408032.R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * The track-info dialog inflates its layout and keeps the view in trackInfoView for
     * onPrepareDialog. Its OK and cancel both clear showingTrackInfo. The progress dialog's cancel
     * cancels the running task and removes the dialog, so the next showDialog builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }

                        })
                        .create();
                break;
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling acts only while a task is pending. Without one the dialog is
                        // dismissed normally and is not removed.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default: dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is pinned as an always-visible action with its icon, or removed from the
     * menu. The refresh item stays only when needRefresh is set, and a spinner requested earlier
     * is shown now. The menu is finished by a three-argument overload of
     * super.onCreateOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                showRefreshSpinner();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(com.mivorio.dev288282.app408032.R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch, stops the blinking and drops the service reference, so late task
     * callbacks find nothing pending.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        if (blinkTimer != null)
            blinkTimer.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the scroll position before expanding. Share builds its text from the service's
     * now-playing text, ignoring the no_track placeholder and adding the uri for remote items, or
     * from the local current item. Shuffle items set result false, so after the mode changes the
     * item still goes to super. Repeat items are handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        switch (item.getItemId())
        {
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio92618");
                result = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.share:
                {
                    String selectedTrack = "";
                    String selectedTitle;

                    if (audioService != null && audioService.hasTrack())
                    {
                        selectedTitle = audioService.getNowPlayingText();
                        if (selectedTitle != null && selectedTitle.length() > 0
                                && !selectedTitle.equals(getString(R.string.no_track)))
                        {
                            selectedTrack = getString(R.string.listening_to, selectedTitle);
                        }
                        AudioItem selectedItem = audioService.getCurrentItem();
                        if (selectedItem != null && selectedItem.isRemote())
                        {
                            if (selectedTrack.length() > 0)
                                selectedTrack += " ";
                            selectedTrack += selectedItem.uri;
                        }
                    }
                    else
                    {
                        if (playlist != null && playlist.getCurrentIndex() != -1)
                        {
                            selectedTrack = buildTrackLabel(playlist.getCurrentItem());
                        }
                    }
                    if (selectedTrack.length() == 0)
                    {
                        selectedTrack = getString(R.string.listening_to, AppNames.getName(this, accentColor));
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, selectedTrack);
                    startActivity(intent);
                    result = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
        }
        if (!result)
        {
            if (super.onOptionsItemSelected(item))
                return true;
            return false;
        }
        return true;
    }

    /**
     * Saves the scroll position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * For the track-info dialog, every section (heading, divider line and text) is refilled from
     * the fields and shown only when its text is non-empty. For the progress dialog, the fetch for
     * pendingItem starts here. Live streams use StreamInfoTask2, assets use AssetInfoTask, and
     * other items use StreamInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null)
                {
                    // An empty or null title shows the track_has_no_title text instead of a blank
                    // line.
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                title = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (title != null)
                    {
                        title.setText(trackInfoArtist);
                        title.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (title != null)
                        title.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                title = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (title != null)
                    {
                        title.setText(trackInfoAlbum);
                        title.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (title != null)
                        title.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                title = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (title != null)
                    {
                        title.setText(trackInfoYear);
                        title.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (title != null)
                        title.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                title = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (title != null)
                    {
                        title.setText(trackInfoShoutcast);
                        title.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (title != null)
                        title.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                title = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (title != null)
                    {
                        title.setText(trackInfoDescription);
                        title.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the description has been laid
                            // out. Scrolling at once would be limited by the old content height.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (title != null)
                        title.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_PROGRESS)
        {
            AudioItem item = pendingItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // A stream whose uri equals lastBadHtml skips the network fetch and shows the
                    // dialog with empty stream info.
                    if (isNewTrackInfo(item.uri))
                    {
                        pendingItem = item;
                        StreamInfoTask2.LoadListener trackInfoListener = new StreamInfoTask2.LoadListener()
                        {
                            // Both the html callback and the metadata callback end in
                            // showTrackInfo, which clears the pending fields and replaces the
                            // progress dialog.
                            public final void onTrackInfoAvailable(String html)
                            {
                                showTrackInfo(item, StreamInfo.empty());
                            }

                            @Override
                            public final void onLoaded(StreamInfo metadata)
                            {
                                showTrackInfo(item, metadata);
                            }
                        };
                        StreamInfoTask2 task = new StreamInfoTask2(trackInfoListener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                }
                else
                {
                    pendingItem = item;
                    TrackInfoCallback trackInfoListener = new TrackInfoCallback()
                    {
                        public final void onTrackInfoAvailable(String html)
                        {
                            showTrackInfo(item, StreamInfo.empty());
                        }

                        @Override
                        public final void onTrackInfo(TrackInfo metadata)
                        {
                            // Null metadata is handled the same way as no data, so the dialog
                            // still opens with the title and description.
                            if (metadata == null)
                            {
                                showTrackInfo(item, StreamInfo.empty());
                                return;
                            }
                            // The file's tags fill artist, album and year.
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                            trackInfoArtist = metadata.artist;
                            trackInfoAlbum = metadata.album;
                            trackInfoYear = metadata.year;
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(trackInfoListener);
                        pendingTask = task;
                        try
                        {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is put in front of the asset name.
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3".
                            if (folder != null && !"".equals(folder))
                                url = folder + "/" + url;
                            AssetFileDescriptor afd = Radio92618.this.getAssets().openFd(url);
                            task.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the pending fields are cleared and
                            // the progress dialog is removed through the handler. No info dialog
                            // follows.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(DIALOG_PROGRESS);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        StreamInfoTask task = new StreamInfoTask(trackInfoListener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                // With nothing to fetch the dialog is removed through a posted runnable, which
                // runs after the current prepare and show have finished.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(DIALOG_PROGRESS);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone types. A grant sets the sound for the stored position.
     * The pending pair is cleared for every code, including denials and codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionValue = -1;

    }

    /**
     * For an expandable playlist only: the ads are refreshed, an EXPANDED status expands again,
     * and a SAVED status reloads with a 24-hour max age. Any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio92618_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set here because a configuration change is retaining an instance. The next onPause
        // clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys here must match the ones read in onCreate. The scroll offset is read from the live
     * scroll view only while the dialog is showing; otherwise the last stored trackInfoScrollY is
     * not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null)
                {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService with the START action unless already bound or binding, registers each
     * of the three receivers that is not registered yet, and refreshes the UI. onStop undoes each
     * step.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound)
        {
            if (!serviceStarting)
            {
                serviceStarting = true;
                Intent intent = new Intent("com.mivorio.dev288282.app408032.audio.action.START", null, this,
                        AudioService.class);
                intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev288282.app408032.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev288282.app408032.Radio92618.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio92618.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio92618.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio92618.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio92618.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // If the service was already bound, this updates the controls at once. Otherwise
        // onServiceConnected refreshes them when the binding completes.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds, unregisters all receivers, stops the ticker and drops the cached title
     * and seek bar views. Ending with the spinner hidden keeps a later menu build from showing it.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable)
        {
            if (!Radio92618_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.removeCallbacks(progressTicker);
        }
        // With the title view cleared, the next refreshPlaybackUi writes the service's now-playing
        // text again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    /**
     * A colour of -1 leaves the controls' background unchanged; any other value paints it. The
     * accent argument is passed to applyThemeColors, where -1 again means the toolbar theme
     * decides.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int accentColor)
    {
        if (color != -1)
        {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView()
    {
        setContentView(com.mivorio.dev288282.app408032.R.layout.audio_main);
    }

    /**
     * Ignores every broadcast while the service is not running this playlist. The state string
     * goes through PlaybackState.valueOf, which throws for a null or unknown name. Preparing,
     * Playing and Stopped stop the blinking and show the time; Paused starts the blinking. The
     * rows redraw after any state change.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlaybackActive())
            {
                return;
            }
            if ("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.STATE");
                intent.getIntExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already shows pause, so the user can stop a stream that is
                        // still buffering.
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null)
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null)
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // A stop blanks the title unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null)
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The position extra defaults to 0 when it is missing, which shows as the formatted
            // zero time.
            if ("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(com.mivorio.dev288282.app408032.TimeFormatter.format(seekPosition));
                }
                else
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
                    setTimeText(com.mivorio.dev288282.app408032.TimeFormatter.format(seekPosition));
                }
                return;
            }
            // An empty now-playing text becomes the no_track placeholder. A text that arrives
            // while the service is stopped is blanked, unless the title already shows the
            // placeholder.
            if ("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String npText = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.NOW_PLAYING_TEXT");
                if (npText == null || npText.length() == 0)
                {
                    npText = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track)))
                {
                    npText = "";
                }
                setTrackTitle(npText);
                return;
            }
            if ("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev288282.app408032.broadcast.ERROR".equals(action))
            {
                // A non-null error message replaces the title text. A null message leaves the
                // title unchanged.
                String message = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if ("com.mivorio.dev288282.app408032.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    /**
     * On LOADED the screen takes the manager's playlist with repeat OFF and the current shuffle
     * mode, syncs it with the service, redraws, saves, refreshes and restarts the blinking if
     * paused. EXPANDED does the same without saving or refreshing, then hides the spinner.
     * NOT_LOADED starts an expansion. For an ERROR status only ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev288282.app408032.Radio92618.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // This is computed before playlist is replaced. Afterwards the comparison would be
                // made against the new list instead of the one the service was playing.
                boolean updatePlayer = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read while playlist still points at the old list, so its shuffle mode carries
                // over to the loaded one.
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist currentPlaylist = Radio92618_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistCurrent(playlist);
                    refreshTrackList();
                    // The playlist just loaded is saved straight back through the manager with the
                    // same file name.
                    savePlaylist();
                    if (updatePlayer)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    }
                    refreshPlaybackUi();
                    if (audioService != null)
                    {
                        if (isPlaybackActive())
                        {
                            if (audioService.getState()
                                    == AudioService.PlaybackState.Paused)
                            {
                                if (blinkTimer != null)
                                    blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev288282.app408032.Radio92618.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.mivorio.dev288282.app408032.Radio92618.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updatePlayer = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist currentPlaylist = Radio92618_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistCurrent(playlist);
                    refreshTrackList();
                    if (updatePlayer)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    }
                }
                hideRefreshSpinner();
            }
            else if ("com.mivorio.dev288282.app408032.Radio92618.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev288282.app408032.Radio92618.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusStr = intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    // PlaylistStatus.valueOf throws for a name that is not a status, so only valid
                    // status strings reach the switch.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }
}
