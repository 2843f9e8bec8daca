/*
 * Runs the same LOAD, EXPAND, LOAD and CANCEL sequence against each station's playlist manager,
 * one parameter run per station id. Each run loads the Radio<id>_PlaylistManager class by name,
 * finds its static playlist setter and getter by signature through reflection, and runs requests
 * through Robolectric's IntentService controller. Local broadcasts are recorded as "NAME STATUS"
 * strings so a request's whole outcome is compared in one assertion. A StreamServer and a
 * StationRoute to its port are set up per run, so station addresses resolve to the server.
 */
package com.mivorio.dev288282.app408032;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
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
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import stubs.StreamServer;

/**
 * Every station's manager, as its screen drives it: LOAD with no saved file, so EXPAND its own
 * track arrays against the stub server (saving the result), then LOAD the saved file. The managers name their static hand-off
 * differently, so it is found by its signature.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

	/**
	 * Each id needs a matching Radio<id>_PlaylistManager class and Radio<id>_track_* array
	 * resources, or setUp or array fails for that run.
	 */
	private static final int[] STATIONS = {
			78587, 78588, 78589, 78590, 78593, 78599, 78603, 78606, 78621, 78622, 78624, 78641, 78644, 78648,
			78655, 78659, 92610, 92612, 92613, 92614, 92615, 92616, 92618, 92619, 92620, 92621, 92622, 92623,
			92624, 136566, 136567, 136568, 136569, 136570, 136571, 136572, 136573, 136574, 136575, 136576,
			136577, 136578, 136579, 136580, 136581, 136582, 136583, 136584, 136585, 136586, 216123, 216124,
			233832, 243992, 248357, 263192 };
	/**
	 * Extra keys share this one prefix across all managers, while action and broadcast names use
	 * the station's own prefix.
	 */
	private static final String EXTRA = "com.mivorio.dev288282.app408032.PlaylistManager.extra.";

	@ParameterizedRobolectricTestRunner.Parameters(name = "Radio{0}_PlaylistManager")
	public static Collection<Object[]> stations() {
		List<Object[]> result = new ArrayList<Object[]>();
		for (int id : STATIONS) {
			result.add(new Object[] { id });
		}
		return result;
	}

	private final int station;
	private final String prefix;
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> broadcasts = new ArrayList<String>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Strips the station's broadcast prefix, e.g. giving "PLAYLIST_NOT_LOADED NOT_FOUND";
			// a broadcast without a status extra is recorded with "null".
			broadcasts.add(intent.getAction().substring((prefix + "broadcast.").length()) + " "
					+ intent.getStringExtra(EXTRA + "STATUS"));
		}
	};
	private Class<? extends IntentService> manager;
	private Method setPlaylist;
	private Method getPlaylist;
	private StreamServer server;
	private StationRoute route;

	public PlaylistManagersTest(int station) {
		this.station = station;
		this.prefix = "com.mivorio.dev288282.app408032.Radio" + station + ".PlaylistManager.";
	}

	@Before
	public void setUp() throws Exception {
		// asSubclass throws ClassCastException if the class is not an IntentService.
		manager = Class.forName("com.mivorio.dev288282.app408032.Radio" + station + "_PlaylistManager").asSubclass(IntentService.class);
		for (Method m : manager.getDeclaredMethods()) {
			if (!Modifier.isStatic(m.getModifiers())) {
				continue;
			}
			// Setter signature: static, void, one Playlist parameter; getter signature: static,
			// returns Playlist, no parameters.
			if (m.getReturnType() == void.class && m.getParameterTypes().length == 1 && m.getParameterTypes()[0] == Playlist.class) {
				setPlaylist = m;
			} else if (m.getReturnType() == Playlist.class && m.getParameterTypes().length == 0) {
				getPlaylist = m;
			}
		}
		assertNotNull("static playlist setter", setPlaylist);
		assertNotNull("static playlist getter", getPlaylist);
		// setAccessible lets invoke reach these methods whatever their declared access.
		setPlaylist.setAccessible(true);
		getPlaylist.setAccessible(true);
		server = new StreamServer(0).start();
		route = StationRoute.install(server.port());
		IntentFilter filter = new IntentFilter();
		for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(prefix + "broadcast." + b);
		}
		// With the category in the filter, broadcasts that carry the default category still match
		// it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() throws Exception {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		route.remove();
		server.stop();
		// Clears the manager's static playlist so later runs in the same process do not start with
		// this one.
		setPlaylist.invoke(null, (Playlist) null);
	}

	private int array(String kind) {
		int id = app.getResources().getIdentifier("Radio" + station + "_track_" + kind, "array", app.getPackageName());
		// getIdentifier returns 0 when no such array exists.
		assertEquals(false, id == 0);
		return id;
	}

	private String handle(Intent intent) {
		broadcasts.clear();
		// handleIntent runs onHandleIntent synchronously; the local broadcasts are then delivered
		// through the main looper, hence the idle.
		Robolectric.buildIntentService(manager, intent).create().handleIntent().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		return broadcasts.toString();
	}

	@Test
	public void loadsNothingThenExpandsSavesAndLoadsTheStationsPlaylist() throws Exception {
		String id = "com.mivorio.dev288282.app408032.Radio" + station;
		String file = "Radio" + station + "_playlist.json";
		Intent load = new Intent(prefix + "action.LOAD", null, app, manager);
		load.putExtra(EXTRA + "FILENAME", file);
		load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
		// No file has been saved yet, so LOAD reports NOT_FOUND.
		assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", handle(load));

		// Seeds the manager with the empty playlist that the EXPAND request expands.
		setPlaylist.invoke(null, new Playlist.PlaylistExpander(id, "Radio" + station + "/radio_playlist_408032_288282_" + station).build());
		Intent expand = new Intent(prefix + "action.EXPAND", null, app, manager);
		expand.putExtra(EXTRA + "FILES_RES_ID", array("files"));
		expand.putExtra(EXTRA + "TITLES_RES_ID", array("titles"));
		expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"));
		expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"));
		expand.putExtra(EXTRA + "FILENAME", file);
		expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);

		// Expansion and save are reported in that order, each without a status.
		assertEquals("[PLAYLIST_EXPANDED null, PLAYLIST_SAVED null]", handle(expand));
		Playlist expanded = (Playlist) getPlaylist.invoke(null);
		assertEquals(id, expanded.id);
		assertEquals(1, expanded.size());
		// The station's single entry resolves to the stream at the stub server.
		assertEquals(server.url("/radio" + station), expanded.getItem(0).uri);

		// Clearing the static playlist means the second LOAD can only get its playlist from the
		// saved file.
		setPlaylist.invoke(null, (Playlist) null);
		// The same LOAD intent, still with a maximum age of 0, now finds the file and accepts it.
		assertEquals("[PLAYLIST_LOADED null]", handle(load));
		Playlist loaded = (Playlist) getPlaylist.invoke(null);
		assertEquals(id, loaded.id);
		assertEquals(expanded.getItem(0).uri, loaded.getItem(0).uri);
		assertEquals(expanded.getItem(0).title, loaded.getItem(0).title);

		// A CANCEL that comes before the expansion starts is reported once, as a cancel.
		setPlaylist.invoke(null, expanded);
		// Only create here, so the CANCEL below is queued before handleIntent runs the EXPAND.
		IntentServiceController<? extends IntentService> service = Robolectric.buildIntentService(manager, expand).create();
		service.get().onStartCommand(new Intent(prefix + "action.CANCEL", null, app, manager), 0, 1);
		broadcasts.clear();
		service.handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		// Only the cancel is reported: no PLAYLIST_EXPANDED and no PLAYLIST_SAVED follow it.
		assertEquals("[ERROR CANCELLED_EXPANDING]", broadcasts.toString());
	}
}
