/*
 * Fills the activity's track-info fields from a fetched result, then swaps the "fetching" dialog
 * for the track-info dialog. A null result still opens the dialog, with blank title, artist and
 * album.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_Activity$17
  implements TrackInfoCallback
{
  final Audioplayer_Activity activity;
  final AudioItem item;

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
    // Resetting first clears values left over from an earlier track before the new fields are
    // written.
    Audioplayer_Activity.resetTrackInfo(this.activity);
    this.activity.infoLocation = this.item.file;
    if (trackInfo != null)
    {
      this.activity.infoTitle = trackInfo.title;
      this.activity.infoArtist = trackInfo.artist;
      this.activity.infoAlbum = trackInfo.album;
    }
    else
    {
      this.activity.infoTitle = "";
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
    }
    this.activity.infoComment = "";
    this.activity.infoLocation = this.item.file;
    // The view is refreshed only after every field is set, so the dialog prepared below shows this
    // item's values.
    Audioplayer_Activity.updateTrackView(this.activity);
    this.activity.showingTrackInfo = true;
    Audioplayer_Activity.prepareTrackDialog(this.activity);
    this.activity.showDialog(Audioplayer.DIALOG_TRACK_INFO);
  }

  Audioplayer_Activity$17(Audioplayer_Activity activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
}
