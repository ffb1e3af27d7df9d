/*
 * Closes the fetching-track-info dialog and shows a toast saying track info could not be
 * retrieved.
 */
package com.talnora.deddy.mp3;

import android.widget.Toast;

final class Audioplayer_1585019333_2fad844c99$19
  implements Runnable
{
  final Audioplayer_1585019333_2fad844c99 this$0;

  Audioplayer_1585019333_2fad844c99$19(Audioplayer_1585019333_2fad844c99 activity)
  {
    this.this$0 = activity;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
