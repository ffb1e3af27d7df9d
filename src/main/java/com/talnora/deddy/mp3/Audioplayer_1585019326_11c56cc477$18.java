/*
 * Runnable that shows the track-info dialog for one item with only its title and description,
 * after closing the fetching dialog; artist, album, year and comment are left empty.
 */
package com.talnora.deddy.mp3;

final class Audioplayer_1585019326_11c56cc477$18
  implements Runnable
{
  final Audioplayer_1585019326_11c56cc477 activity;
  final AudioItem item;
  
  Audioplayer_1585019326_11c56cc477$18(Audioplayer_1585019326_11c56cc477 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
    Audioplayer_1585019326_11c56cc477.resetTrackInfo(activity);
    // Here the dialog is prepared before the info fields are filled.
    Audioplayer_1585019326_11c56cc477.prepareTrackDialog(activity);
    activity.infoTitle = item.title;
    activity.infoArtist = "";
    activity.infoAlbum = "";
    activity.infoYear = "";
    activity.infoComment = "";
    activity.infoDescription = item.description;
    Audioplayer_1585019326_11c56cc477.updateTrackView(activity);
    activity.showingTrackInfo = true;
    activity.showDialog(Audioplayer.DIALOG_TRACK_INFO);
  }
}
