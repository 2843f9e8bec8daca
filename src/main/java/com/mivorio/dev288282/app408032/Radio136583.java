/*
 * Runs a radio playlist screen: a RecyclerView lists the tracks, and toolbar buttons and list taps
 * send play, pause, stop and skip requests to a bound AudioService. Service broadcasts then drive
 * the title, time label, seek bar and play/pause buttons. The playlist is built at once from
 * resource arrays, or, when expandable, loaded from or expanded into a JSON file by the playlist
 * manager, which returns it through a static holder plus a broadcast. Long-press menus lead to
 * share, track info, cache and set-as-sound actions. Dialog and menu state survive rotation
 * through the instance state bundle, and the scroll row and current track through activity
 * preferences.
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
 * Playback screen for one fixed radio playlist. Playback runs in AudioService, which this activity
 * binds to in onStart. Playlist loading, expanding and saving run in Radio136583_PlaylistManager,
 * started by intents. Results come back as local broadcasts to the receivers registered in onStart
 * and unregistered in onStop.
 */
public class Radio136583 extends MivorioActivity implements
    View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackMenuListener
{
    /**
     * The -1 values mean "not set yet" for accentColor, the pending permission request, rotation
     * and autoPlayTrack. The connections, timer and progress runnable are built here so they
     * already exist when onCreate and onStart use them.
     */
    public Radio136583()
    {
        // onCreate replaces -1 with AppNames.getDefaultId, so by the time any share text needs it,
        // AppNames.getName always receives a real id rather than -1.
        accentColor = -1;
        // A pending request type and position stay -1 unless a ringtone, notification or alarm
        // request is waiting on a permission answer. Both are set together and cleared together.
        this.pendingRequestType = -1;
        this.pendingRequestPosition = -1;
        // This default is overwritten in onStart from PodcastPreferences.getPlayerType. Service
        // requests from this screen send player type 3 whatever this field holds.
        this.playerType = PlayerType.STREAM;
        // Created on first use in showToast and then reused, so this null only means no toggle
        // message has been shown yet.
        this.toast = null;
        this.toolbarColor = -536870913;
        this.toolbarAccentColor = -536870913;
        // serviceBound and serviceStarting together gate binding: onStart binds only when both are
        // false, and onStop resets both after unbinding.
        this.serviceBound = false;
        this.serviceStarting = false;
        // Nothing in this class assigns these four flags again. With these values,
        // onCreateTrackMenu offers only the track info and share entries, and groups 1 to 3 in
        // onContextItemSelected fall through to the final return true.
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        this.shareAllowed = true;
        // Read only by onCreateOptionsMenu, where true keeps the share item as an always-shown
        // action and false removes it.
        this.shareMenuVisible = true;
        // Starting at false makes the first blink tick hide the time label and the second show it
        // again, since the runnable sets visibility from the flag and then flips it.
        this.titleBlinkOn = false;
        // A Handler built without a Looper attaches to the constructing thread's looper, which for
        // an activity is the main thread. showTrackInfo and the track-info error paths post
        // through it so dialog calls run there.
        this.handler = new Handler();
        // onCreate overwrites this with the default display's rotation when a Display is
        // available; otherwise it stays -1.
        this.rotation = -1;
        // onCreate replaces this with the "AutoPlayTrack" intent extra. Values of 0 or more are
        // played once, either on bind or in updateList, and then reset to -1.
        this.autoPlayTrack = -1;
        // One connection object serves onStart's bind, playTrack's rebind and onStop's unbind.
        // unbindService must receive the same instance that was bound, so this field must not be
        // replaced.
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The binder only holds a reference to the service. If that reference is empty,
                // audioService stays null, so every later step checks it again.
                Radio136583.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
                Radio136583.this.serviceBound = true;
                // This refresh runs before the playlist handover below, so it shows the state of
                // whatever playlist the service held at bind time. It does nothing when that
                // playlist does not match this one.
                Radio136583.this.refreshPlayerUi();
                // When the service is paused on this playlist, the blink timer is stopped so the
                // time label stops toggling.
                if (Radio136583.this.audioService != null && Radio136583.this.isPlaylistPlaying()) {
                    AudioService.PlaybackState state = Radio136583.this.audioService.getState();
                    if (state == AudioService.PlaybackState.Paused && Radio136583.this.blinkTimer != null)
                        Radio136583.this.blinkTimer.stop();
                }
                // Playlist handover on bind. A service with no tracks takes this playlist. A
                // service holding a matching playlist keeps its own object, and this activity and
                // the adapter adopt it, so both share one current index and state. A service
                // holding any other playlist is left untouched.
                if (Radio136583.this.playlist != null && Radio136583.this.audioService != null) {
                    Playlist serviceList = Radio136583.this.audioService.getPlaylist();
                    if (serviceList == null || serviceList.size() == 0) {
                        Radio136583.this.audioService.setPlaylist(Radio136583.this.playlist);
                        // Every request this activity sends to the service uses player type 3.
                        Radio136583.this.audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        // Every path that hands this screen's playlist to the service also turns
                        // the service's auto-start off before any play request.
                        Radio136583.this.audioService.setAutoStart(false);
                    } else if (Radio136583.this.playlist.matches(serviceList)) {
                        Radio136583.this.playlist = serviceList;
                        Radio136583.this.audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        Radio136583.this.audioService.setAutoStart(false);
                        // The adapter exists only after updateList has run. If the playlist is
                        // adopted before that, updateList later builds the adapter from this same
                        // shared object.
                        RecyclerView.Adapter adapter_base = Radio136583.this.recyclerView.getAdapter();
                        if (adapter_base != null) {
                            PlaylistAdapter adapter = (PlaylistAdapter)adapter_base;
                            adapter.setPlaylist(serviceList);
                        }
                    }
                    // An explicit auto-play track wins over a pending start at track 0. Both flags
                    // are cleared so the start happens only once per bind.
                    if (Radio136583.this.autoPlayTrack >= 0) {
                        // serviceBound is already true at this point, so playTrack takes its
                        // refresh branch and does not bind a second time.
                        Radio136583.this.playTrack(Radio136583.this.autoPlayTrack);
                        Radio136583.this.autoPlayTrack = -1;
                        Radio136583.this.playlistPending = false;
                    } else if (Radio136583.this.playlistPending) {
                        Radio136583.this.playTrack(0);
                        Radio136583.this.playlistPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the bound flag is cleared here; the receivers and the cached service
                // reference stay in place until onStop and onDestroy.
                Radio136583.this.serviceBound = false;
            }
        };
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The same binder pattern as the audio connection. This one has no null check
                // before the two file calls.
                Radio136583.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
                // Every cache action in onContextItemSelected checks audioCacheService itself,
                // falling back to starting AudioCacheService by intent when it is null.
                Radio136583.this.cacheBound = true;
                // The cache service is switched to audio_cache.dat before this screen's own cache
                // file is loaded. The two calls run in that order.
                Radio136583.this.audioCacheService.switchFile("audio_cache.dat");
                Radio136583.this.audioCacheService.loadFile("Radio136583_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Radio136583.this.cacheBound = false;
                // Disconnecting also drops the cache loader, which belongs to the bound cache
                // service.
                Radio136583.this.cacheLoader = null;
            }
        };
        // Each tick flips the time label between visible and invisible. titleBlinkOn holds the
        // state for the next tick. With no time view, nothing changes, including the flag.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Radio136583.this.currentTimeView != null) {
                    if (Radio136583.this.titleBlinkOn)
                        Radio136583.this.currentTimeView.setVisibility(View.VISIBLE);
                    else
                        Radio136583.this.currentTimeView.setVisibility(View.INVISIBLE);
                    Radio136583.this.titleBlinkOn = !Radio136583.this.titleBlinkOn;
                }
            }
        });
        // Shows the service position once, then reposts itself every 1000 ms only while the
        // service reports it is playing. The chain ends on the first tick after playback stops.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Radio136583.this.audioService != null) {
                    int pos;
                    if (Radio136583.this.seekBar != null) {
                        pos = Radio136583.this.audioService.getPosition();
                        // A position of -1 means there is none. The label shows "0:00", and
                        // setProgress clamps -1 to the bar's minimum.
                        if (pos != -1) {
                            Radio136583.this.seekBar.setProgress(pos);
                            Radio136583.this.setTimeText(TimeFormatter.format(pos));
                        } else {
                            Radio136583.this.seekBar.setProgress(pos);
                            Radio136583.this.setTimeText("0:00");
                        }
                        if (Radio136583.this.audioService.isPlaying())
                            Radio136583.this.seekBar.postDelayed(this, 1000L);
                    } else {
                        pos = Radio136583.this.audioService.getPosition();
                        if (pos != -1)
                            Radio136583.this.setTimeText(TimeFormatter.format(pos));
                        else
                            Radio136583.this.setTimeText("0:00");
                        if (Radio136583.this.audioService.isPlaying())
                            Radio136583.this.currentTimeView.postDelayed(this, 1000L);
                    }
                }
            }
        };
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the same string resource used for the toolbar title in onCreate.
        return getString(R.string.Radio136583_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // The same "Radio" literal is passed as the first argument of every Analytics.logEvent
        // call in this class.
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent chain is read from the activity_000_classes string array, so changing the
        // parent screens means editing that resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen can be reached depends on the shared ParentChecker with the
        // "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the system write-settings screen. If the permission is now granted and a request
     * is pending, it moves on to the storage permission step. The else belongs to the inner if, so
     * the pending request is dropped only when the permission is still missing, never for other
     * request codes.
     */
    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent data) {
        // Only code 50 is inspected here; every other result, including permission flows, passes
        // straight to super below.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
            if (canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingRequestPosition != -1)
                    requestStoragePermissionThenSet(this.pendingRequestType, this.pendingRequestPosition);
            } else {
                this.pendingRequestType = -1;
                this.pendingRequestPosition = -1;
            }
        // super runs after the local handling in all cases, including code 50, so base-class
        // result handling is never skipped.
        super.onActivityResult(requestCode, responseCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Toolbar-control clicks. Play, pause and stop are ignored while no service is bound.
     */
    @Override
    public void onClick(View view) {
        // A null view is ignored. The id comparisons below cover the three transport buttons, the
        // skip buttons and the two mode indicators; any other id does nothing.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands the whole playlist to the service each time. It starts at the
                    // playlist's current index, or at 0 when there is no playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    // The action string and target class come from the bound service object, so
                    // the intent reaches that same service rather than a newly named one.
                    Intent service = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Example: with the playlist cursor on row 4, the service receives TRACK_INDEX
                    // 4 and starts there; with no playlist it receives 0.
                    service.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    service.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
                    startService(service);
                    getEventName();
                    getActivityTitleForAnalytics();
                    // Each play path in this class logs the same Play event with this screen's
                    // class name as the label.
                    Analytics.logEvent("Radio", "Play", "Radio136583");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    // The button swap does not happen here. It follows when the service answers
                    // with a STATE_CHANGED broadcast handled by AudioServiceReceiver.
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    // Stop goes through the service like pause, and the Stopped broadcast later
                    // resets the seek bar, the time label and the buttons.
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
            } else {
                Intent skipIntent;
                if (id == R.id.prev) {
                    // isPlaylistPlaying() is only true when audioService is non-null, so the
                    // service calls below cannot see a null service. When the service is on
                    // another playlist, only the local cursor moves and the list is redrawn.
                    // Nothing starts playing.
                    if (isPlaylistPlaying()) {
                        skipIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                        startService(skipIntent);
                    } else if (this.playlist != null) {
                        // The local cursor is moved without starting playback, and
                        // notifyDataSetChanged lets the rows redraw the new current track.
                        this.playlist.previous();
                        RecyclerView.Adapter adapter_base = this.recyclerView.getAdapter();
                        if (adapter_base != null) {
                            adapter_base.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (id == R.id.next) {
                    if (isPlaylistPlaying()) {
                        skipIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        startService(skipIntent);
                    } else if (this.playlist != null) {
                        // MANUAL is the advance mode for a user skip. The list redraw that follows
                        // uses the same path as previous.
                        this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter_base = this.recyclerView.getAdapter();
                        if (adapter_base != null) {
                            adapter_base.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (id == R.id.indicator_shuffle) {
                    // The shuffle indicator toggles between two modes. The new mode is applied to
                    // both playlists and stored in the audio preferences.
                    Playlist.ShuffleMode mode = this.getPlaylistMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                } else if (id == R.id.indicator_repeat) {
                    // the repeat mode of this player cycles from the playlist's current mode
                    Playlist.RepeatMode mode = (this.playlist != null && this.playlist.repeatMode != null)
                            ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                    // Each press moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to
                    // OFF. For example a playlist at ONE_TRACK becomes ALL_TRACKS and shows the
                    // repeating_all_songs toast.
                    switch(mode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                    }
                }
            }
        }
    }

    /**
     * The menu item id carries the track position and the group id picks the action. Both are set
     * in onCreateTrackMenu. Groups 11 to 19 come from elsewhere. Every handled group returns true,
     * even when the action was not allowed or found no track; only unknown ids go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateTrackMenu puts the row position into the item id, so this value is the playlist
        // index the action applies to. An id of -1 goes straight to super.
        int track = item.getItemId();
        if (track != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Setting a sound takes two steps. On Android 6.0 and later the write-settings
                // permission comes first, then the storage permission, then setTrackAs. The
                // request code doubles as the pending request type.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            // The request code 1, 2 or 3 doubles as the pending request type,
                            // which later code turns back into the matching RingtoneManager type.
                            requestStoragePermissionThenSet(REQUEST_CODE_SET_RINGTONE, track);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, track);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(REQUEST_CODE_SET_NOTIFICATION, track);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION, track);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(REQUEST_CODE_SET_ALARM, track);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM, track);
                        }
                        return true;
                    }
                    break;
                case 4:
                    // intent stays null on every failure path, so only a fully built share intent
                    // reaches startActivity below.
                    Intent intent = null;
                    if (shareAllowed) {
                        // A share needs a playlist and an item at the chosen position. Otherwise a
                        // toast explains why and the group still returns true.
                        if (playlist != null) {
                            AudioItem selection = playlist.getItem(track);
                            if (selection != null) {
                                // buildNowPlayingText always wraps its text in the listening_to
                                // string, so this fallback applies only when that formatted result
                                // is itself empty.
                                String nowPlaying = buildNowPlayingText(selection);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppNames.getName(this, accentColor));
                                }
                                // ACTION_SEND with a text/plain type lets the system offer every
                                // app that accepts shared text.
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                default:
                    switch (groupId) {
                        // Download only: remote, non-live tracks only. A bound cache service is
                        // called directly. Otherwise the cache service is started with a DOWNLOAD
                        // intent with AUTOPLAY set to false.
                        case 12:
                            if (playlist != null) {
                                AudioItem selection = playlist.getItem(track);
                                // Local files and live streams are not downloadable, so those
                                // tracks fall through to break and the final return true.
                                if (selection != null && selection.isRemote() && !selection.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        // A bound cache service is called directly. The intent
                                        // path below uses the application context so the request
                                        // is not tied to this activity.
                                        audioCacheService.download(selection.uri);
                                    } else {
                                        Intent service = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD", null,
                                                this.getApplicationContext(), AudioCacheService.class);
                                        service.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", selection.uri);
                                        service.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", false);
                                        startService(service);
                                    }
                                    return true;
                                }
                            }
                            break;
                        // Download, then play. The AudioService PLAY request is wrapped in a
                        // PendingIntent that the cache service sends once the file is ready. That
                        // request carries the track, player type, playlist id, manager prefix,
                        // optional title, and a second PendingIntent that reloads the saved
                        // playlist file.
                        case 11:
                            if (playlist != null) {
                                AudioItem selection = playlist.getItem(track);
                                if (selection != null && selection.isRemote() && !selection.type.isLiveStream()) {
                                    // Each PendingIntent gets a fresh request code. With flags 0,
                                    // a matching existing PendingIntent would be returned with its
                                    // old extras, because extras take no part in matching. That
                                    // would replay an earlier track index.
                                    int requestCode = IdGenerator.next();
                                    // The playlist reference is captured once so the extras below
                                    // all describe the same playlist.
                                    Playlist currentPlaylist = playlist;
                                    String title;
                                    {
                                        AudioItem request = selection;
                                        title = null;
                                        if (request != null) {
                                            title = request.title;
                                        }
                                    }
                                    // The target is named by class rather than through the bound
                                    // instance, so this request can be built even when no service
                                    // is bound.
                                    Intent playIntent = new Intent("com.mivorio.dev288282.app408032.audio.action.PLAY", null,
                                            this, AudioService.class);
                                    playIntent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", track);
                                    playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
                                    if (currentPlaylist != null) {
                                        playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_ID", currentPlaylist.id);
                                    }
                                    {
                                        // The manager prefix tells the playing service which
                                        // playlist manager's actions belong to this playlist.
                                        String prefix = Radio136583_PlaylistManager.getActionPrefix();
                                        playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                                    }
                                    // An empty title is left out, so the service does not get a
                                    // blank title extra.
                                    if (title != null && !title.isEmpty()) {
                                        playIntent.putExtra("com.mivorio.dev288282.app408032.extra.TITLE", title);
                                    }
                                    {
                                        // The load PendingIntent asks the playlist manager to read
                                        // the saved JSON file, so the service can rebuild this
                                        // playlist when it starts from the download callback.
                                        Intent loadIntent = Radio136583_PlaylistManager.createLoadIntent(
                                                Radio136583.this, "Radio136583_playlist.json");
                                        PendingIntent load = PendingIntent.getService(Radio136583.this,
                                                IdGenerator.next(), loadIntent, 0);
                                        playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_LOAD_INTENT", load);
                                    }
                                    // getService can return null, and that case shows the
                                    // unable_to_start toast instead of queuing the download.
                                    PendingIntent play = PendingIntent.getService(this, requestCode, playIntent, 0);
                                    if (play != null) {
                                        if (audioCacheService != null) {
                                            // The PLAY PendingIntent is handed to the cache
                                            // service so playback starts only after the download
                                            // completes, without this activity having to stay
                                            // alive.
                                            audioCacheService.enqueueDownload(selection.uri, false, true, play);
                                        } else {
                                            Intent service = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD", null,
                                                    this.getApplicationContext(), AudioCacheService.class);
                                            service.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", selection.uri);
                                            // AUTOPLAY true together with AUTOPLAY_INTENT is the
                                            // intent form of the same download-then-play request.
                                            service.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", true);
                                            service.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY_INTENT", play);
                                            startService(service);
                                        }
                                        getEventName();
                                        getActivityTitleForAnalytics();
                                        Analytics.logEvent("Radio", "Play", "Radio136583");
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                    return true;
                                }
                            }
                            break;
                        // Deleting a cached copy applies to any track, remote or not. Without a
                        // bound cache service, a DELETE intent is started instead.
                        case 19:
                            if (playlist != null) {
                                AudioItem selection = playlist.getItem(track);
                                if (selection != null) {
                                    if (audioCacheService != null) {
                                        // A bound cache service deletes at once; otherwise a
                                        // DELETE intent carries the URI to a started service.
                                        audioCacheService.deleteCached(selection.uri);
                                    } else {
                                        Intent service = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DELETE", null,
                                                this.getApplicationContext(), AudioCacheService.class);
                                        service.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", selection.uri);
                                        startService(service);
                                    }
                                    return true;
                                }
                            }
                            break;
                        // Cancel has no intent fallback. It only works while the cache service is
                        // bound.
                        case 13:
                            if (playlist != null && audioCacheService != null) {
                                AudioItem selection = playlist.getItem(track);
                                if (selection != null) {
                                    // Without a bound cache service the condition above fails and
                                    // the menu item still returns true through the final return.
                                    audioCacheService.cancelDownload(selection.uri);
                                    return true;
                                }
                            }
                            break;
                        case 14:
                        case 15:
                            // Groups 14 and 15 both simply play the chosen row through playTrack,
                            // which also moves the playlist cursor.
                            playTrack(track);
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio136583");
                            return true;
                        // Pause, stop and reset only affect the service when it holds this
                        // playlist and the chosen track is that playlist's current track.
                        case 16:
                            if (audioService != null && playlist != null) {
                                // Both checks are needed: the service must hold this playlist, and
                                // the chosen row must be its current track, or the pause would hit
                                // a different track.
                                boolean playlistPlaying = playlist.matches(audioService.getPlaylist());
                                if (playlistPlaying && playlist.isCurrentIndex(track)) {
                                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                                    audioService.setAutoStart(false);
                                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(pauseIntent);
                                    return true;
                                }
                            }
                            break;
                        case 17:
                            if (audioService != null && playlist != null) {
                                boolean isPlaying = playlist.matches(audioService.getPlaylist());
                                if (isPlaying && playlist.isCurrentIndex(track)) {
                                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                                    audioService.setAutoStart(false);
                                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(stopIntent);
                                    return true;
                                }
                            }
                            break;
                        // Reset stops playback only for the current track. It clears the saved
                        // progress whenever the cache service is bound, so the list is redrawn if
                        // either step ran.
                        case 18:
                            if (audioService != null && playlist != null) {
                                boolean isPlaying = playlist.matches(audioService.getPlaylist());
                                boolean reset = isPlaying && playlist.isCurrentIndex(track);
                                if (reset) {
                                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                                    audioService.setAutoStart(false);
                                    // Reset stops through a direct call instead of a STOP intent,
                                    // so the effect happens before the list redraw below.
                                    audioService.stopPlayback();
                                }
                                boolean refresh = reset;
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress2(playlist.getUri(track), 0);
                                    refresh = true;
                                }
                                if (refresh) {
                                    RecyclerView.Adapter adapter_base = recyclerView.getAdapter();
                                    if (adapter_base != null) {
                                        adapter_base.notifyDataSetChanged();
                                        // If the adapter is missing, the break below still ends at
                                        // the final return true, so group 18 always reports the
                                        // item handled.
                                        return true;
                                    }
                                }
                            }
                            break;
                        default:
                            return super.onContextItemSelected(item);
                    }
                    // This break leaves the outer switch after the inner cache and playback
                    // groups.
                    break;
                // Group 6 still matches even though it is written after default, because case
                // order does not affect matching. The item is stored for onPrepareDialog, which
                // starts the fetch when the progress dialog is shown.
                case 6:
                    if (playlist != null) {
                        AudioItem info = playlist.getItem(track);
                        if (info != null) {
                            info.type.isLiveStream();
                            // trackInfoItem must be set before showDialog, because onPrepareDialog
                            // reads it to decide which fetch to start.
                            trackInfoItem = info;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
            }
            return true;
        }
        // Reached only for an item id of -1, where no track position is known.
        return super.onContextItemSelected(item);
    }

    /**
     * Setup order matters. The controls stub is inflated before the buttons are looked up, the
     * list is set up before a playlist can fill it, and saved state is read before the playlist
     * load that depends on it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean initializing;
        super.onCreate(savedInstanceState);
        // The broadcast manager is obtained before onStart, which uses it to register all three
        // receivers.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio136583_activity_title);
        ViewStub childView = (ViewStub) findViewById(R.id.music_controls);
        if (childView != null) {
            // The controls layout must be set before inflate, since a ViewStub can be inflated
            // only once.
            childView.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated controls keep the id from their own layout, so the lookups
            // below can find them.
            childView.setInflatedId(View.NO_ID);
            View inflated = childView.inflate();
            if (inflated == null) {
                childView.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if not cached yet, and this activity handles its clicks in
        // onClick.
        if (this.playButton == null)
            this.playButton = (ImageButton) findViewById(R.id.play);
        if (this.playButton != null)
            this.playButton.setOnClickListener(this);
        if (this.pauseButton == null)
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        if (this.pauseButton != null)
            this.pauseButton.setOnClickListener(this);
        if (this.stopButton == null)
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        if (this.stopButton != null)
            this.stopButton.setOnClickListener(this);
        // The layout must contain R.id.recycler, because this result is used without a null check.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that adapter changes do not change its own size, so
        // notifyDataSetChanged does not trigger a full relayout of the parent.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The default accent id is taken only while the field still holds the -1 set in the
        // constructor.
        if (this.accentColor == -1)
            this.accentColor = AppNames.getDefaultId(this);
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // initializing is true when the track-info dialog was showing or still being fetched
            // at save time.
            initializing = this.showingTrackInfo;
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            // Only present when a fetch was still pending at save time, so a null here means no
            // fetch is to be resumed.
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null)
                initializing = true;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // A missing key gives 0, so the restored info dialog opens at the top.
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Restoring the title through setTrackTitle also puts it back into statusText for the
            // next save.
            if (this.statusText != null)
                this.setTrackTitle(this.statusText);
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            initializing = false;
        }
        Intent intent = getIntent();
        // The intent extras are read only on a fresh start, so recreating after rotation does not
        // replay the auto-play request.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.playlistPending = false;
        // Start a load only when the manager is not already loading. A load already running
        // reports through the receiver registered in onStart.
        if (!Radio136583_PlaylistManager.isLoading(this)) {
            // isExpandable decides from the track types and files arrays whether the list needs
            // the manager at all.
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio136583_track_types, R.array.Radio136583_track_files);
            // Expandable playlists come from the manager's saved file. A result of
            // PLAYLIST_NOT_LOADED triggers a full expand.
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // 86,400,000 ms is 24 h, the largest age accepted for the saved playlist file. It
                // drops to 0 when a dialog is being restored.
                long maxAgeMillisecs = 86400000L;
                if (this.showingTrackInfo || initializing) {
                    maxAgeMillisecs = 0L;
                }
                // Example: a saved file two hours old is accepted and arrives as PLAYLIST_LOADED;
                // one 25 hours old is refused, and the PLAYLIST_NOT_LOADED answer makes the
                // receiver call expandPlaylist.
                this.loadPlaylist(maxAgeMillisecs);
            } else {
                // Non-expandable playlists are built right here from the resource arrays, and no
                // service round trip is needed.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio136583/radio_playlist_408032_288282_136583";
                // withResources returns the expander that is used from here on, so its result is
                // assigned back before the other settings.
                expander = expander.withResources(this,
                        R.array.Radio136583_track_files,
                        R.array.Radio136583_track_titles,
                        R.array.Radio136583_track_descriptions,
                        R.array.Radio136583_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                // In onCreate neither a playlist nor a bound service exists yet, so
                // getPlaylistMode yields SEQUENTIAL here.
                expander.shuffleMode = this.getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                // updateList creates the adapter on this first call, and the list scrolls to the
                // saved row.
                this.updateList();
            }
        } else {
            // After a fresh start during a load there is no saved state, so the expandable flag
            // and refresh-menu need are worked out again from the resource arrays.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio136583_track_types, R.array.Radio136583_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            if (Radio136583_PlaylistManager.isExpanding(this)) {
                // A running expand turns on the refresh indicator, or records the request until
                // the options menu exists.
                this.updateRefreshMenu();
            }
        }
        // The volume keys adjust the music stream while this screen is in front.
        int volumeControlStream = AudioManager.STREAM_MUSIC;
        this.setVolumeControlStream(volumeControlStream);
        LinearLayout adSpot = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The banner goes into contentAdLayout; onDelayedAdLoad repeats the same call later.
        AdManager.loadBanner(this, adSpot);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // getDefaultDisplay can return null, in which case rotation keeps its -1 value.
            this.rotation = display.getRotation();
        }
        // -1 means: take the toolbar color from the current theme.
        this.applyThemeColor(-1);
    }

    /**
     * Dialog ids used with showDialog, onCreateDialog and onPrepareDialog.
     */
    protected static final int DIALOG_GETTING_TRACK_INFO = 3;
    protected static final int DIALOG_TRACK_INFO = 2;
    /**
     * Codes 1 to 3 serve as the pending request type and as the permission request code.
     * onRequestPermissionsResult maps them back to RingtoneManager types. 50 is only used for the
     * write-settings screen result.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
    private static final int REQUEST_CODE_SET_ALARM = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Set in onServiceConnected and cleared only in onDestroy. Every use in this class checks it
     * for null first.
     */
    private AudioService audioService;
    /**
     * -1 means no auto-play request; 0 or more is a row index to play once.
     */
    private int autoPlayTrack;
    /**
     * Started on Stopped, Playing and Preparing broadcasts and stopped on Paused and in onDestroy.
     */
    private BlinkTimer blinkTimer;
    private CacheLoader cacheLoader;
    private boolean cacheBound;
    /**
     * Null unless the cache connection has connected. Cache actions fall back to intents to
     * AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;
    int accentColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and while it is null
     * updateRefreshMenu only records the request.
     */
    private MenuItem refreshMenuItem;
    /**
     * Looked up only when a Stopped broadcast arrives and dropped again in onStop, so the progress
     * code treats it as optional.
     */
    private SeekBar seekBar;
    private boolean serviceBound;
    private boolean serviceStarting;
    private final Handler handler;
    /**
     * Holds 1, 2 or 3 while a set-as-sound request waits on a permission answer; -1 when none is
     * pending.
     */
    private int pendingRequestType;
    private int pendingRequestPosition;
    private boolean titleBlinkOn;
    /**
     * Cancelled in onStop so a running pass stops at its next cancellation check.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Mirrors the title shown in the title view and is saved as "StatusText" in the instance
     * state.
     */
    private String statusText;
    /**
     * The same object may be shared with the adapter and the service after a handover, so cursor
     * moves show up in all three.
     */
    private Playlist playlist;
    private PlayerType playerType;
    private int rotation;
    private boolean configChanging;
    private ServiceConnection cacheServiceConnection;
    private Toast toast;
    /**
     * Checked by onServiceConnected and updateList as a request to start at track 0; it is cleared
     * after either handles it.
     */
    private boolean playlistPending;
    /**
     * Records a refresh-indicator request made before the menu existed, so onCreateOptionsMenu can
     * replay it.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
     * playlists.
     */
    private boolean refreshNeeded;
    /**
     * True while the filled-in info dialog is open. The dialog's OK button and cancel clear it,
     * and onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    private boolean shareMenuVisible;
    private boolean playlistExpandable;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Both colours are written by applyThemeColor, which paints the play, pause and stop icons and
     * the two labels with toolbarColor.
     */
    private int toolbarColor;
    private int toolbarAccentColor;
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private int swatchColor;
    /**
     * Both views are cached after the first lookup. A null trackTitleView also tells
     * refreshPlayerUi to load the title from the service again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private ServiceConnection audioServiceConnection;
    /**
     * Set when the info dialog is created, and read later by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view, saved on rotation and reset to 0 whenever
     * new info is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track-info fetch is requested but not finished; onSaveInstanceState keeps
     * it so a recreated screen resumes the fetch.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch, cancelled from onDestroy or the progress dialog's cancel listener.
     */
    TrackInfoTask trackInfoTask;
    /**
     * volatile makes a write from one thread visible to reads on another; hasNewHtml compares
     * stream URIs against it.
     */
    volatile String lastBadUrl;
    private Runnable progressUpdater;

    /**
     * Share text. Example: title "Song", artist "Band", year "1999", no album, with a URI gives
     * "Song (Band, 1999) <uri>". Without a title, only the URI is used. The result is always
     * wrapped in the listening_to string, even when the inner text is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                nowPlayingText = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                // Each part counts only when non-null and non-empty, so blank metadata never
                // produces empty commas.
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText = nowPlayingText + " (";
                    // Album comes first, then artist, then year. Example: album "A", artist "B",
                    // year "C" gives "Song (A, B, C)".
                    if (hasAlbum) {
                        nowPlayingText = nowPlayingText + album;
                        if (hasArtist) {
                            nowPlayingText = nowPlayingText + ", " + artist;
                        }
                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlayingText = nowPlayingText + artist;
                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText = nowPlayingText + year;
                    }
                    nowPlayingText = nowPlayingText + ")";
                }
                // Only remote items get their URI appended; a local file shares just its title and
                // metadata.
                if (item.isRemote()) {
                    String uri = item.uri;
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }
                    nowPlayingText = nowPlayingText + uri;
                }
            } else {
                // Without a title the URI is used whether the item is remote or local, and an
                // empty URI leaves the text empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Before Android 6.0 the write-settings permission was granted at install, so it counts as
     * granted there.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Settings.System.canWrite exists from API 23, matching the version check above.
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Only a device that reports PHONE_TYPE_NONE counts as having no phone. A missing
     * TelephonyManager counts as having one.
     */
    private boolean hasCellularPhone() {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        return result;
    }

    /**
     * A null value is never new. A value equal to lastBadUrl is not new either.
     */
    private boolean hasNewHtml(String newHtml) {
        boolean isNew;
        // With lastBadUrl null, every non-null URI counts as new.
        if (newHtml != null && !newHtml.equals(this.lastBadUrl)) {
            isNew = true;
        } else {
            isNew = false;
        }
        return isNew;
    }

    /**
     * The shuffle and repeat modes are stored under "PLAYLIST_MODE" and "REPEAT_MODE" in this
     * private preferences file.
     */
    private SharedPreferences getAudioPreferences() {
        // The preferences file name is shared by name, so any screen using the same name sees the
        // same PLAYLIST_MODE and REPEAT_MODE values.
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev288282.app408032.AudioActivity",
                Context.MODE_PRIVATE);
        return preferences;
    }

    private static String getEventName() {
        // Example: "Radio" lowercased gives "radio", so the result is "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            // Order of preference: this screen's playlist, then the service's shuffle mode, then
            // SEQUENTIAL.
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Only the three RingtoneManager types are accepted. Any other value throws
     * IllegalArgumentException, and the callers only pass these three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_RINGTONE:
                name = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = this.getString(R.string.alarm_sound);
                break;
        }
        return name;
    }

    /**
     * Full rebuild of the playlist by the manager service. The base playlist must be handed over
     * before startService, because the service reads it from the manager. The resource ids travel
     * in the intent, and the result is saved to the JSON file after expanding.
     */
    private void expandPlaylist()
    {
        // The application context is used so the expand request does not depend on this activity's
        // lifetime.
        Intent expandIntent = new Intent(
                "com.mivorio.dev288282.app408032.Radio136583.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio136583_PlaylistManager.class);
        // Only the path and modes are set here; the track arrays travel as resource ids in the
        // intent extras for the manager to read.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio136583/radio_playlist_408032_288282_136583";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Playlist sourceList = expander.build();
        // The static holder must be filled before startService, or the manager would expand
        // whatever playlist it held before.
        Radio136583_PlaylistManager.setCurrentPlaylist(sourceList);
        expandIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio136583_track_files);
        expandIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio136583_track_titles);
        expandIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio136583_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio136583_track_types);
        // The same file name is used by loadPlaylist and savePlaylist, so all three operations
        // work on one file.
        expandIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio136583_playlist.json");
        // Saving after expanding lets the next loadPlaylist within 24 h find a fresh file instead
        // of expanding again.
        expandIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The refresh indicator is updated now, or deferred until the menu exists.
        this.updateRefreshMenu();
    }

    /**
     * The time view is looked up on first use and cached. onStop does not clear it. A layout
     * without it makes this a no-op.
     */
    private void setTimeText(String newText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(newText);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when no title view exists, so the text still survives in the
        // saved instance state.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * The playlist cursor moves even when nothing can be played. Playback starts only when the
     * adapter has an item at that position and a service object exists.
     */
    private void playTrack(int track) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(track);
        }
        AudioItem current = null;
        // The item is taken from the adapter, so a position beyond the adapter's list gives no
        // item and no playback.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            current = adapter.getItem(track);
        }
        if (current != null && this.audioService != null) {
            // The whole playlist goes to the service, so its later next and previous actions move
            // through this list.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
            this.audioService.setAutoStart(false);
            // Unlike the play button, only TRACK_INDEX is sent; the player type is set through the
            // field assignment just above.
            Intent i = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            i.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", track);
            startService(i);
            // Clearing the cached title view makes refreshPlayerUi reload the title from the
            // service, because it only sets the title when this view is null.
            this.trackTitleView = null;
            // If the connection is down, the service is bound again with the same intent, and
            // onServiceConnected refreshes the UI. serviceStarting keeps onStart from binding a
            // second time.
            if (!this.serviceBound) {
                this.serviceStarting = true;
                // Binding with the PLAY intent reaches the same service, and onServiceConnected
                // then refreshes the UI.
                bindService(i, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlayerUi();
            }
        }
    }

    /**
     * The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. A file older
     * than maxAgeMillisecs is not accepted.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // The result arrives through the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts handled
        // by PlaylistManagerReceiver.
        Intent loadIntent = new Intent("com.mivorio.dev288282.app408032.Radio136583.PlaylistManager.action.LOAD", null,
                this, Radio136583_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio136583_playlist.json");
        // Example: 86,400,000 ms accepts a file saved within the last 24 h; 0 accepts none.
        loadIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    /** Ends the request before a track-info helper fills in the fields. */
    void resetTrackInfo() {
        // Clearing both fields marks the fetch as finished, so the progress dialog's cancel
        // listener has nothing left to cancel.
        this.trackInfoTask = null;
        this.trackInfoItem = null;
    }

    /** The filled-in dialog opens scrolled to the top. */
    void applyTrackInfo() {
        trackInfoScrollY = 0;
    }

    /** The dialog needs nothing more before it shows. */
    void refreshTrackInfoState() {
    }

    // Hands the fetched details of a track over to the track info dialog.
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        // The fields are cleared right away on the calling thread, before the dialog work is
        // posted.
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            // The dialog calls are posted to the main-thread handler, so this method can be called
            // from a fetch callback on any thread.
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the progress dialog, so the next showDialog creates a
                    // new one instead of reusing it.
                    Radio136583.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    Radio136583.this.setTrackInfo(item, streamInfo);
                    Radio136583.this.trackInfoScrollY = 0;
                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills the sections only while it is set.
                    Radio136583.this.showingTrackInfo = true;
                    Radio136583.this.showDialog(DIALOG_TRACK_INFO);
                    Radio136583.this.hasNewHtml(item.uri);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, StreamInfo streamInfo) {
        String shoutcastText;
        // StreamInfo.empty() is compared by reference, so only that exact shared instance counts
        // as "no stream info".
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            // The platform line separator joins the title lines and the five stream info lines.
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title "Station" and stream title "Morning Show" give "Station", two
            // line separators, then "Morning Show". An empty stream title leaves just "Station".
            this.trackInfoTitle = streamInfo.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle() : item.title;
            // A status of 0 shows as offline, and any other value as online. Listener counts and
            // bitrate follow, one per line.
            shoutcastText = new StringBuilder()
                    .append(getString(streamInfo.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(streamInfo.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(streamInfo.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(streamInfo.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always blank here, so onPrepareDialog hides those sections.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        // The description is the item's own text and is shown as the last dialog section when
        // non-empty.
        this.trackInfoDescription = item.description;
    }

    // Carries the service's current track over to the given playlist and hands the playlist to the service.
    private void syncServicePlaylist(Playlist list) {
        // Nothing happens without both a service and a list, so the caller's playlist is not
        // handed over in that case.
        if (this.audioService != null && list != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // A service playlist that is a different object and does not match is left alone.
                // The early return skips even the setPlaylist handover.
                if (servicePlaylist != list) {
                    if (!servicePlaylist.matches(list)) {
                        return;
                    }
                    // The service's current index is kept only if it still points at the item the
                    // service is playing. Otherwise the item is looked up in the new list, first
                    // by equality and then by URI, and -1 means not found.
                    int current = servicePlaylist.getCurrentIndex();
                    // Example: the service's list points at index 3 but the service plays item X,
                    // which sits at index 5 in the new list; current becomes 5 and the new list's
                    // cursor moves there.
                    if (current == -1 || !AudioItem.areSame(servicePlaylist.getItem(current),
                            this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            current = list.indexOf(item);
                            if (current == -1) {
                                current = list.indexOfUri(item.uri);
                            }
                        } else {
                            current = -1;
                        }
                    }
                    // An invalid index, such as -1, leaves the new list's cursor where it was.
                    if (list.isValidIndex(current)) {
                        list.setCurrentIndex(current);
                    }
                }
                // Copying the playback state lets the list rows show the service's state.
                list.playbackState = this.audioService.getState();
            }
            // The handover runs when the service had no playlist, held this same object, or held a
            // matching one.
            this.audioService.setPlaylist(list);
            this.audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
        }
    }

    /**
     * Stores the request first so the dialog, permission-result and activity-result callbacks can
     * reach it. When the permission is already granted, the sound is set at once and the request
     * is cleared.
     */
    private void requestStoragePermissionThenSet(final int requestType, final int requestPosition) {
        this.pendingRequestType = requestType;
        this.pendingRequestPosition = requestPosition;
        // WRITE_EXTERNAL_STORAGE is needed before SetRingtoneService can be started through
        // setTrackAs.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (requestType) {
                case REQUEST_CODE_SET_RINGTONE:
                    setTrackAs(requestPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_SET_NOTIFICATION:
                    setTrackAs(requestPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_SET_ALARM:
                    setTrackAs(requestPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request is finished once setTrackAs has been called, so the pending values go
            // back to -1.
            this.pendingRequestType = -1;
            this.pendingRequestPosition = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            this.showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the pending request type, and
                                    // onRequestPermissionsResult turns it back into a ringtone
                                    // type.
                                    ActivityCompat.requestPermissions(
                                            Radio136583.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            Radio136583.this.pendingRequestType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    Radio136583.this.pendingRequestType = -1;
                                    Radio136583.this.pendingRequestPosition = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            Radio136583.this.pendingRequestType = -1;
                            Radio136583.this.pendingRequestPosition = -1;
                        }
                    });
        } else {
            // The request type itself is the request code, so onRequestPermissionsResult can tell
            // the three sound types apart.
            ActivityCompat.requestPermissions(Radio136583.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestType);
        }
    }

    /**
     * Opens the system screen for this package's write-settings permission. The answer comes back
     * through onActivityResult with code 50, and the pending request is kept until then.
     */
    private void requestWriteSettingsPermission(final int requestType, final int requestPosition) {
        this.pendingRequestType = requestType;
        this.pendingRequestPosition = requestPosition;
        this.showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // ACTION_MANAGE_WRITE_SETTINGS with a package URI opens the
                                // write-settings switch for that one package.
                                Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                i.setData(Uri.parse("package:com.mivorio.dev288282.app408032"));
                                // The pending request stays set while the settings screen is open,
                                // so onActivityResult can continue it.
                                Radio136583.this.startActivityForResult(i, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Radio136583.this.pendingRequestType = -1;
                                Radio136583.this.pendingRequestPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio136583.this.pendingRequestType = -1;
                        Radio136583.this.pendingRequestPosition = -1;
                    }
                });
    }

    private void savePosition() {
        if (this.layoutManager != null) {
            int index = -1;
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and
            // 0 is stored instead.
            index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            // getPreferences uses a file private to this activity class, the same one updateList
            // reads "listIndex" from.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        // The playback state and current track are saved with the scroll position
                        // whenever a playlist exists.
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * The adapter is created once. Later calls only swap in the current playlist, then scroll back
     * to the saved "listIndex" row, which defaults to 0.
     */
    private void updateList()
    {
        if (this.recyclerView == null)
            return;

        // The adapter gets this activity as context, item click listener and track menu listener,
        // plus the row layout for this screen.
        if (this.recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_radio136583);
            this.recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter_base = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter_base != null) {
                adapter_base.setPlaylist(this.playlist);
            }
        }

        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Example: savePosition stored 12 before a refresh, so the expanded list scrolls back
            // to row 12; with no saved value the list starts at row 0.
            int index = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            boolean track_found = false;
            // Auto-play happens here only when the service was bound before the playlist arrived.
            // Otherwise onServiceConnected handles it.
            if (this.autoPlayTrack >= 0) {
                Playlist servicePlaylist = this.audioService.getPlaylist();
                boolean is_same_playlist = this.playlist.matches(servicePlaylist);
                // Setting this flag clears playlistPending too, so a specific track wins over the
                // generic start at 0.
                track_found = true;
                // && binds tighter than ||. Playback starts when the service is preparing, when
                // it is paused on a different playlist, or when it is neither playing nor paused.
                // The request is cleared either way, so it is tried only once.
                if (this.audioService.isPreparing() || this.audioService.isPaused() && !is_same_playlist
                        || !this.audioService.isPlaying() && !this.audioService.isPaused()) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (this.playlistPending) {
                Playlist servicePlaylist = this.audioService.getPlaylist();
                boolean is_same_playlist = this.playlist.matches(servicePlaylist);
                if (this.audioService.isPreparing() || this.audioService.isPaused() && !is_same_playlist) {
                    this.playTrack(0);
                }
                track_found = true;
            }

            if (track_found) {
                this.playlistPending = false;
            }
        }
    }

    /**
     * "Playing" here means the service holds a playlist matching this one, whether or not audio is
     * sounding. A true result also means audioService is non-null.
     */
    private boolean isPlaylistPlaying() {
        boolean isPlaying = false;
        if (this.audioService != null && this.playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (this.playlist.matches(servicePlaylist)) {
                isPlaying = true;
            }
        }
        return isPlaying;
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, valid index, track not
     * live, and a phone radio for ringtones only. Notification and alarm sounds can still be set
     * on a device without a phone. Each failure shows its own toast.
     */
    private void setTrackAs(int track, int ringtoneType)
    {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (this.playlist != null) {
                AudioItem selection = null;
                if (this.playlist.isValidIndex(track)) {
                    selection = this.playlist.getItem(track);
                }
                if (selection != null) {
                    if (!selection.type.isLiveStream()) {
                        // Example: a tablet without a phone radio can set a notification or alarm
                        // sound, but a ringtone request shows the unable_to_set_ringtone_on_wifi
                        // toast.
                        if (this.hasCellularPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // The item, the playlist folder and the ringtone type are all
                            // SetRingtoneService needs to copy and register the sound.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_ITEM", selection);
                            intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // getRingtoneTypeName accepts only the three RingtoneManager types, which
                        // are the only values the callers pass.
                        String typeName = getRingtoneTypeName(ringtoneType);
                        String text = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(ringtoneType);
            String text = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Does nothing unless the service holds this playlist. The title is only set when the title
     * view is not cached. playTrack and onStop clear it to force a reload.
     */
    private void refreshPlayerUi() {
        if (this.audioService != null) {
            if (isPlaylistPlaying()) {
                // hasTrack false means the service holds this playlist but nothing is loaded, so
                // only the time label is reset.
                if (this.audioService.hasTrack()) {
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int pos = this.audioService.getPosition();
                    if (pos != -1) {
                        this.setTimeText(TimeFormatter.format(pos));
                    } else {
                        this.setTimeText("0:00");
                    }
                    // Without a time view nothing is posted, so no progress ticks run until a
                    // later refresh finds the view.
                    if (this.audioService.isPlaying() && this.currentTimeView != null) {
                        // The first progress tick runs one second from now, and progressUpdater
                        // keeps itself going while playback lasts.
                        this.currentTimeView.removeCallbacks(this.progressUpdater);
                        this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.setTimeText("0:00");
                }
                boolean playing = this.audioService.isPlaying();
                // The button state follows the service's playing flag at the moment of this
                // refresh.
                this.updatePlayPauseButtons(playing);
            }
        }
    }

    private void applyThemeColor(int updatedThemeColor) {
        int defaultThemeColor;
        // -1 asks for the theme's default toolbar color. If the theme attribute does not resolve
        // (id 0), toolbarColor keeps its previous value.
        if (updatedThemeColor == -1) {
            int theme_id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme_id != 0) {
                Context themeStyle = ThemeUtils.getThemedContext(this, theme_id);
                defaultThemeColor = ThemeUtils.getTextColor(themeStyle);
                this.toolbarColor = defaultThemeColor;
            }
        } else {
            this.toolbarColor = updatedThemeColor;
        }
        // The accent color falls back to the toolbar color unless the theme provides an accent
        // based on it.
        this.toolbarAccentColor = this.toolbarColor;
        // The theme is resolved again here, so the accent follows the toolbar colour chosen above
        // even when the first lookup was skipped.
        int theme_id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme_id != 0) {
            Context themeStyle = ThemeUtils.getThemedContext(this, theme_id);
            this.toolbarAccentColor = ThemeUtils.getAccentColor(themeStyle, this.toolbarColor);
        }
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            // SRC_IN keeps each icon's shape and replaces its color with the toolbar color.
            icon.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.toolbarColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.toolbarColor);
        }
        icon = (ImageView) findViewById(R.id.stop);
        if (icon != null) {
            icon.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Only one of play or pause is visible. Pause shows only while the service is playing and
     * holds this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playlistPlaying = false;
        // isPlaylistPlaying is only asked when the service is playing. Example: audio playing from
        // another playlist keeps the play button visible here.
        if (isPlaying) {
            playlistPlaying = this.isPlaylistPlaying();
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playlistPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playlistPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The playlist is passed through the manager's static holder before startService, so the
     * service finds it when it runs.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev288282.app408032.Radio136583.PlaylistManager.action.SAVE", null,
                this, Radio136583_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio136583_playlist.json");
        // The static holder is filled before startService so the manager saves this screen's
        // playlist and not an earlier one.
        Radio136583_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    /**
     * The mode goes to this playlist, the service's playlist and the preferences. A null or empty
     * message shows no toast, which is how the options menu uses it.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String messageText)
    {
        if (this.playlist != null) {
            // Both this playlist and the service's playlist take the new mode, so shuffle applies
            // whether or not the service adopted this list.
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // The mode is stored by enum name, so renaming a ShuffleMode constant would orphan
                // stored values.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (messageText != null && messageText.length() > 0) {
            showToast(messageText);
        }
    }

    /**
     * The repeat mode is set on the service, the playlist and the preferences. A null or empty
     * message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String messageText) {
        if (this.audioService != null) {
            // The service receives the repeat mode through a method call, while the playlist
            // receives it as a field.
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored by enum name under "REPEAT_MODE", in the same preferences file as the
                // shuffle mode.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (messageText != null && messageText.length() > 0) {
            showToast(messageText);
        }
    }

    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener onPositiveClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        // The same listener serves both buttons; it tells them apart through the which argument,
        // BUTTON_POSITIVE or BUTTON_NEGATIVE.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onPositiveClickListener).setNegativeButton(android.R.string.cancel, onPositiveClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Reuses one Toast so fast toggles replace its text instead of queueing several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                // The toast is created once with empty text and then given each message through
                // setText.
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * If the refresh item does not exist yet, progressWhenReady records the request.
     * onCreateOptionsMenu calls this again once the item exists.
     */
    private void updateRefreshMenu()
    {
        boolean forWhenReady = true;
        if (this.refreshMenuItem != null) {
            // Expanding the refresh item's action view is the visible progress state;
            // stopRefreshAnimation collapses it.
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            forWhenReady = false;
        }
        this.progressWhenReady = forWhenReady;
    }

    /**
     * Also clears any deferred request, so a menu created later does not replay it.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        // A tap plays the row at once, with the same analytics event as the play button.
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio136583");
    }

    /**
     * The group ids here must match onContextItemSelected, and the item id is the list position.
     * An invalid position adds nothing, so the menu stays empty.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Item id 6 leads to the info dialog path in onContextItemSelected.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, the same rule setTrackAs enforces.
            if (this.ringtoneAllowed && hasCellularPhone()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        // The banner is loaded again into the same container after the base class's delayed-load
        // handling.
        super.onDelayedAdLoad();
        LinearLayout adSpot = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adSpot);
    }

    @Override
    protected void onDestroy()
    {
        if (this.trackInfoTask != null) {
            // cancel(true) also interrupts the fetch if it is already running.
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        if (this.blinkTimer != null) {
            // The blink timer is stopped so its runnable no longer touches the time view after the
            // screen is gone.
            this.blinkTimer.stop();
        }
        // Only the reference is dropped; unbinding already happened in onStop.
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean consumed = false;
        int id = menuItem.getItemId();
        switch (id) {
            case R.id.refresh:
                // The scroll position is saved before expanding, so updateList can scroll back to
                // it when the expanded playlist arrives.
                this.savePosition();
                this.expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio136583");
                consumed = true;
                break;
            case R.id.share: {
                String message = "";
                // Share text priority: the service's title and URI, then the local current track,
                // then a generic line with the app name. The no_track placeholder title is never
                // shared.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String serviceTitle = this.audioService.getNowPlayingText();
                    if (serviceTitle != null && serviceTitle.length() > 0
                            && !serviceTitle.equals(this.getString(R.string.no_track))) {
                        message = this.getString(R.string.listening_to, serviceTitle);
                    }
                    AudioItem selection = this.audioService.getCurrentItem();
                    if (selection != null && selection.isRemote()) {
                        String uri = selection.uri;
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem item = this.playlist.getCurrentItem();
                    message = buildNowPlayingText(item);
                }
                // Example: no service track and no current row leave the message empty, so the
                // share text becomes listening_to with the app name.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppNames.getName(this, this.accentColor));
                }

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, message);
                this.startActivity(i);
                consumed = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    // The stop entry is consumed even without a service, so super never sees it.
                    Intent i = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(i);
                }
                consumed = true;
                break;
            }
            // This entry only shows a toast and never moves the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
        }
        if (!consumed) {
            consumed = super.onOptionsItemSelected(menuItem);
        }
        return consumed;
    }

    @Override
    protected void onPause() {
        // Saving on every pause keeps "listIndex" and "currentTrack" current across process death.
        super.onPause();
        this.savePosition();
        // This clears the flag set in onRetainCustomNonConfigurationInstance.
        this.configChanging = false;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                // The fetch has no progress value, so the dialog shows an indeterminate spinner.
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and forgets the item. Nothing
                // happens if the fetch has already finished.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Radio136583.this.trackInfoTask != null) {
                            Radio136583.this.trackInfoTask.cancel(true);
                            Radio136583.this.trackInfoTask = null;
                            Radio136583.this.trackInfoItem = null;
                            // removeDialog ensures the next info request builds a new progress
                            // dialog with its own cancel listener.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView, because onPrepareDialog and
                // onSaveInstanceState read from it.
                this.trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        // Clearing the flag stops onSaveInstanceState from
                                        // recording an open dialog once the user has closed it.
                                        Radio136583.this.showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Radio136583.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();
        int menuResId = R.menu.radio_list_options_menu;
        // All options come from radio_list_options_menu; share and refresh are then kept or
        // removed by the two flags.
        inflater.inflate(menuResId, menu);
        // Share always shows as an action when visible. Otherwise it is removed from the menu.
        if (this.shareMenuVisible) {
            int id = R.id.share;
            MenuItem share = menu.findItem(id);
            if (share != null) {
                int show_as = MenuItem.SHOW_AS_ACTION_ALWAYS;
                share.setShowAsAction(show_as);
                if (share != null) {
                    share.setShowAsAction(show_as);
                    int icon = R.drawable.ic_share_black_24dp;
                    share.setIcon(icon);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Refresh exists only for expandable playlists. A deferred progress request is replayed
        // once the item is found.
        if (this.refreshNeeded) {
            // The item is remembered so updateRefreshMenu and stopRefreshAnimation can expand and
            // collapse it later.
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.updateRefreshMenu();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean result = super.onCreateOptionsMenu(inflater, menu, true);
        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // showDialog reuses the created dialog and calls this every time, so every section
                // is filled again from the current fields. A section is shown only when its text
                // is non-empty.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    // A missing or empty title shows the track_has_no_title string instead of a
                    // blank line.
                    TextView title = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        String text = this.trackInfoTitle;
                        if (text == null || text.length() <= 0) {
                            text = this.getString(R.string.track_has_no_title);
                        }
                        title.setText(text);
                    }
                    View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View line = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(this.trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(this.trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(this.trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(this.trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    line = this.trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(this.trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) this.trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted because the text has not been laid out yet,
                                // and scrolling before layout would be clamped to 0.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        // Example: an offset of 240 saved before rotation is read
                                        // back in onCreate and applied here once the text is laid
                                        // out.
                                        scrollView.scrollTo(0, Radio136583.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Starting the fetch is tied to showing the progress dialog. This also covers a
                // dialog restored after rotation, since trackInfoItem is saved in the instance
                // state.
                if (this.trackInfoItem != null) {
                    boolean isLive = this.trackInfoItem.type.isLiveStream();
                    if (isLive) {
                        // A live stream whose URI equals lastBadUrl is not fetched again. It
                        // shows an empty info block at once.
                        if (this.hasNewHtml(this.trackInfoItem.uri)) {
                            final AudioItem trackInfoTrack = this.trackInfoItem;
                            this.trackInfoItem = trackInfoTrack;
                            // The listener holds this activity and the track so the result can be
                            // passed back when the stream task finishes.
                            final TrackInfoResultListener listener = new TrackInfoResultListener(this, trackInfoTrack);
                            final StreamInfoTask2 task = new StreamInfoTask2(listener);
                            this.trackInfoTask = task;
                            task.execute(trackInfoTrack.uri);
                        } else {
                            StreamInfo streamInfo = StreamInfo.empty();
                            // StreamInfo.empty() is the exact instance setTrackInfo treats as no
                            // stream info, so only the title and description are shown.
                            showTrackInfo(this.trackInfoItem, streamInfo);
                        }
                    } else {
                        final AudioItem trackInfoItem = this.trackInfoItem;
                        this.trackInfoItem = trackInfoItem;
                        final TrackInfoCallback callback = new Radio136583TrackInfoLoadCallback(this, trackInfoItem);
                        // Assets are read through an AssetFileDescriptor; any other non-live track
                        // is fetched by URI through StreamInfoTask.
                        if (trackInfoItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            this.trackInfoTask = assetInfoTask;
                            try {
                                String uri = trackInfoItem.uri;
                                String folder = this.playlist != null ? this.playlist.folder : null;
                                // Asset paths include the playlist folder when it has one.
                                // Example: folder "music" and URI "a.mp3" give "music/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                // openFd throws an IOException when the asset is missing or cannot
                                // be opened as a file descriptor, which leads to the catch below.
                                AssetFileDescriptor details = getAssets().openFd(uri);
                                assetInfoTask.execute(details);
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.trackInfoItem = null;
                                if (this.handler != null) {
                                    // The item captured before the fields were cleared is passed
                                    // to the posted runnable, since trackInfoItem is already null
                                    // here.
                                    this.handler.post(new Radio136583ShowTrackInfoRunnable (
                                            this, trackInfoItem));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            this.trackInfoTask = task;
                            task.execute(trackInfoItem.uri);
                        }
                    }
                } else if (this.handler != null) {
                    // No item to fetch, for example after the state was cleared, so an error
                    // notifier is posted instead.
                    this.handler.post(new Radio136583TrackInfoErrorRunnable (this));
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean available = super.onPrepareOptionsMenu(menu);
        return available;
    }

    /**
     * An interrupted request gives empty result arrays, which count as denied. The pending request
     * is cleared afterwards for every code, including ones handled by super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE: {
                // Only one permission is requested, so the first grant result is the answer.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The row position stored before the request is used, since the callback
                    // carries no position.
                    this.setTrackAs(this.pendingRequestPosition, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case REQUEST_CODE_SET_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAs(this.pendingRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case REQUEST_CODE_SET_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAs(this.pendingRequestPosition, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestType = -1;
        this.pendingRequestPosition = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists reload on restart. EXPANDED leads to a new expand, SAVED to a
        // reload with the 24 h limit, and other statuses do nothing.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio136583_PlaylistManager.getStatus(this);
            // Example: a list expanded earlier in this process expands again on return, while a
            // saved list is reloaded if its file is under 24 h old.
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress. onPause clears the flag again.
        this.configChanging = true;
        Object instance = super.onRetainCustomNonConfigurationInstance();
        return instance;
    }

    /**
     * The keys must match the ones read in onCreate, including the spelling of "LastBad7Html".
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            // Without this key onCreate reads null and resumes no fetch.
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset comes from the live view only while the info dialog is open. Otherwise
        // the last stored value is saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        // The filled-in dialog texts are saved so a recreated dialog can show them without
        // fetching again.
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The player type is read again on every start, replacing the constructor default.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binds only if not already bound and no bind is in flight. onStop clears both flags after
        // unbinding.
        if (!this.serviceBound && !this.serviceStarting) {
            Intent service;
            this.serviceStarting = true;
            // BIND_AUTO_CREATE creates the service if it is not running, so binding alone is
            // enough to reach it.
            service = new Intent("com.mivorio.dev288282.app408032.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
            bindService(service, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once per start. The null checks prevent double registration,
        // and onStop unregisters each one and sets it back to null.
        if (this.audioServiceReceiver == null) {
            // One receiver takes all five service broadcasts and tells them apart by action.
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev288282.app408032.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver ();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            // Ringtone results arrive as either RINGTONE_SET or ERROR.
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev288282.app408032.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver ();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            // Load, not-loaded, saved, expanded and error results of the playlist manager all
            // reach PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app408032.Radio136583.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio136583.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio136583.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio136583.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio136583.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver ();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // If the bind is still in flight, this does nothing, and onServiceConnected refreshes
        // again.
        this.refreshPlayerUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving.
        if (this.playlistExpandable && !Radio136583_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        // A running cache pass is cancelled, and its onPostExecute then skips the list redraw.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            // Unbinding must use the same connection object that onStart or playTrack bound with.
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        if (this.currentTimeView != null) {
            // Pending progress ticks posted on the time view are removed, so they stop updating a
            // hidden screen.
            this.currentTimeView.removeCallbacks(this.progressUpdater);
        }
        // These view references are dropped so the next refresh looks them up again and reloads
        // the title.
        this.trackTitleView = null;
        this.seekBar = null;
        // This also clears progressWhenReady, so a menu created after the next start does not show
        // the indicator.
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        // -1 means no swatch, and the controls keep their background. The accent always goes to
        // applyThemeColor, where -1 means the theme default.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.swatchColor);
            }
        }
        this.applyThemeColor(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // audio_main must supply the views looked up in onCreate; R.id.recycler in particular is
        // used without a null check.
        setContentView(R.layout.audio_main);
    }

    /**
     * Background pass that brings cache records in line with files on disk and with the service's
     * current track. It returns whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio136583 host;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            boolean online = true;
            boolean wifi = true;
            // The pass needs both a playlist and a bound cache service; without either it returns
            // false.
            if (this.host.playlist != null && this.host.audioCacheService != null) {
                wifi = NetworkState.isWifi();
                online = NetworkState.isConnected();
                if (this. host.audioService != null) {
                    Playlist servicePlaylist = this.host.audioService.getPlaylist();
                    boolean is_same_playlist = this.host.playlist.matches(servicePlaylist);
                    // When the service holds another playlist, AudioItem.none() is used as the
                    // current item, so no row counts as current.
                    AudioItem current = is_same_playlist ? this.host.audioService.getCurrentItem() : AudioItem.empty();
                    // One record per playlist row is checked, using the row's URI as the cache
                    // key.
                    int trackCount = this.host.playlist.size();
                    for (int i = 0; i < trackCount; i++)
                    {
                        // Checked each track so a cancel from onStop ends the pass early.
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem item = this. host.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean is_current = item.isSameAs(current);
                            // Untracked URIs have no cache record, so getCacheItem is only called
                            // after isTracked.
                            if (this. host.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = this. host.audioCacheService.getCacheItem(uri);
                                // A record marked downloaded whose file is gone, or whose file
                                // name is empty, is reset to not downloaded.
                                if (cacheItem.downloaded) {
                                    // reset_downloaded starts true, so a cached entry is marked
                                    // not downloaded unless the check finds its file.
                                    boolean reset_downloaded = true;
                                    if ((this. host.audioCacheService != null
                                            && (cacheItem.fileName != null && cacheItem.fileName.length() > 0))) {
                                        String path = this. host.audioCacheService.getCachedPath(cacheItem.fileName);
                                        File file = new File(path);
                                        reset_downloaded = !file.exists();
                                    }
                                    if (reset_downloaded) {
                                        this. host.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry becomes cached when its file exists.
                                    // Otherwise its state drops to NONE. Either way counts as a
                                    // change.
                                    boolean set_downloaded = false;
                                    if ((this. host.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0)) {
                                        String path = this. host.audioCacheService.getCachedPath(cacheItem.fileName);
                                        File file = new File(path);
                                        set_downloaded = file.exists();
                                    }
                                    if (set_downloaded) {
                                        this. host.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        this. host.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads resume only while online, and only for remote,
                                // non-live tracks.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        this. host.audioCacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Only the current track may stay PLAYING or STREAMING. Other
                                    // rows are set to STOPPED.
                                    if (!is_same_playlist || !is_current) {
                                        this. host.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's row gets its state from the service: STREAMING
                            // or PLAYING while playing, PAUSED while paused.
                            if (is_same_playlist && is_current) {
                                if (this. host.audioService.isPlaying()) {
                                    if (this. host.audioService.isStreaming()) {
                                        this. host.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        this. host.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (this. host.audioService.isPaused()) {
                                    this. host.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                /*
                * no audio service is bound
                */
                else
                {
                    // Without a service, only file existence is checked. Play states are left as
                    // they are.
                    int track_count = this.host.playlist.size();
                    // The same file checks as above run, but without a service no row is treated
                    // as current.
                    for (int i = 0; i < track_count; i++)
                    {
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem item = this. host.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        if (!this. host.audioCacheService.isTracked(uri))
                            continue;
                        CacheItem cacheItem = this. host.audioCacheService.getCacheItem(uri);
                        if (cacheItem.downloaded) {
                            boolean reset_downloaded = true;
                            if ((this. host.audioCacheService != null
                                    && cacheItem.fileName != null && cacheItem.fileName.length() > 0)) {
                                String path = this. host.audioCacheService.getCachedPath(cacheItem.fileName);
                                File file = new File(path);
                                reset_downloaded = !file.exists();
                            }
                            if (reset_downloaded) {
                                this. host.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean set_downloaded = false;
                            if ((this. host.audioCacheService != null
                                    && cacheItem.fileName != null && cacheItem.fileName.length() > 0)) {
                                String path = this. host.audioCacheService.getCachedPath(cacheItem.fileName);
                                File file = new File(path);
                                set_downloaded = file.exists();
                            }
                            if (set_downloaded) {
                                this. host.audioCacheService.setDownloaded(uri, true);
                            } else {
                                this. host.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            } else if (this.host.playlist != null) {
                AudioCacheService service = this.host.audioCacheService;
            }
            // The Boolean result is unboxed in onPostExecute to decide whether the list is
            // redrawn.
            return new Boolean(changed);
        }

        /*
        * refresh the list when any cache state changed
        */
        @Override
        protected final void onPostExecute(Object result)
        {
            // The list is redrawn only for a pass that changed something and was not cancelled.
            boolean changed = (Boolean)result;
            if (!this.isCancelled()) {
                if (changed) {
                    if (this. host.recyclerView != null) {
                        RecyclerView.Adapter adapter_base = this. host.recyclerView.getAdapter();
                        if (adapter_base != null) {
                            adapter_base.notifyDataSetChanged();
                        }
                    }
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

    /**
     * Handles playback broadcasts from the service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String error_message;
            String now_playing_text;
            String event_action = intent.getAction();
            // Broadcasts are ignored while the service holds another playlist, so this screen
            // never shows another playlist's state.
            if (!Radio136583.this.isPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED".equals(event_action)) {
                String state_name = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.STATE");
                intent.getIntExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws on a null or unknown state name, so STATE must hold a
                // PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state_name)) {
                    case Stopped:
                        if (Radio136583.this.seekBar == null) {
                            Radio136583.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (Radio136583.this.seekBar != null) {
                            Radio136583.this.seekBar.setProgress(0);
                        }
                        // Stopped resets both the seek bar and the label to zero before the
                        // buttons swap back to play.
                        Radio136583.this.setTimeText("0:00");
                        Radio136583.this.updatePlayPauseButtons(false);
                        if (Radio136583.this.blinkTimer != null && Radio136583.this.currentTimeView != null) {
                            // Stopped, Playing and Preparing start the blink timer and first make
                            // the label visible; only Paused stops it.
                            Radio136583.this.blinkTimer.start();
                            Radio136583.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // When playback stops, a real track title is cleared. The no_track
                        // placeholder is left in place.
                        boolean has_real_track = false;
                        if (Radio136583.this.statusText != null) {
                            has_real_track = !Radio136583.this.statusText.equals(Radio136583.this.getString(R.string.no_track));
                        }
                        if (has_real_track) {
                            Radio136583.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlayerUi also restarts the one-second progress ticks when the
                        // service is playing.
                        Radio136583.this.refreshPlayerUi();
                        Radio136583.this.updatePlayPauseButtons(true);
                        if (Radio136583.this.blinkTimer != null && Radio136583.this.currentTimeView != null) {
                            Radio136583.this.blinkTimer.start();
                            Radio136583.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        Radio136583.this.updatePlayPauseButtons(false);
                        if (Radio136583.this.blinkTimer != null) {
                            Radio136583.this.blinkTimer.stop();
                        }
                        break;
                    case Preparing:
                        if (Radio136583.this.audioService != null) {
                            // Preparing shows the service's now-playing text right away, before
                            // the first position arrives.
                            Radio136583.this.setTrackTitle(Radio136583.this.audioService .getNowPlayingText());
                        }
                        Radio136583.this.updatePlayPauseButtons(true);
                        if (Radio136583.this.blinkTimer != null && Radio136583.this.currentTimeView != null) {
                            Radio136583.this.blinkTimer.start();
                            Radio136583.this.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (Radio136583.this.seekBar != null) {
                            Radio136583.this.seekBar.setProgress(0);
                        }
                        Radio136583.this.setTimeText("0:00");
                        break;
                }
                // Every state change redraws the list so the row icons follow the service.
                RecyclerView.Adapter adapter_base = Radio136583.this.recyclerView.getAdapter();
                if (adapter_base != null)
                {
                    adapter_base.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED".equals(event_action)) {
                if (Radio136583.this.seekBar != null) {
                    // A missing position counts as 0, and the label then shows the formatted value
                    // of 0.
                    int pos = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
                    Radio136583.this.seekBar.setProgress(pos);
                    Radio136583.this.setTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
                    Radio136583.this.setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(event_action)) {
                now_playing_text = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder. While stopped with a real title
                // showing, the text is blanked instead.
                if (now_playing_text != null && now_playing_text.length() != 0)
                {
                    if (Radio136583.this.audioService != null)
                    {
                        if (Radio136583.this.audioService.getState() == AudioService.PlaybackState.Stopped)
                        {
                            boolean has_title = false;
                            if (Radio136583.this.statusText != null) {
                                has_title = !Radio136583.this.statusText.equals(Radio136583.this.getString(R.string.no_track));
                            }
                            if (has_title) {
                                now_playing_text = "";
                            }
                        }
                    }
                } else {
                    now_playing_text = Radio136583.this.getString(R.string.no_track);
                }
                // The text goes through setTrackTitle, so statusText follows it and survives
                // rotation.
                Radio136583.this.setTrackTitle(now_playing_text);
            } else if ("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED".equals(event_action)) {
            } else if ("com.mivorio.dev288282.app408032.broadcast.ERROR".equals(event_action)) {
                error_message = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.ERROR_MESSAGE");
                if (error_message != null) {
                    // Errors replace the title line, and a null message leaves the current title
                    // in place.
                    Radio136583.this.setTrackTitle(error_message);
                }
            }
        }
    }

    /**
     * Handles the results of playlist load, expand and save.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev288282.app408032.Radio136583.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is worked out before this.playlist is replaced, so it compares against the
                // old playlist. A service with no playlist counts as playing this one.
                boolean playlistPlaying = false;
                if (Radio136583.this.audioService != null) {
                    if (Radio136583.this.audioService.getPlaylist() == null
                            || Radio136583.this.audioService.getPlaylist().matches(Radio136583.this.playlist)) {
                        playlistPlaying = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio136583.this.getPlaylistMode();
                // The manager returns the loaded list through the same static holder that
                // setCurrentPlaylist fills.
                Playlist list = Radio136583_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    Radio136583.this.playlist = list;
                    // Loaded playlists always get repeat OFF and the stored shuffle mode.
                    Radio136583.this.playlist.repeatMode = repeatMode;
                    Radio136583.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist moves the new list's cursor to the track the service is
                    // playing before the adapter sees it.
                    Radio136583.this.syncServicePlaylist(Radio136583.this.playlist);
                    Radio136583.this.updateList();
                    // After loading, the list is saved again through the manager.
                    Radio136583.this.savePlaylist();
                    if (playlistPlaying) {
                        Radio136583.this.audioService.setPlaylist(Radio136583.this.playlist);
                        Radio136583.this.audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    }
                    Radio136583.this.refreshPlayerUi();
                    // A paused service keeps the label steady, matching what onServiceConnected
                    // does on bind.
                    if (Radio136583.this.audioService != null && Radio136583.this.isPlaylistPlaying()
                            && Radio136583.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Radio136583.this.blinkTimer != null) {
                            Radio136583.this.blinkTimer.stop();
                        }
                    }
                }
            } else if ("com.mivorio.dev288282.app408032.Radio136583.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to a full expand.
                Radio136583.this.expandPlaylist();
            } else if ("com.mivorio.dev288282.app408032.Radio136583.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistPlaying = false;
                if (Radio136583.this.audioService != null) {
                    if (Radio136583.this.audioService.getPlaylist() == null
                            || Radio136583.this.audioService.getPlaylist().matches(Radio136583.this.playlist)) {
                        playlistPlaying = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio136583.this.getPlaylistMode();
                // The manager saved the expanded list already, so this branch does not call
                // savePlaylist.
                Playlist list = Radio136583_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    Radio136583.this.playlist = list;
                    Radio136583.this.playlist.repeatMode = repeatMode;
                    Radio136583.this.playlist.shuffleMode = shuffleMode;
                    Radio136583.this.syncServicePlaylist(Radio136583.this.playlist);
                    Radio136583.this.updateList();
                    if (playlistPlaying) {
                        Radio136583.this.audioService.setPlaylist(Radio136583.this.playlist);
                        Radio136583.this.audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    }
                }
                // The refresh indicator stops even when the expanded playlist is missing.
                Radio136583.this.stopRefreshAnimation();
            } else if ("com.mivorio.dev288282.app408032.Radio136583.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev288282.app408032.Radio136583.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatus = intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    // Only an expand error stops the refresh indicator. valueOf throws on a STATUS
                    // that is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Radio136583.this.stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String event_action = intent.getAction();
            if ("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET".equals(event_action)) {
            } else if ("com.mivorio.dev288282.app408032.SetRingtoneService.ERROR".equals(event_action)) {
            }
        }
    }

    /**
     * One checker shared by all instances of this screen.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    private static boolean initialized = true;

}
