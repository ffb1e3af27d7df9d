/*
 * Shows the track-info dialog for one item with only its title and file, closing the fetching
 * dialog first and leaving artist, album, genre and comment blank.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019325_53e83d2cbc$18
  implements Runnable
{
  final Audioplayer_1585019325_53e83d2cbc outer;
  final AudioItem item;

  Audioplayer_1585019325_53e83d2cbc$18(Audioplayer_1585019325_53e83d2cbc outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);

    // Reset clears any earlier track's details before the blanks are written.
    Audioplayer_1585019325_53e83d2cbc.resetTrackInfo(this.outer);
    Audioplayer_1585019325_53e83d2cbc.prepareTrackDialog(this.outer);

    this.outer.infoTitle = this.item.title;
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoGenre = "";
    this.outer.infoComment = "";
    this.outer.infoLocation = this.item.file;

    // The view is refreshed only after every field is set, then the dialog opens.
    Audioplayer_1585019325_53e83d2cbc.updateTrackView(this.outer);

    this.outer.showingTrackInfo = true;
    this.outer.showDialog(Audioplayer.DIALOG_TRACK_INFO);
  }
}
