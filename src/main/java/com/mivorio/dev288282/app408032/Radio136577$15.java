/*
 * Receives the stream lookup result for one audio item: a resolved stream is shown as track info
 * on the outer screen, and for error codes -3 and -1 the failing URL is kept.
 */
package com.mivorio.dev288282.app408032;

final class Radio136577$15 implements StreamInfoTask2.LoadListener {
    final Radio136577 outer;
    final AudioItem item;

    Radio136577$15(Radio136577 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResolved(StreamInfo streamInfo){
        Radio136577.showTrackInfo(outer, item, streamInfo);
    }

    @Override
    public final void onResolveError(String url, int code) {
        switch(code) {
            case -3:
            case -1:
                outer.lastBadUrl = url;
                break;
            // Every other code leaves lastBadUrl unchanged.
            default:
                break;
        }
    }

}
