/*
 * Runnable that shows the track-info dialog with no looked-up details: it dismisses the fetching
 * dialog and fills only title and location from the AudioItem, leaving artist, album, genre and
 * comment empty. Unlike the TrackInfoCallback path, prepareTrackDialog runs here before the fields
 * are set.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019332_f79651cc1f$18 implements Runnable {

  final Audioplayer_1585019332_f79651cc1f this$0;
  final AudioItem val$a;

  Audioplayer_1585019332_f79651cc1f$18(Audioplayer_1585019332_f79651cc1f activity, AudioItem item) {
    this$0 = activity;
    val$a = item;
  }

  @Override
  public final void run() {
    this$0.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
    Audioplayer_1585019332_f79651cc1f.resetTrackInfo(this$0);
    Audioplayer_1585019332_f79651cc1f.prepareTrackDialog(this$0);
    this$0.infoTitle = val$a.title;
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoGenre = "";
    this$0.infoComment = "";
    this$0.infoLocation = val$a.file;
    Audioplayer_1585019332_f79651cc1f.updateTrackView(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(Audioplayer.DIALOG_TRACK_INFO);
  }
}
