/*
 * Receives the metadata fetch result for one audio item: it shows the loaded track info on the
 * activity, or for failure codes -3 and -1 keeps the failure text in lastBadHtml.
 */
package com.mivorio.dev288282.app408032;

final class Radio136574$15 implements MetadataFetcher.ResultListener {
    final Radio136574 activity;
    final AudioItem item;

    Radio136574$15(Radio136574 radio136574, AudioItem audioItem) {
        this.activity = radio136574;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(LoadResult loadResult) {
        this.activity.showTrackInfo(this.item, loadResult);
    }

    @Override
    public final void onFailed(String str, int i) {
        if (i == -3 || i == -1) {
            this.activity.lastBadHtml = str;
        }
    }
}
