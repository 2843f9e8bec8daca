/*
 * Listener that passes loaded stream info for one AudioItem back to its Radio78593.
 */
package com.mivorio.dev288282.app408032;

final class Radio78593$15 implements StreamInfoTask2.LoadListener
{
  final Radio78593 radio;
  final AudioItem item;

  Radio78593$15(Radio78593 radio, AudioItem paramAudioItem)
  {
    this.radio = radio;
    this.item = paramAudioItem;
  }

  @Override
  public final void onStreamInfoLoaded(StreamInfo paramStreamInfo)
  {
    Radio78593.access$3100(this.radio, this.item, paramStreamInfo);
  }

  @Override
  public final void onLoadError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the returned string in lastBadHtml; other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.radio.lastBadHtml = paramString;
  }
}
