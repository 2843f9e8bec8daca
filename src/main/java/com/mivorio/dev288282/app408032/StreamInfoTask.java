/*
 * On a background thread, runs a MediaMetadataRetriever on the first URL it is executed with,
 * builds a TrackInfo from the tags and hands the result, or null, to the callback on the UI
 * thread. AsyncTask's own cancel and status methods satisfy TrackInfoTask.
 */
package com.mivorio.dev288282.app408032;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file; executed with its URL. Delivers the tags on the UI
 * thread, null when the file could not be read.
 */
final class StreamInfoTask extends AsyncTask<String, Void, TrackInfo> implements TrackInfoTask {

	private final TrackInfoCallback callback;

	StreamInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();

		try {
			// An empty header map is passed, so the request sends no extra headers.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			// The tags are read before the finally block releases the retriever.
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				// release runs on every path, including failures, so the retriever is always
				// freed.
				retriever.release();
			} catch (IOException e) {
				// Nothing is left to read from it.
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		// AsyncTask does not call this after a cancel, so a cancelled lookup never reaches the
		// callback.
		callback.onTrackInfo(trackInfo);
	}
}
