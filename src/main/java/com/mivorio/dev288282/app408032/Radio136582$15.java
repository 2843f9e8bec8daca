/*
 * Passes loaded stream info with the captured AudioItem to the host's showTrackInfo; an error with
 * code -3 or -1 stores its message in streamErrorMessage, and other codes are ignored.
 */
package com.mivorio.dev288282.app408032;

final class Radio136582$15 implements StreamInfoTask2.LoadListener {
    final Radio136582 this$0;
    final AudioItem item;

    Radio136582$15(Radio136582 radio136582host, AudioItem audioitem) {
        this$0 = radio136582host;
        item = audioitem;
    }

    @Override
    public final void onError(String message, int code) {
        if (code == -3 || code == -1) {
            this$0.streamErrorMessage = message;
        }
    }

    @Override
    public final void onLoaded(StreamInfo streaminfo) {
        this$0.showTrackInfo(item, streaminfo);
    }
}
