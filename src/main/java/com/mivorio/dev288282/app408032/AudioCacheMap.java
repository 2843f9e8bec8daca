/*
 * Tracks per-URI download state for one cache file. Each entry records a status, a downloaded
 * flag, a file name and a saved play position. Setters create a missing entry on demand through
 * item(), except setProgress, which only touches tracked URIs. Status changes are reported to
 * statusListener after the lock is released. File names are relative to getDirectory() unless
 * absolute, and createPath keeps them unique across that folder and the map.
 */
package com.mivorio.dev288282.app408032;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by audio URI. AudioCacheService changes it on the main
 * thread while the screens' sync tasks read it and the saver writes it out on other threads, so
 * every access holds the map's lock. The loader and saver (de)serialise it whole.
 */
public class AudioCacheMap implements Serializable {

	/**
	 * Kept fixed so that saved cache files keep deserialising; a field change that breaks
	 * compatibility needs a new value.
	 */
	private static final long serialVersionUID = 1L;

	/** Stands for "no map"; compared by identity. */
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	interface DeleteListener {
		void onDeleteResult(String url, String path, boolean success);
	}

	/**
	 * Both listeners are transient, so a map read back by AudioCacheLoader has them null until a
	 * caller sets them.
	 */
	transient CacheLoader.StatusCallback statusListener;
	transient DeleteListener deleteListener;
	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/** Takes other's entries; where both have a URI, other's entry wins. */
	public void mergeFrom(AudioCacheMap other) {
		// Other's entries are gathered under other's lock and added under this lock afterwards, so
		// the two locks are never held together and two maps merging into each other cannot
		// deadlock.
		HashMap<String, CacheItem> copies = new HashMap<String, CacheItem>();
		synchronized (other) {
			for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
				copies.put(e.getKey(), new CacheItem(e.getValue()));
			}
		}
		synchronized (this) {
			items.putAll(copies);
		}
	}

	/** The URI has an entry, whatever its status. */
	public synchronized boolean isTracked(String uri) {
		return items.containsKey(uri);
	}

	/** The URI's entry is marked downloaded. */
	public synchronized boolean isInCache(String uri) {
		CacheItem item = items.get(uri);
		return item != null && item.downloaded;
	}

	/**
	 * The full path for a tracked URI's file ("" when it has none), for an absolute path the path
	 * itself, and for a file name that name in getDirectory(). Never null.
	 */
	public synchronized String getCachedPath(String keyOrName) {
		if (keyOrName == null) {
			return "";
		}
		CacheItem item = items.get(keyOrName);
		// An untracked argument is used as the name itself; a tracked URI whose file name is
		// "a.mp3" gives getDirectory() + "/a.mp3".
		String name = item != null ? item.fileName : keyOrName;
		if (name.length() == 0 || name.startsWith("/")) {
			return name;
		}
		return new File(getDirectory(), name).getPath();
	}

	/** Sets the URI's status, adding an entry for a new URI; the listener hears of real changes. */
	public void setStatus(String uri, CacheItem.CacheState status) {
		boolean changed;
		synchronized (this) {
			CacheItem item = item(uri);
			// Setting the status a URI already has changes nothing and is not reported.
			changed = item.state != status;
			item.state = status;
		}
		// The listener is read once into a local and called with the lock released, so other
		// threads are not blocked while it runs.
		CacheLoader.StatusCallback listener = statusListener;
		if (changed && listener != null) {
			listener.onStatusChanged(uri, status);
		}
	}

	/** The URI's status; NONE when untracked. */
	public synchronized CacheItem.CacheState getStatus(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	/** The folder the downloads go to: "audio_cache" in the app's external files, else internal files. */
	public String getDirectory() {
		// Not synchronized because it reads no entries; with no context available it returns "".
		Context context = NetworkState.getContext();
		if (context == null) {
			return "";
		}
		// getExternalFilesDir returns null when external storage is unavailable; the internal
		// files folder is used then.
		File base = context.getExternalFilesDir(null);
		if (base == null) {
			base = context.getFilesDir();
		}
		return new File(base, "audio_cache").getPath();
	}

	/**
	 * A file name for uri's download that no file in getDirectory() and no other entry has yet: the
	 * name the URL suggests, with "-1", "-2" ... before its extension when that one is taken.
	 */
	public synchronized String createPath(String uri) {
		// Example: a URL suggesting "song.mp3" gives stem "song" and extension ".mp3". If song.mp3
		// and song-1.mp3 are both taken, the loop returns "song-2.mp3". A name whose only dot is
		// its first character keeps the whole name as the stem.
		String name = URLUtil.guessFileName(uri, null, null);
		int dot = name.lastIndexOf('.');
		String stem = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		String dir = getDirectory();
		String candidate = name;
		for (int i = 1; isTaken(dir, uri, candidate); i++) {
			candidate = stem + "-" + i + extension;
		}
		return candidate;
	}

	/**
	 * Another entry's name counts as a clash, but uri's own entry does not; a file on disk with
	 * the name always counts.
	 */
	private boolean isTaken(String dir, String uri, String name) {
		if (new File(dir, name).exists()) {
			return true;
		}
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			if (!e.getKey().equals(uri) && name.equals(e.getValue().fileName)) {
				return true;
			}
		}
		return false;
	}

	/** Sets the file (a name in getDirectory() or an absolute path) of uri's entry, adding one if needed. */
	public synchronized void setPath(String uri, String path) {
		// A null path is stored as "", which getCachedPath returns unchanged as "no file".
		item(uri).fileName = path != null ? path : "";
	}

	/** Marks uri's file downloaded or not, adding an entry if needed. */
	public synchronized void setDownloaded(String uri, boolean downloaded) {
		item(uri).downloaded = downloaded;
	}

	/** A copy of uri's entry, or CacheItem.empty() when it is untracked. */
	public synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? new CacheItem(item) : CacheItem.empty();
	}

	/** Sets the saved play position of a tracked URI; an untracked one has none to set. */
	public synchronized void setProgress(String uri, int progress) {
		CacheItem item = items.get(uri);
		if (item != null) {
			item.progress = progress;
		}
	}

	private CacheItem item(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	/**
	 * Serialising under the map's lock keeps setters on other threads from changing the entries
	 * while AudioCacheSaver writes them out.
	 */
	private synchronized void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}
}
