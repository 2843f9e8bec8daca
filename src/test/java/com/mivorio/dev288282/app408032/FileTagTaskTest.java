/*
 * Checks that StreamInfoTask reads a remote file's tags through MediaMetadataRetriever and hands a
 * TrackInfo, or null on failure, to its callback. Robolectric's shadow retriever returns canned
 * metadata or throws for each registered data source. The AsyncTask executor is replaced so the
 * background step runs inline, and idling the main looper then delivers the result.
 */
package com.mivorio.dev288282.app408032;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class FileTagTaskTest {

	private final List<TrackInfo> delivered = new ArrayList<>();

	@After
	public void resetTasks() {
		// Restores the default AsyncTask executor so the inline one set in run does not carry over
		// into other tests.
		ShadowPausedAsyncTask.reset();
	}

	private void run(String url) {
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable command) {
				// doInBackground runs on the calling thread, during execute, before execute
				// returns.
				command.run();
			}
		});
		new StreamInfoTask(new TrackInfoCallback() {
			@Override
			public void onTrackInfo(TrackInfo trackInfo) {
				delivered.add(trackInfo);
			}
		}).execute(url);
		// onPostExecute is posted to the main looper, so without this idle nothing would reach
		// delivered.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void readsTitleArtistAlbumAndYearOfARemoteFileOrDeliversNullWhenItCannotBeRead() {
		String tagged = "http://localhost:8000/files/tagged.mp3";
		// The shadow looks metadata up by data source, so the URL and the empty header map must
		// equal what the task passes to setDataSource.
		DataSource source = DataSource.toDataSource(tagged, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		String broken = "http://localhost:8000/files/broken.mp3";
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken, new HashMap<String, String>()),
				new IllegalArgumentException("setDataSource failed"));

		run(tagged);
		run(broken);

		assertEquals(2, delivered.size());
		TrackInfo info = delivered.get(0);
		assertEquals("Song", info.title);
		assertEquals("Artist", info.artist);
		assertEquals("Album", info.album);
		// No year was registered, and the task reports an empty string rather than null.
		assertEquals("", info.year);
		// The exception thrown for the broken URL is reported to the callback as a null TrackInfo.
		assertNull(delivered.get(1));
	}
}
