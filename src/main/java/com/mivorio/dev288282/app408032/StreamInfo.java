/*
 * Holds one reading of a Shoutcast status line as immutable counters and a song title. parse
 * builds an instance from the page text and returns the shared EMPTY instance for null or short
 * pages. StreamInfoTask2 compares the result with empty() by identity to detect a page it could
 * not read.
 */
package com.mivorio.dev288282.app408032;

/**
 * The status of a live stream as a Shoutcast v1 server reports it on its {@code /7.html} page:
 * one line {@code current,status,peak,max,unique,bitrate,songtitle}. {@link #empty()} is the one
 * "nothing known" instance; callers compare it by identity.
 */
final class StreamInfo {

	/**
	 * Identity matters: a real page of "0,0,0,0,0,0," parses into a new instance that is not
	 * EMPTY, even though it holds the same values.
	 */
	private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	final int status;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String songTitle;

	private StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	static StreamInfo empty() {
		return EMPTY;
	}

	/** The current song title, never null ("" when the server names none). */
	String getSongTitle() {
		return songTitle;
	}

	/**
	 * Reads a {@code /7.html} page. The tags are dropped and the text split into at most seven
	 * fields, so a song title keeps its commas. A number that does not parse counts as 0. A page
	 * with fewer than seven fields is not a status page: the result is {@link #empty()}.
	 */
	static StreamInfo parse(String html) {
		if (html == null) {
			return EMPTY;
		}

		// "<body>3,1,10,32,5,128,Artist - Song, Part 2</body>" loses its tags and splits into six
		// numbers and the title "Artist - Song, Part 2"; the trim affects only the ends of the
		// whole text.
		String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);

		if (fields.length < 7) {
			return EMPTY;
		}

		return new StreamInfo(toInt(fields[0]), toInt(fields[1]), toInt(fields[2]), toInt(fields[3]),
				toInt(fields[4]), toInt(fields[5]), fields[6]);
	}

	/**
	 * " 128" gives 128, while "" or "n/a" gives 0.
	 */
	private static int toInt(String field) {
		try {
			return Integer.parseInt(field.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
