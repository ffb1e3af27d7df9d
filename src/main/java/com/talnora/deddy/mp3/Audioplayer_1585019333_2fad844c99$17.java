/*
 * When track info arrives for one AudioItem, closes the fetching dialog and clears old info. It
 * fills the activity's info fields from the item and the TrackInfo, refreshes the track view and
 * opens the track-info dialog.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019333_2fad844c99$17 implements TrackInfoCallback {
  final Audioplayer_1585019333_2fad844c99 this$0;

  final AudioItem val$a;

  Audioplayer_1585019333_2fad844c99$17(Audioplayer_1585019333_2fad844c99 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$a = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.this$0.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
    Audioplayer_1585019333_2fad844c99.resetTrackInfo(this.this$0);
    this.this$0.infoTitle = this.val$a.title;
    // A null TrackInfo leaves artist, album and genre blank, while the title and description still
    // come from the item.
    if (trackInfo != null)
    {
      this.this$0.infoArtist = trackInfo.artist;
      this.this$0.infoAlbum = trackInfo.album;
      this.this$0.infoGenre = trackInfo.genre;
    }
    else
    {
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoGenre = "";
    }
    this.this$0.infoComment = "";
    this.this$0.infoDescription = this.val$a.description;
    Audioplayer_1585019333_2fad844c99.updateTrackView(this.this$0);
    // Set before prepareTrackDialog and showDialog run.
    this.this$0.showingTrackInfo = true;
    Audioplayer_1585019333_2fad844c99.prepareTrackDialog(this.this$0);
    this.this$0.showDialog(Audioplayer.DIALOG_TRACK_INFO);
  }
}
