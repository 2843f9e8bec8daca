/*
 * Passes a track info load result for one item to the owner's onGetTrackInfoHtml, and keeps the
 * received page in the owner's lastBadHtml on some failures.
 */
package com.mivorio.dev288282.app408032;

final class Radio136569TrackLoadListener implements TrackInfoLoader.Listener {
    final Radio136569 owner;
    final AudioItem item;

    Radio136569TrackLoadListener(final Radio136569 _owner, final AudioItem _item) {
        super();
        owner = _owner;
        item = _item;
    }

    @Override
    public final void onLoaded(final TrackInfoResult trackInfo) {
        owner.onGetTrackInfoHtml(item, trackInfo);
    }
    
    @Override
    public final void onError(final String html, final int failureCode) {
        // Only failure codes -3 and -1 keep the received page
        if ((failureCode == -3) ||
            (failureCode == -1)) {
            owner.lastBadHtml = html;
        }
    }
}
