/*
 * Closes the fetching dialog and tells the user that the track info could not be obtained.
 */
package com.talnora.deddy.mp3;

import android.widget.Toast;

final class Audioplayer_1585535305_665da4a9ea$19
  implements Runnable
{
  final Audioplayer_1585535305_665da4a9ea activity;

  Audioplayer_1585535305_665da4a9ea$19(Audioplayer_1585535305_665da4a9ea activity)
  {
    this.activity = activity;
  }

  public final void run()
  {
    this.activity.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
