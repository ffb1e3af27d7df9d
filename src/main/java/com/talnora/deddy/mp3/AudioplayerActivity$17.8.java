/*
 * Fills the activity's track-detail fields for one item once track info arrives, then opens the
 * track-info dialog in place of the fetching dialog.
 */
package com.talnora.deddy.mp3;

final class AudioplayerActivity$17
  implements TrackInfoCallback
{
  final AudioplayerActivity activity;
  final AudioItem item;

  AudioplayerActivity$17(AudioplayerActivity activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);

    AudioplayerActivity.resetTrackInfo(this.activity);

    this.activity.trackTitle = this.item.title;

    // A null result still opens the dialog, with artist, album and year set to empty strings
    // rather than null.
    if (trackInfo != null)
    {
      this.activity.trackArtist = trackInfo.artist;

      this.activity.trackAlbum = trackInfo.album;

      this.activity.trackYear = trackInfo.year;
    }
    else
    {
      this.activity.trackArtist = "";

      this.activity.trackAlbum = "";

      this.activity.trackYear = "";
    }
    this.activity.trackComment = "";

    this.activity.trackPath = this.item.path;

    AudioplayerActivity.updateTrackView(this.activity);

    // The flag is raised before prepareTrackDialog and showDialog are called, whereas the fallback
    // runnable in this document calls prepareTrackDialog before any field is set.
    this.activity.showTrackInfo = true;
    AudioplayerActivity.prepareTrackDialog(this.activity);

    this.activity.showDialog(Audioplayer.DIALOG_TRACK_INFO);
  }
}
