/*
 * Checks that BlinkTimer runs its callback every 500 ms on the main looper, that extra start and
 * stop calls change nothing, and that a restart resumes ticking.
 */
package com.mivorio.dev288282.app408032;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The screens start the blink on every pause report and stop it on every other state. */
@RunWith(RobolectricTestRunner.class)
public class BlinkTimerTest {

	private int ticks;

	private final BlinkTimer timer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Runs on the main looper when Robolectric's idleFor advances the clock, so ticks
			// counts callbacks fired so far.
			ticks++;
		}
	});

	@Test
	public void ticksEveryHalfSecondOnceHoweverOftenStartedUntilStopped() {
		timer.start();
		// A second running chain would give 4 ticks in 1000 ms rather than 2.
		timer.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(2, ticks);

		timer.stop();
		timer.stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals(2, ticks);

		timer.start();
		// One tick after exactly 500 ms shows the stop left nothing pending and the restart counts
		// a fresh half second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(3, ticks);
	}
}
