/*
 * Removes the fetching-track-info dialog and shows a toast saying the track info could not be
 * obtained.
 */
package com.talnora.deddy.mp3;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable
{
  final AudioplayerActivity this$0;

  AudioplayerActivity$19 (AudioplayerActivity activity)
  {
    this.this$0 = activity;
  }

  @Override public final void run()
  {
    this.this$0.removeDialog (Audioplayer.DIALOG_FETCHING_TRACK_INFO);
    Toast.makeText (this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
