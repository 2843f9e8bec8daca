/*
 * Drives Radio136566_PlaylistManager through the requests its screen sends and checks the local
 * broadcasts it emits, its static loaded playlist and the file it saves. A StreamServer serves the
 * station's .pls and stream, and a StationRoute points the station's addresses at it. Most
 * requests run synchronously through Robolectric's IntentService controller; the cancel test
 * instead runs onHandleIntent on a worker thread against a socket that never answers, so a CANCEL
 * can arrive while the expansion is blocked.
 */
package com.mivorio.dev288282.app408032;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.StreamServer;

/** LOAD, EXPAND, SAVE and CANCEL of one station's playlist manager, as its screen sends them. */
@RunWith(RobolectricTestRunner.class)
public class Radio136566PlaylistManagerTest {

	/**
	 * Actions and broadcasts use this station-specific prefix, while every extra key starts with
	 * EXTRA.
	 */
	private static final String PREFIX = "com.mivorio.dev288282.app408032.Radio136566.PlaylistManager.";
	private static final String EXTRA = "com.mivorio.dev288282.app408032.PlaylistManager.extra.";
	private static final String FILE = "Radio136566_playlist.json";
	private static final String ID = "com.mivorio.dev288282.app408032.Radio136566";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	private StreamServer server;
	private StationRoute route;

	@Before
	public void setUp() throws Exception {
		server = new StreamServer(0).start();
		route = StationRoute.install(server.port());
		IntentFilter filter = new IntentFilter();
		for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(PREFIX + "broadcast." + b);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// The loaded playlist is static, so it is cleared before each test to keep tests
		// independent.
		Radio136566_PlaylistManager.setLoadedPlaylist(null);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		route.remove();
		server.stop();
	}

	/** The empty seed list the screen hands over before EXPAND. */
	private static Playlist seed() {
		// Only id and path are set; no tracks until EXPAND fills them.
		return new Playlist.PlaylistExpander(ID, "Radio136566/radio_playlist_408032_288282_136566").build();
	}

	private Intent expandIntent() {
		Intent intent = new Intent(PREFIX + "action.EXPAND", null, app, Radio136566_PlaylistManager.class);
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio136566_track_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio136566_track_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio136566_track_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio136566_track_types);
		intent.putExtra(EXTRA + "FILENAME", FILE);
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		return intent;
	}

	private Intent loadIntent(long maxAgeMillis) {
		// createLoadIntent supplies the action and filename, and this helper adds a maximum age in
		// milliseconds.
		Intent intent = Radio136566_PlaylistManager.createLoadIntent(app, FILE);
		intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
		return intent;
	}

	/** Runs one request on the manager and delivers the broadcasts it sent. */
	private List<String> handle(Intent intent) {
		broadcasts.clear();
		IntentServiceController<Radio136566_PlaylistManager> controller = Robolectric.buildIntentService(Radio136566_PlaylistManager.class, intent);
		// create, handleIntent and destroy run the request to completion on the test thread; the
		// idle then delivers its broadcasts.
		controller.create().handleIntent().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		List<String> names = new ArrayList<String>();
		for (Intent b : broadcasts) {
			// Keeps only the broadcast name after PREFIX + "broadcast.", e.g. "PLAYLIST_SAVED".
			names.add(b.getAction().substring((PREFIX + "broadcast.").length()));
		}
		return names;
	}

	private String status(int index) {
		return broadcasts.get(index).getStringExtra(EXTRA + "STATUS");
	}

	@Test
	public void loadWithNoSavedFileReportsNotLoaded() {
		// No saved file exists, so LOAD reports NOT_FOUND, echoes the filename and leaves the
		// static playlist null.
		assertEquals("[PLAYLIST_NOT_LOADED]", handle(Radio136566_PlaylistManager.createLoadIntent(app, FILE)).toString());
		assertEquals("NOT_FOUND", status(0));
		assertEquals(FILE, broadcasts.get(0).getStringExtra(EXTRA + "FILENAME"));
		assertEquals(null, Radio136566_PlaylistManager.getLoadedPlaylist());
	}

	@Test
	public void expandTurnsTheStationsPlsIntoItsStreamsAndSavesThem() {
		Radio136566_PlaylistManager.setLoadedPlaylist(seed());

		assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", handle(expandIntent()).toString());
		// PLAYLIST_EXPANDED carries the playlist id as an extra.
		assertEquals(ID, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist expanded = Radio136566_PlaylistManager.getLoadedPlaylist();
		assertEquals(ID, expanded.id);
		assertEquals(1, expanded.size());
		assertEquals(server.url("/radio136566"), expanded.getItem(0).uri);
		assertEquals("Radio 136566", expanded.getItem(0).title);
		assertTrue(expanded.getItem(0).type.isLiveStream());
		// Saving writes the JSON file into the app's files directory, and getStatus then reports
		// SAVED.
		assertTrue(new File(app.getFilesDir(), FILE).isFile());
		assertEquals(PlaylistStatus.SAVED, Radio136566_PlaylistManager.getStatus(app));
	}

	@Test
	public void aLaterLoadReadsTheSavedFileOnlyWhileItIsFresh() throws Exception {
		Radio136566_PlaylistManager.setLoadedPlaylist(seed());
		handle(expandIntent());
		Playlist expanded = Radio136566_PlaylistManager.getLoadedPlaylist();
		Radio136566_PlaylistManager.setLoadedPlaylist(null);

		// A limit of 60000 ms easily covers a file saved moments earlier, so LOAD reads it and
		// getStatus reports FRESH.
		assertEquals("[PLAYLIST_LOADED]", handle(loadIntent(60000)).toString());
		Playlist loaded = Radio136566_PlaylistManager.getLoadedPlaylist();
		assertEquals(ID, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(ID, loaded.id);
		assertEquals(expanded.size(), loaded.size());
		assertEquals(expanded.getItem(0).uri, loaded.getItem(0).uri);
		assertEquals(expanded.getItem(0).title, loaded.getItem(0).title);
		assertEquals(expanded.getItem(0).type, loaded.getItem(0).type);
		assertEquals(PlaylistStatus.FRESH, Radio136566_PlaylistManager.getStatus(app));

		// Older than the limit: not loaded, and the manager's playlist stays as it was.
		Thread.sleep(20);
		// After a 20 ms sleep the file is older than the 10 ms limit: reported as STALE.
		assertEquals("[PLAYLIST_NOT_LOADED]", handle(loadIntent(10)).toString());
		assertEquals("STALE", status(0));
		// A stale file leaves the previously loaded instance in place rather than replacing or
		// clearing it.
		assertSame(loaded, Radio136566_PlaylistManager.getLoadedPlaylist());
	}

	@Test
	public void cancelStopsAnExpansionWaitingForTheStation() throws Exception {
		// A station that takes the connection and never answers, so the expansion blocks.
		final ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		final CountDownLatch connected = new CountDownLatch(1);
		final List<Socket> held = new ArrayList<Socket>();
		Thread acceptor = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The accepted socket is held but never written to, so the expansion's read
					// blocks; keeping it in held lets finally close it.
					held.add(silent.accept());
					connected.countDown();
				} catch (Exception e) {
					// closed by the test
				}
			}
		});
		acceptor.start();
		// Reroutes the station's addresses from the stub server to the silent socket.
		route.remove();
		route = StationRoute.install(silent.getLocalPort());
		Playlist seed = seed();
		Radio136566_PlaylistManager.setLoadedPlaylist(seed);
		broadcasts.clear();
		final Intent expand = expandIntent();
		// Only created, not handled: onHandleIntent runs on the worker thread so this thread stays
		// free to send CANCEL.
		IntentServiceController<Radio136566_PlaylistManager> controller = Robolectric.buildIntentService(Radio136566_PlaylistManager.class, expand).create();
		final Radio136566_PlaylistManager manager = controller.get();
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				manager.onHandleIntent(expand);
			}
		});
		try {
			long start = System.currentTimeMillis();
			worker.start();
			// Waiting for the connection makes sure CANCEL arrives while the request is in flight,
			// not before it starts.
			assertTrue("the expansion never reached the station", connected.await(10, TimeUnit.SECONDS));

			Intent cancel = new Intent(PREFIX + "action.CANCEL", null, app, Radio136566_PlaylistManager.class);
			// onStartCommand on the same instance delivers CANCEL while onHandleIntent is still
			// busy on the worker thread.
			manager.onStartCommand(cancel, 0, 2);
			worker.join(10000);

			// The worker having ended within the join timeout shows that cancel unblocked the
			// read.
			assertFalse(worker.isAlive());
			assertTrue(System.currentTimeMillis() - start < 10000);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(1, broadcasts.size());
			assertEquals(PREFIX + "broadcast.ERROR", broadcasts.get(0).getAction());
			assertEquals("CANCELLED_EXPANDING", status(0));
			// A cancelled expansion keeps the seed as the loaded playlist and writes no file.
			assertSame(seed, Radio136566_PlaylistManager.getLoadedPlaylist());
			assertFalse(new File(app.getFilesDir(), FILE).exists());
		} finally {
			// Runs even when an assertion fails, so the listening and held sockets are always
			// closed.
			controller.destroy();
			silent.close();
			for (Socket s : held) {
				s.close();
			}
		}
	}
}
