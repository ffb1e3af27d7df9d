/*
 * Receives loader callbacks for a single audio item on behalf of the player activity. Not-found
 * and error statuses become the activity's status message. A finished load is handed, with the
 * item, to the activity's static result handler.
 */
package com.talnora.deddy.mp3;

final class AudioItemLoadListener
  implements TrackLoader.AudioItemListener
{
  final Audioplayer_1585019323_9017d4d4aa activity;
  final AudioItem item;

  AudioItemLoadListener(Audioplayer_1585019323_9017d4d4aa activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onStatus(String message, int code)
  {
    // only these two error codes keep their message
    if ((code == TrackLoader.STATUS_NOT_FOUND) || (code == TrackLoader.STATUS_ERROR))
      this.activity.statusMessage = message;
  }

  @Override
  public final void onLoaded(LoadResult result)
  {
    Audioplayer_1585019323_9017d4d4aa.handleLoadResult(this.activity, this.item, result);
  }
}
