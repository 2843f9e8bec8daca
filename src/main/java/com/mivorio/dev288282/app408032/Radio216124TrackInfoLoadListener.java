/*
 * Passes stream info loaded for one AudioItem to its owner's getTrackInfo, and on error codes -3
 * or -1 records the failing URL as the owner's lastBadUrl.
 */
package com.mivorio.dev288282.app408032;

final class Radio216124TrackInfoLoadListener implements StreamInfoTask2.LoadListener {
    final Radio216124 owner;
    final AudioItem item;
    
    Radio216124TrackInfoLoadListener(Radio216124 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamInfo streamInfo) {
        owner.getTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Any other error code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadUrl = url;
        }
    }
}
