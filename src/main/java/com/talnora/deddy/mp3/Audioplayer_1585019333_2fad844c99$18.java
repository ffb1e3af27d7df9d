/*
 * Fallback that shows the track-info dialog for one AudioItem using only its title and
 * description, with artist, album, genre and comment left blank.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019333_2fad844c99$18 implements Runnable {
  final Audioplayer_1585019333_2fad844c99 this$0;

  final AudioItem val$a;

  Audioplayer_1585019333_2fad844c99$18(Audioplayer_1585019333_2fad844c99 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$a = item;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
    Audioplayer_1585019333_2fad844c99.resetTrackInfo(this.this$0);
    // prepareTrackDialog runs here before the info fields are filled and before showingTrackInfo
    // is set, the reverse of the order in the TrackInfoCallback.
    Audioplayer_1585019333_2fad844c99.prepareTrackDialog(this.this$0);
    this.this$0.infoTitle = this.val$a.title;
    this.this$0.infoArtist = "";
    this.this$0.infoAlbum = "";
    this.this$0.infoGenre = "";
    this.this$0.infoComment = "";
    this.this$0.infoDescription = this.val$a.description;
    Audioplayer_1585019333_2fad844c99.updateTrackView(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(Audioplayer.DIALOG_TRACK_INFO);
  }
}
