/*
 * Closes the "fetching track info" dialog and shows a long toast saying the track info could not
 * be retrieved.
 */
package com.talnora.deddy.mp3;

import android.widget.Toast;

final class Audioplayer_Activity$19
  implements Runnable
{
  final Audioplayer_Activity activity;

  @Override
  public final void run()
  {
    this.activity.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }

  Audioplayer_Activity$19(Audioplayer_Activity activity)
  {
    this.activity = activity;
  }
}
