package com.mivorio.dev288282.app408032;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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

	private static final String PREFIX = "com.mivorio.dev288282.app408032.SetRingtoneService.";
	private static final String STREAM = "http://localhost:8000/radio136566";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> results = new ArrayList<String>();

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent.getAction());
			}
		}, filter);
	}

	@Test
	public void theServiceRefusesAStreamAndSetsAFile() throws Exception {
		setSound(new AudioItem(STREAM, "Radio 136566", "", AudioItem.Type.STREAM), RingtoneManager.TYPE_ALARM);
		assertEquals(PREFIX + "ERROR", results.get(0));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

		byte[] sound = { 1, 2, 3, 4, 5 };
		File source = new File(app.getCacheDir(), "chime.mp3");
		FileOutputStream out = new FileOutputStream(source);
		out.write(sound);
		out.close();

		setSound(new AudioItem(source.getAbsolutePath(), "Chime", "", AudioItem.Type.FILE), RingtoneManager.TYPE_NOTIFICATION);
		assertEquals(PREFIX + "RINGTONE_SET", results.get(1));
		Uri set = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
		assertNotNull(set);
		assertArrayEquals(sound, readAll(app.getContentResolver().openInputStream(set)));
	}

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

	private void setSound(AudioItem item, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(PREFIX + "AUDIO_ITEM", item);
		intent.putExtra(PREFIX + "AUDIO_FOLDER", (String) null);
		intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
