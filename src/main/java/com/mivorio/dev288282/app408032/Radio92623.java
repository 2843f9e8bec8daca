/*
 * Runs a radio playlist screen. It shows the tracks in a RecyclerView with play, pause and stop
 * controls, and drives a bound AudioService through startService intents and the local broadcasts
 * it sends back. The playlist is either built at once from resource arrays, or loaded and expanded
 * in the background by Radio92623_PlaylistManager, whose broadcasts replace the playlist field and
 * the adapter contents. onStart binds the service and registers three receivers; onStop saves the
 * playlist, unbinds and unregisters them. Per-track context actions include setting a ringtone
 * after the write-settings and storage permissions are granted, sharing, caching, and a track-info
 * lookup that shows progress dialog 3 and then result dialog 2.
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
import android.content.pm.PackageManager;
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
 * The activity is its own click listener, item-click listener and track-menu listener, so it
 * passes itself three times when setupAdapter creates the PlaylistAdapter.
 */
public class Radio92623 extends MivorioActivity implements View.OnClickListener,PlaylistAdapter.ItemClickListener,PlaylistAdapter.OnTrackMenuListener
{
	/**
	 * -1 means not set yet. onCreate replaces it with AppNames.getDefaultId, and the share
	 * fallbacks pass it to AppNames.getName.
	 */
	int accentColor = -1;

	/**
	 * Static, so every instance of this activity shares one checker. isParentReachable queries it
	 * with the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * True when the resource arrays say the playlist must be expanded by the playlist manager
	 * rather than built in place. It decides between loading and building in onCreate, gates the
	 * re-check in onRestart and the save in onStop, and is kept in the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or setupAdapter call plays track 0 and then clears
	 * it. onCreate resets it to false.
	 */
	private boolean autoPlayPending;
	/**
	 * Records a request to show refresh progress that arrived before the refresh menu item
	 * existed. onCreateOptionsMenu replays it once the item is found.
	 */
	private boolean progressStartPending;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
	 * consumed once, either in the service connection callback or in setupAdapter, and then reset
	 * to -1.
	 */
	private int autoPlayTrack = -1;
	private int pendingTrackIndex = -1;
	/**
	 * pendingPermission holds the action type (1 ringtone, 2 notification sound, 3 alarm) and
	 * pendingTrackIndex the track. Both wait across the system settings screen and the runtime
	 * permission prompt, and -1 means nothing is pending. Every refusal or completion path resets
	 * both to -1.
	 */
	private int pendingPermission = -1;
	/**
	 * Set true when a configuration-change instance is being retained, and cleared again in
	 * onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Display rotation captured once in onCreate. -1 means no default display was available.
	 */
	private int rotation = -1;
	
	/**
	 * Overwritten in onStart from PodcastPreferences, so the STREAM default only holds before the
	 * first start.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private Toast toast = null;
	private boolean serviceBound = false;
	/**
	 * serviceBound is true after onServiceConnected. serviceBinding is true while a bind is in
	 * flight. Checking both stops onStart from binding twice, and onStop resets both after
	 * unbinding.
	 */
	private boolean serviceBinding = false;
	private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private int toolbarColor;
	/**
	 * ARGB colours with 0xdf alpha, a mostly opaque white. applyThemeColors replaces them from the
	 * toolbar theme or the swatch colour.
	 */
	private int textColor = 0xdfffffff;
	private int filterColor = 0xdfffffff;
	/**
	 * These flags gate which entries onCreateTrackMenu adds and which groups onContextItemSelected
	 * acts on. A disallowed entry is never shown, and its group is still consumed if it arrives.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuShown = true;

    private CacheLoader cacheLoader;
    private CacheSyncTask cacheTask;

	private static boolean enabled = true;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private SeekBar seekBar;
	private TextView timeView;
	private TextView titleView;
	/**
	 * Phase flag for blinkTimer: each tick shows the time view when true, hides it when false,
	 * then flips.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created as a field, so it is bound to the thread that constructs the activity. Task
	 * callbacks post dialog removal and display through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Null until the options menu is built, and also when the refresh item was removed because
	 * needRefresh was false. start/stopRefreshProgress expand or collapse its action view.
	 */
	private MenuItem refreshMenuItem;
    /**
     * Decides whether the refresh menu item is kept. It is set when the playlist is expandable and
     * is kept in the saved state.
     */
    private boolean needRefresh;


    /**
     * Taken from the binder in playerConnection, and nulled in onDestroy but not on disconnect.
     * Nearly every playback path checks it for null before use.
     */
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

	/**
	 * Fields shown by track-info dialog 2. Each lookup path fills them, onPrepareDialog writes
	 * them into trackInfoView, and onSaveInstanceState keeps them so the dialog can be refilled
	 * after recreation.
	 */
	String trackArtist;
	String trackAlbum;
	String trackTitle;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	boolean showingTrackInfo;
	private String statusText;
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * pendingItem is the track whose info lookup is running or about to start, and pendingTask is
	 * the AsyncTask doing it. Both are cleared when a result is shown, on cancel, on failure and
	 * in onDestroy. A non-null pendingItem is saved so onCreate knows a lookup was in progress.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/**
	 * Stream URL compared against by hasNewBadHtml. A live stream whose URL equals it skips the
	 * network lookup and gets empty stream info instead.
	 */
	volatile String lastBadHtml;

	@Override
	public final void onItemClick(int index)
	{
		// A negative index is ignored, so no playback or analytics event follows.
		if (index < 0)
			return;

		playTrack(index);

		// Both return values are discarded; only the logEvent call has an effect.
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio","Play","Radio92623");
	}

	/**
	 * Group ids encode the action (6 track info, 1 ringtone, 2 notification sound, 3 alarm, 4
	 * share) and the item id carries the track index. onContextItemSelected decodes both. Nothing
	 * is added when the index is outside the playlist.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int index)
	{
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				
				// add the track info option
				menu.add(6,index,0,R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// A ringtone only makes sense on a device with a phone radio, so this entry also needs
			// hasTelephony.
			if (ringtoneAllowed && hasTelephony())
				menu.add(1,index,0,R.string.audio_context_menu_ringtone);
			
			if (notificationAllowed)
				menu.add(2,index,0,R.string.audio_context_menu_notification_sound);
        
			if (alarmAllowed)
				menu.add(3,index,0,R.string.audio_context_menu_alarm_sound);

			if (shareAllowed)
				menu.add(4,index,0,R.string.audio_context_menu_share);
		}
	}

    @Override
    protected String getActivityTitleForAnalytics()
    {
		return this.getString(R.string.Radio92623_activity_title);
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
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
    protected boolean isDetailActivity()
    {
		return false;
    }

    /**
     * Asks the shared static checker, with the "material" key, whether the parent screen can be
     * reached.
     */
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 50 comes only from requestWriteSettings. The settings screen gives no useful result
		// code, so the permission is re-checked directly. If it was granted and an action is
		// waiting, the flow continues to the storage permission step; otherwise the waiting action
		// is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				// set the ringtone, notification sound, ...
				if (pendingPermission != -1 && pendingTrackIndex != -1)
				{
					applyWithStoragePermission(pendingPermission,pendingTrackIndex);
				}
			}
			else
			{
				pendingPermission = -1;
				pendingTrackIndex = -1;
			}
		}

		// The base class still sees every result, including code 50.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
    @Override
    public void onBackPressed()
    {
		super.onBackPressed();
    }

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			// Each case either sends an intent to the bound service or changes the local playlist.
			// Buttons whose service action needs a connection do nothing while audioService is
			// null.
			switch (view.getId())
			{
				case R.id.play:
				    if(audioService != null)
				    {
                        // The service is given this playlist before the intent starts it, so play
                        // always refers to this screen's list. Without a playlist the index extra
                        // is 0; otherwise it is the current index, which may be -1.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioService.PLAYER_TYPE_STREAM;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                        intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE",AudioService.PLAYER_TYPE_STREAM);

                        startService(intent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio","Play","Radio92623");
                    }
					break;
					
				case R.id.pause:
				    if(audioService != null)
				    {
                        Intent intent = new Intent(audioService.getPauseAction(),null,this,audioService.getClass());
    					
                        startService(intent);
                    }
					break;
				case R.id.stop:
                    if(audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(intent);
                    }
					break;
				case R.id.prev:
					// When the service holds this playlist, the move goes through the service so
					// the audio follows it. Otherwise only the local cursor moves and the list
					// redraws, and nothing plays.
					if (isCurrentPlaylistPlaying())
					{
						Intent intent = new Intent(audioService.getPreviousAction(),null,this,audioService.getClass());
						
						startService(intent);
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
						Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.next:
					// Same split as previous: the service advances when it owns this playlist,
					// otherwise the playlist advances manually and the list redraws.
					if (isCurrentPlaylistPlaying())
					{
						Intent intent = new Intent(audioService.getNextAction(),null,this,audioService.getClass());
						
						startService(intent);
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
						Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
					}

					break;
				case R.id.indicator_shuffle:
					// Any mode other than SEQUENTIAL, including null, switches back to SEQUENTIAL.
					// So a press from SEQUENTIAL turns shuffle on and any other press turns it
					// off.
					if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE,getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,getString(R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat:
					{
						// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing
						// playlist or null repeat mode counts as OFF, so the first press gives
						// ONE_TRACK.
						Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

						if (playlist != null && playlist.repeatMode != null)
							repeatMode = playlist.repeatMode;

						switch (repeatMode)
						{
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK,getString(R.string.repeating_current_song));
							break;

						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,getString(R.string.repeating_all_songs));
							break;
							
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF,getString(R.string.repeat_is_off));
							break;
						}
					}
					break;
				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Item ids are track indexes set by onCreateTrackMenu and group ids pick the action. An
		// item id of -1 did not come from that menu and goes to the base class.
		int itemId = item.getItemId();

		if (itemId == -1)
			return super.onContextItemSelected(item);

		int type = item.getGroupId();
		Intent intent;

		// Groups 1 to 4 and 6 always return true, even when the action is disallowed or fails, so
		// the base class never sees them.
		switch (type)
		{
			case 1: // ringtone
				if (ringtoneAllowed)
				{
					// With write-settings access the flow goes straight to the storage permission
					// check. Without it, the system settings screen is opened first and the flow
					// resumes in onActivityResult with code 50.
					if (canWriteSettings())
					{
						applyWithStoragePermission(1,itemId);
					}
					else
					{
						requestWriteSettings(1,itemId);
					}

					return true;
				}
				return true;

			case 2: // notification
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						applyWithStoragePermission(2,itemId);
					}
					else
					{
						requestWriteSettings(2,itemId);
					}

					return true;
				}
				return true;

			case 3: // alarm
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						applyWithStoragePermission(3,itemId);
					}
					else
					{
						requestWriteSettings(3,itemId);
					}
					return true;
				}
				return true;

			case 4: // share
				if (shareAllowed)
				{
					intent = null;

					if (playlist != null)
					{
						// The share text comes from buildNowPlayingText. If that text is empty,
						// the app name is shared instead.
						AudioItem trackItem = playlist.getItem(itemId);

						if (trackItem != null)
						{
							String text = buildNowPlayingText(trackItem);

							if (text.length() == 0)
								text = getString(R.string.listening_to, AppNames.getName(this,accentColor));

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
							Toast.makeText(this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();

					if (intent != null)
					{
						startActivity(intent);
						return true;
					}
				}
				return true;

			case 6: // track info

				if (playlist != null)
				{
					AudioItem ti = playlist.getItem(itemId);

					if (ti != null)
					{
						ti.type.isLiveStream();
						// The item is stored before showDialog(3), because onPrepareDialog for
						// dialog 3 reads pendingItem to start the lookup.
						pendingItem = ti;
						showDialog(3);
					}
				}
				return true;
		}

		// Groups 11 to 19 fall through to the final return true when their conditions fail. Any
		// other group goes to the base class.
		switch (type)
		{
		case 11 : // download
			if (playlist != null)
			{
				AudioItem ci = playlist.getItem(itemId);

				// Download-and-play needs a downloadable item that is not a live stream; otherwise
				// the case breaks and still reports handled.
				if (ci != null && ci.isDownloadable() && !ci.type.isLiveStream())
				{
					// PendingIntents whose intents differ only in extras are treated as the same.
					// A fresh request code per download keeps each track's play intent, with its
					// own index and title, from replacing another's.
					int reqCode = IdGenerator.next();
					Playlist playlist = this.playlist;
					String title = ci.title;
					
                    // This play intent only runs once the cache service fires reloadIntent after
                    // the download. It carries the playlist id, the manager's action prefix and a
                    // pending load of the playlist file, so the service can rebuild the playlist
                    // before playing.
                    Intent playIntent = new Intent("com.mivorio.dev288282.app408032.audio.action.PLAY", null, this, AudioService.class);

    			    playIntent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", itemId);
    			    playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE",AudioService.PLAYER_TYPE_STREAM);
    			    if (playlist != null)
    			    	playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_ID",playlist.id);
    			    playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_MANAGER_PREFIX",Radio92623_PlaylistManager.getActionPrefix());
    			    if (title != null && !title.isEmpty())
    			    	playIntent.putExtra("com.mivorio.dev288282.app408032.extra.TITLE",title);
					
					Intent loadIntent = Radio92623_PlaylistManager.createLoadIntent(this,"Radio92623_playlist.json");

					playIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this,
									IdGenerator.next(),
									loadIntent, 0));
					
					PendingIntent reloadIntent =
							PendingIntent.getService(this,
									reqCode,
									playIntent, 0);
					
					if (reloadIntent != null)
					{
						// A bound cache service is called directly. Otherwise the same request is
						// sent as a DOWNLOAD intent that carries the autoplay intent as an extra.
						if (audioCacheService != null)
							audioCacheService.enqueueDownload(ci.uri,false,true,reloadIntent);
						else
						{
							Intent downloadIntent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD",null,getApplicationContext(),AudioCacheService.class);
							
							downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI",ci.uri);
							downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY",true);
							downloadIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY_INTENT",reloadIntent);
							
							startService(downloadIntent);
						}

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio","Play","Radio92623");
					}
					else
						Toast.makeText(this,R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					
					return true;
				}
			}
			break;
			
		case 12 : // download without playing
			if (playlist != null)
			{
				AudioItem ci = playlist.getItem(itemId);

				if (ci != null && ci.isDownloadable() && !ci.type.isLiveStream())
				{
					// Plain download with no autoplay: a direct call when the cache service is
					// bound, otherwise a DOWNLOAD intent with AUTOPLAY false.
					if (audioCacheService != null)
						audioCacheService.download(ci.uri);
					else
					{
						intent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD",null,getApplicationContext(),AudioCacheService.class);
						
						intent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI",ci.uri);
						intent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY",false);
						
						startService(intent);
					}

					return true;
				}
			}
			break;

		case 13 : // cancel download
			// Cancelling needs the bound cache service; there is no intent fallback here.
			if (playlist != null && audioCacheService != null)
			{
				AudioItem ci = playlist.getItem(itemId);

				if (ci != null)
				{
					audioCacheService.cancelDownload(ci.uri);

					return true;
				}
			}
			break;

		// Both groups simply play the chosen track.
		case 15 :
		case 14 :
			playTrack(itemId);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio","Play","Radio92623");
			return true;

		case 16 : // pause

			// Pause and stop only act when the service holds this playlist and the chosen index is
			// its current track. Any other track falls through as handled with no effect.
			if (audioService != null && playlist != null)
			{
                boolean matches = playlist.matches(audioService.getPlaylist());
				boolean current = matches && playlist.isCurrentIndex(itemId);

				if (current)
				{
					audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
					audioService.setAutoStart(false);

					intent = new Intent(audioService.getPauseAction(),null,this,audioService.getClass());

					startService(intent);

					return true;
				}
			}
			break;

		case 17 : // stop

			if (audioService != null && playlist != null)
			{
                boolean matches = playlist.matches(audioService.getPlaylist());
				boolean current = matches && playlist.isCurrentIndex(itemId);

				if (current)
				{
					audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
					audioService.setAutoStart(false);

					intent = new Intent(audioService.getStopAction(),null,this,audioService.getClass());

					startService(intent);

					return true;
				}
			}
			break;

		case 18 : // reset

			// For the current track, playback is stopped and its saved progress reset to 0. For
			// any other track only the progress is reset, and that needs the cache service. The
			// list redraws so the row shows the reset.
			if (audioService != null && playlist != null)
			{
				boolean refresh = false;

                boolean matches = playlist.matches(audioService.getPlaylist());
				boolean current = matches && playlist.isCurrentIndex(itemId);

				if (current)
				{
					audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
					audioService.setAutoStart(false);
					audioService.stopPlayback();
					if (audioCacheService != null)
						audioCacheService.setProgress2(playlist.getUri(itemId),0);

					refresh = true;
				}
				else if (audioCacheService != null)
				{
					audioCacheService.setProgress2(playlist.getUri(itemId),0);

					refresh = true;
				}
				
				if (refresh)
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

		case 19 : // delete download

			// Deletes the cached file for the track: a direct call when the cache service is
			// bound, otherwise a DELETE intent.
			if (playlist != null)
			{
				AudioItem ci = playlist.getItem(itemId);

				if (ci != null)
				{
					if (audioCacheService != null)
						audioCacheService.deleteCached(ci.uri);
					else
					{
						intent = new Intent("com.mivorio.dev288282.app408032.AudioCache.action.DELETE",null,getApplicationContext(),AudioCacheService.class);
						
						intent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI",ci.uri);
						
						startService(intent);
					}

					return true;
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		// A recognised group whose conditions failed is still reported as handled.
		return true;
	}

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);

		// Obtained first, because onStart registers the three receivers on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio92623_activity_title);

	    // The radio controls layout replaces the stub. NO_ID as the inflated id leaves the
	    // inflated root's own id in place. If inflation yields nothing, the stub is hidden.
	    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

	    if (stub != null)
	    {
	    	stub.setLayoutResource(R.layout.radio_controls);
	    	stub.setInflatedId(-1);

	    	View v = stub.inflate();

	    	if (v == null)
		    	stub.setVisibility(View.GONE);
	    }

		// Buttons are looked up only when not yet cached. Each routes clicks to onClick.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
	    
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
	    
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
	    
		if (stopButton != null) stopButton.setOnClickListener(this);

		// The layout must contain the recycler; later code calls it without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		
		recyclerView.setHasFixedSize(true);

	    this.layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);
		
		if (accentColor == -1)
			accentColor = AppNames.getDefaultId(this);

		boolean gettingInfo = false;

		// Restores the track-info dialog fields and flags written by onSaveInstanceState. A saved
		// pendingItem means a lookup was running when the activity was destroyed, which
		// gettingInfo records for the max-age choice below.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingItem != null)
				gettingInfo = true;

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);
			
			statusText = savedInstanceState.getString("StatusText");

			// A restored status text goes straight into the title view so the controls show it
			// before the service reconnects.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

		Intent intent = getIntent();

		// The autoplay index is read only on a fresh launch, so recreating the activity does not
		// start the track again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack",-1);
			
			// The result is discarded; reading the extra has no effect here.
			intent.getBooleanExtra("fromNotification",false);
		}
		
		autoPlayPending = false;

		// If the manager is not already loading, an expandable playlist is requested from the
		// saved JSON and arrives later through PlaylistManagerReceiver. A non-expandable one is
		// built here from the resource arrays and shown at once.
		if (!Radio92623_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio92623_track_types,
					R.array.Radio92623_track_files);

			if (playlistExpandable)
			{
				needRefresh = true;

				// accept a saved playlist up to one day old
				long maxAgeMillisecs = 24 * 60 * 60 * 1000;

				// While the track-info dialog is showing or a lookup is pending, 0 is passed as
				// the age limit instead of one day.
				if (showingTrackInfo || gettingInfo)
					maxAgeMillisecs = 0;

				loadPlaylist(maxAgeMillisecs);
			}
			else
			{
				// The fixed id becomes the expander's path; the four resource arrays supply files,
				// titles, descriptions and types. Shuffle comes from getPlaybackMode, which has no
				// playlist yet, so it falls back to the service's mode or SEQUENTIAL.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				String id = "Radio92623/radio_playlist_408032_288282_92623";

				expander.path = id;
				expander = expander.withResources(this,
						/*files*/ R.array.Radio92623_track_files,
						/*titles*/ R.array.Radio92623_track_titles,
						/*descriptions*/ R.array.Radio92623_track_descriptions,
						/*types*/ R.array.Radio92623_track_types);

				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaybackMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				
				this.playlist = expander.build();
				
				setupAdapter();
			}
		}
		else
		{
			// The manager is already busy, so no new request is sent and the playlist arrives by
			// broadcast. On a fresh start the expandable flag is recomputed, because no saved
			// state supplied it.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio92623_track_types,
						R.array.Radio92623_track_files);
				
				needRefresh = playlistExpandable;
			}
			
			// If the manager is expanding, refresh progress is shown. With no menu yet this only
			// sets progressStartPending.
			if (Radio92623_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
        AdManager.loadBanner(this,(LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		if (display != null)
		{
			rotation = display.getRotation();
		}

		// -1 makes applyThemeColors read the text colour from the toolbar theme.
		applyThemeColors(-1);
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
		// Dialog 2 shows track info. Its view is kept in trackInfoView so onPrepareDialog can fill
		// it each time it is shown, and both OK and cancel clear showingTrackInfo so the dialog is
		// not treated as open in the saved state.
		case 2:
		{
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			
			dialog = new AlertDialog.Builder(this)
			.setCancelable(true)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					showingTrackInfo = false;
				}
			})
			.create();
				
			break;
		}

		// Dialog 3 is an indeterminate progress dialog. Cancelling it stops the running lookup,
		// clears the pending state and removes the dialog, so the next showDialog(3) builds and
		// prepares it afresh. Removal only happens when a task exists.
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					if (pendingTask != null)
					{
						pendingTask.cancel(true);

						pendingTask = null;
						pendingItem = null;

						removeDialog(3);
					}
				}
			});
			dialog = progressDialog;
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

	    return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// When sharing is shown, the item is pinned to the action bar with the share icon.
		if (shareMenuShown)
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

		// The refresh item is kept only when the playlist can be refreshed. Keeping a reference
		// lets refresh progress expand its action view, including a request that arrived before
		// the menu existed.
		if (needRefresh)
		{
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (progressStartPending)
				startRefreshProgress();
		}
		else
		{
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class gets the inflater and menu too, with true passed as its third argument.
		return super.onCreateOptionsMenu(inflater,menu,true);
	}

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Banner load repeated once the base class signals a delayed ad load.
        AdManager.loadBanner(this,(LinearLayout)findViewById(R.id.contentAdLayout));
    }

	@Override
	protected void onDestroy()
	{
		// A running lookup is cancelled so its callback cannot show a dialog on a destroyed
		// activity.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;

		if (blinkTimer != null)
			blinkTimer.stop();

		// Dropping the service reference makes later null checks skip any service calls.
		this.audioService = null;

        super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		int id = item.getItemId();

		switch (id)
		{
			// The shuffle items set the mode without a toast and leave result false, so the base
			// class also gets the item and decides the return value.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,null);
				result = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,null);
				result = false;
				break;
				
			case R.id.repeat_mode_off:
				// The repeat items only act with a playlist loaded; otherwise the base class is
				// consulted.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF,null);
				}
				else
					result = false;
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,null);
				}
				else
					result = false;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,null);
				}
				else
					result = false;
				break;

			case R.id.goto_current_track:
                // This item always reports that there is no current track.
                Toast.makeText(this,R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(),null,this,audioService.getClass());

					startService(intent);
				}
				break;

			case R.id.share:
				{
					String text = "";

					// When the service has a track, its now-playing text is used unless it is the
					// no_track placeholder, and a remote track's URI is appended. Otherwise the
					// playlist's current item is described. If both give nothing, the app name is
					// shared.
					if (audioService != null && audioService.hasTrack())
					{
						String title = audioService.getNowPlayingText();

						if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
							text = getString(R.string.listening_to, title);

						AudioItem ai = audioService.getCurrentItem();

						if (ai != null && ai.isRemote())
						{
							if (text.length() > 0)
								text += " ";

							text += ai.uri;
						}
					}
					else if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						AudioItem trackItem = playlist.getCurrentItem();

						text = buildNowPlayingText(trackItem);
					}

					if (text.length() == 0)
						text = getString(R.string.listening_to,AppNames.getName(this,accentColor));

					Intent intent = new Intent(Intent.ACTION_SEND);

					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, text);
					startActivity(intent);
				}
				break;

			case R.id.refresh:
				// The list position is saved before the playlist is re-expanded, so setupAdapter
				// can scroll back to it when the new playlist arrives.
				savePlaybackState();
				refreshPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio","Refresh","Radio92623");
				break;

			default:
				result = false;

				break;
		}

		// Items not fully handled above are offered to the base class, and its answer decides the
		// result.
		if (!result)
		{
			if (super.onOptionsItemSelected(item))
			{
				result = true;
			}
		}

		return result;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saves the scroll position and playback state each time the screen leaves the foreground.
		savePlaybackState();
		
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			// The title falls back to a placeholder. Artist, album, year, trackShoutcast and
			// description each hide their heading, divider line and text when empty, so only the
			// known fields are shown.
			case 2:
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView view;
				View lineView;
				View headingView;

				view = (TextView)trackInfoView.findViewById(R.id.title_text);

				if (view != null)
				{
					if (trackTitle != null && trackTitle.length() > 0)
						view.setText(trackTitle);
					else
						view.setText(getString(R.string.track_has_no_title));
				}
				
				headingView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);

				view = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if (trackArtist != null && trackArtist.length() > 0)
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (view != null)
					{
						view.setText(trackArtist);
						view.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (view != null)
						view.setVisibility(View.GONE);
				}
				
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				
				view = (TextView)trackInfoView.findViewById(R.id.album_text);

				if (trackAlbum != null && trackAlbum.length() > 0)
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (view != null)
					{
						view.setText(trackAlbum);
						view.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (view != null)
						view.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);

				view = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (trackYear != null && trackYear.length() > 0)
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (view != null)
					{
						view.setText(trackYear);
						view.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (view != null)
						view.setVisibility(View.GONE);
				}
				
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				
				view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackShoutcast != null && trackShoutcast.length() > 0)
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (view != null)
					{
						view.setText(trackShoutcast);
						view.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (view != null)
						view.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);

				view = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackDescription != null && trackDescription.length() > 0)
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (view != null)
					{
						view.setText(trackDescription);
						view.setVisibility(View.VISIBLE);
						
						// The scroll is posted rather than done at once, so it runs after the
						// dialog content has been laid out and the saved offset is not clamped to
						// an empty view.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
					        scrollView.post(new Runnable() {
					            public void run() {
					                scrollView.scrollTo(0, trackInfoScrollY);
					            }
					        });
						}
					}
				}
				else
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (view != null)
						view.setVisibility(View.GONE);
				}
			}
			break;
			// The lookup starts when dialog 3 is prepared. Live streams use StreamInfoTask2 unless
			// their URL matches lastBadHtml, in which case they get empty info. Assets are read by
			// AssetInfoTask and other tracks by StreamInfoTask. Every path ends in showTrackInfo
			// or the tag callback, which replace this dialog with dialog 2.
			case 3:
				if (this.pendingItem != null)
				{
					final AudioItem si = this.pendingItem;

					if (si.type.isLiveStream())
					{
						if (hasNewBadHtml(si.uri))
						{
							this.pendingItem = si;

							pendingTask = new StreamInfoTask2(new StreamInfoTask2.LoadListener()
							{
								@Override
								public void onLoaded(StreamInfo streamInfo)
								{
									showTrackInfo(si, streamInfo);
								}
							});

							((StreamInfoTask2)pendingTask).execute(si.uri);
						}
						else
							showTrackInfo(si,StreamInfo.empty());
					}
					else
					{
						this.pendingItem = si;

						// Shared by the asset and stream tasks. Null info falls back to
						// showTrackInfo with empty stream info. Otherwise the title and
						// description come from the item and the artist, album and year from the
						// file's tags.
						TrackInfoCallback listener = new TrackInfoCallback()
						{
							@Override
							public void onTrackInfo(TrackInfo trackInfo)
							{
								if (trackInfo == null)
								{
									showTrackInfo(si,StreamInfo.empty());
									return;
								}
								// A file's tags fill artist, album and year.
								pendingTask = null;
								pendingItem = null;
								removeDialog(3);
								trackTitle = si.title;
								trackShoutcast = "";
								trackArtist = trackInfo.artist;
								trackAlbum = trackInfo.album;
								trackYear = trackInfo.year;
								trackDescription = si.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(2);
							}
						};

						if (si.isAsset())
						{
							pendingTask = new AssetInfoTask(listener);

							try
							{
								String url = si.uri;
								String folder;

								// Asset paths are relative to the playlist folder when one is set.
								// For example, folder "radio" and uri "a.mp3" open "radio/a.mp3".
								folder = playlist != null ? playlist.folder : null;

								if (folder != null && !"".equals(folder))
									url = folder + "/" + url;

								((AssetInfoTask)pendingTask).execute(getAssets().openFd(url));
							}
							catch (IOException e)
							{
								// The asset could not be opened. The pending state is cleared and
								// the removal of dialog 3 is posted so it runs after the current
								// show finishes.
								e.printStackTrace();

								pendingTask = null;
								pendingItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);
										}
									});
								}
							}
						}
						else
						{
							pendingTask = new StreamInfoTask(listener);

							((StreamInfoTask)pendingTask).execute(si.uri);
						}
					}
				}
				else
				{
					// Nothing to look up, so the progress dialog is removed on the next handler
					// turn instead of staying open.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
							}
						});
					}
				}
				
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu (Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes equal the action type, because applyWithStoragePermission passes the type
		// as the code: 1 ringtone, 2 notification, 3 alarm. An empty result array means the prompt
		// was dismissed, and nothing is set.
		switch (requestCode)
		{
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode,permissions,grantResults);
				break;
		}

		// The pending action is cleared whatever the outcome, so a later result cannot reuse it.
		pendingPermission = -1;
		pendingTrackIndex = -1;
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// Only expandable playlists are re-checked on return. EXPANDED triggers a fresh expansion;
		// SAVED reloads the file with the one-day limit. The result arrives through
		// PlaylistManagerReceiver.
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Radio92623_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				refreshPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// accept a saved playlist up to one day old
				long maxAgeMillisecs = 24 * 60 * 60 * 1000;

				loadPlaylist(maxAgeMillisecs);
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
		// Marks that this instance is being retained across a configuration change; onPause clears
		// it.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
	    super.onSaveInstanceState(outState);

		// A running lookup's item is saved so onCreate can tell one was in progress. The keys here
		// must match the ones onCreate reads.
		if (this.pendingItem != null)
			outState.putParcelable("GettingTrackInfo", this.pendingItem);

		outState.putString("LastBad7Html", this.lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The dialog's scroll offset is saved only while it is open; otherwise the last stored
		// value is kept.
		if (showingTrackInfo)
		{
			if (this.trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);

				if (scrollView != null)
				{
					this.trackInfoScrollY = scrollView.getScrollY();

					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady",progressStartPending);
		outState.putBoolean("NeedRefreshAction",needRefresh);
		outState.putBoolean("PlaylistIsExpandable",playlistExpandable);
		outState.putString("StatusText",statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

        // The player type preference is re-read on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The flags stop a second bind while one is active or in flight. The START action and
        // player type go to the service in the bind intent.
        if(!serviceBound && !serviceBinding)
        {
			serviceBinding = true;

			Intent intent = new Intent("com.mivorio.dev288282.app408032.audio.action.START", null, this, AudioService.class);

			intent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE",AudioService.PLAYER_TYPE_STREAM);

			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when missing, and onStop unregisters and nulls it, so
        // starts and stops stay paired. All three use the local broadcast manager, so only
        // in-process broadcasts arrive.
        if (audioReceiver == null)
        {
	    	IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED");
	    	audioIntentFilter.addAction("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        audioIntentFilter.addAction("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED");
	        audioIntentFilter.addAction("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED");
	        audioIntentFilter.addAction("com.mivorio.dev288282.app408032.broadcast.ERROR");
	        audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

	        audioReceiver = new AudioServiceReceiver();
			
	        if (audioReceiver != null)
	        {
		        broadcastManager.registerReceiver(audioReceiver, audioIntentFilter);
	        }
        }

		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.mivorio.dev288282.app408032.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
			}
		}
		
		if (playlistReceiver == null)
		{
			IntentFilter playlistIntentFilter = new IntentFilter("com.mivorio.dev288282.app408032.Radio92623.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("com.mivorio.dev288282.app408032.Radio92623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.mivorio.dev288282.app408032.Radio92623.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("com.mivorio.dev288282.app408032.Radio92623.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.mivorio.dev288282.app408032.Radio92623.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
		}

		// Brings the controls up to date if the service is already connected.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Radio92623_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

        // Unbinding resets both flags so the next onStart binds again.
        if(serviceBound)
        {
           unbindService(playerConnection);
           this.serviceBound = false;
           this.serviceBinding = false;
        }

        if(audioReceiver != null)
        {
           broadcastManager.unregisterReceiver(audioReceiver);
           audioReceiver = null;
        }

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Stops the one-second progress loop, which reschedules itself on timeView.
		if (timeView != null)
			timeView.removeCallbacks(progressRunnable);

		// Cached views are dropped. refreshPlaybackUi then re-reads the title, and the progress
		// loop skips the seek bar until it is looked up again.
		titleView = null;
		this.seekBar = null;
		
		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int primary, int secondary)
	{
	    // -1 means the swatch gave no primary colour, so the controls background is left alone.
	    // The secondary colour is still applied as the text colour.
	    if (primary != -1)
	    {
			this.toolbarColor = primary;

			LinearLayout llView = (LinearLayout)findViewById(R.id.music_controls);

	    	if (llView != null)
	    		llView.setBackgroundColor(this.toolbarColor);
	    }

		applyThemeColors(secondary);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className,IBinder service)
		{
			// The binder holds a reference whose get may return null, so the later steps check
			// audioService before use.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			refreshPlaybackUi();

            if(audioService != null && isCurrentPlaylistPlaying())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkTimer != null)
                        blinkTimer.stop();
                }
            }

			// Reconciles playlists. A service without tracks takes this playlist, with autostart
			// off. A service holding a matching playlist is adopted, so the activity and the
			// service share one object and its current index and state. A service holding a
			// different playlist is left alone.
			if (playlist != null && audioService != null)
			{
				Playlist serviceSetlist = audioService.getPlaylist();

				if (serviceSetlist == null || serviceSetlist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
					audioService.setAutoStart(false);
				}
				else if (playlist.matches(serviceSetlist))
				{
					playlist = serviceSetlist;
					audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
					audioService.setAutoStart(false);

					PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());

					if (adapter != null)
						adapter.setPlaylist(serviceSetlist);
				}

				// Autoplay runs only now, once a service exists. A requested index wins over the
				// pending play-first request, and both are cleared after use.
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

		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag changes; the stale audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className,IBinder service)
		{
			// The switchFile call runs before loadFile, and the service is used without a null
			// check.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.loadFile("Radio92623_cache.dat");
		}

		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheLoader = null;
		}
	};
	
	/**
	 * The parameter shadows the accentColor field. -1 reads the text colour from the toolbar theme
	 * and leaves textColor unchanged when there is no theme; any other value becomes the text
	 * colour. The play, pause and stop icons and the two text views are then tinted with it.
	 */
	private void applyThemeColors(int accentColor)
	{
		if (accentColor == -1)
		{
			int themeId = ThemeUtils.getThemeResId(this,R.attr.toolbar_theme);

			if (themeId != 0)
			{
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this,themeId));
				textColor = accentColor;
			}
		}
		else
			this.textColor = accentColor;

		filterColor = textColor;

		int themeId = ThemeUtils.getThemeResId(this,R.attr.toolbar_theme);

		if (themeId != 0)
		{
			filterColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this,themeId),textColor);
		}

		ImageView view;

		view = (ImageView)findViewById(R.id.play);
		
		if (view != null)
			view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		
		view = (ImageView)findViewById(R.id.pause);
		
		if (view != null)
			view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView)findViewById(R.id.track_title );

		if (textView != null)
			textView.setTextColor(textColor);

		textView = (TextView)findViewById(R.id.time_current );

		if (textView != null)
			textView.setTextColor(textColor);
		
		view = (ImageView)findViewById(R.id.stop);
		
		if (view != null)
			view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	}

    private boolean canWriteSettings()
	{
    	boolean result = true;

    	// Before Android M, writing system settings needs no runtime grant, so the result stays
    	// true.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			result = Settings.System.canWrite(this);

		return result;
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		String typeString = null;

		// Maps a RingtoneManager type to its display name for toasts. Any other value throws
		// IllegalArgumentException.
		switch(ringtoneType)
		{
			case RingtoneManager.TYPE_ALARM:
				typeString = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeString = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				typeString = getString(R.string.ringtone);
				break;

			default:

				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return typeString;
	}

	private void setAsRingtone(int trackIndex, int ringtoneType)
	{
		// Needs mounted external storage, a valid index, a track that is not a live stream and,
		// for ringtones, telephony. Each failure shows a toast. The work is then handed to
		// SetRingtoneService with the item, the playlist folder and the type, and its result comes
		// back as a broadcast to SetRingtoneReceiver.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;

				if (playlist.isValidIndex(trackIndex))
					item = playlist.getItem(trackIndex);

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this,getString(R.string.unable_to_set_live_stream,getRingtoneTypeName(ringtoneType)),Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this,R.string.unable_to_set_ringtone_on_wifi,Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);

					intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

					startService(intent);
				}
				else
					Toast.makeText(this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this,getString(R.string.unable_to_set_no_external_storage,getRingtoneTypeName(ringtoneType)),Toast.LENGTH_LONG).show();
	}

	private static String getAnalyticsEventName()
	{
		// Always returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private SharedPreferences getPrefs()
	{
		// A private preferences file that holds the persisted shuffle and repeat modes.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev288282.app408032.AudioActivity", MODE_PRIVATE);

		return prefs;
	}

    private boolean hasTelephony()
    {
        final TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));

        // A missing TelephonyManager counts as having telephony; only a reported phone type of
        // NONE returns false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

	/**
	 * Collapses the refresh action view if the item exists, and drops any pending start request.
	 */
	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);

		progressStartPending = false;
	}
	
	/**
	 * Without a menu item the request is remembered, and onCreateOptionsMenu starts the progress
	 * later.
	 */
	private void startRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressStartPending = false;
		}
		else
			progressStartPending = true;
	}

	/**
	 * Stores the action first so the permission callbacks know what to do. Without the storage
	 * grant it either explains and asks, or asks directly, and the result reaches
	 * onRequestPermissionsResult under the action type as its request code. With the grant already
	 * held it acts at once.
	 */
	private void applyWithStoragePermission(int permissionType, int trackIndex)
	{
		this.pendingPermission = permissionType;
		this.pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an expanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				showPermissionDialog(getString(R.string.file_save_permission_request),new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog,int which)
							{
								switch (which)
								{
									case Dialog.BUTTON_POSITIVE:
										// The request code is the stored action type, so
										// onRequestPermissionsResult can tell which sound to set.
										ActivityCompat.requestPermissions(Radio92623.this,
											new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingPermission);
								
										break;

									case Dialog.BUTTON_NEGATIVE:
									default:
										pendingPermission = -1;
										pendingTrackIndex = -1;
								
										break;
								}
							}
					},new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingPermission = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },permissionType);

				// the callback method gets the result of the request
			}
		}
		else // permission already granted
		{
			// Permission already held: 1 sets the ringtone, 2 the notification sound, 3 the alarm
			// sound. Other types do nothing, and the pending state is cleared either way.
			switch (permissionType)
			{
				case 1:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingPermission = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * Stores the action, then asks the user to grant write-settings access. OK opens the system
	 * page for this package with request code 50, which onActivityResult checks. Cancel or
	 * dismissal drops the pending action.
	 */
	private void requestWriteSettings(int permissionType,int trackIndex)
	{
		this.pendingPermission = permissionType;
		this.pendingTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog,int which)
				{
					switch (which)
					{
						case Dialog.BUTTON_POSITIVE:
							Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev288282.app408032"));
							startActivityForResult(intent, 50);
					
							break;

						case Dialog.BUTTON_NEGATIVE:
						default:
							pendingPermission = -1;
							pendingTrackIndex = -1;
					
							break;
					}
				}
			}, new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingPermission = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons and tells them apart by the which argument.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Builds "title (artist, album, year)" from the known parts, then appends the URI for remote
	 * tracks. For title "Song", artist "A", no album and year "1999" this gives "Song (A, 1999)".
	 * With no title, the URI alone is used. The result is always wrapped in the listening_to
	 * string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";

		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				text = item.title;

				boolean artistKnown = item.artist != null && item.artist.length() > 0;
				boolean albumKnown = item.album != null && item.album.length() > 0;
				boolean yearKnown = item.year != null && item.year.length() > 0;

				if (artistKnown || albumKnown || yearKnown)
				{
					text += " (";

					if (artistKnown)
					{
						text += item.artist;

						if (albumKnown)
							text += ", " + item.album;

						if (yearKnown)
							text += ", " + item.year;
					}
					else if (albumKnown)
					{
						text += item.album;

						if (yearKnown)
							text += ", " + item.year;
					}
					else if (yearKnown)
					{
						text += item.year;
					}

					text += ")";
				}

				if (item.isRemote())
				{
					if (text.length() > 0)
						text += " ";

					text += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0)
			{
				text = item.uri;
			}
		}

		return getString(R.string.listening_to, text);
	}


	/**
	 * Updates the seek bar and time once and reschedules itself every 1000 ms only while the
	 * service is playing, so it stops when playback does. A position of -1 shows "0:00". It is
	 * posted on the seek bar when there is one, otherwise on timeView.
	 */
	private Runnable progressRunnable = new Runnable()
	{
        public void run() 
        {
            if (audioService != null)
            {
				if(seekBar != null) // seek bar shown
				{
					int currentPosition = audioService.getPosition();

					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					int seekPosition = audioService.getPosition();

					if (seekPosition != -1)
						setTimeText(TimeFormatter.format(seekPosition));
					else
						setTimeText("0:00");

		        	if (audioService.isPlaying())
		        	{
		        		timeView.postDelayed(progressRunnable, 1000);
		        	}
				}
	        }
        }
    };

	/**
	 * The time view is looked up lazily, because it lives in the inflated controls and onStop does
	 * not clear it.
	 */
	private void setTimeText(String message)
	{
		if (timeView == null)
			timeView = (TextView)findViewById(R.id.time_current);

		if (timeView != null)
			timeView.setText(message);
	}

	/**
	 * Also stores the text in statusText, so it survives recreation and the Stopped checks can
	 * compare against it.
	 */
	private void setTrackTitle(String trackTitle)
	{
		this.statusText = trackTitle;

		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);

		if (titleView != null)
			titleView.setText(trackTitle);
	}

    /**
     * Each tick toggles the time view's visibility, making the time blink while the timer runs.
     * The Paused state and a paused service on connect stop it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeView != null)
			{
				if (blinkVisible)
					timeView.setVisibility(View.VISIBLE);
				else
					timeView.setVisibility(View.INVISIBLE);

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Asks the manager to load the saved JSON file no older than the given age. PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED comes back by broadcast.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio92623.PlaylistManager.action.LOAD", null, this, Radio92623_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME","Radio92623_playlist.json");
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS",maxAgeMillisecs);

		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio92623.PlaylistManager.action.SAVE",null,this,Radio92623_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME","Radio92623_playlist.json");

		// The playlist is handed over through the manager's static slot before the SAVE intent
		// starts, since the intent carries only the file name.
		Radio92623_PlaylistManager.setCurrentPlaylist(this.playlist);

		startService(intent);
	}
	
	private void refreshPlaybackUi()
	{
		// Works only when the service holds this playlist. The title is set only when titleView is
		// null, which happens after onStop or playTrack. removeCallbacks before postDelayed keeps
		// a single progress loop running.
		if(audioService != null && isCurrentPlaylistPlaying())
		{
			if (audioService.hasTrack())
			{
				if (this.titleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				int seekPosition = audioService.getPosition();

				String timeText = seekPosition != -1 ?
						TimeFormatter.format(seekPosition) : "0:00";

				setTimeText(timeText);

				if (audioService.isPlaying() && timeView != null)
				{
					timeView.removeCallbacks(progressRunnable);
					timeView.postDelayed(progressRunnable,1000);
				}
			}
			else
			{
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
    private void updatePlayPauseButtons(boolean isPlaying)
    {
		// Pause shows only when playing this screen's playlist. Exactly one of play and pause is
		// visible.
		boolean pause = isPlaying && isCurrentPlaylistPlaying();

		if (this.playButton == null)
			this.playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
		{
			if (pause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (this.pauseButton == null)
			this.pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
		{
			if (pause)
				this.pauseButton.setVisibility(View.VISIBLE);
			else
				this.pauseButton.setVisibility(View.GONE);
		}
    }

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context,Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts are ignored while the service holds a different playlist, so another
			// screen's playback never changes these controls.
			if (!isCurrentPlaylistPlaying())
				return;

			if ("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.STATE");
				intent.getIntExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", 0);

				// The state extra must name a PlaybackState constant; Enum.valueOf throws on null
				// or an unknown name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

				switch (playbackState)
				{
					// Preparing and Playing start the blink timer and show the time. Paused stops
					// the timer, leaving the time in whatever phase it was.
					case Preparing:
						if(audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);

						if(blinkTimer != null && timeView != null)
						{
							blinkTimer.start();
							timeView.setVisibility(View.VISIBLE);
						}

				        if(seekBar != null)
				        	seekBar.setProgress(0);

				        setTimeText("0:00");
					break;

					case Paused:
						updatePlayPauseButtons(false);

						if(blinkTimer != null)
						{
							blinkTimer.stop();
						}
					break;

					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);

						if(blinkTimer != null && timeView != null)
						{
							blinkTimer.start();
							timeView.setVisibility(View.VISIBLE);
						}
					break;

					// Stopped resets the seek bar and time and blanks the title, unless the title
					// is the no_track placeholder.
					case Stopped:
						if(seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}

						if(seekBar != null)
							seekBar.setProgress(0);

						setTimeText("0:00");

						updatePlayPauseButtons(false);

						if(blinkTimer != null && timeView != null)
						{
							blinkTimer.start();
							timeView.setVisibility(View.VISIBLE);
						}

						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
					break;
				}

				// Every state change redraws the list so row indicators follow playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();

			}
			else if ("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED".equals(action))
			{
				int position;

				if(seekBar != null)
				{
					position = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					position = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty text becomes the no_track placeholder. A new title arriving while stopped
				// is blanked, unless the placeholder is showing, so a stopped player keeps its
				// title empty.
				String trackTitle = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.NOW_PLAYING_TEXT");

				if (trackTitle == null || trackTitle.length() == 0)
					trackTitle = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					// keep the title blank while stopped
					trackTitle = "";
				}

				setTrackTitle(trackTitle);
			}
			else if ("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev288282.app408032.broadcast.ERROR".equals(action))
			{
				// Errors are shown in the title line.
				String error = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.ERROR_MESSAGE");

				if (error != null)
					setTrackTitle(error);
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context,Intent intent)
		{
		}
	}

	/**
	 * Clears the pending lookup at once, then posts the dialog work to the handler so it runs on
	 * the handler's thread whichever thread delivered the result. The empty sentinel is compared
	 * by identity.
	 */
	private void showTrackInfo(AudioItem ti, StreamInfo info)
	{
		pendingTask = null;
		pendingItem = null;

		if (handler != null)
		{
			final StreamInfo metadata = info;
			final AudioItem trackInfo = ti;

			handler.post(new Runnable() {
				@Override
				public void run()
				{
					removeDialog(3);

					if (metadata != null && metadata != StreamInfo.empty())
					{
						// The stream details become one line each: online or offline status
						// (status 0 means offline), current and unique listeners, peak, maximum
						// and bitrate. A song title from the metadata is added under the track
						// title after a blank line.
						String newLine = System.getProperty("line.separator");
						
						if (metadata.getSongTitle().length() > 0)
							trackTitle = trackInfo.title + newLine + newLine + metadata.getSongTitle();
						else
							trackTitle = trackInfo.title;
						
						trackShoutcast =
							getString(metadata.status != 0 ? R.string.metadata_status_online :
									  R.string.metadata_status_offline)
							+ newLine
							+ getString(R.string.metadata_current_listeners,metadata.currentListeners,metadata.uniqueListeners)
							+ newLine
							+ getString(R.string.metadata_peak_listeners,metadata.peakListeners)
							+ newLine
							+ getString(R.string.metadata_max_listeners,metadata.maxListeners)
							+ newLine
							+ getString(R.string.metadata_bitrate,metadata.bitrate);
					}
					else
					{
						trackTitle = trackInfo.title;
						trackShoutcast = "";
					}

					// Stream info has no tags, so artist, album and year are blanked to hide those
					// sections.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = trackInfo.description;
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					
					showDialog(2);
					
					hasNewBadHtml(trackInfo.uri);
				}
			});
		}
	}

	private void playTrack(int index)
	{
		// The current index is set before the item is read, and the item comes from the adapter.
		// Without an item or a service nothing plays, but the index still moves.
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;

		if (adapter != null)
			item = adapter.getItem(index);

		if (item != null && audioService != null)
		{
            // The service gets this playlist with autostart off before the play intent names the
            // index, so the index refers to this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
            audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", index);

			startService(intent);

			// Clearing titleView makes refreshPlaybackUi read the new now-playing text.
			this.titleView = null;

			// When not bound yet, the same play intent is used to bind, and the connection
			// callback refreshes the UI.
			if (!serviceBound)
			{
				this.serviceBinding = true;

				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
				refreshPlaybackUi();
		}
	}
	
	/**
	 * Reconciles cache records with files on disk and with playback state. The activity field must
	 * be set before execute, since doInBackground reads through it. It reads and changes activity
	 * and service state off the main thread.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio92623 activity;
		
		@Override
		protected final void onCancelled()
		{
		    // no special processing required
		}

		@Override
		protected final Object doInBackground(Object[] array)
		{
			boolean downloadListChanged = false;
			
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean wifi = NetworkState.isWifi();

				if (activity.audioService != null)
				{
					boolean matchesSetlist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service holds another playlist, the empty item is used as the
					// current one, so no row counts as current.
					AudioItem currentItem = matchesSetlist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();

					for (int i = 0; i < count && !this.isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);

						if (item != null)
						{
							String url = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);

							if (activity.audioCacheService.isTracked(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

								// A record marked downloaded whose file is gone is unmarked. A
								// DOWNLOADED state without the flag gets the flag if the file
								// exists, otherwise its state is reset to NONE.
								if (cacheItem.downloaded)
								{
									boolean fileExists = activity.audioCacheService != null
											&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();

									if (!fileExists)
									{
										activity.audioCacheService.setDownloaded(url,false);

										downloadListChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = activity.audioCacheService != null
											&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();

									if (fileExists)
										activity.audioCacheService.setDownloaded(url,true);
									else
										activity.audioCacheService.setStatus(url,CacheItem.CacheState.NONE);

									downloadListChanged = true;
								}

								// check for queued downloads to start
								CacheItem.CacheState state = cacheItem.state;

								// Queued downloads start only on Wi-Fi. A row still PLAYING or
								// STREAMING that is no longer the service's current track becomes
								// STOPPED.
								if (wifi && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
										activity.audioCacheService.download(item.uri);
								}
								else if ( (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!matchesSetlist || !isCurrentItem))
								{
									activity.audioCacheService.setStatus(url,CacheItem.CacheState.STOPPED);

									downloadListChanged = true;
								}
							}

							// The current track's row mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (matchesSetlist && isCurrentItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setStatus(url,CacheItem.CacheState.STREAMING);
									else
										activity.audioCacheService.setStatus(url,CacheItem.CacheState.PLAYING);

									downloadListChanged = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(url,CacheItem.CacheState.PAUSED);

									downloadListChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// With no audio service, only the file checks run: a present downloaded file
					// skips the track, and a non-DOWNLOADED state is left as it is.
					int count = activity.playlist.size();

					for (int i = 0; i < count && !this.isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);

						if (item != null)
						{
							String url = item.uri;

							if (activity.audioCacheService.isTracked(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

								if (cacheItem.downloaded)
								{
									boolean fileExists = activity.audioCacheService != null
											&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();

									if (fileExists)
										continue;

									activity.audioCacheService.setDownloaded(url,false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;

									boolean fileExists = activity.audioCacheService != null
											&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();

									if (fileExists)
										activity.audioCacheService.setDownloaded(url,true);
									else
										activity.audioCacheService.setStatus(url,CacheItem.CacheState.NONE);
								}

								downloadListChanged = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}

			// The Boolean tells onPostExecute whether any record changed.
			return new Boolean(downloadListChanged);
		}
		
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean downloadListChanged = (Boolean)result;
			
			// The list is redrawn only when something changed and the task was not cancelled.
			if (!this.isCancelled() && downloadListChanged && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

    /**
     * Returns the playlist's mode when a playlist exists, even if that mode is null. Otherwise it
     * returns the service's mode, or SEQUENTIAL when there is neither.
     */
    private Playlist.ShuffleMode getPlaybackMode()
    {
    	Playlist.ShuffleMode mode = null;

    	if (mode == null)
    	{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
    	}

		return mode;
    }

    /**
     * Receives the ringtone service's success and error broadcasts, and takes no action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context,Intent intent)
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
		/**
		 * Makes a loaded playlist the service's playlist while keeping its position. If the
		 * service holds a different object that does not match, nothing changes. Otherwise the
		 * current track is found by the service's index when that still points at its current
		 * item, else by item, else by URI. That index and the service's playback state are copied
		 * onto the loaded playlist before it is handed over.
		 */
		private void applyLoadedPlaylist(Playlist loadedPlaylist)
		{
			if (audioService != null && loadedPlaylist != null)
			{
				Playlist currentServicePlaylist = audioService.getPlaylist();

				if (currentServicePlaylist != null)
				{
					Playlist.prepare();

					if (currentServicePlaylist != loadedPlaylist)
					{
						if (!currentServicePlaylist.matches(loadedPlaylist))
							return;

						int index = currentServicePlaylist.getCurrentIndex();

						if (index == -1 || !AudioItem.areSame(currentServicePlaylist.getItem(index), audioService.getCurrentItem()))
						{
							index = -1;

							AudioItem currentAudioItem = audioService.getCurrentItem();

							if (currentAudioItem != null)
							{
								if (index == -1)
									index = loadedPlaylist.indexOf(currentAudioItem);

								if (index == -1)
									index = loadedPlaylist.indexOfUri(currentAudioItem.uri);
							}
						}

						if (loadedPlaylist.isValidIndex(index))
							loadedPlaylist.setCurrentIndex(index);
					}

					loadedPlaylist.playbackState = audioService.getState();
				}

				audioService.setPlaylist(loadedPlaylist);
				audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
			}
		}

		@Override
		public void onReceive(Context context,Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev288282.app408032.Radio92623.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the playlist field is replaced: the loaded list counts as current
				// when the service has no playlist or holds one matching the old list.
				boolean loadedPlaylistIsCurrent = false;
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();
				
				if (audioService != null)
				{
					Playlist loadedPlaylist = audioService.getPlaylist();
					if (loadedPlaylist == null)
						loadedPlaylistIsCurrent = true;
					else if (loadedPlaylist.matches(playlist))
						loadedPlaylistIsCurrent = true;
				}
				
				Playlist loadedPlaylist = Radio92623_PlaylistManager.getCurrentPlaylist();
				
				if (loadedPlaylist != null)
				{
					// Repeat resets to OFF and shuffle keeps the current mode. The list is
					// re-saved after being shown.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyLoadedPlaylist(playlist);

					setupAdapter();

					savePlaylist();

					if (loadedPlaylistIsCurrent)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
					}

					refreshPlaybackUi();

					if(audioService != null && isCurrentPlaylistPlaying())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (blinkTimer != null)
								blinkTimer.stop();
						}
					}
				}
			}
			else if ("com.mivorio.dev288282.app408032.Radio92623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved playlist, so a fresh expansion is requested.
				refreshPlaylist();
			}
			else if ("com.mivorio.dev288282.app408032.Radio92623.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean loadedPlaylistIsCurrent = false;
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();
				
				if (audioService != null)
				{
					Playlist loadedPlaylist = audioService.getPlaylist();
					if (loadedPlaylist == null)
						loadedPlaylistIsCurrent = true;
					else if (loadedPlaylist.matches(playlist))
						loadedPlaylistIsCurrent = true;
				}
				
				Playlist loadedPlaylist = Radio92623_PlaylistManager.getCurrentPlaylist();
				
				if (loadedPlaylist != null)
				{
					// Like LOADED but without saving here, because refreshPlaylist asked the
					// manager to save after expanding. The refresh progress ends afterwards.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyLoadedPlaylist(playlist);
					
					setupAdapter();
					
					if (loadedPlaylistIsCurrent)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
					}
				}

				stopRefreshProgress();
			}
			else if ("com.mivorio.dev288282.app408032.Radio92623.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev288282.app408032.Radio92623.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING has
				// an effect: it ends the refresh progress.
				String statusName = intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS");
				
				if (statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					
					switch (status)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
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

	private boolean hasNewBadHtml(String url)
	{
		// True for any non-null URL other than the last bad one, so a null URL never starts a
		// lookup.
		return url != null && !url.equals(lastBadHtml);
	}


	/**
	 * Updates both this playlist and the service's, which can be different objects, then saves the
	 * mode name under PLAYLIST_MODE. commit writes before returning. A null or empty toast text
	 * shows nothing.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode,String toastText)
	{
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;

		Playlist servicePlaylist = null;

		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = shuffleMode;

		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE",shuffleMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}
	
	/**
	 * The service receives the mode through its own setter, and this playlist and the REPEAT_MODE
	 * preference are updated directly.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode,String toastText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
			playlist.repeatMode = repeatMode;
		
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE",repeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	private void showToast(String toastText)
	{
		if (toastText != null && toastText.length() > 0)
		{
			// One Toast is reused, so rapid presses replace its text instead of queueing several
			// messages.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(toastText);

				toast.show();
			}
		}
	}
	
	/**
	 * Uses this activity's own preferences. The first fully visible row is stored, with -1 for
	 * none becoming 0, and setupAdapter scrolls back to it. The playlist's playback state must be
	 * non-null for name().
	 */
	private void savePlaybackState()
	{
		int position = 0;
		
		if (layoutManager != null)
		{
			position = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (position == -1)
				position = 0;

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", position);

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
	 * The manager's static slot is seeded with a playlist built only from the path and modes. The
	 * EXPAND intent then carries the resource array ids and asks for a save afterwards. The result
	 * arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
	 */
	private void refreshPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev288282.app408032.Radio92623.PlaylistManager.action.EXPAND",null,getApplicationContext(),Radio92623_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		String id = "Radio92623/radio_playlist_408032_288282_92623";

		expander.path = id;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaybackMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		
		Radio92623_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID",R.array.Radio92623_track_files);
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID",R.array.Radio92623_track_titles);
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio92623_track_descriptions);
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID",R.array.Radio92623_track_types);
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio92623_playlist.json");
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		
		startRefreshProgress();
	}

	/**
	 * The adapter is created once and later only given the new playlist, then the list scrolls to
	 * the saved position. Autoplay runs only when the service is stopped, or paused on a different
	 * playlist, so current playback is not interrupted.
	 */
	private void setupAdapter()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(
					this, this, this, playlist, R.layout.audio_list_row_radio92623));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		
		if (preferences != null)
		{
			int position = preferences.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(position);
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean matchesSetlist = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !matchesSetlist))
				{
					playTrack(autoPlayTrack);
				}

				// The requested index is consumed even when playback was skipped.
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean matchesSetlist = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !matchesSetlist))
				{
					int index = 0;

	        		playTrack(index);
				}
			}

			autoPlayPending = false;
		}
	}

    /**
     * True whenever the service holds a playlist matching this one, whether or not it is playing.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }
}
