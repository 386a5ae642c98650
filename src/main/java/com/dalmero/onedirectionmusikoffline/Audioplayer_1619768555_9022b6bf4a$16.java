package com.dalmero.onedirectionmusikoffline;

final class Audioplayer_1619768555_9022b6bf4a$16
  implements Downloader.DownloadCallback
{
  final Audioplayer_1619768555_9022b6bf4a outer;
  final AudioItem audioItem;
  
  Audioplayer_1619768555_9022b6bf4a$16(Audioplayer_1619768555_9022b6bf4a outer, AudioItem audioItem)
  {
    this.outer = outer;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void onResult(TrackResult trackResult)
  {
    Audioplayer_1619768555_9022b6bf4a.access$3300(outer, audioItem, trackResult);
  }
  
  @Override
  public final void onError(String errorMessage, int responseCode)
  {
    // Only response codes -3 and -1 record the message. Any other code leaves lastErrorMessage
    // unchanged.
    if ((responseCode == -3) || (responseCode == -1)) {
      outer.lastErrorMessage = errorMessage;
    }
  }
}
