/*
 * Passes a fetch result for the captured item to the outer handleFetchResult. For error codes -3
 * and -1 it stores the message in fetchErrorText; any other code is ignored.
 */
package com.mivorio.dev288282.app408032;

final class Radio92624$15 implements MediaFetcher.ResultListener { final Radio92624 outer; final AudioItem item; Radio92624$15(Radio92624 radio,AudioItem item) { outer = radio; this.item =item; }
	
	@Override
	public final void onResult(LoadResult result) {
		outer.handleFetchResult((item), result);
	}

	@Override
	public final void onError(String str, int err) {
		switch (err) {
			case -3:
				outer.fetchErrorText = str;
				break;
			case -1:
				outer.fetchErrorText = str;
				break;
		}
	}
}
