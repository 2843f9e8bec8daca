/*
 * Checks the path to setting a track as a system sound at two levels: the Radio136566 screen's
 * private setRingtone step, and SetRingtoneService run directly with intents. setUp registers a
 * local receiver that records each RINGTONE_SET or ERROR action into results, in arrival order.
 * The screen test saves a one-stream playlist first so the screen loads it from file. It then
 * calls setRingtone by reflection and expects a toast and no started service. The service test
 * sends a stream, then a file, and reads the outcome from RingtoneManager and the content
 * resolver.
 */
package com.mivorio.dev288282.app408032;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** Setting a track as a system sound: live streams are refused, a file is copied and set. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

	/**
	 * Every extra key and result action in this file is this prefix plus a suffix, for example
	 * PREFIX + "ERROR".
	 */
	private static final String PREFIX = "com.mivorio.dev288282.app408032.SetRingtoneService.";
	/**
	 * No server runs in this file, so this URI only serves as the stream item's address.
	 */
	private static final String STREAM = "http://localhost:8000/radio136566";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Actions received in order: get(0) is the first setSound outcome and get(1) the second.
	 */
	private final List<String> results = new ArrayList<String>();
	private ActivityController<Radio136566> screenController;
	private ServiceController<AudioService> playerController;

	@Before
	public void setUp() {
		// External storage is reported as mounted for every test in this file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		// Adding CATEGORY_DEFAULT lets broadcasts carrying that category still match, because
		// every category of an intent must be present in the filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent.getAction());
			}
		}, filter);
	}

	@After
	public void tearDown() {
		// The screen's receivers live in the process-wide LocalBroadcastManager and the manager
		// hands playlists over in a static field: the next test starts without either.
		if (screenController != null) {
			screenController.pause().stop().destroy();
			playerController.destroy();
		}
		Radio136566_PlaylistManager.setLoadedPlaylist(null);
	}

	@Test
	public void theScreenRefusesALiveStream() throws Exception {
		// The station's saved list holds one stream, so the screen loads it without the network.
		Playlist stations = new Playlist.PlaylistExpander(Radio136566.class.getName(), "Radio136566/radio_playlist_408032_288282_136566")
				.expand(new String[] { STREAM }, new String[] { "Radio 136566" }, new String[] { "" }, new String[] { "stream" })
				.build();
		// Saved under <station>_playlist.json, the name the screen loads from.
		new Playlist.PlaylistLoader(stations).save(app, "Radio136566_playlist.json");

		playerController = Robolectric.buildService(AudioService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				playerController.get().onBind(new Intent()));
		screenController = Robolectric.buildActivity(Radio136566.class).setup();
		Radio136566 screen = screenController.get();
		Intent started;
		// Runs each manager request and idles until no started service remains. Other services are
		// dropped without running.
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			if (started.getComponent().getClassName().equals(Radio136566_PlaylistManager.class.getName())) {
				Robolectric.buildIntentService(Radio136566_PlaylistManager.class, started).create().handleIntent();
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

		// The ringtone items are disabled in the menu; this is the step they lead to.
		Method setRingtone = Radio136566.class.getDeclaredMethod("setRingtone", int.class, int.class);
		// setRingtone(row, type) is private, so it is called by reflection with row 0 and
		// TYPE_RINGTONE.
		setRingtone.setAccessible(true);
		setRingtone.invoke(screen, 0, RingtoneManager.TYPE_RINGTONE);

		// The toast fills unable_to_set_live_stream with the ringtone string as the sound kind.
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)),
				ShadowToast.getTextOfLatestToast());
		// An empty queue shows the refusal happened before SetRingtoneService was started.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void theServiceRefusesAStreamAndSetsAFile() throws Exception {
		// A stream item sent for the alarm should produce an ERROR broadcast and leave the default
		// alarm URI unset.
		setSound(new AudioItem(STREAM, "Radio 136566", "", AudioItem.Type.STREAM), RingtoneManager.TYPE_ALARM);
		assertEquals(PREFIX + "ERROR", results.get(0));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

		// Five known bytes let the copy be compared byte for byte later.
		byte[] sound = { 1, 2, 3, 4, 5 };
		File source = new File(app.getCacheDir(), "chime.mp3");
		FileOutputStream out = new FileOutputStream(source);
		out.write(sound);
		out.close();

		setSound(new AudioItem(source.getAbsolutePath(), "Chime", "", AudioItem.Type.FILE), RingtoneManager.TYPE_NOTIFICATION);
		assertEquals(PREFIX + "RINGTONE_SET", results.get(1));
		Uri set = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
		assertNotNull(set);
		// The set URI, opened through the content resolver, must yield exactly the five bytes
		// written.
		assertArrayEquals(sound, readAll(app.getContentResolver().openInputStream(set)));
	}

	/**
	 * Reads to the end in 256-byte chunks, where read returns -1 at the end, so an empty stream
	 * gives an empty array. The stream is closed only when reading completes without throwing.
	 */
	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[256];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	/**
	 * Builds the service intent with the item, a null folder and the sound type, and runs it on
	 * this thread. The idle afterwards lets LocalBroadcastManager deliver the result broadcast
	 * before the caller reads results.
	 */
	private void setSound(AudioItem item, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(PREFIX + "AUDIO_ITEM", item);
		intent.putExtra(PREFIX + "AUDIO_FOLDER", (String) null);
		intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
