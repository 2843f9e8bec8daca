/*
 * Declares only the nested callback through which status changes of cached items, keyed by URI,
 * reach a listener.
 */
package com.mivorio.dev288282.app408032;

/**
 * What AudioCacheService offers to code that follows the cache: the callback for status changes of
 * cached items.
 */
public interface CacheLoader {

	/** Told each time an item's status changes; key is the item's URI. */
	interface StatusCallback {
		void onStatusChanged(String key, CacheItem.CacheState status);
	}
}
