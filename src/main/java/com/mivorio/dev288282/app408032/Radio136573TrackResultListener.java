/*
 * Forwards MediaFetcher results for one AudioItem to the activity's showTrackInfo.
 */
package com.mivorio.dev288282.app408032;

final class Radio136573TrackResultListener implements MediaFetcher.ResultListener {
    final Radio136573 radio;
    final AudioItem item;

    Radio136573TrackResultListener(Radio136573 activity, AudioItem audioItem) {
        radio = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(LoadResult loadresult) {
        radio.showTrackInfo(item, loadresult);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 record the failed URL on the activity; other codes are
        // ignored.
        if (errorCode == -3 || errorCode == -1) {
            radio.lastFailedUrl = url;
        }
    }
}
