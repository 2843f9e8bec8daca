/*
 * Describes one playlist entry and travels between components as a Parcelable. Its Type decides
 * the handling: isAsset, isDownloadable and isLiveStream control asset loading, caching and stream
 * metadata. fromResourceName picks the type from a station's resource string and falls back on the
 * URI's scheme. Identity is location plus title (isSameAs and areSame); AudioService uses it to
 * decide whether the player already holds a track.
 */
package com.mivorio.dev288282.app408032;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a live stream, a remote file, a bundled asset or a remote playlist
 * still to be expanded.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kind of track, from the station's track-types resource strings ("stream", "playlist",
	 * "asset", "file").
	 */
	public enum Type {
		STREAM("stream"),
		PLAYLIST("playlist"),
		ASSET("asset"),
		FILE("file");

		private final String resourceName;

		Type(String resourceName) {
			this.resourceName = resourceName;
		}

		/** The resource string this type is written as. */
		public String getResourceName() {
			return resourceName;
		}

		/** A live stream: no download, no ringtone, stream metadata is fetched. */
		public boolean isLiveStream() {
			return this == STREAM;
		}

		/**
		 * The type a track-types resource string names; an unknown or missing name gives ASSET
		 * for a relative uri and FILE for a remote one.
		 */
		public static Type fromResourceName(String name, String uri) {
			if (name != null) {
				String n = name.trim();
				for (Type t : values()) {
					if (t.resourceName.equalsIgnoreCase(n)) {
						return t;
					}
				}
			}
			return isRemoteUri(uri) ? FILE : ASSET;
		}
	}

	public String title;
	public String description;
	/** The stream or file location, or the asset name inside the playlist's folder. */
	public String uri;
	public String album;
	public String artist;
	public String year;
	public Type type;

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** A non-null item that is the same as no real item. */
	public static AudioItem empty() {
		return new AudioItem(null, "", "", Type.FILE);
	}

	/** Null-safe: two nulls are the same, a null and an item are not. */
	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.isSameAs(b));
	}

	/** Same track: the same location and title. An empty item is the same as no other. */
	public boolean isSameAs(AudioItem other) {
		if (other == this) {
			return true;
		}
		// A null uri never matches, not even another null uri, so two empty() items are not the
		// same; titles compare with two nulls counting as equal.
		return other != null && uri != null && uri.equals(other.uri)
				&& (title == null ? other.title == null : title.equals(other.title));
	}

	/** Bundled in the app's assets, opened as folder + "/" + uri. */
	public boolean isAsset() {
		return type == Type.ASSET;
	}

	/** A file that can be fetched into the audio cache. */
	public boolean isDownloadable() {
		// Example: an https FILE or PLAYLIST item can be downloaded, a STREAM or ASSET item never
		// can, and neither can a FILE with a relative uri.
		return type != Type.STREAM && type != Type.ASSET && isRemoteUri(uri);
	}

	/** Has a web address worth sharing. */
	public boolean isRemote() {
		return isRemoteUri(uri);
	}

	/** Keeps the stream address the track-info lookup resolved. */
	public void setStreamUri(String streamUri) {
		this.uri = streamUri;
	}

	static boolean isRemoteUri(String uri) {
		if (uri == null) {
			return false;
		}
		String u = uri.trim().toLowerCase(java.util.Locale.US);
		return u.startsWith("http://") || u.startsWith("https://");
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order must match createFromParcel: uri, title and description first, as the
		// constructor takes them, then album, artist, year and the type's enum name.
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(year);
		dest.writeString(type != null ? type.name() : null);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			String typeName = in.readString();
			// A null type name is rebuilt from the uri, so an item read from a parcel always has a
			// type.
			item.type = typeName != null ? Type.valueOf(typeName) : Type.fromResourceName(null, item.uri);
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
