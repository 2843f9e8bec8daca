/*
 * Tests StreamInfoTask2 against a local StreamServer, and tests StreamInfo.parse and
 * StreamInfoTask2.statusPageUrl directly. The listener writes each callback into delivered, so a
 * test can check both what arrived and in what order. runTasksInline makes each AsyncTask's
 * background work run at once on the test thread, and resetTasks undoes that after every test. run
 * starts a task and then idles the main looper, so the task's callbacks have been delivered by the
 * time it returns.
 */
package com.mivorio.dev288282.app408032;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class StreamInfoTaskTest {

	/** What a task delivered, in order: "error <url> <code>" and the results. */
	private final List<Object> delivered = new ArrayList<>();

	/**
	 * Errors are stored as one string, so a test can check the URL and the code with a single
	 * assertEquals, in order next to the StreamInfo results.
	 */
	private final StreamInfoTask2.LoadListener listener = new StreamInfoTask2.LoadListener() {
		@Override
		public void onLoaded(StreamInfo info) {
			delivered.add(info);
		}

		@Override
		public void onError(String url, int code) {
			delivered.add("error " + url + " " + code);
		}
	};

	@Before
	public void runTasksInline() {
		// Because background work runs inside execute, the network request has already finished
		// when execute returns. Only the posted callbacks are left waiting.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable command) {
				command.run();
			}
		});
	}

	@After
	public void resetTasks() {
		// Without this, the inline executor would stay in place for later tests.
		ShadowPausedAsyncTask.reset();
	}

	private void run(String url) {
		new StreamInfoTask2(listener).execute(url);
		// Results posted to the paused main looper reach the listener only when it is idled.
		// Without this line, delivered would stay empty.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void readsTheLiveFiguresFromTheStreamsServer() throws Exception {
		StreamServer server = new StreamServer(0).start();
		HttpURLConnection listening = (HttpURLConnection) new URL(server.url("/radio136566")).openConnection();
		try {
			// The status line reads maxListeners when the request arrives, so this value must be
			// set before run asks for the status page.
			server.setMaxListeners(32);
			InputStream stream = listening.getInputStream();
			// The server counts a listener before it sends the stream headers, so once one byte
			// has been read the server already reports one connected listener.
			stream.read();

			run(server.url("/radio136566"));

			assertEquals(1, delivered.size());
			StreamInfo info = (StreamInfo) delivered.get(0);
			// One loopback connection gives 1 for current, peak and unique. Status is 1 because
			// the server is running.
			assertEquals(1, info.currentListeners);
			assertEquals(1, info.status);
			assertEquals(1, info.peakListeners);
			assertEquals(32, info.maxListeners);
			assertEquals(1, info.uniqueListeners);
			assertEquals(128, info.bitrate);
			assertEquals("Stub Artist - Radio 136566 Live", info.getSongTitle());
		} finally {
			// Disconnecting ends the open stream, so its handler thread can lower the listener
			// count before the server stops.
			listening.disconnect();
			server.stop();
		}
	}

	@Test
	public void aServerThatIsDownReportsMinusOneWithTheUrlThenTheEmptyResult() throws Exception {
		int port;
		// The socket binds a free port and is closed at once, so nothing listens there and the
		// connection is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		String url = "http://localhost:" + port + "/radio136566";

		run(url);

		assertEquals(2, delivered.size());
		// The error comes first with code -1, and then the shared empty result, which assertSame
		// checks by identity.
		assertEquals("error " + url + " -1", delivered.get(0));
		assertSame(StreamInfo.empty(), delivered.get(1));
	}

	@Test
	public void parsesTheSevenFieldsAndKeepsCommasInTheSongTitle() {
		// The markup around the body is ignored, and the seventh field takes the rest of the line,
		// commas included.
		StreamInfo info = StreamInfo.parse("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
				+ "3,1,7,32,5,128,Artist, The - Song, Part 2</body></html>\n");

		assertEquals(3, info.currentListeners);
		assertEquals(1, info.status);
		assertEquals(7, info.peakListeners);
		assertEquals(32, info.maxListeners);
		assertEquals(5, info.uniqueListeners);
		assertEquals(128, info.bitrate);
		assertEquals("Artist, The - Song, Part 2", info.getSongTitle());
	}

	@Test
	public void aBadNumberCountsAsZero() {
		// "x", an empty field and "128k" all parse as 0. An empty seventh field gives an empty
		// title.
		StreamInfo info = StreamInfo.parse("<body>x,1,,32,5,128k,</body>");

		assertEquals(0, info.currentListeners);
		assertEquals(1, info.status);
		assertEquals(0, info.peakListeners);
		assertEquals(0, info.bitrate);
		assertEquals("", info.getSongTitle());
	}

	@Test
	public void aPageWithFewerThanSevenFieldsIsEmpty() {
		// Six fields, text with no commas, and an empty page each give the shared empty instance.
		assertSame(StreamInfo.empty(), StreamInfo.parse("<body>3,1,7,32,5,128</body>"));
		assertSame(StreamInfo.empty(), StreamInfo.parse("<html><body>Not found</body></html>"));
		assertSame(StreamInfo.empty(), StreamInfo.parse(""));
	}

	@Test
	public void theStatusPageIsOnTheStreamsSchemeHostAndPort() throws Exception {
		// The path and query are dropped and replaced by /7.html. The scheme, host and port are
		// kept.
		assertEquals("http://localhost:8000/7.html", StreamInfoTask2.statusPageUrl("http://localhost:8000/radio5?type=.mp3"));
		assertEquals("https://example.invalid/7.html", StreamInfoTask2.statusPageUrl("https://example.invalid/live/stream"));
	}
}
