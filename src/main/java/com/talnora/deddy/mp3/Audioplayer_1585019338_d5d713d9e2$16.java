/*
 * Ties one audio item to the activity: load results are passed, with that item, to the activity's
 * static result handler, and failure status messages are stored on the activity.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019338_d5d713d9e2$16
  implements TrackLoader.AudioItemListener
{
  final Audioplayer_1585019338_d5d713d9e2 activity;
  final AudioItem item;

  Audioplayer_1585019338_d5d713d9e2$16(Audioplayer_1585019338_d5d713d9e2 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onLoaded(LoadResult result)
  {
    Audioplayer_1585019338_d5d713d9e2.handleLoadResult(this.activity, this.item, result);
  }

  @Override
  public final void onStatus(String message, int code)
  {
    // Only not-found and error codes are kept, so other status updates leave the last failure
    // message in statusMessage untouched.
    if ((code == TrackLoader.STATUS_NOT_FOUND) || (code == TrackLoader.STATUS_ERROR))
      this.activity.statusMessage = message;
  }
}
