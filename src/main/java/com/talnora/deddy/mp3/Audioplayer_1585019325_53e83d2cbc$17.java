/*
 * Receives fetched details for one item, closes the fetching dialog, clears and refills the outer
 * object's info fields from the item and any trackInfo, then refreshes the track view and opens
 * the track-info dialog.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019325_53e83d2cbc$17
  implements TrackInfoCallback
{
  final Audioplayer_1585019325_53e83d2cbc outer;
  final AudioItem item;

  Audioplayer_1585019325_53e83d2cbc$17(Audioplayer_1585019325_53e83d2cbc outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.outer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);

    // Cleared first so no detail from an earlier track survives.
    Audioplayer_1585019325_53e83d2cbc.resetTrackInfo(this.outer);

    this.outer.infoTitle = this.item.title;

    // fill the track info dialog with the fetched details, if any
    if (trackInfo != null)
    {
      this.outer.infoArtist = trackInfo.artist;
      this.outer.infoAlbum = trackInfo.album;
      this.outer.infoGenre = trackInfo.genre;
    }
    else
    {
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoGenre = "";
    }

    // Whichever branch ran, the comment is blank and the location is the item's file.
    this.outer.infoComment = "";
    this.outer.infoLocation = this.item.file;

    Audioplayer_1585019325_53e83d2cbc.updateTrackView(this.outer);

    this.outer.showingTrackInfo = true;

    Audioplayer_1585019325_53e83d2cbc.prepareTrackDialog(this.outer);
    this.outer.showDialog(Audioplayer.DIALOG_TRACK_INFO);
  }
}
