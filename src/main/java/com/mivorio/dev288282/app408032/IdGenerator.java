/*
 * Returns increasing ints from a shared AtomicInteger that starts at 1000, so concurrent callers
 * never get the same value; the first call returns 1001.
 */
package com.mivorio.dev288282.app408032;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that are unique within the process, so that each PendingIntent a screen
 * builds stays separate from the earlier ones.
 */
public final class IdGenerator {

	private static final AtomicInteger lastId = new AtomicInteger(1000);

	public static int next() {
		return lastId.incrementAndGet();
	}
}
