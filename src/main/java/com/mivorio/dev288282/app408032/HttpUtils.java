/*
 * Wraps HttpURLConnection for downloads. openConnection sets timeouts, redirects and headers and
 * fails at once on a non-2xx status. hasUnacceptableContentType compares the response's bare media
 * type with a list. downloadToFile streams the body to disk while reporting progress to a
 * DownloadListener. Callers open a connection, may check its type, then hand it to downloadToFile,
 * which always disconnects it.
 */
package com.mivorio.dev288282.app408032;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Map;

/**
 * HTTP helpers for FileDownloader: open a request, vet its content type, and copy its body to a
 * file with progress reports.
 */
public class HttpUtils {

	/** Follows a download; FileDownloader's ProgressListener implements it. */
	interface DownloadListener {
		/** How many bytes to copy between two onProgress calls. */
		int getChunkSize();

		/** bytes copied so far; returns true to stop the download. */
		boolean onProgress(long currentBytes);

		/** The body's length, or 0 when the server does not say. */
		void setTotalBytes(long totalBytes);
	}

	private HttpUtils() {
	}

	/**
	 * Opens a GET request with the given Accept header (none if null) and extra headers (may be
	 * null) and waits for its response. A status other than 2xx is a FileNotFoundException.
	 */
	static HttpURLConnection openConnection(String url, String acceptHeader, Map<String, String> headers,
			int connectTimeoutMs, int readTimeoutMs) throws IOException {
		URLConnection urlConnection = new URL(url).openConnection();
		// A URL with a scheme other than http or https yields some other URLConnection subclass,
		// which is rejected here.
		if (!(urlConnection instanceof HttpURLConnection)) {
			throw new IOException("Not an HTTP URL: " + url);
		}
		HttpURLConnection connection = (HttpURLConnection) urlConnection;
		connection.setConnectTimeout(connectTimeoutMs);
		connection.setReadTimeout(readTimeoutMs);
		connection.setInstanceFollowRedirects(true);
		if (acceptHeader != null) {
			connection.setRequestProperty("Accept", acceptHeader);
		}
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
		}
		// getResponseCode sends the request and blocks until the status line arrives, so both
		// timeouts apply from here.
		int code = connection.getResponseCode();
		// A 3xx that the connection did not follow also falls in this range and fails.
		if (code < 200 || code > 299) {
			connection.disconnect();
			throw new FileNotFoundException("HTTP " + code + " for " + url);
		}
		return connection;
	}

	/** The response's Content-Type (parameters left off) is one of mimeTypes, ignoring case. */
	static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
		String contentType = connection.getContentType();
		// A response without a Content-Type never matches.
		if (contentType == null) {
			return false;
		}
		// Example: "text/html; charset=UTF-8" is cut to "text/html" before comparing.
		int semicolon = contentType.indexOf(';');
		if (semicolon >= 0) {
			contentType = contentType.substring(0, semicolon);
		}
		contentType = contentType.trim();
		for (String mimeType : mimeTypes) {
			if (contentType.equalsIgnoreCase(mimeType)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies the response body to file, calling listener.onProgress every chunk and at the end.
	 * When the listener stops it, or the copy fails, the partial file is deleted, so no file is
	 * left that would pass for a finished download.
	 */
	static void downloadToFile(HttpURLConnection connection, File file, DownloadListener listener) throws IOException {
		boolean complete = false;
		try {
			// getContentLength returns -1 when the length is unknown, which Math.max turns into 0
			// for the listener.
			listener.setTotalBytes(Math.max(0, connection.getContentLength()));
			// A chunk size of zero or less is raised to 1, so every read that adds bytes leads to
			// a report.
			long chunk = Math.max(1, listener.getChunkSize());
			InputStream in = connection.getInputStream();
			try {
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[8192];
					long bytes = 0;
					// nextReport is the byte count at which the next report is due; reported is
					// the last count already sent, with -1 meaning none yet.
					long nextReport = chunk;
					long reported = -1;
					int n;
					while ((n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
						bytes += n;
						// Example: with chunk 1000 and 8192-byte reads, the first report comes at
						// 8192 and the next at 16384; one read may pass several chunks but reports
						// only once.
						if (bytes >= nextReport) {
							if (listener.onProgress(bytes)) {
								// Returning here leaves complete false, so the finally blocks
								// close both streams, disconnect and delete the partial file.
								return;
							}
							reported = bytes;
							nextReport = bytes + chunk;
						}
					}
					// A final report is sent only when the last count was not already reported; if
					// the listener asks to stop even then, the file is still deleted.
					complete = bytes == reported || !listener.onProgress(bytes);
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		} finally {
			// Runs on every path, including exceptions from getInputStream or write, so the
			// connection is always released.
			connection.disconnect();
			if (!complete) {
				file.delete();
			}
		}
	}
}
