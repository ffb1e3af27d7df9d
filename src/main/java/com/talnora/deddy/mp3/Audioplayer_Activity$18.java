package com.talnora.deddy.mp3;

final class Audioplayer_Activity$18
  implements Runnable
{
  final Audioplayer_Activity activity;
  final AudioItem item;

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.stopTrackInfoLookup();
    this.activity.hideLoadingIndicator();
    this.activity.infoPath = this.item.path;
    this.activity.infoTitle = "";
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoComment = "";
    this.activity.infoUrl = this.item.url;
    this.activity.fillTrackInfoFields();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }

  Audioplayer_Activity$18(Audioplayer_Activity activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
}
