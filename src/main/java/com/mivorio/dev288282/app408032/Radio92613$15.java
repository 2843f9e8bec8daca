/*
 * Listener bound to one audio item: loaded stream info is shown for that item, and errors -3 and
 * -1 store the search term as the last failed URL.
 */
package com.mivorio.dev288282.app408032;

final class Radio92613$15 implements StreamInfoTask2.LoadListener
{
    final Radio92613 this$0;

    final AudioItem item;

    Radio92613$15(Radio92613 radio, AudioItem audioItem)
    {
        this.this$0 = radio;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(StreamInfo streamInfo)
    {
        this.this$0.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(String searchTerm, int errorType)
    {
        switch (errorType) {
            case -3:
            case -1:
                this.this$0.lastFailedUrl = searchTerm;
            // Error -2 records nothing.
            case -2:
        }
    }
}
