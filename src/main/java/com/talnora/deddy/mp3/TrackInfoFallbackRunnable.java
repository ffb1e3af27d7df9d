/*
 * Shows the track-info dialog using only what the item carries. It removes the progress dialog and
 * resets and prepares the activity's info state. It then takes the title and file location from
 * the item, blanks artist, album, genre and comment, refreshes the view, and opens the dialog.
 */
package com.talnora.deddy.mp3;

final class TrackInfoFallbackRunnable
  implements Runnable
{
  final Audioplayer_1585019323_9017d4d4aa activity;
  final AudioItem item;

  TrackInfoFallbackRunnable(Audioplayer_1585019323_9017d4d4aa activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
    Audioplayer_1585019323_9017d4d4aa.resetTrackInfo(this.activity);
    Audioplayer_1585019323_9017d4d4aa.prepareTrackDialog(this.activity);
    this.activity.infoTitle = this.item.title;
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoGenre = "";
    this.activity.infoComment = "";
    this.activity.infoLocation = this.item.file;
    Audioplayer_1585019323_9017d4d4aa.updateTrackView(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(Audioplayer.DIALOG_TRACK_INFO);
  }
}
