package com.mivorio.dev288282.app408032;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamInfoTaskTest {

	@Test
	public void parsesTheSevenFieldsAndKeepsCommasInTheSongTitle() {
		StreamInfo info = StreamInfo.parse("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
				+ "3,1,7,32,5,128,Artist, The - Song, Part 2</body></html>\n");

		assertEquals(3, info.currentListeners);
		assertEquals(1, info.status);
		assertEquals(7, info.peakListeners);
		assertEquals(32, info.maxListeners);
		assertEquals(5, info.uniqueListeners);
		assertEquals(128, info.bitrate);
		assertEquals("Artist, The - Song, Part 2", info.getSongTitle());
	}

	@Test
	public void aBadNumberCountsAsZero() {
		StreamInfo info = StreamInfo.parse("<body>x,1,,32,5,128k,</body>");

		assertEquals(0, info.currentListeners);
		assertEquals(1, info.status);
		assertEquals(0, info.peakListeners);
		assertEquals(0, info.bitrate);
		assertEquals("", info.getSongTitle());
	}

	@Test
	public void aPageWithFewerThanSevenFieldsIsEmpty() {
		assertSame(StreamInfo.empty(), StreamInfo.parse("<body>3,1,7,32,5,128</body>"));
		assertSame(StreamInfo.empty(), StreamInfo.parse("<html><body>Not found</body></html>"));
		assertSame(StreamInfo.empty(), StreamInfo.parse(""));
	}

	@Test
	public void theStatusPageIsOnTheStreamsSchemeHostAndPort() throws Exception {
		assertEquals("http://localhost:8000/7.html", StreamInfoTask2.statusPageUrl("http://localhost:8000/radio5?type=.mp3"));
		assertEquals("https://example.invalid/7.html", StreamInfoTask2.statusPageUrl("https://example.invalid/live/stream"));
	}
}
