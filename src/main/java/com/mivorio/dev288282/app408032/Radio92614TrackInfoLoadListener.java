/*
 * Routes a stream-info load for one AudioItem back to the owner. A loaded result goes to
 * showStreamInfo together with that item, while statuses -1 and -3 only record the returned html.
 */
package com.mivorio.dev288282.app408032;

final class Radio92614TrackInfoLoadListener
        implements StreamInfoTask2.LoadListener {
    final Radio92614 owner;
    final AudioItem item;

    Radio92614TrackInfoLoadListener(Radio92614 radio92614, AudioItem audioitem) {
        owner = radio92614;
        item = audioitem;
    }

    @Override
    public final void onStatus(String html, int status) {
        // Only statuses -1 and -3 store the html on the owner. All other statuses are ignored.
        switch (status) {
            case -1:
            case -3:
                owner.lastBadHtml = html;
                break;
        }
    }

    @Override
    public final void onStreamInfoLoaded(StreamInfo streamInfo) {
        owner.showStreamInfo(item, streamInfo);
    }
}
