/*
 * Opens the track-info dialog for an item without any fetched metadata: only the file location is
 * filled in, and title, artist, album and comment are blank.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_Activity$18
  implements Runnable
{
  final Audioplayer_Activity activity;
  final AudioItem item;

  @Override
  public final void run()
  {
    this.activity.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
    Audioplayer_Activity.resetTrackInfo(this.activity);
    // Here the dialog is prepared before the fields are assigned, and updateTrackView runs after
    // them.
    Audioplayer_Activity.prepareTrackDialog(this.activity);
    this.activity.infoLocation = this.item.file;
    this.activity.infoTitle = "";
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoComment = "";
    this.activity.infoLocation = this.item.file;
    Audioplayer_Activity.updateTrackView(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(Audioplayer.DIALOG_TRACK_INFO);
  }

  Audioplayer_Activity$18(Audioplayer_Activity activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
}
