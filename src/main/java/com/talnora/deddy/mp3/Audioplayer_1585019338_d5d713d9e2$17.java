/*
 * Receives fetched track details for one audio item and displays them: it closes the fetching
 * dialog, resets and refills the activity's info fields from the item and the result, refreshes
 * the track view, then opens the track info dialog.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019338_d5d713d9e2$17
  implements TrackInfoCallback
{
  final Audioplayer_1585019338_d5d713d9e2 activity;
  final AudioItem item;

  Audioplayer_1585019338_d5d713d9e2$17(Audioplayer_1585019338_d5d713d9e2 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.activity.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
    Audioplayer_1585019338_d5d713d9e2.resetTrackInfo(this.activity);
    this.activity.infoTitle = this.item.title;
    // A null result still opens the dialog; artist, album and year become empty strings, while
    // title and description always come from the item.
    if (info != null)
    {
      this.activity.infoArtist = info.artist;
      this.activity.infoAlbum = info.album;
      this.activity.infoYear = info.year;
    }
    else
    {
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoYear = "";
    }
    this.activity.infoComment = "";
    this.activity.infoDescription = this.item.description;
    Audioplayer_1585019338_d5d713d9e2.updateTrackView(this.activity);
    // showingTrackInfo is set before prepareTrackDialog and before dialog 2 is shown.
    this.activity.showingTrackInfo = true;
    Audioplayer_1585019338_d5d713d9e2.prepareTrackDialog(this.activity);
    this.activity.showDialog(Audioplayer.DIALOG_TRACK_INFO);
  }
}
