/*
 * A stream-info load listener bound to one AudioItem. It passes loaded info to the owner together
 * with that item. On error it stores the returned text in owner.lastBadHtml for codes -1 and -3
 * and ignores every other code.
 */
package com.mivorio.dev288282.app408032;

import com.mivorio.dev288282.app408032.StreamInfoLoader.LoadListener;

final class RadioStreamListener implements LoadListener {
    final Radio136570 owner;
    final AudioItem item;

    RadioStreamListener(Radio136570 owner, AudioItem audioitem) {
        super();
        this.owner=owner;
        this.item = audioitem;
    }

    @Override
    public void onLoaded(StreamInfo streaminfo) {
        owner.handleStreamInfo(item, streaminfo);
    }

    @Override
    public void onError(String s, int i) {
        // Only these error codes keep the returned text
        switch (i) {
        default:
            break;

        case -3: 
        case -1: 
            owner.lastBadHtml = s;
            break;
        }
    }
}
