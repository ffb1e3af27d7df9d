/*
 * Runnable that removes the fetching dialog and shows a long toast saying the track info could not
 * be got.
 */
package com.talnora.deddy.mp3;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable {
  final AudioplayerActivity outer;

  AudioplayerActivity$19(AudioplayerActivity paramAudioPlayerActivity) {
    this.outer = paramAudioPlayerActivity;
  }

  @Override
  public final void run() {
    this.outer.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
