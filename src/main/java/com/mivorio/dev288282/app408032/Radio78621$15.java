package com.mivorio.dev288282.app408032;

/**
 * Receives the result of a stream-info load for one AudioItem and shows it on the screen. For
 * error codes -3 and -1 it keeps the message in lastBadHtml.
 */
final class Radio78621$15 implements StreamInfoTask2.LoadListener {
    final Radio78621 activity;
    final AudioItem item;

    Radio78621$15(Radio78621 screen, AudioItem audioItem) {
        this.activity = screen;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(StreamInfo loadResult) {
        this.activity.showTrackInfo(this.item, loadResult);
    }

    @Override
    public final void onError(String message, int code) {
        // Other codes are ignored, and lastBadHtml keeps its earlier value.
        if (code == -3 || code == -1) {
            this.activity.lastBadHtml = message;
        }
    }
}
