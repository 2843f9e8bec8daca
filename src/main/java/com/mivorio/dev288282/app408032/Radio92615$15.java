/*
 * Hands a loaded StreamInfo for one audio item to the activity's showTrackInfo; on error, only
 * codes -3 and -1, which share one case, record the failing URL in lastFailedUrl, and other codes
 * are ignored.
 */
package com.mivorio.dev288282.app408032;

final class Radio92615$15
implements StreamInfoTask2.LoadListener {
    final Radio92615 radio;
    final AudioItem item;

    Radio92615$15(Radio92615 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamInfo info) {
        this.radio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String url, int errorCode) {
        switch (errorCode) {
            case -3: 
            case -1: {
                this.radio.lastFailedUrl = url;
            }
        }
    }
}
