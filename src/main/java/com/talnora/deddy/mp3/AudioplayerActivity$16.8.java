/*
 * Passes one audio item's load outcome back to the activity: finished loads go to handleLoadResult
 * along with the item.
 */
package com.talnora.deddy.mp3;

final class AudioplayerActivity$16
  implements AudioTrackLoader.LoadCallback
{
  final AudioplayerActivity activity;
  final AudioItem item;

  AudioplayerActivity$16(AudioplayerActivity activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onLoaded(LoadResult result)
  {
    AudioplayerActivity.handleLoadResult(this.activity, this.item, result);
  }

  @Override
  public final void onMessage(String message, int code)
  {
    // Only the not-found and error codes overwrite statusMessage; a message with any other code is
    // ignored.
    if ((code == TrackLoader.STATUS_NOT_FOUND) || (code == TrackLoader.STATUS_ERROR))
      this.activity.statusMessage = message;
  }
}
