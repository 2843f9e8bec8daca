package com.mivorio.dev288282.app408032;

/** Receives the tags a file tag task read, on the UI thread; null when the file could not be read. */
interface TrackInfoCallback {

	void onTrackInfo(TrackInfo trackInfo);
}
