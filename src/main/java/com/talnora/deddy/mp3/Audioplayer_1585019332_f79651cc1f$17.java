package com.talnora.deddy.mp3;

final class Audioplayer_1585019332_f79651cc1f$17 implements TrackInfoCallback {

  final Audioplayer_1585019332_f79651cc1f this$0;
  final AudioItem val$a;

  Audioplayer_1585019332_f79651cc1f$17(Audioplayer_1585019332_f79651cc1f activity, AudioItem item) {
    this$0 = activity;
    val$a = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 is removed before dialog 2 is shown.
    this$0.removeDialog(3);
    Audioplayer_1585019332_f79651cc1f.access$5300(this$0);
    this$0.trackTitle = val$a.title;
    if (trackInfo != null) {
      this$0.artist = trackInfo.artist;
      this$0.album = trackInfo.album;
      this$0.genre = trackInfo.genre;
    } else {
      this$0.artist = "";
      this$0.album = "";
      this$0.genre = "";
    }
    this$0.comment = "";
    this$0.fileName = val$a.fileName;
    Audioplayer_1585019332_f79651cc1f.access$5100(this$0);
    this$0.hasTrackInfo = true;
    Audioplayer_1585019332_f79651cc1f.access$5500(this$0);
    this$0.showDialog(2);
  }
}
