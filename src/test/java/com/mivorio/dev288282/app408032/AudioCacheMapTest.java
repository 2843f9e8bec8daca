/*
 * Robolectric tests of AudioCacheMap. Each test builds a new map with a null argument and a status
 * listener that records every reported change as "key STATE" in changes. The tests cover status
 * changes, item copies, path resolution, name creation and merging.
 */
package com.mivorio.dev288282.app408032;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The cache map's rules for entries, states, paths and merges. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

	/**
	 * The two URIs have the same last segment, a.mp3, so they compete for the same cache file
	 * name.
	 */
	private static final String A = "http://localhost:8000/files/a.mp3";
	private static final String B = "http://localhost:8000/other/a.mp3";

	/**
	 * Filled by the listener, one entry per reported status change, in order.
	 */
	private final List<String> changes = new ArrayList<String>();
	private AudioCacheMap map;

	@Before
	public void setUp() {
		// NetworkState is initialised with the test application before any map is built.
		NetworkState.init(RuntimeEnvironment.getApplication());
		map = new AudioCacheMap(null);
		map.statusListener = new CacheLoader.StatusCallback() {
			@Override
			public void onStatusChanged(String key, CacheItem.CacheState status) {
				changes.add(key + " " + status);
			}
		};
	}

	@Test
	public void setStatusTracksAUriAndReportsOnlyRealChanges() {
		assertFalse(map.isTracked(A));
		map.setStatus(A, CacheItem.CacheState.QUEUED);
		map.setStatus(A, CacheItem.CacheState.QUEUED);
		map.setStatus(A, CacheItem.CacheState.DOWNLOADED);
		// The repeated QUEUED is not reported, so only two changes are recorded.
		assertEquals(2, changes.size());
		assertEquals(A + " DOWNLOADED", changes.get(1));
		assertTrue(map.isTracked(A));
		// Tracked is not in the cache: only the downloaded flag puts it there.
		assertFalse(map.isInCache(A));
		map.setDownloaded(A, true);
		assertTrue(map.isInCache(A));

		// A saved position is kept for tracked URIs only.
		map.setProgress(B, 0);
		assertFalse(map.isTracked(B));
	}

	@Test
	public void itemsAreCopiesAndUntrackedOnesAreEmpty() {
		map.setStatus(A, CacheItem.CacheState.PLAYING);
		// Changing the returned item leaves the stored state unchanged, which shows that getItem
		// returns a copy.
		map.getItem(A).state = CacheItem.CacheState.NONE;
		assertEquals(CacheItem.CacheState.PLAYING, map.getStatus(A));

		// An untracked URI still yields an item, with NONE, not downloaded and an empty file name.
		CacheItem none = map.getItem(B);
		assertEquals(CacheItem.CacheState.NONE, none.state);
		assertFalse(none.downloaded);
		assertEquals("", none.fileName);
	}

	@Test
	public void cachedPathsResolveKeysNamesAndAbsolutePaths() {
		String dir = map.getDirectory();
		map.setStatus(A, CacheItem.CacheState.QUEUED);
		// A tracked entry with no path set resolves to "".
		assertEquals("", map.getCachedPath(A));
		map.setPath(A, "a.mp3");
		assertEquals(dir + "/a.mp3", map.getCachedPath(A));
		// A bare file name resolves against the cache directory just as its key does.
		assertEquals(dir + "/a.mp3", map.getCachedPath(map.getItem(A).fileName));
		// An absolute path is returned as it was set, not placed under the directory.
		map.setPath(B, "/sdcard/b.mp3");
		assertEquals("/sdcard/b.mp3", map.getCachedPath(B));
		assertEquals("", map.getCachedPath(null));
	}

	@Test
	public void createPathGivesANameNoFileAndNoOtherEntryHas() throws Exception {
		// The directory must exist for createNewFile to succeed below.
		new File(map.getDirectory()).mkdirs();
		assertEquals("a.mp3", map.createPath(A));
		map.setPath(A, "a.mp3");
		// Its own name while its file is absent; another URI with the same name gets a new one.
		assertEquals("a.mp3", map.createPath(A));
		// B would get a.mp3, but A already owns that name, so B gets the suffix "-1".
		assertEquals("a-1.mp3", map.createPath(B));
		assertTrue(new File(map.getCachedPath(A)).createNewFile());
		// Once A's file exists on disk, even A is given the next free name.
		assertEquals("a-1.mp3", map.createPath(A));
	}

	@Test
	public void mergeKeepsOwnEntriesAndTheOtherMapWins() {
		map.setStatus(A, CacheItem.CacheState.QUEUED);
		map.setStatus(B, CacheItem.CacheState.STOPPED);
		AudioCacheMap other = new AudioCacheMap(null);
		other.setStatus(A, CacheItem.CacheState.DOWNLOADED);
		other.setDownloaded(A, true);
		// A exists in both maps and takes the other map's state; B exists only here and is kept.
		map.mergeFrom(other);
		assertEquals(CacheItem.CacheState.DOWNLOADED, map.getStatus(A));
		assertTrue(map.isInCache(A));
		assertEquals(CacheItem.CacheState.STOPPED, map.getStatus(B));
		// The merged entry is a copy.
		other.setDownloaded(A, false);
		// Changing the other map afterwards does not affect this one.
		assertTrue(map.isInCache(A));
	}
}
