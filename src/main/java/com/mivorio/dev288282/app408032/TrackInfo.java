/*
 * Reads four tags from an open MediaMetadataRetriever into strings that are never null.
 */
package com.mivorio.dev288282.app408032;

import android.media.MediaMetadataRetriever;

/** The tags of an audio file: title, artist, album and year, "" where the file has none. */
final class TrackInfo {

	final String title;
	final String artist;
	final String album;
	final String year;

	/**
	 * The retriever must still be open here; StreamInfoTask releases it only after this
	 * constructor returns.
	 */
	TrackInfo(MediaMetadataRetriever retriever) {
		title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
		artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		// extractMetadata returns null for a missing tag, which becomes "".
		String value = retriever.extractMetadata(key);
		return value != null ? value : "";
	}
}
