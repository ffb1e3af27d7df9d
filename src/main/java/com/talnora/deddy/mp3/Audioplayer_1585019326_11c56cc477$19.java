/*
 * Runnable that closes the fetching dialog and tells the user that track info could not be
 * obtained.
 */
package com.talnora.deddy.mp3;

import android.widget.Toast;

final class Audioplayer_1585019326_11c56cc477$19
  implements Runnable
{
  final Audioplayer_1585019326_11c56cc477 activity;
  
  Audioplayer_1585019326_11c56cc477$19(Audioplayer_1585019326_11c56cc477 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}
