package com.talnora.deddy.mp3;

final class Audioplayer_1585019338_d5d713d9e2$18
  implements Runnable
{
  final Audioplayer_1585019338_d5d713d9e2 activity;
  final AudioItem item;

  Audioplayer_1585019338_d5d713d9e2$18(Audioplayer_1585019338_d5d713d9e2 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // This fills the same fields as the null-info case of the track info callback. Here, though,
    // prepareTrackDialog runs before the fields are set.
    this.activity.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
    Audioplayer_1585019338_d5d713d9e2.resetTrackInfo(this.activity);
    Audioplayer_1585019338_d5d713d9e2.prepareTrackDialog(this.activity);
    this.activity.infoTitle = this.item.title;
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoYear = "";
    this.activity.infoComment = "";
    this.activity.infoDescription = this.item.description;
    Audioplayer_1585019338_d5d713d9e2.updateTrackView(this.activity);
    // This is set before dialog 2 is shown.
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(Audioplayer.DIALOG_TRACK_INFO);
  }
}
