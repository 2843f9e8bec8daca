/*
 * Passes a MediaFetcher outcome for one item to the outer Radio78606: a result goes to
 * showTrackInfo, and error text is kept only for codes -1 and -3.
 */
package com.mivorio.dev288282.app408032;

final class Radio78606$15 implements MediaFetcher.ResultListener {
	final Radio78606 outer;
	final AudioItem item;

	Radio78606$15(Radio78606 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(final LoadResult result) {
		this.outer.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(final String json, int statusCode) {
		switch (statusCode) {
		case -1:
		case -3:
			this.outer.lastBadHtml = json;
		}
	}
}
