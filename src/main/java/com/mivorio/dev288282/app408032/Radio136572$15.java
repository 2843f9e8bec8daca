/*
 * Load listener for one audio item: loaded stream info updates that item's track info on the outer
 * object, and some errors record the failing URI.
 */
package com.mivorio.dev288282.app408032;

import com.mivorio.dev288282.app408032.StreamInfoTask2.LoadListener;

final class Radio136572$15 implements LoadListener {

	final Radio136572 outer;
	final AudioItem audioItem;

	Radio136572$15(Radio136572 outer, AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onLoaded(StreamInfo info) {
		outer.updateTrackInfo(audioItem, info);
	}

	@Override
	public final void onError(String uri, int attempts) {
		// Only attempt values -3 and -1 set lastBadHtml; other values are ignored.
		if((-3==attempts) || (-1==attempts)) outer.lastBadHtml=uri;
	}

}
