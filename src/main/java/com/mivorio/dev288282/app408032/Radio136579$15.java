/*
 * Passes a stream-info load for one audio item back to the activity, keeping the item so the
 * result is handled for it.
 */
package com.mivorio.dev288282.app408032;

final class Radio136579$15 implements StreamInfoTask2.LoadListener {
	
	private final AudioItem audioItem;

	Radio136579$15(Radio136579 activity, AudioItem item) {
		radio = activity;
		audioItem = item;
	}

	@Override
	public final void onLoaded(StreamInfo info) {
		radio.handleLoadResult(audioItem, info);
	}

	@Override
	public final void onError(String url, int code) {
		// Only error codes -3 and -1 store the URL in the activity's errorMessage; any other code
		// is ignored.
		if (code == -3 || code == -1)
			radio.errorMessage = url;
	}

	final Radio136579 radio;
}
