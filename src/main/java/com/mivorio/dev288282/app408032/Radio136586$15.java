/*
 * Receives the media fetch result for one AudioItem: a resolved result goes to
 * Radio136586.access$3100 along with the item, and a failure keeps the bad HTML only for error
 * codes -3 and -1.
 */
package com.mivorio.dev288282.app408032;

final class Radio136586$15 implements MediaFetcher.ResultListener {
    final Radio136586 radio;
	final AudioItem item;

	Radio136586$15(Radio136586 radio, AudioItem item){
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResolved(LoadResult result) {
        Radio136586.access$3100(radio, item, result);
	}

	@Override
	public final void onFailed(String badHtml, int errorCode) {
		if ((errorCode == -3) || (errorCode == -1)) {
            radio.lastBadHtml = badHtml;
        }
	}
}
