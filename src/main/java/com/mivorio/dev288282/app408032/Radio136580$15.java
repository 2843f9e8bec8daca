/*
 * Receives the outcome of a MediaFetcher request for one AudioItem: a result is handed to the
 * activity's showTrackInfo, and for error codes -3 or -1 the error string is kept in lastBadHtml.
 */
package com.mivorio.dev288282.app408032;

final class Radio136580$15 implements MediaFetcher.ResultListener
{
    final Radio136580 radio;
    final AudioItem item;

    Radio136580$15(Radio136580 activity, AudioItem audioitem)
    {
        super();
        radio = activity;
        item = audioitem;
    }

    @Override
    public final void onResult(LoadResult result)
    {
        radio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String s, int i)
    {
        if (i == -3 || i == -1)
            radio.lastBadHtml = s;
    }
}
