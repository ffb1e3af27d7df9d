/*
 * Opens the track info dialog for one item without any fetched info, showing only its title and
 * file location.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585535305_665da4a9ea$18
  implements Runnable
{
  final Audioplayer_1585535305_665da4a9ea activity;
  final AudioItem item;

  Audioplayer_1585535305_665da4a9ea$18(Audioplayer_1585535305_665da4a9ea activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  public final void run()
  {
    this.activity.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
    Audioplayer_1585535305_665da4a9ea.resetTrackInfo(this.activity);
    // Unlike the callback that receives track info, this one calls prepareTrackDialog before the
    // info fields are filled.
    Audioplayer_1585535305_665da4a9ea.prepareTrackDialog(this.activity);
    this.activity.infoTitle = this.item.title;
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoGenre = "";
    this.activity.infoComment = "";
    this.activity.infoLocation = this.item.file;
    Audioplayer_1585535305_665da4a9ea.updateTrackView(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(Audioplayer.DIALOG_TRACK_INFO);
  }
}
