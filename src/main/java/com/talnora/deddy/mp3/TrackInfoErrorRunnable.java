/*
 * Dismisses the activity's fetching-track-info dialog and shows a long toast (duration 1 is
 * LENGTH_LONG) saying the track info could not be obtained.
 */
package com.talnora.deddy.mp3;

import android.widget.Toast;

final class TrackInfoErrorRunnable
  implements Runnable
{
  final Audioplayer_1585019323_9017d4d4aa activity;

  TrackInfoErrorRunnable(Audioplayer_1585019323_9017d4d4aa activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
