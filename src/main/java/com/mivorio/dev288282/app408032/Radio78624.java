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
 * Handles taps on the player buttons, and receives row clicks and context-menu creation calls from
 * PlaylistAdapter. refreshPlaylistView passes this activity to the adapter as both of those
 * listeners.
 */
public class Radio78624 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackMenuListener {

    /*
     * Data members.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Found in onCreate. Its adapter is created lazily by refreshPlaylistView, so getAdapter() can
     * return null until a playlist has been rendered once, and callers check for that.
     */
    protected RecyclerView playlistView;
    private static boolean enabled  = true;
    /**
     * Default tint for the controls, an ARGB value with alpha 0xdf and full white channels.
     * applyThemeColors replaces it with the toolbar theme's text color or a palette text color.
     */
    private int primaryColor   = 0xdfffffff;
    /**
     * Set from a palette swatch in onToolbarSwatchReady and used as the background of the music
     * controls strip.
     */
    private int toolbarColor;
    /**
     * Derived in applyThemeColors from the toolbar theme, starting from primaryColor when the
     * theme gives no accent.
     */
    private int accentColor    = 0xdfffffff;

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes string array resource, so
        // changing the list of parents means editing resources, not code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Static, so all instances of this activity share one checker. It is used by isParentReachable
     * with the key "material".
     */
    private static MivorioActivity.ParentChecker navigationHelper
        = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio78624_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        // onCreate depends on audio_main containing the music_controls stub, the recycler view and
        // the contentAdLayout. The recycler is used without a null check, so the layout must
        // provide it.
        setContentView(R.layout.audio_main);
    }

    /*
     * Data members.
     */
    private AudioService audioService;
    /**
     * Becomes true in onServiceConnected. It is cleared by onServiceDisconnected and by onStop
     * after unbinding.
     */
    private boolean serviceBound = false;
    /**
     * Set before each bindService call so onStart does not bind twice while a bind is outstanding.
     * onServiceConnected leaves it set, and onStop clears it together with serviceBound.
     */
    private boolean serviceBindPending = false;
    /**
     * Obtained in onCreate. Every receiver in this activity is registered and unregistered through
     * it, so they only see broadcasts sent through LocalBroadcastManager inside this app process.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set when cacheConnection connects. Read by the cache sync task and the cache context-menu
     * actions, which start AudioCacheService with an intent instead when this is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private ImageButton stopButton;
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, saved
     * under "StatusText", and compared with the no_track string to decide whether a stop clears
     * the title.
     */
    private String statusText;
    /**
     * The list shown on screen. It is null until resources or the playlist manager supply one.
     * isPlaylistActive uses playlist.matches against the service's list to decide whether service
     * events concern this screen.
     */
    private Playlist playlist;
    /**
     * Stays -1 until onCreate replaces it with AppNames.getDefaultId. It names the app in the
     * share text fallback.
     */
    int appNameId = -1;
    /**
     * The ringtone, notification and alarm entries start disabled, so onCreateTrackMenu adds them
     * only if one of these flags is switched on. Share starts enabled.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    /**
     * A running cache sync task, if any. onStop cancels it and drops the reference.
     */
    private PlaylistCacheTask cacheSyncTask;
    /**
     * Set to true when a configuration-change instance is retained, and set back to false in
     * onPause.
     */
    private boolean retainingConfig;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader cacheRequest;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager. It gates loading in onCreate, saving in onStop and reloading in onRestart, and it
     * is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * The refresh menu item, present only when refreshNeeded kept it in the options menu.
     * startRefreshProgress and stopRefreshProgress expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action. It is set for expandable
     * playlists and saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * Records a request to show refresh progress that arrived before the menu existed.
     * onCreateOptionsMenu replays the request, and the flag is saved so a rotation during a
     * refresh keeps the spinner.
     */
    private boolean refreshSpinning;
    /**
     * Current phase of the paused-time blink, flipped on each tick of the blink runnable.
     */
    private boolean timeBlinkOn = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted from track info
     * callbacks run there and can touch views and dialogs.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * One Toast reused by showToast, so a new message replaces the previous one instead of waiting
     * behind it.
     */
    private Toast toast = null;
    /**
     * Holds the sound request code (1 ringtone, 2 notification, 3 alarm) while permission dialogs
     * or the system settings screen are open. -1 means no request is pending.
     */
    private int permissionRequestCode = -1;
    /**
     * Track position that goes with permissionRequestCode. Both are set together and reset to -1
     * together when a flow finishes or is declined.
     */
    private int pendingTrackIndex = -1;

    /*
     * Track info data members.
     */
    private static final int TRACKINFO_DIALOG = 2;
    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     * TRACKINFO_DIALOG shows the result, and this one is the indeterminate progress dialog shown
     * while info is fetched.
     */
    private static final int GETTING_TRACKINFO_DIALOG = 3;

    /**
     * Inflated when the info dialog is created. onPrepareDialog fills its rows, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the info dialog's description. It is saved and restored across
     * recreation and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Contents of the info dialog. Each null or empty field hides its heading, divider and text
     * row in onPrepareDialog.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist;
    String trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    /**
     * The track whose info is being fetched. It is saved as a Parcelable so a recreated activity
     * re-runs the fetch, and it is cleared when the fetch finishes, fails, is cancelled or the
     * activity is destroyed.
     */
    AudioItem pendingTrack;
    /**
     * The running info fetch. Cancelling the progress dialog or destroying the activity cancels
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Saved and restored under the key "LastBad7Html". isNewRejectedUrl compares each live stream
     * URL against it.
     */
    volatile String lastRejectedUrl;  // Stream URL whose status request was rejected

    /*
     * Auto play data members.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra on a fresh start. Whichever of
     * onServiceConnected or refreshPlaylistView first has both a playlist and the service consumes
     * it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /*
     * Player state data members.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * True while the info dialog is up; the dialog's OK and cancel handlers clear it. It is saved
     * with the instance state, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean trackInfoShowing;


    /*
     * Toolbar colouring methods.
     */

    private void applyThemeColors(int toolbarPrimaryColor)
    {
        // toolbarPrimaryColor of -1 means the text color is taken from the toolbar theme. Because
        // -1 is also the int value of opaque white 0xFFFFFFFF, a white color passed in takes the
        // theme path too. If the theme attribute resolves to 0, primaryColor keeps its previous
        // value.
        int theme;
        ImageView imageView;
        TextView textView;

        /*
         * Get the primary color from the toolbar theme unless one was given.
         */
        if (toolbarPrimaryColor == -1)
        {
            // A theme id of 0 means the attribute is not set, and the current primaryColor is left
            // alone.
            theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                toolbarPrimaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                primaryColor = toolbarPrimaryColor;
            }
        }
        else
        {
            primaryColor = toolbarPrimaryColor;
        }

        // The accent falls back to the primary color and is replaced only when the toolbar theme
        // resolves.
        accentColor = primaryColor;
        theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
        }

        /*
         * Apply the primary colour to the player controls.
         */
        imageView = (ImageView)findViewById(R.id.play);
        // SRC_IN keeps each icon's shape and alpha but replaces its pixels with primaryColor. Each
        // view is null-checked because the controls come from an inflated stub that may be
        // missing.
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // A swatch of -1 means the palette produced none, and the controls keep their background.
        // The text color is then passed on, and -1 there falls back to the theme.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /*
     * Audio service interface.
     */

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // On connect, the UI is refreshed from the service, the time blinks if this screen's list
        // is paused, and the two playlists are reconciled. Auto play runs last, so playTrack sees
        // the reconciled list.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The service comes from the binder's serviceRef. The result of get() is checked for
            // null before use below.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();

            /*
             * Blink the time display if the player is paused.
             */
            if (audioService != null)
            {
                if (isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkController != null)
                    {
                        blinkController.start();
                    }
                }
            }

            /*
             * If we already have a playlist, update the service.
             */
            if (playlist != null && audioService != null)
            {
                /*
                 * If there is already a playlist in the audio service, make ours match.
                 * Otherwise, we pass ours to the service.
                 */
                Playlist newList = audioService.getPlaylist();
                // If the service already holds a non-empty list that matches ours, that instance
                // is adopted, so the current index and state follow the service. If the service
                // holds nothing or an empty list, ours is handed over. A non-matching non-empty
                // service list is left playing and ours is kept.
                if (newList != null && newList.size() != 0)
                {
                    if (playlist.matches(newList))
                    {
                        // Replacing the field also swaps the adapter's list, so rows render from
                        // the same object the service advances.
                        playlist = newList;
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(newList);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    audioService.setAutoStart(false);
                }

                /*
                 * Handle auto play.
                 */
                if (autoPlayTrack >= 0)
                {
                    // An explicit track from the intent wins over autoPlayPending. Both are reset
                    // so the auto play happens once per launch.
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
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared. audioService keeps its last reference, so code guarded by
            // audioService != null still reaches it.
            serviceBound = false;
        }
    };

    /**
     * Shows the service's position and reposts itself every 1000 ms only while the service reports
     * playing, so the loop ends on its own after pause or stop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                int seekPosition;
                if (seekBar != null)
                {
                    // The seek bar is used when present, and the runnable is reposted on it.
                    // Without a seek bar only the time text is updated and the repost goes through
                    // timeCurrentView.
                    seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // Posting the same Runnable instance lets removeCallbacks(progressUpdater)
                        // in refreshPlayerUi and onStop cancel a pending tick.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                    {
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /*
     * Cache service interface.
     */

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // On each connect, the service is switched to "audio_cache.dat" before
        // "Radio78624_cache.dat" is loaded, in that order.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadFile("Radio78624_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // cacheService keeps its last reference here, and only the pending cacheRequest is
            // dropped.
            cacheBound = false;
            cacheRequest = null;
        }
    };

    /*
     * Blinker for current time display.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
    {
        // Each tick flips the time view between visible and invisible. Callers that stop the blink
        // also force the view VISIBLE, because the last tick may have left it hidden.
        @Override
        public final void run()
        {
            if (timeCurrentView != null)
            {
                if (timeBlinkOn)
                {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });



    /*
     * Rebuild the playlist from its original source.
     */

    private void reloadPlaylist()
    {
        // Builds a template playlist (resource path, AUTOMATIC source, current shuffle mode,
        // repeat OFF, this class as owner) and stores it with the manager before sending the
        // EXPAND intent. The intent carries the resource array ids and the file name, and asks for
        // the result to be saved after expanding.
        Intent messageIntent;
        Playlist.PlaylistExpander expander;
        Playlist template;
        messageIntent = new Intent("com.mivorio.dev288282.app408032.Radio78624.PlaylistManager.action.EXPAND", null,
                               this.getApplicationContext(), Radio78624_PlaylistManager.class);
        expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio78624/radio_playlist_408032_288282_78624";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getCurrentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        template = expander.build();
        // The template reaches the manager through this static setter, not through the intent, and
        // it is set before the intent is sent.
        Radio78624_PlaylistManager.setCurrentPlaylist(template);
        messageIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID", R.array.Radio78624_track_files);
        messageIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio78624_track_titles);
        messageIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio78624_track_descriptions);
        messageIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio78624_track_types);
        messageIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio78624_playlist.json");
        messageIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(messageIntent);
        // Progress shows until PLAYLIST_EXPANDED, or an ERROR with status ERROR_EXPANDING, arrives
        // at PlaylistManagerReceiver; both call stopRefreshProgress.
        startRefreshProgress();
    }

    /*
     * Sync cache.
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        /**
         * Must be assigned before execute, since doInBackground and onPostExecute dereference it
         * without a check.
         */
        Radio78624 activity;

        @Override
        protected final void onPostExecute(Object results)
        {
            // doInBackground returns a boxed Boolean. The rows are redrawn only when some cache
            // state changed and the task was not cancelled.
            Boolean changed = (Boolean)results;

            if (!isCancelled() && changed && activity.playlistView != null)
            {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] arguments)
        {
            boolean changed = false;

            // The sync needs both a playlist and the cache service, otherwise it reports no
            // change. With the audio service it also maps playback state onto cache state; without
            // it, only downloaded files are checked against disk.
            if (activity.playlist != null && activity.cacheService != null)
            {
                int           size;
                AudioItem     item;
                AudioItem     current;
                boolean       playlistActive;
                boolean       isCurrent;
                String        url;
                boolean       queueEnabled;

                // The flag is read once per run, so a network change during the loop takes
                // effect only on the next run.
                queueEnabled = NetworkState.isConnected();
                if (activity.audioService != null)
                {
                    // current is the service's item only when this playlist is the service's
                    // playlist; otherwise AudioItem.empty() is used. The playback-state block
                    // below also requires playlistActive.
                    playlistActive = activity.playlist.matches(activity.audioService.getPlaylist());
                    if (playlistActive)
                    {
                        current = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        current = AudioItem.empty();
                    }
                    changed = false;
                    size = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so onStop's cancel(true) ends it
                    // early.
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            url = item.uri;
                            isCurrent = item.isSameAs(current);
                            if (activity.cacheService.isTracked(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded)
                                {
                                    // Linked items only record whether the cached file is still there.
                                    boolean available;
                                    // A file counts as available only with a non-empty fileName
                                    // whose cached path exists. If the file is gone, the
                                    // downloaded flag is cleared and the change is reported.
                                    available = activity.cacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists();
                                    if (!available)
                                    {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // For a download item, we determine if the actual file is available.
                                    boolean available;
                                    available = activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists();
                                    // A DOWNLOADED state without the downloaded flag is settled
                                    // here: the flag is set if the file exists, otherwise the
                                    // state drops to NONE. Both outcomes count as a change.
                                    if (available)
                                    {
                                        activity.cacheService.setDownloaded(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Queued items are queued again when downloads are allowed.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are handed to download only while connected, and
                                // only if the item is downloadable and not a live stream.
                                // Otherwise they are left queued for a later run.
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else
                                {
                                    // All playing items except the current item should be set to "stopped".
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    {
                                        // Example: item B shows STREAMING from earlier, but the
                                        // service is now on item C of this list. B is not current,
                                        // so B becomes STOPPED.
                                        if (!playlistActive || !isCurrent)
                                        {
                                            activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The current item of the active list takes its state from the
                            // service: STREAMING or PLAYING while playing, PAUSED while paused,
                            // and unchanged otherwise. This runs whether or not the URL is tracked
                            // by the cache.
                            if (playlistActive && isCurrent)
                            {
                                AudioService service = activity.audioService;
                                if (service.isPlaying())
                                {
                                    if (service.isStreaming())
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (service.isPaused())
                                {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only file presence is reconciled; playing,
                    // streaming and queued states are left as they are.
                    changed = false;
                    size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            url = item.uri;
                            if (activity.cacheService.isTracked(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded)
                                {
                                    // Linked items only record whether the cached file is still there.
                                    boolean available;
                                    available = activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists();
                                    if (!available)
                                    {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    CacheItem.CacheState state = cacheItem.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        // For a download item, we determine if the actual file is available.
                                        boolean available;
                                        available = activity.cacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists();
                                        if (available)
                                        {
                                            activity.cacheService.setDownloaded(url, true);
                                        }
                                        else
                                        {
                                            activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.cacheService;
            }
            // Boxed so onPostExecute can cast the Object result back to Boolean.
            return new Boolean(changed);
        }
    }



    /*
     * Audio service status receiver.
     */

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Ignores every broadcast while this screen's playlist is not the service's playlist, so
         * playback of another list does not move these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            AudioService.PlaybackState state;
            int seekPosition;

            if (!isPlaylistActive())
            {
                return;
            }
            if ("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.STATE");
                intent.getIntExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState constant; valueOf throws for
                // any other string.
                state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    case Stopped:
                        // Stopped resets the seek bar, looked up again if it was dropped in
                        // onStop, and the time. It shows play and stops the blink with the time
                        // forced visible. The title is blanked unless it already shows the
                        // no_track text.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        if (blinkController != null && timeCurrentView != null)
                        {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Paused shows the play button and starts blinking the time display.
                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (blinkController != null)
                        {
                            blinkController.start();
                        }
                        break;

                    // Playing goes through refreshPlayerUi, which restarts the progress loop, then
                    // shows pause and ends any blink.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseVisibility(true);
                        if (blinkController != null && timeCurrentView != null)
                        {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Preparing shows the service's now-playing text, switches to pause, and
                    // resets progress to zero before the new track reports a position.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        if (blinkController != null && timeCurrentView != null)
                        {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    default:
                        break;
                }
                // Every state change redraws all rows, so each row can show the current playback
                // state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED".equals(action))
            {
                // A missing position extra counts as 0, which shows "0:00".
                if (seekBar != null)
                {
                    seekPosition = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    seekPosition = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String msgText = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A text arriving while the service is stopped and
                // the title shows something other than no_track blanks the title. Example: stopped
                // with title "Song X" gives "".
                if (msgText == null || msgText.length() == 0)
                {
                    msgText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                         statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    msgText = "";
                }
                setTrackTitle(msgText);
            }
            else if ("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED".equals(action))
            {
                /*
                 * Nothing to do; the title arrives with NOW_PLAYING_TEXT_CHANGED.
                 */
            }
            else if ("com.mivorio.dev288282.app408032.broadcast.ERROR".equals(action))
            {
                String errorMessage;
                // A message replaces the track title only when the error extra is present.
                errorMessage = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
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
        public void onReceive(Context context, Intent intent)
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
    
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The local playlist variable shadows the field; Radio78624.this.playlist names the
            // field.
            String action = intent.getAction();
            Playlist playlist;
            Playlist.ShuffleMode mode;
            Playlist.RepeatMode repeatMode;
            
            if ("com.mivorio.dev288282.app408032.Radio78624.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean autoPlay;

                // Worked out before the field is replaced, so matches compares against the
                // previous local list. It is true when the service has no list or already plays a
                // matching one.
                autoPlay = audioService != null && (audioService.getPlaylist() == null ||
                           audioService.getPlaylist().matches(Radio78624.this.playlist));
                repeatMode       = Playlist.RepeatMode.OFF;
                // Read before the field is replaced, so the previous local list's shuffle mode
                // carries over. On a first load with no local list, it comes from the service or
                // defaults to SEQUENTIAL.
                mode             = getCurrentShuffleMode();
                playlist         = Radio78624_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Radio78624.this.playlist = playlist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;

                    // The list is synced to the service, rendered, and saved back through the
                    // manager. The later setPlaylist call applies only when autoPlay was true.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();

                    if (autoPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    }

                    refreshPlayerUi();
                    if (audioService != null && isPlaylistActive() &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkController != null)
                        {
                            blinkController.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev288282.app408032.Radio78624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When the manager reports that nothing was loaded, the playlist is rebuilt by
                // expanding from its source.
                reloadPlaylist();
            }
            else if ("com.mivorio.dev288282.app408032.Radio78624.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean autoPlay;

                autoPlay = audioService != null && (audioService.getPlaylist() == null ||
                           audioService.getPlaylist().matches(Radio78624.this.playlist));
                repeatMode       = Playlist.RepeatMode.OFF;
                mode             = getCurrentShuffleMode();
                playlist         = Radio78624_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Radio78624.this.playlist = playlist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;

                    // Same handling as a load, but without saving here, since the expand request
                    // already asked the manager to save after expanding.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (autoPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    }
                }
                // Called even when no playlist came back, so the refresh spinner cannot stay on.
                stopRefreshProgress();
            }
            else if ("com.mivorio.dev288282.app408032.Radio78624.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev288282.app408032.Radio78624.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName;
                PlaylistStatus      errorStatus;

                // A missing STATUS extra is ignored. valueOf throws for a name that is not a
                // PlaylistStatus constant.
                statusName = intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS");
                if ( statusName != null )
                {
                    errorStatus = PlaylistStatus.valueOf(statusName);
                    switch ( errorStatus )
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        // Only an expansion error ends the refresh progress. Save and load errors
                        // leave the UI as it is.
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

    /*
     * Hand a freshly loaded playlist to the audio service, keeping its current track.
     */

    private void syncServicePlaylist(Playlist newList)
    {
        // Does nothing unless both the service and the new list exist. When the service has no
        // list, the new list is handed over as is.
        if (audioService != null && newList != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.prepare();
                // Both callers assign newList to the field first, so this compares the service's
                // list object with the new one.
                if (serviceList != playlist)
                {
                    // A service list that does not match is left in place, and the method returns
                    // without giving the service the new list.
                    if (!serviceList.matches(newList))
                    {
                        return;
                    }
                    int newIndex = serviceList.getCurrentIndex();
                    // The service list's index is reused when it still points at the service's
                    // current item, since the lists match. Otherwise the current item is looked up
                    // in the new list, first by item and then by URI.
                    if ( newIndex == -1 ||
                         !AudioItem.areSame(serviceList.getItem(newIndex), audioService.getCurrentItem()) )
                    {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null)
                        {
                            // Example: the service list says index 3 while the service plays item
                            // Y. Y is found at index 5 of the new list, so 5 becomes the new
                            // list's current index.
                            newIndex = newList.indexOf(nowPlaying);
                            if ( newIndex == -1 )
                            {
                                newIndex = newList.indexOfUri(nowPlaying.uri);
                            }
                        }
                        else
                        {
                            newIndex = -1;
                        }
                    }
                    // A -1 or out-of-range index leaves the new list's own current index
                    // unchanged.
                    if ( newList.isValidIndex(newIndex) )
                    {
                        newList.setCurrentIndex(newIndex);
                    }
                }
                // Copies the service's playback state onto the new list so row states are right
                // before the next state broadcast.
                newList.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
        }
    }

    /*
     * Called from the adapter to fill in a track's context menu.
     */

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position)
    {
        // The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share),
        // and the item id carries the track position; onContextItemSelected decodes both. An
        // invalid position yields an empty menu.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // The info entry is added only when the item exists; a null item gets the generic
                // header instead.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled)
            {
                // A ringtone entry is offered only on devices that report a phone type.
                if (isPhoneAvailable())
                {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /*
     * Called from the adapter when a track row is clicked.
     */

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        // Each play started from a row is logged under category "Radio", action "Play".
        Analytics.logEvent("Radio", "Play", "Radio78624");
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    // Name of the analytics event for this activity type.
    private static String getAnalyticsEventName()
    {
        // Trace: "Radio".toLowerCase() gives "radio", so the result is "radio_event".
        return ("Radio").toLowerCase() + "_event";
    }



    /*
     * Reuse one toast so messages replace each other.
     */

    private void showToast(String message)
    {

        // Null or empty messages are dropped. The Toast is created once with empty text, and then
        // only its text is replaced before each show.
        if ( message != null && message.length() > 0 )
        {
            if ( toast == null )
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if ( toast != null )
            {
                toast.setText(message);
                toast.show();
            }
        }
    }


    /*
     * Handle permission dialog results.
     */

    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults)
    {
        // Request codes 1, 2 and 3 are the sound types that setRingtoneWithPermission passed to
        // requestPermissions. Each one maps back to the matching RingtoneManager type for
        // pendingTrackIndex.
        switch (requestCode)
        {
            case 1:
            {
                // An empty grantResults, which happens when the request is interrupted, counts as
                // a refusal, and nothing is set.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            }
            // Codes other than 1 to 3 belong to the base class.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared in every case, including denial and codes handled by the
        // base class.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /*
     * Handle settings permission result.
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // 50 is the request code used by requestWriteSettingsPermission for the system
        // write-settings screen. The result code is not consulted; canWriteSettings is checked
        // again instead.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // If settings can now be written, the flow moves on to the storage permission step
                // with the stored type and track.
                if (permissionRequestCode != -1 && pendingTrackIndex != -1)
                {
                    setRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                /* 
                 * Permission was denied, so just clear the pending variables and end.
                 */
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // Forwarded for every request code so the base class can handle its own results.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /*
     * Handle a selected track context menu item.
     */

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;
        AudioItem track;
        // The item id holds the track position set in onCreateTrackMenu. -1 marks a menu
        // that is not tied to a track.
        int position = item.getItemId();

        // Context menu was not for a specific track, so handle generically.

        if (position == -1)
        {
            // A -1 item id is not tied to a track and goes to the base class.
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            // Stores the track and shows the progress dialog. onPrepareDialog then starts the
            // actual fetch for pendingTrack.
            case 6:
                if (playlist != null)
                {
                    track = playlist.getItem(position);
                    if (track != null)
                    {
                        track.type.isLiveStream();
                        pendingTrack = track;
                        showDialog(GETTING_TRACKINFO_DIALOG);
                    }
                }
                return true;

            case 1:
                if (ringtoneMenuEnabled)
                {
                    // Writing system sounds needs two grants. Write-settings is asked for first
                    // through the settings screen, then storage permission in
                    // setRingtoneWithPermission.
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(1, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                return true;

            case 2:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(2, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                return true;

            case 3:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(3, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return true;

            // The share text comes from describeNowPlaying, with the app-name text as fallback. A
            // missing track or playlist shows an error toast and nothing is shared.
            case 4:
                if (shareMenuEnabled)
                {
                    intent = null;
                    if (playlist != null)
                    {
                        track = playlist.getItem(position);
                        if (track != null)
                        {
                            String message;
                            String listeningTo;

                            listeningTo = describeNowPlaying(track);
                            if (listeningTo.length() == 0)
                            {
                                listeningTo = getString(R.string.listening_to, AppNames.getName(this, appNameId));
                            }
                            message = listeningTo;

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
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
                    }
                }
                return true;

            // Downloads the track and plays it when done. A PLAY intent for the audio service is
            // wrapped in a PendingIntent that the cache service can fire after the download.
            case 11:
                if (playlist != null)
                {
                    track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream())
                    {
                        int requestId;
                        PendingIntent notificationIntent;
                        Playlist currentList;

                        // Each PendingIntent gets its own request code from IdGenerator.next().
                        // PendingIntents with equal intents and equal codes share one record, so
                        // fresh codes keep an earlier one's extras from being reused.
                        requestId = IdGenerator.next();
                        currentList = playlist;
                        String newTitle = track.title;

                        intent = new Intent("com.mivorio.dev288282.app408032.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
                        if (currentList != null)
                        {
                            intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_ID", currentList.id);
                        }
                        intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_MANAGER_PREFIX", Radio78624_PlaylistManager.getActionPrefix());
                        if (newTitle != null && !newTitle.isEmpty())
                        {
                            intent.putExtra("com.mivorio.dev288282.app408032.extra.TITLE", newTitle);
                        }
                        // A second PendingIntent that reloads "Radio78624_playlist.json" through
                        // the playlist manager travels with the play intent.
                        Intent loadIntent = Radio78624_PlaylistManager.buildLoadIntent(this, "Radio78624_playlist.json");
                        intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        notificationIntent = PendingIntent.getService(this, requestId, intent, 0);
                        if (notificationIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound, the download is queued directly. Otherwise
                        // the service is started with a DOWNLOAD intent carrying the URI, the
                        // AUTOPLAY flag and the play PendingIntent.
                        if (cacheService != null)
                        {
                            cacheService.enqueueDownload(track.uri, false, true, notificationIntent);
                        }
                        else
                        {
                            intent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD", null, 
                                                this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY_INTENT", notificationIntent);
                            startService(intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio78624");
                    }
                }
                return true;

            // Download without playing: same routes as above, with AUTOPLAY false and no play
            // intent.
            case 12:
                if (playlist != null)
                {
                    track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(track.uri);
                        }
                        else
                        {
                            intent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD", null,
                                                this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;

            // Cancelling needs a bound cache service; without one the item is ignored.
            case 13:
                if (playlist != null && cacheService != null)
                {
                    track = playlist.getItem(position);
                    if (track != null)
                    {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                return true;

            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio78624");
                return true;

            // Pause, and below Stop, act only when this playlist is the service's and the position
            // is its current track. Other rows do nothing.
            case 16:
                if (audioService != null && playlist != null)
                {
                    boolean      playlistActive;

                    playlistActive = playlist.matches(audioService.getPlaylist()) &&
                                     playlist.isCurrentIndex(position);
                    if ( playlistActive )
                    {
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getPauseAction(), null,
                                            this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;

            case 17:
                if (audioService != null && playlist != null)
                {
                    boolean      playlistActive;

                    playlistActive = playlist.matches(audioService.getPlaylist()) &&
                                     playlist.isCurrentIndex(position);
                    if ( playlistActive )
                    {
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getStopAction(), null,
                                            this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;

            // For the active track, playback is stopped and the saved progress for its URI is
            // reset to 0. For any other track only the progress is reset, and only with the cache
            // service bound.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean      playlistActive;
                    boolean      handled = false;

                    playlistActive = playlist.matches(audioService.getPlaylist()) &&
                                     playlist.isCurrentIndex(position);
                    if ( playlistActive )
                    {
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (cacheService != null)
                        {
                            cacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        handled = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress2(playlist.getUri(position), 0);
                        handled = true;
                    }
                    // Rows are redrawn only if something changed.
                    if (handled)
                    {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Deletes the cached file directly through the bound cache service, or by starting it
            // with a DELETE intent.
            case 19:
                if (playlist != null)
                {
                    track = playlist.getItem(position);
                    if (track != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCached(track.uri);
                        }
                        else
                        {
                            intent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DELETE", null,
                                                this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /*
     * onPause is called when the activity is going away to background or closing.
     */

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the scroll position, playback state and current index before the activity loses
        // the foreground.
        savePlaylistState();
        retainingConfig  = false;
    }

    /*
     * onCreate is called after the activity is created or recreated
     */

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Order matters: the controls stub is inflated before its buttons are looked up, the
        // RecyclerView is set up before any playlist is rendered, and saved state is read before
        // the playlist load chooses its age limit.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        boolean gettingTrackInfo;
        Intent newIntent;

        setToolbarTitle(R.string.Radio78624_activity_title);

        /*
         * Set up the music controls.
         */

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated root keeps whatever id the radio_controls layout
            // gives it instead of taking the stub's id.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if not already held, then wired to onClick.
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

        /*
         * Normal UI element setup
         */

        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Only the first creation takes the default app name id; a set value is kept.
        if ( appNameId == -1 )
        {
            appNameId = AppNames.getDefaultId(this);
        }

        if (savedInstanceState != null)
        {
            // trackInfoShowing, or a restored pendingTrack, marks that info was on screen. That
            // later removes the age limit from the playlist load.
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = trackInfoShowing;
            lastRejectedUrl     = savedInstanceState.getString("LastBad7Html");

            pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
            {
                gettingTrackInfo = true;
            }

            /*
             * Restore track info dialog content.
             */

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist  = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear    = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast  = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // A missing key gives 0, which is the case when the dialog was not showing at save
            // time.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // Restores the refresh flags so a refresh in progress before rotation still shows its
            // spinner once the menu is built.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            gettingTrackInfo = false;
        }

        /*
         * Get track to start automatically. Use the value if given.
         */
        newIntent = getIntent();
        // Auto play is read only on a fresh start, so a rotation does not replay the track.
        if (newIntent != null && savedInstanceState == null)
        {
            autoPlayTrack = newIntent.getIntExtra("AutoPlayTrack", -1);
            newIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        /*
         * Load the saved playlist, or build it from resources.
         */

        if (!Radio78624_PlaylistManager.isLoading(this))
        {
            // When the manager is not already loading, expandable lists are loaded from the saved
            // file and other lists are built synchronously from resources.
            playlistExpandable = Playlist.isExpandable
                (this, R.array.Radio78624_track_types, R.array.Radio78624_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;

                /*
                 * While track info is shown or being fetched, load without an age limit.
                 * Otherwise, the saved playlist is used only if it is less than 1 day old.
                 */
                boolean skipDownload = trackInfoShowing || gettingTrackInfo;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day.
                loadPlaylist(skipDownload ? 0 : 86400000);
            }
            else
            {
                Playlist.PlaylistExpander expander;
                Playlist.PlaylistExpander resourceExpander;

                // Create from resources
                expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio78624/radio_playlist_408032_288282_78624";
                // Builds straight from the files, titles, descriptions and types arrays, with the
                // same path, source, shuffle and repeat settings as reloadPlaylist.
                resourceExpander = expander.withResources(this, R.array.Radio78624_track_files, R.array.Radio78624_track_titles,
                         R.array.Radio78624_track_descriptions, R.array.Radio78624_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getCurrentShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                // The resource-built list is rendered immediately. Expandable lists are rendered
                // when PLAYLIST_LOADED arrives.
                refreshPlaylistView();
            }
        }
        else
        {
            // A load is already under way, and its result will come as a broadcast. The expandable
            // flag is recomputed only on a fresh start, since otherwise it was restored.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable
                    (this, R.array.Radio78624_track_types, R.array.Radio78624_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio78624_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        

        /*
         * Start ads if they are enabled.
         */

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        int rotation;
        Display display;

        // The display rotation at creation is kept in lastRotation.
        display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
            lastRotation = rotation;
        }
        
        // -1 asks for the text color from the toolbar theme, since no palette swatch is known yet.
        applyThemeColors(-1);
    }

    /*
     * Dialog methods.
     */

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs are created once per id and reused. removeDialog forces a fresh instance
        // next time.
        Dialog dialog = null;
        ProgressDialog progressDialog;

        switch (id)
        {
            case TRACKINFO_DIALOG:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent because the AlertDialog hosts it. The reference is
                // kept so onPrepareDialog and onSaveInstanceState can reach its rows.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int whichButton) {
                            // OK and cancel both clear the flag, so a recreated activity does not
                            // refill a dismissed dialog.
                            trackInfoShowing = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface)
                        {
                            trackInfoShowing = false;
                        }
                    })
                    .create();
                break;
            }

            case GETTING_TRACKINFO_DIALOG:
            {
                // Indeterminate, since fetch tasks report no progress.
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling stops the task and drops pendingTrack so a recreated activity
                        // does not restart it. The dialog is then removed so the next request
                        // builds a new one.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(GETTING_TRACKINFO_DIALOG);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /*
     * Fill in the track info dialog, or start fetching the track info.
     */

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Called before every display of a managed dialog, including automatic re-shows after
        // recreation, so both branches rebuild from fields.
        if (id == TRACKINFO_DIALOG)
        {
            if (trackInfoShowing && trackInfoView != null)
            {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    // Title falls back to track_has_no_title when empty. The optional sections
                    // below each show heading, divider and text together, or hide all three.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Posted so scrolling happens after the dialog has laid out its text;
                        // scrolling earlier would have no height to scroll within.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Restore the saved scroll position once the layout is done.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == GETTING_TRACKINFO_DIALOG)
        {
            // Every prepare of the progress dialog starts a fetch for pendingTrack. After
            // recreation this re-runs the fetch from the restored track.
            final AudioItem track = pendingTrack;
            if (track != null)
            {
                if (track.type.isLiveStream())
                {
                    /*
                     * Ask the stream server for its status, unless it rejected this URL last time.
                     */
                    if (isNewRejectedUrl(track.uri))
                    {
                        // Live streams are asked for their server status by StreamInfoTask2. A URL
                        // equal to lastRejectedUrl skips the query and shows the dialog with
                        // StreamInfo.empty().
                        pendingTrack = track;
                        StreamInfoTask2.LoadListener streamListener = new StreamInfoTask2.LoadListener()
                        {
                            @Override
                            public void onLoaded(StreamInfo info)
                            {
                                showTrackInfo(track, info);
                            }

                            @Override
                            public void onError(String url, int code)
                            {
                                // Remembered so the next info request for this URL skips the
                                // status query; the stream shows without status (the empty
                                // result follows).
                                lastRejectedUrl = track.uri;
                            }
                        };
                        StreamInfoTask2 streamTask = new StreamInfoTask2(streamListener);
                        trackInfoTask = streamTask;
                        // Returns right away; showTrackInfo or the error listener finishes the
                        // flow later.
                        streamTask.execute(new String[]{track.uri});
                        return;
                    }
                    showTrackInfo(track, StreamInfo.empty());
                    return;
                }

                // Files and assets use TrackInfoCallback. Results and failures both clear the task
                // and pendingTrack, then post to the handler to update dialogs.
                pendingTrack = track;
                TrackInfoCallback infoListener = new TrackInfoCallback()
                {
                    // The tags arrive as one TrackInfo, null when the file could not be read.
                    @Override
                    public void onTrackInfo(TrackInfo info)
                    {
                        if (info == null)
                        {
                            onTrackInfoFailed();
                            return;
                        }
                        onTrackInfoReady(info.title, info.artist, info.album, info.year);
                    }

                    public void onTrackInfoReady(final String title, final String artist, final String album, final String year)
                    {
                        trackInfoTask = null;
                        pendingTrack = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(GETTING_TRACKINFO_DIALOG);
                                    // An empty tag title falls back to the playlist title. The
                                    // shoutcast row is blanked and the description comes from the
                                    // playlist item.
                                    trackInfoTitle = title != null && title.length() > 0 ? title : track.title;
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = track.description;
                                    trackInfoScrollY = 0;
                                    trackInfoShowing = true;
                                    showDialog(TRACKINFO_DIALOG);
                                }
                            });
                        }
                    }

                    public void onTrackInfoFailed()
                    {
                        trackInfoTask = null;
                        pendingTrack = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfoError();
                                }
                            });
                        }
                    }
                };
                if (track.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    trackInfoTask = assetTask;
                    try
                    {
                        String fileName = track.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Trace: folder "radio" with uri "a.mp3" opens "radio/a.mp3". A null or
                        // empty folder opens "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // If the asset cannot be opened, the flow ends the same way as a failed
                        // tag read, with the progress dialog removed and an error toast.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrack = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfoError();
                                }
                            });
                        }
                        return;
                    }
                }
                // Anything that is neither a live stream nor an asset is read remotely by URI.
                StreamInfoTask remoteTask = new StreamInfoTask(infoListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{track.uri});
                return;
            }
            // Without a pending track there is nothing to fetch, and the progress dialog is closed
            // with an error.
            if (handler != null)
            {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        showTrackInfoError();
                    }
                });
            }
        }
    }

        
    /*
     * Options menu handling.
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        /*
         * Adjust share action.
         */
        if (showShareAction)
        {
            // The share action is forced into the toolbar with its own icon when showShareAction
            // is set, and removed from the menu otherwise.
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

        /*
         * Keep the refresh action only when the playlist can be refreshed.
         */
        if (refreshNeeded)
        {
            // The item is kept so refresh progress can expand its action view. A request made
            // before the menu existed (refreshSpinning) is replayed now.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinning)
            {
                startRefreshProgress();
            }
        }
        else
        {
            // Without a refreshable playlist the action is removed and its reference cleared, so
            // refresh progress calls only record the flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled;
        final Intent intent;

        itemHandled = true;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Share text trace: with the service on a track titled "Song X" from a remote URL U,
            // the result is listening_to("Song X") + " " + U. Without a service track, the local
            // current item is described. An empty result falls back to the app name.
            case R.id.share: {
                Intent shareIntent;
                String message;
                String listeningTo;

                message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String newMessage;

                    newMessage = audioService.getNowPlayingText();
                    // The no_track placeholder is not treated as a title.
                    if (newMessage != null && newMessage.length() > 0 &&
                            !newMessage.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, newMessage);
                    } else {
                        listeningTo = "";
                    }
                    if (listeningTo != null) {
                        message = listeningTo;
                    }
                    AudioItem nowPlaying;
                    nowPlaying = audioService.getCurrentItem();
                    if (nowPlaying != null && nowPlaying.isRemote()) {
                        String urlText = nowPlaying.uri;
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += urlText;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = describeNowPlaying(playlist.getCurrentItem());
                    if (listeningTo != null) {
                        message = listeningTo;
                    }
                }
                if (message.length() == 0) {
                    listeningTo = getString(R.string.listening_to, AppNames.getName(this, appNameId));
                    if (listeningTo != null) {
                        message = listeningTo;
                    }
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);

                break;
            }

            /*
             * Repeat and shuffle modes.
             */

            case R.id.repeat_mode_off:
                // Repeat items need a playlist. Without one they are reported unhandled so the
                // base class can take them.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    itemHandled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    itemHandled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    itemHandled = false;
                }
                break;

            // Shuffle items apply the mode without a toast, since the message argument is null.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                itemHandled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                itemHandled = false;
                break;

            case R.id.refresh:
                // Saves the scroll position and state first, then re-expands from the source with
                // progress shown.
                savePlaylistState();
                reloadPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio78624");
                break;

            // Only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                itemHandled = false;
                break;
        }

        // Unhandled items go to the base class.
        if (itemHandled)
        {
            return true;
        }
        else
        {
            return (super.onOptionsItemSelected(item));
        }
    }

    /*
     * Refresh action progress methods.
     */

    private void startRefreshProgress()
    {
        // With no menu item yet, the request is recorded in refreshSpinning, which
        // onCreateOptionsMenu and onSaveInstanceState carry forward.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else
        {
            refreshSpinning = true;
        }
    }


    /**
     * Clears the recorded request even when there is no menu item, so a later menu build does not
     * start a spinner.
     */
    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /*
     * Handle user taps on UI elements.
     */

    @Override
    public void onClick(View view)
    {
        // A null view is ignored. Buttons without a service do nothing, except prev and next,
        // which can move the local list.
        Intent intent;

        if (view == null)
        {
            return;
        }

        switch (view.getId())
        {
            case R.id.play:
                if (audioService != null) {
                    // Play hands the local list to the service and starts at its current index, or
                    // 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;

                    final int index;

                    index = playlist == null ? 0 : playlist.getCurrentIndex();
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);

                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio78624");
                }
                break;

            case R.id.pause:
                if (audioService != null)
                {
                    intent = new Intent(audioService.getPauseAction(), null, 
                                        this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                // While this list is the service's, prev and next go through the service.
                // Otherwise only the local current index moves and the rows are redrawn, without
                // playback.
                if (isPlaylistActive())
                {
                    intent = new Intent(audioService.getPreviousAction(), null, 
                            this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, 
                                   Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlaylistActive())
                {
                    intent = new Intent(audioService.getNextAction(), null, 
                                        this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
                break;

            /*
             * Repeat and shuffle modes.
             */

            case R.id.indicator_repeat:
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A null mode or missing
                // playlist counts as OFF, so the first tap gives ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ?
                                                 playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
                break;

            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL,
                // including null, switches to SEQUENTIAL.
                Playlist.ShuffleMode mode = getCurrentShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
                }
                break;
        }
    }

    /*
     * Lifecycle of this display.
     */

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Every key written here is read back in onCreate.
        super.onSaveInstanceState(outState);

        View scrollView;

        if (pendingTrack != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        // Saved even when null, so a restored activity starts with no rejected URL.
        outState.putString("LastBad7Html", lastRejectedUrl);

        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);

        // The scroll offset is read from the live view only while the info dialog shows. Otherwise
        // the key is left out and onCreate restores 0.
        if (trackInfoShowing && trackInfoView != null)
        {
            scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        // Saving the refresh flags lets a rotation mid-refresh rebuild the menu with the spinner
        // and the refresh action.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /*
     * onRestart is called by the system when the activity starts back up
     */

    @Override
    protected void onRestart() {
        // For expandable lists, ads are refreshed and the manager's last status decides what
        // happens. EXPANDED re-expands the list; SAVED reloads the saved file with a one-day
        // limit. Other statuses leave the list as it is.
        super.onRestart();

        PlaylistStatus status;

        if (playlistExpandable)
        {
            AdManager.refresh();
            status = Radio78624_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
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
        // Marks that this instance is being kept through a configuration change, until the next
        // onPause clears it.
        retainingConfig  = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /*
     * onStart is called each time the Activity is shown to the user
     */

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on every start.
        playerMode = PodcastPreferences.getPlayerType(this);

        Intent intent;

        // Binds with a START intent, BIND_AUTO_CREATE creating the service if needed. The pending
        // flag blocks a second bind until onStop.
        if (!serviceBound && !serviceBindPending)
        {
            serviceBindPending = true;
            intent = new Intent("com.mivorio.dev288282.app408032.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        /*
         * Set up audio receiver that listens to audio service events.
         */

        if (audioServiceReceiver == null)
        {
            // Each receiver is registered only while its field is null. onStop unregisters it and
            // nulls the field, so start and stop pairs stay balanced.
            IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED");
            receiverFilter.addAction("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("com.mivorio.dev288282.app408032.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, receiverFilter);
            }
        }

        /*
         * Set up receiver that listens for ringtone service broadcasts.
         */

        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter =
                new IntentFilter("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev288282.app408032.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        /*
         * Set up receiver to listen for playlist manager messages.
         */

        if (playlistReceiver == null)
        {
            IntentFilter downloaderFilter;
            downloaderFilter = new IntentFilter("com.mivorio.dev288282.app408032.Radio78624.PlaylistManager.broadcast.PLAYLIST_LOADED");
            downloaderFilter.addAction("com.mivorio.dev288282.app408032.Radio78624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            downloaderFilter.addAction("com.mivorio.dev288282.app408032.Radio78624.PlaylistManager.broadcast.PLAYLIST_SAVED");
            downloaderFilter.addAction("com.mivorio.dev288282.app408032.Radio78624.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            downloaderFilter.addAction("com.mivorio.dev288282.app408032.Radio78624.PlaylistManager.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, downloaderFilter);
            }
        }

        // Updates the controls from whatever service reference is held. A first start has none
        // yet, and onServiceConnected repeats this.
        refreshPlayerUi();
    }

    /**
     * Acts only when this playlist is the service's. It sets the title, time and play/pause state,
     * and restarts the progress loop while playing.
     */
    private void refreshPlayerUi()
    {
        /*
         * Update UI.
         */
        if (audioService != null)
        {
            if (isPlaylistActive())
            {
                if (audioService.hasTrack())
                {
                    // The title is refreshed only when the view reference was dropped, as onStop
                    // and playTrack do, so a newer broadcast title is not overwritten.
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPos = audioService.getPosition();
                    if (seekPos != -1)
                    {
                        setTimeText(TimeFormatter.format(seekPos));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        if (timeCurrentView != null)
                        {
                            // Removing before posting keeps a single one-second loop running,
                            // however often this is called.
                            timeCurrentView.removeCallbacks(progressUpdater);
                            timeCurrentView.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
                else
                {
                    setTimeText("0:00");
                }
                // Runs whether or not the service has a track.
                updatePlayPauseVisibility(audioService.isPlaying());
            }
         }
    }


    /*
     * onStop is called each time the activity is closing.
     */

    @Override
    protected void onStop()
    {
        super.onStop();

        // Expandable lists are saved on stop unless the manager is already saving.
        if (playlistExpandable && !Radio78624_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding only when bound; both bind flags are cleared so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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
        // Stops the progress loop posted through the time view while the activity is not visible.
        if (timeCurrentView != null)
        {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        // Dropping these references makes the next setTrackTitle and refreshPlayerUi look the
        // views up again.
        trackTitleView  = null;
        seekBar         = null;

        // Collapses any refresh spinner and clears the recorded request.
        stopRefreshProgress();
    }

    @Override
    protected void onDestroy()
    {
        // A running info fetch is cancelled and pendingTrack dropped, so no callback shows dialogs
        // on a destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        if (blinkController != null)
        {
            blinkController.stop();
        }

        // Drops the service reference before the base class finishes destruction.
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }
    
    @Override
    public void onDelayedAdLoad()
    {
        // Loads the banner into contentAdLayout once the delayed ad load fires.
        super.onDelayedAdLoad();

        // Start ads if they are enabled.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    
    /*
     * Common UI access functions.
     */

    private void setTimeText(String text)
    {
        // The time view is looked up lazily and kept, so this works after onStop dropped views or
        // before controls were set up.
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    private void updatePlayPauseVisibility(boolean isPlaying)
    {
        // Pause shows only while playing this screen's list; otherwise play shows. Example: the
        // service plays another list, so activeView is false and play stays visible.
        boolean activeView = isPlaying && isPlaylistActive();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (activeView)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (activeView)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String msg)
    {
        // statusText is updated even when the view is missing, so the saved state carries the
        // latest title.
        statusText = msg;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(msg);
        }
    }

    /*
     * Render playlist view.
     */

    private void refreshPlaylistView()
    {
        // Creates the adapter on first use with the audio_list_row_radio78624 row layout, and
        // swaps the list into the existing adapter afterwards.
        if (playlistView == null)
        {
            return;
        }

        if (playlistView.getAdapter() == null)
        {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                                                        R.layout.audio_list_row_radio78624));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences  prefs;
        int                index;

        // Scrolls to the "listIndex" that savePlaylistState stored in this activity's private
        // preferences, or to 0 if none is stored.
        prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null)
        {
            // Auto play starts only when the service is stopped, or paused on a different list, so
            // a paused matching list is not restarted. autoPlayTrack is consumed either way.
            if (autoPlayTrack >= 0)
            {
                boolean autoPlay;

                autoPlay = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !autoPlay))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean autoPlay;

                autoPlay = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !autoPlay))
                {
                    playTrack(0);
                }
            }
            else
            {
                // With no auto play pending, it returns without touching autoPlayPending.
                return;
            }
            autoPlayPending = false;
        }
    }


    /*
     * Playlist state persistence functions.
     */

    private void savePlaylist()
    {
        // Hands the current list to the manager through the static setter, then asks it to write
        // "Radio78624_playlist.json".
        Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio78624.PlaylistManager.action.SAVE", null, this,
                               Radio78624_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio78624_playlist.json");
        Radio78624_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /*
     * Main playlist and shuffle/repeat mode accessors.
     */

    private Playlist.ShuffleMode getCurrentShuffleMode()
    {
        // Priority: the local playlist's mode, then the service's, then SEQUENTIAL when neither
        // exists.
        Playlist.ShuffleMode mode = null;

        if (mode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        Playlist serviceList;

        // Updates the local list and the service's list object, which may differ, then persists
        // the mode name under "PLAYLIST_MODE".
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = shuffleMode;
        }

        serviceList = null;
        if (audioService != null)
        {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null)
        {
            serviceList.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPlaylistPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is stored before the toast shows.
                editor.commit();
            }
        }
        // Menu callers pass null and get no toast; the shuffle indicator passes text.
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // The service is told through setRepeatMode, and the local list field is set directly. The
        // name is persisted under "REPEAT_MODE".
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null)
        {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPlaylistPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * A named preferences file, separate from the activity-private one used for the list position.
     */
    private SharedPreferences getPlaylistPrefs()
    {
        return getSharedPreferences("com.mivorio.dev288282.app408032.AudioActivity", MODE_PRIVATE);
    }

    private void savePlaylistState()
    {
        SharedPreferences prefs;

        if (layoutManager != null)
        {
            // Stores the first fully visible row. -1, meaning no row is fully visible such as an
            // empty list, is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
            {
                index = 0;
            }
            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        // Playback state name and current index are stored only when a playlist
                        // exists.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /*
     * Start playback of a specific track in the playlist.
     */

    private void playTrack(int index)
    {
        // Sets the local current index first. It then takes the item from the adapter; without an
        // adapter or an item at that index, nothing is started.
        final AudioItem nowPlaying;

        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        nowPlaying = adapter != null ? adapter.getItem(index) : null;

        if (nowPlaying != null)
        {
            if (audioService != null)
            {
                Intent intent;

                /*
                 * Signal to the audio service that the playlist is up to date.
                 */
                audioService.setPlaylist(playlist);
                audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                audioService.setAutoStart(false);

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                // Only the track index travels in the intent; the list itself was set on the
                // service just above.
                intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", index);

                startService(intent);
                // Drops the title view reference so refreshPlayerUi fetches the new now-playing
                // text.
                trackTitleView = null;

                /*
                 * If we're not connected to the service yet, bind now and update
                 * the UI once connected. If we are connected, update it right away.
                 */
                if (!serviceBound)
                {
                    // When not yet bound, the same play intent binds the service, and
                    // onServiceConnected refreshes the UI. When bound, the UI is refreshed right
                    // away.
                    serviceBindPending = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlayerUi();
                }
            }
        }
    }

    /*
     * Load the saved playlist through the playlist manager.
     */

    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio78624.PlaylistManager.action.LOAD", null, this,
                                    Radio78624_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio78624_playlist.json");
        // The maximum age of the saved file the manager may use, in milliseconds. The outcome
        // comes back as a playlist manager broadcast.
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private boolean isPlaylistActive()
    {
        // True only when the service and the local list both exist and the local list matches the
        // service's list.
        return audioService != null &&
               playlist != null &&
               playlist.matches(audioService.getPlaylist());
    }

    /*
     * Track info/ringtone assistance functions.
     */

    private boolean isNewRejectedUrl(String xmlUrl)
    {
        // True for any non-null URL other than the last rejected one. Example: with
        // lastRejectedUrl null, every non-null URL gives true.
        boolean newRejected = xmlUrl != null &&
                              !xmlUrl.equals(lastRejectedUrl);
        return newRejected;
    }

    private boolean isPhoneAvailable()
    {
        TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as a phone being present.
        return telephonyManager == null ||
               telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /*
     * Independent settings check on API 23+.
     */

    private boolean canWriteSettings()
    {
        // Below API 23 there is no separate write-settings grant, so writing counts as allowed.
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /*
     * Utility functions.
     */

    private String getSoundTypeName(int type)
    {
        // Maps a RingtoneManager type to its label for toasts. Other types throw, and callers pass
        // only alarm, notification or ringtone.
        int typeTextId;
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                typeTextId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeTextId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeTextId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeTextId);
    }

    /*
     * Set file as requested ringtone type.
     */

    private void setTrackAsSound(int index, int type)
    {
        // Checks in order: external storage mounted, a playlist, a valid item, not a live stream,
        // and a phone present for ringtones. Each failure shows its own toast before
        // SetRingtoneService is started.
        AudioItem track = null;
        Intent intent;
        String folder;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                if (playlist.isValidIndex(index))
                {
                    track = playlist.getItem(index);
                }

                if (track != null)
                {
                    if (track.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                                       getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        /*
                         * Set track as requested sound type.
                         */
                        intent = new Intent(this, SetRingtoneService.class);
                        // The service gets the track, the playlist folder and the RingtoneManager
                        // type.
                        intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_ITEM", track);
                        folder = playlist.folder;
                        intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_FOLDER", folder);
                        intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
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
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void showPermissionDialog(String request, final DialogInterface.OnClickListener listener,
                                      final DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and tells them apart by whichButton. Dismissing without
        // a button goes to cancelListener.
        new AlertDialog.Builder(this).setMessage(request)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /*
     * Check the storage permission, asking for it if necessary, then set the sound.
     */

    private void setRingtoneWithPermission(int type, int index)
    {
        // type is the menu group code 1, 2 or 3. It doubles as the permission request code, so
        // onRequestPermissionsResult can map the grant back to a sound type.
        permissionRequestCode = type;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale should be shown, the explanation dialog asks for the permission
            // only on OK. Negative, cancel and other buttons clear the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener permissionListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton)
                    {
                        switch (whichButton)
                        {
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio78624.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request),
                                     permissionListener, cancelListener);
            }
            else
            {
                // Without a rationale, the system dialog is requested at once; its answer arrives
                // in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            // Already granted: the sound is set now and the pending request is cleared.
            switch (type)
            {
                case 1:
                    setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /*
     * Ask the user to allow writing system settings.
     */

    private void requestWriteSettingsPermission(int type, int index)
    {
        // Stores the request, then explains why the settings screen is needed. Only OK opens it.
        permissionRequestCode = type;
        pendingTrackIndex = index;
        DialogInterface.OnClickListener settingsListener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int whichButton)
            {
                Intent intent;
                switch (whichButton)
                {
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the write-settings page for this app's package with request code
                        // 50. onActivityResult resumes the flow when it returns.
                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev288282.app408032"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                             settingsListener, cancelListener);
    }

    /*
     * Describe a track from its title, artist, album and year.
     */

    private String describeNowPlaying(AudioItem track)
    {
        // Trace: title "Song", artist "A", year "1999", no album gives "Song (A, 1999)". A remote
        // track appends " " and the URI. An empty title uses the URI alone.
        String msg = "";

        String nowPlayingText;
        if (track != null)
        {
            nowPlayingText = track.title;
            if (nowPlayingText != null && nowPlayingText.length() > 0)
            {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear)
                {
                    nowPlayingText += " (";
                    if (hasArtist)
                    {
                        nowPlayingText += artist;
                        if (hasAlbum)
                        {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear)
                        {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        nowPlayingText += album;
                        if (hasYear)
                        {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                if (track.isRemote())
                {
                    msg = (nowPlayingText.length() > 0 ? nowPlayingText + " " : nowPlayingText) + track.uri;
                }
                else
                {
                    msg = nowPlayingText;
                }
            }
            else if (track.uri != null && track.uri.length() > 0)
            {
                msg = track.uri;
            }
        }

        // The text is always wrapped in the listening_to string; a null track still gives that
        // string around an empty value.
        msg = getString(R.string.listening_to, msg);
        return msg;
    }

    /*
     * Show the track info dialog for a stream.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
    {
        // Task and pending track are cleared on the calling thread. The dialog work is posted to
        // the handler so it runs on the thread that created the handler.
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_TRACKINFO_DIALOG);
                    // The progress dialog is removed before the info dialog is filled and shown,
                    // and the scroll resets to the top for the new info.
                    setStreamTrackInfo(item, streamInfo);
                    trackInfoScrollY = 0;

                    /*
                     * Set displayed flag, and show it here.
                     */
                    trackInfoShowing = true;
                    showDialog(TRACKINFO_DIALOG);

                    isNewRejectedUrl(item.uri);
                }
            });
        }
    }

    /*
     * Fill the track info fields from the stream status.
     */
    private void setStreamTrackInfo(AudioItem item, StreamInfo info)
    {
        // StreamInfo.empty() is recognised by reference and treated like null: plain title and no
        // shoutcast block.
        if (info != null && info != StreamInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            // Example: item "Radio One" with song "Tune" gives a title of "Radio One", two line
            // separators, then "Tune".
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // The status is online for any non-zero status value, followed by current and unique
            // listeners, peak, maximum and bitrate lines, each from its own format string.
            trackInfoShoutcast = getString(info.status != 0 ?
                                                R.string.metadata_status_online :
                                                R.string.metadata_status_offline) + newLine +
                                  getString(R.string.metadata_current_listeners,
                                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + newLine +
                                  getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + newLine +
                                  getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + newLine +
                                  getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Streams have no artist, album or year, so those rows are hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /*
     * Show error toast.
     */

    private void showTrackInfoError()
    {
        // Closes the progress dialog and shows the error_getting_track_info toast.
        removeDialog(GETTING_TRACKINFO_DIALOG);
        Toast.makeText(Radio78624.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
    }

}
