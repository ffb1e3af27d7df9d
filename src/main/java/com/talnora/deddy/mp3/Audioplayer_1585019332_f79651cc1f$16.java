package com.talnora.deddy.mp3;

final class Audioplayer_1585019332_f79651cc1f$16 implements TrackLoader.AudioItemListener {

  final Audioplayer_1585019332_f79651cc1f this$0;
  final AudioItem val$a;

  Audioplayer_1585019332_f79651cc1f$16(Audioplayer_1585019332_f79651cc1f activity, AudioItem item) {
    this$0 = activity;
    val$a = item;
  }

  @Override
  public final void onLoaded(LoadResult loadResult) {
    Audioplayer_1585019332_f79651cc1f.handleLoadResult(this$0, val$a, loadResult);
  }

  @Override
  public final void onStatus(String message, int eventId) {
    // Only event ids -3 and -1 update statusMessage. Any other id leaves the previous message in
    // place.
    if (eventId == TrackLoader.STATUS_NOT_FOUND || eventId == TrackLoader.STATUS_ERROR) {
      this$0.statusMessage = message;
    }
  }
}
