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
    // Used when no track info is available: only title and path are set, and the other fields are
    // cleared so earlier values don't appear.
    this.activity.removeDialog(3);

    AudioplayerActivity.access$5300(this.activity);
    AudioplayerActivity.access$5500(this.activity);

    this.activity.trackTitle = this.item.title;

    this.activity.trackArtist = "";

    this.activity.trackAlbum = "";

    this.activity.trackYear = "";

    this.activity.trackComment = "";

    this.activity.trackPath = this.item.path;

    AudioplayerActivity.access$5100(this.activity);

    this.activity.showTrackInfo = true;
    this.activity.showDialog(2);
  }
}
