/*
 * Covers Playlist on its own: index movement under repeat and shuffle modes, which addresses need
 * expansion, how matches compares playlists, and saving and reloading through PlaylistLoader. The
 * expander builds lists from plain arrays or resource arrays without any fetch.
 */
package com.mivorio.dev288282.app408032;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Three asset tracks with null descriptions; build leaves the current index at -1.
	 */
	private static Playlist threeTracks() {
		Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander("id", "name");
		exp.expand(new String[] { "a", "b", "c" }, new String[] { "A", "B", "C" }, null,
				new String[] { "asset", "asset", "asset" });
		return exp.build();
	}

	@Test
	public void advanceAndPreviousFollowTheRepeatMode() {
		Playlist p = threeTracks();
		assertEquals(-1, p.getCurrentIndex());
		// From -1, a manual advance goes to the first track, index 0.
		assertTrue(p.advance(Playlist.AdvanceMode.MANUAL));
		assertEquals(0, p.getCurrentIndex());
		p.setCurrentIndex(2);
		// OFF: no wrap either way
		assertFalse(p.advance(Playlist.AdvanceMode.MANUAL));
		assertEquals(2, p.getCurrentIndex());
		p.setCurrentIndex(0);
		assertFalse(p.previous());
		assertEquals(0, p.getCurrentIndex());
		// ALL_TRACKS wraps both ways
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// With ALL_TRACKS, previous from 0 wraps to the last index, 2.
		assertTrue(p.previous());
		assertEquals(2, p.getCurrentIndex());
		// And advancing from 2 wraps back to 0.
		assertTrue(p.advance(Playlist.AdvanceMode.MANUAL));
		assertEquals(0, p.getCurrentIndex());
		// ONE_TRACK repeats when the track ends, moves when the user asks
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK: an automatic advance stays on index 0 but still returns true.
		assertTrue(p.advance(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(0, p.getCurrentIndex());
		// A manual advance ignores ONE_TRACK and moves on to index 1, whose item is "b".
		assertTrue(p.advance(Playlist.AdvanceMode.MANUAL));
		assertEquals(1, p.getCurrentIndex());
		assertTrue(p.isCurrentIndex(1));
		assertEquals("b", p.getCurrentItem().uri);
	}

	@Test
	public void shufflePlaysEveryTrackOnceAndPreviousRetracesIt() {
		Playlist p = threeTracks();
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		int[] played = new int[3];
		Set<Integer> seen = new HashSet<Integer>();
		for (int i = 0; i < 3; i++) {
			// Each automatic advance in shuffle picks an index not yet played, so three calls
			// cover all three tracks.
			assertTrue(p.advance(Playlist.AdvanceMode.AUTOMATIC));
			played[i] = p.getCurrentIndex();
			seen.add(played[i]);
		}
		assertEquals(3, seen.size());
		// With repeat OFF, nothing is left to play after the third track.
		assertFalse(p.advance(Playlist.AdvanceMode.AUTOMATIC));
		assertTrue(p.previous());
		// previous returns to the track played before the last one, which is not necessarily
		// current index minus one.
		assertEquals(played[1], p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.setCurrentIndex(played[2]);
		// With ALL_TRACKS a new shuffle round starts; its order is random, so only the index's
		// validity is checked.
		assertTrue(p.advance(Playlist.AdvanceMode.AUTOMATIC));
		assertTrue(p.isValidIndex(p.getCurrentIndex()));
	}

	@Test
	public void remotePlaylistsAreExpandableStreamsAreNot() {
		// Station 136566's resource arrays contain at least one entry that needs expansion.
		assertTrue(Playlist.isExpandable(context, R.array.Radio136566_track_types, R.array.Radio136566_track_files));
		// Type "playlist" needs expansion whatever the address.
		assertTrue(Playlist.needsExpansion("playlist", "http://localhost/x"));
		// Otherwise a .pls or .m3u ending decides, matched case-insensitively and ignoring the
		// query string; .m3u8 does not count.
		assertTrue(Playlist.needsExpansion("stream", "http://localhost/list.PLS"));
		assertTrue(Playlist.needsExpansion(null, "http://localhost/list.m3u?x=1"));
		assertFalse(Playlist.needsExpansion("stream", "http://localhost/radio1"));
		assertFalse(Playlist.needsExpansion("stream", "http://localhost/list.m3u8"));
	}

	@Test
	public void sameIdMeansSamePlaylistSameInstanceMeansMatchesObject() {
		Playlist a = threeTracks();
		Playlist b = threeTracks();
		// matches(Playlist) compares ids, so two separately built lists with the same id match.
		assertTrue(a.matches(b));
		// matches(Object) is true only for the same instance.
		assertFalse(a.matches((Object) b));
		assertTrue(a.matches((Object) a));
		assertFalse(a.matches((Playlist) null));
		b.id = "other";
		assertFalse(a.matches(b));
	}

	@Test
	public void aSavedPlaylistLoadsFreshWithItsSaveTime() throws Exception {
		Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(context);
		exp.ownerClassName = "com.mivorio.dev288282.app408032.Radio136566";
		exp.path = "Radio136566/radio_playlist_408032_288282_136566";
		exp.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// withResources reads the four resource arrays into the playlist without fetching
		// anything, as the .pls address checked below shows.
		Playlist saved = exp.withResources(context, R.array.Radio136566_track_files, R.array.Radio136566_track_titles,
				R.array.Radio136566_track_descriptions, R.array.Radio136566_track_types).build();
		long before = System.currentTimeMillis();
		new Playlist.PlaylistLoader(saved).save(context, "Radio136566_playlist.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "Radio136566_playlist.json");
		assertFalse(loader.hasFailed());
		// The loader's timestamp is the save time, so it lies between before and now.
		assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
		Playlist loaded = loader.readPlaylist(context);
		assertTrue(loaded.matches(saved));
		assertEquals(saved.name, loaded.name);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(1, loaded.size());
		assertEquals("http://localhost:8000/radio136566.pls", loaded.getItem(0).uri);
		assertEquals("Radio 136566", loaded.getItem(0).title);
		// The reloaded entry is still the unexpanded .pls entry, with type PLAYLIST.
		assertEquals(AudioItem.Type.PLAYLIST, loaded.getItem(0).type);

		Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
		// A loader already marked CANCELLED stays cancelled through load, and readPlaylist then
		// returns null.
		cancelled.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		cancelled.load(context, "Radio136566_playlist.json");
		assertTrue(cancelled.isCancelled());
		assertNull(cancelled.readPlaylist(context));
	}

	@Test
	public void aMissingFileIsNotFound() throws Exception {
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		try {
			// This test never saves that file, so load throws FileNotFoundException and marks the
			// loader as failed.
			loader.load(context, "Radio78587_playlist.json");
			throw new AssertionError("loaded a missing file");
		} catch (FileNotFoundException expected) {
			assertTrue(loader.hasFailed());
		}
	}
}
