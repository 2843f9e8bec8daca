/*
 * Handles one intent at a time on the IntentService worker thread. It deserialises the map stored
 * in the named private file and registers it with AudioCacheService. It then announces the outcome
 * with a local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR. AudioCacheUpdater
 * also calls readCache directly when a file's map is not registered.
 */
package com.mivorio.dev288282.app408032;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.ObjectInputStream;

/**
 * Reads the cache map saved in the app-private file FILENAME, registers it with
 * AudioCacheService.putCache and then replies LOADED; a missing file replies FILE_NOT_FOUND and an
 * unreadable one ERROR. Every reply carries FILENAME and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String file = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.FILENAME");
		// Starts as ERROR, so a null or empty name and any failure other than a missing file fall
		// through to the ERROR reply.
		String reply = "ERROR";
		if (file != null && file.length() > 0) {
			try {
				// putCache runs only after a complete read, so a failed read never registers a
				// map.
				AudioCacheService.putCache(file, readCache(this, file));
				reply = "LOADED";
			} catch (FileNotFoundException e) {
				reply = "FILE_NOT_FOUND";
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Intent broadcastIntent = new Intent("com.mivorio.dev288282.app408032.AudioCacheLoader.broadcast." + reply);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev288282.app408032.extra.FILENAME", file);
		// The flag is not acted on here; it is passed back so the receiver of the reply decides
		// what to do with the loaded map.
		broadcastIntent.putExtra("com.mivorio.dev288282.app408032.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.mivorio.dev288282.app408032.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}

	/** The map saved in the app-private file; FileNotFoundException when there is none. */
	static AudioCacheMap readCache(Context context, String file) throws Exception {
		ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(context.openFileInput(file)));
		try {
			// A file holding another serialised type throws ClassCastException, which
			// onHandleIntent reports as ERROR.
			return (AudioCacheMap) in.readObject();
		} finally {
			in.close();
		}
	}
}
