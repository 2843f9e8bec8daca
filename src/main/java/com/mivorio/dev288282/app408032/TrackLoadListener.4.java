package com.mivorio.dev288282.app408032;

final class TrackLoadListener implements TrackLookup.Listener {
    final Radio136584 radio;
    final AudioItem item;

    TrackLoadListener(Radio136584 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult result) {
        Radio136584.access$3100(radio, item, result);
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
