/*
 * Writes a registered AudioCacheMap to its private file. onStartCommand runs on the main thread
 * for every start and puts the service in the foreground before the request is queued.
 * onHandleIntent then writes the map through writeCache and sends a local broadcast, ending in
 * SAVED or ERROR, that carries the file name. buildNotification is shared with AudioCacheUpdater,
 * and whichever of them runs first creates the "audio_cache" channel.
 */
package com.mivorio.dev288282.app408032;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCache) to that app-private
 * file and replies SAVED, or ERROR when there is no map or the write fails. It is started with
 * startForegroundService, so it goes to the foreground for each request.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Called here, not in onHandleIntent, because a service started with
		// startForegroundService must call startForeground soon, and queued requests would delay
		// onHandleIntent.
		startForeground(R.id.audio_cache_save_notification, buildNotification(this, R.string.status_saving_cache));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String file = intent.getStringExtra("com.mivorio.dev288282.app408032.extra.FILENAME");
		AudioCacheMap cache = AudioCacheService.getCache(file);
		String reply = "ERROR";
		// With no registered map nothing is written and the reply is ERROR.
		if (cache != null) {
			try {
				writeCache(this, file, cache);
				reply = "SAVED";
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Intent broadcastIntent = new Intent("com.mivorio.dev288282.app408032.AudioCacheSaver.broadcast." + reply);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev288282.app408032.extra.FILENAME", file);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}

	/** Writes the map to the app-private file, replacing it. */
	static void writeCache(Context context, String file, AudioCacheMap cache) throws IOException {
		// MODE_PRIVATE replaces any earlier contents of the file instead of appending to them.
		ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(context.openFileOutput(file, Context.MODE_PRIVATE)));
		try {
			out.writeObject(cache);
		} finally {
			out.close();
		}
	}

	/**
	 * The low-key notification of the cache's foreground jobs, on the "audio_cache" channel, which
	 * is created here when AudioCacheService has not done so yet.
	 */
	static Notification buildNotification(Context context, int textId) {
		// Channels exist only from API 26; below that the builder ignores the channel id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Creation is skipped when the channel already exists, so a channel made earlier keeps
			// its settings.
			if (manager.getNotificationChannel("audio_cache") == null) {
				NotificationChannel channel = new NotificationChannel("audio_cache",
						context.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
				channel.setShowBadge(false);
				manager.createNotificationChannel(channel);
			}
		}
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(textId))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setOngoing(true)
				.setShowWhen(false)
				.build();
	}
}
