/*
 * Implements the track loader's per-item callbacks for one audio item: a finished load is handed
 * to the activity's static handleLoadResult, and some status codes store their message on the
 * activity.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_Activity$16
  implements TrackLoader.AudioItemListener
{
  final Audioplayer_Activity activity;
  final AudioItem item;

  @Override
  public final void onLoaded(LoadResult result)
  {
    // The captured activity and item are passed through unchanged, so the activity decides what a
    // successful or failed load means.
    Audioplayer_Activity.handleLoadResult(this.activity, this.item, result);
  }

  @Override
  public final void onStatus(String message, int code)
  {
    // Only codes -3 and -1 set the statusMessage. All other codes are dropped.
    if ((code == TrackLoader.STATUS_NOT_FOUND) || (code == TrackLoader.STATUS_ERROR))
      this.activity.statusMessage = message;
  }

  Audioplayer_Activity$16(Audioplayer_Activity activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
}
