/*
 * A mutable list of AudioItems with a current index and repeat and shuffle modes. advance and
 * previous walk a play order: either the natural order or a shuffle built on first need, led by
 * the current track. Two nested helpers make playlists. PlaylistLoader stores one as a JSON file
 * through a cancellable state machine, with load then readPlaylist to read and save to write.
 * PlaylistExpander builds one from a station's resource arrays, downloading .pls and .m3u entries
 * on a separate thread and putting their streams in their place. isExpandable and needsExpansion
 * decide which path a station takes.
 */
package com.mivorio.dev288282.app408032;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A station's list of tracks with the cursor and modes the player follows. Screens, managers and
 * the audio service hand one instance around, so the index and state are shared.
 */
public class Playlist {

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	/** Why the cursor moves: the user asked (MANUAL) or the current track ended (AUTOMATIC). */
	public enum AdvanceMode {
		MANUAL, AUTOMATIC
	}

	public enum PlaylistSource {
		AUTOMATIC
	}

	/** The playlist's key for "same playlist" checks (the owning screen's class name). */
	public String id;
	/** The "RadioN/radio_playlist..." name. */
	public String name;
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/** Mirror of the service's state, drawn by the rows; never null. */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	/** Folder of asset tracks inside the app's assets; empty or null for none. */
	public String folder;
	public String title;
	public String author;
	public String description;
	public String imageUrl;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * Either -1 or a valid index into items; setCurrentIndex enforces this.
	 */
	private int currentIndex = -1;
	/** Shuffled play order (indices into items), made when first needed under SHUFFLE. */
	private int[] shuffleOrder;
	/**
	 * One Random per playlist drives every reshuffle.
	 */
	private final Random random = new Random();

	/**
	 * True when the station's tracks must go through the playlist manager: some entry is a remote
	 * playlist (type "playlist", or a .pls or .m3u file) to be resolved over the network.
	 */
	public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(trackTypesResId);
		String[] files = resources.getStringArray(trackFilesResId);
		// Arrays of unequal length are walked to the longer one, and the shorter array gives null
		// at positions it lacks.
		int n = Math.max(types.length, files.length);
		for (int i = 0; i < n; i++) {
			if (needsExpansion(i < types.length ? types[i] : null, i < files.length ? files[i] : null)) {
				return true;
			}
		}
		return false;
	}

	/** No-op hook the screens call before comparing playlists. */
	public static boolean prepare() {
		return true;
	}

	/**
	 * True for a type equal to the PLAYLIST resource name, ignoring case and surrounding spaces,
	 * or for a file whose path ends in .pls or .m3u once query and fragment are cut off.
	 */
	static boolean needsExpansion(String type, String file) {
		if (type != null && AudioItem.Type.PLAYLIST.getResourceName().equalsIgnoreCase(type.trim())) {
			return true;
		}
		if (file == null) {
			return false;
		}
		String path = file.trim().toLowerCase(Locale.US);
		int end = path.length();
		int q = path.indexOf('?');
		if (q >= 0) {
			end = q;
		}
		int h = path.indexOf('#');
		// The # only shortens the path when it comes before the ?, so the earlier of the two ends
		// the path.
		if (h >= 0 && h < end) {
			end = h;
		}
		path = path.substring(0, end);
		// A path must end exactly in .pls or .m3u, so ".m3u8" does not match.
		return path.endsWith(".pls") || path.endsWith(".m3u");
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** The item at index, or null when the index is out of range. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** The uri of item index (its audio-cache key), or null when the index is out of range. */
	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/** -1 when no track is current. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	/** An index out of range makes no track current. */
	public void setCurrentIndex(int index) {
		// Example: with 3 items, 5 and -2 both become -1.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex && isValidIndex(index);
	}

	/** Index of the item, searched first by identity, then as the same track; -1 when absent. */
	public int indexOf(AudioItem item) {
		if (item == null) {
			return -1;
		}
		// Identity is searched first, so of two equal tracks the very instance passed wins;
		// isSameAs is tried only when no instance matches.
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i) == item) {
				return i;
			}
		}
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	/** Index of the first item with this uri; -1 when absent. */
	public int indexOfUri(String uri) {
		if (uri == null) {
			return -1;
		}
		for (int i = 0; i < items.size(); i++) {
			if (uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The same playlist: equal ids. A null argument is never the same. */
	public boolean matches(Playlist other) {
		// A playlist with a null id matches no Playlist, itself included.
		return other != null && id != null && id.equals(other.id);
	}

	/** This very instance. */
	public boolean matches(Object other) {
		// This overload is chosen only when the argument's static type is not Playlist, so a
		// Playlist typed as Object is compared by identity.
		return other == this;
	}

	/**
	 * Moves to the next track of the play order. Returns false, leaving the cursor, when there is
	 * none: at the end with repeat OFF (or ONE_TRACK moved by the user). A track ending under
	 * ONE_TRACK stays on that track; ALL_TRACKS wraps to the start (a fresh shuffle).
	 */
	public boolean advance(AdvanceMode mode) {
		int n = items.size();
		if (n == 0) {
			return false;
		}
		// Under ONE_TRACK a track that ended repeats: the cursor stays, and true tells the caller
		// to play it again.
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		int[] order = playOrder();
		// pos is -1 when no track is current.
		int pos = positionOf(order, currentIndex);
		if (pos < 0) {
			// With no current track, the first of the order starts.
			currentIndex = order[0];
			return true;
		}
		if (pos + 1 < n) {
			currentIndex = order[pos + 1];
			return true;
		}
		// ONE_TRACK also ends here when the user skips past the last track.
		if (repeatMode != RepeatMode.ALL_TRACKS) {
			return false;
		}
		// Clearing both the order and the cursor makes playOrder reshuffle without putting the old
		// current track first.
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			shuffleOrder = null;
			currentIndex = -1;
			order = playOrder();
		}
		// In sequential order this wraps to index 0; under shuffle it is the first track of the
		// fresh order.
		currentIndex = order[0];
		return true;
	}

	/**
	 * Moves to the previous track of the play order; from the first, ALL_TRACKS wraps to the last
	 * and otherwise the cursor stays (false).
	 */
	public boolean previous() {
		int n = items.size();
		if (n == 0) {
			return false;
		}
		int[] order = playOrder();
		int pos = positionOf(order, currentIndex);
		// Same start as advance when no track is current.
		if (pos < 0) {
			currentIndex = order[0];
			return true;
		}
		if (pos > 0) {
			currentIndex = order[pos - 1];
			return true;
		}
		if (repeatMode != RepeatMode.ALL_TRACKS) {
			return false;
		}
		// Example: with order [2,0,1] and current track 2, previous under ALL_TRACKS goes to 1.
		currentIndex = order[n - 1];
		return true;
	}

	private int[] playOrder() {
		int n = items.size();
		// The sequential order is rebuilt each call as 0 to n-1, so it always matches
		// items.size().
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			int[] order = new int[n];
			for (int i = 0; i < n; i++) {
				order[i] = i;
			}
			return order;
		}
		// The shuffle is kept while the size is unchanged, so advance and previous walk the same
		// order; a change in size rebuilds it.
		if (shuffleOrder == null || shuffleOrder.length != n) {
			List<Integer> list = new ArrayList<Integer>();
			for (int i = 0; i < n; i++) {
				if (i != currentIndex) {
					list.add(i);
				}
			}
			Collections.shuffle(list, random);
			// The current track leads the shuffle so the rest follow it.
			if (isValidIndex(currentIndex)) {
				// Example: 4 items with current 2 give the list [0,1,3], shuffled to say [3,0,1],
				// then 2 is put first for [2,3,0,1].
				list.add(0, currentIndex);
			}
			shuffleOrder = new int[n];
			for (int i = 0; i < n; i++) {
				shuffleOrder[i] = list.get(i);
			}
		}
		return shuffleOrder;
	}

	/**
	 * Linear search; -1 when the index is absent, as index -1 always is.
	 */
	private static int positionOf(int[] order, int index) {
		for (int i = 0; i < order.length; i++) {
			if (order[i] == index) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Reads and writes a playlist as JSON in the app's files folder. Loading is two steps: load
	 * (the file and its save time), then readPlaylist. Setting state to CANCELLED stops a running
	 * load or save.
	 */
	public static class PlaylistLoader {

		public enum LoaderState {
			PENDING, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED
		}

		/**
		 * Written into each saved file; load does not read it back.
		 */
		private static final int VERSION = 1;

		/** Set to CANCELLED from another thread to stop the work. */
		public volatile LoaderState state = LoaderState.PENDING;
		/** When the file was saved, ms since the epoch. */
		public long timestamp;

		private final Playlist playlist;
		/**
		 * The parsed file, kept between load and readPlaylist; stays null when load failed or was
		 * cancelled before parsing.
		 */
		private JSONObject json;

		/** A loader, to read a saved playlist. */
		public PlaylistLoader() {
			this(null);
		}

		/** A saver of this playlist. */
		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file and its save time. A missing file throws FileNotFoundException; an
		 * unreadable one IOException. A cancelled load returns with nothing read.
		 */
		public void load(Context context, String filename) throws IOException {
			// A loader already cancelled does nothing and returns without an exception.
			if (!moveTo(LoaderState.LOADING)) {
				return;
			}
			File file = new File(context.getFilesDir(), filename);
			try {
				// readAll stops early on cancel and returns the bytes read so far, so the check
				// right after discards that partial read.
				byte[] data = readAll(new FileInputStream(file));
				if (isCancelled()) {
					return;
				}
				JSONObject object = new JSONObject(new String(data, "UTF-8"));
				// A file without savedAt takes its modification time.
				timestamp = object.optLong("savedAt", file.lastModified());
				json = object;
				// If a cancel lands after the check above, moveTo refuses and state stays
				// CANCELLED while json is already set; readPlaylist then returns null on its own
				// cancel check.
				moveTo(LoaderState.LOADED);
			} catch (FileNotFoundException e) {
				moveTo(LoaderState.FAILED);
				throw e;
			} catch (IOException e) {
				moveTo(LoaderState.FAILED);
				throw e;
			} catch (JSONException e) {
				moveTo(LoaderState.FAILED);
				// Malformed JSON is raised as an IOException, so callers handle one exception
				// type.
				throw new IOException("not a playlist file: " + filename, e);
			}
		}

		/** The playlist read by load; null when nothing was read or the load was cancelled. */
		public Playlist readPlaylist(Context context) throws IOException {
			// Does not otherwise look at state, so it reads whatever load parsed, whether or not
			// state says LOADED.
			if (json == null || isCancelled()) {
				return null;
			}
			try {
				Playlist p = new Playlist();
				p.id = optString(json, "id");
				p.name = optString(json, "name");
				p.folder = optString(json, "folder");
				p.title = optString(json, "title");
				p.author = optString(json, "author");
				p.description = optString(json, "description");
				p.imageUrl = optString(json, "imageUrl");
				// A missing key falls back to the default; an unknown name makes valueOf throw
				// IllegalArgumentException, reported below as a bad file.
				p.source = PlaylistSource.valueOf(json.optString("source", PlaylistSource.AUTOMATIC.name()));
				p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
				p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
				// getJSONArray throws when items is absent, so such a file is reported as bad
				// rather than read as empty.
				JSONArray array = json.getJSONArray("items");
				for (int i = 0; i < array.length(); i++) {
					// Checked per item, so a cancel during a long list returns null without
					// finishing.
					if (isCancelled()) {
						return null;
					}
					JSONObject o = array.getJSONObject(i);
					String uri = optString(o, "uri");
					AudioItem item = new AudioItem(uri, optString(o, "title"), optString(o, "description"),
							AudioItem.Type.fromResourceName(optString(o, "type"), uri));
					item.album = optString(o, "album");
					item.artist = optString(o, "artist");
					item.year = optString(o, "year");
					p.items.add(item);
				}
				return p;
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException("bad playlist file", e);
			}
		}

		/**
		 * Writes the playlist given to the constructor, with the time of saving. The file is
		 * replaced only when the whole playlist was written and the save was not cancelled.
		 */
		public void save(Context context, String filename) throws IOException {
			if (!moveTo(LoaderState.SAVING)) {
				return;
			}
			if (playlist == null) {
				moveTo(LoaderState.FAILED);
				throw new IOException("no playlist to save");
			}
			File file = new File(context.getFilesDir(), filename);
			// Writing to a .tmp file next to the target and renaming it over the target keeps the
			// old file whole through any failure or cancel before the rename.
			File temp = new File(context.getFilesDir(), filename + ".tmp");
			try {
				long now = System.currentTimeMillis();
				JSONObject object = new JSONObject();
				object.put("version", VERSION);
				object.put("savedAt", now);
				object.put("id", playlist.id);
				object.put("name", playlist.name);
				object.put("folder", playlist.folder);
				object.put("title", playlist.title);
				object.put("author", playlist.author);
				object.put("description", playlist.description);
				object.put("imageUrl", playlist.imageUrl);
				// With org.json, putting a null value removes the key, so null fields are left out
				// and readPlaylist's defaults apply to them.
				object.put("source", playlist.source != null ? playlist.source.name() : null);
				object.put("repeatMode", playlist.repeatMode != null ? playlist.repeatMode.name() : null);
				object.put("shuffleMode", playlist.shuffleMode != null ? playlist.shuffleMode.name() : null);
				JSONArray array = new JSONArray();
				// Walks a copy of the items rather than the live list.
				for (AudioItem item : new ArrayList<AudioItem>(playlist.items)) {
					JSONObject o = new JSONObject();
					o.put("uri", item.uri);
					o.put("title", item.title);
					o.put("description", item.description);
					o.put("album", item.album);
					o.put("artist", item.artist);
					o.put("year", item.year);
					o.put("type", item.type != null ? item.type.getResourceName() : null);
					array.put(o);
				}
				object.put("items", array);
				if (isCancelled()) {
					return;
				}
				FileOutputStream out = new FileOutputStream(temp);
				try {
					out.write(object.toString().getBytes("UTF-8"));
					// sync forces the bytes to storage before the rename, so the renamed file is
					// complete even after a crash.
					out.getFD().sync();
				} finally {
					out.close();
				}
				// A cancel after writing deletes the temp file and leaves the old file and
				// timestamp as they were.
				if (isCancelled()) {
					temp.delete();
					return;
				}
				// renameTo returns false instead of throwing; the IOException raised here is
				// caught below, which deletes the temp file.
				if (!temp.renameTo(file)) {
					throw new IOException("cannot replace " + file);
				}
				timestamp = now;
				moveTo(LoaderState.SAVED);
			} catch (IOException e) {
				temp.delete();
				moveTo(LoaderState.FAILED);
				throw e;
			} catch (JSONException e) {
				moveTo(LoaderState.FAILED);
				throw new IOException("cannot write playlist", e);
			}
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		/** Made but not yet started. */
		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		/** Loading or saving now. */
		public boolean isRunning() {
			// The volatile field is read once, so both comparisons see the same state.
			LoaderState s = state;
			return s == LoaderState.LOADING || s == LoaderState.SAVING;
		}

		/** A cancel always wins: no later step overwrites it. */
		private synchronized boolean moveTo(LoaderState next) {
			// Every transition made by load and save passes through here and is refused once the
			// state is CANCELLED.
			if (state == LoaderState.CANCELLED) {
				return false;
			}
			state = next;
			return true;
		}

		private byte[] readAll(InputStream in) throws IOException {
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int n;
				// Cancel is checked before each read, so at most one more buffer is read after it,
				// and the bytes read so far are returned, not an exception.
				while (!isCancelled() && (n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
				return out.toByteArray();
			} finally {
				in.close();
			}
		}

		private static String optString(JSONObject o, String key) {
			// Maps both an absent key and a JSON null to null, where optString alone would turn a
			// JSON null into the text "null".
			return o.isNull(key) ? null : o.optString(key, null);
		}
	}

	/**
	 * Builds a playlist from a station's four parallel track arrays (files, titles, descriptions,
	 * types). withResources adds them as they are; expand downloads every remote playlist entry
	 * (.pls or .m3u) and puts its streams in its place.
	 */
	public static class PlaylistExpander {

		/**
		 * Used as both the connect and the read timeout in fetch.
		 */
		private static final int TIMEOUT_MILLIS = 15000;
		/**
		 * 256 KiB; a playlist body growing past this fails its download.
		 */
		private static final int MAX_PLAYLIST_BYTES = 256 * 1024;
		/**
		 * Matches FileN= and TitleN= lines of a .pls in any case; group 2 is the entry number that
		 * pairs a File with its Title.
		 */
		private static final Pattern PLS_LINE = Pattern.compile("^(File|Title)(\\d+)=(.*)$", Pattern.CASE_INSENSITIVE);

		/** Becomes the playlist's id. */
		public String ownerClassName;
		/** Becomes the playlist's name and asset folder. */
		public String path;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String title;
		public String author;
		public String description;
		public String imageUrl;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * Volatile because cancel and the state queries run on other threads than expand does.
		 */
		private volatile boolean started;
		private volatile boolean finished;
		private volatile boolean cancelled;
		private volatile boolean failed;
		/**
		 * Let cancel reach the work in progress; each is null when nothing is in flight.
		 */
		private volatile HttpURLConnection connection;
		private volatile FutureTask<String> download;

		public PlaylistExpander(Context context) {
		}

		/** An expander of the playlist with this id and name. */
		public PlaylistExpander(String id, String name) {
			this.ownerClassName = id;
			this.path = name;
		}

		/** Adds the tracks of the four resource arrays as they are. */
		public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int typesResId) {
			Resources resources = context.getResources();
			String[] files = resources.getStringArray(filesResId);
			String[] titles = resources.getStringArray(titlesResId);
			String[] descriptions = resources.getStringArray(descriptionsResId);
			String[] types = resources.getStringArray(typesResId);
			// One item per file; missing titles, descriptions or types come through as null by way
			// of at.
			for (int i = 0; i < files.length; i++) {
				items.add(newItem(files[i], at(titles, i), at(descriptions, i), at(types, i)));
			}
			return this;
		}

		/**
		 * Adds the tracks, downloading each remote playlist entry and adding one stream per entry
		 * of it (titles from its TitleN lines or #EXTINF, else the entry's title). Any other entry
		 * passes through unchanged. A failed download fails the expansion (build gives null); a
		 * cancel stops it at once.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// Set before any work, so isPending turns false even for an empty expansion.
			started = true;
			try {
				// Checking cancelled in the loop condition stops the loop before the next entry.
				for (int i = 0; files != null && i < files.length && !cancelled; i++) {
					String file = files[i];
					String entryTitle = at(titles, i);
					String entryDescription = at(descriptions, i);
					String type = at(trackTypes, i);
					if (!needsExpansion(type, file)) {
						items.add(newItem(file, entryTitle, entryDescription, type));
						continue;
					}
					try {
						List<String[]> streams = parsePlaylist(file, download(file));
						// An expandable entry that yields no streams fails the whole expansion.
						if (streams.isEmpty()) {
							failed = true;
						}
						for (String[] s : streams) {
							// Example: a .pls with File1 and no Title1 gives s[1] null, so the
							// station's own title for that entry is used.
							String t = s[1] != null && s[1].length() > 0 ? s[1] : entryTitle;
							items.add(new AudioItem(s[0], t, entryDescription, AudioItem.Type.STREAM));
						}
					} catch (IOException e) {
						// A cancel arrives here as InterruptedIOException; it is not printed,
						// still marks failure, and the loop condition then ends the loop.
						if (!cancelled) {
							e.printStackTrace();
						}
						failed = true;
					}
				}
			} finally {
				// Set even on an unexpected exception, so isRunning turns false.
				finished = true;
			}
			return this;
		}

		/** The playlist; null when an expansion failed or was cancelled. */
		public Playlist build() {
			// Either flag gives null, so a partly expanded list is never handed out.
			if (failed || cancelled) {
				return null;
			}
			Playlist p = new Playlist();
			p.id = ownerClassName;
			p.name = path;
			// The path also serves as the asset folder.
			p.folder = path;
			p.source = source;
			p.shuffleMode = shuffleMode;
			p.repeatMode = repeatMode;
			p.title = title;
			p.author = author;
			p.description = description;
			p.imageUrl = imageUrl;
			p.items.addAll(items);
			return p;
		}

		/** Stops a running expansion, breaking off a download in progress. */
		public void cancel() {
			cancelled = true;
			FutureTask<String> d = download;
			if (d != null) {
				// cancel(false) does not interrupt the fetch thread; it makes the waiting task.get
				// throw CancellationException, and the disconnect below is what breaks the fetch
				// itself.
				d.cancel(false);
			}
			HttpURLConnection c = connection;
			if (c != null) {
				c.disconnect();
			}
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/** Made but not yet expanding. */
		public boolean isPending() {
			return !started;
		}

		/** Expanding now. */
		public boolean isRunning() {
			return started && !finished;
		}

		private static AudioItem newItem(String file, String title, String description, String type) {
			return new AudioItem(file, title, description, AudioItem.Type.fromResourceName(type, file));
		}

		private static String at(String[] array, int i) {
			// A null array, or an index past its end, gives null.
			return array != null && i < array.length ? array[i] : null;
		}

		/**
		 * Downloads on a thread of its own and waits for it, so that a cancel ends the wait at once
		 * whatever the connection then does: after a disconnect the JDK's connection may connect
		 * again (getResponseCode) or throw from its torn-down state, and a kept-alive stream goes to
		 * its cleaner, which holds the stream while it reads out the rest of the body.
		 */
		private String download(final String address) throws IOException {
			FutureTask<String> task = new FutureTask<String>(new Callable<String>() {
				@Override
				public String call() throws IOException {
					// Runs on the new thread; the FutureTask holds its result or exception for
					// task.get.
					return fetch(address);
				}
			});
			// Published before the cancelled check: a cancel that comes later sees the task and
			// cancels it, and one that came earlier is caught by the check.
			download = task;
			try {
				if (cancelled) {
					throw new InterruptedIOException("cancelled");
				}
				Thread thread = new Thread(task, "PlaylistExpander");
				// A daemon thread, so a fetch abandoned after a cancel does not keep the runtime
				// from exiting.
				thread.setDaemon(true);
				thread.start();
				// Blocks until fetch returns or throws, or until the task is cancelled.
				return task.get();
			} catch (CancellationException e) {
				throw new InterruptedIOException("cancelled");
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new InterruptedIOException("interrupted");
			} catch (ExecutionException e) {
				// Unwraps the fetch thread's exception so callers see the original IOException or
				// RuntimeException; call declares only IOException, so any other cause is an
				// Error.
				Throwable cause = e.getCause();
				if (cause instanceof IOException) {
					throw (IOException) cause;
				} else if (cause instanceof RuntimeException) {
					throw (RuntimeException) cause;
				}
				throw (Error) cause;
			} finally {
				// Cleared on every exit, so a later cancel does not act on a finished task.
				download = null;
			}
		}

		private String fetch(String address) throws IOException {
			HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
			// Published for cancel before connecting; a cancel that already happened is caught by
			// the check right after.
			connection = c;
			try {
				if (cancelled) {
					throw new InterruptedIOException("cancelled");
				}
				c.setConnectTimeout(TIMEOUT_MILLIS);
				c.setReadTimeout(TIMEOUT_MILLIS);
				// A cancel that came while connecting found nothing to disconnect yet.
				c.connect();
				if (cancelled) {
					throw new InterruptedIOException("cancelled");
				}
				int code = c.getResponseCode();
				// Only 200 is accepted, so other 2xx codes such as 204 fail too.
				if (code != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + code + " for " + address);
				}
				InputStream in = c.getInputStream();
				try {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					int n;
					while ((n = in.read(buffer)) != -1) {
						// Checked after each read, so a cancel during a blocking read is noticed
						// once the read returns or the disconnect makes it throw.
						if (cancelled) {
							throw new InterruptedIOException("cancelled");
						}
						out.write(buffer, 0, n);
						// The limit is checked after appending, so the buffer can reach
						// MAX_PLAYLIST_BYTES plus up to 4096 bytes before failing.
						if (out.size() > MAX_PLAYLIST_BYTES) {
							throw new IOException("playlist too large: " + address);
						}
					}
					// The body is always decoded as UTF-8, whatever charset the response declares.
					return new String(out.toByteArray(), "UTF-8");
				} finally {
					in.close();
				}
			} finally {
				// Cleared first, so a cancel arriving now finds no connection to disconnect while
				// this finally disconnects it.
				connection = null;
				c.disconnect();
			}
		}

		/** {uri, title} pairs of a .pls (FileN=/TitleN=) or an .m3u (one address a line). */
		static List<String[]> parsePlaylist(String address, String text) throws IOException {
			List<String[]> result = new ArrayList<String[]>();
			// Splits on Windows, old Mac and Unix line endings alike.
			String[] lines = text.split("\r\n|\r|\n");
			boolean pls = false;
			for (String line : lines) {
				String l = line.trim();
				// A [playlist] header or any FileN or TitleN line anywhere makes the whole text
				// parse as .pls; otherwise it is read as .m3u.
				if (l.equalsIgnoreCase("[playlist]") || PLS_LINE.matcher(l).matches()) {
					pls = true;
					break;
				}
			}
			if (pls) {
				// TreeMap orders entries by number, so File2 written before File1 still yields
				// entry 1 first.
				java.util.TreeMap<Integer, String[]> entries = new java.util.TreeMap<Integer, String[]>();
				for (String line : lines) {
					Matcher m = PLS_LINE.matcher(line.trim());
					if (!m.matches()) {
						continue;
					}
					int n = Integer.parseInt(m.group(2));
					String[] entry = entries.get(n);
					if (entry == null) {
						entry = new String[2];
						entries.put(n, entry);
					}
					entry[m.group(1).equalsIgnoreCase("File") ? 0 : 1] = m.group(3).trim();
				}
				for (String[] entry : entries.values()) {
					// Entries with a Title but no File are dropped.
					if (entry[0] != null && entry[0].length() > 0) {
						entry[0] = resolve(address, entry[0]);
						result.add(entry);
					}
				}
			} else {
				String pendingTitle = null;
				for (String line : lines) {
					String l = line.trim();
					if (l.length() == 0) {
						continue;
					}
					if (l.startsWith("#")) {
						// "#EXTINF:-1,Station Name" gives the title "Station Name" to the next
						// address line; other # lines are skipped as comments.
						if (l.toUpperCase(Locale.US).startsWith("#EXTINF:")) {
							int comma = l.indexOf(',');
							pendingTitle = comma >= 0 ? l.substring(comma + 1).trim() : null;
						}
						continue;
					}
					result.add(new String[] { resolve(address, l), pendingTitle });
					// The title applies only to the very next address.
					pendingTitle = null;
				}
			}
			return result;
		}

		private static String resolve(String base, String address) throws IOException {
			try {
				return new URL(new URL(base), address).toString();
			} catch (java.net.MalformedURLException e) {
				// A malformed address fails the whole playlist download through IOException.
				throw new IOException("bad address in playlist: " + address, e);
			}
		}
	}
}
