/*
 * Runs a screen that lists radio stations and plays them through a bound AudioService. onCreate
 * either builds the playlist from four string-array resources or asks Radio136577_PlaylistManager
 * to load or expand it. The manager's local broadcasts then swap the result into `playlist`, hand
 * it to the service and rebind the list adapter. onStart binds the service and registers three
 * local receivers, and onStop undoes each of these steps. Track info is a two-step pair of managed
 * dialogs: dialog 3 starts a background lookup, and its result fills the trackInfo fields and
 * opens dialog 2. Ringtone requests carry `pendingRequestCode` and `pendingRingtoneType` across
 * the permission prompts.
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
 * Acts as the click listener for the play, pause, stop, previous, next, shuffle and repeat
 * controls. Row taps and row context menus from PlaylistAdapter come back through onItemClick and
 * onCreateTrackMenu.
 */
public class Radio136577 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackMenuListener {

    /**
     * A single static helper is shared by every instance and is consulted only by
     * isParentReachable.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

    private static boolean enabled = true;

    /**
     * The value -1 means no app index has been picked yet. onCreate replaces it with
     * AppNames.getDefaultId, and the share actions pass it to AppNames.getName for the fallback
     * text.
     */
    int themeIndex = -1;
    private int toolbarColor;

    /**
     * Holds the menu group (1 ringtone, 2 notification, 3 alarm) of a ringtone request that is
     * waiting on a permission. It also serves as the permission request code. -1 means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name, this holds the playlist index of the track chosen for the pending ringtone
     * request, as passed by onContextItemSelected. Every outcome of a permission prompt resets it
     * to -1 together with pendingRequestCode.
     */
    private int pendingRingtoneType = -1;

    /**
     * Re-read from PodcastPreferences in every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * A single Toast is kept so that showToast replaces the text of the message on screen instead
     * of queuing another one.
     */
    private Toast toast = null;

    /**
     * This colour is the starting value until applyThemeColor stores a themed one.
     * themeAccentColor is derived from it in the same method.
     */
    private int themeColor = -536870913;
    private int themeAccentColor = -536870913;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track-info dialog state so that a recreated activity can restore the dialog. The
     * scroll offset is read from the live view only while the dialog is showing. Otherwise the
     * field keeps its last value, but it is not written to the bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // A non-null item means a lookup was still running. onCreate treats its presence as a
        // pending lookup and then loads the playlist with a maximum age of 0.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // The offset is also copied into the field, which is the value that
                    // onPrepareDialog scrolls back to.
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY",trackInfoScrollY);
                }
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

        // Restored in onCreate and pushed straight back into the title view through setTrackTitle.
        outState.putString("StatusText",statusText);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio136577_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Delegates to the shared static helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this,"material");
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
     * The parent class names come from a string-array resource and not from code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources()
                .getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Feature switches of this generated activity.
    private static boolean isCacheEnabled() {
        return false;
    }

    private static boolean isTimeDisplayEnabled() {
        return true;
    }

    private static boolean isStatusTextEnabled() {
        return true;
    }

    private static boolean getNowPlayingSupport() {
        return false;
    }

    /**
     * Turns the result of a stream lookup into dialog text and opens dialog 2. It clears the task
     * and item references at once, because the lookup is finished. All view work is posted to
     * uiHandler, so it runs on the main thread even when the call comes from the lookup listener.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                public void run() {
                    // Closes the progress dialog before the info dialog opens, so both never show
                    // at once.
                    removeDialog(3);
                    // `StreamInfo.empty()` is compared by identity and serves as "no data".
                    // Passing it, as the known-bad-URL path does, shows only the station title and
                    // description.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String eol = System.getProperty("line.separator");
                        if (streamInfo.getSongTitle().length() > 0) {
                            // A song title goes under the station name after a blank line. For
                            // example, "Jazz Radio" and "Blue Train" give "Jazz Radio", an empty
                            // line, then "Blue Train".
                            trackInfoTitle = item.title +
                                    eol + eol + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds five lines: online or offline, current and unique listeners,
                        // peak, maximum and bitrate. Status 0 counts as offline and any other
                        // value counts as online.
                        trackInfoShoutcast =
                                getString(streamInfo.status != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline)
                                        + eol
                                        + getString(R.string.metadata_current_listeners,
                                        streamInfo.currentListeners, streamInfo.uniqueListeners)
                                        + eol
                                        + getString(R.string.metadata_peak_listeners,
                                        streamInfo.peakListeners)
                                        + eol
                                        + getString(R.string.metadata_max_listeners,
                                        streamInfo.maxListeners)
                                        + eol
                                        + getString(R.string.metadata_bitrate, streamInfo.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream lookups give no tag data, so these fields are blanked.
                    // onPrepareDialog then hides those rows instead of showing values left from an
                    // earlier track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Each new result starts at the top of the scroll view.
                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog(2), because onPrepareDialog fills the
                    // views only while it is true.
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadUrl(item.uri);

                }
            });
        }
    }

    /**
     * Returns false for a null URL and for the URL equal to lastBadUrl. In onPrepareDialog, a
     * false result skips the network lookup and shows the item with StreamInfo.empty() instead.
     */
    private boolean isNewBadUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * A file counts as cached only when the cache service is bound, the name is non-empty, and a
     * file exists at the path the service builds for that name. CacheSyncTask uses this to repair
     * download flags.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Writes the mode to the activity's list and to the service's list, which can be separate
     * objects. It stores the enum name under PLAYLIST_MODE and shows a toast only for non-empty
     * text. Menu items pass null and get no toast, while the shuffle indicator passes a message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist audioPlaylist;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        } else {
            audioPlaylist = null;
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is stored before the method returns.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }

    }


    /**
     * Same shape as setShuffleMode, but the service receives the mode through its setRepeatMode
     * method rather than through its playlist field. The mode is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }

    }

    /**
     * Creates the two managed dialogs. Id 2 is the track-info sheet and id 3 is the indeterminate
     * progress dialog shown during a lookup. A managed dialog is created once and then refilled by
     * onPrepareDialog each time it is shown. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in a field so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(Radio136577.this).setCancelable(true)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, 
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog, int whichButton) {
                                        // Both OK and cancel clear the flag, so a closed sheet is
                                        // not reopened when the activity is recreated.
                                        showingTrackInfo = false;
                                    }
                                }
                        ).setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        ).create();
            }
            case 3: {
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling while a lookup runs stops the task and drops the item. removeDialog
                // makes the next showDialog(3) build a fresh dialog, so its prepare step runs
                // again.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dlg;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs each time a managed dialog is about to show. For id 2 it copies the trackInfo fields
     * into the views. For id 3 it starts the lookup for trackInfoItem, so each showDialog(3)
     * starts a new lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id,dialog);

        switch (id) {
            case 2: {
                // Title falls back to a "no title" string. The five optional sections that follow
                // use one rule: a heading, a divider and a text view are shown together when the
                // value is non-empty, and are all hidden otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The scroll is posted so that it runs after the new text has been
                            // laid out. Scrolling at once would clamp to the old content height.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(
                                        new Runnable() {
                                            public void run() {
                                                scrollView.scrollTo(0,trackInfoScrollY);
                                            }
                                        }
                                );
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // The item is captured in a final local so that the callbacks below still know the
                // track after the field is cleared.
                final AudioItem item = trackInfoItem;
                if (item != null) {

                    // Live streams are looked up by URL with StreamInfoTask2. Other tracks have
                    // their tags read, through AssetInfoTask for items that are app assets and
                    // through StreamInfoTask for everything else.
                    if (item.type.isLiveStream()) {

                        if (isNewBadUrl(item.uri)) {
                            trackInfoItem = item;
                            StreamInfoTask2.LoadListener listener = new StreamInfoTask2.LoadListener() {
                                public void onPreExecute() {
                                }

                                // Clears the running task, posts the progress dialog's removal,
                                // then hands off to showTrackInfo. Both posts go to the same
                                // handler and run in that order.
                                public void onLoaded(StreamInfo streamInfo) {
                                    trackInfoTask = null;
                                    if (uiHandler != null) {
                                        uiHandler.post(new Runnable() {
                                            public void run() {
                                                removeDialog(3);
                                            }
                                        });
                                    }
                                    showTrackInfo(item, streamInfo);
                                }
                            };

                            StreamInfoTask2 streamTask = new StreamInfoTask2(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            // A URL equal to lastBadUrl skips the network and shows the item
                            // without stream data.
                            showTrackInfo(item, StreamInfo.empty());
                        }

                    } else {

                        trackInfoItem = item;
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            public void onPreExecute() {
                            }

                            // Builds the title from the tag title with the playlist title in
                            // parentheses after a blank line. For example, tag "Blue Train" and
                            // item "Jazz Radio" give "Blue Train", an empty line, then "(Jazz
                            // Radio)". An empty tag title uses the item title alone.
                            public void onTrackInfo(TrackInfo fileInfo) {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                final TrackInfo info = fileInfo;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                            if (info != null) {
                                                String eol = System.getProperty("line.separator");
                                                String title;
                                                if (info.title.length() > 0) {
                                                    title = info.title;
                                                    title += eol + eol + "(" + item.title + ")";
                                                } else {
                                                    title = item.title;
                                                }
                                                trackInfoTitle = title;
                                                // The tags carry no comment, so a held description
                                                // stays as it is and a missing one becomes empty.
                                                if (trackInfoDescription == null ||
                                                        trackInfoDescription.length() == 0) {
                                                    trackInfoDescription = "";
                                                }
                                                // Null tag fields become empty strings so that the
                                                // matching rows are hidden rather than showing
                                                // "null".
                                                trackInfoArtist = info.artist;
                                                if (trackInfoArtist == null) {
                                                    trackInfoArtist = "";
                                                }
                                                trackInfoAlbum = info.album;
                                                if (trackInfoAlbum == null) {
                                                    trackInfoAlbum = "";
                                                }
                                                trackInfoYear = info.year;
                                                if (trackInfoYear == null) {
                                                    trackInfoYear = "";
                                                }
                                                // A file whose tags could not be read gives null
                                                // and only closes the progress dialog.
                                                if (info != null) {
                                                    showingTrackInfo = true;
                                                    showDialog(2);
                                                } else {
                                                    trackInfoDescription = null;
                                                    if (trackInfoDescription == null) {
                                                        trackInfoDescription = "!";
                                                    }
                                                    Toast toast =
                                                            Toast.makeText(
                                                                    Radio136577.this,
                                                                    trackInfoDescription,
                                                                    Toast.LENGTH_LONG
                                                            );
                                                    if (toast != null) {
                                                        toast.show();
                                                    }
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        };
                        // Asset paths are relative to the playlist's folder when it has one. For
                        // example, folder "radio" and uri "intro.mp3" open "radio/intro.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ex) {
                                // A missing asset makes openFd throw. The lookup state is then
                                // cleared and the URI is shown as a toast in place of the info
                                // sheet.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                            Toast toast =
                                                    Toast.makeText(
                                                            Radio136577.this,
                                                            item.uri,
                                                            Toast.LENGTH_LONG
                                                    );
                                            if (toast != null) {
                                                toast.show();
                                            }
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask fileTask = new StreamInfoTask(listener);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                                Toast toast =
                                        Toast.makeText(Radio136577.this,
                                                R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                if (toast != null) {
                                    toast.show();
                                }
                            }
                        });
                    }
                }
                break;
            }
        }

    }

    /**
     * Keeps the share item as an always-visible action when sharing is enabled, and removes it
     * otherwise. The refresh item is kept only when the playlist can be expanded. A spinner that
     * was requested before the menu existed, recorded in startProgressWhenReady, is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Ends through a three-argument overload of the superclass, passing the inflater and true.
        return super.onCreateOptionsMenu(inflater,menu,true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat items are marked handled only when a playlist exists. Shuffle items leave bHandled
     * false, so those selections are also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        boolean bHandled = false;

        switch (item.getItemId()) {

            case R.id.repeat_mode_off:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    bHandled = true;
                }
                break;

            case R.id.repeat_mode_all:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    bHandled = true;
                }
                break;

            case R.id.repeat_mode_single:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    bHandled = true;
                }
                break;

            case R.id.shuffle_mode_off:

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // The text comes from the service's now-playing text when it has a track, skipping the
            // "no track" placeholder, and the URI is appended for remote items. Without a track it
            // comes from the current playlist item. If both give nothing, it becomes "listening
            // to" plus the app name.
            case R.id.share:

                {
                    String text = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0 &&
                                !title.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, title);
                        }
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null && audioItem.isRemote()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += audioItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = getNowPlayingText(playlist.getCurrentItem());
                    }

                    if (text.length() == 0) {
                        text = getString(R.string.listening_to, AppNames.getName(this,themeIndex));
                    }

                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(sendIntent);

                    bHandled = true;

                }
                break;

            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                bHandled = true;
                break;

            // Stop is sent as a service intent addressed to the running service's class, not
            // through a direct call.
            case R.id.stop:

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Radio136577.this, audioService.getClass());
                    startService(intent);
                }
                bHandled = true;
                break;

            // Saves the scroll position and asks the playlist manager to expand the playlist
            // again, which also starts the refresh spinner. The new list arrives later as a
            // PLAYLIST_EXPANDED broadcast.
            case R.id.refresh:

                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio136577");

                bHandled = true;
                break;

        }
        
        if (!bHandled) {
            boolean handled = super.onOptionsItemSelected(item);
            if (handled) {
                return true;
            }
            return false;
        } else {
            return true;
        }
        
    }

    /**
     * Created while the activity object is constructed on the main thread, so runnables posted
     * here run on the main thread.
     */
    private final Handler uiHandler = new Handler();

    private AudioService audioService;

    /**
     * On connection, takes the service from the binder's serviceRef and refreshes the controls. It
     * resumes the blinking time if this playlist is paused. It then reconciles the two playlists
     * and finally runs any auto-play that was queued before the service was available.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            isTimeDisplayEnabled();
            refreshPlaybackUi();
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {

                    if (blinkController != null) {
                        blinkController.start();
                    }
                }

            }
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // When the service already holds a matching, non-empty list, the activity adopts
                // the service's object so that the current index and state carry over. When the
                // service holds no list or an empty one, it is given the activity's list.
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.matches(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        audioService.setAutoStart(getNowPlayingSupport());
                        getNowPlayingSupport();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    audioService.setAutoStart(getNowPlayingSupport());
                }
                getNowPlayingSupport();
                // autoPlayTrack from the launch intent takes priority over autoPlayFirst. Both are
                // reset after one use, so a reconnect does not replay.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        // Only the bound flag is cleared. The audioService reference stays set until onDestroy.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

    };

    /**
     * On connection to the cache service, switchFile is called before loadFile so the service
     * reads this screen's cache data. Disconnecting drops the cache loader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadFile("Radio136577_cache.dat");
            getNowPlayingSupport();
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
            getNowPlayingSupport();
        }

    };

    /**
     * serviceBound becomes true only after onServiceConnected. serviceBindRequested blocks a
     * second bindService call in the gap before that. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * These flags decide which context-menu entries onCreateTrackMenu adds. With the values shown,
     * only share is added.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheLoader cacheLoader;

    /**
     * True while dialog 2 should be visible. It is saved and restored, and gates the view filling
     * in onPrepareDialog.
     */
    boolean showingTrackInfo;

    private View trackInfoView;

    /**
     * These hold the text of the info sheet. showTrackInfo or the tag callback in onPrepareDialog
     * set them, and they survive recreation through the saved-state bundle.
     */
    String trackInfoTitle;
    String trackInfoDescription;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    /**
     * The track whose info is being fetched. It is non-null only between the request and the
     * result or cancellation.
     */
    AudioItem trackInfoItem;

    int trackInfoScrollY;

    /**
     * The running lookup, kept so that cancelling the progress dialog or onDestroy can stop it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * The stream URL checked by isNewBadUrl. It is saved and restored under the "LastBad7Html"
     * key.
     */
    volatile String lastBadUrl;

    /**
     * True when the resource arrays describe entries the playlist manager has to expand. It
     * decides whether the playlist is loaded, saved and re-expanded in onCreate, onStop and
     * onRestart.
     */
    private boolean playlistExpandable;

    private boolean autoPlayFirst;
    /**
     * These three fields hand the refresh spinner across menu creation. updateRefreshItem can run
     * before the menu exists, so it sets startProgressWhenReady, and onCreateOptionsMenu applies
     * it once refreshMenuItem is found.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * The last text written to the track title, kept even when the view is missing. The Stopped
     * and now-playing handlers compare it against the "no track" string.
     */
    private String statusText;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    private LocalBroadcastManager broadcastManager;

    /**
     * Cancelled and dropped in onStop so that it does not run against a stopped screen.
     */
    private Radio136577.CacheSyncTask cacheSyncTask;

    private boolean blinkVisible = false;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Each tick shows or hides the time according to blinkVisible, then flips the flag, so the
     * paused time alternates between visible and hidden. The Paused state starts it. Stopped,
     * Playing and Preparing stop it and force the view visible.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkVisible ?
                                View.VISIBLE : View.INVISIBLE
                );
                blinkVisible = !blinkVisible;
            }
        }
    });


    /**
     * Refreshes the position once. -1 means the service has no position and shows "0:00". It
     * reposts itself after 1000 ms only while the service is playing, so the loop ends by itself
     * when playback stops. It posts through the seek bar when there is one and through the time
     * view otherwise.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int time = audioService.getPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTimeText(TimeFormatter.format(time));
                    } else {
                        seekBar.setProgress(time);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    isTimeDisplayEnabled();
                    int time = audioService.getPosition();
                    if (time != -1) {
                        setCurrentTimeText(TimeFormatter.format(time));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }

                }

            }
        }
    };

    /**
     * Matches the playlists with matches() rather than by identity, so a reloaded copy of the same
     * list still counts. This gates the service receiver and most controls.
     */
    private boolean isPlayingPlaylist() {
        if (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shows pause and hides play only when the argument is true and the service is playing this
     * activity's list. Any other case shows play. Callers pass whether playback is running, for
     * example false from the Paused state, which brings back the play button.
     */
    private void updatePlayButtons(boolean fromProgressUpdate) {

        boolean isPlaying = fromProgressUpdate && isPlayingPlaylist();

        if (playButton == null) {
            playButton =
                    (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton =
                    (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Records the text in statusText before touching the view, so the value survives into the
     * saved state even when no view is found.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView =
                    (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setCurrentTimeText(String time) {

        if (currentTimeView == null) {
            currentTimeView =
                    (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Request 50 comes back from the system's write-settings screen. If the permission is now held
     * and a ringtone request is pending, the request resumes; otherwise the pending pair is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {

        if (v == null) {
            return;
        }

        int id = v.getId();

        // Play hands the current playlist to the service and sends the play action with the
        // playlist's current index, or 0 when there is no list.
        if (id == R.id.play) {

            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.playerType = AudioService.PLAYER_TYPE_STREAM;

                Intent intent = new Intent(
                        audioService.getPlayAction(), null,
                        this, audioService.getClass()
                );
                intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio136577");

            }

        } else if (id == R.id.pause) {

            if (audioService != null) {

                Intent intent = new Intent(
                        audioService.getPauseAction(), null,
                        this, audioService.getClass()
                );
                startService(intent);

            }

        } else if (id == R.id.stop) {

            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(), null,
                        this, audioService.getClass()
                );
                startService(intent);
            }

        } else if (id == R.id.prev) {

            // When the service plays this list, previous and next are delegated to it. Otherwise
            // only the local selection moves and the list is redrawn, without starting playback.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(
                        audioService.getPreviousAction(),
                        null, this, audioService.getClass()
                );
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.next) {

            if (isPlayingPlaylist()) {
                Intent intent = new Intent(
                        audioService.getNextAction(),
                        null, this, audioService.getClass()
                );
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.indicator_shuffle) {

            // Toggles between SEQUENTIAL and SHUFFLE. resolvePlaylistMode reads the mode from the
            // activity list first, then from the service, and falls back to SEQUENTIAL.
            if (resolvePlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step. A
            // missing playlist or a null mode counts as OFF, so the first tap turns on
            // single-track repeat.
            switch (playlist != null && playlist.repeatMode != null ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }

        }
    }

    /**
     * A negative index, such as a row with no adapter position, is ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index <  0) return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio136577");
    }

    /**
     * Adds entries only for a valid index. Track info is offered only when the item exists. The
     * ringtone entry also needs a phone radio, and the other entries follow the feature flags.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * An item id of -1 marks a menu item not built by onCreateTrackMenu, so it goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // The group id selects the action and the item id carries the playlist index, as set in
        // onCreateTrackMenu. Groups 1 to 3 double as the ringtone request codes.
        switch (groupId) {
            // Groups 1 to 3 first need the system write-settings permission. When it is missing,
            // an explanation dialog leads to the system screen, and onActivityResult resumes the
            // request.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemIndex);
                    } else {
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemIndex);
                    } else {
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemIndex);
                    } else {
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                }
                break;
            // Storing the item before showDialog(3) matters, because onPrepareDialog for id 3
            // reads trackInfoItem to start the lookup.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {

                    Intent sendIntent = null;

                    // The share text comes from getNowPlayingText for the chosen row. A missing
                    // row or a missing playlist shows an error toast instead of opening the share
                    // sheet.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String text = getNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppNames.getName(this, themeIndex));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }

                }
                break;
            // Downloads the track and plays it when done. A play intent for AudioService carries
            // the index, playlist id, manager prefix, title and a PendingIntent that reloads the
            // saved JSON playlist. It is wrapped with a fresh IdGenerator request code so that
            // earlier PendingIntents are not reused.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev288282.app408032.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio136577_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev288282.app408032.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio136577_PlaylistManager.createLoadIntent(this,
                                "Radio136577_playlist.json");
                        playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pending = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pending == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound, the download is queued directly. Otherwise
                        // the service is started with a DOWNLOAD intent that carries the same URI,
                        // autoplay flag and PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri, false, true, pending);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY_INTENT", pending);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio136577");
                    }
                }
                break;
            // Same as group 11 but without autoplay: only the download is requested.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service. With none bound, the selection does nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio136577");
                break;
            // Pause and stop (groups 16 and 17) act only on the track that is current in the list
            // the service is playing. Auto-start is switched off first.
            case 16:
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(
                                audioService.getPauseAction(), null,
                                this, audioService.getClass()
                        );
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(
                                audioService.getStopAction(), null,
                                this, audioService.getClass()
                        );
                        startService(intent);
                    }
                }
                break;
            // Stops playback when the row is the current track of the service's list, and resets
            // the row's cache progress to 0 when the cache service is bound. The list is redrawn
            // only if either step ran.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean bHandled = false;
                    boolean isCurrentList =
                            (playlist.matches(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(itemIndex) ? true : false);
                    if (isCurrentList) {
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        bHandled = true;
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress2(
                                playlist.getUri(itemIndex), 0);
                        bHandled = true;
                    }
                    if (bHandled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy directly through the bound cache service, or through a
            // DELETE intent when it is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;

    }
    
    /**
     * Records the pending pair first so that the permission callbacks can resume the request.
     * Without WRITE_EXTERNAL_STORAGE, it either shows its own rationale dialog or asks directly,
     * using the group number as the request code. With the permission held, it maps group 1, 2 or
     * 3 to the matching RingtoneManager type and clears the pending pair.
     */
    private void setRingtoneWithPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String description = getString(R.string.file_save_permission_request);
                showPermissionDialog(description,
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio136577.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Requires mounted external storage, a playlist, a valid index and a non-live item. A ringtone
     * also needs a phone radio. Only then is SetRingtoneService started with the item, the
     * playlist folder and the RingtoneManager type. Each failed check shows its own toast.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG
                        ).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG
                        ).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Explains the request in a dialog. OK opens the system write-settings screen for this package
     * with request code 50. Cancel, dismissal or any other button clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = index;
        String description = getString(R.string.write_settings_permission_request);
        showPermissionDialog(description,
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev288282.app408032"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Codes 1 to 3 are the group numbers used as request codes in setRingtoneWithPermission. An
     * empty result array, for example from an interrupted request, counts as a denial. The pending
     * pair is cleared for every code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Creates the shared Toast lazily with empty text, then sets and shows the real message. A
     * null or empty message shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio136577.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Formats a track as the title followed by the non-empty album, artist and year in
     * parentheses, separated by commas. For example, "Blue Train", "Live", "" and "1957" give
     * "Blue Train (Live, 1957)". Remote items also get the URI after a space. An untitled item
     * falls back to its URI. The result is always passed through the listening_to format string.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String text = "";
        String value;
        boolean albumPresent;
        boolean artistPresent;
        boolean yearPresent;
        String album;
        String artist;
        String year;
        if (audioItem != null) {
            value = audioItem.title;
            if (value != null && value.length() > 0) {
                album = audioItem.album;
                artist = audioItem.artist;
                year = audioItem.year;
                albumPresent = (album != null && album.length() > 0);
                artistPresent = (artist != null && artist.length() > 0);
                yearPresent = (year != null && year.length() > 0);
                if (albumPresent || artistPresent || yearPresent) {
                    text = value + " (";
                    if (albumPresent) {
                        text += album;
                        if (artistPresent) {
                            text += ", " + artist;
                        }
                        if (yearPresent) {
                            text += ", " + year;
                        }
                    } else {
                        if (artistPresent) {
                            text += artist;
                            if (yearPresent) {
                                text += ", " + year;
                            }
                        } else if (yearPresent) {
                            text += year;
                        }
                    }
                    text += ")";
                } else {
                    text = value;
                }
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else if ((value = audioItem.uri) != null && value.length() > 0) {
                text = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Uses the first fully visible row, or 0 when no row is fully visible, for example with an
     * empty list. It also stores the playlist's playback state and current track in the
     * activity-private preferences that refreshAdapter later reads.
     */
    private void saveListPosition() {
        if (layoutManager != null) {

            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }

        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The track index from the launch intent's "AutoPlayTrack" extra, or -1 for none. It is
     * consumed by whichever of onServiceConnected or refreshAdapter first has both a playlist and
     * the service.
     */
    private int autoPlayTrack = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio136577_activity_title);

        // The controls are inflated from radio_controls into the stub, and the stub is hidden if
        // inflation returns null.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton =
                    (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton =
                    (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton =
                    (ImageButton) findViewById(R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain the recycler view; later code calls it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppNames.getDefaultId(this);
        }

        boolean gettingTrackInfo;

        // A restored activity counts as getting track info when the sheet was showing or a lookup
        // item was saved. This decides the maximum age used for the playlist load below.
        if (savedInstanceState != null) {

            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        // Auto-play is read only on a fresh launch, so recreating the activity does not restart a
        // track.
        Intent intent = this.getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack",-1);
            if (intent.getBooleanExtra("fromNotification",false)) {
            }
        }

        autoPlayFirst = false;
        // When the manager is not already loading, an expandable playlist is loaded from its saved
        // JSON with a maximum age of 24 × 60 × 60 × 1000 = 86,400,000 ms, or 0 while track info is
        // being restored. A fixed playlist is built directly from the four resource arrays and
        // shown at once.
        if (!Radio136577_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio136577_track_types,
                    R.array.Radio136577_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylistService(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio136577/radio_playlist_408032_288282_136577";
                Playlist.PlaylistExpander loaded = expander.withResources(this,
                        R.array.Radio136577_track_files,
                        R.array.Radio136577_track_titles,
                        R.array.Radio136577_track_descriptions,
                        R.array.Radio136577_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = resolvePlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshAdapter();
            }
        } else {
            // A load is already running, for example across recreation, so no new request is sent.
            // The result arrives through the PLAYLIST_LOADED broadcast registered in onStart, and
            // the spinner is resumed if the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio136577_track_types,
                        R.array.Radio136577_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio136577_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this,linearLayout);

        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 asks applyThemeColor to derive the colour from the toolbar theme.
        applyThemeColor(-1);
    }

    private int displayRotation = -1;

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The list position is saved on every pause so that refreshAdapter can scroll back to it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * -1 means the colour is taken from the toolbar theme's text colour; if there is no toolbar
     * theme, the previous field value stays. The parameter shadows the field, so assignments go
     * through this.themeColor. The accent starts equal to it and is replaced by the theme's accent
     * when the theme exists. Play, pause and stop are tinted, and the title and time text are
     * coloured.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int toolbarThemeId =
                    ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                themeColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this,toolbarThemeId));
                this.themeColor = themeColor;
            }
        } else {
            this.themeColor = themeColor;
        }
        themeAccentColor = this.themeColor;
        int toolbarThemeId =
                ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            themeAccentColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(this,toolbarThemeId),this.themeColor);
        }
        ImageView control = (ImageView) findViewById(R.id.play);
        if (control != null) {
            control.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        control = (ImageView) findViewById(R.id.pause);
        if (control != null) {
            control.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.themeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.themeColor);
        }
        control = (ImageView) findViewById(R.id.stop);
        if (control != null) {
            control.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A primary colour of -1 means no toolbar colour, so the controls bar keeps its background.
     * The text colour is applied in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int themeColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout control =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (control != null) {
                control.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(themeColor);
    }

    /**
     * Acts only while the service plays this activity's list. The title is pulled from the service
     * only when the view is not cached yet, which happens after onStop or playTrack clears it. The
     * progress loop is removed before it is reposted, so two loops never run at once.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int time = audioService.getPosition();
                setCurrentTimeText(time != -1 ? TimeFormatter.format(time) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());

        }
    }

    /**
     * Moves the local selection first so the list can highlight the row. Playback starts only when
     * the adapter has an item at that index and the service is bound. Clearing trackTitleView
     * makes the next refresh reload the title. Without a bound connection, the same intent is
     * bound and onServiceConnected refreshes the controls later.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
            audioService.setAutoStart(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass()
            );
            intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Only expandable playlists are refreshed here. An EXPANDED status asks for a new expansion,
     * SAVED reloads the file with a one-day maximum age, and any other status leaves the playlist
     * as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status =
                    Radio136577_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000;
                loadPlaylistService(maxAge);
            }
        }
    }

    /**
     * Binds the audio service at most once per start cycle. Each local receiver is registered only
     * when its field is null, so a repeated onStart never registers one twice. onStop unregisters
     * each receiver and nulls its field.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev288282.app408032.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);
            bindService(intent,
                    audioConnection,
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
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver,filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev288282.app408032.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver,filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev288282.app408032.Radio136577.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio136577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio136577.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio136577.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev288282.app408032.Radio136577.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver,filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving. It cancels the cache
     * sync, unbinds the service, unregisters the receivers and stops the progress loop. The cached
     * title and seek-bar views are dropped so that the next start looks them up again, and the
     * refresh spinner is collapsed.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable &&
                !Radio136577_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        trackTitleView = null;
        seekBar = null;

        stopProgressSpinner();

    }

    /**
     * Cancels a running lookup so that its listener does not post dialog work to a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        if (blinkController != null) {
            blinkController.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * A named preferences file, separate from the activity-private preferences used by
     * saveListPosition, holds the shuffle and repeat modes.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences( "com.mivorio.dev288282.app408032.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * `mode` starts as null, so the branch always runs. The activity playlist wins, then the
     * service's mode, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode resolvePlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Returns false only for PHONE_TYPE_NONE, such as a Wi-Fi-only tablet. A missing telephony
     * manager counts as having a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Before API 23, write-settings access comes with installation, so only newer systems are
     * asked.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Any type other than ringtone, notification or alarm throws. Callers pass only these three.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * One click listener serves both buttons and tells them apart by the button constant.
     * Dismissing the dialog goes to the separate cancel listener.
     */
    private void showPermissionDialog(String description,
                                      DialogInterface.OnClickListener buttonClickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(description).setPositiveButton(android.R.string.ok, buttonClickListener).setNegativeButton(android.R.string.cancel, buttonClickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * With the menu item present, the action view is expanded at once. Otherwise the request is
     * stored for onCreateOptionsMenu.
     */
    private void updateRefreshItem() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    
    private void stopProgressSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Builds an empty playlist template with the path, shuffle mode, OFF repeat and owner class,
     * and stores it through setCurrentPlaylist before starting the service. The intent carries the
     * four resource-array ids, the JSON file name and a save-after-expanding flag, and the refresh
     * spinner starts.
     */
    private void expandPlaylist() {

        Intent intent = new Intent(
                "com.mivorio.dev288282.app408032.Radio136577.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio136577_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio136577/radio_playlist_408032_288282_136577";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = resolvePlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio136577_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID",R.array.Radio136577_track_files);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID",R.array.Radio136577_track_titles);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID",R.array.Radio136577_track_descriptions);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID",R.array.Radio136577_track_types);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio136577_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING",true);

        startService(intent);

        updateRefreshItem();

    }
    
    /**
     * The playlist is handed over through the manager's static setCurrentPlaylist. The intent
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev288282.app408032.Radio136577.PlaylistManager.action.SAVE", null,
                Radio136577.this, Radio136577_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio136577_playlist.json");
        Radio136577_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * The maximum age in milliseconds travels with the load request. The result comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistService(long maxAge) {
        Intent intent = new Intent(
                "com.mivorio.dev288282.app408032.Radio136577.PlaylistManager.action.LOAD", null,
                Radio136577.this, Radio136577_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio136577_playlist.json");
        intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    
    /**
     * Creates the adapter on the first call and only swaps its playlist afterwards. It then
     * scrolls to the saved row, defaulting to 0. Queued auto-play runs only while the service is
     * stopped, or paused on another list, so a track already playing here is not interrupted.
     */
    private void refreshAdapter() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(this,this,this,
                            playlist, R.layout.audio_list_row_radio136577);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex",0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Auto-play a track when the activity is opened
                boolean playingCurrentList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingCurrentList) ) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                // Auto-play the first item in the list when the activity is opened
                boolean playingCurrentList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingCurrentList) ) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    // Hands the freshly loaded playlist to the audio service, keeping the current track if it is the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A service with no list simply receives the new one. For a different but matching list
        // object, the current track is found again: the service's index is kept when the item
        // there is the service's current item, otherwise the item is searched for, then its URI. A
        // non-matching list returns without handing anything over.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                if (audioPlaylist != newPlaylist) {
                    if (!audioPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int trackIndex = audioPlaylist.getCurrentIndex();
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(
                                    audioPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index that cannot be found (-1) leaves the new list's selection
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
        }
    }
    
    /**
     * Applies the playlist manager's results. A loaded or expanded list replaces `playlist` with
     * OFF repeat and the shuffle mode of the old list, is synced to the service and shown in the
     * list. A loaded list is also saved again. NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev288282.app408032.Radio136577.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced, so it reflects whether the service played
                // the old list or had none.
                boolean playingCurrentList =
                        audioService != null ?
                                audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist) : false;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Resolved before the swap, so the shuffle mode carries over from the previous
                // list.
                Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();
                Playlist newPlaylist = Radio136577_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();
                    if (playingCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    }
                    isCacheEnabled();
                    isTimeDisplayEnabled();
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {

                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                    getNowPlayingSupport();
                }
            } else if ("com.mivorio.dev288282.app408032.Radio136577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev288282.app408032.Radio136577.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingCurrentList =
                        audioService != null ?
                                audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist) : false;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();
                Playlist newPlaylist = Radio136577_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (playingCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                    }
                    getNowPlayingSupport();
                }
                stopProgressSpinner();
            } else if ("com.mivorio.dev288282.app408032.Radio136577.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev288282.app408032.Radio136577.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText =
                        intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws for a name that is not a PlaylistStatus constant. Only an
                    // expansion error stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopProgressSpinner();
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
     * Ignores every service broadcast while the service plays another list. STATE_CHANGED drives
     * the seek bar, time, buttons, blinking and title, and then the list is redrawn so the row
     * state follows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED".equals(action)) {
                String stateAsString =
                        intent.getStringExtra("com.mivorio.dev288282.app408032.extra.STATE");
                intent.getIntExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateAsString);
                switch (state) {
                    // On stop, the position resets and the title is blanked unless it already
                    // shows the "no track" text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar =
                                    (SeekBar) Radio136577.this.findViewById(
                                            R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinkController != null) {
                            if (currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        isCacheEnabled();
                        isTimeDisplayEnabled();
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        if (blinkController != null) {
                            if (currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Preparing shows the pause button and a zero time before any position
                    // arrives, and takes the title from the service.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinkController != null) {
                            if (currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                }
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION",0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    isTimeDisplayEnabled();
                    int position =
                            intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION",0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isStatusTextEnabled();
                String trackTitle =
                        intent.getStringExtra("com.mivorio.dev288282.app408032.extra.NOW_PLAYING_TEXT");
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                }
                setTrackTitle(trackTitle);
            } else if ("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev288282.app408032.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            getNowPlayingSupport();
        }
    }

    /**
     * Reconciles the cache service's records for each playlist entry with the files on disk and
     * the current playback. `owner` must be set before execute, because every step reads it. The
     * loops check isCancelled on each pass. The result tells onPostExecute whether anything
     * changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

        Radio136577 owner;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean bModified = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean networkAvailable = NetworkState.isConnected();
                boolean isWifiAvailable = NetworkState.isWifi();
                if (owner.audioService != null) {
                    boolean isPlayingPlaylist =
                            owner.playlist.matches(owner.audioService.getPlaylist());
                    AudioItem playingAudioItem =
                            isPlayingPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    for (int i = 0;
                         i < count && !isCancelled();
                         i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioItemCacheId = audioItem.uri;
                            // Only the item the service is currently playing from this list can
                            // count as played here. For any other list, the empty item is used, so
                            // nothing matches.
                            boolean justPlayedHere =
                                    audioItem.isSameAs(playingAudioItem);
                            if (owner.audioCacheService.isTracked(audioItemCacheId)) {
                                CacheItem cacheItem =
                                        owner.audioCacheService.getCacheItem(audioItemCacheId);
                                // A cached file counts as present only while the network is
                                // connected and the file exists. A downloaded flag without that
                                // loses the flag. A DOWNLOADED state without the flag regains it,
                                // or drops to NONE.
                                if (cacheItem.downloaded) { // need to check local cache
                                    if (!(networkAvailable &&
                                            owner.isCachedFileAvailable(cacheItem.fileName))) {
                                        owner.audioCacheService.setDownloaded(audioItemCacheId, false);
                                        bModified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // check to make sure file is available
                                    if (networkAvailable &&
                                            owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        owner.audioCacheService.setDownloaded(audioItemCacheId, true);
                                    } else {
                                        owner.audioCacheService.setStatus(audioItemCacheId, CacheItem.CacheState.NONE);
                                    }
                                    bModified = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // On Wi-Fi, queued entries that are downloadable and not live are
                                // requested again. PLAYING or STREAMING entries that are not the
                                // current track of this list are reset to STOPPED.
                                if (isWifiAvailable && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        // enqueue item into cache service
                                        owner.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isPlayingPlaylist || !justPlayedHere)) {
                                    owner.audioCacheService.setStatus(audioItemCacheId, CacheItem.CacheState.STOPPED);
                                    bModified = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while the service plays,
                            // and PAUSED while it is paused.
                            if (isPlayingPlaylist && justPlayedHere) {
                                // now we are at the current track
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(audioItemCacheId, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(audioItemCacheId, CacheItem.CacheState.PLAYING);
                                    }
                                    bModified = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(audioItemCacheId, CacheItem.CacheState.PAUSED);
                                    bModified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the download flags are repaired. `continue`
                    // skips entries that need no change, so bModified stays accurate.
                    int count = owner.playlist.size();
                    for (int i = 0;
                         i < count && !isCancelled();
                         i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioItemCacheId = audioItem.uri;
                            if (owner.audioCacheService.isTracked(audioItemCacheId)) {
                                CacheItem cacheItem =
                                        owner.audioCacheService.getCacheItem(audioItemCacheId);
                                if (cacheItem.downloaded) { // need to check local cache
                                    if (networkAvailable &&
                                            owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setDownloaded(audioItemCacheId, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    // check to make sure file is available
                                    if (networkAvailable &&
                                            owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        owner.audioCacheService.setDownloaded(audioItemCacheId, true);
                                    } else {
                                        owner.audioCacheService.setStatus(audioItemCacheId, CacheItem.CacheState.NONE);
                                    }
                                }
                                bModified = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService audioCacheService = owner.audioCacheService;
            }
            return bModified;
        }

        /**
         * The list is redrawn only when the task finished uncancelled and changed something.
         */
        @Override
        protected void onPostExecute(Boolean bModified) {
            if (!isCancelled() && bModified) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
