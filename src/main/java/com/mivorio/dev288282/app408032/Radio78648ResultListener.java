/*
 * Forwards a MediaFetcher result for a fixed AudioItem to the owner's onTrackInfoLoaded; on error
 * codes -3 or -1 it stores the message in owner.lastBadUrl, and other codes are ignored.
 */
package com.mivorio.dev288282.app408032;

final class Radio78648ResultListener implements MediaFetcher.ResultListener {
	final Radio78648 owner;

	final AudioItem item;

	Radio78648ResultListener(Radio78648 playlistActivity,
			AudioItem audioItem) {
		owner = playlistActivity;
		item = audioItem;
	}

	@Override
	public final void onResult(LoadResult result) {
		owner.onTrackInfoLoaded(item, result);
	}

	@Override
	public final void onError(String message, int errorCode) {
		if (errorCode == -3
				|| errorCode == -1) {
			owner.lastBadUrl = message;
		}
	}
}
