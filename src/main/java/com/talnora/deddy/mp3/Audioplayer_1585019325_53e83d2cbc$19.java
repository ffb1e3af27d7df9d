/*
 * Closes the fetching dialog and shows a long toast saying the track info could not be obtained.
 */
package com.talnora.deddy.mp3;

import android.widget.Toast;

final class Audioplayer_1585019325_53e83d2cbc$19
  implements Runnable
{
  final Audioplayer_1585019325_53e83d2cbc outer;

  Audioplayer_1585019325_53e83d2cbc$19(Audioplayer_1585019325_53e83d2cbc outer)
  {
    this.outer = outer;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
