/*
 * Opens the Radio136566 screen and checks its Track info dialog for a row, with the stub server up
 * and down. Setup binds the screen to a real AudioService instance, runs the playlist manager the
 * screen starts so the station is expanded from the stub, and makes AsyncTasks run inline while
 * counting them. The context menu is built by hand for a laid-out RecyclerView row, and the
 * progress dialog and then the info dialog are read through ShadowDialog.
 */
package com.mivorio.dev288282.app408032;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.StreamServer;

/** Long-press a station's row, Track info: the progress dialog, then the info dialog. */
@RunWith(RobolectricTestRunner.class)
public class Radio136566TrackInfoTest {

	/**
	 * Dialog lines are joined with the platform line separator, so expected texts are built with
	 * it.
	 */
	private static final String SEP = System.getProperty("line.separator");

	private final Application app = RuntimeEnvironment.getApplication();
	private StreamServer server;
	private StationRoute route;
	private ServiceController<AudioService> audioController;
	private ActivityController<Radio136566> controller;
	private Radio136566 screen;
	/** Tasks started; they run at once on this thread and deliver through the main looper. */
	private int tasks;

	@Before
	public void openTheStation() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable command) {
				// Counts every AsyncTask started, so a test can tell whether a lookup was fetched
				// again.
				tasks++;
				command.run();
			}
		});
		server = new StreamServer(0).start();
		route = StationRoute.install(server.port());
		// The screen binds the audio service; binding hands it this instance.
		audioController = Robolectric.buildService(AudioService.class).create();
		// bindService for AudioService hands the screen this created service's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				audioController.get().onBind(new Intent()));

		// setup runs create, start and resume, after which the screen has started its playlist
		// manager.
		controller = Robolectric.buildActivity(Radio136566.class).setup();
		screen = controller.get();
		runStartedServices();
	}

	@After
	public void close() throws Exception {
		// Steps the screen down in lifecycle order before the service it is bound to is destroyed.
		controller.pause().stop().destroy();
		audioController.destroy();
		route.remove();
		server.stop();
		ShadowPausedAsyncTask.reset();
		// Clears the manager's static playlist so the next test does not start with this one.
		Radio136566_PlaylistManager.class.getDeclaredMethod("setLoadedPlaylist", Playlist.class).invoke(null, (Playlist) null);
	}

	@Test
	public void showsTheSongTitleAndTheServersLiveFigures() throws Exception {
		// A client connected and reading from the stream is what makes the expected figures show 1
		// current and 1 peak listener.
		HttpURLConnection listener = (HttpURLConnection) new URL(server.url("/radio136566")).openConnection();
		try {
			InputStream stream = listener.getInputStream();
			stream.read();

			Dialog info = trackInfoOfRow(0);

			// Track title, a blank line, then the song title reported by the server.
			assertEquals("Radio 136566" + SEP + SEP + "Stub Artist - Radio 136566 Live", text(info, R.id.title_text));
			// One line each for status, current listeners, peak, maximum and bitrate, filled from
			// the server's figures.
			assertEquals(screen.getString(R.string.metadata_status_online) + SEP
					+ screen.getString(R.string.metadata_current_listeners, 1, 1) + SEP
					+ screen.getString(R.string.metadata_peak_listeners, 1) + SEP
					+ screen.getString(R.string.metadata_max_listeners, 100) + SEP
					+ screen.getString(R.string.metadata_bitrate, 128), text(info, R.id.shoutcast_text));
		} finally {
			listener.disconnect();
		}
	}

	@Test
	public void withTheServerDownShowsTitleAndDescriptionOnlyAndDoesNotAskAgain() throws Exception {
		// Stopped before the lookup, so the single fetch fails.
		server.stop();

		Dialog info = trackInfoOfRow(0);

		assertEquals(1, tasks);
		assertEquals("Radio 136566", text(info, R.id.title_text));
		// Without server data the server-figures and artist rows are hidden.
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		info.dismiss();

		// The failed URL is remembered: the next try shows the dialog at once, without a fetch.
		screen.onContextItemSelected(contextMenuOfRow(0).getItem(0));
		shadowOf(Looper.getMainLooper()).idle();
		info = ShadowDialog.getLatestDialog();
		assertEquals(1, tasks);
		assertTrue(info.isShowing());
		assertEquals("Radio 136566", text(info, R.id.title_text));
	}

	/**
	 * Long-press, Track info: the progress dialog, then the info dialog once the lookup has ended.
	 * (Robolectric's removeDialog forgets a dialog without dismissing it, so the progress dialog's
	 * end is not seen here.)
	 */
	private Dialog trackInfoOfRow(int row) throws Exception {
		// Item 0 is Track info, as contextMenuOfRow checks.
		screen.onContextItemSelected(contextMenuOfRow(row).getItem(0));
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		assertTrue(progress.isShowing());

		// The inline task has already finished; idling delivers its result, which brings up the
		// info dialog.
		shadowOf(Looper.getMainLooper()).idle();

		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		return info;
	}

	private ContextMenu contextMenuOfRow(int row) throws Exception {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// Measuring and laying out make the RecyclerView bind view holders; without them
		// findViewHolderForAdapterPosition returns null.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		// Built through reflection to get a real ContextMenu that createContextMenu can fill.
		ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
				.getConstructor(Context.class).newInstance(screen);
		list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
		assertEquals(screen.getString(R.string.audio_context_menu_track_info), menu.getItem(0).getTitle().toString());
		return menu;
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** Runs the playlist manager the screen started (it expands the station from the stub). */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void runStartedServices() {
		// Idles first so services started during setup are queued, then drains them one by one.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			// Only the playlist manager is run; other started services are taken from the queue
			// and skipped.
			if (started.getComponent().getClassName().equals(Radio136566_PlaylistManager.class.getName())) {
				Robolectric.buildIntentService(Radio136566_PlaylistManager.class, started).create().handleIntent().destroy();
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
