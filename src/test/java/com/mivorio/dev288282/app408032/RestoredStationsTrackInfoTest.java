/*
 * Runs the same two track-info checks over seven station screens that keep their state in fields
 * with different names. Those fields are read and written by reflection. Each parameter row gives
 * the screen's class name, the field for the stream whose status page was unusable, the field for
 * the running lookup, and the field for the pending track. Setup follows the single-station test:
 * a stub server on a free port reached through StationRoute, a registered AudioService binder, the
 * screen built by name, and the playlist manager run until one row shows.
 */
package com.mivorio.dev288282.app408032;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;

import stubs.StreamServer;

/**
 * The seven station screens written anew (Radio136572, 136579, 136582, 136583, 78588, 92615,
 * 92620) do their track-info work through their own first-commit helper files, each with its own
 * field for the stream whose status page was unusable and its own names for the running lookup.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RestoredStationsTrackInfoTest {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> stations() {
		// Columns are class name, bad-stream field, lookup field and pending-track field. The {0}
		// in the runner name labels each run with the class name.
		return Arrays.asList(new Object[][] {
				{ "Radio136572", "lastBadHtml", "trackInfoTask", "trackInfoItem" },
				{ "Radio136579", "errorMessage", "pendingTask", "pendingTrack" },
				{ "Radio136582", "streamErrorMessage", "infoTask", "pendingInfoItem" },
				{ "Radio136583", "lastBadUrl", "trackInfoTask", "trackInfoItem" },
				{ "Radio78588", "lastFailedHtml", "infoTask", "pendingItem" },
				{ "Radio92615", "lastFailedUrl", "infoLoader", "pendingTrack" },
				{ "Radio92620", "lastBadHtml", "infoTask", "trackInfoItem" },
		});
	}

	private final String station;
	private final String badField;
	private final String taskField;
	private final String itemField;
	private StreamServer server;
	private StationRoute route;
	private Activity screen;

	/**
	 * The runner passes each row's four strings in column order.
	 */
	public RestoredStationsTrackInfoTest(String station, String badField, String taskField, String itemField) {
		this.station = station;
		this.badField = badField;
		this.taskField = taskField;
		this.itemField = itemField;
	}

	@Before
	public void openTheStation() throws Exception {
		server = new StreamServer(0).start();
		route = StationRoute.install(server.port());
		AudioService audio = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), audio.onBind(new Intent()));
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(getClass().getPackage().getName() + "." + station);
		screen = Robolectric.buildActivity(type).setup().get();
		runPlaylistManager();
		// The second call handles any manager request queued after the first call's loop ended.
		runPlaylistManager();
		assertEquals(1, list().getAdapter().getItemCount());
	}

	@After
	public void stopTheServer() {
		route.remove();
		server.stop();
	}

	@Test
	public void aStatusPageThatIsNoneIsRememberedAndTheTrackStillShows() throws Exception {
		server.serve("/7.html", "<html><body>no status here</body></html>".getBytes(StandardCharsets.UTF_8));
		String stream = ((PlaylistAdapter) list().getAdapter()).getItem(0).uri;

		Dialog info = askForTrackInfo();

		// Reads the field by its declared name on the screen's own class, so the field must be
		// declared there and not inherited.
		assertEquals(stream, field(badField));
		// Worked example: "Radio136572" becomes "Radio 136572", the expected title of the single
		// row.
		assertEquals(station.replace("Radio", "Radio "), ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		assertEquals("", field("trackInfoShoutcast"));

		// The remembered stream is not asked again: the dialog opens with no lookup running.
		info.dismiss();
		// Builds a fresh context menu each time, where item 0 is the track-info entry added by the
		// row's view.
		screen.onContextItemSelected(contextMenuOfRow(0).getItem(0));
		assertNull(field(taskField));
	}

	@Test
	public void theLookupWithNoTrackLeftEndsInAToast() throws Exception {
		// Clearing the pending-track field leaves dialog 3 with no track, which should end in the
		// unable_to_get_track_info toast.
		setField(itemField, null);
		screen.showDialog(3);
		ShadowLooper.idleMainLooper();

		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	private Dialog askForTrackInfo() throws Exception {
		screen.onContextItemSelected(contextMenuOfRow(0).getItem(0));
		// Boolean.TRUE.equals tolerates a null or non-Boolean value while waiting. The poll runs
		// up to 250 × 20 ms, about 5 seconds.
		for (int i = 0; i < 250 && !Boolean.TRUE.equals(field("showingTrackInfo")); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(Boolean.TRUE, field("showingTrackInfo"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private RecyclerView list() {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// Measuring and laying out at 480×800 makes RecyclerView bind its rows. Without it,
		// findViewHolderForAdapterPosition can return null.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list;
	}

	/** The context menu a long press on the row opens, as the framework builds it. */
	private ContextMenu contextMenuOfRow(int row) throws Exception {
		// ContextMenuBuilder is the framework's internal menu class, reached by reflection through
		// its Context constructor. createContextMenu then lets the row's view and its listener add
		// the entries.
		ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
				.getConstructor(Context.class).newInstance(screen);
		list().findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
		return menu;
	}

	private Object field(String name) throws Exception {
		// getDeclaredField finds private fields but not inherited ones, and setAccessible lifts
		// the access check.
		Field field = screen.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(screen);
	}

	private void setField(String name, Object value) throws Exception {
		// Uses the same lookup as field. Setting null on a field of primitive type would throw
		// IllegalArgumentException.
		Field field = screen.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(screen, value);
	}

	@SuppressWarnings("unchecked")
	private void runPlaylistManager() throws Exception {
		ShadowLooper.idleMainLooper();
		Intent intent;
		// Runs each queued manager request on this thread and idles after it, until no started
		// service remains. Other services are dropped.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			if (name.endsWith("_PlaylistManager")) {
				Class<? extends IntentService> manager = (Class<? extends IntentService>) Class.forName(name);
				Robolectric.buildIntentService(manager, intent).create().handleIntent().destroy();
				ShadowLooper.idleMainLooper();
			}
		}
	}
}
