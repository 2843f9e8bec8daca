/*
 * Constants are stored and sent by name, so readers using valueOf depend on the names staying
 * unchanged.
 */
package com.mivorio.dev288282.app408032;

/**
 * Where a playlist manager is in its LOAD, EXPAND and SAVE work; stored by name in the manager's
 * preferences and sent with its broadcasts.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
