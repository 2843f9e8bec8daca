/*
 * Receives fetch status and result callbacks for one captured AudioItem on behalf of a Radio78589
 * instance.
 */
package com.mivorio.dev288282.app408032;

final class Radio78589$15 implements MediaFetcher.ResultListener
{
    final Radio78589 radio;
    final AudioItem item;

    Radio78589$15(Radio78589 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStatus(String url, int loadResult) {
        switch (loadResult) {
            case 0:
            case 1:
                break;
            // For codes -1 and -3 the url is stored in radio.lastBadHtml; codes 0, 1 and -2 change
            // nothing.
            case -1:
            case -3:
                radio.lastBadHtml = url;
                break;
            case -2:
        }
    }

    @Override
    public final void onResult(LoadResult result) {
        // Passes the result with the captured item to showTrackInfo.
        Radio78589.showTrackInfo(radio, this.item, result);
    }
}
