/*
 * Receives fetched metadata for one captured item, fills the activity's track-info fields from it,
 * refreshes the track view and replaces the fetching dialog with the track-info dialog.
 */
package com.talnora.deddy.mp3;

final class AudioplayerActivity$17 implements TrackInfoCallback
{
  final AudioplayerActivity this$0;
  final AudioItem val$item;

  AudioplayerActivity$17 (AudioplayerActivity activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }

  @Override public final void onTrackInfo (final TrackInfo parameter)
  {
    this.this$0.removeDialog (Audioplayer.DIALOG_FETCHING_TRACK_INFO);
    AudioplayerActivity.resetTrackInfo (this.this$0);
    this.this$0.infoTitle = this.val$item.title;
    // A null result still opens the dialog, with title and path from the item and blank artist,
    // album and year.
    if (parameter != null)
    {
      this.this$0.infoArtist = parameter.artist;
      this.this$0.infoAlbum = parameter.album;
      this.this$0.infoYear = parameter.year;
    }
    else
    {
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoYear = "";
    }
    this.this$0.infoComment = "";
    this.this$0.infoPath = this.val$item.path;
    AudioplayerActivity.updateTrackView (this.this$0);
    this.this$0.showTrackInfo = true;
    // The fields and view are set before the dialog is prepared and shown, so it opens with the
    // new values.
    AudioplayerActivity.prepareTrackDialog (this.this$0);
    this.this$0.showDialog (Audioplayer.DIALOG_TRACK_INFO);
  }
}
