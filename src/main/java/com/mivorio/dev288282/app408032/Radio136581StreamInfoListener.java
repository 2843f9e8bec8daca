/*
 * Relays a StreamInfoTask2 outcome for one item to Radio136581. A loaded StreamInfo goes to
 * showTrackInfo together with the item captured at construction, while onError only records a
 * message and opens or closes no dialog.
 */
package com.mivorio.dev288282.app408032;

final class Radio136581StreamInfoListener
implements StreamInfoTask2.LoadListener {
    final /* synthetic */ Radio136581 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio136581StreamInfoListener(Radio136581 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onLoaded(StreamInfo streamInfo) {
        this.this$0.showTrackInfo(this.val$item, streamInfo);
    }

    /**
     * Only status codes -3 and -1 keep the message in lastBadHtml. Every other code is dropped.
     */
    @Override
    public final void onError(String errorMessage, int statusCode) {
        switch (statusCode) {
            case -3: 
            case -1: {
                this.this$0.lastBadHtml = errorMessage;
            }
        }
    }
}
