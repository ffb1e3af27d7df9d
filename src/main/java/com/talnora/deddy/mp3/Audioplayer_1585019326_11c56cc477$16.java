package com.talnora.deddy.mp3;

final class Audioplayer_1585019326_11c56cc477$16
  implements TrackLoader.AudioItemListener
{
  final Audioplayer_1585019326_11c56cc477 activity;
  final AudioItem item;
  
  Audioplayer_1585019326_11c56cc477$16(Audioplayer_1585019326_11c56cc477 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(LoadResult result)
  {
    Audioplayer_1585019326_11c56cc477.handleLoadResult(activity, item, result);
  }
  
  @Override
  public final void onStatus(String error, int returned_error)
  {
    // Only error codes -3 and -1 record a message. Any other code is ignored and statusMessage
    // keeps its earlier value.
    if ((returned_error == TrackLoader.STATUS_NOT_FOUND) || (returned_error == TrackLoader.STATUS_ERROR)) {
      activity.statusMessage = error;
    }
  }
}
