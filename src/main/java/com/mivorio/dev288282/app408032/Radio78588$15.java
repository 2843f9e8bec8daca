/*
 * Passes a stream-info lookup result to the enclosing Radio78588: on success it shows the item's
 * track info, on error code -3 or -1 it keeps the failed HTML, and it ignores other codes.
 */
package com.mivorio.dev288282.app408032;

final class Radio78588$15 implements StreamInfoTask2.LoadListener {
    final Radio78588 this$0;
    final AudioItem    val$item;

    @Override
    final public void onLoaded(final StreamInfo streamInfo) {
        this$0.showTrackInfo(val$item, streamInfo);
    }

    @Override
    final public void onError(final String lastFailedHtml, final int n) {
        if(n == -3 || n == -1) {
            this$0.lastFailedHtml = lastFailedHtml;
        }
    }

    Radio78588$15(final Radio78588 this$0, final AudioItem val$item) {
        super();
        this.this$0 = this$0;
        this.val$item = val$item;
    }
}
