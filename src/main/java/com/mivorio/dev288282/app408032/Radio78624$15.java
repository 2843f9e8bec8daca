/*
 * Listener bound to one Radio78624 and one AudioItem for a MediaFetcher request. A successful load
 * is passed with the item to Radio78624.access$3100, and an error with reason -3 or -1 records the
 * URL as lastRejectedUrl.
 */
package com.mivorio.dev288282.app408032;

final class Radio78624$15
  implements MediaFetcher.ResultListener
{
  final Radio78624 radio;
  final AudioItem item;

  Radio78624$15(Radio78624 this$0, AudioItem paramAudioItem)
  {
    this.radio = this$0;
    this.item = paramAudioItem;
  }

  @Override
  public final void onLoaded(LoadResult loadResult)
  {
    Radio78624.access$3100(this.radio, this.item, loadResult);
  }

  @Override
  public final void onError(String currentUrl, int reason)
  {
    // Other reason codes leave lastRejectedUrl unchanged.
    if ((reason == -3) || (reason == -1)) {
      this.radio.lastRejectedUrl = currentUrl;
    }
  }
}
