package com.mivorio.dev288282.app408032;

/**
 * Passes fetch results for one audio item to the activity. Only messages with codes -3 or -1 are
 * stored.
 */
final class Radio136579$15 implements StreamInfoTask2.LoadListener {
	
	private final AudioItem audioItem;

	Radio136579$15(Radio136579 radio136579, AudioItem audioitem) {
		radio = radio136579;
		audioItem = audioitem;
	}

	@Override
	public final void onLoaded(StreamInfo loadresult) {
		radio.handleLoadResult(audioItem, loadresult);
	}

	@Override
	public final void onError(String s, int i) {
		if (i == -3 || i == -1)
			radio.errorMessage = s;
	}

	final Radio136579 radio;
}
