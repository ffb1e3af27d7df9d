/*
 * Runs when track info cannot be fetched: it closes the fetching dialog and tells the user with a
 * toast.
 */
package com.talnora.deddy.mp3;

import android.widget.Toast;

final class Audioplayer_1585019338_d5d713d9e2$19
  implements Runnable
{
  final Audioplayer_1585019338_d5d713d9e2 activity;

  Audioplayer_1585019338_d5d713d9e2$19(Audioplayer_1585019338_d5d713d9e2 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
