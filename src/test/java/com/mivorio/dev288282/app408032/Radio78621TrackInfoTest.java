/*
 * Checks two things about Radio78621. First, a stream whose status page holds no status is
 * remembered, the track title still shows, and no lookup starts the next time. Second, showing
 * dialog 3 with no pending track ends in a toast. Before each test, the stub server on a free port
 * receives the screen's localhost:8000 requests through StationRoute, and an AudioService binder
 * is registered. The playlist manager is then run until the list holds one row.
 */
package com.mivorio.dev288282.app408032;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

import stubs.StreamServer;

/**
 * Radio78621 is one of the screens that hand their track-info work to their own helper
 * files (Radio78621$15..$18) instead of doing it inline.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio78621TrackInfoTest {

	private StreamServer server;
	private StationRoute route;
	private Radio78621 screen;

	@Before
	public void openTheStation() throws Exception {
		server = new StreamServer(0).start();
		route = StationRoute.install(server.port());
		AudioService audio = Robolectric.buildService(AudioService.class).create().get();
		// Registered by component name alone, so any bind intent for AudioService receives this
		// one binder.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), audio.onBind(new Intent()));
		screen = Robolectric.buildActivity(Radio78621.class).setup().get();
		runPlaylistManager();
		// The second call handles any manager request queued after the first call's loop ended. It
		// does nothing if the queue is already empty.
		runPlaylistManager();
		// One row means the station's playlist has expanded to its single stream before any test
		// runs.
		assertEquals(1, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
	}

	@After
	public void stopTheServer() {
		route.remove();
		server.stop();
	}

	@Test
	public void aStatusPageThatIsNoneIsRememberedAndTheTrackStillShows() throws Exception {
		// Serves a page that has HTML but no status content, so the lookup reads a page yet finds
		// nothing usable in it.
		server.serve("/7.html", "<html><body>no status here</body></html>".getBytes(StandardCharsets.UTF_8));
		String stream = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(0).uri;

		Dialog info = askForTrackInfo();

		assertEquals(stream, screen.lastBadHtml);
		assertEquals("Radio 78621", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		// An empty trackInfoShoutcast means no status text was taken from the page.
		assertEquals("", screen.trackInfoShoutcast);

		// The remembered stream is not asked again: the dialog opens with no task running.
		info.dismiss();
		screen.onContextItemSelected(trackInfoItem());
		assertNull(screen.pendingTask);
	}

	@Test
	public void theLookupWithNoTrackLeftEndsInAToast() {
		// Clearing pendingTrack leaves dialog 3 with no track to show, which should end in the
		// unable_to_get_track_info toast.
		screen.pendingTrack = null;
		screen.showDialog(3);
		// Idling runs the work posted by showDialog, which is what shows the toast.
		ShadowLooper.idleMainLooper();

		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	/** The row's context menu entry "track info" (group 6, item id = row). */
	private MenuItem trackInfoItem() {
		// An anonymous RoboMenuItem with id 0 that overrides only the group, giving the track-info
		// entry for row 0.
		return new RoboMenuItem(0) {
			@Override
			public int getGroupId() {
				return 6;
			}
		};
	}

	private Dialog askForTrackInfo() throws InterruptedException {
		screen.onContextItemSelected(trackInfoItem());
		// Polls up to 100 times at 20 ms each, about 2 seconds, and stops as soon as
		// showingTrackInfo turns true. The assertTrue below fails the test on timeout.
		for (int i = 0; i < 100 && !screen.showingTrackInfo; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(screen.showingTrackInfo);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		return dialog;
	}

	@SuppressWarnings("unchecked")
	private void runPlaylistManager() throws Exception {
		// Idles first so that requests posted to the main thread are started before the queue is
		// read.
		ShadowLooper.idleMainLooper();
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			if (name.endsWith("_PlaylistManager")) {
				// The manager class is loaded by name, so the loop works for whichever manager the
				// screen started. Other services are dropped.
				Class<? extends IntentService> manager = (Class<? extends IntentService>) Class.forName(name);
				Robolectric.buildIntentService(manager, intent).create().handleIntent().destroy();
				ShadowLooper.idleMainLooper();
			}
		}
	}
}
