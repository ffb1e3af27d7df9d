/*
 * Opens the track-info dialog for one item without fetched details, showing only its title and
 * path and leaving every other field blank.
 */
package com.talnora.deddy.mp3;

final class AudioplayerActivity$18
  implements Runnable
{
  final AudioplayerActivity activity;
  final AudioItem item;

  AudioplayerActivity$18(AudioplayerActivity activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);

    // Here prepareTrackDialog runs right after the reset, before the fields or showTrackInfo are
    // set.
    AudioplayerActivity.resetTrackInfo(this.activity);
    AudioplayerActivity.prepareTrackDialog(this.activity);

    this.activity.trackTitle = this.item.title;

    this.activity.trackArtist = "";

    this.activity.trackAlbum = "";

    this.activity.trackYear = "";

    this.activity.trackComment = "";

    this.activity.trackPath = this.item.path;

    AudioplayerActivity.updateTrackView(this.activity);

    this.activity.showTrackInfo = true;
    this.activity.showDialog(Audioplayer.DIALOG_TRACK_INFO);
  }
}
