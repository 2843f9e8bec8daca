/*
 * Runs a radio playlist screen: it builds or loads the playlist, shows it in a RecyclerView and
 * drives playback through AudioService, binding to it and then starting it with action intents.
 * Playback state, position, now-playing text and errors come back as local broadcasts, which
 * AudioServiceReceiver applies only while the service plays a playlist that matches this one.
 * Loading, expanding and saving the playlist run in Radio216124_PlaylistManager; the activity
 * writes or reads that class's static current playlist and reacts to its broadcasts in
 * PlaylistManagerReceiver. Context-menu actions chain the write-settings screen, the storage
 * permission and SetRingtoneService. Track details are fetched by tasks that swap a progress
 * dialog for an info dialog.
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
import android.text.format.DateUtils;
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

public class Radio216124
extends MivorioActivity
implements View.OnClickListener,
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.OnTrackMenuListener
{
	private static boolean controlsEnabled = true;
	/**
	 * One ParentChecker is shared by all instances; isParentReachable asks it whether the package
	 * named "material" can be reached.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Set to true when the framework asks for a non-configuration instance, and back to false in
	 * onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Remembers a request to spin the refresh action made while refreshItem is still null.
	 * onCreateOptionsMenu replays it, and it is saved in the instance state so a rotation keeps
	 * it.
	 */
	private boolean refreshSpinning;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is set when
	 * the playlist is expandable and is restored from saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the playlist goes through Radio216124_PlaylistManager (load, expand, save) instead
	 * of being built straight from the resource arrays; onRestart and onStop do their playlist
	 * work only when it is set.
	 */
	private boolean playlistExpandable;

	/**
	 * When set, track 0 starts once both the playlist and the service are ready; onCreate resets
	 * it to false, and onServiceConnected or refreshList clear it after acting on it.
	 */
	private boolean autoPlayPending;

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	/**
	 * Holds the shuffle and repeat choices written by applyShuffleMode and applyRepeatMode; it is
	 * a named file, separate from getPreferences, which keeps the list scroll position.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev288282.app408032.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Resolves the mode from the activity's playlist first, then from the service, and falls back
	 * to SEQUENTIAL when neither exists. PlaylistManagerReceiver reads it before replacing
	 * playlist, so a reloaded playlist keeps the old mode.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}

			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}

			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	@Override
	protected boolean isParentReachable()
	{
		String packageName = "material";
		return parentChecker.isReachable(this, packageName);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio216124_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	/**
	 * Builds "radio_event" by lower-casing "Radio" and appending "_event".
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Fixed switches for this screen: not a podcast, with a time display and a now-playing line,
	 * and with the cache flag off; getRepeatModeDefault gives OFF for each playlist that arrives
	 * from the manager.
	 */
	private static boolean isPodcast()
	{
		return false;
	}

	private static boolean hasTimeDisplay()
	{
		return true;
	}

	private static boolean showsNowPlaying()
	{
		return true;
	}

	private static boolean isCacheEnabled()
	{
		return false;
	}

	private static Playlist.RepeatMode getRepeatModeDefault()
	{
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Formats a position from the service or from a broadcast for the time text; TimeFormatter
	 * does the formatting.
	 */
	private static String formatTime(int position)
	{
		return TimeFormatter.format(position);
	}

	/**
	 * Set only when cacheConnection connects and null otherwise; cache actions check it and fall
	 * back to starting AudioCacheService with DOWNLOAD or DELETE intents when it is missing.
	 */
	private AudioCacheService cacheService;
	/**
	 * Set when audioConnection connects and cleared in onDestroy; handlers check it before use,
	 * because input can arrive before binding completes.
	 */
	private AudioService audioService;

	/**
	 * Single toast reused by showToast and created on first use.
	 */
	private Toast toast = null;
	private Playlist playlist;

	/**
	 * serviceBound tracks a live connection; serviceStarting is set before bindService so onStart
	 * does not bind a second time while a connection is pending. onStop clears both after
	 * unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private boolean cacheBound = false;
	/**
	 * shareVisible controls the toolbar share action in onCreateOptionsMenu; shareAllowed, below,
	 * controls the share entry in the track context menu and its handling.
	 */
	private boolean shareVisible = true;

	private boolean shareAllowed = true;

	/**
	 * Used to register the three receivers in onStart and to unregister them in onStop.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Kept so the spinner can be started and stopped; null before the menu exists or when
	 * needRefreshAction removes the item.
	 */
	private MenuItem refreshItem;

	// Toggles the time text on and off while playback is paused
	private BlinkTimer blinker =
		new BlinkTimer
		(
			new Runnable()
			{
				@Override
				public void run()
				{
					// Each tick flips blinkVisible, so alternating ticks hide and show the time:
					// starting from false, the first tick hides it and the next shows it. Nothing
					// happens until the time view has been found.
					if (timeCurrentView != null)
					{
						if (blinkVisible)
						{
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						else
						{
							timeCurrentView.setVisibility(View.INVISIBLE);
						}
						blinkVisible = !blinkVisible;
					}
				}
			}
		);
	/**
	 * Starts false so the first blink tick hides the time text.
	 */
	private boolean blinkVisible = false;

	private TextView trackTitleView;
	private TextView timeCurrentView;
	/**
	 * -1 means not looked up yet; onCreate fills it from AppNames.getDefaultId, and the share code
	 * passes it to AppNames.getName for the fallback message.
	 */
	int defaultColor = -1;
	/**
	 * Dropped when the cache service disconnects.
	 */
	private CacheLoader cacheStatus;

	private SeekBar seekBar;

	/**
	 * The trackInfo fields hold what the info dialog (id 2) shows; onSaveInstanceState writes them
	 * and onCreate reads them back, so the dialog content and its scroll offset survive
	 * recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched for the progress dialog (id 3); when a saved state
	 * holds one, onCreate treats track info as pending.
	 */
	AudioItem trackInfoItem;
	private View trackInfoView;
	/**
	 * True while the info dialog is up; its OK button and its cancel clear it, and onPrepareDialog
	 * fills the dialog only when it is set.
	 */
	boolean showingTrackInfo;
	private String statusText;
	/**
	 * Running fetch task, cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask infoTask;
	/**
	 * Compared against a stream URL by isNewBadUrl before a stream info fetch starts, and saved
	 * and restored with the instance state. Being volatile, a write on one thread is seen by reads
	 * on another.
	 */
	volatile String lastBadUrl;

	/**
	 * -1 means no request is pending. They carry the menu choice (1 ringtone, 2 notification, 3
	 * alarm) and the playlist index across the write-settings screen and the permission dialog,
	 * which return through separate callbacks.
	 */
	private int pendingRingtoneType = -1;
	private int pendingItemIndex = -1;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Re-read from PodcastPreferences each time onStart runs.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Colors chosen by onToolbarSwatchReady and applyThemeColor for the controls bar and its icons
	 * and text.
	 */
	private int toolbarColor;
	private int toolbarTextColor = -536870913;
	private int toolbarAltColor  = -536870913;

	/**
	 * These three flags gate both the context-menu entries for groups 1, 2 and 3 and the handling
	 * of those groups in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;

	/**
	 * Created with the activity on its main thread, so posted work runs there; fetch callbacks use
	 * it to swap dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation read in onCreate; -1 until then.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra; -1 means none. It is consumed at
	 * most once, by onServiceConnected or by refreshList, whichever finds both service and
	 * playlist first.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Each receiver is registered in onStart, then unregistered and set to null in onStop; null
	 * means it is not registered.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask loadTask;

	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection audioConnection =
			new ServiceConnection()
			{
				@Override
				public void onServiceConnected(ComponentName className, IBinder service)
				{
					// The binder hands over the service through serviceRef; the checks below guard
					// against a null result.
					audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
					serviceBound = true;
					hasTimeDisplay();
					updatePlaybackUi();

					// If the service is already paused on this playlist, the time text starts
					// blinking at once instead of waiting for the next state broadcast.
					if (audioService != null && isPlayingThisPlaylist()
						&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlink();
					}

					// Reconciles the two playlists. A non-empty service playlist that matches this
					// one replaces the activity's copy, so both share one object and its current
					// index; an empty or missing one is replaced by the activity's playlist. A
					// non-empty playlist that does not match stays in the service untouched.
					if (playlist != null && audioService != null)
					{
						Playlist svcPlaylist = audioService.getPlaylist();

						if (svcPlaylist != null && svcPlaylist.size() != 0)
						{
							if (playlist.matches(svcPlaylist))
							{
								playlist = svcPlaylist;
								audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
								audioService.setAutoStart(isCacheEnabled());
								isCacheEnabled();

								// The adapter is pointed at the shared object too, so the rows are
								// drawn from the same playlist the service uses.
								PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

								if (adapter != null)
								{
									adapter.setPlaylist(svcPlaylist);
								}
							}
						}
						else
						{
							audioService.setPlaylist(playlist);
							audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
							audioService.setAutoStart(isCacheEnabled());
						}

						isCacheEnabled();

						// A track from the launch intent wins over autoPlayPending. Both are
						// cleared so the start happens once, and the return skips the track-0
						// start below.
						if (autoPlayTrack >= 0)
						{
							playTrack(autoPlayTrack);
							autoPlayTrack = -1;
							autoPlayPending = false;
							return;
						}

						if (autoPlayPending)
						{
							playTrack(0);
							autoPlayPending = false;
						}
					}
				}

				@Override
				public void onServiceDisconnected(ComponentName className)
				{
					// Only the flag is cleared; audioService keeps its last reference until
					// onDestroy.
					serviceBound = false;
				}
			};

	/** Defines callbacks for cache service binding */
	private ServiceConnection cacheConnection =
			new ServiceConnection()
			{
				@Override
				public void onServiceConnected(ComponentName className, IBinder service)
				{
					// switchFile runs before loadFile, so the service is on audio_cache.dat before
					// this screen's own cache data is loaded.
					cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
					cacheBound = true;
					cacheService.switchFile("audio_cache.dat");
					cacheService.loadFile("Radio216124_cache.dat");
					isCacheEnabled();
				}

				@Override
				public void onServiceDisconnected(ComponentName className)
				{
					cacheBound = false;
					cacheStatus = null;
					isCacheEnabled();
				}
			};

	/**
	 * Before API 23 writing system settings needs no runtime grant, so it counts as allowed; from
	 * 23 on, Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= 23)
		{
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * Only a TelephonyManager that reports PHONE_TYPE_NONE counts as no phone; a missing manager
	 * counts as having one. The ringtone entry and action both need this to be true.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Both buttons share one listener, which tells them apart by which; closing the dialog without
	 * a button goes to cancelListener instead.
	 */
	private void showChoiceDialog(
		String message,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener
	)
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
	 * First step of the ringtone chain when writing settings is not yet allowed. It stores type
	 * and index, then on OK opens the system write-settings screen for this package with request
	 * code 50; cancel or dismissal drops the pending request.
	 */
	private void requestWriteSettingsPermission(final int type, final int itemIndex)
	{
		pendingRingtoneType = type;
		pendingItemIndex = itemIndex;
		showChoiceDialog
		(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent =
								new Intent
								(
									Settings.ACTION_MANAGE_WRITE_SETTINGS
								);

							intent.setData
							(
									Uri.parse(
										"package:com.mivorio.dev288282.app408032"
									)
							);
							startActivityForResult(intent, 50);
							break;
						default:
							pendingRingtoneType = -1;
							pendingItemIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRingtoneType = -1;
					pendingItemIndex = -1;
				}
			}
		);
	}

	/**
	 * Request code 50 is the return from the write-settings screen. If writing is now allowed, the
	 * chain continues with the storage permission using the remembered type and index; otherwise
	 * the pending request is dropped. Other codes go straight to the base class.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRingtoneType != -1 && pendingItemIndex != -1)
				{
					requestStoragePermission(pendingRingtoneType, pendingItemIndex);
				}
			}
			else
			{
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The request codes are the menu choices 1, 2 and 3 that requestStoragePermission passed in,
	 * mapped here to RingtoneManager types: ringtone, notification, and alarm (value 4). A result
	 * of 0 is PERMISSION_GRANTED. For example, code 3 granted calls setAsRingtoneOrSound(index,
	 * 4).
	 */
	@Override
	public void onRequestPermissionsResult
    (
	    int requestCode,
	    String permissions[],
	    int[] grantResults
    )
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == 0)
				{
					setAsRingtoneOrSound(pendingItemIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == 0)
				{
					setAsRingtoneOrSound(pendingItemIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == 0)
				{
					setAsRingtoneOrSound(pendingItemIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult
                (
				    requestCode,
				    permissions,
				    grantResults
			    );
				break;
		}
		// Cleared on every path, including denial and codes handled by the base class.
		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Second step of the ringtone chain. With the storage permission already held it acts at once;
	 * otherwise it shows a rationale and requests on OK, or requests directly. The choice (1 to 3)
	 * doubles as the permission request code, and pendingItemIndex carries the index to
	 * onRequestPermissionsResult.
	 */
	private void requestStoragePermission(int type, int index)
	{
		pendingRingtoneType = type;
		pendingItemIndex = index;

		if
		(
			ContextCompat.checkSelfPermission
			(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE
			) != PackageManager.PERMISSION_GRANTED
		)
		{
			if
			(
				ActivityCompat.shouldShowRequestPermissionRationale
				(
					this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE
				)
			)
			{
				// On OK the request code is read from pendingRingtoneType, which was stored above
				// as type.
				showChoiceDialog
				(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions
									(
										Radio216124.this,
										new String[]
										{
											Manifest.permission.WRITE_EXTERNAL_STORAGE
										},
										pendingRingtoneType
									);
									break;
								default:
									pendingRingtoneType = -1;
									pendingItemIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRingtoneType = -1;
							pendingItemIndex = -1;
						}
					}
				);
			}
			else
			{
				ActivityCompat.requestPermissions
				(
					this,
					new String[]
					{
						Manifest.permission.WRITE_EXTERNAL_STORAGE
					},
					type
				);
			}
		}
		else
		{
			// The menu choice becomes a RingtoneManager type here; an unknown choice does nothing,
			// and the pending request is cleared either way.
			switch (type)
			{
				case 1:
					setAsRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtoneOrSound(
						index,
						RingtoneManager.TYPE_NOTIFICATION
					);
					break;
				case 3:
					setAsRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRingtoneType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Checks run in order, and each failure shows a toast and returns: external storage mounted, a
	 * playlist present, a valid index, not a live stream, and phone service when the type is
	 * TYPE_RINGTONE. On success the item, the playlist folder and the type go to
	 * SetRingtoneService. type must be one of the three RingtoneManager types, since
	 * getRingtoneTypeName throws for any other when a message needs it.
	 */
	private void setAsRingtoneOrSound(int index, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;

				if (playlist.isValidIndex(index))
				{
					item = playlist.getItem(index);
				}

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText
						(
							this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
							Toast.LENGTH_LONG
						).show();
						return;
					}

					if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}

				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		Toast.makeText
		(
			this,
			getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
			Toast.LENGTH_LONG
		).show();
	}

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
	 * True for a non-null URL that differs from lastBadUrl; while lastBadUrl is null, every
	 * non-null URL counts as new. onPrepareDialog fetches stream info only for new ones.
	 */
	private boolean isNewBadUrl(String html)
	{
		return html != null && !html.equals(lastBadUrl);
	}

	/**
	 * False without a cache service or with a null or empty name; otherwise the cache service maps
	 * the name to a local path, and the file must exist there.
	 */
	private boolean isCachedFile(String path)
	{
		return cacheService != null
			&& path != null
			&& path.length() > 0
			&& new File(cacheService.getCachedPath(path)).exists();
	}

	/**
	 * Show some text in a toast, but reuse a single toast object to inhibit
	 * flurry of messages if user mashes the play button.
	 *
	 * @param msg
	 */
	private void showToast(String msg)
	{
		if (msg != null
		&& msg.length() > 0
		)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Asks the manager service to load the saved JSON playlist and passes maxAgeMillis along;
	 * onCreate passes 0 when track info is pending and one day otherwise. The result is handled by
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylistService(long maxAgeMillis)
	{
		Intent intent =
			new Intent
			(
				"com.mivorio.dev288282.app408032.Radio216124.PlaylistManager.action.LOAD",
				null,
				this,
				Radio216124_PlaylistManager.class
			);
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio216124_playlist.json");
		intent.putExtra
		(
			"com.mivorio.dev288282.app408032.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillis
		);
		startService(intent);
	}

	/**
	 * When both buttons are found, exactly one is shown: pause only when playing is true and the
	 * service is on this playlist, play in every other case. They are looked up lazily because the
	 * controls come from a ViewStub.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean thisPlaylist = playing == true && isPlayingThisPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (thisPlaylist)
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
			if (thisPlaylist)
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
	 * Maps a RingtoneManager type to its display name for messages; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		int nameId;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(nameId);
	}

	/**
	 * Sets the current index on the activity's playlist. Then, when the adapter yields an item and
	 * the service is bound, it hands the playlist to the service and starts its play action with
	 * TRACK_INDEX. Without an item or a service, only the index changes.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;

		if (adapter != null)
		{
			item = adapter.getItem(index);
		}

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
			audioService.setAutoStart(false);

			Intent intent =
				new Intent
				(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass()
				);
			intent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", index);

			startService(intent);
			// Looked up again on the next title update
			trackTitleView = null;

			// When not yet bound, the same intent binds the service; the UI refresh then happens
			// in onServiceConnected, and serviceStarting keeps onStart from binding again.
			if (!serviceBound)
			{
				serviceStarting = true;

				bindService
				(
					intent,
					audioConnection,
					Context.BIND_AUTO_CREATE
				);
				return;
			}
			updatePlaybackUi();
		}
	}

	/**
	 * statusText is kept even when the view is missing, so the saved state and the Stopped
	 * handling see the latest text.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	private void setTimeText(String tt)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null)
		{
			timeCurrentView.setText(tt);
		}
	}

	private void startBlink()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}

	// Stops blinking and leaves the time text visible
	private void stopBlink()
	{
		if (blinker != null && timeCurrentView != null)
		{
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Puts both the seek bar and the time text back to the start when playback stops.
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

		setTimeText("0:00");
	}

	// Updates the position once a second while playing
	private Runnable progressUpdater =
		new Runnable()
		{
			@Override
			public void run()
			{
				if (audioService != null)
				{
					if (seekBar != null)
					{
						// -1 means the service has no position; the bar is given -1 as is, and the
						// text shows 0:00.
						int position = audioService.getPosition();

						if (position != -1)
						{
							seekBar.setProgress(position);
							setTimeText
							(
								formatTime(position)
							);
						}
						else
						{
							seekBar.setProgress(position);
							setTimeText("0:00");
						}

						// The runnable reposts itself every 1000 ms only while playing, so the
						// chain ends on pause or stop; updatePlaybackUi starts a new one.
						if (audioService.isPlaying())
						{
							seekBar.postDelayed
							(
								this,
								1000
							);
						}
						return;
					}

					// Without a seek bar only the time text updates, and the next tick is posted
					// on timeCurrentView, which must exist at this point.
					hasTimeDisplay();

					int position =
						audioService.getPosition();

					if (position != -1)
					{
						setTimeText
						(
							formatTime(position)
						);
					}
					else
					{
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						timeCurrentView.postDelayed
						(
							this,
							1000
						);
					}
				}
			}
		};

	/**
	 * Background pass that brings each playlist item's cache state in line with the files on disk
	 * and with what the service is playing. The activity field must be set before execute. It
	 * returns a Boolean dirty flag, and onPostExecute redraws the list only when that flag is set
	 * and the task was not cancelled; onStop cancels it through loadTask.
	 */
	final class CacheSyncTask
	extends AsyncTask<Object, Object, Object>
	{
		Radio216124 activity;

		// Brings the cache states of the playlist items in line with the
		// network, the cached files and the player.
		@Override
		protected final Object doInBackground
		(
			Object ... container
		)
		{
			Playlist activityPlaylist = activity.playlist;
			boolean dirty = false;

			if
			(
				activityPlaylist != null
			&&
				activity.cacheService != null
			)
			{
				// roaming holds NetworkState.isWifi(); queued items start downloading only when it
				// is true.
				boolean roaming   = NetworkState.isWifi();

				if (activity.audioService != null)
				{
					// instance is true when the service holds this playlist; otherwise
					// nowPlayingItem is the empty item, so selected is false for every row.
					boolean instance =
						activity.playlist.matches
						(
							activity.audioService.getPlaylist()
						);

					AudioItem nowPlayingItem =
						instance
						?
							activity.audioService.getCurrentItem()
						:
							AudioItem.empty();

					int count = activity.playlist.size();

					// The loop checks isCancelled each round, so onStop can end it early.
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item =
							activity.playlist.getItem(i);

						if (item != null)
						{
							String url = item.uri;
							boolean selected = item.isSameAs(nowPlayingItem);

							if (activity.cacheService.isTracked(url))
							{
								CacheItem cacheItem =
									activity.cacheService.getCacheItem
									(
										url
									);

								// A kept item stays downloaded only while its file exists;
								// otherwise it is marked as not downloaded.
								if (cacheItem.downloaded)
								{
									if
									(
										!(activity.isCachedFile(
											cacheItem.fileName
										))
									)
									{
										activity.cacheService.setDownloaded(
											url,
											false
										);
										dirty = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A downloaded item that is not kept becomes kept with the
									// file present. In every other case
									// it drops to NONE. Either way the list is marked dirty.
									if
									(
										activity.isCachedFile(cacheItem.fileName)
									)
									{
										activity.cacheService.setDownloaded(
											url,
											true
										);
									}
									else
									{
										activity.cacheService.setStatus
										(
											url,
											CacheItem.CacheState.NONE
										);
									}
									dirty = true;
								}

								CacheItem.CacheState state;

								state = cacheItem.state;

								// Only QUEUED items that are downloadable and not live streams
								// start downloading here, and only when roaming is true.
								if (roaming && state == CacheItem.CacheState.QUEUED)
								{
									if
									(
										item.isDownloadable()
									&&
										!item.type.isLiveStream()
									)
									{
										activity.cacheService.download(
											 item.uri
										);
									}
								}
								else if
								(
									(state == CacheItem.CacheState.PLAYING
									||
									state == CacheItem.CacheState.STREAMING)
								&&
									(!instance
									||
									!selected)
								)
								{
									// A row still marked PLAYING or STREAMING that the service is
									// not on becomes STOPPED.
									activity.cacheService.setStatus
									(
										url,
										CacheItem.CacheState.STOPPED
									);
									dirty = true;
								}
							}

							// Set status for currently playing item.
							if (instance && selected)
							{
								AudioCacheService cacheService =
									activity
									.cacheService;

								// The playing row gets STREAMING or PLAYING from the service, and
								// a paused one gets PAUSED; any other service state leaves the
								// status as set above.
								if (activity.audioService.isPlaying())
								{
									CacheItem.CacheState streamState =
										activity.audioService.isStreaming()
										?
											CacheItem.CacheState.STREAMING
										:
											CacheItem.CacheState.PLAYING;

									cacheService.setStatus
									(
										url,
										streamState
									);
									dirty = true;
								}
								else if (activity.audioService.isPaused())
								{
									cacheService.setStatus
									(
										url,
										CacheItem.CacheState.PAUSED
									);
									dirty = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service, only the downloaded flags are reconciled. continue skips
					// the dirty mark when nothing changed: a downloaded item whose file exists
					// stays as is, while one whose file is gone is marked not downloaded and sets
					// dirty.
					int count = activity.playlist.size();

					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item =
							activity.playlist.getItem(i);

						if (item != null)
						{
							String url = item.uri;

							if (activity.cacheService.isTracked(url))
							{
								CacheItem cacheItem =
									activity.cacheService.getCacheItem
									(
										url
									);

								if (cacheItem.downloaded)
								{
									if
									(
										activity.isCachedFile(
											cacheItem.fileName
										)
									)
									{
										continue;
									}

									activity.cacheService.setDownloaded
									(
										url,
										false
									);
								}
								else
								{
									// An item that is not kept and not DOWNLOADED is left alone; a
									// DOWNLOADED one becomes kept when its file exists and NONE
									// otherwise.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}

									if
									(
										activity.isCachedFile(cacheItem.fileName)
									)
									{
										activity.cacheService.setDownloaded
										(
											url,
											true
										);
									}
									else
									{
										activity
											.cacheService
											.setStatus
											(
												url,
												CacheItem.CacheState.NONE
											);
									}
								}
								dirty = true;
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
			return new Boolean(dirty);
		}

		@Override
		protected final void onPostExecute(Object arg)
		{
			Boolean isDirty =
				(Boolean) arg;

			if (!isCancelled() && isDirty && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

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
	}

	/**
	 * Applies audio service broadcasts to the controls. It needs audioService to be set, since
	 * isPlayingThisPlaylist is false without it, and it ignores every broadcast while the service
	 * plays another playlist.
	 */
	public class AudioServiceReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.STATE");
				intent.getIntExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", 0);

				// The lookup is by name, so a missing or unknown state string throws.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					// Preparing shows the service's now-playing text, switches to the pause
					// button, stops the blink and resets the seek bar and time.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlink();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlink();

						// Clear the title unless it shows the "no track" message
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					// updatePlaybackUi restarts the once-a-second progress updater.
					case Playing:
						isPodcast();
						hasTimeDisplay();
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					// Paused keeps the last time on screen and makes it blink.
					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;
					default:
						break;
				}
				// The list is redrawn after each state change, so its rows reflect the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED".equals(action))
			{
				// A missing position extra reads as 0; without a seek bar, only the text is
				// updated.
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);
					setTimeText(formatTime(seekPosition));
				}
				else
				{
					hasTimeDisplay();
					int seekPosition = intent.getIntExtra("com.mivorio.dev288282.app408032.extra.SEEK_POSITION", 0);
					setTimeText(formatTime(seekPosition));
				}
			}
			else if ("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				showsNowPlaying();
				String title = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.NOW_PLAYING_TEXT");

				// An empty title becomes the no_track text. A real title that arrives while the
				// service is stopped blanks the line instead, unless the line already shows
				// no_track.
				if (title == null || title.length() == 0)
				{
					title = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							title = "";
						}
					}
				}

				setTrackTitle(title);
			}
			else if ("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev288282.app408032.broadcast.ERROR".equals(action))
			{
				// A null message leaves the title line as it was.
				String error = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.ERROR_MESSAGE");

				if (error != null)
				{
					setTrackTitle(error);
				}
			}
		}
	}

	// Track playlist loading and expansion
	public class PlaylistManagerReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev288282.app408032.Radio216124.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the playlist is replaced: the service receives the new playlist
				// only if it holds none or one that matches the current one, so playback of
				// another playlist is not swapped out.
				boolean update = false;

				if (audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)))
				{
					update = true;
				}

				// Repeat is reset to the default OFF, while shuffle comes from the outgoing
				// playlist, because getShuffleMode still sees it here.
				Playlist.RepeatMode repeatMode = getRepeatModeDefault();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loaded = Radio216124_PlaylistManager.getCurrentPlaylist();

				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// applyPlaylistFromService carries the service's current index and state onto
					// the loaded playlist; then the list is redrawn and the playlist saved again.
					applyPlaylistFromService(playlist);
					refreshList();
					savePlaylist();

					if (update)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
					}

					isPodcast();
					hasTimeDisplay();
					updatePlaybackUi();

					if (audioService != null && isPlayingThisPlaylist()
						&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlink();
					}
					isCacheEnabled();
				}
			}
			else if ("com.mivorio.dev288282.app408032.Radio216124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A failed load falls back to expanding the playlist from the resource arrays.
				refreshPlaylist();
			}
			else if ("com.mivorio.dev288282.app408032.Radio216124.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean update = false;

				if (audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)))
				{
					update = true;
				}

				Playlist.RepeatMode repeatMode = getRepeatModeDefault();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expanded = Radio216124_PlaylistManager.getCurrentPlaylist();

				if (expanded != null)
				{
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyPlaylistFromService(playlist);
					refreshList();

					if (update)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
					}
					isCacheEnabled();
				}
				// The spinner stops even when the manager has no current playlist to hand over.
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev288282.app408032.Radio216124.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev288282.app408032.Radio216124.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.STATUS");

				if (status != null)
				{
					// valueOf throws for a status name the enum does not know.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						// Only an expansion error stops the spinner; load and save errors change
						// nothing here.
						case ERROR_EXPANDING:
							stopRefreshAnimation();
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
			isCacheEnabled();
		}
	}

	// Carries the playing position and state of the service's copy of the
	// playlist over to the given one, then hands it to the service.
	private void applyPlaylistFromService(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist svcPlaylist = audioService.getPlaylist();

			if (svcPlaylist != null)
			{
				Playlist.prepare();

				// When the service already holds this very object, only the playback state is
				// copied.
				if (svcPlaylist != newPlaylist)
				{
					// A service playlist that does not match returns before setPlaylist, so the
					// service keeps its own.
					if (!svcPlaylist.matches(newPlaylist))
					{
						return;
					}

					// The service's index is trusted only if it still points at the item being
					// played. Otherwise the playing item is looked up in the new playlist, first
					// as an item and then by URI. For example, if index 3 holds a different item
					// while the playing one sits at 5 in the new list, the result is 5.
					int index = svcPlaylist.getCurrentIndex();

					if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem()))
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

					// An index of -1 or out of range leaves the new playlist's own index in place.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			// Also reached when the service had no playlist; the new one is then handed over
			// without copying any state.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
		}
	}

	/**
	 * Does nothing unless the service is on this playlist. It refreshes title, time and buttons
	 * from the service and starts the progress updater while playing.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasTrack())
			{
				// The title is rewritten only after trackTitleView was cleared, which playTrack
				// and onStop do; otherwise broadcasts keep it current.
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();

				if (position != -1)
				{
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					setTimeText("0:00");
				}

				// Removing first keeps a single updater chain running even when this is called
				// repeatedly.
				if (audioService.isPlaying() && timeCurrentView != null)
				{
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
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
	 * False when either the service or the playlist is missing.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	@Override
	protected void onToolbarSwatchReady(int vibrant, int dark)
	{
		// -1 means no vibrant color, and the controls keep their background. dark goes on to
		// applyThemeColor, where -1 also means fall back to the theme.
		if (vibrant != -1)
		{
			toolbarColor = vibrant;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(dark);
	}

	private void applyThemeColor(int themeColor)
	{
		// -1 means: take the color from the toolbar theme
		if (themeColor == -1)
		{
			int themeStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeStyle != 0)
			{
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeStyle));
				toolbarTextColor = themeColor;
			}
		}
		else
		{
			toolbarTextColor = themeColor;
		}

		// The alternate color starts as the text color and becomes the theme's accent when a
		// toolbar theme is set. If themeColor was -1 and no toolbar theme exists, toolbarTextColor
		// keeps its previous value.
		toolbarAltColor = toolbarTextColor;

		int themeStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeStyle != 0)
		{
			toolbarAltColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeStyle), toolbarTextColor);
		}

		// The play, pause and stop icons are tinted and both text lines recolored; views that are
		// not found are skipped.
		ImageView img;
		img = (ImageView) findViewById(R.id.play);
		if (img != null)
		{
			img.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(R.id.pause);
		if (img != null)
		{
			img.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		TextView height = (TextView) findViewById(R.id.track_title);
		if (height != null)
		{
			height.setTextColor(toolbarTextColor);
		}
		height = (TextView) findViewById(R.id.time_current);
		if (height != null)
		{
			height.setTextColor(toolbarTextColor);
		}
		img = (ImageView) findViewById(R.id.stop);
		if (img != null)
		{
			img.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Rebuilds the playlist through the manager service. It publishes a fresh playlist shell as
	 * the manager's current playlist, asks for EXPAND with the four resource arrays and a save
	 * afterwards, and starts the spinner; PLAYLIST_EXPANDED or an expansion error stops it.
	 */
	private void refreshPlaylist()
	{
		Intent intent =
			new Intent
			(
				"com.mivorio.dev288282.app408032.Radio216124.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Radio216124_PlaylistManager.class
			);
		Playlist.PlaylistExpander expander =
			new Playlist.PlaylistExpander(this);
		expander.path = "Radio216124/radio_playlist_408032_288282_216124";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode  = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();

		// The local playlist shadows the field; the activity's playlist changes only when
		// PLAYLIST_EXPANDED arrives.
		Playlist playlist = expander.build();
		Radio216124_PlaylistManager.setCurrentPlaylist(playlist);

		intent.putExtra
		(
			"com.mivorio.dev288282.app408032.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio216124_track_files
		);
		intent.putExtra
		(
			"com.mivorio.dev288282.app408032.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio216124_track_titles
		);
		intent.putExtra
		(
			"com.mivorio.dev288282.app408032.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio216124_track_descriptions
		);
		intent.putExtra
		(
			"com.mivorio.dev288282.app408032.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio216124_track_types
		);
		intent.putExtra(
			"com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME",
			"Radio216124_playlist.json"
		);
		intent.putExtra
		(
			"com.mivorio.dev288282.app408032.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true
		);
		startService(intent);
		startRefreshAnimation();
	}

	// Given existing playlist, update the RecyclerView
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}

		// The first call creates the adapter with this activity as context and as both listeners;
		// later calls only swap its playlist.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter
			(
				new PlaylistAdapter
				(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_radio216124
				)
			);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Restores the scroll position that savePlaybackPosition stored under listIndex,
		// defaulting to the top.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// Autoplay waits here until both playlist and service exist; if the service is still
		// missing, onServiceConnected handles it instead.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean sameList = playlist.matches(audioService.getPlaylist());

				// Autoplay starts only while the service is loading, stopped, or paused on another
				// playlist. It never interrupts something the user is already playing.
				if (audioService.isPreparing() || (audioService.isPaused() && !sameList)
					|| audioService.isStopped())
				{
					playTrack(autoPlayTrack);
				}
				// Cleared even when autoplay was skipped, so a later refresh does not start it.
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				// The track-0 path does not start on a stopped service, unlike the launch-intent
				// path above.
				boolean sameList = playlist.matches(audioService.getPlaylist());

				if (audioService.isPreparing() || (audioService.isPaused() && !sameList))
				{
					playTrack(0);
				}
			}
			else
			{
				// With nothing pending, it returns without touching the flags.
				return;
			}
			autoPlayPending = false;
		}
	}

	@Override
	public void onCreate(Bundle b)
	{
		super.onCreate(b);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio216124_activity_title);

		// The controls come from a ViewStub inflated with radio_controls; NO_ID leaves the
		// inflated root with the id from its own layout. If inflation yields nothing, the stub is
		// hidden.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.radio_controls);
			musicControls.setInflatedId(View.NO_ID);

			View checkMusicControls = musicControls.inflate();

			if (checkMusicControls == null)
			{
				musicControls.setVisibility(View.GONE);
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

		// audio_main must contain the recycler, because it is used here without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (defaultColor == -1)
		{
			defaultColor = AppNames.getDefaultId(this);
		}

		// True when track info was showing or being fetched before the restart
		boolean trackInfoPending = false;

		// On recreation the saved state restores the track info, the status line and the refresh
		// flags, and the status text is shown at once.
		if (b != null)
		{
			trackInfoPending = b.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadUrl = b.getString("LastBad7Html");
			trackInfoItem = b.getParcelable("GettingTrackInfo");

			if (trackInfoItem != null)
			{
				trackInfoPending = true;
			}

			trackInfoTitle       = b.getString("TrackInfoTitle");
			trackInfoAlbum       = b.getString("TrackInfoAlbum");
			trackInfoArtist      = b.getString("TrackInfoArtist");
			trackInfoYear        = b.getString("TrackInfoYear");
			trackInfoShoutcast   = b.getString("TrackInfoShoutcast");
			trackInfoDescription = b.getString("TrackInfoDescription");
			trackInfoScrollY     = b.getInt("TrackInfoScrollY", 0);

			statusText = b.getString("StatusText");

			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			refreshSpinning = b.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = b.getBoolean("NeedRefreshAction");
			playlistExpandable = b.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		// Launch extras are read only on a fresh start, so a recreated activity does not replay
		// the autoplay.
		if (intent != null && b == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is idle, an expandable playlist is loaded from the saved file (max age
		// 0 if track info is pending, one day otherwise), and any other playlist is built straight
		// from resources and shown. When the manager is busy, the playlist arrives later by
		// broadcast, and only the flags and the spinner are set here.
		if (!Radio216124_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable
			(
				this,
				R.array.Radio216124_track_types,
				R.array.Radio216124_track_files
			);

			if (playlistExpandable)
			{
				needRefreshAction = true;

				long maxAge;

				if (showingTrackInfo || trackInfoPending)
				{
					maxAge = 0;
				}
				else
				{
					maxAge = DateUtils.DAY_IN_MILLIS;
				}

				loadPlaylistService(maxAge);
			}
			else
			{
				// Build the playlist directly from resources.
				Playlist.PlaylistExpander expander =
					new Playlist.PlaylistExpander(this);
				expander.path = "Radio216124/radio_playlist_408032_288282_216124";

				expander = expander.withResources
				(
					this,
					R.array.Radio216124_track_files,
					R.array.Radio216124_track_titles,
					R.array.Radio216124_track_descriptions,
					R.array.Radio216124_track_types
				);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		}
		else
		{
			// Flags are computed only on a fresh start; a recreated activity already has them from
			// the saved state.
			if (b == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable
				(
					this,
					R.array.Radio216124_track_types,
					R.array.Radio216124_track_files
				);
			}

			if (Radio216124_PlaylistManager.isExpanding(this))
			{
				// Display the Refresh button as spinning
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
		{
			rotation = display.getRotation();
		}

		// Starts with the theme colors; onToolbarSwatchReady may replace them later.
		applyThemeColor(-1);
	}

	@Override
	protected void onRestoreInstanceState(Bundle sis)
	{
		super.onRestoreInstanceState(sis);
	}

	/**
	 * Without a menu item yet, the request is stored in refreshSpinning for onCreateOptionsMenu;
	 * with one, the action view expands and the stored request is cleared.
	 */
	private void startRefreshAnimation()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			refreshSpinning = false;
		}
		else
		{
			refreshSpinning = true;
		}
	}

	/**
	 * The stored request is cleared in both branches, so a spin asked for before the menu existed
	 * will not start later.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshSpinning = false;
	}

	/**
	 * Only expandable playlists are checked on return: an EXPANDED status triggers a new expansion
	 * and SAVED a reload with a one-day age, while any other status starts nothing further.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (!playlistExpandable)
		{
			return;
		}
		AdManager.refresh();

		PlaylistStatus status =
			Radio216124_PlaylistManager.readStatus(this);

		if (status == PlaylistStatus.EXPANDED)
		{
			refreshPlaylist();
		}
		else if (status == PlaylistStatus.SAVED)
		{
			loadPlaylistService(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle b)
	{
		super.onSaveInstanceState(b);

		if (trackInfoItem != null)
		{
			b.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		b.putString("LastBad7Html", lastBadUrl);

		b.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog only while it is showing; otherwise no
		// offset is written, and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				b.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		b.putString("TrackInfoTitle", trackInfoTitle);
		b.putString("TrackInfoAlbum", trackInfoAlbum);
		b.putString("TrackInfoArtist", trackInfoArtist);
		b.putString("TrackInfoYear", trackInfoYear);
		b.putString("TrackInfoShoutcast", trackInfoShoutcast);
		b.putString("TrackInfoDescription", trackInfoDescription);

		b.putBoolean("StartProgressWhenActionReady", refreshSpinning);

		b.putBoolean("NeedRefreshAction", needRefreshAction);
		b.putBoolean("PlaylistIsExpandable", playlistExpandable);

		b.putString("StatusText", statusText);
	}

	/**
	 * The intent carries only the file name. The playlist itself reaches the manager through its
	 * static current playlist, which must be set before the service starts.
	 */
	private void savePlaylist()
	{
		Intent intent =
			new Intent
			(
				"com.mivorio.dev288282.app408032.Radio216124.PlaylistManager.action.SAVE",
				null,
				this,
				Radio216124_PlaylistManager.class
			);
		intent.putExtra("com.mivorio.dev288282.app408032.PlaylistManager.extra.FILENAME", "Radio216124_playlist.json");
		Radio216124_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stores the first fully visible row (0 when no row is fully visible), plus the playlist's
	 * state and current index, in the activity's own preferences; commit writes synchronously.
	 */
	private void savePlaybackPosition()
	{
		if (layoutManager != null)
		{
			int listIndex =
				layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}

			SharedPreferences prefs =
				getPreferences
				(
					Context.MODE_PRIVATE
				);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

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

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saving on pause lets refreshList restore the scroll position after any restart.
		savePlaybackPosition();
		retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving. It then cancels the sync
	 * task, unbinds, unregisters the three receivers and stops the progress updater. Clearing the
	 * cached views makes later calls look them up again and rewrite the title.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (playlistExpandable)
		{
			if (!Radio216124_PlaylistManager.isSaving(this))
			{
				savePlaylist();
			}
		}

		if (loadTask != null)
		{
			loadTask.cancel(true);
			loadTask = null;
		}

		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		if (audioReceiver != null)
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

		if (timeCurrentView != null)
		{
			timeCurrentView.removeCallbacks(progressUpdater);
		}

		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binds only when neither bound nor already binding; serviceStarting stays set until
		// onStop clears it.
		if (!serviceBound)
		{
			if (!serviceStarting)
			{
				serviceStarting = true;
				Intent intent =
					new Intent
					(
						"com.mivorio.dev288282.app408032.audio.action.START",
						null,
						this,
						AudioService.class
					);
				intent.putExtra
				(
					"com.mivorio.dev288282.app408032.extra.PLAYER_TYPE",
					AudioService.PLAYER_TYPE_STREAM
				);
				bindService
				(
					intent,
					audioConnection,
					Context.BIND_AUTO_CREATE
				);
			}
		}

		// Receivers are created only when missing, so repeated onStart calls do not register
		// twice.
		if (audioReceiver == null)
		{
			IntentFilter filter =
				new IntentFilter("com.mivorio.dev288282.app408032.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev288282.app408032.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev288282.app408032.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev288282.app408032.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev288282.app408032.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver
				(
					audioReceiver,
					filter
				);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter =
				new IntentFilter
				(
					"com.mivorio.dev288282.app408032.SetRingtoneService.RINGTONE_SET"
				);
			filter.addAction("com.mivorio.dev288282.app408032.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver
				(
					ringtoneReceiver,
					filter
				);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter =
				new IntentFilter("com.mivorio.dev288282.app408032.Radio216124.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev288282.app408032.Radio216124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev288282.app408032.Radio216124.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev288282.app408032.Radio216124.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

			filter.addAction("com.mivorio.dev288282.app408032.Radio216124.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Brings the controls up to date at once when the service is already bound; otherwise
		// onServiceConnected does it.
		updatePlaybackUi();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Cancels a running fetch, drops the pending item, stops the blinker and forgets the service
	 * before the base class tears down.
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

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Sets the mode on the activity's playlist and on the service's, which may be the same object,
	 * and saves its name under PLAYLIST_MODE in getPrefs. A toast shows only for a non-empty
	 * prompt; the menu passes null to stay silent.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode mode, String prompt)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}

		Playlist svcPlaylist = null;

		if (audioService != null)
		{
			svcPlaylist = audioService.getPlaylist();
		}

		if (svcPlaylist != null)
		{
			svcPlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (prompt != null && prompt.length() > 0)
		{
			showToast(prompt);
		}
	}

	/**
	 * The service gets the mode through setRepeatMode and the activity's playlist directly; the
	 * name is saved under REPEAT_MODE.
	 */
	private void applyRepeatMode(Playlist.RepeatMode mode, String prompt)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (prompt != null && prompt.length() > 0)
		{
			showToast(prompt);
		}
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();

			// Play hands the playlist to the service and starts at its current index, or at 0
			// without a playlist.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
					Intent startIntent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass()
					);
					startIntent.putExtra(
						"com.mivorio.dev288282.app408032.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0
					);
					startIntent.putExtra(
						"com.mivorio.dev288282.app408032.extra.PLAYER_TYPE",
						AudioService.PLAYER_TYPE_STREAM
					);
					startService(startIntent);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio216124");
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent startIntent = new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass()
					);
					startService(startIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent startIntent = new Intent(
						audioService.getStopAction(),
						null,
						this,
							audioService.getClass()
					);
					startService(startIntent);
				}
			}
			else if (id == R.id.prev)
			{
				// While the service plays this playlist, previous and next go to the service;
				// otherwise only the playlist's current index moves and the rows are redrawn.
				if (isPlayingThisPlaylist())
				{
					Intent startIntent = new Intent(
						audioService.getPreviousAction(),
						null,
						this,
						audioService.getClass()
					);
					startService(startIntent);
				}
				else
				{
					if (playlist != null)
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
						Toast.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG
						).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent startIntent =
						new Intent
						(
							audioService.getNextAction(),
							null,
							this,
							audioService.getClass()
						);

					startService(startIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter =
							recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText
						(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG
						)
						.show();
					}
				}
			}
			else
			{
				if (id == R.id.indicator_shuffle)
				{
					// Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
					// SEQUENTIAL.
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					{
						applyShuffleMode
						(
							Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on)
						);
					}
					else
					{
						applyShuffleMode
						(
							Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off)
						);
					}
				}
				else if (id == R.id.indicator_repeat)
				{
					// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist
					// or mode counts as OFF, so the first tap turns on ONE_TRACK.
					Playlist.RepeatMode repeatMode =
						playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

					switch (repeatMode)
					{
						case OFF:
							applyRepeatMode
							(
								Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song)
							);
							break;
						case ONE_TRACK:
							applyRepeatMode
							(
								Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs)
							);
							break;
						case ALL_TRACKS:
							applyRepeatMode
							(
								Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off)
							);
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * With shareVisible, the share item is set to always show as an action with its icon;
	 * otherwise it is removed. The refresh item is kept only when needRefreshAction is set, and a
	 * spin asked for earlier starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null)
			{
				shareItem.setShowAsAction
				(
					MenuItem.SHOW_AS_ACTION_ALWAYS
				);

				if (shareItem != null)
				{
					shareItem.setShowAsAction
					(
						MenuItem.SHOW_AS_ACTION_ALWAYS
					);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);

			if (refreshSpinning)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.refresh:
				savePlaybackPosition();
				refreshPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio216124");
				handled = true;
				break;
			// Share actions
			case R.id.share:
				String message = "";

				// From the service comes the listening_to text around the now-playing title,
				// unless that title is empty or no_track, followed by the URI of a remote item.
				// Without a track, describeItem formats the playlist's current item. If both give
				// nothing, the app name fills the message.
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						message = getString(R.string.listening_to, title);
					}
					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.isRemote())
					{
						if (message.length() > 0)
						{
							message += " ";
						}
						message += current.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					message = describeItem(playlist.getCurrentItem());
				}

				if (message.length() == 0)
				{
					message = getString(R.string.listening_to, AppNames.getName(this, defaultColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(startIntent);
				}
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					applyRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			default:
				break;
		}
		// Pass to base class options menu handler
		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return true;
		}
	}

	/**
	 * Called from a fetch callback. It clears the fetch state right away, then on the main thread
	 * replaces the progress dialog with a filled info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
	{
		infoTask = null;
		trackInfoItem = null;

		if (handler != null)
		{
			handler.post
			(
				new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(3);
						setTrackInfo(item, streamInfo);
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
						isNewBadUrl(item.uri);
					}
				}
			);
		}
	}

	/**
	 * With stream info, the title is the item title, two line separators and the song title when
	 * there is one. The stream block lists online or offline (status not 0 means online), current
	 * and unique listeners, peak, maximum and bitrate on five lines. For example, title Jazz and
	 * song Blue give Jazz, a blank line, then Blue. Artist, album and year are cleared.
	 */
	private void setTrackInfo(AudioItem item, StreamInfo streamInfo)
	{
		String titleShoutcast;

		if (streamInfo != null && streamInfo != StreamInfo.empty())
		{
			String newline = System.getProperty("line.separator");

			if
			(
				streamInfo.getSongTitle().length() > 0
			)
			{
				trackInfoTitle = item.title + newline + newline + streamInfo.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.title;
			}
			titleShoutcast =
				getString
				(
					streamInfo.status != 0
					?
						R.string.metadata_status_online
					:
						R.string.metadata_status_offline
				) + newline +
				getString
				(
					R.string.metadata_current_listeners,
					streamInfo.currentListeners,
					streamInfo.uniqueListeners
				) + newline +
				getString
				(
					R.string.metadata_peak_listeners,
					streamInfo.peakListeners
				) + newline +
				getString
				(
					R.string.metadata_max_listeners,
					streamInfo.maxListeners
				) + newline +
				getString
				(
					R.string.metadata_bitrate,
					streamInfo.bitrate
				);
		}
		else
		{
			trackInfoTitle = item.title;
			titleShoutcast = "";
		}

		trackInfoShoutcast = titleShoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// Extract human-readable item properties
	private String describeItem(AudioItem item)
	{
		String message = "";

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
				boolean hasAnything = hasArtist || hasAlbum || hasYear;

				// With a title, whichever of artist, album and year are present are added in
				// parentheses, joined by commas: title T with no artist, album A and year 1999
				// gives T (A, 1999). A remote item then adds a space and its URI.
				if (hasAnything)
				{
					message = title + " (";
					if (hasArtist)
					{
						message += artist;
						if (hasAlbum)
						{
							message += ", " + album;
						}
						if (hasYear)
						{
							message += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						message += album;
						if (hasYear)
						{
							message += ", " + year;
						}
					}
					else if (hasYear)
					{
						message += year;
					}
					message += ")";
				}
				else
				{
					message = title;
				}

				if (item.isRemote())
				{
					if (message.length() > 0)
					{
						message += " ";
					}
					message += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0)
			{
				// Without a title the URI alone is used; the result is wrapped in the listening_to
				// text in every case.
				message = item.uri;
			}
		}
		message = getString(R.string.listening_to, message);

		return message;
	}

	@Override
	public boolean onContextItemSelected(MenuItem cat)
	{
		// The menu item id carries the playlist position and the group id the action, as set up by
		// onCreateTrackMenu. Group 6 opens track info through the progress dialog, 1 to 3 start
		// the ringtone chain, 4 shares, and 11 to 19 download, play, pause, stop, reset or delete.
		int index = cat.getItemId();

		if (index != -1)
		{
			int categoryOrder = cat.getGroupId();

			// Showing dialog 3 runs onPrepareDialog, which starts the fetch for trackInfoItem.
			if (categoryOrder == 6)
			{
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(index);

					if (item != null)
					{
						item.type.isLiveStream();
						trackInfoItem = item;
						showDialog(3);
					}
				}
			}
			else
			{
				switch (categoryOrder)
				{
					// The write-settings grant comes first; requestStoragePermission runs now only
					// if it is already held.
					case 1:
						if (ringtoneAllowed)
						{
							if (canWriteSettings())
							{
								requestStoragePermission(1, index);
							}
							else
							{
								requestWriteSettingsPermission(1, index);
							}
							return true;
						}
						break;
					case 2:
						if (notificationAllowed)
						{
							if (canWriteSettings())
							{
								requestStoragePermission(2, index);
							}
							else
							{
								requestWriteSettingsPermission(2, index);
							}
							return true;
						}
						break;
					case 3:
						if (alarmAllowed)
						{
							if (canWriteSettings())
							{
								requestStoragePermission(3, index);
							}
							else
							{
								requestWriteSettingsPermission(3, index);
							}
							return true;
						}
						break;
					case 4:
					{
						Intent intent = null;

						// Builds a share intent from describeItem; a missing playlist or item
						// shows an error toast instead.
						if (shareAllowed)
						{
							int error = 0;

							if (playlist != null)
							{
								AudioItem item = playlist.getItem(index);

								if (item != null)
								{
									String message = describeItem(item);

									if (message.length() == 0)
									{
										message = getString(R.string.listening_to, AppNames.getName(this, defaultColor));
									}

									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, message);
								}
								else
								{
									error = R.string.error_could_not_get_selected_item;
								}
							}
							else
							{
								error = R.string.error_no_playlist;
							}

							if (error != 0)
							{
								Toast.makeText(this, error, Toast.LENGTH_LONG).show();
							}

							if (intent != null)
							{
								startActivity(intent);
								return true;
							}
						}
						break;
					}
					case 11:
					{
						// Download the item, then play it from the cache
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(index);

							// Download then play: the play intent for this track is wrapped in a
							// PendingIntent and handed to the cache service, either through
							// enqueueDownload or inside a DOWNLOAD intent with AUTOPLAY set. The
							// play intent also carries a PendingIntent that reloads the saved
							// playlist.
							if (item != null && item.isDownloadable() && !item.type.isLiveStream())
							{
								// The notification and the playlist-load PendingIntents use
								// different request codes from IdGenerator. With flags 0, a second
								// intent that matches an existing one would reuse that one's
								// extras.
								int id = IdGenerator.next();
								Playlist playlistCopy = playlist;
								String title = item.title;

								Intent startIntent = new Intent(
									"com.mivorio.dev288282.app408032.audio.action.PLAY",
									null,
									this,
									AudioService.class
								);
								startIntent.putExtra("com.mivorio.dev288282.app408032.extra.TRACK_INDEX", index);
								startIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYER_TYPE", AudioService.PLAYER_TYPE_STREAM);

								if (playlistCopy != null)
								{
									startIntent.putExtra("com.mivorio.dev288282.app408032.extra.PLAYLIST_ID", playlistCopy.id);
								}

								startIntent.putExtra(
									"com.mivorio.dev288282.app408032.extra.PLAYLIST_MANAGER_PREFIX",
									Radio216124_PlaylistManager.getActionPrefix()
								);

								if (title != null && !title.isEmpty())
								{
									startIntent.putExtra("com.mivorio.dev288282.app408032.extra.TITLE", title);
								}

								Intent intent = Radio216124_PlaylistManager.buildLoadIntent(this, "Radio216124_playlist.json");
								startIntent.putExtra(
									"com.mivorio.dev288282.app408032.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), intent, 0)
								);

								PendingIntent notification = PendingIntent.getService(this, id, startIntent, 0);
								if (notification != null)
								{
									if (cacheService != null)
									{
										cacheService.enqueueDownload(
											item.uri,
											false,
											true,
											notification
										);
									}
									else
									{
										Intent cacheIntent = new Intent(
											"com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class
										);
										cacheIntent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", item.uri);
										cacheIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", true);
										cacheIntent.putExtra(
											"com.mivorio.dev288282.app408032.extra.AUTOPLAY_INTENT",
											notification
										);
										startService(cacheIntent);
									}

									getEventName();
									getActivityTitleForAnalytics();
									Analytics.logEvent("Radio", "Play", "Radio216124");
									return true;
								}

								Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG
								).show();
								return true;
							}
						}
						break;
					}
					case 12:
					{
						// Download only, without autoplay; live streams and items that are not
						// downloadable are skipped.
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(index);

							if (item != null && item.isDownloadable() && !item.type.isLiveStream())
							{
								if (cacheService != null)
								{
									cacheService.download(item.uri);
									return true;
								}
								Intent cacheIntent = new Intent(
									"com.mivorio.dev288282.app408032.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class
								);
								cacheIntent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", item.uri);
								cacheIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", false);
								startService(cacheIntent);
								return true;
							}
						}
						break;
					}
					case 13:
					{
						// Cancelling needs a bound cache service; without one, the choice falls
						// through.
						if (playlist != null && cacheService != null)
						{
							AudioItem item = playlist.getItem(index);

							if (item != null)
							{
								cacheService.cancelDownload(item.uri);
								return true;
							}
						}
						break;
					}
					// Both groups play the chosen track.
					case 14:
					case 15:
					{
						playTrack(index);

						getEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio216124");
						return true;
					}
					// Pause and stop act only when the service holds this playlist and the index
					// is valid.
					case 16:
					{
						if (audioService != null && playlist != null
							&& playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(index))
						{
							audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
							audioService.setAutoStart(false);
							Intent startIntent = new Intent(
								audioService.getPauseAction(),
								null,
								this,
								audioService.getClass()
							);
							startService(startIntent);
							return true;
						}
						break;
					}
					case 17:
					{
						if (audioService != null && playlist != null
							&& playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(index))
						{
							audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
							audioService.setAutoStart(false);
							Intent startIntent = new Intent(
								audioService.getStopAction(),
								null,
								this,
								audioService.getClass()
							);
							startService(startIntent);
							return true;
						}
						break;
					}
					// Resets the saved resume position for the track to 0; if the service plays
					// this playlist, it also stops playback. The list is redrawn when anything
					// changed.
					case 18:
					{
						boolean refresh = false;

						if (audioService != null && playlist != null)
						{
							if (playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(index))
							{
								audioService.playerType = AudioService.PLAYER_TYPE_STREAM;
								audioService.setAutoStart(false);
								audioService.stopPlayback();

								if (cacheService != null)
								{
									cacheService.setProgress2(playlist.getUri(index), 0);
								}

								refresh = true;
							}
							else if (cacheService != null)
							{
								// Reset the cached resume location to zero
								cacheService.setProgress2(playlist.getUri(index), 0);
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
					}
					// Deletes the cached copy, through the bound service or through a DELETE
					// intent.
					case 19:
					{
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(index);

							if (item != null)
							{
								if (cacheService != null)
								{
									cacheService.deleteCached(item.uri);
									return true;
								}
								Intent cacheIntent = new Intent(
									"com.mivorio.dev288282.app408032.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class
								);
								cacheIntent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", item.uri);
								startService(cacheIntent);
								return true;
							}
						}
						break;
					}
					default:
						return super.onContextItemSelected(cat);
				}
			}
			// Groups handled here return true even when their conditions failed, so the base class
			// sees only unknown groups.
			return true;
		}
		return super.onContextItemSelected(cat);
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
		{
			return;
		}

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio216124");
	}

	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position)
	{
		// Each entry uses the row position as its item id, so onContextItemSelected gets the index
		// back, and the group id names the action. The ringtone entry needs phone service as well
		// as ringtoneAllowed.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && hasPhoneService())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	// Dialog 2 shows the track info, dialog 3 the progress while fetching it
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 2 keeps its inflated view in trackInfoView so onPrepareDialog and
		// onSaveInstanceState can reach its fields, and closing it clears showingTrackInfo. Dialog
		// 3 is an indeterminate progress dialog whose cancel stops the fetch.
		Dialog dialog = null;
		LayoutInflater li;

		switch (id)
		{
			case 2:
				li = LayoutInflater.from(this);
				trackInfoView = li.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder =
						new AlertDialog.Builder(this)
								.setCancelable(true)
								.setView(trackInfoView)
								.setPositiveButton
								(android.R.string.ok,
										new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialogInterface, int i)
											{
												showingTrackInfo = false;
											}
										}
								)
								.setOnCancelListener
								(
										new DialogInterface.OnCancelListener()
										{
											@Override
											public void onCancel(DialogInterface dialogInterface)
											{
												showingTrackInfo = false;
											}
										}
								);

				dialog = builder.create();
				break;
			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				dialog.setOnCancelListener
				(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// removeDialog discards the cancelled dialog, so it is built anew the
							// next time it is shown.
							if (infoTask != null)
							{
								infoTask.cancel(true);
								infoTask = null;
								trackInfoItem = null;
								removeDialog(3);
							}
						}
					}
				);
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Fills the info dialog only while showingTrackInfo is set. Each section's heading, line
		// and text are shown with its value, or all hidden when the value is empty; the title
		// falls back to track_has_no_title.
		if (id == 2)
		{
			if (!showingTrackInfo || trackInfoView == null)
			{
				return;
			}

			String title = trackInfoTitle;

			if (title == null || title.length() == 0)
			{
				title = getString(R.string.track_has_no_title);
			}

			TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

			if (titleView != null)
			{
				titleView.setText(title);
			}

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (artistHeading != null)
				{
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null)
				{
					artistLine.setVisibility(View.VISIBLE);
				}

				if (artistView != null)
				{
					artistView.setText(trackInfoArtist);
					artistView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeading != null)
				{
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null)
				{
					artistLine.setVisibility(View.GONE);
				}
				if (artistView != null)
				{
					artistView.setVisibility(View.GONE);
				}
			}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (albumHeading != null)
				{
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null)
				{
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumView != null)
				{
					albumView.setText(trackInfoAlbum);
					albumView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumHeading != null)
				{
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null)
				{
					albumLine.setVisibility(View.GONE);
				}
				if (albumView != null)
				{
					albumView.setVisibility(View.GONE);
				}
			}

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (yearHeading != null)
				{
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null)
				{
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearView != null)
				{
					yearView.setText(trackInfoYear);
					yearView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearHeading != null)
				{
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null)
				{
					yearLine.setVisibility(View.GONE);
				}
				if (yearView != null)
				{
					yearView.setVisibility(View.GONE);
				}
			}

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (shoutcastHeading != null)
				{
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null)
				{
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastView != null)
				{
					shoutcastView.setText(trackInfoShoutcast);
					shoutcastView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeading != null)
				{
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null)
				{
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastView != null)
				{
					shoutcastView.setVisibility(View.GONE);
				}
			}

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (descriptionHeading != null)
				{
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null)
				{
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionView != null)
				{
					descriptionView.setText(trackInfoDescription);
					descriptionView.setVisibility(View.VISIBLE);
					// Restore the scroll position saved with the instance state
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						scrollView.post
						(
							new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							}
						);
					}
				}
			}
			else
			{
				if (descriptionHeading != null)
				{
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null)
				{
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionView != null)
				{
					descriptionView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			// Showing dialog 3 starts the fetch for trackInfoItem: live streams use
			// StreamInfoTask2 when their URL is new and empty info otherwise, assets use
			// AssetInfoTask, and anything else uses StreamInfoTask. Without an item, the progress
			// dialog is removed again.
			final AudioItem item = trackInfoItem;

			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					if (isNewBadUrl(item.uri))
					{
						trackInfoItem = item;
						StreamInfoTask2.LoadListener listener =
							new StreamInfoTask2.LoadListener()
							{
								@Override
								public void onLoaded(StreamInfo streamInfo)
								{
									showTrackInfo(item, streamInfo);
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

				trackInfoItem = item;
				TrackInfoCallback listener =
					new TrackInfoCallback()
					{
						@Override
						public void onTrackInfo(TrackInfo info)
						{
							// A null result gives empty fields, and an empty title falls back to
							// the item's own title.
							final String title = info != null ? info.title : "";
							final String artist = info != null ? info.artist : "";
							final String album = info != null ? info.album : "";
							final String year = info != null ? info.year : "";
							// Fetch state is cleared first, and the dialog swap is posted to the
							// main thread.
							infoTask = null;
							trackInfoItem = null;

							if (handler != null)
							{
								handler.post
								(
									new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);
											trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
											trackInfoArtist = artist;
											trackInfoAlbum = album;
											trackInfoYear = year;
											trackInfoShoutcast = "";
											trackInfoDescription = item.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									}
								);
							}
						}
					};

				if (item.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(listener);
					infoTask = task;

					try
					{
						String fromUri = item.uri;
						// Asset paths are prefixed with the playlist folder when one is set:
						// folder radio and uri a.mp3 open radio/a.mp3.
						String assetFolder = playlist != null ? playlist.folder : null;
						String path = assetFolder != null && !"".equals(assetFolder)
							? assetFolder + "/" + fromUri
							: fromUri;

						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException e)
					{
						// If the asset cannot be opened, the info dialog still opens, filled with
						// the item's basic fields.
						e.printStackTrace();
						infoTask = null;
						trackInfoItem = null;

						if (handler != null)
						{
							handler.post
							(
								new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);
										setTrackInfo(item, null);
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								}
							);
						}
						return;
					}
				}

				StreamInfoTask task = new StreamInfoTask(listener);
				infoTask = task;
				task.execute(new String[]{item.uri});
				return;
			}

			if (handler != null)
			{
				handler.post
				(
					new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
						}
					}
				);
			}
		}
	}
}
