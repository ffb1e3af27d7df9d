/*
 * Receives the result of a track load started for one audio item and passes it, together with that
 * item, to the activity's static handler. Status messages are kept on the activity only for
 * not-found or error codes, and any other code leaves the earlier message in place.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585535305_665da4a9ea$16
  implements TrackLoader.AudioItemListener
{
  final Audioplayer_1585535305_665da4a9ea activity;
  final AudioItem item;

  Audioplayer_1585535305_665da4a9ea$16(Audioplayer_1585535305_665da4a9ea activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  public final void onLoaded(LoadResult result)
  {
    Audioplayer_1585535305_665da4a9ea.handleLoadResult(this.activity, this.item, result);
  }

  public final void onStatus(String message, int code)
  {
    if ((code == TrackLoader.STATUS_NOT_FOUND) || (code == TrackLoader.STATUS_ERROR))
      this.activity.statusMessage = message;
  }
}
