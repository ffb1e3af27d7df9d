/*
 * Forwards a track-load outcome for one captured item to the player activity. A result goes to the
 * activity's static handler with that item; a not-found or error code records the filename.
 */
package com.talnora.deddy.mp3;

final class AudioplayerActivity$16 implements TrackLoader.AudioItemListener
{
  final AudioplayerActivity this$0;
  final AudioItem val$item;

  AudioplayerActivity$16 (AudioplayerActivity activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }

  @Override public final void onLoadResult (final LoadResult parameter)
  {
    AudioplayerActivity.handleLoadResult (this.this$0, this.val$item, parameter);
  }

  @Override public final void onError (String filename, final int errorCode)
  {
    // Any other error code is ignored, so lastFailedFilename keeps its earlier value.
    if (errorCode == TrackLoader.STATUS_NOT_FOUND || errorCode == TrackLoader.STATUS_ERROR)
      this.this$0.lastFailedFilename = filename;
  }
}
