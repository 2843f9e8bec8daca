package com.mivorio.dev288282.app408032;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Placeholder from branch model so Playlist compiles (Playlist.playbackState); the audioservice
 * branch's AudioService replaces this file whole.
 */
public class AudioService extends Service {

	public enum PlaybackState {
		Preparing, Playing, Paused, Stopped
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
