/*
 * Runs a screen that lists the tracks of one radio playlist and drives playback through a bound
 * AudioService, with play, pause and stop controls, a seek bar and an elapsed-time label. The
 * playlist is either built at once from resource arrays or, when those arrays call for expansion,
 * obtained from the Radio78622_PlaylistManager service, which loads a saved JSON file or expands
 * the resources and reports back through local broadcasts. onStart binds the audio service and
 * registers receivers for playback, playlist and ringtone broadcasts, and onStop saves, unbinds
 * and unregisters them, so the receivers are live only between the two calls. Per-track context
 * menu entries open a track info dialog fed by background lookups, set a track as ringtone,
 * notification or alarm sound after a permission chain, share text, or act on the audio cache.
 * List position, shuffle and repeat modes persist in SharedPreferences, and the dialog contents
 * survive recreation through the saved instance state.
 */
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
 * Listens for clicks on the control buttons itself and receives the adapter's row clicks and
 * per-track context menu callbacks, so the adapter reports back to onItemClick and
 * onCreateTrackMenu instead of acting on its own.
 */
public class Radio78622
    extends MivorioActivity
    implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackMenuListener
{
    /**
     * Ids for the managed showDialog mechanism; onCreateDialog builds and onPrepareDialog fills
     * the dialog for each id, so the two values must stay distinct.
     */
    private static final int ID_TRACK_INFO_DIALOG = 2;
    private static final int ID_PROGRESS_DIALOG = 3;

    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Last toolbar primary color received in onToolbarSwatchReady, also painted onto the music
     * controls bar.
     */
    private int swatchColor;
    /**
     * Text most recently given to setTrackTitle; it is saved in the instance state, restored in
     * onCreate, and compared with the no_track string when playback stops.
     */
    private String statusText;
    /**
     * Set when playerConnection connects and cleared in onDestroy, so it is null before the first
     * connection; the code here checks it for null before use, either directly or through
     * isPlayingPlaylist.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart registers
     * only when the field is null and onStop nulls it after unregistering.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set by cacheConnection; while it is null, the cache actions in onContextItemSelected fall
     * back to starting AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels and drops it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and searched by
     * onPrepareDialog and onSaveInstanceState; null before the dialog is first created.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the dialog's scroll view; captured in onSaveInstanceState,
     * reapplied in onPrepareDialog, and reset to 0 for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog. They are filled before showDialog and written to and
     * read back from the instance state, so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info lookup is pending. onPrepareDialog reads it to start the lookup, and a
     * non-null value saved in the instance state makes onCreate treat track info as being
     * restored.
     */
    AudioItem trackInfoItem;
    /**
     * Running info lookup; cancelling the progress dialog or destroying the activity cancels it.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream whose lookup came back empty; a later request for the same uri
     * skips the network and shows the dialog with empty stream info. It is written from the lookup
     * callback and saved across recreation.
     */
    volatile String lastBadHtml;

    /**
     * Whether the resource arrays describe a playlist the manager service must expand; it chooses
     * between loading through the service and building the playlist directly, and gates the saving
     * in onStop and the reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track plays once both playlist and service are ready; onCreate clears it
     * and each autoplay clears it again, so one setting starts playback at most once.
     */
    private boolean autoPlayFirst;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action from the options menu; null while the menu has not been created or has no
     * refresh entry.
     */
    private MenuItem refreshItem;
    /**
     * Set when the refresh indicator should run but its menu item did not exist yet;
     * onCreateOptionsMenu starts the indicator once it finds the item. Saved under
     * StartProgressWhenActionReady.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps its refresh entry; onCreate sets it only for expandable
     * playlists.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is meant to be on screen; the dialog's OK and cancel
     * handlers clear it, and onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist; it may be swapped for the service's instance when the two match, so
     * both then share one object and its current index and state.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader pendingTask;
    /**
     * Control views are looked up lazily and some are nulled in onStop, so each use finds the view
     * again whenever the field is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means not yet chosen; onCreate fills in the AppNames default, and the share fallback text
     * names the app through it.
     */
    int iconResId = -1;
    /**
     * Ringtone request in flight: the context menu group (1 to 3) and the playlist index. Both are
     * set together and reset to -1 together once the request ends, is refused or is cancelled;
     * onActivityResult needs both set to continue.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionArg = -1;
    /**
     * Player type read from PodcastPreferences in each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Single Toast reused by showToast.
     */
    private Toast toast = null;
    /**
     * Colors computed by applyToolbarTheme; the text color tints the control icons and labels.
     */
    private int toolbarTextColor = 0xDFFFFFFF;
    private int toolbarAccentColor = 0xDFFFFFFF;
    /**
     * serviceBound is true from connection until unbind; serviceBinding marks a bind request that
     * has not yet been undone, so onStart does not issue a second bind while one is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Capability flags that decide which entries onCreateTrackMenu adds and which actions
     * onContextItemSelected honours; as initialised here, only sharing is enabled.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    /**
     * When true the share item shows as an action button; otherwise onCreateOptionsMenu removes
     * it.
     */
    private boolean showShareAction = true;
    /**
     * Next visibility for the elapsed-time label; the blinker flips it on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra of the launching intent, -1 for none. Whichever of
     * onServiceConnected and setupPlaylistView first finds both playlist and service consumes it.
     */
    private int autoPlayTrack = -1;

    /**
     * Bind callback for the audio service. On connect it takes the service instance, refreshes the
     * controls, and reconciles the two playlists before any pending autoplay runs, because
     * playTrack hands this activity's playlist to the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder carries a reference to the service; get() can yield null, which is why
            // the following steps check audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // A playback paused on this playlist restarts the blinking time label as soon as the
            // screen reconnects.
            if (audioService != null && isPlayingPlaylist()
                && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            // Nothing is reconciled or auto-played until the playlist exists; otherwise
            // setupPlaylistView does it once the playlist arrives.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A nonempty service playlist that does not match is left as it is; only an absent
                // or empty one is replaced by this activity's playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // When they match, the activity adopts the service's instance so the list
                    // shows the service's current track and state, and the adapter is pointed at
                    // that same object.
                    if (playlist.matches(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    audioService.setAutoStart(false);
                }

                // A requested track wins over autoPlayFirst; both are cleared so a later reconnect
                // does not start playback again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                }
                if (autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // audioService is kept, but the cleared flag lets the next onStart bind again.
            serviceBound = false;
        }
    };

    /**
     * Bind callback for the cache service; cacheService stays null until it connects.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected before this screen's own file is loaded, and each
            // connection repeats both calls in that order.
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadFile("Radio78622_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            pendingTask = null;
        }
    };

    // Toggles the visibility of the current time while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick applies the stored flag and then flips it, so the label alternates visible
            // and hidden; ticks before the view has been found change nothing.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. Each run reschedules itself only if playback
     * continues, so polling ends by itself on pause or stop; updatePlaybackUi starts it and onStop
     * removes it.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, so the label shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // The repost goes through the seek bar when one exists, otherwise through
                        // the time label.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time label is updated.
                int position = audioService.getPosition();
                if (position != -1)
                {
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text for a playlist item: the title, then artist, album and year in
     * parentheses, then the uri for remote items; an untitled item gives just its uri. For title
     * Song, artist A, year 1999 on a local item the inner text is Song (A, 1999); with album B and
     * no artist it becomes Song (B, 1999). The result always passes through the listening_to
     * format, so a null item still yields that format with an empty argument.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlaying = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses appear only when at least one of the three parts is nonempty, so a
                // bare title gets no empty pair.
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    } else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    } else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items get their uri appended after a space, as in Song (A) followed by
                // the uri.
                if (item.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlaying = title;
            }
            else
            {
                // An untitled item falls back to its uri; if that is empty too the argument stays
                // empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    // The request code is the context menu group: 1 ringtone, 2 notification sound, 3 alarm sound.
    private void requestStorageThenSetRingtone(int requestCode, int index)
    {
        // The group and index are stored first because the permission answer arrives later in
        // onRequestPermissionsResult, which reads the index from pendingPermissionArg.
        pendingPermissionCode = requestCode;
        pendingPermissionArg = index;
        // Writing the track needs WRITE_EXTERNAL_STORAGE. The request code doubles as the
        // permission request code, so the answer returns under the same 1, 2 or 3.
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // After an earlier refusal the platform suggests an explanation; the permission is
            // requested only when the user confirms, and any other answer drops the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio78622.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionCode = -1;
                                    pendingPermissionArg = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingPermissionCode = -1;
                            pendingPermissionArg = -1;
                        }
                    });
                return;
            }
            // No explanation needed: request directly and continue in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                requestCode);
            return;
        }
        // Already granted: apply at once, mapping group 1, 2 and 3 to the ringtone, notification
        // and alarm types; any other code does nothing.
        switch (requestCode)
        {
            case 1:
                applyAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                applyAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                applyAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The request is finished here, so both pending markers go back to -1.
        pendingPermissionCode = -1;
        pendingPermissionArg = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file with the given age limit;
     * onCreate passes 0 when track info is being restored. The answer returns as a PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver, the latter leading to
     * expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio78622.PlaylistManager.action.LOAD", null, this,
            Radio78622_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio78622_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Finishes a lookup: the task and pending item are cleared at once, while the dialog work is
     * posted to the handler so it runs on the UI thread after the current callback returns.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed before the info dialog is shown, and the
                    // scroll offset is reset so each new track opens at the top.
                    removeDialog(ID_PROGRESS_DIALOG);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(ID_TRACK_INFO_DIALOG);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog texts for a stream lookup. Real stream info puts the current song under the
     * item title after two line separators, so title Station and song Tune give Station, a blank
     * line, then Tune, and builds a five-line block of status, listeners, peak, maximum and
     * bitrate. A null result or the StreamInfo.empty() instance, compared by identity, leaves only
     * the item title and an empty block that onPrepareDialog hides.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo info)
    {
        String shoutcast;
        if (info != null && info != StreamInfo.empty())
        {
            String crlf = System.getProperty("line.separator");
            // An empty song title leaves the item title alone.
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + crlf + crlf + info.getSongTitle() : item.title;
            StringBuilder sb = new StringBuilder();
            // Any nonzero status counts as online.
            sb.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
            sb.append(crlf);
            sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
            sb.append(crlf);
            sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
            sb.append(crlf);
            sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
            sb.append(crlf);
            sb.append(getString(R.string.metadata_bitrate, info.bitrate));
            shoutcast = sb.toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always blanked here, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Applies a shuffle mode to this activity's playlist and to the service's, which may be
     * separate objects, then stores the mode's enum name under PLAYLIST_MODE in the app
     * preferences with a synchronous commit. The toast shows only for a nonempty message, so the
     * options menu passes null to stay silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }
        Playlist curPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (curPlaylist != null)
        {
            curPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Same pattern for repeat mode: the service is told through setRepeatMode, the activity's
     * playlist directly, and REPEAT_MODE stores the enum name. Only the repeat button passes a
     * message; the options menu passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode nextMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(nextMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = nextMode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("REPEAT_MODE", nextMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Shows an OK/Cancel dialog; both buttons share one click listener, which tells them apart by
     * its which argument, while the cancel listener covers dismissal by back press or an outside
     * touch.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener onClickListener,
        DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Shows pause and hides play only when playback runs and the service is playing this playlist;
     * in every other case, including playback of another playlist, play is shown. Both buttons are
     * found lazily.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showingPlayForThisTrack = playing && isPlayingPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showingPlayForThisTrack)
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
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showingPlayForThisTrack)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is nonempty and a file exists at the
     * service's cached path for it. CacheSyncTask calls this from its background thread.
     */
    private boolean cachedFileExists(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getCachedPath(fileName)).exists();
    }

    /**
     * True for a non-null uri that is not the last one found without stream info; a null uri gives
     * false, so the lookup step then shows empty info without querying.
     */
    private boolean differsFromLastBad(String currentHtml)
    {
        return currentHtml != null && !currentHtml.equals(lastBadHtml);
    }

    /**
     * Explains why the write-settings grant is needed, then on OK opens the system screen for this
     * package with request code 50, which onActivityResult picks up to resume the request. Cancel
     * or back drops the pending request.
     */
    private void requestSettingsPermission(int requestCode, int index)
    {
        pendingPermissionCode = requestCode;
        pendingPermissionArg = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev288282.app408032"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionCode = -1;
                            pendingPermissionArg = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingPermissionCode = -1;
                    pendingPermissionArg = -1;
                }
            });
    }

    // Hands the new playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing is handed over without both a service and a new playlist.
        if (audioService != null && newPlaylist != null)
        {
            Playlist current = audioService.getPlaylist();
            // With no service playlist the new one is handed over as it is; otherwise the current
            // track and playback state are carried across first.
            if (current != null)
            {
                Playlist.prepare();
                // The same object needs no index fix-up; a different object is synced only if it
                // matches, and a non-matching one makes the method return without handing anything
                // to the service.
                if (current != newPlaylist)
                {
                    if (!current.matches(newPlaylist))
                    {
                        return;
                    }
                    int currentIndex = current.getCurrentIndex();
                    // The old index is trusted only if it still points at the item the service is
                    // playing; otherwise that item is searched for in the new playlist, first as
                    // an item and then by uri, and -1 results when the service has no current
                    // item.
                    if (currentIndex == -1 || !AudioItem.areSame(current.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(curItem);
                            if (currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOfUri(curItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    // An index that was not found leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the service's state so the list shows playing or paused correctly for the
                // new object.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
        }
    }

    /**
     * Shows a short toast, reusing one Toast object and replacing its text; null or empty messages
     * show nothing.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Colors the control icons and labels to match the toolbar. A textColor of -1 means take the
     * text color from the toolbar theme attribute; if that attribute resolves to 0 the previous
     * toolbarTextColor stays. The icons are tinted with SRC_IN, so only their opaque shape takes
     * the color.
     */
    private void applyToolbarTheme(int textColor)
    {
        if (textColor == -1)
        {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else
        {
            toolbarTextColor = textColor;
        }
        // The accent starts equal to the text color and keeps it when there is no toolbar theme;
        // otherwise it is derived from the theme with the text color as fallback.
        toolbarAccentColor = toolbarTextColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), toolbarTextColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(toolbarTextColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(toolbarTextColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
        {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in this order, that external storage is mounted, a playlist exists, the index is
     * valid, the track is not a live stream, and that a ringtone is not requested on a device
     * without telephony; each failure shows a long toast and stops. Otherwise SetRingtoneService
     * gets the item, the playlist folder and the type, and answers with broadcasts that
     * SetRingtoneReceiver listens for.
     */
    private void applyAsRingtone(final int playlistIndex, final int ringtoneType)
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            // An invalid index yields null and the could-not-get-item toast rather than an
            // exception.
            AudioItem item = playlist.isValidIndex(playlistIndex) ? playlist.getItem(playlistIndex) : null;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
                return;
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * Sets the elapsed-time label, finding it first if needed; nothing happens when the layout has
     * no such view.
     */
    private void setCurrentTime(String timeStamp)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeStamp);
        }
    }

    /**
     * Plays one track of this playlist. The playlist's current index moves even when nothing
     * plays; playback starts only if the adapter has an item at that index and the service is
     * known. The service gets the playlist and a play intent carrying the index, and is bound if
     * it is not yet.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the title view makes the next updatePlaybackUi find it again and rewrite
            // the title from the service, since that method sets the title only while this field
            // is null.
            trackTitleView = null;
            // When not yet bound, the connection callback refreshes the controls, so
            // updatePlaybackUi is skipped here.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Shows the now-playing text and remembers it in statusText for saving and for the stop-state
     * checks in AudioServiceReceiver.
     */
    private void setTrackTitle(String nowPlaying)
    {
        statusText = nowPlaying;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(nowPlaying);
        }
    }

    /**
     * Readable name of a RingtoneManager type for the toasts in applyAsRingtone; any type other
     * than ringtone, notification or alarm throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType)
    {
        int stringId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    /**
     * Lower-cases the literal and appends the suffix, giving radio_event.
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. A playlist built
     * from the path, the automatic source, the current shuffle mode and repeat off goes into the
     * manager's static slot before the EXPAND intent, which names the four resource arrays and the
     * file to save to afterwards. The result returns as PLAYLIST_EXPANDED, and the refresh
     * indicator starts now or once its menu item exists.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio78622.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio78622_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio78622/radio_playlist_408032_288282_78622";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();
        Radio78622_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID", R.array.Radio78622_track_files);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio78622_track_titles);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio78622_track_descriptions);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio78622_track_types);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio78622_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        resetRefreshState();
    }

    /**
     * Binds the list to the current playlist, reusing the adapter when there is one, scrolls to
     * the row saved by saveListState, and then runs any pending autoplay. Returns at once if the
     * layout has no list.
     */
    private void setupPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio78622));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences(0) is this activity's own file, separate from the app-wide file used for
        // modes; listIndex defaults to row 0.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null)
        {
            int idx = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(idx);
            }
        }

        // Autoplay waits until both playlist and service exist; onServiceConnected covers the
        // reverse order.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so this plays when the service is stopped, or when it
                // is paused on a different playlist; paused on this same playlist leaves playback
                // alone.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(autoPlayTrack);
                }
                // The request is consumed even when the condition blocked playback.
                autoPlayTrack = -1;
            }
            else
            {
                // Without autoPlayFirst the method ends here, leaving that flag untouched.
                if (!autoPlayFirst)
                {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * App-wide preference file that holds PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("com.mivorio.dev288282.app408032.AudioActivity", 0);
    }

    /**
     * Prefers the activity's playlist, then the service's current mode, and falls back to
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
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

    /**
     * Saves the first fully visible row, using 0 when none is fully visible and the layout manager
     * returns -1, plus the playlist's state name and current index, to the activity's preferences;
     * setupPlaylistView restores only the row.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int idx = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (idx == -1)
            {
                idx = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null)
            {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null)
                {
                    ed.putInt("listIndex", idx);
                    if (playlist != null)
                    {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist matches this activity's, whatever the playback state;
     * receivers and controls use it to ignore playback of other playlists.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Stops blinking and forces the label visible, since the blinker may have left it hidden
     * mid-cycle; nothing happens before the label has been found.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * From API 23 changing system sounds needs the user's write-settings grant; on older versions
     * the check passes.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A phone type of PHONE_TYPE_NONE means the device has no phone radio, so a ringtone is
     * refused; a missing TelephonyManager counts as telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Starts the refresh indicator, or remembers to start it once the menu item exists.
    private void resetRefreshState()
    {
        // With the item present the indicator starts now and no later start is pending; otherwise
        // refreshInProgress makes onCreateOptionsMenu start it.
        boolean startWhenReady;
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            startWhenReady = false;
        }
        else
        {
            startWhenReady = true;
        }
        refreshInProgress = startWhenReady;
    }

    /**
     * Zeroes the seek bar, finding it first if needed, and resets the time label to 0:00.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    // Stops the refresh indicator.
    private void beginRefresh()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    /**
     * Syncs title, time and buttons with the service, but only when it plays this playlist. The
     * title is rewritten only after trackTitleView has been cleared, by onStop or playTrack. While
     * playing, any pending progressUpdater is removed before a new one is posted, so only one
     * polling loop runs.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null && isPlayingPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null)
                {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the playlist through the manager's static slot before the SAVE intent, which names the
     * file to write.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio78622.PlaylistManager.action.SAVE", null, this,
            Radio78622_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio78622_playlist.json");
        Radio78622_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Row tap from the adapter; negative positions are ignored, and a valid one plays that track
     * and logs a Play event.
     */
    @Override
    public final void onItemClick(int i)
    {
        if (i < 0)
        {
            return;
        }
        playTrack(i);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio78622");
    }

    /**
     * Builds the long-press menu for one row. The group id encodes the action and the item id
     * carries the row index, which onContextItemSelected decodes: 6 info, 1 ringtone, 2
     * notification sound, 3 alarm sound, 4 share. An index outside the playlist gets no entries.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            // A null item still gets the other entries, under a generic header, but no info entry.
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in applyAsRingtone.
            if (canSetRingtone && hasTelephony())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio78622_activity_title);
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

    /**
     * Parent screens as listed in a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 returns from the write-settings screen opened by requestSettingsPermission.
     * With the grant present and a request pending, the storage-permission step runs next; without
     * the grant the pending request is dropped. The base class sees every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionCode != -1 && pendingPermissionArg != -1)
                {
                    requestStorageThenSetRingtone(pendingPermissionCode, pendingPermissionArg);
                }
            }
            else
            {
                pendingPermissionCode = -1;
                pendingPermissionArg = -1;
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
     * Handles the control bar and the shuffle and repeat indicators. Play hands this playlist to
     * the service and starts its current track; previous and next go to the service only when it
     * plays this playlist, and otherwise move the playlist's own cursor and redraw the list.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The play intent carries the playlist's current index, or 0 without a
                    // playlist, and the stream player type.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio78622");
                }
            } else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev)
            {
                // When the service is not on this playlist, previous only moves the selection;
                // nothing starts playing.
                if (isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle)
            {
                // Toggle: sequential becomes shuffle, and any other mode becomes sequential.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
                // mode counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode nextMode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (nextMode)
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Decodes the entries built by onCreateTrackMenu plus group ids 11 to 19 that act on playback
     * and the audio cache; the item id is the playlist index. A known group returns true even when
     * its conditions fail and nothing happens, and only unknown groups and id -1 go to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        // An item id of -1 is not a playlist index from onCreateTrackMenu, so the base class handles
        // it.
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info: the item is stored before the progress dialog appears, because
        // onPrepareDialog reads trackInfoItem to start the lookup.
        if (groupId == 6)
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null)
                {
                    audioItem.type.isLiveStream();
                    trackInfoItem = audioItem;
                    showDialog(ID_PROGRESS_DIALOG);
                }
            }
            return true;
        }
        switch (groupId)
        {
            case 1:
                // Each sound type first needs the write-settings grant; with it the
                // storage-permission step runs, without it the settings prompt runs and resumes
                // through onActivityResult.
                if (canSetRingtone)
                {
                    if (canWriteSettings())
                    {
                        requestStorageThenSetRingtone(1, index);
                        return true;
                    }
                    requestSettingsPermission(1, index);
                    return true;
                }
                break;
            case 2:
                if (canSetNotificationSound)
                {
                    if (canWriteSettings())
                    {
                        requestStorageThenSetRingtone(2, index);
                        return true;
                    }
                    requestSettingsPermission(2, index);
                    return true;
                }
                break;
            case 3:
                if (canSetAlarmSound)
                {
                    if (canWriteSettings())
                    {
                        requestStorageThenSetRingtone(3, index);
                        return true;
                    }
                    requestSettingsPermission(3, index);
                    return true;
                }
                break;
            case 4:
                if (canShare)
                {
                    // The intent stays null when the item or playlist is missing; a toast explains
                    // and the case falls through to the final return.
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null)
                        {
                            String nowPlaying = buildNowPlayingText(selected);
                            if (nowPlaying.length() == 0)
                            {
                                nowPlaying = getString(R.string.listening_to, AppNames.getName(this, iconResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
                break;
            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Two separate ids keep the play and load PendingIntents apart, since the
                        // system hands back an existing PendingIntent for an equal intent with the
                        // same request code.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // The play intent carries the track index, the stream player type, the
                        // playlist id, the manager's prefix, the title when present, and a pending
                        // intent that loads this playlist's file.
                        Intent playIntent = new Intent("com.mivorio.dev288282.app408032.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio78622_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.mivorio.dev288282.app408032.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio78622_PlaylistManager.createLoadIntent(this, "Radio78622_playlist.json");
                        playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null)
                        {
                            // A bound cache service queues the download with the play intent;
                            // otherwise the DOWNLOAD action carries the uri, the autoplay flag and
                            // the same intent.
                            if (cacheService != null)
                            {
                                cacheService.enqueueDownload(audioItem.uri, false, true, playPendingIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio78622");
                            return true;
                        }
                        // getService returned null, so nothing was queued.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Download only: a direct call when bound, otherwise the DOWNLOAD action
                        // with autoplay off.
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound service; there is no intent fallback.
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            // Both groups simply play the row and log a Play event.
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio78622");
                return true;
            case 16:
                // Pause and stop apply only to the row the service is playing in this playlist;
                // for any other row nothing is sent.
                if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 18:
                // Stops the row if it is the one playing here, then resets its stored progress to
                // 0 through the cache service; for other rows only the progress is reset, which
                // needs the bound service. The list redraws only when something changed.
                if (audioService != null && playlist != null)
                {
                    boolean updated = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (cacheService != null)
                        {
                            cacheService.setProgress2(playlist.getUri(index), 0);
                        }
                        updated = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress2(playlist.getUri(index), 0);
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
            // Deletes the cached file, directly when bound or through the DELETE action.
            case 19:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCached(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Groups that broke out of the switch still report the event as handled.
        return true;
    }

    /**
     * Builds the screen: inflates the controls into their stub, wires the buttons, sets up the
     * list, restores dialog and refresh state from a saved bundle, reads autoplay on a fresh
     * launch, and then obtains the playlist either from the manager service or straight from
     * resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio78622_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated view with the id from its own layout instead of overriding
            // it.
            stub.setInflatedId(View.NO_ID);
            // A failed inflate hides the stub.
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (iconResId == -1)
        {
            iconResId = AppNames.getDefaultId(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            // A pending lookup saved under GettingTrackInfo also counts as restoring track info,
            // which sets the age limit of the playlist load below to 0.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The last now-playing text is shown at once, before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            // The refresh flags come back so onCreateOptionsMenu can keep the refresh entry and
            // restart its indicator.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh launch, so recreation after a rotation does
        // not replay the track.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // If the manager is not already loading, this activity starts the work; otherwise it waits
        // for the manager's broadcast.
        if (!Radio78622_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio78622_track_types,
                R.array.Radio78622_track_files);
            // Expandable playlists come from the manager: the refresh entry is enabled and a load
            // of the saved file starts, with PLAYLIST_NOT_LOADED leading on to expansion.
            if (playlistExpandable)
            {
                needRefresh = true;
                // A day-old cached playlist is fine unless track info is being restored.
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // Fixed playlists are built here from the four resource arrays, with the current
                // shuffle mode and repeat off, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio78622/radio_playlist_408032_288282_78622";
                Playlist.PlaylistExpander filled = expander.withResources(this, R.array.Radio78622_track_files,
                    R.array.Radio78622_track_titles, R.array.Radio78622_track_descriptions, R.array.Radio78622_track_types);
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = Playlist.RepeatMode.OFF;
                filled.ownerClassName = getClass().getName();
                playlist = filled.build();
                setupPlaylistView();
            }
        }
        else
        {
            // A load is already running: a fresh launch recomputes expandability for the menu, a
            // restored one keeps its saved flags, and a running expansion restarts the indicator.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio78622_track_types,
                    R.array.Radio78622_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio78622_PlaylistManager.isExpanding(this))
            {
                resetRefreshState();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }
        // -1 takes the control colors from the toolbar theme until onToolbarSwatchReady supplies
        // one.
        applyToolbarTheme(-1);
    }

    /**
     * Creates each managed dialog once per id; its contents are filled before every showing in
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case ID_TRACK_INFO_DIALOG:
                // The view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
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
            case ID_PROGRESS_DIALOG:
            {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the spinner stops the running lookup and forgets its item, so nothing
                // is saved for restore; with no task running, cancelling only closes the dialog.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(ID_PROGRESS_DIALOG);
                        }
                    }
                });
                return progress;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the list menu. Share is promoted to an action or removed according to
     * showShareAction; refresh is kept only when needRefresh, and its item is captured so a
     * refresh requested before the menu existed can start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction)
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
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
            {
                resetRefreshState();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Loads the banner into the content ad layout again after the base class's delayed load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any pending lookup and forgets its item, stops the blinker, and drops the service
     * reference before the base class tears down.
     */
    @Override
    protected void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        if (blinker != null)
        {
            blinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * Share composes its text from the service's now-playing text when it has a track, skipping
     * the no_track placeholder and appending the uri for remote items; otherwise from the
     * playlist's current item; otherwise from the app name. Unhandled items and both shuffle
     * entries go on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean itemConsumed;
        switch (item.getItemId())
        {
            case R.id.share:
            {
                String shareText = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, AppNames.getName(this, iconResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                itemConsumed = true;
                break;
            }
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemConsumed = true;
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemConsumed = true;
                    break;
                }
                itemConsumed = false;
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemConsumed = true;
                    break;
                }
                itemConsumed = false;
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemConsumed = true;
                    break;
                }
                itemConsumed = false;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                itemConsumed = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                itemConsumed = false;
                break;
            }
            case R.id.refresh:
            {
                // The visible row is saved before expansion replaces the playlist, so
                // setupPlaylistView can scroll back to it.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio78622");
                itemConsumed = true;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                itemConsumed = true;
                break;
            }
            default:
            {
                itemConsumed = false;
                break;
            }
        }
        if (!itemConsumed)
        {
            itemConsumed = super.onOptionsItemSelected(item);
        }
        return itemConsumed;
    }

    /**
     * Saves the list position on every pause.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Fills a managed dialog before each showing. The info dialog shows each section only when its
     * text is nonempty. The progress dialog starts the lookup for trackInfoItem by its kind, live
     * stream, bundled asset or other uri, and each path ends in the info dialog; with no item the
     * spinner is removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == ID_TRACK_INFO_DIALOG)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView;
                View heading;
                View rule;

                // Title
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty title shows the track_has_no_title text instead.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
                }

                // Artist
                heading = trackInfoView.findViewById(R.id.artist_heading);
                rule = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (rule != null)
                    {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (rule != null)
                    {
                        rule.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Album
                heading = trackInfoView.findViewById(R.id.album_heading);
                rule = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (rule != null)
                    {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (rule != null)
                    {
                        rule.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Year
                heading = trackInfoView.findViewById(R.id.year_heading);
                rule = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (rule != null)
                    {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (rule != null)
                    {
                        rule.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                rule = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (rule != null)
                    {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (rule != null)
                    {
                        rule.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Description
                heading = trackInfoView.findViewById(R.id.description_heading);
                rule = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (rule != null)
                    {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is restored in a posted runnable so it runs after the dialog
                        // has laid out its text.
                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null)
                        {
                            scroller.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (rule != null)
                    {
                        rule.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == ID_PROGRESS_DIALOG)
        {
            // Copied to a final local because the callbacks below run later, when the field may
            // have changed.
            final AudioItem item = trackInfoItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // A uri that already came back empty skips the lookup and shows the dialog
                    // with empty stream info.
                    if (differsFromLastBad(item.uri))
                    {
                        trackInfoItem = item;
                        StreamInfoTask2.LoadListener listener = new StreamInfoTask2.LoadListener()
                        {
                            @Override
                            public void onLoaded(StreamInfo info)
                            {
                                // An empty answer records this uri so the next request for it
                                // skips the network.
                                if (info == null || info == StreamInfo.empty())
                                {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, info);
                            }
                        };
                        StreamInfoTask2 task = new StreamInfoTask2(listener);
                        infoTask = task;
                        task.execute(new String[] { item.uri });
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                // Other items are looked up for their tags; a null result shows the dialog with
                // empty stream info instead.
                trackInfoItem = item;
                TrackInfoCallback listener = new TrackInfoCallback()
                {
                    @Override
                    public void onTrackInfo(TrackInfo info)
                    {
                        if (info == null)
                        {
                            showTrackInfo(item, StreamInfo.empty());
                            return;
                        }
                        // The file's tags fill artist, album and year.
                        infoTask = null;
                        trackInfoItem = null;
                        removeDialog(ID_PROGRESS_DIALOG);
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                        trackInfoArtist = info.artist;
                        trackInfoAlbum = info.album;
                        trackInfoYear = info.year;
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(ID_TRACK_INFO_DIALOG);
                    }
                };
                // Bundled assets are opened from the playlist folder: folder tracks and uri a.mp3
                // give tracks/a.mp3, and a null or empty folder uses the uri alone.
                if (item.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    infoTask = task;
                    try
                    {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException e)
                    {
                        // If the asset cannot be opened, the dialog still appears, with only the
                        // item title and description.
                        e.printStackTrace();
                        infoTask = null;
                        trackInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showTrackInfo(item, StreamInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item is queried by its uri.
                StreamInfoTask task = new StreamInfoTask(listener);
                infoTask = task;
                task.execute(new String[] { item.uri });
                return;
            }
            // With no pending item, as when the lookup was cancelled before recreation, the
            // spinner is removed on the next pass of the message loop.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(ID_PROGRESS_DIALOG);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of the storage request from requestStorageThenSetRingtone: codes 1 to 3 apply the
     * stored index as ringtone, notification or alarm sound when granted, and an empty
     * grantResults, as after an interrupted request, counts as refused. Other codes go to the base
     * class. The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    applyAsRingtone(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    applyAsRingtone(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    applyAsRingtone(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingPermissionArg = -1;
    }

    /**
     * Returning to a stopped screen with an expandable playlist acts on the manager's last status:
     * EXPANDED triggers another expansion, SAVED a load of the file with a one-day age limit, and
     * other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio78622_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(86400000L);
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

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is taken from the live dialog view
     * only while the dialog shows; otherwise the key is absent and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null)
            {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Connects on every start: reads the player type, binds the audio service unless a bind is
     * done or pending, registers each local receiver not yet registered, and refreshes the
     * controls in case the service is already known.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev288282.app408032.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
            // BIND_AUTO_CREATE creates the service if needed; playerConnection receives it.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev288282.app408032.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app408032.Radio78622.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio78622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio78622.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio78622.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio78622.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Mirrors onStart: saves an expandable playlist unless the manager is already saving, cancels
     * cache syncing, unbinds, unregisters every receiver, stops progress polling, and forgets
     * views so the next start finds them again. The refresh indicator is stopped as well.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Radio78622_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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

        if (currentTimeView != null)
        {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        trackTitleView = null;
        seekBar = null;

        beginRefresh();
    }

    /**
     * A primary color of -1 means none and leaves the controls' background alone; the text color
     * is always applied, -1 meaning the theme's.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor)
    {
        if (primaryColor != -1)
        {
            swatchColor = primaryColor;
            LinearLayout llControls = (LinearLayout) findViewById(R.id.music_controls);
            if (llControls != null)
            {
                llControls.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Layout for the screen, whose list, stub and control views onCreate looks up by id.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the success and error broadcasts of SetRingtoneService registered in onStart; it
     * only compares the action.
     */
    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev288282.app408032.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's results. A load adopts the loaded playlist with repeat off and the
     * previous shuffle mode, syncs the service, redraws, saves and restores the play state; a
     * failed load starts expansion; an expansion adopts its result the same way and stops the
     * refresh indicator; an error stops the indicator only for expansion errors.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev288282.app408032.Radio78622.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it tells whether the service had no
                // playlist or the old one.
                boolean isAudioServicePlaylist = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the swap too, so the new playlist keeps the previous shuffle mode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager leaves its result in a static slot; null leaves the current playlist
                // in place.
                Playlist loadedPlaylist = Radio78622_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistView();
                    savePlaylist();
                    if (isAudioServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev288282.app408032.Radio78622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved file could be loaded, so the playlist is expanded from resources, which
                // also saves it afterwards.
                expandPlaylist();
            }
            else if ("com.mivorio.dev288282.app408032.Radio78622.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isAudioServicePlaylist = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio78622_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistView();
                    if (isAudioServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    }
                }
                // Runs even when nothing was loaded, so the indicator stops after any expansion
                // result.
                beginRefresh();
            }
            else if (!"com.mivorio.dev288282.app408032.Radio78622.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.mivorio.dev288282.app408032.Radio78622.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws for a name that is not a PlaylistStatus constant.
                    PlaylistStatus statusValue = PlaylistStatus.valueOf(status);
                    switch (statusValue)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            beginRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Reacts to playback broadcasts only while the service plays this playlist; playback of other
     * playlists leaves the screen alone.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingPlaylist())
            {
                return;
            }
            if ("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.STATE");
                intent.getIntExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    // Preparing a track: new title, pause button shown, blinking off, progress
                    // back to 0.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopped clears the title unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing restarts the one-second polling through updatePlaybackUi.
                        updatePlaybackUi();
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
                // Every state change redraws the list so the row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position updates move the seek bar when it exists and the time label in every case;
            // a missing extra reads as 0.
            if ("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
                setCurrentTime(TimeFormatter.format(position));
                return;
            }
            // An empty text becomes no_track; a nonempty one is blanked while the service is
            // stopped and the title is something other than no_track, so a stopped player shows no
            // stale title.
            if ("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String npText = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.NOW_PLAYING_TEXT");
                if (npText != null && npText.length() != 0)
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        npText = "";
                    }
                }
                else
                {
                    npText = getString(R.string.no_track);
                }
                setTrackTitle(npText);
                return;
            }
            // Errors show their message in place of the title; TRACK_CHANGED gets no handling
            // here.
            if (!"com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED".equals(action)
                && "com.mivorio.dev288282.app408032.broadcast.ERROR".equals(action))
            {
                String msg = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.ERROR_MESSAGE");
                if (msg != null)
                {
                    setTrackTitle(msg);
                }
            }
        }
    }

    // Reconciles the cache states of the playlist items with the files on disk and the playback state.
    final class CacheSyncTask
        extends AsyncTask
    {
        /**
         * The activity whose fields the task reads; it must be set before execute, and
         * doInBackground reads those fields off the UI thread.
         */
        Radio78622 radio;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = radio.playlist;
            boolean changed = false;
            if (currentPlaylist != null && radio.cacheService != null)
            {
                // The network type is read once per run; only Wi-Fi lets queued items start
                // downloading.
                boolean onWifi = NetworkState.isWifi();
                if (radio.audioService != null)
                {
                    // Play states apply only to items of the playlist the service is on; for any
                    // other playlist the current item is the empty item.
                    boolean isCurrentPlaylist = radio.playlist.matches(radio.audioService.getPlaylist());
                    AudioItem curItem = isCurrentPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(curItem);
                            // Items the cache does not track skip the file checks but can still
                            // take the play state below.
                            if (radio.cacheService.isTracked(uri))
                            {
                                CacheItem cacheInfo = radio.cacheService.getCacheItem(uri);
                                if (cacheInfo.downloaded)
                                {
                                    // Available items stay available only while the cached file
                                    // exists. Otherwise they are marked unavailable.
                                    if (!radio.cachedFileExists(cacheInfo.fileName))
                                    {
                                        radio.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A downloaded but unavailable item becomes available again if
                                    // its file is present. Otherwise its state drops to NONE.
                                    if (radio.cachedFileExists(cacheInfo.fileName))
                                    {
                                        radio.cacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        radio.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheInfo.state;
                                // Queued downloadable, non-live items start downloading on Wi-Fi;
                                // off Wi-Fi they stay queued.
                                if (onWifi && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        radio.cacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentPlaylist || !isCurrentItem))
                                {
                                    // The item carries a playing or streaming mark but is not the
                                    // one the service is on, so the mark becomes STOPPED.
                                    radio.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The item the service is on gets STREAMING or PLAYING while playing
                            // and PAUSED while paused, and is left unchanged when stopped.
                            if (isCurrentPlaylist && isCurrentItem)
                            {
                                CacheItem.CacheState playState;
                                if (radio.audioService.isPlaying())
                                {
                                    if (radio.audioService.isStreaming())
                                    {
                                        playState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!radio.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                radio.cacheService.setStatus(uri, playState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file checks run; no play states are touched.
                    int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (radio.cacheService.isTracked(uri))
                            {
                                CacheItem cacheInfo = radio.cacheService.getCacheItem(uri);
                                if (cacheInfo.downloaded)
                                {
                                    if (radio.cachedFileExists(cacheInfo.fileName))
                                    {
                                        continue;
                                    }
                                    radio.cacheService.setDownloaded(uri, false);
                                }
                                else
                                {
                                    if (cacheInfo.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (radio.cachedFileExists(cacheInfo.fileName))
                                    {
                                        radio.cacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        radio.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (radio.playlist != null)
            {
                AudioCacheService service = radio.cacheService;
            }
            // Reports whether any cache state changed; onPostExecute redraws only then.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the UI thread after a run that was not cancelled and redraws the list only when
         * the background pass changed something and the list still exists.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && radio.recyclerView != null)
            {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
