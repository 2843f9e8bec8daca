/*
 * Drives each station screen in Robolectric along a user's paths: opening it from the home list,
 * tapping the stream, using the toolbar and row menus, asking for track info and rotating. Each
 * name in STATIONS becomes one parameterized run. setUp starts a StreamServer on a free port,
 * routes station requests to it and binds one real AudioService instance for the screen to use.
 * Started services do not run by themselves, so runStartedServices feeds the playlist manager and
 * audio commands through after each user action. tearDown undoes all of this and clears the static
 * playlist hand-over, so runs stay independent.
 */
package com.mivorio.dev288282.app408032;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import stubs.StreamServer;

/**
 * A station screen as a user meets it, from the home screen, with the Shoutcast stand-in serving
 * the station's playlist file and stream. The station arrays name http://localhost:8000; the
 * stand-in runs on a free port and a StationRoute sends this JVM's requests for localhost:8000 to
 * it, so parallel builds never fight over port 8000.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationScreenTest {

	/** The station screens. */
	private static final String[] STATIONS = {
			"Radio136566",
			"Radio78587",
			"Radio78589",
			"Radio78590",
			"Radio78593",
			"Radio78599",
			"Radio78603",
			"Radio78606",
			"Radio78621",
			"Radio78622",
			"Radio78624",
			"Radio78641",
			"Radio78644",
			"Radio78648",
			"Radio78655",
			"Radio78659",
			"Radio92610",
			"Radio92612",
			"Radio92613",
			"Radio92614",
			"Radio92616",
			"Radio92618",
			"Radio92619",
			"Radio92621",
			"Radio92622",
			"Radio92623",
			"Radio92624",
			"Radio136567",
			"Radio136568",
			"Radio136569",
			"Radio136570",
			"Radio136571",
			"Radio136573",
			"Radio136574",
			"Radio136575",
			"Radio136576",
			"Radio136577",
			"Radio136578",
			"Radio136580",
			"Radio136581",
			"Radio136584",
			"Radio136585",
			"Radio136586",
			"Radio216123",
			"Radio216124",
			"Radio233832",
			"Radio243992",
			"Radio248357",
			"Radio263192",
			"Radio136572",
			"Radio136579",
			"Radio136582",
			"Radio136583",
			"Radio78588",
			"Radio92615",
			"Radio92620",
	};

	/** Stations whose time stays steady while paused: they blink it while playing instead. */
	private static final List<String> STEADY_WHEN_PAUSED = Arrays.asList("Radio78606", "Radio92616", "Radio92623", "Radio136573", "Radio136575", "Radio136581", "Radio136584",
			"Radio78588", "Radio136582", "Radio136583");

	/**
	 * Builds one parameter array per station name. The name feeds the constructor and the "{0}"
	 * label, so a failing run is labelled with its station.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> stations() {
		List<Object[]> stations = new ArrayList<Object[]>();
		for (String station : STATIONS) {
			stations.add(new Object[] { station });
		}
		return stations;
	}

	/**
	 * Simple class name such as Radio92614. It locates the activity class, its title string, its
	 * saved playlist file and its playlist manager.
	 */
	private final String station;
	/**
	 * Numeric tail of the station name, which the tests expect in the row title and in the
	 * stream's URL path.
	 */
	private final int stationId;
	/**
	 * The Robolectric application. The tests inspect its file storage, shared preferences and
	 * started-service queue.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private StreamServer server;
	private StationRoute route;
	private ServiceController<AudioService> audioController;
	private AudioService audioService;
	/**
	 * Kept so tearDown can destroy the screen. It is null before openFromHome and after
	 * closeScreen.
	 */
	private ActivityController<? extends Activity> screenController;
	private Activity screen;

	public StationScreenTest(String station) {
		this.station = station;
		// Strips the five-letter Radio prefix. Radio92614 gives 92614, so the row must read "Radio
		// 92614" and the stream path must be /radio92614.
		this.stationId = Integer.parseInt(station.substring("Radio".length()));
	}

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the operating system pick a free port, which port() then reports.
		server = new StreamServer(0).start();
		// The route is undone in tearDown, before the server stops.
		route = StationRoute.install(server.port());

		// The player "prepares" every stream at once; a live stream doesn't end within a test.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				// 24 * 3600 * 1000 = 86,400,000 ms of duration with a preparation delay of 0.
				return new ShadowMediaPlayer.MediaInfo(24 * 3600 * 1000, 0);
			}
		});

		// Binding the audio service hands the screen this instance.
		audioController = Robolectric.buildService(AudioService.class).create();
		// create() runs onCreate once. This same object later gets its start commands in
		// runStartedServices and is read by every assertion.
		audioService = audioController.get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				audioService.onBind(new Intent()));
	}

	@After
	public void tearDown() {
		// Null when the test never opened a screen or closeScreen already tore it down.
		if (screenController != null) {
			// The lifecycle is walked pause, stop, destroy, so the screen is gone before the
			// service it binds to is destroyed.
			screenController.pause().stop().destroy();
		}
		audioController.destroy();
		route.remove();
		server.stop();
		// The manager hands playlists over in a static field; the next test starts without one.
		// Each manager names its setter in its own way (setLoadedPlaylist, setCurrentPlaylist...).
		try {
			Method handOver = null;
			// The manager is found by name: Radio92614 gives Radio92614_PlaylistManager, whose
			// declared methods are scanned.
			for (Method m : Class.forName(stationClass().getName() + "_PlaylistManager").getDeclaredMethods()) {
				// A match is static, returns void and takes exactly one Playlist. If several
				// match, the last one scanned is kept.
				if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == void.class
						&& Arrays.equals(m.getParameterTypes(), new Class<?>[] { Playlist.class })) {
					handOver = m;
				}
			}
			// Fails with the station's name when no such setter exists.
			assertNotNull("no playlist hand-over in " + station + "_PlaylistManager", handOver);
			// Needed because the setter need not be public.
			handOver.setAccessible(true);
			// The method is static, so the receiver is null. The cast makes the single null a
			// Playlist argument rather than a null varargs array.
			handOver.invoke(null, (Playlist) null);
		} catch (ReflectiveOperationException e) {
			// Reflection failures surface as test failures instead of checked exceptions.
			throw new AssertionError(e);
		}
	}

	@Test
	public void opensFromHomeAndListsTheStationsStream() {
		openFromHome();

		RecyclerView list = list();
		// Each station's playlist expands to one stream, so exactly one row must be shown.
		assertEquals(1, list.getAdapter().getItemCount());
		assertEquals("Radio " + stationId, rowTitle(0));
		// The toolbar title must match the station's own title string, found by titleId.
		assertEquals(screen.getString(titleId()), ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());

		// The expanded list was saved: the next visit loads it instead of expanding again.
		assertTrue(app.getFileStreamPath(station + "_playlist.json").exists());
		// Closing and reopening proves the row is shown again from what was saved.
		closeScreen();
		openFromHome();
		assertEquals("Radio " + stationId, rowTitle(0));
	}

	@Test
	public void tapPlaysThenPausePlayAndStop() {
		openFromHome();

		// Clicking the only row starts playback. runStartedServices then delivers the resulting
		// service commands.
		list().findViewHolderForAdapterPosition(0).itemView.performClick();
		runStartedServices();

		assertEquals(AudioService.PlaybackState.Playing, audioService.getState());
		// The URI is built from the server's actual port and the station id, e.g. /radio92614.
		assertEquals(server.url("/radio" + stationId), audioService.getCurrentItem().uri);
		assertEquals(View.GONE, button(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, button(R.id.pause).getVisibility());
		assertEquals("Radio " + stationId, text(R.id.track_title));
		assertEquals(R.drawable.ic_row_playing, rowMarker(0));
		// The time follows the player once a second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));
		assertEquals("0:05", text(R.id.time_current));
		// Ties the shown text to the player position through the same formatter.
		assertEquals(TimeFormatter.format(audioService.getPosition()), text(R.id.time_current));

		// Pause: play shows again and the time blinks.
		button(R.id.pause).performClick();
		runStartedServices();
		assertEquals(AudioService.PlaybackState.Paused, audioService.getState());
		assertEquals(View.VISIBLE, button(R.id.play).getVisibility());
		assertEquals(View.GONE, button(R.id.pause).getVisibility());
		assertEquals(R.drawable.ic_row_paused, rowMarker(0));
		View time = screen.findViewById(R.id.time_current);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		int first = time.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// Two half-second samples. A blinking clock changes visibility between them and a steady
		// one does not, so Radio92614 must differ and Radio78606 must not.
		assertEquals(!STEADY_WHEN_PAUSED.contains(station), first != time.getVisibility());

		// Play again resumes the same stream and the time stops blinking.
		button(R.id.play).performClick();
		runStartedServices();
		assertEquals(AudioService.PlaybackState.Playing, audioService.getState());
		// After resuming, the clock must be visible whatever phase the blink was in.
		assertEquals(View.VISIBLE, time.getVisibility());
		assertEquals(View.VISIBLE, button(R.id.pause).getVisibility());

		button(R.id.stop).performClick();
		runStartedServices();
		assertEquals(AudioService.PlaybackState.Stopped, audioService.getState());
		assertEquals(View.VISIBLE, button(R.id.play).getVisibility());
		// Stop resets the clock to 0:00 as well as the state.
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(R.drawable.ic_row_stopped, rowMarker(0));
	}

	@Test
	public void optionsMenuSharesRefreshesAndStops() {
		openFromHome();
		Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();

		// Share with nothing playing names the app; while playing it names the stream.
		menu.performIdentifierAction(R.id.share, 0);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.app_name)),
				share.getStringExtra(Intent.EXTRA_TEXT));

		// Starts playback so that the second share names the stream.
		list().findViewHolderForAdapterPosition(0).itemView.performClick();
		runStartedServices();
		menu.performIdentifierAction(R.id.share, 0);
		share = shadowOf(screen).getNextStartedActivity();
		// While playing, the text is the listening line for the station title, a space, then the
		// stream URI.
		assertEquals(screen.getString(R.string.listening_to, "Radio " + stationId) + " " + audioService.getCurrentItem().uri,
				share.getStringExtra(Intent.EXTRA_TEXT));

		// Refresh shows the progress view while the manager expands, then redraws the list.
		MenuItem refresh = menu.findItem(R.id.refresh);
		assertNotNull(refresh);
		menu.performIdentifierAction(R.id.refresh, 0);
		// The expanded action view is the progress view. It must collapse once the manager's
		// intent has been handled.
		assertTrue(refresh.isActionViewExpanded());
		runStartedServices();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals("Radio " + stationId, rowTitle(0));

		menu.performIdentifierAction(R.id.stop, 0);
		runStartedServices();
		assertEquals(AudioService.PlaybackState.Stopped, audioService.getState());

		// With playback stopped, jumping to the current track only shows the no-current-track
		// toast.
		menu.performIdentifierAction(R.id.goto_current_track, 0);
		assertEquals(screen.getString(R.string.no_current_track), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void repeatAndShuffleItemsAreStoredInThePlayerPreferences() {
		openFromHome();
		Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
		// The player's private preferences. REPEAT_MODE and PLAYLIST_MODE hold enum names such as
		// ALL_TRACKS and SHUFFLE.
		android.content.SharedPreferences prefs = app.getSharedPreferences(
				"com.mivorio.dev288282.app408032.AudioActivity", Context.MODE_PRIVATE);

		// Starts playback first, so the service holds a playlist whose modes can be read.
		list().findViewHolderForAdapterPosition(0).itemView.performClick();
		runStartedServices();

		menu.performIdentifierAction(R.id.repeat_mode_all, 0);
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getPlaylist().repeatMode);
		menu.performIdentifierAction(R.id.repeat_mode_single, 0);
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));

		menu.performIdentifierAction(R.id.shuffle_mode_on, 0);
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getShuffleMode());
		menu.performIdentifierAction(R.id.shuffle_mode_off, 0);
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));

		// A reload keeps the shuffle in force.
		menu.performIdentifierAction(R.id.shuffle_mode_on, 0);
		Playlist before = audioService.getPlaylist();
		menu.performIdentifierAction(R.id.refresh, 0);
		runStartedServices();
		// Refresh must give the service a new Playlist object, and shuffle must carry over to it.
		assertNotSame(before, audioService.getPlaylist());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getShuffleMode());
	}

	@Test
	public void rowMenuOffersTrackInfoWithTheLiveStatusAndShare() throws Exception {
		openFromHome();

		ContextMenu menu = contextMenuOfRow(0);
		// Exactly two entries, track info first and share second. Indexes 0 and 1 below rely on
		// that order.
		assertEquals(2, menu.size());
		assertEquals(screen.getString(R.string.audio_context_menu_track_info), menu.getItem(0).getTitle().toString());
		assertEquals(screen.getString(R.string.audio_context_menu_share), menu.getItem(1).getTitle().toString());

		screen.onContextItemSelected(menu.getItem(1));
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(
				screen.getString(R.string.listening_to, "Radio " + stationId)));

		screen.onContextItemSelected(menu.getItem(0));
		// The lookup runs on a background thread, so the test polls for the dialog that holds the
		// Shoutcast view.
		Dialog info = waitForDialogWith(R.id.shoutcast_text);
		// Compares only the first line of the title text, split on the platform line separator.
		assertEquals("Radio " + stationId, ((TextView) info.findViewById(R.id.title_text)).getText().toString()
				.split(System.getProperty("line.separator"))[0]);
		String status = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
		assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
		// The status must begin with the online label and include the bitrate text formatted with
		// 128.
		assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 128)));
	}

	@Test
	public void trackInfoOfAFileShowsItsTags() throws Exception {
		openFromHome();
		AudioItem item = ((PlaylistAdapter) list().getAdapter()).getItem(0);
		// Turns the row into a file, so its info comes from tags. The metadata retriever shadow is
		// seeded for that same URI.
		item.type = AudioItem.Type.FILE;
		// The key must equal the item's URI with empty headers, or the shadow returns none of
		// these tags.
		DataSource source = DataSource.toDataSource(item.uri, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

		screen.onContextItemSelected(contextMenuOfRow(0).getItem(0));
		// Waits for the artist view, which the tag dialog holds.
		Dialog info = waitForDialogWith(R.id.artist_text);
		if (station.equals("Radio78606")) {
			// This screen adds the album to the title instead.
			assertEquals(item.title + " - Album", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
			return;
		}
		if (station.equals("Radio263192")) {
			// This screen shows only the file's title and description.
			assertEquals("", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
			return;
		}
		assertEquals("Artist", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
		assertEquals("Album", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
		assertEquals("1999", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
	}

	@Test
	public void keepsItsStateAcrossARotationAndUpReturnsHome() {
		openFromHome();
		list().findViewHolderForAdapterPosition(0).itemView.performClick();
		runStartedServices();

		// recreate() rebuilds the activity as a rotation would. The old reference is stale, so the
		// screen is read again.
		screenController.recreate();
		screen = screenController.get();
		runStartedServices();

		assertEquals("Radio " + stationId, rowTitle(0));
		assertEquals(AudioService.PlaybackState.Playing, audioService.getState());
		assertEquals(View.VISIBLE, button(R.id.pause).getVisibility());
		assertEquals("Radio " + stationId, text(R.id.track_title));

		Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
		// Up must start the home activity and finish this screen.
		navigationButton(toolbar).performClick();
		Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	// The way there
	// ============================================================================================

	private void openFromHome() {
		// setupActivity drives the home screen to resumed, so its list is filled.
		Activity000 home = Robolectric.setupActivity(Activity000.class);
		ListView stations = (ListView) home.findViewById(R.id.list);
		String title = home.getString(titleId());
		// Scans every row for the station's title. If it appears twice the last row wins, and -1
		// means it is not listed.
		int row = -1;
		for (int i = 0; i < stations.getAdapter().getCount(); i++) {
			if (title.equals(stations.getAdapter().getItem(i))) {
				row = i;
			}
		}
		assertTrue("the home screen lists " + title, row >= 0);
		// The click only records the started intent. It is read back and used to build the station
		// activity by hand.
		shadowOf(stations).performItemClick(row);
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(getClass().getPackage().getName() + "." + station, open.getComponent().getClassName());

		// setup() takes the screen through create, start, resume and visible.
		screenController = Robolectric.buildActivity(stationClass(), open).setup();
		screen = screenController.get();
		// Runs the services the screen started, so the list is filled before the caller looks.
		runStartedServices();
	}

	private void closeScreen() {
		screenController.pause().stop().destroy();
		// Cleared so tearDown does not destroy the screen a second time.
		screenController = null;
		runStartedServices();
	}

	/**
	 * Runs what the screen started, as the system would: the station's playlist manager (on this
	 * thread, against the stub server) and the audio service's commands, until nothing is left.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void runStartedServices() {
		// Idles first, so intents posted by pending main-thread work are already queued.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started;
		// Loops until the queue is empty, because handling one service can start another.
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			String name = started.getComponent().getClassName();
			// START intents for AudioService are dropped. Every other AudioService intent goes
			// straight to onStartCommand.
			if (name.equals(AudioService.class.getName()) && "com.mivorio.dev288282.app408032.audio.action.START".equals(started.getAction())) {
				// the screen's bind; the binding itself is set up in setUp
			} else if (name.equals(AudioService.class.getName())) {
				// Every command is passed with flags 0 and startId 1.
				audioService.onStartCommand(started, 0, 1);
			} else if (name.endsWith("_PlaylistManager")) {
				try {
					// Each manager intent gets a fresh IntentService instance, handled
					// synchronously on this thread and then destroyed.
					Robolectric.buildIntentService((Class) Class.forName(name), started).create().handleIntent().destroy();
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
			} else {
				// Any other class means the screen started a service these tests do not cover.
				fail("unexpected service " + name);
			}
			// Idles after each service, so results it posts to the main thread land before the
			// next intent.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	// Looking at the screen
	// ============================================================================================

	@SuppressWarnings("unchecked")
	private Class<? extends Activity> stationClass() {
		try {
			// Station activities live in this test's package under the station's name.
			return (Class<? extends Activity>) Class.forName(getClass().getPackage().getName() + "." + station);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private int titleId() {
		// Looks up <station>_activity_title by name. getIdentifier returns 0 when no such string
		// exists.
		return app.getResources().getIdentifier(station + "_activity_title", "string", app.getPackageName());
	}

	private RecyclerView list() {
		// Measuring and laying out at 480 by 800 makes the RecyclerView bind its holders. Without
		// it, findViewHolderForAdapterPosition finds none.
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list;
	}

	private String rowTitle(int row) {
		RecyclerView.ViewHolder holder = list().findViewHolderForAdapterPosition(row);
		// A null holder means the row does not exist or was not laid out.
		assertNotNull("row " + row + " is shown", holder);
		return ((TextView) holder.itemView.findViewById(R.id.row_title)).getText().toString();
	}

	/** The drawable of the row's state marker; 0 when the row shows none. */
	private int rowMarker(int row) {
		ImageView marker = (ImageView) list().findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.row_state);
		// A hidden marker, or one with no drawable, counts as no marker.
		if (marker.getVisibility() != View.VISIBLE || marker.getDrawable() == null) {
			return 0;
		}
		// The resource the drawable was created from, e.g. R.drawable.ic_row_playing.
		return shadowOf(marker.getDrawable()).getCreatedFromResId();
	}

	private ImageButton button(int id) {
		return (ImageButton) screen.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The context menu a long press on the row opens, as the framework builds it. */
	private ContextMenu contextMenuOfRow(int row) throws Exception {
		// Built by reflection because the framework's context menu builder is internal.
		ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
				.getConstructor(Context.class).newInstance(screen);
		// createContextMenu lets the row's own listener fill the menu.
		list().findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
		return menu;
	}

	/** Waits (the lookup runs on a background thread) for a shown dialog holding this view. */
	private Dialog waitForDialogWith(int viewId) throws InterruptedException {
		// A 10,000 ms wall-clock deadline, since the lookup thread runs in real time, not looper
		// time.
		long giveUp = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < giveUp) {
			// Each pass idles the main looper, so work the lookup posted back runs.
			shadowOf(Looper.getMainLooper()).idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			// The latest dialog must be showing and must contain the view. Otherwise polling goes
			// on.
			if (dialog != null && dialog.isShowing() && dialog.findViewById(viewId) != null) {
				return dialog;
			}
			// With 20 ms sleeps the loop makes at most about 500 passes before giving up.
			Thread.sleep(20);
		}
		throw new AssertionError("no dialog with the view appeared");
	}

	private static View navigationButton(Toolbar toolbar) {
		// Up is the ImageButton whose content description equals the toolbar's navigation
		// description. A toolbar with no such description never matches.
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			View child = toolbar.getChildAt(i);
			if (child instanceof ImageButton && toolbar.getNavigationContentDescription() != null
					&& toolbar.getNavigationContentDescription().equals(child.getContentDescription())) {
				return child;
			}
		}
		throw new AssertionError("the toolbar shows no Up button");
	}
}
