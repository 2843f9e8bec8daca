/*
 * A load listener bound to one activity and one audio item: a successful stream-info load is
 * handed with the item to Radio233832.access$3100, while failure codes -3 and -1 store the failed
 * URL in lastFailedUrl and any other code leaves it unchanged.
 */
package com.mivorio.dev288282.app408032;

final class Radio233832$15 implements StreamInfoLoader.LoadListener {

    final AudioItem item;
    final Radio233832 owner;

    Radio233832$15(Radio233832 mainactivity, AudioItem audioitem) {
        owner = mainactivity;
        item = audioitem;
    }

    @Override
    public final void onLoaded(StreamInfo streaminfo) {
        Radio233832.access$3100(owner, item, streaminfo);
    }

    @Override
    public final void onLoadFailed(String s, int i) {
        if (i == -3 || i == -1) {
            owner.lastFailedUrl = s;
        }
    }
    
}
