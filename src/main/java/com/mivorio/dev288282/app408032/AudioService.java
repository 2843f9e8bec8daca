/*
 * Drives one MediaPlayer from a Playlist. Screens bind to hand over a list and read the state, and
 * send start commands that onStartCommand passes to handlePlay, pause, stopPlayback or move.
 * playIndex builds a new player and prepares it asynchronously; onPrepared starts it unless a
 * pause came first, onCompletion advances by the list's modes and onError tears it down. Every
 * state change goes through setState, which copies it into the playlist, broadcasts it and
 * switches the foreground notification. A PLAY for a list the service does not hold can wait on
 * loadedPlaylist, which the managers' static hooks fill.
 */
package com.mivorio.dev288282.app408032;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current item of the playlist it is given with a MediaPlayer. The screens bind it
 * (action START) to hand over their playlist and read its state, and start it with the actions
 * from getPlayAction() and the like. It keeps the playlist's current index and playerState up to
 * date, reports changes with local broadcasts and stays in the foreground while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

	public enum PlaybackState {
		Preparing, Playing, Paused, Stopped
	}

	/**
	 * Actions, extras and broadcasts of this service share this prefix; playlist managers use
	 * their own prefix, passed in EXTRA_PLAYLIST_MANAGER_PREFIX.
	 */
	private static final String PREFIX = "com.mivorio.dev288282.app408032.";

	static final String ACTION_START = PREFIX + "audio.action.START";
	static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	static final String EXTRA_STATE = PREFIX + "extra.STATE";
	static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

	static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	/** The only player type the screens use: a stream. */
	static final int PLAYER_TYPE_STREAM = 3;

	private static final String NOTIFICATION_CHANNEL_ID = "audio_playback";

	/**
	 * The playlist the last fresh LOAD of any playlist manager read. A PLAY request for a playlist
	 * the service does not hold is served from it, or waits until the manager reports it.
	 * Written on the managers' worker threads.
	 */
	private static volatile Playlist loadedPlaylist;
	/** The running service, so the static hooks can reach it; main thread only. */
	private static AudioService instance;

	/**
	 * Taken from the bind intent and from each PLAY, and sent with every state broadcast.
	 */
	public int playerType = PLAYER_TYPE_STREAM;

	private Playlist playlist;
	/** The list whose playbackState was written last. */
	private Playlist stateList;
	/** The item the player holds; it stays put when a screen hands over a changed playlist. */
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	private MediaPlayer mediaPlayer;
	/**
	 * True only between onPrepared and the next releasePlayer; getPosition and resuming depend on
	 * it, since an unprepared player cannot report a position or start.
	 */
	private boolean prepared;
	/**
	 * When set, setPlaylist starts the list's current item as soon as a list arrives while the
	 * service is stopped.
	 */
	private boolean autoStart;
	/** A PLAY for a playlist that is being loaded: its id and the track to play from it. */
	private String pendingPlaylistId;
	/**
	 * -1 means no track index; play turns an invalid index into the list's current track.
	 */
	private int pendingTrackIndex = -1;
	private String pendingTitle;
	/**
	 * Non-null only while a pending load listens for its manager's failure broadcasts.
	 */
	private BroadcastReceiver managerReceiver;
	private LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;

	/**
	 * Called by the playlist managers (worker thread) with the playlist a LOAD read from a fresh
	 * file. A PLAY request waiting for this playlist starts now.
	 */
	static void onPlaylistLoaded(Playlist playlist) {
		// The volatile write makes the list visible to the main thread before the posted runnable
		// reads it.
		loadedPlaylist = playlist;
		// Posting moves the check to the main thread, which owns instance and the pending fields;
		// with no running service the list is only kept for a later PLAY.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (instance != null) {
					instance.playPendingTrack();
				}
			}
		});
	}

	/**
	 * Called by the playlist managers (worker thread) with the original playlist of an EXPAND, just
	 * before the expanded one replaces it. A copy loaded earlier under the same id is now out of
	 * date, so it is dropped, and a later PLAY for that id asks the manager to load it again.
	 */
	static void onPlaylistExpanded(Playlist original) {
		Playlist loaded = loadedPlaylist;

		// Only a loaded list that matches the original is dropped; one loaded for another list
		// stays.
		if (loaded != null && loaded.matches(original)) {
			loadedPlaylist = null;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
					getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			notificationManager.createNotificationChannel(channel);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		if (intent != null) {
			// A bind intent without the extra keeps the current player type.
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		}

		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is treated as one without an action.
		String action = intent != null ? intent.getAction() : null;

		if (ACTION_PLAY.equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			handlePlay(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			// Dropping the pending load first keeps a late manager report from starting playback
			// after STOP.
			clearPendingTrack();
			stopPlayback();
		} else if (ACTION_NEXT.equals(action)) {
			move(true, Playlist.AdvanceMode.MANUAL);
		} else if (ACTION_PREVIOUS.equals(action)) {
			move(false, Playlist.AdvanceMode.MANUAL);
		}

		// Runs after every command, including unknown ones. stopSelf(startId) only stops the
		// service when no newer start request has arrived, so a queued command keeps it alive.
		// While a load is pending the service stays up to receive the result.
		if (state == PlaybackState.Stopped && pendingPlaylistId == null) {
			stopSelf(startId);
		}

		// After being killed the service is not recreated with a null intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Releases the player and the manager receiver and removes the notification, so nothing
		// plays or listens once the service is gone.
		releasePlayer();
		unregisterManagerReceiver();
		stopForeground(true);

		// A newer service created before this one is destroyed keeps its own reference.
		if (instance == this) {
			instance = null;
		}

		super.onDestroy();
	}

	// Playlist and state
	// ============================================================================================

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Hands a playlist to the service. The item the player holds is kept; the next PLAY picks a
	 * track from this list. With auto start on, a stopped service starts the list's current item.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;

		// Only a stopped service auto-starts; a paused or playing one keeps its track.
		if (autoStart && playlist != null && state == PlaybackState.Stopped) {
			playIndex(playlist.getCurrentIndex());
		}
	}

	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isPreparing() {
		return state == PlaybackState.Preparing;
	}

	/** True while the service has a track that is preparing, playing or paused. */
	public boolean hasTrack() {
		return currentItem != null && state != PlaybackState.Stopped;
	}

	/** True when the current track is a live stream. */
	public boolean isStreaming() {
		return currentItem != null && currentItem.type != null && currentItem.type.isLiveStream();
	}

	/** Position in the current track in ms, -1 when there is none. */
	public int getPosition() {
		// Preparing and Stopped report -1 because no prepared player position exists then.
		if (mediaPlayer != null && prepared && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
			return mediaPlayer.getCurrentPosition();
		}

		return -1;
	}

	public String getNowPlayingText() {
		return currentItem != null ? currentItem.title : null;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			// Without a list the repeat mode is dropped, not kept for a later list.
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		// No list, or a list without a shuffle mode, reads as SEQUENTIAL.
		return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	/**
	 * Stops the current track, so that it starts again from position 0.
	 */
	public void stopPlayback() {
		// Read before releasePlayer, after which getPosition gives -1. Example: stopping at 42000
		// ms broadcasts position 0; stopping while preparing broadcasts nothing.
		boolean hadPosition = getPosition() > 0;

		releasePlayer();
		setState(PlaybackState.Stopped);

		if (hadPosition) {
			sendPosition(0);
		}
	}

	// Commands
	// ============================================================================================

	/**
	 * PLAY: the track at TRACK_INDEX of the list just handed over, or of the list PLAYLIST_ID names.
	 * When the service does not hold that list, it is taken from the last loaded one or loaded
	 * with PLAYLIST_LOAD_INTENT, and the track is played once the manager reports it.
	 */
	private void handlePlay(Intent intent) {
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

		// Any earlier waiting request is cancelled first, so only the latest PLAY can be pending.
		clearPendingTrack();

		// Example: the service holds "A" and a PLAY names "B". It uses loadedPlaylist when its id
		// is "B"; otherwise it asks the manager through the load intent and returns. A null id, or
		// the id already held, plays from the list held now.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			Playlist loaded = loadedPlaylist;

			if (loaded != null && playlistId.equals(loaded.id)) {
				setPlaylist(loaded);
			} else {
				PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
				// Kept so that a later load failure can name the requested track.
				pendingTitle = intent.getStringExtra(EXTRA_TITLE);

				if (loadIntent == null) {
					sendError(getString(R.string.audio_service_unable_to_load_playlist));
					return;
				}

				pendingPlaylistId = playlistId;
				pendingTrackIndex = index;
				// Registered before the load intent is sent, so a failure broadcast sent at once
				// is not missed.
				registerManagerReceiver(intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX));

				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					// A cancelled PendingIntent ends the wait and unregisters the receiver before
					// the error goes out.
					clearPendingTrack();
					sendError(getString(R.string.audio_service_unable_to_load_playlist));
				}
				// Nothing plays yet; playPendingTrack finishes the request once onPlaylistLoaded
				// reports the list.
				return;
			}
		}

		play(index);
	}

	private void playPendingTrack() {
		Playlist loaded = loadedPlaylist;

		// A loaded list with another id does not start this request.
		if (pendingPlaylistId != null && loaded != null && pendingPlaylistId.equals(loaded.id)) {
			int index = pendingTrackIndex;

			clearPendingTrack();
			setPlaylist(loaded);
			play(index);
		}
	}

	private void clearPendingTrack() {
		pendingPlaylistId = null;
		pendingTrackIndex = -1;
		pendingTitle = null;
		unregisterManagerReceiver();
	}

	/**
	 * The manager of a pending playlist reports through its own broadcasts when the file could not
	 * be loaded; the request is then dropped.
	 */
	private void registerManagerReceiver(String managerPrefix) {
		if (managerPrefix == null) {
			return;
		}

		// Only failures are heard here; success arrives through onPlaylistLoaded.
		IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(managerPrefix + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		managerReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String title = pendingTitle;

				clearPendingTrack();
				sendError(title != null ? getString(R.string.audio_service_unable_to_play, title)
						: getString(R.string.audio_service_unable_to_load_playlist));

				// The last onStartCommand skipped stopSelf while the load was pending, so an idle
				// service would otherwise keep running.
				if (state == PlaybackState.Stopped) {
					stopSelf();
				}
			}
		};
		broadcastManager.registerReceiver(managerReceiver, filter);
	}

	private void unregisterManagerReceiver() {
		if (managerReceiver != null) {
			broadcastManager.unregisterReceiver(managerReceiver);
			managerReceiver = null;
		}
	}

	/**
	 * Plays the track at index, or the list's current track for an invalid index. A paused track
	 * resumes; the track already playing goes on.
	 */
	private void play(int index) {
		// An empty or missing list does nothing and broadcasts no error.
		if (playlist == null || playlist.size() == 0) {
			return;
		}

		if (!playlist.isValidIndex(index)) {
			// Example: index -1 on a list whose current index is 3 plays item 3; when the current
			// index is invalid too, item 0 plays.
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		}

		AudioItem item = playlist.getItem(index);

		// The same track with a live player is not restarted: a paused one resumes, a playing or
		// preparing one goes on.
		if (mediaPlayer != null && item != null && AudioItem.areSame(item, currentItem)) {
			playlist.setCurrentIndex(index);

			if (state == PlaybackState.Paused) {
				if (prepared) {
					mediaPlayer.start();
					setState(PlaybackState.Playing);
				} else {
					// Paused before it was prepared: returning to Preparing lets onPrepared start
					// it.
					setState(PlaybackState.Preparing);
				}
			}
			return;
		}

		playIndex(index);
	}

	/** Starts the track at index from its beginning; an invalid index does nothing. */
	private void playIndex(int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}

		AudioItem item = playlist.getItem(index);

		// The old player is released before a new one is built, so only one MediaPlayer exists;
		// the callbacks compare against this field.
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = item;
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
		// Preparing is set before prepareAsync because onPrepared starts playback only in that
		// state.
		setState(PlaybackState.Preparing);

		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// Keeps the CPU awake while the player plays with the screen off.
		mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnCompletionListener(this);

		try {
			mediaPlayer.setDataSource(item.uri);
			mediaPlayer.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// A bad uri or a failed setup goes through fail, which releases the player and
			// broadcasts an error naming the track.
			fail();
		}
	}

	/** A preparing track is paused too: it stays paused once it is ready. */
	private void pause() {
		if (state == PlaybackState.Playing) {
			// The player is non-null here, since Playing is only entered by onPrepared and by
			// play's resume path, both with a current player.
			mediaPlayer.pause();
			setState(PlaybackState.Paused);
			// The pause position is sent so screens show where playback stopped; Paused and
			// Stopped ignore a pause.
			sendPosition(getPosition());
		} else if (state == PlaybackState.Preparing) {
			setState(PlaybackState.Paused);
		}
	}

	/**
	 * Moves the list's cursor by its repeat and shuffle modes (advance or previous) and plays the
	 * track it lands on. When there is none, the cursor stays and, for a track that ended, playback
	 * stops.
	 */
	private void move(boolean forward, Playlist.AdvanceMode mode) {
		if (playlist == null) {
			return;
		}

		if (forward ? playlist.advance(mode) : playlist.previous()) {
			playIndex(playlist.getCurrentIndex());
		} else if (mode == Playlist.AdvanceMode.AUTOMATIC) {
			stopPlayback();
			// Without a start id the service stops even if other start requests are still queued.
			stopSelf();
		}
	}

	// MediaPlayer callbacks
	// ============================================================================================

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Callbacks from any player other than the current one are ignored.
		if (mp != mediaPlayer) {
			return;
		}

		prepared = true;

		// A pause that came while preparing holds the track.
		if (state == PlaybackState.Preparing) {
			mp.start();
			setState(PlaybackState.Playing);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp == mediaPlayer) {
			fail();
		}

		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	/** A track that ends goes on to the next one by the list's modes, or stops at the end. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != mediaPlayer) {
			return;
		}

		move(true, Playlist.AdvanceMode.AUTOMATIC);
	}

	// Helpers
	// ============================================================================================

	private void fail() {
		// Taken before release; with no item the error message names an empty title.
		String title = currentItem != null ? currentItem.title : "";

		releasePlayer();
		setState(PlaybackState.Stopped);
		sendError(getString(R.string.audio_service_unable_to_play, title));
	}

	private void releasePlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}

		// Reset even without a player, so prepared is true only for a current, prepared player.
		prepared = false;
	}

	/**
	 * Records the state in the service and in its playlist, tells the screens and keeps the
	 * service in the foreground while a track prepares or plays.
	 */
	private void setState(PlaybackState newState) {
		state = newState;

		// A list the service has left no longer plays.
		if (stateList != null && stateList != playlist) {
			stateList.playbackState = PlaybackState.Stopped;
		}

		// Remembered so that the next state change can mark this list Stopped if a different list
		// has been handed over.
		stateList = playlist;

		if (playlist != null) {
			playlist.playbackState = newState;
		}

		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcast(intent);

		// Preparing and Playing hold the foreground with an ongoing notification; Paused leaves
		// the foreground but keeps a dismissible notification; Stopped removes it.
		switch (newState) {
			case Preparing:
			case Playing:
				startForeground(R.id.audio_playback_notification, buildNotification());
				break;
			case Paused:
				stopForeground(false);
				// stopForeground(false) leaves the notification up, and notify replaces it with
				// one that is no longer ongoing.
				notificationManager.notify(R.id.audio_playback_notification, buildNotification());
				break;
			default:
				stopForeground(true);
				break;
		}
	}

	/** The notification opens the screen of the playing station: the playlist id is its class name. */
	private Notification buildNotification() {
		// setOnlyAlertOnce keeps the notification from alerting again each time a state change
		// reposts it.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getNowPlayingText())
				.setCategory(Notification.CATEGORY_SERVICE)
				.setOnlyAlertOnce(true)
				.setOngoing(state != PlaybackState.Paused);

		if (playlist != null && playlist.id != null) {
			Intent intent = new Intent().setClassName(this, playlist.id);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and points it at
			// the current list's screen.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		}

		return builder.build();
	}

	private void sendPosition(int position) {
		broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
	}

	private void sendError(String message) {
		broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	private void broadcast(Intent intent) {
		// Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must include that
		// category to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}
}
