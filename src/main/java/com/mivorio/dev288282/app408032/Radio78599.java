package com.mivorio.dev288282.app408032;

import android.Manifest;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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

public class Radio78599 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Shared by all instances of the activity; isParentReachable asks it whether the "material"
     * parent can be reached.
     */
    private static MivorioActivity.CompatChecker reachabilityChecker = new MivorioActivity.CompatChecker();
    /**
     * Name of the preferences file returned by getAudioPreferences, where setRepeatMode and
     * setPlaylistMode store their modes. Scroll position and playback state go to
     * getPreferences(MODE_PRIVATE) instead, which is a separate per-activity file, so the two sets
     * of keys never meet.
     */
    protected static final String prefsName = "com.mivorio.dev288282.app408032.AudioActivity";
    /**
     * PLAYBACK_STATE_KEY, CURRENT_TRACK_KEY and SAVED_LIST_INDEX_KEY are written by
     * savePlaybackState into the activity's private preferences; refreshPlaylistView reads the
     * list index back to restore the scroll position.
     */
    protected static final String PLAYBACK_STATE_KEY = "playerState";
    protected static final String CURRENT_TRACK_KEY = "currentTrack";
    protected static final String SAVED_LIST_INDEX_KEY = "listIndex";
    /**
     * Bundle keys from here through STATUS_TEXT_KEY are written in onSaveInstanceState and read in
     * onCreate. The two lists must stay in step, because a missing key reads back as null, false
     * or 0 and the field quietly loses its value.
     */
    protected static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    protected static final String TRACK_INFO_TASK_ITEM_KEY = "GettingTrackInfo";
    protected static final String LAST_BAD_URL_KEY = "LastBad7Html";
    protected static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    protected static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    protected static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    protected static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    protected static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    protected static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    protected static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    protected static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    protected static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    protected static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    protected static final String STATUS_TEXT_KEY = "StatusText";
    /**
     * Stored in the getAudioPreferences file, as is PLAYLIST_MODE_KEY, each holding the name() of
     * the chosen enum constant.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    protected static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    /**
     * Context menu group ids. Each menu entry's item id is the playlist position and
     * onContextItemSelected dispatches on the group. The ringtone, notification and alarm groups
     * are also passed as runtime permission request codes, so onRequestPermissionsResult can tell
     * which sound type was asked for.
     */
    protected static final int RINGTONE_TYPE_MENU_GROUP = 1;
    protected static final int NOTIFICATION_TYPE_MENU_GROUP = 2;
    protected static final int ALARM_TYPE_MENU_GROUP = 3;
    protected static final int SHARE_TYPE_MENU_GROUP = 4;
    protected static final int TRACK_INFO_MENU_GROUP = 6;
    protected static final int ENQUEUE_MENU_GROUP = 11;
    protected static final int PRECACHE_MENU_GROUP = 12;
    protected static final int CANCEL_DOWNLOAD_MENU_GROUP = 13;
    protected static final int GO_TO_DOWNLOADS_MENU_GROUP = 14;
    protected static final int GO_TO_PLAYLIST_MENU_GROUP = 15;
    protected static final int PAUSE_MENU_GROUP = 16;
    protected static final int STOP_MENU_GROUP = 17;
    protected static final int RESET_PROGRESS_MENU_GROUP = 18;
    protected static final int REMOVE_FROM_CACHE_MENU_GROUP = 19;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult matches on it. It is kept apart from the menu group values that serve as
     * permission request codes.
     */
    protected static final int REQ_CODE_WRITE_SETTINGS = 50;
    /**
     * Delay between progressUpdater runs, so the elapsed-time text advances once per second while
     * playing.
     */
    protected static final int UPDATE_PROGRESS_INTERVAL = 1000;   // in msecs

    /**
     * Dialog IDs
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    /**
     * Progress dialog shown while track details are fetched. Showing it is what starts the fetch,
     * because onPrepareDialog launches the loader each time this dialog is about to appear.
     */
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    /**
     * Background color from onToolbarSwatchReady, also painted on the music controls bar.
     */
    private int toolbarColor;
    /**
     * -1 means no color has been chosen; onCreate then takes AppNames.getDefaultId, and the value
     * selects the app name used in fallback share text.
     */
    int themeColor = -1;
    /**
     * These flags decide which entries onCreateTrackMenu offers and whether onContextItemSelected
     * acts on them; ringtone, notification and alarm entries start disabled and per-track sharing
     * starts enabled. shareActionEnabled governs the toolbar share action instead.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareTrackEnabled = true;
    private boolean shareActionEnabled = true;
    // Permission requests
    private int pendingPermissionType = -1;
    /**
     * Together with pendingPermissionType, the sound type (a menu group) and playlist position of
     * a sound request waiting on permission, -1 for none. setSoundWithPermission and
     * requestWriteSettings set both; the dialogs' cancel paths, the result callbacks and a
     * completed setSoundWithPermission reset both to -1.
     */
    private int pendingPermissionIndex = -1;
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and then reused.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause and stop icons and the title and time text; applyTheme overwrites
     * it from the toolbar theme or from the swatch title color.
     */
    private int textColor = 0xdfffffff;
    /**
     * Accent tint derived in applyTheme from the toolbar theme; it starts out equal to textColor.
     */
    private int toolbarTint = 0xdfffffff;
    /**
     * Whether or not the service has been bound to this activity
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is requested, before the connection arrives, so onStart does not
     * issue a second bind in between; onStop clears it together with serviceBound after unbinding.
     */
    private boolean serviceStarted = false;

    // User interface stuff
    private boolean playlistExpandable;
    /**
     * All three receivers register on this in-process broadcaster, so only broadcasts sent within
     * the app reach them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Non-null while registered: onStart creates and registers each receiver only when its field
     * is null, and onStop unregisters and clears it, so a receiver is registered at most once per
     * start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop so a sync pass does not outlive the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * When true, the first track is started once both the playlist and the service are present;
     * onCreate resets it to false.
     */
    private boolean autoPlayFirst;
    /**
     * Position from the launching intent's "AutoPlayTrack" extra, -1 for none. Whichever of
     * refreshPlaylistView and onServiceConnected runs with both a playlist and a service present
     * consumes it and sets it back to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedForConfigChange;
    /**
     * Set when the refresh spinner is wanted before the options menu exists; onCreateOptionsMenu
     * then starts it. It survives recreation through the saved bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh action; onCreate sets it for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action whose action view start/stopRefreshProgress expand and collapse; null
     * until the menu is built or when the action was removed.
     */
    private MenuItem refreshItem;
    /**
     * Looked up lazily. Setting it to null makes the next refreshPlaybackUi rewrite the title from
     * the service, which playTrackAt and onStop rely on.
     */
    private TextView trackTitleView;
    /**
     * Visibility the blinker applies on its next tick; flipped after each tick.
     */
    private boolean blinkVisible = false;

    // For track info
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the description inside the info dialog. With showingTrackInfo, which is
     * true while that dialog is open, it is saved in onSaveInstanceState and replayed once the
     * dialog lays out.
     */
    int trackInfoScrollY;
    /**
     * Content view of the info dialog, inflated in onCreateDialog; onPrepareDialog and
     * onSaveInstanceState look up its children.
     */
    private View trackInfoView;
    /**
     * Text for the info dialog's sections, filled by setTrackInfo or the TrackInfoCallback in
     * onPrepareDialog; a null or empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched, non-null while the progress dialog's fetch is
     * pending. onContextItemSelected sets it before showing that dialog, and it is saved across
     * recreation so onCreate knows a fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * Running loader, kept so cancelling the progress dialog or destroying the activity can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata fetch failed; isNewBadUrl compares against it.
     * volatile makes a write from any thread visible to later reads on the UI thread.
     */
    volatile String lastBadUrl;

    /**
     * Reference to the audio service, if it has been bound.
     * Only valid if serviceBound is set to true.
     */
    private AudioService audioService;

    /**
     * Whether or not the cache service has been bound to this activity
     */
    private boolean cacheServiceBound;
    /**
     * Set when cacheServiceConnection connects. Download, cancel and delete requests call it
     * directly when present and otherwise send intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader cacheLoader;

    /**
     * The displayed playlist
     */
    private Playlist playlist;

    /**
     * Progress values are playback positions as returned by AudioService.getPosition; onStop
     * clears the reference and the Stopped broadcast looks it up again.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing, so it can be saved in
     * the bundle and compared with the no_track string.
     */
    private String statusText;

    /**
     * Created with the activity on the main thread, so posted runnables run there; loader
     * callbacks use it to touch dialogs and fields from the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * The last known display rotation (screen orientation)
     */
    private int displayRotation = -1;

    /**
     * Receives the AudioService binding requested in onStart or playTrackAt, then reconciles the
     * service's playlist with the displayed one and runs any pending auto-play.
     */
    private android.content.ServiceConnection audioServiceConnection = new android.content.ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; serviceRef.get() can yield null,
            // which the null checks further down allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Controls are redrawn first because the service may already be playing from before
            // this activity instance existed.
            refreshPlaybackUi();

            // A paused session found on connect resumes the blinking clock that the Paused
            // broadcast would otherwise have started.
            if (audioService != null && isPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Three cases: the service has no tracks, so it takes our list without starting; the
            // service's list matches ours, so we adopt the service's instance so both sides share
            // one current index and state; or it holds a different list, which is left playing
            // untouched.
            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                if (pl == null || pl.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(pl)) {
                    playlist = pl;
                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(pl);
                    }
                }
                // A specific auto-play position wins over auto-play-first; both flags are cleared
                // once used so reconnecting does not start playback again.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy, so later
            // null checks on it still pass.
            serviceBound = false;
        }
    };

    private android.content.ServiceConnection cacheServiceConnection = new android.content.ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Switch to the shared cache file before loading this activity's own cache file; the
            // two calls run in that order.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadFile("Radio78599_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Dropping the loader ties it to the lifetime of the connection.
            cacheLoader = null;
        }
    };

    /**
     * The runnable handed to BlinkTimer alternates the time text between visible and invisible
     * each time it runs. Starting from blinkVisible false, the first run hides the text and flips
     * the flag, the second run shows it, and so on; the Stopped, Preparing and Playing cases stop
     * the timer and force the text visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time text from the service, then reposts itself only while the
     * service reports playing, so the loop ends by itself on pause or stop. A position of -1 means
     * none is available and shows as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Reposting on the seek bar ties the loop to a view that onStop detaches;
                    // refreshPlaybackUi removes pending callbacks before posting so only one loop
                    // runs.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, UPDATE_PROGRESS_INTERVAL);
                    }

                    return;
                }

                // Without a seek bar only the time text is updated, and the repost goes through
                // currentTimeView instead.
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, UPDATE_PROGRESS_INTERVAL);
                }
            }
        }
    };

    /**
     * Builds share text for a track: the title with a parenthesised list of whichever of album,
     * artist and year are non-empty, in that order, then a space and the URI for remote items.
     * Example: title "Jazz", no album, artist "Trio", year "1961" gives "Jazz (Trio, 1961)". An
     * item with no title yields just its URI, and a null track yields an empty name; the result is
     * wrapped in the listening_to string in every case.
     */
    private String describeTrack(AudioItem track) {
        String trackName = "";
        if (track != null) {
            String trackTitle = track.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackAlbum = track.album;
                String trackArtist = track.artist;
                String trackYear = track.year;
                boolean gotAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean gotArtist = trackArtist != null && trackArtist.length() > 0;
                boolean gotYear = trackYear != null && trackYear.length() > 0;
                // The parentheses are added only when at least one of album, artist or year is
                // present, so a title alone appears without "()".
                if (gotAlbum || gotArtist || gotYear) {
                    trackName = trackTitle + " (";
                    if (gotAlbum) {
                        trackName += trackAlbum;
                        if (gotArtist) {
                            trackName += ", " + trackArtist;
                        }
                        if (gotYear) {
                            trackName += ", " + trackYear;
                        }
                    } else if (gotArtist) {
                        trackName += trackArtist;
                        if (gotYear) {
                            trackName += ", " + trackYear;
                        }
                    } else if (gotYear) {
                        trackName += trackYear;
                    }
                    trackName += ")";
                } else {
                    trackName = trackTitle;
                }

                // Remote items get their URI appended after a space so recipients can open the
                // stream.
                if (track.isRemote()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += track.uri;
                }
            } else {
                // With no title the URI stands alone, without the remote check, so it is not
                // appended twice.
                String url = track.uri;
                if (url != null && url.length() > 0) {
                    trackName = track.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackName);
    }

    /**
     * Background pass that reconciles AudioCacheService records with files on disk and with the
     * service's playback state for every playlist item, returning whether any record changed;
     * onPostExecute then redraws the list. The `activity` field must be assigned before execute,
     * since each step reads the playlist and services through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio78599 activity;

        @Override
        protected final void onPostExecute(Object ret) {
            // Redraw happens on the UI thread, and is skipped when the task was cancelled or
            // nothing changed.
            Boolean dataChanged = (Boolean) ret;
            if (!isCancelled() && dataChanged.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true whenever a cache record's downloaded flag or state is written, so the
            // list is redrawn only when needed.
            boolean dataChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean playlistActive;
                AudioItem playingTrack;
                boolean trackPlaying;
                // Queued downloads start only while NetworkState reports a connection.
                boolean canAutoDownload = NetworkState.isConnected();
                if (activity.audioService != null) {
                    // When our list is not the one the service plays, AudioItem.empty() is
                    // compared against each item, so no item counts as the playing track.
                    playlistActive = activity.playlist.matches(activity.audioService.getPlaylist());
                    playingTrack = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int i = 0;
                    int len = activity.playlist.size();
                    // Checking isCancelled between items lets onStop's cancel(true) end a long
                    // pass early.
                    while (i < len && !isCancelled()) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            trackPlaying = item.isSameAs(playingTrack);
                            // Only items with a cache record are reconciled; untracked items skip
                            // to the playback-state step below.
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cItem = activity.audioCacheService.getCacheItem(url);
                                // see if corresponding item has been removed
                                boolean fileExists;
                                // A record marked downloaded whose file can't be confirmed is
                                // marked not downloaded.
                                if (cItem.downloaded) {
                                    fileExists = activity.audioCacheService != null
                                            && cItem.fileName != null && cItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getCachedPath(cItem.fileName)).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        dataChanged = true;
                                    }
                                } else if (cItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the downloaded flag is settled by
                                    // the file: if it exists the flag is set, otherwise the state
                                    // falls back to NONE. Either way the record changed.
                                    fileExists = activity.audioCacheService != null
                                            && cItem.fileName != null && cItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getCachedPath(cItem.fileName)).exists();
                                    if (fileExists) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                                // The status comes from cItem as fetched before the writes above,
                                // so decisions here use the state the item had at the start of
                                // this step.
                                CacheItem.CacheState status = cItem.state;
                                // Downloadable items that are not live streams are started from
                                // the queue; a queued live stream stays queued.
                                if (canAutoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on a track that is not the
                                    // service's current item of the active list is left over, so
                                    // it is reset to STOPPED.
                                    if (!playlistActive || !trackPlaying) {
                                        // just make sure to reset the state of the currently playing track
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }
                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused; other service states leave it as
                            // set above.
                            if (playlistActive && trackPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    dataChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                        i++;
                    }
                } else {
                    // With no audio service, only the file-existence rules run; there is no
                    // playback state to mirror.
                    int i = 0;
                    int len = activity.playlist.size();
                    while (i < len && !isCancelled()) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                boolean fileExists;
                                CacheItem cItem = activity.audioCacheService.getCacheItem(url);
                                // see if corresponding item has been removed
                                if (cItem.downloaded) {
                                    fileExists = activity.audioCacheService != null
                                            && cItem.fileName != null && cItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getCachedPath(cItem.fileName)).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        dataChanged = true;
                                    }
                                } else if (cItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = activity.audioCacheService != null
                                            && cItem.fileName != null && cItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getCachedPath(cItem.fileName)).exists();
                                    if (fileExists) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                            }
                        }
                        i++;
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // Boxed result read by onPostExecute; true means at least one record changed.
            return new Boolean(dataChanged);
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
     * unregistered in onStop.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles results of the playlist manager service started by loadPlaylist, expandPlaylist and
     * savePlaylist. Each result except an error replaces `playlist` with the manager's current
     * playlist and pushes it to the list view and the audio service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev288282.app408032.Radio78599.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before `playlist` is replaced, so it compares the service's list with
                // the old displayed one; a service with no list also counts as current.
                boolean playlist_is_current = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // getPlaylistMode still sees the old displayed list here, so its shuffle mode
                // carries over to the loaded one while repeat is reset to OFF.
                Playlist.ShuffleMode playOrder = getPlaylistMode();
                // The manager hands over the loaded playlist through its static current-playlist
                // slot, not in the intent.
                Playlist pList = Radio78599_PlaylistManager.getCurrentPlaylist();
                if (pList != null) {
                    playlist = pList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;
                    // Sync first so the new list picks up the service's current track index and
                    // playback state before the view draws it.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Writes the freshly loaded list back through the manager, which also places
                    // it in the static slot.
                    savePlaylist();

                    // When the service held the old list or none, it gets the new instance as
                    // well, so both sides keep sharing one object.
                    if (playlist_is_current) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    }

                    // Redraw controls against the new list; a paused session restarts the blinker
                    // as in onServiceConnected.
                    refreshPlaybackUi();
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev288282.app408032.Radio78599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports the list was not loaded, it is rebuilt from the
                // resource arrays, which also starts the refresh spinner.
                expandPlaylist();
            } else if ("com.mivorio.dev288282.app408032.Radio78599.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED except that nothing is saved here, because
                // expandPlaylist asked the manager to save after expanding. The spinner stops even
                // if no playlist came back.
                boolean playlist_is_current = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playOrder = getPlaylistMode();
                Playlist pList = Radio78599_PlaylistManager.getCurrentPlaylist();
                if (pList != null) {
                    playlist = pList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (playlist_is_current) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    }
                }
                stopRefreshProgress();
            } else if ("com.mivorio.dev288282.app408032.Radio78599.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev288282.app408032.Radio78599.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name; only an expansion error changes the UI, by
                // stopping the refresh spinner.
                String status_code = intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS");
                if (status_code != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(status_code);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Class that receives broadcasts from the AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Broadcasts are ignored unless the displayed list is the one the service plays, so
         * another screen's session does not change these controls. STATE_CHANGED updates buttons,
         * seek bar, time and blinker and then redraws the rows.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            RecyclerView.Adapter adapter;
            boolean playlistActive = isPlaylistActive();
            AudioService.PlaybackState state;

            if (!playlistActive) {
                return;
            }

            if ("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED".equals(action)) {
                // Enum valueOf throws when the STATE extra is missing (null) or is not a
                // PlaybackState name.
                state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.mivorio.dev288282.app408032.extra.STATE"));
                intent.getIntExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", 0);
                switch (state) {
                    case Stopped:
                        if (seekBar == null) {
                            // onStop clears seekBar, so it is looked up again here before being
                            // reset.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // Clears the title unless it already shows the no_track message, so a
                        // stopped session leaves the message in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // The title switches to the upcoming track as soon as preparation starts, and
                    // passing true shows pause while our list is active.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // refreshPlaybackUi restarts the progress loop and rewrites the time text; the
                    // blinker stops and the time is forced visible in case it was hidden
                    // mid-blink.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);

                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // Passing false always shows play and hides pause; the blinker flashes the
                    // frozen time.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after every state change so per-track indicators follow the
                // service.
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra defaults to 0 when absent; the time text is updated
                // whether or not a seek bar exists.
                if (seekBar != null) {
                    int seek_position = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seek_position);
                    setCurrentTimeText(TimeFormatter.format(seek_position));
                } else {
                    int seek_position = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seek_position));
                }
            } else if ("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text turns into the no_track message. A non-empty text that arrives
                // while the service is stopped is blanked unless the title already shows no_track,
                // matching what the Stopped case does.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev288282.app408032.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title and is kept in statusText like
                // any other title.
                String errorMessage = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    /**
     * True when the service is bound and its playlist matches the displayed one by
     * Playlist.matches, which may hold for two different instances.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null && playlist.matches(audioService
                .getPlaylist()));
    }

    // Hands the given playlist to the audio service, keeping the service's current track position
    private void syncServicePlaylist(Playlist source) {
        // Nothing happens without a service or a source. If the service's list is the same
        // instance, only the playback state is copied; if it is a different list that does not
        // match, the method returns before setPlaylist, leaving the service's session untouched.
        if (audioService != null && source != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (currentPlaylist != source) {
                    if (!currentPlaylist.matches(source)) {
                        return;
                    }
                    // The service list's current index is trusted only if it points at the
                    // service's current item; otherwise the item is searched for in source, first
                    // as an item and then by URI. Example: the service plays URI U while its index
                    // says 2, and U sits at 5 in source, so source moves to 5.
                    int trackIndex = currentPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            trackIndex = source.indexOf(playingItem);
                            if (trackIndex == -1) {
                                trackIndex = source.indexOfUri(playingItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves source's own current index
                    // unchanged.
                    if (source.isValidIndex(trackIndex)) {
                        source.setCurrentIndex(trackIndex);
                    }
                }
                // Copying the state lets rows drawn from source show the service's playing or
                // paused status.
                source.playbackState = audioService.getState();
            }
            // A service that had no playlist also receives source here, because the null-list case
            // skips the matching checks.
            audioService.setPlaylist(source);
            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
        }
    }

    /**
     * A null TelephonyManager counts as having telephony; a phone type of NONE means a device
     * without voice calls, for which the ringtone entry is hidden and setSystemSound refuses
     * ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager t = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return t == null || t.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * On API 23 and later writing system settings needs the user's grant checked at runtime;
     * earlier versions have no such check here, so the method returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the `which` argument; the cancel
     * listener covers back-press and outside taps, which would otherwise leave the pending request
     * set.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Called from loader callbacks, so the dialog work is posted to uiHandler. The task and item
     * are cleared first so a later preparation of the progress dialog does not take this fetch for
     * one still pending.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not dismissed, so its next showDialog
                    // creates it anew and onPrepareDialog starts a fresh fetch.
                    Radio78599.this.removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Radio78599.this.showDialog(TRACK_INFO_DIALOG_ID);
                    Radio78599.this.isNewBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * Fills the info dialog's text from a live stream's StreamInfo. The song title, when
     * non-empty, is placed under the item title after a blank line, e.g. "Station", newline,
     * newline, "Tune". Stats become five lines: online or offline from status (non-zero is
     * online), current and unique listeners, peak, maximum, and bitrate.
     */
    private void setTrackInfo(AudioItem item, StreamInfo loadInfo) {
        String stats;
        // Compared by identity with StreamInfo.empty(). When there is no result, only the item's
        // title is shown, with no stats.
        if (loadInfo != null && loadInfo != StreamInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            if (loadInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + loadInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            stats = (loadInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine
                    + getString(R.string.metadata_current_listeners, loadInfo.currentListeners, loadInfo.uniqueListeners) + newLine
                    + getString(R.string.metadata_peak_listeners, loadInfo.peakListeners) + newLine
                    + getString(R.string.metadata_max_listeners, loadInfo.maxListeners) + newLine
                    + getString(R.string.metadata_bitrate, loadInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            stats = "";
        }
        // Artist, album and year are cleared so those sections stay hidden for streams; the
        // description always comes from the playlist item.
        trackInfoShoutcast = stats;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * False for a null URI or for the URI recorded by the last failed fetch, in which case
     * onPrepareDialog shows the item without stream stats instead of fetching again.
     */
    private boolean isNewBadUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * The mode is applied to the displayed list and to the service's list, which can be separate
     * objects, then persisted; commit writes synchronously before the toast appears.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = mode;
        }

        // Stored under PLAYLIST_MODE_KEY as the enum name; a null or empty message skips the
        // toast.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(Radio78599.PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Unlike shuffle, repeat goes through audioService.setRepeatMode so the service can apply it,
     * then to the displayed list, then to preferences under REPEAT_MODE_KEY.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(Radio78599.REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Finds the time view on first use and keeps it; the call does nothing while the layout lacks
     * that view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the title survives recreation
     * through the bundle.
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
     * Sets up controls, the list and the playlist, restoring dialog and refresh state from the
     * bundle. The playlist comes from the manager service when it is expandable, or is built in
     * place from resource arrays otherwise; when the manager is already busy no new request is
     * made.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio78599_activity_title);

        // The controls are inflated into the stub before the button lookups below, which would
        // otherwise find nothing.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.radio_controls);
            // With NO_ID as inflated id the inflated layout keeps its own root id instead of
            // taking the stub's.
            vs.setInflatedId(View.NO_ID);
            View v = vs.inflate();
            if (v == null) {
                vs.setVisibility(View.GONE);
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
        // Fixed size lets RecyclerView skip relayout of itself when row contents change.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A value set before this point is kept; -1 means none was chosen.
        if (themeColor == -1) {
            themeColor = AppNames.getDefaultId(this);
        }

        // True when a track info dialog was showing or a details fetch was pending at save time;
        // it makes the playlist load below use a maximum age of 0 instead of a day.
        boolean gotTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            gotTrackInfo = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString(LAST_BAD_URL_KEY);

            // A saved fetch item means the progress dialog was open; the managed dialog is shown
            // again and onPrepareDialog restarts the fetch from this field.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(TRACK_INFO_TASK_ITEM_KEY);
            if (trackInfoItem != null) {
                gotTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // The title text returns before the service connects, so the screen does not flash an
            // empty title.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }

        Intent intent = getIntent();
        // The launching intent's auto-play request is honoured only on a fresh start, not when
        // recreating after rotation, which would restart playback.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;
        // When the manager is neither loading nor expanding, the playlist is requested or built
        // now; otherwise its pending broadcast will deliver it.
        if (!Radio78599_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio78599_track_types, R.array.Radio78599_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;         // show the refresh action
                // The maximum age is 86,400,000 ms, the same value as 24 * 3600 * 1000 in
                // onRestart, or 0 when track info was being shown.
                loadPlaylist(!showingTrackInfo && !gotTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable list is built synchronously from the resource arrays, with
                // repeat off and the current shuffle mode, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio78599/radio_playlist_408032_288282_78599";
                expander = expander.withResources(this, R.array.Radio78599_track_files, R.array.Radio78599_track_titles,
                        R.array.Radio78599_track_descriptions, R.array.Radio78599_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // A restored bundle already carries these flags, so they are recomputed only on a
            // fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio78599_track_types, R.array.Radio78599_track_files);
                needRefreshAction = playlistExpandable;         // show the refresh action
            }

            // startRefreshProgress defers until onCreateOptionsMenu if the menu does not exist
            // yet.
            if (Radio78599_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is recorded as soon as the activity is created.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyTheme derive the text color from the toolbar theme; onToolbarSwatchReady
        // later calls it again with an explicit color.
        applyTheme(-1);
    }

    /**
     * Shows the current playlist, restores the saved scroll position and, when the service is
     * bound, runs a pending auto-play. The adapter is created once and then only given the new
     * list.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio78599));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The index written by savePlaybackState in onPause, 0 when none has been saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int initialIndex = prefs.getInt(Radio78599.SAVED_LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(initialIndex);
            }
        }

        // Auto-play needs the service; without it onServiceConnected performs the same step after
        // binding.
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrackIndex >= 0) {
                    boolean isActivePlaylist = playlist.matches(audioService.getPlaylist());
                    // Auto-play does not interrupt: it starts only when the service is stopped, or
                    // paused on some other list. The requested index is cleared even when nothing
                    // was started.
                    if (audioService.isStopped() || (audioService.isPaused() && !isActivePlaylist)) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                } else {
                    // Returns early when there is no auto-play request at all.
                    if (!autoPlayFirst) {
                        return;
                    }
                    boolean isActivePlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isActivePlaylist)) {
                        playTrackAt(0);
                    }
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Updates the information to show playback by the audio service, if you reconnect to the
     * service after the activity has been destroyed.
     */
    private void refreshPlaybackUi() {
        // Nothing is redrawn unless our list is the service's active list, so another screen's
        // session does not take over these controls.
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                // The title is rewritten only when its view reference was cleared, which
                // playTrackAt and onStop do on purpose; otherwise the broadcast text stays.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // Despite its name this holds the current position; -1 shows "0:00".
                int total = audioService.getPosition();
                setCurrentTimeText(total != -1 ? TimeFormatter.format(total) : "0:00");

                // Pending runs are removed before posting so a second refresh does not start a
                // second progress loop.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, UPDATE_PROGRESS_INTERVAL);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            // Playing shows pause and hides play; anything else shows play.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Shows pause and hides play only when the argument is true and our list is the active one;
     * any other combination shows play and hides pause. Example: Preparing passes true, so pause
     * appears at once for our own list, while Paused passes false.
     */
    private void updatePlayPauseButtons(boolean disableOnly) {
        boolean playlistActive = disableOnly && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playlistActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playlistActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Response to tracks in the list a) being clicked and b) being long-clicked
    @Override
    public final void onItemClick(int pos) {
        // A negative position, such as RecyclerView's NO_POSITION of -1, is ignored.
        if (pos < 0) {
            return;
        }

        playTrackAt(pos);

        // Analytics tracking code
        getEventName();
        getActivityTitleForAnalytics();
        // Logs the play event with the category, action and label shown.
        Analytics.logEvent("Radio", "Play", "Radio78599");
        // end Analytics tracking code
    }

    /**
     * Starts a track by moving the displayed list's current index, handing the list to the service
     * with auto-start off and sending the service's play action with the position. The item comes
     * from the adapter, so a position the adapter cannot resolve sends nothing, although the
     * list's index has already moved.
     */
    private void playTrackAt(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(pos) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
            audioService.setAutoStart(false);
            // The TRACK_INDEX extra tells the service which track to play from the list just set.
            Intent messageIntent = new Intent(audioService.getPlayAction(), null, Radio78599.this, audioService.getClass());
            messageIntent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", pos);
            startService(messageIntent);

            // Clearing the view reference forces refreshPlaybackUi to take the title from the
            // service for the new track.
            trackTitleView = null;

            // When not bound, the same intent is used to bind, and onServiceConnected then redraws
            // the controls; otherwise the controls are redrawn right away.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(messageIntent, audioServiceConnection, android.content.Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    // Response to "context" (long-hold) buttons
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int pos) {
        // Builds the long-press menu for one row. Each entry carries the position as its item id,
        // which onContextItemSelected reads back. An invalid position leaves the menu empty, and a
        // null item gets the generic header with no info entry while the sound and share entries
        // are still offered.
        if (playlist != null) {
            if (playlist.isValidIndex(pos)) {
                AudioItem item = playlist.getItem(pos);
                if (item != null) {
                    String title = item.title;
                    menu.setHeaderTitle(title);
                    menu.add(TRACK_INFO_MENU_GROUP, pos, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also requires telephony, so devices without voice calls do
                // not get it.
                if (ringtoneEnabled) {
                    if (hasTelephony()) {
                        menu.add(RINGTONE_TYPE_MENU_GROUP, pos, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationSoundEnabled) {
                    menu.add(NOTIFICATION_TYPE_MENU_GROUP, pos, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmSoundEnabled) {
                    menu.add(ALARM_TYPE_MENU_GROUP, pos, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareTrackEnabled) {
                    menu.add(SHARE_TYPE_MENU_GROUP, pos, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Private file named by prefsName, shared with setRepeatMode and setPlaylistMode.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(prefsName, MODE_PRIVATE);
    }

    /**
     * Shuffle mode by precedence: the displayed list's mode, otherwise the service's, otherwise
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Binds to the audio service unless a binding is held or already requested, registers the
     * three broadcast receivers, and redraws the controls. audioService keeps the reference from
     * an earlier binding until onDestroy, so the redraw can use it before the new connection
     * arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The activity is about to become visible, so bind to the service
        playerType = PodcastPreferences.getPlayerType(this);
        // The START action with the stream player type goes into the bind intent; BIND_AUTO_CREATE
        // creates the service if it is not running.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent messageIntent = new Intent("com.mivorio.dev288282.app408032.audio.action.START", null, this, AudioService.class);
            messageIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
            bindService(messageIntent, audioServiceConnection, android.content.Context.BIND_AUTO_CREATE);
        }

        // The filter lists every action AudioServiceReceiver handles; an action missing here would
        // never reach it.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Create and register the receiver
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev288282.app408032.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Create and register the receiver
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }

        }

        // Covers all five manager results, including PLAYLIST_SAVED, which the receiver accepts
        // without acting.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app408032.Radio78599.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio78599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio78599.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio78599.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio78599.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Create and register the receiver
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Redraws in case playback changed while the activity was stopped and no broadcasts were
        // received.
        refreshPlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Returning to an expandable list refreshes the ad and follows the manager's last recorded
     * status: EXPANDED triggers a new expansion, SAVED a load of a list at most 24 * 3600 * 1000 =
     * 86,400,000 ms old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio78599_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 3600 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Returns "radio_event": the lower-cased category plus a suffix.
     */
    private static String getEventName() {
        String s = "Radio";
        return s.toLowerCase() + "_event";
    }

    /**
     * Managed dialogs: each id is built here once and reused until removeDialog, while
     * onPrepareDialog runs before every showing and fills or fetches the contents.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlgi, int which) {
                                // Both closing paths clear the flag so the dialog is not treated
                                // as showing when state is saved.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlgi) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            // Cancelling the progress dialog stops the loader and removes the dialog, so the next
            // request builds a new one and starts a new fetch.
            case GETTING_TRACK_INFO_DIALOG_ID:
                ProgressDialog trackProgress = new ProgressDialog(this);
                trackProgress.setMessage(getString(R.string.getting_track_info));
                trackProgress.setIndeterminate(true);
                trackProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlgi) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });

                return trackProgress;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Fills the info dialog from the trackInfo fields, or, for the progress dialog, starts loading
     * the item's details. Live streams go through StreamInfoTask2 unless their URI is the last one
     * that failed; asset items are read from an asset file descriptor; other items go through
     * StreamInfoTask. All paths end in showTrackInfo or in the TrackInfoCallback showing the info
     * dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // Nothing is filled unless the dialog is meant to be showing and its view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title;

                    // A missing title falls back to the track_has_no_title string instead of
                    // leaving the heading blank.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }

                    titleText.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each of the five sections follows one rule: non-empty text shows its heading,
                // divider line and text; otherwise all three are hidden. Album, year, stream stats
                // and description below repeat it.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Scrolling is posted so it runs after the new text is laid out; a
                        // scrollTo before layout would have no content height to move within.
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
                } else {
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
                break;

            case GETTING_TRACK_INFO_DIALOG_ID:
                // Taken once into a final local so the callbacks below keep the item even after
                // the field is cleared.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    boolean live = item.type.isLiveStream();
                    if (live) {
                        // A stream whose URI matches the last failure shows title and description
                        // only, without another network request.
                        if (isNewBadUrl(item.uri)) {
                            trackInfoItem = item;

                            StreamInfoTask2.LoadListener taskCallback = new StreamInfoTask2.LoadListener() {
                                // A success clears lastBadUrl, so a stream that failed before is
                                // fetched normally the next time. After a failure the empty
                                // result follows onError.
                                @Override
                                public void onLoaded(StreamInfo info) {
                                    if (info != StreamInfo.empty()) {
                                        lastBadUrl = null;
                                    }
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String errorMsg, int code) {
                                    // remember the failing stream so its metadata is not fetched again
                                    lastBadUrl = item.uri;
                                }
                            };

                            // The loader is kept in trackInfoTask so cancelling the progress
                            // dialog can stop it.
                            StreamInfoTask2 loader = new StreamInfoTask2(taskCallback);
                            trackInfoTask = loader;
                            loader.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;

                        // For files the loader reports tags; a null result falls back to the
                        // item's own title and description.
                        TrackInfoCallback dynamicTaskCallback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // showTrackInfo also clears the pending task and item and removes
                                // the progress dialog.
                                if (info == null) {
                                    showTrackInfo(item, StreamInfo.empty());
                                    return;
                                }
                                // The file's tags fill artist, album and year.
                                trackInfoTask = null;
                                // The same clean-up as in showTrackInfo, done inline because the
                                // tag values replace the fields it would set.
                                trackInfoItem = null;
                                removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                                trackInfoArtist = info.artist;
                                trackInfoAlbum = info.album;
                                trackInfoYear = info.year;
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(TRACK_INFO_DIALOG_ID);
                            }
                        };

                        // Asset items are opened from the APK's assets, inside the playlist's
                        // folder when it has one. Example: folder "Radio78599" and uri "a.mp3"
                        // open "Radio78599/a.mp3"; an empty folder opens "a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask assetLoader = new AssetInfoTask(dynamicTaskCallback);
                            trackInfoTask = assetLoader;
                            try {
                                String fileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                                // openFd throws IOException when the asset is missing or stored
                                // compressed; the catch shows the info dialog without tags.
                                assetLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                // Posted because this runs inside onPrepareDialog, before the
                                // progress dialog has been shown.
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                            showTrackInfo(item, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask channelLoader = new StreamInfoTask(dynamicTaskCallback);
                            trackInfoTask = channelLoader;
                            channelLoader.execute(new String[]{item.uri});
                        }
                    }
                } else if (uiHandler != null) {
                    // With no item to fetch, the progress dialog removes itself once it has been
                    // shown.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Saves the current activity state in the event it needs to be rebuilt.
     *
     * @param outState The bundle to save the state in
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The fetch item is saved only while a fetch is pending; onCreate uses its presence to
        // know a dialog was in progress.
        if (trackInfoItem != null) {
            outState.putParcelable(TRACK_INFO_TASK_ITEM_KEY, trackInfoItem);
        }
        outState.putString(LAST_BAD_URL_KEY, lastBadUrl);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll position is read from the live view only while the dialog is open; otherwise
        // the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * color -1 means derive the text color from the toolbar theme; when that theme attribute
     * resolves to 0, textColor keeps its previous value. The tint is then applied to the control
     * icons and to the title and time text.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            // derive the text color from the toolbar theme's swatch
            int toolbarSetting = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarSetting != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarSetting));
                textColor = color;
            }
        } else {
            textColor = color;
        }
        toolbarTint = textColor;
        // The accent tint comes from the same toolbar theme, falling back to textColor.
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), textColor);
        }
        // SRC_IN keeps each icon's shape and replaces its pixels with the tint.
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        image = (ImageView) findViewById(R.id.stop);
        if (image != null) {
            image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * -1 means the swatch has no background color, so the controls bar keeps its color; the title
     * color is applied in any case.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int title) {
        if (background != -1) {
            toolbarColor = background;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(title);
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
     * Category string for analytics, the same one passed first to the Analytics.logEvent calls
     * here.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the list menu, then drops the share and refresh actions when their flags are off. A
     * spinner requested before the menu existed is started now that refreshItem is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(2);
                if (menuItem != null) {
                    menuItem.setShowAsAction(2);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is kept only when the action stays in the menu, so start and stop of the
        // progress know whether there is a view to expand.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class gets the inflater, the menu and true to finish the menu.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Toolbar actions. Cases that return false, including both shuffle entries after they have
     * changed the mode, also pass the item to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result;

        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            // The scroll position and playback state are saved before the list is rebuilt from
            // resources.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                // Analytics tracking code
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio78599");
                result = true;
                break;

            // The repeat entries act only when a playlist exists; otherwise they fall through to
            // the base class.
            case R.id.repeat_mode_all:
                result = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_off:
                result = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                result = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            // Share text, in order of preference: the service's now-playing text (ignoring the
            // no_track message) plus the URI for remote items; else describeTrack of the displayed
            // list's current item; else a listening line with the app name.
            case R.id.share:
                String track = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        track = getString(R.string.listening_to, trackName);
                    }

                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (track.length() > 0) {
                            track += " ";
                        }
                        track += item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    track = describeTrack(playlist.getCurrentItem());
                }

                // Only the service branch can leave the text empty, so this fallback applies when
                // the service has no usable text and a local current item.
                if (track.length() == 0) {
                    track = getString(R.string.listening_to, AppNames.getName(this, themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, track);
                startActivity(intent);
                result = true;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            // The stop action is sent even when the service's list differs from ours.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Radio78599.this, audioService.getClass()));
                }
                result = true;
                break;

            default:
                result = false;
                break;
        }

        if (!result) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Long-press actions for one row. The item's group selects the action and its id is the
     * playlist position set in onCreateTrackMenu. The sound groups route through the
     * write-settings and storage permission checks; the cache groups use the cache service
     * directly or by intent.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the playlist position (see onCreateTrackMenu). -1 means the item
        // did not come from that menu.
        int playlistIndex = menuItem.getItemId();
        if (playlistIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int menuGroup = menuItem.getGroupId();
        AudioItem item;
        Intent intent;

        switch (menuGroup) {
            // Only the item is recorded here; showing the progress dialog triggers the fetch in
            // onPrepareDialog.
            case TRACK_INFO_MENU_GROUP:
                if (playlist != null) {
                    item = playlist.getItem(playlistIndex);
                    if (item != null) {
                        item.type.isLiveStream();
                        trackInfoItem = item;
                        showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                }
                return true;

            // Each sound type first needs write-settings access; requestWriteSettings records the
            // request and resumes it from onActivityResult.
            case RINGTONE_TYPE_MENU_GROUP:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(RINGTONE_TYPE_MENU_GROUP, playlistIndex);
                    } else {
                        requestWriteSettings(RINGTONE_TYPE_MENU_GROUP, playlistIndex);
                    }
                }
                return true;

            case NOTIFICATION_TYPE_MENU_GROUP:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(NOTIFICATION_TYPE_MENU_GROUP, playlistIndex);
                    } else {
                        requestWriteSettings(NOTIFICATION_TYPE_MENU_GROUP, playlistIndex);
                    }
                }
                return true;

            case ALARM_TYPE_MENU_GROUP:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(ALARM_TYPE_MENU_GROUP, playlistIndex);
                    } else {
                        requestWriteSettings(ALARM_TYPE_MENU_GROUP, playlistIndex);
                    }
                }
                return true;

            // A row whose item cannot be resolved shows an error toast and shares nothing.
            case SHARE_TYPE_MENU_GROUP:
                if (shareTrackEnabled) {
                    intent = null;
                    if (playlist != null) {
                        item = playlist.getItem(playlistIndex);
                        if (item != null) {
                            String trackName = describeTrack(item);
                            String track = trackName.length() == 0
                                    ? getString(R.string.listening_to, AppNames.getName(this, themeColor)) : trackName;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, track);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;

            // Downloads an item and plays it afterwards. The play intent carries track index,
            // player type, playlist id, the manager's action prefix, the title and a nested
            // PendingIntent that reloads the playlist file, so the service can rebuild the list if
            // it has to.
            case ENQUEUE_MENU_GROUP:
                if (playlist != null) {
                    item = playlist.getItem(playlistIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // PendingIntent matching ignores extras, so a request code from
                        // IdGenerator.next() is what separates this play intent from one made for
                        // another track.
                        int playIntentRequestCode = IdGenerator.next();
                        Playlist p = playlist;
                        String trackTitle = item.title;
                        Intent playPendingIntent = new Intent("com.mivorio.dev288282.app408032.audio.action.PLAY", null, this, AudioService.class);
                        playPendingIntent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", playlistIndex);
                        playPendingIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
                        if (p != null) {
                            playPendingIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_ID", p.id);
                        }
                        playPendingIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio78599_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playPendingIntent.putExtra("com.mivorio.dev288282.app408032.extra.TITLE", trackTitle);
                        }
                        intent = Radio78599_PlaylistManager.createLoadIntent(this, "Radio78599_playlist.json");
                        playPendingIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), intent, 0));

                        // A null PendingIntent stops here with an error toast before any download
                        // is queued.
                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, playIntentRequestCode, playPendingIntent, 0);
                        if (pendingPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound, the download is queued directly with the
                        // play intent; otherwise the same request goes out as a DOWNLOAD intent
                        // with AUTOPLAY set.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(item.uri, false, true, pendingPlayIntent);
                        } else {
                            // otherwise, queue a download request
                            Intent request = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            request.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", item.uri);
                            request.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", true);
                            request.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                            startService(request);
                        }
                        // Leaving through break, rather than return, logs the play event below.
                        break;
                    }
                }
                return true;

            // Pre-caching is the same download without auto-play, and applies only to downloadable
            // items that are not live streams.
            case PRECACHE_MENU_GROUP:
                if (playlist != null) {
                    item = playlist.getItem(playlistIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri);
                        } else {
                            // otherwise, queue a download request
                            Intent request = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            request.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", item.uri);
                            request.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", false);
                            startService(request);
                        }
                    }
                }
                return true;

            // Cancelling needs the bound cache service; without it nothing is sent.
            case CANCEL_DOWNLOAD_MENU_GROUP:
                if (playlist != null && audioCacheService != null) {
                    item = playlist.getItem(playlistIndex);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                return true;

            // Both go-to entries play the row and then log the play event below.
            case GO_TO_DOWNLOADS_MENU_GROUP:
            case GO_TO_PLAYLIST_MENU_GROUP:
                playTrackAt(playlistIndex);
                break;

            // Pause and stop act only when the row is the current track of the list the service is
            // playing.
            case PAUSE_MENU_GROUP:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        audioService.setAutoStart(false);
                        Intent messageIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(messageIntent);
                    }
                }
                return true;

            case STOP_MENU_GROUP:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        audioService.setAutoStart(false);
                        Intent messageIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(messageIntent);
                    }
                }
                return true;

            // For the current track of the active list playback stops first; either way the stored
            // progress for the row's URI goes to 0 when the cache service is bound, and rows are
            // redrawn.
            case RESET_PROGRESS_MENU_GROUP:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();

                        // reset cached progress
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(playlistIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(playlistIndex), 0);
                        changed = true;
                    }

                    // signal change to user
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Removal uses the bound cache service directly, or a DELETE intent to
            // AudioCacheService when it is not bound.
            case REMOVE_FROM_CACHE_MENU_GROUP:
                if (playlist != null) {
                    item = playlist.getItem(playlistIndex);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(item.uri);
                        } else {
                            // otherwise, send a delete request
                            Intent request = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            request.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", item.uri);
                            startService(request);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(menuItem);
        }

        // Analytics tracking code
        getEventName();
        // Reached only through the break in the enqueue and go-to cases; every other group returns
        // earlier.
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio78599");
        // end Analytics tracking code
        return true;
    }

    /**
     * The activity title string, passed to analytics as the screen title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio78599_activity_title);
    }

    /**
     * Handles the control bar buttons. Playback buttons send the matching action intent to the
     * bound service; prev and next move the service when our list is active, and otherwise only
     * move the displayed list's index.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            // The list is handed to the service again before playing, so play always targets the
            // displayed list's current track.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    Intent messageIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Starts at 0, but a present playlist supplies its own current index, which
                    // may be -1 when none is selected.
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    messageIntent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", trackIndex);
                    messageIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
                    startService(messageIntent);

                    // Analytics tracking code
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio78599");
                    // end Analytics tracking code
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent messageIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(messageIntent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent messageIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(messageIntent);
                }
                break;

            // With our list inactive, previous moves only the local index and redraws the rows;
            // nothing plays.
            case R.id.prev:
                if (isPlaylistActive()) {
                    Intent messageIntent = new Intent(audioService.getPreviousAction(), null, Radio78599.this, audioService.getClass());
                    startService(messageIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            // The local advance uses MANUAL mode, the same as a user skip.
            case R.id.next:
                if (isPlaylistActive()) {
                    Intent messageIntent = new Intent(audioService.getNextAction(), null, Radio78599.this, audioService.getClass());
                    startService(messageIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            // Toggles between SEQUENTIAL and SHUFFLE and confirms with a toast.
            case R.id.indicator_shuffle:
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; a missing
            // playlist or mode counts as OFF.
            case R.id.indicator_repeat:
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

                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Called when a write settings permission result comes in.
     *
     * @param requestCode The request ID
     * @param resultCode  The result code
     * @param data        The returned data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The write-settings screen reports through this request code. Access is checked again
        // rather than trusting resultCode; if granted, the pending sound request continues to the
        // storage permission step, otherwise it is dropped.
        switch (requestCode) {
            case REQ_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                        setSoundWithPermission(pendingPermissionType, pendingPermissionIndex);
                    }
                } else {
                    // user didn't grant permission
                    pendingPermissionType = -1;
                    pendingPermissionIndex = -1;
                }
                break;
        }

        // all other cases
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it.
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

    /**
     * Uses the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    /**
     * Candidate parent activity class names from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Saves the scroll position and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainedForConfigChange = false;
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds from the audio service, unregisters all receivers and stops the progress
     * loop. onStart redoes the binding and registration.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio78599_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind from the service
        if (serviceBound) {
            // serviceStarted is reset as well, so the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Without this the progress loop would keep reposting on a view of a stopped activity.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // Cleared so the next start looks the views up again and refreshPlaybackUi rewrites the
        // title.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner; a refresh still running reports back through its broadcast when
        // the receiver is registered again.
        stopRefreshProgress();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stops any details fetch and the blinker before the activity goes, so no callback or timer
     * keeps working for it.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        if (blinker != null) {
            blinker.stop();
        }

        // The service reference is dropped here, not in onStop, so a restart can redraw from it
        // before rebinding completes.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Asks the manager to load the saved playlist file if it is at most howOld milliseconds old;
     * the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long howOld) {
        Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio78599.PlaylistManager.action.LOAD", null, this,
                Radio78599_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio78599_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS", howOld);
        startService(intent);
    }

    /**
     * Asks the manager to rebuild the list from the four resource arrays and save it to the
     * playlist file, then starts the refresh spinner. PLAYLIST_EXPANDED or ERROR stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio78599.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio78599_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio78599/radio_playlist_408032_288282_78599";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The manager takes the empty list with path, modes and owner from its static slot, so it
        // has to be set before startService.
        Radio78599_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID", R.array.Radio78599_track_files);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio78599_track_titles);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio78599_track_descriptions);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio78599_track_types);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio78599_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    /**
     * The manager saves whatever sits in its static slot, so the displayed list is placed there
     * before the request goes out.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio78599.PlaylistManager.action.SAVE", null, this,
                Radio78599_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio78599_playlist.json");
        Radio78599_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Expands the refresh action view when the menu exists; otherwise records the wish so
     * onCreateOptionsMenu starts it.
     */
    private void startRefreshProgress() {
        boolean startWhenReady;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startWhenReady = false;
        } else {
            // the refresh action isn't there yet, start once the menu is created
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    /**
     * Collapses the action view if present and drops any deferred start.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Stores the first fully visible row, the playlist's playback state name and its current index
     * in the activity's private preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example an empty list, is stored as 0 so the restore scrolls to the
            // top.
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(Radio78599.SAVED_LIST_INDEX_KEY, firstVisible);
                    if (playlist != null) {
                        editor.putString(Radio78599.PLAYBACK_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(Radio78599.CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Request codes are the sound menu groups passed by setSoundWithPermission. A grant sets the
     * sound for the pending position; a denial does nothing more. Other codes go to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_TYPE_MENU_GROUP:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_TYPE_MENU_GROUP:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_TYPE_MENU_GROUP:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // reset even if not valid request code
        pendingPermissionType = -1;
        // Both fields are reset after any result, so a later callback cannot reuse a stale
        // request.
        pendingPermissionIndex = -1;
    }

    /**
     * Second permission step for setting a sound: records the request, then asks for storage write
     * permission, showing the rationale dialog first when the system says one is due. Once the
     * permission is held, the sound is set at once and the pending fields are cleared.
     */
    private void setSoundWithPermission(int ringtoneType, int playlistIndex) {
        pendingPermissionType = ringtoneType;
        pendingPermissionIndex = playlistIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // The positive button requests the permission with the sound type as request code;
                // the negative button or a cancel drops the pending request.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio78599.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                            }
                        });
                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            // The result arrives in onRequestPermissionsResult, which reads the pending index
            // recorded above.
            return;
        }

        // Maps the menu group to the RingtoneManager sound type; other values set nothing.
        switch (ringtoneType) {
            case RINGTONE_TYPE_MENU_GROUP:
                setSystemSound(playlistIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case NOTIFICATION_TYPE_MENU_GROUP:
                setSystemSound(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case ALARM_TYPE_MENU_GROUP:
                setSystemSound(playlistIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Checks external storage, the position, live streams and, for ringtones, telephony before
     * sending the item, the playlist folder and the sound type to SetRingtoneService. Each failed
     * check shows a toast naming the sound type or the reason.
     */
    private void setSystemSound(int playlistIndex, int audioType) {
        String state = Environment.getExternalStorageState();

        // The storage check comes first, so a missing card is reported even when the playlist is
        // empty.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(audioType));

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(playlistIndex)) {
                audioItem = playlist.getItem(playlistIndex);
            }
            if (audioItem != null) {
                // A live stream has no fixed file to set as a sound, so it is refused with a
                // toast.
                if (audioItem.type.isLiveStream()) {
                    String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(audioType));

                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && audioType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // Start the service
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The folder is sent along so the service can resolve asset paths the same way
                    // as the asset branch of onPrepareDialog.
                    intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_TYPE", audioType);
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
     * Maps a RingtoneManager type to its display string; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int messageId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                messageId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                messageId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                messageId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(messageId);
    }

    /**
     * First permission step: records the request and asks the user to open the system
     * write-settings screen for this package. The result returns to onActivityResult under
     * REQ_CODE_WRITE_SETTINGS.
     */
    private void requestWriteSettings(int soundType, int playlistIndex) {
        pendingPermissionType = soundType;
        pendingPermissionIndex = playlistIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the settings page for this app alone
                                // rather than the full list.
                                intent.setData(Uri.parse("package:com.mivorio.dev288282.app408032"));
                                startActivityForResult(intent, REQ_CODE_WRITE_SETTINGS);
                                break;

                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;

                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                }
        );
    }

    /**
     * Reloads the banner into the same layout as onCreate once the base class has handled the
     * delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
}
