/*
 * Passes a track load result for one AudioItem to Radio136585: a loaded stream fills the track
 * list, an error stores its HTML only for codes -3 and -1, and other codes are ignored.
 */
package com.mivorio.dev288282.app408032;

final class Radio136585TrackLoadListener implements ResultListener {
    final Radio136585 outer;
    final AudioItem item;

    Radio136585TrackLoadListener(final Radio136585 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onLoaded(final StreamInfo stream) {
        outer.populateTrackList(item, stream);
    }

    @Override
    public final void onError(final String html, final int code) {
        if (code == -3 || code == -1) {
            outer.lastBadHtml = html;
        }
    }
}
