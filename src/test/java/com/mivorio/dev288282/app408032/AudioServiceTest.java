/*
 * Drives AudioService with the commands its controls send, while Robolectric's ShadowMediaPlayer
 * stands in for real playback. command hands each intent straight to onStartCommand and then idles
 * the main looper, so state changes and local broadcasts have landed before the asserts. Every
 * received broadcast is kept in order; states() reduces them to the sequence of EXTRA_STATE values
 * and lastBroadcast returns the latest of one action. Playlists come from stations(), which builds
 * stream items with generated titles.
 */
package com.mivorio.dev288282.app408032;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * Class name of a station screen, also used as a playlist id; the notification is expected to
	 * open it, and with _PlaylistManager appended it names the service that loads its list.
	 */
	private static final String STATION = "com.mivorio.dev288282.app408032.Radio136566";
	/**
	 * The one uri the media info provider below makes fail to prepare.
	 */
	private static final String BAD_STREAM = "http://localhost:8000/bad";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every received intent in arrival order, never cleared within a test, so state histories
	 * cover the whole test.
	 */
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	private ServiceController<AudioService> controller;
	private AudioService service;
	/**
	 * Shadow of the most recently created MediaPlayer, captured so a test can raise an error on
	 * it.
	 */
	private ShadowMediaPlayer badPlayer;

	@Before
	public void setUp() {
		// Every stream prepares at once, except BAD_STREAM, which never does (its error is raised below).
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				// Duration 60000 ms; a preparation delay of 0 prepares at once, while -1 keeps the
				// player preparing.
				return new ShadowMediaPlayer.MediaInfo(60000, source.equals(DataSource.toDataSource(BAD_STREAM)) ? -1 : 0);
			}
		});
		IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
		filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
		filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		filter.addAction(AudioService.BROADCAST_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		controller = Robolectric.buildService(AudioService.class).create();
		service = controller.get();
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		controller.destroy();
	}

	/**
	 * Titles run Station 0, Station 1 and so on in uri order, which is what the now-playing and
	 * error texts are checked against.
	 */
	private static Playlist stations(String id, String... uris) {
		String[] titles = new String[uris.length];
		String[] types = new String[uris.length];
		for (int i = 0; i < uris.length; i++) {
			titles[i] = "Station " + i;
			types[i] = "stream";
		}
		return new Playlist.PlaylistExpander(id, "Radio136566/radio_playlist")
				.expand(uris, titles, new String[uris.length], types).build();
	}

	private void command(String action, Intent extras) {
		Intent intent = new Intent(action, null, app, AudioService.class);
		if (extras != null) {
			intent.putExtras(extras);
		}
		// The start id is always 1; the idle runs whatever the command posted, so callers can
		// assert right after.
		service.onStartCommand(intent, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void play(int index) {
		command(service.getPlayAction(), new Intent().putExtra(AudioService.EXTRA_TRACK_INDEX, index));
	}

	private List<String> states() {
		List<String> states = new ArrayList<String>();
		for (Intent intent : broadcasts) {
			if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
				// Only state-change broadcasts count; an unset EXTRA_STATE would appear as null in
				// the list.
				states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
			}
		}
		return states;
	}

	private Intent lastBroadcast(String action) {
		Intent last = null;
		for (Intent intent : broadcasts) {
			// Later matches overwrite earlier ones, so the result is the most recent broadcast of
			// that action, or null if none arrived.
			if (action.equals(intent.getAction())) {
				last = intent;
			}
		}
		return last;
	}

	@Test
	public void playsTheGivenTrackThenPausesAndStops() {
		Playlist playlist = stations(STATION, "http://localhost:8000/radio1", "http://localhost:8000/radio2");
		service.setPlaylist(playlist);
		play(0);

		// Preparing is followed at once by Playing, because the provider prepares every stream
		// other than BAD_STREAM immediately.
		assertEquals("[Preparing, Playing]", states().toString());
		assertEquals("Station 0", lastBroadcast(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED)
				.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
		assertTrue(service.hasTrack() && service.isStreaming());
		// The foreground notification opens the station's screen.
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertNotNull(notification);
		// The PendingIntent's saved intent names the component it would open.
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(STATION, opens.getComponent().getClassName());

		// A pause followed by play of the same index resumes the track, as the state history below
		// shows.
		command(service.getPauseAction(), null);
		assertEquals(AudioService.PlaybackState.Paused, playlist.playbackState);
		play(0);
		assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);

		// Another station's list takes over: the first one no longer plays.
		Playlist other = stations(STATION + "0", "http://localhost:8000/radio3");
		service.setPlaylist(other);
		play(0);
		// Playing from the new list sets the old list's state to Stopped.
		assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
		command(service.getStopAction(), null);

		// The switch adds only Preparing and Playing, so the old list stopping sends no state
		// change of its own; the final Stopped comes from the stop command.
		assertEquals("[Preparing, Playing, Paused, Playing, Preparing, Playing, Stopped]", states().toString());
		assertEquals(AudioService.PlaybackState.Stopped, other.playbackState);
		// A position of -1 goes with having no track once stopped.
		assertTrue(!service.hasTrack() && service.getPosition() == -1);
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		Playlist playlist = stations(STATION, "http://localhost:8000/a", "http://localhost:8000/b", "http://localhost:8000/c");
		service.setPlaylist(playlist);
		play(2);

		// Repeat off: no track after the last or before the first.
		command(service.getNextAction(), null);
		// Next from the last track with repeat off leaves c current.
		assertEquals("http://localhost:8000/c", service.getCurrentItem().uri);
		play(0);
		command(service.getPreviousAction(), null);
		// Previous from the first track with repeat off stays at index 0.
		assertEquals(0, playlist.getCurrentIndex());

		// Repeat all wraps around both ways.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		command(service.getPreviousAction(), null);
		// Previous from index 0 wraps to the last track, index 2.
		assertEquals(2, playlist.getCurrentIndex());
		command(service.getNextAction(), null);
		// Next from index 2 wraps back to index 0.
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals("http://localhost:8000/a", service.getCurrentItem().uri);
		assertTrue(service.isPlaying());
	}

	@Test
	public void aStreamThatFailsToPrepareSendsError() {
		// Runs for each player the service creates, so badPlayer ends up holding the shadow of the
		// BAD_STREAM player.
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(android.media.MediaPlayer player, ShadowMediaPlayer shadow) {
				badPlayer = shadow;
			}
		});
		service.setPlaylist(stations(STATION, BAD_STREAM));
		play(0);
		// The provider's -1 delay keeps the player preparing until the error is raised by hand.
		assertTrue(service.isPreparing());

		badPlayer.invokeErrorListener(android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		shadowOf(Looper.getMainLooper()).idle();

		// The failure goes straight from Preparing to Stopped and sends an error naming the
		// station title.
		assertEquals("[Preparing, Stopped]", states().toString());
		assertEquals(app.getString(R.string.audio_service_unable_to_play, "Station 0"),
				lastBroadcast(AudioService.BROADCAST_ERROR).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
	}

	@Test
	public void playForAPlaylistNotHeldWaitsForItsManagerToLoadIt() {
		// Load intent aimed at the station's playlist manager; the PLAY carries it as a
		// PendingIntent because the service holds no list with this id.
		Intent load = new Intent("load").setClassName(app, STATION + "_PlaylistManager");
		Intent extras = new Intent()
				.putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
				.putExtra(AudioService.EXTRA_PLAYLIST_ID, STATION)
				.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 1, load, 0));
		command(service.getPlayAction(), extras);

		// The service fires the load intent and stays stopped until the list arrives.
		assertEquals("load", shadowOf(app).getNextStartedService().getAction());
		assertTrue(service.isStopped());

		// Delivered through the static callback, as a manager would do it; the waiting PLAY's
		// index 1 picks b.
		AudioService.onPlaylistLoaded(stations(STATION, "http://localhost:8000/a", "http://localhost:8000/b"));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(STATION, service.getPlaylist().id);
		assertEquals("http://localhost:8000/b", service.getCurrentItem().uri);
		assertTrue(service.isPlaying());
		assertNull(lastBroadcast(AudioService.BROADCAST_ERROR));

		// A STOP while a PLAY waits for its list drops the PLAY: the later load plays nothing.
		command(service.getPlayAction(), extras.putExtra(AudioService.EXTRA_PLAYLIST_ID, STATION + "2"));
		command(service.getStopAction(), null);
		AudioService.onPlaylistLoaded(stations(STATION + "2", "http://localhost:8000/c"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.isStopped());
	}
}
