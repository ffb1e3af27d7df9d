package com.talnora.deddy.mp3;

final class Audioplayer_1585019326_11c56cc477$17
  implements TrackInfoCallback
{
  final Audioplayer_1585019326_11c56cc477 activity;
  final AudioItem item;
  
  Audioplayer_1585019326_11c56cc477$17(Audioplayer_1585019326_11c56cc477 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    activity.removeDialog(3);
    activity.dismissTrackInfoProgress();
    activity.trackTitle = item.title;
    if (trackInfo != null)
    {
      activity.trackArtist = trackInfo.artist;
      activity.trackAlbum = trackInfo.album;
      activity.trackYear = trackInfo.year;
    }
    else
    {
      activity.trackArtist = "";
      activity.trackAlbum = "";
      activity.trackYear = "";
    }
    activity.trackComment = "";
    activity.trackDescription = item.description;
    activity.refreshTrackInfo();
    // Set before prepareTrackInfoDialog and showDialog so the dialog is built from the fields just
    // filled.
    activity.trackInfoDialogPending = true;
    activity.prepareTrackInfoDialog();
    activity.showDialog(2);
  }
}
