/*
 * Tests PlaylistExpander.expand, which takes parallel arrays of addresses, titles, descriptions
 * and types, fetches remote playlists from a local StreamServer and collects their entries; build
 * then returns the Playlist, or null when a fetch failed or the expansion was cancelled. Each test
 * starts and stops its own server.
 */
package com.mivorio.dev288282.app408032;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.nio.charset.StandardCharsets;

import stubs.StreamServer;

/** Expansion of remote playlists served by the Shoutcast stand-in. */
public class PlaylistExpanderTest {

	private StreamServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port; server.url builds addresses with whichever
		// port was chosen.
		server = new StreamServer(0).start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private static Playlist.PlaylistExpander expander() {
		return new Playlist.PlaylistExpander("Radio136566", "Radio136566/radio_playlist_408032_288282_136566");
	}

	@Test
	public void aPlsBecomesItsStreamsAndAStreamPassesThrough() {
		Playlist p = expander().expand(
				new String[] { server.url("/radio136566.pls"), "http://localhost:1/live" },
				new String[] { "Station", "Live" }, new String[] { "desc", "" },
				new String[] { "playlist", "stream" }).build();
		assertEquals("Radio136566", p.id);
		assertEquals(2, p.size());
		AudioItem stream = p.getItem(0);
		// The .pls entry is replaced by the stream it lists; the title comes from the .pls file
		// ("Radio 136566", not the given "Station"), while the given description is kept.
		assertEquals(server.url("/radio136566"), stream.uri);
		assertEquals("Radio 136566", stream.title);
		assertEquals("desc", stream.description);
		assertTrue(stream.type.isLiveStream());
		// An entry of type "stream" with no playlist extension is kept with its own address and
		// title.
		assertEquals("http://localhost:1/live", p.getItem(1).uri);
		assertEquals("Live", p.getItem(1).title);
	}

	@Test
	public void anM3uBecomesOneStreamPerAddressLine() {
		// Expected result: the #EXTINF line titles the next address "First", the blank line is
		// skipped, and the relative "radio78588" resolves against /lists/ and falls back to the
		// given title "Two".
		String m3u = "#EXTM3U\n#EXTINF:-1,First\n" + server.url("/radio78587") + "\n\nradio78588\n";
		server.serve("/lists/two.m3u", m3u.getBytes(StandardCharsets.UTF_8));
		Playlist p = expander().expand(new String[] { server.url("/lists/two.m3u") }, new String[] { "Two" },
				new String[] { "" }, new String[] { "stream" }).build();
		assertEquals(2, p.size());
		assertEquals("First", p.getItem(0).title);
		assertEquals(server.url("/lists/radio78588"), p.getItem(1).uri);
		assertEquals("Two", p.getItem(1).title);
		assertEquals(AudioItem.Type.STREAM, p.getItem(1).type);
	}

	@Test
	public void aMissingPlaylistFailsTheExpansion() {
		// /radio1.pls is not served, and a single failed fetch makes build return null for the
		// whole expansion.
		assertNull(expander().expand(new String[] { server.url("/radio1.pls") }, new String[] { "x" },
				new String[] { "" }, new String[] { "playlist" }).build());
	}

	@Test
	public void cancelStopsADownloadInProgress() throws Exception {
		// The stream is paced at its bitrate, so reading it as a playlist would take many seconds.
		final Playlist.PlaylistExpander exp = expander();
		// Cancels from a second thread 300 ms into the download, while expand is still blocked
		// reading on the test thread.
		Thread canceller = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					return;
				}
				exp.cancel();
			}
		});
		long start = System.currentTimeMillis();
		canceller.start();
		exp.expand(new String[] { server.url("/radio136566") }, new String[] { "x" }, new String[] { "" },
				new String[] { "playlist" });
		// Finishing well under five seconds shows that cancel interrupts the read instead of
		// waiting for the slow stream to end.
		assertTrue(System.currentTimeMillis() - start < 5000);
		assertTrue(exp.isCancelled());
		assertNull(exp.build());
	}
}
