/*
 * Listener for the outcome of a stream-info lookup for one audio item on behalf of a Radio92616. A
 * result is handed, with the item, to Radio92616.access$3100. Error codes -1 and -3 store the
 * failing URL in lastFailedUrl, and any other code is ignored.
 */
package com.mivorio.dev288282.app408032;

final class Radio92616$15
    implements StreamInfoTask2.LoadListener
{

    final Radio92616 radio;

    final AudioItem audioItem;

    Radio92616$15(Radio92616 radio, AudioItem audioItem)
    {
        super();
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackResult(StreamInfo result)
    {
        Radio92616.access$3100(radio, audioItem, result);
    }

    @Override
    public final void onTrackError(String errorUrl, int errorCode)
    {
        switch (errorCode)
        {
            default:
                break;

            case -1:
            case -3:
                radio.lastFailedUrl = errorUrl;
                break;
        }
    }
}
