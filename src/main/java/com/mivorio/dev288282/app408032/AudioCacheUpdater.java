/*
 * Handles the SET_DOWNLOADED action on the worker thread. It takes the map for
 * AUDIO_CACHE_FILENAME from AudioCacheService's registry, or else reads the file, or else starts
 * an empty map. The map it did not find is registered, so later requests and AudioCacheSaver work
 * on the same instance. It then records the key as downloaded with its path, sets the status to
 * DOWNLOADED and writes the file, and replies with a local SAVED or ERROR broadcast.
 */
package com.mivorio.dev288282.app408032;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * SET_DOWNLOADED: records a finished download (KEY's file at PATH) in the cache file
 * AUDIO_CACHE_FILENAME, which is not the one AudioCacheService has open: it takes that file's map
 * from the registry, or reads it, marks KEY downloaded and saves the file. It replies SAVED with
 * KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT (the service does the autoplay), or ERROR with KEY.
 * Started with startForegroundService, it goes to the foreground for each request.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.buildNotification(this, R.string.status_updating_cache));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String file = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.KEY");
		String path = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.PATH");
		boolean saved = false;
		// Any other action, or a missing file name or key, skips the update and replies ERROR.
		if ("com.mivorio.dev288282.app408032.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
				&& file != null && file.length() > 0 && key != null && key.length() > 0) {
			try {
				AudioCacheMap cache = AudioCacheService.getCache(file);
				if (cache == null) {
					try {
						cache = AudioCacheLoader.readCache(this, file);
					} catch (FileNotFoundException e) {
						// A missing file is not an error: the first download recorded for a cache
						// file starts a new map with no delete listener.
						cache = new AudioCacheMap(null);
					}
					AudioCacheService.putCache(file, cache);
				}
				// The flag and path are set before the status, so a status listener told of
				// DOWNLOADED finds the entry complete.
				cache.setDownloaded(key, true);
				cache.setPath(key, path);
				cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
				AudioCacheSaver.writeCache(this, file, cache);
				// Any exception, including one from the write, leaves saved false and the reply
				// ERROR, even if the map in memory was already changed.
				saved = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Intent broadcastIntent = new Intent("com.mivorio.dev288282.app408032.AudioCacheUpdater.broadcast." + (saved ? "SAVED" : "ERROR"));
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev288282.app408032.extra.KEY", key);
		// The autoplay extras are forwarded only on success; a missing AUTOPLAY_INTENT is put as
		// null.
		if (saved) {
			broadcastIntent.putExtra("com.mivorio.dev288282.app408032.extra.PATH", path);
			broadcastIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY",
					intent.getBooleanExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY", false));
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY_INTENT");
			broadcastIntent.putExtra("com.mivorio.dev288282.app408032.extra.AUTOPLAY_INTENT", autoplayIntent);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
