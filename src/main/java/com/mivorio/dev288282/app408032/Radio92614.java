/*
 * Shows a radio playlist in a RecyclerView and controls its playback through a bound AudioService,
 * with downloads handled by AudioCacheService and playlist loading, expanding and saving handed to
 * Radio92614_PlaylistManager. onCreate either builds the playlist from resource arrays or asks the
 * manager to load it. onStart binds the audio service and registers local broadcast receivers, and
 * onStop unregisters and unbinds them. The playlist, audioService and audioCacheService fields are
 * shared by the receivers, service connections, menus and click handlers, and most playback
 * commands go out as service intents. Context menu actions go through permission steps or a track
 * info dialog filled by background tasks.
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
 * Implements the adapter's row click and row menu listeners as well as the button click listener,
 * and setupPlaylistView passes this instance for three of the PlaylistAdapter constructor
 * arguments, so row taps, row context menus and control buttons all come back to methods of this
 * activity.
 */
public class Radio92614 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackMenuListener
{
   /**
    * Created in onCreate. savePlaybackState reads the first fully visible row from the layout
    * manager, and setupPlaylistView scrolls back to that row after the playlist is attached.
    */
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Holds the refresh item only while needRefreshAction kept it in the menu. It stays null before
    * the menu exists, and expandRefreshAction then defers the expansion by setting
    * startProgressWhenActionReady.
    */
   private MenuItem refreshMenuItem;

   /**
    * A value of -1 means not resolved yet. onCreate fills it from AppNames.getDefaultId, and the
    * share actions use it to name the app when no track text is available.
    */
   int appNameId = -1;
   
   /**
    * startProgressWhenActionReady remembers a request to show refresh progress made before the
    * menu item existed, and onCreateOptionsMenu acts on it. needRefreshAction decides whether the
    * refresh item stays in the menu. Both flags are saved and restored with the instance state.
    */
   private boolean startProgressWhenActionReady, needRefreshAction;
   
   /**
    * The pending action code (1 ringtone, 2 notification sound, 3 alarm sound, the same numbers as
    * the menu group ids) and the pending track index. They carry the ringtone request across the
    * confirm dialogs, the system settings screen and the runtime permission result. A value of -1
    * means nothing is pending.
    */
   private int pendingRequestCode = -1;
   private int pendingTrackIndex = -1;

   private static boolean enabledByDefault = true;
   /**
    * Shared by every instance because it is static. isParentReachable asks it whether the parent
    * activity can be reached.
    */
   private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

   /**
    * onStart replaces this default with the value stored by PodcastPreferences each time the
    * activity becomes visible.
    */
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * Created on the first showToast call and reused after that, so each new message replaces the
    * text of the same toast instead of creating another one.
    */
   private Toast toast = null;
   /**
    * applyThemeColor overwrites controlColor and secondaryColor. onToolbarSwatchReady sets
    * controlsBackgroundColor when the toolbar palette yields a color.
    */
   private int controlColor = -536870913, secondaryColor = -536870913,
               controlsBackgroundColor;
   
   private String statusText;    // last displayed playlist status/track title text
   /**
    * audioServiceBound is true from onServiceConnected until onServiceDisconnected or onStop.
    * audioServiceBinding marks a bind request that is still in flight, so that onStart does not
    * call bindService a second time. onStop resets both flags.
    */
   private boolean audioServiceBound = false, audioServiceBinding = false;

   /**
    * The list shown by the adapter. It can be replaced by the service's matching instance in
    * onServiceConnected, or by the manager's loaded or expanded list in PlaylistManagerReceiver.
    * Many actions check it for null because it does not exist until a load finishes.
    */
   private Playlist playlist;
   /**
    * Set in onServiceConnected and cleared in onDestroy. onServiceDisconnected leaves it set, so
    * code that uses it checks isPlaylistActive or null rather than audioServiceBound.
    */
   private AudioService audioService;
   /**
    * Set when cacheConnection connects. Context actions fall back to starting AudioCacheService
    * with an intent while this is null.
    */
   private AudioCacheService audioCacheService;
   private boolean audioCacheBound;

   /**
    * Looked up lazily with findViewById, so helpers such as updatePlayPauseButtons can fill these
    * fields if onCreate did not.
    */
   private ImageButton playButton, pauseButton, stopButton;
   /**
    * onStop sets this to null and resetProgress looks it up again. The progress code therefore
    * handles both a present and an absent seek bar.
    */
   private SeekBar seekBar;

   /**
    * These receivers are created and registered in onStart only while null, and onStop unregisters
    * them and sets them back to null, so each start registers exactly one of each.
    */
   private AudioServiceReceiver audioServiceReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private LocalBroadcastManager localBroadcastManager;
   
   /**
    * These flags decide which context menu entries onCreateTrackMenu adds and whether the toolbar
    * keeps the share action. onContextItemSelected checks them again before acting.
    */
   private boolean ringtoneEnabled = false, notificationSoundEnabled = false, alarmSoundEnabled = false,
                   shareTrackEnabled = true, shareActionEnabled = true;

   /**
    * The blinker flips this on each tick to alternate the visibility of the time view.
    */
   private boolean timeVisible = false;

   /**
    * Created on the thread that builds the activity. Track info callbacks post to it so that
    * dialog changes run there rather than on the task's thread.
    */
   private final Handler handler = new Handler();

   /**
    * onStop cancels this task and sets it to null, so a sync does not outlive the visible screen.
    */
   private CacheSyncTask cacheSyncTask;
   /**
    * onStop and playTrack set this to null. refreshPlaybackUi only sets the title while it is
    * null, so clearing it forces the title to be written again.
    */
   private TextView trackTitleView;
   private TextView timeCurrentView;

   // toggles the visibility of the current time while paused

   private BlinkTimer blinker = new BlinkTimer(new Runnable()
   {
      @Override
      public final void run()
      {
         // The time view is found lazily by setTimeText, so ticks that come before the lookup do
         // nothing.
         if (timeCurrentView != null)
         {
            if (timeVisible)
               timeCurrentView.setVisibility(View.VISIBLE);
            else
               timeCurrentView.setVisibility(View.INVISIBLE);

            // Flipping after applying the flag makes the view alternate between hidden and shown.
            // Starting from false, the first tick hides the time and the second shows it.
            timeVisible = ! timeVisible;
         }
      }
   });

   //<editor-fold desc="Track Info Dialog">
   //=====TRACK INFO DIALOG--BEGIN==========================================================================================

   private View trackInfoView;

   /**
    * Set to true just before showDialog(2), and set to false by the dialog's OK button or by
    * cancelling it. It is saved in the instance state so onSaveInstanceState knows whether to
    * capture the scroll offset.
    */
   boolean showingTrackInfo;              // true if the track info is showing

   /**
    * The scroll offset of the info dialog's scroll view. onSaveInstanceState captures it, and
    * onPrepareDialog reapplies it after layout. Each newly fetched track resets it to 0.
    */
   int trackInfoScrollY;
   /**
    * The dialog contents. They are filled by setTrackInfo or by the file tag callback.
    * onPrepareDialog hides any section whose string is null or empty.
    */
   String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
   /**
    * The item whose info is being fetched. The context menu sets it before showDialog(3), the
    * result or a cancel clears it, and it is parcelled into the saved state so a fetch can resume
    * after recreation.
    */
   AudioItem pendingTrackItem;
   /**
    * The running info fetch. The progress dialog's cancel listener and onDestroy cancel it.
    */
   TrackInfoTask trackInfoTask;
   /**
    * Compared by isNewBadHtml. A live stream whose uri equals this value skips the network fetch
    * in onPrepareDialog and shows empty stream info instead.
    */
   volatile String lastBad7Html;   // last URL that returned bad HTML
   /**
    * Decided from the track type and file resource arrays. It controls whether onStop saves the
    * playlist and whether onRestart reloads or expands it.
    */
   private boolean playlistIsExpandable;

   /**
    * playFirstTrack asks for track 0 to start once both playlist and service exist. autoPlayTrack
    * holds the "AutoPlayTrack" intent extra, with -1 meaning none. Whichever of setupPlaylistView
    * or onServiceConnected runs with both available uses the request once and clears it. rotation
    * stores the display rotation captured in onCreate.
    */
   private boolean playFirstTrack;
   private int rotation = -1, autoPlayTrack = -1;

   //=====TRACK INFO DIALOG--END============================================================================================
   //</editor-fold>

   private boolean configurationChanging;

   /**
    * Starts the tapped row and then logs a Play analytics event.
    */
   @Override
   public final void onItemClick(int position)
   {
      // A negative position, such as the -1 RecyclerView reports for a row without an adapter
      // position, is ignored.
      if (position < 0)
         return;

      playTrack(position);

      getEventName();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Radio", "Play", "Radio92614");
   }

   /**
    * Each entry carries the track position as its item id and the action as its group id, so
    * onContextItemSelected can recover both. With no playlist or an invalid position, the menu
    * stays empty.
    */
   @Override
   public final void onCreateTrackMenu(ContextMenu menu, int position)
   {
      if (playlist == null || ! playlist.isValidIndex(position))
         return;

      AudioItem item = playlist.getItem(position);

      // Track info is only offered when the row has an item. Otherwise the header falls back to a
      // generic title.
      if (item != null)
      {
         menu.setHeaderTitle(item.title);

         // get info

         menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
         menu.setHeaderTitle(R.string.audio_context_menu_title);

      // The ringtone entry needs both the feature flag and telephony. Notification and alarm
      // entries depend only on their flags.
      if (ringtoneEnabled && hasPhoneService())
         menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

      if (notificationSoundEnabled)
         menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

      if (alarmSoundEnabled)
         menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

      if (shareTrackEnabled)
         menu.add(4, position, 0, R.string.audio_context_menu_share);
   }

   /**
    * Dispatches on the group id and uses the item id as the track index. Cases that return true
    * skip the analytics event at the end, and cases that break reach it.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      int index = item.getItemId();

      // Entries from other menus with no position id go to the superclass.
      if (index == -1)
         return super.onContextItemSelected(item);

      switch (item.getGroupId())
      {
         // The ringtone flow checks the system write-settings permission first. When writing is
         // allowed it goes straight to the storage permission step. Otherwise it asks the user,
         // and onActivityResult resumes with the same code and index once writing is allowed.
         case 1:  // ringtone
            if (ringtoneEnabled)
            {
               if (canWriteSettings())
                  requestStoragePermission(1, index);
               else
                  requestWriteSettingsPermission(1, index);
            }

            return true;

         case 2:  // notification sound
            if (notificationSoundEnabled)
            {
               if (canWriteSettings())
                  requestStoragePermission(2, index);
               else
                  requestWriteSettingsPermission(2, index);
            }
            return true;

         case 3:  // alarm sound
            if (alarmSoundEnabled)
            {
               if (canWriteSettings())
                  requestStoragePermission(3, index);
               else
                  requestWriteSettingsPermission(3, index);
            }

            return true;

         // Shares a text/plain message describing the selected track through the system chooser
         // flow started by ACTION_SEND.
         case 4:
            if (shareTrackEnabled)
            {
               Intent sendIntent = null;
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null)
                  {
                     String message = buildListeningText(audioItem);

                     // An empty message falls back to the localized listening text with the app's
                     // name.
                     if (message.length() == 0)
                     {
                        message = this.getString(R.string.listening_to,
                                                 AppNames.getName(this, appNameId));
                     }

                     sendIntent = new Intent(Intent.ACTION_SEND);
                     sendIntent.setType("text/plain");
                     sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                  }
                  else
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
               }
               else
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

               if (sendIntent != null)
               {
                  startActivity(sendIntent);
               }
            }

            return true;


         // Only records the item and opens the progress dialog. onPrepareDialog for id 3 then
         // starts the background fetch that fills the info dialog.
         case 6:  // track info
         {
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(index);
               if (audioItem != null)
               {
                  audioItem.type.isLiveStream();

                  pendingTrackItem = audioItem;
                  showDialog(3);
               }
            }
            return true;
         }

         // Groups 11 to 19 are handled here but not added by onCreateTrackMenu. Every
         // context item carries the track position as its item id and the action as its group id.
         case 11: // start playing the item cached
         {
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(index);
               if (audioItem != null)
               {
                  boolean isFile = audioItem.isDownloadable();

                  // Only downloadable items that are not live streams can be cached and played.
                  // Other items end at the return true below without any effect.
                  if (isFile && ! audioItem.type.isLiveStream())
                  {
                     // download the file and begin playing it

                     final int autoplayRequestCode = IdGenerator.next();

                     // Kept in a local so the playlist id is taken from the list that existed when
                     // the download was requested.
                     Playlist p = playlist;

                     String title = audioItem.title;

                     // A PLAY intent for AudioService, wrapped in a PendingIntent so the cache
                     // service can start playback of this index once the download finishes.
                     Intent playIntent
                           = new Intent("com.mivorio.dev288282.app408032.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);

                     playIntent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", index);

                     playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);

                     if (p != null)
                        playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_ID", p.id);

                     playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_MANAGER_PREFIX",
                                          Radio92614_PlaylistManager.getActionPrefix());

                     if (title != null && ! title.isEmpty())
                        playIntent.putExtra("com.mivorio.dev288282.app408032.extra.TITLE", title);

                     // The play intent also carries a pending service intent that loads the same
                     // saved playlist file, Radio92614_playlist.json.
                     Intent loadPlaylistIntent
                           = Radio92614_PlaylistManager.createLoadIntent(this, "Radio92614_playlist.json");

                     // Each PendingIntent gets a fresh request code from IdGenerator. With flags
                     // 0, an earlier PendingIntent with the same code and an equal intent would be
                     // returned unchanged with its old extras.
                     PendingIntent pendingLoadPlaylistIntent
                           = PendingIntent.getService(
                              this,
                              IdGenerator.next(),
                              loadPlaylistIntent,
                              0);

                     playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_LOAD_INTENT",
                                         pendingLoadPlaylistIntent);

                     PendingIntent pendingPlayIntent = PendingIntent.getService(
                           this,
                           autoplayRequestCode,
                           playIntent,
                           0);

                     // With a bound cache service the download is queued directly. Otherwise the
                     // DOWNLOAD action starts the service with the same autoplay PendingIntent and
                     // the AUTOPLAY flag.
                     if (pendingPlayIntent != null)
                     {
                        if (audioCacheService != null)
                        {
                           audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingPlayIntent);
                        }
                        else
                        {
                           // start the AudioCacheService and have it start playing after caching

                           Intent intent
                                 = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD",
                                              null,
                                              getApplicationContext(),
                                              AudioCacheService.class);

                           intent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", audioItem.uri);
                           intent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", true);
                           intent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                           startService(intent);
                        }

                        // Breaking instead of returning lets the shared Play analytics event after
                        // the switch be logged.
                        break;
                     }

                     // Reached only when the PendingIntent for playback could not be created.
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     return true;
                  }
               }
            }

            return true;
         }

         // Playing from a local or external copy goes through the same playTrack path as a normal
         // row tap, then logs the analytics event.
         case 14:  // play from local file
         case 15:  // play from external file
         {
            playTrack(index);

            break;
         }

         case 12: // add the item to the downloads queue
         {
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(index);
               if (audioItem != null)
               {
                  boolean isFile = audioItem.isDownloadable();

                  // This is the same downloadable and not-live test as case 11, but the download
                  // is queued without autoplay. The fallback intent passes AUTOPLAY false.
                  if (isFile && ! audioItem.type.isLiveStream())
                  {
                     if (audioCacheService != null)
                     {
                        audioCacheService.download(audioItem.uri);
                     }
                     else
                     {
                        // start the AudioCacheService and enqueue the download

                        Intent intent
                              = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD",
                                           null,
                                           getApplicationContext(),
                                           AudioCacheService.class);

                        intent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", false);
                        startService(intent);
                     }
                  }
               }
            }

            return true;
         }

         // Cancelling needs a bound cache service. Unlike the other cache actions, it has no
         // fallback intent.
         case 13: // cancel downloading or pending download
         {
            if (playlist != null && audioCacheService != null)
            {
               AudioItem audioItem = playlist.getItem(index);
               if (audioItem != null)
               {
                  audioCacheService.cancelDownload(audioItem.uri);
               }
            }

            return true;
         }

         // Pauses only when the service holds this playlist and the chosen row is its current
         // index. A pause request for any other row does nothing.
         case 16:
         {
            if (audioService != null && playlist != null)
            {
               boolean active =
                     playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

               if (active)
               {
                  // The stream player type and a disabled auto start are set on the service before
                  // the pause intent is sent, the same way as the other direct control cases.
                  audioService.playerType = AudioService.PLAYER_TYPE_STREAM;

                  audioService.setAutoStart(false);

                  Intent intent
                        = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                  startService(intent);
               }
            }
            return true;
         }

         case 17:
         {
            if (audioService != null && playlist != null)
            {
               boolean active =
                     playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

               if (active)
               {
                  audioService.playerType = AudioService.PLAYER_TYPE_STREAM;

                  audioService.setAutoStart(false);

                  Intent intent
                        = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                  startService(intent);
               }
            }
            return true;
         }

         // If the row is the active track, this stops playback and resets its cached progress to
         // 0. For any other row it only resets the cached progress, which needs the cache service.
         // The rows are redrawn only when something changed.
         case 18:
         {
            // stop the specified track

            boolean updated = false;

            if (audioService != null && playlist != null)
            {
               boolean active =
                     playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

               if (active)
               {
                  audioService.playerType = AudioService.PLAYER_TYPE_STREAM;

                  audioService.setAutoStart(false);

                  audioService.stopPlayback();

                  if (audioCacheService != null)
                     audioCacheService.setProgress2(playlist.getUri(index), 0);

                  updated = true;
               }
               else if (audioCacheService != null)
               {
                  audioCacheService.setProgress2(playlist.getUri(index), 0);
                  updated = true;
               }
            }

            // Redraws every row so the changed progress and state indicators show.
            if (updated)
            {
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }

            return true;
         }

         // Deletes the cached copy of the item. Without a bound cache service, the DELETE action
         // starts the service to do it.
         case 19:
         {
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(index);
               if (audioItem != null)
               {
                  if (audioCacheService != null)
                  {
                     audioCacheService.deleteCached(audioItem.uri);
                  }
                  else
                  {
                     // start the AudioCacheService and delete the file
                     // from its cache

                     Intent intent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);

                     intent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", audioItem.uri);
                     startService(intent);
                  }
               }
            }
            return true;
         }

         default:
            return super.onContextItemSelected(item);
      }

      // Reached only by cases that break: case 11 after queuing with autoplay, and cases 14 and
      // 15.
      getEventName();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Radio", "Play", "Radio92614");

      return true;
   }

   /**
    * Builds the toolbar menu from the share and refresh flags. It also records the refresh item so
    * that progress requested earlier can be shown now.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);

      // When enabled, share is forced into the toolbar with its icon. Otherwise the item is
      // removed from the menu.
      if (shareActionEnabled)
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
         menu.removeItem(R.id.share);

      // The refresh item stays only for expandable playlists. If a refresh started before the menu
      // existed, it is expanded now.
      if (needRefreshAction)
      {
         refreshMenuItem = menu.findItem(R.id.refresh);

         if (startProgressWhenActionReady)
            expandRefreshAction();
      }
      else
      {
         // Clearing the field makes later expandRefreshAction calls defer rather than touch a
         // removed item.
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, true);
   }

   // expands the refresh action now, or once the menu item exists

   private void expandRefreshAction()
   {
      if (refreshMenuItem != null)
      {
         MenuItemCompat.expandActionView(refreshMenuItem);
         // Clearing the flag after expanding keeps onCreateOptionsMenu from expanding the item
         // again on the next menu rebuild.
         startProgressWhenActionReady = false;
      }
      else
         startProgressWhenActionReady = true;
   }

   /**
    * The flag is cleared even when there is no menu item, so a deferred expansion is dropped once
    * loading has finished or the screen stops.
    */
   private void collapseRefreshAction()
   {
      if (refreshMenuItem != null)
         MenuItemCompat.collapseActionView(refreshMenuItem);
      startProgressWhenActionReady = false;
   }

   /**
    * processed records whether this class handled the item. Any item left false is also offered to
    * the superclass.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean processed = true;

      switch (item.getItemId())
      {
         // The repeat options need a playlist. Without one, the item is left to the superclass.
         case R.id.repeat_mode_off:
         {
            if (playlist != null)
               setRepeatMode(Playlist.RepeatMode.OFF, null);
            else
               processed = false;
            break;
         }
         case R.id.repeat_mode_single:
         {
            if (playlist != null)
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            else
               processed = false;
            break;
         }
         case R.id.repeat_mode_all:
         {
            if (playlist != null)
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            else
               processed = false;
            break;
         }
         // processed stays false after the shuffle mode changes, so these two items are also
         // passed to super.onOptionsItemSelected.
         case R.id.shuffle_mode_off:
         {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            processed = false;
            break;
         }
         case R.id.shuffle_mode_on:
         {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            processed = false;
            break;
         }
         // Sends the service its stop action. It does nothing before the service is connected.
         case R.id.stop:
         {
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getStopAction(),
                                          null,
                                          this,
                                          audioService.getClass());

               startService(intent);
            }

            break;
         }
         // This item only shows a toast saying there is no current track.
         case R.id.goto_current_track:
         {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

            break;
         }
         // The scroll position is saved before the expansion replaces the list, so
         // setupPlaylistView can scroll back to the same row when the manager reports
         // PLAYLIST_EXPANDED.
         case R.id.refresh:
         {
            // save what we need to restore the current position in the playlist

            savePlaybackState();

            // start the Playlist Manager service to fully expand the playlist

            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio92614");

            break;
         }
          // The share message prefers the service's now playing text, then the current playlist
          // item, and then the app name.
          case R.id.share:
          {
              // Get message for Intent.EXTRA_TEXT.  Use text already in Now Playing
              // area if it's available, otherwise the current track of the playlist.

              String message = "";

              // get from Now Playing area

              if (audioService != null && audioService.hasTrack())
              {
                  String s = audioService.getNowPlayingText();
                  // The service's placeholder text for no track is not shared as a title.
                  if (s != null && s.length() > 0 && ! s.equals(getString(R.string.no_track)))
                      message = getString(R.string.listening_to, s);

                  // include the URI of a remote item

                  AudioItem currentItem = audioService.getCurrentItem();
                  // For a remote item the stream uri is appended, separated by a space when a
                  // title is already present.
                  if (currentItem != null && currentItem.isRemote())
                  {
                      if (message.length() > 0)
                          message += " ";
                      message += currentItem.uri;
                  }
              }

              // get message from track info

              else if (playlist != null && playlist.getCurrentIndex() != -1)
              {
                  message = buildListeningText(playlist.getCurrentItem());
              }

              // Reached when the service has a track but neither a usable title nor a remote uri,
              // or when nothing is selected at all.
              if (message.length() == 0)
              {
                  message = getString(R.string.listening_to,
                                      AppNames.getName(this, appNameId));
              }

              // create and start the send Intent

              Intent sendIntent = new Intent(Intent.ACTION_SEND);
              sendIntent.setType("text/plain");
              sendIntent.putExtra(Intent.EXTRA_TEXT, message);
              startActivity(sendIntent);
              break;
          }

         default:
            processed = false;
      }

      // Returns true if a case here handled the item. Otherwise it returns what the superclass
      // decides.
      return processed || super.onOptionsItemSelected(item);
   }

   /**
    * Builds the listening text for an item. For example, title "Song", artist "A", no album and
    * year "1999" give "Song (A, 1999)". A remote item adds " " and its uri. An item with no title
    * uses its uri instead. A null item or one with neither title nor uri still returns the
    * listening text, wrapped around an empty title.
    */
   private String buildListeningText(AudioItem audioItem)
   {
      String title = "";

      if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0)
      {
         title = audioItem.title;

         String artist = audioItem.artist;
         String album = audioItem.album;
         String year = audioItem.year;

         boolean haveArtist = artist != null && artist.length() > 0;
         boolean haveAlbum = album != null && album.length() > 0;
         boolean haveYear = year != null && year.length() > 0;

         // The parenthesised part joins whatever fields are present with ", ". With only an album
         // and a year it becomes "(Album, 1999)".
         if (haveArtist || haveAlbum || haveYear)
         {
            title += " (";
            {
               if (haveArtist)
               {
                  title += artist;
                  if (haveAlbum)
                     title += ", " + album;
                  if (haveYear)
                     title += ", " + year;
               }
               else if (haveAlbum)
               {
                  title += album;
                  if (haveYear)
                     title += ", " + year;
               }
               else if (haveYear)
                  title += year;
            }
            title += ")";
         }

         if (audioItem.isRemote())
         {
            if (title.length() > 0)
               title += " ";

            title += audioItem.uri;
         }
      }
      else if (audioItem != null
         && audioItem.uri != null && audioItem.uri.length() > 0)
         title = audioItem.uri;
      else
         title = "";

      return this.getString(R.string.listening_to, title);
   }

   /**
    * Checks in order that external storage is mounted, that a playlist exists, that the index is
    * valid, that the item is not a live stream, and that telephony is present for the ringtone
    * type. Only then does it hand the item, the playlist folder and the type to
    * SetRingtoneService. Each failed check shows its own toast.
    */
   private void setRingtone(int trackIndex, int ringtoneType)
   {
      String state = Environment.getExternalStorageState();

      if (! Environment.MEDIA_MOUNTED.equals(state))
      {
         Toast.makeText(this,
                        getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
      }
      else if (playlist != null)
      {
         AudioItem audioItem = null;
         if (playlist.isValidIndex(trackIndex))
            audioItem = playlist.getItem(trackIndex);

         if (audioItem != null)
         {
            if (audioItem.type.isLiveStream())
            {
               // a live stream can't be used as a ringtone

               Toast.makeText(this,
                              getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                              Toast.LENGTH_LONG).show();
            }
            else
            {
               // A device without telephony can still set notification and alarm sounds, but not
               // the phone ringtone.
               if (! hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                  Toast.makeText(this,
                                 R.string.unable_to_set_ringtone_on_wifi,
                                 Toast.LENGTH_LONG).show();
               else
               {
                  // The work is done by the service. Its outcome comes back as the RINGTONE_SET or
                  // ERROR broadcast that SetRingtoneReceiver listens for.
                  Intent intent = new Intent(this, SetRingtoneService.class);

                  intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_ITEM", audioItem);
                  intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                  startService(intent);
               }
            }
         }
         else
            Toast.makeText(this,
                           R.string.error_could_not_get_selected_item,
                           Toast.LENGTH_LONG).show();
      }
      else
         Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
   }

   /**
    * Only PHONE_TYPE_NONE counts as no phone. If the TelephonyManager is not available, the method
    * still returns true.
    */
   private boolean hasPhoneService()
   {
      boolean hasPhoneService = true;

      TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

      if (manager != null)
      {
         int phoneType = manager.getPhoneType();

         if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
            hasPhoneService = false;
      }

      return hasPhoneService;
   }

   /**
    * Maps the three RingtoneManager types to their display names for the error toasts. In this
    * class it is only reached with those three constants, through setRingtone.
    */
   private String getRingtoneTypeName(int ringtoneType)
   {
      int stringResId;

      switch (ringtoneType)
      {
         case RingtoneManager.TYPE_RINGTONE:
            stringResId = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            stringResId = R.string.notification_sound;
            break;
         case RingtoneManager.TYPE_ALARM:
            stringResId = R.string.alarm_sound;
            break;
         // Any other type is rejected, so a new ringtone type needs a case here before it can be
         // passed to setRingtone.
         default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }

      return getString(stringResId);
   }

   /**
    * Lowercases "Radio" and appends "_event", which gives "radio_event".
    */
   private static String getEventName()
   {
      return "Radio".toLowerCase() + "_event";
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   /**
    * Sets up the controls and the list, restores dialog and refresh state, and then either builds
    * the playlist locally or lets the manager service supply it.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // get LocalBroadCastManager for the service broadcasts

      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      // show the activity title in the toolbar

      setToolbarTitle(R.string.Radio92614_activity_title);

      // set up the audio controls

      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

      // The controls layout is inflated into the stub. If inflation yields no view, the stub is
      // hidden.
      if (stub != null)
      {
         stub.setLayoutResource(R.layout.radio_controls);
         // With NO_ID, the inflated view keeps the id from its own layout instead of taking an id
         // from the stub.
         stub.setInflatedId(ViewStub.NO_ID);
         View stubInflated = stub.inflate();

         if (stubInflated == null)
            stub.setVisibility(View.GONE);
      }

      // The buttons are looked up lazily, so updatePlayPauseButtons can later fill the same fields
      // if they are still null.
      if (playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);

      if (playButton != null)
         playButton.setOnClickListener(this);

      if (pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);

      if (pauseButton != null)
         pauseButton.setOnClickListener(this);

      if (stopButton == null)
         stopButton = (ImageButton)findViewById(R.id.stop);

      if (stopButton != null)
         stopButton.setOnClickListener(this);

      // set up the RecyclerView

      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // Fixed size lets the RecyclerView skip a full relayout when adapter contents change.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // The field starts at -1 on a new instance, so the default app name id is resolved once per
      // creation.
      if (appNameId == -1)
         appNameId = AppNames.getDefaultId(this);

      // Becomes true when restored state shows the track info dialog open or a fetch pending.
      // loadPlaylist is then called with a maximum age of 0 instead of 86400000 ms (24 × 60 × 60 ×
      // 1000, one day).
      boolean checkForAutomaticUpdate = false;

      // set up UI, supply playlist to view, play autoplay item

      if (savedInstanceState != null)
      {
         // restore dialog state

         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         // The restore keys here match the ones written in onSaveInstanceState.
         checkForAutomaticUpdate = showingTrackInfo;
         lastBad7Html = savedInstanceState.getString("LastBad7Html");

         pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         // A parcelled pending item means a track info fetch was interrupted, which also triggers
         // the zero-age load.
         if (pendingTrackItem != null)
            checkForAutomaticUpdate = true;

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         // The last title text is put back into the controls at once, before the service
         // reconnects.
         statusText = savedInstanceState.getString("StatusText");

         if (statusText != null)
            setTrackTitle(statusText);

         // Restoring both refresh flags lets onCreateOptionsMenu rebuild the same refresh state
         // after a configuration change.
         startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

         playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent intent = getIntent();
      // Intent extras are only read on first creation. After recreation, autoPlayTrack keeps its
      // initial -1, so the autoplay request does not run twice.
      if (intent != null && savedInstanceState == null)
      {
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      // Cleared here, so track 0 starts automatically only if other code sets this flag later.
      playFirstTrack = false;

      // If the manager is not already loading, the playlist is either loaded through the manager
      // or built from resources now. If it is loading, the result will arrive as a broadcast.
      if (! Radio92614_PlaylistManager.isLoading(this))
      {
         playlistIsExpandable
               = Playlist.isExpandable(this,
                                    R.array.Radio92614_track_types,
                                    R.array.Radio92614_track_files);

         // An expandable playlist gets the refresh action, and its contents come from the
         // manager's PLAYLIST_LOADED broadcast.
         if (playlistIsExpandable)
         {
            // start the Playlist Manager service to load the playlist

            needRefreshAction = true;

            // A zero age follows a restored track info dialog. Otherwise a saved file up to one
            // day old is accepted.
            loadPlaylist(checkForAutomaticUpdate ? 0L : 86400000L);
         }
         else
         {
            // create a playlist from the resource arrays and set up the
            // playlist view

            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.path = "Radio92614/radio_playlist_408032_288282_92614";
            expander = expander.withResources(
                  this,
                  R.array.Radio92614_track_files,
                  R.array.Radio92614_track_titles,
                  R.array.Radio92614_track_descriptions,
                  R.array.Radio92614_track_types);
            // The built list keeps the current shuffle mode from getPlaylistMode but always starts
            // with repeat off.
            expander.source = Playlist.PlaylistSource.AUTOMATIC;
            expander.shuffleMode = getPlaylistMode();
            expander.repeatMode = Playlist.RepeatMode.OFF;
            expander.ownerClassName = this.getClass().getName();
            // The list built from resources is shown at once. Any autoplay waits until the service
            // is connected.
            playlist = expander.build();

            setupPlaylistView();
         }
      }
      else
      {
         // On a first creation during loading, the refresh flags are derived again here. After
         // recreation, they came from the saved state.
         if (savedInstanceState == null)
         {
            playlistIsExpandable
                  = Playlist.isExpandable(this,
                                       R.array.Radio92614_track_types,
                                       R.array.Radio92614_track_files);

            needRefreshAction = playlistIsExpandable;
         }

         // Shows the refresh progress while an expansion is running, deferring it if the menu does
         // not exist yet.
         if (Radio92614_PlaylistManager.isExpanding(this))
         {
            // playlist is being expanded, show refresh action

            expandRefreshAction();
         }
      }

      // let the volume keys control the music stream

      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // show the ad

      AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      // save the current rotation

      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

      // The current display rotation is stored in the rotation field.
      if (display != null)
         rotation = display.getRotation();

      // apply the default theme color

      applyThemeColor(-1);
   }

   /**
    * With -1, the control color is taken from the toolbar theme's text color, and it keeps its
    * previous value if no theme is set. Any other value is used directly. The secondary color is
    * the theme's accent, falling back to the control color. The play, pause and stop icons and
    * both texts are then tinted.
    */
   private void applyThemeColor(int color)
   {
      if (color == -1)
      {
         int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
         if (themeResId != 0)
         {
            color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            controlColor = color;
         }
      }
      else
         controlColor = color;

      // Starts from the control color so it has a value even when the toolbar theme cannot be
      // resolved.
      secondaryColor = controlColor;

      int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeResId != 0)
      {
         secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), controlColor);
      }

      // The views are looked up by id again here rather than through the fields, so tinting also
      // works before the fields are set.
      ImageView playButton = (ImageView)findViewById(R.id.play);
      if (playButton != null)
         playButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

      ImageView pauseButton = (ImageView)findViewById(R.id.pause);
      if (pauseButton != null)
         pauseButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

      TextView trackTitle = (TextView)findViewById(R.id.track_title);
      if (trackTitle != null)
         trackTitle.setTextColor(controlColor);

      TextView currentTime = (TextView)findViewById(R.id.time_current);
      if (currentTime != null)
         currentTime.setTextColor(controlColor);

      ImageView stop = (ImageView)findViewById(R.id.stop);
      if (stop != null)
         stop.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      return super.onPrepareOptionsMenu(menu);
   }
   //<editor-fold desc="Playlist Loading">
   //=====PLAYLIST LOADING--BEGIN===========================================================================================

   private void loadPlaylist(long maxAgeMillis)
   {
      // Asks the manager to load the saved playlist file, passing maxAgeMillis as the maximum age.
      // onCreate passes 0 or one day, and onRestart passes one day. The result comes back to
      // PlaylistManagerReceiver as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast.
      Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio92614.PlaylistManager.action.LOAD",
                                 null,
                                 this,
                                 Radio92614_PlaylistManager.class);

      intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio92614_playlist.json");
      intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(intent);
   }

   /**
    * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards. The
    * refresh progress stays visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING status collapses
    * it.
    */
   private void expandPlaylist()
   {
      Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio92614.PlaylistManager.action.EXPAND",
                                 null, getApplicationContext(), Radio92614_PlaylistManager.class);
      // The expander here has no resources attached. It only supplies path, source, modes and
      // owner for the list the manager will fill, using the resource ids in the intent.
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.path = "Radio92614/radio_playlist_408032_288282_92614";
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = getPlaylistMode();
      expander.repeatMode = Playlist.RepeatMode.OFF;
      expander.ownerClassName = this.getClass().getName();
      // The manager receives the list through this static setter before the intent starts, because
      // the intent itself carries only ids and the filename.
      Radio92614_PlaylistManager.setCurrentPlaylist(expander.build());
      intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID",
                      R.array.Radio92614_track_files);
      intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID",
                      R.array.Radio92614_track_titles);
      intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                      R.array.Radio92614_track_descriptions);
      intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                      R.array.Radio92614_track_types);
      intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio92614_playlist.json");
      // Because the manager saves after expanding, the PLAYLIST_EXPANDED branch of the receiver
      // does not call savePlaylist again.
      intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);

      // show refresh action

      expandRefreshAction();
   }

   /**
    * Writes the current playlist to Radio92614_playlist.json through the manager. onStop calls it
    * for expandable lists, and so does the PLAYLIST_LOADED handler.
    */
   private void savePlaylist()
   {
      Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio92614.PlaylistManager.action.SAVE",
                                 null,
                                 this,
                                 Radio92614_PlaylistManager.class);

      intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio92614_playlist.json");

      // This must happen before startService, since the intent names only the file and the manager
      // takes the list from this static slot.
      Radio92614_PlaylistManager.setCurrentPlaylist(playlist);

      startService(intent);
   }

   // update the audio service's playlist, matching the current track if there is one

   private void updateServicePlaylist(Playlist newPlaylist)
   {
      // Gives the service the new list while keeping its current track. It does nothing until both
      // the service and the new list exist.
      if (audioService != null && newPlaylist != null)
      {
         Playlist servicePlaylist = audioService.getPlaylist();

         if (servicePlaylist != null)
         {
            Playlist.prepare();

            // If the service already holds this same instance, its current index is already right
            // and no remapping is needed.
            if (servicePlaylist != newPlaylist)
            {
               // A service that is playing a different playlist is left alone. The early return
               // also skips setPlaylist below.
               if (! servicePlaylist.matches(newPlaylist))
                  return;

               int index = servicePlaylist.getCurrentIndex();

               // The service's index is used directly unless it is -1 or points at an item other
               // than the one playing. In that case the playing item is searched in the new list,
               // first by item and then by uri. For example, if the playing uri now sits at row 5,
               // the new list's current index becomes 5.
               if (index == -1 || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
               {
                  AudioItem item = audioService.getCurrentItem();
                  if (item != null)
                  {
                     index = newPlaylist.indexOf(item);
                     if (index == -1)
                        index = newPlaylist.indexOfUri(item.uri);
                  }
                  else
                     index = -1;
               }

               // An index that is still -1 or out of range leaves the new list's own current index
               // unchanged.
               if (newPlaylist.isValidIndex(index))
                  newPlaylist.setCurrentIndex(index);
            }

            // The new list inherits the service's playback state so row indicators stay
            // consistent.
            newPlaylist.playbackState = audioService.getState();
         }

         // Reached when the service had no list, or when the lists matched. The stream player type
         // is set again after the swap.
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
      }
   }

   /**
    * Applies manager results to the screen: it adopts loaded or expanded lists, falls back to
    * expansion when nothing was loaded, and ends the refresh progress.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.mivorio.dev288282.app408032.Radio92614.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // This must be computed before 'playlist' is replaced below, because matches compares
            // the service's list with the playlist shown before the load. Computing it afterwards
            // would test against the new list instead.
            boolean playing = audioService != null
               && (audioService.getPlaylist() == null
               || audioService.getPlaylist().matches(playlist));

            // Repeat is reset to off. The shuffle mode is read before playlist is replaced, so
            // getPlaylistMode still returns the previous list's mode.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();

            Playlist loadedPlaylist = Radio92614_PlaylistManager.getCurrentPlaylist();

            // A broadcast without a list in the manager's static slot leaves the screen unchanged.
            if (loadedPlaylist != null)
            {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // The service is updated before the view so that a matching service list keeps its
               // current index in the new instance.
               updateServicePlaylist(playlist);

               setupPlaylistView();

               // The loaded list is written back through the manager, which also records the
               // repeat and shuffle values set above.
               savePlaylist();

               // When the service had no list or held the old one, it is handed the new instance
               // directly. This covers the null case, which updateServicePlaylist does not remap.
               if (playing)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
               }

               refreshPlaybackUi();

               // A paused track of this playlist starts the blinking time display, just as
               // onServiceConnected does.
               if (audioService != null && isPlaylistActive()
                  && audioService.getState() == AudioService.PlaybackState.Paused)
               {
                  startBlinking();
               }
            }
         }
         else if ("com.mivorio.dev288282.app408032.Radio92614.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // When no saved list could be loaded, the manager builds one from the resource arrays
            // instead.
            expandPlaylist();
         }
         else if ("com.mivorio.dev288282.app408032.Radio92614.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            // The same steps as PLAYLIST_LOADED, except that no save is requested because
            // expandPlaylist already asked the manager to save.
            boolean playing = audioService != null
               && (audioService.getPlaylist() == null
               || audioService.getPlaylist().matches(playlist));

            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();

            Playlist loadedPlaylist = Radio92614_PlaylistManager.getCurrentPlaylist();

            if (loadedPlaylist != null)
            {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               updateServicePlaylist(playlist);

               setupPlaylistView();

               if (playing)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
               }
            }

            // Runs even when no list came back, so the refresh progress always ends on this
            // broadcast.
            collapseRefreshAction();
         }
         else if ("com.mivorio.dev288282.app408032.Radio92614.PlaylistManager.broadcast.ERROR".equals(action))
         {
            // The status is sent as an enum name and parsed with valueOf. Only ERROR_EXPANDING
            // changes the screen, by ending the refresh progress.
            String text = intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS");
            if (text != null)
            {
               PlaylistStatus status = PlaylistStatus.valueOf(text);

               switch (status)
               {
                  case ERROR_LOADING:
                     break;
                  case ERROR_SAVING:
                     break;
                  case ERROR_EXPANDING:
                     collapseRefreshAction();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   //=====PLAYLIST LOADING--END=============================================================================================
   //</editor-fold>

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }

   // use the AudioService state and progress to set up the view

   public class AudioServiceReceiver extends BroadcastReceiver
   {
      /**
       * Mirrors service broadcasts into the controls. It ignores every broadcast while the service
       * is playing another playlist.
       */
      @Override
      public void onReceive(Context context, Intent intent)
      {
         final String action = intent.getAction();

         // isPlaylistActive is false until the service is connected and holds a list matching this
         // one.
         if (! isPlaylistActive())
            return;

         if ("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED".equals(action))
         {
            String str = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.STATE");
            intent.getIntExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", 0);

            // The state arrives as an enum name and is parsed back into PlaybackState.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(str);

            switch (state)
            {
               // While preparing, the service's text is shown, the pause button replaces play,
               // blinking stops, and the progress is reset to 0:00.
               case Preparing:
               {
                  if (audioService != null)
                     setTrackTitle(audioService.getNowPlayingText());

                  updatePlayPauseButtons(true);

                  // stop blinking

                  stopBlinking();

                  if (seekBar != null)
                     seekBar.setProgress(0);
                  setTimeText("0:00");

                  break;
               }
               // On stop, progress and buttons are reset. The title is cleared unless it is null
               // or already the no-track placeholder.
               case Stopped:
               {
                  resetProgress();

                  updatePlayPauseButtons(false);

                  // stop blinking

                  stopBlinking();

                  // clear the text unless it already shows the no track text

                  if (statusText == null || statusText.equals(getString(R.string.no_track)))
                     break;

                  setTrackTitle("");

                  break;
               }
               // refreshPlaybackUi restarts the one-second progress updater as well as setting the
               // time and buttons.
               case Playing:
               {
                  refreshPlaybackUi();

                  updatePlayPauseButtons(true);

                  // stop blinking

                  stopBlinking();

                  break;
               }
               // While paused, the play button returns and the current time blinks until another
               // state stops it.
               case Paused:
               {
                  updatePlayPauseButtons(false);

                  // start blinking

                  startBlinking();

                  break;
               }
               default:
                  break;
            }

            // Every state change redraws the rows, since their indicators depend on the service
            // state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
         else if ("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED".equals(action))
         {
            // The position goes to the seek bar when it exists, and always to the time text
            // through TimeFormatter.
            if (seekBar != null)
            {
               int position = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);

               seekBar.setProgress(position);
               setTimeText(TimeFormatter.format(position));
            }
            else
            {
               int position = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);

               setTimeText(TimeFormatter.format(position));
            }
         }
         else if ("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String text = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.NOW_PLAYING_TEXT");

            // An empty text becomes the no-track placeholder. A real title that arrives while the
            // service is stopped clears the display instead, unless the placeholder is already
            // shown.
            if (text == null || text.length() == 0)
               text = getString(R.string.no_track);
            else
            {
               // if nothing is playing, clear the text unless it
               // already shows the no track text

               if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
               {
                  if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
                     text = "";
               }
            }

            // setTrackTitle also stores the text in statusText, which later state changes compare
            // against.
            setTrackTitle(text);
         }
         else if ("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED".equals(action))
         {
            // nothing to do
         }
         else if ("com.mivorio.dev288282.app408032.broadcast.ERROR".equals(action))
         {
            // Service errors are shown in the title area. A broadcast without a message changes
            // nothing.
            String text = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.ERROR_MESSAGE");

            if (text != null)
               setTrackTitle(text);
         }
      }
   }

   /**
    * Shows the pause button only when playing is true and the service holds this playlist.
    * Otherwise play is shown. When both buttons are found, their visibility is always opposite.
    */
   private void updatePlayPauseButtons(boolean playing)
   {
      // A service playing some other list therefore still shows the play button here.
      boolean showPause = playing && isPlaylistActive();

      if (playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);

      if (playButton != null)
      {
         if (showPause)
            playButton.setVisibility(View.GONE);
         else
            playButton.setVisibility(View.VISIBLE);
      }

      if (pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);

      if (pauseButton != null)
      {
         if (showPause)
            pauseButton.setVisibility(View.VISIBLE);
         else
            pauseButton.setVisibility(View.GONE);
      }
   }

   private void startBlinking()
   {
      if (blinker != null)
         blinker.start();
   }

   /**
    * Blinking is only stopped when the time view exists, and the view is then left visible so the
    * time does not stay hidden after a pause ends.
    */
   private void stopBlinking()
   {
      if (blinker != null && timeCurrentView != null)
      {
         blinker.stop();
         timeCurrentView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Puts the seek bar at 0, looking it up again if onStop cleared the field, and resets the time
    * text to 0:00.
    */
   private void resetProgress()
   {
      if (seekBar == null)
         seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar != null)
         seekBar.setProgress(0);

      setTimeText("0:00");
   }

   //  Return true if the URL is not null and differs from
   // the last URL that returned bad HTML.

   private boolean isNewBadHtml(String url)
   {
      return url != null && ! url.equals(lastBad7Html);
   }

   /**
    * Checks the cache service's path for a playlist file name on disk. It returns false without a
    * cache service or when the name is null or empty.
    */
   private boolean cachedFileExists(String path)
   {
      return audioCacheService != null && path != null && path.length() > 0
         && new File(audioCacheService.getCachedPath(path)).exists();
   }

   /**
    * Records the first fully visible row, along with the playlist's playback state and current
    * index, in this activity's own preferences. setupPlaylistView reads listIndex back to restore
    * the scroll position.
    */
   private void savePlaybackState()
   {
      if (layoutManager != null)
      {
         int listIndex
               = layoutManager.findFirstCompletelyVisibleItemPosition();

         // With no fully visible row, -1 is stored as 0 so that scrolling back lands on the top
         // row.
         if (listIndex == -1)
            listIndex = 0;

         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null)
         {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
               editor.putInt("listIndex", listIndex);
               if (playlist != null)
               {
                  // The state is stored by enum name, with the current index next to it.
                  editor.putString("playerState", playlist.playbackState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               // commit writes the preferences synchronously before onPause returns.
               editor.commit();
            }
         }
      }
   }

   /**
    * A named preferences file that holds the PLAYLIST_MODE and REPEAT_MODE keys. It is separate
    * from the per-activity preferences that savePlaybackState uses.
    */
   private SharedPreferences getPrefs()
   {
      return getSharedPreferences("com.mivorio.dev288282.app408032.AudioActivity", MODE_PRIVATE);
   }

   /**
    * Returns the shown playlist's shuffle mode, then the service's mode, and SEQUENTIAL when
    * neither exists.
    */
   private Playlist.ShuffleMode getPlaylistMode()
   {
      Playlist.ShuffleMode mode = null;

      if (mode == null)
      {
         if (playlist != null)
            mode = Radio92614.this.playlist.shuffleMode;
         else if (audioService != null)
            mode = Radio92614.this.audioService.getShuffleMode();
         else
            mode = Playlist.ShuffleMode.SEQUENTIAL;
      }

      return mode;
   }

   /**
    * Reconciles cache records for every track with the files on disk, connectivity and current
    * playback. It reports whether anything changed so the rows can be redrawn.
    */
   final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
   {
      /**
       * Must be assigned before execute, because doInBackground and onPostExecute read this
       * activity's fields through it.
       */
      Radio92614 activity;

      /**
       * Runs off the main thread and stops early when cancelled, checking isCancelled on each loop
       * iteration.
       */
      @Override
      protected final Boolean doInBackground(Void ... dummy)
      {
         boolean updated = false;

         if (activity.playlist != null && activity.audioCacheService != null)
         {
            // Both values come from the same connectivity check. Offline, downloaded flags are
            // cleared and queued items are not restarted.
            boolean networkAccess = NetworkState.isConnected();
            boolean queuing = NetworkState.isConnected();
            boolean playing = false;

            if (activity.audioService != null)
            {
               // Playback states are only updated when the service holds this playlist.
               playing
                     = activity.playlist.matches(activity.audioService.getPlaylist());

               // When this playlist is not in the service, an empty item is used as the comparison
               // target for the loop below.
               AudioItem currentItem = playing
                     ? activity.audioService.getCurrentItem()
                     : AudioItem.empty();

               int size = activity.playlist.size();

               for (int i = 0; i < size && ! this.isCancelled(); ++i)
               {
                  AudioItem item = activity.playlist.getItem(i);

                  if (item != null)
                  {
                     String trackUri = item.uri;

                     // Only the playing item of this playlist can keep or receive a PLAYING,
                     // STREAMING or PAUSED state.
                     boolean isCurrentItem = item.isSameAs(currentItem);

                     // Tracks that the cache service does not know skip reconciliation, but can
                     // still receive a playback state below.
                     if (activity.audioCacheService.isTracked(trackUri))
                     {
                        // get the cache state stored in the cache file

                        CacheItem citem = activity.audioCacheService.getCacheItem(trackUri);

                        // A record marked downloaded is cleared when offline or when its file is
                        // gone.
                        if (citem.downloaded)
                        {
                           if (! networkAccess || ! activity.cachedFileExists(citem.fileName))
                           {
                              activity.audioCacheService.setDownloaded(trackUri, false);
                              updated = true;
                           }
                        }
                        else if (citem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           // A DOWNLOADED state without the flag gets the flag back if the file
                           // exists and the network is up. Otherwise the state falls back to NONE.
                           if (networkAccess && activity.cachedFileExists(citem.fileName))
                              activity.audioCacheService.setDownloaded(trackUri, true);
                           else
                              activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);

                           updated = true;
                        }

                        CacheItem.CacheState status = citem.state;

                        // Queued items with connectivity are restarted. For any other item, a
                        // leftover PLAYING or STREAMING state becomes STOPPED unless it belongs to
                        // the track that is playing now.
                        if (! queuing || status != CacheItem.CacheState.QUEUED)
                        {
                           if ((status == CacheItem.CacheState.PLAYING
                              || status == CacheItem.CacheState.STREAMING)
                              && (! playing || ! isCurrentItem))
                           {
                              activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                              updated = true;
                           }
                        }
                        else
                        {
                           // Only downloadable, non-live items are requeued, which matches the
                           // checks in the context menu actions.
                           if (item.isDownloadable() && ! item.type.isLiveStream())
                           {
                              activity.audioCacheService.download(item.uri);
                           }
                        }
                     }

                     // The current item's cache state follows the service: STREAMING or PLAYING
                     // while playing, PAUSED while paused.
                     if (playing && isCurrentItem)
                     {
                        if (activity.audioService.isPlaying())
                        {
                           activity.audioCacheService.setStatus(trackUri,
                                                                     activity.audioService.isStreaming()
                              ? CacheItem.CacheState.STREAMING
                              : CacheItem.CacheState.PLAYING);
                           updated = true;
                        }
                        else if (activity.audioService.isPaused())
                        {
                           activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
                           updated = true;
                        }
                     }
                  }
               }
            }
            else
            {
               // audio service is not bound

               int size = activity.playlist.size();

               // Without a connected service, only the downloaded flags and DOWNLOADED states are
               // reconciled. Queue and playback states stay as they are.
               for (int i = 0; i < size && ! this.isCancelled(); ++i)
               {
                  AudioItem item = activity.playlist.getItem(i);

                  if (item != null)
                  {
                     String trackUri = item.uri;

                     if (activity.audioCacheService.isTracked(trackUri))
                     {
                        CacheItem citem = activity.audioCacheService.getCacheItem(trackUri);

                        // The same downloaded checks as in the connected branch, with the clearing
                        // moved to the else part.
                        if (citem.downloaded)
                        {
                           if (networkAccess && activity.cachedFileExists(citem.fileName))
                           {
                              // do nothing
                           }
                           else
                           {
                              activity.audioCacheService.setDownloaded(trackUri, false);
                              updated = true;
                           }
                        }
                        else
                        {
                           CacheItem.CacheState status = citem.state;

                           if (status == CacheItem.CacheState.DOWNLOADED)
                           {
                              if (networkAccess && activity.cachedFileExists(citem.fileName))
                                 activity.audioCacheService.setDownloaded(trackUri, true);
                              else
                                 activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                              updated = true;
                           }
                        }
                     }
                  }
               }
            }
         }
         else if (activity.playlist != null)
         {
            AudioCacheService acs = activity.audioCacheService;
         }

         // The flag tells onPostExecute whether the rows need to be redrawn.
         return new Boolean(updated);
      }

      @Override
      protected final void onCancelled()
      {
      }

      /**
       * Runs on the main thread after the background work. A cancelled run, or one with no
       * changes, leaves the list untouched.
       */
      @Override
      protected final void onPostExecute(Boolean result)
      {
         if (! this.isCancelled() && result.booleanValue()
            && activity.recyclerView != null)
         {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * This is true only when both exist and the service's playlist matches this one. All "act only
    * on our playback" checks use it.
    */
   private boolean isPlaylistActive()
   {
      return audioService != null && playlist != null
         && playlist.matches(audioService.getPlaylist());
   }

   //<editor-fold desc="Permissions">
   //=====PERMISSIONS--BEGIN================================================================================================

   private boolean canWriteSettings()
   {
      // From Android M onward, writing system settings needs the user's grant, which
      // Settings.System.canWrite reports. Earlier versions report true.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
         return Settings.System.canWrite(this);

      return true;
   }

   /**
    * Stores the pending action and index and asks the user for confirmation. OK opens the system
    * write-settings screen for this package. Cancel, another button or dismissing the dialog
    * clears the pending request.
    */
   private void requestWriteSettingsPermission(int requestCode, int index)
   {
      pendingRequestCode = requestCode;
      pendingTrackIndex = index;

      String message = getString(R.string.write_settings_permission_request);

      showConfirmDialog(
            message,
            new DialogInterface.OnClickListener()
            {
               @Override
               public final void onClick(DialogInterface dialog, int which)
               {
                  // showConfirmDialog uses this listener for both buttons, so the button is told
                  // apart by which.
                  switch (which)
                  {
                     case DialogInterface.BUTTON_NEGATIVE:
                     {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;

                        break;
                     }
                     case DialogInterface.BUTTON_POSITIVE:
                     {
                        Intent intent
                              = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri packageUri = Uri.parse("package:com.mivorio.dev288282.app408032");
                        intent.setData(packageUri);

                        // Request code 50 is the code that onActivityResult matches to resume the
                        // pending ringtone action.
                        startActivityForResult(intent, 50);

                        break;
                     }
                     default:
                     {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;

                        break;
                     }
                  }
               }
            },
            new DialogInterface.OnCancelListener()
            {
               @Override
               public final void onCancel(DialogInterface dialog)
               {
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
               }
            });
   }

   /**
    * For code 50 the resultCode is not consulted. The permission is checked directly, and the
    * pending action either continues to the storage step or is dropped.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      switch (requestCode)
      {
         case 50:
         {
            //  Continue the pending request if write settings permission
            // was granted, otherwise drop it.

            if (canWriteSettings())
            {
               // Both pending values must still be set, because a cancelled dialog path would have
               // reset them to -1.
               if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                  requestStoragePermission(pendingRequestCode, pendingTrackIndex);
            }
            else
            {
               pendingRequestCode = -1;
               pendingTrackIndex = -1;
            }

            break;
         }
      }

      // The superclass still receives every result, including code 50.
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Records the pending action, then either acts at once when storage access is granted, shows a
    * rationale dialog first, or asks the system directly. The system answer arrives in
    * onRequestPermissionsResult under the same code: 1, 2 or 3.
    */
   private void requestStoragePermission(int requestCode, int index)
   {
      pendingRequestCode = requestCode;
      pendingTrackIndex = index;

      if (ContextCompat.checkSelfPermission(this,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
         != PackageManager.PERMISSION_GRANTED)
      {
         // After an earlier denial, the reason is explained before asking again. The method
         // returns here, and the dialog's OK button makes the request.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            // explain to user why access is needed

            String message = getString(R.string.file_save_permission_request);

            showConfirmDialog(
               message,
               new DialogInterface.OnClickListener()
               {
                  @Override
                  public final void onClick(DialogInterface dialog, int which)
                  {
                     switch (which)
                     {
                        case DialogInterface.BUTTON_NEGATIVE:
                        {
                           pendingRequestCode = -1;
                           pendingTrackIndex = -1;

                           break;
                        }
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                           // pendingRequestCode still holds the code passed in, so the result
                           // comes back with the matching action.
                           ActivityCompat.requestPermissions(Radio92614.this,
                                                             new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                             pendingRequestCode);
                           break;
                        }
                        default:
                        {
                           pendingRequestCode = -1;
                           pendingTrackIndex = -1;

                           break;
                        }
                     }
                  }
               },
               new DialogInterface.OnCancelListener()
               {
                  @Override
                  public final void onCancel(DialogInterface dialog)
                  {
                     pendingRequestCode = -1;
                     pendingTrackIndex = -1;
                  }
               });
            return;
         }

         //  Ask permission.

         ActivityCompat.requestPermissions(this,
                                           new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                           requestCode);
      }
      else
      {
         // permission is already granted

         switch (requestCode)
         {
            // Codes map to types: 1 sets the ringtone, 2 the notification sound, 3 the alarm
            // sound. Any other code does nothing.
            case 1:
            {
               setRingtone(index, RingtoneManager.TYPE_RINGTONE);
               break;
            }
            case 2:
            {
               setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
               break;
            }
            case 3:
            {
               setRingtone(index, RingtoneManager.TYPE_ALARM);
               break;
            }
            default:
               break;
         }

         // The request is finished here, so the pending values are reset.
         pendingRequestCode = -1;
         pendingTrackIndex = -1;
      }
   }

   /**
    * Runs the pending ringtone action for codes 1 to 3 when the first result is a grant. An
    * interrupted request delivers empty arrays, which fail the length check.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode,
                                          String[] permissions,
                                          int[] grantResults)
   {
      switch (requestCode)
      {
         case 1:
         {
            if (grantResults.length > 0
               && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }

            break;
         }
         case 2:
         {
            if (grantResults.length > 0
               && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }

            break;
         }
         case 3:
         {
            if (grantResults.length > 0
               && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }

            break;
         }
         default:
         {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
         }
      }

      // The pending request is cleared whatever the outcome, including for codes handled by the
      // superclass.
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
   }

   //=====PERMISSIONS--END==================================================================================================
   //</editor-fold>

   private void showToast(String text)
   {
      // Null or empty text shows nothing, so callers can pass an optional message.
      if (text != null && text.length() > 0)
      {
         if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

         if (toast != null)
         {
            toast.setText(text);
            toast.show();
         }
      }
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Radio92614_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Radio";
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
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
   protected void onPause()
   {
      super.onPause();

      // Stores the scroll position and playback state each time the screen loses focus, so a later
      // setupPlaylistView can restore them.
      savePlaybackState();

      configurationChanging = false;
   }

   @Override
   protected void onRestart()
   {
      super.onRestart();

      // Only expandable playlists are refreshed when returning to the screen. The ad is refreshed
      // in the same branch.
      if (playlistIsExpandable)
      {
         AdManager.refresh();

         PlaylistStatus status = Radio92614_PlaylistManager.readStatus(this);

         // If the manager's last status is EXPANDED, the list is expanded again and loading is
         // skipped.
         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
            return;
         }

         // A saved file is loaded if it is at most one day old. Any other status does nothing
         // here.
         if (status == PlaylistStatus.SAVED)
            loadPlaylist(86400000L);
      }
   }

   @Override
   protected void onDestroy()
   {
      // Cancelling the fetch keeps its callback from showing dialogs after the activity is gone.
      if (trackInfoTask != null)
      {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }

      // Clearing these references drops the pending track item and the service object together
      // with the destroyed activity.
      pendingTrackItem = null;
      audioService = null;

      super.onDestroy();
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isParentReachable()
   {
      return activityHelper.isReachable(this, "material");
   }

   @Override
   protected void onToolbarSwatchReady(int darkMutedColor, int darkVibrantColor)
   {
      // A -1 swatch means no color was found, and the controls then keep their background.
      if (darkMutedColor != -1)
      {
         controlsBackgroundColor = darkMutedColor;

         LinearLayout box = (LinearLayout)findViewById(R.id.music_controls);
         if (box != null)
            box.setBackgroundColor(controlsBackgroundColor);
      }

      // A -1 here makes applyThemeColor fall back to the toolbar theme's text color.
      applyThemeColor(darkVibrantColor);
   }

   @Override
   protected void onUserLeaveHint()
   {
      // nothing to do
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // called on configuration changes, so we can use this to set a flag

      configurationChanging = true;
      // Sets configurationChanging and returns whatever the superclass retains.
      return super.onRetainCustomNonConfigurationInstance();
   }

   //<editor-fold desc="Track Info Dialog">
   //=====TRACK INFO DIALOG--BEGIN==========================================================================================

   @Override
   public void onSaveInstanceState(Bundle savedInstanceState)
   {
      // The superclass runs first. Then the dialog and refresh state is written under the keys
      // that onCreate reads back.
      super.onSaveInstanceState(savedInstanceState);

      // The item is parcelled only while a fetch is pending, so a restored null means nothing to
      // resume.
      if (pendingTrackItem != null)
         savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);

      savedInstanceState.putString("LastBad7Html", lastBad7Html);
      savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is captured only while the info dialog is open. Otherwise the last
      // stored value is kept.
      if (showingTrackInfo && trackInfoView != null)
      {
         View sv = trackInfoView.findViewById(R.id.scrollview);
         if (sv != null)
         {
            trackInfoScrollY = sv.getScrollY();
            savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
      savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
      savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
      savedInstanceState.putString("TrackInfoYear", trackInfoYear);
      savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
      // The refresh flags and the status text are saved so the menu and the title area match after
      // recreation.
      savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
      savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
      savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
      savedInstanceState.putString("StatusText", statusText);
   }

   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog;

      // Id 2 is the track info dialog and id 3 the indeterminate progress dialog shown while info
      // is fetched. Any other id goes to the superclass.
      switch (id)
      {
         case 2:
         {
            LayoutInflater inflater = LayoutInflater.from(this);
            View view = inflater.inflate(R.layout.audio_track_info, null);

            // The view is kept in a field so that onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll position.
            trackInfoView = view;

            dialog = new AlertDialog.Builder(this)
                  .setCancelable(true)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                     {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                           // Closing the dialog by OK or by cancel marks it as not showing, so the
                           // scroll offset is no longer saved.
                           showingTrackInfo = false;
                        }
                     })
                  .setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                           @Override
                           public final void onCancel(DialogInterface dialog)
                           {
                              showingTrackInfo = false;
                           }
                        })
                  .create();
            break;
         }
         case 3:
         {
            ProgressDialog d = new ProgressDialog(this);
            d.setMessage(getString(R.string.getting_track_info));
            d.setIndeterminate(true);
            // Cancelling the progress dialog stops the fetch and discards the dialog. This happens
            // only when a task exists.
            d.setOnCancelListener(
                  new DialogInterface.OnCancelListener()
                  {
                     @Override
                     public final void onCancel(DialogInterface dialog)
                     {
                        // cancel the AsyncTask and exit the dialog

                        if (trackInfoTask != null)
                        {
                           trackInfoTask.cancel(true);
                           trackInfoTask = null;
                           pendingTrackItem = null;
                           removeDialog(3);
                        }
                     }
                  });

            dialog = d;
            break;
         }
         default:
         {
            dialog = super.onCreateDialog(id);
         }
      }

      return dialog;
   }

   /**
    * Runs each time showDialog is called for a managed dialog. For id 2 it fills the view from the
    * trackInfo fields. For id 3 it starts the background fetch for pendingTrackItem.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      switch (id)
      {
         case 2:
         {
            // Filling is skipped unless the dialog is marked as showing, so a dialog shown without
            // fresh data keeps its old contents.
            if (showingTrackInfo && trackInfoView != null)
            {
               TextView titleText =
                  (TextView) trackInfoView.findViewById(R.id.title_text);
               if (titleText != null)
               {
                  // A missing or empty title is replaced by a fixed text, so the title line always
                  // has content.
                  if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                     titleText.setText(trackInfoTitle);
                  else
                     titleText.setText(getString(R.string.track_has_no_title));
               }

               {
                  View artistHeading =
                     trackInfoView.findViewById(R.id.artist_heading);
                  View artistLine =
                     trackInfoView.findViewById(R.id.artist_line);
                  TextView artistText =
                     (TextView) trackInfoView.findViewById(R.id.artist_text);

                  // Each optional section (artist, album, year, stream status, description) shows
                  // its heading, divider and text only when its string is non-empty. Otherwise all
                  // three views are hidden.
                  if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                  {
                     if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                     if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                     if (artistText != null)
                     {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                     }
                  }
                  else
                  {
                     if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                     if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                     if (artistText != null)
                        artistText.setVisibility(View.GONE);
                  }
               }

               {
                  View albumHeading =
                     trackInfoView.findViewById(R.id.album_heading);
                  View albumLine =
                     trackInfoView.findViewById(R.id.album_line);
                  TextView albumText =
                     (TextView) trackInfoView.findViewById(R.id.album_text);

                  if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                  {
                     if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                     if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                     if (albumText != null)
                     {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                     }
                  }
                  else
                  {
                     if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                     if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                     if (albumText != null)
                        albumText.setVisibility(View.GONE);
                  }
               }

               {
                  View yearHeading =
                     trackInfoView.findViewById(R.id.year_heading);
                  View yearLine =
                     trackInfoView.findViewById(R.id.year_line);
                  TextView yearText =
                     (TextView) trackInfoView.findViewById(R.id.year_text);

                  if (trackInfoYear != null && trackInfoYear.length() > 0)
                  {
                     if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                     if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                     if (yearText != null)
                     {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                     }
                  }
                  else
                  {
                     if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                     if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                     if (yearText != null)
                        yearText.setVisibility(View.GONE);
                  }
               }

               {
                  View shoutcastHeading =
                     trackInfoView.findViewById(R.id.shoutcast_heading);
                  View shoutcastLine =
                     trackInfoView.findViewById(R.id.shoutcast_line);
                  TextView shoutcastText =
                     (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                  if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                  {
                     if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                     if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                     if (shoutcastText != null)
                     {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                     }
                  }
                  else
                  {
                     if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                     if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                     if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                  }
               }

               {
                  View descriptionHeading =
                     trackInfoView.findViewById(R.id.description_heading);
                  View descriptionLine =
                     trackInfoView.findViewById(R.id.description_line);
                  TextView descriptionText =
                     (TextView) trackInfoView.findViewById(R.id.description_text);

                  if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                  {
                     if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                     if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                     if (descriptionText != null)
                     {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // restore the scroll position once the view is laid out

                        final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // The saved scroll offset is applied in a posted runnable so that it runs
                        // after the scroll view has been laid out. It is only restored when a
                        // description section is present.
                        if (sv != null)
                        {
                           sv.post(
                                 new Runnable()
                                 {
                                    @Override
                                    public final void run()
                                    {
                                       sv.scrollTo(0, trackInfoScrollY);
                                    }
                                 }
                           );
                        }
                     }
                  }
                  else
                  {
                     if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                     if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                     if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                  }
               }
            }

            break;
         }
         // Starts the right fetch for the pending item. Live streams use StreamInfoTask2, assets
         // use AssetInfoTask, and other items use StreamInfoTask. Each result ends in the info
         // dialog with id 2.
         case 3:
         {
            AudioItem item = pendingTrackItem;

            if (item != null)
            {
               final AudioItem usedItem = item;

               if (item.type.isLiveStream())
               {
                  // A stream whose uri matches lastBad7Html is not fetched again and shows empty
                  // stream information at once.
                  if (isNewBadHtml(item.uri))
                  {
                     pendingTrackItem = item;

                     StreamInfoTask2.LoadListener callback = new StreamInfoTask2.LoadListener()
                     {
                        @Override
                        public void onLoaded(StreamInfo info)
                        {
                           showTrackInfo(usedItem, info);
                        }
                     };

                     StreamInfoTask2 task = new StreamInfoTask2(callback);
                     trackInfoTask = task;
                     // The uri is passed as the task's single parameter, and the listener forwards
                     // the result to showTrackInfo.
                     task.execute(new String[] { item.uri });
                  }
                  else
                  {
                     showTrackInfo(item, StreamInfo.empty());
                  }
               }
               else
               {
                  // File items share one callback, which fills artist, album and year from the
                  // file's tags instead of stream metadata.
                  pendingTrackItem = item;

                  final TrackInfoCallback callback = new TrackInfoCallback()
                  {
                     @Override
                     public void onTrackInfo(TrackInfo info)
                     {
                        // A fetch without a result still opens the dialog, using the item's own
                        // title and description.
                        if (info == null)
                        {
                           showTrackInfo(usedItem, StreamInfo.empty());
                           return;
                        }

                        // The file's tags fill artist, album and year.
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                        trackInfoTitle = usedItem.title;
                        trackInfoShoutcast = "";
                        trackInfoArtist = info.artist;
                        trackInfoAlbum = info.album;
                        trackInfoYear = info.year;
                        trackInfoDescription = usedItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                     }
                  };

                  // Assets are read through an AssetFileDescriptor. Other uris go to
                  // StreamInfoTask.
                  if (usedItem.isAsset())
                  {
                     // item is an asset

                     AssetInfoTask task = new AssetInfoTask(callback);
                     trackInfoTask = task;

                     try
                     {
                        String fileName = usedItem.uri;
                        String assetsDir = playlist != null ? playlist.folder : null;

                        // A non-empty playlist folder is prefixed to the asset name. For example,
                        // folder "radio" and uri "a.mp3" become "radio/a.mp3".
                        if (assetsDir != null && ! "".equals(assetsDir))
                           fileName = assetsDir + "/" + fileName;

                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
                     }
                     catch (IOException e)
                     {
                        // If the asset cannot be opened, the progress dialog is replaced through
                        // the handler by an info dialog built from the item alone.
                        e.printStackTrace();

                        trackInfoTask = null;
                        pendingTrackItem = null;

                        if (handler != null)
                        {
                           handler.post(new Runnable()
                           {
                              @Override
                              public final void run()
                              {
                                 removeDialog(3);
                                 setTrackInfo(usedItem, StreamInfo.empty());
                                 trackInfoScrollY = 0;
                                 showingTrackInfo = true;
                                 showDialog(2);
                              }
                           });
                        }
                     }
                  }
                  else
                  {
                     StreamInfoTask task = new StreamInfoTask(callback);
                     trackInfoTask = task;
                     task.execute(new String[] { item.uri });
                  }
               }
            }
            else if (handler != null)
            {
               // Without a pending item, for example after a cancel, the progress dialog is
               // removed in a posted runnable so that removal happens after onPrepareDialog
               // returns.
               handler.post(
                  new Runnable()
                  {
                     @Override
                     public final void run()
                     {
                        removeDialog(3);
                     }
                  });
            }

            break;
         }
      }
   }

   /**
    * Clears the fetch state at once, then posts the switch from the progress dialog to the filled
    * info dialog onto the handler's thread.
    */
   private void showTrackInfo(final AudioItem item,
                              final StreamInfo info)
   {
      // Clearing these fields first means onSaveInstanceState no longer records a pending fetch
      // for this item.
      trackInfoTask = null;
      pendingTrackItem = null;

      if (handler != null)
      {
         handler.post(new Runnable()
         {
            @Override
            public final void run()
            {
               removeDialog(3);

               setTrackInfo(item, info);

               trackInfoScrollY = 0;
               showingTrackInfo = true;

               showDialog(2);

               isNewBadHtml(item.uri);
            }
         });
      }
   }

   /**
    * Fills the dialog fields for a stream. When real info is present, the title gets the current
    * song after a blank line, and a status block is built. Artist, album and year are always
    * cleared, so those sections stay hidden.
    */
   private void setTrackInfo(AudioItem item, StreamInfo info)
   {
      String shoutcast;

      // The info is compared by reference with StreamInfo.empty(), and that object counts as
      // having no data.
      if (info != null && info != StreamInfo.empty())
      {
         String newline
               = System.getProperty("line.separator");

         // For example, a station "Jazz" playing "Tune" gives "Jazz", two line separators, then
         // "Tune". An empty song title leaves just "Jazz".
         trackInfoTitle = info.getSongTitle().length() > 0
               ? item.title + newline + newline +
                 info.getSongTitle() : item.title;

         // Status, current and unique listeners, peak, maximum and bitrate each take one line,
         // joined by the system line separator.
         shoutcast = getString(info.status != 0
               ? R.string.metadata_status_online
               : R.string.metadata_status_offline) + newline +
              getString(R.string.metadata_current_listeners,
                        info.currentListeners,
                        info.uniqueListeners) + newline +
              getString(R.string.metadata_peak_listeners,
                        info.peakListeners) + newline +
              getString(R.string.metadata_max_listeners,
                        info.maxListeners) + newline +
              getString(R.string.metadata_bitrate,
                        info.bitrate);
      }
      else
      {
         trackInfoTitle = item.title;
         shoutcast = "";
      }

      trackInfoShoutcast = shoutcast;
      // Empty strings make onPrepareDialog hide these three sections.
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }

   /**
    * Attaches the playlist to the list and restores the saved scroll row. It then starts a
    * requested track if the service is already connected and free. It returns early until onCreate
    * has created the RecyclerView.
    */
   private void setupPlaylistView()
   {
      if (recyclerView == null)
         return;

      // The adapter is created once. Later calls swap the playlist into it, which keeps the same
      // adapter instance.
      if (recyclerView.getAdapter() == null)
      {
         // set up the track list

         PlaylistAdapter adapter
               = new PlaylistAdapter(Radio92614.this,
                                                  Radio92614.this,
                                                  Radio92614.this,
                                                  playlist,
                                                  R.layout.audio_list_row_radio92614);
         recyclerView.setAdapter(adapter);
      }
      else
      {
         // update the view without replacing the adapter

         PlaylistAdapter adapter
               = (PlaylistAdapter)recyclerView.getAdapter();
         if (adapter != null)
            adapter.setPlaylist(playlist);
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
         // The row saved by savePlaybackState is restored, with 0 when nothing was saved.
         int position = prefs.getInt("listIndex", 0);

         if (layoutManager != null)
            layoutManager.scrollToPosition(position);
      }

      // play the autoplay track

      if (playlist != null && audioService != null)
      {
         // An autoplay request from the intent is used only here or in onServiceConnected,
         // whichever first sees both the playlist and the service, and it is then cleared.
         if (autoPlayTrack >= 0)
         {
            boolean haveCurrent
                  = playlist.matches(audioService.getPlaylist());

            // A track starts only if the service is stopped, or paused on a different playlist, so
            // a paused track of this list is not replaced.
            if (audioService.isStopped()
               || (audioService.isPaused() && ! haveCurrent))
            {
               playTrack(autoPlayTrack);
            }

            // The request is cleared even if playback was not started, so it does not fire later.
            autoPlayTrack = -1;
            playFirstTrack = false;
         }
         else if (! playFirstTrack)
            ;
         else
         {
            // Same rule as the autoplay case, but it starts the first row.
            boolean haveCurrent
                  = playlist.matches(audioService.getPlaylist());

            if (audioService.isStopped()
               || (audioService.isPaused() && ! haveCurrent))
            {
               playTrack(0);
            }

            playFirstTrack = false;
         }
      }
   }

   /**
    * Shows an OK and Cancel dialog that sends both buttons to one listener. Dismissing it by back
    * or touching outside goes to cancelCallback.
    */
   private void showConfirmDialog(String message,
                                  DialogInterface.OnClickListener callback,
                                  DialogInterface.OnCancelListener cancelCallback)
   {
      AlertDialog dialog = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, callback)
            .setNegativeButton(android.R.string.cancel, callback)
            .setOnCancelListener(cancelCallback)
            .create();
      dialog.show();
   }

   //=====TRACK INFO DIALOG--END============================================================================================
   //</editor-fold>

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   /**
    * Links the activity to AudioService. On connect it syncs the UI and the playlist with the
    * service and runs any pending autoplay.
    */
   private ServiceConnection playerConnection =
      new ServiceConnection()
      {
         @Override
         public final void onServiceConnected(ComponentName className,
                                        IBinder binder)
         {
            // cast the IBinder and get the AudioService instance

            ServiceBinder serviceBinder = (ServiceBinder) binder;

            // The binder gives access to the service instance through its serviceRef.
            audioService = (AudioService) serviceBinder.serviceRef.get();
            audioServiceBound = true;

            // The UI is refreshed before the playlist sync, using whatever list the service
            // already holds.
            refreshPlaybackUi();

            // start blinking if paused

            if (audioService != null
               && isPlaylistActive()
               && audioService.getState() == AudioService.PlaybackState.Paused)
            {
               startBlinking();
            }

            // if the playlist isn't in the service, put it there

            if (playlist != null && audioService != null)
            {
               // An empty service receives this list. A matching service list replaces this one,
               // so both share one instance and its current index. A service playing something
               // else is left alone.
               Playlist sp = audioService.getPlaylist();

               if (sp == null || sp.size() == 0)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                  audioService.setAutoStart(false);
               }
               else if (playlist.matches(sp))
               {
                  // The adapter is pointed at the service's instance so that row state follows the
                  // service.
                  playlist = sp;
                  audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
                  audioService.setAutoStart(false);

                  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (adapter != null)
                     adapter.setPlaylist(sp);
               }

               // Unlike setupPlaylistView, this path starts the requested track without checking
               // the service state first.
               if (autoPlayTrack >= 0)
               {
                  playTrack(autoPlayTrack);

                  autoPlayTrack = -1;
                  playFirstTrack = false;
               }
               else if (playFirstTrack)
               {
                  playTrack(0);
                  playFirstTrack = false;
               }
            }
         }

         // Only the bound flag is cleared. audioService keeps its last reference until onDestroy.
         @Override
         public final void onServiceDisconnected(ComponentName className)
         {
            audioServiceBound = false;
         }
      };

   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName componentName,
                                     IBinder binder)
      {
         // cast the IBinder and get the AudioCacheService instance

         ServiceBinder serviceBinder = (ServiceBinder) binder;

         // Once connected, the cache service switches to one cache file and loads this screen's
         // cache file, Radio92614_cache.dat.
         audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
         audioCacheBound = true;

         audioCacheService.switchFile("audio_cache.dat");

         audioCacheService.loadFile("Radio92614_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName componentName)
      {
         audioCacheBound = false;
         cacheLoader = null;
      }
   };

   private CacheLoader cacheLoader;

   /**
    * Finds the time view on first use and keeps it in the field that the blinker and the progress
    * updater also use.
    */
   private void setTimeText(String text)
   {
      if (timeCurrentView == null)
         timeCurrentView = (TextView) findViewById(R.id.time_current);

      if (timeCurrentView != null)
         timeCurrentView.setText(text);
   }

   /**
    * Stores the text in statusText before touching the view, so receivers and saved state see the
    * last title even when the view is missing.
    */
   private void setTrackTitle(String title)
   {
      statusText = title;

      if (trackTitleView == null)
         trackTitleView = (TextView) findViewById(R.id.track_title);

      if (trackTitleView != null)
         trackTitleView.setText(title);
   }

   /**
    * Marks the row as current, then sends the service its play action with the track index.
    * Nothing is sent if the adapter has no item at that index or the service is not connected.
    */
   private void playTrack(int trackIndex)
   {
      // The index changes even when nothing is sent, which moves the current row marker.
      if (playlist != null)
         playlist.setCurrentIndex(trackIndex);

      // start AudioService, bind it and tell it to play an item

      PlaylistAdapter adapter
            = (PlaylistAdapter) recyclerView.getAdapter();

      AudioItem audioItem = null;
      if (adapter != null)
         audioItem = adapter.getItem(trackIndex);

      if (audioItem != null)
      {
         if (audioService != null)
         {
            // The service gets this playlist before the intent, so the index refers to this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
            audioService.setAutoStart(false);

            Intent intent
               = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());

            intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Clearing the view field makes refreshPlaybackUi set the title text again from the
            // service.
            trackTitleView = null;

            // If the service is not bound yet, binding with the same intent connects it and calls
            // onServiceConnected. Otherwise the UI is refreshed now.
            if (! audioServiceBound)
            {
               audioServiceBinding = true;  // prevents onStart() from calling bindService() again

               bindService(intent,
                           playerConnection,
                           Context.BIND_AUTO_CREATE);
            }
            else
               refreshPlaybackUi();
         }
      }
   }

   /**
    * Syncs the title, time, progress updater and buttons with the service. It does nothing unless
    * the service holds this playlist.
    */
   private void refreshPlaybackUi()
   {
      if (audioService != null && isPlaylistActive())
      {
         // set up the text view

         if (audioService.hasTrack())
         {
            // The title is only written when the view field is null, as playTrack and onStop leave
            // it, so it does not overwrite newer text.
            if (trackTitleView == null)
               setTrackTitle(audioService.getNowPlayingText());

            // A position of -1 means the service has none, and the time shows 0:00.
            int position = audioService.getPosition();

            if (position != -1)
               setTimeText(TimeFormatter.format(position));
            else
               setTimeText("0:00");

            if (audioService.isPlaying())
            {
               // show current position

               if (timeCurrentView != null)
               {
                  // Any queued update is removed before a new one is posted one second later, so
                  // only one update chain runs.
                  timeCurrentView.removeCallbacks(progressUpdater);
                  timeCurrentView.postDelayed(progressUpdater, 1000L);
               }
            }
         }
         else
            setTimeText("0:00");

         // set the play/pause button

         boolean playing = audioService.isPlaying();

         updatePlayPauseButtons(playing);
      }
   }

   /**
    * Updates the seek bar and time every 1000 ms while the service is playing, and posts itself
    * again each time. The chain ends when playback stops, and onStop removes pending runs from the
    * time view.
    */
   private Runnable progressUpdater
         = new Runnable()
   {

      @Override
      public final void run()
      {
         // With no service reference, the chain ends without posting again.
         if (audioService == null)
            return;

         // With a seek bar, both it and the time are updated and the next run is posted on the
         // bar. Without one, only the time is updated and the next run is posted on the time view.
         if (seekBar != null)
         {
            int position = audioService.getPosition();

            if (position != -1)
            {
               seekBar.setProgress(position);
               setTimeText(TimeFormatter.format(position));
            }
            else
            {
               seekBar.setProgress(position);
               setTimeText("0:00");
            }

            if (audioService.isPlaying())
               seekBar.postDelayed(progressUpdater, 1000L);
         }
         else
         {
            int position = audioService.getPosition();

            if (position != -1)
            {
               setTimeText(TimeFormatter.format(position));
            }
            else
            {
               setTimeText("0:00");
            }

            if (audioService.isPlaying())
               timeCurrentView.postDelayed(progressUpdater, 1000L);
         }
      }
   };

   // handle clicks on the player controls

   @Override
   public void onClick(View v)
   {
      // Handles the control buttons. Play, pause and stop need the connected service. Previous and
      // next use the service when it holds this playlist, and otherwise move through the list
      // locally.
      if (v == null)
         return;

      switch (v.getId())
      {
         // Play hands the service this playlist and its current index, or 0 without a playlist,
         // then logs analytics.
         case R.id.play:
         {
            if (audioService != null)
            {
               // play the current track

               audioService.setPlaylist(playlist);
               audioService.playerType = AudioService.PLAYER_TYPE_STREAM;

               Intent intent
                  = new Intent(audioService.getPlayAction(),
                               null,
                               this,
                               audioService.getClass());

               int trackIndex = playlist != null
                  ? playlist.getCurrentIndex()
                  : 0;

               intent.putExtra(
                  "com.mivorio.dev288282.app408032.extra.TRACK_INDEX",
                  trackIndex);

               intent.putExtra(
                  "com.mivorio.dev288282.app408032.extra.PLAYER_TYPE",
                  3);

               startService(intent);

               getEventName();
               getActivityTitleForAnalytics();
               Analytics.logEvent("Radio", "Play", "Radio92614");
            }

            break;
         }
         case R.id.pause:
         {
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getPauseAction(),
                                          null,
                                          this,
                                          audioService.getClass());

               startService(intent);
            }

            break;
         }
         case R.id.stop:
         {
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getStopAction(),
                                          null,
                                          this,
                                          audioService.getClass());

               startService(intent);
            }

            break;
         }
         case R.id.prev:
         {
            // When the service holds this playlist it chooses the previous track. Otherwise only
            // the local current index moves and the rows are redrawn, without starting playback.
            if (isPlaylistActive())
            {
               // start AudioService's play previous track action

               Intent intent = new Intent(audioService.getPreviousAction(),
                                          null,
                                          this,
                                          audioService.getClass());

               startService(intent);
               break;
            }

            if (playlist != null)
            {
               playlist.previous();

               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            break;
         }
         case R.id.next:
         {
            if (isPlaylistActive())
            {
               // start AudioService's play next track action

               Intent intent
                  = new Intent(audioService.getNextAction(),
                               null,
                               this,
                               audioService.getClass());

               startService(intent);
               break;
            }

            if (playlist != null)
            {
               // Moves the local index with a manual advance and redraws the rows, without
               // starting playback.
               playlist.advance(Playlist.AdvanceMode.MANUAL);

               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            break;
         }
         case R.id.indicator_shuffle:
         {
            // Toggles between sequential and shuffle, with a toast naming the new mode.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
               setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                               getString(R.string.audio_shuffle_is_on));
            }
            else
            {
               setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                               getString(R.string.audio_shuffle_is_off));
            }

            break;
         }
         case R.id.indicator_repeat:
         {
            // A missing playlist or a null repeat mode counts as OFF, so the first tap selects
            // ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
               ? playlist.repeatMode
               : Playlist.RepeatMode.OFF;

            // Each tap moves to the next mode in the cycle OFF → ONE_TRACK → ALL_TRACKS → OFF.
            switch (repeatMode)
            {
               case OFF:
               {
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                  break;
               }
               case ONE_TRACK:
               {
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                  break;
               }
               case ALL_TRACKS:
               {
                  setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                  break;
               }
               default:
                  break;
            }

            break;
         }
      }
   }

   /**
    * Sets the shuffle mode on this list and on the service's list, which may be the same instance.
    * It saves the mode name under PLAYLIST_MODE and shows the message when there is one. The menu
    * passes null, so it shows no toast.
    */
   private void setPlaylistMode(Playlist.ShuffleMode newMode, String showToast)
   {
      // update the shuffle mode of this playlist and the audio service's playlist

      Playlist current = playlist;

      if (current != null)
         current.shuffleMode = newMode;

      Playlist servicePlaylist = audioService != null
         ? audioService.getPlaylist()
         : null;

      // Without a connected service, only the local list changes. The saved preference still
      // records the mode.
      if (servicePlaylist != null)
         servicePlaylist.shuffleMode = newMode;

      // save the playlist mode

      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("PLAYLIST_MODE", newMode.name());
            editor.commit();
         }
      }

      if (showToast != null && showToast.length() > 0)
         showToast(showToast);
   }

   /**
    * Sends the repeat mode to the service, sets it on the local list and saves its name under
    * REPEAT_MODE. A null message, as from the menu, shows no toast.
    */
   private void setRepeatMode(Playlist.RepeatMode newMode, String message)
   {
      if (audioService != null)
         audioService.setRepeatMode(newMode);

      if (playlist != null)
         playlist.repeatMode = newMode;

      // save the repeat mode in the preferences

      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", newMode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0)
         showToast(message);
   }

   @Override
   protected void onStart()
   {
      super.onStart();

      // The player type is read from preferences each time the screen becomes visible.
      playerType = PodcastPreferences.getPlayerType(Radio92614.this);

      // Binding happens once per start. audioServiceBinding blocks a second request until onStop
      // resets it, and onServiceConnected completes the setup.
      if (! audioServiceBound && ! audioServiceBinding)
      {
         audioServiceBinding = true;  // prevents bindService() from being called again

         // start and bind the AudioService

         Intent intent = new Intent("com.mivorio.dev288282.app408032.audio.action.START",
                                    null,
                                    this,
                                    AudioService.class);

         intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);

         bindService(intent,
                     playerConnection,
                     Context.BIND_AUTO_CREATE);
      }

      // Each receiver is registered only while its field is null. onStop unregisters it and sets
      // the field back to null, which keeps registration and removal paired.
      if (audioServiceReceiver == null)
      {
         // intercept service state, position and now playing text broadcasts

         IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED");
         filter.addAction("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.dev288282.app408032.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }

      if (setRingtoneReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.mivorio.dev288282.app408032.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null)
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }

      if (playlistManagerReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.mivorio.dev288282.app408032.Radio92614.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mivorio.dev288282.app408032.Radio92614.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.dev288282.app408032.Radio92614.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.dev288282.app408032.Radio92614.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivorio.dev288282.app408032.Radio92614.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null)
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }

      // Before the service connects, audioService is null after a fresh creation and this call
      // does nothing. onServiceConnected then does the refresh.
      refreshPlaybackUi();
   }

   /**
    * Undoes onStart. It saves an expandable playlist, cancels the cache sync, unbinds the service,
    * unregisters the receivers, stops the blinking and progress updates, and resets the refresh
    * action.
    */
   @Override
   protected void onStop()
   {
      super.onStop();

      // save the playlist if it's expandable and not saved yet

      if (playlistIsExpandable)
      {
         // A save is skipped while the manager is already saving, so two saves of the same file do
         // not overlap.
         if (! Radio92614_PlaylistManager.isSaving(this))
         {
            savePlaylist();
         }
      }

      if (cacheSyncTask != null)
      {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // Both flags are reset here so the next onStart binds again.
      if (audioServiceBound)
      {
         unbindService(playerConnection);
         audioServiceBound = false;
         audioServiceBinding = false;
      }

      if (audioServiceReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);

         audioServiceReceiver = null;
      }

      if (setRingtoneReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(setRingtoneReceiver);

         setRingtoneReceiver = null;
      }

      if (playlistManagerReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      // Blinking stops before the screen is hidden, leaving the time view visible.
      stopBlinking();

      if (timeCurrentView != null)
         timeCurrentView.removeCallbacks(progressUpdater);

      // Clearing these view fields makes the next refreshPlaybackUi and resetProgress look the
      // views up again.
      trackTitleView = null;
      seekBar = null;

      // Collapses any refresh progress and drops a deferred expansion request.
      collapseRefreshAction();
   }

   /**
    * Receives the two SetRingtoneService results. Neither action changes the screen.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET".equals(action))
         {
            // nothing to do here
         }
         else if ("com.mivorio.dev288282.app408032.SetRingtoneService.ERROR".equals(action))
         {
            // nothing to do here
         }
      }
   }
}
