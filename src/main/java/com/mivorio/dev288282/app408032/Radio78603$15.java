/*
 * Listener tied to one Radio78603 screen and one AudioItem for a StreamInfoTask: stream info that
 * arrives is passed with that item to Radio78603.access$3100, and some error texts are kept in the
 * screen's lastBadHtml field.
 */
package com.mivorio.dev288282.app408032;

final class Radio78603$15
  implements StreamInfoTask.LoadListener
{
  final Radio78603 this$0;
  final AudioItem val$a;

  Radio78603$15(Radio78603 paramRadio78603, AudioItem paramAudioItem)
  {
    this$0 = paramRadio78603;
    val$a = paramAudioItem;
  }

  @Override
  public final void onTrackError(String paramString, int paramInt)
  {
    // only error codes -3 and -1 keep the returned text
    if (paramInt != -3 && paramInt != -1)
    {
      return;
    }
    // A later matching error overwrites the text stored before.
    this$0.lastBadHtml = paramString;
  }

  @Override
  public final void onTrackInfo(StreamInfo paramStreamInfo)
  {
    Radio78603.access$3100(this$0, val$a, paramStreamInfo);
  }
}
