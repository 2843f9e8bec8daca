/*
 * Holds one cached audio entry's status, download flag, file name and saved play position. The
 * copy constructor duplicates all four fields, so a caller gets an item of its own, and empty()
 * gives the default item with status NONE and no file.
 */
package com.mivorio.dev288282.app408032;

import java.io.Serializable;

/**
 * One audio URI's entry in the cache map: its status, whether its file is downloaded, and that
 * file's name in the cache directory (or an absolute path). Items handed out by the map are copies,
 * so reading them off the main thread is safe and writing them changes nothing.
 */
public class CacheItem implements Serializable {

	private static final long serialVersionUID = 1L;

	/** An item's status. The names travel in AudioCache STATUS_CHANGE broadcasts. */
	public enum CacheState {
		NONE,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		READY,
		CANCELLED,
		ERROR,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED
	}

	public CacheState state = CacheState.NONE;
	public boolean downloaded;
	/** The file's name in AudioCacheMap.getDirectory(), or an absolute path; "" when none. */
	public String fileName = "";
	/** The saved play position. */
	int progress;

	CacheItem() {
	}

	/**
	 * Copies field by field; fileName is an immutable String, so sharing the reference does not
	 * tie the copy to the original.
	 */
	CacheItem(CacheItem other) {
		state = other.state;
		downloaded = other.downloaded;
		fileName = other.fileName;
		progress = other.progress;
	}

	/** An untracked-looking item: status NONE, not downloaded, no file. */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
