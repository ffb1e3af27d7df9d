package com.talnora.deddy.mp3;

/**
 * Bound to one AudioItem. A successful load is forwarded to handleLoadResult together with that item.
 */
final class Audioplayer_1585019333_2fad844c99$16 implements TrackLoader.AudioItemListener {
  final Audioplayer_1585019333_2fad844c99 this$0;

  final AudioItem val$a;

  Audioplayer_1585019333_2fad844c99$16(Audioplayer_1585019333_2fad844c99 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$a = item;
  }

  @Override
  public final void onLoaded(LoadResult result)
  {
    Audioplayer_1585019333_2fad844c99.handleLoadResult(this.this$0, this.val$a, result);
  }

  @Override
  public final void onStatus(String message, int code)
  {
    // Only these codes keep the message
    if (code == TrackLoader.STATUS_NOT_FOUND || code == TrackLoader.STATUS_ERROR)
    {
      // Messages for all other codes are dropped.
      this.this$0.statusMessage = message;
    }
  }
}
