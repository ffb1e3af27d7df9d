/*
 * Listener bound to one activity and one audio item: a successful load is handed to
 * AudioplayerActivity.handleLoadResult, while an error only records the failing path on the
 * activity, and only when its type is -1 or -3.
 */
package com.talnora.deddy.mp3;

final class AudioplayerActivity$16 implements TrackLoader.AudioItemListener {
  final AudioplayerActivity outer;
  final AudioItem audioItem;

  AudioplayerActivity$16(AudioplayerActivity paramAudioPlayerActivity, AudioItem paramAudioItem) {
    this.outer = paramAudioPlayerActivity;
    this.audioItem = paramAudioItem;
  }

  @Override
  public final void onLoaded(LoadResult paramLoadResult) {
    AudioplayerActivity.handleLoadResult(this.outer, this.audioItem, paramLoadResult);
  }

  @Override
  public final void onError(String pathName, int exceptionType) {
    switch (exceptionType) {
      case -3:
      case -1:
        this.outer.errorPathName = pathName;
        break;
      case -2:
      default:
        break;
    }
  }
}
