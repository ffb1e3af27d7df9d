package com.talnora.deddy.mp3;

final class Audioplayer_1585019338_d5d713d9e2$17
  implements TrackInfoCallback
{
  final Audioplayer_1585019338_d5d713d9e2 activity;
  final AudioItem item;

  Audioplayer_1585019338_d5d713d9e2$17(Audioplayer_1585019338_d5d713d9e2 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Dialog 3 is removed before the track fields are filled in.
    this.activity.removeDialog(3);
    Audioplayer_1585019338_d5d713d9e2.access$5300(this.activity);
    this.activity.trackTitle = this.item.title;
    // A null info still shows dialog 2, with artist, album and year set to empty strings.
    if (info != null)
    {
      this.activity.trackArtist = info.artist;
      this.activity.trackAlbum = info.album;
      this.activity.trackYear = info.year;
    }
    else
    {
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackYear = "";
    }
    // The comment is cleared whether or not track info arrived.
    this.activity.trackComment = "";
    this.activity.trackDescription = this.item.description;
    Audioplayer_1585019338_d5d713d9e2.access$5100(this.activity);
    // trackInfoLoaded is set before access$5500 and before dialog 2 is shown.
    this.activity.trackInfoLoaded = true;
    Audioplayer_1585019338_d5d713d9e2.access$5500(this.activity);
    this.activity.showDialog(2);
  }
}
