/*
 * Drives a radio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * controls playback through a bound AudioService. Playlist loading, expansion and saving run in
 * Radio78589_PlaylistManager, which is started with LOAD, EXPAND and SAVE intents. The manager
 * passes playlists through its static loaded-playlist slot and reports results as local broadcasts
 * to PlaylistManagerReceiver. Playback state, position, text and errors come back the same way to
 * AudioServiceReceiver, which ignores them unless the service is playing this screen's playlist.
 * The receivers and the service binding live from onStart to onStop. Track-info dialogs and
 * sound-setting requests keep pending state in fields so that dialog restores and permission
 * results can resume the work.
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
 * The activity is its own click listener for the transport buttons and serves as both
 * PlaylistAdapter callbacks, row clicks and per-row context menus, which is why refreshTrackList
 * passes this three times to the adapter.
 */
public class Radio78589 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackMenuListener {

    private static boolean enabled = true;

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it about
     * the "material" key on each call.
     */
    private static CompatChecker parentChecker = new CompatChecker();

    /**
     * Holds -1 until onCreate resolves a default through AppNames.getDefaultId. Both share paths
     * use it to name the app when there is no track text to share.
     */
    int appNameRes = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio78589_activity_title);
    }

    /**
     * Builds the share text for one track as "title (album, artist, year)" and includes only the
     * non-empty parts, separated by commas. For example, title "Song", empty album, artist "X" and
     * year "1999" give "Song (X, 1999)". A remote item also gets a space and its uri appended. An
     * item without a title falls back to its uri alone. A null item leaves desc empty.
     */
    private
    String describeTrack(AudioItem item) {
        String desc = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                boolean gotAlbum = (item.album != null && item.album.length() > 0);
                boolean gotArtist = (item.artist != null && item.artist.length() > 0);
                boolean gotYear = (item.year != null && item.year.length() > 0);
                // The parentheses appear only when at least one of album, artist or year is
                // present, so a bare title such as "Song" is used without an empty "()".
                if (gotAlbum || gotArtist || gotYear) {
                    desc = item.title + " (";
                    if (gotAlbum) {
                        desc += item.album;
                        if (gotArtist) {
                            desc += ", " + item.artist;
                        }
                        if (gotYear) {
                            desc += ", " + item.year;
                        }
                    } else {
                        if (gotArtist) {
                            desc += item.artist;
                            if (gotYear) {
                                desc += ", " + item.year;
                            }
                        } else {
                            if (gotYear) {
                                desc += item.year;
                            }
                        }
                    }
                    desc += ")";
                } else {
                    desc = item.title;
                }
                // Remote items carry their uri so the shared text includes the stream address as
                // well as the readable description.
                if (item.isRemote()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += item.uri;
                }
            } else {
                // With no title, the uri alone becomes the description, and the remote suffix is
                // not added, so the uri is not repeated.
                if (item.uri != null && item.uri.length() > 0) {
                    desc = item.uri;
                }
            }
        }

        // The built description, possibly empty, is always formatted into the listening_to string
        // rather than returned raw.
        return getString(R.string.listening_to, desc);
    }

    @Override
    public
    String[] getParentClassNamesArray() {
        // The parent activity class names come from a resource array and not from code, so
        // changing the navigation parents needs only a resource edit.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected
    boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected
    boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected
    boolean isDetailActivity() {
        return false;
    }

    @Override
    protected
    boolean isParentReachable() {
        // Reachability is delegated to the shared static checker with the fixed key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected
    void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected
    String getActivityTypeForAnalytics() {
        return "Radio";
    }

    // Asks for the storage permission if needed, then sets the sound of the given type.
    private
    void requestSetAsSound(int type, int position) {
        // The type and row are stored first, because the permission answer arrives later in
        // onRequestPermissionsResult or through the dialog callbacks, and those read these fields
        // back.
        pendingRingtoneType = type;
        pendingTrackIndex = position;

        int permissionState = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without the storage grant the method returns after asking. The sound is then set from
        // onRequestPermissionsResult, which uses type as the request code to pick the sound kind.
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale is due, a confirm dialog explains the request first.
            // OK triggers the real permission request, and Cancel, another button or dismissal
            // clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String permissionRequest = getString(R.string.file_save_permission_request);

                showConfirmDialog(permissionRequest,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRingtoneType still equals type here. Using it as
                                        // the request code lets onRequestPermissionsResult map
                                        // codes 1, 2 and 3 back to sound types.
                                        ActivityCompat.requestPermissions(Radio78589.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    // Any button other than positive counts as a refusal, so a
                                    // stray neutral button cannot leave a stale pending request
                                    // behind.
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
            return;
        }

        // Menu codes 1, 2 and 3 become sound types 1, 2 and 4, the only values getSoundTypeName
        // accepts. For example, the alarm entry (group 3) ends up as setAsSound(position, 4).
        // onRequestPermissionsResult repeats this mapping, so the two must stay in step.
        switch (type) {
            case 1:
                setAsSound(position, 1);
                break;
            case 2:
                setAsSound(position, 2);
                break;
            case 3:
                setAsSound(position, 4);
                break;
            default:
                break;
        }
        // The pending pair is cleared after a direct set, so a later onActivityResult or
        // permission callback cannot replay the same request.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row index is valid,
     * the track is not a live stream and, for ringtones only, the device has telephony. Each
     * failed check shows a long toast and stops. On success, SetRingtoneService is started with
     * the item, the playlist folder and the sound type. Its outcome comes back as broadcasts to
     * SetRingtoneReceiver.
     */
    void setAsSound(int position, int soundType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            // getSoundTypeName throws IllegalArgumentException for a soundType other than 1, 2 or
            // 4, so a bad type fails here rather than showing the toast.
            String msg = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;

        if (playlist != null) {
            // An out-of-range position leaves item null, which leads to the "could not get
            // selected item" toast rather than an exception.
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                // Live streams cannot be stored as a sound file, so they are refused before any
                // service is started.
                if (item.type.isLiveStream()) {
                    String msg = getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(soundType));
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                } else {
                    // Only sound type 1, the ringtone, needs a phone radio. Notification and alarm
                    // sounds go ahead on devices whose phone type is NONE.
                    if (!hasTelephony() && soundType == 1) {
                        String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else {
                        // The item travels inside the intent as an extra, and the playlist folder
                        // goes with it under the service's own extra keys.
                        Intent rtIntent = new Intent(this, SetRingtoneService.class);
                        rtIntent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_ITEM", item);
                        rtIntent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        rtIntent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                        startService(rtIntent);
                    }
                }
            } else {
                String msg = getString(R.string.error_could_not_get_selected_item);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.error_no_playlist);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    private
    String getSoundTypeName(int soundType) {
        int nameID = 0;

        switch (soundType) {
            case 1:
                nameID = R.string.ringtone;
                break;
            case 2:
                nameID = R.string.notification_sound;
                break;
            case 4:
                nameID = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(nameID);
    }

    /**
     * Mirrors the last text given to setStatusText, even when the view is missing. It is saved and
     * restored across recreation and compared with the no_track placeholder to decide whether to
     * clear the status line.
     */
    String statusText;
    /**
     * Each of the three receivers is non-null only between registration in onStart and
     * unregistration in onStop. Null is how onStart knows it has to register again.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background colour last reported by onToolbarSwatchReady, applied to the music controls.
     */
    private int swatchColor;

    public
    class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public
        void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The playlist check runs before the action is dispatched. Position, text and error
            // broadcasts are therefore dropped too whenever the service is unbound or is playing
            // another playlist.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra carries a PlaybackState name. valueOf throws
                // IllegalArgumentException for an unknown name and NullPointerException when the
                // extra is missing.
                String prevStateName = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.STATE");
                intent.getIntExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(prevStateName)) {
                    // Preparing means a new track is starting: the now-playing text is shown, the
                    // buttons switch to playing, blinking stops, and progress is reset to 0 and
                    // "0:00".
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);

                        stopTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        break;
                    // On Stopped, the status line is blanked unless it already shows the no_track
                    // placeholder, so the placeholder survives a stop.
                    case Stopped:
                        resetSeekBar();

                        updatePlayButtons(false);

                        stopTimeBlink();

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            setStatusText("");
                        }

                        break;
                    case Playing:
                        // refreshPlaybackUi rereads the position from the service and restarts the
                        // one-second progressUpdater.
                        refreshPlaybackUi();

                        updatePlayButtons(true);

                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);

                        // While paused, blinking the elapsed time is the only pause indicator
                        // besides the buttons; a later Playing, Preparing or Stopped event stops
                        // it again.
                        startTimeBlink();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the whole list so that row indicators follow the
                // service. playlistRecyclerView is set in onCreate, before any receiver is
                // registered.
                RecyclerView.Adapter adapter = playlistRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar is cleared in onStop and found again only in resetSeekBar, so it can be
                // null here. The time text is updated in both branches.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String playingText = intent.getStringExtra(
                        "com.mivorio.dev288282.app408032.extra.NOW_PLAYING_TEXT");
                if (playingText == null || playingText.length() == 0) {
                    playingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                    {
                        // Ignore late text updates once playback has stopped
                        playingText = "";
                    }
                }
                setStatusText(playingText);
            } else if ("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev288282.app408032.broadcast.ERROR".equals(action)) {
                // An error message replaces the status line. A broadcast without a message leaves
                // the current text unchanged.
                String errMsg = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.ERROR_MESSAGE");
                if (errMsg != null) {
                    setStatusText(errMsg);
                }
            }
        }
    }

    public
    class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public
        void onReceive(Context context, Intent intent) {
        }
    }

    public
    class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public
        void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev288282.app408032.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public
    class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public
        void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev288282.app408032.Radio78589.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because matches must compare
                // against the old list. It is also true when the service has no playlist yet.
                boolean wasPlayingList = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                // Repeat and shuffle are read from the current list before the swap, so the user's
                // modes carry over to the loaded list instead of those stored in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio78589_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;

                    // applyLoadedPlaylist hands the list to the service and carries over the
                    // current index. refreshTrackList then shows it, and savePlaylist writes it
                    // back with the carried-over modes.
                    applyLoadedPlaylist(playlist);
                    refreshTrackList();
                    savePlaylist();
                    if (wasPlayingList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    }

                    refreshPlaybackUi();

                    // refreshPlaybackUi does not blink the time, so a reload during a pause has to
                    // restart the blinking here.
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.mivorio.dev288282.app408032.Radio78589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports no loaded playlist, the playlist is expanded from the
                // resource arrays instead.
                refreshPlaylist();
            } else if ("com.mivorio.dev288282.app408032.Radio78589.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, but without saving, because refreshPlaylist already
                // asked the manager to save after expanding, and without a playback UI refresh.
                // The refresh action is collapsed even when no playlist came back.
                boolean wasPlayingList = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio78589_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;

                    applyLoadedPlaylist(playlist);
                    refreshTrackList();
                    if (wasPlayingList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    }
                }

                hideRefreshAction();
            } else if ("com.mivorio.dev288282.app408032.Radio78589.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev288282.app408032.Radio78589.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name, and valueOf throws on an unknown
                // one. Only ERROR_EXPANDING stops the refresh progress shown by
                // updateRefreshAction.
                String status = intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * True while the track-info dialog is on screen. It is cleared by the dialog's OK and cancel
     * handlers and saved in instance state, so the dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. It is captured in onSaveInstanceState and reapplied in
     * onPrepareDialog after the layout pass.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched while the progress dialog shows. It is parcelled into
     * instance state, so a restored progress dialog can start the fetch again.
     */
    AudioItem pendingTrack;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, so its callback does not act on a dead screen.
     */
    TrackInfoTask trackInfoTask;
    volatile String lastBadHtml;

    private boolean isNewErrorHtml(String html) {
        // True when html is non-null and differs from lastBadHtml. For example, with lastBadHtml
        // null, any non-null stream uri is new, so onPrepareDialog fetches the stream's info
        // instead of showing an empty one.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Can be called from a task callback. The task references are cleared at once, and the dialog
     * work is posted to uiHandler, which belongs to the main thread.
     */
    private void showTrackInfo(final AudioItem track, final StreamInfo result) {
        trackInfoTask = null;
        pendingTrack = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog drops the managed progress dialog instance instead of only
                    // hiding it, so it is not shown again when the activity restores its dialogs.
                    removeDialog(DIALOG_PROGRESS);

                    setTrackInfo(track, result);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The info fields are filled before showDialog, because onPrepareDialog reads
                    // them to fill and show or hide each section.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewErrorHtml(track.uri);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem track, StreamInfo result) {
        String status;
        // result is compared by reference with StreamInfo.empty(). If it is null or that instance,
        // only the track title is shown and there is no status block.
        if (result != null && result != StreamInfo.empty()) {
            // The platform line separator puts each part of the status block on its own line of
            // the dialog text.
            String lineSep = System.getProperty("line.separator");

            // A non-empty song title is added below the track title after a blank line, for
            // example "Station", then a blank line, then "Current Song". getSongTitle must not
            // return null here.
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? track.title + lineSep + lineSep + result.getSongTitle()
                    : track.title;

            // A non-zero result.status counts as online and zero as offline. The block continues
            // with current and unique listeners, peak, maximum and bitrate, one per line.
            status = getString(result.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline);
            status += lineSep +
                    getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners),
                            Integer.valueOf(result.uniqueListeners));
            status += lineSep +
                    getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners));
            status += lineSep +
                    getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners));
            status += lineSep +
                    getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
        } else {
            trackInfoTitle = track.title;
            status = "";
        }
        // Stream info has no artist, album or year, so those fields are cleared, and the
        // description comes from the playlist item.
        trackInfoShoutcast = status;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * Before Android M (API 23) there is no separate grant for writing system settings, so the
     * method returns true there. From M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    private
    void requestWriteSettingsPermission(int type, int position) {
        pendingRingtoneType = type;
        pendingTrackIndex = position;

        String permissionRequest = getString(R.string.write_settings_permission_request);

        showConfirmDialog(permissionRequest,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI points the system screen at this app's own
                                // entry, so the user lands directly on its toggle.
                                intent.setData(Uri.parse("package:com.mivorio.dev288282.app408032"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    protected
    void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the settings screen closes, the pending request is resumed only if the grant is
        // now present and both pending values are set. requestSetAsSound then goes on to the
        // storage permission check.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        requestSetAsSound(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        // super runs for every request code, including the one handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the menu codes that requestSetAsSound used for the permission
        // request. A grant maps them to sound types 1, 2 and 4, for example code 3 to
        // setAsSound(pendingTrackIndex, 4). An empty grantResults, as from an interrupted request,
        // counts as a denial.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after every result, granted or not and whatever the code, so
        // a later result cannot reuse a stale row.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Ids for the managed dialog API. onCreateDialog passes other ids to super, so these two must
     * not clash with ids the base activity uses.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * The same listener handles both buttons, so callers tell OK from Cancel by the which
     * argument. The separate cancel listener covers Back and taps outside the dialog.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener callback,
                                   DialogInterface.OnCancelListener onCancel)
    {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, callback)
                .setNegativeButton(android.R.string.cancel, callback)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Stays -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;

    @Override
    public
    void onCreate(Bundle savedInstanceState) {
        // broadcastManager is set before anything else because onStart registers the receivers
        // with it, and onStart always runs after onCreate.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio78589_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The stub is filled with the radio controls layout. NO_ID keeps the inflated root's
            // own id instead of replacing it with the stub's inflated id.
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already found and then routed to onClick, which
        // dispatches on the view id.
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

        // The layout must contain this RecyclerView: several methods call getAdapter on it without
        // a null check.
        playlistRecyclerView = (RecyclerView) findViewById(R.id.recycler);

        playlistRecyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistRecyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppNames.getDefaultId(this);
        }

        boolean needRestoreDialog;
        // A restored dialog is needed if the info dialog was showing or a fetch was still pending.
        // That choice sets the playlist load's maxAge further down.
        if (savedInstanceState != null) {
            needRestoreDialog = savedInstanceState.
                    getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = needRestoreDialog;
            lastBadHtml = savedInstanceState.
                    getString(STATE_LAST_BAD_HTML);
            pendingTrack = savedInstanceState.
                    getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingTrack != null) {
                needRestoreDialog = true;
            }

            trackInfoTitle = savedInstanceState.
                    getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.
                    getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.
                    getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.
                    getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.
                    getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.
                    getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.
                    getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                // The views are new after recreation, so the saved status text is written into the
                // title view again.
                setStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.
                    getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.
                    getBoolean(STATE_NEED_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.
                    getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        } else {
            needRestoreDialog = false;
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so a rotation does not replay the
        // track. -1 means no autoplay.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        playPending = false;

        // When the manager is not already loading, an expandable playlist is loaded from its file
        // and answered by broadcast. Otherwise the playlist is built at once from the resource
        // arrays and shown.
        if (!Radio78589_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio78589_track_types,
                    R.array.Radio78589_track_files);

            if (playlistExpandable) {
                // Only expandable playlists show the refresh menu entry, because only they can be
                // expanded again by the manager.
                needRefreshAction = true;

                // Force a reload when restoring a dialog, otherwise accept a playlist up to a day old
                long maxAge = (!showingTrackInfo && !needRestoreDialog) ?
                        86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // Uses the same path, source, repeat mode and owner as refreshPlaylist. In a new
                // instance the playlist and service fields are still null at this point unless set
                // earlier, so getPlaylistMode then yields SEQUENTIAL.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio78589/radio_playlist_408032_288282_78589";
                Playlist.PlaylistExpander filledExpander = expander.withResources(this, R.array.Radio78589_track_files,
                        R.array.Radio78589_track_titles,
                        R.array.Radio78589_track_descriptions,
                        R.array.Radio78589_track_types);
                filledExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                filledExpander.shuffleMode = getPlaylistMode();
                filledExpander.repeatMode = Playlist.RepeatMode.OFF;
                filledExpander.ownerClassName = getClass().getName();

                playlist = filledExpander.build();

                refreshTrackList();
            }
        } else {
            // A load is already running, so no second one is started. Expandability is recomputed
            // only on a fresh start, and a restart keeps the restored values. A running expansion
            // shows the refresh progress again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio78589_track_types,
                        R.array.Radio78589_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio78589_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Volume keys adjust the music stream on this screen even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // -1 tells applyToolbarColor to take the text colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    protected
    void onDestroy() {
        // The info task is cancelled and the pending track dropped, so no callback tries to show a
        // dialog on a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;

        if (titleBlinker != null) {
            titleBlinker.stop();
        }

        // The service reference is only dropped here. Unbinding already happened in onStop.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public
    void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private static final int REQUEST_WRITE_SETTINGS = 50;

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private CacheSyncTask cacheSyncTask;
    private CacheLoader infoDialogHolder;

    /**
     * When connected, it takes the service from the binder, switches it to the shared audio cache
     * file and then loads this screen's cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public
        void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.switchFile(FILENAME_AUDIO_CACHE);

            audioCacheService.loadFile(FILENAME_ACTIVITY_CACHE);
        }

        @Override
        public
        void onServiceDisconnected(ComponentName name) {
            // On disconnect the bound flag and infoDialogHolder are cleared. audioCacheService
            // keeps its last reference.
            cacheServiceBound = false;
            infoDialogHolder = null;
        }
    };

    private boolean isCachedFilePresent(String fileName) {
        // True only when the cache service is connected, the name is non-empty and a file exists
        // at the service's cached path for it. It touches the file system, so the sync task calls
        // it off the main thread.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute: doInBackground reads the activity's playlist and services
         * through it from the background thread.
         */
        Radio78589 radio;

        @Override
        protected
        Object doInBackground(Object[] params) {
            boolean checked = false;

            // Syncing needs both a playlist and a connected cache service. Without them the task
            // does nothing and reports no change.
            if (radio.playlist != null && radio.audioCacheService != null) {
                // When external storage is not mounted, every presence check below counts as
                // missing, so all downloaded tracks are marked not downloaded.
                boolean checkFiles = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
                boolean useWifi = NetworkState.isConnected();

                if (radio.audioService != null) {
                    // Playback states matter only when the service is playing this playlist;
                    // otherwise a placeholder item stands in as the current one.
                    boolean playingList = radio.playlist.matches(radio.audioService.getPlaylist());

                    AudioItem currentItem = playingList ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = radio.playlist.size();
                    // The loop also tests isCancelled, so a cancel from onStop stops the work
                    // between tracks.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem track = radio.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;

                            boolean settingCurrent = track.isSameAs(currentItem);

                            if (radio.audioCacheService.isTracked(uri)) {
                                CacheItem item = radio.audioCacheService.getCacheItem(uri);
                                // A track flagged downloaded but with no file is unflagged. A
                                // track whose state says DOWNLOADED but whose flag is false is
                                // either flagged, if the file exists, or reset to NONE.
                                if (item.downloaded) {
                                    boolean gotFile = checkFiles && radio.isCachedFilePresent(item.fileName);
                                    if (!gotFile) {
                                        radio.audioCacheService.setDownloaded(uri, false);
                                        checked = true;
                                    }
                                } else {
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean gotFile = checkFiles && radio.isCachedFilePresent(item.fileName);
                                        if (gotFile) {
                                            radio.audioCacheService.setDownloaded(uri, true);
                                        } else {
                                            radio.audioCacheService.setStatus(uri,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        checked = true;
                                    }
                                }

                                CacheItem.CacheState itemState = item.state;
                                // Queued tracks start downloading only when
                                // NetworkState.isConnected() allows it, and never for live streams
                                // or tracks that are not downloadable.
                                if (useWifi && itemState == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        radio.audioCacheService.download(track.uri);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING ||
                                        itemState == CacheItem.CacheState.STREAMING) &&
                                        (!playingList || !settingCurrent))
                                {
                                    radio.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    checked = true;
                                }
                            }

                            // The current item takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED when paused. This step runs whether or
                            // not the cache tracks that uri.
                            if (playingList && settingCurrent) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                        checked = true;
                                    } else {
                                        radio.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                        checked = true;
                                    }
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    checked = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only file presence is reconciled, and playback
                    // states are left as they are.
                    int trackCount = radio.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem track = radio.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;

                            if (radio.audioCacheService.isTracked(uri)) {
                                CacheItem item = radio.audioCacheService.getCacheItem(uri);
                                if (item.downloaded) {
                                    boolean gotFile = checkFiles && radio.isCachedFilePresent(item.fileName);
                                    if (!gotFile) {
                                        radio.audioCacheService.setDownloaded(uri, false);
                                        checked = true;
                                    }
                                } else {
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean gotFile = checkFiles && radio.isCachedFilePresent(item.fileName);
                                        if (gotFile) {
                                            radio.audioCacheService.setDownloaded(uri, true);
                                        } else {
                                            radio.audioCacheService.setStatus(uri,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        checked = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }

            // The Boolean tells onPostExecute whether any cache entry changed.
            return new Boolean(checked);
        }

        @Override
        protected
        void onPostExecute(Object result) {
            Boolean checked = (Boolean) result;
            // The list is redrawn only for a finished, changed sync, which avoids a redraw on
            // every pass.
            if (!isCancelled() && checked && radio.playlistRecyclerView != null) {
                RecyclerView.Adapter adapter = radio.playlistRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected
        void onCancelled() {
        }
    }

    /**
     * The refresh menu entry, or null when the menu is not built or the entry was removed.
     * updateRefreshAction expands it to show progress.
     */
    private MenuItem refreshItem;

    /**
     * Bundle keys for instance state. Values written in onSaveInstanceState are read back in
     * onCreate under the same keys, so they must match exactly.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE =
            "PlaylistIsExpandable";

    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Builds the menu. Share is forced to always show as an action with a black share icon, or
     * removed. Refresh is kept and, if progress was requested before the menu existed, expanded
     * now; otherwise it is removed.
     */
    @Override
    public
    boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionShown) {
            MenuItem action = menu.findItem(R.id.share);
            if (action != null) {
                action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (action != null) {
                    action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    action.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater and menu to the base class's three-argument variant instead of the
        // standard one.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public
    boolean onOptionsItemSelected(MenuItem item) {
        // Only consumed items return true. Others, and the shuffle entries, which change the mode
        // without being marked consumed, go on to super.
        boolean consumed = false;

        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
            break;

        case R.id.refresh:
            // The scroll position and playback state are saved before the expansion starts, so
            // refreshTrackList can scroll back once the expanded list arrives.
            savePlaybackState();
            refreshPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio",
                    "Refresh",
                    "Radio78589");
            consumed = true;
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                consumed = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                consumed = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                consumed = true;
            }
            break;

        case R.id.share: {
                String track = "";
                // Share prefers whatever the service is playing, even from another playlist. Its
                // now-playing text is used unless it is the no_track placeholder, and the uri is
                // added for a remote item. Otherwise the playlist's current item is described, and
                // as a last resort the app name is used.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        track = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (track.length() > 0) {
                            track += " ";
                        }
                        track += currentItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem trackItem = playlist.getCurrentItem();
                    track = describeTrack(trackItem);
                }

                if (track.length() == 0) {
                    track = getString(R.string.listening_to,
                            AppNames.getName(this, appNameRes));
                }

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, track);
                startActivity(i);

                consumed = true;
            }
            break;

        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.stop:
            // Stop is sent as a service start with the stop action. The item counts as consumed
            // even when no service is bound.
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
            consumed = true;
            break;
        default:
            break;
        }

        if (consumed) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private
    void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist playingList = null;
        if (audioService != null) {
            playingList = audioService.getPlaylist();
        }
        if (playingList != null) {
            playingList.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private
    void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The shared audio cache file and this screen's own cache file, which cacheConnection opens in
     * that order.
     */
    private static final String FILENAME_AUDIO_CACHE = "audio_cache.dat";
    private static final String FILENAME_ACTIVITY_CACHE = "Radio78589_cache.dat";

    /**
     * One Toast is reused, so quick successive messages replace each other instead of queueing.
     */
    private Toast toast = null;

    @Override
    protected
    void onStart() {
        super.onStart();

        // The player type is reread from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding covers the gap between bindService and onServiceConnected, so a repeated
        // onStart does not bind twice.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // A START intent with the stream player type. BIND_AUTO_CREATE creates the service if
            // it is not running.
            Intent serviceIntent = new Intent("com.mivorio.dev288282.app408032.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only if null, and onStop unregisters and nulls
        // it, so each start registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev288282.app408032.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev288282.app408032.Radio78589.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio78589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio78589.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio78589.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio78589.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // This only takes effect if the service is already connected; otherwise onServiceConnected
        // does the refresh.
        refreshPlaybackUi();
    }

    @Override
    protected
    void onRestart() {
        super.onRestart();
        // Only expandable playlists react. A manager status of EXPANDED triggers a new expansion,
        // and SAVED reloads the file if it is at most 86400000 ms old. Any other status leaves the
        // list alone.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio78589_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    private
    void refreshPlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                // trackTitleView is null only after onStop or playTrack cleared it, so the
                // now-playing text is rewritten just once after each of those.
                if (trackTitleView == null) {
                    setStatusText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    @Override
    protected
    void onStop() {
        super.onStop();

        // An expandable list is saved on each stop, unless the manager is already saving.
        if (playlistExpandable && !Radio78589_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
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

        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // Cached views are dropped, so the next update looks them up again in the current layout.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    private TextView trackTitleView;
    private TextView currentTimeView;
    protected RecyclerView playlistRecyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Whether the resource arrays describe a playlist that the manager must expand, according to
     * Playlist.isExpandable. It decides between loading a file and building the list directly.
     */
    private boolean playlistExpandable;
    /**
     * A request to play from track 0 once both the playlist and the service are ready. It is reset
     * in onCreate and after it is served.
     */
    private boolean playPending;
    private boolean retainedForConfigChange;

    private
    void refreshPlaylist() {
        // The intent uses the application context, so the service request does not hold on to this
        // activity.
        Intent playlistIntent =
                new Intent("com.mivorio.dev288282.app408032.Radio78589.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Radio78589_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio78589/radio_playlist_408032_288282_78589";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio78589_PlaylistManager.setLoadedPlaylist(expander.build());

        playlistIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio78589_track_files);
        playlistIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio78589_track_titles);
        playlistIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio78589_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio78589_track_types);

        playlistIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME",
                "Radio78589_playlist.json");
        playlistIntent.putExtra(
                "com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        updateRefreshAction();
    }

    private
    void refreshTrackList() {
        if (playlistRecyclerView == null) {
            return;
        }

        if (playlistRecyclerView.getAdapter() == null) {
            playlistRecyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio78589));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistRecyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREFS_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay needs both a playlist and a service. Otherwise autoPlayTrack and playPending
        // stay set for onServiceConnected.
        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            int trackIndex = autoPlayTrack;
            boolean playingList = playlist.matches(audioService.getPlaylist());
            // A track is started only if the service is stopped, or paused on another playlist.
            // For example, autoPlayTrack 3 while paused on this same list starts nothing, but the
            // index is still cleared.
            if (audioService.isStopped() || (audioService.isPaused() && !playingList)) {
                playTrack(trackIndex);
            }
            autoPlayTrack = -1;
        } else {
            if (!playPending) {
                return;
            }

            boolean playingList = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playingList)) {
                playTrack(0);
            }
        }

        playPending = false;
    }

    private int autoPlayTrack = -1;
    /**
     * The shuffle and repeat modes go to this named preferences file. The list index, player state
     * and current track go to the activity's own preferences from getPreferences.
     */
    private static final String PREFS_NAME = "com.mivorio.dev288282.app408032.AudioActivity";
    private static final String PREFS_LIST_INDEX = "listIndex";
    private static final String PREFS_PLAYER_STATE = "playerState";
    private static final String PREFS_CURRENT_TRACK = "currentTrack";
    private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";

    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    private
    Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playMode = null;

        if (playMode == null) {
            if (playlist != null) {
                playMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    playMode = audioService.getShuffleMode();
                } else {
                    playMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return playMode;
    }

    private
    Playlist.RepeatMode getRepeatMode() {
        // OFF when there is no playlist or it has no repeat mode.
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    private
    void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and that
        // is stored as 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(PREFS_LIST_INDEX, listIndex);
                if (playlist != null) {
                    // The playback state name and current index are stored only when a playlist
                    // exists. The list index is stored in any case.
                    editor.putString(PREFS_PLAYER_STATE, playlist.playbackState.name());
                    editor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    @Override
    public
    void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null &&
                playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);

            if (track != null) {
                menu.setHeaderTitle(track.title);

                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public
    boolean onContextItemSelected(MenuItem item) {
        int which = item.getItemId();
        // An item id of -1 carries no row, so it is handed to super.
        if (which == -1) {
            return super.onContextItemSelected(item);
        }

        int groupID = item.getGroupId();
        switch (groupID) {
            case 1:
                if (ringtoneEnabled) {
                    // On Android M and later the write-settings grant is requested first. Once
                    // granted, onActivityResult resumes through requestSetAsSound, which then
                    // checks the storage permission.
                    if (canWriteSettings()) {
                        requestSetAsSound(1, which);
                    } else {
                        requestWriteSettingsPermission(1, which);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetAsSound(2, which);
                    } else {
                        requestWriteSettingsPermission(2, which);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetAsSound(3, which);
                    } else {
                        requestWriteSettingsPermission(3, which);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(which);
                        if (track != null) {
                            // The share text comes from describeTrack, with the app name as a
                            // fallback when it is empty.
                            String trackDesc = describeTrack(track);

                            String body = trackDesc;
                            if (body.length() == 0) {
                                body = getString(R.string.listening_to,
                                        AppNames.getName(this, appNameRes));
                            }

                            Intent i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, body);

                            startActivity(i);
                        } else {
                            String msg = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String msg = getString(R.string.error_no_playlist);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem track = playlist.getItem(which);
                    if (track != null) {
                        track.type.isLiveStream();
                        // The fetch does not start here. onPrepareDialog reads pendingTrack when
                        // the progress dialog is shown.
                        pendingTrack = track;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;

            case 11:
                // Download, then play
                if (playlist != null) {
                    AudioItem track = playlist.getItem(which);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator.
                        // PendingIntents that differ only in extras would otherwise be treated as
                        // the same one and overwrite each other.
                        int requestCode = IdGenerator.next();
                        Playlist list = playlist;
                        String title = track.title;

                        Intent intent = new Intent("com.mivorio.dev288282.app408032.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", which);
                        intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
                        if (list != null) {
                            intent.putExtra(
                                    "com.mivorio.dev288282.app408032.extra.PLAYLIST_ID",
                                    list.id);
                        }
                        intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio78589_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev288282.app408032.extra.TITLE", title);
                        }

                        // A second PendingIntent that reloads this screen's playlist file is
                        // nested in the play intent.
                        Intent loadIntent =
                                Radio78589_PlaylistManager.createLoadIntent(this, "Radio78589_playlist.json");
                        intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        loadIntent,
                                        0));

                        PendingIntent pendingIntent =
                                PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound, the download is queued directly with
                            // the play intent. Otherwise a DOWNLOAD intent carries the uri, the
                            // autoplay flag and the same PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(track.uri,
                                        false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.
                                        putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                                downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT,
                                        pendingIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio",
                                    "Play",
                                    "Radio78589");
                        } else {
                            String msg = getString(
                                    R.string.error_unable_to_start_audio_service);
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // Start download
                if (playlist != null) {
                    AudioItem track = playlist.getItem(which);
                    // Only downloadable tracks that are not live streams are downloaded, the same
                    // rule the cache sync uses for queued items.
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri);
                        } else {
                            Intent downloadIntent =
                                    new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                            downloadIntent.
                                    putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI",
                                            track.uri);
                            downloadIntent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case 13:
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(which);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;

            case 14:
            // Groups 14 and 15 both start the row, with the same analytics event as a row click.
            case 15:
                playTrack(which);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio",
                        "Play",
                        "Radio78589");
                break;

            case 16:
                // Pause
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
                break;

            case 17:
                // Stop
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;

            case 18:
                // Reset position
                if (audioService != null && playlist != null) {
                    boolean wantRefresh = false;

                    // For the playing row, playback is stopped before the stored progress is set
                    // to 0. Other rows only have their progress reset, and only when the cache
                    // service is bound. The list is redrawn when anything changed.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(which), 0);
                        }
                        wantRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(which), 0);
                        wantRefresh = true;
                    }
                    if (wantRefresh) {
                        RecyclerView.Adapter adapter = playlistRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Delete cached file
                if (playlist != null) {
                    AudioItem track = playlist.getItem(which);
                    if (track != null) {
                        // The cached file is deleted through the bound service, or else by
                        // starting the cache service with a DELETE intent for the uri.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(track.uri);
                        } else {
                            Intent deleteIntent = new Intent(
                                    "com.mivorio.dev288282.app408032.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.
                                    putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI",
                                            track.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev288282.app408032.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT =
            "com.mivorio.dev288282.app408032.extra.AUTOPLAY_INTENT";

    /**
     * True when refresh progress was requested before the menu item existed. onCreateOptionsMenu
     * then expands the item once it is built.
     */
    private boolean startProgressWhenReady;

    /**
     * Whether the refresh menu entry is shown. It is restored from instance state and set in
     * onCreate for expandable playlists.
     */
    private boolean needRefreshAction;

    @Override
    protected
    void onUserLeaveHint() {
    }

    @Override
    public
    void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected
    Dialog onCreateDialog(int dialogID) {
        ProgressDialog progressDialog;
        switch (dialogID) {
            case DIALOG_TRACK_INFO:
                trackInfoView =
                        LayoutInflater.from(this).
                                inflate(R.layout.audio_track_info,
                                        null);

                return new AlertDialog.Builder(this)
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

            case DIALOG_PROGRESS:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The dialog is removed only when a task exists. Without one, cancelling
                        // just closes it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;

                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(dialogID);
        }
    }

    @Override
    protected
    void onPrepareDialog(int dialogID, Dialog dialog) {
        super.onPrepareDialog(dialogID, dialog);

        switch (dialogID) {
            case DIALOG_PROGRESS: {
                final AudioItem track = pendingTrack;
                if (track != null) {
                    // Live streams are queried with StreamInfoTask2 only when isNewErrorHtml says
                    // the uri is new; otherwise the dialog shows title and description with empty
                    // stream info.
                    if (track.type.isLiveStream()) {
                        if (isNewErrorHtml(track.uri)) {
                            pendingTrack = track;

                            StreamInfoTask2 loader = new StreamInfoTask2(new StreamInfoTask2.LoadListener() {
                                @Override
                                public
                                void onLoaded(StreamInfo result) {
                                    showTrackInfo(track, result);
                                }
                            });
                            trackInfoTask = loader;
                            loader.execute(new String[]{track.uri});
                        } else {
                            showTrackInfo(track, StreamInfo.empty());
                        }
                    } else {
                        pendingTrack = track;
                        TrackInfoCallback callback =
                                new TrackInfoCallback() {
                            @Override
                            public
                            void onTrackInfo(TrackInfo result) {
                                // With no result, a dialog with only the title and description
                                // appears through showTrackInfo.
                                if (result == null) {
                                    showTrackInfo(track, StreamInfo.empty());
                                    return;
                                }
                                // The file's tags fill artist, album and year.
                                trackInfoTask = null;
                                pendingTrack = null;
                                removeDialog(DIALOG_PROGRESS);
                                trackInfoTitle = track.title;
                                trackInfoShoutcast = "";
                                trackInfoArtist = result.artist;
                                trackInfoAlbum = result.album;
                                trackInfoYear = result.year;
                                trackInfoDescription = track.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };

                        // Asset tracks read their tags from the packaged file through an
                        // AssetFileDescriptor. Any other track is queried by uri with
                        // StreamInfoTask.
                        if (track.isAsset()) {
                            AssetInfoTask loader =
                                    new AssetInfoTask(callback);
                            trackInfoTask = loader;

                            try {
                                String fileName = track.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // With a folder, the asset path is "folder/file", for example
                                // folder "music" and uri "a.mp3" give "music/a.mp3"; with no or an
                                // empty folder it is the bare uri.
                                String path = folder != null && !"".equals(folder)
                                        ? folder + "/" + fileName : fileName;
                                loader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrack = null;

                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public
                                        void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask loader = new StreamInfoTask(callback);
                            trackInfoTask = loader;
                            loader.execute(new String[]{track.uri});
                        }
                    }
                } else {
                    // A progress dialog shown with no pending track, for example after a restore
                    // without one, is removed through the handler.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public
                            void run() {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                }
                break;
            }
            case DIALOG_TRACK_INFO:
                // Each section (artist, album, year, stream status, description) shows its
                // heading, divider and text only when its value is non-empty, and is hidden with
                // GONE otherwise. An empty title falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTxt = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTxt != null) {
                        titleTxt.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                        trackInfoTitle :
                                        getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTxt = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTxt != null) {
                            artistTxt.setText(trackInfoArtist);
                            artistTxt.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTxt != null) {
                            artistTxt.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTxt = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTxt != null) {
                            albumTxt.setText(trackInfoAlbum);
                            albumTxt.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTxt != null) {
                            albumTxt.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTxt = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTxt != null) {
                            yearTxt.setText(trackInfoYear);
                            yearTxt.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTxt != null) {
                            yearTxt.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTxt = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTxt != null) {
                            shoutcastTxt.setText(trackInfoShoutcast);
                            shoutcastTxt.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTxt != null) {
                            shoutcastTxt.setVisibility(View.GONE);
                        }
                    }

                    View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descTxt = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.VISIBLE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.VISIBLE);
                        }
                        if (descTxt != null) {
                            descTxt.setText(trackInfoDescription);
                            descTxt.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout, when the
                                // ScrollView has content to scroll. It is reapplied only in the
                                // description branch.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.
                                                scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.GONE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.GONE);
                        }
                        if (descTxt != null) {
                            descTxt.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;

    private
    void updatePlayButtons(boolean playing) {
        boolean currentPlaylist = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (currentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (currentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private
    void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setStatusText(String text) {
        // The text is kept even when no view exists yet, so instance state and the placeholder
        // checks still see it.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void playTrack(int position) {
        // Sets the local current index, takes the track from the adapter, gives this playlist to
        // the service and sends PLAY with the index. Nothing is sent when the adapter or service
        // is missing.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistRecyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(position) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", position);

            startService(intent);

            // Clearing the view makes the next refreshPlaybackUi rewrite the now-playing text for
            // the new track.
            trackTitleView = null;

            // When not yet bound, the service is bound with the same intent, and
            // onServiceConnected refreshes the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // The gate for all playback UI updates: true only when the service exists and its playlist
        // matches this screen's.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * -1 means no pending request. Both values are set by the request methods and read after
     * asynchronous permission or settings results.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    private Runnable progressUpdater = new Runnable() {
        // Reads the position from the service once a second while playing and stops rescheduling
        // as soon as it is not. It reposts on the seek bar when present, otherwise on the time
        // view. A position of -1 shows "0:00".
        @Override
        public
        void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Reread from preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Their initial values decide which context menu entries onCreateTrackMenu adds.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionShown = true;

    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public
        void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null &&
                    isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startTimeBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist playingList = audioService.getPlaylist();
                // When the service already has a non-empty playlist matching this one, its
                // instance replaces the local one, so the current index and state are shared. When
                // it has none or an empty one, it receives this list. A different playlist already
                // playing is left untouched.
                if (playingList != null && playingList.size() != 0) {
                    if (playlist.matches(playingList)) {
                        playlist = playingList;

                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) playlistRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playingList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    audioService.setAutoStart(false);
                }

                // A pending autoplay index takes priority over playPending, and both are cleared
                // once a track starts.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playPending = false;
                    return;
                }
                if (playPending) {
                    playTrack(0);
                    playPending = false;
                }
            }
        }

        @Override
        public
        void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    @Override
    protected
    void onPause() {
        super.onPause();

        // The scroll position and playback state are saved on every pause, so refreshTrackList can
        // restore the list position later.
        savePlaybackState();

        retainedForConfigChange = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected
    void onResume() {
        super.onResume();
    }

    @Override
    protected
    void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public
    void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingTrack is written only while a fetch is in progress, and the scroll is read from
        // the live view only while the dialog shows. The other fields are written in any case,
        // null included.
        if (pendingTrack != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrack);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);

        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the main thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * The list this screen shows. It is null until built or loaded, replaced by load and expand
     * broadcasts, and swapped for the service's matching instance on connect.
     */
    private Playlist playlist;

    private void showToast(String message) {
        // Empty or null messages are ignored. Otherwise the shared toast is created once with
        // empty text and then retexted.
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

    // Blinks the elapsed time while playback is paused.
    private BlinkTimer titleBlinker =
            new BlinkTimer(new Runnable() {
                // Each tick applies titleVisible and then flips it, so the time view alternates
                // between visible and invisible. Nothing happens while the view is missing.
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(titleVisible ?
                                View.VISIBLE : View.INVISIBLE);
                        titleVisible = !titleVisible;
                    }
                }
            });

    private boolean titleVisible = false;

    private void startTimeBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    private void stopTimeBlink() {
        // Stopping also forces the time view visible, so it is not left hidden mid-blink.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        // The seek bar is looked up on first use, progress set to 0 and the time reset to "0:00".
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private
    void loadPlaylist(long maxAge) {
        Intent intent =
                new Intent("com.mivorio.dev288282.app408032.Radio78589.PlaylistManager.action.LOAD",
                        null, this, Radio78589_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME",
                "Radio78589_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    private
    void savePlaylist() {
        Intent intent =
                new Intent("com.mivorio.dev288282.app408032.Radio78589.PlaylistManager.action.SAVE",
                        null, this, Radio78589_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME",
                "Radio78589_playlist.json");
        // The manager saves the list from its static slot, so the slot is filled before the SAVE
        // request starts.
        Radio78589_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    // Hands a freshly loaded playlist to the service, keeping the track that is playing current.
    private
    void applyLoadedPlaylist(Playlist loadedPlaylist) {
        // With no service or no list, nothing is handed over, and the service keeps its current
        // playlist.
        if (audioService == null || loadedPlaylist == null) {
            return;
        }

        Playlist curPlaylist = audioService.getPlaylist();
        if (curPlaylist != null) {
            Playlist.prepare();
            // A different instance is used only if its content matches the service's list;
            // otherwise another playlist is playing and the method returns without touching the
            // service.
            if (curPlaylist != loadedPlaylist) {
                if (!curPlaylist.matches(loadedPlaylist)) {
                    return;
                }

                int curIndex = curPlaylist.getCurrentIndex();
                // The old index is kept if its item is still the one the service plays. Otherwise
                // the playing item is looked up in the new list, first as an item and then by uri.
                // For example, a track moved from index 2 to 5 gives curIndex 5.
                if (curIndex == -1 || !AudioItem.areSame(curPlaylist.getItem(curIndex),
                        audioService.getCurrentItem())) {
                    AudioItem currentlyPlaying = audioService.getCurrentItem();
                    if (currentlyPlaying != null) {
                        curIndex = loadedPlaylist.indexOf(currentlyPlaying);
                        if (curIndex == -1) {
                            curIndex = loadedPlaylist.indexOfUri(currentlyPlaying.uri);
                        }
                    } else {
                        curIndex = -1;
                    }
                }

                if (loadedPlaylist.isValidIndex(curIndex)) {
                    loadedPlaylist.setCurrentIndex(curIndex);
                }
            }

            // The loaded list takes the service's playback state, so rows show the same state as
            // before the reload.
            loadedPlaylist.playbackState = audioService.getState();
        }

        // This is also reached when the service has no playlist, and the loaded list is then
        // handed over as it is.
        audioService.setPlaylist(loadedPlaylist);
        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
    }

    private static
    String getEventName() {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row no longer in the list, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio",
                "Play",
                "Radio78589");
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play gives this playlist to the service and sends its current index, or 0 when there
            // is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio",
                        "Play",
                        "Radio78589");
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
            // Previous and next go to the service when it plays this list. Otherwise only the
            // local current index moves and the list is redrawn, without starting playback.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = playlistRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast. Repeat cycles OFF,
            // ONE_TRACK, ALL_TRACKS and back to OFF.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    private void updateRefreshAction() {
        // When the menu item exists, it is expanded at once. Otherwise startProgressWhenReady
        // stays true, so onCreateOptionsMenu expands it when the menu is built.
        boolean startNow = true;
        if (refreshItem != null) {
            startNow = false;
            MenuItemCompat.expandActionView(refreshItem);
        }

        startProgressWhenReady = startNow;
    }

    private void hideRefreshAction() {
        // Collapses the progress item and cancels any deferred request, so a later menu rebuild
        // does not start it again.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void applyToolbarColor(int textColor) {
        // -1 takes the text colour from the toolbar theme attribute. When that attribute is
        // missing (resID 0), the previous textColor stays.
        if (textColor == -1) {
            int resID = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resID != 0) {
                this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resID));
            }
        } else {
            this.textColor = textColor;
        }

        // The tint defaults to the text colour and becomes the theme's accent colour when the
        // toolbar theme exists.
        this.tintColor = this.textColor;
        int resID = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resID != 0) {
            this.tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resID), this.textColor);
        }

        ImageView iv;

        // The text colour is applied to the play, pause and stop icons and to the title and time
        // text.
        iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.textColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.textColor);
        }

        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Starting colours, used until applyToolbarColor assigns theme or swatch colours.
     */
    private int textColor = -536870913;
    private int tintColor = -536870913;

    @Override
    protected
    void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 leaves the controls' background as it is. The text colour is always
        // passed on, and -1 there means the theme colour.
        if (backgroundColor != -1) {
            swatchColor = backgroundColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarColor(textColor);
    }

    private
    boolean hasTelephony() {
        // Telephony counts as present unless TelephonyManager reports PHONE_TYPE_NONE. A missing
        // manager also counts as present.
        boolean ret = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            ret = false;
        }
        return ret;
    }
}
