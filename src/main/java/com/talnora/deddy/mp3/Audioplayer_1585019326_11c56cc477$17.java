/*
 * Callback that turns fetched track info for one item into the track-info dialog. It closes the
 * fetching dialog first and falls back to empty artist, album and year when no info came back.
 */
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
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    activity.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
    Audioplayer_1585019326_11c56cc477.resetTrackInfo(activity);
    activity.infoTitle = item.title;
    // Title and description always come from the item, not from the fetched info, and the comment
    // field is always cleared.
    if (trackInfo != null)
    {
      activity.infoArtist = trackInfo.artist;
      activity.infoAlbum = trackInfo.album;
      activity.infoYear = trackInfo.year;
    }
    else
    {
      activity.infoArtist = "";
      activity.infoAlbum = "";
      activity.infoYear = "";
    }
    activity.infoComment = "";
    activity.infoDescription = item.description;
    Audioplayer_1585019326_11c56cc477.updateTrackView(activity);
    // Set before prepareTrackDialog and showDialog so the dialog is built from the fields just
    // filled.
    activity.showingTrackInfo = true;
    Audioplayer_1585019326_11c56cc477.prepareTrackDialog(activity);
    activity.showDialog(Audioplayer.DIALOG_TRACK_INFO);
  }
}
