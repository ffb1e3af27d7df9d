/*
 * Runnable that dismisses the fetching dialog and shows the unable_to_get_track_info string as a
 * toast.
 */
package com.talnora.deddy.mp3;

import android.widget.Toast;

final class Audioplayer_1585019332_f79651cc1f$19 implements Runnable {

  final Audioplayer_1585019332_f79651cc1f this$0;

  Audioplayer_1585019332_f79651cc1f$19(Audioplayer_1585019332_f79651cc1f activity) {
    this$0 = activity;
  }

  @Override
  public final void run() {
    this$0.removeDialog(Audioplayer.DIALOG_FETCHING_TRACK_INFO);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
