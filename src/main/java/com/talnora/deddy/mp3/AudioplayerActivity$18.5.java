/*
 * Shows the track-info dialog for one item with only its title and path known, after removing the
 * fetching dialog, leaving artist, album, year and comment blank.
 */
package com.talnora.deddy.mp3;

final class AudioplayerActivity$18 implements Runnable
{
  final AudioplayerActivity this$0;
  final AudioItem val$item;

  AudioplayerActivity$18 (AudioplayerActivity activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }

  @Override public final void run()
  {
    this.this$0.removeDialog (Audioplayer.DIALOG_FETCHING_TRACK_INFO);
    AudioplayerActivity.resetTrackInfo (this.this$0);
    // Here the dialog is prepared before the info fields are filled, unlike the metadata callback,
    // which fills them first.
    AudioplayerActivity.prepareTrackDialog (this.this$0);
    this.this$0.infoTitle = this.val$item.title;
    this.this$0.infoArtist = "";
    this.this$0.infoAlbum = "";
    this.this$0.infoYear = "";
    this.this$0.infoComment = "";
    this.this$0.infoPath = this.val$item.path;
    AudioplayerActivity.updateTrackView (this.this$0);
    this.this$0.showTrackInfo = true;
    this.this$0.showDialog (Audioplayer.DIALOG_TRACK_INFO);
  }
}
