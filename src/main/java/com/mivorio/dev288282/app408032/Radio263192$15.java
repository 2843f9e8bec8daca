/*
 * Listener that passes a successful load result and the captured AudioItem to
 * Radio263192.applyTrackInfo; on error it stores the returned text in lastBadHtml only for status
 * codes -3 and -1, and ignores other codes.
 */
package com.mivorio.dev288282.app408032;

final class Radio263192$15 implements ResultLoader.ResultListener {
 	final /* synthetic */ Radio263192 this$0;
 	final /* synthetic */ AudioItem anonymousItem;

 	Radio263192$15(final Radio263192 radio263192, final AudioItem anonymousItem) {
 		this.this$0 = radio263192;
 		this.anonymousItem = anonymousItem;
 	}

 	@Override
 	public final void onResult(final LoadResult loadResult) {
 		Radio263192.applyTrackInfo(this.this$0, anonymousItem, loadResult);
 	}

 	@Override
 	public final void onError(final String badHtml, final int statusCode) {
 		if (statusCode == -3 || statusCode == -1) {
 			this.this$0.lastBadHtml = badHtml;
 			return;
 		}
 		return;
 	}
}
