/*
 * Declares the AsyncTask methods that a screen calls to check and cancel a lookup, whichever task
 * class is running it.
 */
package com.mivorio.dev288282.app408032;

import android.os.AsyncTask;

/**
 * A running track-info lookup (stream status or file tags), as a screen holds it so it can cancel
 * it. The task classes are AsyncTasks; AsyncTask's own methods implement these.
 */
interface TrackInfoTask {

	boolean cancel(boolean mayInterruptIfRunning);

	AsyncTask.Status getStatus();

	boolean isCancelled();
}
