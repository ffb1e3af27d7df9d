/*
 * Closes the fetching-track-info dialog and shows a toast saying the track info could not be
 * obtained.
 */
package com.talnora.deddy.mp3;

import android.widget.Toast;

final class AudioplayerActivity$19
  implements Runnable
{
  final AudioplayerActivity activity;

  AudioplayerActivity$19(AudioplayerActivity activity)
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
