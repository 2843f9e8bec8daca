/*
 * Reads the tags of an asset's byte range on a background thread and hands them to a
 * TrackInfoCallback on the UI thread. Execute it with exactly one AssetFileDescriptor; only
 * files[0] is read.
 */
package com.mivorio.dev288282.app408032;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of an audio file in the app's assets; executed with its AssetFileDescriptor,
 * which it closes. Delivers the tags on the UI thread, null when the file could not be read.
 */
final class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements TrackInfoTask {

	private final TrackInfoCallback callback;

	AssetInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor afd = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();

		try {
			// Offset and length limit the retriever to this asset's range of the shared descriptor
			// instead of reading from its start.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
				afd.close();
			} catch (IOException e) {
				// Nothing is left to read from them.
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		callback.onTrackInfo(trackInfo);
	}
}
