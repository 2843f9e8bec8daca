/*
 * Drives the Radio136584 screen under Robolectric and checks what track info shows once the stream
 * server has stopped. setUp starts the stub server on a free port, routes localhost:8000 to it
 * through StationRoute, and registers a created AudioService so the screen's bind succeeds.
 * tearDown undoes those steps. runManager passes the screen's started playlist-manager intents
 * through a built IntentService so that the list fills. askForTrackInfo then polls the main looper
 * until a dialog with a title view is showing.
 */
package com.mivorio.dev288282.app408032;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import stubs.StreamServer;

/**
 * Radio136584 is the screen that looks track info up through its own helper classes. When the
 * stream's status page cannot be read, the stream listener remembers the stream, the dialog opens
 * with the station's own data, and the next request for that stream shows it without a lookup.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio136584TrackInfoTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private StreamServer server;
	private StationRoute route;
	private ServiceController<AudioService> audio;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the server pick a free port, and StationRoute.install needs that port, so
		// the server must start first.
		server = new StreamServer(0).start();
		route = StationRoute.install(server.port());
		audio = Robolectric.buildService(AudioService.class).create();
		// The binder is tied to the exact ACTION_START intent for AudioService, so a bind made
		// with that intent receives this service instance.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(AudioService.ACTION_START, null, app, AudioService.class),
				new ComponentName(app, AudioService.class), audio.get().onBind(null));
	}

	@After
	public void tearDown() {
		// Restores the earlier ProxySelector so that the next test does not keep routing to a
		// closed port.
		route.remove();
		server.stop();
		audio.destroy();
	}

	/** Runs the playlist manager requests the screen starts, as the system would. */
	private void runManager() {
		Intent request;
		// Runs until the started-service queue is empty. Idling after each request delivers work
		// posted to the main thread, which may queue more requests for this same loop. Requests
		// for other services are dropped.
		while ((request = shadowOf(app).getNextStartedService()) != null) {
			if (request.getComponent().getClassName().endsWith("_PlaylistManager")) {
				Robolectric.buildIntentService(Radio136584_PlaylistManager.class, request).create().handleIntent().destroy();
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private Dialog askForTrackInfo(Radio136584 screen) throws InterruptedException {
		RoboMenuItem trackInfo = new RoboMenuItem(app);
		// Group 6 with item id 0 is the track-info entry for row 0, and onContextItemSelected acts
		// on those two values.
		trackInfo.setGroupId(6);
		trackInfo.setItemId(0);
		screen.onContextItemSelected(trackInfo);
		// Polls up to 250 rounds of 20 ms, about 5 seconds, because the lookup finishes on another
		// thread. On timeout it returns null, and the caller's assertNotNull turns that into a
		// failure.
		for (int i = 0; i < 250; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
				return dialog;
			}
			Thread.sleep(20);
		}
		return null;
	}

	@Test
	public void anUnreadableStatusPageIsNotAskedForAgain() throws Exception {
		Radio136584 screen = Robolectric.buildActivity(Radio136584.class).setup().get();
		runManager();
		AudioItem station = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(0);
		String stream = station.uri;
		assertEquals(server.url("/radio136584"), stream);
		// Stopping the server after the list has loaded leaves the status page unreadable for the
		// lookup that follows.
		server.stop();

		Dialog first = askForTrackInfo(screen);
		assertNotNull(first);
		// lastBadHtml holding the stream URI shows that the failure was recorded against this
		// stream.
		assertEquals(stream, screen.lastBadHtml);
		assertEquals(station.title, ((TextView) first.findViewById(R.id.title_text)).getText().toString());
		// An empty status text means the dialog opened with only the station's own data.
		assertEquals("", ((TextView) first.findViewById(R.id.shoutcast_text)).getText().toString());
		first.dismiss();

		// Clears the latest-dialog record so that the poll cannot return the dismissed first
		// dialog.
		ShadowDialog.reset();
		Dialog second = askForTrackInfo(screen);
		assertNotNull(second);
		// A null trackInfoTask shows that the second dialog came up without starting a lookup.
		assertNull(screen.trackInfoTask);
	}
}
