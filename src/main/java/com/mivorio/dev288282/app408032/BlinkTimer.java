/*
 * Calls a given Runnable on the main looper every TICK_MS while started. start posts the loop
 * once, and the loop posts itself again after each tick. stop clears the flag and removes any
 * pending post.
 */
package com.mivorio.dev288282.app408032;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second while started; the screens flip the time
 * display with it while playback is paused, two ticks making one blink.
 */
public class BlinkTimer {

	private static final long TICK_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			if (!running) {
				return;
			}

			// If tick itself calls stop, the repost below still happens, and the running check
			// above ends the loop on that next run.
			tick.run();
			handler.postDelayed(this, TICK_MS);
		}
	};

	public BlinkTimer(Runnable tick) {
		this.tick = tick;
	}

	/** Starts ticking; does nothing when already started. */
	public void start() {
		if (running) {
			return;
		}

		running = true;
		// The first tick comes a full TICK_MS after start, not at once.
		handler.postDelayed(loop, TICK_MS);
	}

	/** Stops ticking; safe when not started. */
	public void stop() {
		running = false;
		handler.removeCallbacks(loop);
	}
}
