/*
 * Reads the player type that the shared audio preference file holds by enum name, and returns
 * STREAM when nothing usable is stored. Radio136572's getAudioPrefs opens a file with the same
 * name for its shuffle and repeat modes.
 */
package com.mivorio.dev288282.app408032;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player settings shared by the audio screens.
 */
public final class PodcastPreferences {

	static final String PREFERENCES_FILENAME = "com.mivorio.dev288282.app408032.AudioActivity";
	static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

	/** The stored player type; STREAM when none or an unknown one is stored. */
	public static PlayerType getPlayerType(Context context) {
		// MODE_PRIVATE keeps the file readable by this app only.
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		String name = prefs.getString(KEY_PLAYER_TYPE, null);

		if (name != null) {
			try {
				return PlayerType.valueOf(name);
			} catch (IllegalArgumentException e) {
				// An unknown type falls back to the default.
			}
		}

		return PlayerType.STREAM;
	}
}
