/*
 * Fetches a stream server's /7.html page on a background thread and parses it with
 * StreamInfo.parse. The outcome is recorded in url and errorCode, which onPostExecute reads on the
 * UI thread. AsyncTask guarantees that onPostExecute sees the values written in doInBackground.
 * The listener gets onError only when the lookup failed, and onLoaded in every case that is not
 * cancelled.
 */
package com.mivorio.dev288282.app408032;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's Shoutcast server for its status: executed with the stream URL, it reads
 * {@code /7.html} on the stream's scheme, host and port. On the UI thread it reports a failure
 * first ({@link LoadListener#onError}: -1 the page could not be read, -3 it is no status page;
 * the string is the requested URL) and then always delivers exactly one result, {@link
 * StreamInfo#empty()} after a failure, so the caller's progress dialog closes.
 */
final class StreamInfoTask2 extends AsyncTask<String, Void, StreamInfo> implements TrackInfoTask {

	/** The page could not be fetched. */
	private static final int ERROR_IO = -1;
	/** The page was fetched but is not a status page. */
	private static final int ERROR_UNPARSABLE = -3;

	/**
	 * Used for both the connect timeout and the read timeout.
	 */
	private static final int TIMEOUT_MS = 10000;

	interface LoadListener {

		void onLoaded(StreamInfo info);

		/** Called before {@link #onLoaded} when the lookup failed; {@code url} is the stream URL. */
		default void onError(String url, int code) {
		}
	}

	private final LoadListener listener;
	private String url;
	/**
	 * Zero means success; only doInBackground sets it, and at most once.
	 */
	private int errorCode;

	StreamInfoTask2(LoadListener listener) {
		this.listener = listener;
	}

	/** {@code scheme://host[:port]/7.html} of a stream URL; its path and query are dropped. */
	static String statusPageUrl(String streamUrl) throws IOException {
		URL stream = new URL(streamUrl);
		return new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").toString();
	}

	@Override
	protected StreamInfo doInBackground(String... urls) {
		url = urls[0];

		String html;

		try {
			// A malformed URL raises MalformedURLException, which is an IOException, so it is
			// reported as ERROR_IO.
			html = fetch(statusPageUrl(url));
		} catch (IOException | IllegalArgumentException e) {
			errorCode = ERROR_IO;
			return StreamInfo.empty();
		}

		StreamInfo info = StreamInfo.parse(html);

		// The identity test relies on parse returning the shared empty instance for a page it
		// can't read.
		if (info == StreamInfo.empty()) {
			errorCode = ERROR_UNPARSABLE;
		}

		return info;
	}

	@Override
	protected void onPostExecute(StreamInfo info) {
		if (errorCode != 0) {
			listener.onError(url, errorCode);
		}

		// Called even after an error, with the empty instance, so the caller can close its
		// progress dialog.
		listener.onLoaded(info);
	}

	private static String fetch(String pageUrl) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(pageUrl).openConnection();

		try {
			// Shoutcast v1 serves 7.html to browsers only.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);

			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + pageUrl);
			}

			InputStream in = connection.getInputStream();

			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int count;

				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}

				// The page is decoded as UTF-8 whatever charset the server declares.
				return out.toString("UTF-8");
			} finally {
				in.close();
			}
		} finally {
			// The connection is released on every path, including a status other than 200.
			connection.disconnect();
		}
	}
}
