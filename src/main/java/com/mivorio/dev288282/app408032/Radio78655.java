/*
 * Shows a radio playlist in a RecyclerView with transport buttons, a time display and a per-track
 * context menu, and drives playback by binding to AudioService and sending it intents. The
 * playlist is either built from resource arrays at once or, when expandable, loaded and expanded
 * by Radio78655_PlaylistManager, whose local broadcasts PlaylistManagerReceiver turns back into
 * the playlist field. AudioServiceReceiver mirrors playback state into the controls while the
 * service's playlist matches this one. Receivers and the service binding are set up in onStart and
 * released in onStop. Context actions fetch track info, manage downloads, share, and set sounds
 * after a permission sequence kept in pendingRequestCode and pendingTrackIndex.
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

import com.mivorio.dev288282.app408032.AudioService.PlaybackState;
import com.mivorio.dev288282.app408032.CacheItem.CacheState;
import com.mivorio.dev288282.app408032.Playlist.AdvanceMode;
import com.mivorio.dev288282.app408032.Playlist.PlaylistSource;
import com.mivorio.dev288282.app408032.Playlist.RepeatMode;
import com.mivorio.dev288282.app408032.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the transport buttons and as the row-click and track-menu
 * listener for PlaylistAdapter, which is why refreshAdapter passes this three times when it
 * creates the adapter.
 */
public class Radio78655 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackMenuListener {

    /**
     * Request codes for the storage permission prompt. The chosen code is kept in
     * pendingRequestCode across dialogs and the settings screen, and
     * requestStoragePermissionThenSet and onRequestPermissionsResult map each one to a
     * RingtoneManager type: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION, 3 to TYPE_ALARM.
     */
    private static final int REQUEST_STORAGE_FOR_RINGTONE = 1;
    private static final int REQUEST_STORAGE_FOR_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_STORAGE_FOR_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches it to resume or drop the pending sound request. It differs from the
     * storage codes above, so the two result paths are not confused.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed dialogs: DIALOG_GET_TRACK_INFO is the cancellable progress dialog shown
     * while track details are fetched, and DIALOG_TRACK_INFO shows the gathered details.
     * onCreateDialog builds each one and onPrepareDialog fills it or starts work for it on every
     * showDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Context-menu group ids. Each entry is added with the action as its group and the track's
     * list position as its item id, so onContextItemSelected switches on getGroupId and reads the
     * position back from getItemId. These values share numbers with the request codes above but
     * are only compared in separate switches.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY_TRACK = 11;
    private static final int MENU_DOWNLOAD_TRACK = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY_TRACK = 14;
    private static final int MENU_REPLACE_TRACK = 15;
    private static final int MENU_PAUSE_TRACK = 16;
    private static final int MENU_STOP_TRACK = 17;
    private static final int MENU_RESET_TRACK = 18;
    private static final int MENU_DELETE_FROM_CACHE = 19;

    /**
     * Brings the cache states of the playlist's tracks in line with the files on disk
     * and with the track the audio service is playing.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist, services and cached-file check this task reads;
         * doInBackground dereferences it without a null check, so it has to be assigned before
         * execute is called.
         */
        Radio78655 activity;

        /**
         * Runs off the main thread and walks the playlist items, correcting each tracked cache
         * entry: the downloaded flag is kept only while on Wi-Fi with the cached file present,
         * queued downloads are started when connected, and playback statuses follow the audio
         * service. The returned Boolean is true when any entry was rewritten.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true whenever a cache entry is rewritten below; onPostExecute uses it to
            // decide whether the list needs redrawing. It stays false when every entry already
            // agreed with disk and playback.
            boolean failed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean onWifi = NetworkState.isWifi();
                boolean connected = NetworkState.isConnected();
                if (activity.audioService != null) {
                    // nowPlaying is taken from the service only when the service's playlist
                    // matches this one; otherwise AudioItem.empty() is used. The status updates
                    // for the current track below also require matches, so while the service is on
                    // another playlist these entries only see the downgrade to STOPPED.
                    boolean matches = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem nowPlaying = matches ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int nItems = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so the cancel(true) issued from
                    // onStop ends the walk early; items that come back null are skipped.
                    for (int i = 0; i < nItems && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String fromUri = item.uri;
                        boolean isNowPlaying = item.isSameAs(nowPlaying);
                        if (activity.audioCacheService.isTracked(fromUri)) {
                            CacheItem ci = activity.audioCacheService.getCacheItem(fromUri);
                            // An entry marked downloaded keeps that mark only while the device is
                            // on Wi-Fi and the cached file exists. Example: a downloaded track
                            // checked while on mobile data gets setDownloaded(false) and raises
                            // the flag, even if its file is still on disk.
                            if (ci.downloaded) {
                                if (!(onWifi && activity.isCachedFilePresent(ci.fileName))) {
                                    activity.audioCacheService.setDownloaded(fromUri, false);
                                    failed = true; // to invoke notifyDataSetChanged
                                }
                            } else if (ci.state == CacheState.DOWNLOADED) {
                                if (onWifi && activity.isCachedFilePresent(ci.fileName)) {
                                    activity.audioCacheService.setDownloaded(fromUri, true);
                                } else {
                                    activity.audioCacheService.setStatus(fromUri, CacheState.NONE);
                                }
                                failed = true;
                            }

                            CacheState status = ci.state;
                            // Queued entries start downloading once there is any connection, but
                            // only for items that are downloadable and not live streams. An entry
                            // marked PLAYING or STREAMING that is not the service's current item
                            // of this playlist is set to STOPPED.
                            if (connected && status == CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if ((status == CacheState.PLAYING || status == CacheState.STREAMING)
                                    && (!matches || !isNowPlaying)) {
                                activity.audioCacheService.setStatus(fromUri, CacheState.STOPPED);
                                failed = true;
                            }
                        }
                        // For the service's current track the cache status mirrors the service:
                        // STREAMING or PLAYING while playing, PAUSED while paused. When the
                        // service is neither playing nor paused, continue skips the update and
                        // leaves failed as it was for this item.
                        if (matches && isNowPlaying) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(fromUri, CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(fromUri, CacheState.PLAYING);
                                }
                            } else {
                                if (!activity.audioService.isPaused()) continue;
                                activity.audioCacheService.setStatus(fromUri, CacheState.PAUSED);
                            }
                            failed = true;
                        }
                    }
                } else {
                    // Without a bound audio service there is no playback to mirror, so only the
                    // downloaded flag and the DOWNLOADED state are reconciled with the files on
                    // disk, using the same Wi-Fi and file rules as above.
                    int nItems = activity.playlist.size();
                    for (int i = 0; i < nItems && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String fromUri = item.uri;
                        if (activity.audioCacheService.isTracked(fromUri)) {
                            CacheItem ci = activity.audioCacheService.getCacheItem(fromUri);
                            if (ci.downloaded) {
                                // A consistent entry is skipped with continue, so failed is raised
                                // only for entries actually rewritten below.
                                if (onWifi && activity.isCachedFilePresent(ci.fileName)) continue;
                                activity.audioCacheService.setDownloaded(fromUri, false);
                            } else {
                                if (ci.state != CacheState.DOWNLOADED) continue;
                                if (onWifi && activity.isCachedFilePresent(ci.fileName)) {
                                    activity.audioCacheService.setDownloaded(fromUri, true);
                                } else {
                                    activity.audioCacheService.setStatus(fromUri, CacheState.NONE);
                                }
                            }
                            failed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService c = activity.audioCacheService;
            }

            // AsyncTask is used without type parameters here, so the flag is boxed as an Object
            // and cast back in onPostExecute.
            return new Boolean(failed);
        } // #doInBackground(Object[] params)

        /**
         * Runs on the main thread after doInBackground. The list is redrawn only when something
         * changed and the task was not cancelled, and only if the RecyclerView and its adapter
         * exist.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean failed = (Boolean) result;
            if (!isCancelled() && failed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }

    } // endclass CacheSyncTask extends AsyncTask

    /**
     * Builds the share text for one track: its title, then artist, album and year in parentheses
     * joined by commas, then the URI for remote items, all passed through the
     * R.string.listening_to format. Example: title Song, artist A, no album, year 1999 on a remote
     * item gives Song (A, 1999) followed by a space and the URI. A track without a title
     * contributes only its URI; a null item contributes nothing.
     */
    private String describeTrack(AudioItem item) {
        StringBuilder shareText = new StringBuilder();
        String path = "";
        String artist = "";
        String album = "";
        String year = "";
        if (item != null) {
            path = item.title;
            String uri = item.uri;
            if (path != null && path.length() > 0) {
                artist = item.artist;
                album = item.album;
                year = item.year;
                boolean artistExists = ((artist != null) && (artist.length() > 0));
                boolean albumExists = ((album != null) && (album.length() > 0));
                boolean yearExists = ((year != null) && (year.length() > 0));
                shareText.append(path);
                // Parentheses appear only when at least one of artist, album or year is non-empty,
                // and the present parts keep the fixed order artist, album, year. Example: only
                // album and year give (Album, Year); only a year gives (Year).
                if (artistExists || albumExists || yearExists) {
                    shareText.append(" (");
                    if (artistExists) {
                        shareText.append(artist);
                        if (albumExists) {
                            shareText.append(", ").append(album);
                        }
                        if (yearExists) {
                            shareText.append(", ").append(year);
                        }
                    } else {
                        if (albumExists) {
                            shareText.append(album);
                            if (yearExists) {
                                shareText.append(", ").append(year);
                            }
                        } else {
                            if (yearExists) {
                                shareText.append(year);
                            }
                        }
                    }
                    shareText.append(")");
                }
                // Remote items get their URI appended, separated from the title part by a space.
                if (item.isRemote()) {
                    if (shareText.length() > 0) shareText.append(" ");
                    shareText.append(item.uri);
                }
            } else {
                if (uri != null && uri.length() > 0) {
                    shareText.append(item.uri);
                }
            }
        }
        return getString(R.string.listening_to,  shareText.toString());
    }

    /**
     * Throw-away receiver in case a SetRingtoneService is spawned.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev288282.app408032.SetRingtoneService.ERROR".equals(action);
            }
        } // #onReceive(Context,Intent)

    } // endclass SetRingtoneReceiver

    /**
     * Second step of setting a sound: with WRITE_EXTERNAL_STORAGE already granted it calls
     * setRingtoneFromTrack at once and clears the pending request; otherwise it asks for the
     * permission, first through a rationale dialog when the system says one should be shown. The
     * code and index are stored before anything else because the dialog callback and
     * onRequestPermissionsResult read them from the fields rather than from parameters.
     */
    private void requestStoragePermissionThenSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this,
                permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK forwards to the system prompt with the stored code, whose
                                // answer arrives in onRequestPermissionsResult; Cancel or any
                                // other button drops the pending request by resetting both fields
                                // to -1, as does the cancel listener below.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio78655.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                } // #switch (button)
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The request code selects the RingtoneManager type; a code outside the three known
            // ones sets nothing, and the pending fields are cleared either way.
            switch (requestCode) {
                case REQUEST_STORAGE_FOR_RINGTONE:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_STORAGE_FOR_NOTIFICATION_SOUND:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_STORAGE_FOR_ALARM_SOUND:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            } // #switch (requestCode)
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    } // #requestStoragePermissionThenSet(int,int)

    /**
     * Receives the playlist manager's broadcasts. A loaded or expanded playlist replaces this
     * activity's playlist, is handed to the audio service when appropriate and redrawn; a failed
     * load triggers expansion from resources; an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = false;
            if ("com.mivorio.dev288282.app408032.Radio78655.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // update adapter with current playlist
                if (audioService != null) {
                    updateService = (audioService.getPlaylist() == null ||
                                     audioService.getPlaylist().matches(playlist));
                }
                // Each loaded playlist starts with repeat off, while the shuffle mode is carried
                // over from getShuffleMode, which reads the old playlist before the replacement
                // below.
                RepeatMode repeat = RepeatMode.OFF;
                ShuffleMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Radio78655_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // syncServicePlaylist first marks the service's current track in the new list,
                    // so the adapter redraws with that selection, and savePlaylist then writes the
                    // result back through the manager.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    }
                    refreshNowPlaying();
                    // A paused service on this playlist makes the time text blink, matching what
                    // AudioServiceReceiver does for the Paused state.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == PlaybackState.Paused) {
                            if (blinkTimer != null) blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev288282.app408032.Radio78655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the saved playlist could not be loaded it is rebuilt by expansion, whose
                // result is handled in the PLAYLIST_EXPANDED branch below.
                expandPlaylist();
            } else if ("com.mivorio.dev288282.app408032.Radio78655.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // update adapter with current playlist
                if (audioService != null) {
                    // Handled like PLAYLIST_LOADED except that the list is not saved again here,
                    // since expandPlaylist asks the manager to save after expanding, and the
                    // refresh spinner is stopped even when no playlist came back.
                    updateService = (audioService.getPlaylist() == null ||
                                     audioService.getPlaylist().matches(playlist));
                }
                RepeatMode repeat = RepeatMode.OFF;
                ShuffleMode shuffle = getShuffleMode();
                Playlist expandedPlaylist = Radio78655_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    }
                }
                stopRefreshProgress();
            } else if ("com.mivorio.dev288282.app408032.Radio78655.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev288282.app408032.Radio78655.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra is parsed by enum name; Enum.valueOf throws
                    // IllegalArgumentException for a name that is not a PlaylistStatus constant.
                    // Only ERROR_EXPANDING changes the UI, by stopping the refresh spinner that
                    // expandPlaylist started.
                    PlaylistStatus error = PlaylistStatus.valueOf(status);
                    switch (error) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    } // #switch (error)
                }
            }
        } // #onReceive(Context,Intent)
    } // endclass PlaylistManagerReceiver

    /**
     * Turns the audio service's local broadcasts into UI updates: play and pause buttons, title,
     * elapsed time, seek bar and the blinking time shown while paused.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored when no service is bound or the service's playlist does
            // not match this activity's, so playback of another playlist leaves this screen's
            // controls untouched.
            if (!isPlayingThisPlaylist()) return;
            if ("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.STATE");
                intent.getIntExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name; a missing or unknown value makes
                // PlaybackState.valueOf throw.
                PlaybackState state = PlaybackState.valueOf(value);
                switch (state) {
                    // Stopped resets progress to zero, shows the play button, stops the blink with
                    // the time left visible, and blanks the title unless it already shows the
                    // no-track text. The seek bar is looked up again here because onStop clears
                    // the cached reference.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // clear title info
                        if (statusText != null && !(statusText.equals(
                                getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the service's now-playing text and the pause button before
                    // audio starts, and restarts the elapsed time at 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Playing:
                        refreshNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused keeps the seek bar where it was and starts blinking the time; the
                    // blink is stopped again by Playing, Preparing or Stopped.
                    case Paused:
                        // leaving progress bar as is
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) blinkTimer.start();
                        break;
                } // #switch (state)
                // Every state change redraws the list so each row can reflect the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra updates the time text even when the seek bar reference is
                // null, for instance after onStop cleared it; a missing extra counts as 0.
                int position;
                if (seekBar != null) {
                    position = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    position = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty now-playing text is replaced by the no-track string. While the service is
                // stopped, a non-empty text is shown as blank instead, unless the title currently
                // shows the no-track string.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                        audioService.getState() == PlaybackState.Stopped) {
                        // a stopped track shows no title
                        if (statusText != null && !(statusText.equals(
                                getString(R.string.no_track)))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev288282.app408032.broadcast.ERROR".equals(action)) {
                // Error messages from the service replace the track title; an error broadcast
                // without a message changes nothing.
                String message = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        } // #onReceive(Context,Intent)
    } // endclass AudioServiceReceiver extends BroadcastReceiver

    /**
     * Throw-away receiver for intents sent by AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private int toolbarColor;
    /**
     * Written by every setTrackTitle call, saved in onSaveInstanceState and put back on
     * recreation, and compared with the no-track string to decide whether a stopped track's title
     * is cleared.
     */
    private String statusText; // current track title
    /**
     * startProgressWhenReady remembers a request for the refresh spinner made before the options
     * menu existed; onCreateOptionsMenu starts the spinner and clears it. needRefreshAction
     * decides whether the refresh item stays in the menu.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * -1 until onCreate fills in the default id from AppNames; used for the fallback share text.
     */
    int appTitleResId = -1;
    /**
     * pendingRequestCode and pendingTrackIndex carry a sound request through the write-settings
     * screen, the rationale dialog and the permission prompt; -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Reloaded from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private Toast toast = null;
    private int textColor = 0xdfffffff; // white with alpha df
    /**
     * Recomputed from the toolbar theme in applyThemeColors.
     */
    private int accentColor = 0xdfffffff;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in the next onPause.
     */
    private boolean retainedForConfigChange;
    /**
     * serviceBound follows the audio service connection; startingService marks a bind that has
     * been requested but not yet answered, so onStart does not bind twice. onStop resets both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean startingService = false;
    private boolean cacheBound;
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * The track-info dialog's state. These fields, not the dialog, hold the content so that
     * onSaveInstanceState can store it and onPrepareDialog can apply it to a recreated dialog;
     * pendingTrackItem is the track whose details are still being fetched.
     */
    boolean showingTrackInfo;
    AudioItem pendingTrackItem;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * URI of the last stream whose details could not be fetched; differsFromLastBad compares
     * against it so that stream is not asked again. It is volatile and is written from the fetch
     * error callbacks.
     */
    volatile String lastBadHtml;
    private View infoView;
    /**
     * The running details fetch, if any; cancelled from the progress dialog's cancel listener and
     * in onDestroy.
     */
    TrackInfoTask trackInfoTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * True when the track arrays describe a playlist that Radio78655_PlaylistManager loads and
     * expands, rather than one built directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * autoPlayTrack holds the AutoPlayTrack extra from the first start intent, -1 for none, and is
     * consumed by the service connection or by refreshAdapter, whichever can play first.
     * pendingAutoPlay asks for the first track instead.
     */
    private boolean pendingAutoPlay;
    private int autoPlayTrack = -1;
    /**
     * Fixed feature switches for the track menu and toolbar: the ringtone, notification and alarm
     * entries are off and sharing is on; onCreateTrackMenu, onContextItemSelected and
     * onCreateOptionsMenu follow these values.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationSoundMenuEnabled = false;
    private boolean alarmSoundMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs when the bind from onStart or playTrack succeeds. The service is taken from the
        // binder's reference and null-checked before use. The title and time are refreshed, the
        // time blinks if this playlist is paused, the two playlists are reconciled and any pending
        // auto-play is started.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshNowPlaying();
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == PlaybackState.Paused) {
                        if (blinkTimer != null) blinkTimer.start();
                    }
                }
            }
            // The service may or may not have the playlist already; if not, set it here.
            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                // An empty service receives this playlist without auto-start. A matching one
                // replaces this activity's copy so both sides share the same object, and the
                // adapter is pointed at it; a different, non-empty playlist is left in the service
                // untouched.
                if (current == null || current.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(current)) {
                    playlist = current; // keep them sync'ed
                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(current);
                    }
                } // #if current == null
                // An explicit auto-play track wins over pendingAutoPlay, which plays track 0; both
                // are cleared once used so a later reconnect does not replay them.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            } // #if playlist != null && audioService != null
        } // #onServiceConnected(ComponentName,IBinder)

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; the audioService reference stays set until onDestroy clears
            // it.
            serviceBound = false;
        }
    }; // endclass ServiceConnection audioServiceConnection

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Once this runs, audioCacheService is non-null, and the context-menu cache actions
            // call it directly instead of starting AudioCacheService with an intent. The two cache
            // files are named here, switchFile first and then loadFile.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadFile("Radio78655_cache.dat");
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The pending loader is dropped together with the connection.
            pendingCacheLoader = null;
        }
    };
    /**
     * Cancelled with cancel(true) and cleared in onStop.
     */
    private CacheSyncTask cacheTask; // so we can cancel later
    private CacheLoader pendingCacheLoader;

    /* BlinkTimer */ private Runnable blinkTimerTask = new Runnable() {
        // Toggles the time view on each tick, starting with it hidden: blinkVisible is false at
        // first, so the first run hides the view and flips the flag, the second shows it, and so
        // on. Every place that stops the timer also sets the view visible so it is not left
        // hidden.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        } // #run()
    };
    private boolean blinkVisible = false;
    /**
     * Started while playback of this playlist is paused, and stopped by the Playing, Preparing and
     * Stopped broadcasts and in onStop.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(blinkTimerTask);
    /**
     * Created with the activity, so it posts to the thread that created the activity; the fetch
     * callbacks use it to remove and show dialogs there.
     */
    private final Handler handler = new Handler();

    /* ProgressUpdater */ private Runnable progressRunner = new Runnable() {
        // Updates the seek bar and time from the service once, then reposts itself one second
        // later while the service is still playing, so the chain ends by itself on pause or stop.
        // A position of -1 is shown as 0:00. It reposts on the seek bar when one exists, otherwise
        // on the time view.
        @Override
        public void run() {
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
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        } // #run()
    }; // endclass ProgressUpdater implements Runnable
    /**
     * Static, so one checker is shared by every instance of this activity; used by
     * isParentReachable.
     */
    private static ParentChecker parentLinkChecker = new ParentChecker();

    /**
     * Display rotation recorded in onCreate; -1 when no display was available.
     */
    private int lastRotation = -1;

    /**
     * The refresh item while the menu shows it; null before the menu is created and when
     * needRefreshAction removed the item, in which case spinner requests are deferred through
     * startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;

    /**
     * A row tap plays that row's track; negative positions, such as RecyclerView's NO_POSITION of
     * -1, are ignored. Each play is reported to Analytics.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0) return;
        playTrack(position);
        getEventLabel();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio78655");
    }

    /**
     * Adds entries for the long-pressed row, each with the row position as item id. The info entry
     * appears only when the row has an item, the ringtone entry also needs a device with a phone
     * radio, and an invalid position or missing playlist leaves the menu empty.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem current = playlist.getItem(position);
            if (current != null) {
                menu.setHeaderTitle(current.title);
                menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneRadio()) {
                menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundMenuEnabled) {
                menu.add(MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundMenuEnabled) {
                menu.add(MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        } // #if playlist != null && position is valid
    } // #onCreateTrackMenu(ContextMenu,int)

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio78655_activity_title);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentLinkChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles the return from the write-settings screen. If writing settings is now allowed and a
     * request is pending, the flow continues to the storage permission step with the stored code
     * and track; otherwise the pending request is dropped. The result is also passed to the
     * superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators. Play, pause and stop go
     * to the service as intents; previous and next go to the service only while it is on this
     * playlist, otherwise they just move the local selection.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;
        switch (v.getId()) {
            case R.id.play:
                // Play first hands this playlist to the service, replacing whatever it had, then
                // asks it to play the playlist's current index, or 0 without a playlist. Nothing
                // happens until the service is bound.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    Intent playService = new Intent(audioService.getPlayAction(),
                                                    null, Radio78655.this,
                                                    audioService.getClass());
                    int track = (playlist != null)?
                            playlist.getCurrentIndex() : 0;
                    playService.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX",
                            track);
                    playService.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE",
                                         3);
                    startService(playService);

                    getEventLabel();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio78655");
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent pauseService = new Intent(audioService.getPauseAction(),
                                                     null, Radio78655.this,
                                                     audioService.getClass());
                    startService(pauseService);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopService = new Intent(audioService.getStopAction(),
                                                    null, Radio78655.this,
                                                    audioService.getClass());
                    startService(stopService);
                }
                break;
            case R.id.prev:
                // While the service is on another playlist, previous only moves this playlist's
                // selection and redraws the rows; nothing starts playing until play is pressed.
                if (isPlayingThisPlaylist()) {
                    Intent prevService = new Intent(audioService.getPreviousAction(),
                                                    null, Radio78655.this,
                                                    audioService.getClass());
                    startService(prevService);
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
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent nextService = new Intent(audioService.getNextAction(),
                                                    null, Radio78655.this,
                                                    audioService.getClass());
                    startService(nextService);
                } else if (playlist != null) {
                    playlist.advance(AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle: {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
                // counts as on. setPlaylistMode stores the choice and shows the toast.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat: {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist or a
                // null mode the cycle starts from OFF, so the first press selects ONE_TRACK.
                RepeatMode repeat = (playlist != null && playlist.repeatMode != null) ?
                        playlist.repeatMode : RepeatMode.OFF;
                switch (repeat) {
                    case OFF: {
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                } // #switch (repeatMode)
                break;
            }
        } // #switch (v.getId())
    } // #onClick(View)

    /**
     * Dispatches a context-menu choice by group id, with the row position taken from the item id;
     * an id of -1 and unknown groups go to the superclass. Returns true for every group handled
     * here, even when its guard kept it from doing anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int index;
        PendingIntent autoplayIntent;
        int requestId;
        Intent intent = null;
        AudioItem track;

        index = item.getItemId();
        if (index == -1) return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            // Sound entries need two grants in order: the write-settings permission, through a
            // system screen that returns to onActivityResult, and then storage access in
            // requestStoragePermissionThenSet. The enabled flag is checked again here, not only
            // when the menu is built.
            case MENU_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(REQUEST_STORAGE_FOR_RINGTONE, index);
                    } else {
                        requestStoragePermissionThenSet(REQUEST_STORAGE_FOR_RINGTONE, index);
                    }
                }
                break;
            case MENU_NOTIFICATION_SOUND:
                if (notificationSoundMenuEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(REQUEST_STORAGE_FOR_NOTIFICATION_SOUND, index);
                    } else {
                        requestStoragePermissionThenSet(REQUEST_STORAGE_FOR_NOTIFICATION_SOUND, index);
                    }
                }
                break;
            case MENU_ALARM_SOUND:
                if (alarmSoundMenuEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(REQUEST_STORAGE_FOR_ALARM_SOUND, index);
                    } else {
                        requestStoragePermissionThenSet(REQUEST_STORAGE_FOR_ALARM_SOUND, index);
                    }
                }
                break;
            // Track info only stores the item and shows the progress dialog; onPrepareDialog
            // starts the fetch that later fills the details dialog.
            case MENU_TRACK_INFO: {
                if (playlist != null) {
                    track = playlist.getItem(index);
                    if (track != null) {
                        track.type.isLiveStream();
                        pendingTrackItem = track;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            }
            case MENU_PLAY_TRACK:
            case MENU_REPLACE_TRACK:
                playTrack(index);
                getEventLabel();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio78655");
                break;
            // Pause and stop act only when the chosen row is the service's current track of this
            // playlist; for any other row they do nothing.
            case MENU_PAUSE_TRACK:
                if (audioService != null && playlist != null &&
                    playlist.matches(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(index)) {
                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getPauseAction(), null,
                            Radio78655.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case MENU_STOP_TRACK:
                if (audioService != null && playlist != null &&
                    playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getStopAction(), null,
                            Radio78655.this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Reset zeroes the stored progress of the row's URI. For the service's current track,
            // playback is stopped first; for another track the progress is zeroed only when the
            // cache service is bound. The rows are redrawn only when a reset happened.
            case MENU_RESET_TRACK:
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    boolean current = (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index));
                    if (current) {
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(
                                    playlist.getUri(index), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(
                                playlist.getUri(index), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                } // #if audioService != null && playlist != null
                break;
            // Download requests go straight to the bound cache service, or otherwise start
            // AudioCacheService with a DOWNLOAD intent whose AUTOPLAY extra is false. Live streams
            // and non-downloadable items are skipped.
            case MENU_DOWNLOAD_TRACK:
                if (playlist != null) {
                    track = playlist.getItem(index);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case MENU_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    track = playlist.getItem(index);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case MENU_DELETE_FROM_CACHE:
                if (playlist != null) {
                    track = playlist.getItem(index);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(track.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // Queues a download that starts playback when done. A play intent for AudioService
            // carries the track index, player type, playlist id, manager prefix, optional title
            // and a PendingIntent that reloads the saved playlist file; that intent is wrapped in
            // a PendingIntent handed to the cache service.
            case MENU_DOWNLOAD_AND_PLAY_TRACK:
                if (playlist != null) {
                    track = playlist.getItem(index);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Each PendingIntent gets a new request code from IdGenerator.
                        // PendingIntents with the same request code and an equal intent, extras
                        // ignored, resolve to the same token when created with flags 0, so reusing
                        // a code would make a later download fire with an earlier track's extras.
                        requestId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.mivorio.dev288282.app408032.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio78655_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev288282.app408032.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio78655_PlaylistManager.createLoadIntent(this,
                                "Radio78655_playlist.json");
                        playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        autoplayIntent = PendingIntent.getService(
                                this, requestId, playIntent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            break;
                        }
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(track.uri, false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY_INTENT",
                                    autoplayIntent);
                            startService(downloadIntent);
                        }
                        getEventLabel();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio78655");
                    }
                }
                break;
            // Share builds the text from describeTrack, falls back to the app name when it is
            // empty, and starts a plain-text ACTION_SEND; with no playlist or item a toast is
            // shown and no activity starts.
            case MENU_SHARE:
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        track = playlist.getItem(index);
                        if (track != null) {
                            String text = describeTrack(track);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppNames.getName(this, appTitleResId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            default:
                handled = super.onContextItemSelected(item);
                break;
        } // #switch (item.getGroupId())
        return handled;
    } // #onContextItemSelected(MenuItem)

    /**
     * Sets up views and the list, restores saved state, reads the auto-play extra on first
     * creation and gets a playlist by one of three paths: wait for a load or expansion already
     * running in the manager, ask the manager to load the saved expandable playlist, or build a
     * fixed playlist from resources and show it at once. Service binding and receivers wait until
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio78655_activity_title);

        // The radio controls are inflated into the stub; with NO_ID as inflated id the root keeps
        // the id from its own layout. If inflation returns null the stub is hidden.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(View.NO_ID);
            View inflated = controls.inflate();
            if (inflated == null) controls.setVisibility(View.GONE);
        }

        // Each button is looked up only if not cached yet, then wired to onClick.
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

        boolean showingInfo = false;
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the id as unset, so the default from AppNames is used.
        if (appTitleResId == -1) {
            appTitleResId = AppNames.getDefaultId(this);
        }

        // Restores the values written by onSaveInstanceState under the same keys. A saved pending
        // fetch item sets showingInfo, which below makes the playlist reload with a max age of 0.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingInfo = true; // show progress dialog for cancel button at least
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
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        // The auto-play extra is read only on first creation; a recreated activity does not take
        // it again, so the track is not restarted.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        } // #if startIntent != null
        pendingAutoPlay = false;

        boolean playlistExists;
        // If the manager is already loading or expanding, nothing new is started; the playlist is
        // then taken from the PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast that
        // PlaylistManagerReceiver handles once onStart registers it.
        playlistExists = Radio78655_PlaylistManager.isLoadingOrExpanding(Radio78655.this);
        if (!playlistExists) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio78655_track_types, R.array.Radio78655_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 is 24 × 60 × 60 × 1000 and is passed to the manager as the maximum age
                // of the saved playlist file.
                long maxAge = 86400000L; // 1 day in milliseconds
                // Don't reload list after change in content view
                if (showingTrackInfo || showingInfo) maxAge = 0L;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with repeat off and the current shuffle mode, and shown without going through
                // the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio78655/radio_playlist_408032_288282_78655";
                Playlist.PlaylistExpander withTracks = builder.withResources(this,
                        R.array.Radio78655_track_files,
                        R.array.Radio78655_track_titles,
                        R.array.Radio78655_track_descriptions,
                        R.array.Radio78655_track_types);
                withTracks.source = PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = RepeatMode.OFF;
                withTracks.ownerClassName = getClass().getName();
                playlist = withTracks.build();
                refreshAdapter();
            }
        } else {
            // On recreation the expandable flags restored from the bundle are kept; on a fresh
            // start they are computed from the resources. A running expansion shows the spinner,
            // deferred until the menu exists if needed.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio78655_track_types, R.array.Radio78655_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio78655_PlaylistManager.isExpanding(Radio78655.this)) {
                startRefreshProgress();
            }
        } // #if !playlistExists

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(
                Context.WINDOW_SERVICE);
        Display device;
        device = wm.getDefaultDisplay();
        if (device != null) {
            lastRotation = device.getRotation();
        }

        // -1 means no configured color, so applyThemeColors takes the text color from the toolbar
        // theme.
        applyThemeColors(-1);
    } // #onCreate(Bundle)

    /**
     * Builds the two managed dialogs. The Activity caches a dialog after its first creation and
     * calls onPrepareDialog before each show, so content is filled there; removeDialog discards
     * the cached one so the next showDialog builds it anew. infoView is kept for onPrepareDialog
     * and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(Radio78655.this);
                infoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(Radio78655.this)
                        .setCancelable(true)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                // Clearing the flag on OK, and likewise on cancel below, keeps
                                // onSaveInstanceState from recording the dialog as open.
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
                break;
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(Radio78655.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running fetch, forgets the
                        // pending item and removes the dialog so the next request gets a fresh
                        // one. With no task running the dialog is simply dismissed.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        } // #switch (id)
        return dialog;
    } // #onCreateDialog(int)

    /**
     * Shows share as a pinned toolbar action with its icon when enabled and removes it otherwise.
     * The refresh item is kept only when needRefreshAction is set; a spinner requested earlier
     * through startProgressWhenReady starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean shown = super.onCreateOptionsMenu(inflater, menu, true);
        return shown;
    } // #onCreateOptionsMenu(Menu)

    @Override
    public void onDelayedAdLoad() {
        // Reloads the banner into the same layout used in onCreate once the delayed ad load fires.
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * Cancels a running details fetch and drops the pending item and the service reference before
     * the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Executes an options menu action.
     *
     * @param item Menu item to handle
     * @return true to consume this click and prevent others from executing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here return true; the shuffle items return false and unknown ids fall
        // through, so the superclass also gets to process them.
        boolean handled = true;
        switch (item.getItemId()) {
            // Refresh saves the scroll position and playback state first, then re-expands the
            // playlist; expandPlaylist starts the spinner and PlaylistManagerReceiver takes the
            // result from the PLAYLIST_EXPANDED broadcast.
            case R.id.refresh:
                savePlaybackState(); // save to prefs list index and current track
                expandPlaylist();
                getEventLabel();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio78655");
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Radio78655.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(ShuffleMode.SHUFFLE,
                        null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(ShuffleMode.SEQUENTIAL,
                        null);
                handled = false;
                break;
            // The repeat items count as handled only with a playlist; without one they are passed
            // to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF,
                            null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                            null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The share text comes from the service's now-playing text when it has a track, plus
            // the current item's URI if remote; otherwise from describeTrack on the playlist's
            // current item. Example: now-playing text X for a remote item gives the listening_to
            // text for X, a space and the URI. Empty text falls back to the app name.
            case R.id.share:
                String shareText = "";
                if (audioService == null || !audioService.hasTrack()) {
                    AudioItem currentTrack;
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        currentTrack = playlist.getCurrentItem();
                        shareText = describeTrack(currentTrack);
                    }
                } else {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0) {
                        if (!(nowPlaying.equals(getString(R.string.no_track)))) {
                            shareText = getString(R.string.listening_to, nowPlaying);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += currentItem.uri;
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppNames.getName(this, appTitleResId));
                }
                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(i);
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean shown = super.onPrepareOptionsMenu(menu);
        return shown;
    } // #onPrepareOptionsMenu(Menu)

    /**
     * Saves the list position and playback state each time the activity leaves the foreground, and
     * clears the config-change marker.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainedForConfigChange = false;
    }

    /**
     * Fills or drives the managed dialogs before each show. For DIALOG_TRACK_INFO the stored
     * trackInfo fields are applied; for DIALOG_GET_TRACK_INFO the fetch for pendingTrackItem is
     * started and its callbacks later remove the progress dialog and show the details.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView messageView;

        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo) {
                    if (infoView != null) {
                        // The title falls back to a no-title string when empty. Each of the other
                        // sections, artist, album, year, stream status and description, is shown
                        // with its heading and divider only when its text is non-empty, and all
                        // three views are hidden otherwise.
                        messageView = (TextView) infoView.findViewById(R.id.title_text);
                        if (messageView != null) {
                            messageView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                    trackInfoTitle : getString(R.string.track_has_no_title));
                        }
                        View artistHeading = infoView.findViewById(R.id.artist_heading);
                        View artistLine = infoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);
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
                        View albumHeading = infoView.findViewById(R.id.album_heading);
                        View albumLine = infoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) infoView.findViewById(R.id.album_text);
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
                        View yearHeading = infoView.findViewById(R.id.year_heading);
                        View yearLine = infoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) infoView.findViewById(R.id.year_text);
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
                        View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);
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
                        View descriptionHeading = infoView.findViewById(R.id.description_heading);
                        View descriptionLine = infoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);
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
                                // The saved scroll offset is applied from a posted runnable, so
                                // the scroll happens after the new text has been laid out.
                                final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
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
                    } // #if infoView != null
                } // #if showingTrackInfo
                break;
            case DIALOG_GET_TRACK_INFO: {
                // With no pending item, as after recreation without a fetch in progress, the
                // progress dialog is removed from a posted runnable, which runs after this prepare
                // call returns.
                final AudioItem track = pendingTrackItem;
                if (track == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        });
                    }
                    break;
                }
                // Live streams ask the server for its status through StreamInfoTask2, unless the
                // same URI failed last time, in which case the details show straight away without
                // status.
                if (track.type.isLiveStream()) {
                    // For streams, ask the server for its status unless it failed before
                    if (differsFromLastBad(track.uri)) {
                        pendingTrackItem = track;
                        StreamInfoTask2.LoadListener streamListener = new StreamInfoTask2.LoadListener() {
                            public void onLoaded(StreamInfo info) {
                                showTrackInfo(track, info);
                            }

                            public void onError(String failedUri, int code) {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                                // Remembering the failed URI keeps the next request for the same
                                // stream from trying again.
                                lastBadHtml = failedUri;
                                trackInfoTask = null;
                                pendingTrackItem = null;
                            }
                        };
                        StreamInfoTask2 shoutcastTask = new StreamInfoTask2(streamListener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{track.uri});
                    } else {
                        showTrackInfo(track, StreamInfo.empty());
                    }
                    break;
                }
                pendingTrackItem = track;
                // File tracks read their tags through this callback. A null TrackInfo takes the
                // error path; otherwise the details show the playlist title and description with
                // the file's artist, album and year and no stream status.
                TrackInfoCallback listener = new TrackInfoCallback() {
                    // The tags arrive as one TrackInfo, null when the file could not be read.
                    public void onTrackInfo(TrackInfo trackInfo) {
                        if (trackInfo == null) {
                            onAudioInfoUnavailable(track.uri);
                        } else {
                            // The file's tags fill artist, album and year.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                            trackInfoTitle = track.title;
                            trackInfoShoutcast = "";
                            trackInfoArtist = trackInfo.artist;
                            trackInfoAlbum = trackInfo.album;
                            trackInfoYear = trackInfo.year;
                            trackInfoDescription = track.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    }

                    public void onAudioInfoAvailable(AudioItem item, StreamInfo info) {
                        showTrackInfo(track, info);
                    } // #onAudioInfoAvailable(AudioItem,StreamInfo)

                    public void onAudioInfoUnavailable(String failedUri) {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                        lastBadHtml = failedUri;
                        trackInfoTask = null;
                        pendingTrackItem = null;
                    }
                }; // #TrackInfoCallback()
                // Asset tracks are opened from the app's assets, under the playlist folder when
                // one is set. openFd throws IOException for a missing asset or one stored
                // compressed; the details are then shown from the playlist data alone.
                if (track.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String basicLocation = track.uri;
                        if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                            basicLocation = playlist.folder + "/" + basicLocation;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(basicLocation)});
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                    showTrackInfo(track, StreamInfo.empty());
                                }
                            });
                        }
                    }
                    break;
                }
                // Any other track has its URI read by StreamInfoTask with the same callback.
                StreamInfoTask streamTask = new StreamInfoTask(listener);
                trackInfoTask = streamTask;
                streamTask.execute(new String[]{track.uri});
                break;
            }
            default:
                break;
        } // #switch (id)
    } // #onPrepareDialog(int)

    /**
     * Continues the sound request once the storage prompt is answered. Only the first result is
     * checked, and an empty result array, as when the prompt is interrupted, counts as denied. The
     * track index comes from pendingTrackIndex, and the pending fields are cleared afterwards for
     * every code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        boolean granted;
        switch (requestCode) {
            case REQUEST_STORAGE_FOR_RINGTONE:
                granted = (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED);
                if (granted) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_STORAGE_FOR_NOTIFICATION_SOUND:
                granted = (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED);
                if (granted) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_STORAGE_FOR_ALARM_SOUND:
                granted = (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED);
                if (granted) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    } // #onRequestPermissionsResult(int,String[],int[])

    @Override
    protected void onRestart() {
        // For expandable playlists only: refreshes ads and picks up the manager's state after the
        // activity was stopped, re-expanding when the last status is EXPANDED and reloading the
        // saved file with a one-day max age when it is SAVED.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio78655_PlaylistManager.getStatus(Radio78655.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L); // one day
            }
        }
    } // #onRestart()

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * marker.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state that onCreate reads back under the same keys, including the key
     * LastBad7Html as spelled. The scroll offset is read from the live view only while the details
     * dialog is showing; otherwise no offset is saved and it restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            final View scrollView = infoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    } // #onSaveInstanceState(Bundle)

    /**
     * Binds to AudioService unless bound or a bind is pending, and registers the three receivers
     * with LocalBroadcastManager, so only broadcasts sent within this app process reach them. Each
     * receiver field is non-null while its receiver is registered, and onStop unregisters and
     * nulls it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter;

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !startingService) {
            startingService = true;
            // This START intent is used only for binding; BIND_AUTO_CREATE creates the service if
            // needed, and the reply arrives in audioServiceConnection.
            Intent folder = new Intent("com.mivorio.dev288282.app408032.audio.action.START", null,
                    Radio78655.this, AudioService.class);
            folder.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
            bindService(folder, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev288282.app408032.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev288282.app408032.Radio78655.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio78655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio78655.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio78655.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio78655.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update the UI just in case
        refreshNowPlaying();
    } // #onStart()

    /**
     * Reverses onStart and stops background work: the expandable playlist is saved unless the
     * manager is busy saving or expanding, the cache task is cancelled, the service is unbound,
     * receivers are unregistered, the blink and progress updates stop, cached views are dropped
     * and the spinner is collapsed.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio78655_PlaylistManager.isSavingOrExpanding(Radio78655.this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            startingService = false;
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
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunner);
        }
        // Dropping these references makes setTrackTitle and the Stopped handler look the views up
        // again after a restart, and lets refreshNowPlaying fetch the title anew.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    } // #onStop()

    /**
     * Applies the toolbar swatch: a color of -1 leaves the controls background as is, and the
     * foreground color is applied to the controls either way, with -1 meaning the theme default.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int foregroundColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Checks, in this order, that external storage is mounted, a playlist exists, the position
     * holds an item, the item is not a live stream and, for ringtones, that the device has a phone
     * radio; the first failure shows a toast and stops. Otherwise SetRingtoneService receives the
     * item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtoneFromTrack(int position, int type) {
        String storageState = Environment.getExternalStorageState();
        Intent intent;
        AudioItem track;
        String msg;

        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            String typeName = getRingtoneTypeName(type);
            msg = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        track = null;
        if (playlist.isValidIndex(position)) {
            track = playlist.getItem(position);
        }
        if (track == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                    .show();
            return;
        }
        if (track.type.isLiveStream()) {
            String typeName = getRingtoneTypeName(type);
            msg = getString(R.string.unable_to_set_live_stream, typeName);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
            msg = getString(R.string.unable_to_set_ringtone_on_wifi);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }
        intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_ITEM", track);
        intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    } // #setRingtoneFromTrack(int,int)

    /**
     * Before API 23 there is no runtime write-settings check, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Devices reporting PHONE_TYPE_NONE have no phone radio; a missing TelephonyManager is treated
     * as having one.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view as a spinner, or defers the request through
     * startProgressWhenReady when the menu is not built yet.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio78655.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    } // #showToast(String)

    /**
     * Syncs the title, time and buttons with the service while it is on this playlist. The title
     * is fetched only when the title view reference is null, which playTrack and onStop arrange.
     * While playing, the progress runner is rescheduled one second out after removing any earlier
     * post, so a repeat call does not start a second chain on the time view.
     */
    private void refreshNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String formattedPosition = "0:00";
                if (position != -1) formattedPosition = TimeFormatter.format(position);
                setTimeText(formattedPosition);
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressRunner);
                        currentTimeView.postDelayed(progressRunner, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    } // #refreshNowPlaying()

    /**
     * The manager receives the playlist through its static setCurrentPlaylist before the SAVE
     * intent, which carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio78655.PlaylistManager.action.SAVE",
                null, Radio78655.this, Radio78655_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME",
                "Radio78655_playlist.json");
        Radio78655_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    } // #savePlaylist()

    /**
     * Picks the text color and tints play, pause and stop and the title and time text with it. -1
     * takes the text color of the toolbar theme when one is set and otherwise keeps the previous
     * textColor; any other value is used as given.
     */
    private void applyThemeColors(int foreColor) {
        if (foreColor == -1) {
            // Configured color not specified
            int tbResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (tbResId != 0) {
                foreColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, tbResId));
                textColor = foreColor;
            }
        } else {
            textColor = foreColor;
        }
        accentColor = textColor;
        int tbResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (tbResId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, tbResId), textColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(textColor);
        }
        TextView trackTimeText = (TextView) findViewById(R.id.time_current);
        if (trackTimeText != null) {
            trackTimeText.setTextColor(textColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    } // #applyThemeColors()

    /**
     * Records the title in statusText even when the view is missing, so it survives recreation,
     * and looks the view up lazily.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks the time view up lazily; without it the text is dropped.
     */
    private void setTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * The pause button shows only when playing and the service is on this playlist; otherwise the
     * play button shows. Example: isPlaying true while the service plays another playlist still
     * shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean enabled = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (enabled) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (enabled) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    } // #updatePlayPauseButtons(boolean)

    /**
     * True when a bound service holds a playlist matching this one, whatever its playback state.
     */
    private boolean isPlayingThisPlaylist() {
        boolean matches = (audioService != null &&
                           playlist != null &&
                           playlist.matches(audioService.getPlaylist()));
        return matches;
    }

    /**
     * Shows the details dialog from a stream info result. The work is posted to the handler, so
     * dialog changes run on its thread whichever thread the callback runs on. With real info the
     * stream status text lists online state, listeners, peak, maximum and bitrate; with none, only
     * title and description are shown.
     */
    private void showTrackInfo(final AudioItem track, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                                String textString;
                                if (info != null && info != StreamInfo.empty()) {
                                    String br = System.getProperty("line.separator");
                                    // The song title follows the playlist title after a blank
                                    // line. Example: Station with song title Song gives Station,
                                    // two line separators, then Song; an empty song title leaves
                                    // just Station.
                                    textString = track.title;
                                    if (info.getSongTitle().length() > 0) {
                                        textString += br;
                                        textString += br;
                                        textString += info.getSongTitle();
                                    }
                                    trackInfoTitle = textString;
                                    // Any non-zero status counts as online.
                                    textString = getString(info.status != 0 ?
                                                                   R.string.metadata_status_online :
                                                                   R.string.metadata_status_offline);
                                    textString += br;
                                    textString += getString(R.string.metadata_current_listeners,
                                                                     info.currentListeners,
                                                                     info.uniqueListeners);
                                    textString += br;
                                    textString +=
                                            getString(R.string.metadata_peak_listeners,
                                                               info.peakListeners);
                                    textString += br;
                                    textString +=
                                            getString(R.string.metadata_max_listeners,
                                                               info.maxListeners);
                                    textString += br;
                                    textString += getString(R.string.metadata_bitrate,
                                                                     info.bitrate);
                                } else {
                                    trackInfoTitle = track.title;
                                    textString = "";
                                }
                                trackInfoShoutcast = textString;
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                                trackInfoDescription = track.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                                differsFromLastBad(track.uri);
                            }
                        });
        }
    } // #showTrackInfo(AudioItem, StreamInfo)

    /**
     * False for a null URI or for the URI that failed last; true otherwise.
     */
    boolean differsFromLastBad(String htmlPath) {
        return ((htmlPath != null) && (! htmlPath.equals(lastBadHtml)));
    }

    /**
     * A file counts as present only with a bound cache service and a non-empty name, resolved
     * through getCachedPath.
     */
    private boolean isCachedFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track
     * selected in it when the service was playing a matching playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service has no playlist it simply receives this one. If it holds a different,
        // non-matching playlist, nothing changes and the service keeps its own. If it holds this
        // same object, only the playback state is copied before setting it again.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (current != newPlaylist) {
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    // The service playlist's current index is kept if it points at the service's
                    // current item; otherwise the item is looked up in the new list, first as an
                    // item and then by URI. Example: the service list's index 3 names track A but
                    // the service is playing B, so B's position in the new list is used; -1 leaves
                    // the selection as is.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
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
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
        }
    } // #syncServicePlaylist(Playlist)

    /**
     * Sets the shuffle mode on both this playlist and the service's, stores its name under
     * PLAYLIST_MODE in the shared preferences with a synchronous commit, and shows the message
     * when one is given.
     */
    private void setPlaylistMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    } // #setPlaylistMode(ShuffleMode,String)

    /**
     * Sets repeat through the service's own setter and on this playlist, stores its name under
     * REPEAT_MODE and shows the message if one is given.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    } // #setRepeatMode(RepeatMode,String)

    /**
     * Stores the first fully visible row, 0 when no row is fully visible, plus the playlist's
     * playback state and current index in this activity's private preferences; refreshAdapter
     * reads listIndex back to restore the scroll.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemPosition == -1) firstVisibleItemPosition = 0;
            SharedPreferences savedState = getPreferences(Context.MODE_PRIVATE);
            if (savedState != null) {
                SharedPreferences.Editor editor = savedState.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItemPosition);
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
     * Named preferences file used by the shuffle and repeat settings, separate from the
     * per-activity preferences used by savePlaybackState.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(
                "com.mivorio.dev288282.app408032.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the button code; back
     * or an outside tap goes to the cancel listener.
     */
    private void showConfirmDialog(
            String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    } // #showConfirmDialog(String,DialogInterface.OnClickListener,DialogInterface.OnCancelListener)

    /**
     * Asks the manager to load the saved playlist file, no older than the given age in
     * milliseconds; PlaylistManagerReceiver handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast that answers it.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent(
                "com.mivorio.dev288282.app408032.Radio78655.PlaylistManager.action.LOAD",
                null, Radio78655.this,
                Radio78655_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME",
                        "Radio78655_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillisecs);
        startService(intent);
    } // #loadPlaylist(long)

    /**
     * Prefers this playlist's mode, then the service's, and SEQUENTIAL when neither exists.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Selects the index in this playlist, takes the item from the adapter and, with a bound
     * service, gives the service this playlist and a play intent for that index. Without an item
     * or a service it returns after only moving the selection. When the connection is down, the
     * play intent is also used to bind again; otherwise the UI is refreshed at once.
     */
    private void playTrack(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) track = adapter.getItem(index);
        if (track == null) return;
        if (audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
        audioService.setAutoStart(false);
        Intent play = new Intent(
                audioService.getPlayAction(),
                null, Radio78655.this,
                audioService.getClass());
        play.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", index);
        startService(play);

        trackTitleView = null; // force update from audio service
        if (!serviceBound) {
            startingService = true;
            bindService(play, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshNowPlaying();
        }
    } // #playTrack(int)

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        } // #switch (type)
        return typeName;
    } // #getRingtoneTypeName(int)

    /**
     * First step for sound requests when settings cannot be written: records the request, then
     * offers to open the system write-settings screen for this app, whose result arrives in
     * onActivityResult with REQUEST_WRITE_SETTINGS. Declining or cancelling drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev288282.app408032"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        } // #switch (button)
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    } // #requestWriteSettingsPermission(int,int)

    /**
     * Returns radio_event.
     */
    private static String getEventLabel() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts an expansion in the manager: a playlist built with the path, source, modes and owner
     * class is set as the manager's current playlist, and the intent passes the four resource
     * array ids and asks for a save after expanding. The refresh spinner starts here, and
     * PlaylistManagerReceiver stops it on PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent;
        intent = new Intent("com.mivorio.dev288282.app408032.Radio78655.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio78655_PlaylistManager.class);
        Playlist.PlaylistExpander expanding = new Playlist.PlaylistExpander(this);
        expanding.path = "Radio78655/radio_playlist_408032_288282_78655";
        expanding.source = PlaylistSource.AUTOMATIC;
        expanding.shuffleMode = getShuffleMode();
        expanding.repeatMode = RepeatMode.OFF;
        expanding.ownerClassName = getClass().getName();
        Radio78655_PlaylistManager.setCurrentPlaylist(expanding.build());
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio78655_track_files);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio78655_track_titles);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio78655_track_descriptions);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio78655_track_types);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME",
                "Radio78655_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use or swaps the playlist into the existing one, restores the
     * saved scroll position, and then handles pending auto-play once both a playlist and a service
     * exist.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return; // onCreate hasn't been called yet
        } else {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_radio78655));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
        }
        SharedPreferences savedState = getPreferences(Context.MODE_PRIVATE);
        if (savedState != null) {
            // listIndex is the row saved by savePlaybackState, 0 when nothing was saved.
            int firstVisibleItemPosition = savedState.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItemPosition);
            }
        }
        if (playlist == null || audioService == null) return;
        if (autoPlayTrack >= 0) {
            boolean isMatchingPlaylist = (playlist.matches(audioService.getPlaylist()));
            // Plays only when the service is stopped, or is paused on a different playlist.
            // autoPlayTrack is consumed either way. pendingAutoPlay is cleared only when one of
            // these two branches ran.
            if (audioService.isStopped() || (audioService.isPaused() && !isMatchingPlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (pendingAutoPlay) {
            boolean isMatchingPlaylist = (playlist.matches(audioService.getPlaylist()));
            // pendingAutoPlay plays the first track when the service already has a track or is
            // paused on another playlist.
            if (audioService.hasTrack() || (audioService.isPaused() && !isMatchingPlaylist)) {
                playTrack(0);
            }
        } else {
            return;
        }
        pendingAutoPlay = false;
    } // #refreshAdapter()
}
