/*
 * Takes an audio item, its asset folder and a sound type from the intent, copies the audio into
 * the public folder of that type and makes the copy the default sound. onHandleIntent uses
 * storeAudio from API 29 on and copyAudio below it. Both read the source through openAudio and
 * write it through copy, which closes both streams. copyAudio writes the file first and then
 * registers it with register. storeAudio inserts a pending media-store row first and clears the
 * pending flag after the write. Exactly one local broadcast with the default category reports the
 * outcome of each non-null intent.
 */
package com.mivorio.dev288282.app408032;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Makes an item's audio a default system sound: copies the audio (an asset under the playlist's
 * folder, a local file or a remote file) into the public folder of that sound type on external
 * storage, registered with the media store (through the media store from Android 10 on), and sets
 * it as the default ringtone, notification or alarm sound. Broadcasts RINGTONE_SET when done, ERROR otherwise. The screens
 * refuse live streams, a missing storage and missing permissions before they start it.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * Tags the log lines and, through the constructor, names the worker thread.
	 */
	private static final String TAG = "SetRingtoneService";
	private static final String PREFIX = "com.mivorio.dev288282.app408032.SetRingtoneService.";

	/**
	 * Read only by onHandleIntent; without a type extra the sound is set as the ringtone.
	 */
	private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

	/**
	 * One of these two actions is sent once per non-null intent, and never both.
	 */
	private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	private static final String BROADCAST_ERROR = PREFIX + "ERROR";

	/**
	 * Apply only to remote sources in openAudio; the read timeout limits each wait for data, not
	 * the whole download.
	 */
	private static final int CONNECT_TIMEOUT_MS = 30000;
	private static final int READ_TIMEOUT_MS = 60000;

	public SetRingtoneService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		// A missing item extra leaves item null, which skips the work and ends in an ERROR
		// broadcast.
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

		boolean done = false;

		// A live stream has no end, so it can't be copied.
		if (item != null && !TextUtils.isEmpty(item.uri) && !item.type.isLiveStream()) {
			try {
				// Both paths return a media-store content URI, which is what the settings entry is
				// pointed at.
				Uri soundUri = Build.VERSION.SDK_INT >= 29 ? storeAudio(item, folder, type) : copyAudio(item, folder, type);
				// A RuntimeException from the media store or from this settings write is caught
				// below, so it ends in ERROR just like an IOException.
				RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
				// Set only after the copy and the settings write have both succeeded.
				done = true;
			} catch (IOException | RuntimeException e) {
				Log.w(TAG, "Unable to set the sound", e);
			}
		}

		// The category is added so receivers registered with a default-category filter match the
		// broadcast.
		Intent result = new Intent(done ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/** Before Android 10: copies the audio into the public folder of the type and registers the file. */
	private Uri copyAudio(AudioItem item, String folder, int type) throws IOException {
		// The type selects the folder: TYPE_ALARM gives the Alarms directory, and any type that is
		// not notification or alarm gives Ringtones.
		File dir = Environment.getExternalStoragePublicDirectory(getDirectoryName(type));

		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Unable to create " + dir);
		}

		// The same item always gets the same name, so setting it again overwrites the earlier
		// file, and register replaces its row.
		File file = new File(dir, getFileName(item));
		// The source is opened before the output file is created, so a source that can't be opened
		// leaves no empty file behind.
		InputStream in = openAudio(item, folder);
		OutputStream out;

		try {
			out = new FileOutputStream(file);
		} catch (IOException e) {
			in.close();
			throw e;
		}

		try {
			copy(in, out);
		} catch (IOException e) {
			// copy has already closed both streams; only the partial file is left to remove.
			file.delete();
			throw e;
		}

		// The file is registered only after it has been written completely, so SIZE holds the
		// final length.
		return register(file, item, type);
	}

	/**
	 * From Android 10 on apps can't write to the public folders; the media store creates the file
	 * in the folder of the type and the audio is written through it.
	 */
	private Uri storeAudio(AudioItem item, String folder, int type) throws IOException {
		String name = getFileName(item);
		ContentValues values = getSoundValues(item, name, type);
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		// RELATIVE_PATH puts the file in the type's folder, for example "Ringtones/" for a
		// ringtone.
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectoryName(type) + "/");
		// The row stays pending while its content is being written.
		values.put(MediaStore.MediaColumns.IS_PENDING, 1);

		Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

		if (uri == null) {
			throw new IOException("The media store did not take " + name);
		}

		try {
			OutputStream out = getContentResolver().openOutputStream(uri);

			if (out == null) {
				throw new IOException("Unable to write " + uri);
			}

			// The source is opened only after the row exists, so a source failure also reaches the
			// catch block, which deletes the row.
			copy(openAudio(item, folder), out);

			ContentValues done = new ContentValues();
			done.put(MediaStore.MediaColumns.IS_PENDING, 0);
			// Clearing IS_PENDING completes the entry before its URI is handed to the settings.
			getContentResolver().update(uri, done, null, null);
		} catch (IOException | RuntimeException e) {
			// Any failure removes the row, so no pending or partial entry is left, and the
			// exception is then rethrown.
			getContentResolver().delete(uri, null, null);
			throw e;
		}

		return uri;
	}

	// Closes both streams.
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			// The stream is copied in 8 KiB chunks.
			byte[] buffer = new byte[8192];
			int count;

			// read returns -1 only at the end of the stream; a count of 0 simply writes nothing.
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			// The nested finally closes the input even when closing the output throws.
			try {
				out.close();
			} finally {
				in.close();
			}
		}
	}

	/**
	 * Returns an open stream owned by the caller; the source is an asset, an http(s) download, a
	 * content URI or a file path.
	 */
	private InputStream openAudio(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// An asset path is prefixed with the folder, so folder "pl" and uri "a.mp3" open
			// "pl/a.mp3".
			return getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
		}

		Uri uri = Uri.parse(item.uri);
		String scheme = uri.getScheme();

		if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
			HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
			connection.setReadTimeout(READ_TIMEOUT_MS);

			// Any status other than 200 fails, including 206 and redirects the connection did not
			// follow.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				connection.disconnect();
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
			}

			return connection.getInputStream();
		}

		if ("content".equalsIgnoreCase(scheme)) {
			InputStream in = getContentResolver().openInputStream(uri);

			if (in == null) {
				throw new IOException("Unable to open " + item.uri);
			}

			return in;
		}

		return new FileInputStream("file".equalsIgnoreCase(scheme) ? uri.getPath() : item.uri);
	}

	/**
	 * Replaces any row for the file's path with a new one carrying the sound columns, and returns
	 * the URI of the new row.
	 */
	private Uri register(File file, AudioItem item, int type) throws IOException {
		String path = file.getAbsolutePath();
		// The copy lies on external storage, so it belongs in the external audio table.
		Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

		// A copy set before under the same name replaces its entry.
		String selection = MediaStore.MediaColumns.DATA + "=?";
		String[] selectionArgs = { path };
		Cursor old = getContentResolver().query(table, new String[] { MediaStore.MediaColumns._ID }, selection, selectionArgs, null);

		if (old != null) {
			try {
				// All rows matching the path are deleted, so duplicates left from earlier runs go
				// too.
				if (old.getCount() > 0) {
					getContentResolver().delete(table, selection, selectionArgs);
				}
			} finally {
				old.close();
			}
		}

		ContentValues values = getSoundValues(item, file.getName(), type);
		values.put(MediaStore.MediaColumns.DATA, path);
		// The length is read after copy has closed the output, so it is the full size.
		values.put(MediaStore.MediaColumns.SIZE, file.length());

		Uri uri = getContentResolver().insert(table, values);

		if (uri == null) {
			throw new IOException("The media store did not take " + path);
		}

		return uri;
	}

	/**
	 * Builds the columns shared by both paths; at most one of the three sound flags is true, and a
	 * type outside the three sets none.
	 */
	private static ContentValues getSoundValues(AudioItem item, String fileName, int type) {
		ContentValues values = new ContentValues();
		// Without a title the file name serves as the title, for example "a.ogg".
		values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? fileName : item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(fileName));
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		return values;
	}

	private static String getDirectoryName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return Environment.DIRECTORY_RINGTONES;
		}
	}

	// The item's title (or the last part of its uri) without characters a file name can't hold,
	// with the extension of the uri.
	private static String getFileName(AudioItem item) {
		// Example: title "My: Song?" with a uri ending in "a.ogg" gives "My_ Song_" after the
		// replacement, then the extension ".ogg", so the result is "My_ Song_.ogg".
		String last = Uri.parse(item.uri).getLastPathSegment();

		if (last == null) {
			last = "";
		}

		String name = TextUtils.isEmpty(item.title) ? last : item.title;
		name = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();

		// A title made only of replaced characters and spaces is not trimmed to empty, but an
		// empty or blank name falls back to "sound".
		if (name.length() == 0) {
			name = "sound";
		}

		int dot = last.lastIndexOf('.');
		// The dot must come after the first character, so ".mp3" or "a" as the last segment gives
		// the default ".mp3".
		String extension = dot > 0 ? last.substring(dot) : ".mp3";

		// The test is case-sensitive: a title "Song.MP3" with the extension ".mp3" becomes
		// "Song.MP3.mp3".
		return name.endsWith(extension) ? name : name + extension;
	}

	private static String getMimeType(String fileName) {
		int dot = fileName.lastIndexOf('.');
		// "a.OGG" is looked up as "ogg"; a name with no dot, or an extension the map does not
		// know, gives "audio/mpeg".
		String type = dot < 0 ? null
				: MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase(Locale.US));
		return type != null ? type : "audio/mpeg";
	}
}
