/*
 * Runs a single file deletion on the AsyncTask background thread and passes the outcome to an
 * optional callback on the main thread.
 */
package com.mivorio.dev288282.app408032;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports on the main thread whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	interface DeleteCallback {
		/** success: the file was deleted or was not there. */
		void onDeleteResult(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path given to execute is used.
		File file = new File(paths[0]);
		// A missing file counts as success, so deleting twice reports true both times; only a file
		// that exists and cannot be deleted gives false.
		return !file.exists() || file.delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (callback != null) {
			callback.onDeleteResult(success);
		}
	}
}
