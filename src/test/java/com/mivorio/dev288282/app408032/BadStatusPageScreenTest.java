/*
 * Runs each parameterised screen against a local StreamServer with its stations routed there, then
 * stops the server so the stream's status lookup fails. setUp binds the screen's AudioService
 * connection to a created service, runManager stands in for the system by running the playlist
 * manager services the screen starts, and askForTrackInfo selects the track info item and polls
 * for its dialog. The checks read the private fields named by each parameter row through
 * reflection, to see the remembered stream and that the second request starts no lookup.
 */
package com.mivorio.dev288282.app408032;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;

import stubs.StreamServer;

/**
 * The screens that remember, in their own code, a stream whose status page could not be read:
 * the track info opens with the station's own data, and the next request for that stream shows it
 * without another lookup.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class BadStatusPageScreenTest {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		// Each row becomes one constructor call, and {0} names the run after its screen.
		return Arrays.asList(new Object[][] {
				// screen, its remembered-stream field, its running-lookup field
				{ "Radio92613", "lastFailedUrl", "pendingTask" },
				{ "Radio92624", "lastBadHtml", "infoTask" },
				{ "Radio136567", "lastBadHtml", "trackInfoTask" },
				{ "Radio136568", "lastBadHtml", "infoTask" },
		});
	}

	private final String station;
	private final String badField;
	private final String taskField;
	private final Application app = RuntimeEnvironment.getApplication();
	private StreamServer server;
	private StationRoute route;
	private ServiceController<AudioService> audio;

	public BadStatusPageScreenTest(String station, String badField, String taskField) {
		this.station = station;
		this.badField = badField;
		this.taskField = taskField;
	}

	@Before
	public void setUp() throws Exception {
		server = new StreamServer(0).start();
		// Points the stations at this server's port; tearDown removes the route again.
		route = StationRoute.install(server.port());
		audio = Robolectric.buildService(AudioService.class).create();
		// A bind to AudioService from the screen receives this service's binder, so screens talk
		// to a real instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				audio.get().onBind(new Intent()));
	}

	@After
	public void tearDown() {
		route.remove();
		server.stop();
		audio.destroy();
	}

	@SuppressWarnings("unchecked")
	private Class<? extends Activity> screenClass() throws ClassNotFoundException {
		// Screen classes are looked up in this test's own package by the station name.
		return (Class<? extends Activity>) Class.forName(getClass().getPackage().getName() + "." + station);
	}

	private Object field(Activity screen, String name) throws Exception {
		// getDeclaredField searches only the screen's own class, so the field must be declared
		// there and not inherited.
		Field f = screen.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(screen);
	}

	/** Runs the playlist manager requests the screen starts, as the system would. */
	@SuppressWarnings("unchecked")
	private void runManager() throws ClassNotFoundException {
		Intent request;
		while ((request = shadowOf(app).getNextStartedService()) != null) {
			// Only playlist manager requests are run, and any other started service is dropped
			// from the queue; idling after each entry lets the screen receive what the manager
			// produced.
			if (request.getComponent().getClassName().endsWith("_PlaylistManager")) {
				Class<? extends android.app.IntentService> manager =
						(Class<? extends android.app.IntentService>) Class.forName(request.getComponent().getClassName());
				Robolectric.buildIntentService(manager, request).create().handleIntent().destroy();
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private Dialog askForTrackInfo(Activity screen) throws InterruptedException {
		RoboMenuItem trackInfo = new RoboMenuItem(app);
		trackInfo.setGroupId(6);
		trackInfo.setItemId(0);
		screen.onContextItemSelected(trackInfo);
		// Up to 250 polls 20 ms apart, about five seconds, since the lookup does not finish on the
		// main thread; a dialog without title_text is not the track info one.
		for (int i = 0; i < 250; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
				return dialog;
			}
			Thread.sleep(20);
		}
		// Null after the time runs out, which the caller's assertNotNull turns into a failure.
		return null;
	}

	@Test
	public void anUnreadableStatusPageIsNotAskedForAgain() throws Exception {
		Activity screen = Robolectric.buildActivity(screenClass()).setup().get();
		runManager();
		// The first item of the screen's list is the stream under test.
		AudioItem stream = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(0);
		assertEquals(server.url("/" + station.toLowerCase()), stream.uri);
		// With the server stopped the status page cannot be read.
		server.stop();

		Dialog first = askForTrackInfo(screen);
		assertNotNull(first);
		// The failed lookup left the stream's uri in the screen's remembered-stream field.
		assertEquals(stream.uri, field(screen, badField));
		assertEquals(stream.title, ((TextView) first.findViewById(R.id.title_text)).getText().toString());
		// With no status data the text stays empty while the title shows the station's own data.
		assertEquals("", ((TextView) first.findViewById(R.id.shoutcast_text)).getText().toString());
		first.dismiss();

		// Cleared so getLatestDialog can only return a dialog opened by the second request.
		ShadowDialog.reset();
		Dialog second = askForTrackInfo(screen);
		assertNotNull(second);
		// No lookup is running for the stream already known to be unreadable.
		assertNull(field(screen, taskField));
	}
}
