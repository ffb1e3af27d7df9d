/*
 * Runs when a track-info lookup returns. It removes the progress dialog and resets the activity's
 * info fields. It takes title and file location from the item and artist, album and genre from the
 * result, then refreshes the view before preparing and opening the track-info dialog.
 */
package com.talnora.deddy.mp3;

final class TrackInfoLoadedCallback
  implements TrackInfoCallback
{
  final Audioplayer_1585019323_9017d4d4aa activity;
  final AudioItem item;

  TrackInfoLoadedCallback(Audioplayer_1585019323_9017d4d4aa activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
    Audioplayer_1585019323_9017d4d4aa.resetTrackInfo(this.activity);
    this.activity.infoTitle = this.item.title;
    // A null result leaves artist, album and genre as empty strings rather than null, the same as
    // the comment field.
    if (trackInfo != null)
    {
      this.activity.infoArtist = trackInfo.artist;
      this.activity.infoAlbum = trackInfo.album;
      this.activity.infoGenre = trackInfo.genre;
    }
    else
    {
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoGenre = "";
    }
    this.activity.infoComment = "";
    this.activity.infoLocation = this.item.file;
    Audioplayer_1585019323_9017d4d4aa.updateTrackView(this.activity);
    // Set before showDialog(Audioplayer.DIALOG_TRACK_INFO) opens the dialog.
    this.activity.showingTrackInfo = true;
    Audioplayer_1585019323_9017d4d4aa.prepareTrackDialog(this.activity);
    this.activity.showDialog(Audioplayer.DIALOG_TRACK_INFO);
  }
}
