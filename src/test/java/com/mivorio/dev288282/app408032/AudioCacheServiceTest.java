/*
 * Drives the audio cache the way another component would. Each test builds action intents and
 * hands them straight to the created AudioCacheService's onStartCommand. Any service it starts
 * (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) is then run by hand
 * through Robolectric, because nothing here runs started services on its own. Local broadcasts
 * under the P prefix are collected, without the prefix, into the shared broadcasts list, and
 * awaitMain idles the main looper until an expected entry shows up. setUp rebuilds the server,
 * receiver and service for every test, and tearDown undoes them, also resetting through the static
 * putCache every cache file name the tests use.
 */
package com.mivorio.dev288282.app408032;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.StreamServer;

/** The cache jobs as another component runs them: through the services' intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Prefix of every action and extra name; the receiver cuts it off so checks compare short
	 * names such as AudioCache.broadcast.SAVED.
	 */
	private static final String P = "com.mivorio.dev288282.app408032.";
	/**
	 * Only actions in this list reach the receiver, so waiting on one left out would run into
	 * awaitMain's 20 second limit and fail.
	 */
	private static final String[] ACTIONS = {
			"FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
			"FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.CANCELLED",
			"FileDownloader.broadcast.ERROR", "AudioCache.broadcast.ALREADY_IN_CACHE",
			"AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR", "AudioCache.broadcast.SAVED"};

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Short action names in arrival order; tests rely on the order (DOWNLOADING first) and on
	 * repeats (two CANCELLED), so it is cleared only where a test wants a fresh start.
	 */
	private final List<String> broadcasts = new ArrayList<String>();
	/**
	 * Local broadcasts are delivered on the main looper, so entries appear only while awaitMain or
	 * an explicit idle drains it.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent.getAction().substring(P.length()));
			if (intent.getAction().equals(P + "AudioCache.broadcast.ERROR")) {
				// Kept whole because the error's extras are checked, not just its action.
				cacheError = intent;
			}
		}
	};
	/**
	 * Latest AudioCache.broadcast.ERROR intent, null until one arrives; each later error replaces
	 * it.
	 */
	private Intent cacheError;
	private StreamServer server;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService acs;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system choose a free port; test urls come from server.url so they carry
		// it.
		server = new StreamServer(0).start();
		IntentFilter filter = new IntentFilter();
		for (String action : ACTIONS) {
			filter.addAction(P + action);
		}
		// An intent that names a category matches only a filter holding that category, so without
		// this line broadcasts sent with the default category would be missed.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// Only create is called: commands reach the service through send, which calls
		// onStartCommand directly.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		acs = controller.get();
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		controller.destroy();
		// Resets the named caches so a map saved, loaded or switched to by one test is not seen by
		// the next.
		AudioCacheService.putCache("test_cache.dat", null);
		AudioCacheService.putCache("first_cache.dat", null);
		AudioCacheService.putCache("second_cache.dat", null);
		server.stop();
	}

	/**
	 * Builds the intent as the service's clients would: AUTOPLAY is true just when a PendingIntent
	 * is given, and the start id is always 1.
	 */
	private void send(String action, String url, boolean overwrite, PendingIntent autoplay) {
		Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
		intent.putExtra(P + "extra.FROM_URI", url);
		intent.putExtra(P + "extra.OVERWRITE", overwrite);
		intent.putExtra(P + "extra.AUTOPLAY", autoplay != null);
		intent.putExtra(P + "extra.AUTOPLAY_INTENT", autoplay);
		acs.onStartCommand(intent, 0, 1);
	}

	/** The next service ACS started, which must be of this class. */
	private Intent started(Class<? extends Service> cls) {
		// Takes one entry off the started-services queue in order, so an unrelated service next in
		// line fails the class check instead of being skipped.
		Intent intent = shadowOf(app).getNextStartedService();
		assertNotNull(cls.getSimpleName() + " not started", intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The next service ACS started of this class, passing over others. */
	private Intent startedOf(Class<? extends Service> cls) {
		Intent intent;
		// Entries of other classes are dropped for good, so a later started call cannot see them.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (cls.getName().equals(intent.getComponent().getClassName())) {
				return intent;
			}
		}
		throw new AssertionError(cls.getSimpleName() + " not started");
	}

	/** Starts an IntentService as the system would and waits until it has handled the intent. */
	private <T extends Service> T run(Class<T> cls, Intent intent) {
		// Start id 7 marks this command: an IntentService calls stopSelf with the start id once it
		// has handled the intent, so the wait below ends only after the handler has finished.
		ServiceController<T> service = Robolectric.buildService(cls, intent).create().startCommand(0, 7);
		T s = service.get();
		awaitMain(() -> shadowOf(s).getStopSelfId() == 7);
		return s;
	}

	/** Runs the main looper until the condition holds (broadcasts and AsyncTask results land there). */
	private static void awaitMain(Condition condition) {
		// A condition already true returns after a single idle; otherwise it is rechecked until 20
		// seconds have passed.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Idling first delivers pending local broadcasts and results posted from background
			// threads before the condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.holds()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				// The short sleep gives background download threads time to progress between
				// idles.
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private interface Condition {
		boolean holds();
	}

	private boolean notificationShown() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A notification still posted under this id means the download notification was not
		// removed.
		return shadowOf(nm).getNotification(R.id.audio_download_notification) != null;
	}

	/**
	 * Fills the array with 0, 1, 2 and so on, wrapping past 127, so only its length matters;
	 * bytes(5000) gives 5000 bytes.
	 */
	private static byte[] bytes(int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) {
			b[i] = (byte) i;
		}
		return b;
	}

	@Test
	public void downloadFetchesTheFileMarksItAndAutoplays() {
		byte[] song = bytes(5000);
		server.serve("/files/song.mp3", song);
		String url = server.url("/files/song.mp3");
		// An array so the anonymous receiver can write to it; if autoplay never fires it stays -1
		// and the length check fails.
		final long[] lengthAtAutoplay = {-1};
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Measures the cached file at the moment autoplay arrives, so the check proves the
				// whole file was written before playback was requested.
				lengthAtAutoplay[0] = new File(acs.getCachedPath(intent.getStringExtra("url"))).length();
			}
		}, new IntentFilter("test.AUTOPLAY"));
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY").putExtra("url", url), 0);

		send("DOWNLOAD", url, false, autoplay);
		assertTrue(notificationShown());
		// Straight after the command the item is only QUEUED, since the downloader has not run
		// yet.
		assertEquals(CacheItem.CacheState.QUEUED, acs.getCacheItem(url).state);
		run(FileDownloader.class, started(FileDownloader.class));
		awaitMain(() -> broadcasts.contains("FileDownloader.broadcast.DOWNLOADED"));

		assertEquals("FileDownloader.broadcast.DOWNLOADING", broadcasts.get(0));
		assertTrue(broadcasts.contains("FileDownloader.broadcast.PROGRESS"));
		CacheItem item = acs.getCacheItem(url);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertTrue(item.downloaded);
		assertTrue(acs.isInCache(url));
		File file = new File(acs.getCachedPath(item.fileName));
		// The cached path is the same whether looked up by the url or by the item's file name.
		assertEquals(file.getPath(), acs.getCachedPath(url));
		assertEquals(song.length, lengthAtAutoplay[0]);
		assertFalse(notificationShown());
		// The download notification is gone and the service has left the foreground.
		assertTrue(shadowOf(acs).isForegroundStopped());
	}

	@Test
	public void anExistingFileIsNotFetchedAgainUnlessOverwrite() throws IOException {
		server.serve("/files/song.mp3", bytes(100));
		String url = server.url("/files/song.mp3");
		send("DOWNLOAD", url, false, null);
		Intent first = started(FileDownloader.class);
		run(FileDownloader.class, first);
		awaitMain(() -> acs.isInCache(url));
		// Empties the queue so the null check below sees only what the repeated request starts.
		shadowOf(app).clearStartedServices();

		// In the cache with its file: no second download, and no notification left behind.
		send("DOWNLOAD", url, false, null);
		awaitMain(() -> broadcasts.contains("AudioCache.broadcast.ALREADY_IN_CACHE"));
		assertNull(shadowOf(app).getNextStartedService());
		assertFalse(notificationShown());

		// OVERWRITE fetches it again, into a fresh file.
		send("DOWNLOAD", url, true, null);
		Intent second = started(FileDownloader.class);
		// The overwrite download goes to a new TO_PATH rather than the first file.
		assertNotEquals(first.getStringExtra(P + "extra.TO_PATH"), second.getStringExtra(P + "extra.TO_PATH"));

		// The downloader itself keeps an existing target unless told to overwrite: not fetched
		// (the server has nothing at that path) and still reported DOWNLOADED.
		File kept = new File(app.getFilesDir(), "kept.mp3");
		FileOutputStream out = new FileOutputStream(kept);
		out.write(bytes(10));
		out.close();
		Intent direct = new Intent(app, FileDownloader.class)
				.putExtra(P + "extra.FROM_URI", server.url("/files/none.mp3"))
				.putExtra(P + "extra.TO_PATH", kept.getPath())
				.putExtra(P + "extra.OVERWRITE", false);
		// Cleared so the DOWNLOADING check covers only this direct run.
		broadcasts.clear();
		run(FileDownloader.class, direct);
		awaitMain(() -> broadcasts.contains("FileDownloader.broadcast.DOWNLOADED"));
		assertFalse(broadcasts.contains("FileDownloader.broadcast.DOWNLOADING"));
		// Still the 10 bytes written above, so the existing file was kept as it was.
		assertEquals(10, kept.length());
	}

	@Test
	public void aMissingFileAnUnreachableHostOrAnHtmlPageEndInError() throws IOException {
		// Binding to port 0 and then closing the socket leaves a port number with no listener, so
		// connecting to it is refused.
		ServerSocket closed = new ServerSocket(0);
		String unreachable = "http://localhost:" + closed.getLocalPort() + "/song.mp3";
		closed.close();
		// Three ways to fail: a path the server does not serve, a refused connection, and the HTML
		// page the test name refers to.
		String[] urls = {server.url("/files/missing.mp3"), unreachable, server.url("/7.html")};
		for (String url : urls) {
			// Each pass clears the list so the waits and checks apply to this url only; cacheError
			// is not cleared, so each pass relies on a new ERROR replacing it.
			broadcasts.clear();
			send("DOWNLOAD", url, false, null);
			Intent request = started(FileDownloader.class);
			run(FileDownloader.class, request);
			awaitMain(() -> broadcasts.contains("FileDownloader.broadcast.ERROR"));
			assertEquals(url, CacheItem.CacheState.ERROR, acs.getCacheItem(url).state);
			assertFalse(url, acs.isInCache(url));
			// No partial file is left at the downloader's target path.
			assertFalse(url, new File(request.getStringExtra(P + "extra.TO_PATH")).exists());
			assertTrue(broadcasts.contains("AudioCache.broadcast.ERROR"));
			// The screens show the downloader's message, given with the URI it is about.
			assertNotNull(url, cacheError.getStringExtra(P + "extra.ERROR_MESSAGE"));
			assertEquals(url, cacheError.getStringExtra(P + "extra.FILE"));
			assertFalse(url, notificationShown());
		}
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		// Sends 1 MiB of 3, then holds the rest until the cancel is in.
		final CountDownLatch firstPartSent = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		// A server of the test's own, so the response can be held partway through.
		HttpServer slow = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		slow.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
				// Announces 3 MiB (3 << 20 bytes) but sends only the first 1 MiB until released,
				// so the download is still running when the cancel arrives.
				ex.sendResponseHeaders(200, 3 << 20);
				OutputStream out = ex.getResponseBody();
				try {
					out.write(new byte[1 << 20]);
					out.flush();
					firstPartSent.countDown();
					// Waits at most 20 seconds; the finally block below also releases it if the
					// test fails first.
					release.await(20, TimeUnit.SECONDS);
					out.write(new byte[2 << 20]);
					out.close();
				} catch (InterruptedException | IOException e) {
					// the client went away
				}
			}
		});
		slow.start();
		try {
			String url = "http://localhost:" + slow.getAddress().getPort() + "/long.mp3";
			send("DOWNLOAD", url, false, null);
			Intent request = started(FileDownloader.class);
			// Started by hand with start id 1 rather than through run, because run would wait
			// until the download had finished.
			ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, request).create().startCommand(0, 1);
			// Ensures the download is receiving data before it is cancelled.
			assertTrue(firstPartSent.await(20, TimeUnit.SECONDS));
			awaitMain(() -> acs.getCacheItem(url).state == CacheItem.CacheState.DOWNLOADING);

			// The cancel is expected to start FileDownloader again; that intent is passed to the
			// running instance as start id 2.
			acs.cancelDownload(url);
			downloader.withIntent(started(FileDownloader.class)).startCommand(0, 2);
			// Handling the cancel makes the downloader stop itself.
			assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
			downloader.destroy();
			release.countDown();

			// One CANCELLED for the request, one when the running download has stopped.
			awaitMain(() -> broadcasts.lastIndexOf("FileDownloader.broadcast.CANCELLED") > broadcasts.indexOf("FileDownloader.broadcast.CANCELLED"));
			assertFalse(broadcasts.contains("FileDownloader.broadcast.DOWNLOADED"));
			assertFalse(broadcasts.contains("FileDownloader.broadcast.ERROR"));
			assertFalse(new File(request.getStringExtra(P + "extra.TO_PATH")).exists());
			// The item ends CANCELLED and no file is left at the target path.
			assertEquals(CacheItem.CacheState.CANCELLED, acs.getCacheItem(url).state);
			assertFalse(notificationShown());

			// A cancel that matches no running download is no download request: no ERROR for it.
			broadcasts.clear();
			// The extra query string keeps this url from matching any download.
			run(FileDownloader.class, new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
					.putExtra(P + "extra.FROM_URI", url + "?other"));
			// One idle is enough here: run has already waited for the service to finish, so
			// anything it broadcast is already waiting on the main looper.
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(broadcasts.contains("FileDownloader.broadcast.ERROR"));
		} finally {
			// Also released here so the held handler thread is freed when an assertion fails
			// earlier.
			release.countDown();
			slow.stop(0);
		}
	}

	@Test
	public void deleteRemovesTheCachedFile() throws IOException {
		String url = server.url("/files/song.mp3");
		// Writes the entry straight into the map as if already downloaded, with no network
		// involved.
		acs.cache.setPath(url, "song.mp3");
		acs.cache.setDownloaded(url, true);
		acs.cache.setStatus(url, CacheItem.CacheState.DOWNLOADED);
		File file = new File(acs.getCachedPath(url));
		// Creates the parent directory and an empty file where the cache expects to find it.
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());

		// Deleting needs no network.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		send("DELETE", url, false, null);
		awaitMain(() -> broadcasts.contains("AudioCache.broadcast.DELETED"));
		assertFalse(file.exists());
		assertFalse(acs.isInCache(url));
		// After deleting, the item is still known but is back to READY.
		assertEquals(CacheItem.CacheState.READY, acs.getCacheItem(url).state);
	}

	@Test
	public void saveThenLoadRoundTripsTheMap() {
		String url = server.url("/files/song.mp3");
		acs.setStatus(url, CacheItem.CacheState.DOWNLOADED);
		acs.setDownloaded(url, true);
		acs.cache.setPath(url, "song.mp3");
		// Kept so the test can check that loading builds a new map rather than returning this one.
		AudioCacheMap saved = acs.cache;

		Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
		save.putExtra(P + "extra.FILENAME", "test_cache.dat");
		acs.onStartCommand(save, 0, 1);
		// The saver runs in the foreground under its own notification id.
		AudioCacheSaver saver = run(AudioCacheSaver.class, started(AudioCacheSaver.class));
		assertEquals(R.id.audio_cache_save_notification, shadowOf(saver).getLastForegroundNotificationId());
		awaitMain(() -> broadcasts.contains("AudioCache.broadcast.SAVED"));

		// As after a restart: nothing in memory, only the file.
		AudioCacheService.putCache("test_cache.dat", null);
		Intent load = new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class);
		load.putExtra(P + "extra.FILENAME", "test_cache.dat");
		acs.onStartCommand(load, 0, 2);
		run(AudioCacheLoader.class, started(AudioCacheLoader.class));

		// The loader stores what it read under the file name, where getCache finds it.
		AudioCacheMap loaded = AudioCacheService.getCache("test_cache.dat");
		assertNotNull(loaded);
		assertNotSame(saved, loaded);
		CacheItem item = loaded.getItem(url);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertTrue(item.downloaded);
		assertEquals("song.mp3", item.fileName);
	}

	@Test
	public void aDownloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
		server.serve("/files/song.mp3", bytes(100));
		String url = server.url("/files/song.mp3");
		// The download is requested while first_cache.dat is the active cache file.
		acs.switchFile("first_cache.dat");
		send("DOWNLOAD", url, false, null);
		Intent request = startedOf(FileDownloader.class);
		// Switching before the download runs means its result belongs to a cache file that is no
		// longer active.
		acs.switchFile("second_cache.dat");
		run(FileDownloader.class, request);
		awaitMain(() -> broadcasts.contains("FileDownloader.broadcast.DOWNLOADED"));
		// The active second cache never records the url.
		assertFalse(acs.isTracked(url));

		// AudioCacheUpdater is expected to write the result into first_cache.dat; startedOf skips
		// any other services started along the way.
		AudioCacheUpdater updater = run(AudioCacheUpdater.class, startedOf(AudioCacheUpdater.class));
		assertEquals(R.id.audio_cache_update_notification, shadowOf(updater).getLastForegroundNotificationId());
		// The updater's notification going away marks the end of the update.
		awaitMain(() -> !notificationShown());
		// Read back from storage by file name, not from the running service.
		AudioCacheMap first = AudioCacheLoader.readCache(app, "first_cache.dat");
		assertTrue(first.isInCache(url));
		assertEquals(CacheItem.CacheState.DOWNLOADED, first.getStatus(url));
		assertEquals(request.getStringExtra(P + "extra.TO_PATH"), first.getCachedPath(url));
	}
}
