/*
 * Connects StreamInfoTask2 to a Radio136584 activity for one AudioItem. A loaded StreamInfo goes
 * straight to showTrackInfo together with the item it was fetched for.
 */
package com.mivorio.dev288282.app408032;

final class Radio136584TrackLoadListener implements StreamInfoTask2.LoadListener {
    final Radio136584 radio;
    final AudioItem item;

    Radio136584TrackLoadListener(Radio136584 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamInfo result) {
        radio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int error_code) {
        // Only these two error codes keep the returned HTML in lastBadHtml; all other errors are
        // ignored.
        if (error_code == -3 ||
            error_code == -1) {
            radio.lastBadHtml = html;
        }
    }
}
