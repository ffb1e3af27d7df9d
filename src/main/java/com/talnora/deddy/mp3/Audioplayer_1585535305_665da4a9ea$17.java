/*
 * Shows the info dialog for one audio item once its track info arrives. It first closes the
 * fetching dialog and clears the activity's info fields, then fills title and location from the
 * item and artist, album and genre from the info. Finally it refreshes the track view, prepares
 * the dialog and opens it.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585535305_665da4a9ea$17
  implements TrackInfoCallback
{
  final Audioplayer_1585535305_665da4a9ea activity;
  final AudioItem item;

  Audioplayer_1585535305_665da4a9ea$17(Audioplayer_1585535305_665da4a9ea activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
    Audioplayer_1585535305_665da4a9ea.resetTrackInfo(this.activity);
    this.activity.infoTitle = this.item.title;
    // A null result still opens the dialog, with empty artist, album and genre.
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
    Audioplayer_1585535305_665da4a9ea.updateTrackView(this.activity);
    this.activity.showingTrackInfo = true;
    Audioplayer_1585535305_665da4a9ea.prepareTrackDialog(this.activity);
    this.activity.showDialog(Audioplayer.DIALOG_TRACK_INFO);
  }
}
