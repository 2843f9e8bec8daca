/*
 * Forwards a MediaFetcher result for one AudioItem to Radio92622.showTrackInfo. On failure it
 * keeps the content in lastBadHtml only for codes -3 and -1 and ignores the others.
 */
package com.mivorio.dev288282.app408032;

final class TrackResultListener implements MediaFetcher.ResultListener {
    final Radio92622 radio;
    final AudioItem StationsActivity;

    TrackResultListener(Radio92622 radio, AudioItem item)
    {
        super();
        this.radio = radio;
        StationsActivity = item;
    }

    @Override
    public final void onResult(LoadResult loadresult)
    {
        radio.showTrackInfo(StationsActivity, loadresult);
    }

    @Override
    public final void onFailure(String content, int code)
    {
        if (code == -3 || code == -1)
            radio.lastBadHtml = content;
    }
}
