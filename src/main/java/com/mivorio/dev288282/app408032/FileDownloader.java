/*
 * Downloads one URL to a file per queued request on the IntentService worker thread, reporting
 * each stage through local broadcasts. onHandleIntent reads the request extras, downloadFile
 * resolves the target, holds a wifi lock and streams the data through HttpUtils, and
 * ProgressListener sends progress while the transfer runs. A DOWNLOADED, ERROR or CANCELLED
 * broadcast then closes the request; each broadcast copies the request's extras. Cancellation
 * arrives through onStartCommand or onDestroy on the main thread and works only through the shared
 * cancelled flags and the current-request fields, which the worker reads.
 */
package com.mivorio.dev288282.app408032;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	/**
	 * Identify the request in progress so onStartCommand can decide whether a CANCEL matches it;
	 * volatile because the worker writes them and the main thread reads them.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	/**
	 * Replaced for every download and published here so a cancel from the main thread can reach
	 * the running transfer.
	 */
	ProgressListener progressListener;
	private volatile boolean cancelled;
	android.support.v4.content.LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}
	
	/**
	 * Returns the target file after a download, or the existing file when overwrite is false.
	 * Returns null for a null URL or path, or after an IOException has already been broadcast as
	 * ERROR. An unguessable file name throws IllegalArgumentException past the catch.
	 */
	private File downloadFile(
		String strURL,
		String strPath,
		String acceptHeader,
		Collection<String> unacceptableMimeTypes,
		boolean overwrite,
		Intent requestIntent) {
		
		if (strURL == null || strPath == null) {
			return null;
		}
		
		File file = new File(strPath);
		
		if (file.isDirectory()) {
			String fileName = URLUtil.guessFileName(strURL, null, null);
			if (fileName == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			file = new File(file, fileName);
		}
		
		// No DOWNLOADING broadcast is sent here, but onHandleIntent still reports the existing
		// file as DOWNLOADED.
		if (!overwrite && file.exists()) {
			return file;
		}
		
		WifiManager.WifiLock wifiLock = null;
		try {
			// Get a wifi lock so that the wifi won't go to sleep during the download
			WifiManager wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
			if (wifiLock != null) {
				// Not reference counted, so the single release in finally frees the lock. A failed
				// acquire is only logged and the download goes ahead without the lock.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}
			
			String destFilePath = file.getAbsolutePath();
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev288282.app408032.FileDownloader.broadcast.DOWNLOADING");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			if (requestIntent != null) {
				intent.putExtras(requestIntent.getExtras());
			}
			intent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", strURL);
			// TO_PATH carries the resolved absolute path, which differs from the requested path
			// when that path was a directory.
			intent.putExtra("com.mivorio.dev288282.app408032.extra.TO_PATH", destFilePath);
			broadcastManager.sendBroadcast(intent);
			
			progressListener = new ProgressListener(strURL, new Intent(requestIntent));

			if (strURL == null) {
				throw new IllegalArgumentException("spec cannot be null");
			}

			HttpURLConnection connection = HttpUtils.openConnection(
				strURL,
				acceptHeader,
				null,
				30000,
				60000);
			
			// With a null connection nothing is written, yet the file is still returned and
			// reported as downloaded.
			if (connection != null) {
				
				if (unacceptableMimeTypes != null) {
					if (HttpUtils.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
						// FileNotFoundException is an IOException, so a rejected content type ends
						// in the catch below and is broadcast as ERROR.
						throw new FileNotFoundException(
							"Unacceptable content-type.");
					}
				}
				
				HttpUtils.downloadToFile(connection, file, progressListener);
			}

			return file;
		}
		catch (IOException e) {
			e.printStackTrace();
			broadcastError(strURL, e.getMessage(), requestIntent);
		}
		finally {
			// Runs on every exit, including the early return and thrown exceptions, so the lock
			// never outlives the request.
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
		
		return null;
	}
	
	private void broadcastCancelled(String fromUri, Intent requestIntent) {
		// Local broadcast
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev288282.app408032.FileDownloader.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null) {
			intent.putExtras(requestIntent.getExtras());
		}
		intent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String fromUri, String errorMessage, Intent requestIntent) {
		// Local broadcast
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev288282.app408032.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null) {
			intent.putExtras(requestIntent.getExtras());
		}
		intent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev288282.app408032.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Set a flag to tell the downloader to stop
		cancelled = true;
		ProgressListener pl = progressListener;
		if (pl != null) {
			pl.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// CANCEL intents were already handled in onStartCommand and are still queued by
		// super.onStartCommand, so the worker drops them here.
		if ("com.mivorio.dev288282.app408032.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		fromUri = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.FROM_URI");
		// 0 means the request has no timestamp, which lets any CANCEL for the same URI match it.
		timestamp = intent.getLongExtra("com.mivorio.dev288282.app408032.extra.TIMESTAMP", 0L);
		String toPath = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev288282.app408032.extra.UNACCEPTABLE_MIME_TYPES");
		boolean overwrite = intent.getBooleanExtra("com.mivorio.dev288282.app408032.extra.OVERWRITE", true);
		
		if (fromUri == null || toPath == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}
		
		File file = downloadFile(
			fromUri,
			toPath,
			acceptHeader,
			unacceptableMimeTypes,
			overwrite,
			intent);

		// Checked after downloadFile returns, so CANCELLED replaces DOWNLOADED even if the file
		// finished.
		if (cancelled) {
			// Broadcast cancelled message
			broadcastCancelled(fromUri, intent);
			return;
		}
		
		// A null file means ERROR was already broadcast, so nothing more is sent.
		if (file != null) {
			// Local broadcast
			String destFilePath = file.getAbsolutePath();
			Intent downloadedIntent = new Intent();
			downloadedIntent.setAction("com.mivorio.dev288282.app408032.FileDownloader.broadcast.DOWNLOADED");
			downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null) {
				downloadedIntent.putExtras(intent.getExtras());
			}
			downloadedIntent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", fromUri);
			downloadedIntent.putExtra("com.mivorio.dev288282.app408032.extra.TO_PATH", destFilePath);
			broadcastManager.sendBroadcast(downloadedIntent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals("com.mivorio.dev288282.app408032.FileDownloader.action.CANCEL")) {
					String fromUri = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.FROM_URI");
					long t = intent.getLongExtra("com.mivorio.dev288282.app408032.extra.TIMESTAMP", 0L);
					// A zero on either side always allows the cancel; otherwise the cancel must be
					// no older than the request. With a current timestamp of 1000, a cancel at 900
					// is ignored and one at 1000 or 1200 is accepted.
					boolean canCancel = (t == 0 || timestamp == 0 || t >= timestamp);
					// A null URI cancels whatever is running, an empty URI cancels nothing, and
					// any other URI must equal the current one.
					if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && canCancel)) {
						cancelled = true;
						ProgressListener pl = progressListener;
						if (pl != null) {
							pl.cancelled = true;
						}
						broadcastCancelled(this.fromUri, intent);
						stopSelf();
					}
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private final class ProgressListener implements HttpUtils.DownloadListener {
		
		private long totalBytes;
		private String fromUri;
		private Intent requestIntent;
		boolean cancelled;

		ProgressListener(String fromUri, Intent requestIntent) {
			this.fromUri = fromUri;
			this.requestIntent = requestIntent;
		}

		@Override
		public final int getChunkSize() {
			// Five percent of the total, but never under 2 MiB. A 100 MiB file gives 5 MiB chunks;
			// a 10 MiB file or an unknown total of 0 gives 2 MiB.
			return Math.max((int)(0.05 * totalBytes), 2*1024*1024);
		}

		@Override
		public final boolean onProgress(long currentBytes) {
			// Once cancelled, no more PROGRESS broadcasts go out, and the true return value tells
			// HttpUtils that the transfer is cancelled.
			if (!cancelled) {
				// Local broadcast
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev288282.app408032.FileDownloader.broadcast.PROGRESS");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				if (requestIntent != null) {
					intent.putExtras(requestIntent.getExtras());
				}
				intent.putExtra("com.mivorio.dev288282.app408032.extra.FROM_URI", fromUri);
				intent.putExtra("com.mivorio.dev288282.app408032.extra.PROGRESS_BYTES", currentBytes);
				// Holds the last value passed to setTotalBytes, or 0 if it has not been called.
				intent.putExtra("com.mivorio.dev288282.app408032.extra.TOTAL_BYTES", totalBytes);
				broadcastManager.sendBroadcast(intent);
			}
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long value) {
			this.totalBytes = value;
		}
	};
}
