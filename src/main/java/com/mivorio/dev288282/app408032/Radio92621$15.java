/*
 * Routes a stream-info lookup for one audio item back to the screen, either showing its track info
 * or keeping the returned text.
 */
package com.mivorio.dev288282.app408032;

final class Radio92621$15 implements StreamInfoTask2.LoadListener {
    final Radio92621 radio;
    final AudioItem item;

    Radio92621$15(Radio92621 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamInfo streamInfo) {
        this.radio.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(String html, int error) {
        switch (error) {
            // Code -3 falls through to -1's store into lastBadHtml; every other code reaches the
            // empty default and is ignored.
            case -3:
            case -1:
                this.radio.lastBadHtml = html;
            default:
        }
    }
}
