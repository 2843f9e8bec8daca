/*
 * Receives a MediaFetcher outcome for one AudioItem. A result is passed with that item to
 * Radio92619.access$3100, and error codes -3 and -1 store the error text in lastBadHtml.
 */
package com.mivorio.dev288282.app408032;

final class Radio92619$15
    implements MediaFetcher.ResultListener {
    final Radio92619 this$0;
    final AudioItem val$item;

    Radio92619$15(Radio92619 radio, AudioItem item) {
        this$0 = radio;
        val$item = item;
    }

    @Override
    public final void onResult(LoadResult paramLoadResult) {
        Radio92619.access$3100(this.this$0, this.val$item, paramLoadResult);
    }

    @Override
    public final void onError(String paramString, int case_er) {
        // Any other error code is ignored.
        if ((case_er == -3) || (case_er == -1)) {
            this.this$0.lastBadHtml = paramString;
        }
    }
}
