/*
 * Forwards loaded stream info for one item to postTrackInfo. On error codes -3 or -1 it stores the
 * returned HTML in lastBadHtml.
 */
package com.mivorio.dev288282.app408032;

final class Radio136576$15
  implements StreamInfoTask2.LoadListener
{
  final Radio136576 radio;
  final AudioItem item;

  Radio136576$15(Radio136576 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onLoaded(StreamInfo streamInfo)
  {
    Radio136576.postTrackInfo(this.radio, this.item, streamInfo);
  }

  @Override
  public final void onError(String html, int error)
  {
    switch (error)
    {
    // Any other code returns at once. The two listed codes fall through the empty cases to the
    // assignment.
    default:
      return;
    case -3:
    case -1:
    }
    this.radio.lastBadHtml = html;
  }
}
